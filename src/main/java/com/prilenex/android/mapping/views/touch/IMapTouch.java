/*
 * Receives map gestures that have already been interpreted from raw touches, such as scrolls,
 * flings, drags, taps, long presses, pinches and double taps. Positions are view coordinates, and
 * deltas give the finger's movement since the previous call.
 */
package com.prilenex.android.mapping.views.touch;

public interface IMapTouch {

    void onScroll(float dx, float dy);

    void onFling(float vX, float vY);

    void onFlingerStop();

    void onDrag(float x, float y, float dX, float dY);

    void onTouchDown(float x, float y);

    void onDragControlPoint(float dx, float dy);

    void onLockAction();

    void onEndDrag();

    boolean onTap(float x, float y, boolean showPress);

    void onLongPress(float x, float y);

    void onPinchBegin(float x, float y);

    void onPinchOut(float x, float y);

    void onPinchIn(float x, float y);

    void onPinchEnd();

    void onDoubleTap(float x, float y);

    void onEndControlPointDrag();


}
