/*
 * Runs the sign-in screen: the user either enters credentials or skips, and both paths go through
 * the program-terms step before continuing. When the terms are already accepted, the click
 * handlers call onProgramTermsAccepted directly; otherwise they show the terms dialog, and the
 * same method also observes OnProgramTermsAcceptedEvent. The skip path finishes this screen and
 * starts LauncherActivity. The login path saves the entered user, creates a LoginProcessor and
 * shows a waiting dialog. LoginCallback then either finishes with RESULT_OK, or dismisses the
 * dialog and re-enables the OK button so the user can retry.
 */
package com.prilenex.android.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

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
import com.prilenex.android.service.connect.PreferenceUser;
import com.prilenex.android.ui.event.OnProgramTermsAcceptedEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.evvonor.R;

import roboguice.activity.RoboActivity;
import roboguice.event.EventManager;
import roboguice.event.Observes;

public class ConnectLoginActivity extends RoboActivity {

    /**
     * Opens the forgot-password link from a string resource in whatever app handles ACTION_VIEW
     * for that URI.
     */
    private class ForgotPasswordClick implements View.OnClickListener {

        public void onClick(View v) {
            Analytics.logLabel(Analytics.Label.INSTALL_FORGOT_PASSWORD);
            String forgotPasswordUrl = getString(R.string.connect_login_forgot_password_link);
            Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(forgotPasswordUrl));
            startActivity(browse);
        }
    }

    /**
     * Receives the outcome of a login started in onProgramTermsAccepted. Each non-success method
     * dismisses the waiting dialog and re-enables the OK button that was disabled when the login
     * began.
     */
    private class LoginCallback implements UriOperator.GetReadyCallback {

        private final String username;

        /**
         * Constructor.
         * @param username The username to log in with.
         */
        public LoginCallback(String username) {
            this.username = username;
        }

        @Override
        public void onSuccess() {
            Analytics.logLabel(Analytics.Label.INSTALL_LOGIN);
            tapNexus.logLoginSuccess(username, ConnectLoginActivity.this);
            dismissWaitingDialog();
            // RESULT_OK tells a caller that started this screen for a result that the login
            // succeeded.
            setResult(RESULT_OK);

            IntroManager introManager = new IntroManagerImpl();
            introManager.setIntroComplete(ConnectLoginActivity.this, true);

            // finish() only schedules the close, so this instance can still start the launcher
            // below.
            finish();

            // isLaunchMode and the copied data read getIntent(), which stays the creating intent
            // because onNewIntent only updates the intent field.
            if (isLaunchMode()) {
                Intent intent = new Intent(getApplicationContext(), LauncherActivity.class);
                intent.setDataAndType(getIntent().getData(), getIntent().getType());
                if (getIntent().getExtras() != null) {
                    intent.putExtras(getIntent().getExtras());
                }
                startActivity(intent);
            }
        }

        @Override
        public void onLoginCredentialsRequired() {
            dismissWaitingDialog();
            okButton.setEnabled(true);
        }

        @Override
        public void onNoNetwork() {
            dismissWaitingDialog();
            Toast.makeText(ConnectLoginActivity.this, R.string.connect_no_network, Toast.LENGTH_SHORT).show();
            okButton.setEnabled(true);
        }

        @Override
        public void onLoginFail() {
            dismissWaitingDialog();
            Toast.makeText(ConnectLoginActivity.this, getString(R.string.connect_signup_login_error), Toast.LENGTH_SHORT)
                    .show();
            okButton.setEnabled(true);
        }
    }

    /**
     * Passes true in the event so that onProgramTermsAccepted takes the skip path instead of
     * logging in.
     */
    private class OnSkipButtonClick implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            tapNexus.logNotNow();
            Analytics.logLabel(Analytics.Label.INSTALL_SKIP);
            if (eulaManager.isProgramTermsAccepted(ConnectLoginActivity.this)) {
                onProgramTermsAccepted(new OnProgramTermsAcceptedEvent(true));
            } else {
                // Kept in the field so that onProgramTermsAccepted can dismiss it once the terms
                // are accepted.
                dialog = dialogBuilder.getProgramTermsDialog(ConnectLoginActivity.this, true);
                dialog.show();
                ((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
            }

        }
    }

    /**
     * One entry of the user file; the fields default to empty strings, so a line with no password
     * yields "" rather than null.
     */
    private class User {
        /** User's username. */
        String username = "";
        /** User's password. */
        String password = "";
    }

    class OnButtonClick implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The error appears only when both fields are blank after trimming; if either one has
            // text, the flow continues.
            if (username.getText().toString().trim().length() == 0 && password.getText().toString().trim().length() == 0) {
                Toast.makeText(ConnectLoginActivity.this,
                    getString(R.string.connect_signup_error_allfields), Toast.LENGTH_LONG).show();
            } else {
                tapNexus.logLoginTap();
                if (eulaManager.isProgramTermsAccepted(ConnectLoginActivity.this)) {
                    // Passing false marks this as a login rather than a skip.
                    onProgramTermsAccepted(new OnProgramTermsAcceptedEvent(false));
                } else {
                    dialog = dialogBuilder.getProgramTermsDialog(ConnectLoginActivity.this, false);
                    dialog.show();
                    ((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
                }
            }
        }
    }

    /**
     * Manages the logic for accepting the program terms.
     */
    private EulaManager eulaManager;

    /**
     * The TapNexus instance to use for logging to Nexus.
     */
    private TapNexus tapNexus;

    /**
     * Supplies the program-terms dialog; it is called with true from the skip button and false
     * from the OK button, the same flag each path passes in its event.
     */
    @Inject
    private DialogBuilder dialogBuilder;

    @Inject
    EventManager eventManager;

    /** A reference to the created {@link LoginProcessor}. */
    private volatile LoginProcessor loginProcessor;

    @Inject
    UriAccountManager accountManager;

    EditText username;
    EditText password;
    Button okButton;
    Spinner qeServer;
    TextView forgotPassword;
    Dialog waiting;
    /**
     * Tracks whether the waiting dialog is up, so the flag can be saved and the dialog shown again
     * after recreation.
     */
    boolean isWaiting;

    /** The {@link Intent} received to create this Activity. */
    private Intent intent;

    /**
     * The program-terms dialog last shown, or null if none has been shown yet.
     */
    private Dialog dialog;

    /**
     * The button that allows the user to skip logging in to Connect.
     */
    private Button skipButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before the findViewById calls below, which look up views in this layout.
        setContentView(R.layout.connect_login);

        okButton = (Button) findViewById(R.id.connect_ok_button);
        okButton.setOnClickListener(new OnButtonClick());

        username = (EditText) findViewById(R.id.connect_username);
        password = (EditText) findViewById(R.id.connect_password);
        skipButton = (Button) findViewById(R.id.connect_welcome_skip_button);
        forgotPassword = (TextView) findViewById(R.id.connect_login_forgot_password);

        forgotPassword.setOnClickListener(new ForgotPasswordClick());
        skipButton.setOnClickListener(new OnSkipButtonClick());

        qeServer = (Spinner) findViewById(R.id.connect_server);
        // Hidden at start, so getOperatorType returns CONNECT_PRODUCTION while it stays hidden.
        qeServer.setVisibility(View.GONE);
        // eulaManager and tapNexus are created here rather than injected, so the click handlers
        // rely on onCreate having run.
        eulaManager = new EulaManagerImpl();
        isWaiting = false;
        tapNexus = new TapNexusImpl(this);
        // Keeps the creating intent; onNewIntent replaces it so that the skip path forwards the
        // newest data and extras.
        intent = getIntent();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        this.intent = intent;
    }

    /**
     * Fills the spinner from prilenex_users.txt on external storage. Returns true only when the
     * file yields at least one line.
     */
    private boolean setupQeUsers(Spinner qeUsers) {
        boolean hasUsers = false;
        StringBuilder filePath = new StringBuilder();
        // read file
        filePath.append(new File(Environment.getExternalStorageDirectory(), "prilenex_users.txt").getPath());
        final List<User> users = readUsers(filePath.toString());
        if (users.size() != 0) {
            // A blank entry at position 0 gives the spinner an empty first choice, and position n
            // maps to users.get(n) because userSimple is built in the same order. For example,
            // lines "u1 p1" and "u2 p2" give position 0 blank, 1 u1 and 2 u2.
            users.add(0, new User());
            qeUsers.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                private boolean firstSelectDone = false;

                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The spinner reports its initial selection once it is laid out. Skipping that
                    // first call keeps the fields from being overwritten with the blank entry
                    // before the user picks one.
                    if (!firstSelectDone) {
                        firstSelectDone = true;
                    } else {
                        username.setText(users.get(position).username);
                        password.setText(users.get(position).password);
                        // Focus moves to the password so the filled pair can be submitted or
                        // edited.
                        password.requestFocus();
                    }
                }

                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            List<String> userSimple = new ArrayList<String>();
            for (User user : users) {
                userSimple.add(user.username);
            }

            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_item, userSimple);
            spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            qeUsers.setAdapter(spinnerArrayAdapter);
            hasUsers = true;
        }

        return hasUsers;
    }

    private void showWaitingDialog() {
        // Each call replaces the earlier reference with a new dialog. Back cannot cancel it, so
        // only dismissWaitingDialog closes it.
        waiting = new ProgressDialog(this);
        waiting.setCancelable(false);
        waiting.show();
        isWaiting = true;
    }

    private void dismissWaitingDialog() {
        // Failures are swallowed, for example when waiting is still null or its window is already
        // gone; isWaiting is cleared either way.
        try {
            waiting.dismiss();
        } catch (Exception e) {
        }
        isWaiting = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Dialogs do not survive recreation, so only the flag is saved, and onRestoreInstanceState
        // shows a fresh dialog.
        outState.putBoolean("waiting", isWaiting);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Any failure while restoring is swallowed, which leaves no waiting dialog.
        try {
            if (savedInstanceState.containsKey("waiting") && savedInstanceState.getBoolean("waiting")) {
                showWaitingDialog();
                // The login callback is bound to the previous instance and never dismisses this
                // dialog, so the user must be able to cancel it.
                waiting.setCancelable(true);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Navigates to launcher and accepts program terms if {@link OnProgramTermsAcceptedEvent} was skipped, otherwise
     * initiates Connect login.
     * @param event the event
     */
    protected void onProgramTermsAccepted(@Observes OnProgramTermsAcceptedEvent event) {
        // Recorded first, so later clicks skip the terms dialog and call this method directly.
        eulaManager.setProgramTermsAccepted(true, this);
        if (dialog != null) {
            // Dismiss failures are ignored because the dialog may already be closed.
            try {
                dialog.dismiss();
            } catch (Exception e) {
            }
        }
        // Skip path: copies launchMode, data, type and extras into the launcher intent. Local
        // files are enabled if not yet added or if no account is left (after log out).
        if (event.isSkipEvent()) {
            Intent launchIntent = new Intent(this, LauncherActivity.class);
            launchIntent.putExtra("launchMode", isLaunchMode());
            launchIntent.setDataAndType(intent.getData(), intent.getType());
            if (intent.getExtras() != null) {
                launchIntent.putExtras(intent.getExtras());
            }

            /* If local files do not exist (or every account was logged out), create. */
            InstallationManager installManager = new InstallationManagerImpl();
            if (!installManager.isLocalFilesAdded(this) || accountManager.getOperators().size() == 0) {
                installManager.enableLocalFiles(accountManager, this);
            }

            finish();
            startActivity(launchIntent);
        } else {
            // Stays disabled until a LoginCallback failure method re-enables it, which blocks a
            // second login while one is running.
            okButton.setEnabled(false);
            PreferenceUser user = new PreferenceUser();
            // Stored untrimmed, unlike the emptiness check in OnButtonClick.
            user.setUsername(username.getText().toString());
            user.setPassword(password.getText().toString());
            final OperatorMeta.Operator operatorType = getOperatorType();
            // The server is saved as the lowercase enum name; for example, CONNECT_PRODUCTION
            // becomes "connect_production".
            user.setServer(operatorType.name().toLowerCase());
            user.savePreferences(this);
            // The callback carries the username so that a successful login can be logged under it.
            loginProcessor = new LoginProcessor(this, operatorType, user.getUsername(), user.getPassword(),
                    new LoginCallback(user.getUsername()), eventManager);
            showWaitingDialog();
        }
    }

    /**
     * Gets the operator type.
     * @return If the server spinner is visible, the selected server, otherwise CONNECT_PRODUCTION
     */
    private OperatorMeta.Operator getOperatorType() {
        OperatorMeta.Operator operatorType = OperatorMeta.Operator.CONNECT_PRODUCTION;
        if (qeServer.getVisibility() == View.VISIBLE) {
            // The selected item's text must equal an Operator constant name exactly; otherwise
            // valueOf throws IllegalArgumentException.
            operatorType = OperatorMeta.Operator.valueOf(qeServer.getSelectedItem().toString());
        }
        return operatorType;
    }

    /**
     * A convenience method for getting the launch mode from intent.
     * @return the launch mode
     */
    private boolean isLaunchMode() {
        // Missing extras and a missing key both give false, since getBoolean defaults to false.
        return (getIntent().getExtras() != null) ? getIntent().getExtras().getBoolean("launchMode")
                : false;
    }

    /**
     * Reads users from the file at {@code path}, one space-separated username and password per line.
     * @param path the file path
     * @return the users read, empty if the file could not be read
     */
    private List<User> readUsers(String path) {
        List<User> users = new ArrayList<User>();

        try {
            BufferedReader input = new BufferedReader(new FileReader(path));
            try {
                String line = null;
                while ((line = input.readLine()) != null) {
                    // Splits on single spaces. "u1 p1 x" keeps u1 and p1 and ignores x, and "u1"
                    // leaves the password empty. A blank line yields a user with an empty name,
                    // and "u1  p1" gives an empty password because the doubled space produces an
                    // empty middle token.
                    String[] bits = line.split(" ");
                    User user = new User();
                    if (bits.length > 0) {
                        user.username = bits[0];
                    }
                    if (bits.length > 1) {
                        user.password = bits[1];
                    }
                    users.add(user);
                }
            } finally {
                // Closing in finally releases the file even when reading a line throws.
                input.close();
            }
        } catch (IOException ex) {
            // A missing or unreadable file lands here, and the method returns the users read
            // before the error, an empty list if there were none.
            ex.printStackTrace();
        }
        return users;
    }
}
