/*
 * Drives the map editor through its menus and dialogs in Robolectric and checks the style fields
 * left on the topic and map models. Each test runs against the editor that openMap opened, with
 * the test servers started before it and stopped after it. The view helper finds widgets by
 * walking the window's view tree. pickColour works the colour picker that the last menu press
 * opened, so it must follow a press that shows one. The menu index passed to MapScreen.menu picks
 * the panel, and press then finds a button in it by string.
 */
package com.prilenex.android.mapping.activities;

import static com.prilenex.android.mapping.activities.MapScreen.press;
import static com.prilenex.android.mapping.activities.MapScreen.topic;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ToggleButton;

import com.prilenex.android.TestServers;
import com.prilenex.android.mapping.App;
import com.prilenex.android.mapping.models.NodeModel;
import com.prilenex.android.mapping.models.TaskModel;
import com.prilenex.android.mapping.views.ColorPickerDialog;
import com.prilenex.android.mapping.views.menu.MenuFrame;

import java.io.File;

import net.evvonor.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Styling through the editor's menus and dialogs: text, topic, background, saved styles, markers and notes. */
@RunWith(RobolectricTestRunner.class)
public class MapStyleTest {

	/**
	 * A fresh folder for each test, holding the map file that openMap writes; JUnit deletes it
	 * after the test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The editor that openMap opened; every test selects topics in it and reads back the models it
	 * shows.
	 */
	private MapActivity activity;

	@Before
	public void openMap() throws Exception {
		// The servers are started before the map is written and opened, so they are running during
		// both.
		TestServers.start();
		// The same MIME string goes to writeMap and to the intent that names the returned file.
		File file = MapScreen.writeMap(new File(tmp.getRoot(), "plan.mmap"), "application/mmap");
		activity = MapScreen.open(MapScreen.intent(file, "application/mmap")).get();
	}

	@After
	public void stopServers() {
		TestServers.stop();
	}

	/**
	 * A depth-first search in child order: the first match wins, and a parent is tested before its
	 * children. A view matches if it is of the type, is VISIBLE itself and has an equal tag; a
	 * null tag accepts any tag. Only the view's own visibility is checked, not its parents'.
	 * Returns null when nothing matches.
	 */
	private static <T extends View> T view(View root, Class<T> type, Object tag) {
		if (type.isInstance(root) && root.getVisibility() == View.VISIBLE && (tag == null || tag.equals(root.getTag()))) {
			return type.cast(root);
		}
		// The instanceof test sits in the loop condition, so a leaf view runs no iterations and
		// falls through to null.
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			T found = view(((ViewGroup) root).getChildAt(i), type, tag);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * The first visible MenuFrame in the window, or null when none is shown.
	 */
	private MenuFrame frame() {
		return view(activity.getWindow().getDecorView(), MenuFrame.class, null);
	}

	/** In the shown colour picker, touches the wheel's ring on the right, then taps the centre to take that colour. */
	private static void pickColour() {
		// Checking the type and that the dialog is showing first makes a press that opened no
		// picker fail here with an assertion.
		Dialog picker = ShadowDialog.getLatestDialog();
		assertTrue(picker instanceof ColorPickerDialog && picker.isShowing());
		View wheel = view(picker.getWindow().getDecorView(), ColorPickerDialog.ColorPickerView.class, null);
		// The width is used for y too, so the wheel is taken to be square. For example, if w is
		// 300 and App.dpiScale(10) gives 15, the ring touch lands at (285, 150) and the centre tap
		// at (150, 150).
		int w = wheel.getMeasuredWidth();
		touch(wheel, MotionEvent.ACTION_DOWN, w - App.dpiScale(10), w / 2);
		touch(wheel, MotionEvent.ACTION_UP, w - App.dpiScale(10), w / 2);
		touch(wheel, MotionEvent.ACTION_DOWN, w / 2, w / 2);
		touch(wheel, MotionEvent.ACTION_UP, w / 2, w / 2);
		// Runs the work the taps posted on the main looper, so the dismissal is done before
		// isShowing is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(picker.isShowing());
	}

	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both the current uptime, with no meta state, so each call
		// is a separate instantaneous touch.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	@Test
	public void textStyleCascadesToSubtopicsWhenAsked() {
		// The loop below expects Alpha one to change along with Alpha, because cascading reaches
		// it from Alpha.
		NodeModel alpha = topic("Alpha");
		NodeModel one = topic("Alpha one");
		// The starting size and colour are kept to measure the changes against.
		int size = alpha.style.textSize;
		int colour = alpha.style.textColour;
		activity.selectNode(alpha);
		MapScreen.menu(activity, 1);
		// The first visible ToggleButton in the cascade layout is switched on, so the text presses
		// that follow also reach subtopics.
		view(frame().getCascadeLayout(), ToggleButton.class, null).performClick();

		press(activity, R.string.menu_text_bold);
		press(activity, R.string.menu_text_italic);
		press(activity, R.string.menu_text_strike);
		// One press of bigger raises textSize by exactly one, as the loop asserts with size + 1.
		press(activity, R.string.menu_text_bigger);
		press(activity, R.string.menu_text_color);
		pickColour();

		for (NodeModel node : new NodeModel[] { alpha, one }) {
			assertTrue(node.style.textBold && node.style.textItalic && node.style.textStrike);
			assertEquals(size + 1, node.style.textSize);
			assertNotEquals(colour, node.style.textColour);
		}
		// Beta is outside Alpha's subtree, so bold does not reach it.
		assertFalse(topic("Beta").style.textBold);

		// A second click turns cascading off, so smaller shrinks only Alpha: Alpha goes back to
		// size, and Alpha one stays at size + 1.
		view(frame().getCascadeLayout(), ToggleButton.class, null).performClick();
		press(activity, R.string.menu_text_smaller);
		assertEquals(size, alpha.style.textSize);
		assertEquals(size + 1, one.style.textSize);
	}

	@Test
	public void topicColourShapeAndBackground() {
		NodeModel beta = topic("Beta");
		// Starting values for Beta's colour and shape and for the map background; each must differ
		// at the end.
		int colour = beta.style.colour;
		int graphic = beta.style.graphic;
		int background = App.getCurrentMap().style.bgColour;
		activity.selectNode(beta);
		MapScreen.menu(activity, 2);

		press(activity, R.string.menu_node_color);
		pickColour();
		press(activity, R.string.menu_node_shape);
		// The background item is in panel 0, not the topic panel, so the menu is switched before
		// pressing.
		MapScreen.menu(activity, 0);
		press(activity, R.string.menu_edit_background);
		pickColour();

		assertNotEquals(colour, beta.style.colour);
		assertNotEquals(graphic, beta.style.graphic);
		// The background lives on the map's style, not on a topic's, so it is read from
		// App.getCurrentMap().
		assertNotEquals(background, App.getCurrentMap().style.bgColour);
	}

	@Test
	public void savesAStyleAndAppliesIt() {
		NodeModel alpha = topic("Alpha");
		activity.selectNode(alpha);
		MapScreen.menu(activity, 1);
		press(activity, R.string.menu_text_bold);
		MapScreen.menu(activity, 2);
		press(activity, R.string.menu_node_styles);

		// The first child of the cascade layout saves the selected topic's style; the save must
		// create styles.xml in the app's files directory.
		frame().getCascadeLayout().getChildAt(0).performClick();
		assertTrue(new File(activity.getFilesDir(), "styles.xml").exists());

		activity.selectNode(topic("Beta"));
		MapScreen.menu(activity, 2);
		press(activity, R.string.menu_node_styles);
		// The first visible ImageButton in the vertical layout is taken as the saved style;
		// clicking it copies Alpha's bold onto Beta.
		ImageButton saved = view(frame().getVerticalLayout(), ImageButton.class, null);
		saved.performClick();

		assertTrue(topic("Beta").style.textBold);
	}

	@Test
	public void markersAndTaskMarkers() {
		NodeModel beta = topic("Beta");
		activity.selectNode(beta);
		MapScreen.menu(activity, 2);
		press(activity, R.string.menu_node_marker);
		// The marker dialog's toggles are found by tag, and the tags are marker keys.
		View icons = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();

		view(icons, ToggleButton.class, "task_priority_1").performClick();
		// Priority 1 and then priority 2 are both toggled; the assertion below expects 2, the one
		// toggled last.
		view(icons, ToggleButton.class, "task_priority_2").performClick();
		view(icons, ToggleButton.class, "task_percentage_5").performClick();
		String marker = null;
		// Takes the first key, in markerMap's iteration order, that is neither internal_ nor
		// task_: a plain marker stored in style.icons.
		for (String key : App.markerMap.keySet()) {
			if (marker == null && !key.startsWith("internal_") && !key.startsWith("task_")) {
				marker = key;
			}
		}
		view(icons, ToggleButton.class, marker).performClick();
		MapScreen.confirm();

		assertTrue(beta.style.icons.contains(marker));
		// The task's priority and progress are mapped back to marker keys and compared with the
		// keys toggled.
		assertEquals("task_priority_2", TaskModel.getPriorityMarker(beta.getTask().getPriority()));
		assertEquals("task_percentage_5", TaskModel.getPercentageMarker(beta.getTask().getProgress()));
	}

	@Test
	public void plainNoteIsEditedAndHtmlNoteIsPreviewed() {
		activity.selectNode(topic("Alpha"));
		MapScreen.menu(activity, 0);
		press(activity, R.string.menu_edit_edit_note);
		AlertDialog editor = ShadowAlertDialog.getLatestAlertDialog();
		// With no HTML note, edit note opens a dialog with an EditText; the text confirmed there
		// becomes richContent.
		view(editor.getWindow().getDecorView(), EditText.class, null).setText("Call Bob");
		MapScreen.confirm();
		assertEquals("Call Bob", topic("Alpha").richContent);

		NodeModel beta = topic("Beta");
		// Setting htmlNotes directly makes edit note show a preview with a WebView instead of the
		// plain editor.
		beta.htmlNotes = "<p>Budget <b>first</b></p>";
		activity.selectNode(beta);
		press(activity, R.string.menu_edit_edit_note);
		AlertDialog preview = ShadowAlertDialog.getLatestAlertDialog();
		WebView web = view(preview.getWindow().getDecorView(), WebView.class, null);
		// The WebView must be loaded with exactly the stored HTML string.
		assertEquals(beta.htmlNotes, shadowOf(web).getLastLoadData().data);

		MapScreen.confirm();
		MapScreen.confirm();
		MapScreen.confirm();
		// After the three confirmations the note is plain text with its tags gone: "<p>Budget
		// <b>first</b></p>" reads "Budget first" once trimmed.
		assertEquals("Budget first", beta.richContent.trim());
	}
}
