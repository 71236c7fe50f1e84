/*
 * Holds the Guice configuration that maps each service interface the app injects to its concrete
 * class. Bindings without a scope give every injection point a new instance. Only SessionManager
 * and the named ContentProvider are shared for the whole injector. SyncTask has two
 * implementations, which are told apart only by their name keys. Binding the same key twice would
 * make Guice fail when it builds the injector.
 */
package com.prilenex.android.module;

import android.content.ContentProvider;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.name.Names;
import com.prilenex.android.content.ContentProviderImpl;
import com.prilenex.android.manager.state.StateManager;
import com.prilenex.android.manager.state.StateStore;
import com.prilenex.android.manager.state.impl.StateManagerImpl;
import com.prilenex.android.manager.state.impl.StateStoreImpl;
import com.prilenex.android.manager.uri.OperatorUtils;
import com.prilenex.android.manager.uri.SyncTask;
import com.prilenex.android.manager.uri.UriAccountManager;
import com.prilenex.android.manager.uri.UriCommandBuilder;
import com.prilenex.android.manager.uri.UriOperatorManager;
import com.prilenex.android.manager.uri.impl.AccountManagerImpl;
import com.prilenex.android.manager.uri.impl.DropboxSyncTaskImpl;
import com.prilenex.android.manager.uri.impl.OperatorUtilsImpl;
import com.prilenex.android.manager.uri.impl.SyncTaskImpl;
import com.prilenex.android.manager.uri.impl.UriCommandBuilderImpl;
import com.prilenex.android.manager.uri.impl.UriOperatorManagerImpl;
import com.prilenex.android.service.api.SslConfig;
import com.prilenex.android.service.api.impl.AndroidSslConfig;
import com.prilenex.android.service.connect.PreferenceUser;
import com.prilenex.android.service.connect.RequestBuilder;
import com.prilenex.android.service.connect.SessionManager;
import com.prilenex.android.service.connect.TokenManager;
import com.prilenex.android.service.connect.UserCredentials;
import com.prilenex.android.service.connect.impl.RequestBuilderImpl;
import com.prilenex.android.service.connect.impl.SessionManagerImpl;
import com.prilenex.android.service.connect.impl.TokenManagerImpl;

/**
 * The application's base module, installed into RoboGuice by PrilenexApplication. It binds what
 * the activities, OperatorFactory and the operators' child injectors ask for. EventHandler is not
 * bound here: each operator's child injector binds it (CachedEventHandlerModule and siblings).
 */
public class AppModule extends AbstractModule {

	@Override
	protected void configure() {
		// Unscoped, so each class that asks for a UriAccountManager gets its own
		// AccountManagerImpl.
		bind(UriAccountManager.class).to(AccountManagerImpl.class);
		bind(UriOperatorManager.class).to(UriOperatorManagerImpl.class);
		bind(StateManager.class).to(StateManagerImpl.class);
		bind(StateStore.class).to(StateStoreImpl.class);
		bind(UriCommandBuilder.class).to(UriCommandBuilderImpl.class);
		bind(OperatorUtils.class).to(OperatorUtilsImpl.class);
		// An injection point must carry @Named with exactly one of these two strings to get a
		// SyncTask, because this module binds no unannotated SyncTask.
		bind(SyncTask.class).annotatedWith(Names.named("SyncTaskConnect")).to(SyncTaskImpl.class);
		bind(SyncTask.class).annotatedWith(Names.named("SyncTaskDropbox")).to(DropboxSyncTaskImpl.class);

		// AndroidSslConfig returns null for everything, so the platform's default SSL setup
		// applies.
		bind(SslConfig.class).to(AndroidSslConfig.class);
		// One session for the process: SessionManagerImpl clears the shared session token when it is built.
		bind(SessionManager.class).to(SessionManagerImpl.class).in(Singleton.class);
		bind(UserCredentials.class).to(PreferenceUser.class);
		bind(TokenManager.class).to(TokenManagerImpl.class);
		// Like the other connect bindings, this is unscoped and builds a new RequestBuilderImpl
		// for each injection.
		bind(RequestBuilder.class).to(RequestBuilderImpl.class);

		// ContentWrapper takes this provider but routes through the ContentResolver while
		// hasProvider() is false; Guice injects no null, so an instance is bound.
		bind(ContentProvider.class).annotatedWith(Names.named("Testable")).to(ContentProviderImpl.class).in(Singleton.class);
	}

}
