package com.prilenex.android.manager.uri.event;

/**
 * Indicates that the provider for the given source has some updated data and that a refresh should occur
 * if possible.
 */
public class UriSourceUpdatedEvent {

    private final String scheme;
    private final String authority;

    public UriSourceUpdatedEvent(String scheme, String authority) {
        // Both values must be non-null, so listeners can read them without null checks; a null
        // throws before any field is set.
        if (null == scheme)
            throw new NullPointerException();

        if (null == authority)
            throw new NullPointerException();

        this.scheme = scheme;
        this.authority = authority;
    }

    public String getAuthority() {
        return authority;
    }

    public String getScheme() {
        return scheme;
    }

}
