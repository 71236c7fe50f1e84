package com.prilenex.android.manager.state;

import android.net.Uri;

/**
 * Maintains the current state of each URI.
 *
 */
public interface StateStore {

	/**
	 * Called from the manager's constructor; an implementation may ignore it.
	 */
	public void registerManager(StateManager manager);
	
	/**
	 * enter a state for the specified URI
	 *
	 * @param uri
	 * @param state
	 */
	public void enterState( Uri uri, Class<? extends State> state );

	/**
	 * exit a state for the specified URI
	 *
	 * @param uri
	 * @param state
	 */
	public void exitState( Uri uri, Class<? extends State> state );

	/**
	 * is the specified URI in this state
	 *
	 * @param uri
	 * @param state
	 * @return
	 */
	public boolean hasState( Uri uri, Class<? extends State> state );

	/**
	 * True once the URI has a state list, even if that list is now empty.
	 */
	public boolean contains(Uri uri);
	/**
	 * Reassigns source's states to dest; source must exist and dest must not.
	 */
	public void move(Uri source, Uri dest);
	
	/**
	 * get the encapsulated data for the specified state
	 * 
	 * @param uri
	 * @param state
	 * @return
	 */
	public State getData( Uri uri, Class<? extends State> state );
	
	/**
	 * set the encapsulated data for the specified state
	 * 
	 * @param uri
	 * @param data
	 */
	public void setData( Uri uri, State data );
	
	/**
	 * is there data for the given uri, state combination
	 * @param uri
	 * @param state
	 * @return
	 */
	public boolean hasStateData(Uri uri, Class<? extends State> state);

	/**
	 * clears the state data
	 * @param uri
	 * @param state
	 */
	public void removeData(Uri uri, Class<? extends State> state);
	
}
