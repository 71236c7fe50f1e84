/*
 * Declares setting, looking up by id and clearing ids of NodeModel objects.
 */
package com.prilenex.android.mapping.models;

public interface INodeIDSetter
   {
    public void setNodeID(NodeModel node, boolean update);

    public NodeModel getNode(String id);

    public void unsetNodeID(NodeModel node, boolean b);
   }
