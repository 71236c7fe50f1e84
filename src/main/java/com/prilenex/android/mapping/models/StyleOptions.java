/*
 * Flags, all false by default, that choose which font, graphic and icon style aspects to apply.
 */
package com.prilenex.android.mapping.models;

public class StyleOptions
{
    public boolean doFontSize = false;
    public boolean doFontStyle = false;
    public boolean doFontColour = false;
    public boolean doGraphic = false;
    public boolean doGraphicColour = false;
    public boolean doIcons = false;
}
