/*
 * Exposes one SQLite database through a ContentProvider. Each incoming URI is matched by
 * sURIMatcher to an integer code, and insert, query, update and delete switch on that code to pick
 * a table. The work then goes to small private helpers that open the database through
 * MainDatabaseHelper. The helper is created in onCreate, so every data call depends on onCreate
 * having run, while the matcher is built when the instance is constructed. MainDatabaseHelper
 * builds the full schema on first open and moves older databases forward through cascading upgrade
 * steps to DB_VERSION.
 */
package com.prilenex.android.content;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Content provider for the "prilenex_for_android" database. Each URI path maps through sURIMatcher
 * to one table; a path that matches no case throws IllegalArgumentException.
 */
public class ContentProviderImpl extends ContentProvider {

    /**
     * Database file name passed to MainDatabaseHelper; a different name makes SQLiteOpenHelper
     * open or create a different database file instead of the existing one.
     */
    private static final String DBNAME = "prilenex_for_android";
    /**
     * Matcher code for the log count path; 20 falls in the gap between PURGE_LOGS and
     * GET_CHECKOUT_ITEMS, so every code registered in buildUriMatcher stays distinct.
     */
    private static final int COUNT_LOGS = 20;

    /**
     * Schema version handed to SQLiteOpenHelper; when a stored database has a lower version it is
     * brought forward only by the cases in onUpgrade.
     */
    private static final int DB_VERSION = 21;
    /**
     * The name of the authority for this content provider
     */
    public static final String AUTHORITY = "com.prilenex.android.maps.ContentProvider";

    // Content URI matcher state ID's
    private static final int GET_META = 0;
    /**
     * A plural code pairs with the bare table path and its singular partner with the path followed
     * by a numeric id segment; buildUriMatcher registers both forms.
     */
    private static final int GET_METAS = 1;
    private static final int GET_META_ORPHANS = 2;
    private static final int GET_FILE = 3;
    private static final int GET_FILES = 4;
    private static final int GET_URI_COMMAND = 5;
    private static final int GET_URI_COMMANDS = 6;
    private static final int GET_URI_SUBS = 7;
    private static final int GET_URI_SUB = 8;
    private static final int GET_CACHE_META = 9;
    private static final int GET_CACHE_METAS = 10;
    private static final int GET_OPERATOR = 11;
    private static final int GET_OPERATORS = 12;
    private static final int GET_OFFLINE_CACHE = 13;
    private static final int GET_OFFLINE_CACHES = 14;
    private static final int GET_RSS_ITEMS = 15;
    private static final int GET_CACHE_ORPHANS = 16;
    private static final int GET_TRAY_ITEMS = 17;
    private static final int GET_LOG_ITEMS = 18;
    private static final int PURGE_LOGS = 19;
    private static final int GET_CHECKOUT_ITEMS = 21;
    private static final int GET_CHECKOUT_ITEM = 22;

	/**
	 * Codes for the local_checkout table, registered with LocalCheckoutTable.TABLE_NAME rather
	 * than a literal path.
	 */
	private static final int GET_LOCAL_CHECKOUT_ITEMS = 23;
	private static final int GET_LOCAL_CHECKOUT_ITEM = 24;
	

    /**
     * Created in onCreate and reused by every helper; SQLiteOpenHelper keeps the opened database,
     * so repeated getReadableDatabase or getWritableDatabase calls do not reopen the file.
     */
    private MainDatabaseHelper mOpenHelper;

    /**
     * Built from buildUriMatcher when the instance is constructed; an unmatched URI yields
     * UriMatcher.NO_MATCH (-1), which reaches each switch's default branch and throws
     * IllegalArgumentException.
     */
    private final UriMatcher sURIMatcher = buildUriMatcher();

    @Override
    public boolean onCreate() {
        // Only the helper object is built here; the database file is first opened, and the
        // helper's onCreate or onUpgrade run, on the first getReadableDatabase or
        // getWritableDatabase call.
        mOpenHelper = new MainDatabaseHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }
    
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Inserts go to the plural paths, plus both checkout item codes, which write into the same
        // table as their collections without using the trailing id. Other single-row, orphan,
        // purge and count codes throw. Example: an insert on the rss path returns
        // RssTable.CONTENT_URI with the new row id appended.
        switch(sURIMatcher.match(uri)){
        case GET_META:
            throw new IllegalArgumentException("Invalid URI: " + uri.toString());
        case GET_METAS:
            return insert("meta",values,MetaTable.CONTENT_URI);
        case GET_FILE:
            throw new IllegalArgumentException("Invalid URI: " + uri.toString());
        case GET_FILES:
            return insert(FileTable.TABLE_NAME,values,FileTable.CONTENT_URI);
        case GET_URI_COMMAND:
            throw new IllegalArgumentException("Invalid URI: " + uri.toString());
        case GET_URI_SUB:
            throw new IllegalArgumentException("Invalid URI: " + uri.toString());
        case GET_CACHE_META:
            throw new IllegalArgumentException("Invalid URI: " + uri.toString());
        case GET_OPERATOR:
            throw new IllegalArgumentException("Invalid URI: " + uri.toString());
        case GET_OPERATORS:
            return insert("operator",values,OperatorTable.CONTENT_URI);
        case GET_OFFLINE_CACHE:
            throw new IllegalArgumentException("Invalid URI: " + uri.toString());
        case GET_OFFLINE_CACHES:
            return insert("cache_offline",values,CacheTable.CONTENT_URI);
        case GET_RSS_ITEMS:
            return insert("rss",values,RssTable.CONTENT_URI);
        case GET_TRAY_ITEMS:
            return insert("tray",values,TrayTable.CONTENT_URI);
        case GET_LOG_ITEMS:
            return insert(LogTable.TABLE_NAME,values,LogTable.CONTENT_URI);
        case GET_CHECKOUT_ITEMS:
            return insert("checkout",values,CheckoutTable.CONTENT_URI);
        case GET_CHECKOUT_ITEM:
            return insert("checkout",values,CheckoutTable.CONTENT_URI);
        case GET_LOCAL_CHECKOUT_ITEMS:
            return insert(LocalCheckoutTable.TABLE_NAME,values,LocalCheckoutTable.CONTENT_URI);
        case GET_LOCAL_CHECKOUT_ITEM:
            return insert(LocalCheckoutTable.TABLE_NAME,values,LocalCheckoutTable.CONTENT_URI);
        default:
            throw new IllegalArgumentException("Invalid URI: " + uri.toString());
        }
    }

    /**
     * Passing "_id" as the null-column hack lets an empty ContentValues still create a row.
     * SQLiteDatabase.insert returns -1 when the row cannot be written, for example when a meta row
     * repeats an existing uri (case ignored) under the same authority; that path ends in
     * SQLException. On success rowId 42 gives contentUri/42.
     */
    private Uri insert(String tableName, ContentValues values, Uri contentUri){
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        long rowId = db.insert(tableName, "_id", values);
        if (rowId >= 0) {
            Uri newUrl = ContentUris.withAppendedId(contentUri, rowId);
            // Cursors from get() register their query URI together with its descendants, so a
            // change announced on contentUri/42 also reaches a cursor watching the plain table
            // URI.
            getContext().getContentResolver().notifyChange(newUrl, null);
            return newUrl;
        }
        throw new SQLException("Failed to insert row into ");
    }
    
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int c;
        // Returns SQLiteDatabase.delete's row count. A null selection on a collection URI deletes
        // every row of that table. Single-row forms other than meta's throw.
        switch(sURIMatcher.match(uri)){
        case GET_META:
            String where = "_id=?";
            // For meta/7 the last segment gives the argument "7", so only the row with _id 7 is
            // deleted and the caller's selection is not consulted.
            String[] args ={uri.getLastPathSegment()};
            c = delete("meta",where,args);
            break;
        case GET_METAS:
            c = delete("meta",selection,selectionArgs);
            break;
        case GET_FILES:
            c = delete(FileTable.TABLE_NAME,selection,selectionArgs);
            break;
        case GET_OPERATORS:
            c = delete("operator",selection,selectionArgs);
            break;
        case GET_OFFLINE_CACHES:
            c = delete("cache_offline",selection,selectionArgs);
            break;
        case GET_RSS_ITEMS:
            c = delete("rss",selection,selectionArgs);
            break;
        case GET_TRAY_ITEMS:
            c = delete("tray",selection,selectionArgs);
            break;
        case GET_LOG_ITEMS:
            c = delete(LogTable.TABLE_NAME,selection,selectionArgs);
            break;
        case PURGE_LOGS:
            // Removes the N rows with the smallest _id, taking N from selectionArgs[0]: "100"
            // turns the template into ... LIMIT 100. A null or empty args array throws before any
            // SQL runs, and a non-numeric value throws NumberFormatException.
            SQLiteDatabase db = mOpenHelper.getWritableDatabase();
            // The limit is parsed as a number so it cannot alter the statement
            String sql = String.format(LogTable.PURGE_SQL_TEMPLATE, Long.parseLong(selectionArgs[0]));
            Cursor cr = db.rawQuery(sql, null);
            // The reported count is the number of rows in the cursor returned by rawQuery.
            c = cr.getCount();
            break;
        case GET_CHECKOUT_ITEMS:
            c = delete("checkout", selection, selectionArgs);
            break;
        case GET_LOCAL_CHECKOUT_ITEMS:
            c = delete(LocalCheckoutTable.TABLE_NAME, selection, selectionArgs);
            break;
         default:
        	 throw new IllegalArgumentException("Unhandled URL " + uri);
        }
        return c;
    }

    private int delete(String tableName, String selection, String[] args) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        return db.delete(tableName, selection, args);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        Cursor m;
        // Collection URIs go through get(), which applies the caller's projection, selection and
        // sort. The orphan and count codes run fixed SQL and set no notification URI. Single-row
        // id URIs have no case here and throw.
        switch(sURIMatcher.match(uri)){
        case GET_METAS:
            m = get("meta", uri, projection, selection, selectionArgs, sortOrder);
            break;
        case GET_META_ORPHANS:
            m = getMetaOrphans(selection, selectionArgs);
            break;
        case GET_CACHE_ORPHANS:
            m = getCacheOrphans(selection, selectionArgs);
            break;
        case GET_FILES:
            m = get(FileTable.TABLE_NAME, uri, projection, selection, selectionArgs, sortOrder);
            break;
        case GET_OPERATORS:
            m = get("operator", uri, projection, selection, selectionArgs, sortOrder);
            break;
        case GET_OFFLINE_CACHES:
            m = get("cache_offline", uri, projection, selection, selectionArgs, sortOrder);
            break;
        case GET_RSS_ITEMS:
            m = get("rss", uri, projection, selection, selectionArgs, sortOrder);
            break;
        case GET_TRAY_ITEMS:
            m = get("tray", uri, projection, selection, selectionArgs, sortOrder);
            break;
        case GET_LOG_ITEMS:
            m = get(LogTable.TABLE_NAME, uri, projection, selection, selectionArgs, sortOrder);
            break;
        case COUNT_LOGS:
            SQLiteDatabase db = mOpenHelper.getReadableDatabase();
            // Yields one row with one column holding the number of log rows, read after moving the
            // cursor to its first row.
            m = db.rawQuery(LogTable.LOG_COUNT_SQL, null);
            break;
        case GET_CHECKOUT_ITEMS:
            m = get("checkout", uri, projection, selection, selectionArgs, sortOrder);
            break;
        case GET_LOCAL_CHECKOUT_ITEMS:
            m = get(LocalCheckoutTable.TABLE_NAME, uri, projection, selection, selectionArgs, sortOrder);
            break;
    	default:
        	 throw new IllegalArgumentException("Unhandled URL " + uri);
        }
        return m;
    }
    
    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        int c;
        // Follows the same layout as delete: meta with an id updates the row whose _id is the last
        // path segment, and collections use the caller's selection, where null updates every row.
        // The result is SQLiteDatabase.update's count of changed rows. The log and purge/count
        // paths have no case here and throw.
        switch(sURIMatcher.match(uri)){
        case GET_META:
        	String where = "_id=?";
        	String[] args ={uri.getLastPathSegment()};
            c = update("meta", uri, values, where, args);
            break;
        case GET_METAS:
            c = update("meta", uri, values, selection, selectionArgs);
            break;
        case GET_FILES:
            c = update(FileTable.TABLE_NAME, uri, values, selection, selectionArgs);
            break;
        case GET_OPERATORS:
            c = update("operator", uri, values, selection, selectionArgs);
            break;
        case GET_OFFLINE_CACHES:
            c = update("cache_offline", uri, values, selection, selectionArgs);
            break;
        case GET_RSS_ITEMS:
            c = update("rss", uri, values, selection, selectionArgs);
            break;
        case GET_TRAY_ITEMS:
            c = update("tray", uri, values, selection, selectionArgs);
            break;
        case GET_CHECKOUT_ITEMS:
			c = update("checkout", uri, values, selection, selectionArgs);
			break;
        case GET_LOCAL_CHECKOUT_ITEMS:
            c = update(LocalCheckoutTable.TABLE_NAME, uri, values, selection, selectionArgs);
			break;
        default:
        	 throw new IllegalArgumentException("Unhandled URL " + uri);

        }
        return c;
    }

    private int update(String tableName, Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        return db.update(tableName, values, selection, selectionArgs);
    }

    /**
     * Runs a plain single-table query without grouping or having. A null cursor from the database
     * becomes IllegalStateException. Otherwise the cursor is tied to the request URI, so insert's
     * notifyChange on that URI or a child row URI marks it as changed.
     */
    private Cursor get(String table, Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder){
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        Cursor ret = db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
        if (ret == null) {
            throw new IllegalStateException();
        } else {
            ret.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return ret;
    }

    private Cursor getMetaOrphans(String selection,
            String[] args) {
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        
        String sql = 
                "SELECT m1._ID, m1.uri, m1.authority, m1.parent "+
                "FROM meta m1 LEFT OUTER JOIN meta m2 ON (m1.parent = m2.uri) "+
                "WHERE m2._ID IS NULL AND NOT m1.parent = 'ROOT://ROOT'";
                
        return db.rawQuery(sql, null);
    }
    
    /**
     * Returns cache_offline rows whose uri appears in no meta row. The join matches on uri alone,
     * so a meta row with the same uri under any authority keeps the cache row out of the result.
     */
    private Cursor getCacheOrphans(String selection,
            String[] args) {
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        
        String sql = "SELECT c1._ID, c1.uri, c1.authority, c1.name " +
                "FROM cache_offline c1 LEFT OUTER JOIN meta m1 ON (c1.uri = m1.uri) "+
                "WHERE m1._ID IS NULL ";
        return db.rawQuery(sql, null);
    }

    /**
     * A '#' segment matches only digits, so meta/abc matches nothing and ends in the default
     * throw. The purge and count paths are built from LogTable.TABLE_NAME as "log_purge" and
     * "log_count", the same way LogTable builds LOG_PURGE_URI and LOG_COUNT_URI, so both sides
     * follow any change to the table name.
     */
    private UriMatcher buildUriMatcher(){
        UriMatcher ret = new UriMatcher(UriMatcher.NO_MATCH);
        ret.addURI(AUTHORITY, "meta", GET_METAS);
        ret.addURI(AUTHORITY, "meta/#", GET_META);
        ret.addURI(AUTHORITY, "meta_orphan", GET_META_ORPHANS);
        ret.addURI(AUTHORITY, "cache_orphan", GET_CACHE_ORPHANS);
        ret.addURI(AUTHORITY, "cachemeta", GET_CACHE_METAS);
        ret.addURI(AUTHORITY, "cachemeta/#", GET_CACHE_META);
        ret.addURI(AUTHORITY, FileTable.TABLE_NAME, GET_FILES);
        ret.addURI(AUTHORITY, FileTable.TABLE_NAME + "/#", GET_FILE);
        ret.addURI(AUTHORITY, "uricommand", GET_URI_COMMANDS);
        ret.addURI(AUTHORITY, "uricommand/#", GET_URI_COMMAND);
        ret.addURI(AUTHORITY, "urisubsitution", GET_URI_SUBS);
        ret.addURI(AUTHORITY, "urisubsitution/#", GET_URI_SUB);
        ret.addURI(AUTHORITY, "operator", GET_OPERATORS);
        ret.addURI(AUTHORITY, "operator/#", GET_OPERATOR);
        ret.addURI(AUTHORITY, "offlinecache", GET_OFFLINE_CACHES);
        ret.addURI(AUTHORITY, "offlinecache/#", GET_OFFLINE_CACHE);
        ret.addURI(AUTHORITY, "rss", GET_RSS_ITEMS);
        ret.addURI(AUTHORITY, "tray", GET_TRAY_ITEMS);
        ret.addURI(AUTHORITY, LogTable.TABLE_NAME, GET_LOG_ITEMS);
        ret.addURI(AUTHORITY, "checkout", GET_CHECKOUT_ITEMS);
        ret.addURI(AUTHORITY, "checkout/#", GET_CHECKOUT_ITEM);
        ret.addURI(AUTHORITY, LocalCheckoutTable.TABLE_NAME, GET_LOCAL_CHECKOUT_ITEMS);
        ret.addURI(AUTHORITY, LocalCheckoutTable.TABLE_NAME + "/#", GET_LOCAL_CHECKOUT_ITEM);
        ret.addURI(AUTHORITY, LogTable.TABLE_NAME+"_purge", PURGE_LOGS);
        ret.addURI(AUTHORITY, LogTable.TABLE_NAME+"_count", COUNT_LOGS);
        return ret;
    }

    /**
     * SQLiteOpenHelper calls onCreate for a new database file and onUpgrade when the stored
     * version is below DB_VERSION, each inside a transaction, so a failing statement leaves the
     * stored version unchanged.
     */
    protected final static class MainDatabaseHelper extends SQLiteOpenHelper {

        MainDatabaseHelper(Context context){
            super(context, DBNAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // meta and cache_offline share one column layout. A fresh database already gets
            // version and project_id here, which the upgrade steps add to older ones.
            db.execSQL("CREATE TABLE meta (_id INTEGER PRIMARY KEY,uri STRING NOT NULL,name STRING NOT NULL,last_mod LONG NOT NULL,favorite STRING NOT NULL DEFAULT \"false\",type STRING NOT NULL,parent STRING NOT NULL,conflict_status STRING NOT NULL, authority STRING NOT NULL,veto STRING,permissions STRING,tags STRING,version LONG,project_id LONG, length LONG NOT NULL)");
            db.execSQL(FileTable.CREATE_SQL);
            db.execSQL("CREATE TABLE operator (_id INTEGER PRIMARY KEY,scheme STRING UNIQUE NOT NULL,operator STRING NOT NULL,name STRING NOT NULL,owner STRING NOT NULL,authenticated_user STRING NOT NULL,last_view STRING, last_view_authority STRING, last_view_timestamp LONG, weight INTEGER NOT NULL)");
            db.execSQL("CREATE TABLE cache_offline (_id INTEGER PRIMARY KEY,uri STRING NOT NULL,name STRING NOT NULL,last_mod LONG NOT NULL,favorite BOOLEAN NOT NULL DEFAULT FALSE,type STRING NOT NULL,parent STRING NOT NULL,conflict_status STRING NOT NULL, authority STRING NOT NULL,veto STRING,permissions STRING,tags STRING,version LONG,project_id LONG,length LONG NOT NULL)");
            db.execSQL("CREATE TABLE rss (_id INTEGER PRIMARY KEY,title STRING UNIQUE NOT NULL,link STRING NOT NULL,pubdate STRING NOT NULL,description STRING NOT NULL,inserted LONG NOT NULL,lastshown LONG);");
            db.execSQL("CREATE INDEX idx_rss_table_link ON rss (link)");
            // uri is compared without case, so two meta rows whose uri differs only in letter case
            // under the same authority are rejected as duplicates.
            db.execSQL("CREATE UNIQUE INDEX idx_meta_uri ON meta (uri collate nocase, authority)");
            db.execSQL("CREATE INDEX idx_meta_auth_parent ON meta (authority, parent)");
            db.execSQL("CREATE INDEX idx_meta_auth_uri ON meta (uri, authority)");
            db.execSQL(FileTable.INDEX_SQL);
            db.execSQL("CREATE UNIQUE INDEX idx_offline_uri ON cache_offline (uri collate nocase, authority)");
            // Tray, log and both checkout tables are created through the same helpers that
            // onUpgrade uses, so new and upgraded databases get identical definitions for them.
            createTrayTable(db);
            createLogTable(db);
            createCheckoutTable(db);
            createLocalCheckoutTable(db);
        }

        private void createTrayTable(SQLiteDatabase db) {
            // uuid is UNIQUE, so a second tray row with an existing uuid fails to insert.
            db.execSQL("CREATE TABLE tray (_id INTEGER PRIMARY KEY,uuid STRING UNIQUE NOT NULL,scheme STRING NOT NULL,data STRING NOT NULL,preview STRING NOT NULL,mime STRING,inserted LONG);");
            db.execSQL("CREATE INDEX idx_tray_table_uuid ON tray (uuid)");
        }
        
        private void createLogTable(SQLiteDatabase db) {
            db.execSQL(LogTable.CREATE_SQL);
        }
        
        private void createCheckoutTable(SQLiteDatabase db) {
            db.execSQL(CheckoutTable.CREATE_TABLE_SQL);
            db.execSQL(CheckoutTable.CREATE_INDEXES_SQL);
        }
        
        private void createLocalCheckoutTable(SQLiteDatabase db) {
            db.execSQL(LocalCheckoutTable.CREATE_TABLE_SQL);
            db.execSQL(LocalCheckoutTable.CREATE_INDEXES_SQL);
        }
        
        private void updateMetaTable(SQLiteDatabase db) {
            // Reached from stored versions 17 to 19. A fresh database already defines this column
            // in onCreate, and adding an existing column raises an SQL error.
            db.execSQL("ALTER TABLE meta ADD version LONG;");
            db.execSQL("ALTER TABLE cache_offline ADD version LONG;");
        }
        
        private void updateMetaTable2(SQLiteDatabase db) {
            // Last upgrade step, reached from any stored version 17 to 20; like updateMetaTable it
            // changes both meta-shaped tables.
            db.execSQL("ALTER TABLE meta ADD project_id LONG;");
            db.execSQL("ALTER TABLE cache_offline ADD project_id LONG;");
        }
       
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // The cases have no break, so each stored version runs its own step and every
                // later one. From 18: the log table is created, then the version columns and
                // checkout tables are added, then project_id, ending at the version-21 schema. A
                // stored version outside 17 to 20 matches no case and leaves the schema unchanged.
                switch(oldVersion) {
                    case 17: 
                        createTrayTable(db);
                    case 18:
                        createLogTable(db);
                    case 19:
                        updateMetaTable(db);
                        createCheckoutTable(db);
                        createLocalCheckoutTable(db);
                    case 20:
                        updateMetaTable2(db);
                }
        }
        
        @SuppressWarnings("unused")
        private void quietDrop(SQLiteDatabase db, String tableName) {
            final String drop = "DROP TABLE IF EXISTS %s";
            try{
                db.execSQL(String.format(drop, tableName));
            }catch(Exception e){
                // Drop failures are ignored
            }
        }

    }
}
