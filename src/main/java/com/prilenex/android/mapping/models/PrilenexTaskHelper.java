package com.prilenex.android.mapping.models;

import java.util.Iterator;

/**
 * Prilenex Manager task helper.
 * Defines task map preset and aggregation routines
 */
public class PrilenexTaskHelper {

	/**
	 * Creates empty marker set for task markers with the given name
	 *
	 * @param projectName name of the marker set
	 * @return task marker set, empty
	 */
	public static MarkerSetModel createPrilenexTasksMarkerSet(final String projectName) {
		// TASK_TEXT_LABEL is the type getProjectMarkerSet searches for, so a map should hold only
		// one such set.
		return new MarkerSetModel(MarkerSetModel.MarkerType.TASK_TEXT_LABEL, projectName, NodeModel.generateID());
	}

	/**
	 * Create marker for task details
	 *
	 * @param id project id
	 * @param name project name
	 * @return marker model
	 */
	public static MarkerModel createPrilenexTasksMarkerLabels(final String id, final String name) {

		TaskTextMarkerModel newMarker = new TaskTextMarkerModel(NodeModel.generateID(), name);
		newMarker.setProjectId(id);
		newMarker.getMarkerDirty().setMarkerDirty(true);

		return newMarker;
	}
	
	/**
	 * Get Task aggregation Marker set
	 */
	public static MarkerSetModel getProjectMarkerSet(MapModel map) {
		// Returns the first TASK_TEXT_LABEL set in map order, or null when the map has none.
		MarkerSetModel result = null;
		for (MarkerSetModel markerSetModel : map.getMarkerSetModels()) {
			//Find marker set
			if (markerSetModel.getMarkerType().equals(MarkerSetModel.MarkerType.TASK_TEXT_LABEL)) { 
				return markerSetModel;
			}
		}
		
		return result;
	}

	/**
	 * Get global task marker
	 */
	public static TaskTextMarkerModel getProjectTextMarker(MapModel map, String name) {
		MarkerSetModel marker = getProjectMarkerSet(map);
		if (marker != null) {
			// Returns null when the map has no task set or no marker has this name.
			for (MarkerModel markerModel : marker.getMarkers()) {
				//Find marker
				if (markerModel.getName().equals(name)) { 
					return (TaskTextMarkerModel)markerModel;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Get Task aggregation project node if any
	 */
	public static TaskTextMarkerModel getProject(NodeModel node, MapModel map) {
		TaskTextMarkerModel result = null;
		// The first text label whose text matches a task marker name wins. Each label rescans the
		// map's marker sets. The result is null when the node has no labels or none match.
		Iterator<TextLabelModel> iterator = node.getTextLabels().iterator();
		while (iterator.hasNext()) {
			TextLabelModel textLabel = iterator.next();
			result = getProjectTextMarker(map, textLabel.getLabel());
			if (result != null)
				break;
		}
		return result;
	}

}
