/*
 * String-keyed value map with type code MAP. Every put funnels into put(String, Value), which
 * turns null into NullValue, and the number getters read LongValue or FloatValue back. write emits
 * the entry count as a decimal, then key text and value per entry; read adds decoded entries to
 * the current table.
 */
package valvadex.lang.value;

import java.util.Enumeration;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringKeyLinkedMap.StringKeyLinkedEntry;

/**
 * String-keyed values in insertion order; put on an existing key replaces the value in place.
 */
public class MapValue extends Value {
	private final StringKeyLinkedMap<Value> table = new StringKeyLinkedMap<Value>();

	public Value put(String key, Value v) {
		return table.put(key, v == null ? new NullValue() : v);
	}

	public Value put(String key, String v) {
		return put(key, v == null ? null : new TextValue(v));
	}

	public Value put(String key, long v) {
		return put(key, new LongValue(v));
	}

	public Value put(String key, float v) {
		return put(key, new FloatValue(v));
	}

	public Value get(String key) {
		return table.get(key);
	}

	/**
	 * Null when absent or null.
	 */
	public String getText(String key) {
		Value v = table.get(key);
		return v == null || v instanceof NullValue ? null : v.toString();
	}

	/**
	 * A FloatValue is truncated toward zero, e.g. 2.9f gives 2 and -2.9f gives -2; absent keys and
	 * any other type, text included, give 0.
	 */
	public long getLong(String key) {
		Value v = table.get(key);
		if (v instanceof LongValue) {
			return ((LongValue) v).value;
		}
		if (v instanceof FloatValue) {
			return (long) ((FloatValue) v).value;
		}
		return 0;
	}

	public int getInt(String key) {
		// The cast keeps the low 32 bits, so a stored 4294967297 (2^32 + 1) gives 1.
		return (int) getLong(key);
	}

	public boolean containsKey(String key) {
		return table.containsKey(key);
	}

	public Value remove(String key) {
		return table.remove(key);
	}

	/**
	 * Values of other are shared, not copied, and go in in its order; keys already present take
	 * the new value.
	 */
	public void putAll(MapValue other) {
		Enumeration<StringKeyLinkedEntry<Value>> en = other.entries();
		while (en.hasMoreElements()) {
			StringKeyLinkedEntry<Value> e = en.nextElement();
			put(e.getKey(), e.getValue());
		}
	}

	public boolean isEmpty() {
		return table.size() == 0;
	}

	public int size() {
		return table.size();
	}

	public String[] keyArray() {
		return table.keyArray();
	}

	public Enumeration<StringKeyLinkedEntry<Value>> entries() {
		return table.entries();
	}

	@Override
	public byte getValueType() {
		return MAP;
	}

	@Override
	public void write(DataOutputX out) {
		out.writeDecimal(table.size());
		Enumeration<StringKeyLinkedEntry<Value>> en = table.entries();
		while (en.hasMoreElements()) {
			StringKeyLinkedEntry<Value> e = en.nextElement();
			out.writeText(e.getKey());
			out.writeValue(e.getValue());
		}
	}

	@Override
	public Value read(DataInputX in) {
		long n = in.readDecimal();
		for (long i = 0; i < n; i++) {
			String key = in.readText();
			// Goes straight to table.put, so decoded values skip the NullValue substitution done
			// by put.
			table.put(key, in.readValue());
		}
		return this;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("{");
		Enumeration<StringKeyLinkedEntry<Value>> en = table.entries();
		while (en.hasMoreElements()) {
			StringKeyLinkedEntry<Value> e = en.nextElement();
			sb.append(e.getKey()).append('=').append(e.getValue());
			// The separator is added only while more entries remain, giving e.g. {a=1, b=x}.
			if (en.hasMoreElements()) {
				sb.append(", ");
			}
		}
		return sb.append('}').toString();
	}
}
