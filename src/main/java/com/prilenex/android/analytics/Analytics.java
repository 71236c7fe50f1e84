/*
 * Records feature-use events in the app log; callers pass a Label and the class adds the tag.
 */
package com.prilenex.android.analytics;

import com.prilenex.android.util.Logger;

/**
 * The app's own usage log: each use of a feature is recorded as one Logger entry under the tag
 * "Analytics", the message being the label's name.
 */
public class Analytics {

	private static final String TAG = "Analytics";

	/**
	 * Each constant's name is the logged text, so renaming one changes what the log records.
	 */
	public enum Label {
		INSTALL_FORGOT_PASSWORD,
		INSTALL_LOGIN,
		INSTALL_SIGNUP,
		INSTALL_SKIP,
		FEATURE_UI_ADD_SUB_TOPIC,
		FEATURE_UI_ADD_TOPIC,
		FEATURE_UI_DELETE_TOPIC,
		FEATURE_UI_EDIT_BACKGROUND,
		FEATURE_UI_EDIT_NOTE,
		FEATURE_UI_EDIT_TEXT,
		FEATURE_UI_NODE_COLOR,
		FEATURE_UI_NODE_IMAGE,
		FEATURE_UI_NODE_LINK,
		FEATURE_UI_NODE_MARKERS,
		FEATURE_UI_NODE_SHAPE,
		FEATURE_UI_NODE_STYLES
	}

	public static void logLabel(Label label) {
		Logger.log(TAG, label.name());
	}
}
