package valvadex.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;

/** Int-keyed map in insertion order; a put on an existing key replaces its value. Thread-safe. */
public class IntKeyLinkedMap<V> {
    private final LinkedHashMap<Integer, V> map = new LinkedHashMap<>();

    public synchronized V put(int key, V value) {
        return map.put(key, value);
    }

    /** A snapshot, so the map may change while it is read. */
    public synchronized Enumeration<V> values() {
        return Collections.enumeration(new ArrayList<>(map.values()));
    }
}
