// Stand-in for the Dropbox SDK v1 exception com.dropbox.client2.exception.DropboxParseException, written from this
// app's calls.
package com.dropbox.client2.exception;

/**
 * Thrown when a reply could not be read.
 */
public class DropboxParseException extends DropboxException {
    public DropboxParseException(String message) {
        super(message);
    }
}
