/*
 * Carries one boolean, skipEvent, fixed at construction and read via isSkipEvent.
 */
package com.prilenex.android.ui.event;

public class OnProgramTermsAcceptedEvent {
    private final boolean skipEvent;

    public OnProgramTermsAcceptedEvent(boolean skipEvent) {
        this.skipEvent = skipEvent;
    }

    public boolean isSkipEvent() {
        return skipEvent;
    }
}
