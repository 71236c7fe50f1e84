package com.prilenex.android.manager.uri.event;

import com.prilenex.android.mapping.models.ResourceModel;

/**
 * Something has finished being edited successfully.  This event declares that event.
 */
public class OnFinishedEditingEvent {

    /**
     * Carries a ResourceModel rather than a Meta, unlike the conflict and Meta events.
     */
    private final ResourceModel resource;

    public OnFinishedEditingEvent(ResourceModel resource) {
        this.resource = resource;
    }

    public ResourceModel getResource(){
        return resource;
    }
}
