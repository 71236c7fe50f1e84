/*
 * Wraps one Meta item for deletion; the field is final and package-visible.
 */
package com.prilenex.android.ui.event;

import com.prilenex.android.manager.uri.Meta;

public class DeleteEvent {
    final Meta item;

    public DeleteEvent(Meta item) {
        this.item = item;
    }

    public Meta getItem() {
        return item;
    }
}
