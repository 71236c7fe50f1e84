/*
 * Event wrapping a list of OperatorMeta accounts; the same list reference is stored and returned,
 * so later changes to that list show through getAccounts.
 */
package com.prilenex.android.manager.uri.event;

import com.prilenex.android.manager.uri.OperatorMeta;

import java.util.List;

/**
 * Some authentication providers need to register account changes.
 */
public class OnRegisterAccountsRequest {

    private final List<OperatorMeta> accounts;

    public OnRegisterAccountsRequest(List<OperatorMeta> accounts) {
        this.accounts = accounts;
    }

    public List<OperatorMeta> getAccounts() {
        return accounts;
    }

}
