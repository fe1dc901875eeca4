package com.obnera.bdp.common.util.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ConcurrentCachedMapTest {

	@Test
	public void evictsLeastRecentlyUsedOverCapacity() {
		ConcurrentCachedMap<String, Integer> map = new ConcurrentCachedMap<String, Integer>(true, 2);
		assertNull(map.put("a", 1));
		assertNull(map.put("b", 2));
		assertEquals(Integer.valueOf(1), map.get("a"));
		// "b" is now the eldest: the put evicts it and returns its value
		assertEquals(Integer.valueOf(2), map.put("c", 3));
		assertNull(map.get("b"));
		assertEquals(2, map.size());
		// replacing a present key evicts nothing and returns the old value
		assertEquals(Integer.valueOf(3), map.put("c", 4));
		assertEquals(Integer.valueOf(1), map.get("a"));
	}
}
