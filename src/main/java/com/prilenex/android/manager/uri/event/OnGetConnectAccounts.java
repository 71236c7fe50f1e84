package com.prilenex.android.manager.uri.event;

/**
 * In response to {@link com.prilenex.android.manager.uri.event.OnGetConnectAccountsRequest}, this determines that a valid list of
 * accounts are being broadcast to that the {@link com.prilenex.android.api.connect.ConnectServiceManager} can renew its list of
 * accounts, or update them in whatever way is possible.
 */
public class OnGetConnectAccounts {

}
