/*
 * Tests the checkout lifecycle of one Connect map. setUp logs in through ConnectFixture, uploads
 * an empty temp file as Plan.mmap into the account root, and keeps the Meta the server returns as
 * map. Each test then runs the checkout manager's obtain, verify, check-in and discard operations
 * on that map. Outcome serves as the callback for all of them, and each call blocks until one of
 * its methods has set name. The test servers are started before each test and stopped after it.
 */
package com.prilenex.android.service.connect;

import android.app.Activity;
import android.net.Uri;

import com.prilenex.android.TestServers;
import com.prilenex.android.manager.uri.Checkout;
import com.prilenex.android.manager.uri.CheckoutManager;
import com.prilenex.android.manager.uri.Meta;
import com.prilenex.android.manager.uri.UriCacheOperator;
import com.prilenex.android.manager.uri.UriCommandBuilder;
import com.prilenex.android.manager.uri.UriMutator;

import java.io.File;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import roboguice.RoboGuice;

import static com.prilenex.android.service.connect.ConnectFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/**
 * Checkouts of a Connect map against the replacement server: check out, verify, check in and
 * discard, through the account operator's checkout manager as MapActivity and sync use it.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectCheckoutTest {

	private UriCacheOperator account;
	private CheckoutManager checkouts;
	private Meta map;

	@Before
	public void setUp() throws Exception {
		TestServers.start();
		Activity host = ConnectFixture.host();
		account = ConnectFixture.logIn(host);
		checkouts = account.getCheckoutManager();

		// The item is described by a random file: uri under the account's scheme. putFile uploads
		// the temp file's bytes under that description, and the server answers with the item's own
		// uri.
		Meta item = new Meta(Uri.parse("file:/" + UUID.randomUUID()), account.getScheme());
		item.setParent(account.getRoot());
		item.setName("Plan.mmap");
		item.setType("FILE");
		File file = File.createTempFile("map", ".mmap");
		file.deleteOnExit();
		// uploaded is written by the callback and read by the await lambda. It must therefore be
		// an effectively final holder rather than a local that is reassigned.
		final AtomicReference<Meta> uploaded = new AtomicReference<Meta>();
		UriCommandBuilder commands = RoboGuice.getInjector(host).getInstance(UriCommandBuilder.class);
		account.getRemoteOperator().modify(commands.putFile(Uri.fromFile(file), item), new UriMutator.OnMutateProgressCallback() {
			public void onSuccess(Meta response) {
				uploaded.set(response);
			}

			public void onFailure() {
			}

			public void onComplete() {
			}

			public void onProgress(long bytesDone, long bytesTotal) {
			}

			public void onParentNotFound() {
			}
		}, false);
		// Only onSuccess sets uploaded. After a failed upload it stays null, so the wait runs to
		// its limit instead of passing.
		await(() -> uploaded.get() != null);
		map = uploaded.get();
	}

	@After
	public void tearDown() {
		TestServers.stop();
	}

	/** One callback for all four checkout operations: the outcome's name, and the item if any. */
	static class Outcome implements CheckoutManager.ObtainCheckoutCallback, CheckoutManager.ObtainCheckinCallback,
			CheckoutManager.DiscardCheckoutCallback, CheckoutManager.VerifyCheckoutCallback {
		String name;
		Meta item;

		public void onSuccess(Meta meta) {
			item = meta;
			name = "success";
		}

		public void onSuccess() {
			name = "success";
		}

		public void onFailure() {
			name = "failure";
		}

		public void onFailureAlreadyCheckedOut() {
			name = "alreadyCheckedOut";
		}

		public void onNotSupported() {
			name = "notSupported";
		}

		public void onFailureNotCheckedOut() {
			name = "notCheckedOut";
		}

		public void onFailureInvalidToken() {
			name = "invalidToken";
		}

		/**
		 * Returns itself so callers can read name or item straight from the call.
		 */
		Outcome await() {
			ConnectFixture.await(() -> name != null);
			return this;
		}
	}

	private Outcome obtain() {
		Outcome outcome = new Outcome();
		checkouts.obtainCheckout(map, outcome);
		return outcome.await();
	}

	private String verify(Checkout checkout) {
		Outcome outcome = new Outcome();
		checkouts.verifyCheckout(map, checkout, outcome);
		return outcome.await().name;
	}

	@Test
	public void checkoutIsStoredLocallyAndVerifies() {
		Outcome obtained = obtain();

		assertEquals("success", obtained.name);
		Checkout local = checkouts.getLocalCheckout(map);
		assertNotNull(local);
		assertEquals(Checkout.State.ACQUIRED, local.getState());
		// The token in the checked-out item the server returned must equal the token stored in the
		// local checkout.
		assertEquals(obtained.item.getCheckout().getToken(), local.getToken());
		assertEquals("success", verify(local));
	}

	@Test
	public void aSecondCheckoutIsRefusedAndAnotherTokenDoesNotVerify() {
		Checkout mine = obtain().item.getCheckout();

		assertEquals("alreadyCheckedOut", obtain().name);
		// A Checkout for the same uri with token "other" fails with invalidToken, while the real
		// token still verifies afterwards. The refusal therefore depends on the token, not only on
		// the item.
		assertEquals("invalidToken", verify(new Checkout(map.getUri(), "other", Checkout.State.ACQUIRED, null, null, 0)));
		assertEquals("success", verify(mine));
	}

	@Test
	public void checkInReleasesTheCheckoutTheCacheKnows() {
		Meta checkedOut = obtain().item;
		final AtomicReference<String> cached = new AtomicReference<String>();
		// The checked-out Meta is cached before check-in. checkInWithoutACachedCheckoutFails shows
		// the same check-in failing when this step is skipped.
		account.cacheMeta(checkedOut, new UriCacheOperator.CacheCallback() {
			public void onSuccess() {
				cached.set("success");
			}

			public void onFailure() {
				cached.set("failure");
			}

			public void onFailureNotFound() {
				cached.set("notFound");
			}

			public void onProgress(long done, long total) {
			}
		});
		await(() -> cached.get() != null);
		// local is read before check-in, because check-in removes it, as the null check below
		// shows. It is then reused to show the server no longer knows that checkout.
		Checkout local = checkouts.getLocalCheckout(map);

		Outcome checkIn = new Outcome();
		checkouts.checkIn(checkedOut, checkIn);
		assertEquals("success", checkIn.await().name);
		assertNull(checkouts.getLocalCheckout(map));
		assertEquals("notCheckedOut", verify(local));
	}

	@Test
	public void checkInWithoutACachedCheckoutFails() {
		Meta checkedOut = obtain().item;

		Outcome checkIn = new Outcome();
		checkouts.checkIn(checkedOut, checkIn);
		assertEquals("failure", checkIn.await().name);
	}

	@Test
	public void discardReleasesTheCheckout() {
		Checkout mine = obtain().item.getCheckout();

		Outcome discard = new Outcome();
		checkouts.discardCheckout(map, discard);
		assertEquals("success", discard.await().name);
		assertEquals("notCheckedOut", verify(mine));
		// After the discard a fresh obtain succeeds, unlike the second obtain in
		// aSecondCheckoutIsRefusedAndAnotherTokenDoesNotVerify.
		assertEquals("success", obtain().name);
	}
}
