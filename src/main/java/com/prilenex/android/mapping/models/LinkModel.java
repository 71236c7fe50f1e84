/*
 * Models a directed link between two map nodes. Each end is stored as a node ID and resolved to a
 * NodeModel through a weakly held INodeIDSetter on every lookup. Each end also has a ControlPoint,
 * which is snapped to the midpoint of one side of that node's rectangle to give the link's
 * endpoints; for a hidden node, the rectangle of the node returned by lastVisible() is used
 * instead. The LinkGraphic built in the constructor supplies the bounds and path for hit testing,
 * and setting its dirty flag is how invalidate and applyBounds ask for a redraw. A valid link is
 * written out as an arrowlink XML element.
 */
package com.prilenex.android.mapping.models;

import android.graphics.Rect;
import android.graphics.Region;

import com.prilenex.android.mapping.views.graphics.DockGraphic;
import com.prilenex.android.mapping.views.graphics.LinkGraphic;

import java.lang.ref.WeakReference;
import java.util.Random;

import org.xmlpull.v1.XmlSerializer;

public class LinkModel extends Model implements ICollisionModel
{
    public String startArrow = "None";
    public String endArrow = "Default";
    public LinkGraphic graphic;
    public ControlPoint destPoint, sourcePoint;
    public int endX, endY;
    private int state;
    public boolean editMode, headless;
    String id;
    private String sourceID, destinationID;
    public Integer colour;
    /**
     * Held weakly, so this model does not keep the table alive, yet every node lookup goes through
     * it.
     */
    private WeakReference<INodeIDSetter> idTable;
    private FeatureModel mFeature = null;
    private boolean mSourceZombie = false;
    private boolean mDestZombie = false;

    public LinkModel(INodeIDSetter idTable)
    {
        setIDTable(idTable);
        graphic = new LinkGraphic(this);
        destPoint = new ControlPoint(this);
        sourcePoint = new ControlPoint(this);
        editMode = false;
        id = generateID();
        headless = false;
    }

    /**
     * this(idTable) first builds a fresh graphic and a random ID, then the ID is overwritten with
     * the source's, so the copy keeps the same ID. Control points are rebuilt against this
     * instance, while mFeature is shared by reference.
     */
    public LinkModel(LinkModel source, INodeIDSetter idTable)
    {
        this(idTable);
        this.id = new String(source.id);
        if (source.sourceID != null)
            sourceID = source.sourceID;
        if (source.destinationID != null)
            destinationID = source.destinationID;
        if (source.destPoint != null)
            destPoint = new ControlPoint(source.destPoint, this);
        if (source.sourcePoint != null)
            sourcePoint = new ControlPoint(source.sourcePoint, this);
        if (source.startArrow != null)
            startArrow = new String(source.startArrow);
        if (source.endArrow != null)
            endArrow = new String(source.endArrow);
        if (source.colour != null)
            colour = new Integer(source.colour);
        mFeature = source.mFeature;
        mSourceZombie = source.mSourceZombie;
        mDestZombie = source.mDestZombie;
    }

    public void setIDTable(INodeIDSetter idTable)
    {
        this.idTable = new WeakReference<INodeIDSetter>(idTable);
    }

    public INodeIDSetter getIDTable()
    {
        return idTable.get();
    }

    public NodeModel getDestinationNode()
    {
        return idTable.get().getNode(destinationID);
    }

    public NodeModel getSourceNode()
    {
        return idTable.get().getNode(sourceID);
    }

    public void toXML(XmlSerializer serializer) throws Exception
    {
        // Links failing isValid (an end that does not resolve, or both ends on one node) produce
        // no output and no error.
        if (isValid())
        {
            try {
                serializer.startTag("", "arrowlink");
                serializer.attribute("", "ARROW_ID", id);
                if (colour != null) {
                    // Example: colour 0xFF3366CC gives "ff3366cc", characters 2 to 7 give
                    // "3366cc", and the attribute is #3366CC with alpha dropped. A hex form
                    // shorter than eight digits makes substring throw, and the catch below prints
                    // and rethrows it.
                    String sColour = Integer.toHexString(colour).substring(2, 8);
                    sColour = sColour.toUpperCase();
                    serializer.attribute("", "COLOR", "#" + sColour);
                }
                serializer.attribute("", "DESTINATION", destinationID);
                // Each inclination is written as "x;y;" with a trailing separator, e.g. 12;-4;.
                serializer.attribute("", "STARTINCLINATION", "" + sourcePoint.x + ";" + sourcePoint.y + ";");
                serializer.attribute("", "ENDINCLINATION", "" + destPoint.x + ";" + destPoint.y + ";");
                serializer.attribute("", "STARTARROW", startArrow);
                serializer.attribute("", "ENDARROW", endArrow);
                serializer.endTag("", "arrowlink");
            }
            catch (Exception e)
            {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Builds "ID_" plus ten digits, each from nextInt(9) and so in 0..8, e.g. ID_3804712265.
     */
    private String generateID()
    {
        String id = "ID_";
        Random r = new Random();
        for (int i = 0; i < 10; i++)
        {
            id += r.nextInt(9);
        }
        return id;
    }

    public String getSourceID()
    {
        return sourceID;
    }

    /**
     * Also hands the ID to the source ControlPoint so both refer to the same node. sourceID must
     * not be null, since new String(null) throws.
     */
    public void setSourceID(String sourceID)
    {
        this.sourceID = new String(sourceID);
        sourcePoint.setNodeID(sourceID);
    }

    public String getDestinationID()
    {
        return destinationID;
    }

    public void setDestinationID(String destinationID)
    {
        this.destinationID = new String(destinationID);
        destPoint.setNodeID(destinationID);
    }

    @Override
    public Rect getCollisionRect()
    {
        return graphic.getBounds();
    }

    @Override
    public boolean directCollision(int x, int y, int fatFinger)
    {
        // Turns the drawn path into a Region clipped to the graphic's bounds, then tests it
        // against a fatFinger-sized square centred on the touch. Region.op with INTERSECT replaces
        // reg with the overlap and returns true when that is non-empty. Example: fatFinger 20 at
        // (50,50) tests the square (40,40)-(60,60).
        Region reg = new Region();
        Rect bounds = graphic.getBounds();
        reg.setPath(graphic.getPath(), new Region(bounds.left, bounds.top, bounds.right, bounds.bottom));

        Rect fatFingerRect = new Rect(0, 0, fatFinger, fatFinger);
        fatFingerRect.offsetTo(x - fatFingerRect.width() / 2, y - fatFingerRect.height() / 2);

        return reg.op(fatFingerRect, Region.Op.INTERSECT);
    }

    @Override
    public double nearCollision(int x, int y, int fatFinger)
    {
        // Gives distance 0 on a hit and fatFinger + 1 otherwise, e.g. 21 for fatFinger 20, so a
        // miss lands just outside the finger range.
        return directCollision(x, y, fatFinger) ? 0 : fatFinger + 1;
    }

    public void invalidate()
    {
        graphic.dirty = true;
    }

    public boolean invertSource()
    {
        return invert(getSourceNode());
    }

    public boolean invertDestination()
    {
        return invert(getDestinationNode());
    }

    public boolean invert(NodeModel forNode)
    {
        // An end counts as inverted when its node's dock exists and has a negative direction.
        return forNode.dock != null && forNode.dock.direction < 0;
    }

    public boolean isVisible()
    {
        return getSourceNode() != null && getDestinationNode() != null && (getSourceNode().isVisible() || getDestinationNode().isVisible());
    }

    public int[] getOriginPosition()
    {
        return getPosition(getSourceRect(), sourcePoint);
    }

    public int[] getEndPosition()
    {
        return getPosition(getDestinationRect(), destPoint);

    }

    /**
     * If the point lies strictly between top and bottom, it goes to the left or right midpoint,
     * whichever half it is in; otherwise it goes to the top or bottom midpoint. Example with rect
     * (0,0,100,40): point (90,20) gives (100,20), point (30,60) gives (50,40), and point (30,-5)
     * gives (50,0).
     */
    private int[] getPosition(Rect rect, ControlPoint point)
    {
        int[] o = { 0, 0 };
        int[] pointPos = point.getPosition(rect);

        //horizontal position
        if (pointPos[1] > rect.top && pointPos[1] < rect.bottom)
        {
            //vertically on the side
            o[1] = rect.top + rect.height() / 2;
            if (pointPos[0] > rect.left + rect.width() / 2)
                o[0] = rect.right;
            else
                o[0] = rect.left;
        }
        else
        {
            o[0] = rect.left + rect.width() / 2;
            if (pointPos[1] > rect.top)
                o[1] = rect.bottom;
            else
                o[1] = rect.top;
        }
        return o;
    }

    public void setID(String id)
    {
        if (id != null) this.id = id;
    }

    /**
     * Matches by identity and returns null for a control point this link does not own.
     */
    public int[] getPosition(ControlPoint controlPoint)
    {
        if (controlPoint == sourcePoint)
            return getOriginPosition();
        else if (controlPoint == destPoint)
            return getEndPosition();
        else
            return null;
    }

    public void applyBounds()
    {
        graphic.dirty = true;
    }

    public void setState(int state)
    {
        this.state = state;
        graphic.setState(state);
    }

    public int getState()
    {
        return state;
    }

    public boolean isValid()
    {
        return getSourceNode() != null && getDestinationNode() != null && !getSourceID().equals(getDestinationID());
    }

    public int getColour()
    {
        // Without an explicit colour, the source node's style colour is used, which needs the
        // source node to resolve.
        return colour == null ? getSourceNode().style.colour : colour;
    }

    /**
     * Returns the node's own absBounds object, not a copy, so changing the result changes the
     * node. A visible node with empty absBounds has its dock lay out positions first. A hidden
     * node uses the dock graphic of lastVisible(), and a missing node yields an all-zero Rect.
     */
    public Rect getSourceRect()
    {
        Rect rect;
        if (getSourceNode() == null)
            rect = new Rect();
        else if (getSourceNode().isVisible())
        {
            if (getSourceNode().absBounds.isEmpty())
                getSourceNode().dock.setNodePositions(null);
            rect = getSourceNode().absBounds;
        }
        else
            rect = ((DockGraphic) getSourceNode().lastVisible().pDock.graphic).absBounds;
        return rect;
    }

    public Rect getDestinationRect()
    {
        Rect rect;
        if (getDestinationNode() == null)
            rect = new Rect();
        else if (getDestinationNode().isVisible())
        {
            if (getDestinationNode().absBounds.isEmpty())
                getDestinationNode().dock.setNodePositions(null);
            rect = getDestinationNode().absBounds;
        }
        else
            rect = ((DockGraphic) getDestinationNode().lastVisible().pDock.graphic).absBounds;
        return rect;
    }

    /**
     * Destination is checked first, so when both ends are the same node the destination rect is
     * returned.
     */
    public Rect getRect(NodeModel node)
    {
        if (node == getDestinationNode())
            return getDestinationRect();
        else if (node == getSourceNode())
            return getSourceRect();
        else
            return null;
    }

    public String getID()
    {
        return id;
    }

    public String getStyleId()
    {
        return id + "style";
    }

    public void setFeature(FeatureModel feature) {
        mFeature = feature;
    }

    public FeatureModel getFeature() {
        return mFeature;
    }

    /**
     * True if either end is flagged. The flags change only through the setters and the copy
     * constructor.
     */
    public boolean isZombie() {
        return isSourceZombie() || isDestZombie();
    }

    public boolean isSourceZombie() {
        return mSourceZombie;
    }

    public boolean isDestZombie() {
        return mDestZombie;
    }

    public void setSourceZombie(boolean zombie) {
        mSourceZombie = zombie;
    }

    public void setDestZombie(boolean zombie) {
        mDestZombie = zombie;
    }
}
