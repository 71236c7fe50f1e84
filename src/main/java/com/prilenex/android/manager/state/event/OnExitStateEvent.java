/*
 * Event fired after a URI leaves a state, carrying that URI and State class.
 */
package com.prilenex.android.manager.state.event;

import android.net.Uri;

import com.prilenex.android.manager.state.BaseStateEvent;
import com.prilenex.android.manager.state.State;

public class OnExitStateEvent extends BaseStateEvent {

    public OnExitStateEvent(Uri uri, Class<? extends State> state){
        super(uri,state);
    }
}
