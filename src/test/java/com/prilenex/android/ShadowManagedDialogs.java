/*
 * Replaces Robolectric's showDialog with one that uses ShadowActivity's own kept-dialog map and
 * last-shown id, reached by reflection. It calls the real activity's onCreateDialog and
 * onPrepareDialog through Robolectric's ActivityReflector.
 */
package com.prilenex.android;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ActivityReflector;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * The host's Activity.showDialog in Android's order: onCreateDialog only when no dialog is kept for
 * the id, and the kept dialog before onPrepareDialog, which runs on every show, so that a
 * removeDialog there makes the next showDialog build a fresh one. Robolectric's own ShadowActivity
 * prepares only a new dialog and keeps it after onPrepareDialog. Registered for every run in
 * robolectric.properties.
 */
@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity {

	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args) {
		// Both fields are looked up by name in ShadowActivity, so a renamed field there makes
		// these calls fail at run time.
		Map<Integer, Dialog> kept = ReflectionHelpers.getField(this, "dialogForId");
		// The id is recorded first, so it is set even when onCreateDialog then returns null.
		ReflectionHelpers.setField(this, "lastShownDialogId", id);
		Dialog dialog = kept.get(id);
		if (dialog == null) {
			dialog = reflector(ActivityReflector.class, realActivity).onCreateDialog(id);
			if (dialog == null) {
				// A null dialog shows nothing and returns false, and nothing is kept, so the next
				// showDialog asks onCreateDialog again.
				return false;
			}
			kept.put(id, dialog);
		}
		// This runs on every show, also for a kept dialog, so onPrepareDialog can refresh that
		// dialog or remove it.
		reflector(ActivityReflector.class, realActivity).onPrepareDialog(id, dialog, args);
		dialog.show();
		return true;
	}
}
