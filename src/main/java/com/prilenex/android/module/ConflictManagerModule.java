package com.prilenex.android.module;

import com.google.inject.AbstractModule;
import com.prilenex.android.manager.uri.OperatorUtils;
import com.prilenex.android.manager.uri.UriCacheOperator;
import com.prilenex.android.manager.uri.impl.OperatorUtilsImpl;

/**
 * Guice Module Abstract Class for Conflict Manager dependencies.
 *
 */
public abstract class ConflictManagerModule extends AbstractModule {

	
	@Override
	protected void configure() {
		
		bind(OperatorUtils.class).to(OperatorUtilsImpl.class);
		
		// getCacheOperator is called once per configure. Every injection of UriCacheOperator gets
		// that same object. Guice rejects a null instance.
		bind(UriCacheOperator.class).toInstance(getCacheOperator());
		
	}
	
	/**
	 * Concrete modules must provide an implementation of the Cache Operator
	 * 
	 * @return Concrete Cache Operator
	 */
	public abstract UriCacheOperator getCacheOperator();
	
	

}
