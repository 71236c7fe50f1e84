/*
 * Holds a Connect user name, password and server in memory behind the UserCredentials setters and
 * getters. It copies them to and from a private shared-preferences file only when readPreferences
 * or savePreferences is called. clear empties the fields alone, so the stored values stay until
 * the next savePreferences writes the nulls. Callers set values and then save, or read before they
 * use the getters.
 */
package com.prilenex.android.service.connect;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Connect credentials kept in the private preferences file "connect_user", so saved accounts can
 * log in again.
 */
public class PreferenceUser implements UserCredentials {
    private static final String PREFS_NAME = "connect_user";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_SERVER = "server";

    private String username;
    private String password;
    private String server;

    public void readPreferences(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A key that was never saved reads as null, so on a fresh install all three getters return
        // null after reading.
        username = prefs.getString(KEY_USERNAME, null);
        password = prefs.getString(KEY_PASSWORD, null);
        server = prefs.getString(KEY_SERVER, null);
    }

    public void savePreferences(Context context) {
        // commit writes synchronously and returns only once the file is stored, so a
        // readPreferences right after sees the new values; its boolean result is ignored.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(KEY_USERNAME, username)
                .putString(KEY_PASSWORD, password)
                .putString(KEY_SERVER, server)
                .commit();
    }

    @Override
    public void setUsername(String username) {
        this.username = username;
    }

    @Override
    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public void setServer(String server) {
        this.server = server;
    }

    @Override
    public void clear() {
        username = null;
        password = null;
        server = null;
    }

    @Override
    public String getUsername() {
        return username;
    }

    @Override
    public String getPassword() {
        return password;
    }

    @Override
    public String getServer() {
        return server;
    }
}
