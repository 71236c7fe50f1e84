package com.prilenex.android.mapping.tray;

import android.view.View;

import com.prilenex.android.mapping.models.NodeModel;

public interface MentalUi {
  View getView();
  
  void refresh();
  
  /**
   * Reports whether the provider tray is currently shown. showProviders and hideProviders change
   * what is shown.
   */
  boolean isProviderTrayShowing();
  
  /**
   * @param thing
   * @param success true, only add the thing to the queue if animation succeeds, 
   *  this is a prototype way of handling this
   */
  void addTrayThing(TrayThing thing, boolean success);
  
  /**
   * Takes the same TrayThing that AcquireCallback.onProcessing receives, and removeProcessing
   * releases it.
   */
  void addProcessing(TrayThing thing);
  
  void removeProcessing(TrayThing thing);
  
  void showProviders();

  void hideProviders();

  /**
   * Replaces the ResultCallback used for activity results. That callback receives this MentalUi
   * through setDependencies.
   */
  void updateCallback(TrayActivityBridge.ResultCallback callback);
  
  
  /**
   * Called when this tray thing is starting to get dragged in the tray.
   * 
   * @param thing the tray thing being dragged
   */
  void onBeginDrag(TrayThing thing);
  
  /**
   * Called when this tray thing has been successfully added to a node.
   * 
   * @param thing the tray thing being dropped
   */
  void onTrayDragSuccess(final TrayThing thing);
  
  /**
   * Called whenever a tray thing can't be dropped on an node
   */
  void onTrayDragFailed(final TrayThing thing);
  
  /**
   * Called when a draggable TrayThing is near a node, and a positive
   * suggestion can be made.
   * 
   * @param node The node near where this thing will get dropped
   */
  void onMapDragHintStart(NodeModel node);
  
  /**
   * Called when a draggable TrayThing is now no longer near the node
   * 
   * @param node The node near where this thing would get dropped
   */
  void onMapDragHintEnd(NodeModel node);

  /**
   * Receives both the node where the drag ended and the parent it had before.
   */
  void onNodeDropped(final NodeModel dropTarget, final NodeModel previousParent);

  boolean isDragHinting();

  boolean shouldInterceptTouch();
}
