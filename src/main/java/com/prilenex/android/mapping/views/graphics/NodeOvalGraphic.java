/*
 * Draws a node as an ellipse: a filled gradient oval with a stroked outline, shaded from the node
 * colour, the map background, and the selected and dragged states. resize sets minimum sizes from
 * the text and icon before the base resize runs. applyStyle sets the paints and applyBounds the
 * shape bounds, including a slightly larger halo oval. draw follows the same cached-bitmap path as
 * the other node graphics, and render draws everything one pixel in from the requested origin.
 */
package com.prilenex.android.mapping.views.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

import com.prilenex.android.mapping.App;
import com.prilenex.android.mapping.models.DockModel;
import com.prilenex.android.mapping.models.NodeModel;
import com.prilenex.android.mapping.models.NodeState;
import com.prilenex.android.mapping.models.NodeStyle;

public class NodeOvalGraphic extends NodeGraphic implements INodeGraphic {
	
	public static final int ID = 2;
	
	private ShapeDrawable mDrawable; // for bg outer edge
	private ShapeDrawable mHack; // for bg outer edge
	private ShapeDrawable mArea; // for background inner shape
	
	private Shader makeLinear() {
		return new LinearGradient(0,0,30,30, new int[]{node.style.colour , node.style.colour , node.style.colour},null, Shader.TileMode.CLAMP);
	}

	private Shader selectedLinear() {
		return new LinearGradient(0,0,50,50, new int[]{0xFFFF7632,0xFFFF7632,0xFFFFA67C},null,Shader.TileMode.CLAMP);
	}
	
	private Shader innerGradient() {
		return
		new LinearGradient(0,0,0,100,new int[]{App.highlight(node.mapStyle.bgColour,1) , App.highlight(node.style.colour,2), App.highlight(node.style.colour,1)} , null, Shader.TileMode.CLAMP);
		
	}
	
	public Rect getEntryPoint(NodeModel fromNode) {
		Rect nodeEntry;
		
		// The x is the right edge for a negative dock direction and the left edge otherwise; y is
		// the vertical middle, offset by the dock layout.
		if(node.dock.direction < 0)
			nodeEntry = 
			new Rect(
					(node.dock.direction < 0?node.bounds.right:node.bounds.left) + node.dock.layout.absIRect.left,
					(node.dock.layout.absIRect.top + node.bounds.top + node.bounds.height() / 2), 0, 0);
		else
			nodeEntry = 
					new Rect(
							(node.dock.direction < 0?node.bounds.right:node.bounds.left) + node.dock.layout.absIRect.left,
							(node.dock.layout.absIRect.top + node.bounds.top + node.bounds.height() / 2), 0, 0);
		return nodeEntry;
	}

	public Rect getExitPoint(DockModel dock) {
		int dockAbsX = 0;
		int dockAbsY = 0;
		if(node.dock != null) {
			dockAbsX = node.dock.layout.absIRect.left;
			dockAbsY = node.dock.layout.absIRect.top;
		}
		// A negative direction on the passed dock exits one pixel inside the left edge, otherwise
		// at the right edge, both at mid height.
		if(dock.direction < 0)
			return 
			new Rect(
					(node.bounds.left + 1) + dockAbsX,
					(node.bounds.top + dockAbsY + node.bounds.height() / 2), 0, 0);
		else{
			return 
			new Rect(
					(node.bounds.right) + dockAbsX,
					(node.bounds.top + dockAbsY + node.bounds.height() / 2), 0, 0);
		}
	}
	
	public void resize() {
		textGraphic.calcRect();
		int iconWidth = 0;
		int iconHeight = 0;
		if(iconGraphic != null) {
			iconGraphic.calcRect();
			iconWidth = iconGraphic.bounds.width();
			iconHeight = iconGraphic.bounds.height();
		}
		// E.g. text width 80, SIDE_PADDING 10, SHADOW_GAP 2, no icon and dpiScale(12) giving 12
		// yield 80 + 20 + 2 + 0 + 12 = 114.
		MIN_WIDTH = textGraphic.bounds.width() + SIDE_PADDING * 2 + SHADOW_GAP + iconWidth + App.dpiScale(12);
		MIN_HEIGHT = textGraphic.bounds.height() + SIDE_PADDING * 2 + SHADOW_GAP + iconHeight + App.dpiScale(7);
		// The minimums are set first so they are current when super.resize() runs.
		super.resize();
	}
	
	public static String getTitle() {
		return "Basic".toLowerCase();
	}
	
	public NodeOvalGraphic(NodeModel node) {
		super(node, ID);
		this.node = node;
		
		// Starting minimum height of 20dp, which resize replaces once text is measured.
		MIN_HEIGHT = App.dpiScale(20);
		
		mDrawable = new ShapeDrawable(new OvalShape());
		
		mHack = new ShapeDrawable(new OvalShape());
		
		mArea = new ShapeDrawable(new OvalShape());
	}
	
	@Override
	public void applyStyle(NodeStyle style) {
		super.applyStyle(style);

		mHack.getPaint().setColor(Color.WHITE);
		
		mDrawable.getPaint().setShader(makeLinear());
		mDrawable.getPaint().setStyle(Paint.Style.STROKE);
		mDrawable.getPaint().setStrokeWidth(2);
		// With a shader set, only this colour's alpha affects the stroke; the shader supplies the
		// hue.
		mDrawable.getPaint().setColor(Color.WHITE);
		
		mArea.getPaint().setStyle(Paint.Style.FILL);
		mArea.getPaint().setShader(innerGradient());

		// Unlike the master graphic, this loop expects no null entries in allDocks.
		for(DockModel nDock : node.allDocks)
			if(nDock.graphic != null)
				nDock.graphic.applyStyle();

		mArea.getPaint().setShader(innerGradient());
		mArea.getPaint().setAlpha(255);
		
		if(node.state == NodeState.SELECTED)
			mDrawable.getPaint().setShader(selectedLinear());
		else
			mDrawable.getPaint().setShader(makeLinear());

		// A dragged node's outline is drawn at half opacity (128 of 255).
		if(node.state == NodeState.DRAGGED)
			mDrawable.getPaint().setAlpha(128);
		else
			mDrawable.getPaint().setAlpha(255);
			
		if(mHack != null) {
			mHack.getPaint().setColor(node.mapStyle.bgColour);
			mHack.getPaint().setAntiAlias(true);
		}
		
		// The shadow colour is the background colour minus 0x88000000 in plain int arithmetic,
		// offset by 2px only when shadows are on.
		int shade = 0x88000000;
		shade = node.mapStyle.bgColour - shade;		
		if(node.mapStyle.doShadow)
			mArea.getPaint().setShadowLayer(1.0f, 2, 2, shade);
		else
			mArea.getPaint().setShadowLayer(1.0f, 0, 0, shade);
	}
	
	@Override
	public void applyBounds() {
		super.applyBounds();
		mDrawable.setBounds(node.bounds);
		mArea.setBounds(node.bounds);
		
		if(mHack != null) {
			// The halo oval sticks out 1px on each side and 2px at top and bottom, e.g.
			// (10,10,110,50) becomes (9,8,111,52).
			Rect haloBounds = new Rect(node.bounds);
			haloBounds.left -= 1;
			haloBounds.top -= 2;
			haloBounds.right += 1;
			haloBounds.bottom += 2;
			mHack.setBounds(haloBounds);
		}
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
				canvas.drawBitmap(cache.getBitmap(), node.absBounds.left, node.absBounds.top, null);
				cache.valid = true;
			}
		}
	}
	
	public void drawCache(float scale) {
		super.drawCache(scale);

		int brd = App.SHADOW_BORDER;
		// The size is taken from the map style's scale, while the canvas below scales by the scale
		// argument.
		cache.setBitmap(Bitmap.createBitmap(
				App.scale(node.bounds.width() + brd + 1, node.mapStyle.scale),
				App.scale(node.bounds.height() + brd + 1, node.mapStyle.scale),
				App.BITMAP_CONFIG));

		cache.getBitmap().setDensity(App.scale(cache.getBitmap().getDensity(), scale));
		cache.canvas.setBitmap(cache.getBitmap());
		
		cache.canvas.save();
		cache.canvas.scale(scale, scale);
		render(cache.canvas, scale, 0,0);
		cache.canvas.restore();
		cache.safeCanvas();
	}

	
	@Override
	public void render(Canvas canvas, float scale, int x, int y) {
		Rect tRect = new Rect(node.bounds);
		// Shapes and base content are drawn one pixel in from x,y; the extra pixel in the cache
		// size keeps the far edge inside the bitmap.
		tRect.offsetTo(x + 1, y + 1);
		mArea.setBounds(tRect);
		mDrawable.setBounds(tRect);

		mArea.draw(canvas);
		mDrawable.draw(canvas);
		  
		super.render(canvas, scale, x + 1, y + 1);

		// A translucent yellow tint is clipped to the oval's bounding rectangle.
		if(node.state == NodeState.HIGHLIGHT) {
			canvas.save();
			canvas.clipRect(tRect);
			canvas.drawColor(0x77FFFF00);
			canvas.restore();
		}
	}
	

}
