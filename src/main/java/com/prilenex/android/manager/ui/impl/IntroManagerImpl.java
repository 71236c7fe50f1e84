/*
 * Drives the intro and account screens. Intro progress is two booleans, shown and complete, kept
 * in the default shared preferences and false until set. The remaining methods build explicit
 * Intents for the home, sign-up, login and welcome activities; only showIntro starts one itself.
 * One EulaManagerImpl created in the constructor is handed out for terms acceptance.
 */
package com.prilenex.android.manager.ui.impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.prilenex.android.HomeActivity;
import com.prilenex.android.manager.ui.EulaManager;
import com.prilenex.android.manager.ui.IntroManager;
import com.prilenex.android.ui.ConnectLoginActivity;
import com.prilenex.android.ui.ConnectSignupActivity;
import com.prilenex.android.ui.ConnectWelcomeActivity;

public class IntroManagerImpl implements IntroManager {

    /**
     * These keys sit in the default preferences alongside other settings, so they must not collide
     * with keys used there.
     */
    private static final String INTRO_SHOWN = "intro_shown";
    private static final String INTRO_COMPLETE = "intro_complete";

    /**
     * Created once per instance and returned by getEulaManager; EulaManagerImpl reads preferences
     * on every call, so sharing it carries no cached state.
     */
    private EulaManager eulaManager;

    public IntroManagerImpl() {
        eulaManager = new EulaManagerImpl();
    }

    @Override
    public void showIntro(Activity activity) {
        // Opens the same sign-up screen that getSignupIntent targets. Since startActivity is
        // called on an activity, no new-task flag is needed.
        Intent launch = new Intent(activity.getApplicationContext(), ConnectSignupActivity.class);
        activity.startActivity(launch);
    }

    @Override
    public boolean isIntroShown(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to false, so the intro counts as not shown until setIntroShown stores true.
        return preferences.getBoolean(INTRO_SHOWN, false);
    }

    @Override
    public void setIntroShown(Context context, boolean introShown) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(INTRO_SHOWN, introShown);
        // commit writes to disk before returning, so the value survives even if the process ends
        // right after.
        edit.commit();
    }

    @Override
    public boolean isIntroComplete(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Independent of the shown flag: the intro can be shown yet still report incomplete.
        return preferences.getBoolean(INTRO_COMPLETE, false);
    }

    @Override
    public void setIntroComplete(Context context, boolean introComplete) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(INTRO_COMPLETE, introComplete);
        edit.commit();
    }

    @Override
    public Intent getPostIntroIntent(Context context) {
        // The Intent keeps only the package name and class from the context, so the application
        // context gives the same target as the caller's own.
        return new Intent(context.getApplicationContext(), HomeActivity.class);
    }

    @Override
    public Intent getWelcomeIntent(Context context, boolean finishOnSuccess) {
        Intent intent = new Intent(context.getApplicationContext(), ConnectWelcomeActivity.class);
        // The "launchMode" extra carries finishOnSuccess as a boolean; the welcome screen reads it
        // and hands it on to the login and sign-up screens.
        intent.putExtra("launchMode", finishOnSuccess);
        return intent;
    }

    @Override
    public Intent getLoginIntent(Context context) {
        // Plain login Intent with no extras, unlike getWelcomeIntent.
        return new Intent(context.getApplicationContext(), ConnectLoginActivity.class);
    }

    @Override
    public Intent getSignupIntent(Context context) {
        return new Intent(context.getApplicationContext(), ConnectSignupActivity.class);
    }

    @Override
    public EulaManager getEulaManager() {
        // Always the same instance made in the constructor.
        return eulaManager;
    }
}
