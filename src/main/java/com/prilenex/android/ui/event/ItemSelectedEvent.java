/*
 * Carries one selected Meta item, set once in the constructor and only read.
 */
package com.prilenex.android.ui.event;

import com.prilenex.android.manager.uri.Meta;

public class ItemSelectedEvent {
    private final Meta item;

    public ItemSelectedEvent(Meta item) {
        this.item = item;
    }

    public Meta getItem() {
        return item;
    }
}
