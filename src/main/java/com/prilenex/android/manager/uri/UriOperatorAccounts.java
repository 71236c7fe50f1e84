/*
 * Declares account handling for one operator: logging in through setUser with a
 * SessionManager.LoginCallback, reading the current user, logging out, listing account views and
 * signing up from a JSON element. Results come through GetAccountViewsCallback and SignupCallback,
 * both of which report network failure separately from other outcomes, and setDependencies links
 * the accounts object to its UriOperator.
 */
package com.prilenex.android.manager.uri;

import com.google.gson.JsonElement;
import com.prilenex.android.service.connect.SessionManager;

import java.util.List;

/**
 * Account details for an {@link UriOperator}.
 */
public interface UriOperatorAccounts {

    public static interface GetAccountViewsCallback {

        public void onSuccess(List<OperatorMeta> views);

        public void onNetworkFailure();

    }

    public static interface SignupCallback {
        public void onSuccess(String accessKey, String secretEvent);
        public void onFailureEmailAdressInUse();
        public void onFailureEmailAddressInvalid();
        public void onFailurePasswordComplexity();
        public void onFailureLastnameMissing();
        public void onFailureFirstnameMissing();
        public void onFailure(String msg);
        public void onNetworkFailure();
    }

    public void setUser(String user, String password, SessionManager.LoginCallback callback);

    public void setDependencies(UriOperator operator);

    public String getAuthenticatedUser();

    public String getUserName();

    public void logout();

    public void getAccountViews(GetAccountViewsCallback callback);

    public void signUp(JsonElement element, SignupCallback callback);

}
