/*
 * Tracks which node is selected, last selected, highlighted, dragged or newest, plus the selected
 * dock and link. The setters for selection, highlight, dock and link first reset the object they
 * replace and then mark the new one, so through this class at most one of each is marked at a
 * time. The clipboard node lives in the static App.clipboardNode and so is shared beyond this
 * instance. A registered SelectNodeListener hears only about non-null node selections.
 */
package com.prilenex.android.mapping.models;

import com.prilenex.android.mapping.App;

public class StateModel extends Model {

    private NodeModel selectedNode = null;
    private NodeModel lastSelectedNode = null;
    private DockModel selectedDock = null;
    private NodeModel dragNode = null;
    private NodeModel highlightedNode = null;
    private NodeModel cbNode = null; // cb>copy & paste method>paste
    private NodeModel lastNewNode = null;
    private LinkModel selectedLink = null;

    private SelectNodeListener selectListener = null;
    
    public interface SelectNodeListener
    {
        void onSelectNode(NodeModel selNode);
    }

    public StateModel()
    {
    }

    public NodeModel getHighlightedNode()
    {
        return highlightedNode;
    }

    public void setHighlightedNode(NodeModel highlightedNode)
    {
        // The previous highlight drops back to NONE before the new one is set. Every non-null node
        // passed here must have a non-null graphic, because it is invalidated without a check.
        if (this.highlightedNode != null)
        {
            this.highlightedNode.state = NodeState.NONE;
            this.highlightedNode.graphic.invalidate();
        }
        this.highlightedNode = highlightedNode;
        if (highlightedNode != null)
        {
            this.highlightedNode.state = NodeState.HIGHLIGHT;
            this.highlightedNode.graphic.invalidate();
        }
    }

    public NodeModel getSelectedNode()
    {
        return selectedNode;
    }
    
    public NodeModel getLastSelectedNode()
    {
        return this.lastSelectedNode;
    }
    
    public void setLastSelectedNode(NodeModel node)
    {
        lastSelectedNode = node;
    }
    
    public void setSelectedNode(NodeModel selectedNode)
    {
        // The outgoing selection becomes lastSelectedNode. When nothing was selected,
        // lastSelectedNode keeps its earlier value and is restyled again below.
        if (this.selectedNode != null)
        {
            this.selectedNode.state = NodeState.NONE;
            lastSelectedNode = this.selectedNode;
        }

        // lastSelectedNode may also have been set directly through setLastSelectedNode, so its
        // graphic is checked for null before restyling.
        if(lastSelectedNode != null && lastSelectedNode.graphic != null)
        {
        	lastSelectedNode.graphic.applyStyle(lastSelectedNode.style);
        }
        
        this.selectedNode = selectedNode;
        if (this.selectedNode != null)
        {
            // State is set before applyStyle, so the restyle runs with SELECTED already in place.
            this.selectedNode.state = NodeState.SELECTED;
            if (this.selectedNode.graphic != null)
            {
                this.selectedNode.graphic.applyStyle(this.selectedNode.style);
            }

            // Fires only for a non-null new selection; clearing the selection with null notifies
            // no one.
            if (selectListener != null && selectListener != null)
            {
                selectListener.onSelectNode(this.selectedNode);
            }
        }
    }

    public DockModel getSelectedDock()
    {
        return selectedDock;
    }

    public void setSelectedDock(DockModel selectedDock)
    {
        if (this.selectedDock != null)
        {
            // Dock state is a plain int: the replaced dock gets 0 and the new one gets 1.
            this.selectedDock.state = 0;
        }
        this.selectedDock = selectedDock;
        if (this.selectedDock != null)
        {
            this.selectedDock.state = 1;
        }
    }

    public NodeModel getDragNode()
    {
        return dragNode;
    }

    public void setDragNode(NodeModel dragNode)
    {
        this.dragNode = dragNode;
    }

    public NodeModel getCbNode()
    {
        // Reads the static App.clipboardNode, not the cbNode field, so it returns whatever any
        // StateModel last stored.
        return App.clipboardNode;
    }

    public void setCbNode(NodeModel cbNode)
    {
        App.clipboardNode = cbNode;
        // Putting the selected node on the clipboard clears the selection. That moves the node to
        // lastSelectedNode and restyles it, without notifying the listener.
        if (this.selectedNode == cbNode)
        {
            this.setSelectedNode(null);
        }
    }

    public NodeModel getLastNewNode()
    {
        return lastNewNode;
    }

    public void setLastNewNode(NodeModel lastNewNode)
    {
        this.lastNewNode = lastNewNode;
    }

    public void setSelectedLink(LinkModel m) {
    	// The old link leaves edit mode with state 0, and the new one enters edit mode with state
    	// 3.
    	if(selectedLink != null) {
    		selectedLink.editMode = false;
    		selectedLink.setState(0);
    	}
    	selectedLink = m;
    	if(selectedLink != null) {
    		selectedLink.editMode = true;
    		selectedLink.setState(3);
    	}
    }
    
    public LinkModel getSelectedLink() {
    	return selectedLink;
    }
    
    /**
     * Only one listener is kept: a later call replaces the earlier one, and null removes it.
     */
    public void setSelectNodeListener(SelectNodeListener listener)
    {
        this.selectListener = listener;
    }

}
