// Stand-in for the Dropbox SDK v1 exception com.dropbox.client2.exception.DropboxUnlinkedException, written from this
// app's calls.
package com.dropbox.client2.exception;

/**
 * Thrown when the session is not linked (no sign-in, or unlinked).
 */
public class DropboxUnlinkedException extends DropboxException {
    public DropboxUnlinkedException(String message) {
        super(message);
    }
}
