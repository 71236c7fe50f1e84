// Stand-in for the Dropbox SDK v1 app key pair (com.dropbox.client2.session.AppKeyPair), written
// from this app's calls.
package com.dropbox.client2.session;

/**
 * The app's own key and secret.
 */
public class AppKeyPair extends TokenPair {
    public AppKeyPair(String key, String secret) {
        super(key, secret);
    }
}
