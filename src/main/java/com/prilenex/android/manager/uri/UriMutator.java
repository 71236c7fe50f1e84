package com.prilenex.android.manager.uri;

import android.net.Uri;

/**
 * A {@link UriMutator} takes {@link UriCommand}s and advises the external source to compile the
 * mutation.
 */
public interface UriMutator {

    public void setDependencies(UriOperator operator);

    /**
     * Three outcomes: success with the response Meta if any, failure, or an undetermined finish
     * after which the parent should be refreshed.
     */
    public static interface OnMutateCallback {

        /**
         *  indicates whether operation was succesful
         * @param response  contains the Meta from response if any
         */
        public void onSuccess(Meta response);

        /**
         * Indicates operation failed
         */
        public void onFailure();

        /**
         * Operation has completed something as not determined.  It may not be known if it
         * as successful or not.  At this point, send a refresh of the parent
         */
        public void onComplete();
    }

    /**
     * Only putFile takes this callback. Progress is bytesDone out of bytesTotal; 512 of 2048 means
     * a quarter is done.
     */
    public static interface OnMutateProgressCallback extends OnMutateCallback{
        void onProgress(long bytesDone, long bytesTotal);
        void onParentNotFound();
    }


    public String getScheme();

    public String getAuthority();

    public void createEntry(UriCommand cmd, OnMutateCallback callback);

    public void createFolder(UriCommand cmd, OnMutateCallback callback);

    public void rename(UriCommand cmd, OnMutateCallback callback);

    public void delete(UriCommand cmd, OnMutateCallback callback);

    public void putFile(UriCommand cmd, OnMutateProgressCallback callback);

    /**
     * move and updateParentReferences take the Meta and the destination Uri directly rather than a
     * UriCommand.
     */
    public void move(Meta from, Uri to, OnMutateCallback callback);

    public void updateParentReferences(Meta from, Uri to, OnMutateCallback callback);

    public void updateDetails(UriCommand cmd, OnMutateCallback callback);

    public void addTags(UriCommand cmd, OnMutateCallback callback);

    public void removeTags(UriCommand cmd, OnMutateCallback callback);

    public void updateState(UriCommand cmd, OnMutateCallback callback);
}
