/*
 * Connects the uri-layer checkout contract to ConnectService. Each operation sends the item id to
 * the service and wraps the caller's callback in an inner adapter that translates the service's
 * outcomes. A successful checkout is saved as an ACQUIRED entry in LocalCheckoutTable. A
 * successful check-in announces the item's new state through the UriContextManager and then
 * removes that local entry, and a successful discard also announces the new state. Check-in needs
 * an acquired checkout, because it sends the token stored for the item in CheckoutTable. Network
 * failures and error bodies all become the caller's generic onFailure; only an existing checkout,
 * an invalid verify token and a missing checkout keep their own callbacks.
 */
package com.prilenex.android.manager.uri.impl;

import com.prilenex.android.content.CheckoutTable;
import com.prilenex.android.content.LocalCheckoutTable;
import com.prilenex.android.manager.uri.Checkout;
import com.prilenex.android.manager.uri.CheckoutManager;
import com.prilenex.android.manager.uri.Meta;
import com.prilenex.android.manager.uri.UriContextManager;
import com.prilenex.android.service.connect.ConnectService;
import com.prilenex.android.service.connect.dto.ItemDto;
import com.prilenex.android.util.Logger;

/**
 * Handles the lifecycle and state of uri-base checkout
 */
public class ConnectCheckoutManagerImpl implements CheckoutManager {


    /**
     * Every check-in, discard and checkout request, and every check, goes through this service;
     * its outcomes arrive through the inner adapter classes below.
     */
    private final ConnectService connectService;
    /**
     * Scheme and authority are passed to ItemDto.toMetaItem so that every Meta built from a
     * service reply carries these URI parts.
     */
    private final String scheme;
    private final String authority;
	/**
	 * Supplies the content handle used by both checkout tables and receives the state-update
	 * notifications sent after check-in and discard.
	 */
	private final UriContextManager contextManager;

	public ConnectCheckoutManagerImpl(ConnectService connectService, String scheme, String authority, UriContextManager contextManager) {
        this.connectService = connectService;
        this.scheme = scheme;
        this.authority = authority;
        this.contextManager = contextManager;
	}
	
	@Override
	public void obtainCheckout(Meta item, ObtainCheckoutCallback callback) {
	    // The item's version is sent along with its id; ConnectCheckoutCallback records the
	    // checkout locally only after the service accepts it.
	    connectService.checkout(item.getId(), item.getVersion(), new ConnectCheckoutCallback(callback));
	}

    public void discardCheckout(Meta item, DiscardCheckoutCallback callback) {
        connectService.discardCheckout(item.getId(), new ConnectDiscardCallback(callback));
    }

	@Override
    public void checkIn(Meta item, ObtainCheckinCallback callback) {
        // The checkout is looked up by the item's URI; null means no checkout is recorded for it,
        // so no service call is made.
        Checkout checkout = CheckoutTable.getCheckout(item.getUri(), contextManager.getContent());
		if ( checkout == null ){
			Logger.log("CheckoutManager", "Checkin Failed, no checkout");
			callback.onFailure();
		} else {
			// Only an ACQUIRED checkout may be checked in; a DISCARD or any other state fails
			// locally without contacting the service.
			if ( !checkout.getState().equals(Checkout.State.ACQUIRED) ){
				Logger.log("CheckoutManager", "Checkin Failed, no acquired checkout");
				callback.onFailure();
				return;
			}
			// The token saved with the checkout is sent with the id; on success
			// ConnectCheckinCallback clears the local record.
			connectService.checkin(item.getId(), checkout.getToken(), new ConnectCheckinCallback(callback));
		}	
	}
	
	@Override
    public Checkout getLocalCheckout(Meta result) {
		// Reads the same local table that ConnectCheckoutCallback writes on a successful checkout,
		// so it returns null until a checkout has succeeded.
		return LocalCheckoutTable.getCheckout(result.getUri(), contextManager.getContent());
	}

    @Override
    public void verifyCheckout(Meta item, Checkout checkout, VerifyCheckoutCallback callback) {
        // The token comes from the checkout the caller passes in; none of the outcomes changes any
        // stored checkout.
        connectService.verifyCheckout(item.getId(), checkout.getToken(), new ConnectVerifyCheckoutCallback(callback));
    }

    private class ConnectVerifyCheckoutCallback implements ConnectService.VerifyCheckoutCallback {

        private final VerifyCheckoutCallback callback;

        public ConnectVerifyCheckoutCallback(VerifyCheckoutCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onSuccess() {
            callback.onSuccess();
        }

        @Override
        public void onFailureInvalidToken() {
            callback.onFailureInvalidToken();
        }

        @Override
        public void onFailure() {
            callback.onFailure();
        }

        /**
         * A network failure is reported as a plain failure, so the caller cannot tell it apart
         * from a server-side error.
         */
        @Override
        public void onNetworkFailure() {
            callback.onFailure();
        }

        @Override
        public void onFailureNotCheckedOut() {
            callback.onFailureNotCheckedOut();
        }
    }

    private class ConnectDiscardCallback implements ConnectService.DiscardCheckoutCallback {

        private final DiscardCheckoutCallback callback;

        public ConnectDiscardCallback(DiscardCheckoutCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onSuccess(ItemDto file) {
            // Should we delete the checkout from the db?
            Meta item = file.toMetaItem(scheme, authority);
            Checkout checkout = new Checkout(item.getUri(), file.getCheckoutToken(), Checkout.State.DISCARD, file.getCheckoutUserAgent(), file.getCheckedOutBy(), file.getCheckedOutDate());
            // Listeners hear about the item's new state before the caller's onSuccess runs.
            contextManager.notifyMetaStateUpdate(item);
            callback.onSuccess(item);
        }

        @Override
        public void onFailure(String responseBody) {
            callback.onFailure();
        }

        @Override
        public void onNetworkFailure() {
            callback.onFailure();
        }
    }

    private class ConnectCheckoutCallback implements ConnectService.CheckoutCallback {

        private final ObtainCheckoutCallback callback;

        public ConnectCheckoutCallback(ObtainCheckoutCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onSuccess(ItemDto file) {

            Meta item = file.toMetaItem(scheme, authority);
            // The new checkout is built from the server's reply (token, user agent, owner, date)
            // and marked ACQUIRED.
            Checkout checkout = new Checkout(item.getUri(), file.getCheckoutToken(), Checkout.State.ACQUIRED, file.getCheckoutUserAgent(), file.getCheckedOutBy(), file.getCheckedOutDate());
            // Saving before calling onSuccess means getLocalCheckout already finds the checkout
            // while the caller handles success.
            LocalCheckoutTable.saveCheckout(checkout, contextManager.getContent());
            callback.onSuccess(item);
        }

        @Override
        public void onFailureAlreadyCheckedOut() {
            callback.onFailureAlreadyCheckedOut();
        }

        @Override
        public void onFailure(String responseBody) {
            callback.onFailure();
        }

        @Override
        public void onNetworkFailure() {
            callback.onFailure();
        }
    }

    private class ConnectCheckinCallback implements ConnectService.CheckinCallback {

        private final ObtainCheckinCallback callback;

        public ConnectCheckinCallback(ObtainCheckinCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onSuccess(ItemDto file) {
            Meta item = file.toMetaItem(scheme, authority);
            contextManager.notifyMetaStateUpdate(item);
            // The local record is deleted only after a confirmed check-in, so a failed check-in
            // leaves the token available for a retry.
            LocalCheckoutTable.deleteCheckout(item.getUri(), contextManager.getContent());
            callback.onSuccess(item);
        }

        /**
         * An invalid checkout token is folded into the generic failure; the caller gets no
         * specific signal.
         */
        @Override
        public void onFailureInvalidCheckoutToken() {
            callback.onFailure();
        }

        @Override
        public void onFailure(String responseBody) {
            callback.onFailure();
        }

        @Override
        public void onNetworkFailure() {
            callback.onFailure();
        }
    }
}
