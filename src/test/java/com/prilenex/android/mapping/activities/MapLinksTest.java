/*
 * Drives the map editor through its hyperlinks under Robolectric, with the editor opened from Home
 * before each test and the test servers stopped after it. The first test sets a topic's link by
 * answering the file browse request the editor starts, then clears it by pressing the same menu
 * item again. The second test adds a web address, a file link, an image, an attachment, a relation
 * and a map link through commands, then checks the intent or selection that each link bar entry
 * produces. Started intents are taken one at a time from the activity shadow, so each check must
 * follow the tap that started it.
 */
package com.prilenex.android.mapping.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.net.Uri;

import com.prilenex.android.HomeActivity;
import com.prilenex.android.TestServers;
import com.prilenex.android.manager.uri.Meta;
import com.prilenex.android.mapping.App;
import com.prilenex.android.mapping.command.FileLinkCommand;
import com.prilenex.android.mapping.command.InsertLinkCommand;
import com.prilenex.android.mapping.command.RenameCommand;
import com.prilenex.android.mapping.command.TopicAttachCommand;
import com.prilenex.android.mapping.command.TopicImageCommand;
import com.prilenex.android.mapping.controllers.CommandController;
import com.prilenex.android.mapping.models.LinkModel;
import com.prilenex.android.mapping.models.MapModel;
import com.prilenex.android.mapping.models.NodeModel;

import java.io.File;
import java.nio.file.Files;

import net.evvonor.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import static com.prilenex.android.mapping.activities.EditorUi.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/** Hyperlinks: set one to a file picked in Home, clear it, open links from the link bar. */
@RunWith(RobolectricTestRunner.class)
public class MapLinksTest {

	/**
	 * Kept so the browse result can be handed back to the same editor that started the request;
	 * map is its activity.
	 */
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
		// Core menu index 2 is the topic menu, which holds the link item.
		menu(map, 2);
		press(map, R.string.menu_node_link);

		// Home answers a picked file as its onItemSelected does: the item's uri and its JSON.
		File picked = new File(map.getNodeController().getMapModel().resource.getFile().getParentFile(), "notes.txt");
		// The picked file sits in the map's own folder, next to the map file; createNewFile leaves
		// an existing file as it is.
		picked.createNewFile();
		Meta item = new Meta(Uri.fromFile(picked), localAuthority());
		item.setName(picked.getName());
		item.setType("FILE");
		item.setParent(Uri.fromFile(picked.getParentFile()));
		// answer hands the result to the editor and gives back the intent it started; the
		// assertions show that intent is Home asked to get content, limited to the local
		// authority.
		Intent browse = answer(editor, Activity.RESULT_OK, new Intent().setData(item.getUri()).putExtra("itemJson", item.toJsonObject().toString()));
		assertEquals(HomeActivity.class.getName(), browse.getComponent().getClassName());
		assertEquals(Intent.ACTION_GET_CONTENT, browse.getAction());
		assertEquals(localAuthority(), browse.getStringExtra("accountFilter"));

		// The returned item sets the link, and the link bar then lists it by its file name.
		assertNotNull(topic.getLink());
		linkBar(map, "notes.txt");

		// Pressing the same item on a topic that already has a link removes the link instead of
		// browsing again.
		menu(map, 2);
		press(map, R.string.menu_node_link);
		assertNull(topic.getLink());
	}

	@Test
	public void linkBarOpensWebFileRelationImageAndAttachment() throws Exception {
		MapModel model = App.getCurrentMap();
		NodeModel alpha = MapScreen.topic("Alpha");
		NodeModel beta = MapScreen.topic("Beta");
		File folder = model.resource.getFile().getParentFile();
		// Each file written here holds the first four letters of its name ("note", "phot",
		// "memo"), which the image and attachment checks below compare against.
		File notes = write(new File(folder, "notes.txt"));
		File photo = write(new File(folder, "photo.jpg"));
		File memo = write(new File(folder, "memo.txt"));
		CommandController commands = map.getNodeController().getCommandController();
		// A web address in the topic text is enough to give the link bar a web entry, which is
		// shown with the http scheme added.
		commands.execute(new RenameCommand(beta, "Beta www.example.com"));
		commands.execute(new FileLinkCommand(beta, Uri.fromFile(notes).toString(), model.resource));
		commands.execute(new TopicImageCommand(beta, Uri.fromFile(photo), model.resource));
		commands.execute(new TopicAttachCommand(beta, Uri.fromFile(memo), "memo.txt", true, model.resource, false));
		// A relation from Beta to Alpha gives Beta's link bar an entry named after Alpha.
		LinkModel relation = new LinkModel(model);
		relation.setSourceID(beta.getID());
		relation.setDestinationID(alpha.getID());
		commands.execute(new InsertLinkCommand(relation));
		// other.mmap is never created; this link sits on Alpha, so its entry shows only once Alpha
		// is selected.
		commands.execute(new FileLinkCommand(alpha, Uri.fromFile(new File(folder, "other.mmap")).toString(), model.resource));
		map.selectNode(beta);

		linkBar(map, "http://www.example.com");
		Intent web = shadowOf(map).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://www.example.com", web.getDataString());

		// A text viewer is installed on the device.
		ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.View");
		ShadowPackageManager packages = shadowOf(map.getPackageManager());
		packages.addActivityIfNotPresent(viewer);
		IntentFilter text = new IntentFilter(Intent.ACTION_VIEW);
		text.addCategory(Intent.CATEGORY_DEFAULT);
		text.addDataType("text/plain");
		// The filter matches VIEW on text/plain data, which is the type the file link's intent
		// carries below.
		packages.addIntentFilterForActivity(viewer, text);
		linkBar(map, "notes.txt");
		Intent file = shadowOf(map).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, file.getAction());
		assertEquals("text/plain", file.getType());
		assertEquals(notes.getPath(), file.getData().getPath());

		linkBar(map, map.getString(R.string.map_hyperlink_image));
		// Image and attachment entries start a wrapping intent whose EXTRA_INTENT holds the view
		// intent that is checked.
		Intent image = shadowOf(map).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/*", image.getType());
		// Only the length is compared: the viewed file holds as many bytes as photo.jpg, which is
		// four.
		assertEquals(Files.readAllBytes(photo.toPath()).length, new File(image.getData().getPath()).length());

		linkBar(map, "memo.txt");
		Intent attachment = shadowOf(map).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, attachment.getAction());
		assertEquals("memo", new String(Files.readAllBytes(new File(attachment.getData().getPath()).toPath())));

		// Tapping the relation entry moves the selection to Alpha, which is why Alpha's map link
		// can be tapped next.
		linkBar(map, "Alpha");
		assertSame(alpha, map.getSelectedNode());

		// A link to another map opens it through Home, relative to this map's folder.
		linkBar(map, "other.mmap");
		Intent home = shadowOf(map).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		assertEquals("system://open_relative", home.getDataString());
		assertEquals("other.mmap", home.getStringExtra("relativePath"));
	}

	/**
	 * Names must be at least four characters long, or substring throws
	 * StringIndexOutOfBoundsException.
	 */
	private static File write(File file) throws Exception {
		Files.write(file.toPath(), file.getName().substring(0, 4).getBytes());
		return file;
	}
}
