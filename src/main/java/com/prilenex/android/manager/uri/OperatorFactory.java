/*
 * Builds the operator graphs that serve URI schemes: plain local-file operators, uncached remote
 * operators, and cached operators that put a CacheOperatorImpl in front of one remote operator and
 * seven virtual operators. Guice supplies the request provider, session manager, helpers and the
 * two sync-task providers, and the constructor builds one SSL provider that every Http client made
 * here shares. Each public create method builds a fresh set of mutators, indexers, storages and
 * context managers, wires setters that cannot go in constructors, and returns the top operator.
 * The only state shared across calls is the SSL provider, the API dispatcher and the debug toast
 * field.
 */
package com.prilenex.android.manager.uri;

import android.content.Context;
import android.widget.Toast;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.name.Named;
import com.prilenex.android.manager.persistence.CacheStorage;
import com.prilenex.android.manager.persistence.ExposedStorage;
import com.prilenex.android.manager.persistence.LocalStorage;
import com.prilenex.android.manager.persistence.TmpStorageImpl;
import com.prilenex.android.manager.uri.impl.BoxAccountManagerImpl;
import com.prilenex.android.manager.uri.impl.BoxMutatorImpl;
import com.prilenex.android.manager.uri.impl.BoxOperatorImpl;
import com.prilenex.android.manager.uri.impl.CacheMutatorImpl;
import com.prilenex.android.manager.uri.impl.CacheOperatorImpl;
import com.prilenex.android.manager.uri.impl.ConflictManagerImpl;
import com.prilenex.android.manager.uri.impl.ConnectAccountManagerImpl;
import com.prilenex.android.manager.uri.impl.ConnectCheckoutManagerImpl;
import com.prilenex.android.manager.uri.impl.ConnectMutatorImpl;
import com.prilenex.android.manager.uri.impl.ConnectOperatorImpl;
import com.prilenex.android.manager.uri.impl.ContextManagerImpl;
import com.prilenex.android.manager.uri.impl.DropboxAccountManagerImpl;
import com.prilenex.android.manager.uri.impl.DropboxMutatorImpl;
import com.prilenex.android.manager.uri.impl.DropboxOperatorImpl;
import com.prilenex.android.manager.uri.impl.EntryCachingOperatorImpl;
import com.prilenex.android.manager.uri.impl.FileAccountManagerImpl;
import com.prilenex.android.manager.uri.impl.FileCacheImpl;
import com.prilenex.android.manager.uri.impl.FileMutatorImpl;
import com.prilenex.android.manager.uri.impl.FileOperatorImpl;
import com.prilenex.android.manager.uri.impl.UriFlatIndexer;
import com.prilenex.android.manager.uri.impl.UriIndexerImpl;
import com.prilenex.android.manager.uri.impl.UriMutatorDispatcherImpl;
import com.prilenex.android.manager.uri.impl.VirtualMutatorImpl;
import com.prilenex.android.manager.uri.impl.VirtualOperatorImpl;
import com.prilenex.android.manager.uri.impl.VirtualRegistrarImpl;
import com.prilenex.android.mapping.App;
import com.prilenex.android.module.CachedEventHandlerModule;
import com.prilenex.android.module.DummyEventHandlerModule;
import com.prilenex.android.module.UncachedEventHandlerModule;
import com.prilenex.android.service.api.ApiLocation;
import com.prilenex.android.service.api.SslConfig;
import com.prilenex.android.service.api.SslProvider;
import com.prilenex.android.service.api.impl.AndroidSslProviderImpl;
import com.prilenex.android.service.api.impl.ApiGateway;
import com.prilenex.android.service.api.impl.Http;
import com.prilenex.android.service.connect.ApiDispatcher;
import com.prilenex.android.service.connect.ConnectService;
import com.prilenex.android.service.connect.RequestBuilder;
import com.prilenex.android.service.connect.SessionManager;
import com.prilenex.android.service.connect.dto.JsonMapper;
import com.prilenex.android.service.connect.impl.ApiQueueDispatcher;
import com.prilenex.android.service.connect.impl.BaseRequest;
import com.prilenex.android.service.connect.impl.ConnectServiceImpl;
import com.prilenex.android.service.connect.impl.RequestBuilderImpl;
import com.prilenex.android.tasks.ConnectTasksServiceImpl;
import com.prilenex.android.util.FilenameUtil;

import java.util.Timer;
import java.util.TimerTask;

public class OperatorFactory {

    /**
     * Only cleared here: the debug branch of createConnectOperator cancels it when non-null and a
     * timer task sets it back to null five seconds later.
     */
    private Toast                     currentToast  = null;

    /**
     * Lazily created API queue dispatcher shared by every Connect operator built while the API URL
     * stays the same; createConnectOperator replaces it when a call brings a different URL.
     */
    private ApiDispatcher             dispatcher    = null;
    private Provider<BaseRequest>     requestProvider;
    private SessionManager            sessionManager;
    private OperatorUtils             operatorUtils;
    private UriCommandBuilder         commandBuilder;
    private final Provider<SyncTask>  syncTaskConnectProvider;
    private final Provider<SyncTask>  syncTaskDropboxProvider;
    /**
     * Built once in the constructor from the injected SslConfig and handed to each new Http
     * instance, so all operators from this factory share one client/server keystore setup.
     */
    private final SslProvider         sslProvider;

    /**
     * The injected Context is used only to load the client and server keystores; operators later
     * get the Context passed to each create method.
     */
    @Inject
    public OperatorFactory(
            Provider<BaseRequest> requestProvider,
            SessionManager sessionManager,
            OperatorUtils operatorUtils,
            UriCommandBuilder commandBuilder,
            @Named("SyncTaskConnect") Provider<SyncTask> syncTaskConnectProvider,
            @Named("SyncTaskDropbox") Provider<SyncTask> syncTaskDropboxProvider,
            SslConfig sslConfig,
            Context context) {

        this.requestProvider = requestProvider;
        this.sessionManager = sessionManager;
        this.operatorUtils = operatorUtils;
        this.commandBuilder = commandBuilder;
        this.syncTaskConnectProvider = syncTaskConnectProvider;
        this.syncTaskDropboxProvider = syncTaskDropboxProvider;
        this.sslProvider = new AndroidSslProviderImpl(sslConfig.getClientKeystore(context), sslConfig.getServerKeystore(context),
                sslConfig.getClientPassword());
    }

    /**
     * Local-file operator: the file mutator writes through cacheStorage, and there is no sync or
     * remote part. The dummy event handler module gives it a context manager like the other
     * operators'.
     */
    public UriOperator createFileOperator(String scheme, String authority, LocalStorage cacheStorage, LocalStorage tempStorage, Context context) {
        UriMutator mutator = new FileMutatorImpl(cacheStorage, scheme, authority);
        UriMutatorDispatcher mutatorDispatcher = new UriMutatorDispatcherImpl(mutator);
        UriIndexer indexer = new UriIndexerImpl();
        UriContextManager contextManager = new ContextManagerImpl(new DummyEventHandlerModule(), context);
        UriOperatorAccounts accounts = new FileAccountManagerImpl();
        UriOperator operator = new FileOperatorImpl(cacheStorage, tempStorage, mutatorDispatcher, authority, scheme, indexer, contextManager, accounts);
        // The extension filter is set on the inner operator before it is wrapped, so the caching
        // wrapper only ever sees entries that pass the supported-extension filter.
        operator.setExtensionFilter(FilenameUtil.getSupportedExtensions());
        return new EntryCachingOperatorImpl(operator);
    }

    /**
     * Each call builds eight new sub-operators with their own context manager. Authorities are
     * derived from scheme: scheme "x" yields "x-cache", "x-version", "x-queue", "x-scratch",
     * "x-delete", "x-conflict" and "x-exposed". The remote takes the scheme itself as its
     * authority (the "x-remote" handed to it is not used), and the front reports the remote's
     * authority as its own, so the account is registered and its items are stored under "x".
     * Two cached operators with the same scheme therefore reuse the same authority names.
     */
    public UriCacheOperator createCachedConnectOperator(String scheme, String owner, String authenticatedUser, OperatorMeta.Operator operatorType,
            ApiLocation apiLocation, Context context) {
        // One context manager, with the cached event handler module, is shared by the front, all
        // seven virtual operators and the remote operator, so they all run under the same event
        // handling.
        UriContextManager contextManager = new ContextManagerImpl(new CachedEventHandlerModule(), context);
        // Only the exposed operator gets this storage; the other six virtual operators each get
        // their own new CacheStorage in the shorter createVirtualOperator overload.
        LocalStorage exposedStorage = new ExposedStorage(contextManager.getContext(), "cache");
        // The cache operator alone passes flatIndex false, so it gets the hierarchical
        // UriIndexerImpl and a registrar built with true; version, queue, scratch, delete,
        // conflict and exposed use the flat indexer and false.
        UriOperator cache = createVirtualOperator(scheme, scheme + "-cache", "cache", contextManager, false);
        UriOperator detail = createVirtualOperator(scheme, scheme + "-version", "version", contextManager, true);
        UriOperator queue = createVirtualOperator(scheme, scheme + "-queue", "queue", contextManager, true);
        UriOperator scratch = createVirtualOperator(scheme, scheme + "-scratch", "scratch", contextManager, true);
        UriOperator deleted = createVirtualOperator(scheme, scheme + "-delete", "delete", contextManager, true);
        UriOperator conflict = createVirtualOperator(scheme, scheme + "-conflict", "conflict", contextManager, true);
        UriOperator exposed = createVirtualOperator(scheme, scheme + "-exposed", "exposed",
                contextManager, true, exposedStorage);
        // The context manager goes in as the last argument while the Context goes in separately;
        // the Context feeds the remote's temp storage and the context manager feeds its tasks and
        // checkout services.
        UriOperator remote = createConnectOperator(scheme, scheme + "-remote", operatorType, apiLocation, context,
                contextManager);

        // The mutator needs the front and the front needs a dispatcher around the mutator, so the
        // mutator is built first and gets the front through setDependencies right after the front
        // exists.
        UriMutator mutator = new CacheMutatorImpl(operatorUtils, commandBuilder);
        UriMutatorDispatcher mutatorDispatcher = new UriMutatorDispatcherImpl(mutator);

        UriCacheOperator front = new CacheOperatorImpl(operatorType, cache, scratch, remote, queue, deleted, detail, conflict, exposed, scheme, owner,
                authenticatedUser, syncTaskConnectProvider, mutatorDispatcher, operatorUtils, commandBuilder, contextManager);
        mutator.setDependencies(front);

        // The conflict manager is built after the front because it takes the front as a
        // constructor argument, and is then attached back to it by setter.
        ConflictManager manager = new ConflictManagerImpl(front, operatorUtils, commandBuilder);
        front.setConflictManager(manager);
        // The cast holds because front was just built as a CacheOperatorImpl; the remote operator
        // now reports service status to the front, while its own service reports to the remote
        // operator.
        remote.setServiceStatusListener((CacheOperatorImpl) front);

        return front;
    }

    /**
     * Same layout as the Connect version, but the type is always DROPBOX, no API location is
     * needed, and the Dropbox sync-task provider is passed to the front.
     */
    public UriCacheOperator createCachedDropboxOperator(String scheme, String owner, String authenticatedUser, Context context) {
        UriContextManager contextManager = new ContextManagerImpl(new CachedEventHandlerModule(), context);
        LocalStorage exposedStorage = new ExposedStorage(contextManager.getContext(), "cache");
        UriOperator cache = createVirtualOperator(scheme, scheme + "-cache", "cache", contextManager, false);
        UriOperator detail = createVirtualOperator(scheme, scheme + "-version", "version", contextManager, true);
        UriOperator queue = createVirtualOperator(scheme, scheme + "-queue", "queue", contextManager, true);
        UriOperator scratch = createVirtualOperator(scheme, scheme + "-scratch", "scratch", contextManager, true);
        UriOperator deleted = createVirtualOperator(scheme, scheme + "-delete", "delete", contextManager, true);
        UriOperator conflict = createVirtualOperator(scheme, scheme + "-conflict", "conflict", contextManager, true);
        UriOperator exposed = createVirtualOperator(scheme, scheme + "-exposed", "exposed",
                contextManager, true, exposedStorage);
        UriOperator remote = createDropboxOperator(scheme, scheme + "-remote", contextManager);

        UriMutator mutator = new CacheMutatorImpl(operatorUtils, commandBuilder);
        UriMutatorDispatcher mutatorDispatcher = new UriMutatorDispatcherImpl(mutator);

        UriCacheOperator front = new CacheOperatorImpl(OperatorMeta.Operator.DROPBOX, cache, scratch, remote, queue, deleted, detail, conflict, exposed, scheme,
                owner, authenticatedUser, syncTaskDropboxProvider, mutatorDispatcher, operatorUtils, commandBuilder, contextManager);
        mutator.setDependencies(front);

        ConflictManager manager = new ConflictManagerImpl(front, operatorUtils, commandBuilder);
        front.setConflictManager(manager);
        remote.setServiceStatusListener((CacheOperatorImpl) front);

        return front;
    }

    /**
     * Same layout again with type BOX and a Box remote operator; the front gets
     * syncTaskConnectProvider as its sync-task provider.
     */
    public UriCacheOperator createCachedBoxOperator(String scheme, String owner, String authenticatedUser, Context context) {
        UriContextManager contextManager = new ContextManagerImpl(new CachedEventHandlerModule(), context);
        LocalStorage exposedStorage = new ExposedStorage(contextManager.getContext(), "cache");
        UriOperator cache = createVirtualOperator(scheme, scheme + "-cache", "cache", contextManager, false);
        UriOperator detail = createVirtualOperator(scheme, scheme + "-version", "version", contextManager, true);
        UriOperator queue = createVirtualOperator(scheme, scheme + "-queue", "queue", contextManager, true);
        UriOperator scratch = createVirtualOperator(scheme, scheme + "-scratch", "scratch", contextManager, true);
        UriOperator deleted = createVirtualOperator(scheme, scheme + "-delete", "delete", contextManager, true);
        UriOperator conflict = createVirtualOperator(scheme, scheme + "-conflict", "conflict", contextManager, true);
        UriOperator exposed = createVirtualOperator(scheme, scheme + "-exposed", "exposed",
                contextManager, true, exposedStorage);
        UriOperator remote = createBoxOperator(scheme, scheme + "-remote", contextManager);

        UriMutator mutator = new CacheMutatorImpl(operatorUtils, commandBuilder);
        UriMutatorDispatcher mutatorDispatcher = new UriMutatorDispatcherImpl(mutator);

        UriCacheOperator front = new CacheOperatorImpl(OperatorMeta.Operator.BOX, cache, scratch, remote, queue, deleted, detail, conflict, exposed, scheme, owner,
                authenticatedUser, syncTaskConnectProvider, mutatorDispatcher, operatorUtils, commandBuilder, contextManager);
        mutator.setDependencies(front);

        ConflictManager manager = new ConflictManagerImpl(front, operatorUtils, commandBuilder);
        front.setConflictManager(manager);
        remote.setServiceStatusListener((CacheOperatorImpl) front);

        return front;
    }

    /**
     * Convenience overload: gives the virtual operator a new CacheStorage on the context manager's
     * Context as its file store.
     */
    private UriOperator createVirtualOperator(String scheme, String authority, String path, UriContextManager contextManager, boolean flatIndex) {
        LocalStorage cacheStorage = new CacheStorage(contextManager.getContext());
        return createVirtualOperator(scheme, authority, path, contextManager, flatIndex, cacheStorage);
    }

    private UriOperator createVirtualOperator(String scheme, String authority, String path, UriContextManager contextManager, boolean flatIndex,
            LocalStorage cacheStorage) {
        UriIndexer indexer;
        // flatIndex picks the indexer, and the registrar gets the opposite flag: for example
        // flatIndex true gives UriFlatIndexer with false, flatIndex false gives UriIndexerImpl
        // with true.
        if (flatIndex) {
            indexer = new UriFlatIndexer();
        } else {
            indexer = new UriIndexerImpl();
        }
        FileTable registrar = new VirtualRegistrarImpl(contextManager, authority, indexer, !flatIndex);
        // The file cache files its content under the given path (such as "queue") within the
        // chosen storage, keyed by authority.
        FileCache fileCache = new FileCacheImpl(contextManager, authority, path, cacheStorage);
        UriMutator mutator = new VirtualMutatorImpl(fileCache, registrar);
        UriMutatorDispatcher mutatorDispatcher = new UriMutatorDispatcherImpl(mutator);
        // Registrar, dispatcher, file cache and indexer are all passed in, so reads and writes
        // through the operator and its mutator work on the same registrar and cache.
        return new VirtualOperatorImpl(registrar, mutatorDispatcher, fileCache, authority, scheme, indexer);
    }

    /**
     * Standalone Connect operator with its own context manager using the uncached event handler
     * module; scheme doubles as authority, and there is no front, cache or sync task.
     */
    public UriOperator createUncachedConnectOperator(String scheme, String owner, String authenticatedUser, OperatorMeta.Operator operatorType,
            ApiLocation apiLocation, Context context) {
        UriContextManager contextManager = new ContextManagerImpl(new UncachedEventHandlerModule(), context);
        return createConnectOperator(scheme, scheme, operatorType, apiLocation, context, contextManager);
    }

    private UriOperator createConnectOperator(String scheme, String authority, OperatorMeta.Operator operatorType, ApiLocation apiLocation, Context ctx,
            UriContextManager contextManager) {
        // A new Http and ApiGateway are made on every call, but all of them use the shared
        // sslProvider.
        Http http = new Http(sslProvider);
        ApiGateway apiGateway = new ApiGateway(http, apiLocation);

        // In debug mode each call cancels any current toast and starts a new Timer whose task sets
        // currentToast to null after 5000 ms on the timer's own thread.
        if (App.debug) {
            if (currentToast != null) {
                currentToast.cancel();
            }

            TimerTask t = new TimerTask() {
                @Override
                public void run() {
                    currentToast = null;
                }
            };

            Timer timer = new Timer();
            timer.schedule(t, 5000);
        }

        RequestBuilder requestBuilder = new RequestBuilderImpl(requestProvider);
        JsonMapper jsonMapper = new JsonMapper();

        // The dispatcher is rebuilt only when the stored one's API URL differs from this call's.
        // Example: calls with URL A, A, then B build a dispatcher for A, reuse it, then replace it
        // for B; the first two operators keep the A dispatcher they were given, because the
        // services hold their own reference.
        if (dispatcher == null) {
            dispatcher = new ApiQueueDispatcher(sessionManager, apiGateway);
        } else {
            if (!dispatcher.getApiGateway().getApiLocation().getUrl().equals(apiLocation.getUrl())) {
                dispatcher = new ApiQueueDispatcher(sessionManager, apiGateway);
            }
        }

        // The temp storage is built from the Context argument, not from the context manager's
        // Context as the Dropbox and Box builders do.
        LocalStorage tempStorage = new TmpStorageImpl(ctx);
        ConnectService service = new ConnectServiceImpl(apiGateway, requestBuilder, jsonMapper, dispatcher, sessionManager);
        // Scheme is passed for both scheme and authority, matching the operator, the checkout
        // manager and the registration described on createCachedConnectOperator.
        UriMutator mutator = new ConnectMutatorImpl(service, scheme, scheme);
        UriMutatorDispatcher mutatorDispatcher = new UriMutatorDispatcherImpl(mutator);

        // The tasks service uses the same gateway, builder, mapper, dispatcher and session manager
        // as the Connect service, plus the context manager.
        UriTasksService tasksService = new ConnectTasksServiceImpl(apiGateway, requestBuilder, jsonMapper, dispatcher, sessionManager, contextManager);

        UriIndexer indexer = new UriIndexerImpl();
        UriOperatorAccounts accountManager = new ConnectAccountManagerImpl();
        CheckoutManager checkoutManager = new ConnectCheckoutManagerImpl(service, scheme, scheme, contextManager);
        UriOperator connect = new ConnectOperatorImpl(operatorType, service, tempStorage, mutatorDispatcher, scheme, scheme, indexer, accountManager,
                contextManager, tasksService, checkoutManager);
        // The service reports status to the operator that owns it; the cast holds because connect
        // was just built as a ConnectOperatorImpl.
        service.setServiceStatusListener((ConnectOperatorImpl) connect);
        return connect;
    }

    /**
     * As with Connect, the authority argument is ignored and scheme is used for both scheme and
     * authority in the mutator and the operator.
     */
    private UriOperator createDropboxOperator(String scheme, String authority, UriContextManager contextManager) {

        LocalStorage tempStorage = new TmpStorageImpl(contextManager.getContext());

        UriMutator mutator = new DropboxMutatorImpl(scheme, scheme);
        UriMutatorDispatcher mutatorDispatcher = new UriMutatorDispatcherImpl(mutator);

        UriIndexer indexer = new UriIndexerImpl();
        UriOperatorAccounts accountManager = new DropboxAccountManagerImpl();
        return new DropboxOperatorImpl(tempStorage, mutatorDispatcher, scheme, scheme, indexer, contextManager, accountManager);
    }

    private UriOperator createBoxOperator(String scheme, String authority, UriContextManager contextManager) {

        LocalStorage tempStorage = new TmpStorageImpl(contextManager.getContext());

        // Unlike the Dropbox mutator, the Box mutator also takes the context manager.
        UriMutator mutator = new BoxMutatorImpl(scheme, scheme, contextManager);
        UriMutatorDispatcher mutatorDispatcher = new UriMutatorDispatcherImpl(mutator);

        UriIndexer indexer = new UriIndexerImpl();
        UriOperatorAccounts accountManager = new BoxAccountManagerImpl();
        return new BoxOperatorImpl(tempStorage, mutatorDispatcher, scheme, scheme, indexer, contextManager, accountManager);
    }

}
