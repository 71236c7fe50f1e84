/*
 * Declares the item actions the user interface runs on Meta entries. These cover creating folders,
 * maps and shortcuts, copying, moving, renaming, deleting, converting and inserting files,
 * syncing, and conflict and version checks. It also declares boolean state queries for saving,
 * uploading, downloading and pending sync, and a conflict notification. setOperator hands the
 * manager a UriOperator. createMap, insertFile, quickSync, copyAndPaste, launchCheck and
 * versionCheck report back through callback types defined here or in the uri package rather than
 * through return values.
 */
package com.prilenex.android.manager.ui;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.net.Uri;

import com.prilenex.android.manager.uri.ConflictManager;
import com.prilenex.android.manager.uri.Meta;
import com.prilenex.android.manager.uri.OperatorUtils;
import com.prilenex.android.manager.uri.UriCacheOperator;
import com.prilenex.android.manager.uri.UriMutator;
import com.prilenex.android.manager.uri.UriOperator;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Set;

public interface UiManager {

    /**
     * Callback for createMap, receiving the Meta of the created map and its title.
     */
    public interface OnCreateCallback {
        void onMapCreated(Meta createMeta, String mapTitle);
    }
    
    /**
     * String constants naming per-item actions; each value is a lowercase word.
     */
    public interface ItemOptionsConsts {
        public static final String CHECKIN  = "checkin";
        public static final String COPY = "copy";
        public static final String DELETE = "delete";
        public static final String FAVORITE = "favorite";
        public static final String OFFLINE = "offline";
        public static final String RENAME = "rename";
        public static final String SHORTCUT = "shortcut";
    }
    
    public abstract void setOperator(UriOperator operator);
    
    public abstract void createShortcut(Context context, Meta createMeta);

    public abstract void createFolder(Meta selectedMeta);

    public abstract void delete(Meta selectedMeta);

    public abstract void copy(Meta selectedMeta);

    public abstract void offline(Meta selectedMeta);

    public abstract void rename(Meta selectedMeta);

    public abstract void rename(Meta selectedMeta, String newName);

    public abstract void convert(Meta sourceMeta, String absolutePath, Meta parentMeta,
            Context context);

    public abstract void createMap(String mapName, Uri templateUri, Context context, OnCreateCallback callback);

    /**
     * Callers must handle the two checked exceptions declared here; completion is also reported
     * through the OnMutateCallback.
     */
    public abstract void insertFile(Context mContext, UriOperator mUriOperator, Meta createMeta, Uri inputUri,
            Meta parentMeta, UriMutator.OnMutateCallback callback)
                    throws FileNotFoundException, IOException;

    public abstract void quickSync(Meta localMeta);

    /**
     * Overload of quickSync that additionally accepts a SyncCallback from UriCacheOperator.
     */
    public abstract void quickSync(Meta localMeta, UriCacheOperator.SyncCallback syncCallback);

    public abstract void copyAndPaste(Meta sourceMeta, Meta parentMeta,
            OperatorUtils.OnActionCompleteCallback callback);

    public abstract void moveChange(Meta sourceMeta);

    /**
     * This check and versionCheck below report their outcome through ConflictManager callbacks
     * instead of a return value.
     */
    public abstract void launchCheck(Meta localMeta, ConflictManager.StateCheckCallback stateCheckCallback);

    public abstract void versionCheck(Meta localMeta, ConflictManager.ConflictPreCheckCallback conflictCallback);

    public abstract void discardCheckout(Meta localMeta);

    public abstract Set<String> getItemOptions(Meta selectedMeta, Meta meta);

    public abstract void removeItemTags(Meta meta, List<String> selectedOptions);

    public abstract void addItemTags(Meta meta, List<String> selectedOptions);

    public abstract boolean isSaving(Meta localMeta);

    public abstract boolean isUploading(Meta localMeta);

    public abstract boolean isDownloading(Meta localMeta);

    public abstract boolean isSyncPending(Meta localMeta);

    public abstract Notification getConflictNotification(Meta meta, Activity activity);

    public abstract void favorite(Meta meta);

}
