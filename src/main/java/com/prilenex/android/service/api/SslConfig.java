/*
 * Supplies the client keystore, server keystore and client password that go into an https socket
 * factory.
 */
package com.prilenex.android.service.api;

import android.content.Context;

import java.security.KeyStore;

/**
 * The keystores and client password the SSL provider is built from.
 */
public interface SslConfig {
    KeyStore getClientKeystore(Context context);
    KeyStore getServerKeystore(Context context);
    String getClientPassword();
}
