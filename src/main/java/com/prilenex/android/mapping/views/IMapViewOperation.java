package com.prilenex.android.mapping.views;

import com.prilenex.android.mapping.models.DockModel;
import com.prilenex.android.mapping.models.LinkModel;
import com.prilenex.android.mapping.models.NodeModel;

/**
 * Handle any custom operations for the node tapped
 */
public interface IMapViewOperation
{
    
    /**
     * Handle long press on a node
     * 
     * @param node
     */
    public void onLongPress( NodeModel node );
    
    /**
     * Get if the map is readonly
     * 
     * @return true if readonly
     */
    public boolean onLockAction();
    
    /**
     * Open editor for node
     * 
     * @param n
     *            node to edit
     */
    public void editNode( NodeModel n );
    
    /**
     * Add a new child and edit
     * 
     * @param parent
     *            parent node
     * @param newChild
     *            new child node
     */
    public void onDoubleTap( NodeModel parent, NodeModel newChild );
    
    /**
     * Handle selection of a line
     * 
     * @param linkModel
     *            link to be selected
     * @param readOnly
     *            flag to indicate mode
     */
    public void selectLink( LinkModel linkModel, boolean readOnly );
    
    /**
     * Handle selection of a node
     * 
     * @param node
     *            node selected
     */
    public void selectNode( NodeModel node );
    
    /**
     * Select a dock control
     * 
     * @param dock
     *            dock control selected
     */
    public void selectDock( DockModel dock );
    
    /**
     * Check if application is currently in link mode
     * 
     * @return true if link creation mode is on
     */
    public boolean isLinkMode();
    
}
