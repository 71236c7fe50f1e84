/*
 * Tests the editor's gesture overlay in Robolectric. openGestures opens the editor from Home,
 * selects Alpha, turns gestures on from panel 4 and takes the overlay as the first child of the
 * mini menu's layout. One test replays the stored add_node stroke on the overlay; the other picks
 * add node from the help list the overlay opens. Both expect Alpha to end with two subtopics, its
 * first plus the one the gesture adds.
 */
package com.prilenex.android.mapping.gestures;

import android.app.Dialog;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureStroke;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.prilenex.android.TestServers;
import com.prilenex.android.mapping.activities.GestureHelpActivity;
import com.prilenex.android.mapping.activities.MapActivity;
import com.prilenex.android.mapping.activities.MapScreen;
import com.prilenex.android.mapping.models.NodeModel;

import java.time.Duration;

import net.evvonor.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static com.prilenex.android.mapping.activities.EditorUi.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The editor's gesture overlay: a stroke drawn like a stored one runs its action; the help list runs the one picked. */
@RunWith(RobolectricTestRunner.class)
public class GestureTest {

	private MapActivity map;
	private NodeModel alpha;
	private GestureSpace overlay;

	@Before
	public void openGestures() throws Exception {
		TestServers.start();
		map = openFromHome().get();
		// Alpha is selected, so the add-node gesture adds its subtopic under Alpha.
		alpha = MapScreen.topic("Alpha");
		map.selectNode(alpha);
		menu(map, 4);
		press(map, R.string.menu_tools_gestures);
		ViewGroup mini = frame(map).getMiniMenu().getLayout();
		// The cast requires the mini menu's first child to be a GestureSpace; isShown then proves
		// the overlay is on screen.
		overlay = (GestureSpace) mini.getChildAt(0);
		assertTrue(overlay.isShown());
	}

	@After
	public void stopServers() {
		TestServers.stop();
	}

	@Test
	public void aStrokeDrawnLikeTheStoredOneRunsItsAction() {
		GestureLibrary stored = GestureLibraries.fromRawResource(map, R.raw.gestures);
		assertTrue(stored.load());
		// The first stroke of the first stored gesture named add_node.
		GestureStroke stroke = stored.getGestures("add_node").get(0).getStrokes().get(0);
		// The finger draws the stored points, fitted into the overlay.
		float scale = Math.min(overlay.getWidth() * 0.8f / stroke.boundingBox.width(), overlay.getHeight() * 0.8f / stroke.boundingBox.height());
		long down = SystemClock.uptimeMillis();
		// The points array holds x and y in turn, so it holds half its length in points.
		int n = stroke.points.length / 2;
		for (int i = 0; i < n; i++) {
			// A 10% margin is added on each axis; in the example above, the box's left edge lands
			// at x 100.
			float x = overlay.getWidth() * 0.1f + (stroke.points[2 * i] - stroke.boundingBox.left) * scale;
			float y = overlay.getHeight() * 0.1f + (stroke.points[2 * i + 1] - stroke.boundingBox.top) * scale;
			// The first point goes down, the last goes up and the rest move, 10 ms apart.
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == n - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			overlay.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * i, action, x, y, 0));
		}
		// The overlay fades the stroke out before it reports the gesture.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// Alpha already has one subtopic; the gesture adds a second.
		assertEquals(2, alpha.subNodes.size());
	}

	@Test
	public void theHelpListRunsThePickedGesture() {
		// A tap on "Help" at the foot of the overlay.
		long down = SystemClock.uptimeMillis();
		float x = overlay.getWidth() / 2f;
		// Touched 10 px above the bottom edge, midway across.
		float y = overlay.getHeight() - 10;
		overlay.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		overlay.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle();
		Dialog help = ShadowDialog.getLatestDialog();
		assertTrue(help instanceof GestureHelpActivity);
		ListView list = help.findViewById(R.id.GestureHelpList);
		// The test waits until the list has rows, since it may be filled after the dialog shows.
		MapScreen.waitFor("gestures listed", () -> list.getAdapter().getCount() > 0);
		String title = GestureLibrarian.Gesture.ADD_NODE.getTitle(map);
		// Every row is checked and every row whose title matches is clicked; getView with no view
		// to reuse builds a fresh row to read its title.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (title.equals(((TextView) row.findViewById(R.id.GestureHelpTitle)).getText().toString())) {
				list.performItemClick(row, i, list.getAdapter().getItemId(i));
			}
		}
		idle();
		// Picking a gesture closes the help and runs it on the selected Alpha.
		assertFalse(help.isShowing());
		assertEquals(2, alpha.subNodes.size());
	}
}
