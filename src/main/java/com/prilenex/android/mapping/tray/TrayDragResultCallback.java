package com.prilenex.android.mapping.tray;

import com.prilenex.android.mapping.models.MapModel;
import com.prilenex.android.mapping.models.NodeModel;

/**
 * Obtained for each dragged thing from TrayProvider.getDragCallback and attached through
 * TrayThing.setOnDragResultCallback. setDependencies supplies its provider and MentalUi.
 */
public interface TrayDragResultCallback {
  /**
   * Called when the given TrayProvider must set dependencies. 
   * 
   * @param provider
   * @param mentalUi
   */
  public void setDependencies(TrayProvider provider, MentalUi mentalUi);
  
  /**
   * The item was successfully added to a node on the map
   * @param node 
   * @param map 
   */
  void onNodeAttached(NodeModel node, MapModel map);

  /**
   * The item failed to be dropped on a node
   */
  void onAttachFailed();

  /**
   * Called when the item starts being dragged.
   * 
   * @param node
   * @param map
   */
  void onStartDragging(NodeModel node, MapModel map);
}
