/*
 * Writes an in-memory mind map model out as a zip archive whose main entry is an XML document.
 * packageMap opens the archive and calls serialize. serialize builds a DOM in this order: a fixed
 * ap:Map header, the root topic with its subtopic tree, the relationships, the marker sets, the
 * style group and the background. It then writes that DOM as Document.xml. Most topic parts are
 * built only when the node's dirty flags say they changed; FeatureSetModel.assimilate then merges
 * them with the feature model read from the original file, using the per-element order lists in
 * WEIGHTINGS. Images and attachments that have no archive entry yet are written into the working
 * directory under keys from addZipDocument during serialization, which runs before packageMap's
 * loop copies the other table-of-contents parts into the archive.
 */
package com.prilenex.android.mapping.file.formats;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Xml;
import android.widget.Toast;

import com.prilenex.android.mapping.App;
import com.prilenex.android.mapping.Base64Helper;
import com.prilenex.android.mapping.file.FileIO;
import com.prilenex.android.mapping.file.SaveFailedException;
import com.prilenex.android.mapping.models.AttachmentModel;
import com.prilenex.android.mapping.models.DockModel;
import com.prilenex.android.mapping.models.FeatureModel;
import com.prilenex.android.mapping.models.FeatureSetModel;
import com.prilenex.android.mapping.models.ImageLoader;
import com.prilenex.android.mapping.models.ImageModel;
import com.prilenex.android.mapping.models.LinkModel;
import com.prilenex.android.mapping.models.LinkStorageModel;
import com.prilenex.android.mapping.models.MapModel;
import com.prilenex.android.mapping.models.MarkerModel;
import com.prilenex.android.mapping.models.MarkerSetModel;
import com.prilenex.android.mapping.models.NodeModel;
import com.prilenex.android.mapping.models.NodeStyle;
import com.prilenex.android.mapping.models.ResourceModel;
import com.prilenex.android.mapping.models.StagingLink;
import com.prilenex.android.mapping.models.TaskModel;
import com.prilenex.android.mapping.models.TaskTextMarkerModel;
import com.prilenex.android.util.Logger;
import javax.xml.parsers.ParserConfigurationException;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.compress.archivers.ArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.io.IOUtils;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Instances hold the mapping-rule maps and the WEIGHTINGS map, so the serialize methods are
 * instance methods. The order lists behind WEIGHTINGS are static, so all instances share them.
 */
public class PrileNexWriter {
	
	private static final String IMAGE_PATH = "mmarch://bin/%s.bin";
	
	/**
	 * Expected child order inside ap:Topic, reached through TOPIC_WEIGHTING. cor:Custom is first
	 * and ap:SubTopics second, which is why subtopics are inserted before the first child that is
	 * not a cor:Custom.
	 */
	private static final String[] TOPIC_ORDER = new String[] {
		"cor:Custom",
		"ap:SubTopics", 
		"ap:FloatingTopics",
		"ap:OneBoundary",
		"ap:OneImage",
		"ap:TopicViewGroup",
		"ap:Text",
		"ap:Color", 
		"ap:NotesGroup", 
		"ap:Offset",
		"ap:IconsGroup",
		"ap:SubTopicShape",
		"ap:LabelFloatingTopicShape",
		"ap:CalloutFloatingTopicShape",
		"ap:TopicLayout",
		"ap:SubTopicsShape",
		"ap:SubTopicsVisibility",
		"ap:Hyperlink",
		"ap:Task",
		"ap:Bookmark",
		"ap:Comments",
		"ap:SpellingOptions",
		"ap:InkGroup",
		"ap:OneInkSketch",
		"ap:AttachmentGroup",
		"ap:TextLabels",
		"ap:BusinessDataGroup",
		"ap:CustomControlStripData",
		"ap:TopicReview",
		"ap:TopicBookmark",
		"ap:ModificationStamp",
		"ap:CreationInfo",
		"ap:LoadingState",
		"ap:NamedDefaultsId",
		"ap:HyperlinkGroup"
		
	};
	/**
	 * Child order for the ap:Map root element. It is used by the assimilate merge and also by
	 * getBefore when the marker and style templates are inserted in serialize.
	 */
	private static final String[] MAP_ORDER = new String[] {
	    "cor:Custom",
		"ap:OneTopic", 
		"ap:Relationships",
		"ap:StyleGroup",
		"ap:MapViewGroup",
		"ap:DocumentGroup",
		"ap:MarkersSetGroup",
		"cor:Baselines",
		"ap:ReviewGroup",
		"ap:Locked",
		"ap:NotesWindow",
		"ap:GanttView",
		"ap:Name",
		"ap:Owner",
		"ap:LinkType",
		"ap:Archived",
		"ap:Deleted",
		"ap:Important",
		"ap:ModificationStamp",
		"ap:PresenceGroup",
		"ap:LocalPresenceGroup",
		"ap:InheritAccessGroup",
		"ap:FiltersGroup",
		"ap:CreationInfo",
		"ap:NamedViewGroup",
		"ap:Transition",
		"ap:SnapshotVersionsGroup",
		"ap:DocumentTag",
		"ap:ExternalRoot",
		"ap:ExternalRootStamp",
		"ap:ExternalRootCommand",
	};
	
	/**
	 * Child order inside ap:Relationship, used when serializeLink merges a link's stored features.
	 */
	private static final String[] RELATION_ORDER = new String[] {
		"cor:Custom",
		"ap:ConnectionGroup",
		"ap:FloatingTopics",
		"ap:RelationshipViewGroup",
		"ap:Color",
		"ap:LineStyle",
		"ap:AutoRoute",
		"ap:RelationshipLineShape",
		"ap:LoadingState",
		"ap:NamedDefaultsId",
	};
	/**
	 * Child order inside ap:TopicViewGroup.
	 */
	private static final String[] TOPIC_VIEWGROUP_ORDER = new String[] {
		"cor:Custom",
		"ap:Collapsed",
		"ap:Visibility",
		"ap:DataContainerVisibility",
	};
	/**
	 * Child order inside ap:NotesGroup.
	 */
	private static final String[] NOTES_GROUP_ORDER = new String[] {
		"cor:Custom",
		"ap:NotesXhtmlData",
		"ap:NotesData",
		"ap:NotesInkData",
		"ap:NotesPermissions",
	};
	/**
	 * Child order inside ap:MarkersSetGroup; serialize uses it to place the
	 * ap:TextLabelMarkersSets element built from the marker set models.
	 */
	private static final String[] MARKER_SET_GROUP_ORDER = new String[] {
		"cor:Custom",
		"ap:IconMarkersSets",
		"ap:IconMarkersName",
		"ap:IconMarkers",
		"ap:FillColorMarkersName",
		"ap:FillColorMarkers",
		"ap:TextColorMarkersName",
		"ap:TextColorMarkers",
		"ap:TaskPercentageMarkersName",
		"ap:TaskPercentageMarkers",
		"ap:TaskPriorityMarkersName",
		"ap:TaskPriorityMarkers",
		"ap:TaskCategoryMarkersName",
		"ap:TaskCategoryMarkers",
		"ap:TaskResourceMarkersName",
		"ap:TaskResourceMarkers",
		"ap:TextLabelMarkersSets",
		"ap:TextLabelMarkersName",
		"ap:TextLabelMarkers",
		
	};
	/**
	 * Child order inside ap:IconsGroup.
	 */
	private static final String[] ICONS_GROUP_ORDER = new String[] {
		"cor:Custom",
		"ap:Icons",
		"ap:CustomIconImageData",
	};
	/**
	 * Child order inside ap:StyleGroup; serialize uses it to place a newly created
	 * ap:BackgroundFill.
	 */
	private static final String[] STYLE_GROUP_ORDER = new String[] {
		"ap:TopicDefaultsGroup",
		"ap:TopicAtLevelDefaultsGroup",
		"ap:TopicDefaultsGroup",
		"ap:TopicAtLevelDefaultsGroup",
		"ap:TopicDefaultsGroup",
		"ap:TopicAtLevelDefaultsGroup",
		"ap:TopicDefaultsGroup",
		"ap:TopicAtLevelDefaultsGroup",
		"ap:RelationshipDefaultsGroup",
		"ap:BoundaryDefaultsGroup",
		"ap:ImageDefaultsGroup",
		"ap:Structure",
		"ap:BackgroundFill",
		"ap:BackgroundImageData",
		"ap:ThreeDLook",
		"ap:VisibilityStyle",
		"ap:SpacingStretchFactors",
		"ap:NotesDefaultFont",
		"ap:BackgroundImageData",
		"ap:TopicNamedDefaultsGroup",
		"ap:RelationshipNamedDefaultsGroup",
		"ap:BoundaryNamedDefaultsGroup"
	};

	
	/**
	 * Modifiable ArrayList copies of the order arrays. appendWeightings inserts names into them,
	 * and because they are static fields, every writer instance sees those additions.
	 */
	public static final List<String> TOPIC_WEIGHTING = getWeightings(TOPIC_ORDER);
	public static final List<String> MAP_WEIGHTING = getWeightings(MAP_ORDER);
	public static final List<String> RELATION_WEIGHTING = getWeightings(RELATION_ORDER);
	public static final List<String> TOPIC_VIEWGROUP_WEIGHTING = getWeightings(TOPIC_VIEWGROUP_ORDER);
	public static final List<String> NOTES_GROUP_WEIGHTING = getWeightings(NOTES_GROUP_ORDER);
	public static final List<String> MARKER_SET_GROUP_WEIGHTING = getWeightings(MARKER_SET_GROUP_ORDER);
	public static final List<String> ICONS_GROUP_WEIGHTING = getWeightings(ICONS_GROUP_ORDER);
	public static final List<String> STYLE_GROUP_WEIGHTING = getWeightings(STYLE_GROUP_ORDER);
	
	/**
	 * Maps an element name to the attribute names that are handed to FeatureSetModel.assimilate as
	 * mapping rules when relationships are merged. This instance initialiser block and the two
	 * below fill their maps at construction time.
	 */
	public final HashMap<String, ArrayList<String>> RELATION_MAPPING_RULES = new HashMap<String, ArrayList<String>>();
   	{
   		RELATION_MAPPING_RULES.put("ap:ConnectionGroup", new ArrayList<String>());
   		RELATION_MAPPING_RULES.get("ap:ConnectionGroup").add("Index");
   	}
   	
   	/**
   	 * Mapping rules for merging topic features: ap:TopicViewGroup is keyed by ViewIndex, and
   	 * cor:Custom and ap:BusinessData are keyed by Uri.
   	 */
   	public final HashMap<String, ArrayList<String>> TOPIC_MAPPING_RULES = new HashMap<String, ArrayList<String>>();
   	{
   		TOPIC_MAPPING_RULES.put("ap:TopicViewGroup", new ArrayList<String>());
   		TOPIC_MAPPING_RULES.get("ap:TopicViewGroup").add("ViewIndex");
   		
   		TOPIC_MAPPING_RULES.put("cor:Custom", new ArrayList<String>());
   		TOPIC_MAPPING_RULES.get("cor:Custom").add("Uri");
   		
   		TOPIC_MAPPING_RULES.put("ap:BusinessData", new ArrayList<String>());
   		TOPIC_MAPPING_RULES.get("ap:BusinessData").add("Uri");   		
   	}
   	
   	/**
   	 * Mapping rules for the map-root merge in serialize, where text label markers and their sets
   	 * are keyed by OId and customs by Uri.
   	 */
   	public final HashMap<String, ArrayList<String>> TEXT_MARKER_MAPPING_RULES = new HashMap<String, ArrayList<String>>();
   	{
   		TEXT_MARKER_MAPPING_RULES.put("ap:TextLabelMarker", new ArrayList<String>());
   		TEXT_MARKER_MAPPING_RULES.get("ap:TextLabelMarker").add("OId");
   		TEXT_MARKER_MAPPING_RULES.put("ap:TextLabelMarkersSet", new ArrayList<String>());
   		TEXT_MARKER_MAPPING_RULES.get("ap:TextLabelMarkersSet").add("OId");
   		TEXT_MARKER_MAPPING_RULES.put("cor:Custom", new ArrayList<String>());
   		TEXT_MARKER_MAPPING_RULES.get("cor:Custom").add("Uri");
   	}
   	
   	/**
   	 * Maps an element name to its child order list, for assimilate and appendWeightings. The
   	 * constructor fills it with the shared static lists, not with copies of them.
   	 */
   	public final HashMap<String, List<String>> WEIGHTINGS = new HashMap<String, List<String>>();
   	public PrileNexWriter() {
   		WEIGHTINGS.put("ap:Topic", TOPIC_WEIGHTING);
   		WEIGHTINGS.put("ap:Map", MAP_WEIGHTING);
   		WEIGHTINGS.put("ap:Relationship", RELATION_WEIGHTING);
   		WEIGHTINGS.put("ap:TopicViewGroup", TOPIC_VIEWGROUP_WEIGHTING);
   		WEIGHTINGS.put("ap:NotesGroup", NOTES_GROUP_WEIGHTING);
   		WEIGHTINGS.put("ap:MarkersSetGroup", MARKER_SET_GROUP_WEIGHTING);
   		WEIGHTINGS.put("ap:IconsGroup", ICONS_GROUP_WEIGHTING);
   		WEIGHTINGS.put("ap:StyleGroup", STYLE_GROUP_WEIGHTING);
   	}
   	

   	/**
   	 * Extracts the resource's archive into a new working directory and stores the returned table
   	 * of contents on the resource; packageMap calls this again when the extracted directory has
   	 * disappeared.
   	 */
   	public static void unpackageMap(ResourceModel resource) {
   		
   		String tmpDir = getWorkingDir(resource);
   		File tmpDirObj = new File(tmpDir);
   		// getWorkingDir only picks a free name, so the directory is created here before the
   		// extraction writes into it.
   		tmpDirObj.mkdir();
   		
   		HashMap<String, String> toc;
		try {
			toc = ZIPUtil.extractZip(resource.getFile().getPath(), tmpDir, "document.xml");
			resource.setZipToc(toc);
		} catch (IOException e) {
			e.printStackTrace();
		}
   		
   	}

   	/**
   	 * Returns the first directory path under the private temp path that does not exist yet, trying
   	 * ~mj0, ~mj1 and so on in turn.
   	 */
   	public static String getWorkingDir(ResourceModel resource) {
   		String base = "~mj";
   		String path = "";
   		FileIO.createDirectorys();
   		// For example, when ~mj0 and ~mj1 already exist, the loop returns <temp>/~mj2/. If all
   		// 100000 candidates exist, the loop ends and the ~mj99999 path is returned even though it
   		// exists.
   		for(int i=0;i<100000;i++){
   			path = App.getPrivateTempPath() + String.format(base + "%s", i) + File.separator;
   			
   			File candidate = new File(path);
   			if (!candidate.exists()) break;
   		}
   		return path;
   	}
   	   	

   	/**
   	 * Writes the map as a zip archive to file: first a freshly serialized Document.xml entry, then
   	 * every other part listed in the resource's table of contents, copied from the extracted
   	 * working directory.
   	 */
   	public void packageMap(MapModel map, File file, Context ctx) throws SaveFailedException {
   		ArchiveOutputStream out = null;  
   		try { 
			try {
				out = new ZipArchiveOutputStream(file); 
				// The table of contents maps the keys "compatibility_flag", "dir", "length" and
				// "document" plus the numeric keys "0", "1" and so on. A null table means only
				// Document.xml is written.
				HashMap<String, String> toc = map.resource.getZipToc();
				ZipArchiveEntry entry = new ZipArchiveEntry("Document.xml");
				String compatibilityFlag = (toc != null) ? toc.get("compatibility_flag") : null;
				// A case-insensitive "true" in the table of contents puts back the extra field
				// from PrileNexReader, so the flag survives a save.
				if ((compatibilityFlag != null) && compatibilityFlag.toLowerCase().equals("true")) {
					entry.setExtra(PrileNexReader.COMPATIBILITY_FLAG);
				}
				out.putArchiveEntry(entry); 
				// A null serializer makes serialize run its full path and write the document into
				// this open entry; its fallback output path only flushes the stream, so the
				// archive can still be closed and extended here.
				serialize(map, out, null,ctx);
				out.closeArchiveEntry();
				
				if(toc!=null) {
					String dirPath = toc.get("dir");
					
					// Check to see if we have dirPath
		   			File dirCheck = new File (dirPath);
		   			// When the extracted directory is missing, the archive is extracted again and
		   			// the fresh table of contents, with its new "dir", replaces the stale one.
		   			if (!dirCheck.exists() || !dirCheck.isDirectory()) {
		   				unpackageMap(map.resource);
		   				toc = map.resource.getZipToc();
		   				dirPath = toc.get("dir");
		   			}
		   		
					
					// A missing or non-numeric "length" leaves 0, so no further parts are copied.
					Integer length = 0;
					try {
						length = new Integer(toc.get("length"));
					} catch(NumberFormatException e) {					
					}
					String documentKey = toc.get("document");
					// Each numeric key names both a zip path in the table and an extracted file at
					// dirPath plus the key. The key stored under "document" is skipped because
					// Document.xml was just written. For example, with length 3 and document "1",
					// only keys 0 and 2 are copied.
					for(int i=0; i<length; i++) {
						
						String k = new Integer(i).toString();
						if(k.equals(documentKey)) continue;
						
						String zipPath = toc.get(k);
						// Paths the resource reports as blacklisted are left out of the new
						// archive.
						if(!map.resource.isZipBlacklisted(zipPath)){
							ZipArchiveEntry entry1 = new ZipArchiveEntry(zipPath); 
							out.putArchiveEntry(entry1); 
							String path = dirPath + k;
							FileInputStream fis = new FileInputStream(path);
							// Copy the file to the zip as a stream
							IOUtils.copy(fis, out); 
							fis.close();
							out.closeArchiveEntry(); 
							
						}
					}
				}
				out.flush();
				out.close();
			}
			catch (Exception e) {
				e.printStackTrace();
		   		Logger.log("PrilenexWriter", "Exception", e);
		   		throw new SaveFailedException();
			}
   		} catch (Exception e) {
   			e.printStackTrace();
	   		Logger.log("PrilenexWriter", "Exception", e);
	   		throw new SaveFailedException();
   		} finally { 
   			// The stream is also closed here after a failure; closeQuietly ignores errors from a
   			// stream that is already closed.
   			IOUtils.closeQuietly(out); 
   		}

	}
   	
	/**
	 * Writes the map document to fout when the map has at least one floating node. DOM, IO, SAX
	 * and parser-configuration exceptions are logged and swallowed, while OutOfMemoryError reaches
	 * the caller.
	 */
	public void writeMap(MapModel map, FileOutputStream fout, Context ctx) throws OutOfMemoryError {
		try {
			
			if(map!=null && map.floatingNodes.size() > 0) {
				StringWriter out = new StringWriter(8192);
				XmlSerializer xml = Xml.newSerializer();
				xml.setOutput(out);
				
				xml.startDocument("UTF8", true);
				serializeToStream(map, fout,ctx);
				xml.endDocument();
				
			}
		
		} 
		catch (DOMException e) {
	   		Logger.log("PrilenexWriter", "Exception", e);
	   		e.printStackTrace();	
		} catch (IOException e) {
	   		Logger.log("PrilenexWriter", "Exception", e);
	   		e.printStackTrace();	
		} catch (SAXException e) {
	   		Logger.log("PrilenexWriter", "Exception", e);
	   		e.printStackTrace();	
		} catch (ParserConfigurationException e) {
	   		Logger.log("PrilenexWriter", "Exception", e);
	   		e.printStackTrace();	
		}
	}
	
	/**
	 * Builds one ap:SubTopics element holding a topic for each node, in list order. Descendants
	 * are handled by recursion, so child lists below the root are not re-sorted.
	 */
	private Element serializeSubTopic(Document doc, List<NodeModel> nodes,
			MapModel mapModel, Context context) {
		Element eSubTopic = doc.createElement("ap:SubTopics");
		
		for(NodeModel node : nodes) {
			
			Element eTopic = serializeTopic(doc, node, mapModel, context);
			eSubTopic.appendChild(eTopic);
			// A node's own children go inside its topic, before the first child that is not a
			// cor:Custom, which keeps Custom, SubTopics and the rest in TOPIC_ORDER sequence.
			// serializeTopic always appends an ap:TopicViewGroup before merging, so a non-Custom
			// child is available to insert before.
			if((node.subNodes!=null) && (node.subNodes.size()>0)) {
				Element sTopics = serializeSubTopic(doc, node.subNodes, mapModel, context);		
				NodeList subList = eTopic.getChildNodes();
				Node first = eTopic.getFirstChild();
				for(int i=0; i<subList.getLength(); i++){
					if(subList.item(i).getNodeName().toLowerCase().equals("cor:custom")){
						continue;
					}else{
						first = subList.item(i);
						break;
					}
				}
				eTopic.insertBefore(sTopics, first);
			}
		}
		
		return eSubTopic;
	}
	
	


	/**
	 * Builds one ap:Topic from a node. Each part that changed is appended as a new element and
	 * recorded in mergeMap; parts the node no longer has are removed from its feature model, so
	 * that change persists on the model beyond this save. assimilate then folds in the stored
	 * features.
	 */
	private Element serializeTopic(Document doc, NodeModel node, MapModel mapModel, Context context) {
		// Collects the freshly built elements that assimilate receives alongside the stored
		// features.
		Set<Node> mergeMap = new HashSet<Node>();
		Element xNode = doc.createElement("ap:Topic");
		xNode.setAttribute("OId", node.getMJID());
		// Task custom nodes are written only for a dirty dynamic task. A node without a task has
		// both task-related cor:Custom entries stripped from its features, so the merge cannot
		// bring them back.
		if (node.hasTask()) {
			if (node.getDirty().isTaskDirty()) {
				if (node.getTask().isDyanmicTask()) {
					serializeDynamicTaskCustomNodes(doc, xNode, node.getTask(), node, mergeMap);
				}
			}
		}
		else {
			if (node.getFeature() != null) {
				Map<String, String> conditions = new HashMap<String, String>();
				conditions.put("Uri", "http://www.prilenex.com/MindManager/ExternalResource/Cohuman/2012");
				FeatureModel taskCustom = node.getFeature().getFeature("cor:Custom", conditions);
				if (taskCustom != null) {
					node.getFeature().remove(taskCustom);
				}
				conditions.clear();
				conditions.put("Uri", "http://www.prilenex.com/MindManager/BusinessTypeCohumanTask/2012");
				taskCustom = node.getFeature().getFeature("cor:Custom", conditions);
				if (taskCustom != null) {
					node.getFeature().remove(taskCustom);
				}
			}
		}
		// A clean image is left to the stored ap:OneImage feature. When the node has no image,
		// that feature is deleted.
		if (node.hasImage()) {
			if (node.getDirty().isImageDirty()) {
				Node image = serializeImage(doc, node.getImage(), mapModel.resource,context);
				xNode.appendChild(image);
				mergeMap.add(image);
			}
		}
		else {
			if ((node.getFeature() != null) && (node.getFeature().contains("ap:OneImage"))) {
				node.getFeature().remove("ap:OneImage");
			}
		}
		// The view group is always written with ViewIndex 0; it holds ap:Collapsed only when the
		// parent dock is collapsed.
		Element vNode = doc.createElement("ap:TopicViewGroup");
		vNode.setAttribute("ViewIndex", "0");
		Node colNode = serializeCollapsed(doc, node);
		if (colNode != null) {
			vNode.appendChild(colNode);
		}
		xNode.appendChild(vNode);
		
		// The empty ap:Font and the filled ap:FontRange are merged only when the text style is
		// dirty, although both are always appended.
		if(node.getText()!=null) {	
			Element tNode = doc.createElement("ap:Text");
			Element fNode = doc.createElement("ap:Font");
			tNode.setAttribute("PlainText", node.getText());
			
			Node frNode = serializeFontStyle(doc, node);
			if (node.getDirty().isTextStyleDirty()) {
				mergeMap.add(frNode);
				mergeMap.add(fNode);
			}
			
			tNode.appendChild(fNode);
			tNode.appendChild(frNode);
			xNode.appendChild(tNode);
		}
		
		Node cNode = serializeColour(doc, node);
		if (cNode != null) {
			if (node.getDirty().isShapeColorFillDirty() || node.getDirty().isShapeColorLineDirty()) {
				mergeMap.add(cNode);
			}
			xNode.appendChild(cNode);
		}
		
		Node notes = serializePlainTextNotes(doc, node);
		if (notes != null) {
			if (node.getDirty().isNotesDirty()) {
				mergeMap.add(notes);
			}
			xNode.appendChild(notes);
		}
		Node oNode = serializeOffset(doc, node);
		if(oNode!=null) {
			if (node.getDirty().isOffsetDirty()) {
				mergeMap.add(oNode);
			}
			xNode.appendChild(oNode);
		}
		
		// Unlike most parts, icons are always put in the merge set whenever an icons group is
		// built. A null group removes any stored ap:IconsGroup.
		Node iNode = serializeIcons(doc, node);
		if(iNode!=null) {
			mergeMap.add(iNode);
			xNode.appendChild(iNode);
		}
		else {
			if ((node.getFeature() != null) && node.getFeature().contains("ap:IconsGroup")) {
				node.getFeature().remove("ap:IconsGroup");
			}
		}
		Node gNode = serializeGraphic(doc, node);
		if(gNode!=null) {
			if (node.getDirty().isShapeDirty()) {
				mergeMap.add(gNode);
			}
			xNode.appendChild(gNode);
		}
		
		if (node.hasLink()) {
			Node hNode = serializeHyperLink(doc, node);
			if(hNode!=null) {
				if(node.getDirty().isLinkDirty()) {
					mergeMap.add(hNode);
				}
				xNode.appendChild(hNode);
			}
		}
		else {
			if ((node.getFeature() != null) && node.getFeature().contains("ap:Hyperlink")) {
				node.getFeature().remove("ap:Hyperlink");
			}
		}
		
		// For a dirty task, the ap:Task element goes to the merge set. The ap:TextLabels element
		// is appended only when the task has a name, but it is not added to the merge set.
		if (node.getTask() != null) {
			if(node.getDirty().isTaskDirty()) {
				Node taskNode = serializeTask(doc, node.getTask());
				if (taskNode != null) {
					mergeMap.add(taskNode);
					xNode.appendChild(taskNode);
				}
				if (node.getTask().getName() != null) {
					Element textLabels = doc.createElement("ap:TextLabels");
					Element textLabel = doc.createElement("ap:TextLabel");
					textLabel.setAttribute("TextLabelName", node.getTask().getContainingProjectName());
					textLabels.appendChild(textLabel);
					xNode.appendChild(textLabels);
				}
			}
		}
		else {
			if ((node.getFeature() != null) && node.getFeature().contains("ap:Task")) {
				node.getFeature().remove("ap:Task");
			}
		}

		// serializeAttachments returns null for an empty set, so an empty set adds nothing here.
		if (node.getAttachments() != null) {
			Node attachmentsNode = serializeAttachments(doc, node, mapModel,context);
			if (attachmentsNode != null) {
				mergeMap.add(attachmentsNode);
				xNode.appendChild(attachmentsNode);
			}
		}
		
		// A dynamic task gets the fixed business-data group. Without a task, only the
		// ap:BusinessData entry for the task Uri is looked up in the group and removed from the
		// node's features.
		if (node.hasTask()) {
			if (node.getTask().isDyanmicTask()) {
				serializeDynamicTaskBusinessData(doc, xNode, node.getTask(), mergeMap);
			}
		}
		else {
			if (node.getFeature() != null) {
				FeatureModel businessData = node.getFeature().getFeature("ap:BusinessDataGroup");
				if (businessData != null) {
					Map<String, String> conditions = new HashMap<String, String>();
					conditions.put("Uri", "http://www.prilenex.com/MindManager/BusinessTypeCohumanTask/2012");
					FeatureModel taskCustom = businessData.getFeature("ap:BusinessData", conditions);
					if (taskCustom != null) {
						node.getFeature().remove(taskCustom);
					}
				}
			}
		}

		
		// Merges the stored features into the new element using the topic mapping rules and the
		// order lists, so that parts which were not rebuilt are kept.
		FeatureSetModel.assimilate(xNode, node.getFeature(), TOPIC_MAPPING_RULES, mergeMap, WEIGHTINGS);
		return xNode;
	}

	/**
	 * Builds an ap:Hyperlink with a fixed set of default attributes; only Url comes from the node,
	 * after conversion through Freemind.uriToFreemind.
	 */
	private Node serializeHyperLink(Document doc, NodeModel node) {
		Element hNode = doc.createElement("ap:Hyperlink");
		String url = node.getLink();
		if(url!=null) {
			url = getPrileNexUrl(url);
		}

		// Set the hyperlink to the default set on all prilenex hyperlinks
		hNode.setAttribute("HyperlinkSourceHandling", "urn:prilenex:CopySource");
		hNode.setAttribute("HyperlinkType", "urn:prilenex:Unknown");
		hNode.setAttribute("Dirty", "0000000000000001");
		hNode.setAttribute("Hidden", "false");
		hNode.setAttribute("Name", "");
		hNode.setAttribute("Url", url);
		hNode.setAttribute("Target", "");
		hNode.setAttribute("Absolute", "false");
		hNode.setAttribute("CachedName", "");
		hNode.setAttribute("CachedDocumentExtension", "");
		return hNode;
	}
	
	private String getPrileNexUrl(String url) {
		return Freemind.uriToFreemind(url);
	}

	/**
	 * Builds ap:OneImage for an image. When the archive has no entry for the image yet, its data
	 * is also written into the working directory under a new key, so packageMap's copy loop
	 * includes it.
	 */
	private Node serializeImage(Document doc, ImageModel image, ResourceModel map,Context ctx) {
	    Element oneImage = doc.createElement("ap:OneImage");	    
		Element imageNode = doc.createElement("ap:Image");
		String oId = Base64Helper.UuidToString(UUID.fromString(image.getId()));
		imageNode.setAttribute("OId", oId);
		
		// The generated URI is stored on the model, so later saves find the same archive entry
		// instead of writing a new one.
		String nativeUri=image.getNativeUri(ResourceModel.FileType.PRILENEX_XML);
		if(nativeUri==null){
			UUID fileName = UUID.randomUUID();
			nativeUri = fileName.toString();
			nativeUri = String.format(IMAGE_PATH, nativeUri.toUpperCase());
			image.setNativeUri(ResourceModel.FileType.PRILENEX_XML, nativeUri);
		}

		String zipPath = mmarchPathToZipPath(nativeUri);
		// A non-null key means the archive already holds this image, and no data is written.
		String key = map.reverseTocLookup(zipPath);
		if(key == null) {
			InputStream input = null;
			OutputStream output  = null;
			try {
				// The optimized bitmap is first saved as JPEG. A null bitmap, or running out of
				// memory while compressing, falls back to copying the raw stream from the image's
				// data URI.
				boolean doStraightCopy = false;
				try {
					Bitmap b = ImageLoader.getOptimizedBitmap(ctx, image.getDataUri());
					if(b==null)doStraightCopy = true;
					if(!doStraightCopy){
						key = map.addZipDocument(zipPath);
						File out = new File(map.getWorkingDir() + key);
						output = new FileOutputStream(out);
	
						try {
							b.compress(Bitmap.CompressFormat.JPEG, ImageLoader.OPTIMIZED_QUALITY, output);
						} catch(OutOfMemoryError e) {
							doStraightCopy = true;
						}
						
						// The bitmap is released at once so its memory is freed before the next
						// image is loaded.
						b.recycle();
						b = null;
						System.gc();
					}
					
					if(doStraightCopy){			
						input = ctx.getContentResolver().openInputStream(image.getDataUri());
						key = map.addZipDocument(zipPath);
						File out = new File(map.getWorkingDir() + key);
						output  = new FileOutputStream(out);
						IOUtils.copy(input, output);
					}
					
					output.flush();
					
				} catch(Exception e) {
					e.printStackTrace();
				}

			}finally {
				IOUtils.closeQuietly(input);
				IOUtils.closeQuietly(output);				
			}
			
		}
				
		Element imageData = doc.createElement("ap:ImageData");
		Element imageSize = doc.createElement("ap:ImageSize");
		imageData.setAttribute("ImageType", "urn:prilenex:PngImage");
		// Pixels are converted to millimetres at 96 dots per inch: 25.4 mm per inch divided by 96.
		// For example, 192 px becomes 50.8.
		double widthF = image.getWidth() * 25.4f / 96f;
		double heightF = image.getHeight() * 25.4f / 96f;
		Double width = new Double(widthF);
		Double height = new Double(heightF);
		// A size that truncates to 0 is only logged, and shown as a toast in debug builds. For
		// example, a 3 px width gives about 0.79, whose long value is 0.
		if (width.longValue() == 0 || height.longValue() == 0) {
			Logger.log("ImageProcessor", "Image height or width is 0...");
			if (App.debug) {
				Toast.makeText(ctx, "Image processor: width or height is 0", 
					Toast.LENGTH_SHORT).show();
			}
		}
		
		imageSize.setAttribute("Width", width.toString());
		imageSize.setAttribute("Height", height.toString());
		Element uri = doc.createElement("cor:Uri");
		uri.setAttribute("xsi:nil", "false");
		Node uriData = doc.createTextNode(nativeUri);
		uri.appendChild(uriData);
		imageData.appendChild(uri);
		imageNode.appendChild(imageData);
		imageNode.appendChild(imageSize);
		oneImage.appendChild(imageNode);

		return oneImage;
	}

	/**
	 * Builds ap:Task from a task. The Dirty flag is always set; progress, priority, dates and
	 * resources are added only when they are non-null.
	 */
	private Node serializeTask(Document doc, TaskModel task) {
		Element tNode = doc.createElement("ap:Task");
		if(task.getProgress() != null) {
			tNode.setAttribute("TaskPercentage", task.getProgress().toString());
		}
		if(task.getPriority() != null){
		tNode.setAttribute("TaskPriority", priority2String(task.getPriority()));
		}
		tNode.setAttribute("Dirty", "0000000000000001");
		if (task.getStart() != null) {
			tNode.setAttribute("StartDate", date2String(task.getStart()));
		}
		if (task.getEnd() != null) {
			tNode.setAttribute("DeadlineDate", date2String(task.getEnd()));
		}
		if (task.getAssigneeName() != null) {
			tNode.setAttribute("Resources", task.getAssigneeName());
		}
		return tNode;
	}
	
	/**
	 * Wraps each marker set that produced output in one ap:TextLabelMarkersSets element; the
	 * result is null when no set produced anything, so serialize adds nothing.
	 */
	private Node serializeMarkerSets(Document doc, List<MarkerSetModel> markerSets, Context ctx, Set<Node> mergeMap) {
		Node textLabels = doc.createElement("ap:TextLabelMarkersSets");
		for (MarkerSetModel markerSet : markerSets) {
			Node node = serializeMarkerSet(doc, markerSet, ctx, mergeMap);
			if (node != null) {
				textLabels.appendChild(node);
			}
		}
		
		if (textLabels.getChildNodes().getLength() <= 0) {
			textLabels = null;
		}
		
		return textLabels;
	}
	
	/**
	 * Builds one marker set element from an asset template. It holds only the dirty text markers
	 * and is null when there are none, or when the set's type is not TASK_TEXT_LABEL.
	 */
	private Node serializeMarkerSet(Document doc, MarkerSetModel markerSet, Context context,
			Set<Node> mergeMap) {
		Element textLabelMarkerSet = getXmlTemplate(doc, "mj4a/xml/task_textlabel_markerset.xml", context);
		
		//Adding the Custom Node
		if (markerSet.getFeature() != null) {
			final FeatureModel feature = markerSet.getFeature();
			// When the stored feature already has a Custom for the project namespace, the
			// template's cst2 prefix and Index are rewritten to match it, so the merge pairs the
			// two.
			CustomAttributeIndex customProjectGroup = getCustomAttributeIndex
					("http://www.prilenex.com/MindManager/BusinessTypeCohumanProject/2012"
					, feature);
			
			final Element templateCustom = (Element)textLabelMarkerSet
					.getElementsByTagName("cor:Custom").item(0);
			if (customProjectGroup != null) customProjectGroup.apply(templateCustom, "cst2");
				
		}
		else {
			Logger.log("PrilenexWriter", "Feature was null: " + markerSet.getName());
		}

		textLabelMarkerSet.setAttribute("OId", NodeModel.getMjId(markerSet.getId()));
		Node textLabelMarkers = textLabelMarkerSet.getElementsByTagName("ap:TextLabelMarkers").item(0);
		switch (markerSet.getMarkerType()) {
		case TASK_TEXT_LABEL:
			for (MarkerModel marker : markerSet.getMarkers()) {
				if (marker.getMarkerDirty().isMarkerDirty()) {
					// Dirty markers in a TASK_TEXT_LABEL set must be TaskTextMarkerModel
					// instances; any other kind throws IllegalArgumentException and aborts the
					// whole serialization.
					if (!(marker instanceof TaskTextMarkerModel)) {
						throw new IllegalArgumentException("Not a text marker");
					}
					Node task = serializeTaskTextMarker(doc, (TaskTextMarkerModel) marker, context);
					if (task != null) {
						textLabelMarkers.appendChild(task);
						mergeMap.add(task);
					}
				}
			}
			break;
			
		default:
			break;
		}
		
		// A null result tells serializeMarkerSets to skip this set.
		if (textLabelMarkers.getChildNodes().getLength() == 0)
		  textLabelMarkerSet = null;
		
		return textLabelMarkerSet;
	}
	
	/**
	 * Builds one ap:TextLabelMarker from an asset template, filling in the project id, OId and
	 * name.
	 */
	private Node serializeTaskTextMarker(Document doc, TaskTextMarkerModel markerModel, Context context) {
		Element textLabelMarker = getXmlTemplate(doc, "mj4a/xml/task_textlabel_marker.xml", context);
		
		// Set the customs, in the template's prefix, which apply below renames
		final Element projectId = (Element)textLabelMarker
				.getElementsByTagName("cor:Custom").item(0);
		projectId.setAttribute("cst2:ProjectId", markerModel.getProjectId());
		
		// Add the custom node
		if (markerModel.getFeature() != null) {
			final FeatureModel feature = markerModel.getFeature();
			CustomAttributeIndex customProjectId = getCustomAttributeIndex
					("http://www.prilenex.com/MindManager/BusinessTypeCohumanProject/2012"
					, feature);
			
			final Element templateCustom = (Element)textLabelMarker
					.getElementsByTagName("cor:Custom").item(0);
			if (customProjectId != null) customProjectId.apply(templateCustom, "cst2");
				
		}
		
		// Populate the node values
		
		textLabelMarker.setAttribute("OId", NodeModel.getMjId(markerModel.getId()));
		
		// Set the name
		final Element taskName = (Element)textLabelMarker
				.getElementsByTagName("ap:Name").item(0);
		taskName.setAttribute("Name", markerModel.getName());
		
		return textLabelMarker;
	}
	
	/**
	 * Reads an XML asset, parses it and imports its first element into doc so it can be appended
	 * there. Parse errors are logged and give null.
	 */
	private Element getXmlTemplate(Document doc, String path, Context context) {
		String s = App.readAsset(context, path).toString();
		try {
			Node base = XMLUtil.createDOM(s);
			base = XMLUtil.getFirstElement(doc.importNode(base, true));
			return (Element) base;
		} catch (ParserConfigurationException e) {
			Logger.log("Prilenex Writer", "Get XML template failed", e);
			e.printStackTrace();
		} catch (SAXException e) {
			Logger.log("Prilenex Writer", "Get XML template failed", e);
			e.printStackTrace();
		} catch (IOException e) {
			Logger.log("Prilenex Writer", "Get XML template failed", e);
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * For a task with an assignee, appends two cor:Custom elements: one holding the assignee id
	 * under an attribute named after the assignee, and one holding the task id. Both are added to
	 * the merge set.
	 */
	private void serializeDynamicTaskCustomNodes(Document doc, Element xNode, 
			TaskModel task, NodeModel node, Set<Node> mergeMaps) {
		if (task.getAssigneeName() != null) {
			// The assignee name becomes the attribute's local name, so it is turned into a valid
			// XML NCName, with '_' as the replacement character.
			String ncName = XmlUtilities.StringToNCName(task.getAssigneeName(), '_', true);
			//<cor:Custom xmlns:cst0="http://www.prilenex.com/MindManager/ExternalResource/Cohuman/2012" Index="0" cst0:{assignee NCName}="{assignee id}" Uri="http://www.prilenex.com/MindManager/ExternalResource/Cohuman/2012" Dirty="0000000000000000"/>
			String cst0Value = String.format(
				"<cor:Custom Index=\"0\" Uri=\"http://www.prilenex.com/MindManager/ExternalResource/Cohuman/2012\" cst0:%s=\"%s\" xmlns:cst0=\"http://www.prilenex.com/MindManager/ExternalResource/Cohuman/2012\"/>"
				, ncName, task.getAssigneeId()
			);

			//<cor:Custom xmlns:cst1="http://www.prilenex.com/MindManager/BusinessTypeCohumanTask/2012" Index="1" cst1:TaskId="{task id}" Uri="http://www.prilenex.com/MindManager/BusinessTypeCohumanTask/2012" Dirty="0000000000000000"/>
			String cst1Value = String.format(
				"<cor:Custom Index=\"1\" Uri=\"http://www.prilenex.com/MindManager/BusinessTypeCohumanTask/2012\" cst1:TaskId=\"%s\" xmlns:cst1=\"http://www.prilenex.com/MindManager/BusinessTypeCohumanTask/2012\"/>"
				, task.getId()
			);
			
			CustomAttributeIndex ciName = null, ciTask = null;
			if (node.getFeature() != null) {
				final FeatureModel feature = node.getFeature();
				ciName = getCustomAttributeIndex
					("http://www.prilenex.com/MindManager/ExternalResource/Cohuman/2012", feature);
				
				ciTask = getCustomAttributeIndex
					("http://www.prilenex.com/MindManager/BusinessTypeCohumanTask/2012", feature);
			}
			// When the node's features already hold Customs with these namespaces, their Index and
			// prefix are reused instead of the defaults of 0 with cst0 and 1 with cst1.
			if (ciName != null) {
				cst0Value = String.format(
					"<cor:Custom Index=\"%s\" Uri=\"http://www.prilenex.com/MindManager/ExternalResource/Cohuman/2012\" %s:%s=\"%s\" xmlns:%s=\"http://www.prilenex.com/MindManager/ExternalResource/Cohuman/2012\"/>"
					, ciName.getIndex(), ciName.getNsLabel(), ncName, task.getAssigneeId(), ciName.getNsLabel());
			}
			if (ciTask != null) {
				cst1Value = String.format(
					"<cor:Custom Index=\"%s\" Uri=\"http://www.prilenex.com/MindManager/BusinessTypeCohumanTask/2012\" %s:TaskId=\"%s\" xmlns:%s=\"http://www.prilenex.com/MindManager/BusinessTypeCohumanTask/2012\"/>"
					, ciTask.getIndex(), ciTask.getNsLabel(), task.getId(), ciTask.getNsLabel()
				);
			}
			
			// If either fragment fails to parse, the error is printed and neither element is
			// appended.
			try {
				Node cst0 = XMLUtil.createDOM(cst0Value);
				Node cst1 = XMLUtil.createDOM(cst1Value);
				cst0 = doc.importNode(cst0, true);
				cst1 = doc.importNode(cst1, true);
				
				xNode.appendChild(cst0);
				xNode.appendChild(cst1);
				
				mergeMaps.add(cst0);
				mergeMaps.add(cst1);
				
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}
	}

	/**
	 * Appends the fixed task business-data group shown above and marks it for merging; on a parse
	 * error nothing is appended.
	 */
	private void serializeDynamicTaskBusinessData(Document doc, Element xNode,
			TaskModel task, Set<Node> mergeMap) {
		/*
		<ap:BusinessDataGroup>
			<ap:BusinessData BusinessDataType="urn:prilenex:CustomProperties" Uri="http://www.prilenex.com/MindManager/BusinessTypeCohumanTask/2012" Resizable="true" AutoFit="true" /> 
			<ap:CustomPropertiesBusinessData CustomPropertyNameWidth="25." ShortForm="true">
				<ap:CustomPropertyGroup />
			</ap:CustomPropertiesBusinessData>
		</ap:BusinessDataGroup>
		 */
		String dataValue = "<ap:BusinessDataGroup><ap:BusinessData BusinessDataType=\"urn:prilenex:CustomProperties\" Uri=\"http://www.prilenex.com/MindManager/BusinessTypeCohumanTask/2012\" Resizable=\"true\" AutoFit=\"true\"/><ap:CustomPropertiesBusinessData CustomPropertyNameWidth=\"25.\" ShortForm=\"true\"><ap:CustomPropertyGroup/></ap:CustomPropertiesBusinessData></ap:BusinessDataGroup>";
		try {
			Node businessData = XMLUtil.createDOM(dataValue);
			businessData = doc.importNode(businessData, true);
			xNode.appendChild(businessData);
			
			mergeMap.add(businessData);

		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * Priorities 0 and 1 both give urn:prilenex:Prio1; any other value is appended as is, so 3
	 * gives urn:prilenex:Prio3.
	 */
	private String priority2String (int priority) {
		return (priority == 0 ? "urn:prilenex:Prio1" : ("urn:prilenex:Prio" + priority));
	}
	
	/**
	 * Formats a date as local date and time without a zone, such as 2020-01-31T09:05:00, using the
	 * default time zone.
	 */
	private String date2String(Date date) {
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		return dateFormat.format(date);
	}

	/**
	 * Builds ap:IconsGroup from the node's style icons and writes only the icons that are keys of
	 * App.markerMap, as stock icons. A null icon list gives null, while an empty list gives a
	 * group with an empty ap:Icons.
	 */
	private Node serializeIcons(Document doc, NodeModel node) {
		Node iconsGroup = null;
		NodeStyle style = node.style;

		if (style.icons != null) {
			iconsGroup = doc.createElement("ap:IconsGroup");
			Node xIcons = doc.createElement("ap:Icons");
			iconsGroup.appendChild(xIcons);
			
			if(style.icons.size()>0) {					

				for(String icon : style.icons) {	
	
					// Check if its MJdefault icon, if so then use it.
					if (App.markerMap.containsKey(icon)) {
						Element xIcon = doc.createElement("ap:Icon");
						String xsiType = "ap:StockIcon";
						if(icon!= null) {
							xIcon.setAttribute("xsi:type", xsiType );
							xIcon.setAttribute("IconType", icon );
							xIcons.appendChild(xIcon);
						}

					}
				}
			}
		}
		return iconsGroup;
	}

	/**
	 * Builds ap:AttachmentGroup, with Index values 0, 1, 2 and so on in the set's iteration order.
	 * Data for attachments that are not yet in the archive is copied into the working directory
	 * under a new key.
	 */
	private Node serializeAttachments(Document doc, NodeModel node, 
			MapModel mapModel, Context ctx) {
		Node xAttachmentGroup = null;
		Set<AttachmentModel> attachments = node.getAttachments();

		if (attachments.size() > 0) {
			xAttachmentGroup = doc.createElement("ap:AttachmentGroup");

			if(attachments.size()>0) {
				int index=0;
				for (AttachmentModel attachment : attachments) {
					Element xAttachment = doc.createElement("ap:AttachmentData");
					xAttachment.setAttribute("Index", ""+index);
					String idValue = Base64Helper.UuidToString(UUID.fromString(attachment.getId()));
					xAttachment.setAttribute("AttachmentId", ""+idValue);
					xAttachment.setAttribute("Type", attachment.getType());
					xAttachment.setAttribute("FileName", attachment.getFilename());
					xAttachment.setAttribute("FileSize", ""+attachment.getSize());
					xAttachment.setAttribute("FileCreated", ""+date2String(attachment.getCreated()));
					xAttachment.setAttribute("FileModified", ""+date2String(attachment.getModified()));
					xAttachment.setAttribute("Dirty", "0000000000000001");
					Element uri = doc.createElement("cor:Uri");
					uri.setAttribute("xsi:nil", "false");
					String nativeUri=attachment.getNativeUri(ResourceModel.FileType.PRILENEX_XML);
					// New attachments get an archive URI in the same bin/<UUID>.bin form as
					// images, stored on the model so later saves reuse it.
					if(nativeUri==null){
						UUID fileName = UUID.randomUUID();
						nativeUri = fileName.toString();
						nativeUri = String.format(IMAGE_PATH, nativeUri.toUpperCase());
						attachment.setNativeUri(ResourceModel.FileType.PRILENEX_XML, nativeUri);
					}
	
					String zipPath = mmarchPathToZipPath(nativeUri);
					String key = mapModel.resource.reverseTocLookup(zipPath);
					if(key ==null){
						InputStream input = null;
						OutputStream output = null;
						try {
							try {
								input = ctx.getContentResolver().openInputStream(attachment.getDataUri());
								key = mapModel.resource.addZipDocument(zipPath);
								File out = new File(mapModel.resource.getWorkingDir() + key);
								output  = new FileOutputStream(out);
								IOUtils.copy(input, output);
								output.flush();
							} catch(Exception e) {
								e.printStackTrace();
							}
						}finally {
							IOUtils.closeQuietly(input);
							IOUtils.closeQuietly(output);							
						}
						
					}
					Node uriData = doc.createTextNode(nativeUri);
					uri.appendChild(uriData);
					xAttachment.appendChild(uri);			
					xAttachmentGroup.appendChild(xAttachment);
					index++;
				}
			}
		}


		return xAttachmentGroup;
	}

	/**
	 * Writes a colour only when the fill colour is dirty and not the default. Shape 3, the line
	 * shape, takes it as LineColor, and every other shape as FillColor.
	 */
	private Node serializeColour(Document doc, NodeModel node) {
		Element cNode = null;
		if (node.getDirty().isShapeColorFillDirty() && node.style.colour != NodeStyle.DEFAULT_COLOR) { // no explicit color chosen by user
			cNode = doc.createElement("ap:Color");
			if (node.style.graphic == 3) { // line
				cNode.setAttribute("LineColor", hexColour(node.style.colour));
			} else {
				cNode.setAttribute("FillColor", hexColour(node.style.colour));
			}
		}
		return cNode;
	}

	/**
	 * Returns ap:Collapsed with value true when the parent dock is collapsed, and null otherwise.
	 */
	private Node serializeCollapsed(Document doc, NodeModel node) {
		Element element = null;
		if (node.pDock.collapsed) {
			element = doc.createElement("ap:Collapsed");
			element.setAttribute("Collapsed", "true");
		}
		return element;
	}

	/**
	 * A dirty offset writes a fixed CX: 40.00 for a dock direction of 0 or more and -40.00000 for
	 * a negative one. With no dock, the element has no CX.
	 */
	private Node serializeOffset(Document doc, NodeModel node) {
		Element oNode = null;
		if(node.getDirty().isOffsetDirty()) {
		
			oNode = doc.createElement("ap:Offset");
			if(node.dock!=null) {
				if(node.dock.direction>=0) {
					oNode.setAttribute("CX", "40.00");
				} else {
					oNode.setAttribute("CX", "-40.00000");
				}
			}
		}
		return oNode;
	}

	/**
	 * Builds the single font range covering the whole topic text.
	 */
	private Node serializeFontStyle(Document doc, NodeModel node) {
		Element frNode = doc.createElement("ap:FontRange");
		
		// The offset is always 2, so a style size of 14 becomes 12, the size that is left out; a
		// style size of 16 writes Size 14.
		int textSizeDiff = Math.max(2,0);
		int textSize = node.style.textSize - textSizeDiff;
		
		if(textSize != 12) {
			frNode.setAttribute("Size", ""+textSize);
		}
		if(!(node.style.textColour == NodeStyle.DEFAULT_TEXT_COLOR)) {
			frNode.setAttribute("Color", hexColour(node.style.textColour));
		}
		frNode.setAttribute("From", "0");
		// To is the index of the last character, so "Hello" gives To 4; empty text gives 0.
		if(node.getText().length()>0) {
			frNode.setAttribute("To", ""+(node.getText().length()-1));
		}else{
			frNode.setAttribute("To", "0");
		}
		if (node.style.textBold) {
			frNode.setAttribute("Bold", "true");
		}
		if (node.style.textItalic) {
			frNode.setAttribute("Italic", "true");
		}
		if (node.style.textStrike) {
			frNode.setAttribute("Strikethrough", "true");
		}
	
		return frNode;
	}

	/**
	 * For a dirty shape, graphic values 0 to 3 map to rounded rectangle, rectangle, oval and line.
	 * Any other value gives null, even when the shape is dirty.
	 */
	private Node serializeGraphic(Document doc, NodeModel node) {
		Element gNode = null;
		
		if(node.getDirty().isShapeDirty()) {
			gNode = doc.createElement("ap:SubTopicShape");
			switch (node.style.graphic) {
			case 0:
				gNode.setAttribute("SubTopicShape", "urn:prilenex:RoundedRectangle");
				break;
			case 1:
				gNode.setAttribute("SubTopicShape", "urn:prilenex:Rectangle");
				break;
			case 2:
				gNode.setAttribute("SubTopicShape", "urn:prilenex:Oval");
				break;
			case 3:
				gNode.setAttribute("SubTopicShape", "urn:prilenex:Line");
				break;
			default:
				gNode = null;
			}
		}
		return gNode;
	}

	/**
	 * Records the Uri, Index and namespace prefix of a cor:Custom found in a stored feature.
	 * Template or generated Custom elements are renamed to it so they carry the same prefix and
	 * Index.
	 */
	private class CustomAttributeIndex {
		
		private final String uri;
		private final int index;
		private final String nsLabel;
		
		public CustomAttributeIndex(String uri, int index, String nsLabel) {
			if (uri == null || nsLabel == null) throw new NullPointerException();
			this.uri = uri;
			this.index = index;
			this.nsLabel = nsLabel;
		}
		
		/**
		 * Unless the given prefix already equals this object's namespace label, rewrites the
		 * prefixed and xmlns attributes of the node and sets its Index to this object's index.
		 * 
		 * @param node
		 * @param search
		 */
		public void apply(final Element node, final String search) {
			// For example, with search cst2 and label cst5, cst2:ProjectId="p" becomes
			// cst5:ProjectId="p" and xmlns:cst2 becomes xmlns:cst5 with the same value. An equal
			// label needs no rename.
			if (search.equals(getNsLabel())) return;
			
			// Removals are deferred so the live attribute map keeps its indices during the loop.
			// The attributes added during the loop carry the new prefix, so the checks below do
			// not rename them again.
			final Set<Node> removeSet = new HashSet<Node>();
			for (int i = 0; i < node.getAttributes().getLength(); i++) {
				Node attr = node.getAttributes().item(i);
				if (attr.getNodeName().startsWith(search + ":")) {
					// the attribute starts with the searched for string
					Logger.logVerbose("PrilenexWriter", "Replacing prefix : " + search + " with " + attr.getNodeName());
					String[] bits = attr.getNodeName().split(":");
					node.setAttribute(getNsLabel() + ":" + bits[1], attr.getNodeValue());
					removeSet.add(attr);
				}
				// Every xmlns declaration other than the target prefix is moved to the target
				// prefix, not only the one for search.
				if (attr.getNodeName().startsWith("xmlns:") && !attr.getNodeName().equals("xmlns:" + getNsLabel())) {
					Logger.logVerbose("PrilenexWriter", "Replacing xmlns : " + search + " with " + attr.getNodeName());
					// namespace prefix - this will be overwritten by the feature map so delete.
					node.setAttribute("xmlns:" + getNsLabel(), attr.getNodeValue());
					removeSet.add(attr);
				}
			}
			for (Node removeMe : removeSet) {
				node.removeAttribute(removeMe.getNodeName());
			}
			node.setAttribute("Index", new Integer(getIndex()).toString());			
		}
		
		public String getUri() {
			return uri;
		}
		public int getIndex() {
			return index;
		}
		public String getNsLabel() {
			return nsLabel;
		}
		@Override
		public String toString() {
			return String.format("Uri:%s,  Index:%s, Label:%s", getUri(), getIndex(), getNsLabel());
		}
	}
	
	/**
	 * Associates a marker with the feature it represents.
	 *
	 */
	private static class TextLabelMarker {
		private final Node node;
		private final Action action;
		private final FeatureModel feature;
		public TextLabelMarker(Node node, Action action, FeatureModel feature) {
			this.node = node;
			this.action = action;
			this.feature = feature;
		}
		public enum Action {
			CREATE, UPDATE, DELETE
		}
	}
	
	/**
	 * Builds ap:NotesGroup from the rich notes when they are dirty and not empty: the spanned text
	 * is converted to HTML and wrapped in an XHTML html element.
	 */
	private Element serializePlainTextNotes(Document doc, NodeModel node) {
		Element nNode = null;
	    if (node.getDirty().isNotesDirty() && node.richContent != null && node.richContent.length() != 0) {
	    	nNode = doc.createElement("ap:NotesGroup");
			Element xhNode = doc.createElement("ap:NotesXhtmlData");
			
			Spannable richText = new SpannableString(node.richContent);
			final String out = String.format("<html xmlns=\"http://www.w3.org/1999/xhtml\">%s</html>", Html.toHtml(richText))
					.replaceAll("<br>", "<br/>")		// line breaks must be self-closed to be valid XML
					.replaceAll("dir=ltr", "dir=\"ltr\"");	// the dir attribute value must be quoted to be valid XML
			
			Node notes = null;
			try {
				notes = XMLUtil.createDOM(out);
			} catch (ParserConfigurationException e1) {
				e1.printStackTrace();
			} catch (SAXException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			// If the HTML fails to parse, a NotesGroup with an empty ap:NotesXhtmlData is still
			// returned.
			if(notes != null) {
				notes = doc.importNode(notes, true);
				xhNode.appendChild(notes);
			}
			nNode.appendChild(xhNode);
			
		}
		
		return nNode;
	}

	/**
	 * Builds ap:Relationships from the stored links. Valid links are serialized afresh, invalid
	 * zombie links are written back from their stored feature, and other invalid links are
	 * dropped.
	 */
	private Element serializeLinks(Document doc, LinkStorageModel links, MapModel map){
		Element xNode = doc.createElement("ap:Relationships");
		for (Iterator<LinkModel> it = links.getLinks().values().iterator(); it.hasNext();) {
			final LinkModel link =it.next();
			//only want to serialise valid links
			if (link.isValid()) {
				xNode.appendChild(serializeLink(doc,link));
			}
			else {
				// link is not valid. 
				if (link.isZombie()) {
					// A zombie link is kept only if each endpoint that is now null was already
					// flagged as a zombie; an endpoint that went missing since it was flagged
					// drops the link.
					boolean becameZombie = false;
					if (!link.isDestZombie()) {
						// the destination has not been flagged as a zombie
						if (link.getDestinationNode() == null){
							// but, it is zombified now.
							becameZombie = true;
						}
					}
					if (!link.isSourceZombie()) {
						// the source has not been flagged as a zombie
						if (link.getSourceNode() == null){
							// but, it is zombified now.
							becameZombie = true;
						}
					}

					if (!becameZombie) {
						final Element linkXml =(Element) link.getFeature().toElement(doc);
						xNode.appendChild(linkXml);
					}
				}
			}
		}

		return xNode;
	}
	
	/**
	 * Builds one ap:Relationship. Connection group 0 refers to the source and group 1 to the
	 * destination; the positions are divided by MJ_SCALE_FACTOR and CX is negated when that end is
	 * inverted.
	 */
	private Element serializeLink(Document doc, LinkModel link) {

		int direction = 1;
		Element xNode = doc.createElement("ap:Relationship");

		Element rNode = doc.createElement("ap:AutoRoute");
		rNode.setAttribute("AutoRouting", "false");

		for(int i=0 ; i<2; i++) {
			Element cgNode = doc.createElement("ap:ConnectionGroup");
			cgNode.setAttribute("Index", ""+i);
			Element cNode = doc.createElement("ap:Connection");
			Element csNode = doc.createElement("ap:ConnectionStyle");
			Element oNode = doc.createElement("ap:ObjectReference");

			if(i==0) {
				direction = (link.invertSource() == true)? -1: 1;
				oNode.setAttribute("OIdRef", link.getSourceNode().getMJID());
				cNode.setAttribute("CX", ""+link.sourcePoint.x/StagingLink.MJ_SCALE_FACTOR*direction);
				cNode.setAttribute("CY", ""+link.sourcePoint.y/StagingLink.MJ_SCALE_FACTOR);	
				csNode.setAttribute("ConnectionShape", arrowShape(link.startArrow));						
			}
			else {
				direction = (link.invertDestination() == true)? -1: 1;
				
				oNode.setAttribute("OIdRef", link.getDestinationNode().getMJID());
				cNode.setAttribute("CX", ""+link.destPoint.x/StagingLink.MJ_SCALE_FACTOR*direction);
				cNode.setAttribute("CY", ""+link.destPoint.y/StagingLink.MJ_SCALE_FACTOR);
				csNode.setAttribute("ConnectionShape", arrowShape(link.endArrow));
			}
			cNode.appendChild(oNode);
			cgNode.appendChild(cNode);
			cgNode.appendChild(csNode);
			xNode.appendChild(cgNode);
		}

		if (link.colour != null) {
			Element colNode = doc.createElement("ap:Color");
			colNode.setAttribute("LineColor", hexColour(link.colour));
			xNode.appendChild(colNode);
		}

		Element lNode = doc.createElement("ap:LineStyle");
		lNode.setAttribute("LineDashStyle", "urn:prilenex:Solid");
		xNode.appendChild(lNode);
		
		xNode.appendChild(rNode);
		
		// A null merge set is passed, so only the mapping rules and order lists guide the merge of
		// the link's stored features.
		FeatureSetModel.assimilate(xNode, link.getFeature(), RELATION_MAPPING_RULES, null, WEIGHTINGS);
		
		return xNode;
	}

	/**
	 * Matches case-insensitively: "default" gives an open arrow, "none" gives no arrow, and any
	 * other value gives null.
	 */
	private String arrowShape(String shape) {
		String s = shape.toLowerCase();
		if(s.equals("default")) {
			return "urn:prilenex:OpenArrow";
		}
		else if (s.equals("none")) {
			return "urn:prilenex:NoArrow";
		}
		else {
			return null;
		}
	}	

	/**
	 * Adds the ap, cor, pri and xsi namespace declarations to the header, and cst0 to the Custom,
	 * when any of them is absent.
	 */
	private void fixNamespaces(Node header, Node custom, Document doc) {
		// Add the standard namespaces to the header if they are missing
		NamedNodeMap attrs = ((Element)(header)).getAttributes();
		if (attrs.getNamedItem("xmlns:ap") == null) {
			Node attr = doc.createAttribute("xmlns:ap");
			attr.setNodeValue("http://schemas.prilenex.com/MindManager/Application/2003");
			attrs.setNamedItem(attr);
		}
		if (attrs.getNamedItem("xmlns:cor") == null) {
			Node attr = doc.createAttribute("xmlns:cor");
			attr.setNodeValue("http://schemas.prilenex.com/MindManager/Core/2003");
			attrs.setNamedItem(attr);
		}
		if (attrs.getNamedItem("xmlns:pri") == null) {
			Node attr = doc.createAttribute("xmlns:pri");
			attr.setNodeValue("http://schemas.prilenex.com/MindManager/Primitive/2003");
			attrs.setNamedItem(attr);
		}
		if (attrs.getNamedItem("xmlns:xsi") == null) {
			Node attr = doc.createAttribute("xmlns:xsi");
			attr.setNodeValue("http://www.w3.org/2001/XMLSchema-instance");
			attrs.setNamedItem(attr);
		}
		
		attrs = ((Element)custom).getAttributes();
		
		if (attrs.getNamedItem("xmlns:cst0") == null) {
			Node attr = doc.createAttribute("xmlns:cst0");
			attr.setNodeValue("http://schemas.prilenex.com/MindManager/UpdateCompatibility/2004");
			attrs.setNamedItem(attr);
		}
	}

	/**
	 * Serialize a whole DOM tree. Header is created manually and then
	 * populated with the Nodes serialized from Models.
	 * @param xml 
	 * 
	 * @throws SAXException 
	 * @throws ParserConfigurationException 
	 * @throws IOException 
	 */
	public void serialize(MapModel map, OutputStream os, XmlSerializer xml, Context ctx) throws ParserConfigurationException, 
		SAXException, IOException, OutOfMemoryError {
		
		// Fixed map header: the root element, a compatibility Custom and an empty ap:OneTopic slot
		// that receives the root topic. The template OId is replaced below when the map has its
		// own.
		String h1 = "<ap:Map xmlns:ap=\"http://schemas.prilenex.com/MindManager/Application/2003\" xmlns:cor=\"http://schemas.prilenex.com/MindManager/Core/2003\" xmlns:pri=\"http://schemas.prilenex.com/MindManager/Primitive/2003\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" Dirty=\"0000000000000001\" OId=\"2Whbu+J/RwWa2hz1HuZBWw==\" Gen=\"0000000000000000\" xsi:schemaLocation=\"http://schemas.prilenex.com/MindManager/Application/2003 http://schemas.prilenex.com/Min\">";
		//Custom
		h1 += "<cor:Custom xmlns:cst0=\"http://schemas.prilenex.com/MindManager/UpdateCompatibility/2004\" Index=\"0\" Dirty=\"0000000000000000\" Uri=\"http://schemas.prilenex.com/MindManager/UpdateCompatibility/2004\" cst0:UpdatedCategories=\"true\" cst0:UpdatedVisibilityStyle=\"true\"/>";
		
		h1+= "<ap:OneTopic/>";
		
		h1+= "</ap:Map>";
		
		Document doc = XMLUtil.createDocument();
		Node header1 = XMLUtil.createDOM(h1);
		header1 = doc.importNode(header1, true);

		// use the map's own OId instead of the template's
		if (header1.getAttributes() != null && map.getOid() != null) {
			NamedNodeMap attributes = header1.getAttributes();
			if (attributes.getNamedItem("OId") != null) {
				Node oId = attributes.getNamedItem("OId");
				oId.setNodeValue(map.getOid());
			}
		}

		Node custom = ((Element)header1).getElementsByTagName("cor:Custom").item(0);

		fixNamespaces(header1, custom, doc);
		
		NodeList topicPoint = ((Element)header1).getElementsByTagName("ap:OneTopic");

		// The first floating node is the root topic, so floatingNodes must not be empty; writeMap
		// checks this, but packageMap does not.
		Element xMasterNode = serializeTopic(doc, map.floatingNodes.get(0), map, ctx);
		// The root's children are ordered by sortSubnodes and inserted after any leading
		// cor:Custom elements, the same way serializeSubTopic does it.
		if(map.floatingNodes.get(0).subNodes!=null) {
			Node first = xMasterNode.getFirstChild();
			
			NodeList subList = xMasterNode.getChildNodes();
			for(int i=0; i<subList.getLength(); i++){
				String name = subList.item(i).getNodeName().toLowerCase();
				if(name.equals("cor:custom")) {
					continue;
				} else {
					first = subList.item(i);
					break;
				}
			}
			
			List<NodeModel> subNodes = map.floatingNodes.get(0).subNodes;			
			subNodes = sortSubnodes(subNodes,map.floatingNodes.get(0).sDock);
			xMasterNode.insertBefore(serializeSubTopic(doc, subNodes, map, ctx), first);
		}						

		// Relationships are appended to ap:Map after ap:OneTopic.
		Element xLinks = serializeLinks(doc, map.linkStorage, map);
		topicPoint.item(0).appendChild(xMasterNode);
		((Element)header1).appendChild(xLinks);
		
		doc.appendChild(header1);
		
		// With a serializer given, only the header tree is written to it; markers, style and the
		// stream output are skipped.
		if(xml != null)
			XMLUtil.writeNode(header1, xml, null, null);
		else {
			// Add required node statically
			// Required <ap:MarkersSetGroup> (Map)
			Element docElement = (Element) header1;
			// ap:MarkersSetGroup is required. If the feature model lacks one, the asset template
			// is inserted in MAP_WEIGHTING order; if the feature model has one, an empty holder is
			// appended for the marker sets to be placed in.
			if (docElement.getElementsByTagName("ap:MarkersSetGroup").getLength() == 0) {
				if ((map.getFeature() == null) || (map.getFeature().getFeature("ap:MarkersSetGroup") == null)) {
					Node markerGroup = getXmlTemplate(doc, "mj4a/xml/markers.xml", ctx);
					if (markerGroup != null) {
						Node insertBefore = FeatureSetModel.getBefore(markerGroup, header1.getChildNodes(), MAP_WEIGHTING);
						if (insertBefore != null) {
							header1.insertBefore(markerGroup, insertBefore);
						}
						else {
							header1.appendChild(markerGroup);
						}
					}
				} else {
                    final Node holder = doc.createElement("ap:MarkersSetGroup");
                    docElement.appendChild(holder);
                }                
			}
			
			// Collects the new marker nodes that the root-level assimilate below receives.
			Set<Node> mergeMap = new HashSet<Node>();
			// fill with data from the marker sets feature
			if (!map.getMarkerSetModels().isEmpty()) {
				Logger.log("Writer", "Marker set model NOT null");
				final Node markerSetGroup = docElement.getElementsByTagName("ap:MarkersSetGroup").item(0);
				final Node s = serializeMarkerSets(doc, map.getMarkerSetModels(), ctx, mergeMap);
				if (s != null) { // This will be null if we have an empty group
					final Node insertBefore = FeatureSetModel.getBefore(s, markerSetGroup.getChildNodes(), MARKER_SET_GROUP_WEIGHTING);
					if (insertBefore != null) {
						markerSetGroup.insertBefore(s, insertBefore);
					} else {
						markerSetGroup.appendChild(s);
					}
				}
			} else {
				Logger.log("Writer", "Marker set model is null");
			}

			// Fill with data from the markerset features
			// If marker set features exist but not the markerset model then the markerset model data
			// will not be built here
			if(map.getFeature() != null) FeatureSetModel.assimilate((Element)header1, map.getFeature(), TEXT_MARKER_MAPPING_RULES, mergeMap, WEIGHTINGS);
			
			// Add required <ap:StyleGroup> (Map)
			if (docElement.getElementsByTagName("ap:StyleGroup").getLength() == 0) {
				// ap:StyleGroup is required; when neither the merge nor earlier steps provided
				// one, the asset template is inserted in MAP_WEIGHTING order.
				Node styleGroup = getXmlTemplate(doc, "mj4a/xml/style_group.xml", ctx);
				if (styleGroup != null) {
					Node insertBefore = FeatureSetModel.getBefore(styleGroup, header1.getChildNodes(), MAP_WEIGHTING);
					if (insertBefore != null) {
						header1.insertBefore(styleGroup, insertBefore);
					}
					else {
						header1.appendChild(styleGroup);
					}
				}
			}
			
			
			// A non-default background becomes a new ap:BackgroundFill, or when the style group
			// already has one, only its FillColor is updated.
			if (!map.style.isDefaultBackground()) {
				// Map from Mindmanager (Ambience -> Style -> Background)
				Node bgFill = serializeBackgroundFill(doc, map);
				NodeList parentList = ((Element) header1).getElementsByTagName("ap:StyleGroup");
				if (parentList.getLength() > 0) {
					Element parent = (Element) parentList.item(0);
					NodeList bgNodes = parent.getElementsByTagName("ap:BackgroundFill");
					if (bgNodes.getLength() == 0) {
					Node insertBefore = FeatureSetModel.getBefore(bgFill, parent.getChildNodes(), STYLE_GROUP_WEIGHTING);
					if (insertBefore != null) {
						parent.insertBefore(bgFill, insertBefore);
					}
					else {
						parent.appendChild(bgFill);
					}
					}
					else {
						//Map model
						//FillColor="urn:prilenex:Color:ff8c8c8c"
						//Style Group
						//<ap:BackgroundFill BackgroundType="urn:prilenex:BackgroundSolidFill" FillColor="urn:prilenex:Color:ff8c8c8c" />
						
						// Update the style group
						Element bgNode = (Element) bgNodes.item(0);
						// serializeBackgroundFill always sets FillColor, so this lookup finds the
						// attribute.
						String value = bgFill.getAttributes().getNamedItem("FillColor").getNodeValue();
						bgNode.setAttribute("FillColor", value);
					}
				}
			}
			// With XML transforms supported, the document goes through XMLUtil.transformDoc;
			// otherwise it is written with an XmlSerializer into a string.
			if(App.supportsXmlTransform()){
				XMLUtil.transformDoc(doc, os);
			}else{
				Writer out = new BufferedWriter(new OutputStreamWriter(os, "UTF8"), 8192);
				StringWriter writer = new StringWriter ();
				XmlSerializer serializer = Xml.newSerializer();
				serializer.setOutput(writer);
				XMLUtil.writeNode(header1, serializer, null, null);
				serializer.endDocument();
				// The fallback writes its own UTF-8 declaration ahead of the serialized text, then
				// only flushes, leaving os open for its caller.
				out.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n");
				out.write(writer.toString());
				out.flush();
			}
		}
		
	}
	
	private Element serializeBackgroundFill(Document doc, MapModel map) {
		Element bgNode = doc.createElement("ap:BackgroundFill");
		bgNode.setAttribute("FillColor", hexColour(map.style.bgColour));
				
		return bgNode;
	}

	/**
	 * Passes a null serializer so the full document, including markers and style, goes to fout.
	 */
	private void serializeToStream(MapModel map, FileOutputStream fout, Context ctx) throws ParserConfigurationException, SAXException, IOException, OutOfMemoryError {
		serialize(map, fout,null,ctx);
	}	

	/**
	 * Returns the colour as lower-case hex, for example 0xFF8C8C8C as ff8c8c8c. Any string shorter
	 * than 4 characters, such as "0" for zero, becomes opaque black, ff000000.
	 */
	private String hexColour(int colour) {
		String col = Integer.toHexString(colour);
		if(col.length()<4) {
			col = "ff000000";
		}
		return col;
	}
	
	/**
	 * Adds the names of unknown sub-features of existing to the order list for its element name,
	 * each right after the name of its preceding sibling, and at the front when it has no
	 * predecessor. For example, list [A,B,C] with children X,A,Y becomes [X,A,B,C] and then
	 * [X,A,Y,B,C]. The lists are changed in place.
	 */
	public static void appendWeightings(final HashMap<String, List<String>> weightings, FeatureModel existing) {
		if (existing != null && existing.getFeatures() != null && weightings.containsKey(existing.getName())) {
			final List<String> subWeightings = weightings.get(existing.getName());
			String last = null;
			for (FeatureModel subFeature : existing.getFeatures()) {
				if (!subWeightings.contains(subFeature.getName())) {
					if (last != null) {
						int index = subWeightings.indexOf(last) + 1;
						if (index >= subWeightings.size()) {
							subWeightings.add(subFeature.getName());
						}
						else {
							subWeightings.add(index, subFeature.getName());
						}
					} else {
						subWeightings.add(0, subFeature.getName());
					}
				}
				last = subFeature.getName();
			}
		}
	}
	
	/**
	 * Copies the array into an ArrayList, because the fixed-size list from Arrays.asList would
	 * reject the inserts made by appendWeightings.
	 */
	private static List<String> getWeightings(final String[] source) {
		return new ArrayList<String>(Arrays.asList(source));
	}
	
	/**
	 * Converts an mmarch path (eg mmarch://bin/OSDUY78SIDU) to it's equivalent
	 * zip archive path (eg bin/OSDUY78SIDU)
	 * @param mmarch
	 * @return the zip path, or null if the path is not an mmarch path
	 */
	public static String mmarchPathToZipPath(String mmarch) {
		return (mmarch.startsWith("mmarch://") ? mmarch.substring("mmarch://".length()) : null);
	}
	
	/**
	 * Splits children by dock identity: nodes whose dock is the given left dock are sorted bottom
	 * to top, and all others top to bottom. Returns a new list with the right-hand nodes first,
	 * then the left-hand ones.
	 */
	public static List<NodeModel> sortSubnodes(List<NodeModel> subs, DockModel leftDock) {
		List<NodeModel> left = new ArrayList<NodeModel>();
		List<NodeModel> right = new ArrayList<NodeModel>();
		for(NodeModel sNode : subs) {
			if(sNode.dock == leftDock) {
				left.add(sNode);
			} else {
				right.add(sNode);
			}
		}
		
		Collections.sort(left,new PrilenexLeftComparator());
		Collections.sort(right,new PrilenexRightComparator());
		right.addAll(left);
		
		return right;
	}

	/**
	 * Orders by descending bounds.top, so a node with top 50 comes before one with top 10.
	 */
	public static class PrilenexLeftComparator implements Comparator<NodeModel>{
		@Override
		public int compare(NodeModel lhs, NodeModel rhs) {
			return lhs.bounds.top == rhs.bounds.top ? 0 : 
					 lhs.bounds.top <  rhs.bounds.top ? 1 : -1;
		}
	}
	
	/**
	 * Orders by ascending bounds.top, so a node with top 10 comes before one with top 50.
	 */
	public static class PrilenexRightComparator implements Comparator<NodeModel>{
		@Override
		public int compare(NodeModel lhs, NodeModel rhs) {
			return lhs.bounds.top == rhs.bounds.top ? 0 : 
					 lhs.bounds.top <  rhs.bounds.top ? -1 : 1;
		}
	}

	/**
	 * Serializes a single topic into a throwaway document and returns its inner XML, or null on
	 * failure. The feature removals done by serializeTopic still change the node.
	 */
	public String getNodeXml (NodeModel node, MapModel mapModel, Context context) {
		try {
			Document doc = XMLUtil.createDocument();
			Element topic = serializeTopic(doc, node, mapModel,context);
			return XMLUtil.innerXml(topic);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Finds the first cor:Custom sub-feature whose first xmlns attribute, in the key set's
	 * iteration order, has the given namespace as its value. Returns its Index and prefix, or null
	 * when there is no match.
	 */
	private CustomAttributeIndex getCustomAttributeIndex(final String namespace,
			final FeatureModel feature) {
		FeatureModel customAttribute = null;
		String namespaceKey = null;
		for (FeatureModel subFeature : feature.getFeatures()) {
			if (subFeature.getName().equalsIgnoreCase("cor:Custom")) {
				// only the first xmlns attribute of each custom node is considered
				for (String attributeKey : subFeature.getValues().keySet()) {
					if (attributeKey.toLowerCase().startsWith("xmlns:")) {
						if (subFeature.getValues().get(attributeKey).equals(namespace)) {
							customAttribute = subFeature;
							namespaceKey = attributeKey;
						}
						break;
					}
				}
			}				
			if (customAttribute != null) break;
		}
		
		CustomAttributeIndex index;
		if (customAttribute != null && namespaceKey != null) {
			// The prefix is the text after the colon, so xmlns:cst3 gives cst3. The matched Custom
			// must carry a numeric Index, or the Integer parse throws NumberFormatException.
			final String namespaceLabel = namespaceKey.split(":")[1];
			final int index1 = new Integer(customAttribute.getValues().get("Index"));
			index = new CustomAttributeIndex(namespace, index1, namespaceLabel);
		} else {
			index = null;
		}
		return index;
	}
	
			
}
