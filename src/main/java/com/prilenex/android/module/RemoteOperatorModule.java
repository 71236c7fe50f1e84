/*
 * Binds a virtual-storage operator whose scheme and authority come from two abstract getters
 * rather than the UriOperatorModule base. It binds the cache path "storage/connect" and links the
 * indexer, event handler, file cache, file table, dispatcher and mutator, with DummyEventHandler
 * for events and VirtualMutatorImpl for mutation.
 */
package com.prilenex.android.module;

import com.google.inject.AbstractModule;
import com.google.inject.name.Names;
import com.prilenex.android.manager.uri.EventHandler;
import com.prilenex.android.manager.uri.FileCache;
import com.prilenex.android.manager.uri.FileTable;
import com.prilenex.android.manager.uri.UriIndexer;
import com.prilenex.android.manager.uri.UriMutator;
import com.prilenex.android.manager.uri.UriMutatorDispatcher;
import com.prilenex.android.manager.uri.impl.DummyEventHandler;
import com.prilenex.android.manager.uri.impl.FileCacheImpl;
import com.prilenex.android.manager.uri.impl.UriIndexerImpl;
import com.prilenex.android.manager.uri.impl.UriMutatorDispatcherImpl;
import com.prilenex.android.manager.uri.impl.VirtualMutatorImpl;
import com.prilenex.android.manager.uri.impl.VirtualRegistrarImpl;

public abstract class RemoteOperatorModule extends AbstractModule {

	public abstract String getScheme();
	
	public abstract String getAuthority();

	@Override
	protected void configure() {
		// Both getters are called inside configure, so a subclass must have their values ready
		// before Guice builds the injector; a null return fails injector creation.
		bind(String.class).annotatedWith(Names.named("Authority")).toInstance(getAuthority());
		bind(String.class).annotatedWith(Names.named("Scheme")).toInstance(getScheme());
		// QueueOperatorModule binds this same value under FileCachePath, so installing both
		// modules in one injector fails with a duplicate binding for that key.
		bind(String.class).annotatedWith(Names.named("FileCachePath")).toInstance("storage/connect");
		
		bind(UriIndexer.class).to(UriIndexerImpl.class);
		bind(EventHandler.class).to(DummyEventHandler.class);
		bind(FileCache.class).to(FileCacheImpl.class);
		bind(FileTable.class).to(VirtualRegistrarImpl.class);
		bind(UriMutatorDispatcher.class).to(UriMutatorDispatcherImpl.class);
		bind(UriMutator.class).to(VirtualMutatorImpl.class);
		
	}

}
