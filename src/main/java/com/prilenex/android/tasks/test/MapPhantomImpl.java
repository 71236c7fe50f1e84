package com.prilenex.android.tasks.test;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.prilenex.android.mapping.activities.MapActivity;
import com.prilenex.android.mapping.controllers.OperationController;
import com.prilenex.android.mapping.models.NodeModel;
import com.prilenex.android.mapping.models.ResourceModel;

import java.util.ArrayList;
import java.util.HashMap;

/**
Phantom test menu for the map activity.
**/
public class MapPhantomImpl extends BasePhantomImpl{


	/**
	 * These fields hide the base class fields of the same names. The base fields are still set by
	 * the super constructor.
	 */
	MapActivity activity = null;	
	OperationController controller = null;
	ViewGroup parent = null;
	
	/**
	Index of the last topic selected from the topic list.
	**/
	static int selectedItemNumber = 0;	
	String nodeXML = "blank";
	
	public MapPhantomImpl(Activity act
			              ,final ViewGroup parent){
		super(act, parent);
		
		
		// The cast throws if act is not a MapActivity. By then the base constructor has already
		// added its button to parent.
		activity = (MapActivity) act;		
		controller = activity.getNodeController();	
		this.parent = parent;
	}	
	
	/**
	Get the XML string of the selected node.
	@return nodeXML the XML of the node selected when the XML was last shown. If no node
	was selected, nodeXML holds a default string.
	**/
	public String getNodeXML(){
		return nodeXML;
	}
	
	/**
	Builds a menu system in test mode. Adds map test controls
	to the given menu layout.
	@param layout the menu layout to add controls to.
	**/	
	@Override
	public void buildPhantom(final LinearLayout layout){	
		// The base call must come first. It attaches the layout to parent and adds the hide
		// button, which therefore stays at the top.
		super.buildPhantom(layout);
		// The order of these calls sets the top-to-bottom order of the buttons.
		refreshModel(layout);		
		listTopics(layout);		
		zoomIn(layout);		
		zoomOut(layout);	
		showParent(layout);
		showChildren(layout);
		showNodeXML(layout);
	}
	
	private void refreshModel(final LinearLayout layout){		
		Button refreshButton = new Button(activity);
		View.OnClickListener refreshButtonListener = new View.OnClickListener() { // Refresh Model Handler
			@Override
			public void onClick(View v) {			
				// Marking every node dirty and then invalidating makes the map view redraw all
				// nodes.
				controller.getMapModel().dirtyAllNodes();
				activity.getMapView().invalidate();
			}				
		};		
		
		refreshButton.setOnClickListener(refreshButtonListener);		
		refreshButton.setText("Refresh Model");
		layout.addView(refreshButton);	
	}
	
	private void listTopics(final LinearLayout layout){	// List Nodes control Handler
		final Button listTopicsButton = new Button(activity);
		View.OnClickListener listTopicsButtonListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createTopicList(layout);
			}			
		};		
		
		listTopicsButton.setOnClickListener(listTopicsButtonListener);		
		listTopicsButton.setText("List Topics");
		layout.addView(listTopicsButton);		
		
		
		final Button deselectButton = new Button(activity);
		View.OnClickListener deselectButtonListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passing null clears the selection, and the map is redrawn to show it.
				activity.selectNode(null);
				activity.invalidateMapView();
			}			
		};		
		
		deselectButton.setOnClickListener(deselectButtonListener);		
		deselectButton.setText("De-Select");
		layout.addView(deselectButton);
	}
	
	private void createTopicList(final LinearLayout layout){
		//Iterate thru root and all sub nodes of root, collecting them into a hash map.
		NodeModel root = controller.getMapModel().getRootNode();						
		HashMap<String, String> values = new HashMap<String, String>();
		
		// The map holds the root and every descendant. Nodes sharing an id collapse into one
		// entry.
		getChildren(root, values);
		
		final int sz = values.size(); 
		final String[] ids = new String[sz];
		String[] names = new String[sz];		
		int i = 0;
		
		// HashMap order is unspecified, but ids and names are filled in the same pass, so index i
		// matches in both arrays.
		for (String key : values.keySet()){
			ids[i]   = key;
			names[i] = values.get(key);
			i = i + 1;
		}
		
		DialogInterface.OnClickListener selectItemListener = new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int item) {				
				// Clamps the tapped index into 0..sz-1. With sz 3, an item of 5 becomes 2.
				if(item < 0){
					item = 0;
				}
				if(item > sz - 1){ // Guard against going out of array bounds
					item = sz - 1;
				}
				
				activity.selectNode(controller.getMapModel().getNode(ids[item]));
				activity.invalidateMapView();
				
				selectedItemNumber = item;							
			}		
		};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle("Topic List");
		builder.setCancelable(true);										
		builder.setItems(names, selectItemListener);
		builder.create().show();				
	}
	
	private void zoomIn(final LinearLayout layout){
		Button zoomInButton = new Button(activity);
		
		
		
		View.OnClickListener zoomInButtonListener = new View.OnClickListener() { // Zoom in Handler
			@Override
			public void onClick(View v) {
					// Each click zooms by 0.1, and zoom out passes -0.1.
					double zoomAmount = 0.1;								
					activity.getMapView().zoom((float)zoomAmount, true);
					activity.invalidateMapView();
			}				
		};		
		
		zoomInButton.setOnClickListener(zoomInButtonListener);		
		zoomInButton.setText("Zoom In");
		layout.addView(zoomInButton);		
	}

	private void zoomOut(final LinearLayout layout){
		Button zoomOutButton = new Button(activity);	
		View.OnClickListener zoomOutButtonListener = new View.OnClickListener() { // Zoom out Handler
			@Override
			public void onClick(View v) {
					double zoomAmount = 0.1;								
					activity.getMapView().zoom((float)(-1 * zoomAmount), true);
					activity.invalidateMapView();
			}				
		};		
		zoomOutButton.setOnClickListener(zoomOutButtonListener);			
		zoomOutButton.setText("Zoom Out");
		layout.addView(zoomOutButton);
	}	
	
	private void showParent(final LinearLayout layout){
		Button getParentButton = new Button(activity);
		View.OnClickListener getParentButtonListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NodeModel sNode = activity.getSelectedNode();				
				String msg = "";
				// Three cases: no selection, a root node with no parent, or a node with a parent.
				if(sNode != null){
					if(sNode.parentNode != null){
						msg = sNode.parentNode.getText();
					} else {
						msg = "None";
					}
				} else {
					msg = "First Select A Node";
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(activity)
			    	   .setTitle("Parent Node")
			    	   .setMessage(msg);	
				builder.create().show();
			}						
		};								
		getParentButton.setOnClickListener(getParentButtonListener);		
		getParentButton.setText("Show Parent");
		layout.addView(getParentButton);				
	}
	
	private void showChildren(final LinearLayout layout){
		Button getChildrenButton = new Button(activity);	
		View.OnClickListener getChildrenButtonListener = new View.OnClickListener() { // Get Children Handler
			@Override
			public void onClick(View v) {
				NodeModel sNode = activity.getSelectedNode();	
				AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle("Node Children");
				if(sNode != null){
					if(sNode.subNodes != null){
						final int sz = sNode.subNodes.size();
						String[] children = new String[sz];											
						int i = 0;
						for(NodeModel child : sNode.subNodes){
							children[i] = child.getText();
							i = i + 1;
						}						
						// With a null listener, tapping a child only closes the dialog.
						builder.setItems(children, null);
					} else {
						builder.setMessage("None");
					}
				} else {					
					builder.setMessage("First Select A Node");
				}
				builder.create().show();
			}					
		};	
		getChildrenButton.setOnClickListener(getChildrenButtonListener);			
		getChildrenButton.setText("Show Children");				
		layout.addView(getChildrenButton);
	}
	
	private void showNodeXML(final LinearLayout layout){
		Button showXMLButton = new Button(activity);
		View.OnClickListener showXMLButtonListener = new View.OnClickListener() { // Show Node XML Handler
			@Override
			public void onClick(View v) {				
				NodeModel sNode = activity.getSelectedNode();										
				if(sNode != null){
					// The result is kept in nodeXML, so getNodeXML returns the text last shown.
					// With no selection, that text is the prompt.
					nodeXML = sNode.toXml(ResourceModel.FileType.PRILENEX_ZIP, activity.getNodeController().getMapModel(), activity);
				} else {								
					nodeXML = "First Select A Node";
				}										
				AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle("Node XML").setMessage(nodeXML);
				builder.create().show();
			}					
		};	
		showXMLButton.setOnClickListener(showXMLButtonListener);			
		showXMLButton.setText("Toggle XML");				
		layout.addView(showXMLButton);		
	}
	
	/**
	Recursive Function. Traverses parent node's entire sub tree and stores the text
	of each node into a hash map using each node's id as the map key. If store 
	already has a key/value pair, the key is overwritten with the new associated 
	text, otherwise the new key/value pair is added to the store. 
	@param parentNode starting node.
	@param nameStore storage for parent node's subtree.
	**/
	private static void getChildren(final NodeModel parentNode, final HashMap<String, String> nameStore){
		// A null node adds nothing. Children are stored before their parent.
		if(parentNode != null){ 
			ArrayList<NodeModel> children = parentNode.subNodes;
			if(children != null){
				for(NodeModel child : children){
					getChildren(child, nameStore);					
				}						
			}			
			// An existing key is overwritten with this node's text.
			nameStore.put(parentNode.getID(), parentNode.getText());			
		}		
	}	

	/**
	 * Returns the index of the first name equal to the node's text. A null node or no match gives
	 * 0, the same as a match on the first entry.
	 */
	private static int getListPosForNode(NodeModel n, String[] names){		
		if(n != null){
			String name = n.getText();					
			final int sz = names.length;
			for(int i = 0; i < sz; i++){
				if(name.equals(names[i])){
					return i;
				}
			}
			return 0;
		} else {
			return 0;
		}		
	}	
}
