/*
 * Bounded int set; put and setMax both trim, so on return the set holds at most max values.
 */
package valvadex.util;

import java.util.Iterator;
import java.util.LinkedHashSet;

/** Set of ints in insertion order; past max entries the oldest is dropped. Thread-safe. */
public class IntLinkedSet {
    private final LinkedHashSet<Integer> set = new LinkedHashSet<>();
    private int max = Integer.MAX_VALUE;

    public synchronized IntLinkedSet setMax(int max) {
        this.max = max;
        trim();
        return this;
    }

    public synchronized boolean contains(int v) {
        return set.contains(v);
    }

    public synchronized void put(int v) {
        set.add(v);
        trim();
    }

    public synchronized void clear() {
        set.clear();
    }

    /**
     * Removes from the insertion-order front, so the oldest go first; re-adding a value does not
     * move it, e.g. with max 2, put 1, 2, 1, 3 leaves {2, 3}.
     */
    private void trim() {
        Iterator<Integer> it = set.iterator();
        while (set.size() > max) {
            it.next();
            it.remove();
        }
    }
}
