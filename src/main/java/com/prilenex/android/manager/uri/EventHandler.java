/*
 * Lifecycle contract for handlers wired to a UriContextManager.
 */
package com.prilenex.android.manager.uri;

public interface EventHandler {
	void setDependencies(UriContextManager ucm);
	void destroy();
	void linger();
}
