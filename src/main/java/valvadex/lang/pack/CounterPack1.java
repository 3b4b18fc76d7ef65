/*
 * Counter pack with one drop count, written after the common header fields with writeDecimal and
 * read back with readDecimal.
 */
package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

public class CounterPack1 extends AbstractPack {
	public long pack_dropped;

	@Override
	public short getPackType() {
		return COUNTER_1;
	}

	@Override
	public void write(DataOutputX out) {
		super.write(out);
		out.writeDecimal(pack_dropped);
	}

	@Override
	public void read(DataInputX in) {
		super.read(in);
		pack_dropped = in.readDecimal();
	}
}
