/*
 * Runs a Dropbox account through the app against a local folder named by the dropbox.root system
 * property, which setUp seeds with plan.mmap before each test. Its static helpers (addAccount,
 * operators, accounts, browse, find, tryOpen, openForEdit, save, sync, await, read) act as the
 * settings screen, Home and the editor would, and BoxAccountTest imports them too. Each helper
 * starts an asynchronous operator call, stores the outcome in an AtomicReference and runs the main
 * looper until it is set. A test adds the account, takes the cached "dropbox" operator from the
 * activity's UriOperatorManager and calls the helpers in order: browse before find, openForEdit
 * before save.
 */
package com.prilenex.android.manager.uri.impl;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.widget.ListView;
import com.prilenex.android.Host;

import com.prilenex.android.TestServers;
import com.prilenex.android.content.CacheTable;
import com.prilenex.android.manager.uri.FileMeta;
import com.prilenex.android.manager.uri.Meta;
import com.prilenex.android.manager.uri.UriAccountManager;
import com.prilenex.android.manager.uri.UriCacheOperator;
import com.prilenex.android.manager.uri.UriOperator;
import com.prilenex.android.manager.uri.UriOperatorManager;
import com.prilenex.android.manager.uri.event.OnFinishedSavingEvent;
import com.prilenex.android.mapping.models.ResourceModel;
import com.prilenex.android.mapping.preferences.AppPreferences;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import roboguice.RoboGuice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A Dropbox account (the stand-in's folder under dropbox.root) added from the settings screen,
 * browsed, a map opened from it, saved back and synced, through the cached operator the app builds.
 */
@RunWith(RobolectricTestRunner.class)
public class DropboxAccountTest {

	/**
	 * The remote side of the account: tests write files here to act as the server and read them
	 * back to check uploads.
	 */
	private File dropbox;

	@Before
	public void setUp() throws Exception {
		TestServers.start();
		dropbox = new File(System.getProperty("dropbox.root"));
		// Overwritten before each test, so every test starts with plan.mmap reading "seeded".
		Files.write(new File(dropbox, "plan.mmap").toPath(), "seeded".getBytes(StandardCharsets.UTF_8));
	}

	@After
	public void tearDown() {
		TestServers.stop();
	}

	/** Runs the main looper until done holds, for at most 30 s. */
	static void await(BooleanSupplier done) {
		Host.await("condition", done);
	}

	/** Settings, "Add account", then the type named typeName, as a user does. */
	static AppPreferences addAccount(String typeName) {
		AppPreferences settings = Robolectric.buildActivity(AppPreferences.class).setup().get();
		// The accounts group is the screen's first preference and "Add account" is its last item;
		// the title assertion catches a changed layout before the click.
		PreferenceGroup accounts = (PreferenceGroup) settings.getPreferenceScreen().getPreference(0);
		Preference add = accounts.getPreference(accounts.getPreferenceCount() - 1);
		assertEquals("Add account", add.getTitle());
		// The click listener is called directly rather than through a view; it opens a list dialog
		// of account types.
		add.getOnPreferenceClickListener().onPreferenceClick(add);
		AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
		ListView types = choose.getListView();
		// Matching uses equals on each adapter item, so the items must be strings equal to
		// typeName; idle then runs the work the choice posted before the settings screen is
		// returned.
		for (int i = 0; i < types.getCount(); i++) {
			if (typeName.equals(types.getItemAtPosition(i))) {
				shadowOf(choose).clickOnItem(i);
				shadowOf(Looper.getMainLooper()).idle();
				return settings;
			}
		}
		// No offered type matched, so the test fails with the name it looked for.
		throw new AssertionError(typeName + " not offered");
	}

	static UriOperatorManager operators(Activity host) {
		// Both lookups go through the activity's RoboGuice injector, so a test gets the manager
		// objects the app itself uses for that activity.
		return RoboGuice.getInjector(host).getInstance(UriOperatorManager.class);
	}

	static UriAccountManager accounts(Activity host) {
		return RoboGuice.getInjector(host).getInstance(UriAccountManager.class);
	}

	@Test
	public void addAccountFromSettingsLinksAndListsIt() {
		Activity settings = addAccount("Dropbox");

		assertTrue(accounts(settings).contains("dropbox"));
		// Linking stores ACCESS_KEY in the "prefs" shared preferences; only that a value exists is
		// checked, not what it is.
		assertNotNull(settings.getSharedPreferences("prefs", 0).getString("ACCESS_KEY", null));
		PreferenceGroup listed = (PreferenceGroup) ((AppPreferences) settings).getPreferenceScreen().getPreference(0);
		// The new account is listed first in the group, ahead of "Add account".
		assertEquals("Dropbox", listed.getPreference(0).getTitle());
	}

	@Test
	public void browseThenOpenAMap() throws Exception {
		// Unlike Box, the operator is registered as soon as the account is added, so no separate
		// load step is needed.
		UriCacheOperator dropboxOp = (UriCacheOperator) operators(addAccount("Dropbox")).get("dropbox");

		Meta plan = find(browse(dropboxOp), "plan.mmap");
		assertEquals("seeded", read(new File(openForEdit(dropboxOp, plan).getLocation().getPath())));
	}

	@Test
	public void savedMapGoesBackToDropbox() throws Exception {
		UriCacheOperator dropboxOp = (UriCacheOperator) operators(addAccount("Dropbox")).get("dropbox");
		Meta plan = find(browse(dropboxOp), "plan.mmap");

		save(dropboxOp, plan, openForEdit(dropboxOp, plan), "edited");

		final File remote = new File(dropbox, "plan.mmap");
		// read returns "" while the file is missing or unreadable, so the condition is false
		// rather than throwing; the upload and the sync must both be done.
		await(() -> read(remote).equals("edited") && !dropboxOp.isSyncing());
	}

	@Test
	public void syncBringsAMapAddedInDropbox() throws Exception {
		UriCacheOperator dropboxOp = (UriCacheOperator) operators(addAccount("Dropbox")).get("dropbox");
		Files.write(new File(dropbox, "new.mmap").toPath(), "fresh".getBytes(StandardCharsets.UTF_8));

		sync(dropboxOp);

		assertTrue(dropboxOp.contentsExists(Uri.parse("dropbox:///new.mmap")));
	}

	/** What the editor does once it has written the file: MapActivity's OnFinishedSavingEvent. */
	static void save(UriCacheOperator op, Meta item, FileMeta file, String text) throws Exception {
		// The text goes into the cached file the operator handed out; the event that follows only
		// carries the ResourceModel pointing at it, filled with item, file, title and a save count
		// of 1.
		Files.write(new File(file.getLocation().getPath()).toPath(), text.getBytes(StandardCharsets.UTF_8));
		ResourceModel resource = new ResourceModel();
		resource.setItem(item);
		resource.setFileMeta(file);
		resource.setTitle(item.getName());
		resource.setSaveCount(1);
		// Fired through the operator's own event manager; the upload happens later, so callers
		// must wait for it.
		op.getContextManager().getEventManager().fire(new OnFinishedSavingEvent(resource));
	}

	/**
	 * A user sync, waited for. The app drops a request that meets the start or the end of another
	 * sync (one a change started); then, as a user would, it is asked for again.
	 */
	static void sync(UriCacheOperator op) {
		// Stays null until the callback reports complete or aborted.
		final AtomicReference<String> end = new AtomicReference<String>();
		UriCacheOperator.SyncCallback callback = new UriCacheOperator.SyncCallback() {
			public void onSyncProgress(int percent, int insync) {
			}

			public void onSyncComplete(String scheme) {
				end.set("complete");
			}

			public void onSyncAborted(String scheme) {
				end.set("aborted");
			}
		};
		// Up to three requests. Each waits until the callback answers, or until the operator is
		// idle and more than 3 s have passed since the request; a dropped request leaves end null
		// and the loop asks again, and after three tries the assertion fails.
		for (int tries = 0; end.get() == null && tries < 3; tries++) {
			op.sync(true, callback);
			long asked = System.currentTimeMillis();
			// && binds tighter than ||: done when end is set, or when no sync runs and 3000 ms
			// have passed since this request.
			await(() -> end.get() != null || !op.isSyncing() && System.currentTimeMillis() - asked > 3000);
		}
		assertEquals("complete", end.get());
	}

	static String read(File file) {
		try {
			return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		} catch (java.io.IOException e) {
			// A missing or unreadable file reads as "", never as an exception.
			return "";
		}
	}

	/** Lists the root as the home tab does: the cached view, then the remote's update. */
	static List<Meta> browse(UriCacheOperator op) {
		final AtomicReference<List<Meta>> added = new AtomicReference<List<Meta>>();
		// Starts from the cache table's root meta for the operator's root and scheme; only
		// newItems from the update are kept, so an item already cached and unchanged would not be
		// returned.
		op.get(CacheTable.getRootMeta(op.getRoot(), op.getScheme()), new UriCacheOperator.MultiGetCallback() {
			public void onUpdateInitiated() {
			}

			public void onUpdate(Meta meta, List<Meta> newItems, List<Meta> updated, List<Meta> deleted) {
				added.set(newItems);
			}

			public void onNetworkError() {
				// Every failure gives an empty list, so find fails with a message instead of await
				// running out of time.
				added.set(new ArrayList<Meta>());
			}

			public void onCancelled() {
				added.set(new ArrayList<Meta>());
			}

			public void onComplete(Meta meta, List<Meta> selected) {
			}

			public void onPermissionDenied() {
				added.set(new ArrayList<Meta>());
			}

			public void onItemNotFound(Meta source) {
				added.set(new ArrayList<Meta>());
			}
		});
		await(() -> added.get() != null);
		return added.get();
	}

	static Meta find(List<Meta> items, String name) {
		for (Meta item : items) {
			if (name.equals(item.getName())) {
				return item;
			}
		}
		// Lists what was found, so a missing name shows what browse returned.
		throw new AssertionError(name + " not in " + items);
	}

	/** Downloads the item into the cache and opens it for editing, as Home does: the file to edit, or what went wrong. */
	static Object tryOpen(final UriCacheOperator op, final Meta item) {
		final AtomicReference<Object> result = new AtomicReference<Object>();
		// The file is downloaded into the cache first, and edit is only asked for after it
		// succeeds; the result is a FileMeta or a word naming what went wrong.
		op.cache(item, new UriCacheOperator.CacheCallback() {
			public void onSuccess() {
				op.edit(item, true, false, new UriOperator.EditFileCallback() {
					public void onReady(FileMeta file, boolean isRemote) {
						result.set(file);
					}

					public void onRemoteReady(Meta meta, FileMeta file) {
						result.set(file);
					}

					public void onFileNotFound(Meta meta) {
						result.set("not found");
					}

					public void onFileIsRemote(Meta meta) {
						result.set("remote");
					}
				});
			}

			public void onFailure() {
				// A general download failure and a not-found answer are told apart, so tests can
				// assert which one happened.
				result.set("download failed");
			}

			public void onFailureNotFound() {
				result.set("download: not found");
			}

			public void onProgress(long done, long total) {
			}
		});
		await(() -> result.get() != null);
		return result.get();
	}

	static FileMeta openForEdit(UriCacheOperator op, Meta item) {
		Object result = tryOpen(op, item);
		// When the result is a word rather than a file, that word becomes the failure message.
		assertTrue(String.valueOf(result), result instanceof FileMeta);
		return (FileMeta) result;
	}
}
