/*
 * Progress holder shared by a download thread and the UI: the thread sets the percent and the
 * screen reads it.
 */
package com.prilenex.android.manager.state.impl;

import com.prilenex.android.manager.state.State;

/**
 * Entered while a file is downloaded; its instance carries the progress.
 */
public class DownloadingState implements State {

	/**
	 * Percent done, written by the download thread and read by the UI.
	 */
	private volatile int progress;

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}
}
