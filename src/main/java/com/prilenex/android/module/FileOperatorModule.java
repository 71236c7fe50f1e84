/*
 * Builds the injector for local file access. Two abstract getters supply the scheme and authority,
 * bound as named strings. Two LocalStorage bindings are told apart by name, and the operator,
 * account manager, registry, scheme storage, indexer, context manager, event handler, dispatcher
 * and mutator are linked to implementations. One list of URI schemes is bound as a shared
 * instance, so every class that injects List<UriScheme> sees the same two scheme objects.
 */
package com.prilenex.android.module;

import com.google.inject.AbstractModule;
import com.google.inject.TypeLiteral;
import com.google.inject.name.Names;
import com.prilenex.android.manager.persistence.ExternalStorageImpl;
import com.prilenex.android.manager.persistence.LocalStorage;
import com.prilenex.android.manager.persistence.TmpStorageImpl;
import com.prilenex.android.manager.uri.EventHandler;
import com.prilenex.android.manager.uri.SchemeStorage;
import com.prilenex.android.manager.uri.UriContextManager;
import com.prilenex.android.manager.uri.UriIndexer;
import com.prilenex.android.manager.uri.UriMutator;
import com.prilenex.android.manager.uri.UriMutatorDispatcher;
import com.prilenex.android.manager.uri.UriOperator;
import com.prilenex.android.manager.uri.UriOperatorAccounts;
import com.prilenex.android.manager.uri.UriRegistry;
import com.prilenex.android.manager.uri.UriScheme;
import com.prilenex.android.manager.uri.impl.ConnectSchemeImpl;
import com.prilenex.android.manager.uri.impl.ContextManagerImpl;
import com.prilenex.android.manager.uri.impl.DummyEventHandler;
import com.prilenex.android.manager.uri.impl.FileAccountManagerImpl;
import com.prilenex.android.manager.uri.impl.FileMutatorImpl;
import com.prilenex.android.manager.uri.impl.FileOperatorImpl;
import com.prilenex.android.manager.uri.impl.FileSchemeImpl;
import com.prilenex.android.manager.uri.impl.SimpleStorageImpl;
import com.prilenex.android.manager.uri.impl.UriIndexerImpl;
import com.prilenex.android.manager.uri.impl.UriMutatorDispatcherImpl;
import com.prilenex.android.manager.uri.impl.UriRegistryImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * Guice Module configuration. Binding Abstract Class
 *
 */
public abstract class FileOperatorModule extends AbstractModule {


	@Override
	protected void configure() {
		// The getters are abstract here because this module extends AbstractModule directly rather
		// than the UriOperatorModule base; they must return non-null values, since Guice rejects
		// null instances.
		bind(String.class).annotatedWith(Names.named("Authority")).toInstance(getAuthority());
		bind(String.class).annotatedWith(Names.named("Scheme")).toInstance(getScheme());
		
		// This module gives LocalStorage no unannotated binding, so an injection point must carry
		// @Named("CacheStorage") or @Named("TempStorage") to be filled here.
		bind(LocalStorage.class).annotatedWith(Names.named("CacheStorage")).to(ExternalStorageImpl.class);
		bind(LocalStorage.class).annotatedWith(Names.named("TempStorage")).to(TmpStorageImpl.class);
		
		bind(UriOperator.class).to(FileOperatorImpl.class);
		bind(UriOperatorAccounts.class).to(FileAccountManagerImpl.class);
		
		bind(EventHandler.class).to(DummyEventHandler.class);
		bind(UriContextManager.class).to(ContextManagerImpl.class);
		bind(UriIndexer.class).to(UriIndexerImpl.class);
		bind(UriRegistry.class).to(UriRegistryImpl.class);
		bind(SchemeStorage.class).to(SimpleStorageImpl.class);
		
		// The list is filled before it is bound, FileSchemeImpl first and ConnectSchemeImpl
		// second, and consumers that iterate it see that order; each scheme object is created
		// once, when configure runs.
		List<UriScheme> schemes = new ArrayList<UriScheme>();
		schemes.add(new FileSchemeImpl());
		schemes.add(new ConnectSchemeImpl());
		// The anonymous TypeLiteral keeps the List<UriScheme> type argument, so the binding
		// matches injection points declared with that generic type and not a raw List.
		bind(new TypeLiteral<List<UriScheme>>() {}).toInstance(schemes);
	     
	    bind(UriMutatorDispatcher.class).to(UriMutatorDispatcherImpl.class);
	    bind(UriMutator.class).to(FileMutatorImpl.class);
		
	}
	
	public abstract String getScheme();
	
	public abstract String getAuthority();

}
