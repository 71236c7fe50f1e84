/*
 * Base for jobs that report to a UiCallback: execute calls onBegin and then run, and any message
 * posted to completeHandler calls onComplete.
 */
package com.prilenex.android.tasks.job;

import android.os.Handler;
import android.os.Message;

import com.prilenex.android.tasks.ui.UiCallback;

public abstract class Job implements Runnable {
	
	protected UiCallback uiCallback;
	
	public Job(UiCallback uiCallback) {
		setUiCallback(uiCallback);
	}

	public void setUiCallback(UiCallback uiCallback){
		this.uiCallback = uiCallback;
	}
	
	public UiCallback getUiCallback() {
		return uiCallback;
	}
	
	protected Handler completeHandler = new Handler() {
		
		@Override
		public void dispatchMessage(Message msg) {
			int what = msg.what;
			// Every message, whatever its what value, triggers onComplete on the handler's thread.
			onComplete();			
		}		
	};
	
	public void onBegin() {
	}
	
	public final void execute(){
		onBegin();
		this.run();
	}

	public void onComplete() {
	}
}
