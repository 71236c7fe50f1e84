/*
 * Holds one parsed topic, its values as lists of strings per attribute, its child topics and
 * optional task, image and attachments, and converts the whole subtree into NodeModels. Parsers
 * fill values through setAttribute and attach children with addSubnodes; toNodeModel then recurses
 * into the children, applies each value group to the new NodeModel in a fixed order and finally
 * applies the style and resizes the graphic. The master and Prilenex flags decide the root's
 * default shape, whether collapsing applies and whether children are re-sorted.
 */
package com.prilenex.android.mapping.models;

import com.prilenex.android.mapping.App;
import com.prilenex.android.mapping.file.formats.PrileNexReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class StagingNode {

	private static final String TAG = "StagingNode";

	private FeatureModel mFeature;

	public enum Attribute {
		TEXT, NODE_ID, NODE_NOTES, NODE_HTML_NOTES, FONT_SIZE, FONT_COLOUR, FONT_ITALIC, FONT_BOLD, FONT_STRIKE, OFFSET_X, OFFSET_Y, COLLAPSED, SUB_TOPIC_SHAPE, TOPIC_COLOR, COLOR, ICONS, HYPERLINK, STYLE_ID, TEXT_LABEL
	};

	/**
	 * Unlike the other staging classes, values accumulate per key; most readers use only the first
	 * value, while text labels and icons use every value.
	 */
	private HashMap<Attribute, ArrayList<String>> attributes = new HashMap<Attribute, ArrayList<String>>();

	private ArrayList<StagingNode> subNodes = null;

	private boolean isMaster = false;

	private boolean isPrilenex = false;

	private StagingTask mTask = null;

	private StagingImage mImage = null;
	
	private StagingAttachments attachments = null;

	public StagingNode() {

	}

	public void setAttribute(Attribute attrib, String value) {
		log(attrib, value);
		addAttribute(attrib, value);
	}

	public void setAttribute(Attribute attrib, Integer value) {
		log(attrib, value.toString());
		addAttribute(attrib, value.toString());
	}

	public void setAttribute(Attribute attrib, Float value) {
		log(attrib, value.toString());
		addAttribute(attrib, value.toString());
	}

	public void setAttribute(Attribute attrib, Boolean value) {
		log(attrib, value.toString());
		addAttribute(attrib, value.toString());
	}

	/**
	 * Empties the list but keeps it under the key, so the next value set for that key becomes its
	 * first value.
	 */
	public void clearAttribute(Attribute attrib) {
		final ArrayList<String> values = attributes.get(attrib);
		if (values != null) {
			values.clear();
		}
	}

	private void addAttribute(Attribute attribute, String value)
	{
		ArrayList<String> values = attributes.get(attribute);
		if (values == null) {
			values = new ArrayList<String>();
			attributes.put(attribute, values);
		}
		values.add(value);
	}

	private String getFirstAttribute(Attribute attribute) {
		return !attributes.containsKey(attribute) ? null : attributes.get(
				attribute).get(0);
	}

	/**
	 * Recursive and depth-first. Children are converted and added before this node's own
	 * attributes are applied, so their node IDs reach the map first. Each call increments
	 * App.convertedNodeCount.
	 */
	public NodeModel toNodeModel(MapModel mapModel) 
	{
		App.convertedNodeCount++;

		String text = getFirstAttribute(Attribute.TEXT);
		NodeModel nodeModel = new NodeModel(text, mapModel.style, mapModel);

		// Set the sub-topic shape to line
		nodeModel.style.graphic = 3;

		if(isMaster())
		{
			nodeModel.setMaster(true);
			// Masters start as a rectangle instead of a line; applySubTopicShape runs later and
			// overrides either default when a shape is given.
			nodeModel.style.graphic = 1;
		}
		
		// Check if there is an x offset for placement
		applyOffset(nodeModel);
		
		if(subNodes!=null)
		{		
			List<NodeModel> subs = new ArrayList<NodeModel>();
			
			for(StagingNode sNode : subNodes)
			{							
				NodeModel subNode = sNode.toNodeModel(mapModel);
				
				subs.add(subNode);

			}
			
			// Only a master flagged as Prilenex has its children reordered; all others keep source
			// order.
			if(isPrilenex() && isMaster)
				subs = PrileNexReader.sortSubnodes(subs);		
			
			for (NodeModel sub : subs) {
				nodeModel.addSub(sub);
			}
		}

		// Collapsing is applied only after the children are added and never to a master.
		applyCollapsed(nodeModel);
		
		// The node id is set and registered with the map here, after all children have registered
		// theirs.
		applyNodeID(nodeModel,mapModel);
		applyNodeNotes(nodeModel);
		applyFontAttributes(nodeModel);
		applySubTopicShape(nodeModel);
		applyTopicColor(nodeModel);
		applyHyperlink(nodeModel, mapModel.resource);
		applyTextLabels(nodeModel);

		// The task is built from the fully populated node so it can read the node and map while it
		// is created.
		if (mTask != null) {
			nodeModel.setTask(mTask.toTaskModel(nodeModel, mapModel));
		}

		
		applyNodeIcons(nodeModel);
		// Attachment paths are resolved against the map resource before they are copied into the
		// node, and only when there is at least one attachment.
		if (attachments != null) {
			if (attachments.getAttachments().size() > 0) {
				attachments.resolvePath(mapModel.resource);
				nodeModel.getAttachments().addAll(attachments.getAttachments());
			}
		}

		// Now after all of the styles have been applied
		nodeModel.applyStyle();
		nodeModel.graphic.resize();
		nodeModel.setFeature(mFeature);

		// The image is resolved last, after style and sizing, and set on the node even when
		// resolvePath found no matching path.
		if (mImage != null) {
			mImage.resolvePath(mapModel.resource, nodeModel);
			nodeModel.setImage(mImage.getImage());
		}

		return nodeModel;
	}

	private void applyHyperlink(final NodeModel nodeModel,
			final ResourceModel resource) {
		String href = getFirstAttribute(Attribute.HYPERLINK);
		if (href != null) {
			if (href.trim().length() > 0) {
				if (!href.contains(":")) {
					href = "file:" + href;
				}
			}
		}
		nodeModel.setLink(href, resource);
	}

	private void applyTextLabels(final NodeModel nodeModel) {
		List<String> textLabels = attributes.get(Attribute.TEXT_LABEL);
		if (textLabels != null) {
			for (final String textLabelValue : textLabels) {
				final TextLabelModel textLabel = new TextLabelModel(
						textLabelValue);
				nodeModel.getTextLabels().add(textLabel);
			}
		}
	}

	/**
	 * Icon values that TaskModel recognises as task icons set task properties on the node instead
	 * of being shown as icons; the rest are added in order after the icon list is initialised.
	 */
	private void applyNodeIcons(NodeModel nodeModel) {
		ArrayList<String> icons = attributes.get(Attribute.ICONS);
		if(icons != null)
		{
			nodeModel.style.initIcons();
			
			for (String icon : icons) {
				if (TaskModel.isTaskIcon(icon)) {
					TaskModel.setTaskProperty(nodeModel, icon);
				} else {
					nodeModel.style.icons.add(icon);
				}

			}
		}
	}

	private void applySubTopicShape(NodeModel nodeModel)
	{
		String sShape = getFirstAttribute(Attribute.SUB_TOPIC_SHAPE);
		if(sShape != null)
		{
	    	// Set the graphic type
	    	if(sShape.equals("urn:prilenex:Line"))
	    		nodeModel.style.graphic = 3;
	    	if(sShape.equals("urn:prilenex:Rectangle"))
	    		nodeModel.style.graphic = 1;
	    	if(sShape.equals("urn:prilenex:Oval"))
	    		nodeModel.style.graphic = 2;
	    	if(sShape.equals("urn:prilenex:RoundedRectangle"))
	    		nodeModel.style.graphic = 0;
	    }			
	}
	
	/**
	 * Reads COLOR, not TOPIC_COLOR; the value must be a decimal integer string or
	 * NumberFormatException is thrown.
	 */
	private void applyTopicColor(NodeModel nodeModel)
	{
		String sColour = getFirstAttribute(Attribute.COLOR);
		if(sColour != null)
		{
			nodeModel.style.colour = new Integer(sColour);
		}			
	}
	
	/**
	 * new Boolean yields true only for "true" in any case, so any other text leaves the node
	 * expanded.
	 */
	private void applyCollapsed(NodeModel nodeModel)
	{
		if(!isMaster)
		{
	    	String sCollapsed = getFirstAttribute(Attribute.COLLAPSED);
	    	if(sCollapsed != null)
	    	{
	    		boolean collapsed = new Boolean(sCollapsed);
	    		if(collapsed)
	    		{
	    			nodeModel.pDock.collapsed = true;
	    		}
	    	}
		}
	}
	
	private void applyNodeNotes(NodeModel node)
	{
    	String notes = getFirstAttribute(Attribute.NODE_NOTES);
    	if(notes != null)
    	{
    		node.richContent = notes;
    	}
    	notes = getFirstAttribute(Attribute.NODE_HTML_NOTES);
    	if (notes != null) {
    		node.htmlNotes = notes;
    	}
	}
		
	/**
	 * Only the sign of the offset is kept: "-40.5" sets left to -1, and "0" or any positive value
	 * sets it to 1.
	 */
	private void applyOffset(NodeModel node)
	{
		String offsetX = getFirstAttribute(Attribute.OFFSET_X);
		if(offsetX != null)
		{
			if(new Float(offsetX)<0)
				node.bounds.left = -1;
			else
				node.bounds.left = 1;
		}		
	}
	
	private void applyNodeID(NodeModel node,final MapModel map)
	{		
		String sID = getFirstAttribute(Attribute.NODE_ID);
		
		if(sID != null)
		{
			node.setID(sID);
			map.setNodeID(node,false);
		}
	}
	
	/**
	 * The size is truncated, so "12.8" gives 12; bold, italic and strike are true only for "true"
	 * in any case, and unset values leave the inherited style.
	 */
	private void applyFontAttributes(NodeModel node)
	{
    	String sSize = getFirstAttribute(Attribute.FONT_SIZE);
    	String sColour = getFirstAttribute(Attribute.FONT_COLOUR);
    	
    	String sBold = getFirstAttribute(Attribute.FONT_BOLD);
    	String sItalic = getFirstAttribute(Attribute.FONT_ITALIC);
    	String sStrike = getFirstAttribute(Attribute.FONT_STRIKE);
    	
    	if(sSize != null)
    	{
    		node.style.textSize = new Float(sSize).intValue();
    	}
    	
    	if(sColour != null)
    	{
    		node.style.textColour = new Integer(sColour);
    	}
    	
    	if(sBold != null)
    	{
    		node.style.textBold = new Boolean(sBold);
    	}

    	if(sItalic != null)
    	{
    		node.style.textItalic = new Boolean(sItalic);
    	}

    	if(sStrike != null)
    	{
    		node.style.textStrike = new Boolean(sStrike);
    	}
	}			
	
	private void log(Attribute attribute,String value)
	{
	}
	
	public boolean isMaster() {
		return isMaster;
	}

	public void setMaster(boolean isMaster) {
		this.isMaster = isMaster;
	}

	public boolean isPrilenex() {
		return isPrilenex;
	}

	public void setPrilenex(boolean isPrilenex) {
		this.isPrilenex = isPrilenex;
	}

	/**
	 * Creates the list on first use and appends, so repeated calls add children after those
	 * already present.
	 */
	public void addSubnodes(ArrayList<StagingNode> subTopic) {
		if(subNodes == null)
			subNodes = new ArrayList<StagingNode>();
		subNodes.addAll(subTopic);
	}

	public String getStyleId() {
		return attributes.containsKey(Attribute.STYLE_ID) ? attributes.get(
				Attribute.STYLE_ID).get(0) : null;
	}
	
	/**
	 * False both when no children were ever added and when an empty list was added.
	 */
	public boolean hasSubNodes()
	{
		return subNodes != null && subNodes.size() > 0;
	}

	public StagingNode getFirstSubnode() {
		return hasSubNodes()?  subNodes.get(0): null;
	}
	
	public ArrayList<StagingNode> getSubnodes()
	{
		return subNodes;
	}

	public void setTask(StagingTask task) {
		mTask = task;

	}

	public StagingTask getTask() {
		return mTask;
	}

	public FeatureModel getFeature() {
		return mFeature;

	}

	public void setFeature(FeatureModel feature) {
		mFeature = feature;

	}

	public void setImage(StagingImage stagingImage) {
		mImage = stagingImage;

	}

	public void setAttachments(final StagingAttachments stagingAttachments) {
		attachments = stagingAttachments;
		
	}
	
	public StagingAttachments getAttachments() {
		return attachments;
	}

}
