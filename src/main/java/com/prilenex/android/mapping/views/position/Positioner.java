package com.prilenex.android.mapping.views.position;

import android.graphics.Rect;

import com.prilenex.android.mapping.App;
import com.prilenex.android.mapping.models.DockModel;
import com.prilenex.android.mapping.models.MapModel;
import com.prilenex.android.mapping.models.NodeModel;

public class Positioner implements IPosition {

    public void position(NodeModel node, MapModel map){


        // Only a node without a parent dock copies its own bounds into absBounds.
        if (node.dock == null) {
            node.absBounds.set(node.bounds);
        }
        for (DockModel dock : node.allDocks){


            // Docks with no joined children are skipped, so they add nothing to mapBounds.
            if (dock == null || dock.joins == null){
                continue;
            }

            //position this child to the parent node.
            positionDock(dock, node.dock, map.mapBounds);


            // A collapsed dock is still positioned and counted in mapBounds, but its children are
            // not visited.
            if (dock.collapsed) {
                continue;
            }

            // Recursion depth equals the depth of the node tree.
            for (NodeModel sNode: dock.joins.keySet()){
                position(sNode, map);
            }
        }


    }




    /**
     * Moves the dock next to its parent and offsets it,
     * then positions the inner rect and expanded rect, ready to draw.
     */
    public static void positionDock(DockModel dock, DockModel pDock, Rect mapBounds){



        // ensure the data is there.
        if (dock.layout.iRect == null || dock.layout.absIRect == null) {
            dock.layout.initialise();
        }


        // reset the absolute rect to the origin with the inner rect's size
        dock.layout.absIRect.offsetTo(0, 0);
        // absIRect now spans (0,0) to the inner rect's size, before any offsets are applied.
        dock.layout.absIRect.right = dock.layout.iRect.width();
        dock.layout.absIRect.bottom = dock.layout.iRect.height();

        int hSpacing = App.dpiScale(50);
        if (dock.graphic != null) {
            // The graphic's spacing replaces the 50dp default.
            hSpacing = dock.graphic.getHSpacing(null);
        }

        if (pDock != null) {

            // A direction of zero or more places the dock right of the node. For example, parent
            // left 100, node width 80 and spacing 50 give left 230.
            if (dock.direction >= 0) {

                dock.layout.absIRect.offset(pDock.layout.absIRect.left + dock.node.bounds.width() + hSpacing, 0);
            }
            else {
                // To the left: parent left, plus parent width minus node width, minus the dock's
                // own width and the spacing.
                dock.layout.absIRect.offset(pDock.layout.absIRect.left + (pDock.layout.absIRect.width() - dock.node.bounds.width()) - dock.layout.iRect.width() - hSpacing, 0);
            }
            dock.layout.absIRect.offset(0, pDock.layout.absIRect.top + dock.layout.iRect.top);  // move to left middle  (parent)

            // align phase 1  (bring into line with the node)
            dock.layout.absIRect.offset(0, dock.node.bounds.top);
        }
        else {

            if (dock.direction >= 0) {
                dock.layout.absIRect.offset(dock.node.bounds.width() + hSpacing, 0);
            }
            else {
                dock.layout.absIRect.offset(-dock.layout.iRect.width() - hSpacing, 0);
            }
            dock.layout.absIRect.offset(0, dock.layout.iRect.top);  // move to left middle  (parent)
        }

        if (dock.graphic != null) {
            dock.graphic.position();
        }

        // Width comes from iRect and height from eRect. Sizing must come before the offset, which
        // moves both corners.
        dock.layout.displayERect.offsetTo(0, 0);
        dock.layout.displayERect.right = dock.layout.displayERect.left + dock.layout.iRect.width();
        dock.layout.displayERect.bottom = dock.layout.displayERect.top + dock.layout.eRect.height();
        // The top sits eRect.top above absIRect's top, so the expanded rect lines up with the
        // inner rect.
        dock.layout.displayERect.offset(dock.layout.absIRect.left, dock.layout.absIRect.top - dock.layout.eRect.top);


        dock.layout.visibleRect.set(dock.layout.absIRect);
        if (dock.direction >= 0) {
            // Right-hand docks get an extra 50dp of visible width, which also widens mapBounds.
            dock.layout.visibleRect.right += App.dpiScale(50);  // fudge huh..
        }

        // mapBounds only grows here.
        mapBounds.union(dock.layout.visibleRect);
    }

    }
