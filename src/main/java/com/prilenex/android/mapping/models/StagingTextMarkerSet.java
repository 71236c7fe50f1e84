/*
 * Gathers a marker set's name, id and task flag as strings, together with child
 * StagingTextMarkers. toMarkerSet turns them into a MarkerSetModel of type TASK_TEXT_LABEL that
 * holds every child that converts to a TaskTextMarkerModel, and attaches the FeatureModel.
 * Attributes and children may arrive in any order, because conversion reads them only at the end.
 * Each attribute set replaces that attribute's earlier value.
 */
package com.prilenex.android.mapping.models;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class StagingTextMarkerSet
{
    private static final String TAG = "StagingTextMarkerSet";

    public static enum Attribute { NAME, ID, IS_TASK_MARKER_SET };
    
    private final HashMap<Attribute, ArrayList<String>> attributes = new HashMap<Attribute, ArrayList<String>>();
    private final List<CustomXmlModel> customAttributes = new ArrayList<CustomXmlModel>();

    private FeatureModel mFeature;
    
    private final List<StagingTextMarker> textMarkers = new ArrayList<StagingTextMarker>();
    
    public void setCustomAttribute(CustomXmlModel custom)
    {
    }

    public void setAttribute(Attribute attrib, String value)
    {
        log(attrib, value);

        addSingleAttribute(attrib, value);
    }

    public void setAttribute(Attribute attrib, Integer value)
    {
        log(attrib, value.toString());

        addSingleAttribute(attrib, value.toString());
    }

    public void setAttribute(Attribute attrib, Boolean value)
    {
        log(attrib, value.toString());

        addSingleAttribute(attrib, value.toString());
    }
    
    public void setFeature(FeatureModel feature)
    {
        this.mFeature = feature;
    }
    
    public FeatureModel getFeature()
    {
        return this.mFeature;
    }

    private void addSingleAttribute(Attribute attribute, String value)
    {
        ArrayList<String> singleton = new ArrayList<String>();
        singleton.add(value);

        attributes.put(attribute, singleton);
    }

    /**
     * Returns null when the attribute was never set or was set to null; toMarkerSet passes a null
     * name or id straight into the new set.
     */
    private String getAttribute(Attribute attribute)
    {
        if (!attributes.containsKey(attribute))
        {
            return null;
        }

        return attributes.get(attribute).get(0);
    }
    
    private void log(String name, String value)
    {
    }
    
    private void log(Attribute attribute, String value)
    {
    }
    
    /**
     * Children are kept in arrival order; a child added twice is converted twice and yields two
     * markers.
     */
    public void addTextMarker(StagingTextMarker textMarker)
    {
        this.textMarkers.add(textMarker);
    }

    public MarkerSetModel toMarkerSet()
    {
        String name = getAttribute(Attribute.NAME);
        String id = getAttribute(Attribute.ID);
        String isTask = getAttribute(Attribute.IS_TASK_MARKER_SET);

        // Only a flag reading "true" in any letter case passes: Boolean.TRUE (stored as "true")
        // and the string "TRUE" both qualify, while "false", "yes" or an unset flag return null.
        if (!"true".equalsIgnoreCase(isTask)) return null;

        MarkerSetModel markerSet = new MarkerSetModel(MarkerSetModel.MarkerType.TASK_TEXT_LABEL, name, id);
        
        for (StagingTextMarker marker : this.textMarkers)
        {
            MarkerModel txtMkr = marker.toTextMarker();
            
            // instanceof is false for null, so a child with no project id is left out rather than
            // added as a null entry.
            if (txtMkr instanceof TaskTextMarkerModel)
            {
                markerSet.getMarkers().add(txtMkr);
            }
        }
        
        // The feature is attached after the markers are gathered; each child marker keeps the
        // feature it got in toTextMarker.
        markerSet.setFeature(this.mFeature);

        return markerSet;
    }
}
