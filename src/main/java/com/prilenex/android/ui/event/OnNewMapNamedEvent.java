/*
 * Unlike RenameCommand, the name is stored exactly as passed, without trimming, alongside an
 * Intent of extra data.
 */
package com.prilenex.android.ui.event;

import android.content.Intent;

/**
 * A name was chosen for a new map.
 */
public class OnNewMapNamedEvent {
    final String mapName;
    final Intent data;

    public OnNewMapNamedEvent(String mapName, Intent data) {
        this.mapName = mapName;
        this.data = data;
    }

    public String getMapName() {
        return mapName;
    }

    public Intent getData() {
        return data;
    }
}
