/*
 * Static helpers that turn Checkout objects into rows of a checkout table, and back, through a
 * ContentWrapper, matching records on their uri column. Subclasses format BASE_CREATE_SQL and
 * BASE_INDEX_SQL1 with their table name and pass their content Uri as base. saveCheckout looks the
 * uri up first and then updates or inserts, and getCheckout(Cursor) relies on the row layout that
 * QUERY_COLUMNS fixes.
 */
package com.prilenex.android.content;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.prilenex.android.inject.ContentWrapper;
import com.prilenex.android.manager.uri.Checkout;

/** Information about locally checked out files. */
public abstract class AbstractCheckoutTable {

	/** Column names */
	public static class Columns implements BaseColumns {

		/** Column keys. */
		public static final String URI = "uri";
		public static final String TOKEN = "token";
		public static final String USER_AGENT = "user_agent";
		public static final String CHECKED_OUT_BY = "checked_out_by";
		public static final String CHECKED_OUT_DATE = "checked_out_date";
		public static final String STATE = "state";

		/** Query column indexes by name */
		public static final int ID_INDEX = 0;
		public static final int URI_INDEX = 1;
		public static final int TOKEN_INDEX = 2;
		public static final int USER_AGENT_INDEX = 3;
		public static final int CHECKED_OUT_BY_INDEX = 4;
		public static final int CHECKED_OUT_DATE_INDEX = 5;
		public static final int STATE_INDEX = 6;

		/**
		 * The order must match the *_INDEX constants because rows are read by position; STATE is
		 * the seventh entry, so its index is 6.
		 */
		public static final String[] QUERY_COLUMNS = { _ID, URI, TOKEN, USER_AGENT, CHECKED_OUT_BY,
				CHECKED_OUT_DATE, STATE };
	}

	/**
	 * The %s takes the table name, and because uri is UNIQUE there is at most one row per
	 * checked-out uri.
	 */
	protected static final String BASE_CREATE_SQL =
		"CREATE TABLE %s (_id INTEGER PRIMARY KEY,"
		+ "uri STRING UNIQUE NOT NULL,"
		+ "token STRING,"
		+ "user_agent STRING,"
		+ "checked_out_by STRING,"
		+ "checked_out_date LONG,"
		+ "state INTEGER NOT NULL);";

	/**
	 * Both placeholders take the table name, so "checkout" yields idx_checkout_uri ON checkout
	 * (uri).
	 */
	protected static final String BASE_INDEX_SQL1 =
		"CREATE INDEX idx_%s_uri ON %s (uri)";

	/** Where clause for querying records within the checkout table. */
	public static final String URI_SELECTION = Columns.URI + " = ?";

	/** Default sort order for the checkout table. */
	public static final String SORT_ORDER_DEFAULT = null;

	/**
	 * Upserts keyed on the uri string: a row with the same uri is updated with all columns, and
	 * otherwise a new row is inserted.
	 */
	public static void saveCheckout(Uri base, Checkout checkout, ContentWrapper content) {
		Checkout tmp = getCheckout(base, checkout.getUri(), content);

		if (tmp != null) {
			content.update(base, CheckoutTable.getValues(checkout), URI_SELECTION, new String[] { checkout.getUri().toString() });
		} else {
			content.insert(base, CheckoutTable.getValues(checkout));
		}
	}

	public static Checkout getCheckout(Uri base, Uri uri, ContentWrapper content) {
		Checkout checkout = null;

		Cursor c = null;
		try {
			c = content.query(base, Columns.QUERY_COLUMNS,
				URI_SELECTION, new String[]{uri.toString()}, SORT_ORDER_DEFAULT);
			// Uses only the first matching row and returns null when none match.
			if (c.moveToFirst()) {
				checkout = CheckoutTable.getCheckout(c);
			}
		} finally {
			// The cursor is closed even if conversion throws.
			if (c != null)c.close();
		}

		return checkout;
	}

	public static int deleteCheckout(Uri base, Uri uri, ContentWrapper content) {
		// Returns the count of deleted rows as reported by the wrapper.
		return content.delete(base, URI_SELECTION, new String[]{uri.toString()});
	}

	/**
	 * Reads the current row by fixed index, so the cursor must come from a query using
	 * QUERY_COLUMNS.
	 */
	public static Checkout getCheckout(Cursor c) {
		Checkout checkout = new Checkout(Uri.parse(c.getString(Columns.URI_INDEX)),
			c.getString(Columns.TOKEN_INDEX),
			c.getInt(Columns.STATE_INDEX),
			c.getString(Columns.USER_AGENT_INDEX),
			c.getString(Columns.CHECKED_OUT_BY_INDEX),
			c.getLong(Columns.CHECKED_OUT_DATE_INDEX));

		return checkout;
	}

	public static ContentValues getValues(Checkout checkout) {
		ContentValues values = new ContentValues();
		values.put(Columns.URI, checkout.getUri().toString());
		values.put(Columns.TOKEN, checkout.getToken());
        // State is stored as an int, and getCheckout reads it back with getInt.
        values.put(Columns.STATE, checkout.getStateAsInt());
		values.put(Columns.USER_AGENT, checkout.getUserAgent());
		values.put(Columns.CHECKED_OUT_BY, checkout.getCheckedOutBy());
        values.put(Columns.CHECKED_OUT_DATE, checkout.getCheckedOutDate());

        return values;
	}
}
