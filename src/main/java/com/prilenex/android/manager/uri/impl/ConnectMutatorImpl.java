/*
 * Creates, uploads, renames, deletes and tags remote items by calling ConnectService, turning each
 * returned ItemDto into a Meta. Each operation builds a service callback that ends in onSuccess or
 * onFailure on the caller's callback, followed by onComplete once per finished request. Progress
 * reports pass straight through and do not complete the request. Tag changes take two service
 * calls, the tag update and then a fetch of the item, and the caller receives the fetched item.
 * updateDetails reuses rename, while move, updateParentReferences, updateState and createEntry
 * throw AbstractMethodError.
 */
package com.prilenex.android.manager.uri.impl;

import android.net.Uri;

import com.google.inject.name.Named;
import com.prilenex.android.manager.uri.Meta;
import com.prilenex.android.manager.uri.UriCommand;
import com.prilenex.android.manager.uri.UriMutator;
import com.prilenex.android.manager.uri.UriOperator;
import com.prilenex.android.service.api.impl.ApiResponse;
import com.prilenex.android.service.connect.ConnectService;
import com.prilenex.android.service.connect.dto.ItemDto;

import java.io.File;
import java.util.List;

public class ConnectMutatorImpl implements UriMutator {

    /**
     * Injected by name and used when converting server replies to Meta, except in the update
     * branch of putFile and in tag re-fetches, which use the item's own URI scheme.
     */
    private final String scheme;
    private final String authority;

    private final ConnectService itemService;

    public ConnectMutatorImpl(ConnectService itemService, @Named("Scheme") String scheme, @Named("Authority") String authority) {
        this.scheme = scheme;
        this.authority = authority;
        this.itemService = itemService;
    }


    @Override
    public void setDependencies(UriOperator front) {

    }

    @Override
    public void createFolder(final UriCommand command, final OnMutateCallback callback) {


        ConnectService.CreateFolderCallback apiCallback = new ConnectService.CreateFolderCallback() {

            @Override
            public void onCreateFolder(ItemDto response) {

                // A reply counts as a created folder only when it is present and carries an id; a
                // null reply or a missing id is reported as failure.
                if (response != null && response.getId() != null) {
                    callback.onSuccess(response.toMetaItem(scheme, authority));
                    callback.onComplete();
                } else {
                    callback.onFailure();
                    callback.onComplete();
                }
            }

            @Override
            public void onNetworkFailure() {
                callback.onFailure();
                callback.onComplete();
            }
        };

        // parentId stays null when the item has no parent, and that null is passed to the service
        // unchanged.
        String parentId = null;
        if (command.getItem().getParent() != null) {
            parentId = command.getItem().getParentId();
        }
        itemService.createFolder(parentId, command.getItem().getName(), apiCallback);

    }

    @Override
    public void putFile(UriCommand command, final OnMutateProgressCallback callback) {

        // The local file whose bytes are uploaded is taken from the command's reference path, not
        // from the item.
        File source = new File(command.getReference().getPath());
        final Uri uri = command.getItem().getUri();
        // This local variable shadows the scheme field, so code inside the update callback sees
        // the item's URI scheme.
        final String scheme = uri.getScheme();


        // An item whose URI scheme is "file", compared ignoring case (for example "FILE"), has not
        // been uploaded yet and takes the new-upload branch; any other scheme updates the existing
        // remote item by its id.
        if (!scheme.equalsIgnoreCase("file")) { // Existing remote item: update its content
            ConnectService.UpdateFileCallback apiCallback = new ConnectService.UpdateFileCallback() {

                @Override
                public void onUpdateFile(ItemDto file) {
                    // Uses the shadowing local, so the resulting Meta keeps the item's own URI
                    // scheme rather than the configured one.
                    callback.onSuccess(file.toMetaItem(scheme, authority));
                    callback.onComplete();
                }

                @Override
                public void onFailure(int statusCode) {
                    callback.onFailure();
                    callback.onComplete();
                }

                @Override
                public void onProgress(long progress, long total) {
                    callback.onProgress(progress, total);
                }

                @Override
                public void onNetworkFailure() {
                    // A network failure is sent through onFailure with -1 as its status, which
                    // keeps to exactly one onFailure and one onComplete.
                    onFailure(-1);
                }
            };

            itemService.updateFile(command.getItem().getId(), source, apiCallback);
        } else {
            ConnectService.PutFileCallback apiCallback = new ConnectService.PutFileCallback() {


                @Override
                public void onPutFile(ItemDto file) {
                    // The outer field is named explicitly because the local scheme in this branch
                    // is "file"; the new Meta gets the configured scheme instead.
                    Meta item = file.toMetaItem(ConnectMutatorImpl.this.scheme, authority);
                    callback.onSuccess(item);
                    callback.onComplete();
                }

                @Override
                public void onNetworkFailure() {
                    callback.onFailure();
                    callback.onComplete();
                }

                @Override
                public void onFailure() {
                    callback.onFailure();
                    callback.onComplete();
                }

                @Override
                public void onProgress(long progress, long total) {
                    callback.onProgress(progress, total);
                }

                @Override
                public void onParentNotFound() {
                    // A missing parent folder gets its own callback, then completes like the other
                    // endings.
                    callback.onParentNotFound();
                    callback.onComplete();
                }
            };

            itemService.putFile(command.getItem().getParentId(), source, command.getItem().getName(), apiCallback);
        }
    }

    @Override
    public void rename(UriCommand command, final OnMutateCallback callback) {
        // The id comes from the command's reference, while the new name comes from its item, so
        // the reference decides which remote item is renamed.
        String id = Meta.getId(command.getReference());
        String name = command.getItem().getName();

        ConnectService.RenameCallback apiCallback = new ConnectService.RenameCallback() {

            @Override
            public void onRename(ItemDto item) {
                // The getters return this mutator's configured scheme and authority.
                Meta metaItem = item.toMetaItem(getScheme(), getAuthority());
                callback.onSuccess(metaItem);
                callback.onComplete();
            }

            @Override
            public void onFailure() {
                callback.onFailure();
                callback.onComplete();
            }

            @Override
            public void onNetworkFailure() {
                // Sends the network failure through onFailure so onComplete still fires once.
                onFailure();
            }
        };

        itemService.rename(id, name, apiCallback);
    }

    @Override
    public void delete(final UriCommand command, final OnMutateCallback callback) {
        String id = Meta.getId(command.getReference());

        itemService.deleteItem(id, new ConnectService.DeleteItemCallback() {

            @Override
            public void onDeleteItem(ApiResponse response) {
                // On success the command's own item is marked deleted in its volatile state and
                // returned as is; the reply supplies no new Meta.
                if (response.isSuccess()) {
                    command.getItem().getVolatileState().setDeleted(true);
                    callback.onSuccess(command.getItem());
                } else {
                    callback.onFailure();
                }
                // Runs after both branches, so every server reply completes the request exactly
                // once.
                callback.onComplete();
            }

            @Override
            public void onNetworkFailure() {
                callback.onFailure();
                callback.onComplete();
            }
        });
    }

    @Override
    public void move(Meta source, Uri dest, OnMutateCallback callback) {
        throw new AbstractMethodError();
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
    public void createEntry(UriCommand command, OnMutateCallback callback) {
        throw new AbstractMethodError();

    }

    @Override
    public void updateDetails(UriCommand command, OnMutateCallback callback) {

        // Sets the command's reference to the item's own URI before delegating, because rename
        // takes the target id from getReference().
        command.setReferenceOverride(command.getItem().getUri());

        rename(command, callback);
    }

    /**
     * A static nested class with no access to the outer fields, so the scheme and authority for
     * the fetched item are passed in. Every failure kind, including not found and permission
     * denied, becomes onFailure followed by onComplete.
     */
    private static class OnFetchItemCallback implements ConnectService.GetCallback {

        private final OnMutateCallback callback;
        final String authority;
        final String scheme;

        public OnFetchItemCallback(OnMutateCallback callback, String scheme, String authority) {
            this.callback = callback;
            this.authority = authority;
            this.scheme = scheme;
        }

        @Override
        public void onGet(List<ItemDto> items) {
            // Only the first fetched item is reported, so the list must hold at least one element.
            callback.onSuccess(items.get(0).toMetaItem(scheme, authority));
            callback.onComplete();
        }

        @Override
        public void onFailure() {
            callback.onFailure();
            callback.onComplete();
        }

        @Override
        public void onNetworkFailure() {
            callback.onFailure();
            callback.onComplete();
        }

        @Override
        public void onItemNotFound() {
            callback.onFailure();
            callback.onComplete();
        }

        @Override
        public void onPermissionDenied() {
            callback.onFailure();
            callback.onComplete();
        }
    }

    @Override
    public void addTags(final UriCommand command, final OnMutateCallback callback) {

        ConnectService.SetTagsCallback internalCallback = new ConnectService.SetTagsCallback() {

            // The scheme and authority come from the command's item, not this mutator's fields;
            // onComplete is left to the fetch callback.
            @Override
            public void onSetTags(ItemDto result) {
                // Re-fetch the item and report that instead of the tag result.
                itemService.getItem(command.getItem().getId(), new OnFetchItemCallback(callback, command.getItem().getUri().getScheme(), command.getItem().getAuthority()));
            }

            @Override
            public void onFailure(String response) {
                callback.onFailure();
                callback.onComplete();
            }

            @Override
            public void onNetworkFailure() {
                // An empty response body stands in for the network case, so both failure paths
                // behave the same.
                onFailure("");
            }
        };

        Meta item = command.getItem();

        // The item's getTags() value is sent as the set of tags to add to the remote item.
        itemService.addTags(item.getId(), item.getTags(), internalCallback);
    }


    @Override
    public void removeTags(final UriCommand command, final OnMutateCallback callback) {

        ConnectService.SetTagsCallback internalCallback = new ConnectService.SetTagsCallback() {

            // As in addTags, success is reported only after the item has been fetched again, and
            // that fetch also sends onComplete.
            @Override
            public void onSetTags(ItemDto result) {
                // Re-fetch the item and report that instead of the tag result.
                itemService.getItem(command.getItem().getId(), new OnFetchItemCallback(callback, command.getItem().getUri().getScheme(), command.getItem().getAuthority()));
            }

            @Override
            public void onFailure(String response) {
                callback.onFailure();
                callback.onComplete();
            }

            @Override
            public void onNetworkFailure() {
                // Produces the same outcome as onFailure: one failure, then completion.
                callback.onFailure();
                callback.onComplete();
            }
        };

        Meta item = command.getItem();

        // The item's getTags() value is sent as the set of tags to remove.
        itemService.removeTags(item.getId(), item.getTags(), internalCallback);

    }

    /**
     * Read by the rename callback when building the renamed item's Meta.
     */
    public String getAuthority() {
        return authority;
    }

    public String getScheme() {
        return scheme;
    }
}
