package com.prilenex.android.mapping.models;

/**
 * Model representing the state of a tentacle
 *
 */
public class DockState {
	/**
	 * Values for DockModel.state. NONE is the default.
	 */
	public final static int NONE = 0;
	public final static int HIGHLIGHTED = 1;
}
