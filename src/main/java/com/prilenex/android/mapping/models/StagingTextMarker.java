/*
 * Collects a text marker's name, id and project id as strings, plus custom name/value pairs, and
 * toTextMarker turns them into a TaskTextMarkerModel that carries the attached FeatureModel.
 * Attributes can be set in any order before conversion. Each set replaces the earlier value for
 * that key.
 */
package com.prilenex.android.mapping.models;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class StagingTextMarker
{
    private static final String TAG = "StagingTextMarker";

    public static enum Attribute { NAME, ID, PROJECT_ID };
    
    private HashMap<Attribute, ArrayList<String>> attributes = new HashMap<Attribute, ArrayList<String>>();
    private HashMap<String, String> customAttributes = new HashMap<String, String>();

    private FeatureModel mFeature;
    
    private List<StagingTextMarker> textMarkers;
    
    public void setCustomAttribute(String name, String value)
    {
        this.customAttributes.put(name, value);
        
        log(name, value);
    }

    public void setAttribute(Attribute attrib, String value)
    {
        log(attrib, value);

        addSingleAttribute(attrib, value);
    }

    /**
     * Because of value.toString(), a null Integer here (or a null Boolean in the next overload)
     * throws NullPointerException, while the String overload stores null as given.
     */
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

    /**
     * Each attribute holds a one-element list, so getAttribute can always read index 0 of any
     * stored list.
     */
    private void addSingleAttribute(Attribute attribute, String value)
    {
        ArrayList<String> singleton = new ArrayList<String>();
        singleton.add(value);

        attributes.put(attribute, singleton);
    }

    /**
     * Returns null both when the attribute was never set and when null was set as its value.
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
    
    public MarkerModel toTextMarker()
    {
        String id = getAttribute(Attribute.ID);
        String name = getAttribute(Attribute.NAME);
        String projectId = getAttribute(Attribute.PROJECT_ID);
        
        // The project id is the only required attribute; id and name may pass through as null. For
        // example, with only PROJECT_ID "7" set, the result is a marker with id and name null and
        // project id "7".
        if (projectId == null) return null;
        
        TaskTextMarkerModel marker = new TaskTextMarkerModel(id, name, projectId);
        marker.setFeature(this.mFeature);
        return marker;
    }
}
