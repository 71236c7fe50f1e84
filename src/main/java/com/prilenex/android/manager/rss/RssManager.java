/*
 * Defines fetching a URL's body through OnGetCallback, caching headlines from a feed URL, exposing
 * the current item, and reading or writing an enabled flag.
 */
package com.prilenex.android.manager.rss;

import android.content.Context;

public interface RssManager {

	public interface OnGetCallback {
		public void onSuccess(String responseBody);
		public void onFailure();
	}
	
	public void get(String url, OnGetCallback callback);
	public RssItem getCurrentItem();
	public void cacheHeadlines(String url);
	public boolean isEnabled(Context context);
	public void setEnabled(boolean enabled, Context context);
	
}
