/*
 * Pairs a UriOperator with a Meta named currentView. Both references are set in the constructor,
 * operator first, and never change afterwards.
 */
package com.prilenex.android.ui.event;

import com.prilenex.android.manager.uri.Meta;
import com.prilenex.android.manager.uri.UriOperator;

public class OnOperatorViewChange {
    private final UriOperator operator;
    private final Meta currentView;

    public OnOperatorViewChange(UriOperator operator, Meta currentView) {
        this.operator = operator;
        this.currentView = currentView;
    }

    public Meta getCurrentView() {
        return currentView;
    }

    public UriOperator getOperator() {
        return operator;
    }
}
