/*
 * Drives the editor's map view in Robolectric: relationships, zoom, scrolling, key navigation,
 * collapsing, quick search, key bindings and auto style. openMap opens the editor from Home with
 * EditorUi's openFromHome and keeps the controller, the activity and the current MapModel for
 * every test. The drag, key and options helpers feed touches, key presses and menu picks to the
 * activity, then idle it so the models can be read at once. The controller is kept because some
 * tests deliver a new intent or replay the activity lifecycle through it.
 */
package com.prilenex.android.mapping.activities;

import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;

import com.prilenex.android.TestServers;
import com.prilenex.android.mapping.App;
import com.prilenex.android.mapping.models.ControlPoint;
import com.prilenex.android.mapping.models.LinkModel;
import com.prilenex.android.mapping.models.MapModel;
import com.prilenex.android.mapping.models.NodeModel;
import com.prilenex.android.mapping.provider.MapDataProviderImpl;
import com.prilenex.android.mapping.views.LinkStyleDialog2;
import com.prilenex.android.mapping.views.MapView;

import net.evvonor.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static com.prilenex.android.mapping.activities.EditorUi.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Working on the map view: relationships, zoom, navigation, collapse and expand, quick search. */
@RunWith(RobolectricTestRunner.class)
public class MapViewJobsTest {

	/**
	 * Kept for newIntent and for the pause, stop, restart and resume calls that the activity alone
	 * cannot make.
	 */
	private ActivityController<MapActivity> editor;
	private MapActivity map;
	/**
	 * Read once after opening; the tests take it to be the map the editor shows for the whole
	 * test.
	 */
	private MapModel model;

	@Before
	public void openMap() throws Exception {
		TestServers.start();
		editor = openFromHome();
		map = editor.get();
		model = App.getCurrentMap();
	}

	@After
	public void stopServers() {
		TestServers.stop();
	}

	/** A finger on the map view: down at (x, y), moved by (dx, dy) in steps, rested, up: a drag, not a fling. */
	private void drag(float x, float y, float dx, float dy) {
		// The finger goes down, makes four moves 20 ms apart at quarter steps, then a last move at
		// 300 ms that stays where it is before lifting. For example, dx = -100 moves x by -25,
		// -50, -75 and -100, then holds still for 220 ms, so the lift comes with no speed.
		MapView view = map.getMapView();
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 4; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * i, MotionEvent.ACTION_MOVE, x + dx * i / 4, y + dy * i / 4, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 300, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 300, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
		// Runs the work the touches posted, as key() does, so callers can assert straight away.
		idle();
	}

	@Test
	public void relationshipAddedRestyledReshapedAndRemoved() {
		NodeModel alpha = MapScreen.topic("Alpha");
		NodeModel beta = MapScreen.topic("Beta");
		map.selectNode(alpha);
		// Panel 3 holds the relation items; after add, selecting a second topic finishes a link
		// from the topic that was selected before.
		menu(map, 3);
		press(map, R.string.menu_relation_add);
		map.selectNode(beta);

		assertEquals(1, model.linkStorage.getLinks().size());
		LinkModel link = model.linkStorage.getLinks().values().iterator().next();
		assertEquals(alpha.getID(), link.getSourceID());
		assertEquals(beta.getID(), link.getDestinationID());
		// The new link also becomes the selected link, which the style and remove items act on.
		assertSame(link, model.state.getSelectedLink());

		press(map, R.string.menu_relation_style);
		Dialog style = ShadowDialog.getLatestDialog();
		assertTrue(style instanceof LinkStyleDialog2);
		style.findViewById(R.id.ArrowBothButton).performClick();
		// A back key closes the style dialog; the arrow setting chosen before it must already be
		// on the link.
		style.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(LinkStyleDialog2.DEFAULT_ARROW, link.startArrow);
		assertEquals(LinkStyleDialog2.DEFAULT_ARROW, link.endArrow);
		assertNotNull(link.colour);

		// The selected relation shows its control points; a finger drags the source one.
		layout(map);
		ControlPoint point = link.sourcePoint;
		// The handle is drawn once on a bare Canvas before its absBounds is read; the bounds used
		// below are the ones this draw leaves.
		point.graphic.draw(new Canvas());
		Rect handle = point.graphic.absBounds;
		Rect viewport = map.getMapView().getViewport();
		float scale = map.getMapView().getScale();
		int before = point.y;
		// Map coordinates become screen coordinates by subtracting the viewport origin and
		// multiplying by scale. For example, a handle centre at x 500, with viewport.left 300 and
		// scale 1.1, gives a touch at x 220.
		drag((handle.centerX() - viewport.left) * scale, (handle.centerY() - viewport.top) * scale, 0, 60);
		assertEquals(before + 60, point.y);
		// One undo must restore the exact y from before the drag.
		map.doUndo();
		assertEquals(before, point.y);

		press(map, R.string.menu_relation_remove);
		// Removing asks for confirmation, so nothing is removed until it is given.
		MapScreen.confirm();
		assertEquals(0, model.linkStorage.getLinks().size());
	}

	/** A key pressed and released on the map view, as a hardware keyboard does. */
	private void key(int code) {
		// Down and then up, as a keyboard sends them, followed by idle so the reaction can be
		// checked.
		map.getMapView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		map.getMapView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		idle();
	}

	@Test
	public void zoomInOutAndReset() {
		// Panel 6 holds zoom. From 1.0, one zoom in gives 1.1 and two zoom outs give 0.9, so each
		// step is 0.1.
		menu(map, 6);
		press(map, R.string.menu_zoom_zoomin);
		assertEquals(1.1f, map.getMapView().getScale(), 0.001f);
		press(map, R.string.menu_zoom_zoomout);
		press(map, R.string.menu_zoom_zoomout);
		assertEquals(0.9f, map.getMapView().getScale(), 0.001f);
		// The toast shows the zoom string followed by " 0.9x".
		assertEquals(map.getString(R.string.map_zoom_text) + " 0.9x", ShadowToast.getTextOfLatestToast());
		press(map, R.string.menu_zoom_equalize);
		assertEquals(App.initialScale, map.getMapView().getScale(), 0.001f);
	}

	@Test
	public void navigateByFingerAndByDpad() {
		layout(map);
		// A copy is kept, so the comparison holds even if getViewport hands back an object that
		// later changes.
		Rect before = new Rect(map.getMapView().getViewport());
		// The map scrolls while the centre of the screen stays over the map: sideways here.
		drag(5, 5, -100, 0);
		Rect after = map.getMapView().getViewport();
		// A finger moving 100 px left shifts the viewport 100 to the right, and top stays the same
		// because the drag has no dy.
		assertEquals(before.left + 100, after.left);
		assertEquals(before.top, after.top);

		map.selectNode(model.getRootNode());
		// From the root, right selects Alpha and right again selects its subtopic; left goes back
		// up to Alpha.
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		assertSame(MapScreen.topic("Alpha"), map.getSelectedNode());
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		assertSame(MapScreen.topic("Alpha one"), map.getSelectedNode());
		key(KeyEvent.KEYCODE_DPAD_LEFT);
		assertSame(MapScreen.topic("Alpha"), map.getSelectedNode());
	}

	@Test
	public void collapseAndExpandOneAndAll() {
		NodeModel alpha = MapScreen.topic("Alpha");
		// Each selectDock on the same dock toggles it: the first collapses it and hides Alpha one,
		// the second expands it again.
		map.selectDock(alpha.pDock);
		assertTrue(alpha.pDock.collapsed);
		assertFalse(MapScreen.topic("Alpha one").isVisible());
		map.selectDock(alpha.pDock);
		assertFalse(alpha.pDock.collapsed);

		menu(map, 6);
		press(map, R.string.menu_zoom_collapse_all);
		// Collapse all also moves the selection to the root, and expand all shows Alpha one again.
		assertTrue(alpha.pDock.collapsed);
		assertSame(model.getRootNode(), map.getSelectedNode());
		press(map, R.string.menu_zoom_expand_all);
		assertFalse(alpha.pDock.collapsed);
		assertTrue(MapScreen.topic("Alpha one").isVisible());
	}

	@Test
	public void quickSearchSelectsTheTopicPicked() {
		menu(map, 6);
		press(map, R.string.menu_zoom_search);
		// The search box asks the suggestion provider as the user types, and hands the picked row to the editor.
		Cursor rows = map.getContentResolver().query(Uri.parse("content://" + MapDataProviderImpl.AUTHORITY + "/"
				+ SearchManager.SUGGEST_URI_PATH_QUERY + "/one"), null, null, null, null);
		assertTrue(rows.moveToFirst());
		assertEquals("Alpha one", rows.getString(rows.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
		// The intent data column holds the URI of the matching topic; passed back as ACTION_SEARCH
		// data, it makes the editor select that topic.
		String picked = rows.getString(rows.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA));
		rows.close();
		// newIntent on the controller delivers the intent to the running activity rather than
		// starting a new one.
		editor.newIntent(new Intent(Intent.ACTION_SEARCH).setData(Uri.parse(picked)));
		idle();
		assertSame(MapScreen.topic("Alpha one"), map.getSelectedNode());
	}

	@Test
	public void aKeyBindingSetInSettingsIsReadByTheEditor() throws Exception {
		// The Keyboard setting "Zoom in" set to Z.
		PreferenceManager.getDefaultSharedPreferences(map).edit().putString("kbZoomIn", String.valueOf(KeyEvent.KEYCODE_Z)).commit();
		// The editor is stopped and restarted so that it reads the changed preference on the way
		// back in.
		editor.pause().stop();
		editor.restart().resume();
		idle();
		// With Z bound to zoom in, EQUALS leaves the scale at 1 and only Z raises it to 1.1.
		key(KeyEvent.KEYCODE_EQUALS);
		assertEquals(1f, map.getMapView().getScale(), 0.001f);
		key(KeyEvent.KEYCODE_Z);
		assertEquals(1.1f, map.getMapView().getScale(), 0.001f);

		// S, the Styles binding, shows the topic styles menu for the selected topic: save Alpha's, apply it to Beta.
		MapScreen.topic("Alpha").style.textBold = true;
		map.selectNode(MapScreen.topic("Alpha"));
		key(KeyEvent.KEYCODE_S);
		// The first child of the cascade layout saves the selected topic's style, with bold set
		// just above.
		frame(map).getCascadeLayout().getChildAt(0).performClick();
		map.selectNode(MapScreen.topic("Beta"));
		key(KeyEvent.KEYCODE_S);
		ViewGroup styles = frame(map).getVerticalLayout();
		// Here the saved style is taken to be the last child of the vertical layout, and clicking
		// it applies it to Beta.
		styles.getChildAt(styles.getChildCount() - 1).performClick();
		assertTrue(MapScreen.topic("Beta").style.textBold);
	}

	/** Opens the options menu as the window does and picks the item titled so. */
	private void options(int title) throws Exception {
		// MenuBuilder is a hidden platform class, so it is built by reflection around the
		// activity. onCreatePanelMenu fills it and onPreparePanel updates it, as the window does
		// before showing. The first item whose title equals the string is selected; if none
		// matches, an AssertionError names the title.
		Menu menu = ReflectionHelpers.callConstructor(Class.forName("com.android.internal.view.menu.MenuBuilder")
				.asSubclass(Menu.class), ClassParameter.from(Context.class, map));
		map.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		map.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		for (int i = 0; i < menu.size(); i++) {
			if (map.getString(title).equals(String.valueOf(menu.getItem(i).getTitle()))) {
				map.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(i));
				idle();
				return;
			}
		}
		throw new AssertionError("no menu item " + map.getString(title));
	}

	@Test
	public void autoStyleFromTheOptionsMenu() throws Exception {
		options(R.string.map_menu_autostyle);
		// Only the graphic field is checked, for three topics at different places in the tree.
		assertEquals(1, model.getRootNode().style.graphic);
		assertEquals(0, MapScreen.topic("Beta").style.graphic);
		assertEquals(3, MapScreen.topic("Alpha one").style.graphic);
	}
}
