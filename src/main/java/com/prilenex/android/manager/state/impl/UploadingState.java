package com.prilenex.android.manager.state.impl;

import com.prilenex.android.manager.state.State;

public class UploadingState implements State {

	// no state data, just an ID
	
}
