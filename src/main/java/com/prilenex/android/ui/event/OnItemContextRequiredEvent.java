/*
 * Pairs a Meta item with an Android View, both fixed once constructed.
 */
package com.prilenex.android.ui.event;

import android.view.View;

import com.prilenex.android.manager.uri.Meta;

public class OnItemContextRequiredEvent {
    private final Meta item;
    private final View view;

    /**
     * The parameter order puts view first, though the fields declare item first.
     */
    public OnItemContextRequiredEvent(View view, Meta item) {
        this.item = item;
        this.view = view;
    }

    public Meta getItem() {
        return item;
    }

    public View getView() {
        return view;
    }
}
