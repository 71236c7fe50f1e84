/*
 * Handles install-time and first-run chores. Styles come from a legacy styles.xml on external
 * storage when present and otherwise from the bundled asset; installStyles copies that stream into
 * internal storage once. Run tracking stores the package versionCode in the private Installation
 * preference file. hasRan and hasRanThisVersion therefore depend on setLastRunThisVersion having
 * been called on an earlier launch. The pending account and local-files flags share that file,
 * while the menu-label flag goes to default preferences.
 */
package com.prilenex.android.manager.ui.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.prilenex.android.manager.persistence.ExternalStorageImpl;
import com.prilenex.android.manager.ui.InstallationManager;
import com.prilenex.android.manager.uri.OperatorMeta;
import com.prilenex.android.manager.uri.UriAccountManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import net.evvonor.R;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class InstallationManagerImpl implements InstallationManager {

    /**
     * Preference file name and key names; changing any of them makes stored values unreachable and
     * resets the related flags.
     */
    private static String PREFERENCE_KEY = "Installation";
    private static String LAST_RUN_VERSION = "last_run_version";
    private static String SHOULD_PREPARE_ACCOUNT = "should_prepare_account";
    private static String LOCAL_FILES_ADDED = "local_files_added";

    @Override
    public InputStream getStyles(Context ctx) {

        // The legacy external file takes precedence over the bundled asset whenever it exists.
        File file = getLegacyStylesFile(ctx);
        if (file.exists()) {
            try {
                // Opening can still fail after the exists check, for example if the file is
                // removed in between; the catch then falls through to the asset.
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        InputStream stream = null;
        try {
            // Fallback to the bundled asset; if opening it fails, the exception is printed and
            // null is returned.
            stream = ctx.getAssets().open("styles/styles.xml");
        } catch (IOException e) {
            e.printStackTrace();
        }

        return stream;

    }

    @Override
    public void installStyles(Context ctx) {

        FileOutputStream fos = null;
        File file = new File(ctx.getFilesDir(), "styles.xml");

        // Copies only when styles.xml is absent from internal storage, so an existing copy is
        // never overwritten, even after an app update.
        if (!file.exists()) {
            try {
                fos = new FileOutputStream(file);
                // Because getStyles prefers the legacy external file, that file's content is what
                // gets installed when it exists.
                IOUtils.copy(getStyles(ctx), fos);
                fos.flush();

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // closeQuietly accepts a null stream, which is the case when the FileOutputStream
                // constructor throws.
                IOUtils.closeQuietly(fos);
            }
        }
    }

    @Override
    public void fixLegacyTmpFolder(Context ctx) {

        File file = new File(ExternalStorageImpl.getUnverifiedExternalPath(ctx), "tmp");
        // Only a directory named tmp is removed, with everything inside it; a plain file of that
        // name is left in place.
        if (file.exists() && file.isDirectory()) {
            try {
                FileUtils.deleteDirectory(file);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean hasRan(Context ctx) {
        // The stored value defaults to 0 when absent, so any nonzero version counts as an earlier
        // run. getVersion also returns 0 when the package lookup fails, and storing that 0 keeps
        // this false.
        return getLastRunVersion(ctx) != 0;
    }

    @Override
    public boolean hasRanThisVersion(Context ctx) {
        int currentVersion = getVersion(ctx);
        int lastRun = getLastRunVersion(ctx);
        // Example: with versionCode 42 installed and 41 stored, hasRan is true but 41 differs from
        // 42, giving false. After setLastRunThisVersion stores 42, it returns true.
        return hasRan(ctx) && lastRun == currentVersion;
    }

    @Override
    public void setShouldPrepareAccount(String presetAccount, Context ctx) {
        SharedPreferences preferences = ctx.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
        preferences.edit().putString(SHOULD_PREPARE_ACCOUNT, presetAccount).commit();
    }

    @Override
    public String getPrepareAccount(Context ctx) {
        SharedPreferences preferences = ctx.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
        // Returns an empty string when no account scheme has been set.
        return preferences.getString(SHOULD_PREPARE_ACCOUNT, "");
    }

    @Override
    public void setLastRunThisVersion(Context ctx) {
        SharedPreferences preferences = ctx.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
        // Records the installed versionCode, which is what later hasRanThisVersion calls compare
        // against.
        preferences.edit().putInt(LAST_RUN_VERSION, getVersion(ctx)).commit();
    }

    @Override
    public boolean isLocalFilesAdded(Context ctx) {
        SharedPreferences preferences = ctx.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
        return preferences.getBoolean(LOCAL_FILES_ADDED, false);
    }

    @Override
    public void setLocalFilesAdded(boolean localFilesAdded, Context ctx) {
        SharedPreferences preferences = ctx.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
        preferences.edit().putBoolean(LOCAL_FILES_ADDED, localFilesAdded).commit();
    }

    @Override
    public void enableLocalFiles(UriAccountManager accountManager, Context ctx) {
        List<OperatorMeta> localAccounts = accountManager.getOperators(OperatorMeta.Operator.LOCAL);
        // The local account is added only when getOperators lists no LOCAL account at all.
        if (localAccounts.size() == 0) {
            // The account uses the LOCAL enum name and the LOCAL operator. Its label comes from
            // the connect_account_local string resource, so it follows the device language at
            // creation time.
            OperatorMeta localAccount = new OperatorMeta(OperatorMeta.Operator.LOCAL.name(),
                    OperatorMeta.Operator.LOCAL, 0, ctx
                            .getString(R.string.connect_account_local), "User",
                    "User");
            accountManager.add(localAccount);
        }
    }

    @Override
    public boolean isLocalStoragePresent(Context context) {
        // Check Path 1
        File file = ExternalStorageImpl.getUnverifiedExternalPath(context);
        // The primary path is checked through ExternalStorageImpl.exists, while the legacy path
        // below uses File.exists directly.
        boolean exists = ExternalStorageImpl.exists(file);

        // Check path 2
        if (!exists) {
            File file2 = ExternalStorageImpl.getUnverifiedLegacyExternalPath(context);
            // When only the legacy path exists, the value mindmaps is saved through
            // setLocalDirToPreferences before storage is reported present.
            if (file2.exists()) {
                // Write to shared preferences if file is present
                ExternalStorageImpl.setLocalDirToPreferences("mindmaps", context);
                exists = true;
            }
        }
        return exists;
    }

    private int getLastRunVersion(Context ctx) {
        SharedPreferences preferences = ctx.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
        // Default 0 is the marker for no recorded run that hasRan relies on.
        return preferences.getInt(LAST_RUN_VERSION, 0);
    }

    @Override
    public void setShowMenuLabels(Context ctx, boolean showMenuLabels) {
        // Unlike the other flags, this one is written to the default shared preferences under
        // showMenuLabels.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        preferences.edit().putBoolean("showMenuLabels", showMenuLabels).commit();
    }

    private int getVersion(Context ctx) {

        int version = 0;

        try {
            // Reads this app's own versionCode; on NameNotFoundException the empty catch leaves
            // version at 0.
            version = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {

        }

        return version;

    }

    private File getLegacyStylesFile(Context ctx) {

        // Same external location that fixLegacyTmpFolder and isLocalStoragePresent resolve through
        // getUnverifiedExternalPath.
        return new File(ExternalStorageImpl.getUnverifiedExternalPath(ctx), "styles.xml");
    }

}
