/*
 * Carries the Meta item tied to discarding an edit dialog, fixed once constructed.
 */
package com.prilenex.android.ui.event;

import com.prilenex.android.manager.uri.Meta;

public class OnDiscardEditDialogEvent {
    final Meta item;

    public OnDiscardEditDialogEvent(Meta item) {
        this.item = item;
    }

    public Meta getItem() {
        return item;
    }
}
