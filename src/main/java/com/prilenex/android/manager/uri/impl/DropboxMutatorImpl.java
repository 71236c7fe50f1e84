/*
 * Creates folders, uploads files, moves, renames and deletes items on Dropbox. Items are addressed
 * by URI. Each network operation starts its own thread and reports through its callback, calling
 * onSuccess or onFailure and then onComplete. Server entries are turned into Meta objects by
 * DropboxHelper, using this mutator's scheme and authority. The Dropbox API object is not built
 * here: it comes through setApi, which the Dropbox operator calls from initApi, so that call must
 * happen before any operation. Tag operations report failure, while entry, detail, state and
 * parent-reference updates throw AbstractMethodError.
 */
package com.prilenex.android.manager.uri.impl;

import android.net.Uri;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.prilenex.android.manager.uri.Meta;
import com.prilenex.android.manager.uri.UriCommand;
import com.prilenex.android.manager.uri.UriMutator;
import com.prilenex.android.manager.uri.UriOperator;
import com.prilenex.android.service.dropbox.DropboxHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class DropboxMutatorImpl implements UriMutator {
    private final String scheme;
    private final String authority;
    /**
     * Set only through setApi, and null until the operator has built its session.
     */
    private DropboxAPI<AndroidAuthSession> mDBApi;

    @Inject
    public DropboxMutatorImpl(@Named("Scheme") String scheme,
                              @Named("Authority") String authority) {
        this.scheme = scheme;
        this.authority = authority;
    }

    @Override
    public void setDependencies(UriOperator front) {
    }

    @Override
    public void createFolder(final UriCommand command, final OnMutateCallback callback) {
        Runnable r = new Runnable() {
            public void run() {
                // A non-empty parent gets a trailing slash, and a leading double slash is cut to
                // one. So parent "/docs" with name "New" gives "/docs/New", and "//docs" gives the
                // same path. An empty parent leaves the bare name with no leading slash.
                String parentPath = command.getItem().getParentId();
                if(parentPath.length() > 0) {
                    if (!parentPath.endsWith("/")) {
                        parentPath += "/";
                    }
                    if(parentPath.startsWith("//")) {
                        parentPath = parentPath.substring(1);
                    }
                }
                String path = parentPath + command.getItem().getName();
                // Template for numbered alternatives. Percent signs in the name are doubled so
                // String.format keeps them as written, so "/docs/New" becomes "/docs/New (%d)".
                String onConflictPath = path.replace("%", "%%") + " (%d)";
                int count = 0;
                try {
                    // Probe numbered names until one does not exist yet, then create it there
                    do {
                        try {
                            // A successful lookup means the path is taken, so the counter moves
                            // on: "/docs/New", then "/docs/New (1)", then "/docs/New (2)" and so
                            // on.
                            mDBApi.metadata(path, 1000, null, true, null);
                            count++;
                            path = String.format(onConflictPath, count);
                        } catch (DropboxServerException e) {
                            e.printStackTrace();
                            // Any DropboxServerException from the probe is treated as the name
                            // being free, and the folder is created at the current path. If
                            // createFolder itself throws, the exception goes to the outer catch
                            // and failure is reported.
                            DropboxAPI.Entry newFolder = mDBApi.createFolder(path);
                            Meta newItem = DropboxHelper.getMeta(scheme, authority, newFolder);
                            callback.onSuccess(newItem);
                            callback.onComplete();
                            return;
                        }
                    } while(true);

                } catch (DropboxUnlinkedException e) {
                    e.printStackTrace();
                } catch (DropboxException e) {
                    e.printStackTrace();
                }
                // Reached only when an exception left the loop, because success returns earlier.
                callback.onFailure();
                callback.onComplete();
            }
        };
        Thread t = new Thread(r);
        t.start();
    }

    @Override
    public void createEntry(UriCommand command, OnMutateCallback callback) {
        // Not supported by this mutator; callers get AbstractMethodError.
        throw new AbstractMethodError();
    }


    @Override
    public void putFile(final UriCommand command, final OnMutateProgressCallback callback) {
        Runnable r = new Runnable() {
            public void run() {
                // The local source file comes from the command's reference URI. The Dropbox target
                // is parentId + "/" + name, without the path normalisation that createFolder
                // applies.
                File f = new File(command.getReference().getPath());
                Meta item = command.getItem();
                Uri itemUri = item.getUri();
                String path = item.getParentId() + "/" + item.getName();
                String uriScheme = itemUri.getScheme();

                FileInputStream inputStream = null;
                try {
                    inputStream = new FileInputStream(f);
                    DropboxAPI.Entry response;
                    // Items whose URI scheme is "file" go through putFile. Any other scheme uses
                    // putFileOverwrite, which replaces an existing file at the path.
                    if(uriScheme.equalsIgnoreCase("file")) {
                        response = mDBApi.putFile(path, inputStream, f.length(), null, null);
                    } else {
                        response = mDBApi.putFileOverwrite(path, inputStream, f.length(), null);
                    }
                    Meta serverItem = DropboxHelper.getMeta(scheme, authority, response);
                    callback.onSuccess(serverItem);
                    callback.onComplete();
                    return;
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (DropboxUnlinkedException e) {
                    e.printStackTrace();
                } catch (DropboxException e) {
                    e.printStackTrace();
                }
                callback.onFailure();
                callback.onComplete();
            }
        };
        Thread t = new Thread(r);
        t.start();
    }

    @Override
    public void updateParentReferences(Meta parentBefore, Uri newUri, OnMutateCallback callback) {
        throw new AbstractMethodError();
    }

    @Override
    public void updateDetails(UriCommand command, OnMutateCallback callback) {
        throw new AbstractMethodError();
    }

    @Override
    public void rename(UriCommand command, OnMutateCallback callback) {
        Meta item = command.getItem();
        // This local scheme is the item URI's own scheme, and it hides the field of the same name.
        String scheme = command.getItem().getUri().getScheme();
        String name = command.getItem().getName();
        String parentId = item.getParentId();
        // A slash is added only when the parent is non-empty and lacks one. Scheme "s", parent
        // "docs" and name "b.txt" give "s:/docs/b.txt", and an empty parent gives "s:/b.txt".
        String separator = parentId.length() > 0 && !parentId.endsWith("/") ? "/" : "";
        Uri dest = Uri.parse(String.format("%s:/%s%s%s", scheme, parentId, separator, name));
        // Renaming is a move to the new path, so it uses move's thread and callbacks.
        move(item, dest, callback);
    }

    @Override
    public void updateState(UriCommand command, OnMutateCallback callback) {
        throw new AbstractMethodError();
    }

    @Override
    public void move(final Meta source, final Uri dest, final OnMutateCallback callback) {
        Runnable r = new Runnable() {
            public void run() {
                // The source path is the item's id, and the destination path is taken from the
                // target URI by Meta.getId.
                String path = source.getId();
                String toPath = Meta.getId(dest);

                try {
                    DropboxAPI.Entry entry = mDBApi.move(path, toPath);

                    Meta newItem = DropboxHelper.getMeta(scheme, authority, entry);
                    callback.onSuccess(newItem);
                    callback.onComplete();
                    return;
                } catch (DropboxUnlinkedException e) {
                    e.printStackTrace();

                } catch (DropboxException e) {
                    e.printStackTrace();

                }
                callback.onFailure();
                callback.onComplete();

            }
        };
        Thread t = new Thread(r);
        t.start();

    }


    @Override
    public void delete(final UriCommand command, final OnMutateCallback callback) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                String path = Meta.getId(command.getItem().getUri());

                try {
                    mDBApi.delete(path);
                    // Delete returns no entry, so success reports the command's own item.
                    callback.onSuccess(command.getItem());
                    callback.onComplete();
                    return;
                } catch (DropboxUnlinkedException e) {
                    e.printStackTrace();

                } catch (DropboxException e) {
                    e.printStackTrace();

                }
                callback.onFailure();
                callback.onComplete();
            }
        };
        Thread t = new Thread(r);
        t.start();
    }

    /**
     * Dropbox holds no tags, so this reports failure.
     */
    @Override
    public void addTags(UriCommand command, OnMutateCallback callback) {
        callback.onFailure();
        callback.onComplete();
    }

    /**
     * Dropbox holds no tags, so this reports failure.
     */
    @Override
    public void removeTags(UriCommand command, OnMutateCallback callback) {
        callback.onFailure();
        callback.onComplete();
    }

    @Override
    public String getAuthority() {
        return authority;
    }

    @Override
    public String getScheme() {
        return scheme;
    }

    void setApi(DropboxAPI<AndroidAuthSession> dropboxApi) {
        // Package-private. Called by the operator's initApi, which hands over the same API object
        // the operator reads with.
        mDBApi = dropboxApi;
    }

}
