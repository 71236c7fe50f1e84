/*
 * Declares a registry of tray providers looked up by a string key, along with the shared tray
 * content store and the persistence that stores tray things.
 */
package com.prilenex.android.mapping.tray;

import java.util.Collection;

public interface TrayManager {
  TrayContent getContent();

  /**
   * Get the provider
   * 
   * @param provider
   * @return the provider
   */
  TrayProvider getProvider(String provider);

  Collection<TrayProvider> getProviders();
  
  TrayPersistance getPersistence();
  
  void registerProvider(TrayProvider hook);

  void unregisterProvider(TrayProvider hook);
}
