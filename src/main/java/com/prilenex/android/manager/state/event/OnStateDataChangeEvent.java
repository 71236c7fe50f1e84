/*
 * Event carrying a URI and the state data object just stored for it; both are set once in the
 * constructor.
 */
package com.prilenex.android.manager.state.event;

import android.net.Uri;

import com.prilenex.android.manager.state.State;

/**
 * Update value for a State Data.
 *
 */
public class OnStateDataChangeEvent {

	private final Uri uri;
	private final State stateData;
	
	public OnStateDataChangeEvent(Uri uri, State stateData){
		this.uri = uri;
		this.stateData = stateData;
	}

	public State getStateData(){
		return this.stateData;
	}
	
	public Uri getUri(){
		return this.uri;
	}
}
