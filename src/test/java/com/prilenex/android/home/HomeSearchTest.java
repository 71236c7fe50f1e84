/*
 * Checks Home's search by name end to end. The suggestion provider is queried as the search dialog
 * would, and the first suggestion's intent data is fed back to Home in an ACTION_SEARCH intent. A
 * picked file must open in the editor, and a picked folder must be listed. Setup reuses
 * HomeFilesTest's device and servers and clears the current map, so no editor state carries over.
 */
package com.prilenex.android.home;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.prilenex.android.HomeActivity;
import com.prilenex.android.TestServers;
import com.prilenex.android.mapping.App;
import com.prilenex.android.mapping.activities.MapActivity;

import net.evvonor.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static com.prilenex.android.home.HomeFilesTest.maps;
import static com.prilenex.android.home.HomeFilesTest.menu;
import static com.prilenex.android.home.HomeFilesTest.names;
import static com.prilenex.android.home.HomeFilesTest.started;
import static com.prilenex.android.home.HomeFilesTest.tap;
import static com.prilenex.android.home.HomeFilesTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Search by name from Home: the search dialog's suggestions come from MapDataProviderImpl. */
@RunWith(RobolectricTestRunner.class)
public class HomeSearchTest {

	@Before
	public void startServers() throws Exception {
		HomeFilesTest.host();
		App.setCurrentMap(null); // no map open in the editor
	}

	@After
	public void stopServers() {
		TestServers.stop();
	}

	/** Asks the suggestion provider as the search dialog does and returns the first pick's intent data. */
	private static String suggestion(String typed) {
		Uri query = Uri.parse("content://com.prilenex.android.mapping.provider.MapDataProvider/"
				+ SearchManager.SUGGEST_URI_PATH_QUERY + "/" + typed);
		// The try block closes the cursor once the first row's data is read.
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(query, null, null, null, null)) {
			assertTrue("no suggestion for " + typed, c.moveToFirst());
			return c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA));
		}
	}

	@Test
	public void opensAFileOrAFolderPickedFromTheSuggestions() throws Exception {
		maps("plan.mmap", "trips/rome.xmind");
		ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
		HomeActivity home = controller.get();
		waitFor(() -> names(home).contains("trips"));
		tap(home, "trips");
		waitFor(() -> names(home).contains("rome"));
		// The first row inside a folder leads back up, so this returns to the root before
		// searching.
		tap(home, names(home).get(0));
		waitFor(() -> names(home).contains("plan"));

		menu(home, R.string.connect_menu_search);
		// newIntent delivers the search to the running Home, as the system does when a suggestion
		// is picked. "rom" must find rome.xmind inside trips, so the search is not limited to the
		// shown folder.
		controller.newIntent(new Intent(Intent.ACTION_SEARCH).setData(Uri.parse(suggestion("rom"))));
		Intent editor = started(home);
		assertEquals(MapActivity.class.getName(), editor.getComponent().getClassName());
		assertTrue(editor.getData().getPath().endsWith("trips/rome.xmind"));

		controller.newIntent(new Intent(Intent.ACTION_SEARCH).setData(Uri.parse(suggestion("trip"))));
		// Picking the folder suggestion must list the folder's contents rather than start an
		// activity.
		waitFor(() -> names(home).contains("rome"));
	}
}
