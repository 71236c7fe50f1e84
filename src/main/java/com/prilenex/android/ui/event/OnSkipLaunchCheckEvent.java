/*
 * Carries the Meta item a skipped launch check applies to, fixed once constructed.
 */
package com.prilenex.android.ui.event;

import com.prilenex.android.manager.uri.Meta;

public class OnSkipLaunchCheckEvent {
    private final Meta item;

    public OnSkipLaunchCheckEvent(Meta item) {
        this.item = item;
    }

    public Meta getItem() {
        return item;
    }
}
