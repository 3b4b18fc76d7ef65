/*
 * Boolean value with type code BOOLEAN; write emits only the flag, since writeValue writes the
 * type code, and read fills this instance and returns it.
 */
package valvadex.lang.value;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

public class BooleanValue extends Value {
	public boolean value;

	public BooleanValue() {
	}

	public BooleanValue(boolean value) {
		this.value = value;
	}

	@Override
	public byte getValueType() {
		return BOOLEAN;
	}

	@Override
	public void write(DataOutputX out) {
		out.writeBoolean(value);
	}

	@Override
	public Value read(DataInputX in) {
		value = in.readBoolean();
		return this;
	}

	@Override
	public String toString() {
		return Boolean.toString(value);
	}
}
