// Stand-in for the Dropbox SDK v1 server error (com.dropbox.client2.exception.DropboxServerException),
// written from this app's calls: the HTTP-like code in error and the texts in body.
package com.dropbox.client2.exception;

/**
 * A request the Dropbox folder refused, with the HTTP status that tells why.
 */
public class DropboxServerException extends DropboxException {
    public static final int _304_NOT_MODIFIED = 304;
    public static final int _401_UNAUTHORIZED = 401;
    public static final int _403_FORBIDDEN = 403;
    public static final int _404_NOT_FOUND = 404;
    public static final int _406_NOT_ACCEPTABLE = 406;
    public static final int _415_UNSUPPORTED_MEDIA = 415;
    public static final int _507_INSUFFICIENT_STORAGE = 507;

    /** The error texts: error for the log, userError (may be null) for the user. */
    public static class Body {
        public final String error;
        public final String userError;

        public Body(String error, String userError) {
            this.error = error;
            this.userError = userError;
        }
    }

    public final int error;
    public final Body body;

    public DropboxServerException(int error, String message) {
        super(error + " " + message);
        this.error = error;
        // userError is always null in this stub, while the Dropbox SDK fills it from the server's
        // user_error text.
        this.body = new Body(message, null);
    }
}
