/*
 * Indexes a flat source by asking the operator for all of its items at once and reporting them
 * keyed by id. crawl ignores the requested locations and needs setOperator to have been called
 * first; index does nothing.
 */
package com.prilenex.android.manager.uri.impl;

import android.net.Uri;

import com.prilenex.android.manager.uri.Meta;
import com.prilenex.android.manager.uri.UriIndexer;
import com.prilenex.android.manager.uri.UriOperator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UriFlatIndexer implements UriIndexer {

    protected UriOperator operator = null;

    @Override
    public void index(final List<Meta> items, final boolean isFetch, final IndexEvents events) {
    }

    @Override
    public void crawl(final List<Meta> locations, final IndexEvents events) {
        // A flat source is crawled as a whole, regardless of the given locations
        final Meta nullMeta = new Meta(Uri.parse("null://null"));
        crawl(nullMeta, events);
    }

    @Override
    public void crawl(final Meta item, final IndexEvents events) {
        // Only onComplete is expected; cancellation, a missing item or denied permission each
        // throw IllegalStateException.
        final UriOperator.Callbacks callback = new UriOperator.Callbacks() {
            @Override
            public void onComplete(final Meta item, final List<Meta> subItems) {
                final Map<String, Meta> result = new HashMap<String, Meta>();
                for (final Meta subItem : subItems) {
                    // Items sharing an id overwrite each other, so the last one in the list is
                    // kept.
                    result.put(subItem.getId(), subItem);
                }
                // The reported item is the one the operator returns, not necessarily the meta
                // passed to crawl.
                events.onComplete(item, result);
            }

            @Override
            public void onCancelled() {
                throw new IllegalStateException("Should not happen");
            }

            @Override
            public void onItemNotFound(final Meta item) {
                throw new IllegalStateException("Should not happen");
            }

            @Override
            public void onPermissionDenied() {
                throw new IllegalStateException("Should not happen");
            }
        };

        operator.getAll(item, callback);
    }

    @Override
    public void setOperator(final UriOperator operator) {
        this.operator = operator;
    }
}
