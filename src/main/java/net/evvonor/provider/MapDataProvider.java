package net.evvonor.provider;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.List;

import net.evvonor.App;
import net.evvonor.models.MapModel;
import net.evvonor.models.NodeModel;
import net.evvonor.models.ResourceModel;

/**
 * Intent data can either be a general query (using query args, so far ignored), inside a search_suggest_query path, or
 * inside a search_suggest_shortcut path (this is the path used when showing search query suggestions directly in the
 * list).
 * 
 */
public class MapDataProvider extends ContentProvider {
  private static final String TAG = "MapProvider";
  /** The authority this provider will serve */
  public static final String AUTHORITY = "com.prilenex.android.MapDataProvider";

  // MIME types used for searching nodes.
  public final String NODES_MIME_TYPE = "vnd.android.cursor.dir/vnd.net.evvonor.node";
  public final String NODE_MIME_TYPE = "vnd.android.cursor.item/vnd.net.evvonor.node";

  public final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/nodes");

  /** The match code for searching node matching a given query (the user has hit the search button) */
  private static final int SEARCH_NODES = 0;
  /** The match code for finding details of a particular node (not used) */
  private static final int GET_NODE = 1;
  /** The match code for finding suggestions matching a given query (incremental typing into the search view) */
  private static final int SEARCH_SUGGEST = 2;
  /** The match code for finding details of a particular search suggestion (not used) */
  private static final int REFRESH_SHORTCUT = 3;

  /** The URI matcher. */
  private final UriMatcher sURIMatcher = buildUriMatcher();

  /**
   * The constructor.
   */
  public MapDataProvider() {}

  /**
   * {@inheritDoc}
   *
   * @see android.content.ContentProvider#getType(android.net.Uri)
   */
  @Override
  public String getType(Uri uri) {
    // Every registered match code maps to a MIME type, including GET_NODE and REFRESH_SHORTCUT,
    // which query does not serve. An unmatched URI throws instead of returning null.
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

  /**
   * {@inheritDoc}
   *
   * @see android.content.ContentProvider#onCreate()
   */
  @Override
  public boolean onCreate() {
    return true;
  }

  /**
   * {@inheritDoc}
   *
   * @see android.content.ContentProvider#query(android.net.Uri, java.lang.String[], java.lang.String, java.lang.String[],
   *      java.lang.String)
   */
  @Override
  public Cursor query(final Uri url, final String[] projectionIn, final String selection,
      final String[] selectionArgs, final String sortOrder) {

    // Use the UriMatcher to see what kind of query we have and format the db query accordingly
    switch (sURIMatcher.match(url)) {
      // Only suggestion URIs are answered. SEARCH_NODES and the other codes fall through to the
      // exception below.
      case SEARCH_SUGGEST:
        return doSearchSuggest(url);

      default:
        throw new IllegalArgumentException("Unknown URL 123 " + url);
    }
  }

  /**
   * Do a search suggest query.
   *
   * @param url The search action URI.
   * @return The cursor of the search results.
   */
  private Cursor doSearchSuggest(final Uri url) {
    // The URI should be of the form: "content://<authority>/search_suggest_query/query..."
    List<String> mu = url.getPathSegments();
    // A URI with no path segments returns a null cursor rather than an empty one.
    if (mu.size() <= 0) {
      return null;
    }
    MapModel map = App.getCurrentMap();
    String query = null;
    try {
      // Segment 0 is the suggest path itself and segment 1 is the typed text. A bare
      // "search_suggest_query" URI has no segment 1, so get throws and the result is null.
      query = url.getPathSegments().get(1);
    } catch (Exception e) {
      return null;
    }
    // With no map open, the titles of stored map files are searched instead of nodes.
    if (map == null) {
      return doFolderSearch(query);
    }

    ArrayList<NodeModel> nodes = map.search(query);
    // These are the search suggestion columns. _ID holds the row position, not the node id; the
    // node id goes in SUGGEST_COLUMN_INTENT_DATA.
    String[] columns = new String[] {
        BaseColumns._ID,
        SearchManager.SUGGEST_COLUMN_TEXT_1,
        SearchManager.SUGGEST_COLUMN_QUERY,
        SearchManager.SUGGEST_COLUMN_INTENT_DATA
    };

    MatrixCursor ret = new MatrixCursor(columns);

    int i = 0;
    for (NodeModel node : nodes) {
      ret.addRow(
          new Object[] {
              i,
              node.getText(),
              node.getText(),
              node.getID()
          });
      i++;
    }
    return ret;
  }

  private Cursor doFolderSearch(String query) {
    // The query is bound as an argument rather than concatenated into the SQL. Both sides are
    // wildcarded, so "plan" becomes "%plan%" and matches any title containing it.
    String where = MapResource.Columns.TITLE + " LIKE ?";
    String[] args = new String[] { "%" + query + "%" };
    String order = MapResource.Columns.TITLE + " ASC";

    Cursor searchContents = getContext().getContentResolver().query(
        MapResource.Columns.CONTENT_URI,
        MapResource.Columns.QUERY_COLUMNS,
        where,
        args,
        order);

    String[] columns = new String[] {
        BaseColumns._ID,
        SearchManager.SUGGEST_COLUMN_TEXT_1,
        SearchManager.SUGGEST_COLUMN_QUERY,
        SearchManager.SUGGEST_COLUMN_INTENT_DATA
    };

    MatrixCursor ret = new MatrixCursor(columns);
    int i = 0;

    // An empty result skips the loop and yields an empty cursor. Resources without a file are
    // skipped, so i counts only the rows actually added.
    if (searchContents.moveToFirst()) {
      do {
        ResourceModel resource = MapResource.getResourceModel(searchContents);
        if (resource.hasFile()) {
          ret.addRow(
              new Object[] {
                  i,
                  resource.getName(),
                  resource.getName(),
                  resource.getFile().getPath()
              });
          i++;
        }
      } while (searchContents.moveToNext());
    }

    // The source cursor can be closed here because its values have already been copied into ret.
    searchContents.close();
    return ret;
  }

  /**
   * {@inheritDoc}
   *
   * @see android.content.ContentProvider#update(android.net.Uri, android.content.ContentValues, java.lang.String,
   *      java.lang.String[])
   */
  @Override
  public int update(final Uri url, final ContentValues values, final String selection,
      final String[] selectionArgs) {
    return 0; // This is read only so we just ignore any updates
  }

  /**
   * Build the UriMatcher to use to handle the URI patterns associated with search.
   *
   * @return The built URI matcher.
   */
  private UriMatcher buildUriMatcher() {
    // The root answers NO_MATCH, which getType and query both turn into an exception.
    UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
    matcher.addURI(AUTHORITY, "map", SEARCH_NODES);
    matcher.addURI(AUTHORITY, "map/#", GET_NODE);

    // to get suggestions...
    matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY, SEARCH_SUGGEST);
    // "*" matches exactly one segment of any text, so both the bare path and the path plus the
    // query map to SEARCH_SUGGEST.
    matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SEARCH_SUGGEST);

    // to handle suggestion selected, we return the shortcut for it,
    // on the assumption that we will always want to refresh that one item
    matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_SHORTCUT, REFRESH_SHORTCUT);
    // Shortcut URIs are matched the same way, with or without a trailing segment.
    matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_SHORTCUT + "/*", REFRESH_SHORTCUT);

    return matcher;
  }

  /**
   * {@inheritDoc}
   *
   * @see android.content.ContentProvider#delete(android.net.Uri, java.lang.String, java.lang.String[])
   */
  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {

    return 0;
  }



  /**
   * {@inheritDoc}
   *
   * @see android.content.ContentProvider#insert(android.net.Uri, android.content.ContentValues)
   */
  @Override
  public Uri insert(Uri uri, ContentValues initialValues) {

    return null;
  }
}
