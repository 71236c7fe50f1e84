package com.prilenex.android.manager.uri;

import android.content.Context;

import com.prilenex.android.manager.uri.impl.ConnectOperatorImpl;

import java.util.Collection;

/**
 * Describes bookkeeping for operators. This manages the operators a UriManager is aware of and provided an easy facade
 * for accessing operators and their data.
 */
public interface UriOperatorManager {

    public boolean contains(UriOperator operator);

    public boolean contains(String authority);

    public UriOperator create(OperatorMeta.Operator operator, String name, String icon, String url, String apiVersion);

    /**
     * Operators are looked up by authority. contains and remove accept either the operator or its
     * authority string.
     */
    public UriOperator get(String authority);

    public Collection<UriOperator> getAll();

    /**
     * Picks an operator from a URL rather than an authority.
     */
    public UriOperator getResponsible(String url);

    public void register(UriOperator operator);

    public void remove(UriOperator operator);

    public void remove(String authority);

    public void notifyContextChange(Context context);

    public void purgeOrphanedCaches();

    public void purgeOrphanedOffline();

    public ConnectOperatorImpl getConnectOperator();
}
