/*
 * Guice module that makes every injection of UriOperator, such as FilePersistence's constructor
 * argument, resolve to FileOperatorImpl.
 */
package com.prilenex.android.manager.persistence.file;

import com.google.inject.AbstractModule;
import com.prilenex.android.manager.uri.UriOperator;
import com.prilenex.android.manager.uri.impl.FileOperatorImpl;

public class FilePersistenceModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(UriOperator.class).to(FileOperatorImpl.class);
    }

}
