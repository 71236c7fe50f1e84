// Stand-in for the Dropbox SDK v1 exception com.dropbox.client2.exception.DropboxFileSizeException, written from this
// app's calls.
package com.dropbox.client2.exception;

/**
 * Thrown when a file is too large to upload.
 */
public class DropboxFileSizeException extends DropboxException {
    public DropboxFileSizeException(String message) {
        super(message);
    }
}
