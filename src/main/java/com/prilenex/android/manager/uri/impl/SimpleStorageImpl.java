/*
 * Keeps Meta entries in memory in a HashMap, keyed by the string form of each entry's Uri.
 */
package com.prilenex.android.manager.uri.impl;

import android.net.Uri;

import com.prilenex.android.manager.uri.Meta;
import com.prilenex.android.manager.uri.SchemeStorage;

import java.util.HashMap;
import java.util.Map;

public class SimpleStorageImpl implements SchemeStorage {

	/**
	 * Keys are Uri.toString(), so two URIs match only when their strings are identical.
	 */
	Map<String, Meta> storage = new HashMap<String, Meta>();
	
	@Override
	public void addEntry(Meta meta) {
		// Adding a second Meta whose Uri has the same string replaces the first, and size stays
		// the same.
		storage.put(meta.getUri().toString(), meta);
	}
	
	@Override
	public void removeEntry(Uri uri) {
		storage.remove(uri.toString());
	}
	
	@Override
	public boolean containsEntry(Uri uri) {
		return storage.containsKey(uri.toString());
	}
	
	@Override
	public Meta getEntry(Uri uri) {
		return storage.get(uri.toString());
	}
	
	@Override
	public int size() {
		return storage.size();
	}

}
