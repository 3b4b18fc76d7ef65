package valvadex.lang.value;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * A typed value; DataOutputX.writeValue writes the type code, then write() the payload.
 */
public abstract class Value {
	public static final byte NULL = 0;
	public static final byte BOOLEAN = 10;
	public static final byte LONG = 20;
	public static final byte FLOAT = 30;
	public static final byte TEXT = 50;
	public static final byte LIST = 70;
	public static final byte MAP = 80;

	public abstract byte getValueType();

	public abstract void write(DataOutputX out);

	public abstract Value read(DataInputX in);
}
