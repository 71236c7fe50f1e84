package com.prilenex.android.mapping.tray;

import java.util.List;

/**
 * Stores TrayThings.
 */
public interface TrayPersistance {
  /**
   * Get the trayThings of one provider
   * @param provider the provider to get trays for
   * @return the provider's TrayThings
   */
  List<TrayThing> getThings(String provider);
  
  /**
   * Get all of the things (for all providers) in the tray
   */
  List<TrayThing> getAllTheThings();

  /**
   * Persist the trayThing
   *
   * @param trayThing the trayThing to persist 
   */
  void persist(TrayThing trayThing);

  /**
   * Remove the given trayThing.
   * 
   * @param trayThing the trayThing that should get removed
   */
  void remove(TrayThing trayThing);
}
