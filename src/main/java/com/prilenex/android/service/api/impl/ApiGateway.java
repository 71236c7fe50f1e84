/*
 * Runs each ApiRequest in the background and then classifies the result. makeRequest starts a
 * worker thread, and send picks the Http call that matches the request method. Every failure to
 * reach the server becomes one ApiResponse with code -1. The response is then posted to the main
 * thread, where report maps its code to exactly one RequestEvents callback and then calls
 * onComplete. The gateway keeps no state between requests beyond its Http, location and
 * main-thread Handler.
 */
package com.prilenex.android.service.api.impl;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.inject.Inject;
import com.prilenex.android.service.api.ApiLocation;
import com.prilenex.android.service.connect.ApiRequest;
import com.prilenex.android.util.Logger;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Map;

/**
 * Sends each request through Http, by its method, to the location's URL plus the request's url
 * body. The call runs on a thread of its own; its events are delivered on the main thread, since
 * callers show dialogs in them: onSuccess for a 2xx status, onSessionExpired for 401 on a request
 * that carries a session cookie, onFailure for any other status, onConnectionProblem when the
 * server cannot be reached, onHttpTimeout for a timeout, and then always onComplete.
 */
public class ApiGateway {
    private static final String TAG = "ApiGateway";

    private final Http http;
    private final ApiLocation apiLocation;
    /**
     * Bound to the main looper, so posted runnables run on the UI thread whichever thread posts
     * them.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Inject
    public ApiGateway(Http http, ApiLocation apiLocation) {
        this.http = http;
        this.apiLocation = apiLocation;
    }

    public ApiLocation getApiLocation() {
        return apiLocation;
    }

    public void makeRequest(final ApiRequest request, final RequestEvents events) {
        // Each request gets its own new thread named after TAG. makeRequest returns right away,
        // and no callback fires before it does.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ApiResponse response = send(request);
                // The response is final, so the posted runnable can capture it and hand it over to
                // the main thread.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        report(request, response, events);
                    }
                });
            }
        }, TAG).start();
    }

    private ApiResponse send(ApiRequest request) {
        String url = apiLocation.getUrl() + request.getUrlBody();
        Map<String, String> headers = request.getHeaders();
        JsonElement params = request.getParameters();
        try {
            switch (request.getMethod()) {
                case POST_JSON:
                    return http.postJson(url, headers, params, request.getOutputStream());
                case PUT:
                    return http.putJson(url, headers, params, request.getOutputStream());
                case DELETE:
                    return http.delete(url, headers, params);
                case POST_FILE:
                    // POST_FILE and POST_PARAMETERS requests must carry a JsonObject as their
                    // parameters, because these cases cast it.
                    return http.postFile(url, headers, (JsonObject) params, request.getFile(),
                            request.getOutputStream(), request.getProgressCallback());
                case PUT_FILE:
                    return http.putFile(url, headers, params, request.getFile(), request.getOutputStream());
                case POST_PARAMETERS:
                    return http.postParameters(url, headers, (JsonObject) params, request.getOutputStream());
                case GET:
                // GET and any method without its own case both go through http.get, which also
                // reports progress.
                default:
                    return http.get(url, headers, request.getOutputStream(), request.getProgressCallback());
            }
        } catch (IOException e) {
            Logger.log(TAG, "Request failed: " + url, e);
        } catch (URISyntaxException e) {
            Logger.log(TAG, "Bad request URL: " + url, e);
        }
        // Both caught exceptions end here as code -1, which report turns into onConnectionProblem.
        // A -2 timeout code can only arrive already set in Http's own response.
        return new ApiResponse(-1, null, null);
    }

    private void report(ApiRequest request, ApiResponse response, RequestEvents events) {
        int code = response.getResponseCode();
        // The sentinel codes are checked first, so a response that never reached a server never
        // gets to isSuccess, the 401 test or onFailure.
        if (code == -2) {
            events.onHttpTimeout();
        } else if (code == -1) {
            events.onConnectionProblem(response);
        } else if (response.isSuccess()) {
            events.onSuccess(response);
        } else if (code == 401 && request.getHeaders().containsKey("Cookie")) {
            events.onSessionExpired();
        } else {
            events.onFailure(response);
        }
        // Runs after every branch, including onHttpTimeout and onSessionExpired, so cleanup put
        // here runs once per request.
        events.onComplete();
    }

    /**
     * The outcome of one request: exactly one of the first five, then onComplete.
     */
    public interface RequestEvents {
        void onSuccess(ApiResponse response);
        void onFailure(ApiResponse response);
        void onConnectionProblem(ApiResponse response);
        void onSessionExpired();
        void onHttpTimeout();
        void onComplete();
    }
}
