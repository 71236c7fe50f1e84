/*
 * Receives a tray item drag started by a long press, then the touch event that continues it.
 */
package com.prilenex.android.mapping.tray.ui;

import android.view.MotionEvent;

import com.prilenex.android.mapping.tray.TrayDragResultCallback;
import com.prilenex.android.mapping.tray.TrayThing;

public interface TrayDraggable {

	void onStartDragging(final TrayThing item, final MotionEvent e, final TrayDragResultCallback callback);

	void kickTouchEvent(final MotionEvent e);

}
