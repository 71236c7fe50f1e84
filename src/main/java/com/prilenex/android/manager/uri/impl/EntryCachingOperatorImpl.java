/*
 * Wraps another UriOperator, forwarding most calls to it unchanged, and adds a layer that records
 * the folder listings it sees as rows in the MetaTable content provider. The constructor builds a
 * private virtual operator (flat indexer, virtual registrar, dummy file cache, mutator dispatcher)
 * used only to write entries, then loads existing MetaTable rows for this authority into an
 * in-memory map. Each get goes through GetWrapper, which hands the result to the caller first and
 * then, on a new thread, prunes rows for children that have vanished and writes entries for new or
 * changed items. clear empties the source, the map and the virtual operator.
 */
package com.prilenex.android.manager.uri.impl;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.prilenex.android.content.MetaTable;
import com.prilenex.android.manager.uri.CheckoutManager;
import com.prilenex.android.manager.uri.FileCache;
import com.prilenex.android.manager.uri.FileTable;
import com.prilenex.android.manager.uri.Meta;
import com.prilenex.android.manager.uri.OperatorMeta;
import com.prilenex.android.manager.uri.UriCommand;
import com.prilenex.android.manager.uri.UriCommandBuilder;
import com.prilenex.android.manager.uri.UriContextManager;
import com.prilenex.android.manager.uri.UriIndexer;
import com.prilenex.android.manager.uri.UriMutator;
import com.prilenex.android.manager.uri.UriMutatorDispatcher;
import com.prilenex.android.manager.uri.UriOperator;
import com.prilenex.android.manager.uri.UriOperatorAccounts;
import com.prilenex.android.manager.uri.UriTasksService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EntryCachingOperatorImpl implements UriOperator {

  /**
   * The wrapped operator that answers every forwarded call and supplies the authority, scheme,
   * root and context manager.
   */
  private final UriOperator source;
  // initial cache loaded and updated as needed.
  private final Map<Uri, Map<Uri, Meta>> cache;
  /**
   * Virtual operator used only as a sink for createEntry commands; it shares this wrapper's
   * authority and scheme, so its entries land under the same authority that buildCache queries.
   */
  private final UriOperator entry;
  private final UriCommandBuilder commandBuilder;

  /**
   * wrap the UriOperators cache impl with a small simple implementation of
   * optimistic caching. We use the existing caching system in UriOperator to lay a layer of
   * caching on top
   */
  public EntryCachingOperatorImpl(UriOperator source) {
    this.source = source;
    // The registrar is created with its last flag false and the file cache is a dummy, so the
    // virtual operator keeps entry records but no file contents.
    UriIndexer indexer = new UriFlatIndexer();
    FileTable registrar = new VirtualRegistrarImpl(source.getContextManager(), source.getAuthority(),
        indexer, false);
    FileCache fileCache = new DummyFileCacheImpl();
    UriMutator mutator = new VirtualMutatorImpl(fileCache, registrar);
    UriMutatorDispatcher mutatorDispatcher = new UriMutatorDispatcherImpl(mutator);
    UriOperator operator = new VirtualOperatorImpl(registrar, mutatorDispatcher, fileCache, source.getAuthority(),
        source.getScheme(), indexer);
    this.commandBuilder = new UriCommandBuilderImpl();
    this.entry = operator;
    this.cache = new HashMap<Uri, Map<Uri, Meta>>();
    // Runs last because getAuthority and getContextManager read from source, and the map it fills
    // must already exist.
    buildCache();
  }

  /**
   * Fills the map keyed by parent uri, each value mapping child uri to its Meta; this keying
   * matches GetWrapper, which looks up a folder's children by the folder's own uri.
   */
  private void buildCache() {
    // populate the cache with any existance 'cached' elements
    Uri metaTableUri = MetaTable.CONTENT_URI;
    String selection = String.format("%s = ?", "authority");
    // Only rows with this operator's authority are loaded, so wrappers over different authorities
    // never share entries.
    String[] args = {getAuthority()};
    Cursor c = getContextManager().getContent().query(metaTableUri, MetaTable.Columns.QUERY_COLUMNS, selection, args, null);
    // An empty result skips the loop; the cursor is still closed below.
    if (c.moveToFirst()) {
      do {
        Meta item = MetaTable.getMeta(c);
        // A parent seen for the first time gets a fresh child map before the item is added; a
        // repeated uri under one parent keeps the last row read.
        if (cache.get(item.getParent()) == null) {
          cache.put(item.getParent(), new HashMap<Uri, Meta>());
        }
        cache.get(item.getParent()).put(item.getUri(), item);
      } while (c.moveToNext());
    }
    c.close();
  }

  @Override
  public boolean exists(Uri uri) {
    return source.exists(uri);
  }

  @Override
  public void get(Meta item, Callbacks callbacks) {
    // Results reach the caller through GetWrapper, which adds the background cache update on
    // success.
    source.get(item, new GetWrapper(callbacks));
  }

  @Override
  public void getFile(Meta mindmap, GetFileCallback callback) {
    source.getFile(mindmap, callback);

  }

  @Override
  public boolean isModified(Meta item) {
    return source.isModified(item);
  }

  @Override
  public boolean nameExists(Uri parent, String name) {
    return source.nameExists(parent, name);
  }

  @Override
  public void edit(Meta mindmap, boolean secure, boolean performRemoteVersionCheck, EditFileCallback callback) {
    source.edit(mindmap, secure, performRemoteVersionCheck, callback);
  }

  @Override
  public void finishedEdit(Meta mindmap) {
    // nop
  }

  @Override
  public void clearEdit(Uri mindmapUri, ClearEditFileCallback callback) {
    source.clearEdit(mindmapUri, callback);
  }

  @Override
  public void clear() {
    source.clear();
    // Taken on the same lock as the background update, so a clear cannot interleave with a prune
    // or write in progress.
    synchronized (cache) {
      cache.clear();
    }
    entry.clear();
  }

  @Override
  public void modify(UriCommand command, UriMutator.OnMutateCallback callback, boolean displayErrors) {
    source.modify(command, callback, displayErrors);
  }

  @Override
  public void getReady(GetReadyCallback callback) {
    source.getReady(callback);
  }

  @Override
  public void getAuthenticationDetails(Context context, UriOperator.GetReadyCallback callback) {
    source.getAuthenticationDetails(context, callback);
  }

  @Override
  public void setServiceStatusListener(ServiceStatusListener listener) {
    source.setServiceStatusListener(listener);
  }

  @Override
  public boolean isLocal(Meta item) {
    return source.isLocal(item);
  }

  @Override
  public boolean isLocal(Uri uri) {
    return source.isLocal(uri);
  }

  @Override
  public void setExtensionFilter(List<String> filterList) {
    source.setExtensionFilter(filterList);
  }

  @Override
  public List<String> getExtensionFilter() {
    return source.getExtensionFilter();
  }

  @Override
  public Set<String> getSupportedMimeTypes() {
    return source.getSupportedMimeTypes();
  }

  @Override
  public void setSupportedMimeTypes(Set<String> fileFilterList) {
    source.setSupportedMimeTypes(fileFilterList);
  }

  @Override
  public boolean contentsExists(Uri uri) {
    return source.contentsExists(uri);
  }

  @Override
  public OperatorMeta.Operator getOperatorType() {
    return source.getOperatorType();
  }

  @Override
  public List<String> getVetos() {
    return source.getVetos();
  }

  @Override
  public String getUniqueName(String name, Uri parent, boolean isDirectory) {
    return source.getUniqueName(name, parent, isDirectory);
  }

  @Override
  public boolean hasAuthority(String authority) {
    return source.hasAuthority(authority);
  }

  @Override
  public String getAuthority() {
    return source.getAuthority();
  }

  @Override
  public Uri getRoot() {
    return source.getRoot();
  }

  @Override
  public String getMime(Meta item) {
    return source.getMime(item);
  }

  @Override
  public String getScheme() {
    return source.getScheme();
  }

  @Override
  public UriContextManager getContextManager() {
    return source.getContextManager();
  }

  @Override
  public UriOperatorAccounts getAccountsManager() {
    return source.getAccountsManager();
  }

  @Override
  public CheckoutManager getCheckoutManager() {
    return source.getCheckoutManager();
  }

  @Override
  public void getAll(Meta item, Callbacks callback) {
    source.getAll(item, callback);
  }

  @Override
  public UriMutatorDispatcher getMutator() {
    return source.getMutator();
  }

  @Override
  public UriTasksService getTasksService() {
    // Returns null rather than the source's tasks service.
    return null;
  }

  @Override
  public UriIndexer getIndexer() {
    return source.getIndexer();
  }

  @Override
  public String getEnvironmentUrl() {
    return null;
  }

  @Override
  public String getPresentableEnvironmentUrl() {
    return null;
  }

  /**
   * Forwards every get outcome to the caller's callbacks and, on completion, reconciles the cache
   * with the fresh listing.
   */
  private class GetWrapper implements Callbacks {

    private final Callbacks callback;

    public GetWrapper(Callbacks callback) {
      this.callback = callback;
    }

    @Override
    public void onComplete(final Meta container, final List<Meta> subItems) {
      // The caller is answered before any database work starts, so the prune and write below never
      // delay the result.
      callback.onComplete(container, subItems);
      Runnable r = new Runnable() {

        @Override
        public void run() {
          // All reads and writes of the map happen under this lock, since several gets can finish
          // at once on separate threads.
          synchronized (cache) {

          List<Meta> allItems = new ArrayList<Meta>();
          allItems.add(container);
          allItems.addAll(subItems);

          Set<Uri> removed = new HashSet<Uri>();
          // Starts from every child cached under this folder and strikes out each one still in the
          // listing; e.g. cached {a,b,c} and fetched {a,c,d} leaves removed = {b}.
          if (cache.containsKey(container.getUri())) {
            removed = new HashSet<Uri>(cache.get(container.getUri()).keySet());
            // whatever sub item are no longer contained within this folder should be removed from the cachs
            for (Meta item : subItems) {
              if (removed.contains(item.getUri())) {
                // this still exists buddie
                removed.remove(item.getUri());
              }
            }
          }

          // With nothing cached for the folder, or every cached child still present, no rows are
          // deleted.
          if (removed.size() > 0) {
            // prune all these indicies
            String selection = "authority=? AND uri=?";
            for (Uri uri : removed) {
              String[] args = {getAuthority(), uri.toString()};
              getContextManager().getContent().delete(MetaTable.CONTENT_URI, selection, args);
              // Each vanished child loses both its MetaTable row and its slot in the in-memory
              // map, so the two stay in step.
              if (cache.containsKey(container.getUri())) {
                cache.get(container.getUri()).remove(uri);
              }
            }
          }

          Map<Uri, Meta> cacheFolder = cache.get(container.getUri());
          // An uncached folder gets a local empty map only, so every item in this listing counts
          // as new and is written.
          if (cacheFolder == null) {
            cacheFolder = new HashMap<Uri, Meta>();
          }

          // we need to pre-cache this data for subsequent gets ... we leverage vuri's entry table and the sync
          for (Meta item : allItems) {
            // The operator's root is given Meta.ROOT_URI as its parent before being compared or
            // written.
            if(item.getUri().equals(getRoot())) {
              item.setParent(Meta.ROOT_URI);
            }
            if (cacheFolder.containsKey(item.getUri())) {
              Meta cacheItem = cacheFolder.get(item.getUri());
              // Items equal to their cached copy are skipped, so repeated gets of an unchanged
              // folder cause no writes; in the {a,c,d} example, a and c are skipped if unchanged
              // and d is written.
              if (item.equalsMeta(cacheItem)) {
                // ignore we already where here
                continue;
              }
            }

            UriCommand command = commandBuilder.createEntry(item);
            // A failing write is only logged, and the loop goes on with the next item.
            try {
              entry.modify(command, new EmptyMutateCallback(), false);
            } catch (Exception ignored) {
              ignored.printStackTrace();
            }
          }
          }
        }

      };

      // A new thread is started for each completed get, with no pool or limit.
      Thread t = new Thread(r);
      t.start();
    }

    @Override
    public void onItemNotFound(Meta item) {
      callback.onItemNotFound(item);
    }

    @Override
    public void onCancelled() {
      callback.onCancelled();
    }

    @Override
    public void onPermissionDenied() {
      // A permission denial reaches the caller as onCancelled, so callers cannot tell the two
      // apart.
      callback.onCancelled();
    }
  }

  /**
   * Result sink for entry writes, whose outcome is not needed.
   */
  private class EmptyMutateCallback implements UriMutator.OnMutateCallback {

    @Override
    public void onSuccess(Meta result) {
      // nop
    }

    @Override
    public void onFailure() {
      // nop
    }

    @Override
    public void onComplete() {

    }
  }
}
