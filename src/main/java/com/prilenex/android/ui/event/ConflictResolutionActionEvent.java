/*
 * Pairs an item with one chosen Resolution, the step picked to settle a conflict on that item.
 * Both values are set once in the constructor and only read afterwards.
 */
package com.prilenex.android.ui.event;

import com.prilenex.android.manager.uri.Meta;

public class ConflictResolutionActionEvent {
    private final Meta item;
    private final Resolution resolution;

    public ConflictResolutionActionEvent(Meta item, Resolution resolution) {
        this.item = item;
        this.resolution = resolution;
    }

    public Meta getItem() {
        return item;
    }

    public Resolution getResolution() {
        return resolution;
    }

    /**
     * Captures possible conflict resolution steps
     */
    public enum Resolution {
        DO_NOTHING,
        UPLOAD_AS_NEW,
        OVERWRITE,
        UPLOAD_TO_ROOT,
        DISCARD_CHANGES,
        RELOCATE_ITEM
    }
}
