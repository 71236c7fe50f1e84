package com.prilenex.android.module;

import com.google.inject.AbstractModule;
import com.prilenex.android.manager.uri.UriCacheOperator;

/**
 * Guice Module Abstract Class for Context Manager dependencies.
 *
 */
public abstract class ContextManagerModule extends AbstractModule {

	
	@Override
	protected void configure() {
		
		// The instance from getCacheOperator is shared by every injection, and it must not be
		// null.
		bind(UriCacheOperator.class).toInstance(getCacheOperator());
		
	}
	
	/**
	 * Concrete modules must provide an implementation of the Cache Operator
	 * 
	 * @return Concrete Cache Operator
	 */
	public abstract UriCacheOperator getCacheOperator();
	
	

}
