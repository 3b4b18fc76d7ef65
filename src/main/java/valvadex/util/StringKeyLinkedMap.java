/*
 * Keeps string-keyed values in insertion order by wrapping each value in an entry held in a
 * LinkedHashMap. Every method except setMax and keys is synchronized on the map instance, and keys
 * takes the lock through keyArray. put updates an existing entry in place, so its position is
 * kept, or appends a new entry after optionally dropping the first one. intern looks a key up and,
 * through the overridable create hook, fills in a missing key.
 */
package valvadex.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * String-keyed map in insertion order. Mutators lock the map; enumerations work on a copy taken
 * under the lock. With setMax, adding a new key to a full map evicts the oldest entry.
 */
public class StringKeyLinkedMap<V> {
	private final LinkedHashMap<String, StringKeyLinkedEntry<V>> table = new LinkedHashMap<String, StringKeyLinkedEntry<V>>();
	/**
	 * Zero or less means no limit. It is checked only when a new key is added, so lowering it
	 * never trims entries already held.
	 */
	private int max;

	public static class StringKeyLinkedEntry<V> {
		private final String key;
		private V value;

		StringKeyLinkedEntry(String key, V value) {
			this.key = key;
			this.value = value;
		}

		public String getKey() {
			return key;
		}

		public V getValue() {
			return value;
		}

		@Override
		public String toString() {
			return key + "=" + value;
		}
	}

	/**
	 * Returns this for chaining, as in new StringKeyLinkedMap<V>().setMax(100).
	 */
	public StringKeyLinkedMap<V> setMax(int max) {
		this.max = max;
		return this;
	}

	/**
	 * The value intern stores for a missing key; null (nothing stored) by default.
	 */
	protected V create(String key) {
		return null;
	}

	/**
	 * The lookup comes first, so create runs only for missing keys. A null from create leaves the
	 * map unchanged, so a later call asks create again.
	 */
	public synchronized V intern(String key) {
		StringKeyLinkedEntry<V> e = table.get(key);
		if (e != null) {
			return e.value;
		}
		V v = create(key);
		if (v != null) {
			put(key, v);
		}
		return v;
	}

	/**
	 * Replaces an existing key's value in place and returns the old value.
	 */
	public synchronized V put(String key, V value) {
		// Updating the value of an existing key keeps the entry's place in the order and never
		// triggers eviction.
		StringKeyLinkedEntry<V> e = table.get(key);
		if (e != null) {
			V old = e.value;
			e.value = value;
			return old;
		}
		// With max 2 and keys a and b held, put("c", v) removes a, the first in iteration order,
		// then adds c, leaving b and c.
		if (max > 0 && table.size() >= max) {
			Iterator<StringKeyLinkedEntry<V>> it = table.values().iterator();
			// The first next() yields the oldest entry, and removing it through the iterator drops
			// it from table.
			it.next();
			it.remove();
		}
		table.put(key, new StringKeyLinkedEntry<V>(key, value));
		return null;
	}

	public synchronized V get(String key) {
		StringKeyLinkedEntry<V> e = table.get(key);
		return e == null ? null : e.value;
	}

	public synchronized V remove(String key) {
		StringKeyLinkedEntry<V> e = table.remove(key);
		return e == null ? null : e.value;
	}

	public synchronized boolean containsKey(String key) {
		return table.containsKey(key);
	}

	public synchronized int size() {
		return table.size();
	}

	public synchronized void clear() {
		table.clear();
	}

	public synchronized String[] keyArray() {
		return table.keySet().toArray(new String[0]);
	}

	/**
	 * The caller's array sets the runtime type. List.toArray fills that array if it is large
	 * enough, otherwise it allocates a new one of the same type.
	 */
	public synchronized V[] valueArray(V[] a) {
		List<V> list = new ArrayList<V>(table.size());
		for (StringKeyLinkedEntry<V> e : table.values()) {
			list.add(e.value);
		}
		return list.toArray(a);
	}

	/**
	 * keyArray holds the lock only while copying. The returned cursor then reads that array alone,
	 * so it needs no lock and never sees later changes.
	 */
	public StringEnumer keys() {
		final String[] keys = keyArray();
		return new StringEnumer() {
			private int i;

			public boolean hasMoreElements() {
				return i < keys.length;
			}

			public String nextString() {
				return keys[i++];
			}
		};
	}

	public synchronized Enumeration<V> values() {
		List<V> list = new ArrayList<V>(table.size());
		for (StringKeyLinkedEntry<V> e : table.values()) {
			list.add(e.value);
		}
		return Collections.enumeration(list);
	}

	/**
	 * The list holds the live entry objects, so a later put on an existing key changes the value
	 * read through them.
	 */
	public synchronized Enumeration<StringKeyLinkedEntry<V>> entries() {
		return Collections.enumeration(new ArrayList<StringKeyLinkedEntry<V>>(table.values()));
	}

	@Override
	public synchronized String toString() {
		return table.values().toString();
	}
}
