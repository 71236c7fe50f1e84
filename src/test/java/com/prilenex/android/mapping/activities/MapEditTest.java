/*
 * Opens the MapScreen map (Root with Alpha and Beta, Alpha holding Alpha one) from a temporary
 * file before each test, then edits it through the editor's menus, checking topic order in the
 * model. Each test selects a topic, shows a core menu with MapScreen.menu and presses a button;
 * type then fills the text editor that press opened and ends editing with Back. texts turns a
 * topic's direct subtopics into "text;" pieces, so both order and count are checked. Deleting and
 * undoing take effect only after MapScreen.confirm.
 */
package com.prilenex.android.mapping.activities;

import static com.prilenex.android.mapping.activities.MapScreen.press;
import static com.prilenex.android.mapping.activities.MapScreen.topic;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.prilenex.android.TestServers;
import com.prilenex.android.mapping.App;
import com.prilenex.android.mapping.models.NodeModel;

import java.io.File;

import net.evvonor.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Topic editing through the editor's menus and dialogs: insert, rename, delete, arrange, undo. */
@RunWith(RobolectricTestRunner.class)
public class MapEditTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private MapActivity activity;

	@Before
	public void openMap() throws Exception {
		TestServers.start();
		File file = MapScreen.writeMap(new File(tmp.getRoot(), "plan.mmap"), "application/mmap");
		activity = MapScreen.open(MapScreen.intent(file, "application/mmap")).get();
	}

	@After
	public void stopServers() {
		TestServers.stop();
	}

	/** Types into the topic text editor and ends editing with Back. */
	private void type(String text) {
		EditText editor = editor(activity.getRootLayout());
		assertNotNull("no text editor", editor);
		editor.setText(text);
		activity.onBackPressed();
	}

	/**
	 * Depth-first, returning the first EditText that is itself visible; visibility of its parents
	 * is not checked.
	 */
	private static EditText editor(View view) {
		if (view instanceof EditText && view.getVisibility() == View.VISIBLE) {
			return (EditText) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			EditText found = editor(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static String texts(NodeModel node) {
		StringBuilder out = new StringBuilder();
		// A topic with no subtopics gives "".
		for (int i = 0; node.subNodes != null && i < node.subNodes.size(); i++) {
			NodeModel sub = node.subNodes.get(i);
			out.append(sub.getText()).append(';');
		}
		return out.toString();
	}

	@Test
	public void insertsSubtopicAndSibling() {
		// A new subtopic is added last under Alpha, and a sibling of Alpha one goes after it,
		// giving Alpha one, Alpha two, Alpha three.
		activity.selectNode(topic("Alpha"));
		MapScreen.menu(activity, 0);

		press(activity, R.string.menu_edit_add_subtopic);
		type("Alpha two");
		activity.selectNode(topic("Alpha one"));
		press(activity, R.string.menu_edit_add_sibling);
		type("Alpha three");

		assertEquals("Alpha one;Alpha two;Alpha three;", texts(topic("Alpha")));
	}

	@Test
	public void editsTopicText() {
		activity.selectNode(topic("Beta"));
		MapScreen.menu(activity, 0);

		press(activity, R.string.menu_edit_edit_text);
		type("Gamma");

		assertEquals("Alpha;Gamma;", texts(App.getCurrentMap().getRootNode()));
	}

	@Test
	public void deletesTopicAfterConfirmationButNotTheCentralOne() {
		// The menu is shown first, so the central topic is selected with its buttons in place;
		// deleting it only shows a toast.
		MapScreen.menu(activity, 0);
		activity.selectNode(App.getCurrentMap().getRootNode());
		press(activity, R.string.menu_edit_delete_topic);
		assertEquals(activity.getString(R.string.map_toast_central_topic_delete_not_allowed), ShadowToast.getTextOfLatestToast());

		activity.selectNode(topic("Alpha"));
		press(activity, R.string.menu_edit_delete_topic);
		// Pressing delete alone removes nothing; Alpha goes only after the confirmation.
		assertEquals("Alpha;Beta;", texts(App.getCurrentMap().getRootNode()));
		MapScreen.confirm();

		assertEquals("Beta;", texts(App.getCurrentMap().getRootNode()));
	}

	@Test
	public void cutsCopiesPastesAndMovesTopics() {
		// Alpha one is cut into Beta first, so the Alpha copied next has no subtopics; Beta ends
		// with Alpha one, then the copy of Alpha, and the original Alpha stays, now empty.
		MapScreen.menu(activity, 5);
		activity.selectNode(topic("Alpha one"));
		press(activity, R.string.menu_arrange_cut);
		activity.selectNode(topic("Beta"));
		press(activity, R.string.menu_arrange_paste);
		activity.selectNode(topic("Alpha"));
		press(activity, R.string.menu_arrange_copy);
		activity.selectNode(topic("Beta"));
		press(activity, R.string.menu_arrange_paste);

		NodeModel beta = topic("Beta");
		assertEquals("Alpha one;Alpha;", texts(beta));
		assertEquals("", texts(topic("Alpha")));

		// Moving Beta's second subtopic up puts it first, and moving it down again restores the
		// order.
		activity.selectNode(beta.subNodes.get(1));
		press(activity, R.string.menu_arrange_up);
		assertEquals("Alpha;Alpha one;", texts(beta));
		press(activity, R.string.menu_arrange_down);
		assertEquals("Alpha one;Alpha;", texts(beta));
	}

	@Test
	public void undoRevertsTheLastEditAfterConfirmation() {
		NodeModel beta = topic("Beta");
		activity.selectNode(beta);
		MapScreen.menu(activity, 0);
		press(activity, R.string.menu_edit_edit_text);
		type("Gamma");

		MapScreen.menu(activity, 4);
		press(activity, R.string.menu_tools_undo);
		MapScreen.confirm();

		// assertSame shows undo gives back the same Beta object, text and all, not a rebuilt copy.
		assertSame(beta, topic("Beta"));
		assertEquals("Alpha;Beta;", texts(App.getCurrentMap().getRootNode()));
	}
}
