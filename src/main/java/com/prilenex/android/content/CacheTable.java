/*
 * Holds the schema, content Uris and raw SQL for the offline cache table of on-line account files
 * and folders, built on MetaTable. CREATE_SQL, the two ALTER statements and the unique index
 * define the table, and ORPHAN_CACHE_SQL finds cache rows that no longer match a meta row.
 * getRootMeta builds an in-memory root folder entry for an account authority.
 */
package com.prilenex.android.content;

import android.net.Uri;

import com.prilenex.android.manager.uri.Meta;

/** The offline cache information for the files and folders of on-line accounts. */
public class CacheTable extends MetaTable {

	public static final String TABLE_NAME = "cache_offline";

	public static final Uri CONTENT_URI =
		Uri.withAppendedPath(Uri.parse("content://com.prilenex.android.maps.ContentProvider"), "offlinecache");
	
	public static final Uri CONTENT_ORPHAN_URI =
			Uri.withAppendedPath(Uri.parse("content://com.prilenex.android.maps.ContentProvider"), "cache_orphan");
	
	@SuppressWarnings("PMD.LongVariable")
	public static final String CREATE_SQL = "CREATE TABLE " + TABLE_NAME + " ("
		+ "_id INTEGER PRIMARY KEY,"
		+ "uri STRING NOT NULL,"
		+ "name STRING NOT NULL,"
		+ "last_mod LONG NOT NULL,"
		+ "favorite BOOLEAN NOT NULL DEFAULT FALSE,"
		+ "type STRING NOT NULL,"
		+ "parent STRING NOT NULL,"
		+ "conflict_status STRING NOT NULL, "
		+ "authority STRING NOT NULL,"
		+ "veto STRING,"
		+ "permissions STRING,"
		+ "tags STRING,"
		+ "version LONG,"
		+ "project_id LONG,"
		+ "length LONG NOT NULL)";

	/**
	 * Adds a column that CREATE_SQL already includes, for a table that lacks it.
	 */
	public static final String UPDATE_1_SQL =
		"ALTER TABLE " + TABLE_NAME + " ADD version LONG;";

	public static final String UPDATE_2_SQL =
		"ALTER TABLE " + TABLE_NAME + " ADD project_id LONG;";

	/**
	 * Uniqueness is on the uri ignoring case together with authority, so the same uri may appear
	 * once for each authority.
	 */
	public static final String INDEX_SQL = "CREATE UNIQUE INDEX idx_offline_uri ON " + TABLE_NAME   + " (uri collate nocase, authority)";

	public static final String AUTHORITY_SELECTION = "authority=?";
	
	/**
	 * The left join keeps every cache row, and the IS NULL test leaves only those whose uri has no
	 * row in meta.
	 */
	public static final String ORPHAN_CACHE_SQL = "SELECT c1._ID" +
			", c1.uri" +
			", c1.authority" +
			", c1.name" +
			" FROM " + TABLE_NAME + " c1" +
			" LEFT OUTER JOIN meta m1 ON (c1.uri = m1.uri)" +
			" WHERE m1._ID IS NULL ";

	/**
	 * Builds a root folder Meta with size 0 and parent Meta.ROOT_URI; nothing here stores it.
	 */
	public static Meta getRootMeta(Uri id, String authority) {
		Meta meta = new Meta(id, authority);
		meta.setType("FOLDER");
		meta.setPermissions(Meta.NEW_FOLDER_PERMISSIONS);
		meta.setName("Root");
		meta.setSize(0L);
		meta.setParent(Meta.ROOT_URI);

		return meta;
	}
}
