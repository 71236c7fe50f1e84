/*
 * Mutable username, password and server, set one by one and reset together with clear.
 */
package com.prilenex.android.service.connect;

public interface UserCredentials {
        void setUsername(String username);
        void setPassword(String password);
        void setServer(String server);
        void clear();

        String getUsername();
        String getPassword();
        String getServer();
    }
