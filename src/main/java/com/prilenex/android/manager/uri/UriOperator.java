/*
 * Defines the contract a data source implements so a UriManager can browse, edit, download and
 * change its items, with outcomes reported through the nested callback interfaces rather than
 * return values. Changes are passed as UriCommand objects to modify together with an
 * OnMutateCallback. Each operator also hands out its indexer, accounts manager, context manager,
 * checkout manager, mutator dispatcher and tasks service.
 */
package com.prilenex.android.manager.uri;

import android.content.Context;
import android.net.Uri;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * Essential operations force by a {@link UriOperator}. With this functionality a {@link com.prilenex.android.manager.uri.UriManager} will be able to perform
 * complex operations on the datasource specified by an {@link UriOperator}.
 */
public interface UriOperator {

    /**
     * Veto name an operator can place in the list it returns from getVetos.
     */
    final static String VETO_DISALLOW_DUPLICATES = "disallow_duplicates";

    /**
     * Shared empty list built with Arrays.asList, which is fixed-size, so add or remove on it
     * throws; callers must copy it before changing it.
     */
    final static List<String> EMPTY_VETOS = Arrays.asList(new String[0]);

    public static interface ServiceStatusListener {

        public void onServiceStarted();

        public void onServiceLost();

        public void onSessionExpired();

        public void onNetworkTimeout();

    }

    /**
     * Taken by both get and getAll; onComplete carries the source Meta together with the resulting
     * list.
     */
    public static interface Callbacks {

        public void onComplete(Meta source, List<Meta> result);

        public void onPermissionDenied();
        public void onCancelled();

        public void onItemNotFound(Meta source);

    }

    public static interface EditFileCallback {

        public void onReady(FileMeta file, boolean isRemote);
        public void onRemoteReady(Meta item, FileMeta file);
        public void onFileNotFound(Meta item);
        public void onFileIsRemote(Meta item);

    }

    public static interface ClearEditFileCallback {
        void onSuccess();
        void onFailure();

    }

    /**
     * notification respecting file downloads.  {@link com.prilenex.android.manager.uri.UriOperator.GetFileCallback}
     */
    public static interface GetFileCallback {

        public boolean onStart();

        public void onFailureNotFound();

        public void onFailure();

        public void onSuccess(FileMeta file);

        /**
         * Total comes first and bytes so far second, for example onProgress(1000, 250) at a
         * quarter done, the reverse of OnMutateProgressCallback.onProgress(bytesDone, bytesTotal).
         */
        public void onProgress(long max, long downloaded);

    }

    public static interface CheckoutCallback {

        public void onSuccess(Meta item);
        public void onFailAlreadyCheckedOut();
        public void onFailAlreadyEdited();
        public void onCheckoutNotSupported();
        public void onFailure();

    }

    public static interface CheckinCallback {

        public void onSuccess(Meta item);
        public void onFailure(String reason);
        public void onCheckinNotSupported();

    }

    /**
     * Receives the outcome of both getReady and getAuthenticationDetails.
     */
    public static interface GetReadyCallback {

        public void onSuccess();

        public void onLoginFail();

        public void onLoginCredentialsRequired();

        public void onNoNetwork();

    }

    public String getAuthority();

    public String getScheme();

    public OperatorMeta.Operator getOperatorType();

    public boolean hasAuthority(String authorityToMap);

    public boolean nameExists(Uri parent, String name);

    public List<String> getExtensionFilter();

    public void setExtensionFilter(List<String> extensionFilter);

    public Set<String> getSupportedMimeTypes();

    public void setSupportedMimeTypes(Set<String> mimeTypeFilter);

    public String getMime(Meta item);

    /**
     * Returns a unique name for this context
     * @param name
     * @param parent
     * @param isDirectory whether the name is for a directory
     * @return
     */
    public String getUniqueName(String name, Uri parent, boolean isDirectory);

    /**
     * An operator with no vetoes can return EMPTY_VETOS.
     */
    public List<String> getVetos();

    public void setServiceStatusListener(ServiceStatusListener listener);

    public void getReady(GetReadyCallback callback);

    public void getAuthenticationDetails(Context ctx, GetReadyCallback callback);

    public void get(Meta item, Callbacks callback);

    public void getAll(Meta item, Callbacks callback);

    public void clear();

    public void clearEdit(Uri item, ClearEditFileCallback callback);

    public void edit(Meta item, boolean secure, boolean performRemoteVersionCheck, EditFileCallback callback);

    public boolean exists(Uri reference);
    public boolean isLocal(Uri reference);
    public boolean isLocal(Meta item);
    public boolean contentsExists(Uri reference);
    public boolean isModified(Meta item);

    public Uri getRoot();

    public UriIndexer getIndexer();

    public UriOperatorAccounts getAccountsManager();

    public UriContextManager getContextManager();

    public CheckoutManager getCheckoutManager();

    public UriMutatorDispatcher getMutator();

    public void getFile(Meta item, GetFileCallback callback);

    /**
     * Has the same three parameters as UriMutatorDispatcher.execute, and the dispatcher itself is
     * returned by getMutator.
     */
    public void modify(UriCommand cmd, UriMutator.OnMutateCallback callback, boolean cancelable);

    public String getEnvironmentUrl();

    public String getPresentableEnvironmentUrl();

    public void finishedEdit(Meta item);

    public UriTasksService getTasksService();
}
