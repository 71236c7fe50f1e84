// Stand-in for the old Box Android SDK v1 callbacks (com.box.androidlib.ResponseListeners.*),
// written from this app's calls.
package com.box.androidlib;

import java.io.IOException;

public final class ResponseListeners {

    /** Told the account check's status and user, or that the check could not be made. */
    public interface GetAccountInfoListener {
        void onComplete(DAO.User user, String status);

        void onIOException(IOException e);
    }
}
