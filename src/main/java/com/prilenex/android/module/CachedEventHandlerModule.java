/*
 * Binds EventHandler to the caching implementation. There is no scope, so each injection in the
 * installing injector builds a new instance.
 */
package com.prilenex.android.module;

import com.google.inject.AbstractModule;
import com.prilenex.android.manager.uri.EventHandler;
import com.prilenex.android.manager.uri.impl.CacheEventHandlerImpl;

/**
 * Child-injector module of an operator's ContextManagerImpl (see OperatorFactory): binds the
 * EventHandler that operator's context uses.
 */
public class CachedEventHandlerModule extends AbstractModule {

	@Override
	protected void configure() {
		// Installing two of these sibling modules in one injector would bind the same key twice.
		bind(EventHandler.class).to(CacheEventHandlerImpl.class);
	}

}
