/*
 * Names the loading target by scheme and Uri, each stored as given and read back unchanged.
 */
package com.prilenex.android.ui.event;

import android.net.Uri;

/**
 * A uri is being loaded
 */
public class OnLoadingEvent {
    private final String scheme;
    private final Uri uri;

    public OnLoadingEvent(String scheme, Uri uri) {
        this.scheme = scheme;
        this.uri = uri;
    }

    public String getScheme() {
        return scheme;
    }

    public Uri getUri() {
        return uri;
    }
}
