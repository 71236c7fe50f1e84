/*
 * Contract for node graphics: recomputing bounds and returning the DockModel for a given node.
 */
package com.prilenex.android.mapping.views.graphics;

import com.prilenex.android.mapping.models.DockModel;
import com.prilenex.android.mapping.models.NodeModel;

public interface INodeGraphic {
    void applyBounds();

    DockModel getDock(NodeModel node);
}
