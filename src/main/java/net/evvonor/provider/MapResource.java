/*
 * Converts between rows of the "maps" table and ResourceModel objects. Columns holds the column
 * names, the SQL for the table and its two unique indexes, a fixed projection and the positions of
 * each column within it. getResourceModel reads one cursor row by those fixed positions, so it
 * only works on cursors queried with QUERY_COLUMNS. getValues goes the other way, building a
 * ContentValues from a model, and removeId strips the key from such a set of values.
 */
package net.evvonor.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import java.io.File;
import java.util.List;

import net.evvonor.TagHelper;
import net.evvonor.models.ResourceModel;

public class MapResource {
  public static class Columns implements BaseColumns {
    public static final String _ID = "_id";
    public final static String PATH = "path";
    public final static String NORMALIZED_PATH = "normalized_path";
    public final static String TITLE = "title";
    public final static String LAST_MOD = "last_mod";
    public final static String LAST_MOD_OVER = "last_mod_override";
    public final static String LAST_MOD_OVER_TARGET = "last_mod_override_target";
    public final static String STATE = "state";
    public final static String STATE_LAST_MOD = "state_last_mod";
    public final static String TAGS = "tags";
    public final static String DROPBOX_COUNT = "dropbox_count";
    public final static String DROPBOX = "dropbox";

    /**
     * Each column name here must match the constants above, since reads and writes refer to
     * columns only through those constants.
     */
    public final static String createSql =
        "CREATE TABLE maps " +
        "(_id INTEGER PRIMARY KEY," +
        "path STRING, " +
        "normalized_path STRING, " +
        "title STRING, " +
        "last_mod LONG, " +
        "last_mod_override LONG, " +
        "last_mod_override_target LONG, " +
        "state INTEGER, " +
        "state_last_mod LONG, " +
        "tags STRING, " +
        "dropbox_count LONG, " +
        "dropbox BOOLEAN)";

    /**
     * The normalized path is the lowercased path, so this index rejects two rows whose paths
     * differ only in letter case, such as "/a/Map.mm" and "/a/map.mm".
     */
    public final static String CREATE_INDEX_1 =
        "CREATE UNIQUE INDEX idx_map_path1 ON maps (" + NORMALIZED_PATH + ")";
    public final static String CREATE_INDEX_2 =
        "CREATE UNIQUE INDEX idx_map_path2 ON maps (" + PATH + ")";

    /**
     * NORMALIZED_PATH is written by getValues but is not in this projection, so it is never read
     * back. The position of each name here is what the *_INDEX constants below refer to.
     */
    public static final String[] QUERY_COLUMNS =
        { _ID, PATH, TITLE, LAST_MOD, LAST_MOD_OVER, LAST_MOD_OVER_TARGET, STATE, STATE_LAST_MOD,
            TAGS, DROPBOX_COUNT, DROPBOX };

    /**
     * These save calls to cursor.getColumnIndexOrThrow() THEY MUST BE KEPT IN SYNC WITH ABOVE QUERY COLUMNS
     **/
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

    /**
     * Newest last-modified time first.
     */
    public final static String DEFAULT_SORT_ORDER = LAST_MOD + " DESC";
    /**
     * doFolderSearch in MapDataProvider queries this URI with QUERY_COLUMNS and a title LIKE
     * filter.
     */
    public final static Uri CONTENT_URI = Uri.parse("content://com.prilenex.android.MapProvider/map");
    public final static Uri BY_PATH_CONTENT_URI =
        Uri.parse("content://com.prilenex.android.MapProvider/mappath");
  }

  /**
   * The cursor must already be on a row and must use the QUERY_COLUMNS order. A null path makes
   * the File constructor throw NullPointerException.
   */
  public static ResourceModel getResourceModel(Cursor cursor) {
    ResourceModel map = new ResourceModel();
    String path = cursor.getString(Columns.PATH_INDEX);
    String title = cursor.getString(Columns.TITLE_INDEX);
    Long lastMod = cursor.getLong(Columns.LAST_MOD_INDEX);
    Long lastModOver = cursor.getLong(Columns.LAST_MOD_OVER_INDEX);
    Long lastModOverTarget = cursor.getLong(Columns.LAST_MOD_OVER_TARGET_INDEX);
    Long dropboxCount = cursor.getLong(Columns.DROPBOX_COUNT_INDEX);
    Integer resState = cursor.getInt(Columns.STATE_INDEX);
    Long mapID = cursor.getLong(Columns.ID_INDEX);
    Long resStateLastMod = cursor.getLong(Columns.STATE_LAST_MOD_INDEX);
    String tags = cursor.getString(Columns.TAGS_INDEX);
    int dropboxInt = cursor.getInt(Columns.DROPBOX_INDEX);
    // The flag is stored as an integer, so any positive value reads as true.
    boolean dropbox = dropboxInt > 0;

    map.setName(title);
    map.setLastModOverride(lastMod);

    map.setId(mapID);
    File file = new File(path);
    map.setFile(file);
    map.setLastModOverride(lastModOver);
    map.setLastModOverrideTarget(lastModOverTarget);
    map.setDropbox(dropbox);
    map.setState(resState);
    map.setStateLastMod(resStateLastMod);
    map.setDropboxCount(dropboxCount);

    // The stored tags string is turned back into a list by TagHelper, the inverse of encodeTags in
    // getValues.
    List<String> tagList = TagHelper.expandTags(tags);
    map.setTags(tagList);
    return map;
  }

  /**
   * Get the values
   * 
   * @param resModel
   * @return
   */
  public static ContentValues getValues(ResourceModel resModel) {
    // _id is only put when the model has one. A model without an id yields values with no key
    // column.
    ContentValues values = new ContentValues();
    if (resModel.getId() != null) {
      values.put(Columns._ID, resModel.getId());
    }
    values.put(Columns.PATH, resModel.getFile().getPath());
    // The lowercased copy feeds the unique index idx_map_path1.
    values.put(Columns.NORMALIZED_PATH, resModel.getFile().getPath().toLowerCase());
    values.put(Columns.TITLE, resModel.getName());
    values.put(Columns.LAST_MOD, resModel.getLastModified());
    values.put(Columns.LAST_MOD_OVER, resModel.getLastModOverride());
    values.put(Columns.LAST_MOD_OVER_TARGET, resModel.getLastModOverrideTarget());
    values.put(Columns.STATE, resModel.getState());
    values.put(Columns.STATE_LAST_MOD, resModel.getStateLastMod());
    String tags = TagHelper.encodeTags(resModel.tags);
    values.put(Columns.TAGS, tags);
    values.put(Columns.DROPBOX_COUNT, resModel.getDropboxCount());
    values.put(Columns.DROPBOX, resModel.isDropbox());
    return values;
  }

  /**
   * Remove id
   * 
   * @param values
   */
  public static void removeId(ContentValues values) {
    // Afterwards the values hold no _id, whatever getValues put in.
    if (values.containsKey(Columns._ID)) {
      values.remove(Columns._ID);
    }
  }
}
