/*
 * Represents one dock of a node: the child nodes joined to it, its layout rectangles and a graphic
 * built by reflection from GraphicClass. join, removeJoin and rebuildJoins keep the joins map and
 * each child's dock back-reference in step. Each change calls invalidate, so the next
 * setNodePositions recomputes child absolute bounds from layout.absIRect.
 */
package com.prilenex.android.mapping.models;

import android.graphics.Rect;

import com.prilenex.android.mapping.App;
import com.prilenex.android.mapping.views.graphics.DockGraphic;
import com.prilenex.android.mapping.views.graphics.DockSpiderGraphic;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Model representing the tentacle of a given node - or the protruding dock
 *
 */
public class DockModel extends Model implements ICollisionModel {
	/**
	 * Scaled through App.dpiScale and added to the right of a child's visible bounds when that
	 * child's dock has a non-negative direction.
	 */
	public static final int DOCK_WIDTH = 50;

	public NodeModel node;
	public Rect bounds;
	public DockGraphic graphic;
	public LayoutModel layout;
	/**
	 * Null until the first join, and set back to null when the last join is removed. The
	 * LinkedHashMap keeps insertion order, which getNodeAfter and getNodeBefore iterate.
	 */
	public HashMap<NodeModel, JoinModel> joins;
	public Class<? extends DockGraphic> GraphicClass;
	public int dropHighlightIndex;
	public Rect lastPos;
	public int state = DockState.NONE;
	public NodeModel highlightDrop;
	public int direction = 0;
	public boolean collapsed;
	public boolean acceptDrag;
	
	public DockModel(NodeModel node, Integer direction) {
		this.node = node;
		this.bounds = new Rect();

		this.joins = null;
		this.graphic = null;

		this.direction = direction;
		this.layout = new LayoutModel();

		this.collapsed = false;
		this.acceptDrag = true;
		GraphicClass = DockGraphic.class;
	}

	/**
	 * GraphicClass needs a public constructor taking a DockModel. Any exception is only printed,
	 * leaving graphic unassigned.
	 */
	public void initGraphic() {
		try {
			Constructor<? extends DockGraphic> cons = GraphicClass.getConstructor(DockModel.class);
			graphic = cons.newInstance(this);
			graphic.applyStyle();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void initJoins() {
		if ( joins == null ) {
			joins = new LinkedHashMap<NodeModel, JoinModel>();
		}

		if ( graphic == null ) {
			initGraphic();
		}
	}

	/**
	 * A duplicate destNode keeps its existing JoinModel, but the new join is still positioned and
	 * destNode.dock still points here.
	 */
	private void addJoin(NodeModel destNode, JoinModel join) {
		invalidate();
		initJoins();

		graphic.positionJoin( join );
		join.dock = this;
		destNode.dock = this;
		
		if ( ! joins.containsKey(destNode)) {
			joins.put( destNode, join );
		}
	}

	/**
	 * destNode.dock is cleared even when destNode was not joined. Emptying the map drops both
	 * joins and graphic, so the next join rebuilds the graphic.
	 */
	public void removeJoin(NodeModel destNode) {
		invalidate();

		if ( joins != null ) {
			if ( joins.remove( destNode ) == null ) {
			}
			
			destNode.dock = null;
			if ( joins.size() == 0 ) {
				joins = null;
				graphic = null;
			}
		}
	}

	public void reset() {
		invalidate();
		if (joins != null) {
			joins.clear();
		}
		layout.reset();
	}

	public void join(NodeModel destNode) {
		JoinModel join = new JoinModel( this, destNode );
		addJoin( destNode, join );
	}
	
	public void rebuildJoins(){
		invalidate();
		
		if( node.subNodes == null ){
			joins = null;
		} else {
			initJoins();
			joins.clear();
			for( NodeModel sNode : node.subNodes ){
				if( sNode.dock != null && sNode.dock.equals( this )){
					join( sNode );
				}
			}
		}
	}
	/**
	 * Returns the first joined node whose top is not above y, or the last joined node
	 */
	public NodeModel getNodeAfter( int y ) {
		NodeModel rNode;

		if ( joins == null ) {
			rNode = null;
		} else {
			rNode = null;
			Iterator<NodeModel> it = joins.keySet().iterator();
			if ( it.hasNext() ) {
				rNode = it.next();
				// With joined tops 0, 40 and 80, y = 50 stops at the node at 80, while y = 200
				// runs out and returns the last node.
				while ( rNode.bounds.top < y && it.hasNext() ) {
					rNode = it.next();
				}
			}
		}
		
		return rNode;
	}
	/**
	 * Returns the first joined node whose top is not above y, or the last joined node
	 */
	public NodeModel getNodeBefore( int y ) {
		NodeModel rNode;

		if ( joins == null ) {
			rNode = null;
		} else {
			rNode = null;
			Iterator<NodeModel> it = joins.keySet().iterator();
			if ( it.hasNext() ) {
				rNode = it.next();
				while ( y > rNode.bounds.top && it.hasNext() ) {
					rNode = it.next();
				}
			}
		}
		
		return rNode;
	}

	/**
	 * Recurses into every dock of each joined node. A dock with no joins keeps its current flag.
	 */
	public void acceptDrag(boolean dragger) {
		if ( joins != null ) {
			acceptDrag = dragger;
			for( NodeModel node : joins.keySet() ){
				for( DockModel dock : node.allDocks ){
					dock.acceptDrag(dragger);
				}
			}
		}
	}

	public void setCollapsed(boolean collapsed) {
		invalidate();
		// cannot collapse an empty dock; spider docks keep their state
		if ( joins == null ) {
			this.collapsed = false;
		} else if ( joins.size() == 0 ) {
			this.collapsed = false;
		} else if ( !( graphic instanceof DockSpiderGraphic ) ){
			this.collapsed = collapsed;
			graphic.applyStyle();
		}
	}

	/**
	 * Helper for easy access to the parent dock
	 */
	public DockModel getParentDock() {
		return node != null && node.dock != null ? node.dock : null;
	}

	/**
	 * Clears the last applied position so node positions are recomputed
	 */
	public void invalidate() {
		if (lastPos != null) {
			lastPos.setEmpty();
		}
	}

	/**
	 * Set the actual node position for each of the under bounds
	 */
	public void setNodePositions(ILinkStorage linkStorage) {
		// Nodes in the DRAGGED state are skipped so positioning does not override a drag. With
		// absIRect at left 100, top 200 and a child's local bounds (0, 30, 80, 50), the child's
		// absBounds become (100, 230, 180, 250).
		if ( joins != null && layout.absIRect != null && !layout.absIRect.equals( lastPos )) {
			for (NodeModel node : joins.keySet()) {
				if ( !( node.state == NodeState.DRAGGED )) {
					if( direction >= 0) {
						node.absBounds.left = layout.absIRect.left + node.bounds.left;
					} else {
						node.absBounds.left = layout.absIRect.left + node.bounds.left;
					}
					
					node.absBounds.top = layout.absIRect.top + node.bounds.top;
					node.absBounds.right = node.absBounds.left + node.bounds.width();

					node.absBounds.bottom = node.absBounds.top + node.bounds.height();

					node.visibleBounds.set( node.absBounds );
					if ( node.dock != null && node.dock.direction >= 0 ) {
						node.visibleBounds.right += App.dpiScale(DOCK_WIDTH);
					}

					node.applyBounds( linkStorage );
				}
			}

			// A copy is stored so that later changes to absIRect are still detected by the equals
			// test above.
			lastPos = new Rect(layout.absIRect);
		}
	}

	/**
	 * Dock has visible boundary which is the looming collision area...
	 */
	@Override
	public Rect getCollisionRect() {
		return graphic != null ? graphic.collision  : null;
	}
	
	@Override
	public boolean directCollision( int x, int y, int fatFinger ) {
		Rect r = getCollisionRect();
		return r != null ? getCollisionRect().contains( x, y ) : false;
	}

	@Override
	public double nearCollision( int x, int y, int collisionGate ) {
		return App.nearCollision( getCollisionRect(), x, y, collisionGate );
	}
	
	/**
	 * True when sourceNode owns this dock or owns any dock further up the chain through node.dock.
	 */
	public boolean related( NodeModel sourceNode ){
		boolean result = false;
		if( sourceNode == node ){
			result = true;
		} else {
			if( node != null ) {
				if( node.dock != null ){
					result = node.dock.related( sourceNode );
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Splits the node height into joins.size() + 1 slots and picks one from aB's top relative to
	 * the node's absolute top. With height 90 and two joins, each slot is 30, so an offset of 45
	 * gives index 1 and tB goes one unit above subnode 1. An out-of-range index goes one unit
	 * below the last subnode.
	 */
	public Rect dropInPosition( Rect tB, Rect aB) {
		if( joins != null ){
			int len = joins.size() + 1;
			if( len > 0 ){
				float seg = node.bounds.height() / len;
				float pos = (float)(aB.top - node.absBounds.top);
				int index = (int)(pos / seg);
				if( index >= 0 && index < node.subNodes.size()){
					Rect r = node.subNodes.get( index ).bounds;
					tB.offsetTo( r.left, r.top - 1 );
					highlightDrop = node.subNodes.get( index );
				} else {
					Rect r = node.subNodes.get( node.subNodes.size() - 1 ).bounds;
					tB.offsetTo( r.left, r.top + 1 );
					highlightDrop = node.subNodes.get( node.subNodes.size() - 1 );
				}
			}
		}
		
		return tB;
	}
}
