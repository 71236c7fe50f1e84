/*
 * Carries a folder item together with two string lists, vetos and permissions, for one change.
 */
package com.prilenex.android.ui.event;

import com.prilenex.android.manager.uri.Meta;

import java.util.List;

public class OnFolderVetoChangeEvent {
    private final Meta item;
    private final List<String> vetos;
    private final List<String> permissions;

    /**
     * Both lists are stored by reference, so changes the caller makes to them later are visible
     * through the getters.
     */
    public OnFolderVetoChangeEvent(Meta item, List<String> vetos, List<String> permissions) {
        this.item = item;
        this.vetos = vetos;
        this.permissions = permissions;
    }

    public Meta getItem() {
        return item;
    }
    public List<String> getVetos() {
        return vetos;
    }
    public List<String> getPermissions() {
        return permissions;
    }
}
