/*
 * Base event handler that keeps the context manager, a command builder and two lifecycle flags,
 * and exposes the operator, state manager and event manager through that context manager.
 * setDependencies must be called before any of the getters, since each one reads from the stored
 * context manager. destroy and linger only set flags; subclasses read them through isDestroyed and
 * isLingering to decide whether background work may go on.
 */
package com.prilenex.android.manager.uri.impl;

import com.google.inject.Inject;
import com.prilenex.android.manager.state.StateManager;
import com.prilenex.android.manager.uri.EventHandler;
import com.prilenex.android.manager.uri.UriCommandBuilder;
import com.prilenex.android.manager.uri.UriContextManager;
import com.prilenex.android.manager.uri.UriOperator;

import roboguice.event.EventManager;

/**
 * This control the StateManager and EventBus for the controllers
 */
public class EventHandlerImpl implements EventHandler {

  private UriContextManager contextManager;

  private final UriCommandBuilder commandBuilder;

  /**
   * Set only by destroy and never reset.
   */
  private boolean destroyed;

  /**
   * Set by destroy or linger and never reset.
   */
  private boolean linger;

  @Inject
  public EventHandlerImpl(UriCommandBuilder commandBuilder) {
    this.commandBuilder = commandBuilder;
    this.destroyed = false;
    this.linger = false;
  }

  @Override
  public void setDependencies(UriContextManager contextManager) {
    this.contextManager = contextManager;
  }

  @Override
  public void destroy() {
    destroyed = true;
    // Linger is set too, so a destroyed handler also reports that background processing is
    // acceptable.
    linger = true;
  }

  @Override
  public void linger() {
    // allow a little longer
    linger = true;
  }

  protected boolean isDestroyed() {
    return destroyed;
  }

  /** indicates background processing is acceptable */
  protected boolean isLingering() {
    if (getOperator() == null) {
      // nothing to do
    }
    // A destroyed handler always yields true; otherwise the linger flag decides.
    return isDestroyed() ? true : linger;
  }

  protected UriOperator getOperator() {
    // Throws NullPointerException if setDependencies has not yet supplied a context manager.
    return contextManager.getOperator();
  }

  protected StateManager getStateManager() {
    return contextManager.getStateManager();
  }

  protected EventManager getEventManager() {
    return contextManager.getEventManager();
  }

  protected UriContextManager getContextManager() {
    return contextManager;
  }

  protected UriCommandBuilder getCommandBuilder() {
    return commandBuilder;
  }
}
