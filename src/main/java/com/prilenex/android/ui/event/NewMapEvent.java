/*
 * Requests a new map, with a flag telling whether it starts from the camera.
 */
package com.prilenex.android.ui.event;

public class NewMapEvent {
    private final boolean fromCamera;

    public NewMapEvent(boolean fromCamera) {
        this.fromCamera = fromCamera;
    }

    public boolean isFromCamera() {
        return fromCamera;
    }
}
