/*
 * Implements PersistenceManager around a UriOperator supplied by Guice, which
 * FilePersistenceModule binds to FileOperatorImpl. getOperator returns that same instance on every
 * call.
 */
package com.prilenex.android.manager.persistence.file;

import android.net.Uri;

import com.google.inject.Inject;
import com.prilenex.android.manager.persistence.PersistenceManager;
import com.prilenex.android.manager.uri.UriOperator;

import java.io.InputStream;
import java.io.OutputStream;

public class FilePersistence implements PersistenceManager {

    /**
     * Set once in the constructor and shared by every caller of getOperator.
     */
    private final UriOperator mOperator;

    @Inject
    public FilePersistence(UriOperator operator) {
        this.mOperator = operator;
    }

    @Override
    public InputStream open(Uri path) {
        return null;
    }

    @Override
    public OutputStream getOutputStream(Uri path) {
        return null;
    }

    @Override
    public UriOperator getOperator() {
        return mOperator;
    }

}
