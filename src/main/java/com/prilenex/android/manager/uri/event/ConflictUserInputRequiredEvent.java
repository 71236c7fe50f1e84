package com.prilenex.android.manager.uri.event;

import com.prilenex.android.manager.uri.Meta;

import java.util.Map;

/**
 * When the Conflict Manager detects a conflict it sends this event to notify the UI that the
 * user needs to weigh in on how they want the conflict resolved.
 */
public class ConflictUserInputRequiredEvent {

    /**
     * Holds the caller's map itself, so later changes to that map show through getConflicts.
     */
    final Map<String, Meta> conflicts;

    public ConflictUserInputRequiredEvent(Map<String, Meta> conflicts) {
        this.conflicts = conflicts;
    }

    public Map<String, Meta> getConflicts() {
        return conflicts;
    }

}
