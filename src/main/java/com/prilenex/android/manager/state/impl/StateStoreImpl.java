/*
 * Keeps two concurrent maps keyed by URI: one lists the State classes each URI is in, the other
 * maps state classes to data objects. A repeated enter or an exit from a state that was never
 * entered only prints a stack trace, while data access outside a held state throws. Data can be
 * set only while the URI holds that state, is dropped on exit, and a URI's inner data map is
 * removed once empty.
 */
package com.prilenex.android.manager.state.impl;

import android.net.Uri;

import com.google.inject.Singleton;
import com.prilenex.android.manager.state.State;
import com.prilenex.android.manager.state.StateManager;
import com.prilenex.android.manager.state.StateStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Singleton
public class StateStoreImpl implements StateStore {

    /**
     * A URI's list is created on first entry and stays mapped, possibly empty, after all its
     * states are exited.
     */
    protected Map<Uri, List<Class<? extends State>>> states = new ConcurrentHashMap<Uri, List<Class<? extends State>>>();
    /**
     * Inner maps are keyed by the data object's runtime class; see setData.
     */
    protected Map<Uri, Map<Class<? extends State>, State >> stateData = new ConcurrentHashMap<Uri, Map<Class<? extends State>, State >>();

    @Override
    public void enterState(Uri uri, Class<? extends State> state){
        // The exception is thrown and caught locally, so callers never see it, and the list is
        // left unchanged.
        if (hasState(uri, state)){
            try{
                throw new IllegalStateException("Uri:"+uri+" is already in state: "+state.getName());
            }catch (IllegalStateException iSE){
                iSE.printStackTrace();
            }
        } else {
            List<Class<? extends State>> stateList = getStateList(uri);
            stateList.add(state);
        }
    }

    @Override
    public void exitState(Uri uri, Class<? extends State> state){
        if (!hasState(uri, state)){
            try{
                throw new IllegalStateException("Uri:"+uri+" was never in state: "+state.getName());
            } catch (IllegalStateException exp){
                exp.printStackTrace();
            }
        } else {
            List<Class<? extends State>> stateList = getStateList(uri);
            // Removes by equality of class objects; the list holds no duplicates because
            // enterState refuses repeats.
            stateList.remove( state );
            if (hasStateData(uri, state)){
                removeData(uri, state);
            }
        }
    }

    @Override
    public boolean hasState(Uri uri, Class<? extends State> state){
        List<Class<? extends State>> stateList;
        if (states.containsKey( uri )){
            stateList = states.get(uri);
            if (stateList != null){
                return stateList.contains( state );
            }
        }
        /*  not registered, so not in the this state*/
        return false;
    }

    @Override
    public void registerManager(StateManager manager) {

    }

    @Override
    public boolean contains(Uri uri) {
        return states.containsKey(uri);
    }

    @Override
    public void move(Uri source, Uri dest) {
        // Source must exist and destination must be free; for example, moving A to B when B
        // already has states throws and leaves both untouched.
        if (!contains( source )){
            throw new IllegalArgumentException("Source does not exist");
        } else if(contains( dest )){
            throw new IllegalArgumentException("Destinaiton already exists");
        } else {
            states.put(dest, states.get(source));
            states.remove(source);
        }
    }

    @Override
    public State getData(Uri uri, Class<? extends State> state) {
        State data;

        if (!hasState(uri, state)){
            throw new IllegalArgumentException("Specified URI is not in state: "+uri.toString()+" "+state.getClass().getSimpleName());
        }

        // Once the state is held there are three outcomes: no data map for the URI returns null, a
        // map holding the state returns its value, and a map lacking it throws.
        if (this.stateData.get( uri ) == null){
            data = null;
        } else {
            if (this.stateData.get( uri ).containsKey( state )){
                data = this.stateData.get( uri ).get( state );
            } else {
                throw new IllegalStateException("Uri already has state data for state: "+uri.toString()+" "+state.getSimpleName());
            }
        }

        return data;
    }

    @Override
    public void setData(Uri uri, State data) {
        // Data is keyed by its runtime class, so an EditingState instance is stored under
        // EditingState.class and the URI must already be in that state.
        if (!hasState(uri, data.getClass())){
            throw new IllegalArgumentException("Specified URI is not in state: "+uri.toString()+" "+data.getClass().getSimpleName());
        }
        // Existing data is never overwritten; clear it with removeData or exit the state first.
        if (hasStateData(uri, data.getClass())){
            throw new IllegalStateException("Uri already has state data for state: "+uri.toString()+" "+data.getClass().getSimpleName());
        }

        if (this.stateData.get( uri ) == null){
            this.stateData.put(uri, new HashMap<Class<? extends State>, State >());
        }

        this.stateData.get( uri ).put( data.getClass(), data );
    }

    @Override
    public boolean hasStateData(Uri uri, Class<? extends State> state) {
        boolean hasData;

        if (this.stateData.containsKey( uri )){
            hasData = this.stateData.get( uri ).get(state) != null;
        } else {
            hasData = false;
        }

        return hasData;
    }

    @Override
    public void removeData(Uri uri, Class<? extends State> state) {
        if (hasStateData(uri, state)){
            this.stateData.get( uri ).remove( state );
            // Dropping the empty inner map makes getData return null rather than throw for this
            // URI.
            if (this.stateData.get( uri ).size() == 0){
                this.stateData.remove( uri );
            }
        }
    }


    /**
     * Returns the URI's list, creating and storing an empty one on first use so callers can add to
     * it directly.
     */
    private List<Class<? extends State>> getStateList(Uri uri){
        List<Class<? extends State>> stateList = states.get(uri);
        if (stateList == null){
            stateList = new ArrayList<Class<? extends State>>();
            states.put(uri, stateList);
        }
        return stateList;
    }
}
