// Stand-in for the old Box Android SDK v1 entry point (com.box.androidlib.Box), written from this
// app's calls. Box's v1 API is gone; this is a plain sign-in check.
package com.box.androidlib;

import com.box.androidlib.DAO.User;
import com.box.androidlib.ResponseListeners.GetAccountInfoListener;

/**
 * getAccountInfo accepts a token that a sign-in handed out (any non-empty one) with the status
 * "get_account_info_ok" and the user; any other token gets "not_logged_in" and no user.
 */
public class Box {
    private Box() {
    }

    public static Box getInstance(String apiKey) {
        return new Box();
    }

    public void getAccountInfo(String authToken, GetAccountInfoListener listener) {
        // Any non-blank token passes without a call to Box, whose SDK checks the token on its
        // server.
        if (authToken != null && authToken.trim().length() > 0) {
            listener.onComplete(new User(), "get_account_info_ok");
        } else {
            listener.onComplete(null, "not_logged_in");
        }
    }
}
