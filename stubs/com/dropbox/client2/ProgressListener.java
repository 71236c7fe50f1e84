// Stand-in for the Dropbox SDK v1 transfer progress callback (com.dropbox.client2.ProgressListener),
// written from this app's calls.
package com.dropbox.client2;

/**
 * Told how many bytes of a transfer are done, at most once per progressInterval() ms and once at
 * the end.
 */
public abstract class ProgressListener {

    /** The shortest time between two calls of onProgress, in ms. */
    public long progressInterval() {
        return 500;
    }

    public abstract void onProgress(long bytes, long total);
}
