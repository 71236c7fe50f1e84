/*
 * Marker type whose implementing classes serve as state identifiers and as state data.
 */
package com.prilenex.android.manager.state;

public interface State {
}
