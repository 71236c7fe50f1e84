/*
 * Exercises the editor's share dialog and its topic tray under Robolectric, with a map opened from
 * Home before each test. The share tests go through the Tools menu to the export dialog, then read
 * the chooser intent the editor starts and unwrap the send intent inside it. The tray test drives
 * touch events through the activity: a long press and drag puts Beta into the tray, then a drag
 * from the tray drops the kept copy back onto Beta. Every touch idles the main looper, so each
 * step of a gesture is handled before the next.
 */
package com.prilenex.android.mapping.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.prilenex.android.TestServers;
import com.prilenex.android.mapping.models.NodeModel;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import net.evvonor.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.prilenex.android.mapping.activities.EditorUi.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sharing the map (file, image, text) and the tray. */
@RunWith(RobolectricTestRunner.class)
public class MapShareTrayTest {

	private MapActivity map;

	@Before
	public void openMap() throws Exception {
		TestServers.start();
		map = openFromHome().get();
	}

	@After
	public void stopServers() {
		TestServers.stop();
	}

	/** Tools, Export, then the share dialog's item. */
	private void share(int item) {
		// Tools is core menu index 4; the tests below use dialog item 0 for the file, 1 for the
		// image and 2 for text.
		menu(map, 4);
		press(map, R.string.menu_tools_export);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		idle();
	}

	/** What the chooser offers to the other apps. */

	private Intent chosen() {
		Intent chooser = shadowOf(map).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries, in EXTRA_INTENT, the send intent that other apps would receive.
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void sharesTheMapAsAFile() throws Exception {
		share(0);
		Intent send = chosen();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("application/octet-stream", send.getType());
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		File copy = new File(stream.getPath());
		// The shared copy keeps the name of the map opened from Home, plan.mmap.
		assertEquals("plan.mmap", copy.getName());
		assertTrue(copy.length() > 0);
	}

	@Test
	public void sharesTheMapAsAnImage() throws Exception {
		share(1);
		// The chooser for the image is started later than the one for the file, so it is awaited
		// before it is taken.
		MapScreen.waitFor("image shared", () -> shadowOf(map).peekNextStartedActivity() != null);
		Intent send = chosen();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/png", send.getType());
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertTrue(new File(stream.getPath()).length() > 0);
	}

	@Test
	public void sharesTheMapAsText() throws Exception {
		share(2);
		AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
		// Text sharing first shows an options dialog, and its OK button leads to the chooser.
		options.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent send = chosen();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		String text = send.getStringExtra(Intent.EXTRA_TEXT);
		// Alpha one is a grandchild, so finding it shows that nested topics are included in the
		// text.
		assertTrue(text, text.contains("Alpha one"));
	}

	/** A finger on the screen of the editor, at screen coordinates. */
	private void touch(long down, long at, int action, float x, float y) {
		// MotionEvent.obtain takes the gesture's down time, this event's time, the action, the
		// coordinates and no meta state; all events of one gesture share the same down time.
		map.dispatchTouchEvent(MotionEvent.obtain(down, at, action, x, y, 0));
		idle();
	}

	private static int[] centre(View view) {
		int[] at = new int[2];
		view.getLocationOnScreen(at);
		// Example: an 80x40 view at (100, 200) gives (140, 220).
		return new int[] { at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2 };
	}

	@Test
	public void keepsATopicInTheTrayAndDragsItBackOntoTheMap() throws Exception {
		menu(map, 4);
		press(map, R.string.menu_tools_mental_net);
		View tray = map.getMenuManager().getMentalUi().getView();
		assertTrue(tray.isShown());
		// The tray's item row is the first child of its second child, and the row's child count is
		// the number of kept topics.
		ViewGroup items = (ViewGroup) ((ViewGroup) ((ViewGroup) tray).getChildAt(1)).getChildAt(0);

		// Long-press "Beta" on the map, drag it over the tray and let go there.
		NodeModel beta = MapScreen.topic("Beta");
		layout(map);
		float[] from = EditorUi.onScreen(map, beta);
		long down = SystemClock.uptimeMillis();
		touch(down, down, MotionEvent.ACTION_DOWN, from[0], from[1]);
		// Idling 100 ms past the long-press timeout lets the long press fire and start dragging
		// Beta.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
		assertSame(beta, map.getMapView().getDragManager().getDragNode());
		int[] drop = centre(tray);
		long t = SystemClock.uptimeMillis();
		for (int i = 1; i <= 5; i++) {
			// Five moves, each a further fifth of the way from Beta to the tray's centre, carry
			// the drag across the map before it reaches the tray.
			touch(down, t + i * 20, MotionEvent.ACTION_MOVE, from[0] + (drop[0] - from[0]) * i / 5, from[1] + (drop[1] - from[1]) * i / 5);
		}
		touch(down, t + 200, MotionEvent.ACTION_UP, drop[0], drop[1]);
		MapScreen.waitFor("topic kept", () -> items.getChildCount() == 1 && items.getChildAt(0) instanceof ImageButton);
		// After the drop Beta still has no subtopics.
		assertEquals(0, beta.subNodes == null ? 0 : beta.subNodes.size());

		// The tray settles (it scrolled to the new item; the next frame drawn ends that), then a
		// long press on the kept topic starts dragging it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		((View) items.getParent()).computeScroll();
		// The coordinates are read after the scroll has settled, so the touch lands on the kept
		// topic's button.
		int[] kept = centre(items.getChildAt(0));
		down = SystemClock.uptimeMillis();
		touch(down, down, MotionEvent.ACTION_DOWN, kept[0], kept[1]);
		// A fresh down time starts a new gesture, and the wait covers the long press on the kept
		// topic.
		MapScreen.waitFor("tray drag", () -> map.getMapView().getDragManager().isDragging());

		// The finger steers the dragged topic onto "Beta" and lets go; its first move only starts the drag.
		t = SystemClock.uptimeMillis();
		touch(down, t, MotionEvent.ACTION_MOVE, kept[0], kept[1] - 5);
		Rect dragged = map.getMapView().getDragManager().fakeNode.absBounds;
		float scale = map.getMapView().getScale();
		// The target is 10 map units inside Beta's top-left corner, measured from the dragged
		// copy's corner and scaled to screen pixels (Beta left 300, copy left 250 and scale 2 give
		// 120).
		float dx = (beta.absBounds.left + 10 - dragged.left) * scale;
		float dy = (beta.absBounds.top + 10 - dragged.top) * scale;
		// Ten equal steps from the 5-pixel offset of the first move reach that point, where the
		// finger is lifted.
		for (int i = 1; i <= 10; i++) {
			touch(down, t + i * 20, MotionEvent.ACTION_MOVE, kept[0] + dx * i / 10, kept[1] - 5 + dy * i / 10);
		}
		touch(down, t + 300, MotionEvent.ACTION_UP, kept[0] + dx, kept[1] - 5 + dy);

		// The kept copy lands as Beta's only child with Beta's text, and the tray is left empty.
		assertEquals(1, beta.subNodes.size());
		assertEquals("Beta", beta.subNodes.get(0).getText());
		assertEquals(0, items.getChildCount());
	}
}
