/*
 * Converts between ResourceModel objects and rows of the maps table. getValues flattens a model
 * into ContentValues for writing, getResourceModel rebuilds a model from a cursor, and removeId
 * strips the key from such values. Columns holds the column names, the positional indices that
 * getResourceModel reads by, the create and index SQL, and the provider URIs. getResourceModel
 * relies on the cursor having been queried with QUERY_COLUMNS, because it reads columns by
 * position, not by name.
 */
package com.prilenex.android.mapping.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.prilenex.android.mapping.TagHelper;
import com.prilenex.android.mapping.models.ResourceModel;

import java.io.File;

public class MapResource {
	
	public static ContentValues getValues(ResourceModel map) {
		ContentValues values = new ContentValues();
		// _ID is written only when the model already has one; otherwise the key is left for the
		// INTEGER PRIMARY KEY column to assign on insert.
		if (map.getId() != null) {
			values.put(Columns._ID, map.getId());
		}
		
		values.put(Columns.PATH, map.getFile().getPath());
		// This lowercased copy backs the unique index on normalized_path, so '/sdcard/Maps/A.mm'
		// and '/sdcard/maps/a.mm' cannot both be stored.
		values.put(Columns.NORMALIZED_PATH, map.getFile().getPath().toLowerCase());
		values.put(Columns.TITLE, map.getName());
		values.put(Columns.LAST_MOD, map.getLastModified());
		values.put(Columns.LAST_MOD_OVER, map.getLastModOverride());
		values.put(Columns.LAST_MOD_OVER_TARGET, map.getLastModOverrideTarget());
		values.put(Columns.STATE, map.getState());
		values.put(Columns.STATE_LAST_MOD, map.getStateLastMod());
		// Tags are stored as a single string through TagHelper and are expanded back into a
		// collection in getResourceModel.
		values.put(Columns.TAGS, TagHelper.encodeTags(map.tags));
		values.put(Columns.DROPBOX_COUNT, map.getDropboxCount());
		values.put(Columns.DROPBOX, map.isDropbox());
		
		return values;
	}
	
	public static ResourceModel getResourceModel(Cursor c) {
		ResourceModel map = new ResourceModel();
		// Positions come from the Columns index constants, which follow QUERY_COLUMNS;
		// normalized_path is absent from that projection, so title sits at index 2, not 3.
		String path = c.getString(Columns.PATH_INDEX);
		String title = c.getString(Columns.TITLE_INDEX);		
		Long last_mod = c.getLong(Columns.LAST_MOD_INDEX);
		Long last_mod_override = c.getLong(Columns.LAST_MOD_OVER_INDEX);
		Long last_mod_override_target = c.getLong(Columns.LAST_MOD_OVER_TARGET_INDEX);
		Long dropbox_count = c.getLong(Columns.DROPBOX_COUNT_INDEX);
		Integer state = c.getInt(Columns.STATE_INDEX);
		Long path_id = c.getLong(Columns.ID_INDEX);
		Long state_last_mod = c.getLong(Columns.STATE_LAST_MOD_INDEX);
		String tags = c.getString(Columns.TAGS_INDEX);
		// The boolean column is read as an int, and any value above zero counts as true.
		boolean dropbox = ( (c.getInt(Columns.DROPBOX_INDEX) > 0) ? true : false );

		map.setName(title);
		map.setLastModOverride(last_mod);
		map.setId(path_id);
		// The stored path string is turned back into a File; a null path would make the File
		// constructor throw.
		File file = new File(path);
		map.setFile(file);
		
		map.setLastModOverride(last_mod_override);
		map.setLastModOverrideTarget(last_mod_override_target);
		map.setDropbox(dropbox);
		map.setState(state);
		map.setStateLastMod(state_last_mod);
		map.setDropboxCount(dropbox_count);
		
		map.setTags(TagHelper.expandTags(tags));
		
		return map;
	}
	
 	public static void removeId(ContentValues values) {
		// The key is removed only if it is present, so values built from a model without an id
		// pass through unchanged.
		if (values.containsKey(MapResource.Columns._ID)) {
			values.remove(MapResource.Columns._ID);
		} 		
	}
	
	public static class Columns implements BaseColumns {
		/**
		 * These URIs use an authority different from MapDataProviderImpl.AUTHORITY.
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://com.prilenex.android.MapProvider/map");
        public static final Uri BY_PATH_CONTENT_URI = Uri.parse("content://com.prilenex.android.MapProvider/mappath");
        public static final String PATH = "path";
        public static final String NORMALIZED_PATH = "normalized_path";
        public static final String TITLE = "title";
		public static final String LAST_MOD = "last_mod";
        public static final String LAST_MOD_OVER = "last_mod_override";
        public static final String LAST_MOD_OVER_TARGET = "last_mod_override_target";
        public static final String STATE = "state";
        public static final String STATE_LAST_MOD = "state_last_mod";
        public static final String TAGS = "tags";
        public static final String DROPBOX_COUNT = "dropbox_count";
        public static final String DROPBOX = "dropbox";

        /**
         * Each index is the position of the same-named column in QUERY_COLUMNS, so reordering that
         * array means changing these constants too.
         */
        public static final int ID_INDEX = 0;
        public static final int PATH_INDEX = 1;
        public static final int TITLE_INDEX = 2;
        public static final int LAST_MOD_INDEX = 3;
        public static final int LAST_MOD_OVER_INDEX = 4;
        public static final int LAST_MOD_OVER_TARGET_INDEX = 5;
        public static final int STATE_INDEX = 6;
        public static final int STATE_LAST_MOD_INDEX = 7;
        public static final int TAGS_INDEX = 8;
        public static final int DROPBOX_COUNT_INDEX = 9;
        public static final int DROPBOX_INDEX = 10;
        
        public static final String createSql = "CREATE TABLE maps (" +
        		_ID + " INTEGER PRIMARY KEY," +
        		PATH + " STRING, " +
        		NORMALIZED_PATH + " STRING, " +
                TITLE + " STRING, " +
				LAST_MOD + " LONG, " +
                LAST_MOD_OVER + " LONG, " +
                LAST_MOD_OVER_TARGET + " LONG, " +
                STATE + " INTEGER, " +
                STATE_LAST_MOD + " LONG, " +
                TAGS + " STRING, " +
                DROPBOX_COUNT + " LONG, " + 
                DROPBOX + " BOOLEAN" +
				")";  
		
        /**
         * Both path columns are unique, so a second row for the same path fails the constraint,
         * whether the paths match exactly or differ only in case.
         */
        public static final String CREATE_INDEX_1 = "CREATE UNIQUE INDEX "
			+ "idx_map_path1 ON maps (normalized_path)";
        public static final String CREATE_INDEX_2 = "CREATE UNIQUE INDEX "
			+ "idx_map_path2 ON maps (path)";

		public static final String[] QUERY_COLUMNS = new String[] {
			_ID,
			PATH,
			TITLE,
			LAST_MOD,
			LAST_MOD_OVER,
			LAST_MOD_OVER_TARGET,
			STATE,
			STATE_LAST_MOD,
			TAGS,
			DROPBOX_COUNT,
			DROPBOX
		};       
		
		/**
		 * Lists rows by last_mod with the newest first.
		 */
		public static final String DEFAULT_SORT_ORDER = LAST_MOD + " DESC";
	}
}
