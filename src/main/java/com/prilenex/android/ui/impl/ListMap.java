/*
 * Keeps the items in one ArrayList and finds them by key through a linear search with the
 * subclass's getKey, so there is no separate index that could fall out of step. add never checks
 * keys, so several items may share one key.
 */
package com.prilenex.android.ui.impl;

import java.util.ArrayList;
import java.util.List;

/**
 * A list whose items are also found by a key taken from each item. getItems() is the live list
 * itself: adapters show it and sort it, and add, remove and clear change it. Lookups search the
 * list, so they hold after any sort or change made through it.
 */
public abstract class ListMap<K, V> {

	private final List<V> items = new ArrayList<V>();

	public abstract K getKey(V obj);

	public List<V> getItems() {
		return items;
	}

	public boolean containsKey(K key) {
		return get(key) != null;
	}

	/**
	 * @return the first item whose key equals key, or null
	 */
	public V get(K key) {
		for (V item : items) {
			K itemKey = getKey(item);
			// The comparison handles null: get(null) returns the first item whose key is null. A
			// lookup costs one getKey call per item until it finds a match.
			if (itemKey == null ? key == null : itemKey.equals(key)) {
				return item;
			}
		}
		return null;
	}

	public boolean add(V item) {
		return items.add(item);
	}

	public boolean remove(V item) {
		// Removes by the item's equals, not by its key.
		return items.remove(item);
	}

	public void clear() {
		items.clear();
	}

	public int size() {
		return items.size();
	}
}
