/*
 * Display settings for a map. The copy constructor copies only bgColour, so scale and the flags
 * take their field defaults and doShadow is false.
 */
package com.prilenex.android.mapping.models;

public class MapStyle extends Model
{
    public static final int DEFAULT_BG_COLOUR = 0xFFF2F3F7;
    public float scale = 1.0f;
    public boolean fastScale = false, noCache = false;
    public int bgColour;
    public boolean memoryPanic = false;
    public boolean doShadow;
    public boolean isDefaultBackground() {
        return bgColour == DEFAULT_BG_COLOUR;
    }
    public MapStyle()
    {
    }

    public MapStyle(MapStyle source)
    {
        this();
        bgColour = source.bgColour;
    }
}
