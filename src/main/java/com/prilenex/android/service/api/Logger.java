/*
 * Records ApiResponse objects and lets a caller throw away everything recorded so far.
 */
package com.prilenex.android.service.api;

import com.prilenex.android.service.api.impl.ApiResponse;

/**
 * Records API responses; clear drops what was recorded.
 */
public interface Logger {
    void logResponse(ApiResponse response);
    void clear();
}
