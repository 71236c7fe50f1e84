package com.prilenex.android.mapping.models;

import android.graphics.Rect;

/**
 * This is the inferface to tell the collision model how the controller wants to
 * use an object.
 * 
 */
public interface ICollisionModel
   {
    /**
     * Point queries at (x, y); the threshold passed with each is interpreted by the implementing
     * class.
     */
    boolean directCollision(int x, int y, int threshold);

    double nearCollision(int x, int y, int threshold);

    public Rect getCollisionRect();

   }
