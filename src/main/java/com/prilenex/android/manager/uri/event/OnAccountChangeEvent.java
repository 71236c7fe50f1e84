package com.prilenex.android.manager.uri.event;

import com.prilenex.android.manager.uri.OperatorMeta;

import java.util.List;
import java.util.Map;

/**
 * Indicates that the account status has changed. This is usually in response
 * to a controller default to {@link com.prilenex.android.manager.uri.UriOperatorManager}.
 */
public class OnAccountChangeEvent {

    private final List<String> added;
    private final List<String> removed;
    /**
     * added and removed are lists of Strings. All three collections are kept as passed, without
     * copying, and are not checked for null.
     */
    private final Map<String,OperatorMeta> operators;

    public OnAccountChangeEvent(List<String> added, List<String> removed, Map<String,OperatorMeta> operators) {
        this.added = added;
        this.removed = removed;
        this.operators = operators;
    }

    public List<String> getAdded() {
        return added;
    }

    public Map<String,OperatorMeta> getOperators(){
        return operators;
    }

    public List<String> getRemoved() {
        return removed;
    }

}
