/*
 * Contract for checking items out and in, discarding or verifying a checkout, each reported
 * asynchronously through the callback interface declared beside it, plus a synchronous lookup of
 * the checkout held locally for an item. Obtaining separates a conflicting checkout and an
 * unsupported source from plain failure.
 */
package com.prilenex.android.manager.uri;

public interface CheckoutManager {
	/**
	 * @param meta Item to check out
	 */
	public void obtainCheckout(Meta meta, ObtainCheckoutCallback callback);
	public interface ObtainCheckoutCallback {
		void onSuccess(Meta meta);
		void onFailure();
		void onFailureAlreadyCheckedOut();
		void onNotSupported();
	}

	/**
	 * @param meta Item to check in
	 */
	public void checkIn(Meta meta, ObtainCheckinCallback callback);
	public interface ObtainCheckinCallback {
		void onSuccess(Meta meta);
		void onFailure();
	}

	public void discardCheckout(Meta meta, DiscardCheckoutCallback callback);
	public interface DiscardCheckoutCallback {
		void onSuccess(Meta meta);
		void onFailure();
	}

	public void verifyCheckout(Meta meta, Checkout checkout, VerifyCheckoutCallback callback);
	public interface VerifyCheckoutCallback{
		void onSuccess();
		void onFailure();
		void onFailureNotCheckedOut();
		void onFailureInvalidToken();
	}

	public Checkout getLocalCheckout(Meta meta);
}
