/*
 * Defines opening read and write streams on a URI and exposing the UriOperator that works on those
 * URIs.
 */
package com.prilenex.android.manager.persistence;

import android.net.Uri;

import com.prilenex.android.manager.uri.UriOperator;

import java.io.InputStream;
import java.io.OutputStream;

public interface PersistenceManager {

    public InputStream open(Uri path);

    public OutputStream getOutputStream(Uri path);

    public UriOperator getOperator();
}
