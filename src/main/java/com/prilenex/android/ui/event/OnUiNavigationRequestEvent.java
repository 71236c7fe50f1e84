/*
 * Carries the Meta item a navigation request points to, fixed once constructed.
 */
package com.prilenex.android.ui.event;

import com.prilenex.android.manager.uri.Meta;

public class OnUiNavigationRequestEvent {
    private final Meta item;

    public OnUiNavigationRequestEvent(Meta item) {
        this.item = item;
    }

    public Meta getItem() {
        return item;
    }
}
