/*
 * Drives the settings screen in Robolectric the way Home and the editor start it, then checks what
 * they show afterwards. startHome enables local files, runs the launcher and builds the Home it
 * starts. openSettings picks Settings from an options menu built by reflection and builds the
 * settings activity from the intent started for a result. tap, type and add work the preference
 * list and its dialogs. back finishes the settings screen and hands its result to the caller;
 * fromHome wraps a change in that round trip, pausing Home before and resuming it after.
 */
package com.prilenex.android.mapping.preferences;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.box.boxandroidlibv2.activities.OAuthActivity;
import com.box.boxandroidlibv2.dao.BoxAndroidOAuthData;
import com.prilenex.android.HomeActivity;
import com.prilenex.android.Host;
import com.prilenex.android.TestServers;
import com.prilenex.android.home.HomeFilesTest;
import com.prilenex.android.manager.ui.impl.InstallationManagerImpl;
import com.prilenex.android.manager.uri.UriAccountManager;
import com.prilenex.android.manager.uri.impl.BoxOperatorImpl;
import com.prilenex.android.mapping.App;
import com.prilenex.android.mapping.activities.MapActivity;
import com.prilenex.android.mapping.activities.MapScreen;
import com.prilenex.android.ui.LauncherActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import net.evvonor.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import roboguice.RoboGuice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen as Home and the editor start it: a setting the editor follows, and the accounts. */
@RunWith(RobolectricTestRunner.class)
public class AppPreferencesTest {

	@Before
	public void startServers() throws Exception {
		TestServers.start();
	}

	@After
	public void stopServers() {
		TestServers.stop();
	}

	/** Launcher with a local account: Home. */
	private static ActivityController<HomeActivity> startHome() {
		// The local account is set up before the launcher runs; the launcher must then start
		// HomeActivity, which is built from that same intent.
		UriAccountManager accounts = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(UriAccountManager.class);
		new InstallationManagerImpl().enableLocalFiles(accounts, RuntimeEnvironment.getApplication());
		Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		Intent next = shadowOf(launcher).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(HomeActivity.class, next).setup();
	}

	/** Picks Settings from the screen's menu and starts the screen it asks for. */
	private static ActivityController<AppPreferences> openSettings(Activity home) throws Exception {
		// As the window does when the menu opens.
		Menu menu = ReflectionHelpers.callConstructor(Class.forName("com.android.internal.view.menu.MenuBuilder")
				.asSubclass(Menu.class), ClassParameter.from(Context.class, home));
		// Filled and prepared as the window does before it shows the menu.
		home.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		home.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		MenuItem settings = null;
		// The loop does not stop at the first match, so the last item titled Settings is the one
		// selected.
		for (int i = 0; i < menu.size(); i++) {
			if (home.getString(R.string.connect_menu_settings).equals(String.valueOf(menu.getItem(i).getTitle()))) {
				settings = menu.getItem(i);
			}
		}
		assertNotNull(settings);
		home.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, settings);
		// Home must start AppPreferences for a result; the screen is built from the intent of that
		// request.
		ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(AppPreferences.class.getName(), request.intent.getComponent().getClassName());
		return Robolectric.buildActivity(AppPreferences.class, request.intent).setup();
	}

	/** Taps the row of the preference titled so. */
	private static void tap(AppPreferences prefs, String title) {
		ListView list = prefs.getListView();
		// Only Preference items are compared by title, and the first match is clicked with a
		// freshly built row. The main looper is idled so the click's dialogs and changes are in
		// place on return.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof Preference && title.equals(String.valueOf(((Preference) item).getTitle()))) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no preference " + title);
	}

	/** Types text into the preference titled so and presses OK. */
	private static void type(AppPreferences prefs, String title, String text) {
		tap(prefs, title);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(android.R.id.edit)).setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Changes settings from Home as the user does: opens Settings, changes, goes back to Home. */
	private static void fromHome(ActivityController<HomeActivity> home, Consumer<AppPreferences> change) throws Exception {
		ActivityController<AppPreferences> prefs = openSettings(home.get());
		change.accept(prefs.get());
		// Home is paused before the result arrives and resumed after, as when the user returns to
		// it from another screen.
		home.pause();
		back(prefs, home.get());
		home.resume();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The settings screen closes and hands its result to Home. */
	private static void back(ActivityController<AppPreferences> prefs, Activity home) {
		prefs.get().finish();
		// The settings intent is passed as the request, so Robolectric can match it to Home's
		// earlier request for a result and use that request's code.
		shadowOf(home).receiveResult(prefs.get().getIntent(), shadowOf(prefs.get()).getResultCode(),
				shadowOf(prefs.get()).getResultIntent());
		// The settings activity is then taken down through pause, stop and destroy.
		prefs.pause().stop().destroy();
	}

	/** Adds an account of the type named so through Add account. */
	private static void add(AppPreferences prefs, String type) {
		tap(prefs, "Add account");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The Add account dialog lists account types; the first label equal to the type is
		// clicked, or the test fails naming it.
		CharSequence[] items = shadowOf(dialog).getItems();
		for (int i = 0; i < items.length; i++) {
			if (type.equals(String.valueOf(items[i]))) {
				shadowOf(dialog).clickOnItem(i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no account type " + type);
	}

	/** The titles of Home's tabs. */
	private static List<String> tabs(HomeActivity home) {
		List<String> titles = new ArrayList<String>();
		// Collects the text of every TextView under the titles view, depth first in child order.
		collect(home.findViewById(R.id.titles), titles);
		return titles;
	}

	private static void collect(View view, List<String> titles) {
		if (view instanceof TextView) {
			titles.add(String.valueOf(((TextView) view).getText()));
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), titles);
			}
		}
	}

	@Test
	public void aSettingChangedThereIsFollowedByTheEditor() throws Exception {
		// The sample map opens with topic shadows on; one tap in Settings turns them off, and the
		// editor must follow once it resumes.
		File file = MapScreen.sample(new File(RuntimeEnvironment.getApplication().getFilesDir(), "sample.mmap"));
		ActivityController<MapActivity> map = MapScreen.open(MapScreen.intent(file, "application/mmap"));
		assertTrue(App.getCurrentMap().style.doShadow);

		ActivityController<AppPreferences> prefs = openSettings(map.get());
		tap(prefs.get(), "Topic shadows");
		map.pause();
		back(prefs, map.get());
		map.resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(App.getCurrentMap().style.doShadow);
	}

	@Test
	public void showOnlyMapsOffListsEveryLocalFileAndOnAgainOnlyMaps() throws Exception {
		// Home lists files by base name, so plan.mmap shows as "plan"; with Show only maps on,
		// notes.txt is left out.
		HomeFilesTest.maps("plan.mmap", "notes.txt");
		ActivityController<HomeActivity> home = startHome();
		Host.await("maps listed", () -> HomeFilesTest.names(home.get()).contains("plan"));
		assertFalse(HomeFilesTest.names(home.get()).contains("notes"));

		// Each fromHome call taps the toggle once, so the first turns it off and the second turns
		// it back on.
		fromHome(home, prefs -> tap(prefs, "Show only maps"));
		Host.await("every file listed", () -> HomeFilesTest.names(home.get()).containsAll(Arrays.asList("plan", "notes")));
		fromHome(home, prefs -> tap(prefs, "Show only maps"));
		Host.await("maps only", () -> HomeFilesTest.names(home.get()).equals(Arrays.asList("plan")));
	}

	@Test
	public void folderOfLocalMapsIsListedAndGetsNewMaps() throws Exception {
		HomeFilesTest.maps("plan.mmap");
		// The relative name "plans" given later must reach this folder, since the new map is
		// expected as ideas.mmap inside it.
		File plans = new File(Environment.getExternalStorageDirectory(), "plans");
		plans.mkdirs();
		new File(plans, "Kitchen.mm").createNewFile();
		new File(plans, "Attic.mm").createNewFile();
		ActivityController<HomeActivity> home = startHome();
		Host.await("old folder listed", () -> HomeFilesTest.names(home.get()).contains("plan"));

		fromHome(home, prefs -> type(prefs, "Folder of local maps", "plans"));
		Host.await("plans listed", () -> HomeFilesTest.names(home.get()).containsAll(Arrays.asList("Kitchen", "Attic")));
		HomeFilesTest.menu(home.get(), R.string.connect_menu_new_map);
		HomeFilesTest.answer("ideas");
		Host.await("new map in plans", () -> new File(plans, "ideas.mmap").exists());

		// Going back to "maps" must list only plan again, so the folders are not merged.
		fromHome(home, prefs -> type(prefs, "Folder of local maps", "maps"));
		Host.await("old folder listed again", () -> HomeFilesTest.names(home.get()).equals(Arrays.asList("plan")));
	}

	@Test
	public void removingTheLastAccountFinishesHome() throws Exception {
		ActivityController<HomeActivity> home = startHome();
		ActivityController<AppPreferences> prefs = openSettings(home.get());
		// Tapping the local account and confirming removes it, the only account; Home keeps
		// running until the settings result reaches it.
		tap(prefs.get(), home.get().getString(R.string.connect_account_local));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(home.get().isFinishing());
		back(prefs, home.get());
		assertTrue(home.get().isFinishing());
	}

	@Test
	public void addingDropboxAndBoxShowsTheirTabsOnHome() throws Exception {
		ActivityController<HomeActivity> home = startHome();
		ActivityController<AppPreferences> prefs = openSettings(home.get());
		add(prefs.get(), "Dropbox");
		add(prefs.get(), "Box");
		// Box signs in through its own screen, which answers for request code 1.
		ShadowActivity.IntentForResult signIn = shadowOf(prefs.get()).getNextStartedActivityForResult();
		Activity oauth = Robolectric.buildActivity(OAuthActivity.class, signIn.intent).setup().get();
		prefs.pause();
		shadowOf(prefs.get()).receiveResult(signIn.intent, shadowOf(oauth).getResultCode(), shadowOf(oauth).getResultIntent());
		prefs.resume();
		BoxAndroidOAuthData auth = shadowOf(oauth).getResultIntent().getParcelableExtra(OAuthActivity.EXTRA_AUTH_DATA);
		// The access token from the sign-in result must be stored in Box's preferences file.
		assertEquals(auth.getAccessToken(), prefs.get().getSharedPreferences(BoxOperatorImpl.PREFS_FILE_NAME, 0)
				.getString(BoxOperatorImpl.PREFS_KEY_AUTH_TOKEN, null));

		home.pause();
		back(prefs, home.get());
		home.resume();
		shadowOf(Looper.getMainLooper()).idle();
		// Home's tabs must list the accounts in the order they were added, the local account
		// first.
		assertEquals(Arrays.asList(home.get().getString(R.string.connect_account_local), "Dropbox", "Box"), tabs(home.get()));
	}
}
