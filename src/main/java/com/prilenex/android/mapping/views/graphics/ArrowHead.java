/*
 * Draws a line segment from (sx, sy) to (ex, ey) as a row of small triangles: a PathDashPathEffect
 * stamps the triangle along the segment and rotates it to follow the segment's direction. Callers
 * set the four public coordinates before draw, and compute copies the owning link paint's colour
 * with a fixed translucency.
 */
package com.prilenex.android.mapping.views.graphics;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.PathEffect;

public class ArrowHead extends PathEffect {
    public int ex;
    public int ey;
    public int sx;
    public int sy;
    private LinkGraphic graphic;
    private Paint mPaint;
    private Path head;
    private Path path;

    public ArrowHead(LinkGraphic link) {
        graphic = link;
        // The triangle points along +x, with its tip at (10, 0) and its base at x = -5 spanning y
        // -10 to 10, so ROTATE aims each copy down the segment.
        head = new Path();
        head.moveTo(10, 0);
        head.lineTo(-5, 10);
        head.lineTo(-5, -10);
        head.lineTo(10, 0);

        path = new Path();

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // One triangle is stamped every 12 px, starting at phase -3.
        mPaint.setPathEffect(new PathDashPathEffect(head, 12, -3, PathDashPathEffect.Style.ROTATE));
    }

    public void compute() {
        mPaint.setColor(graphic.mPaint.getColor());
        // An alpha of 171 out of 255 is about two-thirds opaque, and it replaces any alpha carried
        // by the copied colour.
        mPaint.setAlpha(171);
    }

    public void setAlpha(int alpha) {
        if (mPaint != null) {
            mPaint.setAlpha(alpha);
        }
    }

    public void draw(Canvas canvas) {
        path.reset();
        path.moveTo(sx, sy);
        path.lineTo(ex, ey);
        canvas.drawPath(path, mPaint);
    }
}
