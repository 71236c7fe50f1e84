/*
 * Identifies an empty folder by a scheme string plus its Uri, both stored as given and neither
 * derived from the other.
 */
package com.prilenex.android.ui.event;

import android.net.Uri;

public class OnEmptyFolderEvent {
    private final String scheme;
    private final Uri uri;

    public OnEmptyFolderEvent(String scheme, Uri uri) {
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
