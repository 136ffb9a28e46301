/*
 * Caps an LRU at three entries and reads key 1 to make it recent, then adds key 4: key 2, now the
 * least recently used, is the one dropped.
 */
package com.lanrano.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LRUTest {
	@Test
	public void dropsTheLeastRecentlyUsedEntryPastTheLimit() {
		LRU<Integer, String> cache = new LRU<Integer, String>(3);
		cache.put(1, "a");
		cache.put(2, "b");
		cache.put(3, "c");
		cache.get(1);
		cache.put(4, "d");
		assertEquals(3, cache.size());
		assertFalse(cache.containsKey(2));
		assertTrue(cache.containsKey(1) && cache.containsKey(4));
	}
}
