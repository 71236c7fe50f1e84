// Stand-in for the Dropbox SDK v1 access token pair (com.dropbox.client2.session.AccessTokenPair),
// written from this app's calls.
package com.dropbox.client2.session;

/**
 * The token pair a finished sign-in hands back; kept by the app to link again later.
 */
public class AccessTokenPair extends TokenPair {
    public AccessTokenPair(String key, String secret) {
        super(key, secret);
    }
}
