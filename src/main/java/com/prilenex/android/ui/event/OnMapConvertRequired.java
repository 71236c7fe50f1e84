/*
 * Holds an item, a convertLocation Meta and a MIME type string, all fixed at construction.
 */
package com.prilenex.android.ui.event;

import com.prilenex.android.manager.uri.Meta;

public class OnMapConvertRequired {
    private final Meta item;
    private final Meta convertLocation;
    private final String mimeType;

    public OnMapConvertRequired(Meta item, Meta convertLocation, String selectedMime) {
        this.item = item;
        this.convertLocation = convertLocation;
        // The constructor's selectedMime argument is stored as mimeType and returned by
        // getMimeType.
        this.mimeType = selectedMime;
    }

    public Meta getConvertLocation() {
        return convertLocation;
    }

    public Meta getItem() {
        return item;
    }

    public String getMimeType() {
        return mimeType;
    }
}
