/*
 * Connects the app's URI operator interface to Box cloud storage. The constructor registers this
 * object with the mutator dispatcher, indexer, context manager and accounts manager, then reads
 * the saved auth token and the application-wide Box client. get and getFile each run on a new
 * thread: get turns a folder listing or one file's metadata into Meta objects through BoxHelper
 * and reports them via Callbacks, and getFile downloads content into a temp file while a
 * DownloadingState on the URI blocks a second download. getReady checks the saved token against
 * the account service, and getAuthenticationDetails starts the OAuth screen.
 */
package com.prilenex.android.manager.uri.impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;

import com.box.androidlib.Box;
import com.box.androidlib.DAO.User;
import com.box.androidlib.ResponseListeners.GetAccountInfoListener;
import com.box.boxandroidlibv2.BoxAndroidClient;
import com.box.boxandroidlibv2.activities.OAuthActivity;
import com.box.boxandroidlibv2.dao.BoxAndroidFile;
import com.box.boxandroidlibv2.dao.BoxAndroidFolder;
import com.box.boxandroidlibv2.dao.BoxAndroidOAuthData;
import com.box.boxjavalibv2.BoxConnectionManagerBuilder;
import com.box.boxjavalibv2.dao.BoxCollection;
import com.box.boxjavalibv2.dao.BoxTypedObject;
import com.box.boxjavalibv2.exceptions.AuthFatalFailureException;
import com.box.boxjavalibv2.exceptions.BoxServerException;
import com.box.boxjavalibv2.filetransfer.IFileTransferListener;
import com.box.boxjavalibv2.jsonparsing.IBoxJSONParser;
import com.box.boxjavalibv2.requests.requestobjects.BoxPagingRequestObject;
import com.box.restclientv2.exceptions.BoxRestException;
import com.box.restclientv2.requestsbase.BoxDefaultRequestObject;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.prilenex.android.PrilenexApplication;
import com.prilenex.android.manager.persistence.LocalStorage;
import com.prilenex.android.manager.state.StateManager;
import com.prilenex.android.manager.state.impl.DownloadingState;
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
import com.prilenex.android.service.box.BoxHelper;
import com.prilenex.android.util.FilenameUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;

public class BoxOperatorImpl implements UriOperator {
	
	/**
	 * Shared-preferences file and keys: AUTH_TOKEN holds the token that getReady checks, and
	 * AUTH_KEY holds the JSON OAuth data that loadSavedAuth parses.
	 */
	public static final String PREFS_FILE_NAME = "prefs";
	public static final String PREFS_KEY_AUTH_TOKEN = "AUTH_TOKEN";
	public static final String PREFS_KEY_AUTH_STRING = "AUTH_KEY";

	/**
	 * API_KEY is used only by the older Box library in getReady; CLIENT_ID and APP_SECRET build
	 * the v2 client and the OAuth intent.
	 */
	private static final String API_KEY = "YOUR_BOX_API_KEY";
	private static final String CLIENT_ID = "YOUR_BOX_CLIENT_ID";
	private static final String APP_SECRET = "YOUR_BOX_CLIENT_SECRET";

	/**
	 * Taken from the context manager in the constructor; later code casts it to Activity to reach
	 * the PrilenexApplication.
	 */
	Context ctx;
	private final UriOperatorAccounts accountManager;
	private UriContextManager contextManager;
	private String authToken; 
	private final UriMutatorDispatcher mutatorDispatcher;
    private final UriIndexer indexer;
    private final String authority;
    private final String scheme;
    private final List<String> extensionFilter;
    private final Set<String> supportedMimeTypes;
    private final LocalStorage tempStorage;
    /**
     * Always the same dummy instance, returned by getCheckoutManager.
     */
    private final CheckoutManager checkoutManager = new DummyCheckoutManagerImpl();
    /**
     * Starts as the application's shared client; authenticate replaces it and also stores the new
     * client back in the application.
     */
    private BoxAndroidClient mClient;


    @Inject
    public BoxOperatorImpl(@Named("TempStorage") LocalStorage tempStorage, 
    					   UriMutatorDispatcher mutatorDispatcher,
                           @Named("Authority") String authority, 
                           @Named("Scheme") String scheme, 
                           UriIndexer indexer,
                           UriContextManager contextManager,
                           UriOperatorAccounts accountManager) {
        // authority is the one argument checked, because hasAuthority and getAuthority depend on
        // it.
        if (authority == null) {
            throw new NullPointerException();
        }

        this.tempStorage = tempStorage;
        this.mutatorDispatcher = mutatorDispatcher;
        // The mutator, indexer, context manager and accounts manager receive this before
        // extensionFilter and supportedMimeTypes are assigned, so those two fields are still null
        // while setDependencies runs.
        this.mutatorDispatcher.getMutator().setDependencies(this);
        this.authority = authority;
        this.scheme = scheme;
        this.indexer = indexer;
        this.contextManager = contextManager;
        this.accountManager = accountManager;
        this.indexer.setOperator(this);
        this.contextManager.setDependencies(this);
        this.accountManager.setDependencies(this);

        this.extensionFilter = new ArrayList<String>();
        this.supportedMimeTypes = new HashSet<String>();
        setSupportedMimeTypes(FilenameUtil.getSupportedMimeTypes());
        // Needs contextManager set above, since getContextManager returns that field.
        ctx = this.getContextManager().getContext();
		// Null when no token was saved, which getReady takes to mean that login is needed.
		authToken = ctx.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE).getString(PREFS_KEY_AUTH_TOKEN, null);
		// The context must be an Activity whose application is a PrilenexApplication, or these
		// casts throw ClassCastException. The shared client is read here and may later be replaced
		// by authenticate().
		this.mClient = ((PrilenexApplication) ((Activity)ctx).getApplication()).getClient();

    }
    
	@Override
	public boolean exists(Uri source) {
        throw new AbstractMethodError();
	}

	@Override
	public boolean nameExists(Uri parent, String name) {
        throw new AbstractMethodError();
	}

	@Override
	public boolean contentsExists(Uri source) {
        throw new AbstractMethodError();
	}

	@Override
	public boolean isModified(Meta item) {
        throw new AbstractMethodError();
	}

	@Override
	public void get(final Meta item, final Callbacks callbacks) {
		// Runs the network calls off the calling thread, so callbacks fire on the worker thread.
		// The type is compared case-insensitively; an item that is neither "folder" nor "file"
		// starts neither fetch and triggers no callback.
		Runnable r = new Runnable() {
			public void run() {
				if( item.getType().equalsIgnoreCase("folder")) {
					getFolder(item, callbacks);
				}
				if (item.getType().equalsIgnoreCase("file")) {
					getFileItem(item, callbacks);
				}
			}
		};
		new Thread(r).start();
		
	}

	/**
	 * Not implemented for Box.
	 */
	@Override
	public UriTasksService getTasksService() {
		return null;
	}

    /**
     * Not implemented for Box.
     */
	@Override
	public String getEnvironmentUrl() {
		return null;
	}

    /**
     * Not implemented for Box.
     */
	@Override
	public String getPresentableEnvironmentUrl() {
		return null;
	}

	/**
	 * Fetches one file's metadata and reports it as the base item with an empty child list; each
	 * Box error leads to onCancelled instead.
	 */
	private void getFileItem(Meta item, Callbacks callbacks) {
		try {
			Log.e("getFileItem", "ENTERED GETFILEITEM");
			// Asks the server for only the listed fields, which BoxHelper needs to build the Meta.
			BoxDefaultRequestObject bro = new BoxDefaultRequestObject();
	        bro.getRequestExtras().addField("name");
	        bro.getRequestExtras().addField("description");
	        bro.getRequestExtras().addField("etag");
	        bro.getRequestExtras().addField("modified_at");
	        bro.getRequestExtras().addField("parent");
	        bro.getRequestExtras().addField("type");

	        try {
	          	BoxAndroidFile file =  (BoxAndroidFile) mClient.getFilesManager().getFile(item.getId(), bro);
	          	List<Meta> items = new ArrayList<Meta>();
	          	Meta baseItem = BoxHelper.getItem(this.getScheme(), this.getAuthority(), file);
	          	callbacks.onComplete(baseItem, items);

	          } catch (BoxRestException e) {
	          	Log.e("getFileItem", "Error: " + e.getMessage());
	          	callbacks.onCancelled();
	          } catch (BoxServerException e) {
	              	Log.e("getFileItem", "Error: " + e.getMessage());
	            	callbacks.onCancelled();
	            } catch (AuthFatalFailureException e) {
	               	Log.e("getFileItem", "Error: " + e.getMessage());
	              	callbacks.onCancelled();
	            }
	      } catch (NumberFormatException e) {
	        	e.printStackTrace();
	        	callbacks.onCancelled();
	      }
	}

	/**
	 * Lists a folder's children after first reloading the saved OAuth data, which may replace
	 * mClient.
	 */
	private void getFolder(Meta item, Callbacks callbacks) {
		Log.e("BOX GETFOLDER", "Reached getfolder");
		
		loadSavedAuth();
		
		List<Meta> items = new ArrayList<Meta>();
		// Items under the "box-queue" authority return only the folder's own metadata, with an
		// empty child list and no listing request.
		if ((item.getAuthority()).equals("box-queue")) {
			BoxAndroidFolder baf = null;
			try {
				baf = (BoxAndroidFolder) mClient.getFoldersManager().getFolder(item.getId(), null);
			} catch (BoxServerException e1) {
				Log.e("BoxServerException: ", e1.getMessage());
				callbacks.onCancelled();
				return;
			} catch (BoxRestException e1) {
				e1.printStackTrace();
				callbacks.onCancelled();
				return;
			} catch (AuthFatalFailureException e1) {
				e1.printStackTrace();
				callbacks.onCancelled();
				return;
			}
	    	Meta baseFolder = BoxHelper.getItem(this.getScheme(), this.getAuthority(), baf);
	    	callbacks.onComplete(baseFolder, items);		
		}
		else {
			BoxCollection itemsCollection = null;		
			try {
			    // One page of up to 900 entries starting at offset 0; entries past the first 900
			    // are not fetched.
			    BoxPagingRequestObject requestObj = BoxPagingRequestObject.pagingRequestObject(900, 0);
				requestObj.getRequestExtras().addField("name");
		        requestObj.getRequestExtras().addField("description");
		        requestObj.getRequestExtras().addField("etag");
		        requestObj.getRequestExtras().addField("modified_at");
		        requestObj.getRequestExtras().addField("parent");
		        requestObj.getRequestExtras().addField("type");
				Log.w("getid", "GETID IS: " + item.getId() + " - FOLDER NAME: " + item.getName() );
				itemsCollection = mClient.getFoldersManager().getFolderItems(item.getId(), requestObj);
				// A second request gets the folder itself, so the callback can report it as the
				// base item next to its children.
				BoxAndroidFolder baf = (BoxAndroidFolder) mClient.getFoldersManager().getFolder(item.getId(), null);

				if (itemsCollection != null) {
					ArrayList<BoxTypedObject> result = itemsCollection.getEntries(); 
					// Only folders and files are converted; other entry types are skipped. Each
					// converted item is kept only if FilenameUtil.supportedItem accepts it under
					// the current extension filter.
					for(BoxTypedObject boxObject : result) {
						if (boxObject instanceof BoxAndroidFolder) {
							BoxAndroidFolder folder = (BoxAndroidFolder) boxObject;
							Log.e("FOLDER: ", folder.getName());
							Meta currentItem = BoxHelper.getItem(this.getScheme(), this.getAuthority(), folder);
							if (FilenameUtil.supportedItem(currentItem, getExtensionFilter()))
				                items.add(currentItem);
				        }
				        if (boxObject instanceof BoxAndroidFile) {
				        	BoxAndroidFile file = (BoxAndroidFile) boxObject;
				        	Log.e("FILE: ", file.getName());
				        	Meta currentItem = BoxHelper.getItem(this.getScheme(), this.getAuthority(), file);
				        	if (FilenameUtil.supportedItem(currentItem, getExtensionFilter()))
				                items.add(currentItem);
				        }
					}
					// An empty folder still reaches onComplete, with an empty list.
					if (result.size() == 0) {
						Log.i("Empty Folder", "Folder name" + item.getName());
					}
			    	Meta baseFolder = BoxHelper.getItem(this.getScheme(), this.getAuthority(), baf);
			    	callbacks.onComplete(baseFolder, items);
			    	Log.e("getfolder completed", "onComplete should have been called");
				}
			} catch (BoxServerException e1) {
            	Log.e("BoxServerException: ", e1.getMessage());
            	callbacks.onCancelled();
            } catch (BoxRestException e1) {
            	e1.printStackTrace();
            	Log.e("RESTEXCEPTION IN getFOLDER", "Error is: " + e1.getMessage());
            	callbacks.onCancelled();
            } catch (AuthFatalFailureException e1) {
            	e1.printStackTrace();
            	callbacks.onCancelled();
            }
		}
	}
	
	/**
	 * Reads the stored OAuth JSON; when it is empty, nothing changes and null is returned.
	 * Otherwise it is parsed with the application's JSON parser and used to build a fresh client;
	 * a parse or auth exception falls through to the null return.
	 */
	private BoxAndroidOAuthData loadSavedAuth() {
		
		String authString = ctx.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE).getString(PREFS_KEY_AUTH_STRING, "");
		if (StringUtils.isNotEmpty(authString)) {
			try {
                IBoxJSONParser parser = ((PrilenexApplication) ((Activity)ctx).getApplication()).getJSONParser();
                BoxAndroidOAuthData data = parser.parseIntoBoxObject(authString, BoxAndroidOAuthData.class);
				authenticate(data);
				return data;
			} catch (Exception e) {};
		}
		return null;
	}
	
	/**
	 * Builds a new client from the app credentials and the given tokens, then publishes it on the
	 * application so code reading the shared client sees the same one.
	 */
	private void authenticate(BoxAndroidOAuthData auth) {

        BoxConnectionManagerBuilder connManager = new BoxConnectionManagerBuilder();
        mClient = new BoxAndroidClient(CLIENT_ID, APP_SECRET, null, null, null, connManager.build());
        mClient.authenticate(auth);
        ((PrilenexApplication) ((Activity) ctx).getApplication()).setClient(mClient);
	}
	
	@Override
	public void getFile(final Meta item, final GetFileCallback callback) {
		// The download runs on its own thread; the result comes back through callback from that
		// thread or from the transfer listener.
		Runnable r = new Runnable() {
			public void run() {
				final Uri uri = item.getUri();

				final StateManager stateManager = getContextManager().getStateManager();
				
				// Only one download per URI may run at a time, and a second request fails at once.
				// The state is cleared when the download ends or fails.
				if (stateManager.hasState(uri, DownloadingState.class)) {
					callback.onFailure();
				}
				else {
					stateManager.enterState(uri, DownloadingState.class);
					
					// A random UUID file name in temp storage keeps parallel downloads from
					// overwriting each other's files.
					final File destinationFile = new File(tempStorage.getPath().getPath(), UUID.randomUUID().toString() + ".tmp");
					
					try {
						// Gives this new worker thread a Looper if it lacks one, since Android
						// handlers cannot be created on a thread without one.
						if (Looper.myLooper() == null) {
							Looper.prepare();
						}

						
						try {
							
							
							  BoxDefaultRequestObject bdro = new BoxDefaultRequestObject();
					          try {
					        	  mClient.getFilesManager().downloadFile(item.getId(), destinationFile, new IFileTransferListener() {

											@Override
											public void onComplete(String message) {
												// A failed transfer is reported by the catch below, from the
												// IOException that the download throws after this call.
												if (!STATUS_PASS.equals(message)) {
													return;
												}
												// The DownloadingState is cleared before onSuccess,
												// so code run from the callback can start a new
												// download of the same URI.
												stateManager.exitState(uri, DownloadingState.class);

												// The name is the last segment of the URI path, so a
												// URI path ending in "/docs/report.pdf" gives
												// "report.pdf", and FileMeta derives the MIME type
												// from it.
												final String filename = new File(uri.getPath()).getName();
												final FileMeta fileMeta = new FileMeta(uri, FileMeta.extractMime(filename));
												
												// Points the result at the downloaded temp file
												// instead of the remote URI.
												fileMeta.setLocation(Uri.fromFile(destinationFile));
												
												callback.onSuccess(fileMeta);
												
												Log.e("FILE DOWNLOAD COMPLETED", "FD COMPLETED");
											}

											@Override
											public void onCanceled() {
												
											}

											@Override
											public void onProgress(long progress) {
												
												
											}

											@Override
											public void onIOException(
													IOException e) {
												
											}
					        		  
					          }, bdro);
					          }
					          catch (InterruptedException e) {
									e.printStackTrace();
								}
							
							
						} catch (BoxRestException | BoxServerException | AuthFatalFailureException e) {
							e.printStackTrace();
							stateManager.exitState(uri, DownloadingState.class);
							callback.onFailure();
						}

					} catch (NumberFormatException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
						stateManager.exitState(uri, DownloadingState.class);
						callback.onFailure();
					}
				}
			}
		};
		new Thread(r).start();

	}

	@Override
	public void getAll(Meta item, Callbacks callback) {
        throw new AbstractMethodError();
	}

	@Override
	public void clear() {
		//dummy
	}

	@Override
	public void modify(UriCommand command, UriMutator.OnMutateCallback callback, boolean log) {
        // Delegates to the dispatcher, whose mutator was given this operator in the constructor.
        mutatorDispatcher.execute(command, callback, log);
	}

	@Override
	public void edit(Meta item, boolean secure, boolean performRemoteVersionCheck,
			EditFileCallback callback) {
        throw new AbstractMethodError();
	}

	@Override
	public void finishedEdit(Meta item) {
		// dummy		
	}

	@Override
	public OperatorMeta.Operator getOperatorType() {
		return OperatorMeta.Operator.BOX;
	}

	@Override
	public void clearEdit(Uri uri, ClearEditFileCallback callback) {
        throw new AbstractMethodError();
	}

	@Override
	public void getReady(final GetReadyCallback callback) {
		
		// With no saved token, no network call is made.
		if (authToken == null) {
			callback.onLoginCredentialsRequired();
		}
		else {
			// Confirms the token by asking for account info: success only for status
			// "get_account_info_ok" with a user, an IOException means no network, and any other
			// result asks for login again.
			Box box = Box.getInstance(API_KEY);
			box.getAccountInfo(authToken, new GetAccountInfoListener() {

				@Override
				public void onIOException(IOException e) {
					callback.onNoNetwork();
				}

				@Override
				public void onComplete(User user,
						String status) {
					if (status.equals("get_account_info_ok") && user != null) {
						callback.onSuccess();
					}
					else {
						callback.onLoginCredentialsRequired();
					}
				}
				
			});
		}
	}

	@Override
	public void getAuthenticationDetails(Context context, GetReadyCallback callback) {
		
		// context must be an Activity; the OAuth result comes back to that activity's
		// onActivityResult with request code 1.
		Intent intent = OAuthActivity.createOAuthActivityIntent(context, CLIENT_ID, APP_SECRET, false, "http://localhost:5000");
        ((Activity) context).startActivityForResult(intent, 1);
	}

	@Override
	public void setServiceStatusListener(ServiceStatusListener listener) {
	}

	@Override
	public void setExtensionFilter(List<String> extensions) {
        // Replaces the filter in place, lowercased, so ".PDF" is stored as ".pdf"; anyone holding
        // the list returned by getExtensionFilter sees the change.
        extensionFilter.clear();
        for (String ext : extensions) {
            extensionFilter.add(ext.toLowerCase());
        }
	}

	@Override
	public Set<String> getSupportedMimeTypes() {
        // Returns the live set, not a copy.
        return supportedMimeTypes;
	}

	@Override
	public void setSupportedMimeTypes(Set<String> mimeTypes) {
        // Clears and refills the same set, so earlier references stay valid.
        supportedMimeTypes.clear();
        supportedMimeTypes.addAll(mimeTypes);
	}

	@Override
	public List<String> getExtensionFilter() {
        return extensionFilter;
	}

	@Override
	public List<String> getVetos() {
        // Returns a fixed list with one veto string, "disallow_duplicates".
        return Arrays.asList(new String[]{"disallow_duplicates"});
	}

	@Override
	public boolean isLocal(Meta item) {
        return false;
	}

	@Override
	public boolean isLocal(Uri uri) {
        return false;
	}

	@Override
	public boolean hasAuthority(String authority) {
        // Exact, case-sensitive match; a null argument gives false.
        return getAuthority().equals(authority);
	}

	@Override
	public String getAuthority() {
        return authority;
	}

	@Override
	public String getMime(Meta item) {
		// Builds the MIME type from the extension alone, e.g. "report.pdf" gives "application/pdf"
		// and a name without an extension gives "application/".
		String ext = FilenameUtils.getExtension(item.getName());
		return "application/" + ext;
	}

	@Override
	public Uri getRoot() {
        // Folder id "0" is the root, so with scheme "box" the URI is "box:/0".
        String value = String.format("%s:/%s", getScheme(), "0");
        return Uri.parse(value);
	}

	@Override
	public UriMutatorDispatcher getMutator() {
        return mutatorDispatcher;
	}

	@Override
	public UriIndexer getIndexer() {
        return indexer;
	}

	@Override
	public String getScheme() {
        return scheme;
	}

	@Override
	public String getUniqueName(String name, Uri parent, boolean isDir) {
		// Returns the name unchanged, without checking the parent for a clash.
		return name;
	}
	
	@Override
	public UriContextManager getContextManager() {
		return contextManager;
	}
	
	@Override
	public UriOperatorAccounts getAccountsManager() {
		return accountManager;
	}

	/**
	 * May be null when no token was saved in the preferences.
	 */
	public String getAuthToken() {
		return authToken;
	}

	@Override
	public CheckoutManager getCheckoutManager() {
		return checkoutManager;
	}

}
