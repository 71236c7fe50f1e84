/*
 * An API response paired with the callback that receives its outcome.
 */
package com.prilenex.android.service.connect;

import com.prilenex.android.service.api.impl.ApiResponse;

public interface Event {
        ApiResponse getResponse();
        void setCallback(EventCallback callback);
    }
