/*
 * Float value with type code FLOAT; the payload is the float alone, and read fills and returns
 * this same instance.
 */
package valvadex.lang.value;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

public class FloatValue extends Value {
	public float value;

	public FloatValue() {
	}

	public FloatValue(float value) {
		this.value = value;
	}

	@Override
	public byte getValueType() {
		return FLOAT;
	}

	@Override
	public void write(DataOutputX out) {
		out.writeFloat(value);
	}

	@Override
	public Value read(DataInputX in) {
		value = in.readFloat();
		return this;
	}

	@Override
	public String toString() {
		return Float.toString(value);
	}
}
