/*
 * Helpers that move or copy an item between two operators, reporting progress, success, failure or
 * a missing parent through one callback.
 */
package com.prilenex.android.manager.uri;

public interface OperatorUtils {

    void duplicate(Meta meta, Meta dest, UriOperator source, UriOperator target, OnActionCompleteCallback callback);

    void shunt(Meta meta, Meta dest, UriOperator source, UriOperator target, OnActionCompleteCallback callback);

    public interface OnActionCompleteCallback {

        void onSuccess(Meta meta);

        void onFailure();

        void onParentNotFound();

        /**
         * Progress is given as done and total counts, both long.
         */
        void onProgress(long done, long total);
    }

}
