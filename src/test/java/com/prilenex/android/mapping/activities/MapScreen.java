/*
 * Static helpers shared by the editor tests: they build map files, start MapActivity, wait on the
 * main looper, and reach into the editor's view tree to press its menu bar, buttons and dialogs.
 * Each helper that changes the UI idles the main looper afterwards, so the next call sees the
 * effect of the previous one. open and topic both work on App's current map, which open clears
 * first, so topic is meaningful only after a map has been opened.
 */
package com.prilenex.android.mapping.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.TextView;
import com.prilenex.android.Host;

import com.prilenex.android.mapping.App;
import com.prilenex.android.mapping.file.MapFactory;
import com.prilenex.android.mapping.models.MapModel;
import com.prilenex.android.mapping.models.NodeModel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Opens a map in MapActivity from its intent, as the host does, and waits until the map is shown. */
public final class MapScreen {

	private MapScreen() {
	}

	/** A VIEW intent for a file map of the given mime ("application/mmap", ...). */
	public static Intent intent(File file, String mime) {
		return new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), mime);
	}

	/** Starts MapActivity with the intent (create, start, resume) and waits for its map. */
	public static ActivityController<MapActivity> open(Intent intent) {
		// The current map is cleared so the wait below sees the map this intent loads, not one
		// left over from an earlier open.
		App.setCurrentMap(null);
		ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class, intent).setup();
		waitFor("map shown", () -> App.getCurrentMap() != null);
		return controller;
	}

	/** Idles the main looper until the condition holds; fails after about five seconds. */
	public static void waitFor(String what, BooleanSupplier done) {
		Host.await(what, done);
	}

	/** Copies the sample map the app ships (getting_started.mmap) to the file. */
	public static File sample(File file) throws IOException {
		// The copy replaces an existing file, so the same target can be reused.
		try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("mj4a/ENU/getting_started.mmap")) {
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return file;
	}

	/** Writes a map "Root" with topics "Alpha" (with "Alpha one") and "Beta" through MapFactory, in the mime's format. */
	public static File writeMap(File file, String mime) throws InterruptedException {
		App.prepare(RuntimeEnvironment.getApplication());
		MapModel map = new MapModel();
		NodeModel root = new NodeModel("Root", map.style, map);
		// The root is both marked master and added to the map's floating nodes before the map is
		// saved.
		root.setMaster(true);
		map.floatingNodes.add(root);
		NodeModel alpha = new NodeModel("Alpha", map.style, map);
		root.addSub(alpha);
		root.addSub(new NodeModel("Beta", map.style, map));
		alpha.addSub(new NodeModel("Alpha one", map.style, map));
		map.dirtyAllNodes();
		CountDownLatch done = new CountDownLatch(1);
		// The latch is released either by the runnable passed to saveMap or by onSaveFailed;
		// onSaveComplete leaves it alone.
		MapFactory.saveMap(map, file, mime, RuntimeEnvironment.getApplication(), done::countDown, new MapFactory.OnSaveCallback() {
			@Override
			public void onSaveFailed() {
				done.countDown();
			}

			@Override
			public void onSaveComplete() {
			}
		});
		// A failed save also releases the latch, so the file length is what tells success from
		// failure; the wait is bounded at thirty seconds.
		assertTrue("map not written", done.await(30, TimeUnit.SECONDS) && file.length() > 0);
		return file;
	}

	/** Shows the editor's menu and picks a core item (0 edit, 1 text, 2 topic, 3 relations, 4 tools, 5 arrange, 6 zoom), as a tap on the core bar does. */
	public static void menu(MapActivity activity, int core) {
		activity.getMenuManager().showMenu();
		// Idles 100 ms of main-looper time so the menu can show and lay out its bar before the bar
		// is searched.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Gallery bar = gallery(activity.getWindow().getDecorView());
		// A visible item is taken from the Gallery's children at its offset from the first visible
		// position (core 4 with first visible 2 gives child 2); otherwise the adapter builds the
		// view.
		View item = core >= bar.getFirstVisiblePosition() && core <= bar.getLastVisiblePosition()
				? bar.getChildAt(core - bar.getFirstVisiblePosition()) : bar.getAdapter().getView(core, null, bar);
		// Robolectric's setSelection reports no view, so the selection is reported as the Gallery's layout does.
		bar.getOnItemSelectedListener().onItemSelected(bar, item, core, core);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Depth-first search for the first Gallery in the tree; returns null if there is none.
	 */
	private static Gallery gallery(View view) {
		if (view instanceof Gallery) {
			return (Gallery) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			Gallery found = gallery(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Clicks the shown button labelled with the string; fails if there is none. */
	public static void press(Activity activity, int label) {
		View view = find(activity.getWindow().getDecorView(), activity.getString(label));
		// The matched label may sit inside its clickable button, so parents are climbed until one
		// has a click listener; reaching the root without one leaves null.
		while (view != null && !view.hasOnClickListeners()) {
			view = view.getParent() instanceof View ? (View) view.getParent() : null;
		}
		// performClick returns true only when a listener ran, so the assertion also fails when
		// nothing handled the click.
		assertTrue("no button " + activity.getString(label), view != null && view.performClick());
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static View find(View view, String text) {
		// A hidden label still names its button (labels show only when the setting asks).
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return view;
		}
		// Any other view that is not VISIBLE ends the search down its branch, so buttons in hidden
		// parts of the layout are never pressed.
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Presses OK (the positive button) of the dialog shown last. */
	public static void confirm() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue("no dialog shown", dialog != null && dialog.isShowing());
		// The idle after the click lets the dialog's handler run before the helper returns.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The topic of the current map with this text (depth first); fails if there is none. */
	public static NodeModel topic(String text) {
		NodeModel node = topic(App.getCurrentMap().getRootNode(), text);
		assertTrue("no topic " + text, node != null);
		return node;
	}

	/**
	 * Preorder search: a node matches before its children, and earlier subtopics before later
	 * ones; null subNodes count as no children.
	 */
	private static NodeModel topic(NodeModel node, String text) {
		if (text.equals(node.getText())) {
			return node;
		}
		for (int i = 0; node.subNodes != null && i < node.subNodes.size(); i++) {
			NodeModel found = topic(node.subNodes.get(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
