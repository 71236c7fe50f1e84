/*
 * Draws the drag handle for a link's control point: a white rounded square under a coloured
 * rounded ring, plus a translucent grey line from the point's origin position to the handle's
 * centre. draw calls applyBounds on every frame, so the handle, the line and the ring colour
 * always follow the current model. Positions come from the point's link rectangle for its origin
 * node.
 */
package com.prilenex.android.mapping.views.graphics;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;

import com.prilenex.android.mapping.App;
import com.prilenex.android.mapping.models.ControlPoint;

public class ControlPointGraphic extends Graphic {
    public ControlPoint point;
    /**
     * Side of the square handle box in pixels, scaled for screen density.
     */
    private int size = App.dpiScale(25);
    private int originX;
    private int originY;
    private int x;
    private int y;
    private Paint outerPaint;
    private Paint innerPaint;
    private ShapeDrawable innerShape;
    private ShapeDrawable outerShape;
    private Paint mPaint;
    private Paint rPaint;

    public ControlPointGraphic(ControlPoint controlPoint) {
        rPaint = new Paint();
        rPaint.setColor(0x77FF0000);

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(2);
        mPaint.setTypeface(Typeface.DEFAULT);

        point = controlPoint;

        bounds = new Rect(0, 0, size, size);

        int outerRadius = App.dpiScale(24);
        int inset = App.dpiScale(4);
        int innerRadius = App.dpiScale(18);

        outerPaint = new Paint();
        outerPaint.setStyle(Paint.Style.FILL);
        outerPaint.setShadowLayer(2, 2, 2, 0x55777777);
        outerPaint.setColor(0xFF3333FF);
        outerPaint.setStrokeWidth(2);
        outerPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        innerPaint = new Paint();
        innerPaint.setStyle(Paint.Style.FILL);
        innerPaint.setColor(0xFFFFFFFF);

        // RoundRectShape takes eight radii, an x and y pair for each of the four corners.
        float r[] = {outerRadius, outerRadius, outerRadius, outerRadius, outerRadius, outerRadius, outerRadius,
                outerRadius};
        // These are insets from each edge, not coordinates: with an inner rectangle, outerShape
        // becomes a ring 4 dp thick, while innerShape below has no hole and is filled solid.
        RectF rf = new RectF(inset, inset, inset, inset);
        float ir[] = {innerRadius, innerRadius, innerRadius, innerRadius, innerRadius, innerRadius, innerRadius,
                innerRadius};

        outerShape = new ShapeDrawable(new RoundRectShape(r, rf, ir));
        outerShape.getPaint().set(outerPaint);

        innerShape = new ShapeDrawable(new RoundRectShape(r, null, null));
        innerShape.getPaint().set(innerPaint);

        bounds = new Rect();
        absBounds = new Rect();

        // Only right and bottom are set, so the box stays anchored at (0, 0) until applyBounds
        // moves a copy of it.
        bounds.bottom = size;
        bounds.right = size;
    }

    public void applyBounds() {
        absBounds.set(bounds);

        // The handle's top-left corner comes from the point's position, scaled by 0.5 inside the
        // link's rectangle for the origin node.
        Rect rect = point.link.getRect(point.getOriginNode());
        int[] handlePos = point.getScaledPosition(rect, 0.5f);
        int[] originPos = point.getOriginPosition();

        handlePos[0] = handlePos[0];
        handlePos[1] = handlePos[1];

        // absBounds starts as a copy of bounds and is then moved, so bounds keeps its (0, 0)
        // origin between frames.
        absBounds.offsetTo(handlePos[0], handlePos[1]);

        outerShape.setBounds(absBounds);
        innerShape.setBounds(absBounds);

        originX = originPos[0];
        originY = originPos[1];

        // The line ends at the box centre: with a 25 px box placed at (100, 40), x = 112 and y =
        // 52.
        x = handlePos[0] + bounds.width() / 2;
        y = handlePos[1] + bounds.height() / 2;

        // A colour set on the link takes priority over the origin node's style colour.
        if (point.link.colour != null) {
            outerShape.getPaint().setColor(point.link.colour);

        } else {
            outerShape.getPaint().setColor(point.getOriginNode().style.colour);
        }

        mPaint.setColor(0x77999999);
    }

    public Rect getBounds() {
        return bounds;
    }

    @Override
    public void draw(Canvas canvas) {
        applyBounds();

        canvas.drawLine(originX, originY, x, y, mPaint);

        // The white fill is drawn first so the coloured ring sits on top of it.
        innerShape.draw(canvas);
        outerShape.draw(canvas);
    }
}
