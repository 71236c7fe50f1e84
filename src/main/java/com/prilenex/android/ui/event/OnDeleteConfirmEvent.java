/*
 * Holds the Meta item the confirmation applies to, set once in the constructor.
 */
package com.prilenex.android.ui.event;

import com.prilenex.android.manager.uri.Meta;

/**
 * User confirmed the delete
 */
public class OnDeleteConfirmEvent {
    final Meta item;

    public OnDeleteConfirmEvent(Meta item) {
        this.item = item;
    }

    public Meta getItem() {
        return item;
    }
}
