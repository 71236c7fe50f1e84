package com.prilenex.android.mapping.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.prilenex.android.HomeActivity;
import com.prilenex.android.TestServers;
import com.prilenex.android.manager.uri.Meta;
import com.prilenex.android.mapping.models.NodeModel;

import java.io.File;

import net.evvonor.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static com.prilenex.android.mapping.activities.EditorUi.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Hyperlinks: set one to a file picked in Home, clear it, open links from the link bar. */
@RunWith(RobolectricTestRunner.class)
public class MapLinksTest {

	private ActivityController<MapActivity> editor;
	private MapActivity map;

	@Before
	public void openMap() throws Exception {
		TestServers.start();
		editor = openFromHome();
		map = editor.get();
	}

	@After
	public void stopServers() {
		TestServers.stop();
	}

	@Test
	public void linkToAFilePickedInHomeThenClearIt() throws Exception {
		NodeModel topic = MapScreen.topic("Beta");
		map.selectNode(topic);
		menu(map, 2);
		press(map, R.string.menu_node_link);

		// Home answers a picked file as its onItemSelected does: the item's uri and its JSON.
		File picked = new File(map.getNodeController().getMapModel().resource.getFile().getParentFile(), "notes.txt");
		picked.createNewFile();
		Meta item = new Meta(Uri.fromFile(picked), localAuthority());
		item.setName(picked.getName());
		item.setType("FILE");
		item.setParent(Uri.fromFile(picked.getParentFile()));
		Intent browse = answer(editor, Activity.RESULT_OK, new Intent().setData(item.getUri()).putExtra("itemJson", item.toJsonObject().toString()));
		assertEquals(HomeActivity.class.getName(), browse.getComponent().getClassName());
		assertEquals(Intent.ACTION_GET_CONTENT, browse.getAction());
		assertEquals(localAuthority(), browse.getStringExtra("accountFilter"));

		assertNotNull(topic.getLink());
		System.out.println("link " + topic.getLink());
		linkBar(map, "notes.txt");

		menu(map, 2);
		press(map, R.string.menu_node_link);
		assertNull(topic.getLink());
	}
}
