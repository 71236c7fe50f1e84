/*
 * Stands in for a checkout manager where checkouts are not supported: obtaining a checkout reports
 * that it is not supported, while verify, discard and check-in report success at once on the
 * calling thread.
 */
package com.prilenex.android.manager.uri.impl;

import com.prilenex.android.manager.uri.Checkout;
import com.prilenex.android.manager.uri.CheckoutManager;
import com.prilenex.android.manager.uri.Meta;

public class DummyCheckoutManagerImpl implements CheckoutManager {

    @Override
    public void obtainCheckout(Meta folder, ObtainCheckoutCallback callback) {
        callback.onNotSupported();
    }

    @Override
    public Checkout getLocalCheckout(Meta item) {
        // Always null, so callers find no local checkout for any item.
        return null;
    }

    @Override
    public void verifyCheckout(Meta item, Checkout checkout, VerifyCheckoutCallback callback) {
        callback.onSuccess();
    }

    @Override
    public void discardCheckout(Meta resource, DiscardCheckoutCallback callback) {
        // The resource passed in is handed straight back as the success result, with nothing
        // discarded.
        callback.onSuccess(resource);
    }

    @Override
    public void checkIn(Meta mindmap, ObtainCheckinCallback callback) {
        callback.onSuccess(mindmap);
    }


}
