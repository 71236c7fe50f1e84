/*
 * Draws a node with no shape of its own: the base class content with an underline along its bottom
 * edge, coloured from the node style, or orange and thicker when selected. Connectors attach at
 * the underline's height (bottom minus one) rather than at mid height. drawCache can give up,
 * either when drawSafe rejects the bounds or when the bitmap allocation runs out of memory; in the
 * second case it sets the map style's memoryPanic flag. draw then blits only when a bitmap exists.
 */
package com.prilenex.android.mapping.views.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.prilenex.android.mapping.App;
import com.prilenex.android.mapping.models.DockModel;
import com.prilenex.android.mapping.models.NodeModel;
import com.prilenex.android.mapping.models.NodeState;
import com.prilenex.android.mapping.models.NodeStyle;

public class NodeTextGraphic extends NodeGraphic implements INodeGraphic {
	
	public static final int ID = 3;
	
	private Paint mPaint;
	private Paint bgPaint;

	public Rect getExitPoint(DockModel dock) {
		int dockAbsX = 0;
		int dockAbsY = 0;
		if(node.dock != null) {
			dockAbsX = node.dock.layout.absIRect.left;
			dockAbsY = node.dock.layout.absIRect.top;
		}
		if(dock.direction < 0)
			return 
			new Rect(
					(node.bounds.left + 1) + dockAbsX,
					(node.bounds.top + dockAbsY + node.bounds.height() - 1), 0, 0);
		else
			return 
			new Rect(
					(node.bounds.right + dockAbsX),
					(node.bounds.top + dockAbsY + node.bounds.height() - 1), 0, 0);
	}

	/**
	 * The side is picked by comparing the source node's absolute left with the dock's left: from
	 * the left it enters at the node's left edge, otherwise at the dock layout's right edge, e.g.
	 * a dock at left 200 and width 150 gives x = 350.
	 */
	public Rect getEntryPoint(NodeModel fromNode) {
		Rect nodeEntry;
		if(fromNode.absBounds.left < node.dock.layout.absIRect.left)
			nodeEntry = 
				new Rect(
					(node.dock.layout.absIRect.left + node.bounds.left),
					(node.dock.layout.absIRect.top + node.bounds.bottom - 1), 0, 0);
		else
			nodeEntry = new Rect(
						(node.dock.layout.absIRect.left + node.dock.layout.absIRect.width()),
						(node.dock.layout.absIRect.top + node.bounds.bottom - 1), 0, 0);
			
		return nodeEntry;
	}
	
	@Override
	public void applyBounds() {
		super.applyBounds();
	}
	

	@Override
	public void applyStyle(NodeStyle style) {
		super.applyStyle(style);
		// The same colour is set again in the state branch below; doing it here makes the colour
		// current before the docks are restyled.
		mPaint.setColor(getSafeNodeColor());
		
		for(DockModel nDock : node.allDocks)
			if(nDock.graphic != null)
				nDock.graphic.applyStyle();
		
		bgPaint.setColor(node.mapStyle.bgColour);
		
		// With shadows off, a zero radius removes the shadow layer.
		if(node.mapStyle.doShadow)
			mPaint.setShadowLayer(1.0f, 2, 2, 0x55797979);
		else
			mPaint.setShadowLayer(0.0f, 0, 0, 0);
		
		// Stroke width sets the underline's thickness: 3 when selected, otherwise 1.
		if(node.state == NodeState.SELECTED) {
			mPaint.setColor(0xFFFF7632);
			mPaint.setStrokeWidth(3);
			
		}
		else {
			mPaint.setColor(getSafeNodeColor());
			mPaint.setStrokeWidth(1);
		}
	}
		
	public NodeTextGraphic(NodeModel node) {
		super(node, ID);
		
		// A low minimum height and a wide minimum width suit a single underlined line of text.
		MIN_HEIGHT = App.dpiScale(5);
		MIN_WIDTH = App.dpiScale(60);
		SIDE_PADDING = App.dpiScale(4);
		VSPACING = App.dpiScale(12);
		
		this.node = node;

		mPaint = new Paint();
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setStrokeWidth(1);
		bgPaint = new Paint();
	}

	@Override
	public void draw(Canvas canvas) {
		if(node.mapStyle.noCache) {
			render(canvas, node.mapStyle.scale, node.absBounds.left, node.absBounds.top);
		}
		else {
			if(cache.getBitmap() != null && cache.valid &&
					(cache.scale == node.mapStyle.scale || node.mapStyle.fastScale)) {
				canvas.drawBitmap(cache.getBitmap(), node.absBounds.left, node.absBounds.top, null);
			}
			else {
				drawCache(node.mapStyle.scale);
				// drawCache can leave no bitmap, so the blit and the valid flag are skipped then
				// and a rebuild is tried on the next draw.
				if(cache.getBitmap() != null) {
					canvas.drawBitmap(cache.getBitmap(), node.absBounds.left, node.absBounds.top, null);
					cache.valid = true;
				}
			}
		}
	}
	
	public void drawCache(float scale) {
		super.drawCache(scale);
		// If drawSafe rejects the bounds, the cache is cleared and nothing is built.
		if(!super.drawSafe(node.bounds)) {
			super.clearCache();
			return;
		}
		try {
			// Only the height gets the shadow border, since the underline's shadow falls below it.
			cache.setBitmap(Bitmap.createBitmap(
					App.scale(node.bounds.width(), scale),
					App.scale(node.bounds.height() + App.SHADOW_BORDER + 1, scale),
					App.BITMAP_CONFIG));
		} catch (OutOfMemoryError om) {
			cache.setBitmap(null);
			node.mapStyle.memoryPanic = true;
			return;
		}

		cache.getBitmap().setDensity(App.scale(cache.getBitmap().getDensity(), scale));
		cache.canvas.setBitmap(cache.getBitmap());
		
		cache.canvas.save();
		cache.canvas.scale(scale, scale);
		render(cache.canvas, scale, 0,0);
		cache.canvas.restore();
		cache.safeCanvas();
	}
	
	public void render(Canvas canvas, float scale, int x, int y) {
		Rect tRect = new Rect(node.bounds);
		tRect.offsetTo(x, y);
		
		// underline along the bottom edge of the node
		canvas.drawLine(x, node.bounds.height() + y - 1, 
				node.bounds.width() + x
				, node.bounds.height() + y - 1, mPaint);
		
		// The base content is drawn after the underline, so it lies on top of it.
		super.render(canvas, scale, x, y);

		
		if(node.state == NodeState.HIGHLIGHT) {
			canvas.save();
			canvas.clipRect(tRect);
			canvas.drawColor(0x77FFFF00);
			canvas.restore();
		}

	}
}
