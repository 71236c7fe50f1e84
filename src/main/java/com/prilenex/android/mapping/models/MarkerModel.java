/*
 * Gives every marker an id, a display name, a dirty-state object and an optional feature, with a
 * copy constructor for subclasses that clone markers.
 */
package com.prilenex.android.mapping.models;

/**
 * Base of the markers kept in a MarkerSetModel. The guid is written as the marker's OId, and the
 * feature holds the marker's element as read from the file, so unknown content survives a save.
 */
public abstract class MarkerModel {

	protected String guid;
	protected String name;
	private MarkerDirtyModel mMarkerDirty;
	/**
	 * Null for a marker built from id and name; the copy constructor takes the source's.
	 */
	private FeatureModel mFeature = null;

	public MarkerModel(String guid, String name) {
		super();
		this.guid = guid;
		this.name = name;
		this.mMarkerDirty = new MarkerDirtyModel();
	}

	/**
	 * The dirty flag is copied; the feature is shared, not copied.
	 */
	public MarkerModel(MarkerModel source) {
		// The id and name are read through the getters, so a subclass that overrides them controls
		// what is copied.
		this(source.getId(), source.getName());
		this.mMarkerDirty = new MarkerDirtyModel(source.getMarkerDirty());
		this.mFeature = source.getFeature();
	}

	public String getId() {
		return guid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public MarkerDirtyModel getMarkerDirty() {
		return mMarkerDirty;
	}

	public FeatureModel getFeature() {
		return mFeature;
	}

	public void setFeature(FeatureModel feature) {
		mFeature = feature;
	}
}
