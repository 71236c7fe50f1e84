/*
 * Positions and draws a dock, the small circle beside a node that its joins fan out from, together
 * with the line from the node's exit point to that circle. position places the circle to the left
 * or right of the node's layout according to direction, widens a collision rectangle around it,
 * records the line ends and then rebuilds each join, because join paths start from this dock's end
 * point. applyStyle colours the circle, showing a hollow ring when the dock is collapsed, and
 * restyles the joins. draw draws nothing while the dock has no joins map.
 */
package com.prilenex.android.mapping.views.graphics;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

import com.prilenex.android.mapping.App;
import com.prilenex.android.mapping.models.DockModel;
import com.prilenex.android.mapping.models.JoinModel;
import com.prilenex.android.mapping.models.NodeModel;

public class DockGraphic extends Graphic implements IDockGraphic {
    /**
     * These are instance fields, not constants, so a subclass can change the spacing after this
     * constructor runs.
     */
    public int HSPACING = App.dpiScale(50);
    public int CIRCLE_WIDTH = App.dpiScale(10);
    public boolean collapsable = true;
    public DockModel dock;
    public Paint mPaint;
    public Paint mPaint2;
    public Rect collision;
    public int[] end;
    protected ShapeDrawable mDrawable;
    protected ShapeDrawable mInnerDrawable;
    private int[] start;

    public DockGraphic(DockModel dock) {
        this.dock = dock;
        // Sizes the dock as a CIRCLE_WIDTH square at the origin; position later offsets the
        // drawable's own bounds, not this rectangle.
        dock.bounds = new Rect();
        dock.bounds.right = CIRCLE_WIDTH;
        dock.bounds.bottom = CIRCLE_WIDTH;
        mDrawable = new ShapeDrawable(new OvalShape());
        mInnerDrawable = new ShapeDrawable(new OvalShape());

        mPaint2 = new Paint();
        mPaint2.setColor(0xDDFF0000);
        mPaint2.setStrokeWidth(6);
        mPaint2.setStyle(Paint.Style.STROKE);

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setTextSize(16);
        mPaint.setTypeface(Typeface.DEFAULT);
        mPaint.setColor(0xDD0000FF);
        mPaint.setStyle(Paint.Style.STROKE);

        // Only the starting settings are copied; applyStyle later changes the drawable's colour
        // and style directly.
        mDrawable.getPaint().set(mPaint);

        collision = new Rect(0, 0, dock.bounds.width(), dock.bounds.height());

        start = new int[2];
        end = new int[2];

        absBounds = new Rect();
    }

    public int getHSpacing(NodeModel node) {
        return HSPACING;
    }

    public void applyStyle() {
        mPaint.setColor(dock.node.style.colour);
        mDrawable.getPaint().setColor(mPaint.getColor());

        // A collapsed dock is drawn as an outline with a shadow, and the inner oval is filled with
        // the map background so the circle looks hollow.
        if (dock.collapsed) {
            mDrawable.getPaint().setStyle(Paint.Style.STROKE);
            mDrawable.getPaint().setStrokeWidth(2);
            mDrawable.getPaint().setShadowLayer(2, 2, 2, 0x33777777);

            mInnerDrawable.getPaint().setColor(dock.node.mapStyle.bgColour);
        } else {
            // The shadow is cleared so an expanded dock drops the shadow left by an earlier
            // collapsed state.
            mDrawable.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
            mDrawable.getPaint().setStrokeWidth(1);
            mDrawable.getPaint().setShadowLayer(0, 0, 0, 0);
        }

        if (dock.joins != null) {
            for (JoinModel join : dock.joins.values()) {
                join.graphic.applyStyle(dock.node);
            }
        }
    }

    public void position() {
        int x = dock.layout.absIRect.left;

        int y;

        // When expanded, the circle is centred vertically on the layout's inner rectangle; when
        // collapsed, it is centred on the node's own bounds.
        if (!dock.collapsed) {
            y = dock.layout.absIRect.top + dock.layout.iRect.height() / 2 - dock.bounds.height() / 2;
        } else {
            y = dock.node.dock.layout.absIRect.top + dock.node.bounds.top + (dock.node.bounds.height() - dock.bounds.height()) / 2;
        }

        mDrawable.setBounds(dock.bounds);
        // With direction >= 0 the circle centre sits half a spacing left of the layout's left
        // edge; otherwise it sits half a spacing past the right edge. For example, with HSPACING
        // 50, x = 200 and a 10 px circle, end[0] = 175 and the circle spans 170 to 180.
        if (dock.direction >= 0) {

            end[0] = x - HSPACING / 2;

            mDrawable.getBounds().offset(end[0] - dock.bounds.width() / 2, y);
        } else {

            end[0] = HSPACING / 2 + x;
            end[0] += dock.layout.iRect.width();

            mDrawable.getBounds().offset(end[0] - dock.bounds.width() / 2, y);
        }

        absBounds.set(mDrawable.getBounds());
        mInnerDrawable.setBounds(absBounds);

        positionCollision(x, y);

        // end is the circle's centre, and it is the point where the line from the node and the
        // join curves meet.
        end[1] = mDrawable.getBounds().top + mDrawable.getBounds().height() / 2;

        Rect rect = dock.node.graphic.getExitPoint(dock);

        start[0] = rect.left;
        start[1] = rect.top;

        // The joins read end, so they must be rebuilt after it is set here.
        if (dock.joins != null) {
            for (JoinModel join : dock.joins.values()) {
                join.graphic.applyBounds();
            }
        }
    }

    private void positionCollision(int x, int y) {
        collision.set(mDrawable.getBounds());

        // The rectangle grows by two-thirds of its size on every side, so a 10 px circle gets a 22
        // px wide touch area (w = 6).
        int w = (int) (collision.width() / 1.5f);
        int h = (int) (collision.height() / 1.5f);

        collision.left -= w;
        collision.top -= h;
        collision.right += w;
        collision.bottom += h;
    }

    public void positionJoin(JoinModel join) {
        Rect rect = getJoinStartPoint(join.toNode);

        join.bounds.offsetTo(rect.left, rect.top);
    }

    public Rect getJoinStartPoint(NodeModel nodeModel) {
        // Works on a copy so dock.bounds is not changed. The copy is moved down by the node's
        // height and, for direction >= 0, right by the dock's width.
        Rect r = new Rect(dock.bounds);

        int yOffset = dock.node.bounds.height();

        if (dock.direction >= 0) {
            r.offset(dock.bounds.width(), yOffset);
        } else {
            r.offset(0, yOffset);
        }

        return r;
    }

    @Override
    public void draw(Canvas canvas) {
        if (dock.joins != null) {
            canvas.drawLine(start[0], start[1], end[0], end[1], mPaint);

            if (dock.layout.iRect != null) {
            }

            // The background fill goes under the outline so the outline stays visible.
            if (dock.collapsed) {
                mInnerDrawable.draw(canvas);
            }

            mDrawable.draw(canvas);
        }
    }

}
