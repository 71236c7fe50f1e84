/*
 * Mutable holder pairing a NodeModel with a Rect, a DockModel and a cascade flag. The constructor
 * sets all four fields, and each field has a plain getter and setter; the Rect is stored as given,
 * not copied.
 */
package com.prilenex.android.mapping.models;

import android.graphics.Rect;

public class ShiftModel extends Model {

	private NodeModel node;
	
	private Rect rect;
	
	private DockModel dock;
	
	private boolean cascade;
	
	public boolean isCascade() {
		return cascade;
	}

	public void setCascade(boolean cascade) {
		this.cascade = cascade;
	}

	public NodeModel getNode() {
		return node;
	}

	public void setNode(NodeModel node) {
		this.node = node;
	}

	public Rect getRect() {
		return rect;
	}

	public void setRect(Rect rect) {
		this.rect = rect;
	}

	public DockModel getDock() {
		return dock;
	}

	public void setDock(DockModel dock) {
		this.dock = dock;
	}
	
	public ShiftModel(DockModel dock, NodeModel node, Rect rect, boolean cascade) {
		this.node = node;
		this.rect = rect;
		this.dock = dock;
		this.cascade = cascade;
	}
	
}
