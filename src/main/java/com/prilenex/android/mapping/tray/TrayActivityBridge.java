package com.prilenex.android.mapping.tray;

import android.app.Activity;
import android.content.Intent;

import java.io.Serializable;

/**
 * Launches activities on behalf of tray providers and passes each outcome to the ResultCallback
 * identified by its scheme.
 */
public interface TrayActivityBridge{
  
  /**
   * Serializable, so a pending callback can be stored in a Bundle while its activity runs.
   */
  public static interface ResultCallback extends Serializable {
    /**
     * The scheme that this callback supports
     * @return the scheme
     */
    String getScheme();
    
    /**
     * Called when any Activity started via this bridge has returned a
     * result. Any tray updating consequences of the result should be handled
     * in this method.
     * 
     * @param resultCode the result code returned by the completed activity
     * @param data the data returned by the activity
     */
    void onActivityResult(int resultCode, Intent data);
    
    /**
     * 
     * @param provider
     * @param mentalUi
     */
    void setDependencies(TrayProvider provider, MentalUi mentalUi);
  }
  /**
   * Get the Activity wrapped by this bridge if there is one. 
   */
  Activity getActivity();
  
  /**
   * Start an activity and set a callback to receive the result. 
   * 
   * This should uniquely identify the ResultCallback using
   * {@link ResultCallback#getScheme()}. This can then be correlated to the
   * callback when it receives the start of the activity result.
   * 
   * @param intent
   * @param callback
   */
  void startActivityForResult(Intent intent, ResultCallback callback);
  
}
