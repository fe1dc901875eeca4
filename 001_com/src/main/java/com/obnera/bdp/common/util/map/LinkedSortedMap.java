package com.obnera.bdp.common.util.map;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A LinkedHashMap (insertion or access order) whose put reports what removeEldestEntry evicted.
 */
public class LinkedSortedMap<K, V> extends LinkedHashMap<K, V> {

	private static final long serialVersionUID = 3166712395614702530L;

	public LinkedSortedMap(boolean accessOrder) {
		super(16, 0.75f, accessOrder);
	}

	/**
	 * Returns the value of the eldest entry when this put evicted it (the new value itself when it
	 * was the only entry), otherwise the value previously mapped to key, or null.
	 */
	@Override
	public V put(K key, V value) {
		int size = size();
		boolean present = containsKey(key);
		// Eviction happens only when a new key is added, and then it takes the head entry.
		V eldestValue = (present || size == 0) ? value : entrySet().iterator().next().getValue();
		V old = super.put(key, value);
		if (!present && size() == size) {
			return eldestValue;
		}
		return old;
	}
}
