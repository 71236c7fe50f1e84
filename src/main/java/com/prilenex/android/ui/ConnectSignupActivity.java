/*
 * Runs a sign-up form that checks name, email and password on the device, gets the terms accepted,
 * then creates an account on the selected server and logs it in. A button click validates the
 * fields. Once the terms are accepted, either directly or through an OnConnectTermsAcceptedEvent
 * observed via RoboGuice, onConnectTermsAccepted registers a temporary "stub" operator, logs it in
 * and sends the sign-up JSON. SignUpCallback hands the new credentials to a LoginProcessor, whose
 * LoginCallback sets the result and finishes. The isWaiting flag and the waiting dialog track one
 * blocking progress dialog through these asynchronous callbacks and across saved instance state.
 */
package com.prilenex.android.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.google.inject.Inject;
import com.prilenex.android.analytics.Analytics;
import com.prilenex.android.manager.ui.EulaManager;
import com.prilenex.android.manager.ui.InstallationManager;
import com.prilenex.android.manager.ui.IntroManager;
import com.prilenex.android.manager.ui.TapNexus;
import com.prilenex.android.manager.ui.impl.EulaManagerImpl;
import com.prilenex.android.manager.ui.impl.InstallationManagerImpl;
import com.prilenex.android.manager.ui.impl.IntroManagerImpl;
import com.prilenex.android.manager.ui.impl.TapNexusImpl;
import com.prilenex.android.manager.uri.OperatorMeta;
import com.prilenex.android.manager.uri.UriAccountManager;
import com.prilenex.android.manager.uri.UriOperator;
import com.prilenex.android.manager.uri.UriOperatorAccounts;
import com.prilenex.android.manager.uri.UriOperatorManager;
import com.prilenex.android.mapping.App;
import com.prilenex.android.service.connect.SessionManager;
import com.prilenex.android.ui.event.OnConnectTermsAcceptedEvent;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.evvonor.R;

import roboguice.activity.RoboActivity;
import roboguice.event.EventManager;
import roboguice.event.Observes;

public class ConnectSignupActivity extends RoboActivity {

	private static final int DIALOG_CONNECT_TCS = 0;
	private static final int DIALOG_PASSWORD_ERROR = 1;
	/**
	 * Rule flags are distinct bits, so getPasswordRuleFailures returns their sum as a bitmask. For
	 * example, "abc" fails the number rule (0x02) and the length rule (0x04), giving 0x06. Zero
	 * means every rule passed.
	 */
	private static final int PASSWORD_RULE_LETTER = 0x01;
	private static final int PASSWORD_RULE_NUMBER = 0x02;
	private static final int PASSWORD_RULE_LENGTH = 0x04;
	private static final int PASSWORD_RULE_SPACE = 0x08;
	private static final int PASSWORD_RULE_EMAIL = 0x10;

	EditText firstname;
	EditText lastname;
	EditText email;
	EditText password;
	Button nextButton;
	Spinner qeServer;

	private EulaManager eulaManager;

	@Inject DialogBuilder dialogBuilder;
	@Inject	EventManager eventManager;
	@Inject	UriOperatorManager operatorManager;
	@Inject UriAccountManager accountManager;

	private TapNexus tapNexusImpl;

	LoginProcessor loginProcessor;

	/**
	 * True while the progress dialog is meant to be up; onSaveInstanceState stores it so a
	 * recreated activity can show the dialog again.
	 */
	boolean isWaiting;
	Dialog waiting;
	/**
	 * Message for the password error dialog; the focus listener sets it before calling showDialog,
	 * and onCreateDialog reads it.
	 */
	private String passwordError;

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog result;
		switch (id) {
			case DIALOG_CONNECT_TCS:
				result = dialogBuilder.getConnectTermsDialog(this);
				break;
			case DIALOG_PASSWORD_ERROR:
				result = dialogBuilder.getPasswordError(this, passwordError);
				break;
			default:
				throw new IllegalArgumentException("Invalid dialog id");
		}

		return result;
	}

	/** {@inheritDoc} */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		// Removing the dialog from the managed cache during preparation means the next showDialog
		// call runs onCreateDialog again, so the error dialog always shows the current
		// passwordError rather than an earlier text.
		removeDialog(id);
	}

	/** {@inheritDoc} */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		removeDialog(id);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.connect_signup);

		firstname = (EditText) findViewById(R.id.connect_signup_firstname);
		lastname = (EditText) findViewById(R.id.connect_signup_lastname);
		email = (EditText) findViewById(R.id.connect_signup_email);
		password = (EditText) findViewById(R.id.connect_signup_password);
		password.setOnFocusChangeListener(new PasswordFocusChangeListener());

		nextButton = (Button) findViewById(R.id.connect_signup_button);
		nextButton.setOnClickListener(new SignUpClick());

		qeServer = (Spinner) findViewById(R.id.connect_server);
		// The server spinner is shown only in debug builds; getServer checks this visibility to
		// decide whether to read the spinner.
		if (App.debug) {
			qeServer.setVisibility(View.VISIBLE);
		}

		// The EULA manager is created directly here, unlike the injected fields, so it exists
		// before any click handler can use it.
		eulaManager = new EulaManagerImpl();

		tapNexusImpl = new TapNexusImpl(this);
		isWaiting = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Tells the operator manager about the current activity each time it returns to the
		// foreground.
		operatorManager.notifyContextChange(this);
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("waiting", isWaiting);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		try {
			if (savedInstanceState.containsKey("waiting")) {
				if (savedInstanceState.getBoolean("waiting")) {
					showWaitingDialog();
					// Callbacks of the earlier request do not reach this instance, so the restored
					// dialog can be cancelled by the user.
					waiting.setCancelable(true);
				}
			}
		} catch (final Exception e) {}
	}


	/**
	 * Defaults to the production operator. When the spinner is visible, the selected item's text
	 * must exactly match an enum constant name, because valueOf throws IllegalArgumentException
	 * for any other text.
	 */
	private OperatorMeta.Operator getServer() {
		OperatorMeta.Operator server = OperatorMeta.Operator.CONNECT_PRODUCTION;
		if (qeServer.getVisibility() == View.VISIBLE) {
			server = OperatorMeta.Operator.valueOf(qeServer.getSelectedItem().toString());
		}
		return server;
	}

	private void showWaitingDialog() {
		waiting = new ProgressDialog(this);
		waiting.setCancelable(false);
		waiting.show();
		isWaiting = true;
	}

	/**
	 * Runs on the UI event when terms are accepted, and is also called directly when they were
	 * already accepted. It records the acceptance for this email first, so the next click on the
	 * button skips the terms dialog for the same address.
	 */
	protected void onConnectTermsAccepted(@Observes final OnConnectTermsAcceptedEvent event) {
		showWaitingDialog();
		eulaManager.setConnectTermsAccepted(email.getText().toString(), this);
		eulaManager.setProgramTermsAccepted(true, this);

		final JsonObject obj = new JsonObject();
		obj.addProperty("firstname", firstname.getText().toString());
		obj.addProperty("lastname", lastname.getText().toString());
		obj.addProperty("email", email.getText().toString());
		obj.addProperty("password", password.getText().toString());
		obj.addProperty("ipAddress", getIpAddress());
		obj.addProperty("locale", getLocale());
		// before trying signup, create a temporary operator and login with a
		// temporary username and password
		if (operatorManager.contains("stub")) {
			// delete and re-create it
			operatorManager.remove("stub");
		}
		final UriOperator connect = operatorManager.create(getServer(), "stub", "stub", "user", "user");
		operatorManager.register(connect);
		// Production and staging operators get one service login and every other operator type
		// gets the other. The login must be set before signUp, and its failures are reported to
		// SessionLoginCallback.
		if (connect.getOperatorType() == OperatorMeta.Operator.CONNECT_PRODUCTION || connect.getOperatorType() == OperatorMeta.Operator.CONNECT_STAGING) {
			connect.getAccountsManager().setUser("client@service.example", "PRODUCTION_PASSWORD_PLACEHOLDER", new SessionLoginCallback());
		} else {
			connect.getAccountsManager().setUser("client@service.example", "TEST_PASSWORD_PLACEHOLDER", new SessionLoginCallback());
		}

		// The progress dialog stays open until SignUpCallback, or later LoginCallback, ends the
		// flow.
		connect.getAccountsManager().signUp(obj, new SignUpCallback(connect));
	}

	/**
	 * Picks a fixed address from the default locale's language. English is split by country, so
	 * en_GB gets the gb value and en_US the general English value. Any other language, or an
	 * exception, falls through to the last value.
	 */
	private String getIpAddress() {
		try {
			Locale system = Locale.getDefault();
			String lang = system.getLanguage().toLowerCase();
			String countryName = system.getCountry().toLowerCase();
			if (lang.equals("en")) {
				if (countryName.equals("gb")) {
					return "203.0.113.2";
				} else {
					return "203.0.113.1";
				}
			}
			else if (lang.equals("fr")) {
				return "203.0.113.3";
			} else if (lang.equals("ja")) {
				return "203.0.113.5";
			} else if (lang.equals("de")) {
				return "203.0.113.4";
			}
		} catch (Exception e){
			e.printStackTrace();
		}
		return "203.0.113.6";
	}

	/**
	 * Forms language_COUNTRY with lowercase language and uppercase country, e.g. German in Austria
	 * gives "de_AT". An empty country leaves just the language, e.g. "fr", and any exception
	 * resets the value to "en".
	 */
	private String getLocale() {
		String value = "en";
		try {
			Locale system = Locale.getDefault();
			value = system.getLanguage().toLowerCase();
			String countryName = system.getCountry().toUpperCase();
			if (countryName.length() > 0) {
				value = String.format("%s_%s", value, countryName);
			}
		} catch (Exception e){
			e.printStackTrace();
			value = "en";
		}
		return value;
	}

	private void dismissProgressDialog() {
		// The flag is cleared before dismissing, so it stays correct even if dismiss throws. The
		// null check covers callbacks that arrive before any dialog was shown.
		isWaiting = false;
		try {
			if (waiting != null) {
				waiting.dismiss();
			}
		} catch (final Exception e) {}
	}

	private boolean isLaunchMode() {
		// Reads the boolean "launchMode" extra, treating an intent with no extras as false.
		return getIntent()
				.getExtras() != null ? getIntent().getExtras().getBoolean("launchMode") : false;
	}

	private class SignUpClick implements View.OnClickListener {
		public void onClick(final View v) {
			// Fields that are empty after trimming fail here, so a password of only spaces gets
			// the all-fields toast rather than the space-rule dialog.
			if (email.getText().toString().trim().length() == 0
				|| firstname.getText().toString().trim().length() == 0
				|| lastname.getText().toString().trim().length() == 0
				|| password.getText().toString().trim().length() == 0) {
				Toast.makeText(ConnectSignupActivity.this, getString(R.string.connect_signup_error_allfields), Toast.LENGTH_LONG).show();
			} else if (getPasswordRuleFailures(password.getText().toString()) != 0) {
				// Reuses the focus listener with hasFocus false to show the error background and
				// the rule dialog, since the password is known to be non-empty here.
				password.getOnFocusChangeListener().onFocusChange(password, false);
			} else {
				tapNexusImpl.logSignupTap();
				// Skip the terms dialog if the terms were already accepted for this email address
				if (eulaManager.getConnectTermsAccepted(ConnectSignupActivity.this).equals(email.getText().toString())
						&& eulaManager.isProgramTermsAccepted(ConnectSignupActivity.this)
						) {
					onConnectTermsAccepted(new OnConnectTermsAcceptedEvent()); }
				else {
					// The terms dialog is shown directly instead of through showDialog. Its
					// message view gets LinkMovementMethod so that links in the terms text respond
					// to taps.
					final Dialog dialog = dialogBuilder.getConnectTermsDialog(ConnectSignupActivity.this);
					dialog.show();
					((TextView)dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
				}
			}
		}
	}

	private class SignUpCallback implements UriOperatorAccounts.SignupCallback {
		private final UriOperator operator;

		public SignUpCallback(final UriOperator operator) {
			this.operator = operator;
		}

		public void onNetworkFailure() {
			Toast.makeText(ConnectSignupActivity.this, getString(R.string.connect_no_network), Toast.LENGTH_LONG).show();
			dismissProgressDialog();
		}

		public void onSuccess(final String username, final String password) {
			// The temporary operator is removed before the real login starts, and the result
			// carries the new credentials and server in case the activity ends before login
			// completes.
			operatorManager.remove(operator);
			Analytics.logLabel(Analytics.Label.INSTALL_SIGNUP);
			tapNexusImpl.logSignupSuccess(username, ConnectSignupActivity.this);
			final Intent data = new Intent();
			data.putExtra("username", username);
			data.putExtra("password", password);
			data.putExtra("server", getServer());
			setResult(RESULT_OK, data);

			// Set shouldPrepareAccount flag
			final InstallationManager installManager = new InstallationManagerImpl();
			installManager.setShouldPrepareAccount("connect", ConnectSignupActivity.this);
			// Clears the service login from the temporary operator after it has been unregistered.
			operator.getAccountsManager().setUser(null, null, null); 
			// The processor is kept in a field, and its LoginCallback receives the outcome; the
			// progress dialog stays up meanwhile.
			loginProcessor = new LoginProcessor(ConnectSignupActivity.this, getServer(), username, password, new LoginCallback(username), eventManager);
		}

		public void onFailure(String error) {
			Toast.makeText(ConnectSignupActivity.this, getString(R.string.connect_signup_error_unknown_error) + error, Toast.LENGTH_LONG).show();
			dismissProgressDialog();
		}

		public void onFailureEmailAdressInUse() {
			Toast.makeText(ConnectSignupActivity.this, getString(R.string.connect_signup_error_email_inuse), Toast.LENGTH_LONG).show();
			dismissProgressDialog();
		}

		public void onFailurePasswordComplexity() {
			Toast.makeText(ConnectSignupActivity.this, getString(R.string.connect_signup_error_password), Toast.LENGTH_LONG).show();
			dismissProgressDialog();
		}

		public void onFailureEmailAddressInvalid() {
			Toast.makeText(ConnectSignupActivity.this, getString(R.string.connect_signup_error_email_format), Toast.LENGTH_LONG).show();
			dismissProgressDialog();
		}

		public void onFailureFirstnameMissing() {
			Toast.makeText(ConnectSignupActivity.this, getString(R.string.connect_signup_error_firstname), Toast.LENGTH_LONG).show();
			dismissProgressDialog();
		}

		public void onFailureLastnameMissing() {
			Toast.makeText(ConnectSignupActivity.this, getString(R.string.connect_signup_error_lastname), Toast.LENGTH_LONG).show();
			dismissProgressDialog();
		}
	}

	private class LoginCallback implements UriOperator.GetReadyCallback {
		private final String emailAddress;

		public LoginCallback(final String emailAddress) {
			this.emailAddress = emailAddress;
		}

		@Override
		public void onSuccess() {
			// Replaces the result set in SignUpCallback with an intent that carries only the email
			// address and, in launch mode, the original intent's data, type and extras.
			final IntroManager introManager = new IntroManagerImpl();
			final Intent intent = new Intent(getApplicationContext(), LauncherActivity.class);
			intent.putExtra("signupEmailAddress", emailAddress);
			setResult(RESULT_OK, intent);
			introManager.setIntroComplete(ConnectSignupActivity.this, true);
			dismissProgressDialog();
			finish();
			// In launch mode the same intent also starts LauncherActivity, forwarding the data,
			// type and extras this activity was opened with.
			if (isLaunchMode()) {
				intent.setDataAndType(getIntent().getData(), getIntent().getType());
				if (getIntent().getExtras() != null) intent.putExtras(getIntent().getExtras());
				startActivity(intent);
			}
		}

		@Override
		public void onLoginCredentialsRequired() {
			// Login failures only close the progress dialog, leaving the filled form for another
			// try.
			dismissProgressDialog();
		}

		@Override
		public void onLoginFail() {
			dismissProgressDialog();
		}

		@Override
		public void onNoNetwork() {
			dismissProgressDialog();
		}
	}

	private class PasswordFocusChangeListener implements View.OnFocusChangeListener {
		@Override
		public void onFocusChange(View view, boolean hasFocus) {
			if (!hasFocus) {
				// The bottom padding is taken before the background changes and then applied to
				// all four sides, because setting a background resource can replace the view's
				// padding with the drawable's.
				int originalPadding = password.getPaddingBottom();

				// Reset to the default background before validating
				password.setBackgroundResource(R.drawable.textfield_default_holo_dark);
				password.setPadding(originalPadding, originalPadding, originalPadding, originalPadding);

				if (!hasFocus) {
					String pass = password.getText().toString();
					int failedRules = getPasswordRuleFailures(pass);
					// An empty field is not flagged here, because the all-fields check on click
					// already covers it. For "abc", bits 0x02 and 0x04 are set, so the dialog
					// lists the number line and then the length line.
					if (pass.length() > 0 && failedRules != 0) {
						password.setBackgroundResource(R.drawable.textfield_error2_holo_dark);
						password.setPadding(originalPadding, originalPadding, originalPadding, originalPadding);

						// Lines are added in the order letter, email, space, number, length, each
						// ending in a newline, whatever order the bits were set in.
						StringBuilder errorBuilder = new StringBuilder(1024 * 8);
						if ((failedRules & PASSWORD_RULE_LETTER) != 0) {
							errorBuilder.append(getString(R.string.connect_signup_password_letter) + "\n");
						}
						if ((failedRules & PASSWORD_RULE_EMAIL) != 0) {
							errorBuilder.append(getString(R.string.connect_signup_password_email) + "\n");
						}
						if ((failedRules & PASSWORD_RULE_SPACE) != 0) {
							errorBuilder.append(getString(R.string.connect_signup_password_space) + "\n");
						}
						if ((failedRules & PASSWORD_RULE_NUMBER) != 0) {
							errorBuilder.append(getString(R.string.connect_signup_password_number) + "\n");
						}
						if ((failedRules & PASSWORD_RULE_LENGTH) != 0) {
							errorBuilder.append(getString(R.string.connect_signup_password_length) + "\n");
						}
						passwordError = errorBuilder.toString();
						showDialog(DIALOG_PASSWORD_ERROR);
					}

				}
			}
		}
	}

	private class SessionLoginCallback implements SessionManager.LoginCallback {

		@Override
		public void onFail(String summary) {
			Toast.makeText(ConnectSignupActivity.this, R.string.connect_no_network, Toast.LENGTH_SHORT).show();
			dismissProgressDialog();
		}

		@Override
		public void onNetworkError() {
			Toast.makeText(ConnectSignupActivity.this, R.string.connect_no_network, Toast.LENGTH_SHORT).show();
			dismissProgressDialog();
		}

		@Override
		public void onNoNetwork() {
			Toast.makeText(ConnectSignupActivity.this, R.string.connect_no_network, Toast.LENGTH_SHORT).show();
			dismissProgressDialog();
		}

		/**
		 * A missing-credentials report does nothing here; the signUp call already queued decides
		 * what happens next.
		 */
		@Override
		public void onNoUserCredentials() {	}

		/**
		 * Success is left to SignUpCallback, which carries the flow on.
		 */
		@Override
		public void onSuccess(String message) { }
	}

	/**
	 * Each failed rule adds its flag once. For example, "Abc 1234" passes the letter, number and
	 * length checks but contains a space, giving 0x08.
	 */
	private int getPasswordRuleFailures(String pass) {
		int returnValue = 0;

		// Rule one: one letter
		Pattern p = Pattern.compile("[a-zA-Z]");
		Matcher m = p.matcher(pass);
		if (!m.find()) {
			returnValue += PASSWORD_RULE_LETTER;
		}

		// Rule two: no space
		p = Pattern.compile("\\s");
		m = p.matcher(pass);
		if (m.find()) {
			returnValue += PASSWORD_RULE_SPACE;
		}

		// Rule three: not the email address
		String emailAdr = email.getText().toString();
		if (emailAdr != null && emailAdr.length() > 0 && pass.toLowerCase().equalsIgnoreCase(emailAdr)) {
			returnValue += PASSWORD_RULE_EMAIL;
		}


		// Rule four: a number
		p = Pattern.compile("[0-9]");
		m = p.matcher(pass);
		if (!m.find()) {
			returnValue += PASSWORD_RULE_NUMBER;
		}

		// Rule five: length
		if (pass.length() < 8  || pass.length() > 32) {
			returnValue += PASSWORD_RULE_LENGTH;
		}
		return returnValue;
	}



}
