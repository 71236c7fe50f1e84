package com.prilenex.android.mapping.views.touch;

import android.view.MotionEvent;

public class MultiTouchScanner {

    /**
     * Changes in finger distance under 2 pixels are ignored.
     */
    final static private float DEADZONE = 2.0f;
    private TouchState state;
    private double lastDistance;
    private double currentDistance;
    private float zpX;
    private float zpY;

    private float x[];
    private float y[];


    public MultiTouchScanner(TouchState state) {
        this.state = state;


        this.x = new float[2];
        this.y = new float[2];
    }


    public boolean onTouchEvent(MotionEvent me) {

        boolean consumeEvent = false;

        // If we were pinching an now all fingers have left the screen, kill the pinch mode and fire the end method.
        if (state.isPinching && (me.getAction() == MotionEvent.ACTION_UP)) {

            // Only the final ACTION_UP ends a pinch. Lifting one of two fingers leaves isPinching
            // set.
            consumeEvent = true;
            state.isPinching = false;
            onPinchEnd();
        }

        // this is a 2 finger touch...is it a pinch?
        else if (me.getPointerCount() > 1){

            consumeEvent = true;
            x[0] = me.getX();
            x[1] = me.getX(1);
            y[0] = me.getY();
            y[1] = me.getY(1);



            // Fingers at (0,0) and (30,40) give a distance of 50.
            currentDistance = Math.hypot(x[0] - x[1], y[0] - y[1]);

            // if not already pinching then we must be starting the gesture now
            if (!state.isPinching) {
                lastDistance = currentDistance;
                // The zoom anchor is the first finger's start point and stays fixed for the whole
                // pinch. Begin reports the midpoint instead.
                zpX = x[0];
                zpY = y[0];
                state.isPinching = true;
                onPinchBegin(x[0] + ((x[1]-x[0])/2.0f), y[0] + ((y[1]-y[0])/2.0f));
            }

            // at this point we are pinching know if it is in or out....or it might not even have moved.
            else if (Math.abs(currentDistance - lastDistance) < DEADZONE) {
                // movement inside the dead zone is ignored
            } else if (currentDistance > lastDistance){
                // lastDistance moves only once the dead zone is exceeded, so slow movement adds up
                // until it passes 2 pixels.
                onPinchIn(zpX, zpY);
                lastDistance = currentDistance;
            }
            else {
                onPinchOut(zpX, zpY);
                lastDistance = currentDistance;
            }
        }

        // While pinching, this returns true even for events it did not handle.
        if (consumeEvent) {
            return true;
        } else return state.isPinching;
    }

    public boolean isPinching() {

        return state.isPinching;
    }

    //
// Interface specifically for multitouch events
//

    public void onPinchEnd() {
    }

    /**
     * These callbacks do nothing here; subclasses override them.
     */
    public void onPinchBegin(float x, float y) {
    }

    public void onPinchIn(float x, float y) {
    }

    public void onPinchOut(float x, float y) {
    }
}
