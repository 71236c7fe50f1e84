/*
 * Holds one dirty flag for a marker, false by default; the copy constructor reads the source's
 * flag, and both setMarkerDirty and setAll simply overwrite it.
 */
package com.prilenex.android.mapping.models;

public class MarkerDirtyModel {

	private boolean mMarkerDirty = false;
	
	public MarkerDirtyModel() {
		super();
	}

	public MarkerDirtyModel(MarkerDirtyModel source) {
		super();
		mMarkerDirty  = source.isMarkerDirty();
	}

	public void setMarkerDirty(boolean is) {
		mMarkerDirty = is;
	}

	public boolean isMarkerDirty() {
		return mMarkerDirty;
	}
	
	public void setAll(boolean state) {
		mMarkerDirty = state;
	}
	
}
