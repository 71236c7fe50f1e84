/*
 * Callbacks GestureSpace uses to run an action the user confirmed or repeated.
 */
package com.prilenex.android.mapping.gestures;

public interface IUnsureActionHandler {
   void onRepeatAction(String action, GestureSpace gestureView);
   void onUnsureAction(String action, GestureSpace gestureView);

}
