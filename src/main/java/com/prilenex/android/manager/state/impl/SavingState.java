package com.prilenex.android.manager.state.impl;

import com.prilenex.android.manager.state.State;

/**
 * Checked by class only, so entering it needs no instance.
 */
public class SavingState implements State {

	// no state data, just an ID
	
}
