/*
 * Serves Android search suggestions through a content provider. query matches the URI and, for a
 * suggestion query, takes the typed text from path segment index 1. It then builds a MatrixCursor
 * either from the nodes of the map App reports as current or, when none is open, from a name LIKE
 * search over the MetaTable provider that keeps one row per map Uri. getType also answers for map
 * and single-node URIs, but query throws for them and the write methods change nothing. No state
 * is kept between calls beyond the UriMatcher built when the object is constructed.
 */
package com.prilenex.android.mapping.provider;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.prilenex.android.content.MetaTable;
import com.prilenex.android.manager.uri.Meta;
import com.prilenex.android.mapping.App;
import com.prilenex.android.mapping.models.MapModel;
import com.prilenex.android.mapping.models.NodeModel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Provides search suggestions for the nodes of the current map, or for
 * the stored maps when no map is open.
 */
public class MapDataProviderImpl extends ContentProvider {
	public static final String AUTHORITY = "com.prilenex.android.mapping.provider.MapDataProvider";

    public final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/nodes");

    public final String NODES_MIME_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE+"/vnd.net.evvonor.node";
    public final String NODE_MIME_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE+"/vnd.net.evvonor.node";
    
    // Used for the UriMatcher
    private static final int SEARCH_NODES = 0;
    private static final int GET_NODE = 1;

    private static final int SEARCH_SUGGEST = 2;
    private static final int REFRESH_SHORTCUT = 3;

    private static final String TAG = "MapProvider";

    /**
     * Built during field initialisation, so the matcher is ready before onCreate or any query
     * runs.
     */
    private final UriMatcher sURIMatcher = buildUriMatcher();

    /**
     * Builds up a UriMatcher for map, search suggestion and shortcut refresh
     * queries.
     */
    private UriMatcher buildUriMatcher() {
        UriMatcher matcher =  new UriMatcher(UriMatcher.NO_MATCH);
        matcher.addURI(AUTHORITY, "map", SEARCH_NODES); 
        // '#' matches only a numeric segment, so map/12 gives GET_NODE while map/abc gives no
        // match.
        matcher.addURI(AUTHORITY, "map/#", GET_NODE); 
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY, SEARCH_SUGGEST);
        // '*' matches one segment of any text, which places the typed query at path segment index
        // 1, where doSearchSuggest reads it.
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SEARCH_SUGGEST);

        /*
         * The following are unused in this implementation, but if we include
         * {@link SearchManager#SUGGEST_COLUMN_SHORTCUT_ID} in our suggestions
         * table, we could expect to receive refresh queries when a shortcutted
         * suggestion is displayed in Quick Search Box, in which case, the following
         * Uris would be provided and we would return a cursor with a single item
         * representing the refreshed suggestion data.
         */
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_SHORTCUT, REFRESH_SHORTCUT);
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_SHORTCUT + "/*", REFRESH_SHORTCUT);

        return matcher;
    }

    @Override
    public boolean onCreate() {
        // Nothing to set up here, because the data is fetched from App or another provider at
        // query time.
        return true;
    }
    
   /**
     * {@inheritDoc}
     */
    @Override
    public String getType(Uri uri) {
        // Maps each match code to its MIME type; any URI the matcher does not know throws instead
        // of returning null.
        switch (sURIMatcher.match(uri)) {
            case SEARCH_NODES:
                return NODES_MIME_TYPE;
            case GET_NODE:
            	return NODE_MIME_TYPE;
            case SEARCH_SUGGEST:
                return SearchManager.SUGGEST_MIME_TYPE;
            case REFRESH_SHORTCUT:
                return SearchManager.SHORTCUT_MIME_TYPE;
            default:
                throw new IllegalArgumentException("Unknown URL 123 " + uri);
        }
    }

    @Override
    public Cursor query(Uri url, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        // Only suggestion queries return data, and projection, selection and sort order are
        // ignored; map and node URIs are typed by getType but throw here.
        switch (sURIMatcher.match(url)) {
            case SEARCH_SUGGEST:
                return doSearchSuggest(url);
            default:
                throw new IllegalArgumentException("Unknown URL 123 " + url);
        }
    }

    private Cursor doSearchSuggest(Uri uri){
	    if (uri.getPathSegments().size() > 0) {
			MapModel map = App.getCurrentMap();
			String query = null;
			try {
				// A bare suggestion URI with no query text has no index 1, so get throws, the
				// catch returns null, and the caller gets no cursor.
				query = uri.getPathSegments().get(1);
			}
			catch(Exception e) { return null;	}
			if (map != null) {
				ArrayList<NodeModel> nodes = map.search(query);
				String[] columns=new String[] {
						BaseColumns._ID,
						SearchManager.SUGGEST_COLUMN_TEXT_1,
						SearchManager.SUGGEST_COLUMN_QUERY,
						SearchManager.SUGGEST_COLUMN_INTENT_DATA,
				};
				
				MatrixCursor ret = new MatrixCursor(columns);
				
				// Row ids are just positions 0, 1, 2 and so on, because the suggestion cursor
				// needs an _ID column; the node is identified by getID in the intent data column
				// instead.
				int id=0;
				for(NodeModel n : nodes) {
					// The node text fills both the display and query columns, so choosing a
					// suggestion searches for that text, while the node id travels as intent data.
					Object[] row=new Object[] {
		      				id++,
		      				n.getText(),
		      				n.getText(),
		      				n.getID(),
					};
					ret.addRow(row);
				}
				
				return ret;
			}
			else {
				// No map is open, so search the stored maps instead
				return doFolderSearch(query);
			}
	    }
	    
    	return null;
    }

    private Cursor doFolderSearch(String query) {
		String[] columns=new String[] {
				BaseColumns._ID,
				SearchManager.SUGGEST_COLUMN_TEXT_1,
				SearchManager.SUGGEST_COLUMN_QUERY,
				SearchManager.SUGGEST_COLUMN_INTENT_DATA,
		};
		
		MatrixCursor ret = new MatrixCursor(columns);

		Uri uri=MetaTable.CONTENT_URI;
		String selection="name LIKE ?";
		String sortOrder="name ASC";
		// A query of 'plan' becomes '%plan%', which matches any stored name containing it.
		String selectionArgs[]={"%"+query+"%"};
		
		ContentResolver cr=getContext().getContentResolver();
		Cursor c=cr.query(uri,
				MetaTable.Columns.QUERY_COLUMNS,
				selection,
				selectionArgs,
				sortOrder);
		
		// Only one suggestion per map Uri
		Set<Uri>uniqueList=new HashSet<Uri>();
		// The finally closes the source cursor even if reading a row throws; the MatrixCursor
		// being returned is separate and stays open.
		try{
			if(c.moveToFirst()){
				do{
					Meta m=MetaTable.getMeta(c);
					// Rows arrive sorted by name, so when several rows share a map Uri, only the
					// first in name order becomes a suggestion.
					if(!uniqueList.contains(m.getUri())){
						Object[] row=new Object[] {
							c.getLong(0),
							m.getName(),
							 m.getName(),
							 m.toJsonObject().toString(),
						};
						ret.addRow(row);
						uniqueList.add(m.getUri());
					}
				}while(c.moveToNext());
			}
		}finally{
			c.close();
		}
		return ret;
    }
    
    @Override
    public Uri insert(Uri uri, ContentValues values) {
    	// Writes are not supported: insert returns no Uri, and delete and update report zero
    	// affected rows.
    	return null;
    }

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

}
