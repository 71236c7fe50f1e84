package com.prilenex.android.manager.uri;

import java.util.List;

/**
 * Keeps the list of account descriptions, loaded through an operator manager, and answers lookups
 * by authority or operator type, plus the last viewed account.
 */
public interface UriAccountManager {

    void load(UriOperatorManager manager);

    void clear();

    OperatorMeta getLastViewedAccount();

    List<OperatorMeta> getOperators();

    boolean contains(String authority);

    boolean containsConnect();

    boolean containsType(OperatorMeta.Operator type);

    void add(OperatorMeta account);

    void remove(OperatorMeta account);

    /**
     * Overload of getOperators that returns only accounts of the given operator type.
     */
    List<OperatorMeta> getOperators(OperatorMeta.Operator operator);
}
