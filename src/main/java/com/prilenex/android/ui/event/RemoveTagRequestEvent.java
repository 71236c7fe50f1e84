/*
 * Carries just an item, unlike RemoveTagsRequestEvent, which also lists the tags.
 */
package com.prilenex.android.ui.event;

import com.prilenex.android.manager.uri.Meta;

public class RemoveTagRequestEvent {
    private final Meta item;

    public RemoveTagRequestEvent(Meta item) {
        this.item = item;
    }

    public Meta getItem() {
        return item;
    }
}
