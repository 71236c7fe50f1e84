package com.prilenex.android.tasks.test;

import android.widget.LinearLayout;

/**
Phantom menu bridge class for polymorphic buildPhantom() call that 
BasePhantomImpl and MapPhantomImpl need to implement.
**/
public interface PhantomBridge {
	/**
	 * Implementations add their controls to the given layout. BasePhantomImpl also attaches it to
	 * its parent.
	 */
	public void buildPhantom(final LinearLayout layout);
}
