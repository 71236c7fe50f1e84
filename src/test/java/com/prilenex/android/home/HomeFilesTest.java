/*
 * Robolectric tests that drive HomeActivity, and for some tests LauncherActivity and
 * NameMapActivity, over real files made in the local maps folder, then check both the rows shown
 * and the files on disk. Before each test, host starts TestServers and fakes a mounted card with
 * room; after each test the servers are stopped. The shared helpers read and act on the list of
 * the pager page on show, answer the latest dialog, pick options or context menu items by title,
 * and wait for started intents. Because lists fill asynchronously, each step that changes the list
 * is followed by waitFor on a visible result, and each click that posts work is followed by idling
 * the main looper.
 */
package com.prilenex.android.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;
import com.actionbarsherlock.internal.view.menu.MenuWrapper;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
import com.prilenex.android.HomeActivity;
import com.prilenex.android.Host;
import com.prilenex.android.TestServers;
import com.prilenex.android.manager.persistence.ExternalStorageImpl;
import com.prilenex.android.mapping.activities.MapActivity;
import com.prilenex.android.mapping.activities.NameMapActivity;
import com.prilenex.android.service.box.BoxReceiver;
import com.prilenex.android.ui.ConnectWelcomeActivity;
import com.prilenex.android.ui.FileBrowserFragment;
import com.prilenex.android.ui.LauncherActivity;
import com.prilenex.android.ui.impl.MetaAdapterImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.evvonor.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Home's file jobs on the local account (browse, open, new map and folder, rename, delete, copy and paste, shortcut),
 * NameMapActivity's new map, the first run's style presets and the storage guards. Helpers are shared with the
 * other tests of this package.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeFilesTest {

	/**
	 * Runs host before each test so every test begins with servers up and storage that passes the
	 * storage checks.
	 */
	@Before
	public void startServers() throws Exception {
		host();
	}

	/** The replacement servers, and a device with its storage card mounted and room on it. */
	static void host() throws Exception {
		TestServers.start();
		// Gives the data directory 1 << 20 (1,048,576) blocks as total, free and available;
		// lowSpaceShowsItsDialog registers smaller figures for the same path after this has run.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 20, 1 << 20);
		// missingExternalStorageShowsItsDialog replaces this state with MEDIA_REMOVED before it
		// builds its activity.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void stopServers() {
		// Runs after each test, whether it passed or failed, so the servers do not outlive it.
		TestServers.stop();
	}

	/** The local maps folder, made with the given files (names ending in / are folders). */
	public static File maps(String... names) throws Exception {
		// The folder comes from ExternalStorageImpl with the application context, so these files
		// land where the app resolves its local maps folder.
		File maps = new File(new ExternalStorageImpl(RuntimeEnvironment.getApplication()).getPath().getPath());
		maps.mkdirs();
		for (String name : names) {
			File f = new File(maps, name);
			// A name ending in a slash, such as "trips/", becomes an empty folder;
			// "trips/rome.xmind" makes the trips folder and then an empty rome.xmind inside it.
			if (name.endsWith("/")) {
				f.mkdirs();
			} else {
				f.getParentFile().mkdirs();
				// Files are created empty; if a file already exists, createNewFile returns false
				// and the result is ignored.
				f.createNewFile();
			}
		}
		return maps;
	}

	/** Home started with the given intent (LauncherTest covers the launcher's path), once its list shows the row. */
	static HomeActivity home(Intent intent, String row) {
		// setup takes the activity through create, start and resume, but the file list fills
		// later, so the method waits for the row before returning.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
		// Rows show names without their extension, so plan.mmap is waited for as "plan".
		waitFor(() -> names(home).contains(row));
		return home;
	}

	static void waitFor(BooleanSupplier done) {
		Host.await("condition", done);
	}

	/** The list of the tab on show. */
	public static ListView list(Activity home) {
		FileBrowserFragment browser = browser((HomeActivity) home);
		// Returns null while the page's fragment is not attached or has no view yet; names then
		// gives an empty list, so waitFor keeps polling.
		return browser == null || browser.getView() == null ? null : browser.getListView();
	}

	static FileBrowserFragment browser(HomeActivity home) {
		// Finds the fragment by the tag FragmentPagerAdapter gives a page, built from the pager's
		// id and the current page index.
		int page = ((ViewPager) home.findViewById(R.id.viewpager)).getCurrentItem();
		return (FileBrowserFragment) home.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + page);
	}

	public static List<String> names(Activity home) {
		List<String> names = new ArrayList<>();
		ListView list = list(home);
		try {
			// Each row is built fresh with a null convertView, and the row's first text view is
			// read as its name.
			for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
				View row = list.getAdapter().getView(i, null, list);
				names.add(((TextView) row.findViewById(R.id.file_browser_list_textview1)).getText().toString());
			}
		} catch (IndexOutOfBoundsException e) {
			// the folder's list is being refilled
		}
		return names;
	}

	static void tap(Activity home, String row) {
		ListView list = list(home);
		// The row must already be shown: a missing name gives -1 and getView fails. Callers wait
		// for the row first.
		int i = names(home).indexOf(row);
		// The clicked row's position and id are both passed as its index.
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
	}

	/** Types into the latest dialog's input field and presses OK. */
	public static void answer(String text) {
		// Robolectric keeps the most recently shown AlertDialog; this is the dialog the preceding
		// action opened.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A null text presses OK without typing, as for confirmation dialogs.
		if (text != null) {
			((EditText) dialog.findViewById(android.R.id.content).findViewWithTag("UserInput")).setText(text);
		}
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work the click posted before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks an item of the options menu by its title, as the action bar does. */
	public static void menu(HomeActivity home, int title) {
		// A fresh menu is filled by the activity itself and wrapped in ActionBarSherlock's types,
		// the types its menu callbacks are called with here.
		MenuBuilder menu = new MenuBuilder(home);
		home.onCreateOptionsMenu(new MenuWrapper(menu));
		// If no item has the title, find returns null.
		home.onOptionsItemSelected(new MenuItemWrapper(find(menu, home.getString(title))));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static MenuItem find(android.view.Menu menu, String title) {
		// Searches depth first in menu order: an item's own title is checked before its submenu,
		// and the first match wins.
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			MenuItem found = title.equals(String.valueOf(item.getTitle())) ? item
					: item.hasSubMenu() ? find(item.getSubMenu(), title) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Long-presses a row and picks an item of its context menu by title. */
	static void contextMenu(HomeActivity home, String row, int title) {
		ListView list = list(home);
		int i = names(home).indexOf(row);
		FileBrowserFragment browser = browser(home);
		// Builds the context menu a long press would build, with position and id both set to the
		// row's index.
		ContextMenu menu = new ContextMenuBuilder(home);
		browser.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(list, i, i));
		// The assertion fails if the fragment does not report the item as handled.
		assertTrue(browser.onContextItemSelected(find(menu, home.getString(title))));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens a row's options panel and presses one of its buttons. */
	static void option(HomeActivity home, String row, int button) {
		ListView list = list(home);
		View view = list.getAdapter().getView(names(home).indexOf(row), null, list);
		// The options button opens the row's panel; the assertion, labelled with the row name,
		// checks that the wanted button became visible before it is pressed.
		view.findViewById(R.id.file_browser_option_button).performClick();
		assertEquals(row, View.VISIBLE, view.findViewById(button).getVisibility());
		view.findViewById(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Intent started(Activity from) {
		// peek leaves the intent queued until it exists; getNext then takes it off the queue, so a
		// later call sees the next started activity.
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		return shadowOf(from).getNextStartedActivity();
	}

	@Test
	public void browsesIntoAFolderAndBackUp() throws Exception {
		maps("plan.mmap", "trips/rome.xmind");
		HomeActivity home = home(new Intent(), "trips");
		tap(home, "trips");
		waitFor(() -> names(home).contains("rome"));
		// Inside trips, the root's plan row must no longer appear.
		assertTrue(names(home).toString(), !names(home).contains("plan"));
		// The first row inside a folder is the ".." back row, which leads back to the root.
		tap(home, names(home).get(0));
		waitFor(() -> names(home).contains("plan"));
	}

	@Test
	public void browsingEndsItsFetchThreads() throws Exception {
		maps("trips/rome.xmind");
		HomeActivity home = home(new Intent(), "trips");
		tap(home, "trips");
		waitFor(() -> names(home).contains("rome"));
		tap(home, names(home).get(0));
		waitFor(() -> names(home).contains("trips"));
		// Waits until no thread has a frame from a MetaAdapterImpl inner class, whose names
		// contain a "$", so the test passes only once the fetch threads have ended.
		waitFor(() -> Thread.getAllStackTraces().values().stream().noneMatch(stack -> Arrays.stream(stack)
				.anyMatch(frame -> frame.getClassName().startsWith(MetaAdapterImpl.class.getName() + "$"))));
	}

	@Test
	public void syncAfterTheFolderWasEmptiedElsewhereShowsOnlyTheBackRow() throws Exception {
		File maps = maps("trips/rome.xmind");
		HomeActivity home = home(new Intent(), "trips");
		tap(home, "trips");
		waitFor(() -> names(home).contains("rome"));
		// The file is deleted outside the app; sync must then refresh the folder down to the back
		// row alone.
		assertTrue(new File(maps, "trips/rome.xmind").delete());
		menu(home, R.string.connect_menu_sync);
		waitFor(() -> names(home).equals(Arrays.asList("..")));
	}

	@Test
	public void opensAMapAfterTheLaunchCheck() throws Exception {
		maps("plan.mmap");
		HomeActivity home = home(new Intent(), "plan");
		tap(home, "plan");
		Intent editor = started(home);
		assertEquals(MapActivity.class.getName(), editor.getComponent().getClassName());
		assertTrue(editor.getData().getPath(), editor.getData().getPath().endsWith("plan.mmap"));
		// The type follows the .mmap extension.
		assertEquals("application/mmap", editor.getType());
		assertTrue(editor.getStringExtra("itemJson").contains("plan.mmap"));
		// The default of true means the test passes only if the extra is explicitly false.
		assertFalse(editor.getBooleanExtra("recoveryMode", true));
	}

	@Test
	public void newMapFromTheMenuIsMadeInTheDefaultFormatAndOpened() throws Exception {
		File maps = maps("plan.mmap");
		HomeActivity home = home(new Intent(), "plan");
		menu(home, R.string.connect_menu_new_map);
		// With no stored defaultFileFormat, the default value "1" applies, which is the .mmap
		// entry in AppPreferences, so the file is ideas.mmap.
		answer("ideas");
		Intent editor = started(home);
		assertEquals(MapActivity.class.getName(), editor.getComponent().getClassName());
		assertEquals("application/mmap", editor.getType());
		assertTrue(new File(maps, "ideas.mmap").exists());
	}

	@Test
	public void aNewMapNamedAsAnExistingOneWithAPercentSignGetsANumber() throws Exception {
		File maps = maps("100%.mmap");
		HomeActivity home = home(new Intent(), "100%");
		menu(home, R.string.connect_menu_new_map);
		// The name clashes with 100%.mmap, so " (1)" is added, and the percent sign must survive
		// whatever formatting builds that name.
		answer("100%");
		started(home);
		assertTrue(new File(maps, "100% (1).mmap").exists());
	}

	@Test
	public void anotherAppsRequestWithoutExtrasOrALinkWithoutAFileListsTheFiles() throws Exception {
		maps("plan.mmap");
		// Each call builds a separate HomeActivity; both must still list the local files.
		home(new Intent(Intent.ACTION_GET_CONTENT), "plan");
		home(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.maker.example/files")), "plan");
	}

	@Test
	public void nameMapActivityMakesANewMapInTheDefaultFormat() throws Exception {
		maps("plan.mmap");
		home(new Intent(), "plan");
		// The BOX_CREATE_FILE extra makes the launcher start NameMapActivity instead of home.
		Intent create = new Intent(Intent.ACTION_MAIN).putExtra(BoxReceiver.BOX_CREATE_FILE, true);
		Activity launcher = Robolectric.buildActivity(LauncherActivity.class, create).setup().get();
		Intent next = started(launcher);
		assertEquals(NameMapActivity.class.getName(), next.getComponent().getClassName());
		NameMapActivity naming = Robolectric.buildActivity(NameMapActivity.class, next).setup().get();
		// The name is typed into NameMapActivity's own dialog.
		answer("ideas");
		Intent editor = started(naming);
		assertEquals(MapActivity.class.getName(), editor.getComponent().getClassName());
		assertEquals("application/mmap", editor.getType());
		assertEquals("ideas.mmap", new File(editor.getData().getPath()).getName());
		assertTrue(new File(editor.getData().getPath()).exists());
	}

	@Test
	public void newFolderFromTheMenu() throws Exception {
		File maps = maps("plan.mmap");
		HomeActivity home = home(new Intent(), "plan");
		menu(home, R.string.connect_menu_new_folder);
		answer("notes");
		waitFor(() -> names(home).contains("notes"));
		assertTrue(new File(maps, "notes").isDirectory());
	}

	@Test
	public void renamesTwoItemsInARowKeepingTheExtension() throws Exception {
		File maps = maps("garden.mmap", "shopping list.mmap");
		HomeActivity home = home(new Intent(), "garden");
		option(home, "garden", R.id.file_browser_options_rename);
		// Only the base name is typed; the .mmap extension must be kept, as the file checks below
		// show.
		answer("goals");
		waitFor(() -> names(home).contains("goals"));
		option(home, "shopping list", R.id.file_browser_options_rename);
		answer("errands");
		waitFor(() -> names(home).contains("errands"));
		assertTrue(new File(maps, "goals.mmap").exists());
		assertTrue(new File(maps, "errands.mmap").exists());
	}

	@Test
	public void deletesTwoItemsInARowAfterTheConfirmation() throws Exception {
		File maps = maps("plan.mmap", "old.mmap", "older.mmap");
		HomeActivity home = home(new Intent(), "plan");
		contextMenu(home, "old", R.string.connect_file_delete);
		// A null answer only confirms the delete dialog; the second delete proves the screen still
		// works after the first.
		answer(null);
		waitFor(() -> !names(home).contains("old"));
		contextMenu(home, "older", R.string.connect_file_delete);
		answer(null);
		waitFor(() -> !names(home).contains("older"));
		assertFalse(new File(maps, "old.mmap").exists());
		assertFalse(new File(maps, "older.mmap").exists());
		assertTrue(new File(maps, "plan.mmap").exists());
	}

	@Test
	public void copiesAndPastesIntoAnotherFolder() throws Exception {
		File maps = maps("plan.mmap", "trips/");
		HomeActivity home = home(new Intent(), "plan");
		option(home, "plan", R.id.file_browser_options_copy);
		// The copy option shows the paste panel; the button is kept so it can be pressed after
		// moving into trips.
		View paste = home.findViewById(R.id.main_paste_button);
		assertNotNull("no paste panel", paste);
		tap(home, "trips");
		// trips is empty, so only its back row shows; after the paste there are two rows.
		waitFor(() -> names(home).size() == 1);
		paste.performClick();
		waitFor(() -> names(home).size() == 2);
		assertTrue(new File(maps, "plan.mmap").exists());
		// The copy is named with a "Copy of " prefix, and the original stays in the root.
		assertEquals("[Copy of plan.mmap]", Arrays.toString(new File(maps, "trips").list()));
	}

	@Test
	public void shortcutOnTheHomeScreenOpensTheMap() throws Exception {
		maps("plan.mmap");
		HomeActivity home = home(new Intent(), "plan");
		contextMenu(home, "plan", R.string.connect_file_shortcut);
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The shortcut request is the last broadcast sent.
		Intent install = sent.get(sent.size() - 1);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
		assertEquals("plan", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));

		Intent shortcut = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		// The shortcut's intent passes through the launcher to home, which opens the editor on the
		// map.
		Activity launcher = Robolectric.buildActivity(LauncherActivity.class, shortcut).setup().get();
		Intent next = started(launcher);
		assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
		HomeActivity fromShortcut = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
		Intent editor = started(fromShortcut);
		assertEquals(MapActivity.class.getName(), editor.getComponent().getClassName());
		assertTrue(editor.getData().getPath().endsWith("plan.mmap"));
	}

	@Test
	public void getStartedOnTheConnectPanelOpensTheWelcomeScreen() throws Exception {
		maps("plan.mmap");
		HomeActivity home = home(new Intent(), "plan");
		// The connect panel appears asynchronously; its clickable area is the parent of the text
		// view.
		waitFor(() -> home.findViewById(R.id.connect_panel_text) != null);
		((View) home.findViewById(R.id.connect_panel_text).getParent()).performClick();
		// A dialog comes between the click and the welcome screen; OK is pressed on it.
		answer(null);
		assertEquals(ConnectWelcomeActivity.class.getName(), started(home).getComponent().getClassName());
	}

	@Test
	public void firstRunInstallsTheNodeStylePresets() throws Exception {
		maps("plan.mmap");
		File styles = new File(RuntimeEnvironment.getApplication().getFilesDir(), "styles.xml");
		// styles.xml is checked absent first, so the test proves home's first start writes it.
		assertFalse(styles.exists());
		home(new Intent(), "plan");
		assertTrue(styles.length() > 0);
	}

	@Test
	public void missingExternalStorageShowsItsDialog() throws Exception {
		maps("plan.mmap");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		closesFromItsDialog(app().getString(R.string.title_dialog_no_external_storage_message));
	}

	@Test
	public void lowSpaceShowsItsDialog() throws Exception {
		maps("plan.mmap");
		// Registers 100 total blocks with 1 free and 1 available, replacing the figures host set.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 1, 1);
		// The expected message is the resource string formatted with 10L.
		closesFromItsDialog(String.format(app().getString(R.string.connect_insufficient_space), 10L));
	}

	private static android.app.Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private static void closesFromItsDialog(String message) {
		// Home is built with no intent; the storage dialog is already shown once setup returns.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(ShadowDialog.getShownDialogs().contains(dialog));
		assertEquals(message, shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Pressing OK on the storage dialog must finish the activity.
		assertTrue(home.isFinishing());
	}
}
