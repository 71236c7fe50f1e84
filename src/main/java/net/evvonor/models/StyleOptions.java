/*
 * Plain flag holder in which every switch starts false, so callers must turn on each style feature
 * they want applied.
 */
package net.evvonor.models;

/***
 * <p>StyleOptions controls style features for StyleWorker.</p>
 * 
 */
public class StyleOptions {
	public boolean doFontSize   = false;
	public boolean doFontStyle  = false;
	public boolean doFontColour = false;
	
	public boolean doGraphic = false;
	public boolean doGraphicColour = false;
	
	public boolean doIcons = false;
}
