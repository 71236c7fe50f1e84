/*
 * Crawls a list of locations one after another and reports all found items to the caller in one
 * map. A CrawlJob queues the locations and indexes the next one only after the previous one
 * reports back through CrawlIndexEvents. "file" locations complete at once with no children, and
 * any other location is fetched with operator.get, whose children get their parent set and are
 * keyed by id. When the queue is empty the caller receives either onComplete with a null location
 * and the merged map, or onCancelled.
 */
package com.prilenex.android.manager.uri.impl;

import com.prilenex.android.manager.uri.Meta;
import com.prilenex.android.manager.uri.UriIndexer;
import com.prilenex.android.manager.uri.UriOperator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * This implementation of the {@link UriIndexer} uses the {@link UriOperator}
 * to do the actual work.
 *
 */
public class UriIndexerImpl implements UriIndexer {

	protected UriOperator operator = null;
	protected Queue<CrawlJob> crawlJobQueue = new LinkedList<CrawlJob>();

	@Override
	public void setOperator(final UriOperator operator) {
		this.operator = operator;
	}

	@Override
	public void index(final List<Meta> items, final boolean isFetch,
			final IndexEvents events) {
	}

	@Override
	public void crawl(final Meta location, final IndexEvents events) {
		final List<Meta> locations = new ArrayList<Meta>();
		locations.add(location);
		crawl(locations, events);
	}

	@Override
	public void crawl(final List<Meta> locations, final IndexEvents events) {
		// setOperator must be called before crawling, otherwise this throws before any job starts.
		if (operator == null) {
			throw new NullPointerException();
		}
		CrawlJob job = new CrawlJob(events, locations);
		dispatchCrawlJob(job);
	}

	private void dispatchCrawlJob(final CrawlJob job) {
		job.start();
	}

	private void doIndex(final Meta location, final IndexEvents events) {
		if (operator == null) {
			throw new NullPointerException();
		}

		if (location == null) {
			throw new NullPointerException();
		}

		// The scheme test ignores case; local files are reported with an empty child map and never
		// reach the operator.
		if (location.getUri().getScheme().equalsIgnoreCase("file")) {
			events.onComplete(location, new HashMap<String, Meta>());
		} else {
			operator.get(location, new OperatorGetEvents(location, events));
		}
	}

	public class CrawlJob {
		private final IndexEvents callerEvent;
		private final Queue<Meta> crawlQueue;
		private final CrawlIndexEvents indexEvent;

		public CrawlJob(IndexEvents callerEvent, List<Meta> locations) {
			this.callerEvent = callerEvent;
			this.crawlQueue = new LinkedList<Meta>();
			this.indexEvent = new CrawlIndexEvents();

			this.crawlQueue.addAll(locations);
		}

		public void start() {
			// An empty location list finishes at once, handing the caller an empty map.
			if (!this.crawlQueue.isEmpty()) {
				dispatchPendingCrawls();
			} else {
				Map<String, Meta> crawlMap = new HashMap<String, Meta>();
				onCrawlComplete(crawlMap);
			}
		}

		private void dispatchPendingCrawls() {
			// Guards the rule that a dispatch only happens while a location is still pending.
			if (this.crawlQueue.isEmpty()) {
				throw new IllegalStateException("Crawl queue is empty");
			}

			Meta next = this.crawlQueue.poll();
			doIndex(next, this.indexEvent);
		}

		private void onCrawlComplete(final Map<String, Meta> crawlMap) {
			// One cancelled location marks the whole crawl cancelled; the caller then gets
			// onCancelled and the collected map is discarded.
			if (indexEvent.isCancelled()) {
				callerEvent.onCancelled();
			} else {
				callerEvent.onComplete(null, crawlMap);
			}
		}

		private class CrawlIndexEvents implements IndexEvents {
			private Map<String, Meta> crawlMap;
			private boolean isCancelled;

			public CrawlIndexEvents() {
				this.crawlMap = new HashMap<String, Meta>();
				this.isCancelled = false;
			}

			@Override
			public void onComplete(final Meta location,
					final Map<String, Meta> itemMap) {
				crawlQueue.remove(location);

				// The location itself is stored with its children, and an item with an id already
				// in the map replaces the earlier entry.
				crawlMap.put(location.getId(), location);
				crawlMap.putAll(itemMap);

				onComplete();
			}

			@Override
			public void onProgress(final Meta item) {
				// Empty
			}

			@Override
			public void onFailLocationNotFound(final Meta item) {
				// A location that cannot be found adds nothing and the crawl moves on to the next
				// one.
				onComplete();
			}

			@Override
			public void onCancelled() {
				isCancelled = true;
				onComplete();
			}

			public boolean isCancelled() {
				return isCancelled;
			}

			private void onComplete() {
				// This is the only place the crawl advances, so each callback of the current
				// location either dispatches the next location or ends the job.
				if (crawlQueue.isEmpty()) {
					onCrawlComplete(crawlMap);
				} else {
					dispatchPendingCrawls();
				}
			}
		}
	}

	private class OperatorGetEvents implements UriOperator.Callbacks {
		final Meta parent;
		final IndexEvents indexEvents;

		public OperatorGetEvents(final Meta parent,
				final IndexEvents indexEvents) {
			this.parent = parent;
			this.indexEvents = indexEvents;
		}

		@Override
		public void onComplete(final Meta item, final List<Meta> subItems) {
			final Map<String, Meta> result = new HashMap<String, Meta>();
			for (final Meta subItem : subItems) {
				// Each child gets the fetched location as its parent before being keyed by id.
				subItem.setParent(parent.getUri());
				final String id = subItem.getId();
				result.put(id, subItem);
			}

			indexEvents.onComplete(item, result);
		}

		@Override
		public void onCancelled() {
			indexEvents.onCancelled();
		}

		@Override
		public void onItemNotFound(final Meta item) {
			indexEvents.onFailLocationNotFound(item);
		}

		@Override
		public void onPermissionDenied() {
			// Denied permission is reported as a missing location, so the crawl skips it rather
			// than stopping.
			indexEvents.onFailLocationNotFound(parent);
		}
	}
}
