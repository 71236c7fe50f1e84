/*
 * Event that carries every article parsed from a freshly downloaded feed, fired after new ones are
 * stored.
 */
package com.prilenex.android.manager.rss.event;

import com.prilenex.android.manager.rss.RssItem;

import java.util.List;

public class OnRssReady {
	
	private final List<RssItem> items;

	public OnRssReady(List<RssItem> items) {
		super();
		this.items = items;
	}

	public List<RssItem> getItems() {
		return items;
	}
}
