/*
 * Base of the ConnectService result callbacks; reports a failed network call.
 */
package com.prilenex.android.service.connect;

public interface EventCallback {
        void onNetworkFailure();
    }
