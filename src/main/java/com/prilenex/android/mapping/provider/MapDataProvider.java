package com.prilenex.android.mapping.provider;

import android.app.SearchManager;
import android.content.ContentProvider;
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
 *Content provider for getting mindmap data as cursors. This provider is used as the search
 *suggestions when the user searches.
 * 
 */
public class MapDataProvider extends ContentProvider {

   //this is the authority. This means that this class provides all nodes for the provider
   //with this authority.
   public static final String AUTHORITY = "com.prilenex.android.mapping.provider.MapDataProvider";

   //This is the URI that is used to get mindmap nodes.
   public final Uri CONTENT_URI = 
       Uri.parse("content://" + AUTHORITY + "/nodes");
   
   //This is the Mime Type for multiple nodes.
   public final String NODES_MIME_TYPE = 
       "vnd.android.cursor.dir/vnd.net.evvonor.node";
   
   //This is the Mime Type for a single node
   public final String NODE_MIME_TYPE = 
       "vnd.android.cursor.item/vnd.net.evvonor.node";
   
   //The tag used for logging
   private static final String TAG  ="MapProvider";
   
   //Constants for the UriMatcher.
   private static final int SEARCH_NODES = 0;
   private static final int GET_NODE = 1;
   private static final int SEARCH_SUGGEST = 2;
   private static final int REFRESH_SHORTCUT = 3;

   //The Uri Matcher
   private final UriMatcher sURIMatcher = buildUriMatcher();

   @Override
   public String getType( final Uri uri ) {
       String mimeType;
       switch ( sURIMatcher.match(uri)) {
        case SEARCH_NODES: 
            mimeType = NODES_MIME_TYPE;
            break;
        case GET_NODE: 
            mimeType  =NODE_MIME_TYPE;
            break;
        case SEARCH_SUGGEST:
            mimeType = SearchManager.SUGGEST_MIME_TYPE;
            break;
        case REFRESH_SHORTCUT: 
            mimeType = SearchManager.SHORTCUT_MIME_TYPE;
            break;
        default: 
            throw new IllegalArgumentException("Unknown URL 123 " + uri);
        }
       return mimeType;
   }
   
    @Override
    public boolean onCreate() {
        // There is nothing to load here. Map data is read from App when each query runs.
        return true;
    }

    /**
     * Only suggestion URIs are served here. Every other URI throws, even those that getType
     * accepts.
     */
    @Override
    public Cursor query( final Uri uri, final String[] projection, final String selection, 
            final String[] selectionArgs, final String sortOrder ) {
        Cursor cursor = null;
        switch ( sURIMatcher.match(uri)) {
        case SEARCH_SUGGEST:
            cursor = doSearchSuggest(uri);
            break;
        default: 
            throw new IllegalArgumentException("Unknown URL 123 " + uri);
        }
        return cursor;
    }
    
    /**
     * Does a search on the current mind map.
     * @param uri the URI to look for search suggestions in.
     * @return a cursor containing any search suggestions
     */
    private Cursor doSearchSuggest( final Uri uri ) {
        Cursor cursor = null;
        //get the search terms from the passed in URI.
        ArrayList<NodeModel> nodes = null;
        // A URI with no path segments gets a null cursor, not an empty one.
        if ( uri.getPathSegments().size() > 0 ) {
            MapModel map = App.getCurrentMap();
            String searchText;
            try {
                // For a suggestion URI the path is the suggest path followed by the typed text, so
                // segment 1 holds the text. With only one segment, get(1) throws and a null cursor
                // is returned.
                searchText = uri.getPathSegments().get(1);
            } catch (Exception e) {
                //There was no search text in the query
                return cursor;
            }
            // With no map open, file and folder names are searched instead of map nodes.
            if ( map == null ) {
                //If there is no currently open map, then get the files and folders that 
                //match.
                cursor = doFolderSearch(searchText);
            } else {
                //If a map is open, search for items in the map.
                //create a list of results
                nodes = map.search(searchText);
                MatrixCursor matrixCursor = new MatrixCursor(new String[] { BaseColumns._ID,
                        SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_QUERY,
                SearchManager.SUGGEST_COLUMN_INTENT_DATA });
                cursor = matrixCursor;
                // The row id is only the result's position, starting at 0. The node's own ID goes
                // in the intent data column.
                int id = 0;
                for (NodeModel node : nodes) {
                    // The node text fills both the displayed line and the query column, so
                    // choosing a suggestion puts that text in the search box.
                    matrixCursor.addRow(new Object[]{id , node.getText(), node.getText(), node.getID() });
                    id++;
                }
            }
        }
        return cursor;
    }

    /**
     * Searches files and folders by name. It uses the content provider for the meta data to do it's search.
     * @param queryText the text to search for
     * @return a cursor containing any matching items. 
     */
    private Cursor doFolderSearch(String queryText) {
        MatrixCursor matrixCursor = new MatrixCursor(new String[] { BaseColumns._ID,
                SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_QUERY,
                SearchManager.SUGGEST_COLUMN_INTENT_DATA });
        Uri uri = MetaTable.CONTENT_URI;
        String selection = "name LIKE ?";
        String sortOrder = "name ASC"; 
        // The text is wrapped in % so it matches anywhere in the name. For example, "plan" matches
        // "Q3 plans".
        String[] selectionArgs = new String[] { "%" + queryText + "%" };
        Cursor cursor = getContext().getContentResolver().query(uri, MetaTable.Columns.QUERY_COLUMNS, 
                selection, selectionArgs, sortOrder);
        // Rows come in name order, so only the first row for each item Uri is kept and later
        // duplicates are dropped.
        Set<Uri> uniqueList = new HashSet<Uri>();
        //loop through the cursor to add all the items
        try {
            if (cursor.moveToFirst()) {
                do {
                    Meta meta = MetaTable.getMeta(cursor);
                    if (!uniqueList.contains(meta.getUri())) {
                        matrixCursor.addRow(new Object[] { cursor.getLong(0),
                                meta.getName(), meta.getName(), meta.toJsonObject().toString() });
                        //store uri in list so we don't add it multiple times
                        uniqueList.add(meta.getUri());
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            // The resolver cursor is closed even if reading a row throws. The returned
            // MatrixCursor does not depend on it.
            cursor.close();
        }
        return matrixCursor;
    }

    /**
     * Builds the uri matcher. 
     * This divides the uris up, so we know whether were supposed to search for nodes
     * or search for search suggestions.
     * @return the uri matcher
     */
    private UriMatcher buildUriMatcher() {
        UriMatcher matcher =  new UriMatcher(UriMatcher.NO_MATCH);
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY, SEARCH_SUGGEST);
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SEARCH_SUGGEST);
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_SHORTCUT, REFRESH_SHORTCUT );
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_SHORTCUT + "/*", REFRESH_SHORTCUT );
        matcher.addURI(AUTHORITY, "map", SEARCH_NODES );
        // "#" matches only a numeric segment, so "map/abc" is no match.
        matcher.addURI(AUTHORITY, "map/#", GET_NODE);
        return matcher;
    }



   
    /**
     * The provider is read-only. Writes change nothing and report zero rows or a null Uri.
     */
    @Override
    public int delete( final Uri uri, final String selection, final String[] selectionArgs ) {
        return 0;
    }

    @Override
    public Uri insert( final Uri uri, final ContentValues values ) {
        return null;
    }

    @Override
    public int update( final Uri uri, final ContentValues values, final String selection,
            final String[] selectionArgs ) {
        return 0;
    }
   
}
