/*
 * Shows a localized welcome page from the bundled assets in a transparent web view, records in
 * default shared preferences that it was shown, and closes when the go handler runs.
 */
package net.evvonor.activities;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;

import com.prilenex.android.mapping.App;
import net.evvonor.R;

public class PrilenexTransitionActivity extends Activity
{
	private static final String BASE_PATH = "file:///android_asset/";
	private static final String TEXT_CONTENT_PATH = "mj4a/%s/welcome.html";

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.setLocale(getBaseContext());
    	this.setContentView(R.layout.mj4a_template);
    	
    	// Determine which URL to retrieve
    	WebView wv = (WebView) findViewById(R.id.mj4a_transition_webview);
    	
    	Context ctx = this.getApplicationContext();
    	String locale = App.getLocalePrefix(ctx);
    	String lang = App.getPrilenexLang(locale);
    	String subPath = String.format(TEXT_CONTENT_PATH, lang);
    	String path = String.format("%s%s", BASE_PATH, subPath);
    	wv.loadUrl(path);
    	// Zero is fully transparent, so the layout behind the page shows through.
    	wv.setBackgroundColor(0);
    	
    	// Runs on every creation, including recreation, so the flag is set as soon as the page
    	// appears.
    	PrilenexTransitionActivity.putShown(this, true);
    }
	
	public static void putShown(Activity activity, boolean state) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("mjAndroidTransitionShown", state);
		// commit writes synchronously before returning.
		edit.commit();
	}
	
	public void onGoClick(View v) {
		finish();
	}

}
