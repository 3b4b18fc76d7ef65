/*
 * Growable list of strings read by index; get throws for an index outside 0 to size-1.
 */
package valvadex.util;

import java.util.ArrayList;

public class StringList {
	private final ArrayList<String> list = new ArrayList<String>();

	public void add(String s) {
		list.add(s);
	}

	public String get(int i) {
		return list.get(i);
	}

	public int size() {
		return list.size();
	}
}
