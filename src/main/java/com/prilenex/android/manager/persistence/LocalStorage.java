package com.prilenex.android.manager.persistence;

import android.net.Uri;

/**
 * Each implementation exposes one local directory as a file Uri.
 */
public interface LocalStorage {

    /** Returns the path of the local storage. */
    public Uri getPath();
}
