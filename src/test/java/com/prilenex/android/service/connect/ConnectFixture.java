/*
 * Helpers the Connect tests share to reach a logged-in account the way a user would. host goes
 * from LauncherActivity to the welcome screen and on to the login screen through Host.follow.
 * logIn runs LoginProcessor for the default user and waits for its ready callback. It then loads
 * the saved accounts into the injected UriOperatorManager and returns the operator of the single
 * Connect account. ReadyCallback turns every callback a caller does not override into an assertion
 * failure.
 */
package com.prilenex.android.service.connect;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import com.prilenex.android.Host;

import com.prilenex.android.inject.ContentWrapper;
import com.prilenex.android.manager.uri.OperatorMeta;
import com.prilenex.android.manager.uri.UriCacheOperator;
import com.prilenex.android.manager.uri.UriOperator;
import com.prilenex.android.manager.uri.UriOperatorManager;
import com.prilenex.android.manager.uri.impl.AccountManagerImpl;
import com.prilenex.android.ui.ConnectLoginActivity;
import com.prilenex.android.ui.ConnectWelcomeActivity;
import com.prilenex.android.ui.LauncherActivity;
import com.prilenex.android.ui.LoginProcessor;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import net.evvonor.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import roboguice.RoboGuice;
import roboguice.event.EventManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the Connect tests: the replacement server's default user, a bounded wait that runs the
 * main looper (where ApiGateway reports), and a login the way the app makes one.
 */
public final class ConnectFixture {
	/**
	 * The credentials the tests log in with; ConnectLoginTest also compares the saved preferences
	 * against them.
	 */
	static final String USER = "demo.user@example.com";
	static final String PASSWORD = "demo1234";

	private ConnectFixture() {
	}

	/** Runs the main looper until done holds, for at most 30 s. */
	static void await(BooleanSupplier done) {
		Host.await("condition", done);
	}

	/** Launches the app with no account yet: the launcher opens the welcome screen, whose Log in gives the login screen. */
	public static ConnectLoginActivity host() {
		return (ConnectLoginActivity) fromWelcome(new Intent(), R.id.connect_welcome_login_button);
	}

	/** Launches the app with no account yet with the intent, presses the welcome screen's button and gives the screen it starts. */
	public static Activity fromWelcome(Intent launch, int button) {
		Activity welcome = Host.follow(Robolectric.buildActivity(LauncherActivity.class, launch).setup().get());
		// The class check makes a test fail here if the launcher leads anywhere but the welcome
		// screen.
		assertEquals(ConnectWelcomeActivity.class, welcome.getClass());
		welcome.findViewById(button).performClick();
		return Host.follow(welcome);
	}

	/** Types the default user into the login screen, presses OK and accepts the program terms. */
	public static void typeUserAndAcceptTerms(Activity login) {
		((EditText) login.findViewById(R.id.connect_username)).setText(USER);
		((EditText) login.findViewById(R.id.connect_password)).setText(PASSWORD);
		login.findViewById(R.id.connect_ok_button).performClick();
		// The terms dialog appears after OK. Pressing its positive button accepts the terms, and
		// idling the main looper lets the work queued by that press run.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Each call builds a new AccountManagerImpl from the host's content resolver and the injected
	 * EventManager; nothing is kept between calls.
	 */
	static AccountManagerImpl accounts(Activity host) {
		return new AccountManagerImpl(new ContentWrapper(null, host.getContentResolver()),
				RoboGuice.getInjector(host).getInstance(EventManager.class));
	}

	/**
	 * Logs the default user in through LoginProcessor, then registers the saved accounts as
	 * HomeActivity does (AccountManagerImpl.load), and gives the first account's operator.
	 */
	public static UriCacheOperator logIn(Activity host) {
		final AtomicBoolean ready = new AtomicBoolean();
		// Only onSuccess is overridden. Any other outcome throws from ReadyCallback and fails the
		// test instead of leaving ready false until the wait ends.
		new LoginProcessor(host, OperatorMeta.Operator.CONNECT_PRODUCTION, USER, PASSWORD, new ReadyCallback() {
			@Override
			public void onSuccess() {
				ready.set(true);
			}
		}, RoboGuice.getInjector(host).getInstance(EventManager.class));
		await(ready::get);
		UriOperatorManager manager = RoboGuice.getInjector(host).getInstance(UriOperatorManager.class);
		// The manager is given the host context before the saved accounts are loaded into it.
		manager.notifyContextChange(host);
		AccountManagerImpl accounts = accounts(host);
		accounts.load(manager);
		List<OperatorMeta> rows = accounts.getOperators(OperatorMeta.Operator.CONNECT_PRODUCTION);
		// Exactly one Connect account must exist after login. The scheme of that row is the key
		// the operator is looked up by in the manager.
		assertEquals(1, rows.size());
		// If the manager returns an operator that is not a UriCacheOperator, this cast throws
		// ClassCastException.
		return (UriCacheOperator) manager.get(rows.get(0).getScheme());
	}

	/** Fails on every outcome but the one a test overrides. */
	static class ReadyCallback implements UriOperator.GetReadyCallback {
		@Override
		public void onSuccess() {
			throw new AssertionError("onSuccess");
		}

		@Override
		public void onLoginFail() {
			throw new AssertionError("onLoginFail");
		}

		@Override
		public void onNoNetwork() {
			throw new AssertionError("onNoNetwork");
		}

		@Override
		public void onLoginCredentialsRequired() {
			throw new AssertionError("onLoginCredentialsRequired");
		}
	}
}
