/*
 * Holds a node's drawing style: border rectangle, text colour and size, bold, strike and italic
 * flags, fill colour, an optional list of icon names and a graphic index. The copy constructor
 * builds a new icon list but shares the Rect, and the icon list stays null until initIcons or a
 * copy from a style that has icons.
 */
package com.prilenex.android.mapping.models;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Iterator;

public class NodeStyle {
	/**
	 *  Node style properties.
	 */
    public Rect borders;

    public static final int TEXT_SMALL = 8;
	public static final int TEXT_MEDIUM = 14;
	public static final int TEXT_LARGE = 24;
	public static final int TEXT_STEP = 2;
	public static final int DEFAULT_COLOR = 0xFF309EFF;
	public static final int DEFAULT_TEXT_COLOR = 0xFF000034;
	
	public int textColour = DEFAULT_TEXT_COLOR;
	public int textSize = TEXT_MEDIUM;
	public int colour = DEFAULT_COLOR;
	
	public boolean textBold = false;
	public boolean textStrike = false;
	public boolean textItalic = false;
	
	public ArrayList<String> icons = null;
	
	public int graphic = 0;

	public NodeStyle() {
		// default stuff
	}

	/**
	 *  copy ctor
	 *  @param style
	 */
	public NodeStyle(final NodeStyle style) {
		
		// The Rect is shared rather than copied, so changing the copy's borders in place also
		// changes the source's.
		this.borders = style.borders;
		this.textSize = style.textSize;
		this.colour = style.colour;
		this.textColour = style.textColour;
		
		this.textBold = style.textBold;
		this.textStrike = style.textStrike;
		this.textItalic = style.textItalic;

		this.graphic = style.graphic;
		
		if (style.icons != null) {
			this.icons = new ArrayList<String>(style.icons);
		}
		else {
			this.icons = null;
		}
	}

	public void initIcons() {

		if (this.icons == null) {
			this.icons = new ArrayList<String>();
		}
	}
	
	/**
	 * Cycles graphic through 0 to 3. For example, 3 becomes 4 and is reset to 0.
	 */
	public void nextGraphic() {
		graphic++;
		if (graphic > 3) graphic = 0;	
	}

	/*
	 * Remove all icons except the internal ones
	 */
	public void clearIcons() {
		
		if (this.icons != null) {
			ArrayList<String> names = new ArrayList<String>();
			
			//Select icon names for delete
			for (final String name : this.icons) {
				// Null names and names starting with internal_ in any case are kept. Removal runs
				// as a second pass so the list is not changed while it is being iterated.
				if (name != null && !name.toLowerCase().startsWith("internal_")) {
					names.add(name);
				}
			}
			
			//Delete
			for (final String name : names) {
				this.icons.remove(name);
			}
		}
	}

}
