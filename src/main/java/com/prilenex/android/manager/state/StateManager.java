/*
 * Tracks which State classes each URI is in, plus optional data per state. The implementation here
 * fires events for transitions and data changes, and eventIs compares an exit event's state class.
 */
package com.prilenex.android.manager.state;

import android.net.Uri;

import com.prilenex.android.manager.state.event.OnExitStateEvent;

public interface StateManager {

    public void enterState( Uri uri, Class<? extends State> state );

    public void exitState( Uri uri, Class<? extends State> state );

    public boolean hasState( Uri uri, Class<? extends State> state );

    public boolean eventIs( OnExitStateEvent event, Class<? extends State> state );

    public State getStateData( Uri uri, Class<? extends State> state );

    public void setStateData( Uri uri, State data );

}
