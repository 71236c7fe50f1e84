/*
 * Serves the local file system as a URI source. It lists folders, describes files and sends
 * changes to the mutator dispatcher. The constructor registers this operator with the context
 * manager, the accounts manager and the dispatcher's mutator, so those objects can reach it later.
 * Listing results are passed back through callbacks and sorted with MetaComparator. Editing and
 * fetching use the file in place: the returned location is the item's own URI. Remote features
 * such as accounts checks, versioning and tasks either succeed at once, do nothing, return null or
 * throw AbstractMethodError.
 */
package com.prilenex.android.manager.uri.impl;

import android.content.Context;
import android.net.Uri;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.prilenex.android.manager.persistence.ExternalStorageImpl;
import com.prilenex.android.manager.persistence.LocalStorage;
import com.prilenex.android.manager.uri.CheckoutManager;
import com.prilenex.android.manager.uri.FileMeta;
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
import com.prilenex.android.util.FilenameUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;

public class FileOperatorImpl implements UriOperator {

	private final UriMutatorDispatcher mutatorDispatcher;
	private final LocalStorage cacheStorage;
	private final String authority;
	private final UriIndexer indexer;
	private final UriContextManager contextManager;
	private final String scheme;
	private final CheckoutManager checkoutManager = new DummyCheckoutManagerImpl();
	private final OperatorMeta.Operator operatorType = OperatorMeta.Operator.LOCAL;
	private final UriOperatorAccounts accountManager;
	
	// all lowercase
	private final List<String> extensionFilter;
	/**
	 * Replaced as a whole by setSupportedMimeTypes and handed out live by getSupportedMimeTypes.
	 */
	private final Set<String> supportedMimeTypes;

	@Inject
	public FileOperatorImpl(
			@Named("CacheStorage") LocalStorage cacheStorage,
			@Named("TempStorage") LocalStorage tempStorage, 
			UriMutatorDispatcher mutatorDispatcher, 
			@Named("Authority") String authority, 
			@Named("Scheme") String scheme, 
			UriIndexer indexer, 
			UriContextManager contextManager, 
			UriOperatorAccounts accountManager) {
		
		this.cacheStorage = cacheStorage;
		this.mutatorDispatcher = mutatorDispatcher;
		this.authority = authority;
		this.scheme = scheme;
		this.indexer = indexer;
		this.contextManager = contextManager;
		this.accountManager = accountManager;
		
		extensionFilter = new ArrayList<String>();
		supportedMimeTypes = new HashSet<String>();
		
		contextManager.setDependencies(this);
		accountManager.setDependencies(this);
		
		// The initial set comes from FilenameUtil and can be replaced later.
		setSupportedMimeTypes(FilenameUtil.getSupportedMimeTypes());
		mutatorDispatcher.getMutator().setDependencies(this);
		
		if (cacheStorage instanceof ExternalStorageImpl) {
			// Applies only when the cache storage is external, where the external path is resolved
			// from the context and passed to verifyPath.
			File externalPath = ExternalStorageImpl.getUnverifiedExternalPath(contextManager.getContext());
			ExternalStorageImpl.verifyPath(externalPath);
		}
	}
	
	@Override
	public boolean exists(Uri source) {
		return uriToFile(source).exists();
	}


	@Override
	public boolean nameExists(Uri source, String name) {
		// The name is resolved as a child of the source folder.
		File file = new File(source.getPath(), name);
		return file.exists();
	}
	
	@Override
	public boolean contentsExists(Uri source) {
		return uriToFile(source).exists();
	}

	
	@Override
	public void getAll(Meta item, Callbacks callback) {
	}

	@Override
	public void clear() {
	}

	@Override
	public void get(Meta item, Callbacks callbacks) {

		// A null item means the storage root is listed.
		final Uri uri = (item == null) ? cacheStorage.getPath() :item.getUri();

		String path = uri.getPath();
		
		File file = new File(path);

		List<Meta> children = new ArrayList<Meta>();

		Meta container = file2Meta(file);

		// A file item gets its own metadata and an empty child list; any type other than file or
		// folder also gets an empty list.
		if (item != null && item.getType().equalsIgnoreCase("file")) {

			callbacks.onComplete(container, children);

		} else {

			// without an item the storage root folder is listed
			if (item == null || item.getType().equalsIgnoreCase("folder")) {

				File[] contents = file.listFiles();

				if (contents == null) {

					// listFiles returns null when the path is not a readable folder, and this is
					// reported as a cancel rather than an empty folder.
					callbacks.onCancelled();

					return;
				}

				for (int i = 0; i < contents.length; i++) {

					// intentionally skip hidden files and folders.
					if (contents[i].isHidden()) continue;

					boolean isDir = contents[i].isDirectory();
					
					if (!isDir) {

						String extension = FilenameUtils.getExtension(contents[i].getName());

						// Folders are never filtered. For files the extension is lowercased, so
						// "Scan.PDF" passes a filter of "pdf", while a file without an extension
						// fails any non-empty filter.
						if (extensionFilter.size() > 0) {
							if (!extensionFilter.contains(extension.toLowerCase()))
								continue;
						}

					} 

					Meta meta = file2Meta(contents[i]);
					children.add(meta);
				}

				Collections.sort(children,  new MetaComparator());
			}
		
			callbacks.onComplete(container, children);
		}
		
	}


	@Override
	public UriMutatorDispatcher getMutator() {
		return mutatorDispatcher;
	}

	@Override
	public void modify(UriCommand command, UriMutator.OnMutateCallback events, boolean updateCache) {
		
		mutatorDispatcher.execute(command, events, updateCache);
	}


	@Override
	public Uri getRoot() {
		return cacheStorage.getPath();
	}


	@Override
	public void finishedEdit(Meta item) {
		
		
	}

	@Override
	public CheckoutManager getCheckoutManager() {	
		return checkoutManager;
	}

	@Override
	public boolean isModified(Meta item) {
		return false;
	}

	public File uriToFile(Uri uri) {
		
		return new File(uri.getPath());
	}

	
	@Override
	public void getFile(Meta item, GetFileCallback callback) {
	
		Uri uri = item.getUri();
			
		File file = new File(uri.getPath());
		String name = file.getName();
		
		// No copy is made; the metadata points at the original file, and the MIME type comes from
		// the file name.
		FileMeta meta = new FileMeta(uri, FileMeta.extractMime(name));
		meta.setLocation(uri);

		callback.onSuccess(meta);			
	}
	
	
	@Override
	public void edit(Meta item, boolean secure, boolean performRemoteVersionCheck, EditFileCallback callback) {
		
		Uri uri = item.getUri();
		
		File file = new File(uri.getPath());

		String name = file.getName();
		
		FileMeta meta = new FileMeta(uri, FileMeta.extractMime(name));
		
		meta.setAuthority(getAuthority());
		meta.setLocation(uri);

		// The file is ready at once because it is already local, so false is passed.
		callback.onReady(meta, false);			
	}

	@Override
	public String getAuthority() {
		return authority;
	}


	@Override
	public UriIndexer getIndexer() {
		// The operator is set on each call, so the indexer always points to this operator when it
		// is returned.
		indexer.setOperator(this);
		return indexer;
	}


	@Override
	public String getScheme() {
		return scheme;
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
		return operatorType;
	}


	@Override
	public void getReady(UriOperator.GetReadyCallback callback) {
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
	public boolean hasAuthority(String authority) {
		// A null argument returns false, because String.equals(null) is false.
		return getAuthority().equals(authority);
	}


	@Override
	public boolean isLocal(Uri location) {
		return true;
	}



	@Override
	public String getMime(Meta item) {
		
		String extension = FilenameUtils.getExtension(item.getName());
		
		// For example, "report.pdf" gives "application/pdf", and a name without an extension gives
		// "application/".
		return "application/"+extension;
		
	}


	@Override
	public void setServiceStatusListener(ServiceStatusListener listener) {
	}


	@Override
	public void setExtensionFilter(List<String> extensionFilter) {
		
		// Entries are lowercased on the way in, to match the lowercased file extensions checked in
		// get().
		this.extensionFilter.clear();
		
		for (String s : extensionFilter) 
			this.extensionFilter.add(s.toLowerCase());
		
	}


	@Override
	public List<String> getExtensionFilter() {	
		// A read-only view, so it reflects later calls to setExtensionFilter.
		return Collections.unmodifiableList(extensionFilter);
	}


	@Override
	public List<String> getVetos() {
		// A single fixed veto is returned for the local file system.
		return Arrays.asList("disallow_duplicates");
	}

	
	@Override
	public String getUniqueName(String originalName, Uri parent, boolean isDirectory) {	
		return UriHelper.getUniqueName(originalName, parent, isDirectory, this);
	}


	@Override
	public Set<String> getSupportedMimeTypes() {
		return supportedMimeTypes;
	}


	@Override
	public void setSupportedMimeTypes(Set<String> mimeTypes) {
		this.supportedMimeTypes.clear();
		this.supportedMimeTypes.addAll(mimeTypes);
	}


	@Override
	public UriOperatorAccounts getAccountsManager() {
		return accountManager;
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

	private Meta file2Meta(File file) {

		Uri uri = Uri.fromFile(file);

		Meta meta = new Meta(uri, getAuthority());

		meta.setName(file.getName());

		boolean isDir = file.isDirectory();
		
		if (isDir) {
			// Folders and files get the default new-item permissions for their kind, and the
			// parent URI comes from the file's parent path.
			meta.setPermissions(Meta.NEW_FOLDER_PERMISSIONS);
		} else {
			meta.setPermissions(Meta.NEW_FILE_PERMISSIONS);	
		}
		
		meta.setType((isDir) ?"FOLDER":"FILE");
		meta.setModified(file.lastModified());
		meta.setParent(Uri.fromFile(new File(file.getParent())));

		return meta;
	}
	
}
