/*
 * Text pack: a record count follows the common header, then for each record its type byte, hash,
 * text and a flag telling whether SqlParam fields follow. read appends the decoded records to
 * records rather than replacing the list.
 */
package valvadex.lang.pack;

import java.util.ArrayList;
import java.util.List;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * A batch of text records, each either a text or a SqlParam.
 */
public class TextPack extends AbstractPack {
	public List<TextRec> records = new ArrayList<TextRec>();

	public static class TextRec {
		public byte type;
		public int hash;
		public String text;
		public SqlParam param;

		public TextRec(byte type, int hash, String text) {
			this.type = type;
			this.hash = hash;
			this.text = text;
		}

		/**
		 * text is "" for a SqlParam record.
		 */
		public TextRec(byte type, int hash, SqlParam param) {
			this(type, hash, "");
			this.param = param;
		}
	}

	public static class SqlParam {
		public int cipher;
		public byte[] p1;
		public byte[] p2;

		public SqlParam(int cipher, byte[] p1, byte[] p2) {
			this.cipher = cipher;
			this.p1 = p1;
			this.p2 = p2;
		}
	}

	@Override
	public short getPackType() {
		return TEXT;
	}

	@Override
	public void write(DataOutputX out) {
		super.write(out);
		out.writeInt(records.size());
		for (TextRec r : records) {
			out.writeByte(r.type);
			out.writeInt(r.hash);
			out.writeText(r.text);
			out.writeBoolean(r.param != null);
			if (r.param != null) {
				out.writeInt(r.param.cipher);
				// A null p1 or p2 is written as an empty blob, so the null itself does not survive
				// the round trip.
				out.writeBlob(r.param.p1 == null ? new byte[0] : r.param.p1);
				out.writeBlob(r.param.p2 == null ? new byte[0] : r.param.p2);
			}
		}
	}

	@Override
	public void read(DataInputX in) {
		super.read(in);
		int n = in.readInt();
		for (int i = 0; i < n; i++) {
			// Java evaluates arguments left to right, so type, hash and text, and below cipher, p1
			// and p2, are read in the order write emitted them; the text is taken as written, not
			// reset to "".
			TextRec r = new TextRec(in.readByte(), in.readInt(), in.readText());
			if (in.readBoolean()) {
				r.param = new SqlParam(in.readInt(), in.readBlob(), in.readBlob());
			}
			records.add(r);
		}
	}
}
