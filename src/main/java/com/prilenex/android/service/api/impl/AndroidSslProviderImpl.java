/*
 * Turns three named injected values into an SSLSocketFactory each time get() is called. No factory
 * is cached. When both keystores are null it returns the library's default factory. Otherwise it
 * builds a new factory from the client keystore, its password and the trust store.
 */
package com.prilenex.android.service.api.impl;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.prilenex.android.service.api.SslProvider;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * Builds the https socket factory from a client keystore (with its password) and a server trust
 * store. With neither keystore it gives the platform's default factory.
 */
public class AndroidSslProviderImpl implements SslProvider {
    private final KeyStore clientKeystore;
    private final KeyStore serverKeystore;
    private final String clientPassword;

    @Inject
    public AndroidSslProviderImpl(@Named("ClientKeystore") KeyStore clientKeystore,
            @Named("ServerKeystore") KeyStore serverKeystore,
            @Named("ClientPassword") String clientPassword) {
        this.clientKeystore = clientKeystore;
        this.serverKeystore = serverKeystore;
        this.clientPassword = clientPassword;
    }

    @Override
    public SSLSocketFactory get() {
        // The fallback needs both keystores to be null; with only one present, the constructor
        // below still runs and receives the other as null.
        if (clientKeystore == null && serverKeystore == null) {
            return SSLSocketFactory.getSocketFactory();
        }
        try {
            return new SSLSocketFactory(clientKeystore, clientPassword, serverKeystore);
        } catch (GeneralSecurityException e) {
            // The checked keystore and key errors become unchecked, so get() declares nothing and
            // the failure reaches whoever asked for the factory.
            throw new IllegalStateException("Cannot build the SSL socket factory", e);
        }
    }
}
