package com.prilenex.android.manager.uri;

import android.net.Uri;

import java.util.List;

/**
 * A {@link UriCommandBuilder} provides commands to mutate routed items either by the real
 * external source or by the user.
 */
public interface UriCommandBuilder {

    // create commands
    public UriCommand createEntry(Meta parent);
    /**
     * The create and put calls take a Uri for the target or source location beside a Meta; the
     * edit calls take the Meta being changed.
     */
    public UriCommand createFolder(Uri reference, Meta folder);
    public UriCommand createFile(Uri folder, Meta file);
    public UriCommand putFile(Uri file, Meta parent);

    // delete item
    public UriCommand delete(Meta item);

    // edit commands
    public UriCommand rename(Meta item, String name);
    public UriCommand move(Meta item, Uri destination);
    public UriCommand updateDetails(Meta item);
    /**
     * Tags come as a list so one command can add or remove several at once.
     */
    public UriCommand addTags(Meta item, List<String> tag);
    public UriCommand removeTags(Meta item, List<String> tag);

    public UriCommand updateState(Meta item);

    // subparts of some larger commands
    public UriCommand updateParentUri(Meta item, Uri pointer);
}
