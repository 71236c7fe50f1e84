/*
 * Downloads an RSS feed over HTTP, stores new articles through ContentWrapper and rotates which
 * stored article is current. At construction and on each refresh, the stored item with the
 * smallest lastshown value is stamped with the current time, written back and announced with
 * OnRssCurrentItem, so items cycle in least-recently-shown order. get skips the download when the
 * newest stored item was inserted less than a day ago; otherwise _get runs on a new thread and
 * hands the body to the callback. With OnGetRss as the callback, the body is parsed, items with
 * unseen links are inserted, OnRssReady is fired and the current item advances on that background
 * thread.
 */
package com.prilenex.android.manager.rss.impl;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.google.inject.Inject;
import com.prilenex.android.content.RssTable;
import com.prilenex.android.inject.ContentWrapper;
import com.prilenex.android.manager.rss.RssItem;
import com.prilenex.android.manager.rss.RssManager;
import com.prilenex.android.manager.rss.event.OnRssCurrentItem;
import com.prilenex.android.manager.rss.event.OnRssReady;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import roboguice.event.EventManager;
import roboguice.inject.ContextSingleton;

@ContextSingleton
public class RssManagerImpl implements RssManager {

	private static final String RSS_PREFS_ENABLED = "rss_enabled";
	private static final String ITEM = "item";
	private static final String PUB_DATE = "pubDate";
	private static final String DESCRIPTION = "description";
	private static final String LINK = "link";
	private static final String TITLE = "title";
	/**
	 * Last item passed to setCurrentItem; it stays null while the table is empty, and it is
	 * written from both the calling thread and the download thread.
	 */
	private RssItem currentItem;
	private final EventManager eventManager;
	private final ContentWrapper content;
	
	@Inject
	public RssManagerImpl(EventManager eventManager, ContentWrapper content) {
		this.eventManager = eventManager;
		this.content = content;
		
		// Reads the store before any fetch, so a cached item becomes current straight away; an
		// empty table leaves currentItem null.
		RssItem next = getNextItem();
		
		if (next != null)
			setCurrentItem(next);
	}

	@Override
	public void get(final String url, final OnGetCallback callback) {
		RssItem lastInserted = getLastInsertedItem();
		
		if (lastInserted != null) {
			// inserted holds the System.currentTimeMillis() value stamped in OnGetRss. For
			// example, an item inserted 10 hours ago gives 36,000,000 ms, which is below
			// 86,400,000, so no request is made.
			Long timestamp = lastInserted.getInserted();
			
			// Headlines fetched within the last day are reused
			if ((System.currentTimeMillis() - timestamp) < (1000 * 60 * 60 * 24)) {
				// Reused headlines still advance the rotation and fire OnRssCurrentItem, but the
				// callback passed in is not called on this path.
				setCurrentItem(getNextItem());
				return;
			}
		}
		
		// The network call runs off the calling thread. Any exception thrown in _get or in the
		// callback, including parse errors from getArticles, is swallowed here.
		Runnable r = new Runnable() {
			public void run() {
				try {
					_get(url, callback);
				} catch (Exception e) {
				}
			}
		};
		
		Thread t = new Thread(r);
		t.start();
	}

	@Override
	public RssItem getCurrentItem() {
		return currentItem;
	}

	/**
	 * Downloads rssUrl through get, with OnGetRss storing the parsed items, so the one-day
	 * freshness check applies here too.
	 */
	@Override
	public void cacheHeadlines(String rssUrl) {
		get(rssUrl, new OnGetRss(content));
	}

	/**
	 * Defaults to true when the preference has never been written.
	 */
	@Override
	public boolean isEnabled(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		
		return preferences.getBoolean(RSS_PREFS_ENABLED, true);
	}

	@Override
	public void setEnabled(boolean enabled, Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// commit writes the preference synchronously on the calling thread.
		preferences.edit().putBoolean(RSS_PREFS_ENABLED, enabled).commit();
	}

	/**
	 * Returns the row with the smallest lastshown value, or null for an empty table; the finally
	 * block closes the cursor on both paths.
	 */
	private RssItem getNextItem() {
		Cursor c = content.query(RssTable.CONTENT_URI, RssTable.Columns.QUERY_COLUMNS, null, null, "lastshown ASC");
		
		try {
			if (c.moveToFirst() == false) {
				return null;
			}
			
			return RssTable.getRssItem(c);
		} finally {
			c.close();
		}
	}
	
	/**
	 * Same as getNextItem but ordered by inserted descending, which yields the most recently
	 * stored item for the freshness check in get.
	 */
	private RssItem getLastInsertedItem() {
		Cursor c = content.query(RssTable.CONTENT_URI, RssTable.Columns.QUERY_COLUMNS, null, null, "inserted DESC");
		
		try {
			if (c.moveToFirst() == false) {
				return null;
			}
			
			return RssTable.getRssItem(c);
		} finally {
			c.close();
		}
	}
	
	/**
	 * Stamps the item, writes it back by link and fires the event even when the update throws,
	 * because that exception is only printed. The item must be non-null, since setLastShown is
	 * called on it before anything else.
	 */
	private void setCurrentItem(RssItem item) {
		currentItem = item;
		currentItem.setLastShown(System.currentTimeMillis());
		ContentValues values = RssTable.getValues(currentItem);
		
		try {
			String[] args = new String[1];
			args[0] = item.getLink();
			// Rows are matched only by link, so every row whose link matches receives the new
			// values.
			content.update(RssTable.CONTENT_URI, values, "link LIKE ?", args);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		eventManager.fire(new OnRssCurrentItem(currentItem));
	}
	
	/**
	 * Builds a DOM from the feed: each item element anywhere under the root becomes one RssItem,
	 * and child elements are matched by name case-insensitively while unknown ones are ignored.
	 */
	private List<RssItem> getArticles(String xml) {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		
		// Do not resolve external entities of the downloaded feed
		try {
			// A parser that does not support a feature throws ParserConfigurationException, which
			// is ignored, and parsing goes on with default settings.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException ignored) {
		}
		
		List<RssItem> articles = new ArrayList<RssItem>();
		
		try {
			DocumentBuilder builder = factory.newDocumentBuilder();
			// The String is turned back into bytes with the platform default charset for the
			// parser.
			Document dom = builder.parse(new ByteArrayInputStream(xml.getBytes()));
			Element root = dom.getDocumentElement();
			NodeList items = root.getElementsByTagName(ITEM);
			
			for (int i = 0; i < items.getLength(); i++) {
				RssItem rss = new RssItem();
				Node item = items.item(i);
				NodeList properties = item.getChildNodes();
				
				// Child nodes include whitespace text nodes, whose names such as #text match none
				// of the tags and are skipped.
				for (int j = 0; j < properties.getLength(); j++) {
					Node property = properties.item(j);
					String name = property.getNodeName();
					
					if (name.equalsIgnoreCase(TITLE)) {
						// Title, link and pubDate each take only the value of their first child
						// node.
						rss.setTitle(property.getFirstChild().getNodeValue());
					} else if (name.equalsIgnoreCase(LINK)) {
						rss.setLink(property.getFirstChild().getNodeValue());
					} else if (name.equalsIgnoreCase(DESCRIPTION)) {
						// The description joins the values of all its child nodes, so text split
						// across several text or CDATA nodes is kept whole.
						StringBuilder text = new StringBuilder();
						NodeList chars = property.getChildNodes();
						
						for (int k = 0; k < chars.getLength(); k++) {
							text.append(chars.item(k).getNodeValue());
						}
						
						rss.setDescription(text.toString());
					} else if (name.equalsIgnoreCase(PUB_DATE)) {
						rss.setPubdate(property.getFirstChild().getNodeValue());
					}
				}
				
				articles.add(rss);
			}
			
		} catch (Exception e) {
			// Any parse error becomes an unchecked exception, which the worker Runnable in get
			// swallows.
			throw new RuntimeException(e);
		}
		
		return articles;
	}

	/**
	 * Runs on the worker thread. On HTTP 200 the whole body is read and passed to onSuccess; any
	 * other status, or a protocol or I/O error, calls onFailure.
	 */
	private void _get(String url, OnGetCallback callback) {
		HttpClient client = new DefaultHttpClient();
		HttpGet getRequest = new HttpGet(url);
		
		try {
			HttpResponse getResponse = client.execute(getRequest);
			final int statusCode = getResponse.getStatusLine().getStatusCode();
			
			if (statusCode == HttpStatus.SC_OK) {
				
				BufferedReader br = new BufferedReader(
						new InputStreamReader((getResponse.getEntity().getContent())));
				
				StringBuilder builder = new StringBuilder(8192);
				String line;
				
				while ((line = br.readLine()) != null) {
					// readLine drops line terminators, so the lines reach the parser joined
					// without newlines.
					builder.append(line);
				}
				
				// The connection manager is shut down only on the success path, and before the
				// callback runs.
				client.getConnectionManager().shutdown();
				callback.onSuccess(builder.toString());
				
			} else {
				callback.onFailure();
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			callback.onFailure();
		} catch (IOException e) {
			e.printStackTrace();
			callback.onFailure();
		}
	}

	/**
	 * Inner class so that it can use getArticles, eventManager and setCurrentItem of the enclosing
	 * manager; its methods run on the download thread.
	 */
	private class OnGetRss implements OnGetCallback {
		
		private final ContentWrapper wrapper;

		public OnGetRss(ContentWrapper wrapper) {
			this.wrapper = wrapper;
		}
		
		@Override
		public void onSuccess(String responseBody) {
			List<RssItem> articles = getArticles(responseBody);
			
			for (RssItem item : articles) {
				String[] args = new String[1];
				args[0] = item.getLink();
				
				// Every parsed item is stamped, but only newly inserted rows carry the stamp into
				// the table and into the one-day check.
				item.setInserted(System.currentTimeMillis());
				
				Cursor c = wrapper.query(RssTable.CONTENT_URI, RssTable.Columns.QUERY_COLUMNS, "link LIKE ?", args, null);
				
				// Only insert items whose link is not stored yet
				if (c.moveToFirst() == false) {
					try {
						wrapper.insert(RssTable.CONTENT_URI, RssTable.getValues(item));
					} catch (Exception e) {
						// A failed insert is skipped
						e.printStackTrace();
					}
				}
				
				c.close();
			}
			
			// The event lists all parsed articles, including those that were already stored.
			eventManager.fire(new OnRssReady(articles));
			
			// Advances the current item after storing, choosing by the smallest lastshown across
			// all rows, old and new.
			setCurrentItem(getNextItem());
		}

		/**
		 * A failed download leaves the stored items and the current item as they are.
		 */
		@Override
		public void onFailure() {
		}
		
	}

}
