/*
 * Holds the Meta item whose changes the confirmation applies to, fixed at construction.
 */
package com.prilenex.android.ui.event;

import com.prilenex.android.manager.uri.Meta;

/**
 * Confirm to discard changes
 */
public class OnDiscardConfirmEvent {
    final Meta item;

    public OnDiscardConfirmEvent(Meta item) {
        this.item = item;
    }

    public Meta getItem() {
        return item;
    }
}
