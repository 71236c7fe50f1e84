package com.prilenex.android.mapping.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prilenex.android.manager.persistence.ExternalStorageImpl;
import com.prilenex.android.manager.ui.impl.InstallationManagerImpl;
import com.prilenex.android.manager.uri.Meta;
import com.prilenex.android.manager.uri.UriAccountManager;
import com.prilenex.android.mapping.views.menu.MenuFrame;

import java.io.File;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import roboguice.RoboGuice;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** A user's hands in the editor beyond MapScreen: a map opened from Home's local files, the link bar. */
final class EditorUi {

	private EditorUi() {}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The local-files account Home adds on its first start. */
	static String localAuthority() {
		UriAccountManager accounts = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(UriAccountManager.class);
		new InstallationManagerImpl().enableLocalFiles(accounts, RuntimeEnvironment.getApplication());
		return accounts.getOperators().get(0).getScheme();
	}

	/** MapScreen's map (Root, Alpha, Alpha one, Beta) saved in the local maps folder and opened as Home launches it. */
	static ActivityController<MapActivity> openFromHome() throws Exception {
		String authority = localAuthority();
		File folder = new File(new ExternalStorageImpl(RuntimeEnvironment.getApplication()).getPath().getPath());
		folder.mkdirs();
		File file = MapScreen.writeMap(new File(folder, "plan.mmap"), "application/mmap");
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
	static Intent answer(ActivityController<MapActivity> editor, int resultCode, Intent data) {
		Intent started = shadowOf(editor.get()).getNextStartedActivityForResult().intent;
		editor.pause().stop();
		shadowOf(editor.get()).receiveResult(started, resultCode, data);
		editor.restart().resume();
		idle();
		return started;
	}

	/** Shows the menu at a core position, as MapScreen.menu, with the gallery handing its item view on as a device does. */
	static void menu(MapActivity map, int core) {
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		MapScreen.menu(map, core);
	}

	static MenuFrame frame(MapActivity map) {
		ViewGroup root = map.getRootLayout();
		for (int i = 0; i < root.getChildCount(); i++) {
			if (root.getChildAt(i) instanceof MenuFrame) return (MenuFrame) root.getChildAt(i);
		}
		throw new AssertionError("no menu frame");
	}

	/** Taps the menu's button labelled label (its label may be hidden, as the showMenuLabels setting does by default). */
	static void press(MapActivity map, int label) {
		click(frame(map).getVerticalLayout(), map.getString(label));
	}

	/** Taps the button of the link bar (above the map) whose text starts with text. */
	static void linkBar(MapActivity map, String text) {
		click(frame(map).getTopLayout(), text);
	}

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
