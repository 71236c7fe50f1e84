/*
 * Turns requests into UriCommand values that pair an action with a target Uri and a Meta payload;
 * nothing is executed here. Most commands target the meta's own uri, while createFolder, move and
 * updateParentUri take the target from a separate Uri argument. rename, addTags and removeTags set
 * their change on the result of Meta.copy instead of on the argument.
 */
package com.prilenex.android.manager.uri.impl;

import android.net.Uri;

import com.prilenex.android.manager.uri.Meta;
import com.prilenex.android.manager.uri.UriCommand;
import com.prilenex.android.manager.uri.UriCommandBuilder;

import java.util.List;

/**
 * The base command builder.
 *
 */
public class UriCommandBuilderImpl implements UriCommandBuilder {

    public UriCommandBuilderImpl() {
        /* Required empty constructor */
    }

    /**
     * The scheme check ignores case, so "FILE" passes, while a destination such as a "content" uri
     * throws IllegalArgumentException before any command is built.
     */
    @Override
    public UriCommand putFile(final Uri destination, final Meta meta) {
        // Only local file uris are supported
        if (!destination.getScheme().equalsIgnoreCase("file")) {
            throw new IllegalArgumentException("Scheme not supported: " + destination.toString());
        }

        return new UriCommand(UriCommand.Action.PUT_FILE, destination, meta);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public UriCommand delete(final Meta meta) {
        return new UriCommand(UriCommand.Action.DELETE, meta.getUri(), meta);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public UriCommand createFolder(final Uri parent, final Meta folder) {
        return new UriCommand(UriCommand.Action.CREATE_FOLDER, parent, folder);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public UriCommand move(final Meta source, final Uri destination) {
        // The destination becomes the command uri and the source item travels as the payload.
        return new UriCommand(UriCommand.Action.MOVE, destination, source);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public UriCommand rename(final Meta source, final String name) {
        // The command uri is read after setName, so it is the uri of the renamed copy.
        final Meta resultMeta = Meta.copy(source);
        resultMeta.setName(name);
        return new UriCommand(UriCommand.Action.RENAME, resultMeta.getUri(),
                resultMeta);
    }

    public UriCommand createEntry(final Meta entry) {
        return new UriCommand(UriCommand.Action.CREATE_ENTRY, entry.getUri(),
                entry);
    }

    public UriCommand updateDetails(final Meta details) {
        return new UriCommand(UriCommand.Action.UPDATE_DETAILS, details
                .getUri(), details);
    }

    public UriCommand updateState(final Meta source) {
        return new UriCommand(UriCommand.Action.UPDATE_STATE, source.getUri(),
                source);
    }

    public UriCommand createFile(final Uri parent, final Meta file) {
        // Always throws; this builder does not create file commands.
        throw new AbstractMethodError();
    }

    public UriCommand addTags(final Meta item, final List<String> tags) {
        final Meta newMeta = Meta.copy(item);
        newMeta.setTags(tags);
        return new UriCommand(UriCommand.Action.ADD_TAGS, newMeta.getUri(),
                newMeta);
    }

    /**
     * The given tags are set on the copy exactly as in addTags; only the action tells the two
     * apart.
     */
    public UriCommand removeTags(final Meta item, final List<String> tags) {
        final Meta newMeta = Meta.copy(item);
        newMeta.setTags(tags);
        return new UriCommand(UriCommand.Action.REMOVE_TAGS, newMeta.getUri(),
                newMeta);
    }

    public UriCommand updateParentUri(final Meta parentBefore, final Uri parentAfter) {
        // Here the new parent uri is the command target and the previous parent meta is the
        // payload.
        return new UriCommand(UriCommand.Action.FIX_PARENT_REFERENCES,
                parentAfter, parentBefore);
    }
}
