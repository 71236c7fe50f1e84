/*
 * Shows a license agreement dialog until the user accepts it, and stores acceptance as a boolean
 * in a private preferences file. show() checks the stored flag through hasEulaAgreed(). If the
 * flag is unset, it builds an alert whose text is read as HTML from a language-specific asset, and
 * returns false at once while the dialog stays open. Accepting writes the flag through
 * setEulaState() and notifies the activity if it implements OnEulaAgreedTo. Refusing or cancelling
 * finishes the activity.
 */
package com.prilenex.android.mapping.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.prilenex.android.mapping.App;

import net.evvonor.R;

public class Eula {
	private static final String ASSET_EULA = "mj4a/%s/eula.txt";
	private static final String PREFERENCE_EULA_ACCEPTED = "eula.accepted_v4";
	private static final String PREFERENCES_EULA = "eula";

	/**
	 * An activity may implement this callback to learn that the user accepted; show() checks for
	 * it with instanceof.
	 */
	interface OnEulaAgreedTo {
	    public abstract void onEulaAgreedTo();
	}

	public static boolean hasEulaAgreed(Activity activity) {
	    final SharedPreferences preferences = activity.getSharedPreferences(PREFERENCES_EULA, Activity.MODE_PRIVATE);
	    return preferences.getBoolean(PREFERENCE_EULA_ACCEPTED, false);
	}

	/**
	 * Returns true when acceptance is already stored. Otherwise it returns false right after
	 * showing the dialog, so callers must wait for the callback rather than act on the return
	 * value.
	 */
	static boolean show(final Activity activity) {

        boolean eulaHasAgreed = true;
	    if (!hasEulaAgreed(activity)) {
	        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	        builder.setTitle(null);
	        builder.setCancelable(true);

	        builder.setPositiveButton(R.string.eula_accept, new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	                setEulaState(activity, true);
	                if (activity instanceof OnEulaAgreedTo) {
	                    ((OnEulaAgreedTo)activity).onEulaAgreedTo();
	                }
	            }
	        });
	        builder.setNegativeButton(R.string.eula_refuse, new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	                refuse(activity);
	            }
	        });
	        // The dialog is cancelable, and dismissing it with back is treated as refusal, so the
	        // activity closes just as with the negative button.
	        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
	            @Override
	            public void onCancel(DialogInterface dialog) {
	                refuse(activity);
	            }
	        });

	        // Read the EULA from the localized asset path.
	        String eulaText="";
	        Context ctx = activity.getApplicationContext();
			String eulaPath = getLocalizedEulaPath(ctx);
	        eulaText = App.readAsset(ctx, eulaPath).toString();

	        Spanned spanned = Html.fromHtml(eulaText);
	        builder.setMessage(spanned);
	        Dialog eulaDialog = builder.create();
	        eulaDialog.show();
	        
	        // The message view exists only after show(), so links in the HTML text are made
	        // clickable here, after the dialog is displayed.
	        TextView messageView = ((TextView) eulaDialog.findViewById(android.R.id.message));
	        messageView.setMovementMethod(LinkMovementMethod.getInstance());
	        
	        eulaHasAgreed = false;
	    }
	    return eulaHasAgreed;
	}

	private static String getLocalizedEulaPath(Context ctx)
	{
		String locale = App.getLocalePrefix(ctx);
	
		String lang = App.getPrilenexLang(locale);
		String eulaPath = String.format(ASSET_EULA, lang);
		
		return eulaPath;
	}

	private static void refuse(Activity activity) {
	    activity.finish();
	}

	public static void setEulaState(Activity activity, boolean eulaState) {
	    SharedPreferences preferences = activity.getSharedPreferences(PREFERENCES_EULA, Activity.MODE_PRIVATE);
	    // commit() writes synchronously, so a later hasEulaAgreed() sees the new value.
	    preferences.edit().putBoolean(PREFERENCE_EULA_ACCEPTED, eulaState).commit();
	}
}
