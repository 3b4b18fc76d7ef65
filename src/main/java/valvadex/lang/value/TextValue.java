/*
 * Text value with type code TEXT, carried by writeText and readText; toString returns the field
 * itself, so a TextValue built with no argument gives null.
 */
package valvadex.lang.value;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

public class TextValue extends Value {
	public String value;

	public TextValue() {
	}

	public TextValue(String value) {
		this.value = value;
	}

	@Override
	public byte getValueType() {
		return TEXT;
	}

	@Override
	public void write(DataOutputX out) {
		out.writeText(value);
	}

	@Override
	public Value read(DataInputX in) {
		value = in.readText();
		return this;
	}

	/**
	 * The raw string.
	 */
	@Override
	public String toString() {
		return value;
	}
}
