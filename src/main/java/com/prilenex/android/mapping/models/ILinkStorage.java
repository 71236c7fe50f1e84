/*
 * Declares storage for LinkModel objects: a keyed map of all links, adding and removing, lookups
 * by an id, by source id and by destination id, and registration with a CollisionController.
 */
package com.prilenex.android.mapping.models;

import com.prilenex.android.mapping.controllers.CollisionController;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Stores individual links.
 * 
 */
public interface ILinkStorage
   {
    public HashMap<String, LinkModel> getLinks();
    
    public void putLink(LinkModel link);
    
    public void removeLink(LinkModel link);

    public ArrayList<LinkModel> getLinks(String id);

    public ArrayList<LinkModel> getLinksFromSource(String sourceID);

    public ArrayList<LinkModel> getLinksFromDestination(String destinationID);
    
    public void registerCollisions(CollisionController controller);
   }
