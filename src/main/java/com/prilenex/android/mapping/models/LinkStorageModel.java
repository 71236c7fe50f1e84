/*
 * Indexes links by ID and by the NodeModel at each end, resolving node IDs through the
 * INodeIDSetter given at construction. putLink fills all three maps. putDelayedLink only queues a
 * link; doDelayedLinks later files each queued link and empties the queue. Lookups by node return
 * the stored lists themselves, or a new empty list when the node has none.
 */
package com.prilenex.android.mapping.models;

import com.prilenex.android.mapping.controllers.CollisionController;

import java.util.ArrayList;
import java.util.HashMap;

public class LinkStorageModel implements ILinkStorage
{
    private HashMap<String, LinkModel> links;
    private HashMap<NodeModel, ArrayList<LinkModel>> sources, destinations;
    private ArrayList<LinkModel> results, delayedLinks;
    private INodeIDSetter idTable;

    public LinkStorageModel(INodeIDSetter idTable)
    {
        super();
        results = new ArrayList<LinkModel>();
        links = new HashMap<String, LinkModel>();
        sources = new HashMap<NodeModel, ArrayList<LinkModel>>();
        destinations = new HashMap<NodeModel, ArrayList<LinkModel>>();
        this.idTable = idTable;
        delayedLinks = new ArrayList<LinkModel>();
    }

    @Override
    public ArrayList<LinkModel> getLinksFromDestination(String nodeID)
    {
        ArrayList<LinkModel> list = destinations.get(idTable.getNode(nodeID));
        return list == null ? new ArrayList<LinkModel>() : list;
    }

    @Override
    public ArrayList<LinkModel> getLinksFromSource(String nodeID)
    {
        ArrayList<LinkModel> list = sources.get(idTable.getNode(nodeID));
        return list == null ? new ArrayList<LinkModel>() : list;
    }

    @Override
    public ArrayList<LinkModel> getLinks(String nodeID)
    {
        // results is one shared list cleared on each call, so a returned list changes at the next
        // getLinks(String) call. A link with this node at both ends appears twice.
        results.clear();
        ArrayList<LinkModel> sources = getLinksFromSource(nodeID);
        results.addAll(sources);
        ArrayList<LinkModel> dest = getLinksFromDestination(nodeID);
        results.addAll(dest);
        return results;
    }

    @Override
    public void putLink(LinkModel link)
    {
        // The source is resolved through the link's own table, the destination through this
        // storage's. The source is always filed, even when it resolves to null (HashMap allows a
        // null key); the destination is filed only when found. Putting the same link twice
        // replaces it in links but lists it twice under its nodes.
        NodeModel source = link.getSourceNode();
        links.put(link.id, link);

        if (sources.get(source) == null)
        {
            sources.put(source, new ArrayList<LinkModel>());
        }
        sources.get(source).add(link);

        NodeModel dest = idTable.getNode(link.getDestinationID());
        if (dest != null) {
            if (destinations.get(dest) == null) {
                destinations.put(dest, new ArrayList<>());
            }
            destinations.get(dest).add(link);
        }
    }

    public void putDelayedLink(LinkModel link)
    {
        delayedLinks.add(link);
    }

    public void doDelayedLinks()
    {
        for (LinkModel link : delayedLinks)
        {
            putLink(link);
        }
        delayedLinks.clear();
    }

    @Override
    public void removeLink(LinkModel link)
    {
        if (link != null) {
            // Ends are looked up by the link's current IDs, so IDs changed after putLink leave the
            // link in its old nodes' lists. List.remove drops a single occurrence.
            final NodeModel source = idTable.getNode(link.getSourceID());
            final NodeModel dest = idTable.getNode(link.getDestinationID());

            if (links.containsKey(link.id)) links.remove(link.id);

            if (destinations.containsKey(dest) && destinations.get(dest).contains(link)) {
                destinations.get(dest).remove(link);
            }

            if (sources.containsKey(source) && sources.get(source).contains(link)) {
                sources.get(source).remove(link);
            }
        }
    }

    @Override
    public HashMap<String, LinkModel> getLinks()
    {
        return links;
    }

    @Override
    public void registerCollisions(CollisionController collision)
    {
        for (LinkModel link : links.values())
        {
            collision.registerLink(link, link.graphic.getBounds());
        }
    }

    public void invalidate()
    {
        for (LinkModel link : links.values())
        {
            link.invalidate();
        }
    }
}
