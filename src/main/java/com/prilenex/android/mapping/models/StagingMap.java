/*
 * Gathers a parsed map's master node tree, links, marker sets and background colour, then builds a
 * MapModel from them in one pass. toMapModel converts the marker sets, then the node tree from the
 * first master, then the links, so each link can be checked against the node ids registered while
 * the nodes were converted. Style lookups search the node tree depth-first and cache styled nodes
 * by style id, and scan the link list in order.
 */
package com.prilenex.android.mapping.models;

import com.prilenex.android.mapping.App;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class StagingMap 
{
	
	private static final String TAG = "StagingMap";

	/**
	 * Maps a style id to the first node found with it; it is filled only as a side effect of
	 * findStagingNode.
	 */
	private HashMap<String, StagingNode> mCachedNodes = new HashMap<String, StagingNode>();
	private HashMap<String, StagingLink> mCachedLinks = new HashMap<String, StagingLink>();
	
	private ResourceModel resource = null;
	
	private FeatureModel mFeature = null;

	private String oId = null;
	
	public enum Attribute
	{
		BG_COLOUR 
	}

	private HashMap<Attribute, ArrayList<String>> attributes = new HashMap<Attribute, ArrayList<String>>();
	
	private List<StagingTextMarkerSet> textMarkers;
	
	public StagingMap(ResourceModel resource)
	{
		this.resource = resource;
		textMarkers = new ArrayList<StagingTextMarkerSet>();
	}
	
	/**
	 * Masters are appended by addMaster, and toMapModel converts only the first one, so at least
	 * one must be added before conversion.
	 */
	ArrayList<StagingNode> nodes = new ArrayList<StagingNode>();
	ArrayList<StagingLink> links = new ArrayList<StagingLink>();

	
	public void addMaster(StagingNode master)
	{
		master.setMaster(true);
		nodes.add(master);
	}

	public void addLink(StagingLink cacheLink) 
	{
		links.add(cacheLink);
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

	
	/**
	 * With no master added, nodes.get(0) throws IndexOutOfBoundsException. Only marker sets that
	 * convert to a non-null model with at least one marker are kept.
	 */
	public MapModel toMapModel()
	{
		MapModel map = new MapModel();

		map.resource = resource;

		String sColour = getAttribute(Attribute.BG_COLOUR);
		if(sColour != null)
		{
			map.style.bgColour = new Integer(sColour);
		}
		
		for (StagingTextMarkerSet stagingMarkerSet : textMarkers) {
			final MarkerSetModel markerSet = stagingMarkerSet.toMarkerSet();
			if (markerSet != null && markerSet.getMarkers().size() > 0) {
				map.getMarkerSetModels().add(markerSet);
			}
		}

		// Reset before converting so the counter that toNodeModel increments reflects only this
		// map's nodes.
		App.convertedNodeCount = 0;
		NodeModel master = nodes.get(0).toNodeModel(map);
		map.floatingNodes.add(master);        
				
		// Links run after the node tree so their source and destination ids are looked up against
		// nodes already placed in the map; a missing node marks that end as a zombie, and the link
		// is stored either way.
		for(StagingLink sLink : links)
		{
			final LinkModel link =sLink.toLinkModel(map);
			link.setSourceZombie(map.getNode(link.getSourceID()) == null);
			link.setDestZombie(map.getNode(link.getDestinationID()) == null);
			if (link.isZombie()) {
			}
			map.linkStorage.putLink(link);
		}
		map.setFeature(mFeature);
               
		map.setOid(oId);
		return map;
	}
	
	private void log(Attribute attribute,String value)
	{
	}

	/**
	 * A cache hit returns at once. On a miss each top-level node is searched in order until one
	 * matches; an id that is never found is not cached, so repeating that lookup repeats the
	 * search.
	 */
	public StagingNode getNodeForStyle(final String styleId) {
		StagingNode result = null;
		if (!mCachedNodes.containsKey(styleId)) {
			for (StagingNode sNode : nodes) {
				result = findStagingNode(sNode, styleId);
				if (result != null) {
					break;
				}
			}
		} else {
			result = mCachedNodes.get(styleId);

		}

		return result;
	}

	public StagingLink getLinkForStyle(final String styleId) {
		return findStagingLink(styleId);
	}
	

	// Searches the subtree depth-first, caching every styled node it passes
	private StagingNode findStagingNode(final StagingNode node, String stylId) {
		StagingNode result = null;
		if (stylId == null) {
			return result;
		}
		if (node.getStyleId() != null) {
			final String nodeStyId= node.getStyleId();
			// With duplicate style ids the first node met keeps the cache entry, and the search
			// returns that same node because it stops at the first match.
			if (!mCachedNodes.containsKey(nodeStyId )) {
				mCachedNodes .put(nodeStyId , node);
			}
			if (stylId.equals(nodeStyId)) {
				return node;
			}
		}
		if (node.hasSubNodes()) {
			for (StagingNode sNode : node.getSubnodes()) {
				result = findStagingNode(sNode, stylId);
				if (result != null) {
					return result;
				}
			}
		}
		return result;
	}

	/**
	 * Linear scan with no cache; returns the first link whose style id equals the argument, or
	 * null, including when styleId is null.
	 */
	private StagingLink findStagingLink(final String styleId) {
		for (StagingLink link : links) {
			if (link.getStyleId() != null) {
				if (link.getStyleId().equals(styleId)) {
					return link;
				}
			}
		}
		return null;
	}

	public FeatureModel getFeature() {
		return mFeature;
		
	}

	public void setFeature(FeatureModel feature) {
		mFeature  = feature;
		
	}

	public void setOId(String oId) {
		this.oId = oId;
		
	}

	public void addMarkerSet(StagingTextMarkerSet stagingTextMarkerSet) {
		textMarkers.add(stagingTextMarkerSet);
		
	}
	
}
