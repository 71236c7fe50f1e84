/*
 * Integer codes for a node's interaction state, numbered 0 to 3, with NONE as 0.
 */
package com.prilenex.android.mapping.models;

public class NodeState {
	
	public static final int NONE = 0;
	
	public static final int SELECTED = 1;
	
	public static final int DRAGGED = 2;

	public static final int HIGHLIGHT = 3;

}
