/*
 * Supplies fixed credentials, with both getters returning constant strings. The setters and clear
 * do nothing, so the values never change, and getServer always returns null.
 */
package com.prilenex.android.module.config;

import com.prilenex.android.service.connect.UserCredentials;

public class CharlieUser implements UserCredentials {

    @Override
    public String getPassword() {
        return "PASSWORD_PLACEHOLDER_1";
    }

    @Override
    public String getUsername() {
        return "demo.user@example.com";
    }

    @Override
    public void setPassword(String password) {
    }

    @Override
    public void setUsername(String username) {
    }

    @Override
    public void clear() { }

    @Override
    public String getServer() {
        return null;
    }

    @Override
    public void setServer(String server) {
    }
}
