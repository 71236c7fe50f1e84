/*
 * RssManager that does nothing: fetching, caching and setEnabled are no-ops, getCurrentItem
 * returns null and isEnabled reports false. Callers given this binding never see feed content or
 * callbacks.
 */
package com.prilenex.android.manager.rss.impl;

import android.content.Context;

import com.prilenex.android.manager.rss.RssItem;
import com.prilenex.android.manager.rss.RssManager;

public class DummyRssManagerImpl implements RssManager {

	@Override
	public void get(String url, OnGetCallback callback) {
	}

	@Override
	public RssItem getCurrentItem() {
		return null;
	}

	@Override
	public void cacheHeadlines(String rssUrl) {
	}

	@Override
	public boolean isEnabled(Context context) {
		return false;
	}

	@Override
	public void setEnabled(boolean enable, Context context) {
	}

}
