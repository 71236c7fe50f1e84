/*
 * Binds the base scheme and authority as named strings and links the indexer, context manager and
 * mutator dispatcher, with DropboxMutatorImpl as the mutator. It binds no EventHandler, FileCache
 * or FileTable, so a class built here that needs one of them needs another module to supply it.
 */
package com.prilenex.android.module;

import com.google.inject.name.Names;
import com.prilenex.android.manager.uri.UriContextManager;
import com.prilenex.android.manager.uri.UriIndexer;
import com.prilenex.android.manager.uri.UriMutator;
import com.prilenex.android.manager.uri.UriMutatorDispatcher;
import com.prilenex.android.manager.uri.impl.ContextManagerImpl;
import com.prilenex.android.manager.uri.impl.DropboxMutatorImpl;
import com.prilenex.android.manager.uri.impl.UriIndexerImpl;
import com.prilenex.android.manager.uri.impl.UriMutatorDispatcherImpl;

public class DropboxOperatorModule extends UriOperatorModule {

	/**
	 * Both values go straight to the base class, which configure reads through getAuthority and
	 * getScheme.
	 */
	public DropboxOperatorModule(String scheme, String authority) {
		super(scheme, authority);
	}

	@Override
	protected void configure() {
		bind(String.class).annotatedWith(Names.named("Authority")).toInstance(getAuthority());
		bind(String.class).annotatedWith(Names.named("Scheme")).toInstance(getScheme());
		
		bind(UriIndexer.class).to(UriIndexerImpl.class);
		bind(UriContextManager.class).to(ContextManagerImpl.class);
		
		bind(UriMutatorDispatcher.class).to(UriMutatorDispatcherImpl.class);
		bind(UriMutator.class).to(DropboxMutatorImpl.class);
		
	}
	
}
