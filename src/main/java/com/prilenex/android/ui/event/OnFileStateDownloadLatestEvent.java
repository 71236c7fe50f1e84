/*
 * Pairs item with serverItem, two Meta values for one download-latest request, both set once in
 * the constructor.
 */
package com.prilenex.android.ui.event;

import com.prilenex.android.manager.uri.Meta;

public class OnFileStateDownloadLatestEvent {
    private final Meta item;
    private final Meta serverItem;

    public OnFileStateDownloadLatestEvent(Meta item, Meta serverItem) {
        this.item = item;
        this.serverItem = serverItem;
    }

    public Meta getItem() {
        return item;
    }

    public Meta getServerItem() {
        return serverItem;
    }
}
