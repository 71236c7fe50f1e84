/*
 * Supplies a fragment's injector. Five strings from abstract getters are bound under the names
 * Type, Scheme, Authority, Owner and AuthenticatedUser, and the meta adapter is linked to
 * MetaAdapterImpl. One ListMap of presentable items, keyed by each item's Uri, is bound as a
 * single shared instance.
 */
package com.prilenex.android.module;

import android.net.Uri;

import com.google.inject.AbstractModule;
import com.google.inject.TypeLiteral;
import com.google.inject.name.Names;
import com.prilenex.android.ui.Adapter;
import com.prilenex.android.ui.PresentableMeta;
import com.prilenex.android.ui.impl.ListMap;
import com.prilenex.android.ui.impl.MetaAdapterImpl;

public abstract class ConnectFragmentModule extends AbstractModule {

	public abstract String getScheme();
	
	public abstract String getAuthority();
	
	public abstract String getOwner();

	/**
	 * Concrete modules provide the type, bound under the name "Type".
	 */
	public abstract String getType();
	
	public abstract String getAuthenticatedUser();
	
	@Override
	protected void configure() {
		
		bind(String.class).annotatedWith(Names.named("Type")).toInstance(getType());
		bind(String.class).annotatedWith(Names.named("Scheme")).toInstance(getScheme());
		bind(String.class).annotatedWith(Names.named("Authority")).toInstance(getAuthority());
		bind(String.class).annotatedWith(Names.named("Owner")).toInstance(getOwner());
		bind(String.class).annotatedWith(Names.named("AuthenticatedUser")).toInstance(getAuthenticatedUser());
		
		// The anonymous TypeLiteral subclass keeps the generic argument, which erasure would drop
		// from a plain class literal.
		bind(new TypeLiteral<Adapter<PresentableMeta>>() {}).to(MetaAdapterImpl.class);
		
		// getKey returns the item's Uri, so an item whose getUri is null yields a null key.
		ListMap<Uri, PresentableMeta> items = new ListMap<Uri, PresentableMeta>() {
			@Override
			public Uri getKey(PresentableMeta obj) {
				return obj.getUri();
			}
			
		};
		
		// Because this is toInstance, every injection of this ListMap within one injector receives
		// the same object, and all consumers share its state.
		bind(new TypeLiteral<ListMap<Uri, PresentableMeta>>() {}).toInstance(items);

		
	}

}
