/*
 * Carries the one Meta item to open for editing, fixed once constructed.
 */
package com.prilenex.android.ui.event;

import com.prilenex.android.manager.uri.Meta;

public class OnOpenEditEvent {
    final Meta item;

    public OnOpenEditEvent(Meta item) {
        this.item = item;
    }

    public Meta getItem() {
        return item;
    }
}
