/*
 * Pairs the item being converted with a second Meta, convertItem. The constructor takes item
 * first, then convertItem, and both stay fixed.
 */
package com.prilenex.android.ui.event;

import com.prilenex.android.manager.uri.Meta;

public class OnConvertMapEvent {
    private final Meta item;
    private final Meta convertItem;

    public OnConvertMapEvent(Meta item, Meta convertItem) {
        this.item = item;
        this.convertItem = convertItem;
    }

    public Meta getConvertItem() {
        return convertItem;
    }

    public Meta getItem() {
        return item;
    }
}
