/*
 * Builds a file URI for the relative directory storage/sdcard, which File.toURI resolves against
 * the working directory.
 */
package com.prilenex.android.module.config;

import android.net.Uri;

import com.prilenex.android.manager.persistence.LocalStorage;

import java.io.File;

public class MockLocalStorage implements LocalStorage {

    @Override
    public Uri getPath() {
        File path = new File("storage/sdcard/");
        Uri uri = Uri.parse(path.toURI().toString());
        return uri;
    }

}
