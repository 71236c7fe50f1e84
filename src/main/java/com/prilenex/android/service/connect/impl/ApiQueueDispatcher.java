/*
 * Queues API requests until the session manager holds an HTTP token, then signs each one and sends
 * it through the gateway, oldest first. dispatch and retrigger both lead to dispatchAll, which
 * either starts a login when there is no token or drains the queue. A successful login calls
 * dispatchAll again. A wrapper callback puts a request back at the queue head on session expiry or
 * HTTP timeout.
 */
package com.prilenex.android.service.connect.impl;

import android.os.Handler;
import android.os.Message;

import com.google.inject.Inject;
import com.prilenex.android.service.api.impl.ApiGateway;
import com.prilenex.android.service.api.impl.ApiResponse;
import com.prilenex.android.service.connect.ApiDispatcher;
import com.prilenex.android.service.connect.ApiRequest;
import com.prilenex.android.service.connect.SessionManager;
import com.prilenex.android.util.Logger;

import java.util.concurrent.LinkedBlockingDeque;

public class ApiQueueDispatcher implements ApiDispatcher {

	final SessionManager sessionManager;
	final ApiGateway apiGateway;

	/**
	 * Pending requests in arrival order; retried requests go back with addFirst so they are sent
	 * before newer work.
	 */
	final LinkedBlockingDeque<QueuedRequest> queue;

	private SessionManager.LoginCallback loginCallback;

	@Inject
	public ApiQueueDispatcher(SessionManager sessionManager, ApiGateway apiGateway) {
		this.sessionManager = sessionManager;
		this.apiGateway = apiGateway;
		queue = new LinkedBlockingDeque<ApiQueueDispatcher.QueuedRequest>();
		loginCallback = null;
	}

	@Override
	public void setLoginCallback(SessionManager.LoginCallback callback) {
		this.loginCallback = callback;
	}

	@Override
	public void failPendingRequests() {
		// Each pending caller gets onConnectionProblem with a null response; on an empty queue,
		// poll returns null once and the loop ends without callbacks.
		do {
			QueuedRequest holder = queue.poll();
			if (holder != null) {
				holder.callback.onConnectionProblem(null);
			}
		} while (queue.isEmpty() == false);
	}

	@Override
	public void dispatch(ApiRequest request, ApiGateway.RequestEvents callback) {
		addPending(request, callback);
		dispatchAll();
	}

	@Override
	public void retrigger() {
		dispatchAll();
	}

	@Override
	public void dispatchUnsigned(ApiRequest request, ApiGateway.RequestEvents callback) {
		// Goes straight to the gateway: no queueing, no wait for a token and no signing.
		if (request == null) {
			throw new IllegalArgumentException();
		}
		apiGateway.makeRequest(request, callback);
	}

	private void dispatchAll() {
		// Without a token nothing is sent; the queue is kept and a login starts, whose success
		// calls dispatchAll again.
		if (isReady() == false) {
			sessionManager.login(new OnLoginCallback(), this);
		} else {
			// isReady is checked again for each item, so draining stops as soon as the token is
			// gone.
			while (queue.isEmpty() == false && isReady() == true) {
				QueuedRequest holder = queue.poll();
				doDispatch(holder);
			}
		}
	}

	private void doDispatch(QueuedRequest holder) {
		if (sessionManager == null) {
		}
		
		if (holder != null) {
			sessionManager.sign(holder.request);
			apiGateway.makeRequest(holder.request, getFailoverCallback(holder));
		}
	}

	private class OnLoginCallback implements SessionManager.LoginCallback {

		@Override
		public void onSuccess(String accountName) {
			// Queued requests are released before the outer listener hears of the login.
			dispatchAll();
			if (loginCallback != null) {
				loginCallback.onSuccess(accountName);
			}
		}

		@Override
		public void onNetworkError() {
			if (loginCallback != null) {
				loginCallback.onNetworkError();
			}
		}

		@Override
		public void onNoNetwork() {
			if (loginCallback != null) {
				loginCallback.onNoNetwork();
			}
		}

		@Override
		public void onFail(String message) {
			if (loginCallback != null) {
				loginCallback.onFail(message);
			}
		}

		@Override
		public void onNoUserCredentials() {
			if (loginCallback != null) {
				loginCallback.onNoUserCredentials();
			}
		}

	}

	private boolean isReady() {
		return (sessionManager.getHttpToken() != null);
	}

	private void addPending(ApiRequest request, ApiGateway.RequestEvents events) {
		// A null request is dropped here, so its callback never fires.
		if (request != null) {
			QueuedRequest queued = new QueuedRequest(request, events);
			queue.add(queued);
		}
	}

	@Override
	public ApiGateway getApiGateway() {
		return apiGateway;
	}

	private ApiGateway.RequestEvents getFailoverCallback(final QueuedRequest holder) {
		ApiGateway.RequestEvents events = new ApiGateway.RequestEvents() {

			@Override
			public void onSuccess(ApiResponse response) {
				holder.callback.onSuccess(response);
			}

			// The request stays at the queue head and the caller is also told; it is sent again by
			// the next dispatch or retrigger.
			@Override
			public void onSessionExpired() {
				// Requeue the command at the front of the queue.
				queue.addFirst(holder);
				Logger.log("ApiDispatcher", "Caught stale session, re-adding command to the queue: "
						+ holder.request.getUrlBody());
				holder.callback.onSessionExpired();
			}

			// httpRetryCount starts at 0 and only timeouts at counts 0 to 4 are retried, so a
			// request is sent at most 6 times and the sixth timeout reaches the caller.
			@Override
			public void onHttpTimeout() {
				// Requeue the command at the front of the queue and retry
				// after a delay.
				if (holder.httpRetryCount < 5) {
					Logger.log("ApiDispatcher", String.format(
							"Caught http timeout, re-adding command to the queue (attempt: %s) : %s ", holder.httpRetryCount, holder.request.getUrlBody()));
					holder.httpRetryCount++;
					queue.addFirst(holder);
					// Drains the queue again 3000 ms later on the handler's thread.
					retriggerHandler.sendEmptyMessageDelayed(0,
							3000L);
				} else {
					holder.callback.onHttpTimeout();
				}
			}

			@Override
			public void onFailure(ApiResponse response) {
				holder.callback.onFailure(response);
			}

			@Override
			public void onConnectionProblem(ApiResponse response) {
				holder.callback.onConnectionProblem(response);
			}

			@Override
			public void onComplete() {
				holder.callback.onComplete();
			}
		};
		return events;
	}

	// ******************* UTILS ********************

	private class QueuedRequest {
		public final ApiRequest request;
		public final ApiGateway.RequestEvents callback;
		private int httpRetryCount = 0;

		public QueuedRequest(ApiRequest request, ApiGateway.RequestEvents callback) {
			this.request = request;
			this.callback = callback;
			this.httpRetryCount = 0;
		}
	}

	/**
	 * This initializer runs at construction, so the dispatcher must be built on a thread with a
	 * Looper; any message calls dispatchAll.
	 */
	private Handler retriggerHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			dispatchAll();
		}
	};
}
