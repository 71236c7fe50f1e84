package com.prilenex.android.manager.uri.event;

import com.prilenex.android.manager.uri.Meta;

/**
 * Event that is thrown when a Meta's state is updated.
 */
public class OnMetaStateUpdatedEvent {

    /**
     * Stored without copying and with no null check.
     */
    private final Meta item;

    public OnMetaStateUpdatedEvent(Meta item) {
        this.item = item;
    }

    public Meta getItem() {
        return item;
    }
}
