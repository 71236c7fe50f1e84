package com.prilenex.android.manager.uri.event;

import com.prilenex.android.manager.uri.Meta;

/**
 * An event that is thrown when a from which originates in the 'maps' directory fails to open. If a map file
 * is missing before Map has had a chance to locate it, then this event is thrown to 'facade' the sync it
 * will undergo.
 */
public class OnMapFailedOpenEvent {

    /**
     * The Meta of the map that failed to open, kept as given with no null check.
     */
    private final Meta item;

    public OnMapFailedOpenEvent(Meta item) {
        this.item = item;
    }

    public Meta getItem() {
        return item;
    }
}
