/*
 * Renders a node as a rounded rectangle: a filled area with a vertical gradient and optional
 * shadow, under a ring whose shader shows selection, with NodeGraphic's contents drawn on top.
 * applyStyle rebuilds the shaders, alpha and shadow from the node state and map style. draw either
 * renders directly or reuses a bitmap that drawCache fills at the map scale. getEntryPoint and
 * getExitPoint give link anchors on the left or right edge, chosen by dock direction.
 */
package com.prilenex.android.mapping.views.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;

import com.prilenex.android.mapping.App;
import com.prilenex.android.mapping.models.DockModel;
import com.prilenex.android.mapping.models.NodeModel;
import com.prilenex.android.mapping.models.NodeState;
import com.prilenex.android.mapping.models.NodeStyle;

public class NodeBasicGraphic extends NodeGraphic implements INodeGraphic {

	public static final int ID = 0;

	public static String getTitle() {
		return "Basic".toLowerCase();
	}

	private ShapeDrawable mDrawable;
	private ShapeDrawable mArea;

	public Paint mPaint;
	public Paint mPaint2;

	private Shader sOuter;
	private Shader sSelected;

	private Shader makeOuterGradient() {
		// All three stops share one colour, so this shader paints the node colour solid.
		int c = getSafeNodeColor();
		return new LinearGradient(0, 0, 30, 30, new int[] { c, c, c },
				null, Shader.TileMode.CLAMP);
	}

	private Shader makeSelectedGradient() {
		return new LinearGradient(0, 0, 50, 50, new int[] { 0xFFFF7632,
				0xFFFF7632, 0xFFFFA67C }, null, Shader.TileMode.CLAMP);
	}

	private Shader makeInnerGradient() {
		int c = getSafeNodeColor();
		return new LinearGradient(
				0,
				0,
				0,
				100,
				new int[] {
						App.highlight(node.mapStyle.bgColour, 2),
						App.highlight(c, 1),
						App.highlight(c, 1)}, null, Shader.TileMode.CLAMP);
	}

	public Rect getEntryPoint(NodeModel n) {
		// The returned zero-size rect carries a point in its left and top. A dragged node anchors
		// at the top-left of absBounds. Otherwise the point is the middle of the right edge for a
		// negative dock direction, or of the left edge for any other, offset by the dock layout.
		// For example, bounds (10,20,110,60), layout origin (200,300) and direction -1 give
		// (310,340).
		return node.state == NodeState.DRAGGED ? new Rect(
				node.absBounds.left, node.absBounds.top, 0, 0) : (node.dock.direction < 0 ? new Rect(
				node.bounds.right + node.dock.layout.absIRect.left,
				node.dock.layout.absIRect.top + node.bounds.top
						+ node.bounds.height() / 2, 0, 0) : new Rect(
				node.bounds.left + node.dock.layout.absIRect.left,
				node.dock.layout.absIRect.top + node.bounds.top
						+ node.bounds.height() / 2, 0, 0));
	}

	public Rect getExitPoint(DockModel d) {
		// Without a dock the point stays in the node's own bounds coordinates. The sides mirror
		// getEntryPoint: the left edge plus one pixel for a negative direction, otherwise the
		// right edge.
		int x = 0, y = 0;
		if (node.dock != null) {
			x = node.dock.layout.absIRect.left;
			y = node.dock.layout.absIRect.top;
		}
		return d.direction < 0 ? new Rect(node.bounds.left + 1 + x, node.bounds.top + y 
				+ node.bounds.height() / 2, 0, 0) : new Rect(node.bounds.right
				+ x, node.bounds.top + y + node.bounds.height()
				/ 2, 0, 0);
	}

	public void applyStyle(NodeStyle style) {
		super.applyStyle(style);
		sOuter = makeOuterGradient();
		sSelected = makeSelectedGradient();
		for (DockModel dock : node.allDocks) {
			if (dock.graphic != null)
				dock.graphic.applyStyle();
		}
		mArea.getPaint().setShader(makeInnerGradient());
		if (node.state == NodeState.SELECTED) {
			mDrawable.getPaint().setShader(sSelected);
		} else
			mDrawable.getPaint().setShader(sOuter);
		if (node.state == NodeState.DRAGGED) {
			mDrawable.getPaint().setAlpha(128);
		} else
			mDrawable.getPaint().setAlpha(255);
		// Subtracting 0x88000000 lowers the alpha byte, so an opaque 0xFFFFFFFF gives 0x77FFFFFF.
		// A shadow radius of 0 removes the shadow.
		int bgColour = node.mapStyle.bgColour - 0x88000000;
		if (node.mapStyle.doShadow)
			mArea.getPaint().setShadowLayer(1, App.SHADOW_BORDER, App.SHADOW_BORDER,
					bgColour);
		else
			mArea.getPaint().setShadowLayer(0, 0, 0, bgColour);
	}
	
	@Override
	public void applyBounds(){
		super.applyBounds();
		mArea.setBounds(node.absBounds);
		mDrawable.setBounds(node.absBounds);
	}


	public NodeBasicGraphic(NodeModel node) {
		super(node, ID);
		this.node = node;
		// The ring is what lies between the outer radii and the inner radii after every side is
		// inset by offset.
		int radius = App.dpiScale(16);
		int offset = App.dpiScale(2);
		int innerRadius = App.dpiScale(12);
		float[] outerRadii = { radius, radius, radius, radius, radius, radius, radius,
				radius };
		RectF inset = new RectF(offset, offset, offset, offset);
		float[] innerRadii = { innerRadius, innerRadius, innerRadius, innerRadius,
				innerRadius, innerRadius, innerRadius, innerRadius };
		mDrawable = new ShapeDrawable(new RoundRectShape(outerRadii, inset, innerRadii));
		mArea = new ShapeDrawable(new RoundRectShape(outerRadii, null, null));
		mArea.getPaint().setStyle(Paint.Style.FILL);
		mDrawable.getPaint().setStyle(Paint.Style.FILL);
		mDrawable.getPaint().setColor(0xFFFFFFFF);
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setTextSize(16);
		mPaint.setTypeface(Typeface.DEFAULT);
		mPaint.setColor(0x4433FF33);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint2.setTextSize(16);
		mPaint2.setTypeface(Typeface.DEFAULT);
		mPaint2.setColor(0x44FF3333);
		mPaint2.setStyle(Paint.Style.STROKE);
	}

	public void draw(Canvas canvas) {
		// The bitmap is rebuilt when it is missing, invalid or made at another scale. With
		// fastScale on, a bitmap from an older scale is drawn as it is.
		if (node.mapStyle.noCache)
			render(canvas, node.mapStyle.scale, node.absBounds.left,
					node.absBounds.top);
		else if (cache.getBitmap() == null
				|| cache.valid == false
				|| (cache.scale != node.mapStyle.scale && !node.mapStyle.fastScale)) {
			drawCache(node.mapStyle.scale);
			// A failed allocation leaves the bitmap null, so nothing is drawn and the next draw
			// tries again.
			if (cache.getBitmap() != null) {
				canvas.drawBitmap(cache.getBitmap(), node.absBounds.left,
						node.absBounds.top, null);
				cache.valid = true;
			}
		} else
			canvas.drawBitmap(cache.getBitmap(), node.absBounds.left,
					node.absBounds.top, null);
	}

	@Override
	public void drawCache(float scale) {
		super.drawCache(scale);
		try {
			// SHADOW_BORDER plus one pixel is added before scaling, leaving room for the shadow
			// offset set in applyStyle.
			cache.setBitmap(Bitmap.createBitmap(
					App.scale(node.bounds.width() + App.SHADOW_BORDER + 1,
							scale),
					App.scale(
							node.bounds.height() + App.SHADOW_BORDER + 1, scale),
					App.BITMAP_CONFIG));
		} catch (OutOfMemoryError e) {
			node.mapStyle.memoryPanic = true;
			cache.setBitmap(null);
			return;
		}
		cache.getBitmap().setDensity(
				App.scale(cache.getBitmap().getDensity(), scale));
		cache.canvas.setBitmap(cache.getBitmap());
		cache.canvas.save();
		// Scaling the canvas lets render work in unscaled node coordinates from (0,0).
		cache.canvas.scale(scale, scale);
		render(cache.canvas, scale, 0, 0);
		cache.canvas.restore();
		cache.safeCanvas();
	}

	@Override
	public void render(Canvas canvas, float scale, int x, int y) {
		// Moving the shapes to (x,y) on each render lets one set of shapes serve both the cache at
		// (0,0) and direct drawing at absBounds.
		Rect tRect = new Rect(node.bounds);
		tRect.offsetTo(x, y);
		mArea.setBounds(tRect);
		mDrawable.setBounds(tRect);
		mArea.draw(canvas);
		mDrawable.draw(canvas);
		super.render(canvas, scale, x, y);
		if (node.state == NodeState.HIGHLIGHT) {
			canvas.save();
			canvas.clipRect(tRect);
			canvas.drawColor(0x77FFFF00);
			canvas.restore();
		}
	}

}
