/*
 * Configures the conflict operator over virtual storage. The scheme and authority from the
 * UriOperatorModule base and the fixed cache path "storage/virtual" are bound as named strings,
 * and seven interfaces are linked to implementations: VirtualMutatorImpl is the mutator,
 * VirtualRegistrarImpl the file table and DummyEventHandler the event handler.
 */
package com.prilenex.android.module;

import com.google.inject.name.Names;
import com.prilenex.android.manager.uri.EventHandler;
import com.prilenex.android.manager.uri.FileCache;
import com.prilenex.android.manager.uri.FileTable;
import com.prilenex.android.manager.uri.UriContextManager;
import com.prilenex.android.manager.uri.UriIndexer;
import com.prilenex.android.manager.uri.UriMutator;
import com.prilenex.android.manager.uri.UriMutatorDispatcher;
import com.prilenex.android.manager.uri.impl.ContextManagerImpl;
import com.prilenex.android.manager.uri.impl.DummyEventHandler;
import com.prilenex.android.manager.uri.impl.FileCacheImpl;
import com.prilenex.android.manager.uri.impl.UriIndexerImpl;
import com.prilenex.android.manager.uri.impl.UriMutatorDispatcherImpl;
import com.prilenex.android.manager.uri.impl.VirtualMutatorImpl;
import com.prilenex.android.manager.uri.impl.VirtualRegistrarImpl;

/**
 * A Module implementation for the Conflict Operator. 
 *
 */
public class ConflictOperatorModule extends UriOperatorModule {

	public ConflictOperatorModule(String scheme, String authorityStub) {
		super(scheme, authorityStub);
		
	}

	/** 
	 * Configure the Module bindings.
	 */
	@Override
	protected void configure() {
		bind(String.class).annotatedWith(Names.named("Authority")).toInstance(getAuthority());
		bind(String.class).annotatedWith(Names.named("Scheme")).toInstance(getScheme());
		// Among these modules only this one uses "storage/virtual"; the deleted, queue and cache
		// modules bind the same FileCachePath key to other values, so installing two of them in
		// one injector fails as a duplicate binding.
		bind(String.class).annotatedWith(Names.named("FileCachePath")).toInstance("storage/virtual");
		
		bind(UriIndexer.class).to(UriIndexerImpl.class);
		bind(UriContextManager.class).to(ContextManagerImpl.class);
		bind(EventHandler.class).to(DummyEventHandler.class);
		// These links carry no scope, so Guice builds a fresh FileCacheImpl for each injection
		// point unless that class declares a scope itself.
		bind(FileCache.class).to(FileCacheImpl.class);
		bind(FileTable.class).to(VirtualRegistrarImpl.class);
		bind(UriMutatorDispatcher.class).to(UriMutatorDispatcherImpl.class);
		bind(UriMutator.class).to(VirtualMutatorImpl.class);
		
	}

}
