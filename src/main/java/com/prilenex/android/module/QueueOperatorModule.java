/*
 * Configures the queue operator over virtual storage. The base scheme and authority and the cache
 * path "storage/connect" are bound as named strings. The indexer, file cache, file table,
 * dispatcher and mutator are linked to implementations, using UriFlatIndexer where the other
 * operator modules use UriIndexerImpl.
 */
package com.prilenex.android.module;

import com.google.inject.name.Names;
import com.prilenex.android.manager.uri.FileCache;
import com.prilenex.android.manager.uri.FileTable;
import com.prilenex.android.manager.uri.UriIndexer;
import com.prilenex.android.manager.uri.UriMutator;
import com.prilenex.android.manager.uri.UriMutatorDispatcher;
import com.prilenex.android.manager.uri.impl.FileCacheImpl;
import com.prilenex.android.manager.uri.impl.UriFlatIndexer;
import com.prilenex.android.manager.uri.impl.UriMutatorDispatcherImpl;
import com.prilenex.android.manager.uri.impl.VirtualMutatorImpl;
import com.prilenex.android.manager.uri.impl.VirtualRegistrarImpl;

/**
 * Queue Operator Guice Module
 *
 */
public class QueueOperatorModule extends UriOperatorModule {

	public QueueOperatorModule(String scheme, String authority) {
		super(scheme, authority);
	}

	/**
	 * Configure the Module
	 */
	@Override
	protected void configure() {
		
		bind(String.class).annotatedWith(Names.named("Authority")).toInstance(getAuthority());
		bind(String.class).annotatedWith(Names.named("Scheme")).toInstance(getScheme());
		// RemoteOperatorModule binds the same "storage/connect" value under this name, so both
		// inject the same FileCachePath string, and installing them together fails as a duplicate
		// binding.
		bind(String.class).annotatedWith(Names.named("FileCachePath")).toInstance("storage/connect");
		
		// Unlike the conflict and deleted modules, this module binds no EventHandler or
		// UriContextManager, so a class built here that requires one must get it from another
		// module.
		bind(UriIndexer.class).to(UriFlatIndexer.class);
		bind(FileCache.class).to(FileCacheImpl.class);
		bind(FileTable.class).to(VirtualRegistrarImpl.class);
		bind(UriMutatorDispatcher.class).to(UriMutatorDispatcherImpl.class);
		bind(UriMutator.class).to(VirtualMutatorImpl.class);
		
	}
	
}
