package com.prilenex.android.tasks.ui;

import android.content.Context;

import com.prilenex.android.tasks.job.Job;

/**
Implements the UI callback pattern. When an action is completed
the UI can be notified of the event by calling methods on this 
interface.
**/
public interface UiCallback {
	
	/**
	 * Generic hooks shared by every callback. The sub-interfaces add the job-specific success and
	 * failure methods.
	 */
	public void onJobBegin(Job source);
	
	public void onJobComplete(Job source);
	
	public void sendToBackground(Job source);
	
	public void sendToForeground(Job source);
	
	public Context getContext();
}
