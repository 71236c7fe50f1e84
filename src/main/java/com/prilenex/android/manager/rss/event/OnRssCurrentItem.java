/*
 * Event that carries the RSS item which just became current; RssManagerImpl fires it through
 * EventManager.
 */
package com.prilenex.android.manager.rss.event;

import com.prilenex.android.manager.rss.RssItem;

public class OnRssCurrentItem {
	private final RssItem item;

	public OnRssCurrentItem(RssItem item) {
		super();
		this.item = item;
	}

	public RssItem getItem() {
		return item;
	}
}
