package com.prilenex.android.manager.uri.event;

import com.prilenex.android.manager.uri.Meta;

/**
 * Event fired within a UI context (most often) when a source changes.
 */
public class OnUriChangeEvent {

    /**
     * Both are kept as given and neither is checked, so either may be null.
     */
    private final Meta before;
    private final Meta after;

    public OnUriChangeEvent(Meta before, Meta after) {
        this.before = before;
        this.after = after;
    }

    public Meta getAfter() {
        return after;
    }

    public Meta getBefore() {
        return before;
    }
}
