/*
 * A dock variant with no circle, for layouts whose joins leave straight from the node's side: it
 * has a small base spacing that grows with the number of joins, cannot be collapsed, and draws
 * nothing itself. position only sets the end point the joins start from and then rebuilds them.
 */
package com.prilenex.android.mapping.views.graphics;

import android.graphics.Canvas;
import android.graphics.Rect;

import com.prilenex.android.mapping.App;
import com.prilenex.android.mapping.models.DockModel;
import com.prilenex.android.mapping.models.JoinModel;
import com.prilenex.android.mapping.models.NodeModel;

public class DockSpiderGraphic extends DockGraphic {
    public DockSpiderGraphic(DockModel dock) {
        super(dock);
        // These replace values set by the DockGraphic constructor, which has already sized its
        // drawable and collision rectangle from the old CIRCLE_WIDTH bounds.
        HSPACING = App.dpiScale(10);

        collapsable = false;

        dock.bounds = new Rect();
        // The width is negative, which the end calculation below relies on.
        dock.bounds.right = App.dpiScale(-20);
        dock.bounds.bottom = App.dpiScale(20);
    }

    @Override
    public int getHSpacing(NodeModel nodeModel) {
        // The spacing is the base value times the number of joins plus one, capped at five: with 2
        // joins it is 3 × 10 dp, and with 7 joins it is 5 × 10 dp.
        return dock.joins == null ? HSPACING : HSPACING * (Math.min(5, dock.joins.size() + 1));
    }

    public void position() {
        end[0] = dock.layout.absIRect.left;
        end[1] = dock.layout.absIRect.top + dock.layout.iRect.height() / 2;

        // With right at -20 dp, end[0] is 20 dp for a negative direction and the node width minus
        // 20 dp otherwise, both measured from 0 and not from the layout rectangle.
        if (dock.direction < 0) {
            end[0] = -dock.bounds.right;
        } else {
            end[0] = dock.node.bounds.width() + dock.bounds.right;
        }

        if (dock.joins != null) {
            for (JoinModel join : dock.joins.values()) {
                join.graphic.applyBounds();
            }
        }
    }

    public void draw(Canvas canvas) {
    }
}
