/*
 * Contract for dock graphics: the horizontal spacing from a node, placing a join, and the
 * rectangle where a join starts.
 */
package com.prilenex.android.mapping.views.graphics;

import android.graphics.Rect;

import com.prilenex.android.mapping.models.JoinModel;
import com.prilenex.android.mapping.models.NodeModel;

public interface IDockGraphic {
    int getHSpacing(NodeModel node);

    void positionJoin(JoinModel join);

    Rect getJoinStartPoint(NodeModel node);
}
