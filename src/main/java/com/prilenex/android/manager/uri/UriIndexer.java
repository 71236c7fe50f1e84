package com.prilenex.android.manager.uri;

import java.util.List;
import java.util.Map;

/**
 * {@link UriIndexer} provides support for indexing the directory structure that stems from a
 * given {@link android.net.Uri}. This provides a simple way to scan a displayed directory for
 * files within it.
 */
public interface UriIndexer {

    /**
     * The list form takes several starting items at once and reports through one IndexEvents.
     */
    public void crawl(Meta file, IndexEvents events);
    public void crawl(List<Meta> files, IndexEvents events);

    public void index(List<Meta> files, boolean silent, IndexEvents events);

    public void setOperator(UriOperator operator);

    public static interface IndexEvents {

        public void onProgress(Meta item);
        /**
         * Delivers the root together with the found items, keyed by String.
         */
        public void onComplete(Meta root, Map<String, Meta> files);
        public void onFailLocationNotFound(Meta item);
        public void onCancelled();

    }

}
