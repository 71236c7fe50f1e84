package com.prilenex.android.mapping.tray;

import android.graphics.Bitmap;

import com.prilenex.android.mapping.models.NodeModel;

/**
 * TopicTrayProvider sublcasses provide the public interface to a thing that can
 * add TrayThings to the Topic Manager
 */
public interface TopicTrayProvider extends TrayProvider {
  /**
   * Get a Bitmap that draws a suggestion for where the item would be placed on a node
   * @return null or a Bitmap
   */
  Bitmap getDrophint();

 /**
  * Persist the the TrayThing for the provided NodeModel
  *
  * @param thing the TrayThing to persist 
  * @param node the NodeModel to persist it to
  */
 void persist(TrayThing thing, NodeModel node);
}
