package com.prilenex.android.manager.uri.event;

import com.prilenex.android.manager.uri.Meta;

/**
 * Event that is thrown when a Meta is deleted.
 */
public class OnMetaDeletedEvent {

    /**
     * Stored without copying and with no null check.
     */
    private final Meta item;

    public OnMetaDeletedEvent(Meta item) {
        this.item = item;
    }

    public Meta getItem() {
        return item;
    }
}
