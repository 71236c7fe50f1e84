/*
 * Draws a node as a rounded rectangle: a filled inner shape under a ring-shaped border, both
 * shaded by gradients built from the node colour, the map background and the node's selection
 * state. The constructor creates both drawables, so applyStyle and applyBounds can only act on
 * them after it has run. draw either renders straight to the target canvas or blits a cached
 * bitmap, rebuilding that bitmap through drawCache when it is missing, invalid or made at another
 * scale (unless fastScale allows the old one). The entry and exit methods give connector
 * attachment points at the node's vertical middle, in absolute map coordinates.
 */
package com.prilenex.android.mapping.views.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;

import com.prilenex.android.mapping.App;
import com.prilenex.android.mapping.models.DockModel;
import com.prilenex.android.mapping.models.NodeModel;
import com.prilenex.android.mapping.models.NodeState;
import com.prilenex.android.mapping.models.NodeStyle;

public class NodeMasterGraphic extends NodeGraphic implements INodeGraphic {
	
	public static final int ID = 1;

	private Shader sOuter;
	private Shader sSelected;
	
	private ShapeDrawable mDrawable;
	private ShapeDrawable mArea; // for background inner shape
	
	private Shader makeOuterGradient() {
		int nc = getSafeNodeColor();
		return
		new LinearGradient(0,0,50,50,new int[]{nc , nc , nc}, null, Shader.TileMode.CLAMP);
		
	}
	private Shader makeSelectedGradient() {
		return new LinearGradient(0,0,50,50, new int[]{0xFFFF7632,0xFFFF7632,0xFFFFA67C},null,Shader.TileMode.CLAMP);
	}
	private Shader makeInnerGradient() {
		int nc = getSafeNodeColor();
		return
		new LinearGradient(0,0,0,100,new int[]{App.highlight(node.mapStyle.bgColour,1) , App.highlight(nc,2), App.highlight(nc,1)} , null, Shader.TileMode.CLAMP);
		
	}
	
	/**
	 * Attaches on the right edge when the node's own dock has a negative direction, otherwise on
	 * the left edge; node.dock must be set here. The point is carried in left/top with
	 * right/bottom zero, e.g. bounds top 10 and height 40 in a dock at top 100 give y = 100 + 10 +
	 * 20 = 130.
	 */
	public Rect getEntryPoint(NodeModel fromNode) {
		if(node.dock.direction < 0)
			return new Rect(
					(node.bounds.right + node.dock.layout.absIRect.left),
					(node.dock.layout.absIRect.top + node.bounds.top + node.bounds.height() / 2), 0, 0);
		else
			return new Rect(
				(node.bounds.left + node.dock.layout.absIRect.left),
				(node.dock.layout.absIRect.top + node.bounds.top + node.bounds.height() / 2), 0, 0);
	}
	
	/**
	 * Here the side comes from the passed dock: negative direction exits one pixel inside the left
	 * edge, otherwise at the right edge; a node without a dock gets no absolute offset.
	 */
	public Rect getExitPoint(DockModel dock) {
		int dockAbsX = 0;
		int dockAbsY = 0;
		if(node.dock != null) {
			dockAbsX = node.dock.layout.absIRect.left;
			dockAbsY = node.dock.layout.absIRect.top;
		}
		if(dock.direction < 0)
			return new Rect(
					(node.bounds.left + 1) + dockAbsX,
					(node.bounds.top + dockAbsY + node.bounds.height() / 2), 0, 0);
		else
			return new Rect((node.bounds.right) + dockAbsX,
						(node.bounds.top + dockAbsY + node.bounds.height() / 2), 0, 0);
	}
	

	@Override
	public void applyBounds() {
		super.applyBounds();
		// Both drawables share the node rectangle; render later replaces these bounds with an
		// offset copy.
		mDrawable.setBounds(node.bounds);
		mArea.setBounds(node.bounds);
	}

	@Override
	public void applyStyle(NodeStyle style) {
		super.applyStyle(style);
		
		// Gradients are rebuilt on every style change so they pick up the current node colour.
		sOuter = makeOuterGradient();
		sSelected = makeSelectedGradient();

		// Each dock's graphic is restyled too, skipping null docks and docks without a graphic.
		for(DockModel nDock : node.allDocks)
			if(nDock != null && nDock.graphic != null)
				nDock.graphic.applyStyle();
		                                           
		mArea.getPaint().setShader(makeInnerGradient());
		
		// A selected node gets the orange gradient on its border ring; any other state uses the
		// node-colour gradient.
		if(node.state == NodeState.SELECTED)
			mDrawable.getPaint().setShader(sSelected);
		else
			mDrawable.getPaint().setShader(sOuter);
			
		
		// With shadows off the layer stays set, but with zero offset.
		if(node.mapStyle.doShadow)
			mArea.getPaint().setShadowLayer(1.0f, App.SHADOW_BORDER, App.SHADOW_BORDER, node.mapStyle.bgColour);
		else
			mArea.getPaint().setShadowLayer(1.0f, 0, 0, node.mapStyle.bgColour);
	}
	
	public static String getTitle() {
		// Returns "master".
		return "Master".toLowerCase();
	}
	
	public NodeMasterGraphic(NodeModel node) {
		super(node, ID);
		this.node = node;
		
		// Rounded rectangles get wider side padding (15dp) than the base default.
		SIDE_PADDING = App.dpiScale(15);
		
		int outerCurve = App.dpiScale(16);
		int innerPadding = App.dpiScale(3);
		int innerCurve = App.dpiScale(12);

		float[] outerRadii = new float[] {
			outerCurve, outerCurve, 
			outerCurve, outerCurve,
			outerCurve, outerCurve,
			outerCurve, outerCurve,
		};

		// The inset of innerPadding on every side cuts a hole into mDrawable, so the FILL paint
		// covers only a 3dp band with 16dp outer corners and 12dp inner corners.
		RectF inset = new RectF(innerPadding, innerPadding,  
				innerPadding, innerPadding);
		float[] innerRadii = new float[] {
				innerCurve, innerCurve, 
				innerCurve, innerCurve,
				innerCurve, innerCurve,
				innerCurve, innerCurve,
			};

		mDrawable = new ShapeDrawable(new RoundRectShape(outerRadii, 
				inset, innerRadii));
		mDrawable.getPaint().setStyle(Paint.Style.FILL);
		mDrawable.getPaint().setColor(Color.WHITE);
		
		// mArea has the same outer corners but no hole, so it fills the whole shape beneath the
		// ring.
		mArea = new ShapeDrawable(new RoundRectShape(outerRadii, 
				null, null));
		mArea.getPaint().setStyle(Paint.Style.FILL);
	}

	@Override
	public void draw(Canvas canvas) {
		if(node.mapStyle.noCache) {
			render(canvas, node.mapStyle.scale, node.absBounds.left, node.absBounds.top);
		}
		else {
			// The cached bitmap is reused only if it exists, is valid and was made at the current
			// scale, or if fastScale accepts a stale scale.
			if(cache.getBitmap() != null && cache.valid &&
					(cache.scale == node.mapStyle.scale || node.mapStyle.fastScale)) {
				canvas.drawBitmap(cache.getBitmap(), node.absBounds.left, node.absBounds.top, null);
			}
			else {
				drawCache(node.mapStyle.scale);
				canvas.drawBitmap(cache.getBitmap(), node.absBounds.left, node.absBounds.top, null);
				// Marked valid only after a rebuild, so the next frame can take the fast path.
				cache.valid = true;
			}
		}
	}
	
	public void drawCache(float scale) {
		super.drawCache(scale);

		// The bitmap gets room for the shadow border plus one pixel beyond the node size, scaled
		// to the current zoom.
		cache.setBitmap(Bitmap.createBitmap(
				App.scale(node.bounds.width() + App.SHADOW_BORDER + 1, scale),
				App.scale(node.bounds.height() + App.SHADOW_BORDER + 1, scale),
				App.BITMAP_CONFIG));

		cache.getBitmap().setDensity(App.scale(cache.getBitmap().getDensity(), scale));
		cache.canvas.setBitmap(cache.getBitmap());
		
		cache.canvas.save();
		// Scaling the cache canvas lets render work in unscaled node units at origin 0,0.
		cache.canvas.scale(scale, scale);
		render(cache.canvas, scale, 0,0);
		cache.canvas.restore();
		cache.safeCanvas();
	}
	
	@Override
	public void render(Canvas canvas, float scale, int x, int y) {
		// A copy is moved to x,y so node.bounds itself keeps its dock-relative position.
		Rect tRect = new Rect(node.bounds);
		tRect.offsetTo(x, y);
		
		mArea.setBounds(tRect);
		mDrawable.setBounds(tRect);
		
		// Order matters: the inner fill first, then the ring over it, then the base class content
		// on top, and the highlight tint last.
		mArea.draw(canvas);
		mDrawable.draw(canvas);
		super.render(canvas, scale, x, y);

		// For state 3, a translucent colour (alpha 0x77 of 0xFF) is laid over the node's rectangle.
		if(node.state == NodeState.HIGHLIGHT) {
			canvas.save();
			canvas.clipRect(tRect);
			canvas.drawColor(0x77FFFF00);
			canvas.restore();
		}

	}
}
