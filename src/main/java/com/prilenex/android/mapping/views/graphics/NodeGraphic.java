/*
 * Lays out a node's optional image, task and icon and its text in a row, sizes the node around
 * them with padding and minimum sizes, and renders them in that order. resize recomputes each
 * part's rect before applyBounds places them. Layout and style changes call invalidate, which
 * marks the bitmap cache stale and invalidates the node's docks. Subclasses paint the background
 * and fill the cache after calling drawCache here.
 */
package com.prilenex.android.mapping.views.graphics;

import android.graphics.Canvas;
import android.graphics.Rect;

import com.prilenex.android.mapping.App;
import com.prilenex.android.mapping.models.DockModel;
import com.prilenex.android.mapping.models.ImageModel;
import com.prilenex.android.mapping.models.NodeModel;
import com.prilenex.android.mapping.models.NodeStyle;

import java.util.ArrayList;
import java.util.List;

/*
* The canvas bitmap is the size of the layout rect plus a shadow border.
*/
public class NodeGraphic extends Graphic {
	
	public IconGraphic iconGraphic;
	public TextGraphic textGraphic;
	public TaskGraphic taskGraphic;

	
	/**
	 * These spacings are dpi-scaled once per instance at construction.
	 */
	public int SIDE_PADDING = App.dpiScale(10);
	public int ITEM_PADDING = App.dpiScale(2);
	public int SHADOW_GAP = App.dpiScale(4);
	public int MIN_WIDTH = App.dpiScale(50);
	public int MIN_HEIGHT = App.dpiScale(10);
	public int VSPACING = App.dpiScale(20);
	public boolean sDockFlag;
	
	public NodeModel node;
	
	/**
	 * The node field is not set here; NodeBasicGraphic assigns it right after this returns, and
	 * any method that reads node needs that done first.
	 */
	public NodeGraphic(NodeModel node, int graphicId) {
		sDockFlag = false;
		node.style.graphic = graphicId;
		iconGraphic = new IconGraphic(node);
		textGraphic = new TextGraphic(node);
		cache.valid = true;
	}

	public void applyStyle(NodeStyle style) {
		invalidate();
		textGraphic.applyStyle(style);
	}
	
	public void resize(){
		invalidate();
		int start = 0;
		textGraphic.calcRect();
		if (node.style.icons != null) 
			initIconGraphic();
		if (iconGraphic != null) {
			iconGraphic.calcRect();
			iconGraphic.bounds.width();
			iconGraphic.bounds.height();
			start++;
		}
		if (node.hasTask()) {
			// Without a task the field is cleared, so applyBounds leaves it out of the parts it
			// lays out.
			taskGraphic = node.getTask().getTaskGraphic();
			taskGraphic.applyStyle(node.style);
			taskGraphic.calcRect();
			taskGraphic.bounds.width();
			taskGraphic.bounds.height();
			start++;
		}
		else
			taskGraphic = null;
		if (node.hasImage()) {
			ImageModel image = node.getImage();
			image.bounds.width();
			image.bounds.height();
			start++;
		}
		applyBounds();
	}

	public void initIconGraphic() {
		if (iconGraphic == null)
			this.iconGraphic = new IconGraphic(node);
	}

	public void invalidate() {
		cache.valid = false;
		if (node.dock != null)
			node.dock.invalidate();
		if (node.pDock != null)
			node.pDock.invalidate();
	}

	public void clearCache() {
		cache.clear();
	}

	public void doApplyBounds() {
		applyBounds();
	}

	protected void applyBounds() {
		List<Rect> allGraphics = new ArrayList<Rect>();
		allGraphics.add(textGraphic.bounds);
		if (node.hasImage())
			allGraphics.add(node.getImage().bounds);
		if (taskGraphic != null)
			allGraphics.add(taskGraphic.bounds);
		if (iconGraphic != null)
			allGraphics.add(iconGraphic.bounds);
		// base becomes the height of the tallest part, and the parts are centred vertically
		// against it.
		int base = 0;
		for (Rect graphic : allGraphics)
			base = Math.max(base, graphic.height());
		int x = 0, y = 0;
		// A dynamic task sits under the text, so base must fit both. The negative y lifts the icon
		// and text centring by the task height plus a third of SIDE_PADDING.
		if (node.hasTask() && node.getTask().isDyanmicTask()) {
			int targetHeight = textGraphic.bounds.height()
					+ taskGraphic.bounds.height() + SIDE_PADDING / 2;
			base = Math.max(base, targetHeight);
			y = -taskGraphic.bounds.height() - SIDE_PADDING / 3;
		}
		if (node.hasImage()) {
			ImageModel im = node.getImage();
			im.bounds.offsetTo(0, Math.max((base - im.bounds.height()) / 2, 0));
			x = im.bounds.right;
		}
		if (node.hasTask() && !node.getTask().isDyanmicTask()) {
			// ITEM_PADDING separates a part from any part already placed to its left.
			if (x != 0)
				x += ITEM_PADDING;
			taskGraphic.bounds.offsetTo(x,
					Math.max((base - taskGraphic.bounds.height()) / 2, 0));
			x = taskGraphic.bounds.right;
		}
		if (iconGraphic != null) {
			if (x != 0)
				x += ITEM_PADDING;
			iconGraphic.bounds.offsetTo(x,
					Math.max((base + y - iconGraphic.bounds.height()) / 2, 0));
			x = iconGraphic.bounds.right;
		}
		if (textGraphic != null) {
			if (x != 0)
				x += ITEM_PADDING;
			textGraphic.bounds.offsetTo(x, Math.max(
					(base + y - textGraphic.bounds.height()) / 2, 0));
		}
		if (node.hasTask() && node.getTask().isDyanmicTask()) {
			if (x != 0)
				x += ITEM_PADDING;
			taskGraphic.bounds.offsetTo(x, textGraphic.bounds.bottom + ITEM_PADDING
					* 2);
			x = Math.max(textGraphic.bounds.right, taskGraphic.bounds.right);
			base = Math.max(base, taskGraphic.bounds.bottom);
		}
		x = Math.max(x, textGraphic.bounds.right);
		// For example, content 20 px wide with SIDE_PADDING 10 gives padX 40. With MIN_WIDTH 50,
		// padDeltaX is 5, so each part shifts right by 15 and the content is centred in the 50 px
		// node.
		int padX = x + SIDE_PADDING * 2;
		int padY = base + SIDE_PADDING * 2;
		int padDeltaX = 0;
		int padDeltaY = 0;
		if (padX < MIN_WIDTH) {
			padDeltaX = (MIN_WIDTH - padX) / 2;
			padX = MIN_WIDTH;
		}
		if (padY < MIN_HEIGHT) {
			padDeltaY = (MIN_HEIGHT - padY) / 2;
			padY = MIN_HEIGHT;
		}
		node.bounds.right = node.bounds.left + padX;
		node.bounds.bottom = node.bounds.top + padY;
		for (Rect graphic : allGraphics)
			graphic.offset(SIDE_PADDING + padDeltaX, SIDE_PADDING + padDeltaY);
		for (DockModel dock : node.allDocks)
			if (dock != null)
				dock.bounds.offsetTo(0, 0);
	}

	public boolean drawSafe(Rect rect) {
		return rect.width() > 0 && rect.height() > 0;
	}

	public int getSafeNodeColor() {
		return node.style.colour;
	}

	/**
	 * This only resets the cache and records the scale; subclasses create the bitmap after calling
	 * it.
	 */
	public void drawCache(float scale) {
		cache.clear();
		cache.scale = scale;
		cache.valid = true;
	}
	
	@Override
	public void render(Canvas canvas, float scale, int dx, int dy) {	
		if (node.hasImage()){
			// An image that is not yet loaded is requested and skipped this time.
			if (node.getImage().isLoaded())
				node.getImage().draw(canvas, dx, dy);
			else
				App.imageLoader.requestLoad(node);
		}
		// The drawing order sets the layering, with the text drawn last on top.
		if (iconGraphic != null)
			iconGraphic.draw(canvas, dx, dy);
		if (node.hasTask()) {
			taskGraphic.draw(canvas, dx, dy);
		}
		textGraphic.draw(canvas, dx, dy);
	}
	
	public void setCache(DrawCache cache){
		this.cache = cache;
	}
	public DrawCache getCache(){
		return cache;
	}
	
	public DockModel getDock(NodeModel node){
		return null;
	}

	/**
	 * NodeBasicGraphic overrides this with a real anchor point.
	 */
	public Rect getExitPoint(DockModel dock) {
		return null;
	}
}
