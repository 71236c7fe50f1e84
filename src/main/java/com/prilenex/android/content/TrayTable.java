/*
 * Maps tray items to and from rows of the SQLite tray table, and defines its schema, index,
 * content URI, selections and sort order. getValues turns a TrayThing into ContentValues keyed by
 * the string form of its URL. getTrayItem parses the stored strings back into URIs for a
 * TrayThingImpl.
 */
package com.prilenex.android.content;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.prilenex.android.mapping.tray.TrayThing;
import com.prilenex.android.mapping.tray.impl.TrayThingImpl;

public class TrayTable {

	public static final String TABLE_NAME = "tray";
	/**
	 * uuid holds the item's URL string and is unique, so there is one row per URL.
	 */
	public static final String CREATE_SQL = "CREATE TABLE "
		+ TABLE_NAME+" ("
		+ Columns._ID+" INTEGER PRIMARY KEY,"
		+ Columns.UUID+" STRING UNIQUE NOT NULL,"
		+ Columns.SCHEME+" STRING NOT NULL,"
		+ Columns.DATA+" STRING NOT NULL,"
		+ Columns.PREVIEW+" STRING NOT NULL,"
		+ Columns.MIME+" STRING,"
		+ Columns.INSERTED+" LONG);";
	public static final String INDEX_SQL1 = "CREATE INDEX idx_tray_table_uuid"
		+ " ON "+TABLE_NAME+" ("
		+ Columns.UUID+")";
           
    public static final Uri CONTENT_URI = Uri.withAppendedPath(Uri.parse("content://com.prilenex.android.maps.ContentProvider"), TABLE_NAME);
    public static final String SORT_ORDER_DEFAULT = null;
    public static final String SORT_ORDER_LAST_INSERTED = Columns.INSERTED+" DESC";
    /**
     * Filters on the scheme that getValues takes from the item URL.
     */
    public static final String SELECTION_SCHEME = String.format("%s=?", Columns.SCHEME);
    /**
     * Takes the item URL string, as stored in uuid, to pick the row to delete.
     */
    public static final String REMOVE_SELECTION = String.format("%s=?", Columns.UUID);

    /**
     * <p>Columns of the tray table.</p>
     */
    public static class Columns implements BaseColumns {
        public static final int ID_INDEX = 0;

        public static final String UUID = "uuid";
        public static final int UUID_INDEX = 1;
        
        public static final String DATA = "data";
        public static final int DATA_INDEX = 2;
        
        public static final String PREVIEW = "preview";
        public static final int PREVIEW_INDEX = 3;
        
        public static final String SCHEME = "scheme";
        public static final int SCHEME_INDEX = 4;
        
        public static final String MIME = "mime";
        public static final int MIME_INDEX = 5;
        
        public static final String INSERTED = "inserted";
        public static final int INSERTED_INDEX = 6;
        
        public static final String[] QUERY_COLUMNS = new String[]{
                Columns._ID, // 0
                Columns.UUID, // 1
                Columns.DATA, // 2
                Columns.PREVIEW, // 3
                Columns.SCHEME, // 4
                Columns.MIME, // 5
                Columns.INSERTED // 6
        };

    }
    
    /**
     * The uuid, data and preview strings are each parsed back into a Uri. Fields are read by fixed
     * index, so the cursor must use QUERY_COLUMNS.
     */
    public static TrayThing getTrayItem(Cursor cursor) {
    	String id = cursor.getString(Columns.UUID_INDEX);
    	String data = cursor.getString(Columns.DATA_INDEX);
    	String scheme = cursor.getString(Columns.SCHEME_INDEX);
    	String preview = cursor.getString(Columns.PREVIEW_INDEX);
    	return new TrayThingImpl(Uri.parse(id), Uri.parse(data), Uri.parse(preview), scheme);
    }
    
    public static ContentValues getValues(TrayThing item) {
        ContentValues values = new ContentValues();
        values.put(Columns.UUID, item.getUrl().toString());
        values.put(Columns.SCHEME, item.getUrl().getScheme().toString());
        values.put(Columns.DATA, item.getData().toString());
        values.put(Columns.PREVIEW, item.getPreview().toString());
        return values;
    }
 
}
