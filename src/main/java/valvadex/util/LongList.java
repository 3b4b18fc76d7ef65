/*
 * Growable long array: capacity starts at 8 and doubles when full; addLong simply calls add.
 */
package valvadex.util;

public class LongList {
	private long[] values = new long[8];
	private int size;

	public void add(long v) {
		if (size == values.length) {
			values = java.util.Arrays.copyOf(values, size * 2);
		}
		values[size++] = v;
	}

	public void addLong(long v) {
		add(v);
	}

	public long get(int i) {
		return values[i];
	}

	public int size() {
		return size;
	}
}
