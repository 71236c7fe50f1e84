package com.prilenex.android.module;

import com.google.inject.name.Names;
import com.prilenex.android.manager.uri.EventHandler;
import com.prilenex.android.manager.uri.FileCache;
import com.prilenex.android.manager.uri.FileTable;
import com.prilenex.android.manager.uri.UriIndexer;
import com.prilenex.android.manager.uri.UriMutator;
import com.prilenex.android.manager.uri.UriMutatorDispatcher;
import com.prilenex.android.manager.uri.impl.DummyEventHandler;
import com.prilenex.android.manager.uri.impl.DummyFileCacheImpl;
import com.prilenex.android.manager.uri.impl.UriIndexerImpl;
import com.prilenex.android.manager.uri.impl.UriMutatorDispatcherImpl;
import com.prilenex.android.manager.uri.impl.VirtualMutatorImpl;
import com.prilenex.android.manager.uri.impl.VirtualRegistrarImpl;

/**
 * Guice {@link com.google.inject.Module} that configures the version cache for all file operators. Each operator
 * should have their own instance of the {@link VersionOperatorModule} or one of it's subclasses.
 */
public class VersionOperatorModule extends UriOperatorModule {

    /**
     * A null authorityStub makes the authority equal to the scheme.
     */
    public VersionOperatorModule(String scheme, String authorityStub) {
        super(scheme, authorityStub);
    }

    protected void configure() {

        /**
         * Defines injectable constants, these will replace all occurrences of
         * com.google.inject.name.Named, which will used as paramaters of constructors
         * within implementation classes.
         */
        bind(String.class).annotatedWith(Names.named("Authority")).toInstance(getAuthority());
        // Each named key may be bound only once per injector. Guice rejects a duplicate, so two
        // operator modules cannot be installed in the same injector.
        bind(String.class).annotatedWith(Names.named("Scheme")).toInstance(getScheme());
        // This is a relative path, distinct from the scratch module's "storage/scratch", so the
        // two operators never share a cache directory.
        bind(String.class).annotatedWith(Names.named("FileCachePath")).toInstance("storage/virtual");

        /** Bind interfaces the implementations. */
        bind(UriIndexer.class).to(UriIndexerImpl.class);
        bind(EventHandler.class).to(DummyEventHandler.class);
        // This module differs from ScratchOperatorModule only in this dummy cache binding and in
        // the cache path.
        bind(FileCache.class).to(DummyFileCacheImpl.class);
        bind(FileTable.class).to(VirtualRegistrarImpl.class);
        bind(UriMutatorDispatcher.class).to(UriMutatorDispatcherImpl.class);
        bind(UriMutator.class).to(VirtualMutatorImpl.class);

    }

}
