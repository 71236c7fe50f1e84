/*
 * Event fired after a URI enters a state, carrying that URI and the entered State class.
 */
package com.prilenex.android.manager.state.event;

import android.net.Uri;

import com.prilenex.android.manager.state.BaseStateEvent;
import com.prilenex.android.manager.state.State;

public class OnEnterStateEvent extends BaseStateEvent {

    public OnEnterStateEvent(Uri uri, Class<? extends State> state){
        super(uri,state);
    }

}
