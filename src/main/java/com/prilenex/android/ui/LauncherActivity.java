/*
 * Routes each app launch to the right screen. After preparing App and setting the locale, it opens
 * the welcome flow when no operators are configured and passes on the incoming data, type and
 * extras. Otherwise goMain picks the home screen, the name screen or the map screen from the
 * intent. The activity finishes as soon as the activity it started returns a result.
 */
package com.prilenex.android.ui;

import android.content.Intent;
import android.os.Bundle;

import com.google.inject.Inject;
import com.prilenex.android.HomeActivity;
import com.prilenex.android.manager.ui.IntroManager;
import com.prilenex.android.manager.ui.impl.IntroManagerImpl;
import com.prilenex.android.manager.uri.UriAccountManager;
import com.prilenex.android.mapping.App;
import com.prilenex.android.mapping.activities.MapActivity;
import com.prilenex.android.mapping.activities.NameMapActivity;
import com.prilenex.android.service.box.BoxReceiver;
import com.prilenex.android.util.FilenameUtil;

import java.io.File;

import org.apache.commons.io.FilenameUtils;

import roboguice.activity.RoboActivity;

/**
 * Entry point: shows the welcome screen when no accounts are set up,
 * otherwise opens the home screen or the map to edit.
 */
public class LauncherActivity extends RoboActivity {

	@Inject
	UriAccountManager accountManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
    	// App preparation and the locale setup run on every launch, before any routing.
    	App.prepare(this);
        // always do this
        App.setLocale(getBaseContext());

		IntroManager introManager = new IntroManagerImpl();

		// An empty operator list means no account is set up yet, so the welcome flow is shown
		// instead of goMain.
		if(accountManager.getOperators().size() == 0) {
			Intent intent = introManager.getWelcomeIntent(this, true);
			intent.setDataAndType(getIntent().getData(), getIntent().getType());
			if (getIntent().getExtras() != null) {
				intent.putExtras(getIntent().getExtras());			
			}
			
			startActivityForResult(intent, 0);
		} else {
			goMain();
		}
	}
	
	private void goMain() {
		Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
		// Defaults to HomeActivity. A "fromShortcut" extra keeps HomeActivity, and a true
		// BOX_CREATE_FILE extra switches to NameMapActivity. Data with a known or derived type
		// then switches to MapActivity, overriding NameMapActivity.
		if (getIntent().getData() != null || getIntent().getExtras() != null) {
			if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("fromShortcut")) {
				 intent = new Intent(getApplicationContext(), HomeActivity.class);				
			} else {
				if (getIntent().getExtras() != null && getIntent().getExtras().getBoolean(BoxReceiver.BOX_CREATE_FILE)) {
					intent = new Intent(getApplicationContext(), NameMapActivity.class);
				}
				if (getIntent().getData() != null) {
					String type = getIntent().getType();
					// With no type given, the type is derived from the extension of an existing
					// local file; for example "Plan.XYZ" yields "XYZ", lowercased to "xyz" before
					// lookup, and a file that does not exist or has no supported type leaves type
					// null.
					if (type == null) {
						File file = new File(getIntent().getData().getPath());
						if (file.exists()) {
							String ext = FilenameUtils.getExtension(file.getName());
							type = FilenameUtil.getSupportedMimeTypeForExtension(ext.toLowerCase());
						}						
					}
					if (type != null) {
						intent = new Intent(getApplicationContext(), MapActivity.class);
						intent.setDataAndType(getIntent().getData(), type);
					} else {
						// Without a type, the data is still attached to whichever activity was
						// chosen.
						intent.setData(getIntent().getData());
					}
				}
			}
		}
		// The incoming extras are always copied, whatever target was chosen.
		if (getIntent().getExtras() != null) {
			intent.putExtras(getIntent().getExtras());
		}
		// Starts the target in a new task, since the intent is built on the application context.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
		startActivityForResult(intent, 0);
	}


	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Whatever the result, this activity closes once the started activity returns.
		super.onActivityResult(requestCode, resultCode, data);
		// finish once the started activity returns
		finish();
	}

}
