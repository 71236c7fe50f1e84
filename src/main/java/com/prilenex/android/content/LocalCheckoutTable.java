/*
 * Describes a second checkout table, local_checkout. Its save, read and delete calls hand this
 * class's CONTENT_URI to AbstractCheckoutTable, so they reach the provider's local_checkout path
 * rather than the checkout one.
 */
package com.prilenex.android.content;

import android.net.Uri;

import com.prilenex.android.inject.ContentWrapper;
import com.prilenex.android.manager.uri.Checkout;

public class LocalCheckoutTable extends CheckoutTable {
    public static final String TABLE_NAME = "local_checkout";

    public static final Uri CONTENT_URI = Uri.withAppendedPath(Uri.parse("content://"
            + ContentProviderImpl.AUTHORITY), TABLE_NAME);

    /**
     * These static fields hide the same-named ones in CheckoutTable, so the provider's
     * LocalCheckoutTable references get this table. uri is UNIQUE, so a second row for the same
     * URI fails to insert.
     */
    public static final String CREATE_TABLE_SQL = String.format(
"CREATE TABLE %s ("
    +"_id INTEGER PRIMARY KEY,"
    +"uri STRING UNIQUE NOT NULL,"
    +"token STRING,"
    +"user_agent STRING,"
    +"checked_out_by STRING,"
    +"checked_out_date LONG,"
    +"state INTEGER NOT NULL);",
    TABLE_NAME
    );

    public static final String CREATE_INDEXES_SQL = String.format(
        "CREATE INDEX idx_%s_uri ON %s (uri)",
        TABLE_NAME, TABLE_NAME);
    
    public static void saveCheckout(Checkout item, ContentWrapper c) {
        AbstractCheckoutTable.saveCheckout(CONTENT_URI, item, c);
    }
    
    public static Checkout getCheckout(Uri uri, ContentWrapper c) {
        return AbstractCheckoutTable.getCheckout(CONTENT_URI, uri, c);
    }
    
    public static int deleteCheckout(Uri uri, ContentWrapper c) {
        return AbstractCheckoutTable.deleteCheckout(CONTENT_URI, uri, c);
    }
}
