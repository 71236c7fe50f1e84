/*
 * Immutable pair of a Meta item and its new name, with the name trimmed once on construction.
 */
package com.prilenex.android.ui;

import com.prilenex.android.manager.uri.Meta;

public class RenameCommand {
    final String name;
    final Meta item;

    public RenameCommand(Meta item, String name) {
        // Trimming turns "  Map " into "Map"; a null name throws NullPointerException here.
        this.name = name.trim();
        this.item = item;
    }

    public String getName() {
        return name;
    }

    public Meta getItem() {
        return item;
    }
}
