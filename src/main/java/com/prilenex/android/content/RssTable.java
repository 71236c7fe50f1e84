/*
 * Maps RssItem objects to and from rows of the SQLite rss table, and defines the schema, link
 * index, content URI, selection and sort orders used to query it. getValues writes an item's
 * fields, with the description shortened by the item's own truncation. getRssItem rebuilds an item
 * from a cursor projected with Columns.QUERY_COLUMNS.
 */
package com.prilenex.android.content;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.prilenex.android.manager.rss.RssItem;

public class RssTable {

	public static final String TABLE_NAME = "rss";
	/**
	 * Title is unique, so a second item with an existing title violates the constraint on insert.
	 */
	public static final String CREATE_SQL = "CREATE TABLE "
		+ TABLE_NAME+" ("
		+ Columns._ID+" INTEGER PRIMARY KEY,"
		+ Columns.TITLE+" STRING UNIQUE NOT NULL,"
		+ Columns.LINK+" STRING NOT NULL,"
		+ Columns.PUBDATE+" STRING NOT NULL,"
		+ Columns.DESCRIPTION+" STRING NOT NULL,"
		+ Columns.INSERTED+" LONG NOT NULL,"
		+ Columns.LAST_SHOWN+" LONG);";
	public static final String INDEX_SQL1 = "CREATE INDEX idx_rss_table_link"
		+ " ON "+TABLE_NAME+" ("
		+ Columns.LINK+")";
           
    public static final Uri CONTENT_URI = Uri.withAppendedPath(Uri.parse("content://com.prilenex.android.maps.ContentProvider"), TABLE_NAME);
    /**
     * A null sort order passes no ORDER BY term, so row order is left to the query.
     */
    public static final String SORT_ORDER_DEFAULT = null;
    /**
     * Ascending, and SQLite sorts NULL first, so items never shown (null lastshown) come before
     * shown ones, followed by the least recently shown.
     */
    public static final String SORT_ORDER_LAST_SHOWN = Columns.LAST_SHOWN+" ASC";
    public static final String SORT_ORDER_LAST_INSERTED = Columns.INSERTED+" DESC";
    /**
     * With LIKE, % and _ in the argument act as wildcards, and ASCII letters compare without
     * regard to case.
     */
    public static final String SELECTION_LINK = Columns.LINK+" LIKE ?";

    /**
     * <p>Columns of the rss table.</p>
     */
    public static class Columns implements BaseColumns {
        public static final int ID_INDEX = 0;

        public static final String TITLE = "title";
        public static final int TITLE_INDEX = 1;
        
        public static final String LINK = "link";
        public static final int LINK_INDEX = 2;
        
        public static final String PUBDATE = "pubdate";
        public static final int PUBDATE_INDEX = 3;
        
        public static final String DESCRIPTION = "description";
        public static final int DESCRIPTION_INDEX = 4;
        
        public static final String INSERTED = "inserted";
        public static final int INSERTED_INDEX = 5;
        
        public static final String LAST_SHOWN = "lastshown";
        public static final int LAST_SHOWN_INDEX = 6;
        
        public static final String[] QUERY_COLUMNS = new String[]{
                Columns._ID, // 0
                Columns.TITLE, // 1
                Columns.LINK, // 2
                Columns.PUBDATE, // 3
                Columns.DESCRIPTION, // 4
                Columns.INSERTED, // 5
                Columns.LAST_SHOWN // 6
        };

    }
    
    /**
     * The cursor must be projected with QUERY_COLUMNS, since every field is read by fixed index.
     */
    public static RssItem getRssItem(Cursor cursor) {
    	String title = cursor.getString(Columns.TITLE_INDEX);
    	String description = cursor.getString(Columns.DESCRIPTION_INDEX);
    	String link = cursor.getString(Columns.LINK_INDEX);
    	String pubdate = cursor.getString(Columns.PUBDATE_INDEX);
    	Long lastShown = cursor.getLong(Columns.LAST_SHOWN_INDEX);
    	Long inserted = cursor.getLong(Columns.INSERTED_INDEX);
    	RssItem item = new RssItem();
    	item.setTitle(title);
    	item.setDescription(description);
    	item.setLink(link);
    	item.setPubdate(pubdate);
    	item.setInserted(inserted);
    	item.setLastShown(lastShown);
    	return item;
    }
    
    public static ContentValues getValues(RssItem item) {
        ContentValues values = new ContentValues();
        values.put(Columns.TITLE, item.getTitle());
        // Stores the truncated description, so an item read back holds the shortened text rather
        // than the full one.
        values.put(Columns.DESCRIPTION, item.getTruncatedDescription());
        values.put(Columns.LINK, item.getLink());
        values.put(Columns.PUBDATE, item.getPubdate());
        values.put(Columns.LAST_SHOWN, item.getLastShown());
        values.put(Columns.INSERTED, item.getInserted());
        return values;
    }
 
}
