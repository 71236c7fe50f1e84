/*
 * Implements a UriOperator that has no remote service behind it. Metadata lookups and listings go
 * to the injected FileTable, file contents come from the FileCache, and changes are handed to the
 * UriMutatorDispatcher. An item counts as having contents only when both the table and the cache
 * know its Uri. Readiness succeeds at once, both isLocal overloads return true, and the checkout
 * manager is a dummy instance built in the constructor. The extension and MIME-type filters live
 * in collections owned by this instance, and their setters replace the contents wholesale.
 */
package com.prilenex.android.manager.uri.impl;

import android.content.Context;
import android.net.Uri;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.prilenex.android.manager.uri.CheckoutManager;
import com.prilenex.android.manager.uri.FileCache;
import com.prilenex.android.manager.uri.FileMeta;
import com.prilenex.android.manager.uri.FileTable;
import com.prilenex.android.manager.uri.Meta;
import com.prilenex.android.manager.uri.OperatorMeta;
import com.prilenex.android.manager.uri.UriCommand;
import com.prilenex.android.manager.uri.UriContextManager;
import com.prilenex.android.manager.uri.UriIndexer;
import com.prilenex.android.manager.uri.UriMutator;
import com.prilenex.android.manager.uri.UriMutatorDispatcher;
import com.prilenex.android.manager.uri.UriOperator;
import com.prilenex.android.manager.uri.UriOperatorAccounts;
import com.prilenex.android.manager.uri.UriTasksService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class VirtualOperatorImpl implements UriOperator {

    /**
     * Created in the constructor rather than injected, so every instance gets its own
     * DummyCheckoutManagerImpl.
     */
    private final CheckoutManager checkoutManager;
    /**
     * The constructor does not set this, so getContextManager returns null.
     */
    private UriContextManager contextManager;
    protected final FileTable registrar;
    protected final UriMutatorDispatcher mutatorDispatcher;
    protected final FileCache fileCache;
    protected final String authority;
    protected final UriIndexer indexer;
    protected final String scheme;
    /**
     * Holds lowercased copies of the extensions passed to setExtensionFilter.
     */
    private final List<String> extensionFilter;
    private final Set<String> supportedMimeTypes;

    /**
     * Authority and Scheme come from named bindings. Both filter collections start empty.
     */
    @Inject
    public VirtualOperatorImpl(final FileTable registrar,
                               final UriMutatorDispatcher mutatorDispatcher,
                               final FileCache fileCache,
                               final @Named("Authority") String authority,
                               final @Named("Scheme") String scheme,
                               final UriIndexer indexer) {

        this.checkoutManager = new DummyCheckoutManagerImpl();
        this.registrar = registrar;
        this.mutatorDispatcher = mutatorDispatcher;
        this.fileCache = fileCache;
        this.authority = authority;
        this.indexer = indexer;
        this.scheme = scheme;
        this.extensionFilter = new ArrayList<String>();
        this.supportedMimeTypes = new HashSet<String>();
    }

    @Override
    public void get(final Meta forLocation, final Callbacks callbacks) {
        this.registrar.get(forLocation, callbacks);
    }

    @Override
    public boolean exists(Uri source) {
        return registrar.exists(source);
    }

    @Override
    public boolean nameExists(Uri parent, String name) {
        return registrar.nameExists(parent, name);
    }

    @Override
    public boolean contentsExists(Uri source) {
        // Both checks must pass. An entry registered in the table but missing from the cache gives
        // false, as does cached data with no table entry.
        final boolean entry = registrar.exists(source);
        final boolean data = fileCache.contains(source);
        return entry && data;
    }

    @Override
    public void getAll(final Meta item, final Callbacks callback) {
        // Ignores where item points. It passes every registered entry from the table, with item as
        // the folder argument.
        callback.onComplete(item, registrar.contents());
    }

    @Override
    public void getFile(final Meta item, final GetFileCallback callback) {
        // FileCache reports a missing entry with IllegalArgumentException, which becomes
        // onFailure. Any other exception propagates to the caller.
        try {
            FileMeta fileMeta = this.fileCache.get(item);
            callback.onSuccess(fileMeta);
        } catch (IllegalArgumentException e) {
            callback.onFailure();
        }
    }

    @Override
    public UriMutatorDispatcher getMutator() {
        return this.mutatorDispatcher;
    }

    @Override
    public void modify(UriCommand command, UriMutator.OnMutateCallback callback, boolean noForce) {
        this.mutatorDispatcher.execute(command, callback, noForce);
    }

    @Override
    public void edit(final Meta item, final boolean secure, final boolean performRemoteVersionCheck, final EditFileCallback callback) {
        final Uri uri = item.getUri();
        // A fresh Meta built from the Uri alone is used for the lookup and for the not-found
        // callback, so the other fields of item are not passed on. The secure and
        // performRemoteVersionCheck flags are not read.
        Meta meta = new Meta(uri);
        if (fileCache.contains(uri)) {
            // TODO does isModified make sense for virtual?
            FileMeta file = fileCache.get(meta);
            // The modified flag passed to onReady is always false here.
            callback.onReady(file, false);
        } else {
            callback.onFileNotFound(meta);
        }
    }

    @Override
    public void finishedEdit(final Meta item) {
    }

    @Override
    public String getAuthority() {
        return this.authority;
    }

    @Override
    public Uri getRoot() {
        // The scheme fills both slots. For example, the scheme "virtual" gives the root
        // "virtual:/virtual".
        return Uri.parse(String.format("%s:/%s", this.getScheme(), this.getScheme()));
    }

    @Override
    public UriIndexer getIndexer() {
        // Binds the shared indexer to this operator on every call, so the returned indexer always
        // works against this operator.
        this.indexer.setOperator(this);
        return this.indexer;
    }

    @Override
    public String getScheme() {
        return this.scheme;
    }

    @Override
    public void clear() {
        // Empties both stores, so exists and contentsExists return false for every Uri afterwards.
        this.registrar.clear();
        this.fileCache.clear();
    }

    @Override
    public boolean hasAuthority(final String authority) {
        // The argument is dereferenced, so a null authority throws NullPointerException instead of
        // returning false.
        return authority.equals(this.getAuthority());
    }

    @Override
    public CheckoutManager getCheckoutManager() {
        return checkoutManager;
    }

    @Override
    public boolean isModified(Meta item) {
        throw new AbstractMethodError();
    }

    @Override
    public void clearEdit(Uri uri, ClearEditFileCallback callback) {
        throw new AbstractMethodError();
    }
    
    @Override
    public UriContextManager getContextManager() {
        return contextManager;
    }

    @Override
    public OperatorMeta.Operator getOperatorType() {
        return OperatorMeta.Operator.VIRTUAL;
    }

    @Override
    public void getReady(GetReadyCallback callback) {
        callback.onSuccess();
    }

    @Override
    public void getAuthenticationDetails(Context context, GetReadyCallback callback) {
        throw new AbstractMethodError();
    }

    @Override
    public boolean isLocal(Meta item) {
        return true;
    }

    @Override
    public boolean isLocal(Uri location) {
        return true;
    }
    
    @Override
    public String getMime(Meta item) {
        throw new AbstractMethodError();
    }

    @Override
    public void setServiceStatusListener(ServiceStatusListener listener) {
        // no service here :(
    }

    @Override
    public void setExtensionFilter(List<String> extensions) {
        // Replaces the whole filter. For example, ["PDF", "Txt"] is stored as ["pdf", "txt"]. A
        // null element throws NullPointerException partway through, leaving only the earlier
        // entries.
        extensionFilter.clear();
        for(String ext : extensions) {
            this.extensionFilter.add(ext.toLowerCase());
        }
    }

    @Override
    public List<String> getExtensionFilter() {
        // Read-only view over the live list, so it reflects later calls to setExtensionFilter.
        return Collections.unmodifiableList(this.extensionFilter);
    }

    @Override
    public List<String> getVetos() {
        return UriOperator.EMPTY_VETOS;
    }

    @Override
    public String getUniqueName(final String name, final Uri parent, final boolean isDirectory) {
        // Returns name unchanged; parent and isDirectory are not consulted.
        return name;
    }

    @Override
    public Set<String> getSupportedMimeTypes() {
        // Returns the owned set itself, not a copy, so a caller's changes alter this operator's
        // set.
        return this.supportedMimeTypes;
    }

    @Override
    public void setSupportedMimeTypes(final Set<String> mimeTypes) {
        // Copies into the owned set, so later changes to the caller's set have no effect here.
        this.supportedMimeTypes.clear();
        this.supportedMimeTypes.addAll(mimeTypes);
    }

    @Override
    public UriOperatorAccounts getAccountsManager() {
        throw new AbstractMethodError();
    }

    @Override
    public UriTasksService getTasksService() {
        return null;
    }

    @Override
    public String getEnvironmentUrl() {
        return null;
    }

    @Override
    public String getPresentableEnvironmentUrl() {
        return null;
    }
}
