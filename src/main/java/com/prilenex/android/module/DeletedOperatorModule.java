/*
 * Configures the operator for deleted items with the same virtual-storage wiring as the conflict
 * module, binding "storage/deleted" under FileCachePath instead. The scheme and authority come
 * from the UriOperatorModule base. Mutation goes through VirtualMutatorImpl with
 * VirtualRegistrarImpl as the file table, and events go to DummyEventHandler.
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

public class DeletedOperatorModule extends UriOperatorModule {

	public DeletedOperatorModule(String scheme, String authorityStub) {
		super(scheme, authorityStub);
	}

	@Override
	protected void configure() {
		bind(String.class).annotatedWith(Names.named("Authority")).toInstance(getAuthority());
		bind(String.class).annotatedWith(Names.named("Scheme")).toInstance(getScheme());
		// This value is the only binding that sets this module apart from ConflictOperatorModule;
		// changing it to another module's path makes both inject the same FileCachePath string.
		bind(String.class).annotatedWith(Names.named("FileCachePath")).toInstance("storage/deleted");
		
		bind(UriIndexer.class).to(UriIndexerImpl.class);
		bind(UriContextManager.class).to(ContextManagerImpl.class);
		bind(EventHandler.class).to(DummyEventHandler.class);
		// FileCache and FileTable are bound as links with no scope, so a new instance is built
		// wherever each is injected unless the implementation declares a scope.
		bind(FileCache.class).to(FileCacheImpl.class);
		bind(FileTable.class).to(VirtualRegistrarImpl.class);
		bind(UriMutatorDispatcher.class).to(UriMutatorDispatcherImpl.class);
		bind(UriMutator.class).to(VirtualMutatorImpl.class);
		
	}
	
}
