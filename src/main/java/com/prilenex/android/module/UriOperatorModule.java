/*
 * Holds a URI scheme and an optional authority stub. getAuthority joins them with a hyphen, so "x"
 * and "y" give "x-y", while a null stub yields just "x".
 */
package com.prilenex.android.module;

import com.google.inject.AbstractModule;

public abstract class UriOperatorModule extends AbstractModule {

    private final String scheme;
    private final String authorityStub;

    public UriOperatorModule(String scheme, String authorityStub) {
        this.scheme = scheme;
        this.authorityStub = authorityStub;
    }

    public String getAuthority() {
        return authorityStub == null ? scheme : scheme + "-" + authorityStub;
    }

    public String getScheme() {
        return scheme;
    }

}
