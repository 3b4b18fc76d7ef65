/*
 * Event pack whose level, status, title, message and uuid follow the common header. write and read
 * use the same field order, so a change to one must be matched in the other.
 */
package valvadex.lang.pack;

import java.util.UUID;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

public class EventPack extends AbstractPack {
	public int level;
	public int status;
	public String title;
	public String message;
	public String uuid;

	@Override
	public short getPackType() {
		return EVENT;
	}

	/**
	 * Fills uuid with a new random UUID string; otherwise uuid keeps whatever was set or read.
	 */
	public void setUuid() {
		uuid = UUID.randomUUID().toString();
	}

	@Override
	public void write(DataOutputX out) {
		super.write(out);
		out.writeInt(level);
		out.writeInt(status);
		out.writeText(title);
		out.writeText(message);
		out.writeText(uuid);
	}

	@Override
	public void read(DataInputX in) {
		super.read(in);
		level = in.readInt();
		status = in.readInt();
		title = in.readText();
		message = in.readText();
		uuid = in.readText();
	}

	@Override
	public String toString() {
		return "EventPack pcode=" + pcode + " oid=" + oid + " onode=" + onode + " time=" + time + " level=" + level
				+ " status=" + status + " title=" + title + " message=" + message + " uuid=" + uuid;
	}
}
