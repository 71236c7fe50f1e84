/*
 * Drives the Box OneCloud flow end to end under Robolectric. A broadcast carrying OneCloudData
 * reaches the app's receiver, which starts LauncherActivity, and the launcher in turn starts
 * MapActivity with the OneCloud data attached. request performs and checks that chain, then hands
 * the editor intent to MapScreen.open. The edit test changes the current map and leaves the
 * editor, then polls the zipped file on disk until the new text appears. The view test opens two
 * files one after the other in the same editor; the boxFolder rule gives each test a fresh
 * directory that the OneCloud data points at.
 */
package com.prilenex.android.service.box;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.box.onecloud.android.BoxOneCloudReceiver;
import com.box.onecloud.android.OneCloudData;
import com.prilenex.android.Host;
import com.prilenex.android.manager.ui.impl.InstallationManagerImpl;
import com.prilenex.android.manager.uri.UriAccountManager;
import com.prilenex.android.mapping.App;
import com.prilenex.android.mapping.activities.MapActivity;
import com.prilenex.android.mapping.activities.MapScreen;
import com.prilenex.android.mapping.models.MapModel;
import com.prilenex.android.ui.LauncherActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import roboguice.RoboGuice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** A request from the Box app (OneCloud) opens the map in the editor, and leaving it writes the map back. */
@RunWith(RobolectricTestRunner.class)
public class BoxReceiverTest {

	@Rule
	public TemporaryFolder boxFolder = new TemporaryFolder();

	/** The Box app's request for a file of boxFolder, sent to the receiver the manifest registers; gives the editor's intent that the launcher makes of it. */
	private Intent request(String action, String name) {
		Application app = RuntimeEnvironment.getApplication();
		// Local-file support is enabled on the injected UriAccountManager before the broadcast is
		// sent, so it is already on when the launcher below is built.
		new InstallationManagerImpl().enableLocalFiles(RoboGuice.getInjector(app).getInstance(UriAccountManager.class), app);
		app.sendBroadcast(new Intent(action)
				.putExtra(BoxOneCloudReceiver.EXTRA_ONE_CLOUD_DATA, new OneCloudData(boxFolder.getRoot(), name)));
		// sendBroadcast only queues delivery. Idling the main looper runs the receiver, so its
		// started activity is recorded before it is read.
		shadowOf(Looper.getMainLooper()).idle();

		// getNextStartedActivity consumes the recorded intent. If nothing was started it returns
		// null, and the next line throws a NullPointerException rather than failing the assertion.
		Intent launch = shadowOf(app).getNextStartedActivity();
		assertEquals(LauncherActivity.class.getName(), launch.getComponent().getClassName());
		// setup runs create, start and resume, so the launcher acts on the forwarded intent and
		// starts the editor before its next started activity is read.
		Activity launcher = Robolectric.buildActivity(LauncherActivity.class, launch).setup().get();
		Intent editor = shadowOf(launcher).getNextStartedActivity();
		assertEquals(MapActivity.class.getName(), editor.getComponent().getClassName());
		assertNotNull(editor.getParcelableExtra(MapActivity.EXTRA_ONE_CLOUD_DATA));
		return editor;
	}

	@Test
	public void editRequestOpensTheMapAndWritesItBack() throws Exception {
		// sample writes a sample map to plan.mmap in boxFolder and returns that file. The request
		// names the same file, so the editor works on it and the check below reads it.
		File plan = MapScreen.sample(new File(boxFolder.getRoot(), "plan.mmap"));
		MapActivity map = MapScreen.open(request(BoxOneCloudReceiver.ACTION_EDIT, "plan.mmap")).get();

		MapModel model = App.getCurrentMap();
		model.getRootNode().renameNode("Edited in Box");
		model.touch();
		map.onBackPressed();

		// The write-back is not checked right after onBackPressed; the zipped file is polled until
		// one of its entries holds the new name.
		await(() -> contains(plan, "Edited in Box"));
	}

	@Test
	public void viewRequestsOpenEachMapInTheEditor() throws Exception {
		// plan.mmap is written by writeMap and guide.mmap is a sample, so the two files differ and
		// the topic checks tell which one the editor shows.
		MapScreen.writeMap(new File(boxFolder.getRoot(), "plan.mmap"), "application/mmap");
		MapScreen.sample(new File(boxFolder.getRoot(), "guide.mmap"));

		MapScreen.open(request(BoxOneCloudReceiver.ACTION_VIEW, "plan.mmap"));
		MapScreen.topic("Alpha one");
		// The second request goes to the same editor; finding guide's topic afterwards shows the
		// request replaced the map that was open.
		MapScreen.open(request(BoxOneCloudReceiver.ACTION_VIEW, "guide.mmap"));
		MapScreen.topic("Markers and notes");
	}

	/** Runs the main looper until done holds, for at most 30 s. */
	private static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
		Host.await("condition", done);
	}

	/** Whether any entry of the zipped map holds text. */
	private static boolean contains(File map, String text) {
		try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(map.toPath()))) {
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
				// IOUtils.toString reads the zip stream only to the end of the current entry, so
				// each pass checks one entry. For example, with two entries where only the second
				// holds the text, the method returns true on the second pass.
				if (IOUtils.toString(zip, StandardCharsets.UTF_8).contains(text)) {
					return true;
				}
			}
		} catch (Exception e) {
			// Any read error, such as a file that is not yet a complete zip, counts as not found,
			// so await keeps polling instead of failing.
			return false;
		}
		return false;
	}
}
