package com.prilenex.android.mapping.tray;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.util.List;

/**
 * The base interface of the providers that put TrayThings in the tray.
 */
public interface TrayProvider {
  /**
  * Are we still valid in this context?
  * 
  * @param thing the thing to check
  * @return whether this thing is still valid
  */
  boolean isTrayThingValid(TrayThing thing);
  
  /**
   * An item supported by this hook was successfully set on for a topic thing.
   * 
   * @param thing TrayThing that was successfully added
   */
  void onDragSuccess(TrayThing thing);
  
  /**
   * Get the callback for a thing that is currently being dragged.
   * 
   * @param thing
   * @param mentalUi
   * @return the callback
   */
  public TrayDragResultCallback getDragCallback(TrayThing thing, final MentalUi mentalUi);

  /**
   * Some providers will continue to keep references to files after they've been 
   * attached. In these cases, we would like to remove these things. Trays should
   * keep a reference to the attached item, so throwing this away won't destroy 
   * information.
   * 
   * @param thing
   */
  public void remove(TrayThing thing);

  /**
   * Get the TrayThing that is associated with the given data Uri
   *
   * @return null or the content
   */
  public TrayThing getThing(Uri data);

  /**
   * Results of activities started for this provider come back through this bridge's
   * ResultCallback, matched by scheme.
   */
  public TrayActivityBridge getActivityBridge();  

  public void persist(TrayThing thing);

  Bitmap getPreview(TrayThing tray);

  public Drawable getIcon(Context context);
  
  /**
   * Declares no members, so acquire gets only what the concrete parameter type adds.
   */
  public interface AcquireParameters {
  }

  /**
   * Reports each thing being acquired: onProcessing while it is pending, then onSuccess or
   * onFailure.
   */
  public interface AcquireCallback {
    void onProcessing(TrayThing thing);
    void onSuccess(TrayThing thing);
    void onFailure(TrayThing thing);
    /**
     * Receives the MentalUi before any results are reported to it.
     */
    void setDependencies(MentalUi mentalUi);
  }

  boolean isSupported(Context context);

  /**
   * Get the scheme for this tray provider.
   */
  String getScheme();
  public void acquire(AcquireParameters params, AcquireCallback callback);

  public String getPreviewMimeType(TrayThing thing);

  /**
   * Returns this provider's things. TrayPersistance.getThings returns the stored list for one
   * provider.
   */
  List<? extends TrayThing> getAllTheThings();
}
