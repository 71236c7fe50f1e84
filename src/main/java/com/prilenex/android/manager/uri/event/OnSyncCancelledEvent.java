/*
 * Event carrying only a scheme string, which the constructor sets and getScheme returns.
 */
package com.prilenex.android.manager.uri.event;

public class OnSyncCancelledEvent {

    private final String scheme;

    public OnSyncCancelledEvent(String scheme) {
        this.scheme = scheme;
    }

    public String getScheme() {
        return scheme;
    }
}
