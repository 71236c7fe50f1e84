/*
 * Binds the sync machinery for Guice, with SyncTask going to the class given at construction. The
 * cache operator, sync callback and operator utils come from abstract hooks that configure calls
 * once each. toInstance then shares those single objects with every injection point. Guice refuses
 * a null instance, so each hook must return an object.
 */
package com.prilenex.android.module;

import com.google.inject.AbstractModule;
import com.prilenex.android.manager.state.StateManager;
import com.prilenex.android.manager.uri.OperatorUtils;
import com.prilenex.android.manager.uri.SyncTask;
import com.prilenex.android.manager.uri.UriCacheOperator;
import com.prilenex.android.manager.uri.UriCacheOperator.SyncCallback;
import com.prilenex.android.manager.uri.UriCommandBuilder;

public abstract class SyncModule extends AbstractModule {
	
	private final Class<? extends SyncTask> syncClass;
	
	public SyncModule(Class<? extends SyncTask> syncClass) {
		this.syncClass = syncClass;
	}
	
	@Override
	protected void configure() {
		// Guice constructs a new instance of syncClass on each request, since no scope is applied
		// here.
		bind(SyncTask.class).to(syncClass);
		bind(UriCacheOperator.class).toInstance(getCacheOperator());
		bind(SyncCallback.class).toInstance(getSyncCallback());
		bind(OperatorUtils.class).toInstance(getOperatorUtils());
	}
	
	protected abstract UriCacheOperator getCacheOperator();
	protected abstract UriCommandBuilder getCommandBuilder();
	protected abstract OperatorUtils getOperatorUtils();
	protected abstract SyncCallback getSyncCallback();
	protected abstract StateManager getStateManager();

}
