/*
 * Long value with type code LONG; the payload is written with writeDecimal and read with
 * readDecimal, and read returns this same instance.
 */
package valvadex.lang.value;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

public class LongValue extends Value {
	public long value;

	public LongValue() {
	}

	public LongValue(long value) {
		this.value = value;
	}

	@Override
	public byte getValueType() {
		return LONG;
	}

	@Override
	public void write(DataOutputX out) {
		out.writeDecimal(value);
	}

	@Override
	public Value read(DataInputX in) {
		value = in.readDecimal();
		return this;
	}

	@Override
	public String toString() {
		return Long.toString(value);
	}
}
