/*
 * Tests the Connect session lifecycle through the app's own screens and LoginProcessor.
 * typeCredentials reaches the login screen, sets the program-terms flag, fills in the fields and
 * presses OK. The login tests then check either the stored account and preferences, or the error
 * toast. getReadyWithSaved stores credentials, re-runs the application's onCreate and asks a fresh
 * operator to get ready. clearEndsTheServerSession probes the server directly with the session
 * cookie. Each test starts and stops the test servers.
 */
package com.prilenex.android.service.connect;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.prilenex.android.HomeActivity;
import com.prilenex.android.Host;
import com.prilenex.android.TestServers;
import com.prilenex.android.home.HomeConnectTest;
import com.prilenex.android.manager.ui.impl.EulaManagerImpl;
import com.prilenex.android.manager.uri.OperatorMeta;
import com.prilenex.android.manager.uri.UriOperator;
import com.prilenex.android.manager.uri.UriOperatorManager;
import com.prilenex.android.service.connect.impl.TokenManagerImpl;
import com.prilenex.android.ui.ConnectLoginActivity;
import com.prilenex.android.ui.ConnectSignupActivity;
import com.prilenex.android.ui.LauncherActivity;
import com.prilenex.stubs.server.StubServers;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.IntStream;

import net.evvonor.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import roboguice.RoboGuice;

import static com.prilenex.android.service.connect.ConnectFixture.PASSWORD;
import static com.prilenex.android.service.connect.ConnectFixture.USER;
import static com.prilenex.android.service.connect.ConnectFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Connect sessions against the replacement server: log in from the login screen, log in again
 * with saved credentials, sign up, log out.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectLoginTest {

	@Before
	public void setUp() throws Exception {
		TestServers.start();
	}

	@After
	public void tearDown() {
		TestServers.stop();
	}

	private static ConnectLoginActivity typeCredentials(String user, String password, boolean termsAccepted) {
		ConnectLoginActivity activity = ConnectFixture.host();
		// The terms flag is set before OK, so each caller decides whether it must answer the terms
		// dialog. The first test passes false and presses the dialog's button; the error test
		// passes true and just waits.
		new EulaManagerImpl().setProgramTermsAccepted(termsAccepted, activity);
		((EditText) activity.findViewById(R.id.connect_username)).setText(user);
		((EditText) activity.findViewById(R.id.connect_password)).setText(password);
		activity.findViewById(R.id.connect_ok_button).performClick();
		return activity;
	}

	@Test
	public void okThenAcceptingTheProgramTermsLogsInAndStoresOneAccountPerRootFolder() {
		ConnectLoginActivity activity = typeCredentials(USER, PASSWORD, false);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(activity::isFinishing);

		assertTrue(new EulaManagerImpl().isProgramTermsAccepted(activity));
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(LauncherActivity.class.getName(), next.getComponent().getClassName());

		// A fresh AccountManagerImpl reads the accounts back. Only one Connect account is stored,
		// named after the server's root folder.
		List<OperatorMeta> accounts = ConnectFixture.accounts(activity).getOperators(OperatorMeta.Operator.CONNECT_PRODUCTION);
		assertEquals(1, accounts.size());
		assertEquals("My Files", accounts.get(0).getName());
		PreferenceUser saved = new PreferenceUser();
		saved.readPreferences(activity);
		assertEquals(USER, saved.getUsername());
		assertEquals(PASSWORD, saved.getPassword());
	}

	@Test
	public void wrongPasswordShowsTheLoginErrorAndEnablesOkAgain() {
		ConnectLoginActivity activity = typeCredentials(USER, "wrong", true);
		// The test waits for the OK button to be enabled again, which marks the end of the failed
		// attempt, before checking the toast.
		await(() -> activity.findViewById(R.id.connect_ok_button).isEnabled());

		assertEquals(activity.getString(R.string.connect_signup_login_error), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		// A failed login must leave no operators of any kind, not only none of the Connect kind.
		assertTrue(ConnectFixture.accounts(activity).getOperators().isEmpty());
	}

	/** What getReady reported: "success", "fail", ... */
	private static String getReadyWithSaved(String password) {
		PreferenceUser saved = new PreferenceUser();
		saved.setUsername(USER);
		saved.setPassword(password);
		// The server is saved as the operator enum constant's name.
		saved.setServer(OperatorMeta.Operator.CONNECT_PRODUCTION.name());
		Activity host = ConnectFixture.host();
		saved.savePreferences(host);
		// The next start of the app: its session manager reads the saved credentials.
		host.getApplication().onCreate();

		UriOperatorManager manager = RoboGuice.getInjector(host).getInstance(UriOperatorManager.class);
		manager.notifyContextChange(host);
		// A new operator is created, so getReady can only succeed through the credentials saved
		// above.
		UriOperator account = manager.create(OperatorMeta.Operator.CONNECT_PRODUCTION, "account", "account", "owner", "user");
		final AtomicReference<String> outcome = new AtomicReference<String>();
		account.getReady(new UriOperator.GetReadyCallback() {
			public void onSuccess() {
				outcome.set("success");
			}

			public void onLoginFail() {
				outcome.set("fail");
			}

			public void onLoginCredentialsRequired() {
				outcome.set("credentials");
			}

			public void onNoNetwork() {
				outcome.set("network");
			}
		});
		// Each callback records its own word, so callers can assert the exact outcome, for example
		// "fail" for a wrong saved password.
		await(() -> outcome.get() != null);
		return outcome.get();
	}

	@Test
	public void savedCredentialsLogInAgain() {
		assertEquals("success", getReadyWithSaved(PASSWORD));
	}

	@Test
	public void wrongSavedPasswordReportsLoginFail() {
		assertEquals("fail", getReadyWithSaved("wrong"));
	}

	private static ConnectSignupActivity signUp(String email) {
		ConnectSignupActivity activity = (ConnectSignupActivity) ConnectFixture.fromWelcome(new Intent(), R.id.connect_welcome_signup_button);
		new EulaManagerImpl().setProgramTermsAccepted(true, activity);
		// Both terms flags are set before sign-up is pressed; the Connect terms are recorded for
		// the email that is being signed up.
		new EulaManagerImpl().setConnectTermsAccepted(email, activity);
		((EditText) activity.findViewById(R.id.connect_signup_firstname)).setText("Ann");
		((EditText) activity.findViewById(R.id.connect_signup_lastname)).setText("Lee");
		((EditText) activity.findViewById(R.id.connect_signup_email)).setText(email);
		((EditText) activity.findViewById(R.id.connect_signup_password)).setText("secret123");
		activity.findViewById(R.id.connect_signup_button).performClick();
		return activity;
	}

	@Test
	public void signUpFromTheWelcomeScreenCreatesTheUserLogsItInAndOpensHome() {
		ConnectSignupActivity activity = signUp("ann.lee@example.com");
		await(activity::isFinishing);

		PreferenceUser saved = new PreferenceUser();
		saved.readPreferences(activity);
		assertEquals("ann.lee@example.com", saved.getUsername());
		assertEquals(1, ConnectFixture.accounts(activity).getOperators(OperatorMeta.Operator.CONNECT_PRODUCTION).size());
		// The sign-up screen starts one activity and that one starts HomeActivity, hence two
		// follows. The cast fails if the chain ends anywhere else.
		HomeActivity home = (HomeActivity) Host.follow(Host.follow(activity));
		// The test polls until any of home's tabs reads My Files, the root folder name the login
		// test also expects.
		await(() -> IntStream.range(0, HomeConnectTest.tabs(home)).anyMatch(i -> "My Files".contentEquals(HomeConnectTest.tab(home, i).getText())));
	}

	@Test
	public void signUpWithAnEmailInUseSaysSo() {
		// The default user already exists on the server, so signing up with that email must show
		// the in-use toast and keep the screen open.
		ConnectSignupActivity activity = signUp(USER);
		String inUse = activity.getString(R.string.connect_signup_error_email_inuse);
		await(() -> inUse.equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(activity.isFinishing());
	}

	/**
	 * Sends a plain GET for the item list with the token as the JSESSIONID cookie and returns the
	 * HTTP status. This goes around the app's own client, so it shows what the server itself
	 * thinks of the token.
	 */
	private static int listStatus(String token) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(StubServers.connectUrl() + "/api/items").openConnection();
		connection.setRequestProperty("Cookie", "JSESSIONID=" + token);
		try {
			return connection.getResponseCode();
		} finally {
			connection.disconnect();
		}
	}

	@Test
	public void clearEndsTheServerSession() throws Exception {
		UriOperator account = ConnectFixture.logIn(ConnectFixture.host());
		String token = new TokenManagerImpl().getHttpToken();
		// A 200 before clear confirms the token is a live server session.
		assertEquals(200, listStatus(token));

		account.clear();
		// clear removes the local token immediately. The end of the server session is not checked
		// at once; the old token is polled until the server answers 401.
		assertNull(new TokenManagerImpl().getHttpToken());
		await(() -> {
			try {
				return listStatus(token) == 401;
			} catch (Exception e) {
				// BooleanSupplier cannot throw checked exceptions, so an I/O error is rethrown as
				// an AssertionError and fails the test.
				throw new AssertionError(e);
			}
		});
	}
}
