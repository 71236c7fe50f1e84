package com.prilenex.android.content;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.prilenex.android.manager.uri.Meta;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MetaTable {

	public static final String TABLE_NAME = "meta";
	/**
	 * Uri and authority together identify a row, parent holds the string form of another row's
	 * uri, and favorite is stored as the text true or false.
	 */
	public static final String CREATE_SQL = "CREATE TABLE "
		+ TABLE_NAME+" ("
		+ Columns._ID+" INTEGER PRIMARY KEY,"
		+ Columns.URI+" STRING NOT NULL,"
		+ Columns.NAME+" STRING NOT NULL,"
		+ Columns.LAST_MOD+" LONG NOT NULL,"
		+ Columns.FAVORITE+" STRING NOT NULL DEFAULT \"false\","
		+ Columns.TYPE+" STRING NOT NULL,"
		+ Columns.PARENT+" STRING NOT NULL,"
		+ Columns.CONFLICT_STATUS+ " STRING NOT NULL, "
		+ Columns.AUTHORITY+" STRING NOT NULL,"
		+ Columns.VETO+" STRING,"
		+ Columns.PERMISSIONS+" STRING,"
		+ Columns.TAGS+" STRING,"
		+ Columns.VERSION+" LONG,"
		+ Columns.PROJECT_ID+" LONG, "
		+ Columns.LENGTH+" LONG NOT NULL)";
	/**
	 * Unique over uri compared without case plus authority, so two rows whose uris differ only in
	 * letter case under one authority collide on insert.
	 */
	public static final String INDEX_SQL1 = "CREATE UNIQUE INDEX idx_meta_uri"
		+ " ON "+TABLE_NAME+" ("
		+ Columns.URI+" collate nocase, "
		+ Columns.AUTHORITY+")";
	public static final String INDEX_SQL2 =	"CREATE INDEX idx_meta_auth_parent"
		+ " ON "+TABLE_NAME+" ("
		+ Columns.AUTHORITY+", "
		+ Columns.PARENT+")";
	public static final String INDEX_SQL3 = "CREATE INDEX idx_meta_auth_uri"
		+ " ON "+TABLE_NAME+" ("
		+ Columns.URI+", "
		+ Columns.AUTHORITY+")";
	
	/**
	 * Each ALTER adds one column to an existing table; CREATE_SQL already includes version and
	 * project_id, so on a table it created these statements fail with a duplicate column error.
	 */
	public static final String UPDATE_1_SQL = "ALTER TABLE "+TABLE_NAME+" ADD "+Columns.VERSION+" LONG;";
	public static final String UPDATE_2_SQL = "ALTER TABLE "+TABLE_NAME+" ADD "+Columns.PROJECT_ID+" LONG;";
           
    public static final Uri CONTENT_URI = Uri.withAppendedPath(Uri.parse("content://com.prilenex.android.maps.ContentProvider"), TABLE_NAME);
    public static final Uri CONTENT_ORPHAN_URI = Uri.withAppendedPath(Uri.parse("content://com.prilenex.android.maps.ContentProvider"), "meta_orphan");
    public static final Uri CONTENT_BY_URI = Uri.withAppendedPath(Uri.parse("content://com.prilenex.android.maps.ContentProvider"), "meta_uri");
    /**
     * Most recently modified rows come first.
     */
    public static final String DEFAULT_SORT_ORDER = Columns.LAST_MOD+" DESC";
    
    /**
     * Selection args go in order uri, then authority; PARENT_URI_SELECTION below takes parent,
     * then authority.
     */
    public static final String AUTHORITIVE_URI_SELECTION = String.format("%s=? AND %s=?", Columns.URI, Columns.AUTHORITY);

    public static final String PARENT_URI_SELECTION = String.format("%s=? AND %s=?", Columns.PARENT, Columns.AUTHORITY);
    
    public static final String ORPHAN_META_SQL1 = "SELECT m1._ID, m1.uri, m1.authority, m1.parent FROM "+TABLE_NAME+" m1 LEFT OUTER JOIN "+TABLE_NAME
    	+" m2 ON (m1.parent = m2.uri) WHERE m2._ID IS NULL AND NOT m1.parent = 'ROOT://ROOT'";
    
    /**
     * <p>Columns of the meta table.</p>
     */
    public static class Columns implements BaseColumns {
        /**
         * Each *_INDEX is a position in QUERY_COLUMNS, not in the table: length sits at 12 here
         * but is the last column in CREATE_SQL, so cursors read through these constants must use
         * QUERY_COLUMNS as their projection.
         */
        public static final int ID_INDEX = 0;

        public static final String URI = "uri";
        public static final int URI_INDEX = 1;

        public static final String NAME = "name";
        public static final int NAME_INDEX = 2;

        public static final String LAST_MOD = "last_mod";
        public static final int LAST_MOD_INDEX = 3;

        public static final String FAVORITE = "favorite";
        public static final int FAVORITE_INDEX = 4;

        public static final String TYPE = "type";
        public static final int TYPE_INDEX = 5;

        public static final String PARENT = "parent";
        public static final int PARENT_INDEX = 6;

        public static final String AUTHORITY = "authority";
        public static final int AUTHORITY_INDEX = 7;

        public static final String CONFLICT_STATUS = "conflict_status";
        public static final int CONFLICT_STATUS_INDEX = 8;

        public static final String VETO = "veto";
        public static final int VETO_INDEX = 9;

        public static final String PERMISSIONS = "permissions";
        public static final int PERMISSIONS_INDEX = 10;

        public static final String TAGS = "tags";
        public static final int TAGS_INDEX = 11;

        public static final String LENGTH = "length";
        public static final int LENGTH_INDEX = 12;
        
        public static final String VERSION = "version";
        public static final int VERSION_INDEX = 13;

        public static final String PROJECT_ID = "project_id";
        public static final int PROJECT_ID_INDEX = 14;
        
        public static final String[] QUERY_COLUMNS = new String[]{
                Columns._ID, // 0
                Columns.URI, // 1
                Columns.NAME, // 2
                Columns.LAST_MOD, // 3
                Columns.FAVORITE, // 4
                Columns.TYPE, // 5
                Columns.PARENT, // 6
                Columns.AUTHORITY, // 7
                Columns.CONFLICT_STATUS, // 8
                Columns.VETO, // 9
                Columns.PERMISSIONS, //10
                Columns.TAGS, //11
                Columns.LENGTH, //12
                Columns.VERSION, // 13
                Columns.PROJECT_ID // 14
        };

    }
    
    /**
     * Reads by fixed index, so the cursor must come from a query projected with
     * Columns.QUERY_COLUMNS and must already be moved onto a row.
     */
    public static Meta getMeta(Cursor cursor) {
        Uri uri = Uri.parse(cursor.getString(Columns.URI_INDEX));
        String parentUri = cursor.getString(Columns.PARENT_INDEX);
        Uri parent = Uri.parse("NULL://NULL");
        if (parentUri != null && parentUri.trim().length() > 0)
            parent = Uri.parse(parentUri);

        String conflictStatusString = cursor.getString(Columns.CONFLICT_STATUS_INDEX);
        // A null status means NONE; a stored name that matches no ConflictStatus constant makes
        // valueOf throw IllegalArgumentException.
        Meta.ConflictStatus conflictStatus = Meta.ConflictStatus.NONE;
        if (conflictStatusString != null)
            conflictStatus = Meta.ConflictStatus.valueOf(conflictStatusString);

        String authority = cursor.getString(Columns.AUTHORITY_INDEX);
        String vetoString = cursor.getString(Columns.VETO_INDEX);
        String permString = cursor.getString(Columns.PERMISSIONS_INDEX);
        String tagsString = cursor.getString(Columns.TAGS_INDEX);
        
        // Permissions and tags share the veto format: entries joined by commas, each entry
        // Uri-encoded.
        List<String> vetos = decodeVetos(vetoString);
        List<String> permissions = decodeVetos(permString);
        List<String> tags = decodeVetos(tagsString);

        Meta meta = new Meta(uri, authority);
        meta.setModified(cursor.getLong(Columns.LAST_MOD_INDEX));
        meta.setName(cursor.getString(Columns.NAME_INDEX));
        meta.setParent(parent);
        meta.setType(cursor.getString(Columns.TYPE_INDEX));
        meta.setSize(cursor.getLong(Columns.LENGTH_INDEX));
        meta.setConflictStatus(conflictStatus);
        meta.setVetos(vetos);
        meta.setVersion(cursor.getLong(Columns.VERSION_INDEX));
        // Project id is set only when the column holds a value, leaving Meta's own default for
        // rows without one.
        if (!cursor.isNull(Columns.PROJECT_ID_INDEX))
        	meta.setProjectId(cursor.getLong(Columns.PROJECT_ID_INDEX));
        meta.setPermissions(permissions);
        meta.setTags(tags);
        return meta;
    }

    /**
     * Builds the row for insert or update without _ID, so an insert gets its key from SQLite. The
     * conflict status is written by name() so getMeta can read it back with valueOf.
     */
    public static ContentValues getValues(Meta item) {
        ContentValues values = new ContentValues();
        String parentString =  "NULL://NULL";
        if (item.getParent() != null)
        	parentString =  item.getParent().toString();

        values.put(Columns.NAME, item.getName());
        values.put(Columns.PARENT, parentString);
        values.put(Columns.LENGTH, Long.valueOf(item.getSize()));
        values.put(Columns.TYPE, item.getType());
        values.put(Columns.URI, item.getUri().toString());
        values.put(Columns.LAST_MOD, item.getModified());
        values.put(Columns.AUTHORITY, item.getAuthority());
        values.put(Columns.CONFLICT_STATUS, item.getConflictStatus().name());
        values.put(Columns.VETO, encodeVetos(item.getVetos()));
        values.put(Columns.PERMISSIONS, encodeVetos(item.getPermissions()));
        // Written as the same true/false text that the column defaults to.
        values.put(Columns.FAVORITE, (item.isStarred() ? "true" : "false"));
        values.put(Columns.VERSION, item.getVersion());
        values.put(Columns.PROJECT_ID, item.getProjectId());
        values.put(Columns.TAGS, encodeVetos(item.getTags()));
        return values;
    }

    /**
     * Uri.encode percent-encodes each entry, commas included, so entries can be joined with a bare
     * comma and split back: ["a,b", "c"] becomes a%2Cb,c. A null list gives the empty string.
     */
    public static String encodeVetos(List<String> vetos) {
        StringBuilder sb = new StringBuilder(256);
        if (vetos == null)
            return "";

        for (Iterator<String> iter = vetos.iterator(); iter.hasNext();) {
            String veto = iter.next();
            sb.append(Uri.encode(veto));
            if (iter.hasNext())
                sb.append(",");
        }
        return sb.toString();
    }
    
    /**
     * Splits on commas and Uri-decodes each piece, reversing encodeVetos. An empty string yields a
     * list holding one empty string, so an empty list encoded to the empty string comes back as a
     * one-element list.
     */
    public static List<String> decodeVetos(String vetoString) {
    	String[] vetos = vetoString.split(",");
    	List<String> vetoList = new ArrayList<String>();
    	for (int i=0;i<vetos.length;i++) {
    		vetoList.add(Uri.decode(vetos[i]));
    	}
    	return vetoList;
    }

}
