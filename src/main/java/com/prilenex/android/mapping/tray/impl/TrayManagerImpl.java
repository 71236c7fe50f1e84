/*
 * Holds the tray's registered providers by scheme, together with a shared persistence and content
 * store created from the context. Registration rejects a duplicate scheme, and unregistering
 * rejects an unknown one. Providers are kept in a LinkedHashMap, so getProviders iterates them in
 * registration order.
 */
package com.prilenex.android.mapping.tray.impl;

import android.content.Context;

import com.prilenex.android.mapping.tray.TrayContent;
import com.prilenex.android.mapping.tray.TrayManager;
import com.prilenex.android.mapping.tray.TrayPersistance;
import com.prilenex.android.mapping.tray.TrayProvider;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class TrayManagerImpl implements TrayManager {
	/**
	 * Keyed by getScheme(), so at most one provider per scheme is registered.
	 */
	private final Map<String, TrayProvider> providerMap = new LinkedHashMap<String, TrayProvider>();
	private final TrayContent trayContent;
	private final TrayPersistance trayPersistence;

	public TrayManagerImpl(Context context) {
		trayPersistence = new TrayPersistenceImpl(context);
		trayContent = new TrayContentImpl(context);
	}
	
	@Override
	public void registerProvider(TrayProvider trayProvider) {
		if (providerMap.containsKey(trayProvider.getScheme())) {
			// Registering a second provider with a scheme already in use throws, even if it is the
			// same object.
			throw new IllegalArgumentException("Provider already registered: " + trayProvider.getScheme());
		}
		providerMap.put(trayProvider.getScheme(), trayProvider);
	}
	
	@Override
	public void unregisterProvider(TrayProvider trayProvider) {
		if (!providerMap.containsKey(trayProvider.getScheme())) {
			throw new IllegalArgumentException("Provider not already registered: " + trayProvider.getScheme());
		}
		// Removal goes by scheme, so any provider with the same scheme unregisters whichever one
		// is registered.
		providerMap.remove(trayProvider.getScheme());
	}
	
	@Override
	public TrayProvider getProvider(String scheme) {
		// Returns null for an unregistered scheme.
		return providerMap.get(scheme);
	}

	@Override
	public Collection<TrayProvider> getProviders() {
		// This is the map's live values view, so later registrations show up in it.
		return providerMap.values();
	}
	
	@Override
	public TrayPersistance getPersistence() {
		return trayPersistence;
	}

	@Override
	public TrayContent getContent() {
		return trayContent;
	}
}
