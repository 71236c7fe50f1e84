/*
 * Account manager for the local file operator, offering one fixed account. setDependencies must
 * run before getAccountViews, which reads the operator's scheme and a localized label through its
 * context manager. The user name is always the fixed string "User", and signUp, setUser and logout
 * do nothing.
 */
package com.prilenex.android.manager.uri.impl;

import com.google.gson.JsonElement;
import com.prilenex.android.manager.uri.OperatorMeta;
import com.prilenex.android.manager.uri.UriOperator;
import com.prilenex.android.manager.uri.UriOperatorAccounts;
import com.prilenex.android.service.connect.SessionManager;

import java.util.ArrayList;
import java.util.List;

import net.evvonor.R;

/**
 * Account manager for local files, exposing a single local account.
 */
public class FileAccountManagerImpl implements UriOperatorAccounts {

  private UriOperator operator;

  @Override
  public void setDependencies(UriOperator operator) {
    this.operator = operator;
  }

  @Override
  public void getAccountViews(GetAccountViewsCallback callback) {
    // Builds the single LOCAL account entry from the operator's scheme, the localized
    // local-account label and the fixed user name.
    OperatorMeta opMeta = new OperatorMeta(operator.getScheme(), OperatorMeta.Operator.LOCAL, 0, operator
        .getContextManager().getContext().getString(R.string.connect_account_local), "User", "User");

    List<OperatorMeta> accounts = new ArrayList<OperatorMeta>();
    accounts.add(opMeta);
    // The callback is invoked synchronously with a one-element list.
    callback.onSuccess(accounts);
  }

  @Override
  public String getAuthenticatedUser() {
    return "User";
  }

  @Override
  public String getUserName() {
    return "User";
  }

  /**
   * Does nothing and never invokes the callback, so callers waiting on it get no reply.
   */
  @Override
  public void signUp(JsonElement parameters, SignupCallback callback) {

  }

  /**
   * Credentials are ignored and the login callback is never invoked.
   */
  @Override
  public void setUser(String username, String password, SessionManager.LoginCallback callback) {

  }

  @Override
  public void logout() {

  }

}
