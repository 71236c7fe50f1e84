/*
 * Wraps a single Meta item for a rename; the reference is fixed after construction.
 */
package com.prilenex.android.ui;

import com.prilenex.android.manager.uri.Meta;

public class RenameEvent {
    final Meta item;

    public RenameEvent(Meta item) {
        this.item = item;
    }

    public Meta getItem() {
        return item;
    }
}
