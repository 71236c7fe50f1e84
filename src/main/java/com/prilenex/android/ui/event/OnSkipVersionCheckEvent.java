/*
 * Carries the Meta item a skipped version check applies to, fixed once constructed.
 */
package com.prilenex.android.ui.event;

import com.prilenex.android.manager.uri.Meta;

public class OnSkipVersionCheckEvent {
    private final Meta item;

    public OnSkipVersionCheckEvent(Meta item) {
        this.item = item;
    }

    public Meta getItem() {
        return item;
    }
}
