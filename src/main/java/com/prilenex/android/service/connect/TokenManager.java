/*
 * Stores the HTTP token and the user as JSON, and can invalidate them.
 */
package com.prilenex.android.service.connect;

import org.json.JSONObject;

public interface TokenManager {
        String getHttpToken();
        void setHttpToken(String token);
        JSONObject getUser();
        void setUser(JSONObject user);
        void invalidate();
    }
