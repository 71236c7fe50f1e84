/*
 * Sends usage events as form-encoded HTTP POSTs to a logging endpoint. The constructor gathers
 * fixed device and app details, loads or creates a random device id in the private TapNexus
 * preference file, and loads the stored user email. Each log method passes an event name to
 * makeTapRequest. That method builds the form on the calling thread and posts it from a new
 * background thread with a fresh HTTP client, printing any network error. Login and sign-up set
 * the email before posting, and logout posts before clearing it, so each event carries the email
 * that applies to that action.
 */
package com.prilenex.android.manager.ui.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.prilenex.android.manager.ui.TapNexus;
import com.prilenex.android.mapping.App;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class TapNexusImpl implements TapNexus {

    private static final String KEY = "YOUR_TAPNEXUS_KEY";
    private static final String APP_NAME = "Prilenex for Android";
    /**
     * Name of the private preference file holding the device id, user id and email keys below.
     */
    private static final String PREFERENCE_KEY = "TapNexus";

    private static final String PREFERENCE_DEVICE_UUID = "device_uuid";
    private static final String PREFERENCE_USER_UUID = "user_uuid";
    private static final String PREFERENCE_USER_EMAIL = "user_email";

    /**
     * Captured once in the constructor and sent unchanged with every event.
     */
    private final String version;
    private final String osVersion;
    private final String devName;
    private final String lang;
    private final String deviceUuid;
    /**
     * Parsed once from postUrl in the constructor and reused for every request.
     */
    private final URI postUri;
    /** The usage-log endpoint; the setting tapnexus.url points it elsewhere (tests: this machine). */
    private final String postUrl = System.getProperty("tapnexus.url", "https://tap-nexus.appspot.com/log");

    /**
     * The only mutable field; it is sent as both username and user_email, set on login, sign-up
     * and setUserEmail, and emptied on logout.
     */
    private String userEmail;

    public TapNexusImpl(Context ctx) {

        version = App.getVerison(ctx);
        // SDK_INT becomes a decimal string, e.g. API level 19 is sent as "19".
        osVersion = Integer.toString(android.os.Build.VERSION.SDK_INT);
        devName = android.os.Build.MODEL;
        lang = App.getLocalePrefix(ctx);

        String deviceUuid = getDeviceUuid(ctx);
        // The first construction on a device finds no id and stores a fresh random UUID. Later
        // instances reuse it, so the id stays the same across launches until app data is cleared.
        if (deviceUuid == null) {
            deviceUuid = UUID.randomUUID().toString();
            setDeviceUuid(ctx, deviceUuid);
        }
        this.deviceUuid = deviceUuid;

        String userUuid = getUserUuid(ctx);
        if (userUuid == null) {
            userUuid = UUID.randomUUID().toString();
            setUserUuid(ctx, userUuid);
        }

        // Restores the email saved by an earlier session; empty when none was stored.
        userEmail = getUserEmail(ctx);

        try {
            postUri = new URI(postUrl);
        } catch (URISyntaxException e) {
            // The checked URISyntaxException is wrapped, so a malformed endpoint fails at
            // construction instead of on each event.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void logSignupTap() {
        makeTapRequest("tap-signup");
    }

    @Override
    public void logLoginTap() {
        makeTapRequest("tap-login");
    }

    @Override
    public void logQuit() {
        makeTapRequest("quit-app");
    }

    @Override
    public void logVideoTap() {
        makeTapRequest("tap-video");
    }

    @Override
    public void logNotNow() {
        makeTapRequest("tap-notnow");
    }

    @Override
    public void logCreateConnectMap() {
        makeTapRequest("create-connect");
    }

    @Override
    public void logCreateDropboxMap() {
        makeTapRequest("create-dropbox");
    }

    @Override
    public void logCreateLocalMap() {
        makeTapRequest("create-local");
    }

    @Override
    public void logGetConnect() {
        makeTapRequest("tap-get-connect");
    }

    @Override
    public void logLoginSuccess(String email, Context context) {
        // setUserEmail assigns the field again and persists it, so this login event and all later
        // ones carry the new email.
        this.userEmail = email;
        setUserEmail(context, email);
        makeTapRequest("login");
    }

    @Override
    public void logSignupSuccess(String email, Context context) {
        this.userEmail = email;
        setUserEmail(context, email);

        // The email is already updated at this point, so the sign-up event itself carries it.
        makeTapRequest("signup");
    }

    @Override
    public void logLogout(Context context) {
        // Posting first keeps the outgoing email on the logout event. The form is built
        // synchronously inside makeTapRequest, so clearing the email afterwards does not change
        // it.
        makeTapRequest("logout");
        setUserEmail(context, "");
    }

    @Override
    public void logSettings() {
        makeTapRequest("settings");
    }

    @Override
    public void logShare() {
        makeTapRequest("tap-share");
    }

    private void makeTapRequest(final String event) {

        // Everything up to the Runnable runs on the caller's thread and copies the current field
        // values into the request.
        final HttpPost method = new HttpPost();
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("event", event));
        params.add(new BasicNameValuePair("dev_id", deviceUuid));
        params.add(new BasicNameValuePair("username", userEmail));
        // The same email fills both the username and user_email fields.
        params.add(new BasicNameValuePair("user_email", userEmail));
        params.add(new BasicNameValuePair("key", KEY));
        params.add(new BasicNameValuePair("app_ver", version));
        params.add(new BasicNameValuePair("app_name", APP_NAME));
        params.add(new BasicNameValuePair("dev_name", devName));
        params.add(new BasicNameValuePair("os_version", osVersion));
        params.add(new BasicNameValuePair("user_lang", lang));

        final UrlEncodedFormEntity entity;
        try {
            // UTF-8 is a charset every Java runtime must support, so this catch exists only to
            // satisfy the checked exception.
            entity = new UrlEncodedFormEntity(params, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        method.setEntity(entity);
        method.setURI(postUri);

        // The network call runs off the calling thread, which keeps it off Android's main thread,
        // where network access can be rejected.
        Runnable r = new Runnable() {

            @Override
            public void run() {

                DefaultHttpClient client = getHttpClient();
                try {

                    // Only exceptions are handled, by printing them; the response is ignored.
                    client.execute(method);

                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        };

        // Each event gets its own thread, with no queue and no ordering between events.
        Thread t = new Thread(r);
        t.start();

    }

    private DefaultHttpClient getHttpClient() {
        HttpParams parameters = new BasicHttpParams();

        // Both the connect timeout and the socket read timeout use App.HTTP_TIMEOUT.
        HttpConnectionParams.setConnectionTimeout(parameters, App.HTTP_TIMEOUT);
        HttpConnectionParams.setSoTimeout(parameters, App.HTTP_TIMEOUT);

        SchemeRegistry registry = new SchemeRegistry();
        // Plain sockets on port 80 and TLS sockets on port 443, so postUrl may use either scheme.
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        // A single-connection manager suffices because each client created here executes exactly
        // one request.
        ClientConnectionManager clientConnectionManager = new SingleClientConnManager(parameters,
                registry);
        return new DefaultHttpClient(clientConnectionManager, parameters);

    }

    private String getDeviceUuid(Context ctx) {
        SharedPreferences preferences = ctx.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
        // The null default lets the constructor detect a missing id and create one.
        return preferences.getString(PREFERENCE_DEVICE_UUID, null);
    }

    private void setDeviceUuid(Context ctx, String uuid) {
        SharedPreferences preferences = ctx.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
        preferences.edit().putString(PREFERENCE_DEVICE_UUID, uuid).commit();
    }

    private String getUserUuid(Context ctx) {
        SharedPreferences preferences = ctx.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
        return preferences.getString(PREFERENCE_USER_UUID, null);
    }

    private void setUserUuid(Context ctx, String uuid) {
        SharedPreferences preferences = ctx.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
        preferences.edit().putString(PREFERENCE_USER_UUID, uuid).commit();
    }

    private String getUserEmail(Context ctx) {
        SharedPreferences preferences = ctx.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
        // An empty default, unlike the null used for ids, so requests never receive a null email
        // from here.
        return preferences.getString(PREFERENCE_USER_EMAIL, "");
    }
    
    @Override
    public void setUserEmail(Context ctx, String email) {
        // The field changes before the commit, so events posted afterwards use the new email even
        // if writing the preference fails.
        this.userEmail = email;
        SharedPreferences preferences = ctx.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
        preferences.edit().putString(PREFERENCE_USER_EMAIL, email).commit();
    }
}
