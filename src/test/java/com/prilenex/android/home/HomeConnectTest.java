/*
 * Robolectric tests of Home with a local account and a Connect account backed by the stub servers.
 * Each test is set up by HomeFilesTest.host, may write local maps, logs in through the first-start
 * screens and follows on to Home. It then acts as a user would, selecting tabs by title, clicking
 * views and answering dialogs. waitFor keeps running the main looper until the expected state
 * appears, since loading, sync and upload run off the main thread. Some tests build a second Home
 * to check what the first one stored, such as the selected tab and the news panel setting. tabs,
 * tab, page, select and panel read Home's views for the tests.
 */
package com.prilenex.android.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.prilenex.android.HomeActivity;
import com.prilenex.android.Host;
import com.prilenex.android.TestServers;
import com.prilenex.android.mapping.activities.MapActivity;
import com.prilenex.android.service.connect.ConnectFixture;
import com.prilenex.android.ui.PresentableMeta;
import com.viewpagerindicator.TabPageIndicator;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import net.evvonor.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.prilenex.android.home.HomeFilesTest.maps;
import static com.prilenex.android.home.HomeFilesTest.names;
import static com.prilenex.android.home.HomeFilesTest.started;
import static com.prilenex.android.home.HomeFilesTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Home with a Connect account (logged in on the first start's login screen) beside the local one: tabs, opening a
 * Connect map, picking a file for another screen, the news panel, sync, and conversion on paste.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeConnectTest {

	@Before
	public void startServers() throws Exception {
		// Setup goes through HomeFilesTest.host, and the matching TestServers.stop runs after each
		// test.
		HomeFilesTest.host();
	}

	@After
	public void stopServers() {
		TestServers.stop();
	}

	private static Activity follow(Activity from) throws Exception {
		return Host.follow(from);
	}

	/** Logs in to Connect from the first start's welcome and login screens and returns the Home that follows. */
	static HomeActivity connectHome(String... localFiles) throws Exception {
		// The local map files are written before login, so the local account lists them once Home
		// opens.
		maps(localFiles);
		Activity login = ConnectFixture.host();
		ConnectFixture.typeUserAndAcceptTerms(login);
		// Two hops: the login screen starts one activity, which then starts Home.
		return (HomeActivity) follow(follow(login));
	}

	public static int tabs(HomeActivity home) {
		// The indicator's first child holds one group per tab, so its child count is the number of
		// tabs shown.
		return ((ViewGroup) ((ViewGroup) home.findViewById(R.id.titles)).getChildAt(0)).getChildCount();
	}

	public static TextView tab(HomeActivity home, int i) {
		TabPageIndicator tabs = (TabPageIndicator) home.findViewById(R.id.titles);
		// Each tab is a group whose first child is the title TextView; syncFromTheMenu uses its
		// second child, the progress wheel.
		return (TextView) ((ViewGroup) ((ViewGroup) tabs.getChildAt(0)).getChildAt(i)).getChildAt(0);
	}

	static int page(HomeActivity home) {
		return ((ViewPager) home.findViewById(R.id.viewpager)).getCurrentItem();
	}

	@Test
	public void oneTitledTabPerAccountWithTheLastViewedSelected() throws Exception {
		HomeActivity home = connectHome("plan.mmap");
		// Accounts load asynchronously, so the titles are read only once both tabs exist.
		waitFor(() -> tabs(home) == 2);
		List<String> titles = Arrays.asList(tab(home, 0).getText().toString(), tab(home, 1).getText().toString());
		String local = home.getString(R.string.connect_account_local);
		// Only the presence of both titles is checked, not their order.
		assertTrue(titles.toString(), titles.containsAll(Arrays.asList(local, "My Files")));
		select(home, local);
		waitFor(() -> names(home).contains("plan"));

		// A second Home, built without an intent, has to reopen on the tab last viewed in the
		// first.
		HomeActivity again = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// titles.indexOf(local) is the local tab's page: 1 if Connect's tab comes first.
		waitFor(() -> page(again) == titles.indexOf(local));
		// The selected state is held by the tab's parent group, not by the TextView.
		assertTrue(((View) tab(again, page(again)).getParent()).isSelected());
		waitFor(() -> names(again).contains("plan"));
	}

	/** Shows the tab with the given title, as a user does: not within the 250 ms in which Home still loads the last page. */
	static void select(HomeActivity home, String title) throws InterruptedException {
		Thread.sleep(300);
		// The loop has no bound: a title that is not shown runs past the last tab, where tab()
		// throws.
		for (int i = 0; ; i++) {
			if (tab(home, i).getText().toString().equals(title)) {
				((View) tab(home, i).getParent()).performClick();
				final int page = i;
				waitFor(() -> page(home) == page);
				return;
			}
		}
	}

	static ViewGroup panel(HomeActivity home) {
		return (ViewGroup) home.findViewById(R.id.main_bottom_panel_holder);
	}

	@Test
	public void newsPanelOnTheConnectTabShowsThePreviewAndCanBeTurnedOff() throws Exception {
		HomeActivity home = connectHome("plan.mmap");
		select(home, "My Files");
		// Both the view and its non-empty text are awaited, since the article appears only after
		// the feed has loaded.
		waitFor(() -> home.findViewById(R.id.conspire_rss_article_title) != null
				&& ((TextView) home.findViewById(R.id.conspire_rss_article_title)).length() > 0);
		String headline = ((TextView) home.findViewById(R.id.conspire_rss_article_title)).getText().toString();
		// Any of the three headlines is accepted, so it does not matter which article the panel
		// shows.
		assertTrue(headline, Arrays.asList("Tasks from your topics", "Check out a map before you edit it",
				"Gestures in the map editor").contains(headline));

		// Clicking the panel's first child opens the preview dialog for the same article.
		panel(home).getChildAt(0).performClick();
		AlertDialog preview = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(headline, ((TextView) preview.findViewById(R.id.dialog_rss_title)).getText().toString());
		((CheckBox) preview.findViewById(R.id.dialog_rss_show_checkbox)).setChecked(true);
		shadowOf(Looper.getMainLooper()).idle();
		// With the box checked and the looper idled, the panel holder has no children left.
		assertEquals(0, panel(home).getChildCount());

		// A new Home has to keep the panel off, which shows the setting was stored and not only
		// applied to the first Home's views.
		HomeActivity again = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// The new Home has to reach the first one's page, the Connect tab, before its panel is
		// checked.
		waitFor(() -> page(again) == page(home));
		assertEquals(0, panel(again).getChildCount());
	}

	@Test
	public void syncFromTheMenuShowsProgressOnTheTab() throws Exception {
		HomeActivity home = connectHome("plan.mmap");
		select(home, "My Files");
		// Child 1 of the tab's group is the progress wheel, which is hidden while no sync runs.
		View wheel = ((ViewGroup) tab(home, page(home)).getParent()).getChildAt(1);
		assertEquals(View.GONE, wheel.getVisibility());
		HomeFilesTest.menu(home, R.string.connect_menu_sync);
		// Both waits are needed: the wheel must appear during the sync and disappear when it ends.
		waitFor(() -> wheel.getVisibility() == View.VISIBLE);
		waitFor(() -> wheel.getVisibility() == View.GONE);
	}

	@Test
	public void pasteIntoAnAccountOfAnotherFormatConvertsTheMap() throws Exception {
		File maps = maps();
		// The map is written straight into the local folder: an .mm file with a root "Trip" and
		// one child "Rome".
		Files.write(new File(maps, "trip.mm").toPath(),
				"<map version=\"0.9.0\"><node TEXT=\"Trip\"><node TEXT=\"Rome\"/></node></map>".getBytes("UTF-8"));
		// No names are passed, so the file just written is the only local map.
		HomeActivity home = connectHome();
		select(home, home.getString(R.string.connect_account_local));
		waitFor(() -> names(home).contains("trip"));
		HomeFilesTest.option(home, "trip", R.id.file_browser_options_copy);
		select(home, "My Files");
		home.findViewById(R.id.main_paste_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Paste shows a dialog, and its positive button is pressed before the list is checked.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		waitFor(() -> names(home).contains("trip"));
		// The row is found by the position of "trip" among the shown names.
		PresentableMeta row = (PresentableMeta) HomeFilesTest.list(home).getAdapter().getItem(names(home).indexOf("trip"));
		// The Connect copy ends in .mmap, although the source file was .mm.
		assertEquals("trip.mmap", row.getItem().getName());
	}

	@Test
	public void picksAFileForAnotherScreenFromTheFilteredAccountOnly() throws Exception {
		connectHome("plan.mmap");
		// accountFilter "LOCAL" limits the picker, which is why one tab is expected.
		Intent pick = new Intent(Intent.ACTION_GET_CONTENT).putExtra("accountFilter", "LOCAL");
		HomeActivity picker = HomeFilesTest.home(pick, "plan");
		assertEquals(1, tabs(picker));
		HomeFilesTest.tap(picker, "plan");
		// In pick mode, tapping a map returns it instead of opening the editor: the picker
		// finishes with RESULT_OK, the item as JSON and the file uri as data.
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		Intent result = shadowOf(picker).getResultIntent();
		assertTrue(result.getStringExtra("itemJson"), result.getStringExtra("itemJson").contains("plan.mmap"));
		assertTrue(result.getData().getPath().endsWith("plan.mmap"));
	}

	@Test
	public void opensAConnectMapAfterTheLaunchCheck() throws Exception {
		HomeActivity home = connectHome("plan.mmap");
		select(home, home.getString(R.string.connect_account_local));
		waitFor(() -> names(home).contains("plan"));
		HomeFilesTest.option(home, "plan", R.id.file_browser_options_copy);
		select(home, "My Files");
		home.findViewById(R.id.main_paste_button).performClick();
		waitFor(() -> names(home).size() == 1);
		// The copy's name is read from the list, not assumed to be "plan".
		String copy = names(home).get(0);
		// a user waits for the upload: until then the copy is busy ("please wait")
		waitFor(() -> !"file".equals(((PresentableMeta) HomeFilesTest.list(home).getAdapter().getItem(0)).getUri().getScheme()));
		HomeFilesTest.tap(home, copy);
		Intent editor = started(home);
		assertEquals(MapActivity.class.getName(), editor.getComponent().getClassName());
		// The editor intent carries the mime of the map's format and the item as JSON.
		assertEquals("application/mmap", editor.getType());
		assertTrue(editor.getStringExtra("itemJson"), editor.getStringExtra("itemJson").contains(copy));
	}

	@Test
	public void newMapInAFormatTheAccountCannotHoldTakesItsFirstFormat() throws Exception {
		// The format setting is written before Home is built, so the new-map command sees it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("defaultFileFormat", "0").commit(); // .mm, which Connect does not store
		HomeActivity home = connectHome("plan.mmap");
		select(home, "My Files");
		HomeFilesTest.menu(home, R.string.connect_menu_new_map);
		HomeFilesTest.answer("ideas");
		Intent editor = started(home);
		assertEquals(MapActivity.class.getName(), editor.getComponent().getClassName());
		assertEquals("application/mmap", editor.getType());
		// The new map is named ideas.mmap: Connect's first format replaces the .mm set above.
		assertTrue(editor.getStringExtra("itemJson"), editor.getStringExtra("itemJson").contains("ideas.mmap"));
	}
}
