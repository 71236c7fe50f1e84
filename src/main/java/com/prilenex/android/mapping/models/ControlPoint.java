/*
 * Holds a link's control point as an offset (x, y) from a node found by nodeID in the link's ID
 * table. getPosition turns that offset into absolute coordinates around the centre of a given
 * rectangle. drag updates the offset and invalidates the link. Collision tests only register a hit
 * while the link is in edit mode.
 */
package com.prilenex.android.mapping.models;

import android.graphics.Rect;

import com.prilenex.android.mapping.App;
import com.prilenex.android.mapping.views.graphics.ControlPointGraphic;

/**
 * Model that additionally represents the graphical representation
 *
 */
public class ControlPoint extends Model implements ICollisionModel {

	public LinkModel link;
	public String nodeID;
	public ControlPointGraphic graphic;
	public int x = 0;
	public int y = 0;

	/**
	 * Copies the offset and node ID, but binds to the given link and creates a fresh graphic.
	 */
	public ControlPoint( ControlPoint cp, LinkModel link ){
		this( link );
		x = cp.x;
		y = cp.y;
		nodeID = cp.nodeID;
	}
	
	public ControlPoint( LinkModel link ) {
		this.graphic = new ControlPointGraphic(this);
		this.link = link;
	}
	
	public void setNodeID(String nodeID) {
		this.nodeID = nodeID;
	}

	public int[] getScaledPosition( Rect a, float scale ){
		return getPosition( a, scale, true );
	}
	
	public int[] getPosition( Rect a ){
		return getPosition( a, 1f, true );
	}
	
	/**
	 * An empty array means the link, its ID table or the node could not be resolved. With a = (0,
	 * 0, 100, 40), x = 10, y = -5 and scale 2, the centre is (50, 20) and the offset is (20, -10)
	 * before dpi scaling. eox becomes -20 when the node's dock has a negative direction.
	 */
	private int[] getPosition( Rect a, float scale, boolean dpiAdjust ) {
		int[] pos;

		// failure cases
		if ( link == null ) {
			pos = new int[0];
		} else if ( link.getIDTable() == null ) {
			pos = new int[0];
		} else {
			NodeModel node = link.getIDTable().getNode( nodeID );
			if ( node == null ) {
				pos = new int[0];
			} else {
			
				// determine centre x and y for ellipse drawing
				int ex = a.left + (a.width() / 2);
				int ey = a.top + (a.height() / 2);
				
				// with parameters
				int eox = Math.round( x * scale );
				int eoy = Math.round( y * scale );
				
				if ( dpiAdjust ) {
					eox = App.dpiScale( eox );
					eoy = App.dpiScale( eoy );
				}
		
				// mirror the horizontal offset when the node's dock points left
				if ( node.dock != null && node.dock.direction < 0 ){
					eox = -eox;
				}
				
				int cp2x = ex + eox;
				int cp2y = ey + eoy;
				pos = new int[] {cp2x, cp2y};
			}
		}
		
		return pos;
	}

	@Override
	public boolean directCollision( int x, int y, int fatFinger ){
		boolean result = true;
		
		// Outside edit mode nothing hits. In edit mode a hit is inside the graphic's absolute
		// bounds or within fatFinger of their top-left corner.
		if( link.editMode ){
			if( getCollisionRect().contains( x, y )) {
				// hit inside the rect
			} else {
				double d = Math.hypot( x - graphic.absBounds.left, y - graphic.absBounds.top );
				if (d < fatFinger){
					// hit within finger distance
				} else {
					result = false;
				}
			}
		} else {
			result = false;
		}
		
		return result;
	}
	
	@Override
	public double nearCollision( int x, int y, int collisionGate ) {
		return directCollision( x, y, collisionGate) ? 0.0 : collisionGate + 1;
	}

	@Override
	public Rect getCollisionRect() {
		return graphic.absBounds;
	}

	/**
	 * dx is negated when link.invert returns true for the origin node.
	 */
	public void drag( float dx, float dy ){
		NodeModel node = link.getIDTable().getNode( nodeID );
		if ( link.invert( node ) ){
			dx = -dx;
		}
		
		x += dx;
		y += dy;
		
		link.invalidate();
	}
	
	// gets the origin node and position for this cp
	public NodeModel getOriginNode(){
		return link.getIDTable().getNode( nodeID );
	}
	
	public int[] getOriginPosition(){
		return link.getPosition( this );
	}
}
