package com.prilenex.android.mapping;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;

import com.prilenex.android.mapping.controllers.DisplayController;
import com.prilenex.android.mapping.layouts.HorizontalLayout;
import com.prilenex.android.mapping.models.DockModel;
import com.prilenex.android.mapping.models.LinkModel;
import com.prilenex.android.mapping.models.MapModel;
import com.prilenex.android.mapping.models.NodeModel;

import java.util.ArrayList;

/**
 * MapRenderer draws a MapModel onto a {@link Canvas} or into a {@link Bitmap}.
 */
public class MapRenderer {

	/*
	 * Applies the style of the given NodeModel inside a scaled and translated
	 * canvas state, then restores the canvas. Nothing is drawn.
	 * 
	 * Returns the given bitmap unchanged.
	 */
	public Bitmap fastRenderNode(Canvas canvas, MapModel map, NodeModel node, Bitmap safeCanvasBitmap, int bgColour, float drawScale){

		// The save here and the restore below leave the caller's canvas transform as it was on
		// entry.
		canvas.save();

		canvas.scale(drawScale, drawScale);
		

		canvas.translate(-map.mapBounds.left, -map.mapBounds.top);
		
		node.applyStyle();
		
		node.applyStyle();
		
		canvas.restore();

		return safeCanvasBitmap;
		
	}
	
	/*
	 * Fills the canvas with the background colour at the given scale.
	 * The MapModel is not touched.
	 * 
	 * Returns the given bitmap unchanged.
	 */
	public Bitmap fastRender(Canvas canvas, MapModel map, Bitmap mapBitmap, int bgColour, float drawScale){
		
		canvas.save();
		
		canvas.scale(drawScale, drawScale);
		
		canvas.drawColor(bgColour);
		
		canvas.translate(600, 600);
		
		canvas.restore();
		
		return mapBitmap;
		
	}
	
	
	/**
	 * Renders the given nodes and links into a new RGB_565 Bitmap sized to the
	 * focus area at the given scale. If the Bitmap cannot be allocated the scale
	 * is reduced by 0.1 until it can.
	 * 
	 * @param mapModel the map to render
	 * @param visibleNodes the nodes to draw
	 * @param visibleLinks the links to draw
	 * @param focus the area in the map that should be visible in the returned Bitmap.
	 * @param scale the initial scale.
	 * 
	 * @return the rendered Bitmap
	 */
	public static Bitmap render(MapModel mapModel, ArrayList<NodeModel> visibleNodes, ArrayList<LinkModel> visibleLinks, Rect focus, float scale, Bitmap.Config bitmapType){
		Canvas canvas = new Canvas();

		// Caching is off and caches are cleared while style.scale is changed below, so nothing
		// cached at another scale is reused. Both are undone after drawing.
		mapModel.style.noCache = true;
		mapModel.clearCaches();
		
		/*	request garbage collection to free memory before allocating the bitmap	*/
		System.gc();
		SystemClock.sleep(50);
		System.gc();
		SystemClock.sleep(50);
		System.gc();
		SystemClock.sleep(50);
		System.gc();
		SystemClock.sleep(50);
		System.gc();
		
		Bitmap.Config mConfig = Bitmap.Config.RGB_565;
		
		Bitmap render = null;
		// The loop below overwrites style.scale, so the caller's value is kept here and put back
		// once the bitmap is drawn.
		float prevScale = mapModel.style.scale;
		
		// The loop exits only once createBitmap succeeds. Each OutOfMemoryError lowers scale by
		// 0.1, and style.scale follows it. If scale reaches -0.02 or less, the size is not
		// positive and createBitmap throws IllegalArgumentException, which is not caught here.
		while (render==null) {
			
			mapModel.style.scale = scale;
			System.gc();
			try {
				// There is a 0.02 margin on the scale. A 1000x800 focus at scale 1.0 gives a
				// 1020x816 bitmap.
				render = Bitmap.createBitmap(new Float(focus.width()*(scale+0.02f)).intValue(),new Float(focus.height()*(scale+0.02f)).intValue(), mConfig);
			} catch (OutOfMemoryError e) {
				try {
					
					if(render != null)
						render.recycle();
					
				}catch (Exception e1) { /* the Bitmap may already have been recycled */ }
				render = null;
				System.gc();
				scale -= 0.1f;
			}
		}
		
		
		if(render != null){
			canvas.setBitmap(render);
		
			
			// mConfig is always RGB_565, which has no alpha, so the map background is painted
			// first.
			if(mConfig != Bitmap.Config.ARGB_8888)
				canvas.drawColor(mapModel.style.bgColour);
			
			// style.scale holds the last scale tried, which is the one the bitmap was allocated
			// for.
			flatDraw(canvas, visibleNodes,visibleLinks, focus ,mapModel.style.scale);
			
		}
		
		mapModel.style.noCache = false;
		
		// Points the canvas at another bitmap so it no longer refers to the returned one.
		canvas.setBitmap(App.getSafeCanvasBitmap());
		
		mapModel.style.scale = prevScale;
			
		// Caches are cleared again so nothing built at the temporary scale outlives this call.
		mapModel.clearCaches();
		
		return render;
	}
	
	
	
	public Bitmap render2(MapModel mapModel, Rect tmpRect, Float f, Bitmap.Config argb8888) {
		return null;
	}
	
	/**
	 * Calls itself recursively to draw the given node, the joins and docks of its
	 * expanded docks, and all nodes below them.
	 * @param canvas the canvas to draw on
	 * @param node the node to start drawing from
	 * @param mapModel the map the node belongs to
	 * @param focus the visible area of the map
	 */
	public static void drawNode(Canvas canvas, NodeModel node, MapModel mapModel, Rect focus){
		// The node is drawn first. Each join is drawn before the subtree it leads to, and the dock
		// after its children, so the dock paints on top. Recursion depth equals the depth of the
		// node tree.
		node.graphic.draw(canvas);
		
		for(DockModel dock: node.allDocks){
			
			if(dock!=null){
				if(dock.joins != null && !dock.collapsed){
					for(NodeModel sNode : dock.joins.keySet()){
						dock.joins.get(sNode).graphic.draw(canvas);
						drawNode(canvas, sNode, mapModel,focus);
					
					}
				if(!dock.collapsed)
					dock.graphic.draw(canvas);
				}
			}
		}
	}

	/**
	 * Does not recurse, because flatDraw passes every visible node itself. The node is drawn last,
	 * over its joins and docks. A dock with non-null joins is drawn even when collapsed, but its
	 * joins are not.
	 */
	public static void drawSingleNode(Canvas canvas, NodeModel node){
		
		for(DockModel dock: node.allDocks){
			
			if(dock!=null){
				if(dock.joins != null){
					
					if(!dock.collapsed)
					for(NodeModel sNode : dock.joins.keySet()){
						dock.joins.get(sNode).graphic.draw(canvas);
					}
					dock.graphic.draw(canvas);
				}
			}
		}
		node.graphic.draw(canvas);
	}
	
	/**
	 * Convenience method to construct map canvas
	 * from a complete map model.
	 * 
	 * @param map the map to render
	 * @param maxEdge the maximum width or height of the returned bitmap
	 * @return the rendered bitmap
	 */
	public static Bitmap renderMap(MapModel map,
	        int maxEdge) {

	    DisplayController dc = new DisplayController();
	    HorizontalLayout vl = new HorizontalLayout(dc, map.linkStorage);
	    
	    // Layout is validated before bounds and visibility are computed from the map.
	    vl.validate(map);
	    
	    Rect focus = dc.calculateMapBounds(map);
	    
	    ArrayList<NodeModel> visibleNodes = dc.getVisible(focus, map.linkStorage);

	    ArrayList<LinkModel> visibleLinks = dc.getLinks(visibleNodes, map.linkStorage);
	    
	    float scale = 1.0f;

	    // find the scale
	    float maxFocusEdge = Math.max(focus.width(), focus.height());
	    // Scale only ever shrinks, so small maps render 1:1. For a 2000x1000 focus and maxEdge
	    // 500, scale is 0.25 and the bitmap is 500x250.
	    if (maxFocusEdge > maxEdge) {
	        scale = maxEdge / maxFocusEdge;
	    }

	    // The casts truncate. A focus with zero width or height makes createBitmap throw
	    // IllegalArgumentException.
	    int width = (int)(focus.width() * scale);
	    int height = (int)(focus.height() * scale);
	    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
	    Canvas canvas = new Canvas(bitmap);
	    canvas.drawColor(map.style.bgColour);

	    
	    flatDraw(canvas, visibleNodes, visibleLinks, focus, scale);
	    
	    return bitmap;
	}
	
	public static void flatDraw(Canvas canvas, ArrayList<NodeModel> nodes,
	        ArrayList<LinkModel> links, Rect focus, float scale) {
	    canvas.save();
	    // Scale is applied before translate, so the offset is in map units. With focus.left 100
	    // and scale 0.5, map x 300 lands at (300-100)*0.5 = 100.
	    canvas.scale(scale, scale);
	    canvas.translate(-focus.left, -focus.top);

	    for (NodeModel node : nodes) {
	        drawSingleNode(canvas, node);
	    }
	    
	    // Links are drawn after all nodes so they appear on top. In edit mode the endpoint handles
	    // are drawn over their link.
	    for (LinkModel link : links){
	    	link.graphic.draw(canvas);
	    	if(link.editMode){
	    		link.sourcePoint.graphic.draw(canvas);
	    		link.destPoint.graphic.draw(canvas);
	    	}
	    }
	    
	    canvas.restore();
	}
	
	public static void slowDraw(Canvas canvas, NodeModel rootNode, MapModel mapModel, ArrayList<Rect> generations, Rect focus, float drawScale){
		int save = canvas.save();
		canvas.scale(drawScale, drawScale);
		canvas.translate(-focus.left, -focus.top);
		
		drawNode(canvas, rootNode,mapModel,focus);
		
		
		// restoreToCount returns to the entry state even if drawing left extra saves on the stack.
		canvas.restoreToCount(save);
		
	}
}
