/*
 * Carries out file and folder changes on a Box account through the Box Android SDK client and
 * reports each outcome to the callback it is given. The client comes from the PrilenexApplication
 * object. If none is set there, it is rebuilt from OAuth data saved in shared preferences, and
 * refreshed tokens are written back to the same preferences. Folder creation, upload, rename and
 * delete call the SDK directly on the calling thread. The other mutations either report failure or
 * throw AbstractMethodError. Uploads also need the BoxOperatorImpl given to setDependencies, which
 * fetches the uploaded item again before success is reported.
 */
package com.prilenex.android.manager.uri.impl;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;

import com.box.boxandroidlibv2.BoxAndroidClient;
import com.box.boxandroidlibv2.dao.BoxAndroidFile;
import com.box.boxandroidlibv2.dao.BoxAndroidFolder;
import com.box.boxandroidlibv2.dao.BoxAndroidOAuthData;
import com.box.boxjavalibv2.BoxConnectionManagerBuilder;
import com.box.boxjavalibv2.authorization.OAuthRefreshListener;
import com.box.boxjavalibv2.dao.BoxCollection;
import com.box.boxjavalibv2.dao.BoxTypedObject;
import com.box.boxjavalibv2.dao.IAuthData;
import com.box.boxjavalibv2.exceptions.AuthFatalFailureException;
import com.box.boxjavalibv2.exceptions.BoxServerException;
import com.box.boxjavalibv2.filetransfer.IFileTransferListener;
import com.box.boxjavalibv2.jsonparsing.IBoxJSONParser;
import com.box.boxjavalibv2.requests.requestobjects.BoxFileRequestObject;
import com.box.boxjavalibv2.requests.requestobjects.BoxFolderDeleteRequestObject;
import com.box.boxjavalibv2.requests.requestobjects.BoxFolderRequestObject;
import com.box.boxjavalibv2.requests.requestobjects.BoxPagingRequestObject;
import com.box.restclientv2.exceptions.BoxRestException;
import com.box.restclientv2.exceptions.BoxSDKException;
import com.box.restclientv2.requestsbase.BoxDefaultRequestObject;
import com.box.restclientv2.requestsbase.BoxFileUploadRequestObject;
import com.google.inject.name.Named;
import com.prilenex.android.PrilenexApplication;
import com.prilenex.android.manager.uri.Meta;
import com.prilenex.android.manager.uri.UriCommand;
import com.prilenex.android.manager.uri.UriContextManager;
import com.prilenex.android.manager.uri.UriMutator;
import com.prilenex.android.manager.uri.UriOperator;
import com.prilenex.android.service.box.BoxHelper;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class BoxMutatorImpl implements UriMutator {
    private final String scheme;
    private final String authority;
    
    private BoxOperatorImpl operator;
    private BoxAndroidClient mClient;
    private Context mContext;
    
    /**
     * Holds the file returned by the most recent upload. It is shared across calls on this
     * instance.
     */
    BoxAndroidFile bFile;

    public BoxMutatorImpl(@Named("Scheme") String scheme, @Named("Authority") String authority, UriContextManager contextManager) {
        this.scheme = scheme;
        this.authority = authority;
        // The context must be an Activity whose application is a PrilenexApplication, otherwise
        // these casts throw ClassCastException.
        mContext = contextManager.getContext();
        mClient = ((PrilenexApplication) ((Activity) mContext).getApplication()).getClient();
        // When the application has no client yet, saved auth data is loaded, and authenticate
        // stores a new client on the application before this second read. If nothing was saved,
        // mClient stays null and the mutating methods report failure.
        if (mClient==null){
               loadSavedAuth();
               mClient = ((PrilenexApplication) ((Activity) mContext).getApplication()).getClient();
       }
    }

    @Override
    public void createEntry(UriCommand command, OnMutateCallback callback) {
        throw new AbstractMethodError();
    }

    @Override
    public void createFolder(UriCommand command, OnMutateCallback callback) {
        if (mClient == null) {
            callback.onFailure();
            callback.onComplete();
            return;
        }
        final String new_folder_name = command.getItem().getName();
        BoxFolderRequestObject bfro = new BoxFolderRequestObject();
        bfro.setName(new_folder_name);
        bfro.setParent(command.getItem().getParentId());
        try {
            // Each Box call here blocks and returns its result. Any of the three caught exceptions
            // falls through to the failure report below, so the callback always gets either
            // onSuccess or onFailure, followed by onComplete.
            BoxAndroidFolder bao = (BoxAndroidFolder)mClient.getFoldersManager().createFolder(bfro);
            final Meta result = BoxHelper.getItem(getScheme(), getAuthority(), bao);
            callback.onSuccess(result);
            callback.onComplete();
            return;
        } catch (BoxRestException e) {
            e.printStackTrace();
        } catch (BoxServerException e) {
            e.printStackTrace();
        } catch (AuthFatalFailureException e) {
            e.printStackTrace();
        }
        callback.onFailure();
        callback.onComplete();
    }

    @Override
    public void putFile(
            final UriCommand command,
            final OnMutateProgressCallback callback) {
        
        // Gives the calling thread a Looper only if it has none, because calling Looper.prepare a
        // second time on the same thread throws.
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }

        final String filename = command.getItem().getName(); 
        // The parent id must be a decimal number. Otherwise new Long throws NumberFormatException
        // here, outside both try blocks, and no callback is invoked.
        final long parentFolderID = new Long(command.getItem().getParentId());
        
        try {
            File source = new File(command.getReference().getPath());
            Log.e("BOX UPLOAD", "UPLOADING FILE: " + filename);
            
            // Only I/O errors and cancellation report to the callback from here. Success is
            // reported later, through operator.get.
            IFileTransferListener listener = new IFileTransferListener() {
               
               @Override
               public void onProgress(long numBytes) {
               }
               
               @Override
               public void onIOException(IOException e) {
                   callback.onFailure();
                   callback.onComplete();
               }
               
               @Override
               public void onComplete(String status) {
               }
               
               @Override
               public void onCanceled() {
                   callback.onFailure();
                   callback.onComplete();
               }
            };
        try {

            // Lists up to 900 entries of the parent folder starting at offset 0, so a file of the
            // same name beyond that first page is not found.
            BoxPagingRequestObject bpo = BoxPagingRequestObject.pagingRequestObject(900, 0);
            BoxCollection bc = mClient.getFoldersManager().getFolderItems(command.getItem().getParentId(), bpo);
            Log.i("collection count", "" + bc.getTotalCount());
            boolean fileFound = false;
            String foundId = null;
             
            ArrayList<BoxTypedObject> entries = bc.getEntries();
            Log.i("Filename to search", filename);
            for (BoxTypedObject entry : entries) {
                String name = (String)entry.getValue("name");
                Log.i("entry name: ",name);
                // The loop does not stop at the first hit, so if several entries share the name,
                // the id of the last one is used.
                if (name.equals(filename)) {
                    fileFound = true;
                    foundId = entry.getId();
                }
            }
            
            BoxFileUploadRequestObject upload =
                    BoxFileUploadRequestObject.uploadFileRequestObject(command.getItem().getParentId(), filename, source).setListener(listener);
           

            // A name already present in the folder gets a new version on that entry instead of a
            // second file.
            if(fileFound){
                // The new version goes to the id of the matched entry.
                bFile = (BoxAndroidFile) ((PrilenexApplication) mContext.getApplicationContext()).getClient().getFilesManager().uploadNewVersion(foundId, upload);
            }
            else {
                bFile = (BoxAndroidFile) ((PrilenexApplication) mContext.getApplicationContext()).getClient().getFilesManager().uploadFile(upload);
            }
            final Meta result = BoxHelper.getItem(getScheme(), getAuthority(), bFile);
            
            // Fetch the uploaded item again and report it through the callback
            operator.get(result, new BoxFilemodBugCallback(callback));
            
            Log.v("Box Upload", "File successfully uploaded.");

        } catch (BoxSDKException e) {
            Log.e("Box Upload", "An error occurred when uploading a file.", e);
            callback.onFailure();
            callback.onComplete();
        } catch (InterruptedException e) {
            Log.e("Box Upload", "Interrupted.", e);
            callback.onFailure();
            callback.onComplete();
        } catch (Exception e) {
            Log.e("Box Upload", "Interrupted.", e);
            callback.onFailure();
            callback.onComplete();
        }

            
        } catch (Exception e1) {
            e1.printStackTrace();
            callback.onFailure();
            callback.onComplete();
        }
    }

    @Override
    public void rename(UriCommand command, OnMutateCallback callback) {
        if (mClient == null) {
            callback.onFailure();
            callback.onComplete();
            return;
        }
        Meta item = command.getItem();
        
        try {
            // Only the type text FOLDER goes to the folders manager. Every other type is renamed
            // as a file.
            if(item.getType().equals("FOLDER")){
                BoxFolderRequestObject bfro = new BoxFolderRequestObject();
                // The new name is sent both as a query parameter and in the request body.
                bfro.getRequestExtras().addQueryParam("name", item.getName());
                bfro.setName(item.getName());
                mClient.getFoldersManager().updateFolderInfo(item.getId(), bfro);
                
                // The item passed in is reported back unchanged, not the server's response.
                callback.onSuccess(item);
            }
            else{
                BoxFileRequestObject bfro = new BoxFileRequestObject();
                bfro.getRequestExtras().addQueryParam("name", item.getName());
                bfro.setName(item.getName());
                mClient.getFilesManager().updateFileInfo(item.getId(), bfro);
                
                callback.onSuccess(item);
            }
            callback.onComplete();
            return;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (BoxRestException e) {
            e.printStackTrace();
        } catch (BoxServerException e) {
            e.printStackTrace();
        } catch (AuthFatalFailureException e) {
            e.printStackTrace();
        }
        
        callback.onFailure();
        callback.onComplete();
    }
    
    @Override
    public void updateDetails(UriCommand command, OnMutateCallback callback) {
        // Updating details is not supported for Box, so this always reports failure and then
        // completion.
        callback.onFailure();
        callback.onComplete();
    }

    @Override
    public void delete(UriCommand command, OnMutateCallback callback) {
        if (mClient == null) {
            callback.onFailure();
            callback.onComplete();
            return;
        }
      
        final Meta item = command.getItem();
        String itemType = item.getType();
        
        try {
            // A type other than FOLDER or FILE skips both branches but still reports success.
            if(itemType.equals("FOLDER")){
                // Passes true to deleteFolderRequestObject when deleting a folder.
                mClient.getFoldersManager().deleteFolder(item.getId(), BoxFolderDeleteRequestObject.deleteFolderRequestObject(true));
                Log.e("DELETE FOLDER", "folder should be deleted");
            }
            if(itemType.equals("FILE")){
                BoxDefaultRequestObject requestObj = new BoxDefaultRequestObject();
                mClient.getFilesManager().deleteFile(item.getId(), requestObj);
                Log.e("DELETE FILE", "file should be deleted");
            }
            
            callback.onSuccess(item);
            callback.onComplete();
            
        } catch (BoxRestException e) {
            e.printStackTrace();
            callback.onFailure();
            callback.onComplete();
        } catch (BoxServerException e) {
            e.printStackTrace();
            callback.onFailure();
            callback.onComplete();
        } catch (AuthFatalFailureException e) {
            e.printStackTrace();
            callback.onFailure();
            callback.onComplete();
        }
    }

    @Override
    public void move(Meta source, Uri dest, OnMutateCallback callback) {
        // Moves are not supported here, so this always reports failure and then completion.
        callback.onFailure();
        callback.onComplete();
    }

    @Override
    public void addTags(UriCommand command, OnMutateCallback callback) {
        callback.onFailure();
        callback.onComplete();
    }

    @Override
    public void removeTags(UriCommand command, OnMutateCallback callback) {
        callback.onFailure();
        callback.onComplete();
    }
    
    @Override
    public void updateParentReferences(Meta parentBefore, Uri newUri, OnMutateCallback callback) {
        throw new AbstractMethodError();
    }

    @Override
    public void updateState(UriCommand command, OnMutateCallback callback) {
        throw new AbstractMethodError();
    }

    @Override
    public String getAuthority() {
        return authority;
    }

    @Override
    public String getScheme() {
        return scheme;
    }
    
    @Override
    public void setDependencies(UriOperator front) {
        // The operator must be a BoxOperatorImpl, or this cast throws ClassCastException. putFile
        // depends on this field.
        this.operator = (BoxOperatorImpl) front;
        
    }
    
    private String getAuthToken(){
        return this.operator.getAuthToken();
    }
    
    private BoxAndroidOAuthData loadSavedAuth() {

        // Reads the serialized OAuth data from the private "prefs" file. When the key is absent,
        // the default fails the isNotEmpty check and null is returned.
        String authString = mContext.getSharedPreferences("prefs", Context.MODE_PRIVATE)
                .getString("AUTH_KEY", "");
        if (StringUtils.isNotEmpty(authString)) {
            try {
                IBoxJSONParser parser = ((PrilenexApplication) ((Activity) mContext).getApplication()).getJSONParser();
                BoxAndroidOAuthData data = parser.parseIntoBoxObject(authString, BoxAndroidOAuthData.class);
                authenticate(data);
                return data;
            } catch (Exception e) {
            }
        }
        return null;
    }
    
    private void authenticate(BoxAndroidOAuthData auth) {
        BoxConnectionManagerBuilder connManager = new BoxConnectionManagerBuilder();
        // Each call builds a fresh client. The client is stored on the application so that later
        // getClient calls share it.
        mClient = new BoxAndroidClient("YOUR_BOX_CLIENT_ID", "YOUR_BOX_CLIENT_SECRET", null, null, null, connManager.build());
        
        mClient.authenticate(auth);
        ((PrilenexApplication) ((Activity) mContext).getApplication()).setClient(mClient);
        // Refreshed tokens are persisted through saveAuth, so the next loadSavedAuth restores the
        // latest tokens.
        mClient.addOAuthRefreshListener(new OAuthRefreshListener() {

            @Override
            public void onRefresh(IAuthData iAuth) {
                saveAuth((BoxAndroidOAuthData) iAuth);
            }
        });
    }
    
    private void saveAuth(BoxAndroidOAuthData auth) {
        try {
            IBoxJSONParser parser = ((PrilenexApplication) mContext.getApplicationContext()).getJSONParser();
            // Writes the JSON that loadSavedAuth parses under AUTH_KEY, and the bare access token
            // under AUTH_TOKEN. commit writes synchronously, and any failure is ignored.
            String authString = parser.convertBoxObjectToJSONString(auth);
            SharedPreferences prefs = mContext.getSharedPreferences("prefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("AUTH_KEY", authString);
            String token = auth.getAccessToken();
            editor.putString("AUTH_TOKEN", token);
            editor.commit();
        } catch (Exception e) {
        }
    }
    
    /**
     * Converts the outcome of operator.get into the mutate callback. A found item becomes
     * onSuccess with subItems ignored, and every other outcome becomes onFailure, each followed by
     * onComplete.
     */
    private class BoxFilemodBugCallback implements UriOperator.Callbacks {


        private final OnMutateProgressCallback callback;
        
        public BoxFilemodBugCallback(OnMutateProgressCallback callback){
            this.callback = callback;
        }
        
        @Override
        public void onComplete(Meta itemFound, List<Meta> subItems) {
            callback.onSuccess(itemFound);
            callback.onComplete();
        }

        @Override
        public void onCancelled() {
            callback.onFailure();
            callback.onComplete();
        }

        @Override
        public void onItemNotFound(Meta item) {
            callback.onFailure();
            callback.onComplete();
        }
        
        @Override
        public void onPermissionDenied() {
            callback.onFailure();
            callback.onComplete();
        }

    }

}
