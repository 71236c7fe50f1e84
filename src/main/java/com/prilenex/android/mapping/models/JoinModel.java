/*
 * Links a dock to the node it connects to, holding a bounds rectangle and the bezier graphic that
 * is built from this model when it is created.
 */
package com.prilenex.android.mapping.models;

import android.graphics.Rect;

import com.prilenex.android.mapping.views.graphics.JoinBezierGraphic;

public class JoinModel extends Model {
    public DockModel dock;
    public NodeModel toNode;
    public Rect bounds;
    public JoinBezierGraphic graphic;
    
    public JoinModel(final DockModel dock, final NodeModel toNode) {
        this.dock = dock;
        this.toNode = toNode;
        bounds = new Rect();
        graphic = new JoinBezierGraphic(this);
    }
}
