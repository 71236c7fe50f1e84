package com.prilenex.android.manager.uri.event;

/**
 * In the event, full list of accounts are requested from the {@link com.prilenex.android.manager.uri.impl.ConnectOperatorImpl}
 * class, and the {@link com.prilenex.android.api.connect.ConnectServiceManager} requests these in order to verify
 * that the user is properly logged in.
 */
public class OnGetConnectAccountsRequest {

}
