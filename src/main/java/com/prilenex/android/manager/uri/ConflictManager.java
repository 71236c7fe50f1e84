/*
 * Contract for detecting and resolving sync conflicts on items. preCheck classifies an item
 * through one success callback or one of many specific failure callbacks, putInConflict marks an
 * item with a Meta.ConflictStatus, and the resolveAs, discard and remove methods settle it, each
 * reporting the resulting Meta through ConflictCallback. setDependencies supplies the
 * UriContextManager the implementation works with.
 */
package com.prilenex.android.manager.uri;

import android.net.Uri;

public interface ConflictManager {
	public void setDependencies(UriContextManager ucm);
	public void stateCheck(Meta meta, StateCheckCallback callback) ;
	public interface StateCheckCallback {
		/**
		 * The state arrives as an int, not as one of the enums declared here.
		 */
		void onStateReceived(int state, Meta meta);
		void onFailure();
	}

	public void putInConflict(Meta source, UriOperator op, Meta.ConflictStatus status, ConflictCallback callback);
	public interface ConflictCallback {
		void onSuccess(Meta meta);
		void onSuccessSelfCheckedOut(Meta SelfCheckedOutItem);
		void onFailure();
	}

	public void preCheck(Meta meta, ConflictPreCheckCallback callback);
	public interface ConflictPreCheckCallback {
		// Fires if the item does not meet any of the criteria below
		void onSuccess(Meta localMeta, boolean createEntry);

		// Possible Fail / Sync Errors
		void onFailItemNotFound(Meta localMeta);
		void onFailCheckedOut(Meta remoteMeta);
		void onFailNotCheckedOutRemote(Meta localMeta);
		void onFailNotCheckedOutLocal(Meta remoteMeta);
		void onFailVersion(Meta remoteMeta);
		void onFailSelfCheckedOut(Meta remoteMeta);
		void onFailInvalidCheckoutToken(Meta remoteMeta);
		void onFailReadOnly(Meta remoteMeta);
		void onParentReadOnly(Meta remoteMeta);
		void onCheckFail();
	}

	/**
	 * Finer-grained outcomes of a check than Meta.ConflictStatus, covering checkout token states
	 * as well as file, parent and permission problems.
	 */
	public enum META_STATE {
		CHECKOUT_LEGACY_CHECKED_OUT,
		CHECKOUT_NO_LOCAL_TOKEN,
		CHECKOUT_VETOED,
		CHECKOUT_CHECKED_OUT,
		CHECKOUT_SELF,
		CHECKOUT_INVALID_TOKEN,
		CHECKOUT_VALID_TOKEN,
		CHECKOUT_NO_CHECKOUT,
		FILE_VERSION_INCORRECT,
		FILE_READ_ONLY,
		FILE_NOT_FOUND,
		FILE_PARENT_NOT_FOUND,
		PARENT_READONLY,
		PERMISSION_DENIED
	}

	public void processItem(Meta localMeta, UriOperator op, ConflictCallback callback);
	public void raiseUiEvent();

	public void discardChanges(Meta localMeta, ConflictCallback callback);

	public void resolveAsOverwrite(Meta localMeta, ConflictCallback callback);

	public void resolveAsNewFile(Meta localMeta, ConflictCallback callback);

	public void resolveAsNeverHappened(Meta localMeta, ConflictCallback callback);

	// targetUri is the parent to upload to.
	public void resolveAsRootUpload(Meta localMeta, Uri targetUri, ConflictCallback callback);

	public void removeConflict(Meta meta, ConflictCallback callback);
}
