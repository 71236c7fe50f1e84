/*
 * Runs MapActivity under Robolectric against real map files in a temporary folder, with the test
 * servers running during each test. Maps are written and read back through MapFactory and opened
 * through the MapScreen helpers, and the tests wait on the main looper because loading and saving
 * finish asynchronously. Saves are judged from the files on disk: SchemaManager gives the backup
 * and working names, and a save counts as done once the backup exists, the map is non-empty and
 * the working file is gone. The last test runs the whole round trip from Home's list to the editor
 * and back.
 */
package com.prilenex.android.mapping.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;

import com.prilenex.android.HomeActivity;
import com.prilenex.android.TestServers;
import com.prilenex.android.manager.persistence.ExternalStorageImpl;
import com.prilenex.android.mapping.App;
import com.prilenex.android.mapping.command.RenameCommand;
import com.prilenex.android.mapping.controllers.SchemaManager;
import com.prilenex.android.mapping.file.MapFactory;
import com.prilenex.android.mapping.models.MapModel;
import com.prilenex.android.mapping.models.NodeModel;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import net.evvonor.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** MapActivity opens maps from its intent (file or content, each format), makes new maps, saves on pause and on leaving, and returns its result to Home. */
@RunWith(RobolectricTestRunner.class)
public class MapOpenSaveTest {

	/**
	 * JUnit deletes this folder after each test, so every test starts with fresh files.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void startServers() throws Exception {
		TestServers.start();
	}

	@After
	public void stopServers() {
		TestServers.stop();
	}

	@Test
	public void opensEachFormatFromItsFile() throws Exception {
		// The extension is passed as the assertion message, so a failure names the format that
		// broke.
		for (String ext : new String[] { "mmap", "xmmap", "mm", "xmind" }) {
			File file = MapScreen.writeMap(new File(tmp.getRoot(), "plan." + ext), "application/" + ext);

			MapActivity activity = MapScreen.open(MapScreen.intent(file, "application/" + ext)).get();

			NodeModel root = App.getCurrentMap().getRootNode();
			assertEquals(ext, "Root", root.getText());
			// Two subtopics, Alpha and Beta, come from writeMap; Alpha one is a grandchild and is
			// not counted.
			assertEquals(ext, 2, root.subNodes.size());
			// A non-null parent shows the map view has been attached to the layout.
			assertNotNull(ext, activity.getMapView().getParent());
			assertEquals(ext, root, activity.getSelectedNode());
		}
	}

	@Test
	public void opensEachFormatFromAContentUriThroughACopy() throws Exception {
		for (String ext : new String[] { "mmap", "xmmap", "mm", "xmind" }) {
			byte[] bytes = Files.readAllBytes(MapScreen.writeMap(tmp.newFile("mail." + ext), "application/" + ext).toPath());
			Uri content = Uri.parse("content://mail.attachments/" + ext);
			shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(content, new ByteArrayInputStream(bytes));

			MapScreen.open(new Intent(Intent.ACTION_VIEW).setDataAndType(content, "application/" + ext));

			MapModel map = App.getCurrentMap();
			assertEquals(ext, "Root", map.getRootNode().getText());
			// The map's file location has the file scheme, so the content was copied to a local
			// file before it was opened.
			assertEquals(ext, "file", map.resource.getFileMeta().getLocation().getScheme());
		}
	}

	@Test
	public void emptyFileBecomesNewMapWithItsCentralTopic() throws Exception {
		// newFile creates an empty file, and the editor turns it into a new map named by the name
		// extra.
		File file = tmp.newFile("new.xmind");

		MapScreen.open(MapScreen.intent(file, "application/xmind").putExtra("name", "Holiday"));

		NodeModel root = App.getCurrentMap().getRootNode();
		assertEquals("Holiday", root.getText());
		// The new map is written in the background; reading it back shows it was saved as xmind
		// and not just shown.
		MapScreen.waitFor("new map written", () -> file.length() > 0);
		assertEquals("Holiday", MapFactory.openMap(Uri.fromFile(file), "application/xmind", "file").getRootNode().getText());
	}

	@Test
	public void unreadableFileShowsTheFailureAndOkLeaves() throws Exception {
		File file = tmp.newFile("broken.mmap");
		Files.write(file.toPath(), "not a map".getBytes("UTF-8"));
		// The current map is cleared as open does, but the activity is built directly because open
		// would wait for a map that a failed load never sets.
		App.setCurrentMap(null);
		MapActivity activity = Robolectric.buildActivity(MapActivity.class, MapScreen.intent(file, "application/mmap")).setup().get();

		// The wait ends only once the latest dialog shows the load-failure message, since the
		// failure is reported after the background read.
		MapScreen.waitFor("failure shown", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& activity.getString(R.string.title_dialog_fail_message).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		MapScreen.confirm();

		assertTrue(activity.isFinishing());
		// The unreadable file keeps its bytes and is not replaced by an empty or new map.
		assertEquals("not a map", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
	}

	/** Waits until the editor's save has put the old file aside as its backup and the new one in its place; gives the backup. */
	private static File waitForSave(File file) {
		SchemaManager names = new SchemaManager();
		File bak = new File(file.getParentFile(), names.getBackupName(file.getName()));
		File working = new File(file.getParentFile(), names.getTempName(file.getName()));
		// The working file must also be gone, so the check cannot pass while the save still has
		// its working file present.
		MapScreen.waitFor("saved with a backup", () -> bak.exists() && file.length() > 0 && !working.exists());
		return bak;
	}

	@Test
	public void pauseSavesInTheSameFormatKeepingBak() throws Exception {
		File file = MapScreen.writeMap(new File(tmp.getRoot(), "plan.mm"), "application/mm");
		byte[] before = Files.readAllBytes(file.toPath());
		ActivityController<MapActivity> screen = MapScreen.open(MapScreen.intent(file, "application/mm"));
		MapActivity activity = screen.get();
		NodeModel root = App.getCurrentMap().getRootNode();
		// The edit goes through the command controller, as an edit made in the editor would.
		activity.getNodeController().getCommandController().execute(new RenameCommand(root, "Renamed"));

		screen.pause();

		File bak = waitForSave(file);
		// The backup holds exactly the bytes from before the edit, and the map itself now reads
		// back as Renamed in the same mm format.
		assertArrayEquals(before, Files.readAllBytes(bak.toPath()));
		assertEquals("Renamed", MapFactory.openMap(Uri.fromFile(file), "application/mm", "file").getRootNode().getText());
	}

	@Test
	public void leavingSavesTheMapAndReturnsItToHome() throws Exception {
		// Before Home is built, the data directory is given 1<<20 (1,048,576) total, free and
		// available blocks, and external storage is reported as mounted.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 20, 1 << 20);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// plan.mmap is put in the folder ExternalStorageImpl reports, and Home's list is then
		// expected to show it.
		File maps = new File(new ExternalStorageImpl(RuntimeEnvironment.getApplication()).getPath().getPath());
		maps.mkdirs();
		File file = MapScreen.writeMap(new File(maps, "plan.mmap"), "application/mmap");
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ListView list = (ListView) home.findViewById(android.R.id.list);
		MapScreen.waitFor("plan listed", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		// Clicking the first list item makes Home start the editor for a result, and that intent
		// is then passed to MapScreen.open.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		MapScreen.waitFor("editor started", () -> shadowOf(home).peekNextStartedActivityForResult() != null);
		Intent launch = shadowOf(home).getNextStartedActivityForResult().intent;
		ActivityController<MapActivity> screen = MapScreen.open(launch);
		MapActivity activity = screen.get();
		activity.getNodeController().getCommandController().execute(new RenameCommand(App.getCurrentMap().getRootNode(), "Left"));
		File workingDir = new File(App.getCurrentMap().resource.getWorkingDir());
		assertTrue(workingDir.exists());

		// Back and then the rest of the lifecycle through destroy form the leaving path whose save
		// is awaited below.
		activity.onBackPressed();
		screen.pause().stop().destroy();
		waitForSave(file);
		assertEquals("Left", MapFactory.openMap(Uri.fromFile(file), "application/mmap", "file").getRootNode().getText());
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// The working folder outlives the editor and is removed only after Home receives the
		// editor's result.
		assertTrue(workingDir.exists());
		shadowOf(home).receiveResult(launch, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());

		MapScreen.waitFor("Home clears the editor's working folder", () -> !workingDir.exists());
	}
}
