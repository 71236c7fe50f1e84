/*
 * Hosts the main file browser screen, with one ViewPager tab per account operator; each tab is a
 * FileBrowserFragment built from a Bundle holding that account's scheme, owner and last view. Menu
 * actions, panel clicks and incoming intents become events on the injected EventManager. The
 * @Observes methods below react to them by showing numbered dialogs, calling the UiManager or
 * calling the responsible UriOperator. Opening a map is a chain: preOpenMap asks for a launch
 * state check, openMap asks the operator to edit, and callbacks then run a version check, download
 * a remote copy or start MapActivity. Shared state between these steps lives in dialogData,
 * dialog, fragmentMap and the PageListener's position, and callbacks that may arrive off the UI
 * thread hop back with runOnUiThread.
 */
package com.prilenex.android;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockFragmentActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.prilenex.android.content.AbstractCheckoutTable;
import com.prilenex.android.content.CacheTable;
import com.prilenex.android.content.CheckoutTable;
import com.prilenex.android.content.LocalCheckoutTable;
import com.prilenex.android.content.MetaTable;
import com.prilenex.android.inject.ContentWrapper;
import com.prilenex.android.manager.persistence.LocalStorage;
import com.prilenex.android.manager.persistence.TmpStorageImpl;
import com.prilenex.android.manager.rss.RssItem;
import com.prilenex.android.manager.rss.RssManager;
import com.prilenex.android.manager.rss.event.OnRssCurrentItem;
import com.prilenex.android.manager.rss.impl.RssManagerImpl;
import com.prilenex.android.manager.state.StateManager;
import com.prilenex.android.manager.state.event.OnExitStateEvent;
import com.prilenex.android.manager.state.event.OnStateDataChangeEvent;
import com.prilenex.android.manager.state.impl.DownloadingState;
import com.prilenex.android.manager.state.impl.EditingState;
import com.prilenex.android.manager.ui.InstallationManager;
import com.prilenex.android.manager.ui.TapNexus;
import com.prilenex.android.manager.ui.UiManager;
import com.prilenex.android.manager.ui.impl.InstallationManagerImpl;
import com.prilenex.android.manager.ui.impl.TapNexusImpl;
import com.prilenex.android.manager.ui.impl.UiManagerImpl;
import com.prilenex.android.manager.uri.ConflictManager;
import com.prilenex.android.manager.uri.FileMeta;
import com.prilenex.android.manager.uri.Meta;
import com.prilenex.android.manager.uri.OperatorMeta;
import com.prilenex.android.manager.uri.OperatorUtils;
import com.prilenex.android.manager.uri.UriAccountManager;
import com.prilenex.android.manager.uri.UriCacheOperator;
import com.prilenex.android.manager.uri.UriCommandBuilder;
import com.prilenex.android.manager.uri.UriMutator;
import com.prilenex.android.manager.uri.UriOperator;
import com.prilenex.android.manager.uri.UriOperatorAccounts;
import com.prilenex.android.manager.uri.UriOperatorManager;
import com.prilenex.android.manager.uri.event.ConflictUserInputRequiredEvent;
import com.prilenex.android.manager.uri.event.OnAccountChangeEvent;
import com.prilenex.android.manager.uri.event.OnFreshAccountListEvent;
import com.prilenex.android.manager.uri.event.OnItemEnteredConflict;
import com.prilenex.android.manager.uri.event.OnItemExitedConflict;
import com.prilenex.android.manager.uri.event.OnItemUploadReady;
import com.prilenex.android.manager.uri.event.OnMetaUpdatedEvent;
import com.prilenex.android.manager.uri.impl.ConflictManagerImpl;
import com.prilenex.android.manager.uri.impl.OperatorUtilsImpl;
import com.prilenex.android.manager.uri.impl.UriCommandBuilderImpl;
import com.prilenex.android.mapping.App;
import com.prilenex.android.mapping.UriHelper;
import com.prilenex.android.mapping.activities.MapActivity;
import com.prilenex.android.mapping.file.MapFactory;
import com.prilenex.android.mapping.models.ResourceModel;
import com.prilenex.android.mapping.preferences.AppPreferences;
import com.prilenex.android.service.connect.PreferenceUser;
import com.prilenex.android.ui.Adapter;
import com.prilenex.android.ui.DialogBuilder;
import com.prilenex.android.ui.FileBrowserFragment;
import com.prilenex.android.ui.LogCollectionActivity;
import com.prilenex.android.ui.NewFolderCommand;
import com.prilenex.android.ui.PresentableMeta;
import com.prilenex.android.ui.RenameCommand;
import com.prilenex.android.ui.RenameEvent;
import com.prilenex.android.ui.event.AddTagsRequestEvent;
import com.prilenex.android.ui.event.AuthoritiveFragmentEvent;
import com.prilenex.android.ui.event.ConflictResolutionActionEvent;
import com.prilenex.android.ui.event.CopyItemEvent;
import com.prilenex.android.ui.event.DeleteEvent;
import com.prilenex.android.ui.event.ItemSelectedEvent;
import com.prilenex.android.ui.event.NewFolderEvent;
import com.prilenex.android.ui.event.NewMapEvent;
import com.prilenex.android.ui.event.OnDeleteConfirmEvent;
import com.prilenex.android.ui.event.OnDiscardConfirmEvent;
import com.prilenex.android.ui.event.OnDiscardEditDialogEvent;
import com.prilenex.android.ui.event.OnFileStateDownloadLatestEvent;
import com.prilenex.android.ui.event.OnFileStateProceedEvent;
import com.prilenex.android.ui.event.OnFolderVetoChangeEvent;
import com.prilenex.android.ui.event.OnMapConversionRequest;
import com.prilenex.android.ui.event.OnMapConvertRequired;
import com.prilenex.android.ui.event.OnNewMapNamedEvent;
import com.prilenex.android.ui.event.OnOpenEditEvent;
import com.prilenex.android.ui.event.OnOperatorViewChange;
import com.prilenex.android.ui.event.OnSkipLaunchCheckEvent;
import com.prilenex.android.ui.event.OnSkipVersionCheckEvent;
import com.prilenex.android.ui.event.OnSyncEvent;
import com.prilenex.android.ui.event.OnSystemSyncEvent;
import com.prilenex.android.ui.event.OnUiNavigationRequestEvent;
import com.prilenex.android.ui.event.OnUserSyncEvent;
import com.prilenex.android.ui.event.RemoveTagsRequestEvent;
import com.prilenex.android.util.DbUtil;
import com.prilenex.android.util.FilenameUtil;
import com.prilenex.android.util.Logger;
import com.viewpagerindicator.TabPageIndicator;
import com.viewpagerindicator.TitleProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import net.evvonor.R;

import org.apache.commons.io.FilenameUtils;

import roboguice.RoboGuice;
import roboguice.event.EventManager;
import roboguice.event.Observes;

/**
 * Lifecycle order matters here: onCreate builds the collaborators, onResume rebuilds the tabs and
 * handles the launch intent, and fragments are wired through setFragmentDependencies once
 * uiManager exists. In GET_CONTENT mode the same screen acts as a picker that returns the chosen
 * item instead of opening it.
 */
public class HomeActivity extends RoboSherlockFragmentActivity {

	/**
	 * Set by onCopyItemEvent, and consumed and reset to null by the paste button. Because it is
	 * static, every instance of this activity shares it.
	 */
	private static Runnable postCopyAction = null;
	
    /**
     * Option menu item ids, matched by the switch in onOptionsItemSelected. MENU_NEW only
     * identifies the submenu that holds the creation items.
     */
    private static final int MENU_SYNC = 0;
    private static final int MENU_NEW = 1;
    private static final int MENU_SEARCH = 2;
    private static final int MENU_NEW_MAP = 3;
    private static final int MENU_NEW_FOLDER = 4;
    private static final int MENU_LOG_OUT = 5;
    private static final int MENU_SETTINGS = 6;
    private static final int MENU_VERSION = 7;
    private static final int MENU_HELP = 8;
    private static final int MENU_PRILENEX_COMMUNITY = 11;
    private static final int MENU_PRILENEX_CONNECT = 12;
    private static final int MENU_LAUNCH_ACTION = 13;
    private static final int MENU_NEW_MAP_FROM_CAMERA = 14;
    private static final int MENU_LOG_COLLECTOR = 15;
	
    /**
     * Dialog ids passed to showDialog and resolved by onCreateDialog. Most of these dialogs read
     * their item and extra arguments from dialogData, so the caller must set it before showing.
     */
    private static final int DIALOG_NEW_FOLDER = 0;
    private static final int DIALOG_RENAME = 1;
    private static final int DIALOG_NEW_MAP = 3;
    private static final int DIALOG_MAP_CONVERSION_REQUIRED = 4;
    private static final int DIALOG_DOWNLOAD_REMOTE_FILE = 5;
    private static final int DIALOG_VERSION_CHECK = 6;
    private static final int DIALOG_NEW_CONNECT_USER = 7;
    private static final int DIALOG_DELETE = 8;
    private static final int DIALOG_RSS_ITEM = 9;
    private static final int DIALOG_GO_CONNECT = 10;
    private static final int DIALOG_NO_EXTERNAL_STORAGE = 11;
    private static final int DIALOG_INSUFFCIENT_SPACE = 12;
    private static final int DIALOG_GET_PRILENEX_TASKS = 13;
    private static final int DIALOG_NEW_MAP_CAMERA = 14;
    
    /**
     * Ids for the blocked conflict states; onItemSelected maps each Meta.ConflictStatus other than
     * NONE to one of these.
     */
    private static final int DIALOG_CONFLICT_CHECKEDOUT = 20;
    private static final int DIALOG_CONFLICT_VERSION = 21;
    private static final int DIALOG_CONFLICT_MISSING_PARENT = 22;
    private static final int DIALOG_CONFLICT_UNSPECIFIED = 23;
    private static final int DIALOG_CONFLICT_READONLY = 24;
    private static final int DIALOG_CONFLICT_PARENT_READONLY = 25;
    
    /**
     * Ids for the open-flow dialogs: the launch state check, the file state result, downloading
     * the latest version and confirming a discard.
     */
    private static final int DIALOG_LAUNCH_CHECK = 26;
    private static final int DIALOG_FILE_STATE = 27;
    private static final int DIALOG_FILE_STATE_DOWNLOAD_LATEST = 28;
    private static final int DIALOG_DISCARD_EDIT = 29;

    /**
     * The companion tasks app is looked up through its URI scheme. The market URL built from the
     * package name is used only when no installed activity handles that scheme.
     */
    public static final String PRILENEX_TASKS_PACKAGE_NAME = "com.prilenex.tasks";
    public static final String PRILENEX_TASKS_URI_SCHEME = "prilenex-tasks://";
    public static final String PRILENEX_TASKS_MARKET_URL = String.format("market://details?id=%s", PRILENEX_TASKS_PACKAGE_NAME);

	/**
	 * Bundles everything openMap needs so the open can be issued again after an asynchronous state
	 * check. OnLaunchCheckCallback holds it and hands it to the file state dialog.
	 */
	public class LaunchPack implements Serializable {
		private final Meta item;
		private final String mime;
		private final String name;
		private final Intent data;
		/**
		 * When true, the activity finishes after the map opens, and also after some failed opens.
		 * Shortcut and link launches use this.
		 */
		private final boolean closeOnOpen;

		public LaunchPack(Meta item, String mime, String name, boolean closeOnOpen, Intent data) {
			this.item = item;
			this.mime = mime;
			this.name = name;
			this.data = data;
			this.closeOnOpen = closeOnOpen;
		}
		public Meta getItem() {
			return item;
		}
		public String getMime() {
			return mime;
		}
		public String getName() {
			return name;
		}
		public boolean isCloseOnOpen() {
			return closeOnOpen;
		}
	    public Intent getData() {
			return data;
		}
	}
	
    /**
     * Request code for MapActivity; onActivityResult uses the result to queue the working copy for
     * deletion.
     */
    protected static final int REQUEST_MAPPING = 11;
    private static final int REQUEST_PREFERENCES = 10;
    
    @Inject
    private UriAccountManager accountManager;

    /**
     * Built in createDependencies and shared by OperatorUtilsImpl and UiManagerImpl.
     */
    private UriCommandBuilder commandBuilder;
    
	ViewPager		viewPager;
	TabPageIndicator	tabIndicator;
	private MenuItem newMap;
	private MenuItem newFolder;
	private MenuItem newMapFromCamera;
	private RssManager rssManager;
    private ViewGroup panelHolder;
    
    private View pastePanel;
    private Button pasteButton;
    
    private View rssPanel;
    private View connectPanel;
    /**
     * True when the activity was started with ACTION_GET_CONTENT. Item selection then returns a
     * result instead of opening the item, and the creation menu items stay disabled.
     */
    private boolean getContentMode;
    
    @Inject
    private EventManager eventManager;

	@Inject
	private Injector injector;

	@Inject
	private UriOperatorManager operatorManager;

	/**
	 * Account filters taken from the GET_CONTENT intent's accountFilter extra. An empty list shows
	 * every account, "_connect" shows only connect-type accounts, and any other value is matched
	 * against schemes.
	 */
	private List<String> accountFilters;
	
	/**
	 * Removes each cached tab fragment from the FragmentManager in its own transaction. commit
	 * throws IllegalStateException once the activity state has been saved; that exception is
	 * swallowed. The map is cleared either way, so stale positions are never looked up again.
	 */
	private void clearCachedFragments() {
		try {
			for (Fragment fragment : fragmentMap.values()) {
				FragmentManager manager	= getSupportFragmentManager();
				FragmentTransaction	transaction	= manager.beginTransaction();
				transaction.remove(fragment);
				transaction.commit();
			}
		} catch (IllegalStateException ex) {
			// swallow
		}
		fragmentMap.clear();
	}
	
	/**
	 * Rebuilds the tab list, then attaches a new PagerAdapter and the indicator to the pager. The
	 * page listener is set on the indicator, which passes page changes on to it. When any pages
	 * exist they start at index 0; showLastViewedAccount later moves to the remembered tab.
	 */
	private void initViewPager(List<OperatorMeta> items) {
		initFragmentList(items);
		pager		= new PagerAdapter(super.getSupportFragmentManager(), fragments);
		viewPager	= (ViewPager) super.findViewById(R.id.viewpager);
		viewPager.setAdapter(pager);
		pager.notifyDataSetChanged();

		tabIndicator		= (TabPageIndicator) findViewById(R.id.titles);
		tabIndicator.setViewPager(viewPager);

		tabIndicator.setOnPageChangeListener(viewPagerListener);
		if (fragments.size() > 0) {
			viewPager.setCurrentItem(0);
			tabIndicator.setCurrentItem(0);
		}
		pager.notifyDataSetChanged();
		tabIndicator.requestLayout();
	}
	
	/**
	 * Ensures the LOCAL operator is in operatorManager, reusing one already registered under the
	 * same scheme. The readiness step runs only when accountManager knows no LOCAL account yet;
	 * OnAccountReadyCallback then fetches the account views and adds them.
	 */
	private void createLocalStorageTab() {
		OperatorMeta opMeta = new OperatorMeta(OperatorMeta.Operator.LOCAL.name(), 
				OperatorMeta.Operator.LOCAL, 0, getString(R.string.connect_account_local), "User", "User");
		
		UriOperator operator = null;
		if (operatorManager.contains(opMeta.getScheme())) {
			operator = operatorManager.get(opMeta.getScheme());
		} else {
			operator = operatorManager.create(opMeta.getOperator(), opMeta.getScheme(),
					opMeta.getScheme(), "stub", opMeta.getAuthenticatedUser());
			
			operatorManager.register(operator);
		}
		
		// initialize the account when none of this type is known yet
		if (!accountManager.containsType(opMeta.getOperator())) {
			OnAccountReadyCallback accountReady = new OnAccountReadyCallback(opMeta);
			operator.getReady(accountReady);
		}
	}
	
	/**
	 * Loads accounts into the operator manager and pushes the current extension filter to every
	 * operator. It requests account views from the first connect-type operator only. It then
	 * rebuilds the tabs from accountManager.getOperators and resets the bottom panel. It runs on
	 * each resume and after an account change.
	 */
	private void refreshPaging() {
    	accountManager.load(operatorManager);
    	
    	List<String> extensionFilter = getExtensionFilter();
    	boolean connectPrepared = false;
    	for (UriOperator operator : operatorManager.getAll()) {
    		operator.setExtensionFilter(extensionFilter);
    		if (operator.getOperatorType().name().startsWith("CONNECT") && !connectPrepared) {
        	    operator.getAccountsManager().getAccountViews(new GetAccountViewCallback());
        	    //all connect operators should update together
        	    connectPrepared = true;
    		}
    	}
    	
    	List<OperatorMeta> operatorMetas = new ArrayList<OperatorMeta>(accountManager.getOperators());
		initViewPager(operatorMetas);
		setPanelDefault();
	}
	
	/**
	 * Starts at tab 0, then picks the first tab whose scheme matches the last viewed account's
	 * scheme, ignoring case. tickle is called even when the page did not change, because ViewPager
	 * fires onPageSelected only on an actual change and the selection logic (operator, menu state,
	 * panel) must still run.
	 */
	private void showLastViewedAccount() {
		OperatorMeta lastView = accountManager.getLastViewedAccount();
		if (viewPager.getAdapter().getCount() == 0) {
			return; //nothing to do
		}
		viewPager.setCurrentItem(0);
		if (lastView != null) {
			for (int i = 0; i < fragments.size(); i++) {
				if (fragments.get(i).getString("scheme").equalsIgnoreCase(lastView.getScheme())) {
					viewPager.setCurrentItem(i);
					viewPagerListener.setPosition(i);
					break;
				}
			}
		}
		viewPagerListener.tickle();
	}
	
	/**
	 * One argument Bundle per tab, in tab order. The pager reads it, and viewPagerListener tracks
	 * the selected index into it.
	 */
	List<Bundle>	fragments;
	PagerAdapter	pager;
	PageListener viewPagerListener;
	
	/**
	 * Fills fragments from the operator list, keeping only the accounts that pass accountFilters.
	 * With filters ["_connect"], a LOCAL account is skipped and every connect account is kept;
	 * with ["abc"], only the account whose scheme equals "abc" remains. If nothing remains the
	 * activity finishes, as there is no tab to show.
	 */
	private void initFragmentList(List<OperatorMeta> operators) {
		clearCachedFragments();
		fragments.clear();
	
		for (OperatorMeta opMeta : operators) {
			boolean isConnectOperator = opMeta.getOperator().name().toLowerCase().startsWith("connect");
			if (!accountFilters.isEmpty()) {
				if (accountFilters.contains("_connect")) {
					if (!isConnectOperator) {
						continue;
					}
				}
				else if (!accountFilters.contains(opMeta.getScheme())) {
					continue;
				}
			}
			
			// Both scheme and authority hold the operator scheme. getViewPageIndex and doLogout
			// look operators up by the authority key.
			Bundle args = new Bundle();
			args.putString("scheme", opMeta.getScheme());
			args.putString("authority", opMeta.getScheme());
			args.putString("owner", opMeta.getOwner());
			args.putString("authenicatedUser", opMeta.getAuthenticatedUser());
			// The lastView key is written again below, with null when there is no last view; the
			// Bundle keeps the later value.
			args.putString("lastView", opMeta.getLastView() == null ? "" : opMeta.getLastView().toString());
			args.putString("type", opMeta.getOperator().name().toLowerCase());
			args.putString("title", opMeta.getName());
			String lastViewValue = null;
			String lastViewAuthority = null;
			if (opMeta.getLastView() != null) {
				lastViewValue = opMeta.getLastView().toString();
				lastViewAuthority = opMeta.getLastViewAuthority();
			}
			args.putString("lastView", lastViewValue);
			args.putString("lastViewAuthority", lastViewAuthority);
			fragments.add(args);
		}
		
		if(fragments.size() == 0){
			finish();
		}
		
	}

	/**
	 * Posts a conflict notification whose id is the hash of the item's URI, so
	 * onItemExitedConflict can cancel exactly that notification when the conflict clears. Nothing
	 * is posted when the UiManager returns no notification.
	 */
	protected void onItemEnteredConflict(@Observes OnItemEnteredConflict event) {
		Meta item = event.getItem();
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		int id = item.getUri().hashCode();
		Notification notification = uiManager.getConflictNotification(item, this);
		if (notification != null) {
			manager.notify(id, notification);
		}
	}
	
	protected void onItemExitedConflict(@Observes OnItemExitedConflict event) {
		Meta item = event.getItem();
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		int id = item.getUri().hashCode();
		manager.cancel(id);
	}

	/**
	 * Stores the tab position in the Bundle so the fragment carries it back through
	 * onAuthoritiveFragmentChange and setFragmentDependencies. The new fragment is also recorded
	 * under that position for getAuthoritiveFragment.
	 */
	private Fragment createFragment(int position, Bundle args) {
		
		args.putInt("position", position);
		
		FileBrowserFragment fragment	= (FileBrowserFragment) Fragment.instantiate(this, FileBrowserFragment.class.getName(), args);
		fragmentMap.put(position, fragment);
		return fragment;
	}
	
	/**
	 * Chooses the bottom panel for the selected tab, and returns early while the tab or its
	 * operator is still loading. The paste panel has priority and is never replaced here.
	 * Connect-type tabs show the current RSS headline when the feed is enabled and has an item.
	 * Tabs of the two non-connect types checked below show the connect sign-up panel until a
	 * connect account exists. Other operator types leave the panel as it is.
	 */
	private void setPanelDefault() {
		if (getAuthoritiveFragment() == null || getAuthoritiveFragment().getAdapter().getOperator() == null) {
			return; //tab still loading... wait.
		}
		UriOperator operator = getAuthoritiveFragment().getAdapter().getOperator();
		
		if (panelHolder.getChildCount() > 0 && panelHolder.getChildAt(0) == pastePanel) {
			return; //paste panel stays in place
		}
		
		if (operator.getOperatorType().name().toLowerCase().startsWith("connect")) {
			if (rssManager.isEnabled(this)) {
				RssItem item = rssManager.getCurrentItem();
				if (item != null) {
					setRssItem(item);
					setPanelHolder(rssPanel);
				}
				else {
					setPanelHolder(null); // No ad if current is null
				}
			}
			else {
				setPanelHolder(null); // No ad if disabled
			}
		}
		
		if (operator.getOperatorType().name().toLowerCase().startsWith("local") || 
				operator.getOperatorType().name().toLowerCase().startsWith("dropbox")) {
			if (!accountManager.containsConnect()) {
				randomConnectPanelText();
				setPanelHolder(connectPanel);
			} 
			else {
				setPanelHolder(null);
			}
		}
	}

	/**
	 * Picks one of three sign-up strings at random for the connect panel text; only the last pick
	 * of the loop stays visible.
	 */
	private void randomConnectPanelText() {
		List<String> lines = new ArrayList<String>();
		lines.add(getString(R.string.connect_signup1));
		lines.add(getString(R.string.connect_signup2));
		lines.add(getString(R.string.connect_signup3));

		TextView text = (TextView) connectPanel.findViewById(R.id.connect_panel_text);
		if (text != null) {
			// Just run this a bunch to shuffle the state.
			for (int i = 0; i < 1000; i++) {
				int index = new Random().nextInt(lines.size());
				text.setText(lines.get(index));
			}
		}
	}
	
	/**
	 * The holder shows at most one panel. It is cleared first, so passing null simply empties it.
	 */
	private void setPanelHolder(View panel) {
		
	    panelHolder.removeAllViews();
		if (panel != null) {
		    panelHolder.addView(panel, new ViewGroup.LayoutParams(
		    		ViewGroup.LayoutParams.FILL_PARENT, 
		    		ViewGroup.LayoutParams.WRAP_CONTENT));
		}
	}
	
    /**
     * Builds the action bar menu. The new-from-camera item exists only on devices with a camera,
     * so newMapFromCamera may stay null. The version item is added only in debug builds.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		SubMenu subMenu = menu.addSubMenu(0, MENU_NEW, 0, null);
		
		newMap = subMenu.add(0, MENU_NEW_MAP, 0, R.string.connect_menu_new_map);
		newFolder = subMenu.add(0, MENU_NEW_FOLDER, 0, R.string.connect_menu_new_folder);
		if (App.hasCamera(this)) {
			newMapFromCamera = subMenu.add(0, MENU_NEW_MAP_FROM_CAMERA, 0, R.string.connect_menu_new_map_from_camera);
		}
		
		MenuItem subMenuItem = subMenu.getItem();
		subMenuItem.setIcon(R.drawable.ic_menu_add);
		subMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		
		MenuItem launchAction = menu.add(0, MENU_LAUNCH_ACTION, 0, R.string.connect_prilenex_tasks);
		launchAction.setIcon(R.drawable.prilenex_tasks_logo);
		launchAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		MenuItem searchItem = menu.add(0, MENU_SEARCH, 0, R.string.connect_menu_search);
		searchItem.setIcon(R.drawable.ic_menu_search);
		searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		
		menu.add(0, MENU_SYNC, 0, R.string.connect_menu_sync).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		
		menu.add(0, MENU_PRILENEX_CONNECT, 0, R.string.connect_prilenex_web).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		menu.add(0, MENU_PRILENEX_COMMUNITY, 0, R.string.connect_prilenex_community).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		menu.add(0, MENU_HELP, 0, R.string.connect_menu_help).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		menu.add(0, MENU_SETTINGS, 0, R.string.connect_menu_settings).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		menu.add(0, MENU_LOG_COLLECTOR, 0, R.string.connect_menu_log_collector).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		menu.add(0, MENU_LOG_OUT, 0, R.string.connect_menu_log_out).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
				
		if (App.debug) {
			menu.add(0, MENU_VERSION, 0, "Version " + App.getVerisonCode(this)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	
	/**
	 * In GET_CONTENT mode, empty veto and permission lists are applied, which disables every
	 * creation item and the paste button.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		if (getContentMode) {
			applyVetosAndPermissions(new ArrayList<String>(), new ArrayList<String>());
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case MENU_SYNC:
				doUserSync();
				break;
			case MENU_SETTINGS:
				doSettings();
				break;
			case MENU_HELP:
				doHelp();
				break;
			case MENU_PRILENEX_CONNECT:
				doPrilenexConnect();
				break;
			case MENU_PRILENEX_COMMUNITY:
				doPrilenexCommunity();
				break;
			case MENU_LAUNCH_ACTION:
				doLaunchAction();
				break;
			case MENU_SEARCH:
				onSearchRequested();
				break;
			case MENU_NEW_FOLDER:
				eventManager.fire(new NewFolderEvent());
				break;
			case MENU_NEW_MAP:
				eventManager.fire(new NewMapEvent(false));
				break;
			case MENU_NEW_MAP_FROM_CAMERA:
				eventManager.fire(new NewMapEvent(true));
				break;
			case MENU_VERSION:
		    	// The debug version item dumps the cache table, the meta table and both checkout
		    	// tables through DbUtil.
		    	ContentWrapper content = new ContentWrapper(null, getContentResolver());
		    	DbUtil.dump(content, CacheTable.CONTENT_URI, MetaTable.Columns.QUERY_COLUMNS, null);
		    	DbUtil.dump(content, MetaTable.CONTENT_URI, MetaTable.Columns.QUERY_COLUMNS, null);
		    	DbUtil.dump(content, CheckoutTable.CONTENT_URI, AbstractCheckoutTable.Columns.QUERY_COLUMNS, null);
		    	DbUtil.dump(content, LocalCheckoutTable.CONTENT_URI, AbstractCheckoutTable.Columns.QUERY_COLUMNS, null);
		    	break;
			case MENU_LOG_OUT:
				doLogout();
				break;
			case MENU_LOG_COLLECTOR:
				startActivity(new Intent(this, LogCollectionActivity.class));
				break;
			default:
				break;
		}
		return true;
	}

	
	/**
	 * Operators learn the new context before refreshPaging rebuilds the tabs. When storage is
	 * missing or short of space, a dialog is shown and nothing else runs. Otherwise the launch
	 * intent is tried as a shortcut, then as a link by file id, then as a relative link. The
	 * delayed sync starts only when none of them handled it.
	 */
	protected void onResume() {
		super.onResume();
		operatorManager.notifyContextChange(this);
		refreshPaging();
		
    	if (!isExternalStoragePresent()) {
    		showDialog(DIALOG_NO_EXTERNAL_STORAGE);
    	}
    	else if (!isSuffcientSpace()) {
    		showDialog(DIALOG_INSUFFCIENT_SPACE);
    	}
		else {
			Intent intent = getIntent();
    		if (!doShortcut(intent) && !doVisionFileLink(intent) && !doRelativeFileLink(intent)) {
    			Logger.log("Sync", "Syncing from onResume");
    			doDelayedSync();
		    }
    		
    		//do this last
    		showLastViewedAccount();
			
		}
	}
	

	/**
	 * Fires OnSystemSyncEvent 3000 ms later from a Timer thread, not the UI thread. Each call
	 * creates its own Timer.
	 */
	private void doDelayedSync() {
		TimerTask task = new TimerTask() {
			public void run() {
				doSystemSync();
			}
		};
		Timer t = new Timer();
		t.schedule(task, 3000);
		
	}

	/**
	 * Opens the tasks app through its URI scheme when any activity resolves it. Otherwise the
	 * market page is offered only if a market handler exists, and an error toast is shown if not.
	 * Any exception during resolution or launch also ends in a toast.
	 */
	private void doLaunchAction() {
		try {
		    Intent viewTasks = new Intent(Intent.ACTION_VIEW, Uri.parse(PRILENEX_TASKS_URI_SCHEME));
		    List<ResolveInfo> list = getPackageManager().queryIntentActivities(viewTasks, PackageManager.MATCH_DEFAULT_ONLY);
		    if (list.size() == 0) {
		    	Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse(PRILENEX_TASKS_MARKET_URL));
		    	List<ResolveInfo> marketList = getPackageManager().queryIntentActivities(market, PackageManager.MATCH_DEFAULT_ONLY);
		    	if (marketList.size() > 0) {
		    		showDialog(DIALOG_GET_PRILENEX_TASKS);
		    	}
		    	else {
		    		Toast.makeText(this, getString(R.string.connect_market_not_installed_error), Toast.LENGTH_SHORT).show();
		    	}
		    }
		    else {
		    	viewTasks.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    	startActivity(viewTasks);
		    }
		}
		catch (Exception ex) {
			Toast.makeText(this, getString(R.string.connect_prilenex_tasks_unknown_error), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Fires OnUserSyncEvent and then navigates the selected tab back to its current folder so the
	 * list reloads. Without a ready tab or a current folder, only the event is fired.
	 */
	private void doUserSync() {
		Toast.makeText(HomeActivity.this, getString(R.string.connect_manual_sync), Toast.LENGTH_SHORT).show();
		eventManager.fire(new OnUserSyncEvent());
		if (getAuthoritiveFragment() != null && getAuthoritiveFragment().getAdapter() != null) {
			Meta item = getAuthoritiveFragment().getAdapter().getCurrentParent();
			if (item != null) {
				getAuthoritiveFragment().getAdapter().navigateTo(item);
			}
		}
	}

	/**
	 * The event is fired from whatever thread calls this; doDelayedSync calls it from its Timer
	 * thread.
	 */
	private void doSystemSync() {
		Logger.log("Sync", "System sync started!!!");
		eventManager.fire(new OnSystemSyncEvent());
	}

	/**
	 * Posted with runOnUiThread so this and doMessageNoViewer can be called from callback threads.
	 */
	private void doMessageReadOnly() {
		Runnable r = new Runnable() {
			
			@Override
			public void run() {
				Toast.makeText(HomeActivity.this, getString(R.string.connect_changes_not_synched), Toast.LENGTH_SHORT).show();
			}
		};
		
		runOnUiThread(r);
	}

	private void doMessageNoViewer() {
		Runnable r = new Runnable() {
			
			@Override
			public void run() {
				Toast.makeText(HomeActivity.this, getString(R.string.connect_no_file_viewer), Toast.LENGTH_SHORT).show();
			}
		};
		
		runOnUiThread(r);
	}


    /**
     * Handles launches from a home-screen shortcut, whose "item" extra carries the map's Meta as
     * JSON. The fromShortcut flag is removed from the intent so a later onResume with the same
     * intent does not reopen the map. A new data intent carrying fromShortcut=true is passed on to
     * the map launch. Returns true when the intent was consumed.
     */
    private boolean doShortcut(Intent intent) {
        
    	if (intent.getExtras() != null) {
    		Bundle bundle = intent.getExtras();
    		
    		if (bundle.containsKey("fromShortcut")) {
    			String json = bundle.getString("item");
	            JsonParser parser = new JsonParser();
	            Meta item = Meta.fromJson((JsonObject) parser.parse(json));
	            
    			intent.removeExtra("fromShortcut");
    			
    			Intent data = new Intent();
    			data.putExtra("fromShortcut", true);
    			
    			preOpenMap(item, null, false, true, data);
    			return true;
    		}
    	}
    	
    	return false;
    }
    
	private boolean doRelativeFileLink(Intent intent) {
		if (intent.getData() != null) {
			
			Uri data = intent.getData();
			if (!data.equals(Uri.parse("system://open_relative"))) {
				return false;
			}
			
			debugMeta();
    		String relativePath = intent.getExtras().getString("relativePath");
    		String itemJson = intent.getExtras().getString("itemJson");
    		
    		Meta base = Meta.fromJson(itemJson);
    		if (base.getParent() == null) {
    			return false;
    		}
    		File file = new File(base.getParent().getPath(), relativePath);
    		File canonical;
			try {
				canonical = new File(file.getCanonicalPath());
				for (UriOperator operator : operatorManager.getAll()) {
	    			String[] uriPrefixes = {
	    					String.format("%s%s", operator.getAuthority(), ":/"), 
	    					String.format("%s%s", operator.getAuthority(), "://"), 
	    					"file://"
	    			};
	    			for (String prefix : uriPrefixes) {
		    			Uri fakeUri = Uri.parse(String.format("%s%s", prefix, canonical.getPath()));
		    			Meta fake = new Meta(fakeUri, operator.getAuthority());
		    			fake.setType("FILE");
		    			if (operator.exists(fakeUri)) {
		                    operator.get(fake, new RelativeFileGetCallback(operator));
		                    return true;
		    			}
	    			}
	    		}    			
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			
			return true;
			
		}
		return false;
	}

	/**
	 * Handles web links on the two matched host suffixes, where the file id follows the first "="
	 * in the URI fragment. For example, fragment "file=1234" gives separator index 5 and id
	 * "1234". With no "=", indexOf gives -1, so the whole fragment is the id. Ids longer than 36
	 * characters are cut to 36. A null fragment, or one ending at the "=", leaves the intent
	 * unhandled.
	 */
	private boolean doVisionFileLink(Intent intent) {
		if (intent.getData() != null) {
			Uri uri = intent.getData(); 
			String host = uri.getHost().toLowerCase();
			if (host.endsWith("maker.example") || host.endsWith("maker-net.example")) {
				String encFragment = uri.getEncodedFragment();
				int separatorIndex = encFragment == null ? 0 : encFragment.indexOf("=") + 1;
				if (encFragment != null && separatorIndex < encFragment.length()) {
					String fileId = encFragment.substring(separatorIndex, encFragment.length());
					if (fileId.length() > 36) {
						fileId = fileId.substring(0, 36);  //keep only the 36-character id
					}

					//first look in local store
					for (UriOperator operator : operatorManager.getAll()) {
						Uri fakeUri = Uri.parse(String.format("%s:/%s", operator.getAuthority(), fileId));
						if (operator.exists(fakeUri)) {
							Meta item = new Meta(fakeUri, operator.getAuthority());
		                    item.setType("FILE");
		                    // VisionFileGetCallback needs the cache operator so it can fall back
		                    // to a remote fetch when the local get reports the item missing.
		                    UriCacheOperator cacheOperator = (UriCacheOperator) operator;
		                    operator.get(item, new VisionFileGetCallback(cacheOperator));
		                    return true;
						}
					}
					
					//can't find locally so go fetch with first connect operator we can find
					for (UriOperator operator : operatorManager.getAll()) {
						if (operator.getOperatorType().name().toLowerCase().startsWith("connect")) {
							UriCacheOperator cacheOperator = (UriCacheOperator) operator;
		        			Uri fakeUri = Uri.parse(String.format("%s:/%s", operator.getAuthority(), fileId));
		        			Meta fakeItem = new Meta(fakeUri, operator.getAuthority());
		        			fakeItem.setType("FILE");
		        			Toast.makeText(HomeActivity.this, R.string.dialog_please_wait, Toast.LENGTH_SHORT).show();
		        			// When no local store has the id, the remote fetch walks up the
		        			// missing parents through FetchUnkownItemCallback before opening.
		        			cacheOperator.getRemoteOperator().get(fakeItem, new FetchUnkownItemCallback(cacheOperator, null));
		        			return true;
		        		}

					}
					
					//got nothing
	        		Toast.makeText(this, R.string.title_dialog_fail_message, Toast.LENGTH_SHORT).show();
		            finish();
		            return true;
		            
				}
			}
		}
		return false;
	}

	/**
	 * On the first run of a new app version, this installs styles and records the version. On the
	 * very first run ever, it also fixes the legacy temp folder and turns on menu labels when the
	 * app language code is "enu". Headlines are cached on every start.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if (!installationManager.hasRanThisVersion(this)) {
			if (!installationManager.hasRan(this)) {
				installationManager.fixLegacyTmpFolder(this);
	    		String localePrefix = App.getLocalePrefix(this);
	    		String prilenexLang = App.getPrilenexLang(localePrefix);
	    		if (prilenexLang.toLowerCase().equals("enu")) {
	    			installationManager.setShowMenuLabels(this, true);
	    		}
			}
			
            //if the version number has changed then reinstall the styles.
            installationManager.installStyles(this);
        	installationManager.setLastRunThisVersion(this);
        }
		
		// The news feed URL: the system property news.url, else the blog feed.
		rssManager.cacheHeadlines(System.getProperty("news.url", "http://blog.maker.example/feed"));
	}	

	/**
	 * Asks the operator manager to purge orphaned caches and clears old logs each time the
	 * activity stops.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		operatorManager.purgeOrphanedCaches();		
		Logger.purgeLogs(getApplicationContext());
	}

	/**
	 * Requires strictly more than App.FREE_SPACE_REQUIRED_MB, so free space exactly equal to the
	 * limit counts as insufficient.
	 */
	private boolean isSuffcientSpace() {
		long freespace = App.getFreespace();
		return (freespace > App.FREE_SPACE_REQUIRED_MB);
	}

	/**
	 * Only MEDIA_MOUNTED passes, so a read-only mount fails the check.
	 */
	private boolean isExternalStoragePresent() {
		return (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED));
	}

	/**
	 * Prefills the new-connect-user dialog with the username stored in preferences, passed as the
	 * "email" arg through dialogData.
	 */
	private void doNewConnectUser() {
		PreferenceUser user = new PreferenceUser();
		user.readPreferences(HomeActivity.this);
		String email = user.getUsername();		
		dialogData = new DialogData(null);
		dialogData.getArgs().addProperty("email", email);
    	showDialog(DIALOG_NEW_CONNECT_USER);
	}

	private UiManager uiManager;
	private TapNexus tapNexus;
	private InstallationManager installationManager;
	
    /**
     * Creates the collaborators that are not injected: the command builder, the UiManager over
     * temporary storage, the RSS manager and the dialog builder. Fragments that ask for
     * dependencies before this runs wait in uninitializedFragments until onCreate drains that
     * list.
     */
    private void createDependencies() {
    	
    	injector = RoboGuice.getInjector(this);

    	ContentWrapper content = new ContentWrapper(null, getContentResolver());    	
		LocalStorage storage = new TmpStorageImpl(this);
		commandBuilder = new UriCommandBuilderImpl();
		OperatorUtils operatorUtils = new OperatorUtilsImpl(commandBuilder);
		
		uiManager = new UiManagerImpl(storage, commandBuilder, operatorUtils, operatorManager);
    	rssManager = new RssManagerImpl(eventManager, content);
    	dialogBuilder = new DialogBuilder(this);
	
	}

	private DialogBuilder dialogBuilder;
	private Map<Integer, Fragment> fragmentMap;
	
	/**
	 * The collections are created before super.onCreate, which restores saved fragments;
	 * setFragmentDependencies uses them and queues fragments while uiManager is still null.
	 * createDependencies must run before the queued fragments are wired, and the layout must be
	 * inflated before panels and views are looked up. Local files are enabled when local storage
	 * exists and either they were never added or there are no operators at all.
	 */
	@SuppressLint("UseSparseArrays")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		App.prepare(this);

		uninitializedFragments = new ArrayList<FileBrowserFragment>();
		fragmentMap = new HashMap<Integer, Fragment>();
		fragments		= new ArrayList<Bundle>();
		super.onCreate(savedInstanceState);
		operatorManager.notifyContextChange(this);
		
		createLocalStorageTab();
		
		createDependencies();
		if (uninitializedFragments.size() > 0) {
			for (FileBrowserFragment fragment : uninitializedFragments) {
				setFragmentDependencies(fragment);
			}
			uninitializedFragments.clear();
		}
		
		App.setLocale(getBaseContext());
		setContentView(getLayoutInflater().inflate(R.layout.main, null, false));
		
		accountFilters = new ArrayList<String>();
		viewPagerListener = new PageListener();

		installationManager = new InstallationManagerImpl();
		App.setDefaultFolder(this);
		App.setDPIScale(getApplicationContext());

		if (installationManager.isLocalStoragePresent(this)) {
    		if (!installationManager.isLocalFilesAdded(this) || accountManager.getOperators().size() == 0) {
    			installationManager.enableLocalFiles(accountManager, this);
    			installationManager.setLocalFilesAdded(true, this);
    		}
    	}

		getContentMode = false;
		// GET_CONTENT turns the screen into a picker; an optional accountFilter extra narrows
		// which tabs are built.
		if (Intent.ACTION_GET_CONTENT.equals(getIntent().getAction())) {
			getContentMode = true;
			String accountFilter = getIntent().getStringExtra("accountFilter");
			if (accountFilter != null) {
				accountFilters.add(accountFilter);
			}
		}
		panelHolder = (ViewGroup) findViewById(R.id.main_bottom_panel_holder);
		
		rssPanel = getLayoutInflater().inflate(R.layout.rss_panel, null);
		rssPanel.setOnClickListener(new OnRssPanelClick());

		pastePanel = getLayoutInflater().inflate(R.layout.paste_panel, null);
		pasteButton = (Button) pastePanel.findViewById(R.id.main_paste_button);
		pasteButton.setOnClickListener(new OnPasteButtonClick());
		
		connectPanel = getLayoutInflater().inflate(R.layout.connect_panel, null);
		connectPanel.setOnClickListener(new OnGoConnectButtonListener());
		
		// Null means no folder refresh is pending; PageListener schedules a refresh only while
		// this is null.
		updateTimer = null;
		tapNexus = new TapNexusImpl(this);
	}

	
	/**
	 * Creates a folder in the selected tab's current folder. The new Meta gets a placeholder URI
	 * of file:/ plus a random UUID. Only the last path segment of the typed name is kept, so "a/b"
	 * becomes "b".
	 */
	private void doNewFolder(String name) {

		FileBrowserFragment fragment = getAuthoritiveFragment();
		File file = new File(name);
		UriOperator operator = fragment.getAdapter().getOperator();
		Meta meta = new Meta(Uri.parse(String.format("file:/%s", UUID.randomUUID().toString())), operator.getAuthority());
		meta.setName(file.getName());
		meta.setType("FOLDER");
		meta.setModified(System.currentTimeMillis());
		meta.setParent(fragment.getAdapter().getUri());		
		meta.setPermissions(Meta.NEW_FOLDER_PERMISSIONS);
		uiManager.createFolder(meta);
	}

	/**
	 * Keeps the old extension and takes only the base name from the typed text. Renaming
	 * "plan.mmap" to "budget.txt" gives "budget.mmap"; renaming a folder "docs", which has no
	 * extension, to "notes" gives "notes".
	 */
	private void doRename(Meta item, String name) {
		String ext = FilenameUtils.getExtension(item.getName());
		String itemName = FilenameUtils.getBaseName(name);
		if (ext != null && ext.trim().length() > 0) {
			itemName += "." + ext;
		}
		uiManager.rename(item, itemName); 
	}

	/**
	 * While the paste panel is showing, back cancels the paste and restores the default panel;
	 * otherwise back finishes the activity.
	 */
	public void onBackPressed() {
		//If paste panel is in place when back pressed, just remove the paste panel.
		if (panelHolder.getChildCount()> 0 && panelHolder.getChildAt(0) == pastePanel) {
			setPanelHolder(null);
			setPanelDefault();
		}
		else {
			finish();
		}
	}

	/**
	 * Search results whose data starts with "{" are parsed as Meta JSON. Files are opened
	 * directly. Folders switch to the tab whose operator owns the authority and then request
	 * navigation there. Other new intents are offered to all three link handlers in turn, without
	 * the short-circuit used in onResume.
	 */
	protected void onNewIntent(Intent intent) {
	  if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
		  String query = intent.getDataString();
		  // A map's topic suggestions carry node ids, not the Meta JSON of a stored map.
		  if (query != null && query.startsWith("{")) {
	          JsonObject obj = (JsonObject) new JsonParser().parse(query);
	          Meta item = Meta.fromJson(obj);
	          if (item.getType().equalsIgnoreCase("FILE")) {
	        	  openMap(item, null, false, false, null);
	          }
	          if (item.getType().equalsIgnoreCase("FOLDER")) {
	        	  UriOperator operator = operatorManager.getResponsible(item.getAuthority());
	        	  int viewPageIndex = getViewPageIndex(operator);
	        	  if (viewPageIndex != -1) {
	        		  viewPager.setCurrentItem(viewPageIndex);
	        		  eventManager.fire(new OnUiNavigationRequestEvent(item));
	        	  }
	          }	          
		  }
	  }
	  else {
		  doShortcut(intent);
		  doVisionFileLink(intent);
		  doRelativeFileLink(intent);
	  }
	};
	
	/**
	 * Records the fragment that reports itself authoritative under its stored position, so
	 * getAuthoritiveFragment returns it.
	 */
	protected void onAuthoritiveFragmentChange(@Observes AuthoritiveFragmentEvent event) {
		int position = event.getFragment().getArguments().getInt("position");
		fragmentMap.put(position, event.getFragment());
	}
	
    /**
     * Seeds a fresh connect account. It shows the new-user dialog, then inserts the bundled
     * getting-started map for the app language into the account root under a random placeholder
     * URI. German and French locales get a translated file name. The prepare flag is then reset to
     * "", so PageListener does not run this again. IO errors during the insert are only printed.
     */
    private void prepareAccount(UriOperator operator, Meta root) {
    	
    	Uri path = Uri.parse(String.format("%s:/mj4a/%s/getting_started.mmap", "android.asset", App.getPrilenexLang(App.getLocalePrefix(this))));

    	doNewConnectUser();
    	String value = String.format("file:/%s", UUID.randomUUID().toString());
    	Meta item = new Meta(Uri.parse(value), operator.getAuthority()); 
    	item.setType("FILE");

    	String locale = App.getLocalePrefix(this);
    	item.setName("Getting started.mmap"); //Default for locales without a translated name
    	if (locale.equalsIgnoreCase("de")) {
    		item.setName("Erste Schritte.mmap");
    	}
    	if (locale.equalsIgnoreCase("fr")) {
    		item.setName("Premiers pas.mmap");
    	}
    	item.setParent(root.getUri());
    	
    	item.setPermissions(Meta.NEW_FILE_PERMISSIONS);
    	item.setModified(System.currentTimeMillis());
    	try {
			uiManager.insertFile(this, operator, item, path, root, new OnAccountPreparedCallback());
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
    	
    	installationManager.setShouldPrepareAccount("", this);
    }

	/**
	 * Applies menu vetoes and permissions only when the event concerns the folder shown in the
	 * selected tab. The update is posted to the UI thread because it changes menu items and the
	 * paste button.
	 */
	protected void onFolderVetoChange(@Observes OnFolderVetoChangeEvent event) {
		if (getAuthoritiveFragment() == null || getAuthoritiveFragment().getAdapter() == null) {
			return;
		}
		Uri forFolder = event.getItem().getUri();
		if (forFolder.equals(getAuthoritiveFragment().getAdapter().getUri())) {
			Runnable r = new Runnable() {
				
				@Override
				public void run() {
					applyVetosAndPermissions(event.getVetos(), event.getPermissions());
				}
			};
			runOnUiThread(r);
		}
	}	
	
	
	/**
	 * Lets a skip from the version check dialog complete the pending open as a successful check,
	 * using the callback stored by EditFileCallback.onRemoteReady.
	 */
	protected void onOpenMapSkipVersionCheck(@Observes OnSkipVersionCheckEvent event) {
		if (versionCheckCallback != null) {
			versionCheckCallback.onSuccess(event.getItem(), false);
		}
	}
	
	/**
	 * New folders need the "create" permission and no "createFolder" veto; new maps and pasting
	 * need only "create"; GET_CONTENT mode disables all of them. For example, permissions
	 * ["create"] with vetos ["createFolder"] enable new map and paste but disable new folder.
	 * Items that have not been created yet are skipped.
	 */
	private void applyVetosAndPermissions(List<String> vetos, List<String> permissions) {
		boolean create = permissions.contains("create");
		boolean folderEnabled = create && !vetos.contains("createFolder") ;
		boolean mapEnabled = create;
		if (getContentMode) {
			folderEnabled = false;
			mapEnabled = false;
		}
		if (newFolder != null) {
			newFolder.setEnabled(folderEnabled);
		}
		if (newMap != null) {
			newMap.setEnabled(mapEnabled);
			if (newMapFromCamera != null) {
				newMapFromCamera.setEnabled(mapEnabled);
			}
		}
		if (pasteButton != null) {
			pasteButton.setEnabled(mapEnabled);
		}
	}

	/**
	 * Returns the fragment registered at the page listener's position. It returns null before
	 * onCreate has set up the map and listener, or before that tab's fragment exists.
	 */
	private FileBrowserFragment getAuthoritiveFragment() {
			
			if (fragmentMap == null || viewPagerListener == null) {
				return null;
			}
			return (FileBrowserFragment) fragmentMap.get(viewPagerListener.position);
		}

    /**
     * Maps an operator to the index of the first tab whose authority resolves to that same
     * operator instance; returns -1 when no tab belongs to it.
     */
    private int getViewPageIndex(UriOperator operator) {
    	int result = -1;
    	for (Bundle args : fragments) {
    		String authority = args.getString("authority");
    		UriOperator responsible = operatorManager.getResponsible(authority);
    		if (responsible == operator) {
    			result = fragments.indexOf(args);
    			break;
    		}
    	}
    	return result;
    }
    
    /**
     * Runs a launch state check before opening, but only when the operator reports the item
     * unmodified. The check callback is stored as the dialogData tag so the check dialog and later
     * file-state handling can reach it. Modified items skip the check and open at once. An
     * IllegalArgumentException from the operator calls ends in a failure toast.
     */
    private void preOpenMap(Meta item, String name, boolean performRemoteVersionCheck, boolean closeOnOpen, Intent data) {
        try {
            UriOperator operator = operatorManager.getResponsible(item.getAuthority());
            
    		if (!operator.isModified(item)) {
    			String mime = operator.getMime(item);
    			UriHelper.supportsInternalMime(this, mime);
    			LaunchPack launchPack = new LaunchPack(item, mime, name, closeOnOpen, data);
    			OnLaunchCheckCallback launchCheck = new OnLaunchCheckCallback(launchPack);
    			dialogData = new DialogData(item);
    			dialogData.setTag(launchCheck);
    			
        		// The dialog is shown before launchCheck starts, so the dialog field is already
        		// set when a result arrives and calls dismissDialog.
        		showDialog(DIALOG_LAUNCH_CHECK);
        		uiManager.launchCheck(item, launchCheck);
    		}
    		else {
    			openMap(item, name, performRemoteVersionCheck, closeOnOpen, data);
    		}
            
        } catch (IllegalArgumentException e) {
        	Logger.log("HomeActivity", "PreOpen map, state check", e);
            Toast.makeText(this, R.string.title_dialog_fail_message, Toast.LENGTH_SHORT).show();
        }
    }

	private void openMap(Meta item, String name, boolean performRemoteVersionCheck, boolean closeOnOpen) {
		openMap(item, name, performRemoteVersionCheck, closeOnOpen, null);
	}
	
    /**
     * Asks the responsible operator to prepare the item for editing; secure is true when the app
     * itself handles the MIME type. EditFileCallback then starts the viewer, runs a version check
     * or downloads a remote copy. isModified is captured now, before the edit starts.
     */
    private void openMap(Meta item, String name, boolean performRemoteVersionCheck, boolean closeOnOpen, Intent data) {
        try {
            UriOperator operator = operatorManager.getResponsible(item.getAuthority());
            String mime = operator.getMime(item);
            boolean secure = UriHelper.supportsInternalMime(this, mime);
            EditFileCallback editCallback = new EditFileCallback(item, data, name, closeOnOpen, operator.isModified(item));
            operator.edit(item, secure, performRemoteVersionCheck, editCallback);
        } catch (IllegalArgumentException e) {
            Toast.makeText(this, R.string.title_dialog_fail_message, Toast.LENGTH_SHORT).show();
        }
    }

	/**
	 * Downloads the file through its cache operator while the download dialog is open. The
	 * OnCacheCallback wrapper goes into the dialogData tag so the dialog can abort it. Operators
	 * that are not cache operators are skipped, and no dialog is shown for them.
	 */
	private void doRemoteFileDownload(Meta item, UriCacheOperator.CacheCallback callback) {
		UriOperator operator = operatorManager.getResponsible(item.getAuthority());
		if (operator != null && operator instanceof UriCacheOperator) {
			UriCacheOperator cacheOp = (UriCacheOperator) operator;
			dialogData = new DialogData(item);
			OnCacheCallback wrapper = new OnCacheCallback(callback, item, cacheOp);
			dialogData.setTag(wrapper);
    		// The dialog is shown before caching starts, so progress and exit-state events find it
    		// in the dialog field.
    		showDialog(DIALOG_DOWNLOAD_REMOTE_FILE);
			Logger.log("FileIO", "Downloading file for opening:" +  item.toString());
			cacheOp.cache(item, wrapper);
		}
	}

	/**
	 * Clears the operator of every tab, then all accounts, then finishes.
	 */
	private void doLogout() {
		for (Bundle profile : fragments) {
			UriOperator operator = operatorManager.get(profile.getString("authority"));
			if (operator != null) {
				operator.clear();
			}
		}
		
		accountManager.clear();
		finish();
	}
	
	/**
	 * Pastes into the selected tab's current folder. On success the after-copy action runs first,
	 * followed by a quick sync and a meta update event for the new item. Parent-not-found and
	 * failure results are ignored.
	 */
	private void doPaste(Meta item, final Runnable onSuccess) {
		Uri destUri = getAuthoritiveFragment().getAdapter().getUri();
		Meta dest = new Meta(destUri, getAuthoritiveFragment().getAdapter().getOperator().getScheme());
		dest.setType("FOLDER");
		
		OperatorUtils.OnActionCompleteCallback callback = new OperatorUtils.OnActionCompleteCallback() {
			
			@Override
			public void onProgress(long bytes, long total) {
				
			}
			
			@Override
			public void onSuccess(Meta newItem) {
				if (onSuccess != null) {
					onSuccess.run();
				}
				uiManager.quickSync(newItem);
				eventManager.fire(new OnMetaUpdatedEvent(newItem));
			}
			
			@Override
			public void onParentNotFound() {
			}
			
			@Override
			public void onFailure() {
			}
		};
		uiManager.copyAndPaste(item, dest, callback);
	}
	
	private void doHelp() {
    	Intent browse = new Intent(Intent.ACTION_VIEW,
    			Uri.parse(App.getHelpUrl(this)));
    	startActivity(browse);
    }
	
	private void doPrilenexCommunity() {
    	Intent browse = new Intent(Intent.ACTION_VIEW,
    			Uri.parse(getString(R.string.connect_prilenex_community_url)));
    	startActivity(browse);
    }
	
	private void doPrilenexConnect() {
    	Intent browse = new Intent(Intent.ACTION_VIEW,
    			Uri.parse(getString(R.string.connect_prilenex_connect_url)));
    	startActivity(browse);
    }

	/**
	 * Returns the selected tab's operator when it is a cache operator, and null otherwise.
	 */
	private UriCacheOperator getCacheOperator() {
		UriOperator operator = getAuthoritiveFragment().getAdapter().getOperator();
		if (operator instanceof UriCacheOperator) {
			operator = (UriCacheOperator) operator;
		}
		else {
			operator = null;
		}
		return (UriCacheOperator) operator;
	}
    
	private void doSettings() {
		tapNexus.logSettings();
    	startActivityForResult(new Intent(this, AppPreferences.class), REQUEST_PREFERENCES);
	}
	
	/**
	 * A settings result carrying "no_accounts" closes this activity. A successful map session that
	 * reports both path and workingDir has its working copy queued for deletion through
	 * MapFactory.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		
		switch (requestCode) {
		case REQUEST_PREFERENCES:
			if (data != null && data.hasExtra("no_accounts")) {
				finish();
			}
			break;
		case REQUEST_MAPPING:
			if (resultCode == RESULT_OK && data != null && data.hasExtra("workingDir")) {
				String path = data.getStringExtra("path");
				String workingDir = data.getStringExtra("workingDir");
				if (path != null && workingDir != null) {
					ResourceModel resource = new ResourceModel();
					resource.setFile(new File(path));
					resource.setWorkingDir(workingDir);
					MapFactory.addToDeleteQueue(resource);
				}
			}
			break;
		}
	}
	
	protected void onConflictUserInputRequired(@Observes ConflictUserInputRequiredEvent event) {
		
	}
	
    /**
     * Filtering is on by default. When the filterFiles preference is off, an empty list is
     * returned and operators receive it as their extension filter.
     */
    private List<String> getExtensionFilter() {
		boolean filterFiles = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("filterFiles", true);
    	return filterFiles ? FilenameUtil.getSupportedExtensions() : new ArrayList<String>();
    }

    /**
     * The last dialog built for an id that later needs dismissDialog or progress updates. It is
     * reset to null on each onCreateDialog, so other dialogs do not leave an old reference behind.
     */
    private Dialog dialog;
    
    /**
     * Builds the dialog for an id from the current dialogData. The rename, delete, conflict and
     * file-flow dialogs need a primary item. DIALOG_DOWNLOAD_REMOTE_FILE, DIALOG_LAUNCH_CHECK and
     * DIALOG_FILE_STATE also need the matching callback in the tag. Delete chooses the folder or
     * map dialog by item type and rejects any other type, and unknown ids throw.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
    	dialog = null;
    	final Meta item = dialogData != null ? dialogData.getPrimaryItem() : null;
    	switch (id) {
    	case DIALOG_RENAME:
    		return dialogBuilder.getRenameDialog(this, item);
    	case DIALOG_DELETE:
    		if (item.getType().equalsIgnoreCase("folder")) {
        		return dialogBuilder.getDeleteFolderDialog(this, item);
    		}
    		if (item.getType().equalsIgnoreCase("file")) {
        		return dialogBuilder.getDeleteMapDialog(this, item);
    		}
    		throw new IllegalArgumentException("Unsupported dialog id: " + id);
    	case DIALOG_CONFLICT_CHECKEDOUT:
    		return dialogBuilder.getConflictCheckedoutDialog(this, item);
    	case DIALOG_CONFLICT_VERSION:
    		return dialogBuilder.getConflictVersionDialog(this, item);
    	case DIALOG_CONFLICT_MISSING_PARENT:
    		return dialogBuilder.getConflictMissingDialog(this, item);
    	case DIALOG_CONFLICT_UNSPECIFIED:
    		return dialogBuilder.getConflictUnspecifiedDialog(this, item);
    	case DIALOG_CONFLICT_READONLY:
    		return dialogBuilder.getConflictReadonlyDialog(this, item);
    	case DIALOG_CONFLICT_PARENT_READONLY:
    		return dialogBuilder.getConflictParentReadonlyDialog(this, item);
    	case DIALOG_NEW_MAP:
    	case DIALOG_NEW_MAP_CAMERA:
    		return dialogBuilder.getNewMapNameDialog(this, (id == DIALOG_NEW_MAP_CAMERA));
    	case DIALOG_VERSION_CHECK:
    		dialog = dialogBuilder.getVersionCheckDialog(this, item);
    		return dialog;
    	case DIALOG_NEW_FOLDER:
    		return dialogBuilder.getNewFolderDialog(this);
    	case DIALOG_DOWNLOAD_REMOTE_FILE:
    		dialog = dialogBuilder.getDownloadRemoteFileDialog(this, item, (OnCacheCallback) dialogData.getTag());
    		return dialog;
    	case DIALOG_NEW_CONNECT_USER:
    		return dialogBuilder.getNewConnectUser(this, dialogData.getArgs().get("email").getAsString());
		case DIALOG_MAP_CONVERSION_REQUIRED:
			String mime = dialogData.getArgs().get("mime").getAsString();
			return dialogBuilder.getMapConversionRequired(this, item, dialogData.getSecondaryItem(), mime);
		case DIALOG_RSS_ITEM:
			RssItem rssItem = rssManager.getCurrentItem();
			return dialogBuilder.getRssPreview(this, rssItem);
		case DIALOG_GO_CONNECT:
			return dialogBuilder.getGoConnectJump(this);
		case DIALOG_INSUFFCIENT_SPACE:
			return dialogBuilder.getInsuffcientStorageDialog(this);
		case DIALOG_NO_EXTERNAL_STORAGE:
			return dialogBuilder.getNoExternalStorageDialog(this);
		case DIALOG_GET_PRILENEX_TASKS:
			DialogBuilder.DialogCallback callback = new DialogBuilder.DialogCallback() {
				
				@Override
				public void onPositive() {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(PRILENEX_TASKS_MARKET_URL));
					startActivity(intent);
				}
			};
			return dialogBuilder.getPrilenexTasksMissingDialog(this, callback);
		case DIALOG_LAUNCH_CHECK:
			dialog = dialogBuilder.getLaunchCheckDialog(this, item, (OnLaunchCheckCallback) dialogData.getTag());
			return dialog;
		case DIALOG_FILE_STATE:
			Meta serverItem = null;
	    	// serverItem is present only when the state check returned a server copy.
	    	if (dialogData.getArgs().has("serverItem")) {
	    		serverItem = Meta.fromJson(dialogData.getArgs().get("serverItem").getAsString());
	    	}
	    	// A "checkout" veto on the item stores the checkedout preference flag before the
	    	// dialog is built.
	    	List<String> vetos = item.getVetos();
	    	for (String s : vetos){
	    		if (s.equals("checkout")){
	    			SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
	    			prefEditor.putBoolean("checkedout", true);
	    			prefEditor.commit();
	    			Logger.log("FILE VETOED", "Saving checkout veto flag");
	    		}
	    	}
	    		    	
			// The state is stored as a number property and read back as a long.
			dialog = dialogBuilder.getFileStateDialog(this, item, serverItem, dialogData.args.get("state").getAsLong(), ((OnLaunchCheckCallback) dialogData.getTag()).getLaunchPack());
			return dialog;
		case DIALOG_FILE_STATE_DOWNLOAD_LATEST:
			dialog =  dialogBuilder.getFileDownloadDialog(this, item);
			return dialog;
		case DIALOG_DISCARD_EDIT:
			return dialogBuilder.getDiscardEditDialog(this, item);
		default:
        	throw new IllegalArgumentException("Unsupported dialog id: " + id);
	    }
	}
	
    /**
     * Removing the managed dialog on each prepare makes the next showDialog for that id build it
     * afresh from the current dialogData.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
    	removeDialog(id);
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	removeDialog(id);
    }
    
    public void OnNewMapEvent(@Observes NewMapEvent event) {
    	if (!event.isFromCamera()) {
    		showDialog(DIALOG_NEW_MAP);
    	}
    	else {
    		showDialog(DIALOG_NEW_MAP_CAMERA);
    	}
    }
	
	protected void OnNewFolderEvent(@Observes NewFolderEvent event) {
		showDialog(DIALOG_NEW_FOLDER);
	}
    
	/**
	 * dialogData is set before showDialog in this and the following handlers, because
	 * onCreateDialog reads the item from it.
	 */
	protected void OnRenameEvent(@Observes RenameEvent event) {
		dialogData = new DialogData(event.getItem());
		showDialog(DIALOG_RENAME);
	}
	
	protected void onDeleteCommand(@Observes DeleteEvent event) {
		dialogData = new DialogData(event.getItem());
		showDialog(DIALOG_DELETE);
	}
	
	protected void onConfirmDiscard(@Observes OnDiscardEditDialogEvent event) {
		dialogData = new DialogData(event.getItem());
		showDialog(DIALOG_DISCARD_EDIT);
	}
	
	/**
	 * Deletion happens only here, after the user has confirmed.
	 */
	protected void onDeleteConfirm(@Observes OnDeleteConfirmEvent event) {
		uiManager.delete(event.getItem());
	}
	
	/**
	 * A discard confirmation closes the dialog and becomes a DISCARD_CHANGES resolution, which
	 * onConflictResolutionAction handles.
	 */
	protected void onDiscardConfirm(@Observes OnDiscardConfirmEvent event) {
		dismissDialog();
		Meta item = event.getItem();
		eventManager.fire(new ConflictResolutionActionEvent(item, ConflictResolutionActionEvent.Resolution.DISCARD_CHANGES));
	}
	
	/**
	 * Posted to the UI thread. It opens the item without a remote version check and passes the
	 * activity's own intent as extra data.
	 */
	protected void onOpenEditEvent(@Observes OnOpenEditEvent event) {
		Logger.log("HomeActivity", "Got skip launch check event");
		Runnable r = new Runnable() {
	        public void run() {
	        	dismissDialog();
				Meta item = event.getItem();			
	            openMap(item, item.getName(), false, false, getIntent());
	        }
	     };
	 	runOnUiThread(r);		
	}
		
	protected void onNewFolderCommand(@Observes NewFolderCommand command) {
		doNewFolder(command.getFolderName());
	}
	
	protected void onRenameCommand(@Observes RenameCommand command) {
		doRename(command.getItem(), command.getName());
	}
	
	/**
	 * Points the UiManager at the selected tab's operator and creates the named map in that tab's
	 * current folder. OnCreateMapCallback opens the map once it has been created.
	 */
	protected void onNewMapNamedEvent(@Observes OnNewMapNamedEvent event) {
		UriOperator operator = getAuthoritiveFragment().getAdapter().getOperator();
		FileBrowserFragment fragment = getAuthoritiveFragment();
		uiManager.setOperator(operator);
		uiManager.createMap(event.getMapName(), fragment.getAdapter().getUri(), getApplicationContext(), new OnCreateMapCallback(event.getData()));
	}
	
	/**
	 * Opens the new map without a version check, forwarding the event's data intent.
	 */
	private class OnCreateMapCallback implements UiManager.OnCreateCallback {

		private final Intent data;

		public OnCreateMapCallback(Intent data) {
			this.data = data;
		}
		
		@Override
		public void onMapCreated(Meta result, String title) {
			openMap(result, title, false, false, data);
		}
	}
	
    /**
     * In picker mode, the selection becomes the result (URI plus itemJson) and the activity
     * finishes. Otherwise an item without a conflict opens, with a remote version check, only when
     * it is not downloading, pending sync, uploading or saving; a busy item gets a wait toast. A
     * blocked item shows the dialog matching its conflict status, with the item in dialogData.
     */
    protected void onItemSelected(@Observes ItemSelectedEvent event) {
    	Meta item = event.getItem();

    	if (getContentMode) {
            Intent resultIntent = new Intent();
            resultIntent.setData(item.getUri());
            resultIntent.putExtra("itemJson", item.toJsonObject().toString());
            setResult(RESULT_OK, resultIntent);
            finish();
    	}
    	else {
    		if (item.getConflictStatus().equals(Meta.ConflictStatus.NONE) ) {    		
    			if (!uiManager.isDownloading(item) && !uiManager.isSyncPending(item) && !uiManager.isUploading(item) && !uiManager.isSaving(item)) { 
    				preOpenMap(item, null, true, false, null);
    			}
    			else {
    				Toast.makeText(this, R.string.dialog_please_wait, Toast.LENGTH_SHORT).show();
    			}
    		} else {
    			dialogData = new DialogData(item);
    			switch (item.getConflictStatus()) {
    				case BLOCKED_VERSION:
    					showDialog(DIALOG_CONFLICT_VERSION);
    					break;
    				case BLOCKED_CHECKEDOUT:
    					showDialog(DIALOG_CONFLICT_CHECKEDOUT);
    					break;
    				case BLOCKED_MISSING_PARENT:
    					showDialog(DIALOG_CONFLICT_MISSING_PARENT);
    					break;
    				case BLOCKED_UNSPECIFIED:
    					showDialog(DIALOG_CONFLICT_UNSPECIFIED);
    					break;
    				case BLOCKED_READONLY:
    					showDialog(DIALOG_CONFLICT_READONLY);
    					break;
    				case BLOCKED_PARENT_READONLY:
    					showDialog(DIALOG_CONFLICT_PARENT_READONLY);
    					break;
    			}
    		}
    	}
    }
    
    /**
     * Tag changes go through the UiManager after it is pointed at the selected tab's operator.
     */
    protected void onAddTagsEvent(@Observes AddTagsRequestEvent event) {
    	uiManager.setOperator(getAuthoritiveFragment().getAdapter().getOperator());
    	uiManager.addItemTags(event.getItem(), event.getTags());
    }
    
    protected void onRemoveTagsEvent(@Observes RemoveTagsRequestEvent event) {
    	uiManager.setOperator(getAuthoritiveFragment().getAdapter().getOperator());
    	uiManager.removeItemTags(event.getItem(), event.getTags());
    }
    
    /**
     * Quick-syncs the item after any successful resolution, including one where the user holds the
     * checkout; failures are ignored.
     */
    class ConflictCallback implements ConflictManager.ConflictCallback {

		@Override
		public void onSuccess(Meta item) {
			uiManager.quickSync(item);
		}
		
		@Override
		public void onSuccessSelfCheckedOut(Meta item) {
			onSuccess(item);
		}

		@Override
		public void onFailure() {
		}
    	
    }

	/**
	 * The responsible operator is cast to UriCacheOperator because conflict resolution lives on
	 * its ConflictManager. UPLOAD_TO_ROOT uses the root of the operator behind the selected tab,
	 * which need not be the item's own operator. RELOCATE_ITEM goes through the UiManager instead.
	 */
	protected void onConflictResolutionAction(@Observes ConflictResolutionActionEvent event) {
		Meta item = event.getItem();
		UriCacheOperator operator = (UriCacheOperator) operatorManager.getResponsible(item.getAuthority());
		
		switch (event.getResolution()) {
		case UPLOAD_TO_ROOT:
			Uri root = getAuthoritiveFragment().getAdapter().getOperator().getRoot();
			operator.getConflictManager().resolveAsRootUpload(item, root, new ConflictCallback());
			break;
		case UPLOAD_AS_NEW:
			operator.getConflictManager().resolveAsNewFile(item, new ConflictCallback());
			break;
		case OVERWRITE:
			operator.getConflictManager().resolveAsOverwrite(item, new ConflictCallback());
			break;
		case DISCARD_CHANGES:
			operator.getConflictManager().discardChanges(item, new ConflictCallback());
			break;
		case RELOCATE_ITEM:
			uiManager.moveChange(item);
			break;
		}
	}

	/**
	 * Starts a paste: remembers the after-copy action, shows the paste panel and stores the copied
	 * item as the paste button's tag, where OnPasteButtonClick reads it.
	 */
	protected void onCopyItemEvent(@Observes CopyItemEvent event) {
		postCopyAction = event.getOnAfterCopy();
		setPanelHolder(pastePanel);
		pasteButton.setTag(event.getItem());
	}

	/**
	 * Pastes the tagged item, then clears the shared after-copy action so it runs at most once,
	 * and restores the default panel.
	 */
	private class OnPasteButtonClick implements View.OnClickListener {
		
		@Override
		public void onClick(View v) {
			
			Object obj = v.getTag();
			
			if(obj != null && obj instanceof Meta){
				Meta item = (Meta) obj;
				doPaste(item,  postCopyAction);
				postCopyAction = null;
				panelHolder.removeAllViews();
				setPanelDefault();
			}
			
		}
		
	}
	
	/**
	 * Handles the result of looking up a linked file in a local store. A found item opens with a
	 * remote version check and closes this activity afterwards. A missing item is fetched
	 * remotely. Cancel and permission denial reuse FetchUnkownItemCallback, so they end with the
	 * same toast and finish.
	 */
	private class VisionFileGetCallback implements UriOperator.Callbacks {
		
		private final UriCacheOperator operator;

		public VisionFileGetCallback(UriCacheOperator operator) {
			this.operator = operator;
		}
		
		@Override
		public void onComplete(Meta item, List<Meta> subItems) {
			preOpenMap(item, "", true, true, null);			
		}

		@Override
		public void onItemNotFound(Meta item) {
			operator.getRemoteOperator().get(item, new FetchUnkownItemCallback(operator, null));
		}
		
		@Override
		public void onCancelled() {
			UriOperator.Callbacks callback = new FetchUnkownItemCallback(operator, null);
			callback.onCancelled();
		}
		
		@Override
		public void onPermissionDenied() {
			UriOperator.Callbacks callback = new FetchUnkownItemCallback(operator, null);
			callback.onPermissionDenied();
		}
		
	}
	
	/**
	 * Fetches an unknown item remotely and walks up its parents until one is known to some
	 * operator, collecting each fetched item in fetch order. Example: file F sits in folder B
	 * inside folder A, and only A is known. onComplete(F) finds B unknown, stores F and fetches B.
	 * onComplete(B) finds A known, stores B, caches F then B, and opens F. The walk stops when an
	 * item repeats or has no parent.
	 */
	private class FetchUnkownItemCallback implements UriOperator.Callbacks {
		
		UriCacheOperator cacheOperator;
		/**
		 * Insertion order is kept, so the first value is always the originally requested item.
		 */
		Map<Uri, Meta> previousItems;

		public FetchUnkownItemCallback(UriCacheOperator cacheOperator, Map<Uri, Meta> previousItems) {
			this.cacheOperator = cacheOperator;
			this.previousItems = previousItems;
			if (this.previousItems == null) {
				this.previousItems = new LinkedHashMap<Uri, Meta>();
			}
		}

		@Override
		public void onComplete(Meta item, List<Meta> subItems) {
			for (UriOperator operator : operatorManager.getAll()) {
				if (operator.exists(item.getParent())) {
					UriCacheOperator cacheOp = (UriCacheOperator) operator;
					previousItems.put(item.getUri(), item);
					//pin all accumulated items including this one and all its parents 
					for (Meta parent : previousItems.values()) {
						// Each cacheMeta call is awaited on a latch before the next starts, so the
						// items are cached one at a time and all before preOpenMap runs. This
						// blocks the thread that delivered onComplete.
						CountDownLatch latch = new CountDownLatch(1);
						cacheOp.cacheMeta(parent, new OnOpenCachedCallback(latch));
						try {
							latch.await();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					//open this item, but first check state
					if (previousItems.size() > 0) {
						Meta firstItem = previousItems.values().iterator().next();
						preOpenMap(firstItem, "", true, true, null);			
					}
					return; //leave now as this work is done
				}
			}
			
			if (!previousItems.containsKey(item.getUri()) && item.getParent() != null) {
				previousItems.put(item.getUri(), item);
				Meta parentItem = new Meta(item.getParent(), item.getAuthority());
				parentItem.setType("FOLDER");
				UriOperator.Callbacks callback = new FetchUnkownItemCallback(cacheOperator, previousItems);
				cacheOperator.getRemoteOperator().get(parentItem, callback);
			}			
		}

		/**
		 * Each failure during the walk shows its own toast and finishes the activity.
		 */
		@Override
		public void onItemNotFound(Meta item) {
    		Toast.makeText(HomeActivity.this, R.string.dialog_open_fail_not_found, Toast.LENGTH_SHORT).show();
    		Logger.log("HomeActivity", "Open Vision file link : item not found");
    		finish();
		}

		@Override
		public void onCancelled() {
    		Toast.makeText(HomeActivity.this, R.string.title_dialog_fail_message, Toast.LENGTH_SHORT).show();
    		Logger.log("HomeActivity", "Open Vision file link : item request got cancelled");
    		finish();
		}
		
		@Override
		public void onPermissionDenied() {
    		Toast.makeText(HomeActivity.this, R.string.dialog_open_fail_permission_denied, Toast.LENGTH_SHORT).show();
    		Logger.log("HomeActivity", "Open Vision file link : permission denied");
    		finish();
		}
		
	}
	
	/**
	 * Opens a relative link target without a remote version check and closes afterwards. When the
	 * local store reports it missing, cache operators fall back to the remote parent walk.
	 * Cancellation and denial do nothing.
	 */
	private class RelativeFileGetCallback implements UriOperator.Callbacks {
		
		private final UriOperator operator;

		public RelativeFileGetCallback(UriOperator operator) {
			this.operator = operator;
		}

		@Override
		public void onComplete(Meta item, List<Meta> subItems) {
			preOpenMap(item, "", false, true, null);			
		}

		@Override
		public void onItemNotFound(Meta item) {
			if (operator instanceof UriCacheOperator) {
				UriCacheOperator cacheOperator = (UriCacheOperator) operator;
				cacheOperator.getRemoteOperator().get(item, new FetchUnkownItemCallback(cacheOperator, null));
			}
		}
		
		@Override
		public void onCancelled() {
		}
		
		@Override
		public void onPermissionDenied() {
		}
	}
	
    /**
     * RSS updates may arrive off the UI thread, so the headline and panel are updated on it.
     */
    protected void onRssCurrentItem(@Observes OnRssCurrentItem event) {
    	Runnable r = new Runnable() {
			@Override
			public void run() {
				setRssItem(event.getItem());
				setPanelDefault();
			}
    	};
    	
    	runOnUiThread(r);
    }
    
    /**
     * Ignores a null item or a missing panel.
     */
    private void setRssItem(RssItem item) {
		if (rssPanel != null && item != null) {
			TextView text = (TextView) rssPanel.findViewById(R.id.conspire_rss_article_title);
			if (text != null) {
				text.setText(item.getTitle());
			}
		}
    }
    
    private class OnRssPanelClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			showDialog(DIALOG_RSS_ITEM);
		}
    }
    
    /**
     * Handles readiness of a newly created operator. On success it loads the account views of the
     * operator registered under the scheme and adds them through GetAccountsCallback. Success, no
     * network and login failure all then unregister the scheme from operatorManager. A credentials
     * request leaves the operator registered.
     */
    private class OnAccountReadyCallback implements UriOperator.GetReadyCallback {

		private final OperatorMeta opMeta;

		public OnAccountReadyCallback(OperatorMeta opMeta) {
			this.opMeta = opMeta;
		}

		@Override
		public void onSuccess() {
			UriOperator operator = operatorManager.get(opMeta.getScheme());
	    	operator.getAccountsManager().getAccountViews(new GetAccountsCallback());
	    	cleanUp();
		}

		@Override
		public void onLoginCredentialsRequired() {
			// nothing to do here
		}

		@Override
		public void onNoNetwork() {
			cleanUp();
		}

		@Override
		public void onLoginFail() {
			cleanUp();
		}

		private void cleanUp() { 
			if (operatorManager.contains(opMeta.getScheme())) {
				operatorManager.remove(opMeta.getScheme());
			}
		}
    }    
    
    /**
     * Adds each account to accountManager. For connect-type accounts backed by a cache operator,
     * it also enables offline use of the account root. Network failure is ignored.
     */
    private class GetAccountsCallback implements UriOperatorAccounts.GetAccountViewsCallback {

		@Override
		public void onSuccess(List<OperatorMeta> accounts) {
			for (OperatorMeta opMeta : accounts) {
				accountManager.add(opMeta);
				if (opMeta.getOperator().name().toLowerCase().startsWith("connect") && operatorManager.get(opMeta.getScheme()) instanceof UriCacheOperator) {
					UriCacheOperator connect = (UriCacheOperator) operatorManager.get(opMeta.getScheme());
    				Meta root = CacheTable.getRootMeta(connect.getRoot(), connect.getAuthority());
					connect.setOfflineEnabled(root, true);
				}

			}
			
		}

		@Override
		public void onNetworkFailure() {
		}
    }

	/**
	 * Broadcasts the fresh connect account list as OnFreshAccountListEvent.
	 */
	private class GetAccountViewCallback implements UriOperatorAccounts.GetAccountViewsCallback {

		@Override
		public void onSuccess(List<OperatorMeta> accountViews) {
			eventManager.fire(new OnFreshAccountListEvent(accountViews));
		}

		@Override
		public void onNetworkFailure() {
		}
	}

	/**
	 * Carries the inputs for the next dialog: primary and secondary items, free-form JSON args and
	 * a serializable tag, usually the callback the dialog drives. One instance lives in
	 * dialogData, and each caller replaces it before calling showDialog.
	 */
	private class DialogData {
		
		private Serializable tag;

		private final Meta primary;
		
		private final Meta secondary;
		
		private final JsonObject args;

		public DialogData(Meta primaryItem, Meta secondaryItem) {
			primary = primaryItem;
			secondary = secondaryItem;
			args = new JsonObject(); 
		}

		public DialogData(Meta item) {
			this(item, null);
		}
		
		public Meta getPrimaryItem() {
			return primary;
		}

		public Meta getSecondaryItem() {
			return secondary;
		}
		
		public JsonObject getArgs() {
			return args;
		}
	
		public void setTag(Serializable tag) {
			this.tag = tag;
		}
		
		public Serializable getTag() {
			return tag;
		}
	}
    /**
     * Read by onCreateDialog and by OnFileStateSyncCallback; it must hold the right data at the
     * moment the dialog is built.
     */
    private DialogData dialogData;

    /**
     * Drives the outcome of the remote version check. handled ensures the map opens at most once
     * even if several outcomes arrive. Most outcomes, including the read-only and checkout
     * variants, go on to open the map. A version mismatch downloads the latest copy first, and
     * item-not-found opens nothing.
     */
    private class OnVersionCheckCallback implements ConflictManager.ConflictPreCheckCallback {

    	private boolean handled;
    	private final boolean closeOnOpen;
    	private final Meta item;

    	public OnVersionCheckCallback(Meta item, boolean closeOnOpen) {
    		handled		= false;
    		this.closeOnOpen = closeOnOpen;
    		this.item = item;
			Logger.log("VersionCheck", "Versioning checking file:" +  item.toString());
    	}
    	
		@Override
		public void onSuccess(Meta item, boolean selfCheckedOut) {
    		if (!handled) {
    			handled = true;
				Logger.log("VersionCheck", "Version check success: " +  item.toString());
    			dismissDialog();
				// Opens without a further remote version check, closing afterwards if that was
				// requested.
				openMap(item, null, false ,closeOnOpen);
    		}
		}

		@Override
		public void onFailCheckedOut(Meta item) {
			Logger.log("VersionCheck", "Version check success (onFailCheckedOut): " +  item.toString());
			onSuccess(item, false);
			if (handled == true){
				return;
			}
		}

		@Override
		public void onFailVersion(Meta item) {
			Logger.log("VersionCheck", "Version check failure (onFailVersion): " +  item.toString());
    		if (!handled) {
    			dismissDialog();
    			
    			// The download is started on the UI thread because it shows a dialog.
    			Runnable r = new Runnable() {
    	        	public void run() {
    					doRemoteFileDownload(item, new OnDownloadFileCallback(item, closeOnOpen));
    	        	}
    			};
    			runOnUiThread(r);
    		}
		}

		@Override
		public void onCheckFail() {
			onSuccess(item, false);			
		}

		@Override
		public void onFailReadOnly(Meta item) {
			Logger.log("VersionCheck", "Version check success (onReadOnly): " +  item.toString());
    		onSuccess(item, false);
			if (handled == true){
				return;
			}
		}

		@Override
		public void onFailItemNotFound(Meta item) {
			if (handled == true){
				return;
			}
		}

		@Override
		public void onFailInvalidCheckoutToken(Meta item) {
			onSuccess(item, false);
		}

		@Override
		public void onFailNotCheckedOutLocal(Meta item) {
			onSuccess(item, false);
		}

		@Override
		public void onFailNotCheckedOutRemote(Meta item) {
			onSuccess(item, false);
		}

		@Override
		public void onFailSelfCheckedOut(Meta item) {
			Logger.log("VersionCheck", "Version check success (onFailSelfCheckedOut): " +  item.toString());
			onSuccess(item, true);
			if (handled == true){
			}
		}

		@Override
		public void onParentReadOnly(Meta item) {
			Logger.log("VersionCheck", "Version check success (onParentReadOnly): " +  item.toString());
			onSuccess(item, false);
			if (handled == true){
			}
		}
    }

    /**
     * Kept so that OnSkipVersionCheckEvent can complete the pending check.
     */
    private OnVersionCheckCallback versionCheckCallback;

	/**
	 * After a download, re-enters preOpenMap on the UI thread with a remote version check, so the
	 * fresh copy goes through the same checks. Both failure kinds only close the dialog.
	 */
	private class OnDownloadFileCallback implements UriCacheOperator.CacheCallback {
    	
    	private final Meta item;
    	private boolean closeOnOpen =false;
    	
    	public OnDownloadFileCallback(Meta item, boolean closeOnOpen) {
    		this.item = item;
    		this.closeOnOpen = closeOnOpen;
    	}
    	
		@Override
		public void onSuccess() {
			Logger.log("FileIO", "Downloading complete:" +  item.toString());
    		Runnable r = new Runnable() {
	        	public void run() {
					preOpenMap(item, null, true, closeOnOpen, null);
	        	}
    		};
    		runOnUiThread(r);
		}

		@Override
		public void onFailure() {
			Logger.log("FileIO", "Download failed: " +  item.toString());
			onFailureNotFound();
		}

		@Override
		public void onFailureNotFound() {
			Logger.log("FileIO", "Download failed (file not found): " +  item.toString());
    		Runnable r = new Runnable() {
	        	public void run() {
	        		dismissDialog();
	        	}
    		};
			runOnUiThread(r);
		}

		@Override
		public void onProgress(long bytes, long total) {
		}
    }
    
	/**
	 * Wraps a download callback. After the file is cached it also caches the item's meta, and only
	 * then reports success. Once onAbort has run, the aborted flag suppresses results from the
	 * meta step, and the abort itself reports failure at once so the caller can close its dialog.
	 * Both failure kinds from the file step are reported as plain failure. Serializable so it can
	 * be stored in the DialogData tag.
	 */
	public class OnCacheCallback implements UriCacheOperator.CacheCallback, Serializable {

		private final UriCacheOperator.CacheCallback callback;
		private boolean aborted;
		private UriCacheOperator operator;
		private Meta item;

		public OnCacheCallback(UriCacheOperator.CacheCallback callback, Meta item, UriCacheOperator operator) {
			this.callback = callback;
			aborted = false;
			this.operator = operator;
			this.item = item;
		}
		
		@Override
		public void onSuccess() {
			
			operator.cacheMeta(item, new UriCacheOperator.CacheCallback() {
				
				@Override
				public void onSuccess() {
					if (!aborted) {
						callback.onSuccess();
					}
				}

				@Override
				public void onProgress(long bytes, long total) {
				}

				@Override
				public void onFailureNotFound() {
					if (!aborted) {
						callback.onFailureNotFound();
					}
				}

				@Override
				public void onFailure() {
					if (!aborted) {
						callback.onFailure();
					}
				}
			});
			
		}

		@Override
		public void onFailureNotFound() {
			callback.onFailure();
		}

		@Override
		public void onFailure() {
			callback.onFailure();		
		}

		@Override
		public void onProgress(long bytes, long total) {
			Logger.log("WTF", "on progress failure?!");
			callback.onFailure();
		}
		
		public void onAbort() {
			aborted = true;
			Logger.log("Download file", "Aborted!!");
			callback.onFailure();
		}
	}
	
	
    /**
     * Receives the launch state check and decides whether to open. States are bit masks over
     * ConflictManager.META_STATE ordinals. Zero opens at once, and exactly the permission-denied
     * bit shows a toast. Exactly checked-out plus valid token plus self also opens, and exactly
     * file-not-found opens only items with a file-scheme URI. Any other combination, for example
     * permission denied together with another bit, shows the file state dialog.
     */
    public class OnLaunchCheckCallback implements ConflictManager.StateCheckCallback, Serializable {

		private boolean skipped;
		private final LaunchPack launchPack;
		
		public LaunchPack getLaunchPack() {
			return launchPack;
		}

		public OnLaunchCheckCallback(LaunchPack launchPack) {
			this.skipped = false;
			this.launchPack = launchPack;
		}
		

    	/**
    	 * The check may report from any thread, so handling moves to the UI thread.
    	 */
    	@Override
        public void onStateReceived(final int state, final Meta serverItem) {

    		Runnable r = new Runnable() {
    			
				@Override
				public void run() {
					_onStateRecevied(state, serverItem);
				}
			};
    		
    		runOnUiThread(r);
        }
    	
    	
    	private void _onStateRecevied(final int state, Meta serverItem) {
    		Logger.log("StateCheck", "Got state:" + state + " item:" + (serverItem == null ? "null item" : serverItem.toString()));
    		// After a skip the map has already been opened, so a late state result is ignored.
    		if (skipped) {
    			Logger.log("LaunchCheck", "Got state, but check was skipped");
    			return;
    		}
    		dismissDialog();
    		if (state == 0){
    			openMap(launchPack.getItem(), launchPack.getName(), false, launchPack.isCloseOnOpen(), launchPack.getData());
    		}
    		else if (state == (1<<ConflictManager.META_STATE.PERMISSION_DENIED.ordinal())) {
    			Toast.makeText(HomeActivity.this, R.string.dialog_open_fail_permission_denied, Toast.LENGTH_SHORT).show();
    			if (launchPack.closeOnOpen) {
    				finish();
    			}
    		}
    		else if (state == ((1<<ConflictManager.META_STATE.CHECKOUT_CHECKED_OUT.ordinal()) + (1<<ConflictManager.META_STATE.CHECKOUT_VALID_TOKEN.ordinal()) + (1<<ConflictManager.META_STATE.CHECKOUT_SELF.ordinal()))) {
    			openMap(launchPack.getItem(), launchPack.getName(), false, launchPack.isCloseOnOpen(), launchPack.getData());
    		} else if (state == (1 << ConflictManager.META_STATE.FILE_NOT_FOUND.ordinal())) {
    			if (launchPack.getItem().getUri().getScheme().equalsIgnoreCase("file")) {
    				// proceed as this is local only.
        			openMap(launchPack.getItem(), launchPack.getName(), false, launchPack.isCloseOnOpen(), launchPack.getData());
    			}
    			else {
	        		Toast.makeText(HomeActivity.this, "File not found", Toast.LENGTH_SHORT).show();
	    			if (launchPack.isCloseOnOpen()) {
	    				finish();
	    			}
    			}
    		}
    		else {
        		List<ConflictManager.META_STATE> decodedStates = ConflictManagerImpl.getMetaStates(state);
        		String states = "";
        		for (ConflictManager.META_STATE s : decodedStates) {
        			// States A and B give ", A, B", because the text starts empty.
        			states = String.format("%s, %s", states, s.name());
        		}
        		Logger.log("StateCheck", "Decoded states: " + states);
    			// The dialog receives the state, the optional server copy as JSON, and this
    			// callback as its tag so it can reach the launch pack.
    			dialogData = new DialogData(launchPack.getItem());
    			dialogData.setTag(this);
    			dialogData.getArgs().addProperty("state", state);
    			if (serverItem != null){ //Server state override for generating dialog
    				dialogData.getArgs().addProperty("serverItem", serverItem.toJsonObject().toString());
    				Logger.log("HomeActivity serveritem", "ServerItem: " + serverItem.toJsonObject().toString());
    			}
        		showDialog(DIALOG_FILE_STATE);
    		}
    		
    	}
    	
		/**
		 * Called by the launch check dialog to stop waiting; onFailure takes the same path.
		 */
		public void onSkip() {
    		Runnable r = new Runnable() {
	        	public void run() {
	        		_skip();
	        	}
    		};
    		runOnUiThread(r);
		}
		

		/**
		 * Marks skipped before opening, so a state result that arrives later is dropped. This open
		 * never closes the activity.
		 */
		private void _skip() {
			Logger.log("LaunchCheck", "Skip launch check callback");
			dismissDialog();
			skipped = true;
			openMap(launchPack.getItem(), launchPack.getName(), false, false);
		}
    	

		@Override
		public void onFailure() {
			Logger.log("LaunchCheck", "onFailure callback");
			_skip();
		}

    }

	/**
	 * After a sync, opens the item from the launch pack of the OnLaunchCheckCallback held in
	 * dialogData's tag. It relies on dialogData not having been replaced since the file state
	 * dialog was built.
	 */
	private class OnFileStateSyncCallback implements UriCacheOperator.SyncCallback{
    	private final Meta item;
    	public OnFileStateSyncCallback(Meta item) {
    		this.item = item;
    	}
		@Override
		public void onSyncProgress(int itemsComplete, int itemsTotal) {		
		}
		@Override
		public void onSyncComplete(String scheme) {
			Runnable r = new Runnable() {
				public void run() {
					dismissDialog();
					OnLaunchCheckCallback launchCheck = (OnLaunchCheckCallback) dialogData.getTag();
					LaunchPack launchPack = launchCheck.getLaunchPack();
					openMap(launchPack.getItem(), launchPack.getName(), false, false);
				}
			};
			runOnUiThread(r);
		}
		@Override
		public void onSyncAborted(String scheme) {
		}		
	}
	

	
	/**
	 * Downloads the server copy; once that finishes, OnDownloadFileCallback runs preOpenMap on it
	 * again.
	 */
	protected void onFileStateVersionEvent(@Observes OnFileStateDownloadLatestEvent event) {
		dismissDialog();
		doRemoteFileDownload(event.getServerItem(), new OnDownloadFileCallback(event.getServerItem(), false));
	}
	
	/**
	 * Behaves like onOpenEditEvent: it opens without a version check, with the activity intent as
	 * data.
	 */
	protected void onLaunchCheckSkipEvent(@Observes OnSkipLaunchCheckEvent event) {
		Logger.log("HomeActivity", "Got skip launch check event");
		Runnable r = new Runnable() {
	        public void run() {
	        	dismissDialog();
				Meta item = event.getItem();			
	            openMap(item, item.getName(), false, false, getIntent());
	        }
	     };
	 	runOnUiThread(r);		
	}
	
	/**
	 * Opens using the launch pack's own name, closeOnOpen and data after the user chose to
	 * proceed.
	 */
	protected void onFileStateProceedEvent(@Observes OnFileStateProceedEvent event) {
		Runnable r = new Runnable() {
	        public void run() {
	        	dismissDialog();
				LaunchPack lp = event.getLaunchPack();			
	            openMap(lp.getItem(), lp.getName(), false, lp.closeOnOpen, lp.getData());
	        }
	     };
	     runOnUiThread(r);
	}
	
    /**
     * Keeps the item, the target location for the conversion and the MIME type for the conversion
     * dialog.
     */
    protected void onMapConversionRequired(@Observes OnMapConvertRequired event) {
    	dialogData = new DialogData(event.getItem(), event.getConvertLocation());
    	dialogData.getArgs().addProperty("mime", event.getMimeType());
    	showDialog(DIALOG_MAP_CONVERSION_REQUIRED);
    }
    
    protected void onMapConversionRequest(@Observes OnMapConversionRequest event) {
    	uiManager.convert(event.getItem(), event.getConvertMime(), event.getConvertLocation(), this);
    }
    
	/**
	 * For every removed account key, clears the operator's cache when it is a cache operator and
	 * unregisters the scheme, then rebuilds the tabs.
	 */
	protected void onAccountChange(@Observes OnAccountChangeEvent event) {
		for (String k : event.getRemoved()) {
			OperatorMeta meta = event.getOperators().get(k);
			if (operatorManager.contains(meta.getScheme())) {
				UriOperator operator = operatorManager.get(meta.getScheme());
				if (operator != null && operator instanceof UriCacheOperator) {
					UriCacheOperator cacheOp = (UriCacheOperator) operator; 
					cacheOp.clear();
				}
				operatorManager.remove(meta.getScheme());
			}
		}
		refreshPaging();
	}

	/**
	 * Every terminal result counts the latch down, so FetchUnkownItemCallback's wait ends whether
	 * caching succeeded or failed.
	 */
	private class OnOpenCachedCallback implements UriCacheOperator.CacheCallback {

		private final CountDownLatch latch;

		public OnOpenCachedCallback(CountDownLatch latch) {
			this.latch = latch;
		}
		
		@Override
		public void onSuccess() {
			latch.countDown();
		}

		@Override
		public void onFailureNotFound() {
			latch.countDown();
		}

		@Override
		public void onFailure() {
			latch.countDown();
		}

		@Override
		public void onProgress(long bytes, long total) {
			
		}
	}
	
	/**
	 * Each item that becomes ready for upload is quick-synced through the UiManager.
	 */
	protected void onUploadPrepared(@Observes OnItemUploadReady event) {
		uiManager.quickSync(event.getItem());
	}

	/**
	 * Errors from dismiss are ignored, and the field keeps its reference.
	 */
	private void dismissDialog() {
		if (dialog != null) {
			try {
				dialog.dismiss();
			} catch (Exception ex) {
				// ignore
			}
		}

	}

    /**
     * Fragments that asked for dependencies before createDependencies had run.
     */
    private List<FileBrowserFragment> uninitializedFragments; 
    
	/**
	 * Queues the fragment while uiManager is null. Otherwise it records the fragment under its
	 * position and gives it the operator manager, UiManager and injector. When it is the selected
	 * tab, page selection is replayed so the menu and panel reflect it.
	 */
	public void setFragmentDependencies(FileBrowserFragment fileBrowserFragment) {
		if (uiManager == null) {
    		uninitializedFragments.add(fileBrowserFragment);
    	}
    	else {
    		int position = fileBrowserFragment.getArguments().getInt("position");
    		fragmentMap.put(position, fileBrowserFragment);
    		fileBrowserFragment.setDependencies(operatorManager, uiManager, injector, this);
    		if (fileBrowserFragment.getArguments() != null && viewPagerListener != null) {
    			if (fileBrowserFragment.getArguments().getInt("position") == viewPagerListener.position) {
    				viewPagerListener.tickle();
    			}
    		}
    	}
	}
	
	private Timer updateTimer;

	/**
	 * Tab titles come from each Bundle's "title". FragmentPagerAdapter calls getItem only for
	 * pages it has no fragment for yet.
	 */
	private class PagerAdapter extends FragmentPagerAdapter	implements TitleProvider {

		List<Bundle>	profiles;

		public PagerAdapter(FragmentManager fm, List<Bundle> profiles) {
			super(fm);
			this.profiles = profiles;
		}

		@Override
		public int getCount() {
			return profiles.size();
		}

		@Override
		public Fragment getItem(int pos) {
			return createFragment(pos, profiles.get(pos));
		}

		@Override
		public String getTitle(int position) {
			return profiles.get(position).getString("title");
		}
	}
	
	/**
	 * Tracks the selected tab; tickle replays selection for the stored position.
	 */
	private class PageListener extends ViewPager.SimpleOnPageChangeListener {
		
		int position = 0;
		
		public void tickle() {
			onPageSelected(position);
		}
		
		public void setPosition(int position) {
			this.position = position;
		}
		
		/**
		 * On selection, points the UiManager at the tab's operator, announces the view change,
		 * applies the folder's vetoes and permissions, and resets the panel. For connect tabs
		 * whose prepare flag is "connect", it seeds the account. Finally it schedules a refresh of
		 * the current folder 250 ms later on a Timer thread. While one refresh is pending, further
		 * selections do not schedule another.
		 */
		@Override
		public void onPageSelected(int position) {
			
			this.position = position;
			
			final FileBrowserFragment fragment = getAuthoritiveFragment();

    		// The fragment may not exist yet; setFragmentDependencies replays the selection when
    		// it arrives.
    		if (fragment != null) {

				final Adapter<PresentableMeta> adapter = fragment.getAdapter();
				UriOperator operator = getAuthoritiveFragment().getAdapter().getOperator();
				
				uiManager.setOperator(adapter.getOperator());
		    	eventManager.fire(new OnOperatorViewChange(adapter.getOperator(), adapter.getCurrentParent()));
		    	
		    	applyVetosAndPermissions(adapter.getCurrentVetos(), adapter.getCurrentPermissions());
		    	
		    	setPanelDefault();
		    	
		    	//Account initialization step
				if (operator.getOperatorType().name().toLowerCase().startsWith("connect")) {
	    			String prepareAccount = installationManager.getPrepareAccount(HomeActivity.this);
	    			
	    			if ("connect".equalsIgnoreCase(prepareAccount)) {
	    				Meta root = CacheTable.getRootMeta(operator.getRoot(), operator.getScheme());
	    				prepareAccount(operator, root);
	    			}
	    		}
	
		    	final TimerTask r = new TimerTask() {
		        	public void run() {
		        		// Cleared first so a later selection can schedule a new refresh.
		        		updateTimer = null;
		        		adapter.navigateTo(adapter.getCurrentParent());
		        	}
	    		};
	    		if (updateTimer == null) {
		    		updateTimer = new Timer();
		    		updateTimer.schedule(r, 250);
	    		}
	    		
    		}
    	}
	}

    /**
     * Switches the download dialog's progress bar out of indeterminate mode and sets its progress
     * from the downloading state. Dialogs without that bar are left alone.
     */
    protected void onDownloadStateProgress(@Observes OnStateDataChangeEvent event) {
    	if (event.getStateData() instanceof DownloadingState) {
    		final DownloadingState state = (DownloadingState) event.getStateData();		
    		if (dialog != null) {
				ProgressBar bar = (ProgressBar) dialog.findViewById(R.id.dialog_download_file_progress_bar);
				if (bar != null){
					bar.setIndeterminate(false);
					bar.setProgress(state.getProgress());
				}
    		} 
    	}
    }
    
    /**
     * When the downloading state is left, the dialog is dismissed only if it is the one with the
     * download progress bar.
     */
    protected void onDownloadStateProgress(@Observes OnExitStateEvent event) {
    	if (event.getState().equals(DownloadingState.class)) {
    		if (dialog != null) {
				ProgressBar bar = (ProgressBar) dialog.findViewById(R.id.dialog_download_file_progress_bar);
				if (bar != null){
					dismissDialog();
				}
    		} 
    	}
    }

	/**
	 * Receives the edit outcome of openMap: onReady starts the viewer, onRemoteReady runs a
	 * version check, and onFileIsRemote downloads the file first.
	 */
	private class EditFileCallback implements UriOperator.EditFileCallback {

		private final Meta item;
		private final Intent data;
		private final String name;
		private final boolean isModified;
		private final boolean closeOnOpen;
		
		public EditFileCallback(Meta item, Intent data, String name, boolean closeOnOpen, boolean isModified) {
			this.item = item;
			this.data = data;
			this.name = name;
			this.isModified = isModified;
			this.closeOnOpen = closeOnOpen;
		}

		/**
		 * When UriHelper.supportsMime rejects the reported type, the subtype is used as a file
		 * extension to look up another type. For example, "application/pdf" gives "pdf". Internal
		 * types start MapActivity. Types with an outside viewer show a not-synced toast and open
		 * that viewer. Anything else gets a no-viewer toast. The activity then finishes if
		 * closeOnOpen is set.
		 */
		@Override
        public void onReady(final FileMeta fileMeta, final boolean recoveryMode) {
    		Runnable r = new Runnable() {
    			
				@Override
				public void run() {
	    			Logger.log("HomeActivity", "Open map : " + item.toString() + " Recovery: " + recoveryMode + " FileMeta: " + fileMeta.toString());
	                String mime = fileMeta.getMime();
	                String ext = mime.substring(mime.lastIndexOf("/") + 1, mime.length());
	                if (!UriHelper.supportsMime(getPackageManager(), mime)) {
	                    MimeTypeMap mimeMap = MimeTypeMap.getSingleton();
	                    mime = mimeMap.getMimeTypeFromExtension(ext);
	                }
	                
	                if (UriHelper.supportsInternalMime(HomeActivity.this, mime)) {
	                	launch(item, fileMeta, mime, name, data, recoveryMode);
	                } else if (UriHelper.supportsMime(getPackageManager(), mime)) {
	                	doMessageReadOnly();
	                    Intent launch = new Intent(Intent.ACTION_VIEW);
	                    launch.setDataAndType(fileMeta.getLocation(), mime);
	                    startActivity(launch);
	                } else {
	                	doMessageNoViewer();
	                }
	                
	                if (closeOnOpen) {
	                	finish();
	                }
				}
			};
			runOnUiThread(r);
		}
	
		/**
		 * Keeps the new check callback in versionCheckCallback, so a skip event can complete it.
		 */
		@Override
		public void onRemoteReady(final Meta item, FileMeta fileMeta) {
          	dialogData = new DialogData(item);
    		// The dialog is shown before the check starts, so the dialog field is set when a
    		// result calls dismissDialog.
    		showDialog(DIALOG_VERSION_CHECK);
    		versionCheckCallback = new OnVersionCheckCallback(item, closeOnOpen);
			uiManager.versionCheck(item, versionCheckCallback);
		}
		
		@Override
		public void onFileNotFound(Meta item) {
			throw new IllegalStateException("Should not happen");
		}

		@Override
		public void onFileIsRemote(Meta item) {
			doRemoteFileDownload(item, new OnDownloadFileCallback(item, closeOnOpen));
		}
	}

	/**
	 * Announces the seeded map as a meta update once it has been inserted.
	 */
	private class OnAccountPreparedCallback implements UriMutator.OnMutateCallback {

		@Override
		public void onComplete() {
			
		}

		@Override
		public void onFailure() {
			
		}

		@Override
		public void onSuccess(Meta result) {
			eventManager.fire(new OnMetaUpdatedEvent(result));
		}
		
	}

	/**
	 * Finds the tab for the synced scheme, taking the last match in tab order, and toggles its
	 * progress wheel on the UI thread. The wheel is on for started and progress and off for
	 * finished. Events for schemes with no tab are ignored.
	 */
	protected void onSyncStart(@Observes OnSyncEvent event) {
		
		if (fragments != null) {
			final OnSyncEvent.SyncStage stage = event.getStage();
			int index = -1;
			for (int i = 0; i < fragments.size(); i++) {
				if (fragments.get(i).getString("scheme").equalsIgnoreCase(event.getScheme())) {
					index = i;
				}
			}
			if (index != -1) {
				final int tabIndex = index;
				Runnable r = new Runnable() {
					
					@Override
					public void run() {
						switch (stage) {
						case STARTED:
							tabIndicator.setProgressWheel(tabIndex, true);
							break;
						case PROGRESS:
							tabIndicator.setProgressWheel(tabIndex, true);				
							break;
						case FINISHED:
							tabIndicator.setProgressWheel(tabIndex, false);			
							break;
						}
					}
				};
				
				runOnUiThread(r);
			}
		}
		
	}

    private void debugMeta() {
	}

	/**
	 * Starts MapActivity on the local file location, passing the file's URI, authority, display
	 * name and item JSON. Extras from data are copied afterwards and replace keys of the same
	 * name. recoveryMode is set last, so it always wins. The file enters EditingState before the
	 * activity starts, and the result returns under REQUEST_MAPPING.
	 */
	private void launch(Meta item, FileMeta fileMeta, String mime, String name, Intent data, boolean recoveryMode) {
        Intent launch = new Intent(getApplicationContext(), MapActivity.class);
        launch.setDataAndType(fileMeta.getLocation(), mime);
        launch.putExtra("uri", fileMeta.getUri());
        launch.putExtra("authority", fileMeta.getAuthority());
        launch.putExtra("name", name);
        launch.putExtra("itemJson", item.toJsonObject().toString());
        if (data != null && data.getExtras() != null) {
        	Bundle params = data.getExtras();
        	launch.putExtras(params);
        }
        launch.putExtra("recoveryMode", recoveryMode);
        
        UriOperator operator = operatorManager.getResponsible(item.getAuthority());
        StateManager stateManager = operator.getContextManager().getStateManager();
        stateManager.enterState(fileMeta.getUri(), EditingState.class);
        
        startActivityForResult(launch, REQUEST_MAPPING);
	}

	/**
	 * Logs the tap and shows the go-connect dialog.
	 */
	private class OnGoConnectButtonListener implements View.OnClickListener {
		
		@Override
		public void onClick(View v) {
			tapNexus.logGetConnect();
			showDialog(DIALOG_GO_CONNECT);
		}
	}
	
}
