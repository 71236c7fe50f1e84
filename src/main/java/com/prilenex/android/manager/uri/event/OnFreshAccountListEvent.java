package com.prilenex.android.manager.uri.event;

import com.prilenex.android.manager.uri.OperatorMeta;

import java.util.List;

/**
 * Send this when the accounts have been updated to provide a new account list.
 */
public class OnFreshAccountListEvent {

    /**
     * The full account list, kept as given with no null or empty check.
     */
    private final List<OperatorMeta> accounts;

    public OnFreshAccountListEvent(List<OperatorMeta> accounts) {
        this.accounts = accounts;
    }

    public List<OperatorMeta> getAccounts() {
        return accounts;
    }

}
