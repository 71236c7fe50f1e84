package com.prilenex.android.manager.uri.event;

import com.prilenex.android.manager.uri.Meta;

import java.util.List;

/**
 * Indication that Metas (one or more) have been updated, probably within the UriManager
 * context. This occurs when a refresh or synching has been completed and some Metas that we currently
 * have already have been updated.
 * <p/>
 * For a UI, the events usually occur in the presence of another event so this might not be too useful.
 */
public class MetaUpdateEvent {

    /**
     * The reference is final, but the list is not copied, so its contents can still change after
     * construction.
     */
    final protected List<Meta> items;

    public MetaUpdateEvent(List<Meta> items) {
        this.items = items;
    }

    public List<Meta> getItems() {
        return items;
    }

}
