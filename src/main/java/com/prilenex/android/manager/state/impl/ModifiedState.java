package com.prilenex.android.manager.state.impl;

import com.prilenex.android.manager.state.State;

/**
 * Represent state of resource if is modified but not saved
 *
 */
public class ModifiedState implements State {

	// no state data, just an ID
}
