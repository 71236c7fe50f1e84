/*
 * Sends ApiRequests through an ApiGateway, signed or unsigned, and can retrigger or fail pending
 * requests.
 */
package com.prilenex.android.service.connect;

import com.prilenex.android.service.api.impl.ApiGateway;

public interface ApiDispatcher {
        void setLoginCallback(SessionManager.LoginCallback callback);
        ApiGateway getApiGateway();
        void retrigger();
        void failPendingRequests();
        void dispatchUnsigned(ApiRequest request, ApiGateway.RequestEvents events);
        void dispatch(ApiRequest request, ApiGateway.RequestEvents events);
    }
