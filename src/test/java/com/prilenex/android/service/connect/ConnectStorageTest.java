/*
 * Drives a Connect account's remote operator against test servers, which are started in setUp and
 * stopped in tearDown. setUp logs in through ConnectFixture and casts the account's remote
 * operator to ConnectOperatorImpl. It also takes the command builder from the host's injector and
 * reads the root Meta from CacheTable. Mutations go through run, which hands a built command to
 * modify and polls until an Outcome records onComplete. browse, open, edit and the account-list
 * test wait the same way, on state their callbacks set. upload, children and child are built on
 * run and browse, so each test can check the server's listing after a change.
 */
package com.prilenex.android.service.connect;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.prilenex.android.TestServers;
import com.prilenex.android.content.CacheTable;
import com.prilenex.android.manager.uri.FileMeta;
import com.prilenex.android.manager.uri.Meta;
import com.prilenex.android.manager.uri.OperatorMeta;
import com.prilenex.android.manager.uri.UriCacheOperator;
import com.prilenex.android.manager.uri.UriCommand;
import com.prilenex.android.manager.uri.UriCommandBuilder;
import com.prilenex.android.manager.uri.UriMutator;
import com.prilenex.android.manager.uri.UriOperator;
import com.prilenex.android.manager.uri.UriOperatorAccounts;
import com.prilenex.android.manager.uri.impl.ConnectOperatorImpl;
import com.prilenex.android.mapping.activities.EditorUi;
import com.prilenex.android.mapping.activities.MapActivity;
import com.prilenex.android.mapping.activities.MapScreen;
import com.prilenex.android.mapping.models.NodeModel;
import com.prilenex.stubs.server.StubServers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import net.evvonor.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import roboguice.RoboGuice;

import static com.prilenex.android.service.connect.ConnectFixture.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * A Connect account's remote operator against the replacement server: browse, open, upload,
 * save, create, rename, delete and tag, each through the commands the app builds.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectStorageTest {

	private UriCacheOperator account;
	private ConnectOperatorImpl remote;
	private UriCommandBuilder commands;
	private Meta root;

	@Before
	public void setUp() throws Exception {
		TestServers.start();
		Activity host = ConnectFixture.host();
		// The logged-in account supplies both the remote operator and the environment urls checked
		// later.
		account = ConnectFixture.logIn(host);
		remote = (ConnectOperatorImpl) account.getRemoteOperator();
		commands = RoboGuice.getInjector(host).getInstance(UriCommandBuilder.class);
		// The root Meta is looked up by the remote's root uri and authority; newItem uses its uri
		// as the parent of top-level uploads and folders.
		root = CacheTable.getRootMeta(remote.getRoot(), remote.getAuthority());
	}

	@After
	public void tearDown() {
		TestServers.stop();
	}

	/** What a mutation reported, once onComplete came. */
	static class Outcome implements UriMutator.OnMutateProgressCallback {
		Meta result;
		boolean failed;
		boolean parentNotFound;
		/**
		 * A count rather than a flag, so run can check that onComplete came exactly once.
		 */
		int completes;

		public void onSuccess(Meta response) {
			result = response;
		}

		public void onFailure() {
			failed = true;
		}

		public void onComplete() {
			completes++;
		}

		public void onProgress(long bytesDone, long bytesTotal) {
		}

		public void onParentNotFound() {
			parentNotFound = true;
		}
	}

	private Outcome run(UriCommand command) {
		final Outcome outcome = new Outcome();
		// The outcome is passed as the command's progress callback; only onComplete ends the wait.
		remote.modify(command, outcome, false);
		await(() -> outcome.completes > 0);
		// A second completion seen by this point fails the test.
		assertEquals(1, outcome.completes);
		return outcome;
	}

	private File local(String text) throws Exception {
		// A temporary .mmap file that is removed when the JVM exits.
		File file = File.createTempFile("map", ".mmap");
		file.deleteOnExit();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/** A new item as the app describes it before upload: a file uri under the parent. */
	private static Meta newItem(Meta parent, String name, String type) {
		// A random UUID path gives each new item its own file uri; the authority is the parent's.
		Meta item = new Meta(Uri.parse("file:/" + UUID.randomUUID()), parent.getAuthority());
		item.setParent(parent.getUri());
		item.setName(name);
		item.setType(type);
		return item;
	}

	private Meta upload(String name, String text) throws Exception {
		Outcome put = run(commands.putFile(Uri.fromFile(local(text)), newItem(root, name, "FILE")));
		// The uploaded item's Meta, as the server returned it through onSuccess, is what later
		// steps use.
		assertFalse(put.failed);
		return put.result;
	}

	/** "complete", "notFound", ... and the children on complete. */
	private String browse(Meta folder, List<Meta> children) {
		// Set by the callbacks and polled by await until one of the four outcomes arrives.
		final AtomicReference<String> outcome = new AtomicReference<String>();
		remote.get(folder, new UriOperator.Callbacks() {
			public void onComplete(Meta source, List<Meta> result) {
				// Children are only collected on completion; other outcomes leave the list
				// untouched.
				children.addAll(result);
				outcome.set("complete");
			}

			public void onPermissionDenied() {
				outcome.set("denied");
			}

			public void onCancelled() {
				outcome.set("cancelled");
			}

			public void onItemNotFound(Meta source) {
				outcome.set("notFound");
			}
		});
		await(() -> outcome.get() != null);
		return outcome.get();
	}

	private List<Meta> children(Meta folder) {
		List<Meta> children = new ArrayList<Meta>();
		assertEquals("complete", browse(folder, children));
		return children;
	}

	/**
	 * Returns null when no child has the name; name.equals also handles a child without a name.
	 */
	private Meta child(Meta folder, String name) {
		for (Meta meta : children(folder)) {
			if (name.equals(meta.getName())) {
				return meta;
			}
		}
		return null;
	}

	private byte[] open(Meta item) throws Exception {
		final AtomicReference<FileMeta> file = new AtomicReference<FileMeta>();
		remote.getFile(item, new UriOperator.GetFileCallback() {
			public boolean onStart() {
				return true;
			}

			public void onFailureNotFound() {
				// Failures throw inside the callback rather than ending the wait with a result.
				throw new AssertionError("not found");
			}

			public void onFailure() {
				throw new AssertionError("failure");
			}

			public void onSuccess(FileMeta meta) {
				file.set(meta);
			}

			public void onProgress(long max, long downloaded) {
			}
		});
		await(() -> file.get() != null);
		// The downloaded copy is read from the local path in the FileMeta's location.
		return Files.readAllBytes(new File(file.get().getLocation().getPath()).toPath());
	}

	@Test
	public void browseListsTheFolderWithItemUrisOfTheAccount() throws Exception {
		Meta map = upload("Plan.mmap", "<map/>");

		List<Meta> children = children(root);
		assertEquals(1, children.size());
		assertEquals(map.getUri(), children.get(0).getUri());
		// The listed uri is the remote's scheme, then ":/", then the item id.
		assertEquals(remote.getScheme() + ":/" + map.getId(), children.get(0).getUri().toString());
		assertEquals(root.getUri(), children.get(0).getParent());
		assertEquals("FILE", children.get(0).getType());
	}

	@Test
	public void uploadedMapOpensWithTheSameBytes() throws Exception {
		Meta map = upload("Plan.mmap", "<map><node TEXT='a'/></map>");

		assertEquals(remote.getScheme(), map.getUri().getScheme());
		assertArrayEquals("<map><node TEXT='a'/></map>".getBytes(StandardCharsets.UTF_8), open(map));
	}

	@Test
	public void savingAChangedMapReplacesItsContents() throws Exception {
		Meta map = upload("Plan.mmap", "<map/>");

		Outcome save = run(commands.putFile(Uri.fromFile(local("<map changed='1'/>")), map));

		assertEquals(map.getUri(), save.result.getUri());
		// The returned Meta keeps the uri but carries a higher version than the first upload's.
		assertTrue(save.result.getVersion() > map.getVersion());
		assertArrayEquals("<map changed='1'/>".getBytes(StandardCharsets.UTF_8), open(map));
	}

	@Test
	public void createRenameAndDeleteAFolder() {
		Outcome created = run(commands.createFolder(root.getUri(), newItem(root, "Projects", "FOLDER")));
		assertNotNull(child(root, "Projects"));
		assertEquals(created.result.getUri(), child(root, "Projects").getUri());

		// A copy is renamed so that created.result keeps its original name for the later uri
		// checks.
		Meta renamed = Meta.copy(created.result);
		renamed.setName("Archive");
		assertEquals("Archive", run(commands.updateDetails(renamed)).result.getName());
		// Renaming keeps the folder's uri; only the listed name changes.
		assertEquals(created.result.getUri(), child(root, "Archive").getUri());

		Outcome deleted = run(commands.delete(renamed));
		assertTrue(deleted.result.getVolatileState().isDeleted());
		// An empty listing after deletion also shows that the root held nothing else in this test.
		assertTrue(children(root).isEmpty());
	}

	@Test
	public void favouriteTagIsAddedThenRemoved() throws Exception {
		Meta map = upload("Plan.mmap", "<map/>");

		// Adding the "favorite" tag shows as isStarred, both on the returned Meta and on a fresh
		// listing.
		Meta starred = run(commands.addTags(map, Arrays.asList("favorite"))).result;
		assertTrue(starred.isStarred());
		assertTrue(child(root, "Plan.mmap").isStarred());

		Meta unstarred = run(commands.removeTags(starred, Arrays.asList("favorite"))).result;
		assertFalse(unstarred.isStarred());
		assertFalse(child(root, "Plan.mmap").isStarred());
	}

	@Test
	public void uploadIntoAMissingFolderReportsParentNotFoundAndTheQueueGoesOn() throws Exception {
		Meta gone = run(commands.createFolder(root.getUri(), newItem(root, "Gone", "FOLDER"))).result;
		// Deleting the new folder leaves a parent uri the server no longer knows.
		run(commands.delete(gone));

		Outcome put = run(commands.putFile(Uri.fromFile(local("<map/>")), newItem(gone, "Plan.mmap", "FILE")));
		// The put reports onParentNotFound for the deleted parent, and the upload that follows
		// shows that later commands still complete.
		assertTrue(put.parentNotFound);
		assertNotNull(upload("Next.mmap", "<map/>"));
	}

	@Test
	public void failedCreateAndSaveReachTheCaller() throws Exception {
		Meta gone = run(commands.createFolder(root.getUri(), newItem(root, "Gone", "FOLDER"))).result;
		run(commands.delete(gone));

		assertTrue(run(commands.createFolder(gone.getUri(), newItem(gone, "Sub", "FOLDER"))).failed);
		// A copy of the deleted folder, typed FILE, gives putFile and addTags an item that no
		// longer exists on the server.
		Meta missing = Meta.copy(gone);
		missing.setType("FILE");
		assertTrue(run(commands.putFile(Uri.fromFile(local("<map/>")), missing)).failed);
		assertTrue(run(commands.addTags(missing, Arrays.asList("favorite"))).failed);
	}

	@Test
	public void browsingADeletedFolderReportsItNotFound() {
		Meta gone = run(commands.createFolder(root.getUri(), newItem(root, "Gone", "FOLDER"))).result;
		run(commands.delete(gone));

		// Browsing a deleted folder ends in onItemNotFound, which browse reports as "notFound".
		assertEquals("notFound", browse(gone, new ArrayList<Meta>()));
	}

	@Test
	public void editingAMapDeletedOnTheServerReportsItNotFound() throws Exception {
		Meta map = upload("Plan.mmap", "<map/>");
		run(commands.delete(map));

		final AtomicReference<Meta> notFound = new AtomicReference<Meta>();
		// Only onFileNotFound is allowed; any other callback fails the test, and the wait ends
		// once the missing item is reported.
		remote.edit(map, false, false, new UriOperator.EditFileCallback() {
			public void onReady(FileMeta file, boolean isRemote) {
				throw new AssertionError("ready");
			}

			public void onRemoteReady(Meta item, FileMeta file) {
				throw new AssertionError("remote ready");
			}

			public void onFileNotFound(Meta item) {
				notFound.set(item);
			}

			public void onFileIsRemote(Meta item) {
				throw new AssertionError("remote");
			}
		});
		await(() -> notFound.get() != null);
	}

	@Test
	public void anAccountListThatCannotBeFetchedIsReported() {
		final AtomicBoolean failed = new AtomicBoolean();
		// With the servers stopped, fetching the account views must end in onNetworkFailure rather
		// than a list.
		TestServers.stop();
		remote.getAccountsManager().getAccountViews(new UriOperatorAccounts.GetAccountViewsCallback() {
			public void onSuccess(List<OperatorMeta> views) {
				throw new AssertionError("listed");
			}

			public void onNetworkFailure() {
				failed.set(true);
			}
		});
		await(failed::get);
	}

	@Test
	public void environmentUrlsAreTheConfiguredServer() {
		assertEquals(StubServers.connectUrl(), account.getEnvironmentUrl());
		// Both the plain and the presentable environment url equal the stub Connect server's url.
		assertEquals(StubServers.connectUrl(), account.getPresentableEnvironmentUrl());
	}

	@Test
	public void aConnectMapPickedAsHyperlinkLinksToItsShareUrl() throws Exception {
		Meta map = upload("Plan.mmap", "<map/>");
		ActivityController<MapActivity> editor = EditorUi.openFromHome();
		// The topic object is taken from the screen so its link can be read after the picker
		// answers.
		NodeModel topic = MapScreen.topic("Beta");
		editor.get().selectNode(topic);
		// Opens menu 2 of the editor, then the node-link item, which starts the picker whose
		// result is answered below.
		EditorUi.menu(editor.get(), 2);
		EditorUi.press(editor.get(), R.string.menu_node_link);

		// Home answers the picked map as its onItemSelected does.
		EditorUi.answer(editor, Activity.RESULT_OK, new Intent().setData(map.getUri()).putExtra("itemJson", map.toJsonObject().toString()));

		// The link is the Connect url, "/link/#!file=" and the map id, not the map's own item uri.
		assertEquals(StubServers.connectUrl() + "/link/#!file=" + map.getId(), topic.getLink());
	}
}
