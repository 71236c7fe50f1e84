/*
 * Robolectric tests of Home's options menu, driven as a user would drive it. Each test starts the
 * stub servers, creates the external storage folder, builds Home through its lifecycle and idles
 * the main looper, then picks a menu item by its shown title. One test checks that logging out
 * finishes Home and removes every account, and that skipping login afterwards leads back to Home.
 * The other follows the log collector and opens the zip that its send intent carries. The servers
 * stop after each test.
 */
package com.prilenex.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.MenuItem;
import com.prilenex.android.manager.persistence.ExternalStorageImpl;
import com.prilenex.android.manager.ui.impl.EulaManagerImpl;
import com.prilenex.android.manager.uri.UriAccountManager;
import com.prilenex.android.service.connect.ConnectFixture;
import com.prilenex.android.ui.LogCollectionActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import net.evvonor.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import roboguice.RoboGuice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home's options menu: log out and the log collector. */
@RunWith(RobolectricTestRunner.class)
public class HomeMenuTest {

	private HomeActivity home;

	@Before
	public void setUp() throws Exception {
		TestServers.start();
		// mkdirs creates the whole path and does nothing when it already exists.
		new File(new ExternalStorageImpl(RuntimeEnvironment.getApplication()).getPath().getPath()).mkdirs();
		home = Robolectric.buildActivity(HomeActivity.class, new Intent()).setup().get();
		// Runs the work Home posted during setup before any test reads its state.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@After
	public void tearDown() {
		TestServers.stop();
	}

	/** Picks the item of Home's options menu titled with the given string, as a user does. */
	private void choose(int title) {
		// A fresh MenuBuilder is filled by Home's own onCreateOptionsMenu, so the test sees the
		// items a user's menu would hold.
		MenuBuilder menu = new MenuBuilder(home);
		home.onCreateOptionsMenu(menu);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			// Items are matched by their shown text, not by id. Titles that do not match are
			// collected for the failure message.
			if (home.getString(title).equals(String.valueOf(item.getTitle()))) {
				home.onOptionsItemSelected(item);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
			titles.add(String.valueOf(item.getTitle()));
		}
		throw new AssertionError(home.getString(title) + " not in " + titles);
	}

	private static Activity follow(Activity from) throws Exception {
		return Host.follow(from);
	}

	@Test
	public void logOutRemovesTheAccountsAndSkippingLoginLeadsHomeAgain() throws Exception {
		UriAccountManager accounts = RoboGuice.getInjector(home).getInstance(UriAccountManager.class);
		// Setup has to leave at least one account, or a count of zero after logging out would
		// prove nothing.
		assertTrue(accounts.getOperators().size() > 0);

		choose(R.string.connect_menu_log_out);

		assertTrue(home.isFinishing());
		assertEquals(0, accounts.getOperators().size());
		Activity login = ConnectFixture.host();
		// The terms are marked accepted on the login activity before the skip click.
		new EulaManagerImpl().setProgramTermsAccepted(true, login);
		login.findViewById(R.id.connect_welcome_skip_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Two hops: the login screen starts one activity, which in turn starts Home.
		assertEquals(HomeActivity.class, follow(follow(login)).getClass());
	}

	@Test
	public void logCollectorSendsTheZipOfTheLogs() throws Exception {
		choose(R.string.connect_menu_log_collector);
		Activity collector = follow(home);
		assertEquals(LogCollectionActivity.class, collector.getClass());

		collector.findViewById(R.id.log_tool_send_button).performClick();

		// Send starts a chooser, and the chooser's EXTRA_INTENT holds the ACTION_SEND intent with
		// the zip.
		Intent chooser = shadowOf(collector).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri zip = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The stream uri's path is a host file opened as a zip; try-with-resources closes it.
		try (ZipFile entries = new ZipFile(zip.getPath())) {
			assertNotNull(entries.getEntry("operator.txt"));
			assertNotNull(entries.getEntry("info.txt"));
		}
	}
}
