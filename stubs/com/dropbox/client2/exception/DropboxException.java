// Stand-in for the Dropbox SDK v1 base exception (com.dropbox.client2.exception.DropboxException),
// written from this app's calls.
package com.dropbox.client2.exception;

/**
 * Base of every failure the Dropbox stand-in reports.
 */
public class DropboxException extends Exception {
    public DropboxException(String message) {
        super(message);
    }

    public DropboxException(String message, Throwable cause) {
        super(message, cause);
    }
}
