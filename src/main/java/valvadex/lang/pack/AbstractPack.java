package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * Root of the packs. DataOutputX.writePack writes getPackType() then write(); DataInputX.readPack
 * maps the type back to the class and calls read().
 */
public abstract class AbstractPack {
	public static final short TAG_COUNT = 1;
	public static final short TEXT = 2;
	public static final short PARAM = 3;
	public static final short KUBE_NODE = 4;
	public static final short EVENT = 5;
	public static final short COUNTER_1 = 6;

	public long pcode;
	public int oid;
	public int onode;
	public long time;

	public abstract short getPackType();

	public void write(DataOutputX out) {
		out.writeLong(pcode);
		out.writeInt(oid);
		out.writeInt(onode);
		out.writeLong(time);
	}

	public void read(DataInputX in) {
		pcode = in.readLong();
		oid = in.readInt();
		onode = in.readInt();
		time = in.readLong();
	}
}
