/*
 * Declares usage-event logging with one method per user action. Login, sign-up and logout also
 * update the remembered user email that accompanies later events, as TapNexusImpl does.
 */
package com.prilenex.android.manager.ui;

import android.content.Context;

public interface TapNexus {

    public void logSignupTap();
    public void logLoginTap();
    public void logQuit();
    public void logVideoTap();
    public void logNotNow();
    public void logCreateConnectMap();
    public void logCreateDropboxMap();
    public void logCreateLocalMap();
    public void logGetConnect();
    public void logLoginSuccess(String email, Context context);
    public void logSignupSuccess(String email, Context context);
    public void logLogout(Context context);
    public void logSettings();
    public void logShare();

    public void setUserEmail(Context context, String email);
}
