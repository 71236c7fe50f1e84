/*
 * Gives the SSLSocketFactory that https connections are made with.
 */
package com.prilenex.android.service.api;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * Gives the socket factory Http registers for the https scheme.
 */
public interface SslProvider {
    SSLSocketFactory get();
}
