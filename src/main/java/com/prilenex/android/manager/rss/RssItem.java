/*
 * Holds one feed entry's title, link, publication date and description, plus two millisecond
 * timestamps, lastShown and inserted, that start at zero. The title and description setters
 * URI-decode their input, and the description is also stripped of HTML markup, so the getters
 * return plain text.
 */
package com.prilenex.android.manager.rss;

import android.net.Uri;
import android.text.Html;
import android.text.Spanned;

public class RssItem {
	private String title;
	private String pubdate;
	private String description;
	private String link;
	private long lastShown = 0;
	private long inserted = 0;
	
	public void setDescription(String description) {
	    Spanned s = Html.fromHtml(Uri.decode(description));
	    this.description = s.toString();
	}
	
	public String getDescription() {
		return description;
	}
	
	public void setLink(String link) {
		this.link = link;
	}
	
	public String getLink() {
		return link;
	}
	
	public void setPubdate(String pubdate) {
		this.pubdate = pubdate;
	}
	
	public String getPubdate() {
		return pubdate;
	}
	
	public void setTitle(String title) {
	    this.title = Uri.decode(title);
	}
	
	public String getTitle() {
		return title;
	}
	
	/**
	 * Text of up to 163 characters is returned unchanged, because cutting it and adding "..."
	 * would not make it shorter. A 200-character text is cut to its first 160 characters, then
	 * back to its last space if that space lies after index 0, and then gets "..." appended.
	 */
	public String getTruncatedDescription() {
		String descriptionText = description;
		final int MAX_LENGTH = 160;
		
		if (descriptionText.length() > (MAX_LENGTH+3)) {
			descriptionText = descriptionText.substring(0, MAX_LENGTH);
			int lastSpace = descriptionText.lastIndexOf(" ");
			// Cut at the last word boundary if there is one
			if (lastSpace > 0) {
				descriptionText = descriptionText.substring(0, lastSpace);
			}
			descriptionText += "...";
		}
		
		return descriptionText;
	}
	
	public long getLastShown() {
		return lastShown;
	}
	
	public void setLastShown(long lastShown) {
		this.lastShown = lastShown;
	}
	
	public void setInserted(long inserted) {
		this.inserted = inserted;
	}
	
	public long getInserted() {
		return inserted;
	}
}
