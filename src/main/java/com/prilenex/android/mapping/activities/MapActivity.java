/*
 * Hosts the interactive mind-map editor. It builds the map view, the operation controller and the
 * menu frame, loads a map on a worker thread (from the app cache, a file, a copied content stream,
 * or as a fresh map), and turns touches, menus, dialogs and activity results into commands run
 * through the controller's CommandController. Work that needs a loaded model waits in a static
 * list of delayed commands and a queue of ready actions; dispatchDelayedCommands drains both once
 * finishInit has installed the model. Saves write a working file beside the map and swap it in
 * with a backup, while StateManager states (editing, saving, modified) and operator checkouts
 * track the map for the rest of the app. Lifecycle order matters: onCreate builds the views,
 * onResume loads or restores the model and drains pending work, and onPause and
 * onSaveInstanceState persist the selection, open editors and the live model for the next
 * instance.
 */
package com.prilenex.android.mapping.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.Html;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.box.onecloud.android.OneCloudData;
import com.google.inject.Inject;
import com.prilenex.android.HomeActivity;
import com.prilenex.android.camera.CameraActivity;
import com.prilenex.android.content.LocalCheckoutTable;
import com.prilenex.android.manager.state.StateManager;
import com.prilenex.android.manager.state.impl.DoNotResuscitateState;
import com.prilenex.android.manager.state.impl.EditingState;
import com.prilenex.android.manager.state.impl.ModifiedState;
import com.prilenex.android.manager.state.impl.SavingState;
import com.prilenex.android.manager.ui.TapNexus;
import com.prilenex.android.manager.ui.impl.TapNexusImpl;
import com.prilenex.android.manager.uri.Checkout;
import com.prilenex.android.manager.uri.CheckoutManager;
import com.prilenex.android.manager.uri.FileMeta;
import com.prilenex.android.manager.uri.Meta;
import com.prilenex.android.manager.uri.UriAccountManager;
import com.prilenex.android.manager.uri.UriCacheOperator;
import com.prilenex.android.manager.uri.UriOperator;
import com.prilenex.android.manager.uri.UriOperatorManager;
import com.prilenex.android.manager.uri.UriTasksService;
import com.prilenex.android.manager.uri.event.OnFinishedSavingEvent;
import com.prilenex.android.manager.uri.event.OnMapFailedOpenEvent;
import com.prilenex.android.mapping.App;
import com.prilenex.android.mapping.MapRenderer;
import com.prilenex.android.mapping.command.BackgroundCommand;
import com.prilenex.android.mapping.command.CentreNodeCommand;
import com.prilenex.android.mapping.command.CollapseCommand;
import com.prilenex.android.mapping.command.CommandModel;
import com.prilenex.android.mapping.command.FileLinkCommand;
import com.prilenex.android.mapping.command.IDelayedCommandModel;
import com.prilenex.android.mapping.command.InsertCommand;
import com.prilenex.android.mapping.command.InsertLinkCommand;
import com.prilenex.android.mapping.command.LinkStyleCommand;
import com.prilenex.android.mapping.command.NoteCommand;
import com.prilenex.android.mapping.command.RenameCommand;
import com.prilenex.android.mapping.command.SelectNodeCommand;
import com.prilenex.android.mapping.command.StyleCommand;
import com.prilenex.android.mapping.command.TaskCommand;
import com.prilenex.android.mapping.command.TopicImageCommand;
import com.prilenex.android.mapping.command.UpdateTaskCommand;
import com.prilenex.android.mapping.controllers.CommandController;
import com.prilenex.android.mapping.controllers.OperationController;
import com.prilenex.android.mapping.controllers.SchemaManager;
import com.prilenex.android.mapping.controllers.UIController;
import com.prilenex.android.mapping.event.OnEndEditingEvent;
import com.prilenex.android.mapping.file.FileIO;
import com.prilenex.android.mapping.file.MapFactory;
import com.prilenex.android.mapping.models.DockModel;
import com.prilenex.android.mapping.models.ImageLoader;
import com.prilenex.android.mapping.models.KeyBindModel;
import com.prilenex.android.mapping.models.LinkModel;
import com.prilenex.android.mapping.models.MapModel;
import com.prilenex.android.mapping.models.NodeModel;
import com.prilenex.android.mapping.models.NodeState;
import com.prilenex.android.mapping.models.NodeStyle;
import com.prilenex.android.mapping.models.ResourceModel;
import com.prilenex.android.mapping.models.TaskModel;
import com.prilenex.android.mapping.preferences.AppPreferences;
import com.prilenex.android.mapping.tray.CameraDevil;
import com.prilenex.android.mapping.tray.TrayActivityBridge;
import com.prilenex.android.mapping.tray.TrayDragResultCallback;
import com.prilenex.android.mapping.tray.TrayThing;
import com.prilenex.android.mapping.tray.ui.TrayDraggable;
import com.prilenex.android.mapping.views.ColorPickerDialog;
import com.prilenex.android.mapping.views.IMapViewOperation;
import com.prilenex.android.mapping.views.IconDialogManager;
import com.prilenex.android.mapping.views.LinkStyleDialog2;
import com.prilenex.android.mapping.views.MapView;
import com.prilenex.android.mapping.views.MapViewKeyListener;
import com.prilenex.android.mapping.views.NoteDialog;
import com.prilenex.android.mapping.views.graphics.NodeMasterGraphic;
import com.prilenex.android.mapping.views.menu.MenuFrame;
import com.prilenex.android.mapping.views.menu.MenuManager;
import com.prilenex.android.service.box.BoxHelper;
import com.prilenex.android.tasks.TasksDto;
import com.prilenex.android.tasks.TasksUtil;
import com.prilenex.android.tasks.activity.ActivityTaskForm;
import com.prilenex.android.tasks.job.FetchTasksJob;
import com.prilenex.android.tasks.job.Job;
import com.prilenex.android.tasks.job.TasksJob;
import com.prilenex.android.tasks.test.MapPhantomImpl;
import com.prilenex.android.tasks.ui.FetchTasksUiCallback;
import com.prilenex.android.tasks.ui.UiDialog;
import com.prilenex.android.util.FilenameUtil;
import com.prilenex.android.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;

import net.evvonor.R;

import org.apache.commons.io.IOUtils;

import roboguice.activity.RoboActivity;

/**
 * Lint's HandlerLeak and DefaultLocale checks are silenced for the anonymous Handlers and the
 * toLowerCase and String.format calls below. Besides being the screen, the activity is the
 * callback target for the map view, tray drags and bridged activity results, map drags, task jobs,
 * dirty-map notices and model data changes.
 */
@SuppressLint({ "HandlerLeak", "DefaultLocale" })
public class MapActivity extends RoboActivity
								implements IMapViewOperation, TrayDraggable, TrayActivityBridge,
											MapView.DragManager.OnDragListener, FetchTasksUiCallback,
											OperationController.OnMapDirtyListener, MapModel.MapDataListener {
	// Extras key under which getOneCloudData looks for a parcelable OneCloudData; when one is
	// present, onBackPressed uploads the saved map through saveBoxChanges.
	public static final String EXTRA_ONE_CLOUD_DATA = "one_cloud_data";
	// Public request code for CameraActivity; onActivityResult queues its result and
	// doCameraResult turns it into new image nodes.
	public static final int CAMERA_ACTIVITY_RESULT = 8;
	// Boolean extra that makes onCreate open the camera at once; onCreate removes it after use, so
	// a recreated activity does not launch the camera again.
	public static final String LAUNCH_CAMERA_MODE = "launch_camera_mode";
	// Public request code for ActivityTaskForm; doTaskResult applies the returned task data to the
	// selected node and its children.
	public static final int TASKS_ACTIVITY_RESULT = 9;
	
	// Request codes for startActivityForResult, matched in the switch in onActivityResult; each
	// must differ from every other request code.
	private static final int FILE_BROWSE_RESULT = 1;
	private static final int IMAGE_BROWSE_RESULT = 2;
	private static final int NODE_NOTE_RESULT = 3;
	private static final int ACTION_PHOTO_RESULT = 4;
	private static final int PREFERENCE_RESULT = 5;
	private static final int SHARE_IMAGE_RESULT = 6;
	private static final int TRAY_ACTIVITY_BRIDGE_RESULT = 7;
	// Options menu item ids start here. They live in a separate number space from request codes,
	// so MENU_SHARE sharing the value 7 with TRAY_ACTIVITY_BRIDGE_RESULT does not collide.
	private static final int MENU_SHARE = 7;
	private static final int MENU_AUTOSTYLE = 4;
	private static final int MENU_NODE = 10;
	private static final int MENU_UNDO = 9;
	private static final int MENU_HELP = 11;
	private static final int MENU_BG_COLOUR = 12;
	private static final int MENU_SETTINGS = 13;
	private static final int MENU_ZOOM = 14;
	private static final int MENU_EXPAND_ALL = 15;
	private static final int MENU_COLLAPSE_ALL = 16;
	private static final int MENU_QUICKSEARCH = 17;
	// Ids for the managed dialogs built in onCreateDialog. Android creates the dialog for each id
	// once and shows the same instance on every later showDialog call.
	private static final int SHARE_DIALOG = 2;
	private static final int DELETE_DIALOG = 3;
	private static final int DELETE_LINK_DIALOG = 4;
	private static final int TEXT_OPTIONS_DIALOG = 5;
	private static final int ASSIGN_IMAGE_DIALOG = 6;
	private static final int IMAGE_UNSUPPORTED_DIALOG = 7;
	private static final int CONFIRM_UNDO_DIALOG = 8;
	private static final int NOTE_PREVIEW_DIALOG = 9;
	private static final int TASKS_UNSUPPORTED_DIALOG = 10;
	private static final int OPEN_MAP_FAILED_DIALOG = 11;
	// Static and synchronized, so commands queued by one activity instance, for example just
	// before it was recreated, survive into the next one. dispatchDelayedCommands runs them once a
	// map model is loaded and removes each entry after it runs.
	private static List<IDelayedCommandModel> delayedCommands = 
			Collections.synchronizedList(new ArrayList<IDelayedCommandModel>());
	
    private UIController uiController;
    private MapView mapView;
    private OperationController nodeController;
    private NoteDialog noteDialog;
    private ProgressDialog pd;
	// Created lazily by showIcons and released in onPause, so each resume starts without it.
	private IconDialogManager iconDialogManager = null;
	// Id of the node to select when a model is installed. onPause and onRestoreInstanceState set
	// it; finishInit looks the id up in the new model.
	private String restoreSelectedNode = null;
	private MapModel mCurrentMap = null;
	// Non-null while the user is choosing the target of a new link; addLink sets it and the next
	// selectNode call clears it.
	private RelationMode mRelationMode = null;
	private MenuManager mMenuManager;
	private RelativeLayout rootLayout;
	// Makes the node options tip toast from the options menu appear at most once per activity
	// instance.
	private boolean shownToolbarMessage = false;
	// The one dialog tracked by safeShowDialog. A new one dismisses the previous one, and onPause
	// dismisses it and forgets it.
	private Dialog displayDialog = null;
	private boolean pToolbarAnim = true;
	private boolean pDoShadow = true;
	// Parsed from the showIMM preference string in readPrefs; defaults to 0.
	private int pShowIMM = 0;
	// Inferred from view resizes in the MapView resize listener: the same width with a smaller
	// height counts as the soft keyboard showing.
	private boolean softKeyBoardVisible = false;
	// A note returned from the note editor before any model was loaded; finishInit applies it to
	// the selected node and then clears it.
	private String resumeNodeNote = null;
	// Makes checkOutMap run once per activity. VerifyCheckoutCallback resets it to retry after the
	// server reports the map as not checked out.
	private boolean checkoutAttempted = false;
	// Mirrors the checkedout preference read in readPrefs. Together with checkoutAttempted it
	// makes onBackPressed show a warning instead of finishing.
	private boolean alreadyCheckedOut = false;
	private NodeModel centreOver;
	private HashMap<String, KeyBindModel> keyMappings;
	// Runnables that need a loaded map, such as the handlers for activity results.
	// dispatchDelayedCommands runs them in FIFO order after the delayed commands.
	private Queue<Runnable> mOnReadyActions;
	// Pending callback for startActivityForResult(Intent, ResultCallback). Only one may be
	// pending; it is kept in the instance state and released once TRAY_ACTIVITY_BRIDGE_RESULT is
	// delivered.
	private ResultCallback activityBridgeCallback = null;
	// Set when the user leaves an unmodified map. If a checkout request is still in flight,
	// OnCheckoutCallback gives the checkout back as soon as it is granted.
	private boolean shouldCheckinMap = false;
	// Created in onCreate; doExport calls its logShare before showing the share dialog.
	TapNexus tapNexus;
	
	@Inject UriAccountManager accountManager;
	@Inject UriOperatorManager operatorManager;
	@Inject StateManager stateManager;
	
	// when launching the camera app, we need a temp spot to put the file
	private static Uri sPhotoUri = null;
	// Static, so a running task fetch outlives activity recreation. onResume points its UI
	// callback at the current instance, and onJobComplete and onLockAction set it back to null.
	private static Job fetchTasksJob = null;
    // Counter used only in the log line at the end of onFetchTasksSuccess; it keeps growing across
    // activity instances.
    private static int runCount = 1;

	public UIController getUIController() {return uiController;}
	public MapView getMapView() {return mapView;}
	
    // Unlike getSelectedNode, this assumes that both the controller and its map model exist.
    public NodeModel getCBNode() {
    	return nodeController.getMapModel().state.getCbNode();
    }
    
    public NodeModel getSelectedNode() {
    	// Returns null when there is no controller, no model or no selection, or when the
    	// selection is a floating node outside the master node's tree.
    	if (nodeController == null) return null;
    	if (nodeController.getMapModel() == null) return null;
    	
    	NodeModel node = nodeController.getMapModel().state.getSelectedNode();
    	if (node == null) return null;
    	
    	// Only nodes below the master node count as selected
    	NodeModel masterNode = nodeController.getMapModel().floatingNodes.get(0);
    	if (node.isDescendant(masterNode)) {
    		return node;
    	}

    	return null;
    }
    
    public OperationController getNodeController() {
    	return nodeController;
    }
    
    // Every operator lookup ends here. The operator manager picks the operator responsible for the
    // authority, and callers catch IllegalArgumentException for authorities no operator answers
    // for.
    private UriOperator getUriOperator(String authority) {
    	return operatorManager.getResponsible(authority);
    }

    // Resolves by the authority of the resource's Meta item, whereas the ResourceModel overload
    // below uses the FileMeta authority. The two can differ when init builds the item from an
    // itemJson extra.
    public UriOperator getUriOperator() {
    	if (nodeController == null) return null;
    	if (nodeController.getMapModel() == null) return null;
    	ResourceModel resource = nodeController.getMapModel().resource;
    	String authority = resource.getItem().getAuthority();
    	
    	return getUriOperator(authority);
    }
    
    // Used by the save paths, which key their StateManager entries by the FileMeta URI.
    private UriOperator getUriOperator(ResourceModel resource) {
    	String authority = resource.getFileMeta().getAuthority();
    	return getUriOperator(authority);
    }
    
    public boolean isSoftKeyBoardVisible() {return softKeyBoardVisible;}
    
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}    
	    
	public int getPShowIMM() {
		return pShowIMM;
	}

	public RelativeLayout getRootLayout() {
		return rootLayout;
	}
	
	// Parses four integers split by the separator into left, top, right and bottom; for example
	// "10:20:30:40" with ":" gives Rect(10, 20, 30, 40). Any failure, such as a non-number or
	// fewer than four parts, yields an empty Rect instead of throwing.
	private Rect stringToRect(String source, String separator) {
		Rect rect;
		
		try {
			String[] points = source.split(separator);
			rect = new Rect(Integer.valueOf(points[0]), Integer.valueOf(points[1]), Integer.valueOf(points[2]), Integer.valueOf(points[3]));
		} catch(Exception e) {
			rect = new Rect();
		}
		
		return rect;
	}
    
	/*
	 * 	Setup the states of the map from the prefs / globals.
	 */
    private void readPrefs() {
    	// One try covers every preference, so a bad stored value, for example a non-numeric
    	// defaultFileFormat, stops the method at that point and leaves every later global at its
    	// previous value.
    	try {
    		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    		App.defaultNodeText = getApplicationContext().getResources().getString(R.string.map_default_node_text);
    		
    		keyMappings = AppPreferences.keyMappings(getApplicationContext());
    		// onCreate calls this before the MapView exists and hands keyMappings to the view
    		// itself; on later calls the live view gets the reloaded mappings here.
    		if (mapView != null) mapView.mappings = keyMappings;
    		
            // Read by onBackPressed; the warning dialog there writes it back as false.
            alreadyCheckedOut = prefs.getBoolean("checkedout", false);
    		String sFileFormat = prefs.getString("defaultFileFormat", "1");
    		App.fileFormat = Integer.valueOf(sFileFormat);
    
    		pToolbarAnim = prefs.getBoolean("tanimation", true);
    
    		boolean pAutoCap = prefs.getBoolean("autoCapitalise", true);
    		boolean pLefty = prefs.getBoolean("leftyMode", false);
    		boolean pFullscreenIme = prefs.getBoolean("landscapeIMEFullscreen", true);
    		
    		App.fullscreenIme = pFullscreenIme;
    		
    		// Stored as left:top:right:bottom by saveAuxillaryPrefs and parsed back here with
    		// stringToRect.
    		String portraitRect = prefs.getString("gesturePortraitRect", "");
    		Rect gestureRectPortrait = stringToRect(portraitRect, ":");
    		App.gestureSizePortrait = gestureRectPortrait;
    		
    		// Colour lists are integers joined by colons, written back by saveAuxillaryPrefs with
    		// App.join.
    		String lastNodeColours = prefs.getString("nodeLastColours", "-183169:-13304385:-157132:-13323779:-6142");
    		App.setNodeLastColours(lastNodeColours);
    		
    		String lastTextColours = prefs.getString("textLastColours", null);
    		App.setTextLastColours(lastTextColours);
    	
    		pShowIMM = Integer.valueOf(prefs.getString("showIMM", "0"));
    		pDoShadow = prefs.getBoolean("nodeShadow", true);
    		App.menuGateway = prefs.getBoolean("menuGateway", true);
    		// Pushes the shadow setting into a map that is already loaded; finishInit does the
    		// same for a map installed later.
    		if (nodeController != null && nodeController.getMapModel() != null) nodeController.getMapModel().style.doShadow = pDoShadow;
    		App.capitalize = pAutoCap;
    		App.lefty = pLefty;
    		App.wordWrap = prefs.getBoolean("wordWrap", true);
    		App.multiLine = prefs.getBoolean("multiline", false);
    		App.quickToolbar = prefs.getBoolean("quickToolbar", false);
    		App.volumeZoom = prefs.getBoolean("volumeZoom", false);
    		
    		boolean pFlinger = prefs.getBoolean("flinger", true);
    		App.flinger = pFlinger;
    		
    		// The long-press and double-tap actions are stored as numeric strings; Integer.valueOf
    		// on a non-number throws into the outer catch.
    		App.longPressAction = Integer.valueOf(prefs.getString("longPressAction", "5"));
    		App.doubleTapAction = Integer.valueOf(prefs.getString("doubleTapAction", "0"));
    		App.longPressVibrate = prefs.getBoolean("longPressVibrate", true);
    		
    		String zoomLevel = prefs.getString("zoomLevel", "1");
    		// A separate try, so when zoomLevel is not a float only the zoom keeps its previous
    		// value. For example "1.5" sets App.initialScale to 1.5, which onCreate passes to
    		// mapView.setScale.
    		try {
    			Float zoom = Float.valueOf(zoomLevel);
    			App.initialScale = zoom;
    		} catch (NumberFormatException e) {}
    		
    		App.fullscreen = prefs.getBoolean("fullscreen", false);
    		
    	} catch (Exception e) {
    		e.printStackTrace();
		}
    }
        
	// Builds each managed dialog the first time its id is shown; an unknown id returns null. The
	// button handlers act on the current selection at click time, so the same instance stays valid
	// for later showings.
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog dialog = null;
		AlertDialog.Builder builder;
		
		switch(id) {
			case SHARE_DIALOG:
				String[] items = getApplicationContext().getResources().getStringArray(R.array.map_dialog_share_items);
				// The item order must match the map_dialog_share_items array: file, then image,
				// then text.
				dialog = new AlertDialog.Builder(this).setTitle(R.string.map_dialog_share_title).setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case 0: // Share file
								shareFile();
								break;
							case 1: // Share image
								shareImage();
								break;
							case 2: // Share text
								showDialog(TEXT_OPTIONS_DIALOG);
								break;
							default:
								break;
						}
					}
				}).create();
				break;
				
			case DELETE_DIALOG:
				dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.alert_icon)
					.setTitle(R.string.map_dialog_delete_title)
					.setMessage(R.string.map_dialog_delete_message)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							uiController.removeSelectedNode();
						}
					})
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {}
					})
					.create();
				break;
				
			case DELETE_LINK_DIALOG:
				dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.alert_icon)
					.setTitle(R.string.map_dialog_delete_link_title)
					.setMessage(R.string.map_dialog_delete_link_message)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							uiController.removeSelectedLink();
						}
					})
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {}
					})
					.create();
				break;
				
			case TEXT_OPTIONS_DIALOG:
				builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.map_dialog_text_options_title);
				// Created once together with the dialog, so the text options the user ticks
				// persist between shares for the life of this activity. Both options start checked
				// and are handed to MapModel.mapToString in shareText.
				final boolean[] state = { true, true };
				builder.setMultiChoiceItems(R.array.map_dialog_text_options, state, new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						state[which] = isChecked;
					}
				});
				
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						
						shareText(state);
					}
				});
				dialog = builder.create();
				break;
			
			case ASSIGN_IMAGE_DIALOG:
				builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.map_dialog_assign_image_title);
				// Option 0 takes a new photo with the camera app and option 1 picks an existing
				// image; both results come back through onActivityResult.
				builder.setItems(R.array.map_dialog_assign_image_options, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case 0:
								aquirePhoto();
								break;
								
							case 1:
								aquireExistingImage();
								break;
						}
					}
				});
				dialog = builder.create();
				break;
				
			case IMAGE_UNSUPPORTED_DIALOG:
				builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.map_dialog_assign_image_unsupported_title);
				
				String message = getString(R.string.map_dialog_assign_image_unsupported_message);
				message = String.format(message, "Freemind");
				builder.setMessage(message);
				
				builder.setPositiveButton(android.R.string.ok, null);
				dialog = builder.create();
				break;
				
			case TASKS_UNSUPPORTED_DIALOG:
				builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.map_dialog_tasks_unsupported_title);
				
				builder.setMessage(getString(R.string.map_dialog_tasks_unsupported_message));
				
				builder.setPositiveButton(android.R.string.ok, null);
				dialog = builder.create();
				break;
				
			case CONFIRM_UNDO_DIALOG:
				dialog = new AlertDialog.Builder(this)
					.setMessage(R.string.mapping_undo_last_action)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							doUndo();
						}
					})
					.setNegativeButton(android.R.string.cancel, null)
					.create();
				break;
				
			case OPEN_MAP_FAILED_DIALOG:
				// Shown by the uncaught-exception handler of the loader thread in init; OK
				// finishes the activity, since there is no map to edit.
				dialog = new AlertDialog.Builder(this).setTitle(R.string.title_dialog_fail_title)
																.setMessage(R.string.title_dialog_fail_message)
																.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
																	public void onClick(DialogInterface dialog, int whichButton) {
																		finish();
																	}
																})
																.create();
				break;
		}

		return dialog;
	}
	
	// Asks any image picker for content. The chosen Uri arrives as IMAGE_BROWSE_RESULT and becomes
	// a TopicImageCommand for the selected node.
	private void aquireExistingImage() {
		Intent intentBrowseFiles = new Intent(Intent.ACTION_GET_CONTENT);
		intentBrowseFiles.setType("image/*");
		intentBrowseFiles.setAction(Intent.ACTION_GET_CONTENT);
		
		Intent chooser = Intent.createChooser(intentBrowseFiles, null);
		startActivityForResult(chooser, IMAGE_BROWSE_RESULT);
	}

	// Needs mounted external storage because the camera app writes the photo to a file in the
	// public temp folder; otherwise it only shows the storage state.
	private void aquirePhoto() {
		String storageState = Environment.getExternalStorageState();

		if (storageState.equals(Environment.MEDIA_MOUNTED)) {
			// A random UUID name gives each capture its own file, such as <uuid>.jpg.
			String tempName = UUID.randomUUID().toString() + ".jpg";
			String path = new File(App.getPublicTempPath(), tempName).getPath();
				
			File photoFile = new File(path);
			try {
				// The parent folder and an empty file are created up front; an IOException here is
				// ignored and the camera is launched anyway.
				if (!photoFile.exists()) {
					photoFile.getParentFile().mkdirs();
					photoFile.createNewFile();
				}
			} catch (IOException e) {
			}
				
			// Kept in the static field so that doPhotoResult can find the file after the camera
			// app returns, even if this activity was recreated in the meantime.
			sPhotoUri = Uri.fromFile(photoFile);
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, sPhotoUri);
			startActivityForResult(intent, ACTION_PHOTO_RESULT);
		} else {
			new AlertDialog.Builder(this)
				.setMessage("External Storeage (SD Card) is required.\n\nCurrent state: " + storageState)
				.setCancelable(true).create().show();
		}
	}

	// Builds an editor for a node's note without showing it; callers pass the result to
	// showNoteDialog. The NoteDialog holds the node id, the dialog and the EditText, and its
	// saveChanges runs from the dismiss listener against the current controller.
	public NoteDialog createNoteEditorDialog(final String nodeId, String note, int selectionPos) {
		final NoteDialog noteDialog = new NoteDialog(nodeId);
		
		EditText edit = (EditText) getLayoutInflater().inflate(R.layout.mapview_edittext, null);
		edit.setMinLines(7);
		edit.setGravity(Gravity.TOP);
		edit.setCursorVisible(true);
		edit.setScrollContainer(true);
		edit.setVerticalScrollBarEnabled(true);

		int inputType = (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE);
		edit.setInputType(inputType);
		edit.setText(note);
		edit.setHint(R.string.map_notes_hint);
				
		// Widens the field to three quarters of the viewport when App.dialogWidthFix asks for it;
		// an 800 px wide viewport gives a 600 px minimum width.
		if (App.dialogWidthFix()) {
			edit.setMinWidth(Double.valueOf(mapView.getViewport().width() * 0.75).intValue());
		}

		// selectionPos may lie past the end of the text. The exception is swallowed and the cursor
		// stays where setText left it.
		try {
			edit.setSelection(selectionPos);
		} catch (IndexOutOfBoundsException e) {
			// Fine: just ignore
			e.printStackTrace();
		}

		LinearLayout lLayout = new LinearLayout(getApplicationContext());
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		params.leftMargin = App.dpiScale(7);
		params.rightMargin = App.dpiScale(7);
		lLayout.addView(edit, params);

		Dialog dialog = new AlertDialog.Builder(this).setTitle(null).setView(lLayout)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Save changes
						dialog.dismiss();
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				})
				.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						// Back closes the dialog with dismiss rather than cancel, so leaving by
						// back keeps the edit. Only the first key-down counts; repeats are
						// ignored.
						if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
							dialog.dismiss();
							return true;
						}

						return false;
					}
				}).create();
		// OK, back and cancel all end here, so saveChanges runs for each of them before the map is
		// redrawn.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Save changes
				noteDialog.saveChanges(getNodeController());
				invalidateMapView();
			}
		});

		// Dialog.cancel also dismisses, so the dismiss listener above still runs; this flag is
		// what records on the NoteDialog that the edit was cancelled.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				noteDialog.cancelled = true;
			}
		});

		noteDialog.setDialog(dialog);
		noteDialog.setEdit(edit);
		return noteDialog;
	}
		
	// Keeps at most one dialog on screen through this method. The previous one is dismissed, with
	// any error from that only printed, and the new dialog is shown and remembered.
	public void safeShowDialog(Dialog dialog) {
		if (displayDialog != null) try {displayDialog.dismiss();} catch (Exception e) {e.printStackTrace();}
		displayDialog = dialog;
		displayDialog.show();
	}
		
	/*
	 *  Check the intent to see if it came from a "file open" without using our application
	 *  eg from Dropbox / Gmail etc...
	 */
	private boolean isContentLoading() {
		// True only for an intent Uri whose scheme is content, compared case-insensitively; no
		// intent data gives false.
		return (getIntent().getData() ==null ? false : getIntent().getData().getScheme().equalsIgnoreCase("content"));
	}
	
	/*
	 *  Take the content data-stream and save it at the appropriate place so we can load it from file in the usual way
	 */
	private File getContentToFile() {
		// Returns null on any failure; in that case init keeps the intent's own Uri as the map
		// path.
		File file = null;
		
		try {
			String attachmentFilename = null;
			
		    // Query the attchment from the content resolver
		    Cursor c = getContentResolver().query(getIntent().getData(), null, null, null, null);
		    if (c != null) {
		        c.moveToFirst();
		        final int fileNameColumnId = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
		        if (fileNameColumnId >= 0) {
		        	attachmentFilename = c.getString(fileNameColumnId);
		        }
		        
		        c.close();
		    }

		    if (attachmentFilename != null) {
		    	// Only the last path segment is kept, so "a/b/Plan.mmap" becomes "Plan.mmap".
		    	// Empty, "." and ".." fall back to "attachment.<ext>" below.
		    	attachmentFilename = new File(attachmentFilename).getName();
		    	if (attachmentFilename.length() == 0 || attachmentFilename.equals(".") || attachmentFilename.equals("..")) {
		    		attachmentFilename = null;
		    	}
		    }

		    // Without a name the copy takes the extension of the intent's map type, since the
		    // readers go by extension too (an "attachment.mmap" would be read as mmap whatever its type).
		    if (attachmentFilename == null) {
		    	String typeExt = FilenameUtil.getExtensionForMime(getIntent().getType());
		    	attachmentFilename = "attachment." + (typeExt != null ? typeExt : "mmap");
		    }
		    
	    	// The name is split into a base name and an extension for App.uniqueFilename, which
	    	// picks the file name in the public temp folder.
	    	String ext = FileIO.extractExtension(attachmentFilename);
	    	String basename = FileIO.extractBaseName(attachmentFilename);
	    	
	    	InputStream attachment = getContentResolver().openInputStream(getIntent().getData());
	    	String fileName = App.uniqueFilename(App.getPublicTempPath(), basename, ext);
	    	
	    	fileName = new File(App.getPublicTempPath(), fileName).getPath();
	    	FileOutputStream out = new FileOutputStream(fileName);
	    	// Copies the stream in 8 KB chunks until read returns -1.
	    	byte[] buffer = new byte[8192];
	    	int bytesRead;
	    	while ((bytesRead = attachment.read(buffer)) > -1) {
	    		out.write(buffer, 0, bytesRead);
	    	}
	    	
	    	attachment.close();
	    	out.close();
	    	out.flush();

	    	file = new File(fileName);
		} catch (Exception e) {
			e.printStackTrace();
		}
	    
		return file;
	}
	
    // Loads the map named by the launching intent. The path comes from the intent data, or from a
    // temp copy for content Uris; the id, authority, name and item come from extras. A map that
    // the StateManager marks DoNotResuscitate finishes the activity at once. A non-empty file is
    // parsed on a worker thread and installed by finishInit on the UI thread; a missing or empty
    // file starts a new map instead.
    private void init() {
    	// Account data must be loaded before any operator lookup below.
    	accountManager.load(operatorManager);
    	
    	Uri path = getIntent().getData();
    	String mime = getIntent().getType();
    	
    	Logger.log(MapActivity.class.getSimpleName(), "init path: " + path);
    	
        // putExtra creates the extras bundle, so the getExtras() calls below never return null.
        if (getIntent().getExtras() == null) getIntent().putExtra("nullfix", true);

    	if (isContentLoading()) {
    		File file = getContentToFile();
    		if (file != null) path = Uri.fromFile(file);
    	}
    	
    	// The uri extra is the map's identity; without it the file path also serves as the id,
    	// further down.
    	Uri mapId = (Uri)getIntent().getExtras().get("uri");
    	String authorityTemp = getIntent().getExtras().getString("authority");
    	// Intents without an authority extra are treated as local files.
    	if (authorityTemp == null) authorityTemp = "file";
    	final String authority = authorityTemp;
    	String name = getIntent().getExtras().getString("name");
    	String itemJson = getIntent().getExtras().getString("itemJson");

    	final Meta item;
    	// An itemJson extra carries the caller's full Meta. Otherwise a FILE item named after the
    	// last path segment is built; for example /x/Plan.mmap gives Plan.mmap.
    	if (itemJson != null) {
    		item = Meta.fromJson(itemJson);
    	} else {
    		item = new Meta(path, authority);
    		item.setType("FILE");
    		item.setName(new File(path.getPath()).getName());
    	}
    	
    	// An unknown authority makes the operator lookup throw; this is logged and loading goes on
    	// without the check.
    	try {
	    	UriOperator operator = getUriOperator(item.getAuthority());
	 		StateManager stateManager = operator.getContextManager().getStateManager();
	    	if (stateManager.hasState(item.getUri(), DoNotResuscitateState.class)) {
	    		Logger.log(MapActivity.class.getSimpleName(), "Found a Do Not Resuscitate, quitting: " + item.toString());
	    		finish();
	    		return;
	    	}
    	} catch (IllegalArgumentException e) {
    		Logger.log(MapActivity.class.getSimpleName(), "DNR failed, unkown operator", e);
    	}
    	
    	// recoveryMode marks the loaded resource as changed, so the next saveMap writes it out
    	// instead of taking the unchanged branch.
    	boolean recoveryMode = getIntent().getExtras().getBoolean("recoveryMode", false);
    	
    	if (mapId == null) mapId = path;
    	final FileMeta fileMeta = new FileMeta(mapId, mime);
    	fileMeta.setAuthority(authority);
    	fileMeta.setLocation(path);
    	
    	// Only an existing file with content is parsed; a missing or zero-length file goes to
    	// newMap.
    	File mapFile = new File(path.getPath());
        if (mapFile.exists() && mapFile.length() > 0) {
    		try {
    			final String message = getApplicationContext().getResources().getString(R.string.dialog_please_wait);
				pd = ProgressDialog.show(getWindow().getContext(), null, message, true, false);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
    		final Uri pathFinal = Uri.parse(path.toString());
    		Runnable r = new Runnable() {
				@Override
				public void run() {
					boolean hasReadMapFromFile = false;
					
					// A model that onSaveInstanceState parked in App.mapCache is reused instead of
					// reading the file; getCachedMap removes the entry it returns.
					MapModel mapCache = getCachedMap(fileMeta.getLocation().toString());
					MapModel mapModelTemp = mapCache; // Usually null

					if (mapCache != null) Logger.log(MapActivity.class.getSimpleName(), "Map restored from cache: " + fileMeta.toString());
					else Logger.log(MapActivity.class.getSimpleName(), "Loading map from file: " + fileMeta.toString());
				
					if (mapModelTemp == null) {
						mapModelTemp = MapFactory.openMap(pathFinal, mime, authority);
						hasReadMapFromFile = true;
					}
					
					final MapModel mapModel = mapModelTemp;
					
					if (mapCache != null) {
						mapModel.dirty = true;
					}
					
					if (recoveryMode) {
						Logger.log(MapActivity.class.getSimpleName(), "Recovery mode flag found");
						mapModel.resource.changed = true;
					}
					
					// The FileMeta and Meta built above replace whatever the parsed or cached
					// resource held, so state keys and checkouts follow this launch.
					mapModel.resource.setFileMeta(fileMeta);
					mapModel.resource.setItem(item);
	    			
					final boolean hasReadMapFromFile2 = hasReadMapFromFile;
	    			// The model is handed back to the UI thread because finishInit touches views
	    			// and controllers.
	    			Runnable r = new Runnable() {
						@Override
						public void run() {
		        			try {pd.dismiss();} catch (Exception fe){}
		        			finishInit(mapModel, mapModel.resource, hasReadMapFromFile2);
						}
					};

					runOnUiThread(r);
				}
			};
			
			// Any exception thrown while loading reaches this group's uncaughtException instead of
			// crashing the app. On the UI thread, the handler dismisses the progress dialog,
			// leaves EditingState, fires OnMapFailedOpenEvent and shows OPEN_MAP_FAILED_DIALOG.
			ThreadGroup tg = new ThreadGroup("mjfa1_tg") {
				@Override
				public void uncaughtException(Thread t, Throwable e) {
					Logger.log("ThreadException Catcher", "Caught open map exception", e);
					
					Runnable uiWork = new Runnable() {
    					public void run() {
    	        			try {pd.dismiss();} catch (Exception fe){}
    	        			stateManager.exitState(item.getUri(), EditingState.class);
    	        			eventManager.fire(new OnMapFailedOpenEvent(item));
    	        			MapActivity.this.showDialog(OPEN_MAP_FAILED_DIALOG);
    					}
    				};
    				
    				MapActivity.this.runOnUiThread(uiWork);
				}
			};
			
			// The loader thread belongs to the group above and asks for a 64 KiB stack through the
			// stackSize argument of the Thread constructor.
			new Thread(tg, r, "mjfa2", 65536L).start();
		} else {
			// The name extra becomes the title of the new master node.
			newMap(fileMeta, item, mime, name);
		}
    }
        
    // Creates a one-node map whose master node is renamed to the title and centred. It saves the
    // map once, then installs it through finishInit without a task fetch.
    public void newMap(FileMeta fileMeta, Meta item, String mime, String title) {
    	ResourceModel resource = new ResourceModel();
		resource.setFileMeta(fileMeta);
		resource.setFile(new File(fileMeta.getLocation().getPath()));
		resource.setItem(item);
    	MapModel mapModel = new MapModel(resource);
		
		String newText = getApplicationContext().getResources().getString(R.string.map_master_node_text);
		NodeModel node = new NodeModel(newText, mapModel.style, mapModel);
		// The master node gets its own graphic and bounds before addMaster; getSelectedNode later
		// treats it as floatingNodes.get(0).
		node.setMaster(true);
		node.graphic = new NodeMasterGraphic(node);
		node.applyBounds(mapModel.linkStorage);
		mapModel.addMaster(node);
		
    	// The model must be set on the controller before the commands below, which run through its
    	// CommandController.
    	nodeController.setMapModel(mapModel);
    	
		RenameCommand rc = new RenameCommand(node, title);
		getNodeController().getCommandController().execute(rc);
		
		CentreNodeCommand cnc = new CentreNodeCommand(node);
		getNodeController().getCommandController().execute(cnc);
		
		// Written before finishInit, so the map exists on disk from the start.
		saveMap();
		mapView.invalidate();
		
		finishInit(mapModel, resource, false);
    }
    
    // Installs a loaded model and queues its first selection. A null model sends RESULT_CANCELED
    // with the resource back to the caller and finishes. The method returns early when onDestroy
    // has already torn down the controller or the view, for example when a slow load finishes
    // after the user left.
    private void finishInit(final MapModel mapModel, final ResourceModel reference, boolean hasReadMapFromFile) {
		if (nodeController == null || mapView == null) return;
		
		if (mapModel != null) {
			// Points the shared image loader at this map's bitmap register before anything draws.
			App.imageLoader.setBitmapRegister(mapModel.getBitmapRegister());

			// Copies the view's current zoom into the model's style, so a model restored from the
			// cache takes on the scale of the new view.
			mapModel.style.scale = mapView.getScale();
			
			CommandController command = nodeController.getCommandController();
			mapModel.style.doShadow = pDoShadow;

			nodeController.setMapModel(mapModel);
			// Collision tracking is registered after setMapModel, once per install.
			mapModel.linkStorage.registerCollisions(nodeController.collisionController);
			
			// Selection order: first the id remembered by onPause or the saved state, then the
			// model's own selection, then the first floating node. An id that is not found in this
			// model gives no selection.
			NodeModel selNode = null;
			if (restoreSelectedNode != null) {
				// Otherwise restore previous selected node from previous screen
				selNode = mapModel.getNode(restoreSelectedNode);
			} else {
				// Or nothing on this map has been selected during this app running session
				selNode = mapModel.state.getSelectedNode();
				if (selNode == null && mapModel.floatingNodes.size() > 0) {
					selNode = mapModel.floatingNodes.get(0);
				}
			}
			
			// Selecting and centring are queued rather than run, and the centre command is marked
			// dirty. The dispatchDelayedCommands call at the end of this method runs them, now
			// that the controller holds the model.
			if (selNode != null) {
				SelectNodeCommand snc = new SelectNodeCommand(selNode);
				CentreNodeCommand cnc = new CentreNodeCommand(selNode);
				cnc.isDirty = true;
				addDelayedCommand(snc);
				addDelayedCommand(cnc);
			}
			// Runs before the queued selection, so the note goes to the node already selected in
			// the model; if none is selected, the note stays pending for the next install.
			if (resumeNodeNote != null) {
				NodeModel sNode = mapModel.state.getSelectedNode();
				if (sNode != null) {
					NoteCommand nc = new NoteCommand(sNode, resumeNodeNote);
					command.execute(nc);
					resumeNodeNote = null;
				}
			}
			
			// From here on, onMapDataChanged re-dispatches delayed commands and redraws.
			mapModel.setMapDataListener(this);
			
			App.setCurrentMap(mapModel);
			
			// EditingState is entered only once per map Uri; onLockAction leaves it, and so does
			// the load-failure handler in init.
			if (!stateManager.hasState(mapModel.resource.getItem().getUri(), EditingState.class)) {
				stateManager.enterState(mapModel.resource.getItem().getUri(), EditingState.class);
			}
			
			// Tasks are fetched only after a fresh read from file, not for cached or new maps, so
			// a resume does not fetch them again.
			if(hasReadMapFromFile){
				fetchTasks();
			}
			
			dispatchDelayedCommands();
		} else {
			// There is an error with openMap
        	Intent failed = new Intent();
            failed.putExtra("mapResource", reference);
            setResult(Activity.RESULT_CANCELED, failed);
            finish();
		}
    }
    
	// May be called from worker threads, as doPhotoResult does; the model's notifyPendingCommands
	// runs on the UI thread.
	public void notifyMapDataChanged(final MapModel mapModel) {
		Runnable r = new Runnable() {
			public void run() {
				mapModel.notifyPendingCommands();
			}
		};

		runOnUiThread(r);
	}

	// OnMapDirtyListener interface
	@Override
	public void onMapDirty(MapModel map) {
		// The first dirty notice starts the checkout; checkOutMap ignores later ones in this
		// activity.
		checkOutMap(map);
	}
	
	// Called by the model through MapDataListener; drains pending commands and actions, then
	// redraws.
	@Override
	public void onMapDataChanged() {
		dispatchDelayedCommands();
		invalidateMapView();
	}
	
	// Handles search intents delivered to the running activity; the query string is looked up as a
	// node id. A hidden node is forced visible and the layout and visible set are recomputed
	// before the node is selected and centred. Other intents are ignored.
	@Override
	protected void onNewIntent(Intent intent) {	
		if(Intent.ACTION_SEARCH.equals(intent.getAction())){
			String query = intent.getDataString();
			NodeModel node = nodeController.getMapModel().getNode(query);

			if(node != null){
				if(!node.isVisible()){
					node.forceShow();
					MapModel map = nodeController.getMapModel();
					nodeController.getMapLayout().validate(map);
					nodeController.display.getVisible(nodeController.display.calculateMapBounds(map), map.linkStorage);
					invalidateMapView();
				}
				
				SelectNodeCommand snc = new SelectNodeCommand(node);
				CentreNodeCommand cnc = new CentreNodeCommand(node);
				
				nodeController.getCommandController().execute(snc);
				nodeController.getCommandController().execute(cnc);
				
				invalidateMapView();
			}
		}
	}
	
    // Sets up globals, preferences and the view tree once per instance. Search intents skip the
    // whole setup and leave the view and controllers unbuilt. The view tree is the map_layout root
    // with the MapView and a full-size MenuFrame stacked over it.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		App.prepare(this);

		// One ImageLoader is shared by all instances through App; it is created only the first
		// time.
		if(App.imageLoader == null){
			App.imageLoader = new ImageLoader(this.getApplicationContext());
		}
		
		mOnReadyActions = new LinkedList<Runnable>();
    	
        App.setLocale(getBaseContext());
        App.setDefaultFolder(getApplicationContext());
		centreOver = null;
        
		if(!Intent.ACTION_SEARCH.equals(getIntent().getAction())) {
		    App.setDPIScale(getApplicationContext());
			
			readPrefs(); // Sets the globals
		
			if (App.fullscreen) {
			    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			}
			
			App.noteBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.note);
			App.initialiseIcons(getApplicationContext());
			uiController = new UIController(this);
			// Setup the map
			if (mapView == null) {
				// The controller is built first because the MapView, the key listener and the
				// later command paths all use it; this activity hears about dirty maps through
				// onMapDirty.
				nodeController = new OperationController(getApplicationContext());
				nodeController.setOnMapDirtyListener(this);
				mapView = new MapView(getApplicationContext(), nodeController, this, this);
				mapView.setId(1234893);
				mapView.setScale(App.initialScale);
				mapView.setOnResizeListener(new MapView.OnResizeListener() {
					@Override
					public void onResize(int width, int height, int oldW, int oldH) {
						// Resizes to an empty size are ignored.
						if (width < 1 || height < 1) return;
						
						// A height change at the same width is read as the soft keyboard:
						// 1080x1920 to 1080x1100 sets the flag, and going back to 1920 clears it.
						// A width change leaves the flag alone.
						if (width == oldW && height < oldH) {
							// KEYBOARD ON
							softKeyBoardVisible = true;
						}
						if (width == oldW && height > oldH) {
							// KEYBOARD OFF
							softKeyBoardVisible = false;
						}
						
						centreMapView(); // Necessary to centre over the Edittext
						
						mapView.invalidate();
						
						if (uiController != null) uiController.redraw();
					}
				});
				mapView.mappings = keyMappings;
				mapView.setOnKeyListener(new MapViewKeyListener(nodeController) {
					@Override
					public boolean uiCommand(int commandID) {
						return uiController.doUICommand(commandID);
					}
				});
				mapView.setFocusable(true);
				mapView.setFocusableInTouchMode(true);
				mapView.requestFocus();
		        
				LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
				p.weight = 1;
				
				// The MenuFrame is added after the MapView, so it lies above it; when the quick
				// toolbar preference is on, onHideMenu brings back the minimal menu.
				MenuFrame menuFrame = new MenuFrame(getApplicationContext());
				mMenuManager = new MenuManager(menuFrame, this);
				mMenuManager.setMenuListener(new MenuManager.OnMenuListener() {
					@Override
					public void onShowMenu() { }
					@Override
					public void onHideMenu() {
						if (App.quickToolbar) mMenuManager.showMinimalistMenu(App.lefty);
					}
				});
				mMenuManager.hideMenu();
	
				setContentView(R.layout.map_layout);
				
				rootLayout = (RelativeLayout) findViewById(R.id.mapLayout);
				rootLayout.addView(mapView);
				rootLayout.addView(menuFrame, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			}
			
			tapNexus = new TapNexusImpl(this);
			
			// if we're launching camera mode, do that now
			if (getIntent() != null && getIntent().getBooleanExtra(LAUNCH_CAMERA_MODE, false)) {
				getIntent().removeExtra(LAUNCH_CAMERA_MODE); // and now kill the flag, this is a one-shot deal
				doCameraMode();
			}
			// create mock for testing if in debug mode
			if ( App.debug ) {
				new MapPhantomImpl(this, rootLayout);
			}
		}
    }
    
    // Routes touches between the MapView and the mental menu while a node is being dragged. When
    // the drag enters the menu's on-screen rectangle, hinting starts once, map scrolling stops and
    // a one-shot drag-end callback hands the dropped node to the menu. Leaving the rectangle
    // undoes all three.
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
    	if ( mMenuManager.isMentalShowing() && mapView.getDragManager().isDragging() ) {
    		// find if over top of menu area
    		Rect outRect = new Rect();
    		// getHitRect is in parent coordinates, so the rectangle is moved to the view's screen
    		// position to compare with raw coordinates: a 200x100 hit rect at screen (50, 300)
    		// becomes 50,300 to 250,400.
    		mMenuManager.getMentalUi().getView().getHitRect(outRect);
    		int[] location = new int[] { 0, 0 };
    		mMenuManager.getMentalUi().getView().getLocationOnScreen(location);
    		outRect.offsetTo(location[0], location[1]);
    		if ( outRect.contains((int) ev.getRawX(), (int) ev.getRawY()) ) {
    			// The isDragHinting check keeps this block from running again on every move event
    			// while the finger stays over the menu.
    			if ( mapView.getDragManager().isDragging() && !mMenuManager.getMentalUi().isDragHinting() ) {
    				mMenuManager.getMentalUi().onMapDragHintStart(mapView.getDragManager().getDragNode());
    				mapView.getDragManager().setScrollingEnabled(false);
    				// handle the end of the drag over the menu area
    				mapView.getDragManager().setOnDragEndCallback(new MapView.DragManager.OnDragEndCallback() {
						@Override 
						public boolean onDragEnd(NodeModel node) {
							// notify ui that the drag is totally done, pass node
							mMenuManager.getMentalUi().onMapDragHintEnd(node);
							mMenuManager.getMentalUi().onNodeDropped(mapView.getDragManager().getDragNode(), node);
							mapView.getDragManager().setOnDragEndCallback(null);
							return true; // we are handling it, nothing happens here
						}
					});
    			}
    		} else {
    			// mental ui StartDragEffect, drag ended
    			if ( mMenuManager.getMentalUi().isDragHinting() ) {
    				mapView.getDragManager().setScrollingEnabled(true);
    				mMenuManager.getMentalUi().onMapDragHintEnd(mapView.getDragManager().getDragNode());
    				mapView.getDragManager().setOnDragEndCallback(null); // remove the callback that may have been new'd up
    			}
    		}
    	}
    	
    	// In touch-intercept mode the MapView gets every event directly. Only ACTION_UP also goes
    	// on to the normal dispatch; the others stop here with false.
    	if ( mMenuManager.isTouchInterceptMode() ) {
    		mapView.dispatchTouchEvent(ev);
    		if ( ev.getAction() != MotionEvent.ACTION_UP ) return false;
    	}
    	return super.dispatchTouchEvent(ev);
    }
    
    // Persists what must survive leaving the screen: the selected node id, any open note (saved
    // and committed), text being edited, the map file and the auxiliary preferences. Dialogs and
    // progress dialogs are dismissed and the icon and model caches released before super.onPause.
    @Override
	protected void onPause() {
    	NodeModel selected = getSelectedNode();
    	if (selected != null) restoreSelectedNode = selected.getID();
    	
    	if (busyDialog != null) {
    		busyDialog.dismiss();
    	}
    	
    	if (uiDialog != null) {
    		uiDialog.dismiss();	
    	}
    	
    	if (noteDialog != null) {
    		noteDialog.saveChanges(nodeController);
    		noteDialog.commit();
    	}

    	uiController.commitEditText();
    	
    	if (displayDialog != null) {
    		displayDialog.dismiss();
    		displayDialog = null;
    	}
    	
    	// Errors from clearing caches are ignored so that the save below still runs.
    	try {if (nodeController.getMapModel() != null) nodeController.getMapModel().clearCaches();} catch (Exception e) {}
    	
    	saveMap();
    	if (iconDialogManager != null) {
    		iconDialogManager.cleanUp();
    		iconDialogManager = null;
    	}
    	saveAuxillaryPrefs();
    	unregisterUiEvents();
    	
    	if (pd != null) {
    		try {pd.dismiss();} catch (Exception e){}
    		pd = null;
    	}
    	
		super.onPause();
	}

	// Brings the model back and drains pending work. With no model in the controller and none in
	// App.mapCache for the intent data, init loads one. Otherwise the cached or still-held model
	// is reinstalled through finishInit without a task fetch.
	@Override
    protected void onResume() {
    	super.onResume();
    	registerUIEvents();
    	
        // Operators get this activity as their context before init performs any lookups.
        operatorManager.notifyContextChange(this);
        
    	readPrefs();
    	
    	// Re-attaches a task fetch that outlived the previous instance, so its callbacks reach
    	// this one.
    	if (fetchTasksJob != null) {
    		fetchTasksJob.setUiCallback(this);
    	}
    	
    	// The cache is keyed by the intent data string, the same key onSaveInstanceState uses.
    	final Uri path = getIntent().getData();
        MapModel cache = null;
        if (path != null) cache = getCachedMap(path.toString());
        
    	if (nodeController.getMapModel() == null && cache == null) init();
    	else {
    		if (nodeController.getMapModel() == null && cache != null) {
    			Logger.log(MapActivity.class.getSimpleName(), "Restoring map from app cache");
    			nodeController.setMapModel(cache);
    		} else {
    			Logger.log(MapActivity.class.getSimpleName(), "Restoring map from activity cache");
    		}
    		App.setCurrentMap(nodeController.getMapModel());
    		finishInit(nodeController.getMapModel(), nodeController.getMapModel().resource, false);
    	}
    	
        App.setDefaultFolder(getApplicationContext());
        App.setDPIScale(getApplicationContext());
    	
    	// centreOver is used once: the node is centred, the view redrawn and the field cleared.
    	if (centreOver != null) {
    		CentreNodeCommand cnc = new CentreNodeCommand(centreOver);
    		getNodeController().getCommandController().execute(cnc);
    		invalidateMapView();
    		centreOver = null;
    	}
    	
    	if (App.quickToolbar) mMenuManager.getMenuBridge().showMiniNodeMenu(App.lefty);
    	mMenuManager.showGatewayMenu(App.lefty);
    
    	// hide the notification bar
    	fullscreenHandler.sendEmptyMessageDelayed(0, 1010L);
    	
		// Runs after init has either installed a model at once (new or cached) or started a
		// background load. In the latter case the dispatch guard fails and the work waits for
		// finishInit.
		dispatchDelayedCommands();
    }
    
	// Saves the view scale, the bridge callback, the selected node id, the menu state and an open
	// note's text, id and cursor. It also parks the live model in App.mapCache, so the next
	// instance can skip reading the file.
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putFloat("scale", mapView.getScale());
		// The callback travels as a Serializable; onRestoreInstanceState gives it back to the
		// mental menu.
		outState.putSerializable("activityBridgeCallback", activityBridgeCallback);
		
		try {
			NodeModel selectedNode = getSelectedNode();
			if (selectedNode != null) outState.putString("selectedNode", selectedNode.getID());
		} catch (Exception e) {
			// fine
		}
		
		Bundle menuState = mMenuManager.getState();
		outState.putBundle("menuState", menuState);
		
		if (nodeController.getMapModel() != null) {
			String location = nodeController.getMapModel().resource.getFileMeta().getLocation().toString();
			outState.putSerializable("location", location);
			// Keyed by the intent's data, which onResume looks up (for content launches the
			// location is a fresh copy of the content).
			App.mapCache.put(getIntent().getData() != null ? getIntent().getData().toString() : location, nodeController.getMapModel());
		}
		
		if (noteDialog != null && noteDialog.getDialog().isShowing()) {
			outState.putString("noteText", noteDialog.getText());
			outState.putString("noteId", noteDialog.getNodeId());
			outState.putInt("notePos", noteDialog.getPosition());
		}
	}
	
	// Takes a model out of App.mapCache. An entry is returned and removed when its resource has no
	// working dir or its working dir still exists on disk. When the directory is gone, the entry
	// is left in place and null is returned.
	private MapModel getCachedMap(String location) {
        if (App.mapCache.containsKey(location) == true) {
        	MapModel model = App.mapCache.get(location);
        	if (model.resource.getWorkingDir() == null) {
        		App.mapCache.remove(location);
        		return model;
        	}
        	
        	File testDir = new File(model.resource.getWorkingDir());
        	if (testDir.exists()) {   
        		App.mapCache.remove(location);
        		return model;
        	}
        }
        
        return null;
	}
	
	// Restores what onSaveInstanceState stored. It runs after onCreate and before onResume, so the
	// selected id is ready for finishInit and the note editor reopens before onResume reinstalls
	// the map.
	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    	
    	float scale = savedInstanceState.getFloat("scale", 1);
    	mapView.setScale(scale);
    	mCurrentMap = null;
    	
    	// A note editor that was open at save time is rebuilt with its text and cursor; for
    	// example text "buy milk" with notePos 3 reopens with the cursor after "buy".
    	if (savedInstanceState.containsKey("noteText")) {
    		String note = savedInstanceState.getString("noteText");
    		String noteId = savedInstanceState.getString("noteId");
    		int pos = savedInstanceState.getInt("notePos");
    		showNoteDialog(createNoteEditorDialog(noteId, note, pos));
    	}
    	
    	if (savedInstanceState.containsKey("menuState")) {
    		Bundle menuState = savedInstanceState.getBundle("menuState");
    		mMenuManager.setState(menuState);
    	}
    	
    	// The restored bridge callback is handed back to the mental menu, so the pending result
    	// can still reach it.
    	if (savedInstanceState.containsKey("activityBridgeCallback")) {
    		activityBridgeCallback = (ResultCallback)savedInstanceState.getSerializable("activityBridgeCallback");
    		if (activityBridgeCallback != null) mMenuManager.getMentalUi().updateCallback(activityBridgeCallback);
    	}
    	
    	String selectedNodeId = savedInstanceState.getString("selectedNode");
    	if (selectedNodeId != null) restoreSelectedNode = selectedNodeId;
    }
	
    // Every result is wrapped in a runnable and queued on mOnReadyActions, then a dispatch is
    // tried at once. When the activity was recreated while the other app ran, no model exists yet,
    // so the runnable waits until finishInit or onResume drains the queue with a model in place.
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
    	Runnable r = new Runnable() {
			@Override
			public void run() {
				switch(requestCode) {
			    	// A picked file becomes a file link on the selected node. With itemJson,
			    	// connect-type operators get a web link built from the item id, and other
			    	// operators a file Uri from the item's parent path and name. Without itemJson,
			    	// or with an unknown authority, the returned data string is used as it is.
			    	case FILE_BROWSE_RESULT:
			    		if (data != null) {
			    			ResourceModel resource = getNodeController().getMapModel().resource;
			    		
			    			String fileUri = data.getDataString();
			    			
			    			String itemJson = null;
			    			if (data.getExtras() != null) itemJson = data.getExtras().getString("itemJson");
			    			if (itemJson != null) {
			    				Meta linkedItem = Meta.fromJson(itemJson);
			    				try {
			    					UriOperator operator = getUriOperator(linkedItem.getAuthority());
			    					
			    					if (operator.getOperatorType().toString().toLowerCase().startsWith("connect")) {
			    						Uri linkUri = Uri.parse(fileUri);
			    						// Two-step format: the first call keeps a literal %s and
			    						// the second fills in the id, so an environment URL E and
			    						// id 42 give E/link/#!file=42.
			    						String newUrl = String.format("%s/link/#!file=%s", operator.getPresentableEnvironmentUrl(), "%s");
			    						String id = Meta.getId(linkUri);
			    						fileUri = String.format(newUrl, id);
			    						
			    						// A local file map picked under a connect-type operator
			    						// cannot be linked; a toast explains this and no command
			    						// is queued.
			    						if (linkUri.getScheme().equalsIgnoreCase("file")) {
				    						String message = getString(R.string.connect_unable_to_link_local_map);
				    						Toast.makeText(MapActivity.this, message, Toast.LENGTH_SHORT).show();
				    						
				    						break;
				    					}
			    					} else {
			    						File attachment = new File(linkedItem.getParent().getPath(), linkedItem.getName());
				    					fileUri = Uri.fromFile(attachment).toString();
			    					}
			    				} catch (IllegalArgumentException e) {
			    					// if there was an exception find responsible operator, we'll ignore json
			    					// metadata and drop into non-cloud deal
			    				}
			    			}
			    			
			    			
			    			// This runs while ready actions are being drained, after the delayed
			    			// list was already processed, so the command runs at the next
			    			// dispatch, such as the one at the end of onResume.
			    			NodeModel sNode = getSelectedNode();
			    			FileLinkCommand flc = new FileLinkCommand(sNode, fileUri, resource);
			    			addDelayedCommand(flc);
				    	} 
			    		break;
			    		
			    	case IMAGE_BROWSE_RESULT:
			    		// Only an OK result with data makes an image command; cancelling the
			    		// picker leaves the node unchanged.
			    		if (resultCode == Activity.RESULT_OK && data != null) {
			    			NodeModel sNode = getSelectedNode();
			    			TopicImageCommand tic = new TopicImageCommand(sNode, data.getData(), nodeController.getMapModel().resource);
			    			addDelayedCommand(tic);
			    		}
			    		break;
			    		
			    	case NODE_NOTE_RESULT:
			    		if (resultCode == Activity.RESULT_OK) {
					    	CommandController command = nodeController.getCommandController();
					    	MapModel mapModel = nodeController.getMapModel();
					    	
							String note = data.getExtras().getString("note");

					    	if (mapModel != null) {
					    		NodeModel node = mapModel.state.getSelectedNode();
					    		if (node != null) {
					    			NoteCommand nc = new NoteCommand(node, note);
					    			command.execute(nc);
					    		}
					    	} else { 
					    		// No model yet, so the note waits in resumeNodeNote for
					    		// finishInit.
					    		resumeNodeNote = note;
					    	}
					    	mapView.invalidate();
				    	}
			    		break;
			    		
			    	case ACTION_PHOTO_RESULT:
				    	if (resultCode == Activity.RESULT_OK) {
				    		doPhotoResult();
				    	}
				    	break;
				    	
			    	case PREFERENCE_RESULT:
			    		readPrefs();
			    		break;
			    		
			    	case TRAY_ACTIVITY_BRIDGE_RESULT:
			    		// The bridge callback gets any result code, including cancelled, and is
			    		// then released so another bridged activity can start.
			    		activityBridgeCallback.onActivityResult(resultCode, data);
			    		activityBridgeCallback = null; // release
			    		break;
			    	case CAMERA_ACTIVITY_RESULT:
			    		if (resultCode == Activity.RESULT_OK) doCameraResult(data);
			    		break;
			    		
			    	case TASKS_ACTIVITY_RESULT:
			    		if (resultCode == Activity.RESULT_OK) doTaskResult(data);
			    		break;
			    }
			}
		};
		
		mOnReadyActions.add(r);
		dispatchDelayedCommands();
    }
	
	// Runs on the UI thread from the ready-action queue. A worker thread applies the EXIF rotation
	// of the captured JPEG, then queues a TopicImageCommand for the node that was selected here
	// and notifies the model.
	private void doPhotoResult() {
		if (sPhotoUri != null) {
			final ResourceModel resource = nodeController.getMapModel().resource;
			final NodeModel sNode = getSelectedNode();
			final MapModel mapModel = nodeController.getMapModel();

			// Created on the UI thread, so the toast it shows is posted there from the worker.
			final Handler toastHandler = new Handler() {
				@Override
				public void dispatchMessage(Message msg) {
					Toast.makeText(MapActivity.this, R.string.map_toast_processing_image, Toast.LENGTH_SHORT).show();
				}
			};
			
			Runnable r = new Runnable() {
				@Override
				public void run() {
					Uri photoUri = Uri.parse(sPhotoUri.toString());
					try {
						// Maps the EXIF orientation to degrees: ROTATE_90 gives 90, ROTATE_180
						// gives 180 and ROTATE_270 gives 270. Normal or other values give 0, and
						// the photo is used untouched.
						int orientation = new ExifInterface(photoUri.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
						
						int rotate = 0;
						switch(orientation) {
							case ExifInterface.ORIENTATION_ROTATE_180:
								rotate = 180;
								break;
							case ExifInterface.ORIENTATION_ROTATE_90:
								rotate = 90;
								break;
							case ExifInterface.ORIENTATION_ROTATE_270:
								rotate = 270;
								break;
						};
						
						Logger.log("Photo", "Rotation: " + rotate);
						if (rotate > 0) {
							toastHandler.sendEmptyMessage(0);
							
							// The rotated JPEG from CameraActivity.rotateJpg replaces the capture
							// only when it exists and is non-empty, and the first file is then
							// deleted. Any IOException leaves the unrotated photo in use.
							byte[] photoData = IOUtils.toByteArray(new FileInputStream(photoUri.getPath()));
							File file = CameraActivity.rotateJpg(photoData, rotate);
							if (file.exists() && file.length() > 0) {
								File existing = new File(photoUri.getPath());
								if (existing.exists()) existing.delete();
								photoUri = Uri.fromFile(file);
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
					}

					// Queued rather than executed because this runs off the UI thread;
					// notifyMapDataChanged then hands control back to the UI thread.
					TopicImageCommand tic = new TopicImageCommand(sNode, photoUri, resource);
					addDelayedCommand(tic);
					notifyMapDataChanged(mapModel);
				}
			};
			
			new Thread(r).start();
		}
	}
	
	// Builds one child node per camera result under the selected node, or under its parent when
	// insert_mode is 1 and a parent exists. Each node is inserted, given an image-style graphic
	// and gets the photo as its topic image, after which the last one is centred and selected.
	// Queued on mOnReadyActions, so it runs in the same drain that called it.
	private void doCameraResult(final Intent data) {
		if (data == null) return;
		
		Runnable r = new Runnable(){
			@Override
			public void run() {
				// The results travel in the callback object passed back through the intent;
				// clearResults empties it once all the nodes are made.
				CameraDevil.GetResultsCallback callback = (CameraDevil.GetResultsCallback) data.getSerializableExtra("callback");

				CentreNodeCommand cnc = null;
				SelectNodeCommand snc = null;
				
				int i = 1;
				NodeModel parent = getSelectedNode();
				
				if ( data.getIntExtra("insert_mode", 0) == 1 && parent.parentNode != null ) {
					parent = parent.parentNode;
				}
				
				for (TrayThing item : callback.getResults()) {
					MapModel mapModel = nodeController.getMapModel();
					// Default titles count up as the camera_photo_title string followed by 1, 2,
					// 3, unless the item carries its own text.
					String text = getResources().getString(R.string.camera_photo_title) + " " + i;
					if ( item.getText() != null ) text = item.getText(); 
					
					NodeModel node = new NodeModel(text, mapModel.style, mapModel);
					
					DockModel dock = parent.pDock;
					// Spreads the photos over both docks: odd counts (1, 3, ...) use sDock when
					// the parent has one, and even counts use pDock.
					if ( parent.sDock != null && i % 2 != 0 ) dock = parent.sDock;
					InsertCommand ic = new InsertCommand(node, parent, new Rect(), dock, true);
					nodeController.getCommandController().execute(ic);
					
					// The style is copied from the node's style with only its graphic changed, and
					// applied through a StyleCommand like the other steps.
					NodeStyle style = new NodeStyle(node.style);
					style.graphic = 3;
					
					StyleCommand sc = new StyleCommand(node, style, false);
					nodeController.getCommandController().execute(sc);
					
					TopicImageCommand image = new TopicImageCommand(node, item.getData(), nodeController.getMapModel().resource);
					nodeController.getCommandController().execute(image);
					
					cnc = new CentreNodeCommand(node);
					snc = new SelectNodeCommand(node);
				
					i++;
				}
				
				// Only the last inserted node is centred and selected; with no results nothing
				// moves.
				if ( cnc != null && snc != null ) {
					nodeController.getCommandController().execute(cnc);
					nodeController.getCommandController().execute(snc);
				}

				notifyMapDataChanged(nodeController.getMapModel());
				callback.clearResults();
			}
		};
		
		mOnReadyActions.add(r);
	}
	
	// Applies ActivityTaskForm's result to the selected node. A returned DTO renames the node if
	// the title changed, sets its task and links the task's page; no DTO means the task was
	// deleted, so the task and link are cleared. Child nodes are then matched to the returned DTOs
	// by topic id. Nothing happens when no node is selected.
	private void doTaskResult(final Intent data) {
		if (data == null) return;
		
		Runnable r = new Runnable() {
			@Override
			public void run() {
				NodeModel node = getSelectedNode();
				MapModel map = nodeController.getMapModel();
				if(node == null) {
					Logger.log("SendToTask", "Selected Node IS NULL!");
					
				} else { // Node is not null
					
					TasksDto dto = (TasksDto) data.getSerializableExtra("RESULT_SN_DTO");
					if(dto != null) { // Result when node has a task

						// Update the node text if the task title changed
						String oldName = node.getText();
						String newName = dto.getName();
						// The text is set directly on the node rather than through a command.
						if(!oldName.equals(newName)) {
							node.setText(newName);
						}
						
						TaskModel task = TasksDto.getTaskModelFromDto(dto, node, map);
						
						getNodeController().getCommandController().execute(new TaskCommand(node, task));
						
						String url = getUriOperator(map.resource).getEnvironmentUrl();
						if(url != null) {//Add Attachment/ hyperlink to connect task url on the current node
							Uri host = Uri.parse(url);
							String tasksUrl = String.format("https://%s/action/task/%s", host.getHost(), task.getId());
							FileLinkCommand flc = new FileLinkCommand(node, tasksUrl, map.resource);

							getNodeController().getCommandController().execute(flc);
						}
						
					} else { // No Data returned implies that task has been deleted
						
						Logger.log("SendToTask", "Returned Intent IS NULL!");
						getNodeController().getCommandController().execute(new TaskCommand(node, null));
						FileLinkCommand flc = new FileLinkCommand(node, null, nodeController.getMapModel().resource);
						getNodeController().getCommandController().execute(flc);
					}
					
					ArrayList<TasksDto> subNodesDtoList = (ArrayList<TasksDto>) data.getSerializableExtra("RESULT_SUBNODES_DTO_LIST");
					ArrayList<NodeModel> subNodesModelList = node.subNodes;

					if((subNodesDtoList != null) && (subNodesModelList != null)) {
						// Update the children nodes
						Logger.log("SendToTask", "DTO LST SZ = " + subNodesDtoList.size());
						for(TasksDto td : subNodesDtoList) {
							Logger.log("SendToTask", "DTO.name = " + td.getName() + " [[~ DTO TASK ID = " + td.getId());
						}
						for(NodeModel subNode : subNodesModelList) {
							if(subNode != null) {
								// Children without a matching DTO keep their tasks as they are.
								TasksDto snDto = TasksUtil.getDtoFromListByTopicId(subNode.getID(), subNodesDtoList);
								if(snDto != null) {
									// Update the subnodes from the subNodeDtoListFetched
									getNodeController().getCommandController()
	                                    .execute(new TaskCommand(subNode, (TasksDto.getTaskModelFromDto(snDto, subNode, map))));
								}
							}
						}
					} else {
						Logger.log("SendToTask", "No Sub Nodes Info");
					}
					
					notifyMapDataChanged(nodeController.getMapModel());
				}
			}
		}; 
		
		mOnReadyActions.add(r);
	}
	
	private void addDelayedCommand(IDelayedCommandModel command) {
		MapActivity.delayedCommands.add(command);
	}
	
	// Runs only once the controller, its CommandController and a map model exist; until then
	// everything stays queued. Each delayed command is given the currently selected node, then
	// built, executed and removed, followed by a redraw. Afterwards the uri menu is refreshed and
	// the ready actions run in FIFO order, including any added while draining.
	private void dispatchDelayedCommands() {
		if(delayedCommands != null && getNodeController() != null && getNodeController().getCommandController() != null && getNodeController().getMapModel() != null) {
			Iterator<IDelayedCommandModel> it = delayedCommands.iterator();
			while(it.hasNext()) {
				IDelayedCommandModel delayedCommand = it.next();
				delayedCommand.setSelectedNode(getSelectedNode());
				CommandModel command = delayedCommand.getCommand();
				getNodeController().getCommandController().execute(command);
				it.remove();
				invalidateMapView();
			}
			mMenuManager.getMenuBridge().refreshUriMenu();
			if (mOnReadyActions != null) {
				while (mOnReadyActions.size() > 0) {
					Runnable r = mOnReadyActions.poll();
					r.run();
				}
			}
		}
	}
	
	// The shared image loader may call back from any thread, so the work is posted to the UI
	// thread. There the model is marked dirty and the view redrawn, unless the model has gone.
	private void registerUIEvents() {
		App.imageLoader.setOnImageLoadedListener(new ImageLoader.OnImageLoaded() {
			@Override
			public void onImageLoaded(NodeModel node) {
				Runnable r = new Runnable(){
					@Override
					public void run() {
						if(nodeController != null && nodeController.getMapModel() != null) {
							nodeController.getMapModel().dirty = true;
							invalidateMapView();
						}
					}
				};
				
				runOnUiThread(r);
			}
		});
	}
	
	private void unregisterUiEvents() {
		// nothing to do
	}
	
	// Releases the model and view references. The finally block nulls them even if finishing the
	// view throws, so late callbacks such as finishInit see null and return.
	protected void tidyUp() {
		try {
			if (nodeController != null) {
				nodeController.setMapModel(null);
			}
			if (mapView != null) {
				mapView.finishUp();
			}
			
			App.setCurrentMap(null);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			mapView = null;
			pd = null;
			uiController = null;
			nodeController = null;
			rootLayout = null;
		}
	}

	@Override
	protected void onDestroy() {
		tidyUp();
		super.onDestroy();
	}
	
	// Collapses every main branch, then selects and centres the root node.
	public void collapseAll() {
		MapModel mapModel = nodeController.getMapModel();
		setMapCollapsed(true);
		SelectNodeCommand snc = new SelectNodeCommand(mapModel.getRootNode());
		CentreNodeCommand cnc = new CentreNodeCommand(mapModel.getRootNode());
		getNodeController().getCommandController().execute(snc);
		getNodeController().getCommandController().execute(cnc);
		invalidateMapView();
	}

	public void expandAll() {
		setMapCollapsed(false);
		invalidateMapView();
	}
	// Background changes go through BackgroundCommand; the picker starts on the current background
	// colour and offers the recent node colours.
	public void chooseBackgroundColor() {
		final CommandController command = nodeController.getCommandController();
		final MapModel mapModel = nodeController.getMapModel();
		
		ColorPickerDialog.OnColorChangedListener onChange =	new ColorPickerDialog.OnColorChangedListener() {
			public void colorChanged(int color) {
				BackgroundCommand bc = new BackgroundCommand(color);
				command.execute(bc);
				mapView.invalidate();
			}
		};

		Dialog colourPicker = new ColorPickerDialog(this, onChange, mapModel.style.bgColour, App.lastNodeColours);
		safeShowDialog(colourPicker);
	}
	
	public void doUndo() {
		uiController.doUndo();
	}
	
	public void doUndoConfirm() {
		showDialog(CONFIRM_UNDO_DIALOG);
	}
	
	public void doHelp() {
		uiController.tidyUpNodeText();
		showHelp();
	}
	
	// The items carry the MENU_ ids handled in onOptionsItemSelected; the order here is the
	// display order.
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_UNDO, 0, R.string.map_menu_undo);
		menu.add(0, MENU_NODE, 0, R.string.map_menu_node);
		menu.add(0, MENU_AUTOSTYLE, 0, R.string.map_menu_autostyle);
		menu.add(0, MENU_BG_COLOUR, 0, R.string.menu_edit_background);
		menu.add(0, MENU_EXPAND_ALL, 0, R.string.menu_zoom_expand_all);
		menu.add(0, MENU_COLLAPSE_ALL, 0, R.string.menu_zoom_collapse_all);
		menu.add(0, MENU_QUICKSEARCH, 0, R.string.menu_zoom_search);
		menu.add(0, MENU_SHARE, 0, R.string.menu_tools_export);
		menu.add(0, MENU_SETTINGS, 0, R.string.connect_menu_settings);
		menu.add(0, MENU_HELP, 0, R.string.map_menu_help);
		return true;
	}

	// The map is saved before any item runs, whatever the choice; save errors are printed and the
	// item still runs. Unknown ids return false so the framework can handle them.
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		
		try { saveMap(); } catch (Exception e) {e.printStackTrace();}
		
		MapModel mapModel = nodeController.getMapModel();
		
		switch (item.getItemId()) {
			case MENU_UNDO:
				doUndo();
				break;

			case MENU_EXPAND_ALL:
				expandAll();
				break;

			case MENU_COLLAPSE_ALL:
				collapseAll();
				break;

			case MENU_AUTOSTYLE:
				uiController.tidyUpNodeText();
				nodeController.autoStyle();
				mapView.invalidate();
				break;

			case MENU_BG_COLOUR:
				chooseBackgroundColor();
				break;

			case MENU_SHARE:
				doExport();
				break;

			case MENU_NODE:
				// With a selection, the options tip shows only the first time; without one, a
				// no-node toast is shown.
				NodeModel node = mapModel.state.getSelectedNode();
				if (node != null) {
					if (!shownToolbarMessage) {
						String optionsTip = getString(R.string.map_node_options_tip);
						Toast.makeText(getApplicationContext(), optionsTip, Toast.LENGTH_LONG).show();
						shownToolbarMessage = true;
						if (getIntent() != null) getIntent().putExtra("shownToolbarMessage", true);
					}
				} else {
					String noNodeText = getApplicationContext().getResources().getString(R.string.map_no_node_selected);
					Toast.makeText(getApplicationContext(), noNodeText, Toast.LENGTH_SHORT).show();
				}
				break;
				
			case MENU_HELP:
				doHelp();
				break;

			case MENU_SETTINGS:
				// Leave edit mode
				uiController.tidyUpNodeText();
				// The preferences screen returns as PREFERENCE_RESULT, which rereads the settings
				// with readPrefs.
				Intent i = new Intent(this, AppPreferences.class);
				startActivityForResult(i, PREFERENCE_RESULT);
				break;
				
			case MENU_QUICKSEARCH:
				onSearchRequested();
				break;
				
			default:
				handled = false;
		}
		
		return handled;
	}
	
	// Wraps the collapse commands for all children of the root between begin and finished, so the
	// controller treats them as one group; a root without children does nothing.
	private void setMapCollapsed(boolean collapsed) {
		if (getNodeController().getMapModel().getRootNode().subNodes != null) {
			getNodeController().getCommandController().begin();
			for (NodeModel sNode : getNodeController().getMapModel().getRootNode().subNodes) {
				CollapseCommand cc = new CollapseCommand(sNode.pDock, collapsed, true);
				getNodeController().getCommandController().execute(cc);
			}
			getNodeController().getCommandController().finished();
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}
	
	/**
	 * Handle the add node button click from the keyboard toolbar.
	 */
	public void onAddButtonClick() {
		// Does nothing while the map view is locked or nothing is selected. A collapsed dock is
		// expanded first so the new child shows, then the new child's text is opened for editing.
		if (!mapView.isLocked()) {
			NodeModel node = nodeController.getMapModel().state.getSelectedNode();
			if (node != null) {
				if (node.pDock.collapsed == true) node.pDock.setCollapsed(false);
				NodeModel newNode = nodeController.addNode(node);
				mapView.invalidate();
				uiController.editNodeText(newNode);
			}
		}
	}
	
	/**
	 * Handle the long press keyboard accessory button click.
	 */
	public void onLongPressClick() {
		// Adds a sibling of the selected node and edits its text. The root has no parent, so for
		// the root it falls back to adding a child through onAddButtonClick.
		if (!mapView.isLocked()) {
			NodeModel node = nodeController.getMapModel().state.getSelectedNode();
			if (node != null) {
				if (node.parentNode != null) {
					NodeModel newNode = nodeController.addNode(node.parentNode);
					invalidateMapView();
				
					SelectNodeCommand snc = new SelectNodeCommand(newNode);
					nodeController.getCommandController().execute(snc);
		
					editNodeText(newNode);
				} else {
					// Add a root node
					onAddButtonClick();
				}
			}
		}
	}
	
	public void onRemoveButtonClick() {
		MapModel mapModel = nodeController.getMapModel();
		if (mapModel != null) {
			// The root cannot be deleted; for other nodes the confirm dialog appears only when no
			// text is being edited.
			if (mapModel.getRootNode().state == NodeState.SELECTED) {
				Toast.makeText(this, R.string.map_toast_central_topic_delete_not_allowed, Toast.LENGTH_SHORT).show();
			} else {
				if (uiController.isEditMode() == false) showDialog(DELETE_DIALOG);
			}
		}
	}
	
	/**
	 * Centre the view on a node.
	 * @param node Node to center on
	 * @param forceVisible Force the node to be made visible
	 * @param forceLayout Force the node to be positioned again
	 */
	public void centreOverNode(NodeModel node, Boolean forceVisible, Boolean forceLayout) {
		// forceVisible shows a hidden node and recomputes the layout and visible set at once, so
		// the view can scroll to real coordinates. forceLayout invalidates the node's dock and
		// flags the node for repositioning.
		if (node != null) {
			if (forceVisible && !node.isVisible()) {
				node.forceShow();
				// Force an immediate layout cycle on MapModel.
				nodeController.getMapLayout().validate(nodeController.getMapModel());
	    		nodeController.display.getVisible(nodeController.display.calculateMapBounds(nodeController.getMapModel()),
	    						nodeController.getMapModel().linkStorage);
			}
			
			if(forceLayout) {
				DockModel dock = node.dock;
				if(dock != null) dock.invalidate();
				node.forcePosition = true;
				invalidateMapView();
			}
			mapView.centreOverNode(node);
		}
	}
	
	/**
	 * Centre the viewport in MapView on the node being renamed, or else the selected node.
	 */
	private void centreMapView() {
		// Prefers the node being renamed, so the edit box stays in view after the keyboard resizes
		// the view; the edit box is then placed over that node.
		MapModel mapModel = nodeController.getMapModel();
		if (mapModel != null) {
			NodeModel centreNode = uiController.getRenameNode();
			if ( centreNode == null ) centreNode = mapModel.state.getSelectedNode();
			if (centreNode != null) {
				centreOverNode(centreNode, false, false);
				uiController.positionEditText(centreNode);
			}
		}
	}
	
	/**
	 * Calculate the number of seconds since the map file was last saved
	 * @param file Map File to check
	 * @return Seconds since last save, -1 if the file does not exist, -2 if file is null
	 */
	private long lastSavedSeconds(File file) {
		// Integer division drops the milliseconds before rounding, so a file modified 45999 ms ago
		// gives 45.
		long seconds = -1;
		if (file == null) {
			seconds = -2;
		} else {
			try {
				if (file.exists()) {
					long modified = file.lastModified();
					long now = new Date().getTime();
					seconds = Math.round((now - modified) / 1000);
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		return seconds;
	}
	
	/**
	 * Save the current map to its location file if enough time has past since the
	 * last previous save. (last save is > 30 seconds ago)
	 */
	public void timedSave() {
		// Saves when the map's file is missing or was written more than 30 seconds ago: 45 seconds
		// since the last write triggers a save, 20 does not. No controller, model or file means no
		// save; errors are printed.
		try {
			if (nodeController != null && nodeController.getMapModel() != null) {
				File file = nodeController.getMapModel().resource.getFile();
				if (file != null) {
					if (!file.exists()) {
						saveMap();
					} else {
						if (lastSavedSeconds(file) > 30) {
							saveMap();
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// Returns false only if the map has no file to save to
	public boolean saveMap() {
		return saveMap(new OnEmptySaveCallback());
	}
	
	// Returns false only if the map has no file to save to
	public boolean saveMap(SaveCallback callback) {
		// Saves asynchronously. An unchanged map only leaves ModifiedState and calls onSave at
		// once; if its operator cannot be found, it is saved in full anyway. Otherwise a MapModel
		// built from the current one is written to a working file beside the map, and onAfter
		// swaps it in once it is written.
		final SchemaManager sm = new SchemaManager();
		
		MapModel mapModel = nodeController.getMapModel();
		if (mapModel == null) {
			return true;
		}
		
		// An unchanged map only needs its modified state cleared
		if (mapModel.resource.changed == false) {
			Uri uri = mapModel.resource.getFileMeta().getUri();
			try {
				UriOperator operator = getUriOperator(mapModel.resource);
				StateManager stateManager = operator.getContextManager().getStateManager();
				if (stateManager.hasState(uri, ModifiedState.class)) {
					stateManager.exitState(uri, ModifiedState.class);
				}
				
				callback.onSave();
				return true;
			} catch (IllegalArgumentException e) {}
		}
		
		if (mapModel.resource.getFile() == null) return false;
		
		final File mmFile = mapModel.resource.getFile();
		final File originalFile = new File(mapModel.resource.getFile().getPath());
		final String workingDir, workingName;
		final File workingFile;
		
		// For /maps/Plan.mmap the working file is /maps/ followed by SchemaManager's temp name for
		// Plan.mmap, so the renames in onAfter stay within one folder.
		workingDir = mmFile.getParent() + File.separatorChar;
		workingName = sm.getTempName(mmFile.getName());
		workingFile = new File(workingDir + workingName);
		
		// A target date set by onLockAction is used once and then cleared; otherwise the file time
		// is now.
		long fileTime = System.currentTimeMillis();
		if (mapModel.resource.getTargetDate() != null) {
			fileTime = mapModel.resource.getTargetDate();
			mapModel.resource.setTargetFileDate(null);
		}
		
		// Used to set the last modified file date of the original map on successful save
		final long targetDate = fileTime;
		// The save count only grows; onLockAction treats any count above 0 as modified.
		int saveCount = mapModel.resource.getSaveCount();
		mapModel.resource.setSaveCount(++saveCount);

		final MapModel mapCopy = new MapModel(mapModel);
		final ResourceModel rModel = mapCopy.resource;

		// Runs after MapFactory writes the working file. Only a non-empty working file is swapped
		// in; for an empty one onAfter does nothing, leaving the map file and its backup
		// untouched.
		final Runnable onAfter = new Runnable() {
			public void run() {
				Logger.log("FileSave", "Working file: " + workingFile.getPath() + " " + workingFile.length());
				if (workingFile.length() > 0) {
					String bakName = sm.getBackupName(mmFile.getName());
					
					// When SchemaManager gives a backup name, the current map file becomes the
					// backup and replaces any earlier one; with no name, the current file is
					// deleted just below instead.
					if (bakName != null) {
						File bak = new File(workingDir + bakName);
						if (bak.exists()) bak.delete();
						mmFile.renameTo(bak);
					}
					if (originalFile.exists()) originalFile.delete();
					workingFile.renameTo(originalFile);
					rModel.setLastModified(targetDate);
					
					Uri uri = rModel.getFileMeta().getUri();
					try {
						UriOperator operator = getUriOperator(rModel);
						StateManager stateManager = operator.getContextManager().getStateManager();
						// SavingState ends and ModifiedState is cleared only after the file swap.
						// An unknown operator skips these state updates, but the callback still
						// runs.
						stateManager.exitState(uri, SavingState.class);
						
						Logger.log("FileSave", "File saved: " + workingFile.getPath() + " " + workingFile.length());
						
						operator.getContextManager().getEventManager().fire(new OnFinishedSavingEvent(rModel));
						
						if (stateManager.hasState(uri, ModifiedState.class)) {
							stateManager.exitState(uri, ModifiedState.class);
						}
					} catch (IllegalArgumentException e) {}
					
					// onSave is posted to the UI thread because onAfter may run on the saver's
					// thread.
					Runnable r = new Runnable() {
						@Override
						public void run() {
							callback.onSave();
						}
					};
					
					runOnUiThread(r);
				}
			}
		};

		// SavingState is entered before the write starts; onAfter or onSaveFailed leaves it.
		try {
			UriOperator operator = getUriOperator(rModel);
			StateManager stateManager = operator.getContextManager().getStateManager();
			stateManager.enterState(rModel.getFileMeta().getUri(), SavingState.class);
		} catch (IllegalArgumentException e) {}
		
		// On failure the user gets a toast on the UI thread, and both SavingState and
		// ModifiedState are left.
		MapFactory.OnSaveCallback saveCallback = new MapFactory.OnSaveCallback() {
			@Override
			public void onSaveFailed() {
				Runnable r = new Runnable() {
					public void run() {
						String sFail = getResources().getString(R.string.map_save_failed);
						Toast.makeText(getApplicationContext(), sFail, Toast.LENGTH_LONG).show();	
					}
				};

				runOnUiThread(r);
				
				Uri uri = rModel.getFileMeta().getUri();
				try {
					StateManager stateManager = getUriOperator(rModel).getContextManager().getStateManager();
					stateManager.exitState(uri, SavingState.class);
					if (stateManager.hasState(uri, ModifiedState.class)) {
						stateManager.exitState(uri, ModifiedState.class);
					}
				} catch (IllegalArgumentException e) {}
			}

			@Override
			public void onSaveComplete() {
			}
		};
		
		MapFactory.saveMap(mapCopy, workingFile, mapCopy.resource.getFileMeta().getMime(), this, onAfter, saveCallback);
		// Cleared as soon as the save starts, not when onAfter runs, so a saveMap call before the
		// write finishes takes the unchanged branch.
		mapModel.resource.changed = false;
		return true;
	}
	
	// Interface for giving an handler on save of map
	public interface SaveCallback {
		public void onFailure();
		public void onSave();
	}
	
	// Default used by saveMap(); both hooks do nothing.
	private class OnEmptySaveCallback implements SaveCallback {
		@Override
		public void onSave() {}
		@Override
		public void onFailure() {}
	}
	
	// Checks the map is checked out, and if not then starts the checkout process
	private void checkOutMap(MapModel mapModel) {
		// Runs once per activity, and an unknown operator ends it quietly. Without a local
		// checkout a new one is requested; with one, the server is asked to confirm it, and
		// VerifyCheckoutCallback may clear it and call back into this method.
		if (checkoutAttempted) return;
		checkoutAttempted = true;
		
		ResourceModel rModel = mapModel.resource;
		UriOperator operator;
		
		try {
			operator = getUriOperator(rModel);
		} catch (IllegalArgumentException e) {
			return;
		}
		
		Checkout localCheckout = operator.getCheckoutManager().getLocalCheckout(rModel.getItem());
		
		if (localCheckout == null) {
			try {
				operator.getCheckoutManager().obtainCheckout(rModel.getItem(), new OnCheckoutCallback(operator));	
			} catch (IllegalArgumentException e) {}
		} else {
			Logger.log(MapActivity.class.getSimpleName(), "Map already checked out...");
			operator.getCheckoutManager().verifyCheckout(rModel.getItem(), localCheckout, new VerifyCheckoutCallback(rModel.getItem(), mapModel, operator));
		}
	}
	
	// Checks in the map
	private void checkInMap(Meta item) {
		// Fetches the item's current state first; OnGetItemCheckinCallback then decides whether
		// the checkout can be discarded.
		try {
			UriOperator operator = getUriOperator(item.getAuthority());
			operator.get(item, new OnGetItemCheckinCallback(operator));
		} catch (IllegalArgumentException e) {}
	}
	
	/*
	 * Handles the result of obtaining a checkout for a map
	 */
	private class OnCheckoutCallback implements CheckoutManager.ObtainCheckoutCallback {
		private final UriOperator operator;
		
		public OnCheckoutCallback(UriOperator operator) {
			this.operator = operator;
		}
		
		/**
		 * Cache operators also store the checkout locally, so a later checkOutMap finds it and
		 * only verifies it.
		 */
		@Override
		public void onSuccess(Meta item) {
			if (operator instanceof UriCacheOperator) {
				UriCacheOperator cacheOp = (UriCacheOperator)operator;
				cacheOp.getContextManager().saveLocalCheckout(item);	
			}
			
			operator.getContextManager().notifyMetaStateUpdate(item);
			operator.getContextManager().notifyMetaUpdated(item);

			// The user already left the map unmodified while this request was pending, so the new
			// checkout is given straight back.
			if (shouldCheckinMap) {
				Logger.log("Checkout", "Acquired checkout, now discarding due to discard flag..");
				shouldCheckinMap = false;
				checkInMap(item);
			}
		}
		
		@Override
		public void onFailureAlreadyCheckedOut() {
			Log.i("CHECKOUT STATUS", "Already checked out");
		}
		
		@Override
		public void onFailure() {
			Log.i("onFailure", "onFailure");
		}

		@Override
		public void onNotSupported() {
			Log.i("onNotSupported", "onNotSupported");
		}
	}
	
	/*
	 * Handling that is done when getItem is called to check in map
	 */
	private class OnGetItemCheckinCallback implements UriOperator.Callbacks {
		private final UriOperator operator;
		
		public OnGetItemCheckinCallback(UriOperator operator) {
			this.operator = operator;
		}

		/**
		 * Discards only a checkout this device holds: a server token must match the local checkout
		 * record, otherwise the checkout is left alone. An item that is not checked out needs
		 * nothing.
		 */
		@Override
		public void onComplete(Meta item, List<Meta> subItems) {
			if (item.isCheckedOut() == false) {
				Logger.log(MapActivity.class.getSimpleName(), "Checkout: Map is not checked out");
			} else {
				if (item.getCheckout().getToken() != null) {
					Checkout localCheckout = operator.getCheckoutManager().getLocalCheckout(item);
					if (localCheckout == null || localCheckout.matches(item.getCheckout()) == false) {
						Logger.log(MapActivity.class.getSimpleName(), "Checkout: Not discarding checkout, invalid local token");
						return;
					}
				}
				
				operator.getCheckoutManager().discardCheckout(item, new CheckoutManager.DiscardCheckoutCallback() {
					@Override
					public void onSuccess(Meta item) {
						Logger.log("Checkin (MapAcitivity, getItem)", "Discard checkout success: " + item.toString());
						operator.getContextManager().notifyMetaStateUpdate(item);
						operator.getContextManager().notifyMetaUpdated(item);
					}
					
					@Override
					public void onFailure() {
						Logger.log("Checkin (MapAcitivity, getItem)", "Discard checkout fail");
					}
				});
			}
		}
		
		@Override
		public void onItemNotFound(Meta item) {}

		@Override
		public void onCancelled() {}

		@Override
		public void onPermissionDenied() {}
	}
	
	// Checks that the map is still checked out with same token
	private class VerifyCheckoutCallback implements CheckoutManager.VerifyCheckoutCallback {
		private final Meta item;
		private final UriOperator operator;
		private final MapModel mapModel;
		
		public VerifyCheckoutCallback(Meta item, MapModel mapModel, UriOperator operator) {
			this.item = item;
			this.operator = operator;
			this.mapModel = mapModel;
		}
		
		@Override
		public void onSuccess() {
			Logger.log("Verify Checkout", "Success");
		}
		
		/**
		 * The local record is dropped, but no new checkout is requested.
		 */
		@Override
		public void onFailureInvalidToken() {
			Logger.log("Verify Checkout", "Failure, invalid token");
			LocalCheckoutTable.deleteCheckout(item.getUri(), operator.getContextManager().getContent());
		}
		
		@Override
		public void onFailureNotCheckedOut() {
			Logger.log("Verify Checkout", "Failure, not checked out");
			LocalCheckoutTable.deleteCheckout(item.getUri(), operator.getContextManager().getContent());
			// Resetting the flag lets the recursive call request a new checkout instead of
			// returning at once.
			checkoutAttempted = false;
			checkOutMap(mapModel);
		}

		@Override
		public void onFailure() {
			Logger.log("Verify Checkout", "Failure (general)");
		}
	}
	
	private class EmptyCacheCallback implements UriCacheOperator.CacheCallback {
		@Override
		public void onSuccess() {}

		@Override
		public void onFailure() {}

		@Override
		public void onFailureNotFound() {}

		@Override
		public void onProgress(long bytes, long total) {}
	}
	
	// Shares the map file and its local attachments. It waits for saveMap's write by polling
	// MapFactory.isSaving every 100 ms on the calling thread, copies the map to the public temp
	// folder under the item's name, and adds each file hyperlink in the map. One Uri is sent with
	// ACTION_SEND and more with ACTION_SEND_MULTIPLE, so the map plus two linked files gives three
	// streams. A failed copy ends without sharing.
	private void shareFile() {
		if (saveMap()) {
			do {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}	
			} while(MapFactory.isSaving(nodeController.getMapModel().resource));
			
			ArrayList<Uri> uris = new ArrayList<Uri>();
			File dest = new File(App.getPublicTempPath(), nodeController.getMapModel().resource.getItem().getName());
			uris.add(Uri.fromFile(dest));
			
	    	OutputStream out = null;
	    	try {
	    		out = new FileOutputStream(dest);
	    		IOUtils.copy(new FileInputStream(nodeController.getMapModel().resource.getFile()), out);
	    		out.flush();
	    	} catch (FileNotFoundException e) {
	    		return;
	    	} catch (IOException e) {
				return;
			} finally {
				IOUtils.closeQuietly(out);
			}
	    	
	    	// Parse through the map for links and attach them as well
	    	ArrayList<String> hyperlinks = nodeController.getMapModel().extractHyperlinks();
	    	for (String hyperlink : hyperlinks) {
		    	Uri uri = Uri.parse(hyperlink);
		    	if (uri != null && "file".equalsIgnoreCase(uri.getScheme())) {
		    		uris.add(uri);
		    	}
	    	}
	    	
	    	String action;
	    	Intent iShareMail;
	    	if (uris.size() == 1) {
	    		action = Intent.ACTION_SEND;
	    		iShareMail = new Intent(action, Uri.parse("mailto:"));
	    		iShareMail.putExtra(Intent.EXTRA_STREAM, uris.get(0));
	    	} else {
	    		action = Intent.ACTION_SEND_MULTIPLE;
	    		iShareMail = new Intent(action, Uri.parse("mailto:"));
	    		iShareMail.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
	    	}
			
			String shareSubject = getApplicationContext().getResources().getString(R.string.map_share_file_subject);
			iShareMail.putExtra(android.content.Intent.EXTRA_SUBJECT, shareSubject);
			
			// BRAND
			String mText = getString(R.string.connect_powered_by_prilenex);
			iShareMail.putExtra(android.content.Intent.EXTRA_TEXT, mText);	
			iShareMail.setType("application/octet-stream");
			startActivity(Intent.createChooser(iShareMail, null));
		}
	}
	
	// state holds the two text options from TEXT_OPTIONS_DIALOG and decides what mapToString
	// includes; the branding line is appended after a newline.
	private void shareText(boolean[] state) {
		String mText = nodeController.getMapModel().mapToString(state);
		// BRAND
		mText +="\n";
		mText += getString(R.string.connect_powered_by_prilenex);
		
		Intent iShareMail = new Intent(Intent.ACTION_SEND, Uri.parse("mailto:"));	
		String shareSubject = getApplicationContext().getResources().getString(R.string.map_share_image_subject);
		iShareMail.setType("application/octet-stream");
		iShareMail.putExtra(android.content.Intent.EXTRA_SUBJECT, shareSubject);
		iShareMail.putExtra(android.content.Intent.EXTRA_TEXT, mText);
		startActivity(Intent.createChooser(iShareMail, null));
	}
	
	private void shareImage() {
		// Deselect master node
		SelectNodeCommand snc = new SelectNodeCommand(null);
		// The deselect is marked non-undoable so it adds no undo step; the image is only made when
		// saveMap returns true.
		snc.undoable = false;
    	nodeController.getCommandController().execute(snc);
    	mapView.invalidate();
    	
    	if (saveMap()) {
    		String imageTitle = getApplicationContext().getResources().getString(R.string.map_dialog_generating_image_title);
    		String imageMessage = getApplicationContext().getResources().getString(R.string.dialog_please_wait);
    		pd = ProgressDialog.show(getWindow().getContext(), imageTitle, imageMessage, true, false);
    		getScreenShot();
    	}
	}

	// Renders on a worker thread and shares on the UI thread. The worker sets the model's
	// exclusive flag, waits 300 ms, writes the PNG through mapShot and signals the handler. The
	// handler closes the progress dialog, builds the share intent with the map's notes and clears
	// the flag.
	private void getScreenShot() {
		try {
			//Write file
			SchemaManager sm = new SchemaManager();
			String name = sm.getFileNameNoExt(nodeController.getMapModel().resource);
			final File screenShot = new File(App.getPublicTempPath(), name + ".png");

			final FileOutputStream fOut = new FileOutputStream(screenShot);

			final Handler onComplete = new Handler() {
				@Override
				public void dispatchMessage(Message msg) {
					try{ pd.dismiss(); } catch (Exception e) {}

					Intent iShareMail = new Intent(Intent.ACTION_SEND, Uri.parse("mailto:"));
					iShareMail.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(screenShot));
					String shareSubject = getApplicationContext().getResources().getString(R.string.map_share_image_subject);
					iShareMail.putExtra(android.content.Intent.EXTRA_SUBJECT, shareSubject);
		
					String notes = "";
					String eNotes = getApplicationContext().getResources().getString(R.string.map_embedded_notes);
		
					// With no notes only the branding line is sent; otherwise the embedded-notes
					// heading, the notes and a newline come first.
					String mapNotes = nodeController.getMapModel().notesToString();
					if (mapNotes.length() > 0) notes = eNotes + "\n" + mapNotes;
					if (notes.length() > 0) notes += "\n"; 
			
					notes += getString(R.string.connect_powered_by_prilenex);
					iShareMail.putExtra(android.content.Intent.EXTRA_TEXT, notes);
		
					iShareMail.setType("image/png");
					startActivityForResult(Intent.createChooser(iShareMail, null), SHARE_IMAGE_RESULT);
					
		    		nodeController.getMapModel().exclusive = false;
				}
			};

			Thread thread = new Thread() {
				@Override
				public void run() {
					nodeController.getMapModel().exclusive = true;
					SystemClock.sleep(300);
					mapShot(fOut);
					onComplete.sendEmptyMessage(0);
				}
			};

			thread.start();
		} catch (Exception e) {
			Logger.log(MapActivity.class.getSimpleName(), "Screenshot failed", e);
			try { pd.dismiss(); } catch (Exception fe) {}
		}
	}

	// Draws the whole map, meaning the nodes visible within its bounds plus their links, at scale
	// 1 into an RGB_565 bitmap and writes it as PNG. Render errors are printed, and the stream is
	// flushed and closed in every case.
	public void mapShot(FileOutputStream fOut) {
		try {
			try {
				MapModel mapModel = nodeController.getMapModel();
				Rect mapBounds = nodeController.display.calculateMapBounds(mapModel);
				ArrayList<NodeModel> visible = nodeController.display.getVisible(mapBounds, mapModel.linkStorage);
				ArrayList<LinkModel> links = nodeController.display.getLinks(visible, mapModel.linkStorage);
				Bitmap mShot = MapRenderer.render(mapModel, visible, links, mapBounds, 1, Bitmap.Config.RGB_565);
				mShot.compress(Bitmap.CompressFormat.PNG, 100, fOut);
				mShot.recycle();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} finally {
			if (fOut != null) {
				try {
					fOut.flush();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			if (fOut != null) {
				try {
					fOut.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private void showHelp() {
		String helpUrl = App.getHelpUrl(this);
		Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(helpUrl));
		startActivity(browse);
	}
	
	/**
	 * Open the edit text box for the selected node.
	 */
	public void editNodeText(NodeModel node) {
		uiController.editNodeText(node);
		uiController.focusEditText();
	}
	
	public void editTextColour(NodeModel node) {
		uiController.editNodeText(node);
	}

	@Override
	public void editNode(NodeModel node) {
		uiController.doAction(node, null, false);
	}

	// Toggles the dock's collapse through a command, lays out the map again and repositions the
	// owning node's dock. The node is centred when the dock's layout eRect is taller than the
	// viewport, or, when collapsing, when its oldERect was taller.
	@Override
	public void selectDock(DockModel dock) {
		CollapseCommand cd = new CollapseCommand(dock, !dock.collapsed, false);
		nodeController.getCommandController().execute(cd);
		if (dock.node != null) dock.node.forcePosition = true;
		nodeController.getMapLayout().validate(nodeController.getMapModel());
		dock.invalidate();
		if (dock.node.dock != null) dock.node.dock.invalidate();
		mapView.invalidate();
		
		if (dock.node != null) {
			if (dock.node.dock != null) dock.node.dock.setNodePositions(nodeController.getMapModel().linkStorage);
			
			// Center if the collapsed entity is bigger than the view port
			if (dock.layout.eRect != null) {
				if (dock.layout.eRect.height() > mapView.getViewport().height()) {
					CentreNodeCommand cnc = new CentreNodeCommand(dock.node);
					getNodeController().getCommandController().execute(cnc);
					invalidateMapView();
				} else if (dock.collapsed && dock.layout.oldERect != null) {
					if (dock.layout.oldERect.height() > mapView.getViewport().height()) {
						CentreNodeCommand cnc = new CentreNodeCommand(dock.node);
						getNodeController().getCommandController().execute(cnc);
						invalidateMapView();	
					}
				}
			}
		}
	}
	
	// In relation mode the tap picks the link target: a different node gets a link from the
	// source, provided the source lies inside the master node's tree, and the new link is
	// selected. Any tap, whether on the source, on empty space or on another node, ends relation
	// mode. Otherwise the node is selected and the menu reads it.
	@Override
	public void selectNode(NodeModel node) {
		if (mRelationMode != null) {
			if (node != null) {
				if (mRelationMode.getSource() != node) {
					NodeModel masterNode = nodeController.getMapModel().floatingNodes.get(0);
					if (mRelationMode.getSource().isDescendant(masterNode)) {
						LinkModel link = new LinkModel(nodeController.getMapModel());
						link.setSourceID(mRelationMode.getSource().getID());
						link.setDestinationID(node.getID());
						link.sourcePoint.y = -150;
						link.destPoint.y = -150;
						
						InsertLinkCommand ilc = new InsertLinkCommand(link);
						getNodeController().getCommandController().execute(ilc);
						selectLink(link, true);
					}
				}
			}
			
			mRelationMode.finish();
			mRelationMode = null;
		} else {
			nodeController.selectNode(node);
			mMenuManager.getMenuBridge().readNode(nodeController.getMapModel(), node);
		}
		
		invalidateMapView();
	}
	
	// Holds the link source between addLink and the next selectNode; the source is highlighted
	// while it is chosen.
	private class RelationMode {
		private NodeModel mSource;
		
		public void setSource(NodeModel node) {
			mSource = node;
			mSource.state = NodeState.HIGHLIGHT;
			mSource.graphic.resize();
			mSource.graphic.invalidate();
		}
		
		public void finish() {
			if (mSource != null) {
				// Resets the node to NONE rather than restoring its earlier state.
				mSource.state = NodeState.NONE;
				mSource.graphic.resize();
				mSource.graphic.invalidate();
			}
		}

		public NodeModel getSource() {
			return mSource;
		}
	}    

	// Back first gives onLockAction a chance to leave editing or a menu; the map closes only if it
	// declines. Cloud data in the intent triggers an upload after saving. A map checked out
	// elsewhere shows a warning that clears the checkedout preference and then finishes.
	@Override
	public void onBackPressed() {
		if(!onLockAction()) {
			if (getOneCloudData() != null) {
				saveBoxChanges();
			}
			if(alreadyCheckedOut && checkoutAttempted) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
			        .setCancelable(false)
					.setTitle("Warning")
					.setMessage("File is checked out in another " +
								"instance of the app. Open this file" +
								" again in the main screen and choose" +
								" how you want to handle these changes.")
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {						
						@Override
						public void onClick(DialogInterface dialog, int item) {
							SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
							SharedPreferences.Editor editor = prefs.edit();
							editor.putBoolean("checkedout", false);
							editor.commit();
							dialog.dismiss();
							finish();
						}
					});
				uiDialog = new UiDialog(builder.create(), UiDialog.UiDialogTag.RETRY_JOB, false);
				uiDialog.show();
				
				Logger.log("onPause", "Can't save is TRUE. Showing dialog");
			} else {
				finish();
			}
		}
	}
	
	// Uploads after the save completes, through the SaveCallback; for an unchanged map onSave runs
	// at once.
	private void saveBoxChanges() {
		final FileMeta fileMeta = getNodeController().getMapModel().resource.getFileMeta();
		final Meta meta = getNodeController().getMapModel().resource.getItem();
		final OneCloudData ocd = getOneCloudData();
		saveMap(new SaveCallback() {
			@Override
			public void onSave() {
				BoxHelper.uploadFile(meta, fileMeta, ocd);
			}
			
			@Override
			public void onFailure() { }
		});
	}

	// Handles back in priority order: finish text editing, leave gesture mode, close the mental
	// menu, refresh style mode, then, with menus closed, finalize the map for the caller; an open
	// menu is hidden. Returns true when back was consumed and false when the activity may finish.
	@Override
	public boolean onLockAction() {
		if (uiController.isEditMode()) {
			uiController.onTextEnter();
			return true;
		} else if (mMenuManager.isGestureMode()) {
			mMenuManager.hideGestureMenu();
			if (App.quickToolbar) mMenuManager.getMenuBridge().showMiniNodeMenu(App.lefty);
			else mMenuManager.showMenu();
			return true;
		} else if ( mMenuManager.isMentalShowing() ) {
			mMenuManager.hideMentalMenu();
			mMenuManager.hideMenu();
			return true;
		} else if ( mMenuManager.isStyleMode() ) {
			mMenuManager.getMenuBridge().refreshCoreSelection();
			return true;
		} else if (!mMenuManager.isShowing()) {
			if (nodeController.getMapModel() != null) {
				Intent intent = new Intent();
				ResourceModel resource = nodeController.getMapModel().resource;

				// save the title back to the resource
				resource.setName(nodeController.getMapModel().floatingNodes.get(0).getText());

				// The target date set here is picked up by the next saveMap as the file's modified
				// time: now if the map changed, otherwise the resource's existing date.
				long fileDate = resource.getDate();
				if (nodeController.getMapModel().resource.changed == true) {
					fileDate = System.currentTimeMillis();
				}
				
				// Update the dates on the resource
				resource.setTargetFileDate(fileDate);
				resource.setLastModified(fileDate);
				
				intent.putExtra("resourceModel", resource);
				List<ResourceModel> maps = new ArrayList<ResourceModel>();
				maps.add(resource);
				
				// A map counts as modified when any save ran on its resource or unsaved changes
				// remain.
				boolean wasModified = nodeController.getMapModel().resource.getSaveCount() > 0 || nodeController.getMapModel().resource.changed == true;
				Uri uri = nodeController.getMapModel().resource.getFileMeta().getUri();
				
				// Modified maps enter ModifiedState and tell the operator that editing finished;
				// unmodified ones give their checkout back, either now or when a pending checkout
				// arrives.
				if (wasModified) {
					try {
						UriOperator operator = operatorManager.getResponsible(resource.getFileMeta().getAuthority());
						StateManager stateManager = operator.getContextManager().getStateManager();
						
						if (!stateManager.hasState(uri, ModifiedState.class)) {
							stateManager.enterState(uri, ModifiedState.class);
						}
						
						operator.finishedEdit(resource.getItem());
					} catch (IllegalArgumentException e) {}
				} else {
					// Once operator has acquired checkout token, it will discard it
					shouldCheckinMap = true;
					checkInMap(nodeController.getMapModel().resource.getItem());
				}
				// Drops the static task job, so the next map starts without it.
				fetchTasksJob = null;

				// set the title for the actionbar to revert to
				String title = nodeController.getMapModel().getRootNode().getText();
				resource.setTitle(title);

				if(stateManager.hasState(resource.getItem().getUri(), EditingState.class)) {
					stateManager.exitState(resource.getItem().getUri(), EditingState.class);
				}
				
				eventManager.fire(new OnEndEditingEvent(resource.duplicate()));

				Intent data = new Intent();
				data.putExtra("path", resource.getFile().getPath());
				data.putExtra("workingDir", resource.getWorkingDir());
				
				setResult(RESULT_OK, data);
				
				// Saving the map if we were called from a shortcut and we have made changes
				if(isFromShortcut() && wasModified) {
					// Opened from a shortcut with changes: the map is saved first and the activity
					// finishes from the callback, while returning true keeps onBackPressed from
					// finishing early.
					saveMap(new SaveCallback() {
						@Override
						public void onSave() {
							MapActivity.this.finish();
						}
						
						@Override
						public void onFailure() {
							MapActivity.this.finish();
						}
					});
					
					Toast.makeText(this, R.string.dialog_please_wait, Toast.LENGTH_SHORT).show();
					return true; // Let's not finish the Activity now
				}
			}

			return false;
		} else {
			mMenuManager.hideMenu();
			return true;
		}
	}

	@Override
	public void onDoubleTap(NodeModel node, NodeModel nearestNode) {
		uiController.doAction(node, nearestNode, false);
		invalidateMapView();
	}

	// In link mode, a long press creates a headless link from this node and starts dragging it;
	// otherwise it is a long-press action on the node.
	@Override
	public void onLongPress(NodeModel node) {
		if (isLinkMode()) {
			MapModel map = nodeController.getMapModel();
			LinkModel link = new LinkModel(map);
			link.headless = true;
			link.setSourceID(node.getID());
			map.linkStorage.putLink(link);
			
			link.sourcePoint.y = -150;
			mapView.dragManager.beginDrag(link);
		} else {
			uiController.doAction(node, null, true);
		}
	}
	
	/**
	 * Invalidate mapView.
	 */
	public void invalidateMapView() {
		if (mapView != null) mapView.invalidate();
	}
	
	public int getMapViewHeight() {
		return mapView.getResizedHeight();
	}
	
	public int getMapViewWidth() {
		return mapView.getResizedWidth();
	}

	// Writes the values readPrefs parses: the gesture rectangle as left:top:right:bottom, for
	// example 10:20:30:40, and the recent colour lists joined with colons.
	public void saveAuxillaryPrefs() {
    	try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor edit = prefs.edit();
			
			String sRect = String.format("%s:%s:%s:%s", App.gestureSizePortrait.left, App.gestureSizePortrait.top, App.gestureSizePortrait.right, App.gestureSizePortrait.bottom); 
			edit.putString("gesturePortraitRect", sRect);
			
			String lastNodeColours = App.join(App.lastNodeColours, ":");
			edit.putString("nodeLastColours", lastNodeColours);
			
			String lastTextColours = App.join(App.lastTextColours, ":");
			edit.putString("textLastColours", lastTextColours);
			
			edit.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void clearMapViewLock() {
		mapView.clearLock();
	}
	
	@Override
	public void selectLink(LinkModel link, boolean singleTap) {
		// Acts only in link mode or on a tap that is not a single tap. A double tap in link mode
		// is treated as a double tap on empty space; otherwise the link becomes the selected link.
		if (isLinkMode() || !singleTap) {
			if (!singleTap && isLinkMode()) onDoubleTap(null, null);
			else {
				nodeController.getMapModel().state.setSelectedLink(link);
				invalidateMapView();
			}
		}
	}
	
	@Override
	public boolean isLinkMode() {
		// Link mode is a menu state, so it is off whenever the menu is hidden.
		if (!mMenuManager.isShowing()) return false;
		return mMenuManager.getMenuBridge().isRelationMode();
	}
	
	public boolean isStyleMode() {
		return true;
	}
	
	public void nodeLinkMode() {
		if (isLinkMode()) {}
		
		invalidateMapView();
	}
	
	public void nodeStyleMode() {
		if (isStyleMode()) {
			mMenuManager.getMenuBridge().getNodeMenu().onStylesClick();
		}
		
		invalidateMapView();
	}
	
	public void deleteSelectedLink() {
		showDialog(DELETE_LINK_DIALOG);
	}
	
	// Starts relation mode from the selected node; the next selectNode call completes or abandons
	// the link.
	public void addLink(){
		if(getSelectedNode() != null) {
			mRelationMode = new RelationMode();
			mRelationMode.setSource(getSelectedNode());
			invalidateMapView();
		}
	}
	
	// Opens the link style dialog for the selected link, if there is one. The colour choices are
	// the source node's colour plus the destination's when it differs; the default is the link's
	// own colour, otherwise the source's. Arrow and colour changes each run a LinkStyleCommand on
	// the link selected at that moment.
	public void styleSelectedLink() {
		final MapModel mapModel = nodeController.getMapModel();
		final CommandController command = nodeController.getCommandController();
		
		LinkStyleDialog2.OnArrowChangeListener onArrowChange = new LinkStyleDialog2.OnArrowChangeListener() {
			@Override
			public void onArrowChanged(String startArrow, String endArrow) {
				LinkModel link = mapModel.state.getSelectedLink();
				LinkStyleCommand lsc = new LinkStyleCommand(link, startArrow, endArrow, true, null, false);
    			command.execute(lsc);
				
				invalidateMapView();
			}
		};
		
		ColorPickerDialog.OnColorChangedListener onLinkColour = new ColorPickerDialog.OnColorChangedListener() {
			@Override
			public void colorChanged(int color) {
				LinkModel link = mapModel.state.getSelectedLink();
				LinkStyleCommand lsc = new LinkStyleCommand(link, null, null, false, color, true);
    			command.execute(lsc);
    			invalidateMapView();
			}
		};
		
		LinkModel link = mapModel.state.getSelectedLink();
		if (link != null) {
			ArrayList<Integer> colours = new ArrayList<Integer>();
			colours.add(link.getSourceNode().style.colour);
			if (link.getDestinationNode().style.colour != colours.get(0)) colours.add(link.getDestinationNode().style.colour);
			int defaultColour = colours.get(0);
			if (link.colour != null) defaultColour = link.colour;
			LinkStyleDialog2 linkDialog = new LinkStyleDialog2(this, onLinkColour, onArrowChange, link, defaultColour, colours);
			safeShowDialog(linkDialog);
		}
	}
	
	// Frees the model's caches under memory pressure and asks the VM to collect garbage.
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		if (nodeController != null && nodeController.getMapModel() != null) {
			nodeController.getMapModel().clearCaches();
			System.gc();
			System.gc();
		}
	}

	public void adWhirlGeneric() {}

	// The icon manager is made once for the map's file type and released in onPause.
	public void showIcons() {
    	if (iconDialogManager == null) {
    		iconDialogManager = new IconDialogManager(this, nodeController, nodeController.getMapModel().resource.getFileType());
    	}
    	
    	iconDialogManager.prepareForNode(getSelectedNode());
    	safeShowDialog(iconDialogManager.getDialog());
	}

	// Only one note editor is open at a time; dismissing the old one runs its save through its
	// dismiss listener.
	public void showNoteDialog(NoteDialog noteDialog) {
		if (this.noteDialog != null) {
			this.noteDialog.getDialog().dismiss();
		}
		this.noteDialog = noteDialog;
		this.noteDialog.getDialog().show();
	}

	// Toggles: an existing link is cleared, otherwise a file is browsed for. accountFilter is
	// "_connect" for connect-type operators, the operator's scheme otherwise, and "breakage"
	// when none answers.
	public void doHyperlink(NodeModel node) { 
		if (node != null) {
			if(node.getLink() != null) {
				doClearFile(node);
			} else {
					// The picker is this app's HomeActivity in GET_CONTENT mode; its result comes
					// back as FILE_BROWSE_RESULT.
					Intent intentBrowseFiles = new Intent(this, HomeActivity.class);
					intentBrowseFiles.setAction(Intent.ACTION_GET_CONTENT);
					
					UriOperator operator = null;
					try {
						operator = operatorManager.getResponsible(getNodeController().getMapModel().resource.getItem().getAuthority());
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					}
					
					if (operator != null) {
						if (operator.getOperatorType().name().toLowerCase().startsWith("connect")) {
							intentBrowseFiles.putExtra("accountFilter", "_connect");
						} else {
							intentBrowseFiles.putExtra("accountFilter", operator.getScheme());
						}
					} else {
						// No responsible operator was found for the map's authority
						intentBrowseFiles.putExtra("accountFilter", "breakage");
					}
					startActivityForResult(intentBrowseFiles, FILE_BROWSE_RESULT); 
			}
		}
	}

	// A FileLinkCommand with no link and no resource clears the node's link, and the menu then
	// reads the node again.
	private void doClearFile(NodeModel node) {
		if (node != null) {
			FileLinkCommand flc = new FileLinkCommand(node, null, null);
			getNodeController().getCommandController().execute(flc);
			invalidateMapView();
			
			mMenuManager.getMenuBridge().readNode(nodeController.getMapModel(), node);
		}
	}
	
	public MenuManager getMenuManager() {
		return mMenuManager;
	}
	
	public void doExport() {
		tapNexus.logShare();
		uiController.tidyUpNodeText();
		showDialog(SHARE_DIALOG);
	}

	public void doImageSelect(final NodeModel node) {
		if (node != null) {
			// One file type cannot hold images and gets the unsupported dialog. A node with an
			// image loses it. Otherwise a device with a camera offers a photo or the gallery, and
			// without a camera the gallery opens.
			if (nodeController.getMapModel().resource.getFileType() == ResourceModel.FileType.FREEMIND) {
				showDialog(IMAGE_UNSUPPORTED_DIALOG);
			} else {
				if (node.hasImage()) {
					String mjUri = node.getImage().getNativeUri(ResourceModel.FileType.PRILENEX_XML);
					if (mjUri != null) {
						// we need to blacklist the image file so we don't include it when saving the map
						int index = mjUri.lastIndexOf("/");
						if (index != -1) {
							// The substring keeps the leading slash, so a native Uri ending in
							// /images/pic.png blacklists /pic.png.
							String filename = mjUri.substring(index);
							getNodeController().getMapModel().resource.blacklistZipFilename(filename);
						}
					}
					
					// a null image removes the current one
					TopicImageCommand tic = new TopicImageCommand(node, null, nodeController.getMapModel().resource);
					getNodeController().getCommandController().execute(tic);
					
					// refresh menu after we remove image
					mMenuManager.getMenuBridge().refreshUriMenu();
					invalidateMapView();
				} else if (App.hasCamera(this)) {
					showDialog(ASSIGN_IMAGE_DIALOG);
				} else {
					aquireExistingImage();
				}
			}
		}
	}

	// Turns a tray drag into a map drag: a styled placeholder node is made and placed under the
	// finger in map coordinates. The raw screen position is divided by the scale and added to the
	// viewport origin, so viewport left 100, raw x 300 and scale 2 give x 250.
	@Override
	public void onStartDragging(TrayThing item, MotionEvent ev, TrayDragResultCallback callback) {
		// It's a drag and drop, so bend space time and create a new node
		App.quickVibrate(this);

		// Pretending to add a node, really we are just starting a drag event
		NodeModel node = new NodeModel("Topic", getNodeController().getMapModel().style, getNodeController().getMapModel());
		node.applyStyle();
		node.absBounds = new Rect(node.bounds);
		node.applyBounds(null);
		node.graphic.resize();
		node.graphic.invalidate();
			
		float x, y;
		x = getMapView().getViewport().left + (ev.getRawX() / getMapView().getScale());
		y = getMapView().getViewport().top + (ev.getRawY() / getMapView().getScale());
			
		node.absBounds.offset((int)x, (int)y);
		// The node is then shifted so that its centre, not its corner, lies at the touch point,
		// and a further fixed offset scaled by DPI and zoom is applied.
		node.absBounds.offset(-(int)(node.bounds.width() / getMapView().getScale()) / 2, -(int)((node.bounds.height() / 2) / getMapView().getScale()));
		node.absBounds.offset(-App.dpiScale((int)(10f / getMapView().getScale())), -App.dpiScale((int)(40f / getMapView().getScale())));
			
		getMapView().dragManager.beginDrag(node, callback);
	}
	
	@Override
	public void kickTouchEvent(MotionEvent e) {
		MotionEvent me = MotionEvent.obtain(e);
		e.setAction(MotionEvent.ACTION_CANCEL);
		me.setAction(MotionEvent.ACTION_MOVE);
		mapView.onScroll(0F, 0F);	
	}

	// Null when there is no intent, no extras or no OneCloudData under the key.
	public OneCloudData getOneCloudData() {
		if (getIntent() == null || getIntent().getExtras() == null) return null;
		
		return (OneCloudData)getIntent().getExtras().getParcelable(EXTRA_ONE_CLOUD_DATA);
	}
	
	// Only one bridged activity may be pending; a second call before the result arrives throws
	// IllegalStateException. onActivityResult delivers the result under
	// TRAY_ACTIVITY_BRIDGE_RESULT.
	@Override
	public void startActivityForResult(Intent intent, ResultCallback callback) {
		if(activityBridgeCallback != null) { 
			throw new IllegalStateException("Activity already in progress");
		}
		
		activityBridgeCallback = callback;
		startActivityForResult(intent, TRAY_ACTIVITY_BRIDGE_RESULT);
	}

	@Override
	public Activity getActivity() {
		return this;
	}

	@Override
	public Context getContext() {
		return this;
	}
	
	// Maps of the file type that cannot hold images get the unsupported dialog; otherwise
	// CameraActivity opens and returns through CAMERA_ACTIVITY_RESULT.
	public void doCameraMode() {
		if (nodeController != null && nodeController.getMapModel() != null
				&& nodeController.getMapModel().resource.getFileType() == ResourceModel.FileType.FREEMIND) {
			showDialog(IMAGE_UNSUPPORTED_DIALOG);
		} else {
			Intent intent = new Intent(this, CameraActivity.class);
			startActivityForResult(intent, CAMERA_ACTIVITY_RESULT);
		}
	}
	// Bound to the UI thread on which the activity is built. onResume posts to it with a delay of
	// about a second to reapply the fullscreen flags when the preference is on.
	Handler fullscreenHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			if (App.fullscreen && getWindow() != null) {
				try {
					getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
				    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};
	
	// Drags that start on the map hide the menu's providers until onDragEnd shows them again; tray
	// drags leave them alone.
	@Override
	public void onDragStart(NodeModel node, boolean trayDrag) {
		if ( !trayDrag ) {
			mMenuManager.getMentalUi().hideProviders();
		}
	}

	@Override
	public void onDragEnd(NodeModel node, boolean trayDrag) {
		if ( !trayDrag ) {
			mMenuManager.getMentalUi().showProviders();
		}
	}

	// Shows a note as rendered HTML. Its edit button asks for confirmation, then opens the
	// plain-text editor with the text from Html.fromHtml, which drops the markup, and the cursor
	// at 0.
	public void showNotePreviewDialog(final String nodeId, final String html) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View v = LayoutInflater.from(this).inflate(R.layout.advanced_note_editor, null);

		WebView webView = (WebView) v.findViewById(R.id.mapping_advanced_note_editor_webview);
		builder.setView(v);
		if(App.dialogWidthFix()) {
			webView.setMinimumWidth(Double.valueOf(mapView.getViewport().width() * 0.75).intValue());
		}
		Log.i("WebView", html);
		final String note = html;
		webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		webView.loadData(html, "text/html", "UTF8");

		builder.setPositiveButton(R.string.connect_advanced_note_edit_button, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				AlertDialog.Builder builder = new AlertDialog.Builder(MapActivity.this);
				builder.setTitle(R.string.mapping_note_warning_title);
				builder.setMessage(R.string.mapping_note_warning_message);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						showNoteDialog(createNoteEditorDialog(nodeId, Html.fromHtml(note).toString(), 0));	
					}
				});
				builder.setNegativeButton(android.R.string.cancel, null);
				builder.create().show();
				
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.create().show();
	}

	// Tasks need a connect-type operator; other maps get the unsupported dialog. The form receives
	// the selected node's DTO plus DTOs for its children, leaving out children with dynamic tasks,
	// and none at all when the selected node has a dynamic task itself.
	public void doTasksActivity() {
		UriOperator operator = operatorManager.getResponsible(nodeController.getMapModel().resource.getFileMeta().getAuthority());
		if(!operator.getOperatorType().name().toLowerCase().startsWith("connect")) {
			showDialog(TASKS_UNSUPPORTED_DIALOG);
			return;
		}
		
		NodeModel selectedNode = nodeController.getMapModel().state.getSelectedNode();
		Intent intent = new Intent(this, ActivityTaskForm.class);
		intent.putExtra("authority", operator.getAuthority());
		intent.putExtra("SELECTED_NODE_MAP_ID", selectedNode.getID());
		
		TasksDto dto = new TasksDto(selectedNode);
		intent.putExtra("INITIAL_SN_DTO", dto);
		
		ArrayList<TasksDto> subNodesDtoList = new ArrayList<TasksDto>();
		ArrayList<NodeModel> subNodesModelList = selectedNode.subNodes;
		boolean hasDynamicTask = selectedNode.hasTask() && selectedNode.getTask().isDyanmicTask();
		
		if(subNodesModelList != null && !hasDynamicTask) {
			for(NodeModel subNode : subNodesModelList) {
				if (!(subNode.getTask() != null && subNode.getTask().isDyanmicTask())) {
					TasksDto tdto = new TasksDto(subNode);
					subNodesDtoList.add(tdto);
				}
			}
		}
		intent.putExtra("INITIAL_SUBNODES_DTO_LIST", subNodesDtoList);
		startActivityForResult(intent, TASKS_ACTIVITY_RESULT);
	}

	@Override
	public void onJobBegin(Job job) {}

	// Clears the static job once the fetch has ended.
	@Override
	public void onJobComplete(Job job) {
		Logger.log(MapActivity.class.getSimpleName(), "Fetch tasks, nulling job");
		fetchTasksJob = null;
	}

	// Foreground jobs show a busy dialog with the job's description; destroyBusyDialog closes it.
	@Override
	public void sendToForeground(Job job) {
		createBusyDialog(job);
	}

	@Override
	public void sendToBackground(Job job) {}

	// Applies fetched task updates, and does nothing without a model. Only DTOs flagged as changed
	// whose id is in the map's dynamic task map become UpdateTaskCommands carrying the DTO's
	// change mask; other ids are skipped. The map is redrawn and the busy dialog closed in every
	// case, errors included.
	@Override
	public void onFetchTasksSuccess(ArrayList<TasksDto> resultDtoList) {
		
		if(nodeController == null || nodeController.getMapModel() == null) {
			Logger.log("FetchTasks", "MapModel is null, aborting");
			return;
		}
		
		try{
			MapModel thisMap = nodeController.getMapModel();
			if(!((FetchTasksJob)fetchTasksJob).getMapReference().equals(thisMap.resource.getItem().getUri())) {
				Logger.log("SendToTask", "Runaway!!");
			}
	    	Map<String, NodeModel> dynamicTaskMap = nodeController.getMapModel().getDynamicTaskMap();
	
	    	for (TasksDto updatedDto : resultDtoList) {
	    		
	        	if(updatedDto.isChanged()) {
	        		
	        		Logger.log("SendToTask", "Updating [" + updatedDto.getId() + "] Node");
	        		
	        		NodeModel nodeWithDynamicTask = dynamicTaskMap.get(updatedDto.getId());
	        		if(nodeWithDynamicTask != null) {
		        		TaskModel updatedTask = TasksDto.getTaskModelFromDto(updatedDto, nodeWithDynamicTask, thisMap);
		        		updatedTask.setChangeMask(updatedDto.getChangeMask());
		        		UpdateTaskCommand updateTaskCommand = 
								new UpdateTaskCommand(nodeWithDynamicTask, updatedTask, thisMap);		        		
		        		nodeController.getCommandController().execute(updateTaskCommand);
	        		}
	        	} else {
	        		Logger.log("SendToTask", "NOT Updating [" + updatedDto.getId() + "] Node");
	        	}
	    	}
		} catch(Exception e) {
			Logger.log(MapActivity.class.getSimpleName(), "Fetch tasks on success exception", e);
		} finally {
			MapView mapView = getMapView();
			if( mapView!= null) {
				mapView.invalidate();
			}
			destroyBusyDialog();
			
			Logger.log("SendToTask", "Done Map Update =" + runCount++);
		}
	}
	
	// Offers a retry that calls fetchTasks again; the negative button leaves things as they are.
	@Override
	public void onFetchTasksFailure(FetchTasksJob job) {
		
		destroyBusyDialog();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
        					.setCancelable(true)
        					.setTitle(getResources().getString(job.getDescription()) + getResources().getString(R.string.send_to_tasks_fail))
        					.setMessage(R.string.send_to_tasks_retry_question)
        					.setPositiveButton(R.string.send_to_tasks_yes_button, new DialogInterface.OnClickListener() {						
								@Override
								public void onClick(DialogInterface dialog, int item) {
									fetchTasks();
								}
							})
							.setNegativeButton(R.string.send_to_tasks_no_button, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int item) {
									
								}
							});
			uiDialog = new UiDialog(builder.create(), UiDialog.UiDialogTag.RETRY_JOB);
			uiDialog.show();
	}
	
	// Starts a background fetch for every dynamic task in the map, using the tasks service of the
	// map's operator; an unknown authority ends it quietly. The job stays in the static field
	// until onJobComplete.
	public void fetchTasks() {
		if(fetchTasksJob != null) {
			Logger.log(getClass().getSimpleName(), "Fetch tasks job is not null, aborting fetch");
		}
		
		String authority = nodeController.getMapModel().resource.getFileMeta().getAuthority();
		
		UriOperator uriOperator;
		try {
			uriOperator = getUriOperator(authority);	
		} catch (IllegalArgumentException e) {
			return;
		}
		
		UriTasksService tasksService = uriOperator.getTasksService();
    	Map<String, NodeModel> dynamicTaskMap = nodeController.getMapModel().getDynamicTaskMap();
				
		fetchTasksJob = new FetchTasksJob(dynamicTaskMap, this, tasksService, 
				nodeController.getMapModel().resource.getItem().getUri());
		sendToBackground(fetchTasksJob);
		fetchTasksJob.execute();		
    	Logger.log("SendToTask", "Fetching [" + dynamicTaskMap.size() + "] Tasks");
	}
	
	// Retry and warning dialogs; onPause dismisses the current one.
	private UiDialog uiDialog = null;
	// Busy dialog for foreground jobs; onPause and destroyBusyDialog dismiss it.
	private AlertDialog busyDialog = null;
	private void createBusyDialog(Job job) {
		String msg = getResources().getString(((TasksJob)job).getDescription());
		busyDialog = ProgressDialog.show(this, null, msg, true, false);
	}
	private void destroyBusyDialog() {
		if(busyDialog != null) {
			try{
				busyDialog.dismiss();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void doTaskRefresh() {
		Toast.makeText(this, R.string.map_toast_refresh_tasks, Toast.LENGTH_SHORT).show();
		fetchTasks();
	}
	
	/**
	 * Is this activity being called from a shortcut on the home screen or not
	 * @return True if called from shortcut false otherwise
	 */
	private boolean isFromShortcut() {
		// Reads the boolean fromShortcut extra, which counts as false when absent.
		if(getIntent() != null && getIntent().getExtras() != null) {
			return getIntent().getExtras().getBoolean("fromShortcut", false);	
		}
		
		return false;
	}
}
