/*
 * Base class for everything drawn on the map. It holds a local bounds rectangle, an absolute one
 * and a per-instance DrawCache, and defines no-op hooks that subclasses override; the lookups
 * return null by default.
 */
package com.prilenex.android.mapping.views.graphics;

import android.graphics.Canvas;
import android.graphics.Rect;

import com.prilenex.android.mapping.models.NodeModel;

public class Graphic {
    public Rect bounds;
    public Rect absBounds;
    /**
     * Each Graphic builds its own DrawCache, and with it a Canvas, when it is constructed.
     */
    public DrawCache cache = new DrawCache();

    public Rect getEntryPoint(NodeModel fromNode) {
        return null;
    }

    public void setDirection(int direction) {
    }

    public static String getTitle() {
        return null;
    }

    public void render(Canvas canvas, float scale, int x, int y) {
    }

    public void draw(Canvas canvas) {
    }
}
