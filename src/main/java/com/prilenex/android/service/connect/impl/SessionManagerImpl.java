/*
 * Keeps the API login session: it builds a login request from the held credentials, sends it
 * without signing through the dispatcher, and on success takes the JSESSIONID from the Set-Cookie
 * headers and stores it with the decoded user entity in the token manager. Later requests carry
 * that token as a Cookie header through sign. Login calls made while one is in flight are queued
 * and get the same outcome, and the queue and flag reset when that request completes. Logout and
 * killSession clear the stored token and the cached entity.
 */
package com.prilenex.android.service.connect.impl;

import android.content.Context;

import com.google.inject.Inject;
import com.prilenex.android.service.api.impl.ApiGateway;
import com.prilenex.android.service.api.impl.ApiResponse;
import com.prilenex.android.service.connect.ApiDispatcher;
import com.prilenex.android.service.connect.ApiRequest;
import com.prilenex.android.service.connect.PreferenceUser;
import com.prilenex.android.service.connect.RequestBuilder;
import com.prilenex.android.service.connect.SessionManager;
import com.prilenex.android.service.connect.TokenManager;
import com.prilenex.android.service.connect.UserCredentials;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionManagerImpl implements SessionManager {
  /**
   * Read anew by every getLoginRequest, so credentials swapped in through setUser apply from the
   * next login onward.
   */
  private UserCredentials user;
  private TokenManager tokenManager;
  private final RequestBuilder requestBuilder;
  /**
   * Last decoded user entity, returned only by getUserEntity(ApiResponse); the no-argument
   * getUserEntity reads the token manager instead.
   */
  private JSONObject userEntity;
  /**
   * True from the start of a login until its onComplete runs, or only briefly when no credentials
   * exist.
   */
  private boolean loginInProcess;
  /**
   * Callbacks of login calls that arrived while another login was in flight; each gets the
   * in-flight login's outcome.
   */
  private final ConcurrentLinkedQueue<LoginCallback> pendingLoginCallbacks;

  @Inject
  public SessionManagerImpl(UserCredentials user, TokenManager authentication, RequestBuilder requestBuilder, Context context) {
    this.user = user;
    this.tokenManager = authentication;
    this.requestBuilder = requestBuilder;
    // Credentials backed by preferences are loaded now, before any login request is built from
    // them.
    if (user instanceof PreferenceUser) {
      ((PreferenceUser)user).readPreferences(context);
    }
    this.loginInProcess = false;
    this.pendingLoginCallbacks = new ConcurrentLinkedQueue<LoginCallback>();
    // Each new instance starts with the token manager's HTTP token cleared.
    authentication.setHttpToken(null);
  }

  @Override
  public String getHttpToken() {
    return tokenManager.getHttpToken();
  }

  /**
   * Invalidates the token and user entity.
   * After this point, the session is exactly like 'non existing' one.
   */
  @Override
  public void invalidate() {
    tokenManager.invalidate();
  }
  
  @Override
  public void killSession(ApiDispatcher dispatcher) {
    tokenManager.setHttpToken(null);
    userEntity = null;
    dispatcher.retrigger();
  }

  @Override
  public void logout(ApiDispatcher dispatcher) {
    // The server logout is sent only when a token exists, and its callbacks ignore every outcome;
    // the local token and entity are cleared right after dispatch whatever the reply.
    if (getHttpToken() != null) {
      ApiRequest request = requestBuilder.getLogout();
      ApiGateway.RequestEvents internalCallback = new ApiGateway.RequestEvents() {
        @Override
        public void onSuccess(ApiResponse response) {
        }
        
        @Override
        public void onFailure(ApiResponse response) {
        }
        
        @Override
        public void onComplete() {
        }
        
        @Override
        public void onSessionExpired() {
        }

        @Override
        public void onConnectionProblem(ApiResponse response) {
        }

        @Override
        public void onHttpTimeout() {
        }
      };
      dispatcher.dispatch(request, internalCallback);
    }
    tokenManager.setHttpToken(null);
    userEntity = null;
  }

  @Override
  public void login(final LoginCallback callback, final ApiDispatcher dispatcher) {
    // A login is already running, so no second request is sent; this callback is answered when the
    // running one reports.
    if (loginInProcess) {
      pendingLoginCallbacks.add(callback);
    } else {
      loginInProcess = true;
      ApiRequest login = getLoginRequest();
      // Without both username and password nothing is sent, and the flag is reset at once so a
      // later call can try again.
      if (login == null) {
        loginInProcess = false;
        callback.onNoUserCredentials();
      } else {
        ApiGateway.RequestEvents internalCallback = new ApiGateway.RequestEvents() {
          @Override
          public void onSuccess(ApiResponse response) {
            // Token and entity are stored before any callback runs, so callbacks already see the
            // new token through getHttpToken.
            onLoginSuccess(response);
            callback.onSuccess(response.getResponseBody());
            for (LoginCallback pending : pendingLoginCallbacks) {
              pending.onSuccess(response.getResponseBody());
            }
          }
          
          @Override
          public void onFailure(ApiResponse response) {
            callback.onFail(response.getResponseBody());
            for (LoginCallback pending : pendingLoginCallbacks) {
              pending.onFail(response.getResponseBody());
            }
          }

          @Override
          public void onConnectionProblem(ApiResponse response) {
            callback.onNetworkError();
            for (LoginCallback pending : pendingLoginCallbacks) {
              pending.onNetworkError();
            }
            
            // A login that could not reach the server also fails the requests waiting in the
            // dispatcher.
            dispatcher.failPendingRequests();
          }

          @Override
          public void onComplete() {
            // Clears the queue and the flag so the next login call sends a fresh request.
            pendingLoginCallbacks.clear();
            loginInProcess = false;
          }

          @Override
          public void onSessionExpired() {
          }

          @Override
          public void onHttpTimeout() {
            callback.onNetworkError();
            for (LoginCallback pending : pendingLoginCallbacks) {
              pending.onNetworkError();
            }
            
            dispatcher.failPendingRequests();
          }
        };
        dispatcher.dispatchUnsigned(login, internalCallback);
      }
    }
  }

  @Override
  public ApiRequest getLoginRequest() {
    // Both username and password must be non-null; otherwise null is returned, which login and
    // hasUserCredentials treat as having no credentials.
    return (user.getUsername() != null && user.getPassword() != null)
            ? requestBuilder.getLogin(user.getUsername(), user.getPassword())
            : null;
  }

  @Override
  public boolean hasUserCredentials() {
    return getLoginRequest() != null;
  }

  @Override
  public JSONObject getUserEntity() {
    // Reads the entity held by the token manager, not the field set during login.
    return tokenManager.getUser();
  }

  @Override
  public UserCredentials getUser() {
    return user;
  }

  @Override
  public void sign(ApiRequest request) {
    // With token abc123 the request gets the header Cookie: JSESSIONID=abc123.
    final String cookie = String.format("JSESSIONID=%s", getHttpToken());
    request.getHeaders().put("Cookie", cookie);
  }

  private void onLoginSuccess(ApiResponse response) {
    String token,
           responseValue;
    
    // Extraction sits outside the try, so a response with no headers or no JSESSIONID cookie
    // throws out of this method instead of being ignored.
    token = getHttpToken(response);

    try {
      responseValue = response.getResponseBody();
      userEntity = decodeUserEntity(responseValue);
      // Token and entity are stored only after the body parses as a JSON object; a parse error
      // comes back as IllegalArgumentException, is swallowed below, and leaves the token manager
      // as it was.
      if (userEntity != null) {
        tokenManager.setHttpToken(token);
        tokenManager.setUser(userEntity);
      }
    } catch (Exception e) {
      // failures while decoding the user entity are ignored
    }
  }

  /**
   * Retrieves session ID from login call header
   * @param loginResponse Response object of login call
   * @return session ID
   */
  public String getHttpToken(ApiResponse loginResponse) {
    final String SEPARATOR = ";";
    final String keyValueSeparator =  "=";
    final String SET_COOKIE = "Set-Cookie";
    String value;

    Header[] head = loginResponse.getHeaders();
    if (null == head) {
      throw new IllegalArgumentException("Login response has no headers!");
    }

    // Example: a Set-Cookie value "JSESSIONID=abc123;Path=/" splits into "JSESSIONID=abc123" and
    // "Path=/"; the first matches, and splitting it on "=" returns abc123.
    for (Header h : head) {
      if (h.getName().equalsIgnoreCase(SET_COOKIE)) {
        value = matchCookiePart(h.getValue(), SEPARATOR, "JSESSIONID.*");
        if (value != null) {
          if (value.indexOf(keyValueSeparator) > 0) {
            return value.split(keyValueSeparator)[1].trim();
          }
        }
      }
    }

    throw new RuntimeException("No JSession id");
  }

  @Override
  public void setUser(UserCredentials user) {
    this.user = user;
  }

  /**
   * Splits the header value by the separator, used as a regex, and returns the first part that
   * matches the pattern, or null when none does; all arguments must be non-null.
   */
  private String matchCookiePart(String headerValue, String separator, String match) {
    if (headerValue == null) {
      throw new IllegalArgumentException("Header value must not be null");
    }

    if (separator == null) {
      throw new IllegalArgumentException("Split character must not be null");
    }

    if (match == null) {
      throw new IllegalArgumentException("Match value must not be null");
    }

    final String[] v = headerValue.split(separator);
    if (v.length > 0) {
      for (int i = 0; i < v.length; i++) {
        // matches needs the whole part to match, so a part with a leading space such as "
        // JSESSIONID=x" is not found.
        if (v[i].matches(match)) {
          return v[i];
        }
      }
    }
    return null;
  }
  
  public JSONObject getUserEntity(ApiResponse response) {
    return userEntity;
  }

  /**
   * Parses string representation of user entity
   * @param value JSON string representation
   * @return Entity to be stored at session
   */
  private JSONObject decodeUserEntity(String value) {
    JSONObject result;
    try {
      result = new JSONObject(value);
    }
    catch (JSONException e) {
      // The JSON error is rethrown unchecked and caught in onLoginSuccess.
      throw new IllegalArgumentException(e);
    }
    
    return result;
  }
}
