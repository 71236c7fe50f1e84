/*
 * Turns raw MotionEvents into map gestures on an IMapTouch. dispatchTouchEvent is the entry point:
 * it ends drags on finger up and drives faux scrolls by hand from move events. Otherwise it lets
 * the MultiTouchScanner claim pinch events first and passes the rest to an Android
 * GestureDetector, whose callbacks are this class's methods. All routing reads and writes the
 * shared TouchState, which the map side also sets through setDragging.
 */
package com.prilenex.android.mapping.views.touch;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.prilenex.android.mapping.App;

/**
 * A GestureDetecting mutliplexer that cancels flings and scroll events when drags are detected and on other instances.
 */
public class TouchInterpretor implements GestureDetector.OnGestureListener {

    /**
     * Minimum travel, in pixels after App.dpiScale, between a fling's first and last event before
     * onFling is forwarded.
     */
    private final int FLING_DEADZONE;
    private MultiTouchScanner mTouch;
    private GestureDetector gestureScanner;
    private IMapTouch mapTouch;
    private TouchState state;
    /**
     * True once the detector has received a real event since its last cancel; this limits
     * chillOutTheGestureDetector to one cancel per interruption.
     */
    private boolean cancelEvents;

    private float hx;
    private float hy;

    public TouchInterpretor(TouchState state, IMapTouch mapTouch, Context context) {

        FLING_DEADZONE = App.dpiScale(40);

        // save the dispatcher for events
        this.mapTouch = mapTouch;
        this.state = state;
        this.hx = 0.0f;
        this.hy = 0.0f;

        // Without multi-touch support mTouch stays null, so pinch handling is skipped and every
        // event goes to the gesture detector.
        if (App.supportsMT()) {

            this.mTouch = new MultiTouchScanner(state) {


                @Override
                public void onPinchIn(float x, float y) {
                    TouchInterpretor.this.mapTouch.onPinchIn(x, y);
                }

                @Override
                public void onPinchOut(float x, float y) {
                    TouchInterpretor.this.mapTouch.onPinchOut(x, y);
                }

                @Override
                public void onPinchBegin(float x, float y) {
                    TouchInterpretor.this.mapTouch.onPinchBegin(x, y);
                }

                @Override
                public void onPinchEnd() {
                    TouchInterpretor.this.mapTouch.onPinchEnd();
                }

            };
        }
        else {
            this.mTouch = null;
        }

        this.cancelEvents = true;
        this.gestureScanner = new GestureDetector(context, this);
        this.gestureScanner.setIsLongpressEnabled(true);
        this.gestureScanner.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {

            @Override
            public boolean onDoubleTap(MotionEvent e) {

                TouchInterpretor.this.mapTouch.onDoubleTap(e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return false;
            }

            // Single taps are reported through onSingleTapUp instead, which the detector calls
            // without waiting out the double-tap timeout.
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return false;
            }

        });

    }

    public void finishUp() {

        this.mapTouch = null;
        this.gestureScanner = null;
        this.mTouch = null;
    }

    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

        if (e1 == null){
            e1 = e2;
        }

        if (mapTouch != null) {

            // detect a multi-touch in progress and ignore scroll events till it is over.
            // this will stop a pinch to zoom gesture dragging :)
            if ((mTouch == null) || !mTouch.isPinching()) {
                // The order of checks sets priority: lock, then control-point drag, then scroll,
                // then drag. Distances are negated because the detector gives previous minus
                // current position, e.g. moving right 10 px gives distanceX -10 and onScroll(10,
                // ...).
                if (state.isLocked) {
                    mapTouch.onLockAction();
                } else if (state.isControlPointDragging) {
                    mapTouch.onDragControlPoint(-distanceX, -distanceY);
                } else if (!state.isDragging) {
                    mapTouch.onScroll(-distanceX, -distanceY);
                } else {

                    // The drag is reported at the gesture's first down position rather than the
                    // current one, together with this step's movement.
                    mapTouch.onDrag(e1.getX(), e1.getY(), -distanceX, -distanceY);
                }
            }
        }
        return true;
    }

    /**
     * Feeds the event to the gesture detector once as a cancel,
     * so it drops the gesture it is tracking.
     */
    private void chillOutTheGestureDetector(MotionEvent event) {

        // The passed event itself is rewritten to ACTION_CANCEL, so the caller sees the changed
        // action too.
        if (cancelEvents) {
            // turn the current event into a cancel
            event.setAction(MotionEvent.ACTION_CANCEL);
            gestureScanner.onTouchEvent(event);
        }
        cancelEvents = false;
    }


    private void clearDownStates() {

        // Lock, pinch and fling flags are left alone; zeroing hx and hy makes the next faux scroll
        // start without a delta.
        state.isDragging =
                state.isControlPointDragging =
                        state.isFauxScroll = false;
        hx = hy = 0.0f;
    }


    public boolean dispatchTouchEvent(MotionEvent event) {

        boolean processed = true;

        // we will only pass on the touch events once we are set up and happy?
        if (mapTouch == null) {
            return processed;
        }

        switch (event.getAction()) {

            case MotionEvent.ACTION_UP:

                // Ending a drag returns before the detector sees the up, so the release cannot
                // also become a tap or fling; a control-point drag also cancels the detector.
                if (state.isDragging) {
                    mapTouch.onEndDrag();
                    clearDownStates();
                    return processed;
                } else if (state.isControlPointDragging) {
                    mapTouch.onEndControlPointDrag();
                    chillOutTheGestureDetector(event);
                    clearDownStates();
                    return processed;
                } else {
                    clearDownStates();
                }
                break;


            case MotionEvent.ACTION_MOVE:

                // Faux scrolls are driven from raw moves here; e.g. previous x 100 and now 130
                // gives dx -30, which onScroll negates into a move of +30.
                if (state.isFauxScroll) {

                    if (hx != 0.0f && hy != 0.0f) {

                        float dx = hx - event.getX();
                        float dy = hy - event.getY();
                        onScroll(event, null, dx, dy);
                    }
                    hx = event.getX();
                    hy = event.getY();
                    chillOutTheGestureDetector(event);
                    return processed;
                }
                break;
        }


        // The pinch scanner is only consulted when nothing is being dragged; if it takes the
        // event, the detector is cancelled so the pinch is not also read as a scroll.
        if (!state.isControlPointDragging && !state.isDragging && mTouch != null && mTouch.onTouchEvent(event)) {

            try {
                Thread.sleep(12);
            } catch (InterruptedException ex) {
            }

            chillOutTheGestureDetector(event);
        } else {
            cancelEvents = true;
            processed = gestureScanner.onTouchEvent(event);
        }

        return processed;
    }

    public boolean onTouchEvent(MotionEvent me) {
        return gestureScanner.onTouchEvent(me);
    }

    /**
     * Control-point drags ignore flings entirely, and a locked map turns a fling into a lock
     * action.
     */
    public boolean onFling(MotionEvent e1, MotionEvent e2, float vX, float vY) {
        if (mapTouch != null && !state.isControlPointDragging) {

            if (state.isLocked) {
                mapTouch.onLockAction();
            } else {
                // Travel is truncated to whole pixels; with a 40 px dead zone, a flick of 30
                // across and 50 down still flings.
                int dX = (int) (e2.getX() - e1.getX());
                int dY = (int) (e2.getY() - e1.getY());
                if (Math.abs(dX) > FLING_DEADZONE
                        || Math.abs(dY) > FLING_DEADZONE) {

                    mapTouch.onFling(vX, vY);
                }
            }
        }

        return true;
    }

    public void onShowPress(MotionEvent e) {

        if (mapTouch != null) {

            // if we were in a fling then stop flinging.
            if (state.isFlinging) {
                mapTouch.onFlingerStop();
            }

            // a locked map ignores the press.
            if (!state.isLocked) {

                // A press the map does not claim as a tap starts a faux scroll, so later moves are
                // handled in dispatchTouchEvent.
                if (!mapTouch.onTap(e.getX(), e.getY(), true)) {
                    // start a faux scroll session.
                    state.isFauxScroll = true;
                }
            }
        }
    }


    public void clearLock() {
        if (state.isLocked) {
            mapTouch.onLockAction();
        }
    }

    public boolean onSingleTapUp(MotionEvent e) {

        boolean processed = true;

        if (mapTouch != null) {

            if (state.isLocked) {
                mapTouch.onLockAction();
                processed = false;
            } else if (!state.isDragging) { // ensure no taps are processed when we were just dragging
                mapTouch.onTap(e.getX(), e.getY(), false);
            }
        }

        return processed;
    }

    public boolean onDown(MotionEvent e) {

        if (mapTouch != null) {
            mapTouch.onFlingerStop();
            mapTouch.onTouchDown(e.getX(), e.getY());

        }
        return true;
    }

    public void onLongPress(MotionEvent e) {

        if (mapTouch != null) {

            // This is set even when the long press is not reported, so the following moves scroll
            // the map by hand.
            state.isFauxScroll = true;

            if (!state.isControlPointDragging && !state.isDragging && !state.isPinching) {

                if (state.isLocked) {
                    mapTouch.onLockAction();
                } else {
                    mapTouch.onLongPress(e.getX(), e.getY());
                }
            }
        }
    }

    public void setDragging(boolean dragging) {

        this.state.isDragging = dragging;
    }

}
