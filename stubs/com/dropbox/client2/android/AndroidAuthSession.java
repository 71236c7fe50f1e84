// Stand-in for the Dropbox Android SDK sign-in session (com.dropbox.client2.android.AndroidAuthSession),
// written from this app's calls. Sign-in is a plain stand-in: no Dropbox app, browser or
// AuthActivity is involved.
package com.dropbox.client2.android;

import android.content.Context;

import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

import java.util.UUID;

/**
 * A session is linked while it holds an access token pair: one given to the constructor (saved
 * from an earlier sign-in), or the new one startAuthentication makes at once. After
 * startAuthentication, authenticationSuccessful() is true until finishAuthentication() is called,
 * as when a user comes back from signing in.
 */
public class AndroidAuthSession implements Session {
    private AccessTokenPair accessTokenPair;
    private boolean authenticated;

    public AndroidAuthSession(AppKeyPair appKeyPair, AccessType accessType) {
        this(appKeyPair, accessType, null);
    }

    /**
     * The app key pair and access type are ignored in this stub; the Dropbox SDK session keeps
     * both.
     */
    public AndroidAuthSession(AppKeyPair appKeyPair, AccessType accessType, AccessTokenPair accessTokenPair) {
        this.accessTokenPair = accessTokenPair;
    }

    @Override
    public synchronized boolean isLinked() {
        return accessTokenPair != null;
    }

    @Override
    public synchronized void unlink() {
        accessTokenPair = null;
        authenticated = false;
    }

    /** Signs in at once: the session is linked with a new token pair. */
    public synchronized void startAuthentication(Context context) {
        accessTokenPair = new AccessTokenPair(UUID.randomUUID().toString(), UUID.randomUUID().toString());
        authenticated = true;
    }

    public synchronized boolean authenticationSuccessful() {
        return authenticated;
    }

    /** Completes a sign-in; throws IllegalStateException when none is waiting. */
    public synchronized void finishAuthentication() {
        if (!authenticated) {
            throw new IllegalStateException("No sign-in to finish");
        }
        authenticated = false;
    }

    public synchronized AccessTokenPair getAccessTokenPair() {
        return accessTokenPair;
    }
}
