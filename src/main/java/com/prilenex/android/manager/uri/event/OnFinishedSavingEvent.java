/*
 * Event holding one ResourceModel in a final field, which the constructor sets and getResource
 * returns.
 */
package com.prilenex.android.manager.uri.event;

import com.prilenex.android.mapping.models.ResourceModel;

public class OnFinishedSavingEvent {

    private final ResourceModel resource;

    public OnFinishedSavingEvent(ResourceModel resource) {
        this.resource = resource;
    }

    public ResourceModel getResource(){
        return resource;
    }
}
