/*
 * Maps OperatorMeta objects to and from rows of the SQLite operator table, and defines that
 * table's schema, content URI and sort order. getValues flattens an operator into ContentValues,
 * storing its enum by name and its last view as a URI string. getMeta reverses this from a cursor
 * projected with Columns.QUERY_COLUMNS, and the default sort returns operators by ascending
 * weight.
 */
package com.prilenex.android.content;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.prilenex.android.manager.uri.OperatorMeta;

public class OperatorTable {

    public static final String TABLE_NAME = "operator";
    /**
     * Scheme is unique, so the table holds at most one operator per scheme.
     */
    public static final String CREATE_SQL =
    "CREATE TABLE " + TABLE_NAME + " ("
        + Columns._ID + " INTEGER PRIMARY KEY,"
        + Columns.SCHEME + " STRING UNIQUE NOT NULL,"
        + Columns.OPERATOR + " STRING NOT NULL,"
        + Columns.NAME + " STRING NOT NULL,"
        + Columns.OWNER + " STRING NOT NULL,"
        + Columns.AUTHENTICATED_USER + " STRING NOT NULL,"
        + Columns.LAST_VIEW + " STRING, "
        + Columns.LAST_VIEW_AUTHORITY + " STRING, "
        + Columns.LAST_VIEW_TIMESTAMP + " LONG, "
        + Columns.WEIGHT + " INTEGER NOT NULL)";
    /**
     * The content:// style URL for this table
     */
    public static final Uri CONTENT_URI =
            Uri.withAppendedPath(Uri.parse("content://com.prilenex.android.maps.ContentProvider"), TABLE_NAME);

    /**
     * The default sort order for this table
     */
    public static final String DEFAULT_SORT_ORDER = Columns.WEIGHT+" ASC";


	/**
	 * <p>Columns of the operator table.</p>
	 */
    public static class Columns implements BaseColumns {
        /**
         * Index constants give positions in QUERY_COLUMNS. getMeta reads through them, so adding
         * or reordering a column means changing the projection and the constants together.
         */
        public static final int ID_INDEX = 0;

        public static final String SCHEME = "scheme";
        public static final int SCHEME_INDEX = 1;

        public static final String OPERATOR = "operator";
        public static final int OPERATOR_INDEX = 2;

        public static final String NAME = "name";
        public static final int NAME_INDEX = 3;

        public static final String OWNER = "owner";
        public static final int OWNER_INDEX = 4;

        public static final String AUTHENTICATED_USER = "authenticated_user";
        public static final int AUTHENTICATED_USER_INDEX = 5;
        
        public static final String LAST_VIEW = "last_view";
        public static final int LAST_VIEW_INDEX = 6;
        
        public static final String LAST_VIEW_AUTHORITY = "last_view_authority";
        public static final int LAST_VIEW_AUTHORTIY_INDEX = 7;
        
        public static final String LAST_VIEW_TIMESTAMP = "last_view_timestamp";
        public static final int LAST_VIEW_TIMESTAMP_INDEX = 8;

        public static final String WEIGHT = "weight";
        public static final int WEIGHT_INDEX = 9;

        /**
         * Our default projection for a stored operator meta operator object.
         */
        public static final String[] QUERY_COLUMNS = new String[]{
                Columns._ID, // 0
                Columns.SCHEME, // 1
                Columns.OPERATOR, // 2
                Columns.NAME, // 3
                Columns.OWNER, // 4
                Columns.AUTHENTICATED_USER, // 5
                Columns.LAST_VIEW, // 6
                Columns.LAST_VIEW_AUTHORITY, // 7
                Columns.LAST_VIEW_TIMESTAMP, // 8
                Columns.WEIGHT // 9
        };

    }
    
    /**
     * Expects a cursor on a row of a query projected with Columns.QUERY_COLUMNS, since every field
     * is read by fixed index.
     */
    public static OperatorMeta getMeta(Cursor cursor) {
        String scheme = cursor.getString(Columns.SCHEME_INDEX);
        String opertator = cursor.getString(Columns.OPERATOR_INDEX);
        String name = cursor.getString(Columns.NAME_INDEX);
        Integer weight = cursor.getInt(Columns.WEIGHT_INDEX);
        String owner = cursor.getString(Columns.OWNER_INDEX);
        String authenticatedUser = cursor.getString(Columns.AUTHENTICATED_USER_INDEX);
        String lastView = cursor.getString(Columns.LAST_VIEW_INDEX);
        String lastViewAuthority = cursor.getString(Columns.LAST_VIEW_AUTHORTIY_INDEX);
        Uri lastViewUri = null;
        // A null or blank last view means no last view, leaving lastViewUri null; the authority is
        // passed on as read either way.
        if (lastView != null && lastView.trim().length() > 0)
            lastViewUri = Uri.parse(lastView);
        // The operator is stored by enum constant name. valueOf throws IllegalArgumentException
        // for a name that no constant has, so renaming a constant breaks reading rows already
        // stored with the old name.
        OperatorMeta.Operator opType = OperatorMeta.Operator.valueOf(opertator);
        if (opType == null) {
        	throw new RuntimeException("Unkown operator type: "+opertator);
        }
        OperatorMeta operator = new OperatorMeta(scheme, opType, weight, name, owner, authenticatedUser);
        operator.setLastView(lastViewUri, lastViewAuthority);
        return operator;
    }

    /**
     * Builds a row without _ID for insert or update. The operator enum is written with name() so
     * that getMeta can restore it with valueOf.
     */
    public static ContentValues getValues(OperatorMeta op) {
        ContentValues values = new ContentValues();
        String lastViewAuthority = null;

        values.put(Columns.SCHEME, op.getScheme());
        values.put(Columns.OPERATOR, op.getOperator().name());
        values.put(Columns.NAME, op.getName());
        values.put(Columns.WEIGHT, op.getWeight());
        values.put(Columns.OWNER, op.getOwner());
        values.put(Columns.AUTHENTICATED_USER, op.getAuthenticatedUser());

        String lastViewUri = null;
        // Last view and its authority are written together: with no last view, both columns get
        // null whatever authority the operator holds, so a stored authority never outlives its
        // URI.
        if (op.getLastView() != null) {
            lastViewUri = op.getLastView().toString();
            lastViewAuthority = op.getLastViewAuthority();
        }

        values.put(Columns.LAST_VIEW, lastViewUri);
        values.put(Columns.LAST_VIEW_AUTHORITY, lastViewAuthority);

        return values;
    }

}
