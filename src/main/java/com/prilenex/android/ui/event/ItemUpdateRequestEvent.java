/*
 * Carries the Meta item for an update request, fixed once constructed.
 */
package com.prilenex.android.ui.event;

import com.prilenex.android.manager.uri.Meta;

public class ItemUpdateRequestEvent {
    private final Meta item;

    public ItemUpdateRequestEvent(Meta item) {
        this.item = item;
    }

    public Meta getItem() {
        return item;
    }
}
