/*
 * Plain holder for one item of a Connect JSON reply, filled by Gson through its field names.
 * toMetaItem turns it into the app's Meta for a given uri scheme and account authority. Fields the
 * reply lacks keep Java defaults: null for strings, lists and projectId, 0 for numbers, and false
 * for checkedOut. The getters expose only the name, type, creator and checkout data; the rest
 * reaches callers only through toMetaItem.
 */
package com.prilenex.android.service.connect.dto;

import android.net.Uri;

import com.prilenex.android.manager.uri.Checkout;
import com.prilenex.android.manager.uri.Meta;

import java.util.List;
import java.util.Locale;

/**
 * A Connect item (file or folder) as the server sends it, read by JsonMapper from fields of the same
 * names: id, name, type ("FOLDER" or "FILE"), parentId, size, modified (ms), syncVersion,
 * createdBy, tags, permissions, vetos, projectId, checkedOut, checkoutToken, checkedOutBy,
 * checkoutUserAgent and checkedOutDate (ms).
 */
public class ItemDto {
    private String id;
    private String name;
    private String type;
    private String parentId;
    private long size;
    private long modified;
    private long syncVersion;
    private String createdBy;
    private List<String> tags;
    private List<String> permissions;
    private List<String> vetos;
    private Long projectId;
    private boolean checkedOut;
    private String checkoutToken;
    private String checkedOutBy;
    private String checkoutUserAgent;
    private long checkedOutDate;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public boolean isCheckedOut() {
        return checkedOut;
    }

    public String getCheckoutToken() {
        return checkoutToken;
    }

    public String getCheckedOutBy() {
        return checkedOutBy;
    }

    public String getCheckoutUserAgent() {
        return checkoutUserAgent;
    }

    public long getCheckedOutDate() {
        return checkedOutDate;
    }

    /**
     * The item as a Meta with uri "scheme:/id" and parent "scheme:/parentId"; a checked-out item
     * carries an ACQUIRED Checkout.
     */
    public Meta toMetaItem(String scheme, String authority) {
        // A single slash follows the scheme, so id "42" with scheme "connect" gives "connect:/42";
        // the id goes in as it stands, with no encoding.
        Meta item = new Meta(Uri.parse(scheme + ":/" + id), authority);
        // An item without a parentId gets no parent uri.
        if (parentId != null) {
            item.setParent(Uri.parse(scheme + ":/" + parentId));
        }
        item.setName(name);
        // Uppercasing uses the US locale so the result does not depend on the device language;
        // "folder" always becomes "FOLDER", even where the default locale would map "i"
        // differently.
        item.setType(type == null ? null : type.toUpperCase(Locale.US));
        item.setSize(size);
        item.setModified(modified);
        item.setVersion(syncVersion);
        item.setProjectId(projectId);
        // A null list from the reply is skipped, so the Meta's list setter is never called with
        // null.
        if (tags != null) {
            item.setTags(tags);
        }
        if (permissions != null) {
            item.setPermissions(permissions);
        }
        if (vetos != null) {
            item.setVetos(vetos);
        }
        // A Checkout is made only when checkedOut is true; otherwise the token, agent, user and
        // date are dropped even if the reply has them. The Checkout uses the same uri as the item.
        if (checkedOut) {
            item.setCheckout(new Checkout(item.getUri(), checkoutToken, Checkout.State.ACQUIRED,
                    checkoutUserAgent, checkedOutBy, checkedOutDate));
        }
        return item;
    }
}
