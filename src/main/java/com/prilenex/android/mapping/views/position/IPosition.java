/*
 * Contract for placing a node and its children within a map.
 */
package com.prilenex.android.mapping.views.position;

import com.prilenex.android.mapping.models.MapModel;
import com.prilenex.android.mapping.models.NodeModel;

public interface IPosition {

    void position(NodeModel node, MapModel map);

}
