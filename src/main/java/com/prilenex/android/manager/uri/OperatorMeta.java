/*
 * Describes one account: its scheme, operator type, display name, weight, owner and authenticated
 * user, plus the last location viewed in it. Scheme and type are fixed at construction, and the
 * last-view pair starts null until setLastView fills it.
 */
package com.prilenex.android.manager.uri;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class OperatorMeta {

    /**
     * One list instance shared by every caller that uses this constant.
     */
    public static final List<String> EMPTY_VETOS = new ArrayList<String>();

    private final String             scheme;

    private final Operator           operator;

    private String                   name;

    private int                      weight;

    private String                   owner;

    private String                   authenticatedUser;

    /**
     * Set only together through setLastView, so the URI and its authority always come from the
     * same call; both are null until it is first called.
     */
    private Uri                      lastView;
    private String                   lastViewAuthority;

    public OperatorMeta(String scheme, Operator operator, int weight, String name, String owner, String authenticatedUser) {
        super();
        this.scheme = scheme;
        this.name = name;
        this.operator = operator;
        this.weight = weight;
        this.owner = owner;
        this.authenticatedUser = authenticatedUser;
        lastView = null;
        lastViewAuthority = null;
    }

    public String getName() {
        return name;
    }

    public Operator getOperator() {
        return operator;
    }

    public String getScheme() {
        return scheme;
    }

    public int getWeight() {
        return weight;
    }

    public String getOwner() {
        return owner;
    }

    public String getAuthenticatedUser() {
        return authenticatedUser;
    }

    /**
     * The second argument is stored as the authority of the last view, not as an operator object.
     */
    public void setLastView(Uri view, String uriOperator) {
        lastView = view;
        lastViewAuthority = uriOperator;
    }

    public Uri getLastView() {
        return lastView;
    }

    public String getLastViewAuthority() {
        return lastViewAuthority;
    }

    /**
     * Kinds of account: local, virtual, Dropbox, Box, and Connect for several environments, in
     * cached and uncached variants.
     */
    public static enum Operator {
        LOCAL, VIRTUAL, CONNECT_DEV_A, CONNECT_QE_A, CONNECT_QE_B, CONNECT_STAGING, CONNECT_PRODUCTION, DROPBOX, BOX, CONNECT_UNCACHED_QA, CONNECT_UNCACHED_PRODUCTION
    }

}
