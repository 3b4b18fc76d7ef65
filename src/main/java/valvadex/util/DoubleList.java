/*
 * Growable double array: capacity starts at 8 and doubles when full, e.g. to 16 on the ninth add.
 */
package valvadex.util;

public class DoubleList {
	private double[] values = new double[8];
	private int size;

	public void add(double v) {
		if (size == values.length) {
			values = java.util.Arrays.copyOf(values, size * 2);
		}
		values[size++] = v;
	}

	public double get(int i) {
		return values[i];
	}

	public int size() {
		return size;
	}
}
