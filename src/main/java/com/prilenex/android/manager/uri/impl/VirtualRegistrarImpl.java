/*
 * Stores item metadata for one authority in the MetaTable content provider and keeps an in-memory
 * map of which Uris are registered. The map is filled from the table in the constructor and kept
 * in step by add, remove, move and clear. exists and contains answer from that map alone, while
 * nameExists, getItem, contents and the parent listing query the provider on each call.
 * Single-item lookups and parent listings attach each item's checkout from CheckoutTable, and add
 * and update write or delete checkouts alongside the metadata. get(Meta, Callbacks) sends FOLDER
 * and FILE locations to a listing or a single lookup, and strict mode decides what an unregistered
 * folder yields.
 */
package com.prilenex.android.manager.uri.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.google.gson.JsonObject;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.prilenex.android.content.CheckoutTable;
import com.prilenex.android.content.LocalCheckoutTable;
import com.prilenex.android.content.MetaTable;
import com.prilenex.android.inject.ContentWrapper;
import com.prilenex.android.manager.uri.Checkout;
import com.prilenex.android.manager.uri.FileTable;
import com.prilenex.android.manager.uri.Meta;
import com.prilenex.android.manager.uri.UriContextManager;
import com.prilenex.android.manager.uri.UriIndexer;
import com.prilenex.android.manager.uri.UriOperator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A registrar of contents associated with a particular Operator.
 */
public class VirtualRegistrarImpl implements FileTable {

    protected final UriContextManager contextManager;
    protected final String authority;
    protected final UriIndexer indexer;
    /**
     * Only true values are ever stored, so an absent key means the Uri is not registered. Keys are
     * dropped by remove, move and clear.
     */
    private final Map<Uri, Boolean> containsCache;
    /**
     * When true, an unregistered folder is reported as not found. Otherwise its children are still
     * listed, with a null folder.
     */
    private boolean strictMode;

    @Inject
    public VirtualRegistrarImpl(final UriContextManager contextManager,
                         final @Named("Authority") String authority,
                         final UriIndexer indexer, final boolean strictMode) {
        // The authority check runs before any field is set, so a null authority fails fast.
        if (authority == null) {
            throw new NullPointerException();
        }
        this.contextManager = contextManager;
        this.authority = authority;
        this.indexer = indexer;
        this.containsCache = new HashMap<Uri, Boolean>();
        this.strictMode = strictMode;
        // Runs a provider query during construction, so the cache reflects the table as it stood
        // at that moment.
        buildCache();
    }


    @Override
    public boolean nameExists(final Uri parent, final String name) {
        // The selection has no authority clause, so a matching name under the parent counts
        // whatever authority the row belongs to.
        final String selection = "name LIKE ? AND parent LIKE ?";
        final String[] args = {name, parent.toString()};
        final Cursor c = contextManager.getContent()
                .query(MetaTable.CONTENT_URI, MetaTable.Columns.QUERY_COLUMNS, selection, args, null);
        try {
           // True when at least one row matches. The finally block closes the cursor on both the
           // return path and the exception path.
           return c.moveToFirst();
        } finally {
           c.close();
        }
    }

    @Override
    public boolean exists(final Uri source) {
        // Answers from the in-memory map only, with no query. Unknown Uris give false.
        return this.containsCache.containsKey(source) ? this.containsCache.get(source) : false;
    }



    @Override
    public void get(final Meta forLocation, final UriOperator.Callbacks callbacks) {
        // Type comparisons ignore case. A type that is neither FOLDER nor FILE triggers no
        // callback at all.
        if (forLocation.getType().equalsIgnoreCase("FOLDER")) {
            if (this.exists(forLocation.getUri())) {
                // Children are listed before the folder itself is loaded. getItem throws
                // IllegalArgumentException if the map says the folder is registered but its row is
                // gone.
                final List<Meta> items = this.get(forLocation.getUri());
                final Meta folder = this.getItem(forLocation.getUri());
                callbacks.onComplete(folder, items);
            } else {
                if (this.strictMode) {
                    callbacks.onItemNotFound(forLocation);
                } else {
                   // Lists whatever rows name this Uri as their parent, even though the folder is
                   // unregistered.
                   final List<Meta> items = this.get(forLocation.getUri());
                    callbacks.onComplete(null, items);
                }
            }
        }

        if (forLocation.getType().equalsIgnoreCase("FILE")) {
            if (this.exists(forLocation.getUri())) {
                // A file is reported with an empty child list.
                callbacks.onComplete(this.getItem(forLocation.getUri()), Arrays.<Meta>asList());
            } else {
                callbacks.onItemNotFound(forLocation);
            }
        }
    }

    @Override
    public List<Meta> contents() {

        final Uri contentUri = MetaTable.CONTENT_URI;
        final String[] args = {this.authority};
        // Returns every row for this authority, newest last_mod first, without the checkouts that
        // get(Uri) attaches.
        final Cursor c = this.getResolver().query(contentUri, MetaTable.Columns.QUERY_COLUMNS,
                "authority=?", args, "last_mod DESC");

        List<Meta> items = new ArrayList<Meta>();

        if (c.moveToFirst()) {
            do {
                Meta item = MetaTable.getMeta(c);
                items.add(item);
            } while (c.moveToNext());
        }

        c.close();
        return items;
    }

    @Override
    public void add(final Meta meta) {
        // Stores a copy whose authority is forced to this registrar's, whatever the incoming item
        // carried.
        Meta stored = overrideAuthority(meta);
        // A Uri that is already registered goes through update, which also syncs or clears its
        // checkout.
        if (this.contains(stored.getUri())) {
            this.update(stored);
        } else {
            ContentValues values = MetaTable.getValues(stored);
            values.put("authority", this.getAuthority());
            Uri uri = this.getResolver().insert(MetaTable.CONTENT_URI, values);

            // A null insert result throws before the map is touched, so the Uri stays
            // unregistered.
            if (uri == null) {
                throw new IllegalStateException(String.format("Insertion for %s failed", stored.getUri().toString()));
            } else {
                // When adding, insert a checkout if it is not null
                if (stored.getCheckout() != null) {
                    com.prilenex.android.content.CheckoutTable.saveCheckout(stored.getCheckout(), this.getResolver());
                }

                // The Uri is marked registered only after a successful insert.
                containsCache.put(stored.getUri(), true);
            }
        }
    }

    @Override
    public void remove(final Uri uri) {

        // The map entry is dropped before the delete. The delete only matches rows with this Uri
        // under this authority.
        if (this.containsCache.containsKey(uri)) {
            this.containsCache.remove(uri);
        }

        final Uri contentUri = MetaTable.CONTENT_URI;
        final String[] args = {uri.toString(), this.authority};
        this.getResolver().delete(contentUri, MetaTable.AUTHORITIVE_URI_SELECTION, args);

    }

    @Override
    public boolean contains(final Uri uri) {
        return this.exists(uri);
    }

    @Override
    public Meta getParentOf(final Uri uri) {
        // Takes two lookups. Either one throws IllegalArgumentException if the item or its parent
        // has no row.
        final Meta item = this.getItem(uri);
        final Uri parentUri = item.getParent();
        return this.getItem(parentUri);
    }

    @Override
    public Meta getItem(final Uri uri) {

        final Uri contentUri = MetaTable.CONTENT_URI;
        final String[] args = {uri.toString(), this.authority};
        // If several rows match, the one with the newest last_mod is used.
        final Cursor c = this.getResolver().query(contentUri, MetaTable.Columns.QUERY_COLUMNS,
                MetaTable.AUTHORITIVE_URI_SELECTION, args, "last_mod DESC");
        try {
            if (c.moveToFirst()) {
                Meta item = MetaTable.getMeta(c);

                Checkout checkout = CheckoutTable.getCheckout(item.getUri(), this.contextManager.getContent());
                item.setCheckout(checkout);
                return item;
            } else {
                throw new IllegalArgumentException(String.format("Item does not exist: %s", uri.toString()));
            }
        } finally {
            c.close();
        }
    }

    @Override
    public List<Meta> get(final Uri parent) {

        final Uri contentUri = MetaTable.CONTENT_URI;
        String parentKey = "NULL://NULL";
        if (parent != null) {
            parentKey = parent.toString();
        }

        final String[] args = {parentKey, this.authority};
        final Cursor c = this.getResolver().query(contentUri, MetaTable.Columns.QUERY_COLUMNS,
                MetaTable.PARENT_URI_SELECTION, args, "last_mod DESC");

        List<Meta> items = new ArrayList<Meta>();

        if (c.moveToFirst()) {
            do {
                Meta item = MetaTable.getMeta(c);
                Checkout checkout = CheckoutTable.getCheckout(item.getUri(), this.contextManager.getContent());
                item.setCheckout(checkout);
                items.add(item);

            } while (c.moveToNext());
        }

        c.close();

        // MetaComparator reorders the rows, replacing the last_mod order from the query.
        Collections.sort(items, new MetaComparator());

        return items;
    }

    @Override
    public void clear() {
        // Empties the map and deletes every row for this authority. Checkout rows are not deleted
        // here.
        this.containsCache.clear();
        final String[] args = {this.authority};
        this.getResolver().delete(MetaTable.CONTENT_URI, "authority=?", args);
    }

    @Override
    public boolean move(final Uri sourceUri, final Uri destUri) {
        boolean success = true;
        // getItem throws if the source has no row, before any write happens.
        final Meta source = this.getItem(sourceUri);
        // The destination keeps the source's authority.
        final Meta dest = Meta.move(source, destUri, source.getAuthority());

        final ContentValues values = MetaTable.getValues(dest);
        final String[] args = {sourceUri.toString(), this.authority};

        final int count = this.getResolver().update(MetaTable.CONTENT_URI, values,
                MetaTable.AUTHORITIVE_URI_SELECTION, args);

        // More than one updated row throws before the map is updated, although the rows have
        // already been written.
        if (count > 1) {
            throw new RuntimeException("Major f'up");
        }

        if (this.containsCache.containsKey(sourceUri)) {
            this.containsCache.remove(sourceUri);
        }

        // destUri is marked even when no row was updated. The return value tells whether exactly
        // one row changed.
        this.containsCache.put(destUri, true);

        // For example, a count of 1 returns true and a count of 0 returns false.
        return count == 1 ? success : false;
    }

    @Override
    public String getAuthority() {
        return this.authority;
    }

    @Override
    public String getScheme() {
        // This registrar has no scheme of its own.
        return null;
    }

    @Override
    public void update(final Meta item) {
        // Checks registration against the in-memory map, not the provider.
        if (!this.contains(item.getUri())) {
            throw new IllegalArgumentException("Item not found: " + item.getUri());
        }

        ContentValues values = MetaTable.getValues(item);
        // don't want to touch the item's authority or _id
        values.remove("authority");
        values.remove("_id");
        String[] args = {item.getUri().toString(), this.authority};
        getResolver().update(MetaTable.CONTENT_URI, values, MetaTable.AUTHORITIVE_URI_SELECTION, args);
        // A non-null checkout is saved. A null one deletes both the checkout and the local
        // checkout for the Uri, so updating with no checkout clears any existing ones.
        if (item.getCheckout() != null) {
            com.prilenex.android.content.CheckoutTable.saveCheckout(item.getCheckout(), getResolver());
        } else {
            com.prilenex.android.content.CheckoutTable.deleteCheckout(item.getUri(), getResolver());
            LocalCheckoutTable.deleteCheckout(item.getUri(), getResolver());
        }
    }

    private Meta overrideAuthority(final Meta item) {
        // Builds a new Meta from the item's JSON form with the authority property set to this
        // registrar's.
        final JsonObject obj = item.toJsonObject();
        obj.addProperty("authority", this.authority);
        return Meta.fromJson(obj);
    }

    private ContentWrapper getResolver() {
        return contextManager.getContent();
    }

    private void buildCache() {
        // cache which uris are registered for this authority
        final String[] args = {this.getAuthority()};
        // One query over all rows for this authority marks each Uri as registered.
        Cursor c = this.getResolver().query(MetaTable.CONTENT_URI, MetaTable.Columns.QUERY_COLUMNS,
                "authority=?", args, "last_mod DESC");

        if (c.moveToFirst()) {
            do {
                final Meta item = MetaTable.getMeta(c);
                containsCache.put(item.getUri(), true);
            } while (c.moveToNext());
        }
        c.close();
    }
}
