package com.prilenex.android.manager.uri.event;

import com.prilenex.android.manager.uri.Meta;

/**
 * When an item enters a conflict state an event is fired to notify other agents of the change.
 */
public class OnItemEnteredConflict {

    /**
     * No null check is made; listeners get the item exactly as the sender passed it.
     */
    private final Meta item;

    public OnItemEnteredConflict(Meta item) {
        this.item = item;
    }

    public Meta getItem() {
        return item;
    }

}
