/*
 * Null marker with type code NULL; it has no payload, so write emits nothing and read consumes
 * nothing.
 */
package valvadex.lang.value;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

public class NullValue extends Value {
	@Override
	public byte getValueType() {
		return NULL;
	}

	@Override
	public void write(DataOutputX out) {
	}

	@Override
	public Value read(DataInputX in) {
		return this;
	}

	@Override
	public String toString() {
		return "null";
	}
}
