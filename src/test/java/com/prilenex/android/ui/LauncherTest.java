/*
 * Tests the app's entry paths under Robolectric with the test servers running. With no account,
 * skipping on the welcome screen and accepting the terms must lead to home, which lists local map
 * files. A map intent that arrives with no account must reach the editor after the user logs in
 * from the welcome screen. MapActivity must open the map its intent names. Host.follow steps from
 * one activity to the activity it started, and Host.await polls until a condition holds.
 */
package com.prilenex.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.prilenex.android.HomeActivity;
import com.prilenex.android.Host;
import com.prilenex.android.TestServers;
import com.prilenex.android.manager.persistence.ExternalStorageImpl;
import com.prilenex.android.mapping.App;
import com.prilenex.android.mapping.activities.MapActivity;
import com.prilenex.android.mapping.activities.MapScreen;
import com.prilenex.android.service.connect.ConnectFixture;

import java.io.File;

import net.evvonor.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start: launcher, welcome and login or home, and a map opened from its intent, through the app's own injector. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	@Before
	public void startServers() throws Exception {
		TestServers.start();
	}

	@After
	public void stopServers() {
		TestServers.stop();
	}

	private static Activity follow(Activity from) {
		return Host.follow(from);
	}

	@Test
	public void withNoAccountTheWelcomeScreenLogsInAndNotNowOpensLocalFiles() throws Exception {
		// Creates an empty plan.mmap in the app's external maps folder; the home list is expected
		// to show it after the skip.
		File maps = new File(new ExternalStorageImpl(RuntimeEnvironment.getApplication()).getPath().getPath());
		maps.mkdirs();
		new File(maps, "plan.mmap").createNewFile();

		Activity login = ConnectFixture.host();

		login.findViewById(R.id.connect_welcome_skip_button).performClick();
		AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
		// Accepting the terms, then idling, lets the skip go on to the next screen.
		terms.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// Two hops from the login screen lead to home.
		Activity home = follow(follow(login));
		assertEquals(HomeActivity.class, home.getClass());
		// The list fills after home starts, so it is polled until it has rows.
		Host.await("Home's list", () -> {
			ListView shown = home.findViewById(android.R.id.list);
			return shown != null && shown.getCount() > 0;
		});
		ListView list = home.findViewById(android.R.id.list);
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++) {
			// getView builds each row directly, so its name can be read without a layout pass.
			View row = list.getAdapter().getView(i, null, list);
			names.append(((TextView) row.findViewById(R.id.file_browser_list_textview1)).getText()).append(';');
		}
		// The names, separated by semicolons, serve as the failure message.
		assertTrue(names.toString(), names.toString().contains("plan"));
	}

	@Test
	public void aMapOpenedWithNoAccountReachesTheEditorAfterLoggingInFromTheWelcomeScreen() throws Exception {
		File file = MapScreen.sample(new File(RuntimeEnvironment.getApplication().getFilesDir(), "sample.mmap"));
		Activity login = ConnectFixture.fromWelcome(MapScreen.intent(file, "application/mmap"), R.id.connect_welcome_login_button);
		ConnectFixture.typeUserAndAcceptTerms(login);

		// Clears the static current map, so the wait below passes only once the editor has loaded
		// this map.
		App.setCurrentMap(null);
		Activity editor = follow(follow(login));
		assertEquals(MapActivity.class, editor.getClass());
		Host.await("map shown", () -> App.getCurrentMap() != null);
		// The editor must still carry the path from the first intent, kept through the welcome and
		// login screens.
		assertEquals(file.getPath(), editor.getIntent().getData().getPath());
	}

	@Test
	public void mapActivityOpensTheMapInItsIntent() throws Exception {
		File file = MapScreen.sample(new File(RuntimeEnvironment.getApplication().getFilesDir(), "sample.mmap"));
		MapScreen.open(MapScreen.intent(file, "application/mmap"));
		// Subtopics under the root show that the sample's content was loaded, not just an empty
		// map.
		assertTrue(App.getCurrentMap().getRootNode().subNodes.size() > 0);
	}
}
