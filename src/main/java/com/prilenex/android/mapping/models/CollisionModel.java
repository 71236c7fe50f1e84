package com.prilenex.android.mapping.models;

import android.graphics.Rect;

/**
 * Model used as a part of the graph for collision detection
 *
 */
public class CollisionModel extends Model {
	
	/**
	 * The model reported when bounds is hit. bounds is shared, not copied.
	 */
	public Model model;
	public Rect bounds;
	
	public CollisionModel( Model model, Rect collision ) {
		this.model = model;
		this.bounds = collision;
	}
}
