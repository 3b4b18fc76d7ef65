/*
 * Boxes long keys into a LinkedHashMap; each method locks the instance separately, so a
 * containsKey then put pair is not atomic.
 */
package valvadex.util;

import java.util.LinkedHashMap;

/** Long-keyed map in insertion order. Thread-safe. */
public class LongKeyLinkedMap<V> {
    private final LinkedHashMap<Long, V> map = new LinkedHashMap<>();

    public synchronized boolean containsKey(long key) {
        return map.containsKey(key);
    }

    public synchronized V get(long key) {
        return map.get(key);
    }

    public synchronized V put(long key, V value) {
        return map.put(key, value);
    }
}
