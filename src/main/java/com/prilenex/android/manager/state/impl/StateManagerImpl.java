/*
 * Coordinates state changes for URIs by delegating bookkeeping to the injected StateStore, logging
 * each enter and exit, and firing enter, exit and data-change events through the EventManager. It
 * also observes URI changes and moves stored states to the new URI. It observes save and
 * end-of-editing events to decide when an editing session is over. Ending a session fires a
 * finished-editing event and then deletes the resource's working directory.
 */
package com.prilenex.android.manager.state.impl;

import android.net.Uri;

import com.google.inject.Inject;
import com.prilenex.android.manager.state.State;
import com.prilenex.android.manager.state.StateManager;
import com.prilenex.android.manager.state.StateStore;
import com.prilenex.android.manager.state.event.OnEnterStateEvent;
import com.prilenex.android.manager.state.event.OnExitStateEvent;
import com.prilenex.android.manager.state.event.OnStateDataChangeEvent;
import com.prilenex.android.manager.uri.event.OnFinishedEditingEvent;
import com.prilenex.android.manager.uri.event.OnFinishedSavingEvent;
import com.prilenex.android.manager.uri.event.OnUriChangeEvent;
import com.prilenex.android.mapping.App;
import com.prilenex.android.mapping.event.OnEndEditingEvent;
import com.prilenex.android.mapping.file.FileIO;
import com.prilenex.android.mapping.models.ResourceModel;
import com.prilenex.android.util.Logger;

import java.io.File;

import roboguice.event.EventManager;
import roboguice.event.Observes;
import roboguice.inject.ContextSingleton;

@ContextSingleton
public class StateManagerImpl implements StateManager {

    /**
     * The arguments are action, URI and state simple name; for example Enter, the URI text and
     * EditingState give "Enter: <uri>, EditingState".
     */
    private final String STATE_TRANSITION_LOG = "%s: %s, %s";

    final StateStore store;
    final EventManager eventManager;

    @Inject
    public StateManagerImpl(StateStore store, EventManager eventManager) {
        this.store = store;
        this.eventManager = eventManager;
        // Registers with the store during construction, so no separate setup call is needed.
        store.registerManager(this);
    }

    @Override
    public void enterState(Uri uri, Class<? extends State> state){
        // The store only prints a stack trace for a repeated entry, so the log line and the event
        // still follow.
        store.enterState(uri,state);
        Logger.log("StateManager", String.format(STATE_TRANSITION_LOG, "Enter", uri.toString(), state.getSimpleName()));
        eventManager.fire( new OnEnterStateEvent(uri, state) );
    }

    @Override
    public void exitState(Uri uri, Class<? extends State> state){
        store.exitState(uri,state);
        Logger.log("StateManager", String.format(STATE_TRANSITION_LOG, "Exit", uri.toString(), state.getSimpleName()));
        // Ensures no data for this state outlives the exit before listeners receive the event.
        if (store.hasStateData(uri, state)){
            store.removeData(uri, state);
        }
        eventManager.fire( new OnExitStateEvent(uri, state) );
    }

    @Override
    public boolean hasState(Uri uri, Class<? extends State> state){
        return store.hasState(uri, state);
    }

    @Override
    public boolean eventIs(OnExitStateEvent event, Class<? extends State> state){
        // Compares class objects exactly, so a subclass of the given state does not match.
        return event.getState().equals(state);
    }

    @Override
    public State getStateData(Uri uri, Class<? extends State> state){
        return store.getData(uri, state);
    }

    @Override
    public void setStateData(Uri uri, State data) {
        store.setData(uri, data);
        // Fired only after setData succeeds; if the store throws, no event goes out.
        eventManager.fire( new OnStateDataChangeEvent(uri, data) );

    }

    protected void onUriChangeListener(@Observes OnUriChangeEvent event){
        Uri beforeUri = event.getBefore().getUri();
        // Only URIs with recorded states are moved; move throws if the new URI already has an
        // entry.
        if (store.contains(beforeUri)){
            Uri afterUri = event.getAfter().getUri();
            store.move(beforeUri, afterUri);
        }
    }

	protected void onSaveListener( @Observes final OnFinishedSavingEvent signal){
		// A save ends the session only when the URI has left EditingState; while editing
		// continues, the save leaves the session open.
		if (!this.hasState(signal.getResource().getItem().getUri(), EditingState.class)){
			doFinishedEditing(signal.getResource());
		}
	}
	
	protected void onStopEditingListener( @Observes final OnEndEditingEvent signal){
		if (!signal.getResource().changed){ // otherwise the save itself results in finished editing
			doFinishedEditing(signal.getResource());
		}
	}
	
	
	private void doFinishedEditing(ResourceModel resource){
		
		// The finished event goes out before the working directory is deleted.
		eventManager.fire(new OnFinishedEditingEvent(resource));

        Logger.log("StateManager", "Editing session finished for: "+resource.getItem().toString());

		// do any house cleaning
		if (resource.getWorkingDir()!=null){
			App.imageLoader.clearCache();
			File dir = new File( resource.getWorkingDir() );
			// A missing directory is logged rather than treated as an error.
			if (dir.exists()){
				Logger.log("HouseCleaning", "Removing working dir: "+dir.getPath());
				FileIO.deleteDir(dir);
			} else {
				Logger.log("HouseCleaning", "Working dir already removed...: "+dir.getPath());
			}
		}
		
	}
	
	
}
