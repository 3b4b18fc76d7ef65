/*
 * Decodes the layout DataOutputX writes. Fixed-width primitives come straight from
 * DataInputStream, decimals and blobs carry a leading size byte, and readValue and readPack read a
 * type tag, build the matching empty object and let it read its own fields back through this
 * reader. Each wrapper turns IOException into DataIOException, so input that ends early surfaces
 * as that unchecked exception with an EOFException as its cause.
 */
package valvadex.io;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.pack.EventPack;
import valvadex.lang.pack.KubeNodePack;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.pack.StatGeneralPack;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.pack.TextPack;
import valvadex.lang.value.BooleanValue;
import valvadex.lang.value.FloatValue;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.LongValue;
import valvadex.lang.value.MapValue;
import valvadex.lang.value.NullValue;
import valvadex.lang.value.TextValue;
import valvadex.lang.value.Value;

/**
 * Big-endian reader over a byte array or a stream. Stream reads block until all bytes arrive;
 * every failure is thrown as a DataIOException.
 */
public class DataInputX implements AutoCloseable {
	/**
	 * The byte-array constructor delegates here, so both sources share the same end-of-input and
	 * error handling.
	 */
	private final DataInputStream in;

	public DataInputX(byte[] buf) {
		this(new ByteArrayInputStream(buf));
	}

	public DataInputX(InputStream in) {
		this.in = new DataInputStream(in);
	}

	public byte readByte() {
		try {
			return in.readByte();
		} catch (IOException e) {
			throw new DataIOException(e);
		}
	}

	public int readUnsignedByte() {
		// Masking undoes sign extension: byte 0xfe is read as -2 and becomes 254.
		return readByte() & 0xff;
	}

	public short readShort() {
		try {
			return in.readShort();
		} catch (IOException e) {
			throw new DataIOException(e);
		}
	}

	public int readUnsignedShort() {
		// Same masking for two bytes: 0xffff is read as -1 and becomes 65535, the largest length
		// writeBlob puts after a 0xff prefix.
		return readShort() & 0xffff;
	}

	public int readInt() {
		try {
			return in.readInt();
		} catch (IOException e) {
			throw new DataIOException(e);
		}
	}

	public long readLong() {
		try {
			return in.readLong();
		} catch (IOException e) {
			throw new DataIOException(e);
		}
	}

	public float readFloat() {
		// Reinterprets the four raw bits that writeFloat wrote, so values such as -0.0 come back
		// exactly.
		return Float.intBitsToFloat(readInt());
	}

	public boolean readBoolean() {
		// Any non-zero byte counts as true, not only the 1 that writeBoolean writes.
		return readByte() != 0;
	}

	/**
	 * First byte n (0, 1, 2, 4 or 8) is the number of signed big-endian bytes that follow; 0 means
	 * the value 0.
	 */
	public long readDecimal() {
		byte n = readByte();
		switch (n) {
			case 0:
				return 0;
			case 1:
				// Each narrow read is sign-extended to long, so n = 1 followed by 0xff yields -1,
				// not 255.
				return readByte();
			case 2:
				return readShort();
			case 4:
				return readInt();
			case 8:
				return readLong();
			default:
				// Sizes such as 3 cannot come from writeDecimal, so they mean the reader is out of
				// step with the data.
				throw new DataIOException("invalid decimal length " + n);
		}
	}

	/**
	 * Prefix byte 0xfe: a four-byte length follows; 0xff: a two-byte unsigned length; else the
	 * prefix is the length.
	 */
	public byte[] readBlob() {
		int len = readUnsignedByte();
		if (len == 0xfe) {
			// Read as signed, so a length of 2^31 or more turns negative and read() rejects it.
			len = readInt();
		} else if (len == 0xff) {
			len = readUnsignedShort();
		}
		return read(len);
	}

	public String readText() {
		return new String(readBlob(), StandardCharsets.UTF_8);
	}

	/**
	 * A four-byte length, then that many bytes; a length over max is rejected.
	 */
	public byte[] readIntBytes(int max) {
		int len = readInt();
		// The bound is checked before read() allocates, so a corrupt length cannot make it build a
		// huge array.
		if (len < 0 || len > max) {
			throw new DataIOException("invalid length " + len + " (max " + max + ")");
		}
		return read(len);
	}

	public byte[] read(int len) {
		if (len < 0) {
			throw new DataIOException("negative length " + len);
		}
		// readFully blocks until len bytes arrive and throws EOFException if the input ends first,
		// so the array never comes back partly filled.
		byte[] b = new byte[len];
		try {
			in.readFully(b);
		} catch (IOException e) {
			throw new DataIOException(e);
		}
		return b;
	}

	/**
	 * Follows DataInputStream: on a stream this is an estimate, not a count of the bytes still to
	 * come.
	 */
	public int available() {
		try {
			return in.available();
		} catch (IOException e) {
			throw new DataIOException(e);
		}
	}

	public int skipBytes(int n) {
		try {
			// May skip fewer than n bytes near the end of the input; the return value is the
			// number actually skipped.
			return in.skipBytes(n);
		} catch (IOException e) {
			throw new DataIOException(e);
		}
	}

	public Value readValue() {
		// The tag must equal the getValueType() that writeValue wrote; the new object's read()
		// then consumes the payload.
		byte type = readByte();
		Value v;
		switch (type) {
			case Value.NULL:
				v = new NullValue();
				break;
			case Value.BOOLEAN:
				v = new BooleanValue();
				break;
			case Value.LONG:
				v = new LongValue();
				break;
			case Value.FLOAT:
				v = new FloatValue();
				break;
			case Value.TEXT:
				v = new TextValue();
				break;
			case Value.LIST:
				v = new ListValue();
				break;
			case Value.MAP:
				v = new MapValue();
				break;
			default:
				throw new DataIOException("unknown value type " + type);
		}
		v.read(this);
		return v;
	}

	/**
	 * Reads the short pack type and builds that pack class; 2321 is the control-plane
	 * StatGeneralPack type and an unknown type is an error.
	 */
	public AbstractPack readPack() {
		// p.read() consumes everything after the type, so each pack's read must mirror its write
		// exactly, or every later field shifts.
		short type = readShort();
		AbstractPack p;
		switch (type) {
			case AbstractPack.TAG_COUNT:
				p = new TagCountPack();
				break;
			case AbstractPack.TEXT:
				p = new TextPack();
				break;
			case AbstractPack.PARAM:
				p = new ParamPack();
				break;
			case AbstractPack.KUBE_NODE:
				p = new KubeNodePack();
				break;
			case AbstractPack.EVENT:
				p = new EventPack();
				break;
			case AbstractPack.COUNTER_1:
				p = new CounterPack1();
				break;
			case 2321:
				// Unlike the other cases, the type read here is handed to the constructor.
				p = new StatGeneralPack(type);
				break;
			default:
				throw new DataIOException("unknown pack type " + type);
		}
		p.read(this);
		return p;
	}

	public static int toInt(byte[] b, int off) {
		// Decodes four bytes at off big-endian without a stream, e.g. 00 00 01 02 gives 258; off +
		// 3 must lie inside b.
		return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16) | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
	}

	@Override
	public void close() {
		// An IOException on close is swallowed, so closing in try-with-resources never throws from
		// here.
		try {
			in.close();
		} catch (IOException e) {
			// nothing to do
		}
	}
}
