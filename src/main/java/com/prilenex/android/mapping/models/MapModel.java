/*
 * Holds a mind map. Its node trees live in floatingNodes, where element 0 is the root that
 * serialisation, search, text export and the cache and style passes start from; the map also holds
 * links, style, resource and marker sets. It acts as the INodeIDSetter used by LinkStorageModel
 * and LinkModel, mapping node IDs to weakly held NodeModel objects, so a node must be registered
 * with setNodeID before links can resolve it. Links queued during loading are filed by postInit.
 * Dirty nodes are kept in a list, and bitmaps passed to the BitmapRegister are tracked weakly so
 * they can be recycled together.
 */
package com.prilenex.android.mapping.models;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Xml;

import com.prilenex.android.mapping.Base64Helper;

import java.io.Serializable;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.xmlpull.v1.XmlSerializer;

public class MapModel extends Model implements Serializable, INodeIDSetter
{
    public Rect mapBounds;
    public Rect oldMapBounds;
    public LinkStorageModel linkStorage;
    private List<MarkerSetModel> markerSetModels;
    public String meisterId = null;
    /**
     * Written as the map element's version attribute.
     */
    private String FREEMIND_VERSION = "0.9.0";
    public boolean dirty = true, redraw = true, quickRedraw = false, exclusive = false, compatibilityWarning = false;
    public NodeModel focusNode = null;
    public ResourceModel resource;
    public StateModel state;
    public ArrayList<ShiftModel> shiftList;
    public ArrayList<NodeModel> floatingNodes, dirtyNodes;
    public MapStyle style;
    /**
     * Values are weak: an entry stays until unsetNodeID removes it, but getNode returns null once
     * its node has been garbage-collected.
     */
    private HashMap<String, WeakReference<NodeModel>> idTable;
    private FeatureModel mFeature;
    private String oId;

    private static final int TEXT_NUMBERING_INDEX = 0;
    private static final int TEXT_IDENT_INDEX = 1;

    private static final long serialVersionUID = -1469474523794341486L;

    public interface MapDataListener {
        public void onMapDataChanged();
    }
    private WeakReference<MapDataListener> mapDataListener;

    private List<WeakReference<Bitmap>> mBitmapList;

    /**
     * registerBitmap records each bitmap weakly. recycleBitmaps recycles every bitmap still
     * reachable, logs a failure and moves on to the next, then asks the VM to collect.
     */
    private ImageLoader.BitmapRegister mBitmapRegister = new ImageLoader.BitmapRegister() {

        @Override
        public void registerBitmap(Bitmap bmp) {
            addBitmap(bmp);
        }

        @Override
        public void recycleBitmaps() {
            if (mBitmapList != null) {
                for (WeakReference<Bitmap> weakBitmap : mBitmapList) {
                    if (weakBitmap != null) {
                        Bitmap bmp = weakBitmap.get();
                        if (bmp != null) {
                            try {
                                bmp.recycle();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                System.gc();
            }
        }
    };

    public MapModel()
    {
        floatingNodes = new ArrayList<NodeModel>();
        dirtyNodes = new ArrayList<NodeModel>();
        resource = new ResourceModel();
        style = new MapStyle();
        state = new StateModel();
        shiftList = new ArrayList<ShiftModel>();
        mBitmapList = new ArrayList<>();
        mFeature = null;
        oId = null;
        style.bgColour = MapStyle.DEFAULT_BG_COLOUR;
        style.doShadow = true;
        idTable = new HashMap<String, WeakReference<NodeModel>>();
        linkStorage = new LinkStorageModel(this);
        markerSetModels = new ArrayList<MarkerSetModel>();
        
        // Each new map gets a fresh UUID-based object ID; the copy constructor replaces it when
        // the source has one.
        UUID uuid = Base64Helper.getNewUuid();
        String strOid = Base64Helper.UuidToString(uuid);
        setOid(strOid);
    }

    public MapModel(ResourceModel rModel)
    {
        this();
        resource = rModel;
    }

    /**
     * Only the root floating node is copied. this() already built a link storage, which is
     * replaced here so it resolves against this map. The feature is shared by reference, and
     * marker sets are copied one by one.
     */
    public MapModel(MapModel source)
    {
        this();
        resource = new ResourceModel(source.resource);
        idTable = new HashMap<String, WeakReference<NodeModel>>();
        style = new MapStyle(source.style);
        NodeModel master = new NodeModel(source.floatingNodes.get(0), this);
        floatingNodes.add(master);
        linkStorage = new LinkStorageModel(this);
        if (source.linkStorage != null)
        {
            for (LinkModel linkSource : source.linkStorage.getLinks().values())
            {
                LinkModel link = new LinkModel(linkSource, this);
                // putLink resolves the destination through this map's ID table, so only nodes
                // registered by this point are indexed as destinations.
                linkStorage.putLink(link);
            }
        }
        if (source.mFeature != null)
            mFeature = source.mFeature;
        if (source.getOid() != null)
            setOid(source.getOid());

        markerSetModels = new ArrayList<MarkerSetModel>();

        for (MarkerSetModel markerSet : source.getMarkerSetModels())
            markerSetModels.add(new MarkerSetModel(markerSet));

    }

    public ArrayList<String> extractHyperlinks()
    {
        ArrayList<String> links = new ArrayList<String>();
        for (NodeModel node : floatingNodes)
        {
            node.extractHyperlinks(links, this);
        }
        return links;
    }

    /**
     * Only the root floating node is written. Errors are logged and rethrown unchecked, so toXML
     * fails rather than return partial output.
     */
    public void xmlSerialize(XmlSerializer serializer)
    {
        try
        {
            serializer.startTag("", "map");
            serializer.attribute("", "version", FREEMIND_VERSION);
            if (resource.getName() != null)
                serializer.attribute("", "NAME", resource.getName());
            serializer.attribute("", "DATE", Long.toString(resource.getDate()));
            if (resource.getFile() != null)
                serializer.attribute("", "FILE", resource.getFile().getName());
            if (getOid() != null) {
                serializer.attribute("", "MAPID", getOid());
            }
            try {
                // Example: the default 0xFFF2F3F7 gives "fff2f3f7", is trimmed to "f2f3f7", and is
                // written as #F2F3F7. A hex form shorter than eight digits makes substring throw,
                // and the catch below leaves BGCOLOR out.
                String colour = Integer.toHexString(style.bgColour).substring(2, 8);
                colour = colour.toUpperCase();
                serializer.attribute("", "BGCOLOR", "#" + colour);
            } catch (Exception e)
            {

            }
            floatingNodes.get(0).toXML(serializer, linkStorage);
            serializer.text("\n");
            serializer.endTag("", "map");
            serializer.text("\n");
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    public String toXML() throws Exception
    {
        try
        {
            StringWriter writer = new StringWriter();
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(writer);
            xmlSerialize(serializer);
            // No startDocument is written; endDocument closes open tags and flushes to the
            // StringWriter before it is read.
            serializer.endDocument();
            return writer.toString();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * state[0] turns on numbering and state[1] indentation; the root's index is "1" with numbering
     * and empty otherwise.
     */
    public String mapToString(boolean[] state)
    {
        NodeModel node = floatingNodes.get(0);
        String notes = "";
        String format = "";
        if (state[TEXT_NUMBERING_INDEX])
        {
            format = "1";
        }
        return nodeText(notes, node, format, state);
    }

    public String notesToString()
    {
        NodeModel node = floatingNodes.get(0);
        String notes = "";
        return nodeNotes(notes, node);
    }

    public void importNode(NodeModel node, boolean processSubNodes)
    {
        node.makeUnique(this);
        if (processSubNodes && node.subNodes != null)
        {
            for (NodeModel subNode : node.subNodes)
            {
                importNode(subNode, processSubNodes);
            }
        }
    }

    public void invalidateCaches()
    {
        invalidateCache(floatingNodes.get(0));
    }

    private void invalidateCache(NodeModel node)
    {
        node.graphic.invalidate();
        if (node.subNodes != null)
        {
            for (NodeModel sNode : node.subNodes)
            {
                invalidateCache(sNode);
            }
        }
    }

    public void clearCaches()
    {
        clearCache(floatingNodes.get(0));
    }

    private void clearCache(NodeModel node)
    {
        node.graphic.clearCache();
        if (node.subNodes != null)
        {
            for (NodeModel sNode : node.subNodes)
            {
                clearCache(sNode);
            }
        }
    }

    /**
     * Appends nodes in pre-order, each line built by node.toString from its index string. Child
     * indices extend the parent's full string, so indent accumulates with depth. With both options
     * on: root "1", first child "  1.1", its child "    1.1.1", second child "  1.2".
     */
    private String nodeText(String notes, NodeModel node, String index, boolean[] state)
    {
        String s = notes + node.toString(index) + "\n";
        if (node.subNodes != null)
        {
            String subStringIndex;
            int subIndex = 1;
            for (NodeModel sNode : node.subNodes)
            {
                subStringIndex = index;
                String indent = "";
                if (state[TEXT_IDENT_INDEX])

                {
                    indent = "  ";
                }
                if (state[TEXT_NUMBERING_INDEX])
                {
                    subStringIndex = subStringIndex + "." + subIndex;
                }
                s = nodeText(s, sNode, indent + subStringIndex, state);
                subIndex++;
            }
        }
        return s;
    }

    /**
     * Only nodes with richContent add a "text: content" entry followed by a blank line, in
     * pre-order.
     */
    private String nodeNotes(String notes, NodeModel node)
    {
        if (node.richContent != null)
        {
            String richContentText = node.getText();
            notes = notes + richContentText + ": " + node.richContent + "\n" + "\n";
        }
        if (node.subNodes != null)
        {
            for (NodeModel sNode : node.subNodes)
            {
                notes = nodeNotes(notes, sNode);
            }
        }
        return notes;
    }

    public void addMaster(NodeModel master)
    {
        floatingNodes.add(master);
        markNodeDirty(master);
    }

    /**
     * Appends even if the node is already present, while validateNode removes one occurrence. A
     * node marked twice therefore stays invalid after one validateNode; invalidateNode avoids this
     * by adding only when absent.
     */
    public void markNodeDirty(NodeModel node)
    {
        dirtyNodes.add(node);
    }

    public boolean validNode(NodeModel node)
    {
        return !dirtyNodes.contains(node);
    }

    public void validateNode(NodeModel node)
    {
        if (!validNode(node))
        {
            dirtyNodes.remove(node);
        }
    }

    public void invalidateNode(NodeModel node)
    {
        if (!dirtyNodes.contains(node))
        {
            dirtyNodes.add(node);
        }
    }

    /**
     * A later node with the same ID replaces the earlier entry.
     */
    public void setNodeID(NodeModel node, boolean recursive)
    {
        idTable.put(node.getID(), new WeakReference<NodeModel>(node));
        if (recursive && node.subNodes != null)
        {
            for (NodeModel sNode : node.subNodes)
            {
                setNodeID(sNode, recursive);
            }
        }
    }

    public NodeModel getNode(String id)
    {
        WeakReference<NodeModel> nodeRef = idTable.get(id);
        return nodeRef != null ? nodeRef.get() : null;
    }

    /**
     * A null ID stops the walk, so that node's children stay registered; an empty ID is not
     * removed, but its children are still processed.
     */
    public void unsetNodeID(NodeModel node, boolean recursive)
    {
        if (node.getID() != null)
        {
            if (node.getID().length() > 0)
            {
                idTable.remove(node.getID());
            }
            if (recursive && node.subNodes != null)
            {
                for (NodeModel sNode : node.subNodes)
                {
                    unsetNodeID(sNode, recursive);
                }
            }
        }
    }

    /**
     * The query is lowercased once before being passed to each node's doSearch.
     */
    public ArrayList<NodeModel> search(String text)
    {
        ArrayList<NodeModel> results = new ArrayList<NodeModel>();
        NodeModel firstNode = floatingNodes.get(0);
        doSearch(text.toLowerCase(), firstNode, results);
        return results;
    }

    private void doSearch(String text, NodeModel node, ArrayList<NodeModel> results)
    {
        // Once ten matches exist, remaining nodes and their subtrees are skipped, so at most ten
        // nodes are returned, in pre-order.
        if (results.size() < 10)
        {
            if (node.doSearch(text))
            {
                results.add(node);
            }
            if (node.subNodes != null)
            {
                for (NodeModel sNode : node.subNodes)
                {
                    doSearch(text, sNode, results);
                }
            }
        }
    }

    public NodeModel getRootNode()
    {
        return floatingNodes.get(0);
    }

    public boolean hasContent()
    {
        return floatingNodes.size() > 0;
    }

    public void touch()
    {
        resource.changed = true;
    }

    public void dirtyAllNodes()
    {
        dirtyNode(floatingNodes.get(0));
    }

    private void dirtyNode(NodeModel node)
    {
        node.getDirty().setAll(true);
        if (node.subNodes != null)
        {
            for (NodeModel sNode : node.subNodes)
            {
                dirtyNode(sNode);
            }
        }
    }

    public void applyStyles()
    {
        applyStyle(floatingNodes.get(0));
    }

    private void applyStyle(NodeModel node)
    {
        node.graphic.applyStyle(node.style);
        if (node.subNodes != null)
        {
            for (NodeModel sNode : node.subNodes)
            {
                applyStyle(sNode);
            }
        }
    }

    /**
     * Files links queued while loading, then expands both docks of the root. get(0) throws on an
     * empty list, so at least one floating node is needed.
     */
    public void postInit()
    {
        if (linkStorage != null) linkStorage.doDelayedLinks();
        if (floatingNodes.get(0) != null)
        {
            floatingNodes.get(0).pDock.collapsed = false;
            floatingNodes.get(0).sDock.collapsed = false;
        }
    }

    public FeatureModel getFeature() {
        return mFeature;
    }

    public void setFeature(FeatureModel feature) {
        mFeature = feature;
    }

    public String getOid() {
        return oId;
    }

    public void setOid(String oid) {
        this.oId = oid;
    }

    public List<MarkerSetModel> getMarkerSetModels()
    {
        return markerSetModels;
    }

    /**
     * Runs over every floating node, not only the root.
     */
    public void externalizeAttachments()
    {
        for (NodeModel model : floatingNodes)
        {
            model.externalizeAttachments(true);
        }
    }

    private void addBitmap(Bitmap bmp) {
        mBitmapList.add(new WeakReference<Bitmap>(bmp));
    }

    public ImageLoader.BitmapRegister getBitmapRegister() {
        return mBitmapRegister;
    }

    public Map<String, NodeModel> getDynamicTaskMap() {
        Map<String, NodeModel> results = new HashMap<>();
        getRootNode().getDyanmicTask(results);
        return results;
    }

    /**
     * Does nothing when no listener was set or the listener has been collected.
     */
    public void notifyPendingCommands() {
        if (mapDataListener != null && mapDataListener.get() != null) {
            mapDataListener.get().onMapDataChanged();
        }
    }

    public void setMapDataListener(MapDataListener mapDataListener) {
        this.mapDataListener = new WeakReference<>(mapDataListener);
    }
}
