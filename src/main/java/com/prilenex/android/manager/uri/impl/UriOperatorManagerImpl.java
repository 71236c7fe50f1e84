/*
 * Keeps the registered file operators keyed by authority, and builds new ones for a requested
 * operator type. create only builds an operator through OperatorFactory; the caller must pass it
 * to register before get, contains, getResponsible or getConnectOperator can see it.
 * notifyContextChange supplies the Android Context and injector and pushes the context into every
 * registered operator. create and register read that context, and the purge methods do nothing
 * until it is set. A logout event removes every operator and tears down its event handler. The
 * purge methods delete cache rows, file records and local files for orphaned cache entries.
 */
package com.prilenex.android.manager.uri.impl;

import android.content.Context;
import android.database.Cursor;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Singleton;
import com.prilenex.android.content.CacheTable;
import com.prilenex.android.content.FileTable;
import com.prilenex.android.manager.persistence.ExternalStorageImpl;
import com.prilenex.android.manager.persistence.TmpStorageImpl;
import com.prilenex.android.manager.uri.FileMeta;
import com.prilenex.android.manager.uri.Meta;
import com.prilenex.android.manager.uri.OperatorFactory;
import com.prilenex.android.manager.uri.OperatorMeta;
import com.prilenex.android.manager.uri.UriCacheOperator;
import com.prilenex.android.manager.uri.UriOperator;
import com.prilenex.android.manager.uri.UriOperatorManager;
import com.prilenex.android.module.config.DevApiLocation;
import com.prilenex.android.module.config.ProductionApiLocation;
import com.prilenex.android.module.config.QeAApiLocation;
import com.prilenex.android.module.config.QeBApiLocation;
import com.prilenex.android.module.config.StagingApiLocation;
import com.prilenex.android.service.api.ApiLocation;
import com.prilenex.android.service.api.SslConfig;
import com.prilenex.android.service.connect.impl.LogoutEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import roboguice.RoboGuice;
import roboguice.event.Observes;

/**
 * Registry and factory for file operators.
 * @see UriOperator
 * @see UriOperatorManager
 * <p>
 * <code>Context</code> is provided through <code>notifyContextChange</code>
 * <br>Registering an operator whose authority is already registered throws an IllegalStateException
 *
 */
@Singleton
public class UriOperatorManagerImpl implements UriOperatorManager  {
	/**
	 * Authority to operator, one operator per authority; register refuses a second operator with
	 * the same authority.
	 */
	Map<String, UriOperator> operatorMap;
	/**
	 * Null until notifyContextChange; an operator registered earlier gets whatever value it held
	 * at that time.
	 */
	private Context  context;
    private  final OperatorFactory operatorFactory;
    /**
     * The constructor only uses its injector argument to fetch the OperatorFactory, so this field
     * stays null until notifyContextChange sets it from RoboGuice.
     */
    private Injector injector;

    @Inject
    public UriOperatorManagerImpl(SslConfig config, Injector injector) {

        this.operatorFactory = injector.getInstance(OperatorFactory.class);
        this.operatorMap = new ConcurrentHashMap<String, UriOperator>();
        this.context = null;
    }

	@Override
	public void register(UriOperator operator){
		
		// The authority is the map key, so an operator without one is rejected before the
		// duplicate check.
		if(operator.getAuthority()==null)
			throw new NullPointerException();
		if(contains(operator))
			throw new IllegalStateException("Operator is already registered: " + operator.getAuthority());
		

		// The operator receives the current context before it becomes visible in the map.
		operator.getContextManager().setContext(context);
		operatorMap.put(operator.getAuthority(), operator);
	}
	
	@Override
	public void remove(UriOperator operator){
		// Unknown operators are ignored; a registered one has its event handler destroyed before
		// its map entry is removed.
		if(contains(operator)){
			if (operator.getContextManager() != null){
				operator.getContextManager().getEventHandler().destroy();
			}
			operatorMap.remove(operator.getAuthority());
		}
	}
	
	@Override
	public void remove(String authority){
		if(contains(authority)){
			UriOperator operator = get(authority);
			remove(operator);
		}
	}

    @Override
    public void purgeOrphanedCaches(){
        if(context!=null){
            // For each orphaned cache row, columns 1 and 2 give the uri and authority whose file
            // records and local files are purged. The cache rows themselves are deleted afterwards
            // by purgeOrphanedOffline, which re-runs the same orphan query, so running it first
            // would leave that file data behind.
            Cursor c = context.getContentResolver().query(CacheTable.CONTENT_ORPHAN_URI, null, null, null, null);
            while(c.moveToNext())
                purgeFileData(c.getString(1), c.getString(2));
            c.close();
            purgeOrphanedOffline();
        }
    }

	@Override
	public void purgeOrphanedOffline(){
        if(context!=null){
            Cursor c = context.getContentResolver().query(CacheTable.CONTENT_ORPHAN_URI, null, null, null, null);
            if(c.moveToFirst()){
                do{
                    // Column 0 of the orphan query is the cache row id used in the delete.
                    Long id = c.getLong(0);

                    String[] args = {id.toString()};
                    context.getContentResolver().delete(CacheTable.CONTENT_URI, "_id=?", args);
                }
                while(c.moveToNext());
            }
            c.close();
        }
	}
	
	/**
	 * Deletes each local file recorded for the uri and authority, then the matching FileTable
	 * rows; the files go first because their paths are read from those rows.
	 */
	private void purgeFileData(String uri, String authority){

        String where = FileTable.AUTHORITIVE_URI_SELECTION;
        String[] selArgs = {uri, authority};
        Cursor c = context.getContentResolver().query(FileTable.CONTENT_URI, FileTable.Columns.QUERY_COLUMNS, where, selArgs, null );

        if(c.moveToFirst()){
            do{
                FileMeta meta = FileTable.getMeta(c);
                File f = new File(meta.getLocation().getPath());
                f.delete();
            }
            while(c.moveToNext());
        }
        context.getContentResolver().delete(FileTable.CONTENT_URI, where, selArgs);
        c.close();
    }


	
	@Override
	public UriOperator get(String authority){
		return operatorMap.get(authority);
	}
	
	@Override
	public Collection<UriOperator> getAll(){
		// Returns the map's live values view, so later registrations and removals show through it.
		return operatorMap.values();
	}


    /**
     * Fetches the appropriate operator for the specified <code>scheme</code> or <code>authority</code>
     * @param scheme
     */
	@Override
	public UriOperator getResponsible(String scheme){
		UriOperator op;
		// Map order is not defined, so when several operators match, which one is returned is not
		// fixed. The argument is tested both as a scheme and as an authority.
		for(String k : operatorMap.keySet()){
			op = operatorMap.get(k);
			if(op.getScheme().equals(scheme)){
				return op;
			}
			else if(op.hasAuthority(scheme))
				return op;
		}
		throw new IllegalArgumentException("Unkown authority: " + scheme);
	}
	
	@Override
	public boolean contains(UriOperator operator){
		return contains(operator.getAuthority());
	}
	
	@Override
	public boolean contains(String authority){
		return operatorMap.containsKey(authority);
	}

    @Override
    public UriOperator create(OperatorMeta.Operator operatorType, String scheme, String authority, String owner, String authenticatedUser) {
        // An authority equal to the scheme, ignoring case, becomes null; for example, scheme "s1"
        // with authority "S1" passes null to the Dropbox and Box builders.
        if (scheme.equalsIgnoreCase(authority))
            authority=null;

        UriOperator operator;

        // Each connect type selects an ApiLocation and, like LOCAL, passes the scheme as the
        // authority too; cached connect, Dropbox and Box operators come back with offline enabled
        // on their root.
        switch (operatorType) {
            case CONNECT_DEV_A:
                operator = buildConnectOperator(new DevApiLocation(),scheme, scheme, operatorType, owner, authenticatedUser, injector);
                break;
            case CONNECT_QE_A:
                operator = buildConnectOperator(new QeAApiLocation(),scheme, scheme, operatorType, owner, authenticatedUser, injector);
                break;
            case CONNECT_QE_B:
                operator = buildConnectOperator(new QeBApiLocation(),scheme, scheme, operatorType, owner, authenticatedUser, injector);
                break;
            case CONNECT_STAGING:
                operator = buildConnectOperator(new StagingApiLocation(),scheme, scheme, operatorType, owner, authenticatedUser, injector);
                break;
            case CONNECT_PRODUCTION:
                operator = buildConnectOperator(new ProductionApiLocation(),scheme, scheme, operatorType, owner, authenticatedUser, injector);
                break;
            case DROPBOX:
                operator = buildDropboxOperator(scheme, authority, owner, authenticatedUser, injector);
                break;
            case LOCAL:
                operator = buildFileOperator(scheme, scheme, owner, injector);
                break;
            case BOX:
                operator = buildBoxOperator(scheme, authority, owner, authenticatedUser, injector);
                break;
            case CONNECT_UNCACHED_QA:
                operator = buildUncachedConnectOperator(new QeAApiLocation(),scheme, scheme, operatorType, owner, authenticatedUser, injector);
                break;
            case CONNECT_UNCACHED_PRODUCTION:
                operator = buildUncachedConnectOperator(new ProductionApiLocation(), scheme, scheme, operatorType, owner, authenticatedUser, injector);
                break;
            default:
                throw new IllegalArgumentException("Unkown type:" + operatorType.name());
        }
        // The new operator is returned unregistered.
        return operator;
	}


	
	@Override
	public void notifyContextChange(Context context){
		// Stored first so the loop below and later builds use the new context.
		this.context = context;
        // Replaces the injector with the one RoboGuice keeps for this context.
        injector = RoboGuice.getInjector(context);
		for(String k : operatorMap.keySet()){
			UriOperator operator = operatorMap.get(k);
			operator.getContextManager().setContext(context);
		}
	}

	private UriOperator buildFileOperator(String scheme, String authority, String owner, Injector injector){
		return operatorFactory.createFileOperator(scheme, authority, new ExternalStorageImpl(context), new TmpStorageImpl(context), context);
	}
	
	/**
	 * Builds the cached connect operator, then looks up its root record in CacheTable and turns
	 * offline on if it is off, so the root is offline-enabled when the operator is returned.
	 */
	private UriCacheOperator buildConnectOperator(ApiLocation apiLocation, String scheme, String authority, OperatorMeta.Operator operatorType, String owner, String authenticatedUser, Injector injector){
		UriCacheOperator cache;

        cache = operatorFactory.createCachedConnectOperator(scheme, owner, authenticatedUser, operatorType, apiLocation, context);
		Meta cacheMeta = CacheTable.getRootMeta(cache.getRoot(), cache.getScheme());
		if(!cache.isOfflineEnabled(cacheMeta)){
			cache.setOfflineEnabled(cacheMeta, true);
		}
		return cache;
	}

    /**
     * Unlike the cached builders, this one sets no offline flag.
     */
    private UriOperator buildUncachedConnectOperator(ApiLocation apiLocation, String scheme, String authority, OperatorMeta.Operator operatorType, String owner, String authenticatedUser, Injector injector){
        return operatorFactory.createUncachedConnectOperator(scheme, owner, authenticatedUser, operatorType, apiLocation, context);
    }
	private UriCacheOperator buildDropboxOperator(String scheme, String authority, String owner, String authenticatedUser, Injector injector){
		UriCacheOperator cache= operatorFactory.createCachedDropboxOperator(scheme, owner, authenticatedUser, context);
		Meta cacheMeta = CacheTable.getRootMeta(cache.getRoot(), cache.getScheme());
		if(!cache.isOfflineEnabled(cacheMeta)){
			cache.setOfflineEnabled(cacheMeta, true);
		}
		return cache;
	}
	
	private UriCacheOperator buildBoxOperator(String scheme, String authority, String owner, String authenticatedUser, Injector injector){
		UriCacheOperator cache = operatorFactory.createCachedBoxOperator(scheme, owner, authenticatedUser, context);
		Meta cacheMeta = CacheTable.getRootMeta(cache.getRoot(), cache.getScheme());
		if(!cache.isOfflineEnabled(cacheMeta)){
			cache.setOfflineEnabled(cacheMeta, true);
		}
		return cache;
	}

	protected void onUserLogout(@Observes LogoutEvent event){
		// Keys are copied first, so removal walks a fixed snapshot of the operators registered at
		// logout.
		List<String> accounts = new ArrayList<String>(operatorMap.keySet());
		for( String k : accounts)
			remove(operatorMap.get(k));
	}

    @Override
    public ConnectOperatorImpl getConnectOperator(){
        ConnectOperatorImpl remoteOperator = null;
        // values() order is not defined, so when several connect operators are registered, which
        // one is returned is not fixed.
        for(UriOperator operator : operatorMap.values()){
            if(operator == null)
                continue;

            String opType = operator.getOperatorType().toString();
            // The first operator whose type string starts with "connect" or "CONNECT" is used; a
            // cached one gives its remote operator. Returns null when no operator matches.
            if(opType.startsWith("connect") || opType.startsWith("CONNECT")){
                remoteOperator = (ConnectOperatorImpl) (operator instanceof UriCacheOperator ? ((UriCacheOperator)operator).getRemoteOperator() : operator);
                break;
            }
        }
        return remoteOperator;
    }


}
