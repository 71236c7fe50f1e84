/*
 * Holds the log table's schema, the URIs and raw SQL the provider uses to list, count and trim log
 * rows, and a builder for new entries. getContentValues stamps the current time as text with a
 * shared formatter, and the result is meant for an insert through CONTENT_URI.
 */
package com.prilenex.android.content;

import android.content.ContentValues;
import android.net.Uri;
import android.provider.BaseColumns;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogTable {
    public static final String TABLE_NAME = "log";

    public static final Uri CONTENT_URI = Uri.withAppendedPath(Uri.parse("content://"
            + ContentProviderImpl.AUTHORITY), TABLE_NAME);

    public static final Uri LOG_PURGE_URI = Uri.withAppendedPath(Uri.parse("content://"
            + ContentProviderImpl.AUTHORITY), TABLE_NAME+"_purge");
    public static final Uri LOG_COUNT_URI = Uri.withAppendedPath(Uri.parse("content://"
            + ContentProviderImpl.AUTHORITY), TABLE_NAME+"_count");
    /**
     * Deletes the rows with the smallest _id values. The provider fills %s with a parsed long, so
     * 50 removes the 50 lowest ids.
     */
    public static final String PURGE_SQL_TEMPLATE = "delete from log where _id in (select _id from log order by _id LIMIT %s)"; 
    public static final String LOG_COUNT_SQL = "select count(_id) from log;"; 

    /**
     * null leaves the row order to SQLite.
     */
    public static final String SORT_ORDER_DEFAULT = null;

    /**
     * SimpleDateFormat keeps mutable state, so getContentValues formats inside a synchronized
     * block on this shared instance. The pattern carries no year and uses the default time zone.
     */
    protected static final DateFormat dateFormatter = new SimpleDateFormat("MM-dd HH:mm:ss.SS", Locale.US);

    public static final String CREATE_SQL = "CREATE TABLE " + TABLE_NAME + " ("
            + Columns._ID + " INTEGER PRIMARY KEY,"
            + Columns.TIMESTAMP + " STRING NOT NULL,"
            + Columns.TAG + " STRING NOT NULL,"
            + Columns.MESSAGE + " STRING NOT NULL"
            + ");";

    public static class Columns implements BaseColumns {

        // The date stamp for a log
        public static final String TIMESTAMP = "timestamp";
        public static final int TIMESTAMP_INDEX = 1;
       
        // The tag for this log entry
        public static final String TAG = "tag";
        public static final int TAG_INDEX = 2;
      
        // The log message
        public static final String MESSAGE = "message";
        public static final int MESSAGE_INDEX = 3;
      
        public static final int ID_INDEX = 0;

        public static final String[] QUERY_COLUMNS = { _ID, TIMESTAMP, TAG, MESSAGE };
    }

    /**
     * The timestamp is stored as formatted text, not a number. _id is left out so the database
     * assigns it when the row is inserted.
     */
    public static ContentValues getContentValues(String tag, String message){
        Date d = new Date();
        ContentValues values = new ContentValues();
        synchronized (dateFormatter) {
            values.put(Columns.TIMESTAMP, dateFormatter.format(d));
        }
        values.put(Columns.MESSAGE, message);
        values.put(Columns.TAG, tag);
        
        return values;
    }
}
