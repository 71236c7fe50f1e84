// Stand-in for the Dropbox SDK v1 exception com.dropbox.client2.exception.DropboxPartialFileException, written from this
// app's calls.
package com.dropbox.client2.exception;

/**
 * Thrown when a transfer ended before all bytes arrived.
 */
public class DropboxPartialFileException extends DropboxException {
    public DropboxPartialFileException(String message) {
        super(message);
    }
}
