/*
 * A vertical layout used as the empty view of the file browser. Every constructor calls init,
 * which inflates a fixed layout into it. Its only behaviour is turning the progress spinner on or
 * off.
 */
package com.prilenex.android.ui;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import net.evvonor.R;

/**
 * Empty view when there are no files in the browser.
 */
public class FileBrowserEmptyView extends LinearLayout {
	private ProgressBar progressBar;

	public FileBrowserEmptyView(Context context) {
		super(context);
		init(context);
	}

	public FileBrowserEmptyView(Context context, AttributeSet attr) {
		super(context, attr);
		init(context);
	}

	public FileBrowserEmptyView(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);
		init(context);
	}

	/**
	 * Posts the change through runOnUiThread, so it can be called from any thread; the view's
	 * context must be an Activity or the cast fails. GONE also frees the spinner's space.
	 */
	public void setInProgress(final boolean inProgress) {
		Runnable r = new Runnable() {
			public void run() {
				progressBar.setVisibility((inProgress) ? View.VISIBLE : View.GONE);
			}
		};

		Activity activity = (Activity) getContext();
		activity.runOnUiThread(r);
	}

	private void init(Context context) {
		setOrientation(LinearLayout.VERTICAL);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflate a layout and add it to the LinearLayout
		View v = inflater.inflate(R.layout.file_browser_empty_folder, null);

		// The spinner is found by its tag, not by an id.
		progressBar = (ProgressBar) v.findViewWithTag("empty_progressbar");

		addView(v, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
	}
}
