/*
 * Layout contract: validate recomputes the placement of a map's nodes and docks, and registerIRect
 * receives a dock's rectangle.
 */
package com.prilenex.android.mapping.layouts;

import android.graphics.Rect;

import com.prilenex.android.mapping.models.DockModel;
import com.prilenex.android.mapping.models.MapModel;

public interface ILayout {
	/**
	 * Validates the current layout
	 * @param map
	 */
	public void validate( MapModel map );
	
	public void registerIRect(Rect iRect,  DockModel dock);
}
