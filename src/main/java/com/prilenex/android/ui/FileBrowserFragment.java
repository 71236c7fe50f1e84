/*
 * A list fragment that browses folders of Meta items through an adapter built from its arguments.
 * onAttach hands the fragment to HomeActivity, and setDependencies must supply the managers and
 * injector before onActivityCreated, which throws if operatorManager is still null. Tapping a
 * folder moves the adapter into it and fires a view-change event, and tapping any other item fires
 * a selection event. A long press builds a context menu from the options UiManager allows. The
 * open folder is saved into the arguments on pause and reopened when the adapter is rebuilt, and
 * RoboGuice events toggle the empty-view spinner and refresh or redirect the adapter when a URI
 * changes.
 */
package com.prilenex.android.ui;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.prilenex.android.HomeActivity;
import com.prilenex.android.manager.ui.UiManager;
import com.prilenex.android.manager.uri.Meta;
import com.prilenex.android.manager.uri.UriOperatorManager;
import com.prilenex.android.manager.uri.event.OnUriChangeEvent;
import com.prilenex.android.ui.event.AuthoritiveFragmentEvent;
import com.prilenex.android.ui.event.DeleteEvent;
import com.prilenex.android.ui.event.ItemSelectedEvent;
import com.prilenex.android.ui.event.OnEmptyFolderEvent;
import com.prilenex.android.ui.event.OnItemContextRequiredEvent;
import com.prilenex.android.ui.event.OnLoadingEvent;
import com.prilenex.android.ui.event.OnOperatorViewChange;
import com.prilenex.android.ui.impl.ListMap;
import com.prilenex.android.ui.impl.MetaAdapterImpl;

import java.util.Set;

import net.evvonor.R;

import roboguice.event.EventManager;
import roboguice.event.Observes;
import roboguice.inject.ContextScope;

public class FileBrowserFragment extends ListFragment implements TitledFragment {

	/**
	 * Context-menu item ids, consecutive from 0; the menu order follows the option checks in
	 * onCreateContextMenu, not these values.
	 */
	private static final int MENU_DELETE = 0;
	private static final int MENU_RENAME = MENU_DELETE + 1;
	private static final int MENU_CACHE = MENU_RENAME + 1;
	private static final int MENU_COPY = MENU_CACHE + 1;
	private static final int MENU_FAVORITE = MENU_COPY + 1;
	private static final int MENU_CHECKIN = MENU_FAVORITE + 1;
	private static final int MENU_SHORTCUT = MENU_CHECKIN + 1;
	/**
	 * Built by createDependencies and null until setDependencies has run.
	 */
	Adapter<PresentableMeta> adapter;

	private String title;

	/**
	 * the last menu Info.
	 */
	private AdapterView.AdapterContextMenuInfo lastMenuInfo = null;

	/**
	 * Item that was long-pressed, captured when the menu is built so that the later selection acts
	 * on it.
	 */
	private Meta lastMenuItem;

	UriOperatorManager operatorManager;

	UiManager uiManager;

	Injector injector;

	/**
	 * Filled by injectMembers in setDependencies, so it stays null until that call.
	 */
	@Inject
	EventManager eventManager;

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup,
	 * android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.file_browser, container, false);
	}

	public Adapter<PresentableMeta> getAdapter() {
		return adapter;
	}

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title comes from the "title" argument; the arguments must be present, because later
		// steps read them too.
		String title = getArguments().getString("title");
		setTitle(title);
	}

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onAttach(android.app.Activity)
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		HomeActivity homeActivity = ((HomeActivity) activity);
		homeActivity.setFragmentDependencies(this);
	}

	/**
	 * Injects this fragment's members within the activity's context scope and builds the adapter.
	 */
	public void setDependencies(UriOperatorManager operatorManager, UiManager uiManager, Injector injector,
			Activity activity) {
		this.operatorManager = operatorManager;
		this.uiManager = uiManager;
		this.injector = injector;
		// Entering the activity's context scope around injectMembers makes context-scoped bindings
		// resolve to this activity; the scope is left right after.
		ContextScope scope = injector.getInstance(ContextScope.class);
		scope.enter(activity);
		injector.injectMembers(this);
		scope.exit(activity);
		// Runs last because the adapter it builds needs operatorManager, uiManager and injector to
		// be set already.
		createDependencies(activity);
	}

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onViewCreated(android.view.View, android.os.Bundle)
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	/**
	 * Shows the native context menu for the view carried by the event, which leads to
	 * onCreateContextMenu.
	 */
	protected void onContextMenuRequired(@Observes OnItemContextRequiredEvent event) {
		event.getView().showContextMenu();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

		lastMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		lastMenuItem = adapter.getItem(lastMenuInfo.position).getItem();
		Meta currentFolder = adapter.getCurrentParent();
		// Only the options UiManager returns for this item in the current folder get a menu entry;
		// an empty set leaves the menu empty.
		Set<String> options = uiManager.getItemOptions(lastMenuItem, currentFolder);

		if (options.contains("favorite")) {
			menu.add(Menu.NONE, MENU_FAVORITE, Menu.NONE, R.string.connect_file_favorite);
		}

		if (options.contains("copy")) {
			menu.add(Menu.NONE, MENU_COPY, Menu.NONE, R.string.connect_file_copy);
		}

		if (options.contains("delete")) {
			menu.add(Menu.NONE, MENU_DELETE, Menu.NONE, R.string.connect_file_delete);
		}

		if (options.contains("rename")) {
			menu.add(Menu.NONE, MENU_RENAME, Menu.NONE, R.string.connect_file_rename);
		}

		if (options.contains("offline")) {
			menu.add(Menu.NONE, MENU_CACHE, Menu.NONE, R.string.connect_file_offline);
		}

		if (options.contains("checkin")) {
			menu.add(Menu.NONE, MENU_CHECKIN, Menu.NONE, R.string.connect_file_checkin);
		}

		if (options.contains("shortcut")) {
			menu.add(Menu.NONE, MENU_SHORTCUT, Menu.NONE, R.string.connect_file_shortcut);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// Context-menu selections reach each fragment of the activity in turn; only the fragment
		// the user can see handles one and returns true, and the others return false so the
		// selection is passed on. Once visible, any id returns true, even one not listed.
		if (getUserVisibleHint()) {
			Meta selectedItem = lastMenuItem;
			switch (menuItem.getItemId()) {
				case MENU_CACHE:
					uiManager.offline(selectedItem);
					break;

				case MENU_DELETE:
					eventManager.fire(new DeleteEvent(selectedItem));
					break;

				case MENU_COPY:
					uiManager.copy(selectedItem);
					break;

				case MENU_RENAME:
					uiManager.rename(selectedItem);
					break;

				case MENU_FAVORITE:
					uiManager.favorite(selectedItem);
					break;

				case MENU_CHECKIN:
					// The checkin entry discards the item's checkout and shows a short toast.
					uiManager.discardCheckout(selectedItem);
					Toast.makeText(getActivity(), getString(R.string.connect_discarding_checkout), Toast.LENGTH_SHORT)
							.show();
					break;

				case MENU_SHORTCUT:
					uiManager.createShortcut(getActivity(), selectedItem);
					break;

				default:
					break;
			}
			return true;
		}
		return false;

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fails at once if setDependencies has not supplied the managers before the activity is
		// created.
		if (operatorManager == null) {
			throw new IllegalStateException();
		}

		ListView listView = getListView();
		AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Meta meta = adapter.getItem(position).getItem();
				// Items whose type is the string "FOLDER" are opened in place, after a view-change
				// event that names the adapter's operator; every other item is announced with an
				// ItemSelectedEvent.
				if (meta.getType().equals("FOLDER")) {
					eventManager.fire(new OnOperatorViewChange(getAdapter().getOperator(), meta));
					adapter.navigateTo(meta);
				} else {
					eventManager.fire(new ItemSelectedEvent(meta));
				}
			}
		};

		listView.setOnItemClickListener(listener);

		setListAdapter(adapter);

		/**
		 * USe contextual menu not listview for longpress Use the native contextual
		 * menu for this
		 */
		registerForContextMenu(listView);
	}

	private void createDependencies(Activity activity) {
		Bundle bundle = getArguments();

		// The adapter's parameters come from these argument keys; a missing key reads as null.
		String scheme = bundle.getString("scheme");
		String type = bundle.getString("type");
		String owner = bundle.getString("owner");
		String authenticatedUser = bundle.getString("authenicatedUser");

		// The ListMap keys each PresentableMeta by its URI.
		ListMap<Uri, PresentableMeta> map = new ListMap<Uri, PresentableMeta>() {
			@Override
			public Uri getKey(PresentableMeta obj) {
				return obj.getUri();
			}
		};

		this.adapter = new MetaAdapterImpl(type, scheme, scheme, owner, authenticatedUser, operatorManager,
				activity, map, injector, uiManager);

		ContextScope scope = injector.getInstance(ContextScope.class);
		scope.enter(activity);
		injector.injectMembers(adapter);
		scope.exit(activity);

		// A folder saved by onPause is reopened; with no saved view the adapter keeps the parent
		// it started with.
		Meta item = getLastViewItem();
		if (item != null) {
			getAdapter().setCurrentParent(item);
		}
	}

	@Override
	public String getTitle() {
		return this.title;
	}

	@Override
	public void setTitle(String title) {
		this.title = title;
	}

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Puts a placeholder entry into an empty bundle, so the superclass always gets a non-empty
		// state bundle.
		if (outState.isEmpty()) {
			outState.putBoolean("bug:fix", true);
		}

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each resume announces this fragment through an AuthoritiveFragmentEvent.
		eventManager.fire(new AuthoritiveFragmentEvent(this));
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saves the open folder's URI string and authority into the arguments, where
		// getLastViewItem reads them when the adapter is rebuilt; nothing is saved while no folder
		// is open.
		if (getAdapter() != null && getAdapter().getCurrentParent() != null) {
			getArguments().putString("lastView", getAdapter().getCurrentParent().getUri().toString());
			getArguments().putString("lastViewAuthority", getAdapter().getCurrentParent().getAuthority());
		}
	}

	protected void onLoadingListener(@Observes OnLoadingEvent event) {
		// Events with no URI, or for another URI, are ignored; a matching event turns on the
		// spinner in the empty view, which must be a FileBrowserEmptyView with the id
		// android.R.id.empty.
		if (getAdapter() == null || event.getUri() == null || !event.getUri().equals(getAdapter().getUri())) {
			return;
		}

		if (getView() != null) {
			FileBrowserEmptyView view = (FileBrowserEmptyView) getView().findViewById(android.R.id.empty);
			view.setInProgress(true);
		}
	}

	protected void onEmptyFolderListener(@Observes OnEmptyFolderEvent event) {
		// Works like onLoadingListener, but a matching empty-folder event turns the spinner off.
		if (getAdapter() == null || getAdapter().getUri() == null || !event.getUri().equals(getAdapter().getUri())) {
			return;
		}

		if (getView() != null) {
			FileBrowserEmptyView view = (FileBrowserEmptyView) getView().findViewById(android.R.id.empty);
			view.setInProgress(false);
		}
	}

	protected void onUriChangedListener(@Observes OnUriChangeEvent event) {
		//refresh the adapter if the uri to change is being observed by the adapter
		if (getAdapter().hasUri(event.getBefore().getUri())) {
			getAdapter().refresh();
		}

		// if the change set point to this uri then change this uri
		if (getAdapter().getUri().equals(event.getBefore().getUri())) {
			
			// The adapter moves to a Meta rebuilt from the event's after-state, using its new URI
			// and that URI's scheme, so the view follows the item to its new URI.
			Meta meta = Meta.move(event.getAfter(), event.getAfter().getUri(),
								event.getAfter().getUri().getScheme());
			
			getAdapter().navigateTo(meta);
		}
	}

	private Meta getLastViewItem() {
		Meta meta;
		String lastView = getArguments().getString("lastView");
		// A null, empty or whitespace-only lastView means no folder was saved. Otherwise the saved
		// URI string is parsed back, paired with the saved authority and typed "FOLDER", the type
		// the click handler navigates into.
		if (lastView == null || lastView.trim().length() == 0) {
			meta = null;
		} else {
			meta = new Meta(Uri.parse(lastView), new String(getArguments().getString("lastViewAuthority")));
			meta.setType("FOLDER");
		}
		return meta;
	}

}
