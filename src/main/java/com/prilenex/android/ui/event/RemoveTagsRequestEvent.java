/*
 * Carries an item and the tag strings to remove from it.
 */
package com.prilenex.android.ui.event;

import com.prilenex.android.manager.uri.Meta;

import java.util.List;

public class RemoveTagsRequestEvent {
    private final Meta item;
    private final List<String> tags;

    public RemoveTagsRequestEvent(Meta item, List<String> tags) {
        this.item = item;
        // The list is stored by reference, so later changes by the caller show through getTags.
        this.tags = tags;
    }

    public Meta getItem() {
        return item;
    }

    public List<String> getTags() {
        return tags;
    }
}
