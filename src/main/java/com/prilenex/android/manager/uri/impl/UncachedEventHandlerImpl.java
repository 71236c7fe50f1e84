/*
 * Reacts to editing and metadata events for one URI operator without any local cache. When an
 * edited resource is finished and the operator holds its authority, a modified file is uploaded as
 * a PUT_FILE command through the operator's mutator, and an unmodified one only has its edit
 * cleared. Metadata updates that concern the operator produce a UriSourceUpdatedEvent carrying the
 * operator's own scheme and authority. The context manager, event manager, command builder and
 * operator come from EventHandlerImpl and are shared by every handler here.
 */
package com.prilenex.android.manager.uri.impl;

import android.net.Uri;
import android.widget.Toast;

import com.google.inject.Inject;
import com.prilenex.android.manager.uri.FileMeta;
import com.prilenex.android.manager.uri.Meta;
import com.prilenex.android.manager.uri.UriCacheOperator;
import com.prilenex.android.manager.uri.UriCommand;
import com.prilenex.android.manager.uri.UriCommandBuilder;
import com.prilenex.android.manager.uri.UriMutator;
import com.prilenex.android.manager.uri.UriOperator;
import com.prilenex.android.manager.uri.event.MetaUpdateEvent;
import com.prilenex.android.manager.uri.event.OnFinishedEditingEvent;
import com.prilenex.android.manager.uri.event.UriSourceUpdatedEvent;
import com.prilenex.android.mapping.event.OnEndEditingEvent;
import com.prilenex.android.mapping.models.ResourceModel;
import com.prilenex.android.ui.event.OnSystemSyncEvent;
import com.prilenex.android.ui.event.OnUserSyncEvent;
import com.prilenex.android.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import roboguice.event.Observes;

public class UncachedEventHandlerImpl extends EventHandlerImpl {

    private List<Meta> waitingList = new ArrayList<Meta>();

    @Inject
    public UncachedEventHandlerImpl(final UriCommandBuilder commandBuilder) {
        super(commandBuilder);
    }

    protected void onFinishedEditing(@Observes final OnEndEditingEvent event) {
    }

    protected void uploadFile(final File file, final FileMeta edit) {
        // The upload target is a new Meta holding just the edited item's uri and authority, so the
        // command writes back to the place the file was opened from.
        final Meta uploadItem = new Meta(edit.getUri(), edit.getAuthority());
        Logger.log("Upload", "Uploading: " + file.getPath() + " "
                + file.length());
        // Uri.fromFile always yields a "file" scheme, which is the only scheme putFile accepts.
        final UriCommand putCommand = getCommandBuilder().putFile(Uri.fromFile(file), uploadItem);
        getOperator().getMutator().execute(putCommand, new UriMutator.OnMutateCallback() {

            @Override
            public void onSuccess(final Meta resultMeta) {
                // Only success gives the user feedback; a failed upload passes silently.
                Toast.makeText(getContextManager().getContext(), "File uploaded", Toast.LENGTH_SHORT)
                        .show();

            }

            @Override
            public void onFailure() {
            }

            @Override
            public void onComplete() {
            }
        }, false);
    }

    protected void onUserSyncRequest(@Observes final OnUserSyncEvent event) {
    }

    protected void onSystemSyncRequest(@Observes final OnSystemSyncEvent event) {
    }

    private void doSync(final boolean scheduledSync) {
        if (isDestroyed() || isLingering() || getOperator() == null) {
            return;
        }
    }

    protected void onMetaUpdate(@Observes final MetaUpdateEvent event) {
        List<Meta> metas = event.getItems();
        // Each matching meta fires its own event, so an update listing three matching items fires
        // three identical UriSourceUpdatedEvents.
        for (Meta meta : metas) {
            if (getOperator().hasAuthority(meta.getAuthority())
                    || meta.getUri().getScheme().equalsIgnoreCase(meta.getAuthority()) // is a source updated event
            ) {
                // The event names the operator's scheme and authority, not those of the meta that
                // matched.
                UriSourceUpdatedEvent sourceEvent = new UriSourceUpdatedEvent(getOperator()
                        .getScheme(), getOperator().getAuthority());
                getEventManager().fire(sourceEvent);
            }

        }
    }

    protected void onFinishedEditing(@Observes final OnFinishedEditingEvent event) {
        // A destroyed handler ignores the event, so no upload or clearEdit starts after teardown.
        if (isDestroyed()) {
            return;
        }
        ResourceModel resource = event.getResource();
        Uri uri = resource.getItem().getUri();
        String authority = resource.getItem().getAuthority();

        // Three outcomes: modified and owned uploads the file at the FileMeta location, unmodified
        // and owned clears the edit with a callback that ignores the result, and items of any
        // other authority are left untouched.
        if (event.getResource().wasModified() && getOperator().hasAuthority(authority)) {
            uploadFile(new File(event.getResource().getFileMeta().getLocation().getPath()), event
                    .getResource().getFileMeta());

        } else if (getOperator().hasAuthority(authority)) {
            getOperator().clearEdit(uri, new EmptyClearEditFileCallback());
        }
    }

    private void onItemUploadReady(final Meta item) {
    }

    /**
     * Gives a file a name from title when its current name is blank, then runs onFinished. A title
     * without ".mmap" (checked case-insensitively) loses every character that is neither a word
     * character nor whitespace and gains the extension, so "My map!" becomes "My map.mmap"; a
     * title already containing ".mmap" anywhere is used unchanged.
     */
    private void checkMapName(final UriOperator operator, final Uri uri, final String title,
            final Runnable onFinished) {
        Meta meta = new Meta(uri, operator.getAuthority());
        meta.setType("FILE");

        operator.get(meta, new UriOperator.Callbacks() {

            @Override
            public void onCancelled() {
                // Cancelling this lookup is treated as impossible and throws instead of running
                // onFinished.
                throw new IllegalStateException("Should not happen");
            }

            @Override
            public void onComplete(final Meta item, final List<Meta> list) {
                if (item.getName() == null || item.getName().trim().length() == 0) {
                    String newName = title;
                    if (newName.toLowerCase().indexOf(".mmap") == -1) {
                        newName = newName.replaceAll("[^\\w\\s]", "");
                        newName += ".mmap";
                    }
                    final UriCommand renameCommand = getCommandBuilder().rename(item, newName);
                    operator.modify(renameCommand, new UriMutator.OnMutateCallback() {

                        @Override
                        public void onSuccess(final Meta resultMeta) {
                        }

                        @Override
                        public void onFailure() {
                        }

                        @Override
                        public void onComplete() {
                            // onFinished is run from onComplete rather than onSuccess, so the
                            // rename's outcome does not decide whether it runs.
                            onFinished.run();
                        }
                    }, false);
                } else {
                    onFinished.run();
                }
            }

            @Override
            public void onItemNotFound(final Meta item) {
                // A missing item or denied permission skips the rename but still runs onFinished,
                // so the caller's continuation is not lost.
                onFinished.run();
            }

            @Override
            public void onPermissionDenied() {
                onFinished.run();
            }
        });
    }

    @Override
    protected UriOperator getOperator() {
        return super.getOperator();
    }

    private class EmptySyncCallback implements UriCacheOperator.SyncCallback {
        @Override
        public void onSyncProgress(final int itemsComplete, final int totalItems) {
            // Empty
        }

        @Override
        public void onSyncComplete(final String syncScheme) {
            // Empty
        }

        @Override
        public void onSyncAborted(final String syncScheme) {
            // Empty
        }
    }

    /**
     * Passed to clearEdit when nothing was modified; both outcomes are ignored.
     */
    private class EmptyClearEditFileCallback implements UriOperator.ClearEditFileCallback {
        @Override
        public void onSuccess() {
            // Empty
        }

        @Override
        public void onFailure() {
            // Empty
        }
    }

    /**
     * Remembers the mutated meta from onSuccess and tells the context manager about it, then in
     * onComplete hands onItemUploadReady the result, or the original item when no success was
     * reported.
     */
    private class OnUpdateModifiedCallback implements UriMutator.OnMutateCallback {

        private final Meta original;
        private Meta result;

        public OnUpdateModifiedCallback(final Meta item) {
            original = item;
            result = null;
        }

        @Override
        public void onSuccess(final Meta resultMeta) {
            result = resultMeta;
            getContextManager().notifyMetaUpdated(resultMeta);
        }

        @Override
        public void onFailure() {
            // Empty
        }

        @Override
        public void onComplete() {
            Meta endResult = result;
            if (endResult == null) {
                // Without a success result the original item is passed on, so onItemUploadReady
                // never receives null from here.
                endResult = original;
            }
            onItemUploadReady(endResult);
        }
    }
}
