/*
 * main runs the nested Host test class through JUnit, so the Robolectric runner supplies the
 * Android runtime; it prints each failure's stack trace and exits with 0 or 1. The test starts the
 * stub servers and builds LauncherActivity from a launcher intent. When the map property names a
 * file, it uses a view intent for that file instead. It then builds each activity that the
 * previous one starts, until one starts nothing, and prints the visible view tree of that last
 * one. The servers stop even if a step throws.
 */
package com.prilenex.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prilenex.android.ui.LauncherActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: launches the app the way Android does, under Robolectric as the host, with the
 * replacement servers of stubs/ running, follows the activities it starts to the one that stays
 * and prints that screen. A launcher, not a test: it asserts nothing.
 * Run: mvn -q test-compile exec:exec [-Dmap=/path/to/file.mmap]
 */
public class Start {

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Host.class);
		for (Failure failure : result.getFailures()) {
			failure.getException().printStackTrace();
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Host {
		@Test
		public void start() throws Exception {
			TestServers.start();
			try {
				// An empty map property selects the launcher intent. Any other value is a file
				// path, made absolute so the uri is a full file uri.
				String map = System.getProperty("map", "");
				Intent intent = map.isEmpty()
						? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
						: new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(map).getAbsoluteFile()));
				// The component is set explicitly in the app's package, so the intent names
				// LauncherActivity as a system launch does.
				intent.setClassName("net.evvonor", LauncherActivity.class.getName());
				Activity activity = Robolectric.buildActivity(LauncherActivity.class, intent).setup().get();
				Intent next;
				// getNextStartedActivity removes the intent it returns, so each start is followed
				// once. The loop stops at the first activity that starts nothing during its setup,
				// so starts posted later are not followed.
				while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
					Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
					activity = Robolectric.buildActivity(type, next).setup().get();
				}
				// Pending posted work runs before the tree is printed.
				shadowOf(android.os.Looper.getMainLooper()).idle();
				System.out.println("Screen: " + activity.getClass().getName());
				print(activity.findViewById(android.R.id.content), "  ");
			} finally {
				TestServers.stop();
			}
		}

		private static void print(View view, String indent) {
			// A view that is not VISIBLE is skipped together with all its children.
			if (view.getVisibility() != View.VISIBLE) {
				return;
			}
			String id = "";
			// Views without a positive id print no id; an id without a resource entry name prints
			// as "#" plus the number.
			if (view.getId() > 0) {
				try {
					id = view.getResources().getResourceEntryName(view.getId()) + " ";
				} catch (RuntimeException e) {
					id = "#" + view.getId() + " ";
				}
			}
			// A TextView with entry "title" and text "Plan" prints as: title
			// android.widget.TextView "Plan".
			String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
			System.out.println(indent + id + view.getClass().getName() + text);
			if (view instanceof ViewGroup) {
				// Each level of nesting adds two spaces of indent.
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					print(((ViewGroup) view).getChildAt(i), indent + "  ");
				}
			}
		}
	}
}
