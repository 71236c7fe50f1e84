/*
 * Wires the operator that talks to a remote API. The base scheme and authority are bound as named
 * strings. URI indexing, context and mutation are linked to their implementations, with
 * ConnectMutatorImpl as the mutator. The session manager, service, queue-based dispatcher, request
 * builder and token manager are linked for the connection layer, and the SSL provider goes to the
 * Android implementation. Four abstract getters supply the API location, both keystores and the
 * client password as instances. They all run inside configure, so a subclass must have their
 * values ready before the injector is built.
 */
package com.prilenex.android.module;

import com.google.inject.name.Names;
import com.prilenex.android.manager.uri.EventHandler;
import com.prilenex.android.manager.uri.UriContextManager;
import com.prilenex.android.manager.uri.UriIndexer;
import com.prilenex.android.manager.uri.UriMutator;
import com.prilenex.android.manager.uri.UriMutatorDispatcher;
import com.prilenex.android.manager.uri.impl.ConnectMutatorImpl;
import com.prilenex.android.manager.uri.impl.ContextManagerImpl;
import com.prilenex.android.manager.uri.impl.DummyEventHandler;
import com.prilenex.android.manager.uri.impl.UriIndexerImpl;
import com.prilenex.android.manager.uri.impl.UriMutatorDispatcherImpl;
import com.prilenex.android.service.api.ApiLocation;
import com.prilenex.android.service.api.SslProvider;
import com.prilenex.android.service.api.impl.AndroidSslProviderImpl;
import com.prilenex.android.service.connect.ApiDispatcher;
import com.prilenex.android.service.connect.ConnectService;
import com.prilenex.android.service.connect.RequestBuilder;
import com.prilenex.android.service.connect.SessionManager;
import com.prilenex.android.service.connect.TokenManager;
import com.prilenex.android.service.connect.impl.ApiQueueDispatcher;
import com.prilenex.android.service.connect.impl.ConnectServiceImpl;
import com.prilenex.android.service.connect.impl.RequestBuilderImpl;
import com.prilenex.android.service.connect.impl.SessionManagerImpl;
import com.prilenex.android.service.connect.impl.TokenManagerImpl;

import java.security.KeyStore;

/**
 * A Module implementation for the Connect Operator. 
 *
 */
public abstract class ConnectOperatorModule extends UriOperatorModule {

	/**
	 * Both values go straight to the base class, and getScheme and getAuthority read them back in
	 * configure.
	 */
	public ConnectOperatorModule(String scheme, String authority) {
		super(scheme, authority);
		
	}

	/**
	 * Concrete modules must supply the client KeyStore used to configure SSL
	 * 
	 * @return The client KeyStore
	 */
	public abstract KeyStore getClientKeystore();
	
	/**
	 * Concrete modules must supply the server KeyStore used to configure SSL
	 * 
	 * @return The server KeyStore
	 */
	public abstract KeyStore getServerKeystore();
	
	/**
	 * Concrete modules must supply the client password
	 * 
	 * @return The client password
	 */
	public abstract String getClientPassword();

	/**
	 * Configure the Module bindings
	 */
	@Override
	protected void configure() {
		bind(String.class).annotatedWith(Names.named("Authority")).toInstance(getAuthority());
		bind(String.class).annotatedWith(Names.named("Scheme")).toInstance(getScheme());
		
		bind(UriIndexer.class).to(UriIndexerImpl.class);
		bind(UriContextManager.class).to(ContextManagerImpl.class);
		bind(UriMutatorDispatcher.class).to(UriMutatorDispatcherImpl.class);
		bind(UriMutator.class).to(ConnectMutatorImpl.class);
		
		// getApiLocation is called once, here, and every class that injects ApiLocation shares its
		// result; a null return fails injector creation.
		bind(ApiLocation.class).toInstance(getApiLocation());
		
		bind(SessionManager.class).to(SessionManagerImpl.class);
		bind(ConnectService.class).to(ConnectServiceImpl.class);
		// This link carries no scope, so each injection point gets its own ApiQueueDispatcher
		// unless that class declares a scope.
		bind(ApiDispatcher.class).to(ApiQueueDispatcher.class);
		
		bind(RequestBuilder.class).to(RequestBuilderImpl.class);
		bind(EventHandler.class).to(DummyEventHandler.class);

		bind(TokenManager.class).to(TokenManagerImpl.class);
		
		bind(SslProvider.class).to(AndroidSslProviderImpl.class);
		// The two keystores share the KeyStore type and differ only by the names ClientKeystore
		// and ServerKeystore, so an injection point that swaps the names receives the other store.
		bind(KeyStore.class).annotatedWith(Names.named("ClientKeystore")).toInstance(getClientKeystore());
		bind(KeyStore.class).annotatedWith(Names.named("ServerKeystore")).toInstance(getServerKeystore());
		// The password is a plain String binding under ClientPassword, and any class built by this
		// injector can request it by that name.
		bind(String.class).annotatedWith(Names.named("ClientPassword")).toInstance(getClientPassword());
		
	}
	
	public abstract ApiLocation getApiLocation();

}
