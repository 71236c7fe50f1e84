/*
 * Presents an ordered list of operators as a single operator. A read goes to every listed
 * operator, to the exclude operator and to the primary, and the answers are merged once all of
 * them have arrived. A write goes to every listed operator, blocks until each one has completed,
 * and hands only the primary's outcome to the caller. Existence and authority checks ask the
 * operators in list order and stop at the first yes. Many other UriOperator methods throw
 * AbstractMethodError, so callers can use only the proxied subset.
 */
package com.prilenex.android.manager.uri.impl;

import android.content.Context;
import android.net.Uri;

import com.prilenex.android.manager.uri.CheckoutManager;
import com.prilenex.android.manager.uri.Meta;
import com.prilenex.android.manager.uri.OperatorMeta;
import com.prilenex.android.manager.uri.UriCacheOperator;
import com.prilenex.android.manager.uri.UriCommand;
import com.prilenex.android.manager.uri.UriContextManager;
import com.prilenex.android.manager.uri.UriIndexer;
import com.prilenex.android.manager.uri.UriMutator;
import com.prilenex.android.manager.uri.UriMutatorDispatcher;
import com.prilenex.android.manager.uri.UriOperator;
import com.prilenex.android.manager.uri.UriOperatorAccounts;
import com.prilenex.android.manager.uri.UriTasksService;
import com.prilenex.android.util.FilenameUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

/**
 * Operator wrapping a set of operators. The list of operators is sequenced, the
 * first entry is the "fall-back" operator
 */
public class ProxyOperatorImpl implements UriOperator {
	protected final String authority;
	protected final UriOperator primary;
	protected final UriOperator exclude;
	private UriContextManager contextManager;
	protected final List<UriOperator> operators;
	protected final UriCacheOperator resolver;
	protected final UriIndexer indexer;
	private final List<String> extensionFilter;
	private final Set<String> supportedMimeTypes;
	private final List<ProxiedCallback> callbackList;

	/**
	 * The operator list is stored by reference, not copied, and must contain primary or
	 * construction fails. The exclude operator is not required to be in the list. The indexer is
	 * bound to this proxy.
	 */
	public ProxyOperatorImpl(String authority, UriOperator primary,
			UriCacheOperator resolver, UriOperator exclude,
			final List<UriOperator> orderedOperators) {
		this.authority = authority;
		this.operators = orderedOperators;
		this.exclude = exclude;
		this.primary = primary;
		if (!this.operators.contains(primary)) {
			throw new IllegalArgumentException(
					"Primary operator is not in sequenced operator list");
		}
		this.indexer = new UriIndexerImpl();
		this.indexer.setOperator(this);
		this.extensionFilter = new ArrayList<String>();
		this.supportedMimeTypes = new HashSet<String>();
		this.resolver = resolver;
		this.callbackList = new ArrayList<ProxiedCallback>();
	}

	/**
	 * Simple class for containing a UriOperator.OnGetCallback and tracking its
	 * completed status
	 */
	private class ProxiedCallback {
		private final UriOperator.Callbacks callback;
		private final OnGetCallback excludeCallback;
		private final OnGetCallback parentCallback;
		private final Meta item;
		/**
		 * Holds one OnGetCallback per listed operator and is filled in the constructor. Together
		 * with excludeCallback and parentCallback, a read therefore waits for operators.size() + 2
		 * answers.
		 */
		Map<UriOperator, OnGetCallback> callbackMap = new HashMap<UriOperator, OnGetCallback>();
		/**
		 * Records one operator's answer. Not-found and permission-denied mark it completed with an
		 * empty sub-item list and a null item, so that operator adds nothing to the merge.
		 */
		private class OnGetCallback implements UriOperator.Callbacks {
			private List<Meta> subItems = new ArrayList<Meta>();
			private Map<Uri, Meta> itemMap;
			private Meta item = null;
			private boolean completed = false;
			
			public void onComplete(Meta source, List<Meta> subItems) {
				this.subItems = subItems;
				this.item = source;
				completed = true;
				// Every outcome ends by asking the owner whether all answers are in; only the call
				// that supplies the last answer runs the merge.
				onInternalCallbackComplete();
			}

			public void onCancelled() {
				// A cancelled read is treated as impossible and thrown instead of being counted as
				// completed.
				throw new IllegalStateException("Should not happen");
			}
			public void onItemNotFound(Meta id){
			 completed = true;
			 onInternalCallbackComplete();
			}
			public void onPermissionDenied() {  
				completed = true;
				onInternalCallbackComplete();
			}

			public List<Meta> getSubItems() {
				return subItems;
			}
			
			public Meta getItem(){
				return item;
			}

			public boolean isCompleted() {
				return completed;
			}
			
			public Map<Uri, Meta> getItemMap(){
				// Built once from subItems on first use and then cached; when URIs repeat, the
				// later entry wins. It is read only from onComplete, after every answer is in.
				if (itemMap == null){
					Map<Uri, Meta> map = new HashMap<Uri, Meta>();
					for (Meta item: subItems){
						map.put(item.getUri(), item);
					}
					itemMap = map;
				}
				return itemMap;
			}
		}
	
		
		public void fetch()
		{
			// The primary is asked twice: once for parentCallback and once as an entry in
			// operators, each time with its own callback.
			exclude.get(item, excludeCallback);
			primary.get(item, parentCallback); 
			for (UriOperator operator : operators)
			{
				 
				OnGetCallback internalCallback = callbackMap.get(operator);
				operator.get(item, internalCallback);				
			}
			
		}
		public ProxiedCallback(Meta item, UriOperator.Callbacks callback) {
			callbackMap = new HashMap<UriOperator, OnGetCallback>();
			this.callback = callback;
			this.excludeCallback = new OnGetCallback(); 
			parentCallback  = new OnGetCallback();
			this.item = item;
			for (UriOperator operator : operators)
			{
				OnGetCallback internalCallback = new OnGetCallback();
				callbackMap.put(operator, internalCallback);
			}
		}

		private void onInternalCallbackComplete() {
			if (testCompleted()){
				onComplete();
			}
		}

		/**
		 * Example: with two listed operators, completion needs the exclude, parent and both
		 * operator callbacks, four in all; this returns false until the fourth has finished.
		 */
		private boolean testCompleted() {
			if (!excludeCallback.isCompleted()) {
				return false;
			}
			if(!parentCallback.isCompleted())
			{
				return false;
			}
			for (UriOperator operator : callbackMap.keySet()) {
				if (!callbackMap.get(operator).isCompleted()) {
					return false;
				}
			}
			return true;
		}

		private void onComplete() {
			// The request leaves callbackList once its merge begins; get added it to the list
			// before calling fetch.
			synchronized (callbackList) {
				callbackList.remove(this);
			}
			Map<String, Meta> allItems = new HashMap<String, Meta>();
			/*
			 * Combine the lists, later operators take priority.
			 */
			
			List<UriOperator> reversed = new ArrayList<UriOperator>(operators);
			// Operators are walked from last to first, and put replaces entries by URI string. For
			// operators [A, B] that both return URI u, B's item is stored first and A's then
			// overwrites it, so the earlier operator's entry wins.
			Collections.reverse(reversed);
			List<Meta> excludedItems = excludeCallback.getSubItems();
			List<String> excludedUris = new ArrayList<String>();
			// Any item whose URI string the exclude operator listed is dropped from every
			// operator's results.
			for (Meta item : excludedItems) {
				excludedUris.add(item.getUri().toString());
			}
			Meta parentItem = parentCallback.getItem();
			for (UriOperator operator : reversed) {
				List<Meta> items = callbackMap.get(operator).getSubItems(); 
				for (Meta item : items) {
					if(!excludedUris.contains(item.getUri().toString()) && FilenameUtil.supportedItem(item,getExtensionFilter()))
					{
						allItems.put(item.getUri().toString(), item);
						// When the primary also returned a kept item, setState copies the
						// primary's entry onto that item, whichever operator supplied it. This
						// changes the stored Meta itself.
						if (callbackMap.get(primary).getItemMap().containsKey(item.getUri()))
						{
							Meta state = callbackMap.get(primary).getItemMap().get(item.getUri());
							item.setState(state);
						}
					}
				}
				// parentItem starts as the primary's answer and is replaced by each operator's
				// non-null item in turn, so it ends as the item from the earliest operator in the
				// list that found it.
				if(callbackMap.get(operator).getItem() != null)
				{
					parentItem = callbackMap.get(operator).getItem();
				}
			}
			List<Meta> allItemList = new ArrayList<Meta>(allItems.values());

			Collections.sort(allItemList, new MetaComparator()); 
			// The request is reported as not found only when the parent call and every operator
			// found nothing, and the merged sub-items are then discarded.
			if(parentItem == null)
			{ 
				callback.onItemNotFound(item);
			} 
			else
			{
			    callback.onComplete(parentItem, allItemList);
			}
		}
	}

	@Override
	public void get(Meta item, final UriOperator.Callbacks callback) {		 
		// callbackList holds each pending read; it is changed only under a lock on the list
		// itself.
		ProxiedCallback pCallback = new ProxiedCallback(item, callback);
		synchronized (callbackList) {
			callbackList.add(pCallback);
		}
		pCallback.fetch();
	}

	@Override
	public boolean exists(Uri source) {
		boolean retValue = false;
		// Returns true as soon as one operator reports the URI, asking in list order; the
		// operators after it are not asked.
		for (UriOperator operator : operators) {
			if (operator.exists(source)) {
				retValue = true;
				break;
			}
		}
		return retValue;
	}

	@Override
	public boolean nameExists(Uri parent, String newName) {
		boolean retValue = false;
		for (UriOperator operator : operators) {
			if (operator.nameExists(parent, newName)) {
				retValue = true;
				break;
			}
		}
		return retValue;
	}

	@Override
	public boolean contentsExists(Uri uri) {
		boolean retValue = false;
		for (UriOperator operator : operators) {
			if (operator.contentsExists(uri)) {
				retValue = true;
				break;
			} 
		}
		return retValue;
	}

	@Override
	public void getFile(Meta item, final GetFileCallback callback) {
		// File fetches are not proxied, so this throws on every call.
		throw new AbstractMethodError();
	}

	@Override
	public void getAll(Meta item, Callbacks callback) {
		throw new AbstractMethodError();		
	}
	
	@Override
	public String getAuthority() {
		return authority;
	}

	@Override
	public Uri getRoot() {
		throw new AbstractMethodError();
	}

	@Override
	public UriMutatorDispatcher getMutator() {
		throw new AbstractMethodError();
	}

	/**
	 * Callback wrapper for the mutator. Records the result of a single
	 * operator and counts down the shared latch on completion.
	 */
	class MutatorCallback implements UriMutator.OnMutateCallback {
		private final CountDownLatch latch;
		private Meta resultItem;
		private boolean success;

		public MutatorCallback(CountDownLatch latch) {
			this.latch = latch;
			resultItem = null;
			success = false;
		}

		@Override
		public void onComplete() {
			// The latch counts down only here, so every operator must call onComplete for modify
			// to return.
			latch.countDown();
		}

		@Override
		public void onFailure() {
			success = false;
		}

		@Override
		public void onSuccess(Meta result) {
			resultItem = result;
			success = true;
		}

		public Meta getResultItem() {
			return resultItem;
		}

		public boolean isSuccess() {
			return success;
		}
	};

	/**
	 * Create a latch sized to the number of operators.
	 */
	private CountDownLatch getLatch() {
		// One count per listed operator; the exclude operator gets no count because modify never
		// sends it anything.
		return new CountDownLatch(operators.size());
	}

	@Override
	public void modify(UriCommand command,
			UriMutator.OnMutateCallback callback, final boolean local) {
		CountDownLatch latch = getLatch();
		// Keep an index of the callbacks so we can unpack the response after
		// the latch
		Map<UriOperator, MutatorCallback> callbacksByOperator = new HashMap<UriOperator, MutatorCallback>();
		for (UriOperator operator : operators) {
			MutatorCallback internalCallback = new MutatorCallback(latch);
			callbacksByOperator.put(operator, internalCallback);
			// Only the primary receives the local flag; every other operator is asked with local
			// set to false.
			operator.modify(command, internalCallback, local && operator == primary);
		}
		try {
			// Blocks the calling thread until every operator has called onComplete. If the thread
			// is interrupted, the interrupt flag is restored and the results gathered so far are
			// reported.
			latch.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		// Only the primary's outcome reaches callback, and the other operators' results are
		// discarded; for example, if the primary fails and another operator succeeds, the caller
		// gets onFailure.
		MutatorCallback internalCallback = callbacksByOperator.get(primary);
		if(internalCallback.isSuccess())
			callback.onSuccess(internalCallback.getResultItem());
		else
			callback.onFailure();
		
		// onComplete follows the single onSuccess or onFailure in either case.
		callback.onComplete();
	}

	@Override
	public CheckoutManager getCheckoutManager() {
		throw new AbstractMethodError();
	}

	@Override
	public boolean isModified(Meta item) {
		throw new AbstractMethodError();
	}

	@Override
	public UriIndexer getIndexer() {
		return indexer;
	}

	@Override
	public String getScheme() {
		return primary.getScheme();
	}

	@Override
	public boolean hasAuthority(String authority) {
		boolean retValue = false;
		for (UriOperator operator : operators) {
			if (operator.hasAuthority(authority)) {
				retValue = true;
				break;
			}
		}
		return retValue;
	}

	@Override
	public void edit(Meta item, boolean secure,
			boolean performCacheCheck, final EditFileCallback callback) {
		throw new AbstractMethodError();
	}

	@Override
	public void finishedEdit(Meta item) { 
	}

	@Override
	public void clear() {
		throw new AbstractMethodError();
	}

	@Override
	public void clearEdit(Uri item, ClearEditFileCallback callback) {
		throw new AbstractMethodError();
	}

	@Override
	public UriContextManager getContextManager() {
		return contextManager;
	}

	@Override
	public OperatorMeta.Operator getOperatorType() {
		return primary.getOperatorType();
	}

	@Override
	public void getReady(GetReadyCallback callback) {
		// Reports ready at once, without asking the wrapped operators.
		callback.onSuccess();
	}

	@Override
	public void getAuthenticationDetails(Context context,
			GetReadyCallback callback) {
		throw new AbstractMethodError();
	}

	@Override
	public String getMime(Meta item) {
		throw new AbstractMethodError();
	}

	@Override
	public boolean isLocal(Meta item) {
		throw new AbstractMethodError();
	}

	@Override
	public boolean isLocal(Uri item) {
		throw new AbstractMethodError();
	}
	
	@Override
	public void setServiceStatusListener(ServiceStatusListener listener) {
	}

	@Override
	public List<String> getExtensionFilter() {
		// Returns a read-only view of the live list. setExtensionFilter stores entries in lower
		// case, so "PDF" becomes "pdf", and onComplete filters the merged items with this list.
		return Collections.unmodifiableList(extensionFilter);
	}

	@Override
	public void setExtensionFilter(List<String> extensionList) {
		extensionFilter.clear();
		for (String ext:extensionList)
		{
			extensionFilter.add(ext.toLowerCase());
		}
	}

	@Override
	public List<String> getVetos() {
		return UriOperator.EMPTY_VETOS;
	}

	@Override
	public String getUniqueName(String originalFileName, Uri parent,
			boolean isNewDirectory) {
		// Returns the name unchanged; no operator is asked about name clashes.
		return originalFileName;
	}

	@Override
	public Set<String> getSupportedMimeTypes() {
		// Returns the live set itself, and setSupportedMimeTypes replaces its contents in place.
		return supportedMimeTypes;
	}

	@Override
	public void setSupportedMimeTypes(Set<String> mimeTypes) {
		supportedMimeTypes.clear(); 
		supportedMimeTypes.addAll(mimeTypes);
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
	
	@Override
	public UriOperatorAccounts getAccountsManager() {
		throw new AbstractMethodError();
	}
}
