// Stand-in for the Dropbox SDK v1 session type (com.dropbox.client2.session.Session), written from
// this app's calls. See com.dropbox.client2.DropboxAPI for what the stand-in works on.
package com.dropbox.client2.session;

/**
 * A session the API client asks whether it may act for the user.
 */
public interface Session {

    /** What part of the user's Dropbox the app reaches. This app asks for the whole of it. */
    enum AccessType {
        /**
         * This stub defines only DROPBOX; the SDK's AccessType also has APP_FOLDER.
         */
        DROPBOX
    }

    boolean isLinked();

    void unlink();
}
