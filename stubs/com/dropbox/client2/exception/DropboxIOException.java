// Stand-in for the Dropbox SDK v1 exception com.dropbox.client2.exception.DropboxIOException, written from this
// app's calls.
package com.dropbox.client2.exception;

/**
 * Thrown when reading or writing the bytes failed.
 */
public class DropboxIOException extends DropboxException {
    public DropboxIOException(String message) {
        super(message);
    }

    public DropboxIOException(String message, Throwable cause) {
        super(message, cause);
    }
}
