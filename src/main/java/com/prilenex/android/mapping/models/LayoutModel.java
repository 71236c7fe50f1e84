package com.prilenex.android.mapping.models;

import android.graphics.Rect;

public class LayoutModel extends Model {
    /**
     * Position of the object relative to its parent without 
     * taking into account the effect of scaling and scrollX/Y values
     */
    public Rect iRect;
    public Rect eRect;
    public Rect oldERect = null;
    public Rect absIRect; 
    public int carryOver;
    public int topSpacing;
    public int dy;
    
    /**
     * Rectangle across which this NodeModel is displayed on the screen
     */
    public Rect displayERect;
    
    /**
     * Visible rectangle on the screen
     */
    public Rect visibleRect;

    /**
     * Saves the previous eRect before replacing all rects. On the first call oldERect stays null.
     */
    public void initialise() {
        if (eRect != null) {
            oldERect = new Rect(eRect);
        }
        iRect = new Rect();
        eRect = new Rect();
        absIRect = new Rect();;
        displayERect = new Rect();
        visibleRect = new Rect();
    }
    
    /**
     * oldERect is kept so the last extent survives.
     */
    public void deinitialise() {
        if (iRect != null) {
            iRect = null;
            eRect = null;
            absIRect = null;
            displayERect = null;
            visibleRect = null;
        }
    }
    
    /**
     * Safe after deinitialise. eRect is assumed non-null alongside iRect, and displayERect
     * alongside absIRect. visibleRect is left as is.
     */
    public void reset() {
        if (iRect != null) {
            iRect.setEmpty();
            eRect.setEmpty();
        }
        if (absIRect != null) {
            absIRect.setEmpty();
            displayERect.setEmpty();
        }
        carryOver = 0;
        topSpacing = 0;
        dy = 0;
    }
}
