package com.lanrano.helper;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Access-ordered map that drops the least recently used entry once it holds more than maxEntries.
 */
@SuppressWarnings("serial")
class LRU<K, V> extends LinkedHashMap<K, V> {
	private final int maxEntries;

	LRU(int maxEntries) {
		super(maxEntries + 1, 0.75f, true);
		this.maxEntries = maxEntries;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
		return size() > maxEntries;
	}
}
