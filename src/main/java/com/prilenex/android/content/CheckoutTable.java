/*
 * Ties the generic checkout helpers to the "checkout" table. The SQL strings are the base
 * templates filled in with TABLE_NAME, and each static method passes CONTENT_URI as the base Uri
 * to its AbstractCheckoutTable counterpart.
 */
package com.prilenex.android.content;

import android.net.Uri;

import com.prilenex.android.inject.ContentWrapper;
import com.prilenex.android.manager.uri.Checkout;

/** Information about locally checked out files. */
public class CheckoutTable extends AbstractCheckoutTable {

	public static final String TABLE_NAME = "checkout";

	public static final Uri CONTENT_URI =
		Uri.withAppendedPath(Uri.parse("content://com.prilenex.android.maps.ContentProvider"), "checkout");

	/**
	 * Produces "CREATE TABLE checkout (...)" from the shared template.
	 */
	public static final String CREATE_TABLE_SQL = String.format(BASE_CREATE_SQL, TABLE_NAME);

	public static final String CREATE_INDEXES_SQL =
		String.format(BASE_INDEX_SQL1, TABLE_NAME, TABLE_NAME);

	public static void saveCheckout(Checkout checkout, ContentWrapper content) {
		AbstractCheckoutTable.saveCheckout(CONTENT_URI, checkout, content);
	}

	public static Checkout getCheckout(Uri uri, ContentWrapper content) {
		return AbstractCheckoutTable.getCheckout(CONTENT_URI, uri, content);
	}

	public static int deleteCheckout(Uri uri, ContentWrapper content) {
		return AbstractCheckoutTable.deleteCheckout(CONTENT_URI, uri, content);
	}
}
