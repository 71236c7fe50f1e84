package com.prilenex.android.manager.uri.event;

import com.prilenex.android.manager.uri.Meta;

/**
 * Event that is thrown when a Meta is updated.
 */
public class OnMetaUpdatedEvent {

    /**
     * Stored without copying and with no null check.
     */
    private final Meta item;

    public OnMetaUpdatedEvent(Meta item) {
        this.item = item;
    }

    public Meta getItem() {
        return item;
    }
}
