// Stand-in for the Dropbox SDK v1 key/secret pair (com.dropbox.client2.session.TokenPair),
// written from this app's calls.
package com.dropbox.client2.session;

/**
 * A key and its secret.
 */
public abstract class TokenPair {
    public final String key;
    public final String secret;

    protected TokenPair(String key, String secret) {
        this.key = key;
        this.secret = secret;
    }
}
