/*
 * Covers pictures on topics in an editor opened as Home opens it: a gallery picture set as a topic
 * image and saved, camera mode turning photos into new topics, and a photo edited from the preview
 * keeping its file. jpeg writes real 40×30 JPEGs with ImageIO, so the app reads genuine image
 * bytes. shoot plays the camera app by writing where the capture intent points, and finishFrom
 * plays the preview screen; both take the next started intent, deliver a result and idle, so each
 * screen the editor chains to is answered in order. Servers start before and stop after every
 * test.
 */
package com.prilenex.android.mapping.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;

import com.prilenex.android.TestServers;
import com.prilenex.android.camera.CameraActivity;
import com.prilenex.android.camera.CameraPreviewActivity;
import com.prilenex.android.mapping.App;
import com.prilenex.android.mapping.file.MapFactory;
import com.prilenex.android.mapping.models.NodeModel;
import com.prilenex.android.mapping.tray.CameraDevil;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;

import javax.imageio.ImageIO;

import net.evvonor.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static com.prilenex.android.mapping.activities.EditorUi.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Pictures on topics: an image picked from the gallery, and camera mode's photos as new topics. */
@RunWith(RobolectricTestRunner.class)
public class MapImagesTest {

	@Before
	public void startServers() throws Exception {
		TestServers.start();
	}

	@After
	public void stopServers() {
		TestServers.stop();
	}

	/** The device's picture: a real JPEG. */
	private static File jpeg(File file) throws Exception {
		file.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", file);
		return file;
	}

	@Test
	public void topicImageFromAPickedPicture() throws Exception {
		ActivityController<MapActivity> editor = openFromHome();
		MapActivity map = editor.get();
		NodeModel beta = MapScreen.topic("Beta");
		map.selectNode(beta);
		menu(map, 2);
		press(map, R.string.menu_node_image);

		// The gallery hands back its picture as content.
		File jpeg = jpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), "sea.jpg"));
		Uri picture = Uri.parse("content://media/external/images/media/7");
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(picture,
				() -> new ByteArrayInputStream(readAll(jpeg)));
		// The editor starts a chooser; the real pick request sits inside it as EXTRA_INTENT and
		// must ask for images.
		Intent chooser = answer(editor, Activity.RESULT_OK, new Intent().setData(picture));
		Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());
		assertTrue(beta.hasImage());
		assertEquals(picture, beta.getImage().getDataUri());
		// Fails unless the link bar offers a button labelled with the image link text, and taps
		// it.
		linkBar(map, map.getString(R.string.map_hyperlink_image));

		// Leaving the editor saves the map with the picture in it.
		File saved = map.getNodeController().getMapModel().resource.getFile();
		// Pausing the editor starts the save; the test waits until it ends, then reopens the saved
		// file and looks up Beta by its text.
		editor.pause();
		MapScreen.waitFor("map saved", () -> !MapFactory.isSaving(map.getNodeController().getMapModel().resource));
		NodeModel reopened = find(MapFactory.openMap(Uri.fromFile(saved), "application/mmap", "file").getRootNode(), "Beta");
		assertTrue(reopened.hasImage());
	}

	private static byte[] readAll(File file) {
		try {
			return java.nio.file.Files.readAllBytes(file.toPath());
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Depth-first search through subtopics; null when no topic has the text.
	 */
	private static NodeModel find(NodeModel node, String text) {
		if (text.equals(node.getText())) return node;
		for (int i = 0; node.subNodes != null && i < node.subNodes.size(); i++) {
			NodeModel found = find(node.subNodes.get(i), text);
			if (found != null) return found;
		}
		return null;
	}

	@Test
	public void cameraModeTurnsTwoPhotosIntoTopicsWithImages() throws Exception {
		// Declaring a camera feature lets camera mode go on to start the camera screen.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		ActivityController<MapActivity> editor = openFromHome();
		MapActivity map = editor.get();
		NodeModel beta = MapScreen.topic("Beta");
		map.selectNode(beta);
		menu(map, 4);
		press(map, R.string.menu_tools_camera_mode);

		// Peeking leaves the intent in place, so answer can still take it when the camera screen
		// finishes.
		Intent start = shadowOf(map).peekNextStartedActivityForResult().intent;
		assertEquals(CameraActivity.class.getName(), start.getComponent().getClassName());
		CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, start).setup().get();
		// One photo, the preview's camera button for another, a second photo, then done; the
		// camera screen must then be finishing.
		shoot(camera);
		// The preview's camera button takes another photo, its done button ends camera mode.
		finishFrom(camera, R.id.camera_preview_camera_button);
		shoot(camera);
		finishFrom(camera, R.id.camera_preview_done_button);
		assertTrue(camera.isFinishing());

		answer(editor, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
		// Two subtopics titled with camera_photo_title and a 1-based number ("... 1", "... 2"),
		// each with a non-empty image file.
		assertEquals(2, beta.subNodes.size());
		for (int i = 0; i < 2; i++) {
			NodeModel photo = beta.subNodes.get(i);
			assertEquals(map.getString(R.string.camera_photo_title) + " " + (i + 1), photo.getText());
			assertTrue(photo.hasImage());
			assertTrue(new File(photo.getImage().getDataUri().getPath()).length() > 0);
		}
	}

	@Test
	public void aPhotoEditedInPlaceKeepsItsPicture() throws Exception {
		App.prepare(RuntimeEnvironment.getApplication());
		CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, new Intent()).setup().get();
		shoot(camera);
		Intent show = shadowOf(camera).getNextStartedActivityForResult().intent;
		CameraPreviewActivity preview = Robolectric.buildActivity(CameraPreviewActivity.class, show).setup().get();
		// The photo's URI comes from the first result of the callback passed to the preview; its
		// length is taken before the edit so the file can be compared after it.
		Uri photo = ((CameraDevil.GetResultsCallback) show.getSerializableExtra("callback")).getResults().get(0).getData();
		long size = new File(photo.getPath()).length();
		// A photo editor is installed, and it saves the picture where it found it.
		ResolveInfo editorApp = new ResolveInfo();
		editorApp.activityInfo = new ActivityInfo();
		editorApp.activityInfo.packageName = "photo.editor";
		editorApp.activityInfo.name = "photo.editor.Edit";
		// Registering an ACTION_EDIT handler for this URI and type lets the preview's edit button
		// start an editor app; the editor answers with the same URI, and the unchanged length
		// shows the file was left in place.
		shadowOf(preview.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_EDIT).setDataAndType(photo, "image/*"), editorApp);
		preview.findViewById(R.id.camera_preview_edit_photo).performClick();
		Intent edit = shadowOf(preview).getNextStartedActivityForResult().intent;
		shadowOf(preview).receiveResult(edit, Activity.RESULT_OK, new Intent().setData(photo));
		assertEquals(size, new File(photo.getPath()).length());
	}

	/** The camera app writes a JPEG where the capture intent's EXTRA_OUTPUT points and returns RESULT_OK. */
	private static void shoot(CameraActivity camera) throws Exception {
		// Consumes the capture request, writes a JPEG at the path its EXTRA_OUTPUT names and
		// answers RESULT_OK with no data, since the photo is found at that path.
		Intent capture = shadowOf(camera).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		jpeg(new File(output.getPath()));
		shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null);
		idle();
	}

	/** Shows the preview the camera screen started, taps one of its buttons and hands its result back. */
	private static void finishFrom(CameraActivity camera, int button) {
		// Consumes the preview request, so a following shoot or finishFrom deals with the next
		// screen; the preview's result code and intent go back to the camera screen unchanged.
		Intent show = shadowOf(camera).getNextStartedActivityForResult().intent;
		CameraPreviewActivity preview = Robolectric.buildActivity(CameraPreviewActivity.class, show).setup().get();
		preview.findViewById(button).performClick();
		assertTrue(preview.isFinishing());
		shadowOf(camera).receiveResult(show, shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
		idle();
	}
}
