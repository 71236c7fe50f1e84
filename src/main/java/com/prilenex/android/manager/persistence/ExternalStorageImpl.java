package com.prilenex.android.manager.persistence;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.google.inject.Inject;

import java.io.File;

/**
 * Storage in a folder named by the "defaultFolder" preference under the external storage root. The
 * preference is read once, at construction.
 */
public class ExternalStorageImpl implements LocalStorage {
    
    /**
     * Folder name used by getUnverifiedLegacyExternalPath, under the same root.
     */
    public static final String legacyLocalFolder = "mindmaps";

    /** The path of the default local storage. */
    private File path;

    /**
     * Constructor: Injects the application context and verifies the validity of
     * the storage path.
     * @param ctx
     *            The application context, injected by Guice.
     */
    @Inject
    public ExternalStorageImpl(Context ctx) {
        /*
         * Retrieve our path and verify it, then set our interface to expose
         * this path.
         */
        File path = getUnverifiedExternalPath(ctx);
        verifyPath(path);
        setPath(path);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Uri getPath() {
        return Uri.fromFile(path);
    }

    /**
     * Reads the name of the local folder from the default preferences.
     * @param ctx
     *            Current application's context.
     * @return Name of the local folder, "maps" if none is set.
     */
    private static String getLocalDirFromPreferences(Context ctx) {
        SharedPreferences preference = PreferenceManager
                .getDefaultSharedPreferences(ctx);
        return preference.getString("defaultFolder", "maps");
    }
    
    /**
     * Saves a folder name relative to the external storage root. Instances already built keep
     * their earlier path.
     */
    public static void setLocalDirToPreferences(String path, Context ctx) {
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
	   SharedPreferences.Editor edit = prefs.edit();
	   edit.putString("defaultFolder", path);
	   edit.commit();
    }

    /**
     * Retrieves paths from the traditional external storage mount point.
     * @param ctx
     *            Current application's context.
     * @return Path of the default external storage.
     */
    public static File getUnverifiedExternalPath(Context ctx) {
        String localDir = getLocalDirFromPreferences(ctx);
        final File root = Environment.getExternalStorageDirectory();
        return new File(root, localDir);
    }
    
    public static File getUnverifiedLegacyExternalPath(Context ctx) {
        String localDir = legacyLocalFolder;
        final File root = Environment.getExternalStorageDirectory();
        return new File(root, localDir);
    }

    /**
     * Creates the folder when it is missing or is not a directory. The mkdirs result is ignored,
     * so the path may still not exist afterwards.
     */
    public static void verifyPath(File path) {
        if (!exists(path)) {
            path.mkdirs();
        }
    }

    /**
     * True only for an existing directory; a plain file with that name counts as missing.
     */
    public static boolean exists(File path) {
        if (!path.exists() || !path.isDirectory())
            return false;
        else
            return true;
    }

    /**
     * Sets the local path of the local storage.
     * @param path
     *            The local path.
     */
    private void setPath(File path) {
        this.path = path;
    }
}
