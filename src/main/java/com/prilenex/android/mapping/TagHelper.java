/*
 * Keeps per-map tag lists on ResourceModel objects and stores them in an XML file at path.
 * readTags applies each stored entry with setTag, then gives the untagged label to any map still
 * without tags. saveTags writes one map element per model but leaves out models whose only tag is
 * that label, so a save followed by a read restores it through setUntagged. extractTags builds the
 * sorted, duplicate-free tag set, placing the untagged label last. The remaining methods filter,
 * rename or delete tags in place, or style the tag buttons.
 */
package com.prilenex.android.mapping;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.util.Xml;
import android.widget.Button;

import com.prilenex.android.mapping.models.ResourceModel;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.evvonor.R;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xmlpull.v1.XmlSerializer;

public class TagHelper {
	
	/**
	 * This is a relative file name shared by readTags and saveTags; updatePath sets it to the same
	 * value again.
	 */
	private static String path = "tags.xml";
	
	public static void updatePath(){
		path = "tags.xml";
	}
	
	public static Button createButton(Context ctx,String text){
		
		final Button button = new Button(ctx);
		button.setText(text);
		button.setTextColor(Color.WHITE);
		
		// The zero alpha byte makes the background transparent under the white text; setActive and
		// setDefault switch it later.
		button.setBackgroundColor(0x00FFFFFF);
		return button;
	}
	
	public static SortedSet<String> extractTags(List<ResourceModel> rModels, boolean showUntaggedPseduoTag, final Context context){

		if(rModels == null){
			return null;
		}
		
		final String untaggedString = context.getString(R.string.title_tags_untagged);

		
		// The comparator both orders the set and decides duplicates, so each tag appears once.
		TreeSet<String> tags = new TreeSet<String>(TagHelper.getComparator(untaggedString));
		
		for(ResourceModel rModel : rModels){
			
			for(String tag : rModel.tags){
			
				// A tag is kept only if it is non-blank and its map's file exists on disk. The
				// untagged label is also dropped unless showUntaggedPseduoTag is set.
				if(tag != null && tag.trim().length() != 0 && rModel.getFile().exists() && (showUntaggedPseduoTag || !tag.equals(untaggedString)))
					tags.add(tag);
			}
			
		}
		
		// A set holding only the untagged label is emptied, so callers get no lone pseudo-tag.
		if(tags.size() == 1 && tags.contains(untaggedString))
			tags.clear();
		
		return tags;
	}
	
	/**
	 * Sorts the untagged label after every other string and orders the rest by the case-sensitive
	 * String.compareTo. For example, "home", "Work" and untagged sort as Work, home, untagged.
	 */
	private static Comparator<String> getComparator(final String untagged){

	    return new Comparator<String>(){

	        @Override
	        public int compare(String object1, String object2) {
	            
	            if(object1.equals(object2) && object1.equals(untagged)){
	                return 0;
	            }
	            
	            if(object1.equals(untagged)){
	                return 1;
	            }
	            
	            if(object2.equals(untagged)){
	                return -1;
	            }
	            
	            return object1.compareTo(object2);
	        }};
	}
	
	public static List<ResourceModel> filterMaps(List<ResourceModel> rModels, String tag){
		ArrayList<ResourceModel> filtered = new ArrayList<ResourceModel>();
		
		for(ResourceModel rModel : rModels){
			// The match is exact; the order of the input is kept, and the input list is not
			// changed.
			if(rModel.tags.contains(tag)){
				filtered.add(rModel);
			}
		}
		
		return filtered;
	}
	
	public static void setDefault(Button mLastButton) {

		
		mLastButton.setBackgroundDrawable(null);

	}

	public static void setActive(Button mLastButton) {


		mLastButton.setBackgroundResource(R.drawable.gradient_orange_button);
		
	}
	
	/** 
	 * @param rModels a List of ResourceModels to be curated
	 * @param tag to be deleted from maps
	 */
	
	public static void deleteTag(List<ResourceModel> rModels, String tag) {
		
		for(ResourceModel rModel : rModels){
			if(rModel.tags.contains(tag)){
				// List.remove removes only the first matching entry in each map's list.
				rModel.tags.remove(tag);
			}
		}
		
	}
	
	/**
	 * @param masterMaps
	 * @param oldName tag to be found in masterMaps to be renamed
	 * @param newName new name that the tag should be substituted for in masterMaps
	 */
	
	public static void renameTag(List<ResourceModel> masterMaps, String oldName, String newName){
		for(ResourceModel rModel : masterMaps){
			if(rModel.tags.contains(oldName)){
				rModel.tags.remove(oldName);
				// The new name is appended to the end of the list; it does not take the old name's
				// position.
				rModel.tags.add(newName);
			}
		}
		
	}
	
	/**
	 * To ingest serialised tags from a file
	 * @param rModels the ResourceModels that the read tags will be associated with. Existing tags will be cleared
	 * @param untagged the tag to apply to maps that have no tags.
	 */

	public static void readTags(List<ResourceModel> rModels, String untagged) {
		

		File file = new File(path);

		Document doc = null;
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory
				.newInstance();
		FileInputStream fiStream = null;

		// Without a tags file nothing changes, and setUntagged is not run either.
		if (file.exists()) {
			try {
				fiStream = new FileInputStream(file);

				DocumentBuilder docBuilder = docBuilderFactory
						.newDocumentBuilder();

				doc = docBuilder.parse(fiStream);

				Node root = doc.getDocumentElement();
				
				Node node = root.getFirstChild();
				
				while (node != null) {
					// Text nodes have no attributes, so only elements that carry both PATH and
					// TAGS are applied.
					NamedNodeMap attr = node.getAttributes();
					if (attr != null) {
						Node aPath = attr.getNamedItem("PATH");
						Node aTags = attr.getNamedItem("TAGS");

						if (aPath != null && aTags != null) {
							// This local path is the map's file path taken from the XML; inside
							// this block it hides the static field.
							String path = aPath.getNodeValue();
							String tags = aTags.getNodeValue();

							if (!path.contains(File.separator)) {
							}
							setTag(rModels,path, tags);
						}
					}
					try{
						node = node.getNextSibling();
					}catch(IndexOutOfBoundsException e){
						node = null; 
					}
				}
				
				// This runs after every entry has been applied, so only maps still without tags
				// receive the label. An exception earlier in the try skips it.
				setUntagged(rModels,untagged);

			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				if (fiStream != null) {
					try {
						fiStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	
	public static String encodeTags(List<String> tags	){
		
		return tags == null ? null : App.uriJoin(tags, ",");
	}
	
	public static void saveTags(List<ResourceModel> rModels, String untagged){

		// Nothing is written unless some model has a file, so an empty list never replaces an
		// existing tags file.
		if (hasMaps(rModels)) {

			File file = new File(path);

			XmlSerializer serializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();
			try {
			serializer.setOutput(writer);
			
				serializer.startTag("", "tags");
				serializer.text("\n");
				for(ResourceModel rModel : rModels){
					try{
						// Maps tagged only with the untagged label are skipped. If one map fails,
						// the error is printed and the loop moves on.
						if(rModel.getFile()!= null && rModel.tags != null && !(rModel.tags.size() == 1 && untagged.equals(rModel.tags.get(0)))){
						serializer.startTag("", "map");
						serializer.attribute("", "PATH", rModel.getFile().getPath());
						
						serializer.attribute("", "TAGS", App.uriJoin(rModel.tags, ","));
						
						serializer.endTag("", "map");
						serializer.text("\n");
						}
						
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			serializer.endTag("", "tags");
			serializer.endDocument();
			
			
				// The file is opened only after the whole document sits in the StringWriter, so an
				// IOException above leaves the old file as it was.
				Writer out = new BufferedWriter(new OutputStreamWriter(
						new FileOutputStream(file), "UTF8"), 8192);
	
				out.write(writer.toString());
				out.flush();
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			} 
		}
	}
	
	/**
	 * Replaces the tags of the first ResourceModel whose file path matches fileName
	 * with the tags decoded from the comma separated tag string.
	 * @param rModels a list of ResourceModels to search
	 * @param fileName the path of the file whose RM will be tagged with tag.
	 * @param tag the comma separated, URI encoded tags to be applied to the RM
	 */
	private static void setTag(List<ResourceModel> rModels,String fileName, String tag){
		
		// A blank TAGS value returns early and keeps that map's current tags.
		if(tag == null || tag.trim().length() == 0){
			return;
		}
		
		for(ResourceModel rModel : rModels){
		
			if(rModel.hasFile()){
				
				if(rModel.getFile().getPath().equals(fileName)){
					
					// Only the first model with an equal path is changed, and its tags are
					// replaced rather than merged.
					rModel.tags.clear();
					
					rModel.tags.addAll(expandTags(tag));
					break;
				}
			}
		}
	}
	
	private static void setUntagged(List<ResourceModel> rModels,String untagged){
		for(ResourceModel rModel : rModels){
			
			/* If the Rm is in fact a file and it does not contain tags*/
			if(rModel.getFile()!= null && rModel.tags.size() == 0){
				rModel.tags.add(untagged);
			}
		}
	}
	
	public static List<String> expandTags(String uriTag){
		
		if(uriTag == null){
			return new ArrayList<String>();
		}
		if(uriTag.trim().length() == 0){
			return new ArrayList<String>();
		}
		
		// Splitting comes before decoding, so an encoded comma stays inside its tag: "a%2Cb,c"
		// gives "a,b" and "c".
		ArrayList<String> tags = new ArrayList<String>(Arrays.asList(uriTag.split(",")));
		
		ArrayList<String> decodedtags = new ArrayList<String>();
		
		for(String tag : tags){
			decodedtags.add(Uri.decode(tag));
		}
		
		return decodedtags;
		
	}


	private static boolean hasMaps(List<ResourceModel> maps) {
		
		if(maps == null || maps.size() == 0){
			return false;
		}
		
		for(ResourceModel map : maps){
			
			if(map.hasFile()){
				return true;
			}
		}
		
		return false;
	}
}
