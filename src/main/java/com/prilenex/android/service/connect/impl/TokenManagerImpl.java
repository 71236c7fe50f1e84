/*
 * Holds the session token and user entity in static volatile fields, so every instance reads and
 * writes the same pair; getters and setters are synchronized, and invalidate clears both.
 */
package com.prilenex.android.service.connect.impl;

import com.prilenex.android.service.connect.TokenManager;

import org.json.JSONObject;

public class TokenManagerImpl implements TokenManager {
  private volatile static String token;
  private volatile static JSONObject userEntity;
  
  @Override
  public synchronized void setHttpToken(String token) {
    TokenManagerImpl.token = token;
  }
  
  @Override
  public synchronized String getHttpToken() {
    return token;
  }

  @Override
  public synchronized void setUser(JSONObject user) {
    userEntity = user;
  }

  @Override
  public synchronized JSONObject getUser() {
    return userEntity;
  }

  @Override
  public void invalidate() {
    userEntity = null;
    token = null;
  }
}
