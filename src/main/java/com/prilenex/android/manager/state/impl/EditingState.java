/*
 * Data-free marker state, checked by the manager when a save finishes.
 */
package com.prilenex.android.manager.state.impl;

import com.prilenex.android.manager.state.State;

public class EditingState implements State {
}
