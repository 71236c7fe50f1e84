/*
 * Declares first-run and install chores. These are locating and installing a styles file, removing
 * a legacy temp folder, tracking which app version last ran, and keeping a pending account scheme.
 * It also adds a local-files account. Each call takes a Context to reach storage or preferences.
 * InstallationManagerImpl keeps most of its flags in one private preference file.
 */
package com.prilenex.android.manager.ui;

import android.content.Context;

import com.prilenex.android.manager.uri.UriAccountManager;

import java.io.InputStream;

public interface InstallationManager {

    public abstract boolean isLocalStoragePresent(Context context);

    public abstract InputStream getStyles(Context ctx);

    public abstract void installStyles(Context ctx);

    public abstract void fixLegacyTmpFolder(Context ctx);

    public abstract String getPrepareAccount(Context context);

    public abstract void setShouldPrepareAccount(String scheme, Context context);

    public abstract boolean hasRan(Context ctx);

    public abstract void setShowMenuLabels(Context ctx, boolean showMenuLabels);

    /**
     * hasRan only asks whether any version was recorded, while this also requires the recorded
     * version to equal the installed one.
     */
    public abstract boolean hasRanThisVersion(Context ctx);

    public abstract void setLastRunThisVersion(Context ctx);

    public abstract boolean isLocalFilesAdded(Context ctx);

    public abstract void setLocalFilesAdded(boolean localFilesAdded, Context ctx);

    public abstract void enableLocalFiles(UriAccountManager accountManager, Context ctx);

}
