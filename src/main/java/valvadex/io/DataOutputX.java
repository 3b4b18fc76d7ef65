/*
 * Encodes primitives, variable-width decimals, length-prefixed blobs, and type-tagged values and
 * packs in the layout DataInputX reads back. Every write returns this, so calls chain. Output goes
 * either to an internal buffer, read with toByteArray, or to a caller's stream; the static toBytes
 * helpers each build a fresh buffered writer for one item.
 */
package valvadex.io;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import valvadex.lang.pack.AbstractPack;
import valvadex.lang.value.Value;

/**
 * Big-endian writer into memory or onto a stream; every failure is thrown as a DataIOException.
 */
public class DataOutputX implements AutoCloseable {
	/**
	 * Null when writing to a caller's stream; only the no-argument constructor sets it.
	 */
	private final ByteArrayOutputStream mem;
	private final DataOutputStream out;

	public DataOutputX() {
		mem = new ByteArrayOutputStream();
		out = new DataOutputStream(mem);
	}

	public DataOutputX(OutputStream out) {
		mem = null;
		this.out = new DataOutputStream(out);
	}

	public DataOutputX write(byte[] b) {
		try {
			out.write(b);
		} catch (IOException e) {
			throw new DataIOException(e);
		}
		return this;
	}

	public DataOutputX writeByte(int v) {
		try {
			// DataOutputStream keeps only the low 8 bits, so 0xff and -1 write the same byte.
			out.writeByte(v);
		} catch (IOException e) {
			throw new DataIOException(e);
		}
		return this;
	}

	public DataOutputX writeBoolean(boolean v) {
		return writeByte(v ? 1 : 0);
	}

	/**
	 * Private like writePack: callers get shorts only through writeDecimal and writeBlob, and
	 * packs only through toBytes.
	 */
	private DataOutputX writeShort(int v) {
		try {
			out.writeShort(v);
		} catch (IOException e) {
			throw new DataIOException(e);
		}
		return this;
	}

	public DataOutputX writeInt(int v) {
		try {
			out.writeInt(v);
		} catch (IOException e) {
			throw new DataIOException(e);
		}
		return this;
	}

	public DataOutputX writeLong(long v) {
		try {
			out.writeLong(v);
		} catch (IOException e) {
			throw new DataIOException(e);
		}
		return this;
	}

	public DataOutputX writeFloat(float v) {
		return writeInt(Float.floatToIntBits(v));
	}

	/**
	 * Byte count n (0, 1, 2, 4 or 8), then v in n signed big-endian bytes; 0 is written as n = 0
	 * alone.
	 */
	public DataOutputX writeDecimal(long v) {
		if (v == 0) {
			return writeByte(0);
		} else if (v == (byte) v) {
			return writeByte(1).writeByte((int) v);
		} else if (v == (short) v) {
			return writeByte(2).writeShort((int) v);
		} else if (v == (int) v) {
			return writeByte(4).writeInt((int) v);
		}
		return writeByte(8).writeLong(v);
	}

	/**
	 * Length under 254: one byte; up to 65535: 0xff and two bytes; else 0xfe and four bytes.
	 * Then the bytes.
	 */
	public DataOutputX writeBlob(byte[] b) {
		// 254 and 255 are reserved as prefixes, so a one-byte length stops at 253; a 300-byte
		// array gets ff 01 2c.
		if (b.length < 254) {
			writeByte(b.length);
		} else if (b.length <= 65535) {
			// writeShort keeps the low 16 bits, and readUnsignedShort turns them back into 0 to
			// 65535.
			writeByte(0xff).writeShort(b.length);
		} else {
			writeByte(0xfe).writeInt(b.length);
		}
		return write(b);
	}

	/**
	 * UTF-8 blob; null is written as "".
	 */
	public DataOutputX writeText(String s) {
		// Null and "" encode alike, so readText returns "" for a null that was written, never
		// null.
		return writeBlob(s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8));
	}

	public DataOutputX writeIntBytes(byte[] b) {
		// Pairs with readIntBytes, which rejects lengths above its max on the reading side.
		return writeInt(b.length).write(b);
	}

	public DataOutputX writeValue(Value v) {
		writeByte(v.getValueType());
		v.write(this);
		return this;
	}

	private DataOutputX writePack(AbstractPack p) {
		writeShort(p.getPackType());
		p.write(this);
		return this;
	}

	public void flush() {
		try {
			out.flush();
		} catch (IOException e) {
			throw new DataIOException(e);
		}
	}

	/**
	 * Valid only with the no-argument constructor; returns a copy of everything written so far.
	 */
	public byte[] toByteArray() {
		return mem.toByteArray();
	}

	public static byte[] toBytes(long v) {
		// Eight bytes, the same as writeLong, with no length prefix.
		return new DataOutputX().writeLong(v).toByteArray();
	}

	public static byte[] toBytes(AbstractPack p) {
		return new DataOutputX().writePack(p).toByteArray();
	}

	public static byte[] toBytes(Value v) {
		return new DataOutputX().writeValue(v).toByteArray();
	}

	@Override
	public void close() {
		// For the buffered form this closes a ByteArrayOutputStream, which has no effect, so
		// toByteArray still works afterwards.
		try {
			out.close();
		} catch (IOException e) {
			// nothing to do
		}
	}
}
