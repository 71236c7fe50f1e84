/*
 * Configures a virtual-storage operator whose cache path is "storage/cache". The base scheme and
 * authority and that path are bound as named strings. The indexer, file cache, file table, mutator
 * dispatcher and mutator are linked to the same implementations the deleted and conflict modules
 * use.
 */
package com.prilenex.android.module;

import com.google.inject.name.Names;
import com.prilenex.android.manager.uri.FileCache;
import com.prilenex.android.manager.uri.FileTable;
import com.prilenex.android.manager.uri.UriIndexer;
import com.prilenex.android.manager.uri.UriMutator;
import com.prilenex.android.manager.uri.UriMutatorDispatcher;
import com.prilenex.android.manager.uri.impl.FileCacheImpl;
import com.prilenex.android.manager.uri.impl.UriIndexerImpl;
import com.prilenex.android.manager.uri.impl.UriMutatorDispatcherImpl;
import com.prilenex.android.manager.uri.impl.VirtualMutatorImpl;
import com.prilenex.android.manager.uri.impl.VirtualRegistrarImpl;

public class RemoteCacheOperatorModule extends UriOperatorModule {

	public RemoteCacheOperatorModule(String scheme, String authorityStub) {
		super(scheme, authorityStub);
	}

	@Override
	protected void configure() {
		bind(String.class).annotatedWith(Names.named("Authority")).toInstance(getAuthority());
		bind(String.class).annotatedWith(Names.named("Scheme")).toInstance(getScheme());
		// Among these modules only this one binds "storage/cache". Like the queue module, it binds
		// no EventHandler or UriContextManager, so classes that need them must get them elsewhere.
		bind(String.class).annotatedWith(Names.named("FileCachePath")).toInstance("storage/cache");
		
		bind(UriIndexer.class).to(UriIndexerImpl.class);
		bind(FileCache.class).to(FileCacheImpl.class);
		bind(FileTable.class).to(VirtualRegistrarImpl.class);
		bind(UriMutatorDispatcher.class).to(UriMutatorDispatcherImpl.class);
		bind(UriMutator.class).to(VirtualMutatorImpl.class);
		
	}
	
}
