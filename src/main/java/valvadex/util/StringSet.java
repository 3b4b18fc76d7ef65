/*
 * Collects strings without duplicates; a repeated put keeps the first position, and toArray
 * returns them in that order.
 */
package valvadex.util;

import java.util.LinkedHashSet;

/** Set of texts in insertion order. */
public class StringSet {
    private final LinkedHashSet<String> set = new LinkedHashSet<>();

    public void put(String s) {
        set.add(s);
    }

    public String[] toArray() {
        return set.toArray(new String[0]);
    }
}
