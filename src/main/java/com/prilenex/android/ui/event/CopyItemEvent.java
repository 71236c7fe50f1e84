/*
 * Carries an item to copy and an optional Runnable to run once the copy has finished.
 */
package com.prilenex.android.ui.event;

import com.prilenex.android.manager.uri.Meta;

public class CopyItemEvent {
    private final Meta item;
    private final Runnable onAfterCopy;

    public CopyItemEvent(Meta item, Runnable onAfterCopy) {
        this.item = item;
        this.onAfterCopy = onAfterCopy;
    }

    public CopyItemEvent(Meta selectedItem) {
        // This form leaves onAfterCopy null, so code that runs getOnAfterCopy must check for null
        // first.
        this(selectedItem, null);
    }

    public Meta getItem() {
        return item;
    }

    public Runnable getOnAfterCopy() {
        return onAfterCopy;
    }
}
