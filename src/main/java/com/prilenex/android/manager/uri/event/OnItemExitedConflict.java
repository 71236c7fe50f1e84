package com.prilenex.android.manager.uri.event;

import com.prilenex.android.manager.uri.Meta;

/**
 * When an item exits a conflict state an event is fired to notify other agents of the change;
 */
public class OnItemExitedConflict {

    /**
     * Pairs with OnItemEnteredConflict; a listener tracking conflicts should handle both.
     */
    private final Meta item;

    public OnItemExitedConflict(Meta item) {
        this.item = item;
    }

    public Meta getItem() {
        return item;
    }

}
