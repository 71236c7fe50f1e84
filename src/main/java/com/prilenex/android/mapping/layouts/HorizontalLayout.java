package com.prilenex.android.mapping.layouts;

import android.graphics.Rect;

import com.prilenex.android.mapping.controllers.CollisionController;
import com.prilenex.android.mapping.controllers.DisplayController;
import com.prilenex.android.mapping.models.DockModel;
import com.prilenex.android.mapping.models.ILinkStorage;
import com.prilenex.android.mapping.models.MapModel;
import com.prilenex.android.mapping.models.NodeModel;
import com.prilenex.android.mapping.views.position.Positioner;

/**
 * Lays out a map by stacking each dock's joined nodes vertically inside the dock's iRect. Each
 * dock grows to fit its widest child and every expanded subtree.
 */
public class HorizontalLayout implements ILayout {
	public DisplayController displayController;
	public CollisionController collisionController;
	
	public HorizontalLayout( DisplayController displayController, ILinkStorage linkStorage ){
		this.displayController = displayController;
		collisionController = new CollisionController( displayController, linkStorage );
	}

	@Override
	public void validate( MapModel map ) {
		// Both controllers are emptied first so this pass registers every rect afresh and nothing
		// from the previous layout stays hit-testable or drawn.
		collisionController.clear();
		displayController.clear();

		Positioner pos = new Positioner();
		// Only the first floating node is laid out. An empty list throws
		// IndexOutOfBoundsException.
		NodeModel node = map.floatingNodes.get( 0 );
		
		collisionController.registerModel( node, node.bounds );
		displayController.registerIRect( node.bounds, node);
		// validateNode empties mapBounds, so it must run before the union below.
		validateNode( node, map );
		pos.position( node, map );
		
		// Union with an empty Rect takes the other rect, so mapBounds ends as exactly the root's
		// absBounds.
		map.mapBounds.union( node.absBounds );
		
		map.dirtyNodes.clear();
		map.linkStorage.invalidate();
	}
	
	/**
	 * Reque subtree for validation - set of nested docks form a tree structure
	 */
	private void validateNode( NodeModel node, MapModel map ){
		// validate the map by sweeping each sub-node, recursively:
		if ( map.mapBounds == null ) {
			map.mapBounds = new Rect();
		}
		map.mapBounds.setEmpty();
		sweep( node );
	}

	/**
	 * Accumulates the dock bounds for validation of the width and height of docks.
	 */
	public void sweep(NodeModel node) {
		if (node.subNodes != null) {
			for (DockModel dock : node.allDocks) {
				dock.layout.reset();
				
				// The owning node is moved back to the origin before its children are stacked
				// relative to it.
				dock.node.bounds.offsetTo(0, 0);

				// peek each dock to track the overall width and height dimensions
				if (dock.joins != null) {
					for (NodeModel sNode : dock.joins.keySet()) {
						// Only children that have subNodes and an expanded pDock are recursed
						// into. Collapsed ones register their iRect inside peek instead.
						if ( peek(sNode) )	sweep(sNode);
						// Children are added in joins iteration order, which sets their
						// top-to-bottom order.
						expandDock(sNode.dock, null, sNode);
					}
					// Alignment needs the final iRect height, so it runs only after every child is
					// added.
					alignDock(dock);
				}
			}
		}
	}

	/**
	 * Determines if the dock can be expanded or not
	 */
	public boolean peek(NodeModel node) {
		// True only when the node has subNodes and its pDock is not collapsed.
		boolean result = false;
		if (node.subNodes == null) {
			// no sub nodes - then we can just clear the dock since it doesn't exist!
			node.pDock.layout.deinitialise();
		} else {
			if (node.pDock.collapsed) {
				// Collapsed!
				node.pDock.layout.initialise();
				collisionController.registerModel( node, node.pDock.layout.iRect );
				displayController.registerIRect( node.pDock.layout.visibleRect, node.pDock );
			} else {
				// It has children and we are expanded:
				result = true;
			}
		}
		
		return result;
	}

	/**
	 * Centralises vertically on the axis of its tentacle but also aligns to the right
	 */
	public void alignDock(DockModel dock) {
		// only shift vertically
		int dy = dock.node.bounds.top - dock.layout.iRect.top + (dock.node.bounds.height() / 2) - (dock.layout.iRect.height() / 2);

		// now align the nodes to the right:
		if (dock.direction < 0) {
			// Right-aligns children of left-pointing docks, e.g. dock width 120 and node width 80
			// shift the node by 40.
			for (NodeModel node : dock.joins.keySet()) {
				node.bounds.offset( dock.layout.iRect.width() - node.bounds.width(), 0 );
			}
		}
		
		// e.g. node top 0 height 40, iRect top 10 height 100: dy = 0 - 10 + 20 - 50 = -40, so both
		// centres sit at 20.
		dock.layout.iRect.offset( 0, dy );
	}

	/**
	 * Grow the bounds of the dock based on the width and height of the incoming sub nodes.
	 */
	public void expandDock(DockModel dock, NodeModel insertAfter, NodeModel node) {
		// The first child lazily creates iRect and registers it for collisions against this child.
		if( dock.layout.iRect == null){
			dock.layout.initialise();
			collisionController.registerModel(node, dock.layout.iRect);
		}
		
		if ( dock.layout.iRect.height() == 0 ) {
			displayController.registerIRect( dock.layout.visibleRect, dock);
		}
		
		Rect iRect = dock.layout.iRect;
		Rect eRect = dock.layout.eRect;
		Rect subeRect = node.pDock.layout.eRect;

		// make room for previous kiddies:
		iRect.bottom += dock.layout.carryOver;
		dock.layout.carryOver = 0;

		int ch = 0;  // calculated vertical offset
		int eh = 0;  // calculated extra height
		
		// only expand if increases size of sub dock.
		if( subeRect != null && !node.pDock.collapsed && subeRect.height() > node.bounds.height() ){	
			node.padding = calcPadding( node );
			ch = node.pDock.layout.topSpacing + node.padding;
			eh = node.pDock.layout.iRect.height() - node.bounds.height() + rectDifference(node);
			// store the carry-over for the difference in the height
			dock.layout.carryOver = subeRect.height() - ch - node.bounds.height();
		}
		
		// extra height
		eRect.bottom += eh;
		
		// determine if first kiddy (used for differentiating vertical start position, and subsequent childer)
		if ( ( iRect.height() > 0 )) {
			iRect.bottom += ch;
			iRect.bottom += node.graphic.VSPACING;
			eRect.bottom += node.graphic.VSPACING;
		} else {
			iRect.offset(0, ch);
			eRect.offset(0, ch);

			dock.layout.topSpacing = ch;
		}
		
		// determine how much y should offset by to align nodes
		node.bounds.offsetTo( 0, node.dock.layout.iRect.bottom - node.dock.layout.iRect.top );
		
		// time to validate the width of the dock to ensure it can hold kiddy
		if (iRect.width() < node.bounds.width()) {
			iRect.right = iRect.left + node.bounds.width();
		}

		iRect.bottom += node.bounds.height();
		eRect.bottom += node.bounds.height();
	}

	public static int calcPadding(NodeModel node) {
		// Integer division truncates before Math.round, e.g. (101 - 40) / 2 = 30.
		return Math.round( (node.pDock.layout.iRect.height() - node.bounds.height() ) / 2);
	}
	
	public static int rectDifference(NodeModel node){
		return Math.round( node.pDock.layout.eRect.height() - node.pDock.layout.iRect.height() );
	}

	@Override
	public void registerIRect(Rect iRect, DockModel dock) {
	}
}
