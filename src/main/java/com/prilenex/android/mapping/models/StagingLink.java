/*
 * Collects a link's parsed values as strings keyed by an attribute enum, then converts them into a
 * LinkModel bound to a given map. Each setAttribute overload stores the value's string form,
 * replacing any earlier value for the same key, and toLinkModel reads them back and parses numbers
 * as it goes. The feature set here is passed to the model unchanged.
 */
package com.prilenex.android.mapping.models;

import java.util.ArrayList;
import java.util.HashMap;

public class StagingLink 
{
	private static final String TAG = "StagingLink";
	
	public ArrayList<StagingLink> subNodes;
	
	public static int MJ_SCALE_FACTOR=7;
	
	private FeatureModel mFeature = null;
	
	public enum Attribute{
		SOURCE_NODE, DEST_NODE, COLOUR, ARROW_START, ARROW_END, SOURCE_X,SOURCE_Y,DEST_X,DEST_Y, STYLE_ID, ID
	}
	
	/**
	 * Every key holds a one-element list, because addSingleAttribute replaces the whole list, so
	 * the last value set for a key wins.
	 */
	private HashMap<Attribute, ArrayList<String>> attributes = new HashMap<Attribute, ArrayList<String>>();
	
	public StagingLink()
	{
		
	}
	
	public void setAttribute(Attribute attrib, String value)
	{
		log(attrib,value);
		addSingleAttribute(attrib, value);
	}

	public void setAttribute(Attribute attrib, Integer value) 
	{
		log(attrib,value.toString());
		addSingleAttribute(attrib, value.toString());
	}		

	public void setAttribute(Attribute attrib, Boolean value) 
	{
		log(attrib,value.toString());
		addSingleAttribute(attrib, value.toString());
	}

	private void addSingleAttribute(Attribute attribute, String value) 
	{
		ArrayList<String> singleton = new ArrayList<String>();
		singleton.add(value);
		attributes.put(attribute,singleton);
	}

	private String getAttribute(Attribute attribute)
	{
		return !attributes.containsKey(attribute) ? 
				null : attributes.get(attribute).get(0);
	}

	
	public String getStyleId() 
	{
		return attributes.containsKey(Attribute.STYLE_ID) ?  attributes.get(Attribute.STYLE_ID).get(0) : null;
	}
	
	/**
	 * Builds a new LinkModel, copies the node ids, the endpoint coordinates and the optional style
	 * values onto it, and leaves the model's defaults for anything not set.
	 */
	public LinkModel toLinkModel(final MapModel mapModel)
	{
		LinkModel link = new LinkModel(mapModel);
		
		// Set feature
		link.setFeature(mFeature);
		
		//Set source and destination node IDs
		link.setSourceID(getAttribute(Attribute.SOURCE_NODE));
		link.setDestinationID(getAttribute(Attribute.DEST_NODE));
		
		// A missing coordinate makes getAttribute return null, and new Float(null) throws
		// NullPointerException, which is caught so conversion carries on with that point partly or
		// wholly unset. x is made non-negative and y keeps its sign: "-12.7" truncates to -12, so
		// x becomes 12 and y would stay -12.
		try {
			link.sourcePoint.x = Math.abs(new Float(getAttribute(Attribute.SOURCE_X)).intValue()) ;
			link.sourcePoint.y = new Float(getAttribute(Attribute.SOURCE_Y)).intValue();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	
		try {
		link.destPoint.x = Math.abs(new Float(getAttribute(Attribute.DEST_X)).intValue());
		link.destPoint.y = new Float(getAttribute(Attribute.DEST_Y)).intValue();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
			
		String id = getAttribute(Attribute.ID);
		String startArrow = getAttribute(Attribute.ARROW_START);
		String endArrow = getAttribute(Attribute.ARROW_END);
		String sColour = getAttribute(Attribute.COLOUR);
		String styleId = getAttribute(Attribute.STYLE_ID);
	
		if(startArrow != null) // if not set leave default
		{
			link.startArrow = startArrow;
		}
	
		if(endArrow != null)
		{
			link.endArrow = endArrow;
		}
	
		if(sColour != null)
		{
			// The colour must be a decimal integer string such as "-65536"; anything else throws
			// NumberFormatException out of this method.
			link.colour = new Integer(sColour);
		}

		if(id != null)
		{
			link.setID(id);
		}
								
		return link;
	}		
	
	
	private void log(Attribute attribute,String value)
	{
	}


	public void setFeature(FeatureModel feature) {
		mFeature = feature;
		
	}

	public FeatureModel getFeature() {
		return mFeature;
	}	
	
	
}
