/*
 * Keeps terms acceptance in the private preference file named by EULA_PREFERENCE, storing the
 * connect terms as a string and the program terms as a boolean. Each public method delegates to
 * one private helper. The helper opens the file, then either reads with a default or writes and
 * commits synchronously. The class holds no instance state, so every instance sees the same stored
 * values.
 */
package com.prilenex.android.manager.ui.impl;

import android.content.Context;
import android.content.SharedPreferences;

import com.prilenex.android.manager.ui.EulaManager;

public class EulaManagerImpl implements EulaManager {

    /**
     * Both keys carry a version suffix; a renamed key reads as never accepted, since absent keys
     * fall back to false or an empty string.
     */
    private static final String EULA_PREFERENCE = "eula";
    private static final String EULA_CONNECT = "eula_connect_v1";
    private static final String EULA_PROGRAM = "eula_program_v1";

    @Override
    public String getConnectTermsAccepted(Context context) {
        return readStringEulaKey(EULA_CONNECT, context);
    }

    @Override
    public boolean isProgramTermsAccepted(Context context) {
        return readBooleanEulaKey(EULA_PROGRAM, context);
    }

    @Override
    public void setConnectTermsAccepted(String terms, Context context) {
        setEulaKey(EULA_CONNECT, context, terms);
    }

    @Override
    public void setProgramTermsAccepted(boolean accepted, Context context) {
        setEulaKey(EULA_PROGRAM, context, accepted);
    }

    private boolean readBooleanEulaKey(String EulaKey, Context context) {
        // Mode 0 is the value of Context.MODE_PRIVATE, so only this app can read the file.
        SharedPreferences preferences = context.getSharedPreferences(EULA_PREFERENCE, 0);
        // A missing key returns false, so a fresh install reports the program terms as not
        // accepted.
        boolean accepted = preferences.getBoolean(EulaKey, false);
        return accepted;
    }

    private String readStringEulaKey(String EulaKey, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(EULA_PREFERENCE, 0);
        // A missing key yields an empty string rather than null.
        String accepted = preferences.getString(EulaKey, "");
        return accepted;
    }

    private void setEulaKey(String EulaKey, Context context, boolean accepted) {
        SharedPreferences preferences = context.getSharedPreferences(EULA_PREFERENCE, 0);
        // commit writes to disk synchronously before returning; its boolean success result is not
        // used.
        preferences.edit().putBoolean(EulaKey, accepted).commit();
    }

    private void setEulaKey(String EulaKey, Context context, String accepted) {
        SharedPreferences preferences = context.getSharedPreferences(EULA_PREFERENCE, 0);
        preferences.edit().putString(EulaKey, accepted).commit();
    }

}
