/*
 * Tests account work that goes beyond local files: Connect favourite and offline, Dropbox sync and
 * conflicts, and removing an account in settings. Each test starts the test servers and creates an
 * account, either through ConnectFixture's login or DropboxAccountTest.addAccount. It then drives
 * Home or settings and checks the result on the server side: the server item, the Dropbox folder
 * on disk, or the notification manager. homeItem, upload and remoteItem block on await until an
 * asynchronous listing or upload reports back, so each step sees the state the previous one
 * produced.
 */
package com.prilenex.android.manager.uri.impl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.widget.ListView;

import com.prilenex.android.HomeActivity;
import com.prilenex.android.TestServers;
import com.prilenex.android.content.CacheTable;
import com.prilenex.android.home.HomeFilesTest;
import com.prilenex.android.manager.state.impl.EditingState;
import com.prilenex.android.manager.ui.impl.UiManagerImpl;
import com.prilenex.android.manager.uri.FileMeta;
import com.prilenex.android.manager.uri.Meta;
import com.prilenex.android.manager.uri.UriAccountManager;
import com.prilenex.android.manager.uri.UriCacheOperator;
import com.prilenex.android.manager.uri.UriCommandBuilder;
import com.prilenex.android.manager.uri.UriMutator;
import com.prilenex.android.manager.uri.UriOperator;
import com.prilenex.android.manager.uri.event.OnFinishedSavingEvent;
import com.prilenex.android.mapping.App;
import com.prilenex.android.mapping.activities.MapActivity;
import com.prilenex.android.mapping.activities.MapScreen;
import com.prilenex.android.mapping.command.RenameCommand;
import com.prilenex.android.mapping.file.MapFactory;
import com.prilenex.android.mapping.models.ResourceModel;
import com.prilenex.android.mapping.preferences.AppPreferences;
import com.prilenex.android.service.connect.ConnectFixture;
import com.prilenex.android.ui.PresentableMeta;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import roboguice.RoboGuice;

import static com.prilenex.android.manager.uri.impl.DropboxAccountTest.addAccount;
import static com.prilenex.android.manager.uri.impl.DropboxAccountTest.await;
import static com.prilenex.android.manager.uri.impl.DropboxAccountTest.operators;
import static com.prilenex.android.manager.uri.impl.DropboxAccountTest.sync;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Account jobs on the home screen and in settings: favourite and offline on Connect, a Dropbox sync
 * with a tag difference, a conflict's notification, a Dropbox conflict left by the editor and its
 * resolution, and removing an account and adding it again.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	@Before
	public void setUp() throws Exception {
		TestServers.start();
	}

	@After
	public void tearDown() {
		TestServers.stop();
	}

	/** Home once its list shows the named item; gives that item. */
	static Meta homeItem(HomeActivity home, String name) {
		final AtomicReference<Meta> found = new AtomicReference<Meta>();
		// The loop does not stop at a match, so with duplicate names the last one wins. found is
		// never cleared, so once set it ends the wait.
		await(() -> {
			ListView list = HomeFilesTest.list(home);
			for (int i = 0; list != null && i < list.getCount(); i++) {
				Meta item = ((PresentableMeta) list.getAdapter().getItem(i)).getItem();
				if (name.equals(item.getName())) {
					found.set(item);
				}
			}
			return found.get() != null;
		});
		return found.get();
	}

	/** The login screen's way in (ConnectFixture.logIn), then Plan.mmap uploaded; gives the account. */
	static UriCacheOperator logInToConnect() throws Exception {
		Activity login = ConnectFixture.host();
		UriCacheOperator account = ConnectFixture.logIn(login);
		// The new account starts with Plan.mmap on its server, so Home has an item to act on.
		upload(login, account, "Plan.mmap");
		return account;
	}

	/** Uploads a map to the account's server folder, as a new item is uploaded. */
	static void upload(Activity host, UriCacheOperator account, String name) throws Exception {
		File file = File.createTempFile("map", ".mmap");
		Files.write(file.toPath(), "<map/>".getBytes(StandardCharsets.UTF_8));
		UriOperator remote = account.getRemoteOperator();
		// A random UUID gives each upload its own item URI, so repeated uploads in one test do not
		// collide.
		Meta item = new Meta(Uri.parse("file:/" + UUID.randomUUID()), remote.getAuthority());
		item.setParent(remote.getRoot());
		item.setName(name);
		item.setType("FILE");
		final AtomicBoolean done = new AtomicBoolean();
		// Failure or a missing parent throws AssertionError from the callback. Only onComplete
		// ends the wait below.
		remote.modify(RoboGuice.getInjector(host).getInstance(UriCommandBuilder.class).putFile(Uri.fromFile(file), item),
				new UriMutator.OnMutateProgressCallback() {
					public void onSuccess(Meta response) {
					}

					public void onFailure() {
						throw new AssertionError("upload failed");
					}

					public void onComplete() {
						done.set(true);
					}

					public void onProgress(long done, long total) {
					}

					public void onParentNotFound() {
						throw new AssertionError("no parent");
					}
				}, false);
		await(done::get);
	}

	/** The item of that name in the root folder of the account's server, as the remote lists it. */
	static Meta remoteItem(UriOperator remote, String name) {
		final AtomicReference<List<Meta>> children = new AtomicReference<List<Meta>>();
		// Only onComplete fills the list. Denied, cancelled or not-found leave it null, so those
		// outcomes never satisfy the wait.
		remote.get(CacheTable.getRootMeta(remote.getRoot(), remote.getAuthority()), new UriOperator.Callbacks() {
			public void onComplete(Meta source, List<Meta> result) {
				children.set(result);
			}

			public void onPermissionDenied() {
			}

			public void onCancelled() {
			}

			public void onItemNotFound(Meta source) {
			}
		});
		await(() -> children.get() != null);
		for (Meta item : children.get()) {
			if (name.equals(item.getName())) {
				return item;
			}
		}
		// The message lists what the server did hold, to show why the name was missed.
		throw new AssertionError(name + " not in " + children.get());
	}

	@Test
	public void favouriteAndOfflineOnAConnectItem() throws Exception {
		UriCacheOperator account = logInToConnect();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent()).setup().get();
		// The manager gets null for its first and third arguments. Only the command builder and
		// the operators are needed for favourite and offline.
		UiManagerImpl ui = new UiManagerImpl(null, RoboGuice.getInjector(home).getInstance(UriCommandBuilder.class), null,
				operators(home));

		Meta plan = homeItem(home, "Plan.mmap");
		ui.favorite(plan);
		// Home's list must show the star before offline is requested.
		await(() -> homeItem(home, "Plan.mmap").isStarred());
		ui.offline(plan);

		assertTrue(account.isOfflineEnabled(plan));
		// The final check reads the server only after the item is cached and no sync is running.
		await(() -> account.isCached(plan) && !account.isSyncing());
		assertTrue(remoteItem(account.getRemoteOperator(), "Plan.mmap").isStarred());
	}

	@Test
	public void dropboxSyncWithATagDifferenceCompletes() throws Exception {
		// dropbox.root is the folder the test servers use as the Dropbox side. A file written
		// there is what the new account lists.
		Files.write(new File(System.getProperty("dropbox.root"), "plan.mmap").toPath(), "<map/>".getBytes(StandardCharsets.UTF_8));
		UriCacheOperator dropbox = (UriCacheOperator) operators(addAccount("Dropbox")).get("dropbox");
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent()).setup().get();
		Meta plan = homeItem(home, "plan.mmap");
		new UiManagerImpl(null, RoboGuice.getInjector(home).getInstance(UriCommandBuilder.class), null, operators(home))
				.favorite(plan);
		await(() -> homeItem(home, "plan.mmap").isStarred());

		// The sync after the favourite must complete.
		sync(dropbox);
	}

	@Test
	public void removeAnAccountInSettingsKeepsOneOfTheSameNameAndItCanBeAddedAgain() throws Exception {
		// A Connect account folder that happens to be named like the Dropbox account.
		TestServers.stop();
		// Servers read connect.account on start, so the Connect account folder is named "Dropbox".
		// The property is cleared in finally so later tests start normal servers.
		System.setProperty("connect.account", "Dropbox");
		try {
			TestServers.start();
		} finally {
			System.clearProperty("connect.account");
		}
		String connect = logInToConnect().getScheme();
		AppPreferences settings = addAccount("Dropbox");
		UriAccountManager accounts = RoboGuice.getInjector(settings).getInstance(UriAccountManager.class);
		assertTrue(accounts.contains("dropbox"));

		PreferenceGroup listed = (PreferenceGroup) settings.getPreferenceScreen().getPreference(0);
		for (int i = 0; i < listed.getPreferenceCount(); i++) {
			Preference account = listed.getPreference(i);
			// Every account row whose summary reads "Dropbox" is clicked. The test then checks
			// that only the Dropbox account, not the same-named Connect one, is gone.
			if ("Dropbox".equals(String.valueOf(account.getSummary()))) {
				account.getOnPreferenceClickListener().onPreferenceClick(account);
			}
		}
		// Confirms the removal dialog. Idling runs the removal before the account checks.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(accounts.contains("dropbox"));
		assertTrue(accounts.contains(connect));
		UriCacheOperator dropbox = (UriCacheOperator) operators(addAccount("Dropbox")).get("dropbox");
		assertTrue(accounts.contains("dropbox"));
		// A fresh sync on the re-added account must work after the removal.
		sync(dropbox);
	}

	@Test
	public void aDropboxMapChangedOnBothSidesShowsAConflictNotification() throws Exception {
		File remote = new File(System.getProperty("dropbox.root"), "plan.mmap");
		Files.write(remote.toPath(), "<map/>".getBytes(StandardCharsets.UTF_8));
		UriCacheOperator dropbox = (UriCacheOperator) operators(addAccount("Dropbox")).get("dropbox");
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent()).setup().get();
		homeItem(home, "plan.mmap");
		ListView list = (ListView) home.findViewById(android.R.id.list);
		// Row 0 is plan.mmap, the account's only file. Tapping it yields the editor intent, whose
		// extras rebuild the editor's resource below.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		await(() -> shadowOf(home).peekNextStartedActivity() != null);
		Intent editor = shadowOf(home).getNextStartedActivity();

		// Someone changes the map in Dropbox while it is open here; then the editor saves it.
		Files.write(remote.toPath(), "<map>theirs</map>".getBytes(StandardCharsets.UTF_8));
		// The remote copy is dated a minute ahead, so it reads as newer than the local one.
		remote.setLastModified(System.currentTimeMillis() + 60000);
		Files.write(new File(editor.getData().getPath()).toPath(), "<map>mine</map>".getBytes(StandardCharsets.UTF_8));
		ResourceModel resource = new ResourceModel();
		resource.setItem(Meta.fromJson(editor.getStringExtra("itemJson")));
		FileMeta file = new FileMeta((Uri) editor.getParcelableExtra("uri"), editor.getType());
		file.setAuthority(editor.getStringExtra("authority"));
		file.setLocation(editor.getData());
		resource.setFileMeta(file);
		// A save count of 1 marks the resource as saved during the edit. Both sides have now
		// changed, which is the conflict the notification reports.
		resource.setSaveCount(1);
		// As the editor does on closing: it leaves the editing state, and its last save ends the edit.
		dropbox.getContextManager().getStateManager().exitState(resource.getItem().getUri(), EditingState.class);
		// The state is left before the event fires, in the order the editor uses.
		dropbox.getContextManager().getEventManager().fire(new OnFinishedSavingEvent(resource));

		NotificationManager manager = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
		await(() -> shadowOf(manager).size() == 1);
		// Exactly one notification, whose text is the conflicting file's name.
		assertEquals("plan.mmap", shadowOf(shadowOf(manager).getAllNotifications().get(0)).getContentText());
	}

	@Test
	public void aDropboxMapChangedOutsideWhileEditedStaysInConflictAndSavesAsANewCopy() throws Exception {
		File remote = MapScreen.writeMap(new File(System.getProperty("dropbox.root"), "plan.mmap"), "application/mmap");
		UriCacheOperator dropbox = (UriCacheOperator) operators(addAccount("Dropbox")).get("dropbox");
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, new Intent()).setup();
		homeItem(home.get(), "plan.mmap");
		ListView list = HomeFilesTest.list(home.get());
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		await(() -> shadowOf(home.get()).peekNextStartedActivityForResult() != null);
		Intent launch = shadowOf(home.get()).getNextStartedActivityForResult().intent;
		// Home is paused and stopped before the editor opens, as when one activity covers another.
		home.pause().stop();
		ActivityController<MapActivity> editor = MapScreen.open(launch);
		editor.get().getNodeController().getCommandController().execute(new RenameCommand(App.getCurrentMap().getRootNode(), "Mine"));

		// A newer version from elsewhere reaches the Dropbox folder while the map is open; then the user leaves the editor.
		byte[] theirs = Files.readAllBytes(MapScreen.sample(File.createTempFile("theirs", ".mmap")).toPath());
		Files.write(remote.toPath(), theirs);
		// As in the test above, the future date makes the outside copy newer than what the editor
		// opened.
		remote.setLastModified(System.currentTimeMillis() + 60000);
		editor.get().onBackPressed();
		editor.pause();
		// The editor's result reaches Home before Home restarts and resumes, in the order Android
		// delivers results.
		shadowOf(home.get()).receiveResult(launch, shadowOf(editor.get()).getResultCode(), shadowOf(editor.get()).getResultIntent());
		home.restart().resume();
		editor.stop().destroy();

		// Home's own refresh of the folder has come and gone.
		long refreshed = System.currentTimeMillis() + 2000;
		// refreshed is fixed before waiting. The wait lasts at least two seconds past that point
		// and until no sync runs, so Home's refresh has finished.
		await(() -> System.currentTimeMillis() > refreshed && !dropbox.isSyncing());
		assertEquals(Meta.ConflictStatus.BLOCKED_VERSION, homeItem(home.get(), "plan.mmap").getConflictStatus());

		ListView shown = HomeFilesTest.list(home.get());
		shown.performItemClick(shown.getAdapter().getView(0, null, shown), 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		// Opening the blocked item shows a dialog. The view tagged "upload_new" saves the local
		// edit as a new copy.
		ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView().findViewWithTag("upload_new").performClick();
		File copy = new File(System.getProperty("dropbox.root"), "Copy of plan.mmap");
		// The copy must hold the editor's rename ("Mine"), while the original remote file must
		// still hold the outside version byte for byte.
		await(() -> copy.exists() && MapFactory.openMap(Uri.fromFile(copy), "application/mmap", "file").getRootNode().getText().equals("Mine"));
		assertArrayEquals(theirs, Files.readAllBytes(remote.toPath()));
	}
}
