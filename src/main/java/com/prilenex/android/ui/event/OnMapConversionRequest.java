/*
 * Carries three fixed values for a conversion request: the item, a second Meta called
 * convertLocation, and a MIME type string. Same shape as OnMapConvertRequired, but the MIME getter
 * here is getConvertMime.
 */
package com.prilenex.android.ui.event;

import com.prilenex.android.manager.uri.Meta;

public class OnMapConversionRequest {
    private final Meta item;
    private final Meta convertLocation;
    private final String convertMime;

    public OnMapConversionRequest(Meta item, Meta convertLocation, String convertMime) {
        this.item = item;
        this.convertLocation = convertLocation;
        this.convertMime = convertMime;
    }

    public Meta getConvertLocation() {
        return convertLocation;
    }

    public Meta getItem() {
        return item;
    }
    public String getConvertMime() {
        return convertMime;
    }
}
