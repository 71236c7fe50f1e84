package com.prilenex.android.manager.uri;

/**
 * A scheme is a identifier for a kind of data.  It is in the form [name]://[id].
 * [name]  represents the type of data source.
 * [id] represents additional identification for the provider.
 * <p/>
 * Schemes allow Map to deal with multiple providers of similar data - from the same or different
 * Vendors.
 */
public interface UriScheme {

    /**
     * Return the name portion of the scheme.
     */
    public String getName();

}
