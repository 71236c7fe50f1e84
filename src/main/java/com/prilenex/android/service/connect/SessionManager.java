/*
 * Holds the login session: user credentials, the HTTP token and user entity, with login, logout
 * and session kill that go through a given ApiDispatcher. sign takes an outgoing ApiRequest, and
 * LoginCallback reports the login outcome, including missing credentials or no network.
 */
package com.prilenex.android.service.connect;

import org.json.JSONObject;

public interface SessionManager {

        String getHttpToken();
        void login(LoginCallback callback, ApiDispatcher apiDispatcher);
        JSONObject getUserEntity();
        ApiRequest getLoginRequest();
        boolean hasUserCredentials();
        void setUser(UserCredentials user);
        UserCredentials getUser();
        void logout(ApiDispatcher apiDispatcher);
        void invalidate();
        void killSession(ApiDispatcher apiDispatcher);
        void sign(ApiRequest request);

        interface LoginCallback {
            void onSuccess(String userId);
            void onFail(String failureMsg);
            void onNetworkError();
            void onNoNetwork();
            void onNoUserCredentials();
        }
    }
