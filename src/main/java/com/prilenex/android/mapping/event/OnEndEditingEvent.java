/*
 * Carries the resource model whose editing has ended to whoever receives the event.
 */
package com.prilenex.android.mapping.event;

import com.prilenex.android.mapping.models.ResourceModel;

public class OnEndEditingEvent {
    protected final ResourceModel resource;

    public OnEndEditingEvent(ResourceModel resource) {
        this.resource = resource;
    }

    public ResourceModel getResource() {
        return resource;
    }

}
