/*
 * Starts PrilenexTransitionActivity in Robolectric with the "locale" preference "fr" and checks
 * that it loads mj4a/FRE/welcome.html from the assets, then that Go stores
 * mjAndroidTransitionShown and finishes the activity.
 */
package net.evvonor.activities;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import java.util.Locale;

import net.evvonor.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The transition page: the welcome page in the user's language, and Go. */
@RunWith(RobolectricTestRunner.class)
public class PrilenexTransitionActivityTest {

	/**
	 * The default locale is saved when the test object is built and put back after each test, so
	 * any change made while the activity runs does not leak into later tests.
	 */
	private final Locale locale = Locale.getDefault();

	@After
	public void restoreLocale() {
		Locale.setDefault(locale);
	}

	@Test
	public void showsThePageOfTheUsersLanguageAndGoRecordsItAndCloses() {
		// commit() writes the preference at once, before setup() creates the activity that reads
		// it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("locale", "fr").commit();
		Intent intent = new Intent().setClassName("net.evvonor", PrilenexTransitionActivity.class.getName());
		PrilenexTransitionActivity page = Robolectric.buildActivity(PrilenexTransitionActivity.class, intent).setup().get();

		WebView web = page.findViewById(R.id.mj4a_transition_webview);
		assertEquals("file:///android_asset/mj4a/FRE/welcome.html", shadowOf(web).getLastLoadedUrl());

		ViewGroup layout = (ViewGroup) web.getParent();
		((Button) layout.getChildAt(1)).performClick();
		assertTrue(PreferenceManager.getDefaultSharedPreferences(page).getBoolean("mjAndroidTransitionShown", false));
		assertTrue(page.isFinishing());
	}
}
