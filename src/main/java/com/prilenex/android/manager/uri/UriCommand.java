/*
 * Represents one pending change to an external item: a fixed action, target Uri and Meta, plus two
 * mutable fields, an id that can be assigned after construction and an override Uri that replaces
 * the original reference.
 */
package com.prilenex.android.manager.uri;

import android.net.Uri;

/**
 * Holds information on a pending external change.
 */
public class UriCommand {

    public static enum Action {

        PUT_FILE,
        DELETE,
        RENAME,
        CREATE_FOLDER,
        MOVE,
        CREATE_ENTRY,
        UPDATE_DETAILS,
        ADD_TAGS,
        REMOVE_TAGS,
        FIX_PARENT_REFERENCES,
        UPDATE_STATE

    }

    protected final Action action;

    protected final Uri reference;
    protected final Meta item;

    protected Uri referenceOverride;
    protected Long id;

    public UriCommand(Action action, Uri reference, Meta item) {
        this.action     = action;
        this.reference  = reference;

        this.referenceOverride = null;

        this.item = item;
    }

    public Action getAction() {
        return action;
    }

    /**
     * Returns the override when it is non-null, otherwise the constructor's reference; calling
     * setReferenceOverride(null) brings back the original.
     */
    public Uri getReference() {
        return (null != referenceOverride) ? referenceOverride : reference;
    }

    public Meta getItem() {
        return item;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setReferenceOverride(Uri uri) {
        referenceOverride = uri;
    }

    @Override
    public String toString() {
        // Requires a non-null item, because its toString is called directly rather than passed to
        // the formatter.
        return String.format("Action: %s, Id: %s, Reference: %s, Item:%s"
                , getAction().name(), getId(), getReference(), getItem().toString());
    }
}
