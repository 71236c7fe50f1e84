/*
 * Keeps the ApiResponse fixed at construction and a callback that subclasses read; the callback
 * stays null until setCallback runs.
 */
package com.prilenex.android.service.connect;

import com.prilenex.android.service.api.impl.ApiResponse;

public abstract class BaseEvent implements Event {
    protected EventCallback callback;

    protected final ApiResponse response;
    public BaseEvent(ApiResponse response) {
        this.response = response;
    }

    public ApiResponse getResponse() {
    	return response;
    }

    public void setCallback(EventCallback callback) {
    	this.callback = callback;
    }

}
