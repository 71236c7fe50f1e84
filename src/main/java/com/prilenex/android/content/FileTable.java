/*
 * Holds the file table's schema, column positions and row conversions used with
 * ContentProviderImpl. getValues turns a FileMeta into the values an insert stores. getMeta
 * rebuilds a FileMeta from a cursor row by the fixed indexes in Columns, so a cursor passed to it
 * must use the QUERY_COLUMNS order.
 */
package com.prilenex.android.content;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.prilenex.android.manager.uri.FileMeta;

public class FileTable {
    public static final String TABLE_NAME = "file";

    public static final Uri CONTENT_URI = Uri.withAppendedPath(Uri.parse("content://"
            + ContentProviderImpl.AUTHORITY), "file");
    public static final Uri CONTENT_BY_URI = Uri.withAppendedPath(Uri.parse("content://"
            + ContentProviderImpl.AUTHORITY), "file_uri");

    public static final String DEFAULT_SORT_ORDER = "LAST_MOD DESC";

    /**
     * location is UNIQUE, so two rows cannot name the same local file; a second insert fails and
     * the provider raises SQLException.
     */
    public static final String CREATE_SQL = "CREATE TABLE " + TABLE_NAME + " ("
            + Columns._ID + " INTEGER PRIMARY KEY,"
            + Columns.URI + " STRING NOT NULL,"
            + Columns.LOCATION + " STRING UNIQUE NOT NULL,"
            + Columns.MIME + " STRING NOT NULL,"
            + Columns.LAST_MOD + " LONG NOT NULL,"
            + Columns.AUTHORITY + " STRING NOT NULL,"
            + Columns.LENGTH + " LONG NOT NULL"
            + ")";

    /**
     * Makes uri unique per authority with case ignored; the provider's onCreate runs it right
     * after CREATE_SQL.
     */
    public static final String INDEX_SQL = "CREATE UNIQUE INDEX idx_file_uri_atuh ON " + TABLE_NAME
            + " (" + Columns.URI + " collate nocase" + ", " + Columns.AUTHORITY + ")";

    public static final String AUTHORITY_SELECTION = Columns.AUTHORITY + "=?";
    
    /**
     * Expands to uri=? AND authority=?, so the selection arguments go in as {uri, authority} in
     * that order.
     */
    public static final String AUTHORITIVE_URI_SELECTION = String.format("%s=? AND %s=?", Columns.URI, Columns.AUTHORITY);

    public static class Columns implements BaseColumns {
        // The uri
        public static final String URI = "uri";
        public static final int URI_INDEX = 1;

        // The local location
        public static final String LOCATION = "location";
        public static final int LOCATION_INDEX = 2;

        // The mime type
        public static final String MIME = "mime";
        public static final int MIME_INDEX = 3;

        // The last modified timestamp
        public static final String LAST_MOD = "last_mod";
        public static final int LAST_MOD_INDEX = 4;

        // The authority for this file
        public static final String AUTHORITY = "authority";
        public static final int AUTHORITY_INDEX = 5;

        // The length of the file
        public static final String LENGTH = "length";
        public static final int LENGTH_INDEX = 6;

        /**
         * Each index equals its column's position in QUERY_COLUMNS, e.g. LAST_MOD_INDEX 4 is the
         * fifth entry; reordering one without the other makes getMeta read the wrong column.
         */
        public static final int ID_INDEX = 0;

        public static final String[] QUERY_COLUMNS = { _ID, URI, LOCATION, MIME, LAST_MOD,
                AUTHORITY, LENGTH };
    }

    /**
     * The cursor must already be positioned on a row; the fields are read by position, not by
     * column name.
     */
    public static FileMeta getMeta(Cursor c) {
        String uri = c.getString(Columns.URI_INDEX);
        String mime = c.getString(Columns.MIME_INDEX);
        Uri u = Uri.parse(uri);
        FileMeta m = new FileMeta(u, mime);
        m.setModified(c.getLong(Columns.LAST_MOD_INDEX));
        m.setLength(c.getInt(Columns.LENGTH_INDEX));
        String location = c.getString(Columns.LOCATION_INDEX);
        Uri loc = Uri.parse(location);
        m.setLocation(loc);
        m.setAuthority(c.getString(Columns.AUTHORITY_INDEX));
        return m;
    }

    /**
     * _id is not set, so the database assigns it on insert. A FileMeta whose URI or location is
     * null throws NullPointerException at its toString call.
     */
    public static ContentValues getValues(FileMeta item) {
        ContentValues values = new ContentValues();
        values.put(Columns.URI, item.getUri().toString());
        values.put(Columns.LAST_MOD, item.getModified());
        values.put(Columns.LENGTH, item.getLength());
        values.put(Columns.LOCATION, item.getLocation().toString());
        values.put(Columns.AUTHORITY, item.getAuthority());
        values.put(Columns.MIME, item.getMime());
        return values;

    }
}
