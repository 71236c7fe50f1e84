/*
 * Runs a Box account through the app against the test servers, from sign-in to sync. setUp starts
 * TestServers, authenticates a BoxAndroidClient with a fixed token and uploads plan.mmap into
 * folder "0". It keeps the file's id so tests can read, compare or delete the server copy
 * themselves. signIn goes from the settings screen through the OAuth activity, then loads the
 * stored accounts into the operator manager as Home does, and every test uses the cached operator
 * it returns. Most steps reuse DropboxAccountTest's static helpers, which run the main looper
 * until each asynchronous callback has answered, so a test's steps happen in the order written.
 */
package com.prilenex.android.manager.uri.impl;

import android.app.Activity;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.TextView;

import com.box.boxandroidlibv2.BoxAndroidClient;
import com.box.boxandroidlibv2.activities.OAuthActivity;
import com.box.boxandroidlibv2.dao.BoxAndroidOAuthData;
import com.box.boxjavalibv2.BoxConnectionManagerBuilder;
import com.box.boxjavalibv2.dao.BoxOAuthToken;
import com.box.restclientv2.requestsbase.BoxFileUploadRequestObject;
import com.prilenex.android.HomeActivity;
import com.prilenex.android.TestServers;
import com.prilenex.android.manager.uri.Meta;
import com.prilenex.android.manager.uri.UriCacheOperator;
import com.prilenex.android.manager.uri.UriOperator;
import com.prilenex.android.manager.uri.UriOperatorManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import net.evvonor.R;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static com.prilenex.android.manager.uri.impl.DropboxAccountTest.accounts;
import static com.prilenex.android.manager.uri.impl.DropboxAccountTest.addAccount;
import static com.prilenex.android.manager.uri.impl.DropboxAccountTest.await;
import static com.prilenex.android.manager.uri.impl.DropboxAccountTest.browse;
import static com.prilenex.android.manager.uri.impl.DropboxAccountTest.find;
import static com.prilenex.android.manager.uri.impl.DropboxAccountTest.read;
import static com.prilenex.android.manager.uri.impl.DropboxAccountTest.openForEdit;
import static com.prilenex.android.manager.uri.impl.DropboxAccountTest.operators;
import static com.prilenex.android.manager.uri.impl.DropboxAccountTest.save;
import static com.prilenex.android.manager.uri.impl.DropboxAccountTest.sync;
import static com.prilenex.android.manager.uri.impl.DropboxAccountTest.tryOpen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A Box account (the Box replacement server) signed in from the settings screen, browsed, a map
 * opened from it, saved back and synced, through the cached operator the app builds.
 */
@RunWith(RobolectricTestRunner.class)
public class BoxAccountTest {

	private BoxAndroidClient server;
	/**
	 * Server id of the seeded plan.mmap, taken from the upload's result; content() and deleteFile
	 * look the file up by this id, not by its name.
	 */
	private String planId;

	@Before
	public void setUp() throws Exception {
		TestServers.start();
		// This client is private to the test and only seeds or inspects the server; the app signs
		// in with its own client through OAuthActivity.
		server = new BoxAndroidClient("id", "secret", null, null, null, new BoxConnectionManagerBuilder().build());
		server.authenticate(new BoxAndroidOAuthData(Collections.<String, Object>singletonMap(BoxOAuthToken.FIELD_ACCESS_TOKEN, "seed")));
		// Uploads the text "seeded" as plan.mmap into folder "0" before each test, so every test
		// starts from the same remote file.
		planId = server.getFilesManager().uploadFile(BoxFileUploadRequestObject.uploadFileRequestObject("0", "plan.mmap",
				new ByteArrayInputStream("seeded".getBytes(StandardCharsets.UTF_8)))).getId();
	}

	@After
	public void tearDown() {
		TestServers.stop();
	}

	/** Settings, add Box, and the sign-in screen's answer; then the accounts loaded as Home does. */
	private static UriCacheOperator signIn() {
		Activity settings = addAccount("Box");
		// Adding Box must have started a screen for a result; the assertion checks that it is the
		// library's OAuthActivity and no other screen.
		ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(OAuthActivity.class.getName(), request.intent.getComponent().getClassName());
		// The sign-in screen is built from the very intent settings sent and fully set up, so it
		// sets its result; that code and intent are then handed back to settings as a return from
		// sign-in would.
		Activity signIn = Robolectric.buildActivity(OAuthActivity.class, request.intent).setup().get();
		shadowOf(settings).receiveResult(request.intent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
		// The account is stored asynchronously after the result, so the looper runs until "box" is
		// listed.
		await(() -> accounts(settings).contains("box"));

		UriOperatorManager manager = operators(settings);
		// Right after sign-in the manager holds no "box" operator; only loading the accounts, as
		// Home does, registers one, and the cast fails unless it is the cached operator.
		assertFalse("the sign-in operator is dropped", manager.contains("box"));
		accounts(settings).load(manager);
		return (UriCacheOperator) manager.get("box");
	}

	/** The file's bytes on the server as text, or null when they cannot be read. */
	private String content(String id) {
		// Any exception, for instance for a deleted file, gives null, so an await condition can
		// poll this without throwing and simply stays false.
		try (InputStream in = server.getFilesManager().downloadFile(id, null)) {
			return IOUtils.toString(in, StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}

	@Test
	public void signInFromSettingsAddsAReadyAccount() {
		UriCacheOperator box = signIn();

		assertNotNull(box);
		// The assertion follows getReady at once, so the answer must arrive during the call; each
		// callback stores its own word so a failure names the outcome instead of null.
		final AtomicReference<String> ready = new AtomicReference<String>();
		box.getReady(new UriOperator.GetReadyCallback() {
			public void onSuccess() {
				ready.set("ready");
			}

			public void onLoginFail() {
				ready.set("login failed");
			}

			public void onLoginCredentialsRequired() {
				ready.set("credentials required");
			}

			public void onNoNetwork() {
				ready.set("no network");
			}
		});
		assertEquals("ready", ready.get());
	}

	@Test
	public void browseThenOpenAMap() throws Exception {
		UriCacheOperator box = signIn();

		Meta plan = find(browse(box), "plan.mmap");
		// openForEdit downloads the item into the cache; reading that local file shows the cache
		// holds the server's bytes.
		assertEquals("seeded", read(new File(openForEdit(box, plan).getLocation().getPath())));
	}

	@Test
	public void savedMapGoesBackToBox() throws Exception {
		final UriCacheOperator box = signIn();
		Meta plan = find(browse(box), "plan.mmap");

		// Writes "edited" into the cached file and fires the save event; the upload runs later, in
		// the background.
		save(box, plan, openForEdit(box, plan), "edited");

		// Done only when no sync is running and the server copy reads "edited"; content() returns
		// null while a download fails, so equals stays false.
		await(() -> !box.isSyncing() && "edited".equals(content(planId)));
	}

	@Test
	public void syncBringsAMapAddedInBox() throws Exception {
		UriCacheOperator box = signIn();
		// Uploaded after sign-in, so only a sync can make the operator aware of it.
		String id = server.getFilesManager().uploadFile(BoxFileUploadRequestObject.uploadFileRequestObject("0", "new.mmap",
				new ByteArrayInputStream("fresh".getBytes(StandardCharsets.UTF_8)))).getId();

		sync(box);

		// The item is checked under its server id ("box:/" plus the upload's id), not under its
		// name.
		assertTrue(box.contentsExists(Uri.parse("box:/" + id)));
	}

	@Test
	public void openingAMapGoneFromBoxFails() throws Exception {
		UriCacheOperator box = signIn();
		Meta plan = find(browse(box), "plan.mmap");
		// Deleted after browse, so the operator still lists the item but the download fails, and
		// tryOpen reports it through onFailure, not onFailureNotFound.
		server.getFilesManager().deleteFile(planId, null);

		assertEquals("download failed", tryOpen(box, plan));
	}

	@Test
	public void homeShowsOneTabPerAccount() {
		// Both accounts exist before Home is built; the tabs appear asynchronously, so the looper
		// runs until at least two are shown.
		addAccount("Dropbox");
		signIn();

		Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// The tab strip is the first child of the titles view, and each tab is a group whose first
		// child is the TextView holding its title.
		final ViewGroup tabs = (ViewGroup) ((ViewGroup) home.findViewById(R.id.titles)).getChildAt(0);
		await(() -> tabs.getChildCount() >= 2);

		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < tabs.getChildCount(); i++) {
			titles.add(((TextView) ((ViewGroup) tabs.getChildAt(i)).getChildAt(0)).getText().toString());
		}
		// Each title must appear exactly once, so a second tab for the same account fails; the
		// full list goes into the failure message.
		assertEquals(titles.toString(), 1, Collections.frequency(titles, "Dropbox"));
		assertEquals(titles.toString(), 1, Collections.frequency(titles, "Box"));
	}
}
