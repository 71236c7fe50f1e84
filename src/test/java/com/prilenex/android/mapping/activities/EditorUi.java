/*
 * Static helpers that use MapActivity as a user would under Robolectric: open a map through the
 * local-files account as Home does, answer a screen the editor started, show a core menu, lay the
 * map out and find a topic on screen, and tap buttons in the menu frame. Every step that changes
 * the UI ends with idle(), so work posted to the main looper runs before the next assertion.
 * openFromHome relies on localAuthority enabling the account first, and press and linkBar rely on
 * menu having put a MenuFrame into the root layout.
 */
package com.prilenex.android.mapping.activities;

import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prilenex.android.manager.persistence.ExternalStorageImpl;
import com.prilenex.android.manager.ui.impl.InstallationManagerImpl;
import com.prilenex.android.manager.uri.Meta;
import com.prilenex.android.manager.uri.UriAccountManager;
import com.prilenex.android.mapping.models.MapModel;
import com.prilenex.android.mapping.models.NodeModel;
import com.prilenex.android.mapping.views.menu.MenuFrame;

import java.io.File;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import roboguice.RoboGuice;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** A user's hands in the editor beyond MapScreen: a map opened from Home's local files, results of other screens, the menus, where topics show, the link bar. */
public final class EditorUi {

	private EditorUi() {}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The local-files account Home adds on its first start. */
	public static String localAuthority() {
		// Uses the application's injector, enables local files as Home's first start does, and
		// returns the scheme of the first operator; no other account may come before it in that
		// list.
		UriAccountManager accounts = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(UriAccountManager.class);
		new InstallationManagerImpl().enableLocalFiles(accounts, RuntimeEnvironment.getApplication());
		return accounts.getOperators().get(0).getScheme();
	}

	/** MapScreen's map (Root, Alpha, Alpha one, Beta) saved in the local maps folder and opened as Home launches it. */
	public static ActivityController<MapActivity> openFromHome() throws Exception {
		String authority = localAuthority();
		// The maps folder is the external storage path; mkdirs is needed because a fresh test
		// environment may not have it yet.
		File folder = new File(new ExternalStorageImpl(RuntimeEnvironment.getApplication()).getPath().getPath());
		folder.mkdirs();
		File file = MapScreen.writeMap(new File(folder, "plan.mmap"), "application/mmap");
		// Built as Home builds it: file URI, authority, name, type FILE and parent folder; the
		// intent carries it as uri, authority, the name "plan" without extension, and JSON.
		Meta item = new Meta(Uri.fromFile(file), authority);
		item.setName(file.getName());
		item.setType("FILE");
		item.setParent(Uri.fromFile(folder));
		Intent intent = MapScreen.intent(file, "application/mmap").putExtra("uri", item.getUri())
				.putExtra("authority", authority).putExtra("name", "plan").putExtra("itemJson", item.toJsonObject().toString());
		return MapScreen.open(intent);
	}

	/**
	 * The editor's next started activity for a result answers as the host returns to the editor:
	 * the editor was paused and stopped while the other screen showed, gets the result, and resumes.
	 */
	public static Intent answer(ActivityController<MapActivity> editor, int resultCode, Intent data) {
		// Taking the next started intent consumes it, so a later answer deals with the screen
		// started after this one; it is returned so callers can inspect what was asked for.
		Intent started = shadowOf(editor.get()).getNextStartedActivityForResult().intent;
		// Pause and stop come before the result, and restart and resume after it, so the editor
		// sees the same lifecycle order as on a device.
		editor.pause().stop();
		shadowOf(editor.get()).receiveResult(started, resultCode, data);
		editor.restart().resume();
		idle();
		return started;
	}

	/**
	 * Shows the menu at a core position (0 edit, 1 text, 2 topic, 3 relations, 4 tools, 5 arrange, 6 zoom) as a tap on
	 * the core bar does, the gallery handing its item view on and keeping the position as on a device.
	 */
	public static void menu(MapActivity map, int core) {
		// The property makes Robolectric's spinners fire real selection, so setCoreSelection
		// reaches the selection listener as a tap would; it stays set for the rest of the run.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		map.getMenuManager().showMenu();
		idle();
		map.getMenuManager().setCoreSelection(core);
		idle();
	}

	/** Lays the map out, centres it on the topic asked for and places the visible topics, as the map view's drawing does. */
	public static void layout(MapActivity map) {
		MapModel model = map.getNodeController().getMapModel();
		// Layout is validated, then dirty is cleared so the view does not lay out again; focusNode
		// is consumed once the map is centred on it, and getVisible places the topics inside the
		// viewport.
		map.getNodeController().getMapLayout().validate(model);
		model.dirty = false;
		if (model.focusNode != null) {
			map.getMapView().centreOverNode(model.focusNode);
			model.focusNode = null;
		}
		map.getNodeController().display.getVisible(map.getMapView().getViewport(), model.linkStorage);
	}

	/** Where the topic shows on the screen. */
	public static float[] onScreen(MapActivity map, NodeModel node) {
		int[] view = new int[2];
		map.getMapView().getLocationOnScreen(view);
		Rect viewport = map.getMapView().getViewport();
		float scale = map.getMapView().getScale();
		// View origin plus the topic centre's offset from the viewport corner, times scale: view
		// (0,100), centre (250,80), viewport corner (200,50), scale 2 gives (100,160).
		return new float[] { view[0] + (node.absBounds.centerX() - viewport.left) * scale, view[1] + (node.absBounds.centerY() - viewport.top) * scale };
	}

	/**
	 * The first MenuFrame among the root layout's children; if menu was never shown there is none
	 * and the test fails.
	 */
	public static MenuFrame frame(MapActivity map) {
		ViewGroup root = map.getRootLayout();
		for (int i = 0; i < root.getChildCount(); i++) {
			if (root.getChildAt(i) instanceof MenuFrame) return (MenuFrame) root.getChildAt(i);
		}
		throw new AssertionError("no menu frame");
	}

	/** Taps the menu's button labelled label (its label may be hidden, as the showMenuLabels setting does by default). */
	public static void press(MapActivity map, int label) {
		// The button is found by its resource text with a prefix match, so it works even when
		// labels are not shown.
		click(frame(map).getVerticalLayout(), map.getString(label));
	}

	/** Taps the button of the link bar (above the map) whose text starts with text. */
	public static void linkBar(MapActivity map, String text) {
		click(frame(map).getTopLayout(), text);
	}

	/**
	 * A child group takes its label from its second child, any other child is its own label, and a
	 * non-text label counts as empty; the first prefix match is clicked, and all labels seen go
	 * into the failure message.
	 */
	private static void click(ViewGroup bar, String text) {
		StringBuilder seen = new StringBuilder();
		for (int i = 0; i < bar.getChildCount(); i++) {
			View child = bar.getChildAt(i);
			View label = child instanceof ViewGroup ? ((ViewGroup) child).getChildAt(1) : child;
			CharSequence shown = label instanceof TextView ? ((TextView) label).getText() : "";
			seen.append(shown).append("; ");
			if (shown.toString().startsWith(text)) {
				child.performClick();
				idle();
				return;
			}
		}
		fail("no button " + text + " in " + seen);
	}
}
