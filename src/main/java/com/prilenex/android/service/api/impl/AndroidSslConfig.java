/*
 * Provides no key material: both keystores and the password come back null, and the Context
 * arguments are never read.
 */
package com.prilenex.android.service.api.impl;

import android.content.Context;

import com.prilenex.android.service.api.SslConfig;

import java.security.KeyStore;

/**
 * The app ships no keystore: both keystores and the password are null, so AndroidSslProviderImpl
 * uses the platform's default SSL setup.
 */
public class AndroidSslConfig implements SslConfig {

    @Override
    public KeyStore getClientKeystore(Context context) {
        return null;
    }

    @Override
    public KeyStore getServerKeystore(Context context) {
        return null;
    }

    @Override
    public String getClientPassword() {
        // Null here matches the null client keystore, so no key is ever unlocked.
        return null;
    }
}
