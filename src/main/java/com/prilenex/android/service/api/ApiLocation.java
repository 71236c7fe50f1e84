/*
 * Gives the base URL of a Connect server, plus a display form that defaults to the same value.
 * ApiGateway concatenates getUrl() with each request's url body.
 */
package com.prilenex.android.service.api;

/**
 * The base URL of a Connect server. A request goes to getUrl() plus its url body, so the URL has
 * no trailing slash.
 *
 * Every location reads its URL from the Java system property connect.url (URL_PROPERTY) when it is
 * set, for example -Dconnect.url=http://127.0.0.1:8080 for a server on this machine; otherwise it
 * gives the URL its class names.
 */
public interface ApiLocation {

    /**
     * This is the key to look up with System.getProperty.
     */
    String URL_PROPERTY = "connect.url";

    String getUrl();

    /**
     * The URL shown to users and put in share links; the same as getUrl unless a location says
     * otherwise.
     */
    default String getPresentableUrl() {
        return getUrl();
    }
}
