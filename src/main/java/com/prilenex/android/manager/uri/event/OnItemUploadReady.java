package com.prilenex.android.manager.uri.event;

import com.prilenex.android.manager.uri.Meta;

/**
 * Items require up/download a lot, especially in Connect interfaces.  ItemUploadReady indicates that
 * an item is ready to be uploaded.
 */
public class OnItemUploadReady {

    /**
     * Package-private, so classes in the event package can read it without the getter.
     */
    final Meta item;

    public OnItemUploadReady(Meta item) {
        this.item = item;
    }

    public Meta getItem() {
        return item;
    }

}
