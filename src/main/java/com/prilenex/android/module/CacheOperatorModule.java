/*
 * Wires a URI operator backed by a cache. Configure binds the scheme and authority from the
 * UriOperatorModule base as named strings and links six interfaces to fixed implementations. It
 * then calls eight abstract hooks in a set sequence, so a concrete subclass adds the cache,
 * scratch, remote, queue, deleted, conflicted, detail and sync bindings. If a hook binds a key
 * that is already bound here, Guice fails injector creation with a duplicate binding error.
 */
package com.prilenex.android.module;

import com.google.inject.name.Names;
import com.prilenex.android.manager.uri.EventHandler;
import com.prilenex.android.manager.uri.OperatorUtils;
import com.prilenex.android.manager.uri.UriContextManager;
import com.prilenex.android.manager.uri.UriIndexer;
import com.prilenex.android.manager.uri.UriMutator;
import com.prilenex.android.manager.uri.UriMutatorDispatcher;
import com.prilenex.android.manager.uri.impl.CacheEventHandlerImpl;
import com.prilenex.android.manager.uri.impl.CacheMutatorImpl;
import com.prilenex.android.manager.uri.impl.ContextManagerImpl;
import com.prilenex.android.manager.uri.impl.OperatorUtilsImpl;
import com.prilenex.android.manager.uri.impl.UriIndexerImpl;
import com.prilenex.android.manager.uri.impl.UriMutatorDispatcherImpl;

public abstract class CacheOperatorModule extends UriOperatorModule {

	
	/**
	 * Both arguments go straight to the base class, and getScheme and getAuthority read them back
	 * in configure.
	 */
	public CacheOperatorModule(String scheme, String authorityStub) {
		super(scheme, authorityStub);
	}

	@Override
	protected void configure() {
		// An injection point must ask for @Named("Authority") or @Named("Scheme") with this exact
		// spelling to get these values; Guice rejects a null instance when the injector is built.
		bind(String.class).annotatedWith(Names.named("Authority")).toInstance(getAuthority());
		bind(String.class).annotatedWith(Names.named("Scheme")).toInstance(getScheme());
		
		bind(UriIndexer.class).to(UriIndexerImpl.class);
		
		bind(OperatorUtils.class).to(OperatorUtilsImpl.class);
		bind(UriMutatorDispatcher.class).to(UriMutatorDispatcherImpl.class);
		bind(UriMutator.class).to(CacheMutatorImpl.class);
		bind(UriContextManager.class).to(ContextManagerImpl.class);
		bind(EventHandler.class).to(CacheEventHandlerImpl.class);
		
		bindCache();
		bindScratch();
		bindRemote();
		bindQueue();
		bindDeleted();
		bindConflicted();
		bindDetail();
		bindSyncModule();
		
	}
	
	/**
	 * Each hook is valid only while configure runs, because AbstractModule's bind needs the active
	 * binder and throws IllegalStateException outside configure.
	 */
	public abstract void bindCache();
	
	public abstract void bindScratch();
	
	public abstract void bindRemote();
	
	public abstract void bindQueue();
	
	public abstract void bindDeleted();
	
	public abstract void bindConflicted();
	
	public abstract void bindDetail();
	
	public abstract void bindSyncModule();
		

}
