/*
 * An EventHandler whose setDependencies, destroy and linger all do nothing and keep no state.
 */
package com.prilenex.android.manager.uri.impl;

import com.prilenex.android.manager.uri.EventHandler;
import com.prilenex.android.manager.uri.UriContextManager;

public class DummyEventHandler implements EventHandler {

  @Override
  public void setDependencies(UriContextManager contextManager) {
    // nop

  }

  @Override
  public void destroy() {
    // nop

  }

  @Override
  public void linger() {
    // nop

  }

}
