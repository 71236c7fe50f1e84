/*
 * A file cache that stores nothing: it claims to contain every uri, yet remove and move always
 * fail, get and contents return null, and put throws.
 */
package com.prilenex.android.manager.uri.impl;

import android.net.Uri;

import com.prilenex.android.manager.uri.FileCache;
import com.prilenex.android.manager.uri.FileMeta;
import com.prilenex.android.manager.uri.Meta;

import java.io.OutputStream;
import java.util.List;

public class DummyFileCacheImpl implements FileCache {

    @Override
    public boolean contains(Uri mindmap) {
        // Always true, even though get returns null for the same item.
        return true;
    }

    @Override
    public boolean remove(Meta mindmap) {
        return false;
    }

    @Override
    public boolean move(Meta mindmap, Uri newLocation) {
        return false;
    }

    @Override
    public FileMeta get(Meta mindmap) {
        return null;
    }

    @Override
    public void clear() {
        // nop
    }

    @Override
    public List<FileMeta> contents() {
        return null;
    }

    @Override
    public OutputStream put(Meta mindmap) {
        // Writing is not supported; any call to put throws AbstractMethodError.
        throw new AbstractMethodError();
    }
}
