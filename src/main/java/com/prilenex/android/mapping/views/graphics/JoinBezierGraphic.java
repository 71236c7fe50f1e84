/*
 * Draws a join as a quadratic curve from its dock's end point to the target node. applyBounds
 * takes the end from the target graphic's entry point, so it must run after the dock has set its
 * end; DockGraphic.position does this. setDragPath builds the end from the target's absolute
 * bounds. The control point shares the dock's x and the target's y, so the curve leaves the dock
 * vertically and meets the node horizontally.
 */
package com.prilenex.android.mapping.views.graphics;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.prilenex.android.mapping.models.JoinModel;
import com.prilenex.android.mapping.models.NodeModel;

public class JoinBezierGraphic extends Graphic {
    public JoinModel join;
    private int[] end;
    public Path path;
    public Paint mPaint;

    public JoinBezierGraphic(JoinModel joinModel) {
        join = joinModel;

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(new Float(1));
        mPaint.setTypeface(Typeface.DEFAULT);

        // The stroke colour comes from the target node's style, and a dock's applyStyle recolours
        // it later using the dock's own node.
        applyStyle(joinModel.toNode);

        end = new int[2];

        path = new Path();
    }

    public void applyStyle(NodeModel toNode) {
        mPaint.setColor(toNode.style.colour);
    }

    public void setDragPath() {
        // A join from a dock with a negative direction ends at the target's right edge; otherwise
        // it ends at the left edge. Vertically it ends at the target's middle.
        if (join.dock.direction < 0) {
            end[0] = join.toNode.absBounds.left + join.toNode.bounds.width();
        } else {
            end[0] = join.toNode.absBounds.left;
        }

        end[1] = join.toNode.absBounds.top + join.toNode.absBounds.height() / 2;

        path.reset();

        // If either coordinate of the dock's end is 0, the dock is taken as not yet positioned,
        // and the curve starts from the centre of the dock's node instead.
        if (join.dock.graphic.end[0] == 0 || join.dock.graphic.end[1] == 0) {
            path.moveTo(join.dock.node.absBounds.left + (join.dock.node.absBounds.width() / 2),
                    join.dock.node.absBounds.top + (join.dock.node.absBounds.height() / 2));
            path.quadTo(join.dock.node.absBounds.left + (join.dock.node.absBounds.width() / 2), end[1], end[0], end[1]);
        } else {
            path.moveTo(join.dock.graphic.end[0], join.dock.graphic.end[1]);
            path.quadTo(join.dock.graphic.end[0], end[1], end[0], end[1]);
        }
    }

    public void applyBounds() {
        Rect rect = join.toNode.graphic.getEntryPoint(join.dock.node);

        end[0] = rect.left;
        end[1] = rect.top;

        path.reset();
        path.moveTo(join.dock.graphic.end[0], join.dock.graphic.end[1]);
        path.quadTo(join.dock.graphic.end[0], end[1], end[0], end[1]);
    }

    @Override
    public void draw(Canvas canvas) {
        if (end != null) {
            canvas.drawPath(path, mPaint);
        }
    }
}
