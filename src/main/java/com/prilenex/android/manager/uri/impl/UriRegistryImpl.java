/*
 * Registry that wraps a SchemeStorage and accepts a new entry only when its URI scheme names one
 * of the injected UriScheme instances. The constructor indexes the schemes by name once. addEntry
 * asks identify before delegating, and removeEntry and getEntry turn a missing entry into an
 * exception; containsEntry and size pass straight through to the storage. Guice's Singleton scope
 * gives one instance, and so one scheme map, per injector.
 */
package com.prilenex.android.manager.uri.impl;

import android.net.Uri;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.prilenex.android.manager.uri.Meta;
import com.prilenex.android.manager.uri.SchemeStorage;
import com.prilenex.android.manager.uri.UriRegistry;
import com.prilenex.android.manager.uri.UriScheme;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@Singleton
public class UriRegistryImpl implements UriRegistry, SchemeStorage {
	
	protected Map<String, UriScheme> schemes;
	protected final SchemeStorage storage;
	
	@SuppressWarnings("rawtypes")
	@Inject
	public UriRegistryImpl(SchemeStorage storage, List<UriScheme> schemes) {
		this.schemes = new HashMap<String, UriScheme>();
		this.storage = storage;
		Iterator i = schemes.iterator();
		while(i.hasNext()) {
			UriScheme scheme = (UriScheme)i.next();
			// Scheme names must be unique: a second scheme with the same getName() stops
			// construction instead of replacing the first.
			if (this.schemes.containsKey(scheme.getName())) {
				throw new IllegalArgumentException("Scheme is already registered");
			}
			this.schemes.put(scheme.getName(), scheme);
		}
	}
	
	@Override
	public void addEntry(Meta meta) {
		if (identify(meta.getUri()) == null) {
			throw new IllegalArgumentException("Unrecognised URI:" + meta.getUri().toString());
		}
		this.storage.addEntry(meta);
	}
	
	@Override
	public void removeEntry(Uri uri) {
		// Unlike the plain storage, removing a URI that is not stored is an error here.
		if (!storage.containsEntry(uri)) {
			throw new IllegalStateException("Uri does not exist.." + uri.toString());
		}
		this.storage.removeEntry(uri);
	}
	
	@Override
	public Meta getEntry(Uri uri) {
		Meta meta = this.storage.getEntry(uri);
		// Callers get an exception instead of null, so they should call containsEntry first when
		// the entry may be absent.
		if (meta == null) {
			throw new IllegalArgumentException("Uri does not exist: " + uri.toString());
		}
		return meta;
	}
	
	@Override
	public boolean containsEntry(Uri uri) {
		return this.storage.containsEntry(uri);
	}
	
	@Override
	public UriScheme identify(Uri uri) {
		String scheme = uri.getScheme();
		return schemes.containsKey(scheme)? schemes.get(scheme) : null;
	}
	
	@Override
	public int size() {
		return this.storage.size();
	}

}
