/*
 * Gesture flags shared by reference between the touch classes, so a flag set by one is seen by the
 * others at once.
 */
package com.prilenex.android.mapping.views.touch;

public class TouchState {


    // state properties
    public boolean isDragging = false;
    public boolean isFlinging = false;
    public boolean isPinching = false;
    public boolean isLocked = false;
    public boolean isControlPointDragging = false;
    public boolean isFauxScroll = false;
}
