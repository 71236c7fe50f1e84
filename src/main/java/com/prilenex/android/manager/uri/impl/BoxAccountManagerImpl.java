package com.prilenex.android.manager.uri.impl;

import com.google.gson.JsonElement;
import com.prilenex.android.manager.uri.OperatorMeta;
import com.prilenex.android.manager.uri.UriOperator;
import com.prilenex.android.manager.uri.UriOperatorAccounts;
import com.prilenex.android.service.connect.SessionManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Gives a Box operator a single fixed account and fixed user values in place of a real account
 * lookup; sign-up, login and logout do nothing.
 */
public class BoxAccountManagerImpl implements UriOperatorAccounts {
    
    private UriOperator remote;
    
    public BoxAccountManagerImpl(){

    }
    
    @Override
    public void setDependencies(UriOperator operator){
        remote = operator;
    }

    @Override
    public void getAccountViews(GetAccountViewsCallback callback) {
        List<String> lst = new ArrayList<String>();
        lst.add("checkinout");
        // Builds the one account from the scheme of the operator passed to setDependencies, so
        // setDependencies must run before this call. The account is reported through onSuccess
        // before the method returns.
        OperatorMeta opMeta = new OperatorMeta(remote.getScheme(), OperatorMeta.Operator.BOX, 0, "Box", "User", "User");
        List<OperatorMeta> accounts = new ArrayList<OperatorMeta>();
        accounts.add(opMeta);
        callback.onSuccess(accounts);
    }

    @Override
    public void signUp(JsonElement parameters, SignupCallback callback) {
        
    }

    @Override
    public void setUser(String user, String password, SessionManager.LoginCallback callback) {
        
    }
    
    @Override
    public String getUserName(){
        return "";
    }
    @Override
    public void logout() {
        
    }

    @Override
    public String getAuthenticatedUser() {
        return "User";
    }
}
