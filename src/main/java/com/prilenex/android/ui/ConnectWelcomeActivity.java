/*
 * Runs the welcome screen, with buttons for login, signup and a video, and a skip button that is
 * hidden when the screen is created. Login and signup are started for a result, and a successful
 * result closes this screen with RESULT_OK. Skipping needs the program terms to be accepted.
 * Acceptance is either already on record or comes from a terms dialog as an
 * OnProgramTermsAcceptedEvent. The screen then finishes and, in launch mode, adds local files if
 * they are missing and starts LauncherActivity with the incoming data and extras. Button taps and
 * quitting are logged through a TapNexus.
 */
package com.prilenex.android.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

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
import com.prilenex.android.manager.uri.UriAccountManager;
import com.prilenex.android.ui.event.OnProgramTermsAcceptedEvent;

import net.evvonor.R;

import roboguice.activity.RoboActivity;
import roboguice.event.Observes;

public class ConnectWelcomeActivity extends RoboActivity {

	/**
	 * Request code shared by the login and signup launches; onActivityResult ignores it and checks
	 * only the result code.
	 */
	private static int ACTIVITY_REQUEST_STATUS = 0;

	/**
	 * Latest intent delivered to this activity, set in onCreate and replaced by onNewIntent; its
	 * data, type and extras go to LauncherActivity once the terms are accepted.
	 */
	private Intent intent;

	private IntroManager introManager;

	private Button loginButton;

	private Button signupButton;

	private Button skipButton;

	private Button artworkButton;

	@Inject
	private DialogBuilder dialogBuilder;

	@Inject
	UriAccountManager accountManager;

	private EulaManager eulaManager;

	/**
	 * Terms dialog created by the skip handler, kept so that acceptance can dismiss it before
	 * finishing.
	 */
	private Dialog dialog;

	private TapNexus tapNexus;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.connect_welcome);

		skipButton = (Button) findViewById(R.id.connect_welcome_skip_button);
		loginButton = (Button) findViewById(R.id.connect_welcome_login_button);
		signupButton = (Button) findViewById(R.id.connect_welcome_signup_button);
		artworkButton = (Button) findViewById(R.id.connect_welcome_artwork_button);

		introManager = new IntroManagerImpl();
		eulaManager = new EulaManagerImpl();

		skipButton.setOnClickListener(new OnSkipButtonClick());
		loginButton.setOnClickListener(new OnLoginClick());
		signupButton.setOnClickListener(new OnSignupClick());
		artworkButton.setOnClickListener(new OnArtworkClick());

		new InstallationManagerImpl();
		// INVISIBLE hides the skip button but keeps its space in the layout.
		skipButton.setVisibility(View.INVISIBLE);
		tapNexus = new TapNexusImpl(this);
		intent = getIntent();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		this.intent = intent;
	}

	/**
	 * Reads the boolean extra "launchMode" from getIntent(); with no extras, or no such key, the
	 * result is false.
	 */
	private boolean isLaunchMode() {
		return getIntent().getExtras() != null ? getIntent().getExtras().getBoolean("launchMode") : false;
	}

	/**
	 * Runs when an OnProgramTermsAcceptedEvent is observed, and is also called directly by the
	 * skip handler when the terms were already accepted; it first records acceptance through the
	 * intro manager's EULA manager.
	 */
	protected void onProgramTermsAccepted(@Observes OnProgramTermsAcceptedEvent event) {
		introManager.getEulaManager().setProgramTermsAccepted(true, this);

		if (dialog != null) {
			// Any failure while dismissing is swallowed so that the finish and relaunch steps
			// still run.
			try {
				dialog.dismiss();
			} catch (Exception ex) {}
		}

		// finish() only schedules the close, so the launch below still runs in this call.
		finish();
		if (isLaunchMode()) {
			Intent launchIntent = new Intent(this, LauncherActivity.class);
			launchIntent.putExtra("launchMode", isLaunchMode());
			// Data, type and extras come from the intent field, which onNewIntent may have
			// replaced, while the launch-mode flag is read from getIntent().
			launchIntent.setDataAndType(intent.getData(), intent.getType());
			if (intent.getExtras() != null) {
				launchIntent.putExtras(intent.getExtras());
			}

			// Copy the local files into place if they haven't been added yet.
			InstallationManager installManager = new InstallationManagerImpl();
			if (!installManager.isLocalFilesAdded(this)) {
				installManager.enableLocalFiles(accountManager, this);
			}

			startActivity(launchIntent);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful login or signup closes this screen and passes RESULT_OK to its caller;
		// any other result leaves the welcome screen showing.
		if (resultCode == Activity.RESULT_OK) {
			this.setResult(Activity.RESULT_OK);
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		tapNexus.logQuit();
	}

	private class OnArtworkClick
			implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			tapNexus.logVideoTap();
			Intent intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://www.youtube.com/watch?v=SaFTFnkeCMM"));
			startActivity(intent);
		}
	}

	private class OnSignupClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Forwards the launch mode, data, type and extras of the launching intent to the
			// signup screen; putExtras runs after putExtra, so a "launchMode" already in those
			// extras is copied again with the same value isLaunchMode read.
			Intent intent = introManager.getSignupIntent(ConnectWelcomeActivity.this);
			intent.putExtra("launchMode", isLaunchMode());
			intent.setDataAndType(getIntent().getData(), getIntent().getType());
			if (getIntent().getExtras() != null) {
				intent.putExtras(getIntent().getExtras());
			}
			startActivityForResult(intent, ACTIVITY_REQUEST_STATUS);
		}
	}

	private class OnLoginClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Forwards the same values as the signup handler, here to the login intent.
			Intent intent = introManager.getLoginIntent(ConnectWelcomeActivity.this);
			intent.putExtra("launchMode", isLaunchMode());
			intent.setDataAndType(getIntent().getData(), getIntent().getType());
			if (getIntent().getExtras() != null) {
				intent.putExtras(getIntent().getExtras());
			}
			startActivityForResult(intent, ACTIVITY_REQUEST_STATUS);
		}
	}

	private class OnSkipButtonClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			tapNexus.logNotNow();
			Analytics.logLabel(com.prilenex.android.analytics.Analytics.Label.INSTALL_SKIP);
			// Terms already on record go straight to onProgramTermsAccepted; otherwise the dialog
			// is shown and acceptance arrives later as an event.
			if (eulaManager.isProgramTermsAccepted(ConnectWelcomeActivity.this)) {
				onProgramTermsAccepted(new OnProgramTermsAcceptedEvent(true));
			} else {
				dialog = dialogBuilder.getProgramTermsDialog(ConnectWelcomeActivity.this, true);
				// After the dialog is shown, its message TextView gets a LinkMovementMethod so
				// that links in the terms text respond to taps.
				dialog.show();
				((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod
						.getInstance());
			}
		}
	}
}
