/*
 * Carries a URI and the State class a transition concerns, the common payload of the enter and
 * exit events.
 */
package com.prilenex.android.manager.state;

import android.net.Uri;

public abstract class BaseStateEvent implements State {

    protected final Uri uri;
    protected final Class<? extends State> state;

    public BaseStateEvent(Uri uri, Class<? extends State> state){
        this.uri = uri;
        this.state = state;
    }

    public Class<? extends State> getState() {
        return state;
    }

    public Uri getUri() {
        return uri;
    }
}
