/*
 * List value with type code LIST. write emits the element count as a decimal, then each element
 * through writeValue, so elements carry their own type codes and may nest. read appends to the
 * current list.
 */
package valvadex.lang.value;

import java.util.ArrayList;
import java.util.List;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * Ordered values; a null is kept as a NullValue.
 */
public class ListValue extends Value {
	private final List<Value> values = new ArrayList<Value>();

	public ListValue add(Value v) {
		values.add(v == null ? new NullValue() : v);
		return this;
	}

	public ListValue add(String s) {
		// A null string reaches add(Value) as null and becomes a NullValue; a non-null one is
		// wrapped in TextValue.
		return add(s == null ? null : new TextValue(s));
	}

	public ListValue add(long v) {
		return add(new LongValue(v));
	}

	/**
	 * Each value's toString(); null for a NullValue.
	 */
	public String[] toStringArray() {
		String[] a = new String[values.size()];
		for (int i = 0; i < a.length; i++) {
			Value v = values.get(i);
			// Checking NullValue first avoids the literal "null" text that NullValue.toString
			// would give.
			a[i] = v instanceof NullValue ? null : v.toString();
		}
		return a;
	}

	@Override
	public byte getValueType() {
		return LIST;
	}

	@Override
	public void write(DataOutputX out) {
		out.writeDecimal(values.size());
		for (Value v : values) {
			out.writeValue(v);
		}
	}

	@Override
	public Value read(DataInputX in) {
		long n = in.readDecimal();
		for (long i = 0; i < n; i++) {
			values.add(in.readValue());
		}
		return this;
	}

	@Override
	public String toString() {
		return values.toString();
	}
}
