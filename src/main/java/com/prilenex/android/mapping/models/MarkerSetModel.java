/*
 * Groups markers of one MarkerType under a name and id, with a string attribute map and an
 * optional FeatureModel. The copy constructor builds a new attribute map and marker list but keeps
 * the same FeatureModel reference, and it accepts only TaskTextMarkerModel entries.
 */
package com.prilenex.android.mapping.models;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MarkerSetModel {
	
	public enum MarkerType { TEXT_LABEL, ICON, TASK_PRIORITY, TASK_PROGRESS, TASK_TEXT_LABEL };
	
	protected String				name = null;
	protected String				id = null;
	protected Map<String, String>	customAttributes = null;
	protected List<MarkerModel>		markers;
	protected MarkerType			markerType;
	protected FeatureModel feature;
	
	public MarkerSetModel(final MarkerType type, final String name, final String id) {
		super();

		this.name = name;
		this.id = id;
		this.customAttributes = new HashMap<String, String>();
		this.markers = new ArrayList<MarkerModel>();
		this.markerType = type;
	}
	
	public MarkerSetModel(final MarkerSetModel source) {
		// Both name and id are dereferenced here, so copying a source whose name or id is null
		// throws NullPointerException.
		this.name = new String(source.getName());
		this.id = new String(source.getId());
		this.customAttributes = new HashMap<String, String>(source.getCustomAttributes());
		this.markers = new ArrayList<MarkerModel>();
		this.markerType = source.getMarkerType();
		this.feature = source.getFeature();
		// Each marker is rebuilt through the TaskTextMarkerModel copy constructor. Any other
		// marker class aborts the whole copy with IllegalArgumentException, so a set holding such
		// markers cannot be duplicated.
		for (MarkerModel marker : source.getMarkers()) {
			if (marker instanceof TaskTextMarkerModel)
				this.markers.add(new TaskTextMarkerModel(marker));
			else {
				throw new IllegalArgumentException("Unknown maker type:" + marker.getClass().getSimpleName());
			}
		}
	}

	public String getName() {
		return this.name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public String getId() {
		return this.id;
	}

	public void setId(final String id) {
		this.id = id;
	}
	
	public void setCustomAttribute(final String key, final String value) {
		this.customAttributes.put(key, value);
	}

	public Map<String, String> getCustomAttributes() {
		// Returns the field itself, so a caller's changes to the map change this set's attributes
		// directly.
		return this.customAttributes;
	}
	
	public List<MarkerModel> getMarkers() {
		return this.markers;
	}

	/**
	 * @return the markerType
	 */
	public MarkerType getMarkerType() {
		return this.markerType;
	}

	public void setFeature(FeatureModel featureModel) {
		this.feature = featureModel;
	}

	/**
	 * @return the feature
	 */
	public FeatureModel getFeature() {
		return this.feature;
	}

}
