package com.prilenex.android.manager.state.impl;

import com.prilenex.android.manager.state.State;

public class SyncPending implements State {
	
}
