/*
 * Wires the scratch URI operator into Guice, using the scheme and authority that the base class
 * derives from the constructor arguments. configure first publishes three named String constants,
 * Authority, Scheme and FileCachePath, which implementations can request by name. It then maps
 * each operator interface to one implementation, with FileCache backed by FileCacheImpl and the
 * cache path set to "storage/scratch". Each operator needs its own module instance, because every
 * instance carries one scheme.
 */
package com.prilenex.android.module;

import com.google.inject.name.Names;
import com.prilenex.android.manager.uri.EventHandler;
import com.prilenex.android.manager.uri.FileCache;
import com.prilenex.android.manager.uri.FileTable;
import com.prilenex.android.manager.uri.UriIndexer;
import com.prilenex.android.manager.uri.UriMutator;
import com.prilenex.android.manager.uri.UriMutatorDispatcher;
import com.prilenex.android.manager.uri.impl.DummyEventHandler;
import com.prilenex.android.manager.uri.impl.FileCacheImpl;
import com.prilenex.android.manager.uri.impl.UriIndexerImpl;
import com.prilenex.android.manager.uri.impl.UriMutatorDispatcherImpl;
import com.prilenex.android.manager.uri.impl.VirtualMutatorImpl;
import com.prilenex.android.manager.uri.impl.VirtualRegistrarImpl;

public class ScratchOperatorModule extends UriOperatorModule {

    public ScratchOperatorModule(String scheme, String authorityStub) {
        super(scheme, authorityStub);
    }

    /**
     * Guice calls this when an injector is built, and it rejects a second binding for the same
     * key, so each interface and name is bound once here.
     */
    protected void configure() {

        /**
         * Defines injectable constants, these will replace all occurrences of
         * com.google.inject.name.Named, which will used as paramaters of constructors
         * within implementation classes.
         */
        bind(String.class).annotatedWith(Names.named("Authority")).toInstance(getAuthority());
        bind(String.class).annotatedWith(Names.named("Scheme")).toInstance(getScheme());
        // The path is relative, so it depends on the process working directory.
        bind(String.class).annotatedWith(Names.named("FileCachePath")).toInstance("storage/scratch");

        /** Bind interfaces the implementations. */
        bind(UriIndexer.class).to(UriIndexerImpl.class);
        bind(EventHandler.class).to(DummyEventHandler.class);
        bind(FileCache.class).to(FileCacheImpl.class);
        bind(FileTable.class).to(VirtualRegistrarImpl.class);
        bind(UriMutatorDispatcher.class).to(UriMutatorDispatcherImpl.class);
        bind(UriMutator.class).to(VirtualMutatorImpl.class);

    }
}
