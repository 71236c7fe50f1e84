/*
 * Draws a link as a cubic curve between two nodes with optional arrowheads, or as a straight line
 * when the link is headless. Geometry is rebuilt lazily: draw calls computePath while dirty is
 * set. computePath sets paint alpha from visibility, fills both paths, places the arrowheads and
 * empties the bounds cache that getBounds later refills.
 */
package com.prilenex.android.mapping.views.graphics;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;

import com.prilenex.android.mapping.models.LinkModel;

public class LinkGraphic extends Graphic{
	public Rect absBounds;

	private Path path;
	private Path drawPath;
	private Paint rPaint;
	
	public Paint mPaint;
	
	public LinkModel link;

	public boolean dirty;
	
	private ArrowHead head;
	private ArrowHead tail;

	private Rect boundsCache;
	
	public LinkGraphic(LinkModel link){
		this.link = link;
		
		this.rPaint = new Paint();
		rPaint.setColor(0x77FF0000);
		
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(2);
        mPaint.setTypeface(Typeface.DEFAULT);
		this.path = new Path();
		this.drawPath = new Path();
		this.absBounds = new Rect();
		this.head = new ArrowHead(this);
		this.tail = new ArrowHead(this);
		setState(link.getState());
		this.boundsCache = new Rect();
		dirty = true;
	}

	/**
	 * State 2 gives a 10 px stroke, state 3 gives 6 px, and any other value gives 3 px.
	 */
	public void setState(int state){
		switch(state){
		case 2:
			mPaint.setStrokeWidth(10);
			break;
		case 3:
			mPaint.setStrokeWidth(6);
			break;
		default:
			mPaint.setStrokeWidth(3);
		}
	}

	private void setHeadTailAlpha(int alpha) {
		if (head != null) {
			head.setAlpha(alpha);
		}
		if (tail != null) {
			tail.setAlpha(alpha);
		}
	}

	
	private void computePath() {
		// Only this branch clears dirty; when the link is neither visible nor headless the paths
		// are emptied and computePath reruns on every draw.
		if (link.isVisible() || link.headless) {
			mPaint.setColor(link.getColour());
			if (link.headless)
				mPaint.setAlpha(0x99);
			else {
				if (link.getSourceNode().isVisible() && link.getDestinationNode().isVisible()) {
					mPaint.setAlpha(0x89);
					setHeadTailAlpha(0x89);
				}
				else {
					mPaint.setAlpha(0x39);
					setHeadTailAlpha(0x39);
				}
			}
			int[] points = link.getOriginPosition();
			// A headless link ends at the top-left of absBounds; otherwise the link's end position
			// replaces this value.
			int[] ends = new int[]{absBounds.left, absBounds.top};
			int[] points2 = link.sourcePoint.getPosition(link.getSourceRect());
			path.reset();
			path.moveTo(points[0], points[1]);
			if (!link.headless) {
				ends = link.getEndPosition();
				int[] points3 = link.destPoint.getPosition(link.getDestinationRect());
				path.cubicTo(points2[0], points2[1], points3[0], points3[1], ends[0],ends[1]);
				drawPath.set(path);
			// The path returns along the same curve shifted by one pixel, so the Region in
			// getBounds fills a thin band along the curve rather than the area up to its chord.
			// drawPath was copied before this, so only one curve is stroked.
			path.moveTo(ends[0] - 1, ends[1] - 1);
			path.cubicTo(points3[0], points3[1], points2[0], points2[1], points[0] - 1, points[1] - 1);
			double dx = points3[0] - ends[0];
			double dy = points3[1] - ends[1];
			double mag = Math.hypot(dx, dy);
			double unitX = (float) dx / mag;
			double unitY = (float) dy / mag;
			// The head starts 10 px from the end, toward the destination control point. For
			// example, end (100,100) and control (100,150) give unit (0,1), so the head runs from
			// (100,110) to (100,100).
			head.sx = ends[0] + (int) (10 * unitX);
			head.sy = ends[1] + (int) (10 * unitY);
			head.ex = ends[0];
			head.ey = ends[1];
			head.compute();
			dx = points2[0] - points[0];
			dy = points2[1] - points[1];
			mag = Math.hypot(dx, dy);
			unitX = (float) dx / mag;
			unitY = (float) dy / mag;
			tail.sx = points[0] + (int) (10 * unitX);
			tail.sy = points[1] + (int) (10 * unitY);
			tail.ex = points[0];
			tail.ey = points[1];
			tail.compute();
			}
			else {
				path.lineTo(ends[0], ends[1]);
				drawPath.set(path);
			}
			boundsCache.setEmpty();
			dirty = false;
		}
		else {
			path.reset();
			drawPath.reset();
		}
	}
	
	public Rect getBounds(){
		RectF bounds;
		Rect result;
        // An empty rect marks the cache as unset, so an empty result is recomputed on every call.
        if (!boundsCache.isEmpty()) {
           result = boundsCache;
		}
        else{
        	bounds = new RectF();
        	result = new Rect();
			path.computeBounds(bounds, true);
			bounds.round(result);
    		Region reg = new Region();
    		reg.setPath(getPath(), new Region(result.left, result.top, result.right, result.bottom));
    		result = boundsCache = reg.getBounds();
        }        
		return result;
	}
	public Path getPath(){
		return this.path;
	}

	@Override
	public void draw(Canvas canvas) {
		if (dirty)
			computePath();
		if (!drawPath.isEmpty()) {
			canvas.drawPath(drawPath, mPaint);
			// Arrow styles are compared case-insensitively, and the head also needs a destination
			// node.
			if (link.getDestinationNode() != null && link.endArrow.toLowerCase().equals("default"))
				head.draw(canvas);
			if (link.startArrow.toLowerCase().equals("default"))
				tail.draw(canvas);
		}
	}
	

}
