/*
 * For an installing injector, maps EventHandler to DummyEventHandler, unscoped, so each request
 * creates another one.
 */
package com.prilenex.android.module;

import com.google.inject.AbstractModule;
import com.prilenex.android.manager.uri.EventHandler;
import com.prilenex.android.manager.uri.impl.DummyEventHandler;

/**
 * Child-injector module of an operator's ContextManagerImpl (see OperatorFactory): binds the
 * EventHandler that operator's context uses.
 */
public class DummyEventHandlerModule extends AbstractModule {

	@Override
	protected void configure() {
		bind(EventHandler.class).to(DummyEventHandler.class);
	}

}
