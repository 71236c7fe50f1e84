package com.prilenex.android.mapping.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.prilenex.android.TestServers;
import com.prilenex.android.mapping.App;
import com.prilenex.android.mapping.command.RenameCommand;
import com.prilenex.android.mapping.file.MapFactory;
import com.prilenex.android.mapping.models.MapModel;
import com.prilenex.android.mapping.models.NodeModel;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;


import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** MapActivity opens maps from its intent, makes new maps, saves on pause and returns its result on Back. */
@RunWith(RobolectricTestRunner.class)
public class MapOpenSaveTest {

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
		for (String ext : new String[] { "mmap", "xmmap", "mm", "xmind" }) {
			File file = MapScreen.writeMap(new File(tmp.getRoot(), "plan." + ext), "application/" + ext);

			MapActivity activity = MapScreen.open(MapScreen.intent(file, "application/" + ext)).get();

			NodeModel root = App.getCurrentMap().getRootNode();
			assertEquals(ext, "Root", root.getText());
			assertEquals(ext, 2, root.subNodes.size());
			assertNotNull(ext, activity.getMapView().getParent());
			assertEquals(ext, root, activity.getSelectedNode());
		}
	}

	@Test
	public void opensContentUriFromACopy() throws Exception {
		byte[] bytes = Files.readAllBytes(MapScreen.writeMap(tmp.newFile("mail.mmap"), "application/mmap").toPath());
		Uri content = Uri.parse("content://mail.attachments/7");
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(content, new ByteArrayInputStream(bytes));

		MapScreen.open(new Intent(Intent.ACTION_VIEW).setDataAndType(content, "application/mmap"));

		MapModel map = App.getCurrentMap();
		assertEquals("Root", map.getRootNode().getText());
		assertEquals("file", map.resource.getFileMeta().getLocation().getScheme());
	}

	@Test
	public void emptyFileBecomesNewMapWithItsCentralTopic() throws Exception {
		File file = tmp.newFile("new.xmind");

		MapScreen.open(MapScreen.intent(file, "application/xmind").putExtra("name", "Holiday"));

		NodeModel root = App.getCurrentMap().getRootNode();
		assertEquals("Holiday", root.getText());
		MapScreen.waitFor("new map written", () -> file.length() > 0);
		assertEquals("Holiday", MapFactory.openMap(Uri.fromFile(file), "application/xmind", "file").getRootNode().getText());
	}

	@Test
	public void pauseSavesInTheSameFormatKeepingBak() throws Exception {
		File file = MapScreen.writeMap(new File(tmp.getRoot(), "plan.mm"), "application/mm");
		byte[] before = Files.readAllBytes(file.toPath());
		ActivityController<MapActivity> screen = MapScreen.open(MapScreen.intent(file, "application/mm"));
		MapActivity activity = screen.get();
		NodeModel root = App.getCurrentMap().getRootNode();
		activity.getNodeController().getCommandController().execute(new RenameCommand(root, "Renamed"));

		screen.pause();

		File bak = new File(tmp.getRoot(), new com.prilenex.android.mapping.controllers.SchemaManager().getBackupName("plan.mm"));
		MapScreen.waitFor("backup kept", bak::exists);
		MapScreen.waitFor("map rewritten", () -> file.length() > 0 && !new File(tmp.getRoot(), "plan.tmp").exists());
		assertTrue(java.util.Arrays.equals(before, Files.readAllBytes(bak.toPath())));
		assertEquals("Renamed", MapFactory.openMap(Uri.fromFile(file), "application/mm", "file").getRootNode().getText());
	}

	@Test
	public void backReturnsTheMapToHome() throws Exception {
		File file = MapScreen.writeMap(new File(tmp.getRoot(), "plan.mmap"), "application/mmap");
		MapActivity activity = MapScreen.open(MapScreen.intent(file, "application/mmap")).get();

		activity.onBackPressed();

		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(file.getPath(), shadowOf(activity).getResultIntent().getStringExtra("path"));
	}
}
