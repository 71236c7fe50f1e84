/*
 * Hit-tests touch and drag positions against map elements. Docks, links and other models register
 * screen rects into rectMap, dragMap and collisionList, which the rect-based queries scan and
 * clear() empties. The point-based queries ask DisplayController for the nodes visible in a
 * viewport and test each one, either against dragHitZone or through the model's own collision
 * methods. Each drag query moves the shared dragHitZone to its point before use. FATFINGER, the
 * touch tolerance, is set by scaleFinger and used by detectCollision and getNearestNode.
 */
package com.prilenex.android.mapping.controllers;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.prilenex.android.mapping.App;
import com.prilenex.android.mapping.models.DockModel;
import com.prilenex.android.mapping.models.ICollisionModel;
import com.prilenex.android.mapping.models.ILinkStorage;
import com.prilenex.android.mapping.models.LinkModel;
import com.prilenex.android.mapping.models.NodeModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class CollisionController {

	private static final String TAG = "CollisionController";

	public static enum ScreenObject {
		NODE, LINK
	};

	/**
	 * Base tolerance before scaling; the constructor's scaleFinger call recomputes FATFINGER from
	 * it, replacing the initializer's product with FATFINGER_SCALE.
	 */
	public int FATFINGER_BASE = 50;
	public int FATFINGER_SCALE = 1;
	public int FATFINGER = FATFINGER_BASE * FATFINGER_SCALE;

	boolean debug = true;

	public HashMap<ICollisionModel, Rect> collisionList = new HashMap<ICollisionModel, Rect>();

	public HashMap<DockModel, Rect> rectMap = new HashMap<DockModel, Rect>();

	// collection of possible collision source rects
	public HashMap<DockModel, ArrayList<Rect>> dragMap = new HashMap<DockModel, ArrayList<Rect>>();

	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private DisplayController displayController;
	private ILinkStorage linkStorage;
	// temporary list of visible shapes, used for collision detection
	private ArrayList<ICollisionModel> visible;

	/**
	 * A fixed 40 by 2 rect whose top-left corner is moved to the query point, so hits cover
	 * x..x+40 and y..y+2, while the half tests below use x alone.
	 */
	private Rect dragHitZone;

	public CollisionController(DisplayController displayController, ILinkStorage linkStorage) {
		// for highlighted spots
		mPaint.setTextSize(16f);
		mPaint.setTypeface(Typeface.DEFAULT);
		mPaint.setColor(0xFF33FF33);

		dragHitZone = new Rect(0, 0, 40, 2);
		this.linkStorage = linkStorage;
		this.displayController = displayController;
		this.visible = new ArrayList<ICollisionModel>();
		scaleFinger(1f);
	}

	public void registerCollisionRect(DockModel dock, Rect rect) {
		rectMap.put(dock, rect);
	}

	/**
	 * The list is created and stored on first use and appended to afterwards; the same rect can be
	 * added twice.
	 */
	public void registerDragRect(DockModel dock, Rect rect) {
		ArrayList<Rect> rects = new ArrayList<Rect>();
		if (dragMap.containsKey(dock)) {
			rects = dragMap.get(dock);
		} else {
			dragMap.put(dock, rects);
		}
		rects.add(rect);
	}

	/**
	 * Unlike registerModel, the rect from a link's first registration is kept and later ones are
	 * ignored.
	 */
	public void registerLink(LinkModel linkModel, Rect rect) {
		if (!collisionList.containsKey(linkModel)) {
			collisionList.put(linkModel, rect);
		}
	}

	public void registerModel(ICollisionModel model, Rect rect) {
		collisionList.put(model, rect);
	}

	/**
	 * Finds the dock a dragged node would attach to, in two passes over the visible nodes other
	 * than pNode. In the first pass the node's bounds must be hit. For a node with a dock, the
	 * half chosen by the sign of the dock's direction gives its pDock; the other half gives the
	 * dock only if its controls are hit. For a node with only an sDock, the left half gives sDock
	 * and the right half gives pDock.
	 */
	public DockModel nodeDragDockIntersect(int x, int y, NodeModel pNode, Rect viewport) {
		dragHitZone.offsetTo(x, y);

		ArrayList<NodeModel> nodes = displayController.getVisible(viewport, null);

		for (NodeModel sNode : nodes) {
			if (pNode == sNode)
				continue;

			if (sNode.dock != null) {
				boolean halfTest;
				// Example: left 100 and width 80 put the midpoint at 140 (integer division); with
				// direction -1, x = 120 passes, and with direction 1, x must exceed 140.
				if (sNode.dock.direction < 0) {
					halfTest = x < sNode.absBounds.left + (sNode.absBounds.width() / 2);
				} else {
					halfTest = x > sNode.absBounds.left + (sNode.absBounds.width() / 2);
				}

				if (Rect.intersects(sNode.absBounds, dragHitZone)) {
					if (halfTest) {
						return sNode.pDock;
					}
					// on the other half of the node, did we hit its dock controls?
					if (Rect.intersects(sNode.dock.layout.absIRect, dragHitZone))
						return sNode.dock;
				}
			} else if (sNode.sDock != null) {
				if (Rect.intersects(sNode.absBounds, dragHitZone)) {
					if (x < sNode.absBounds.left + (sNode.absBounds.width() / 2)) {
						return sNode.sDock;
					} else {
						return sNode.pDock;
					}
				}
			}
		}

		// Reached only when no node's bounds gave a result, so dock controls lying outside their
		// node can still be hit.
		for (NodeModel sNode : nodes) {
			if (pNode == sNode)
				continue;

			if (sNode.dock != null) {
				if (Rect.intersects(sNode.dock.layout.absIRect, dragHitZone))
					return sNode.dock;
			}
		}

		return null;
	}

	/**
	 * Returns the primary dock of the first visible node, other than the dragged one,
	 * whose bounds are hit at x,y.
	 */
	public DockModel primaryDockAt(int x, int y, NodeModel pNode, Rect viewport) {
		// get the available set of nodes that are currently visible
		dragHitZone.offsetTo(x, y);

		DockModel ret = null;
		ArrayList<NodeModel> nodes = displayController.getVisible(viewport, null);
		for (NodeModel sNode : nodes) {
			if (pNode == sNode) { // exclude the original
				continue;
			}

			// List order decides between overlapping nodes; a hit node whose pDock is null still
			// ends the search and yields null.
			if (Rect.intersects(sNode.absBounds, dragHitZone)) {
				ret = sNode.pDock;
				break;
			}
		}

		return ret;
	}

	// based on registered drag rects
	public DockModel dragRectIntersect(Rect rect) {

		DockModel rDock = null;
		// HashMap order is unspecified, so when several docks overlap the query, which one is
		// returned is not fixed; the label lets the first hit leave both loops.
		outerLoop: for (DockModel dock : dragMap.keySet()) {
			ArrayList<Rect> rects = dragMap.get(dock);
			for (Rect dragRect : rects) {
				if (Rect.intersects(dragRect, rect)) {
					rDock = dock;
					break outerLoop;
				}
			}
		}

		return rDock;
	}

	// based on model rect over area
	public DockModel dockIntersect(Rect rect) {
		DockModel rDock = null;

		for (ICollisionModel cModel : collisionList.keySet()) {
			// Exact class comparison, so instances of DockModel subclasses are skipped.
			if (cModel.getClass().equals(DockModel.class)) {
				Rect dockRect = collisionList.get(cModel);
				if (Rect.intersects(dockRect, rect)) {
					rDock = (DockModel) cModel;
					break;
				}
			}
		}

		return rDock;
	}

	// based on registered collision rects, ignoring an identical rect
	public DockModel rectIntersect(Rect rect) {
		DockModel rDock = null;
		for (DockModel dock : rectMap.keySet()) {
			Rect dockRect = rectMap.get(dock);
			// Rect.equals compares coordinates, so a dock rect identical to the query is skipped
			// even if it is a different object.
			if (Rect.intersects(dockRect, rect) && (!dockRect.equals(rect))) {
				rDock = dock;
				break;
			}
		}

		return rDock;
	}

	public void scaleFinger(float scale) {
		// The tolerance shrinks as the scale grows: scale 2 gives 50 * 0.5 = 25 before
		// App.dpiScale, and scale 0 gives infinity, which intValue turns into Integer.MAX_VALUE.
		final float range = 1 / scale;
		FATFINGER = App.dpiScale(new Float(FATFINGER_BASE * range).intValue());
	}

	public ICollisionModel detectCollision(int x, int y, Rect viewport, Set<ScreenObject> detect) {
		// clear out any elements from previous searches
		visible.clear();

		// Candidates follow the Set's iteration order: for links, both end points of each link
		// come first and then the links; for nodes, the visible nodes come first and then their
		// primary docks.
		for (ScreenObject screenObject : detect) {
			switch (screenObject) {
				case LINK: {
					Collection<LinkModel> links = linkStorage.getLinks().values();
					for (LinkModel link : links) {
						visible.add(link.sourcePoint);
						visible.add(link.destPoint);
					}
					visible.addAll(links);
					break;
				}

				case NODE: {
					ArrayList<NodeModel> nodes = displayController.getVisible(viewport, null);
					ArrayList<DockModel> docks = new ArrayList<DockModel>();
					for (NodeModel sNode : nodes) {
						docks.add(sNode.pDock);
					}
					visible.addAll(nodes);
					visible.addAll(docks);
					break;
				}
			}
		}
		// returns first direct collision,
		// or else the last model within finger range
		ICollisionModel nearModel = null;
		// A direct hit returns at once; otherwise each later model in range replaces nearModel, so
		// the last one wins, not the closest. With FATFINGER 50, distances of 10 and then 30
		// return the second model.
		for (Iterator<ICollisionModel> iter = visible.iterator(); iter.hasNext();) {
			ICollisionModel model = iter.next();
			// check for direct collision first
			if (model.directCollision(x, y, FATFINGER)) {
				return model;
			}
			double dist = model.nearCollision(x, y, FATFINGER);
			if (dist < FATFINGER) {
				nearModel = model;
			}
		}

		return nearModel;
	}

	public void clear() {
		collisionList.clear();
		rectMap.clear();
		dragMap.clear();
	}

	public void draw(Canvas canvas) {
		// visualize drag rects areas
		if (debug) {
			for (ArrayList<Rect> rects : dragMap.values()) {
				for (Rect rect : rects) {
					canvas.drawRect(rect, mPaint);
				}
			}
		}
	}

	public NodeModel linkDragDockIntersect(int x, int y, NodeModel pNode, Rect viewport) {
		dragHitZone.offsetTo(x, y);
		
		ArrayList<NodeModel> nodes = displayController.getVisible(viewport, null);

		for (NodeModel model : nodes) {
			if (Rect.intersects(model.absBounds, dragHitZone) && pNode != model) {
				return model;
			}
		}

		return null;
	}

	/**
	 * return nearest node within the current viewport.
	 * 
	 * @param x
	 * @param y
	 * @param viewport
	 * @return
	 */
	public NodeModel getNearestNode(int x, int y, Rect viewport) {
		ArrayList<NodeModel> nodes = displayController.getVisible(viewport, null);

		NodeModel nearestModel = null;
		double nearestDistance = Double.MAX_VALUE;
		// The smallest nearCollision distance wins and ties keep the earlier node; FATFINGER is
		// only passed on, not used as a cutoff, so null comes back only when no node is visible.
		for (NodeModel model : nodes) {
			double dist = model.nearCollision(x, y, FATFINGER);
			if (dist < nearestDistance) {
				nearestModel = model;
				nearestDistance = dist;
			}
		}

		return nearestModel;
	}
}
