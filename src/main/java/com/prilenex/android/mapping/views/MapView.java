/*
 * Draws a map model and turns the touch callbacks it gets from a TouchInterpretor into scrolling,
 * zooming, selection, control-point moves and node or link drags, handing selections and gestures
 * to an IMapViewOperation. The viewport Rect holds the visible region in map units: scroll, zoom,
 * pinch and centring change it, and onDraw renders the nodes and links inside it through
 * MapRenderer, reusing an off-screen bitmap when nothing has changed. The nested DragManager keeps
 * a weak reference back to the view: beginDrag starts a drag, dragByXY moves it and highlights
 * what it hits, and endDrag commits the result through commands. Flings run on a background thread
 * that posts scroll steps to a Handler made on the thread that built the view. finishUp drops the
 * collaborators and sets _finishing.
 */
package com.prilenex.android.mapping.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;

import com.prilenex.android.mapping.App;
import com.prilenex.android.mapping.MapRenderer;
import com.prilenex.android.mapping.command.InsertLinkCommand;
import com.prilenex.android.mapping.command.MoveCommand;
import com.prilenex.android.mapping.command.PositionControlPointCommand;
import com.prilenex.android.mapping.command.SelectDockCommand;
import com.prilenex.android.mapping.command.SelectNodeCommand;
import com.prilenex.android.mapping.controllers.CollisionController;
import com.prilenex.android.mapping.controllers.CommandController;
import com.prilenex.android.mapping.controllers.OperationController;
import com.prilenex.android.mapping.layouts.HorizontalLayout;
import com.prilenex.android.mapping.models.ControlPoint;
import com.prilenex.android.mapping.models.DockModel;
import com.prilenex.android.mapping.models.ICollisionModel;
import com.prilenex.android.mapping.models.KeyBindModel;
import com.prilenex.android.mapping.models.LinkModel;
import com.prilenex.android.mapping.models.MapModel;
import com.prilenex.android.mapping.models.NodeModel;
import com.prilenex.android.mapping.models.NodeState;
import com.prilenex.android.mapping.tray.TrayDragResultCallback;
import com.prilenex.android.mapping.views.touch.IMapTouch;
import com.prilenex.android.mapping.views.touch.TouchInterpretor;
import com.prilenex.android.mapping.views.touch.TouchState;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/*
 * The central view containing all the brains for gesture detection, implementing
 * IMapTouch.
 */
@SuppressLint({ "HandlerLeak", "ViewConstructor" })
public class MapView extends View implements IMapTouch {

    // Used as the "no previous point" marker for DragManager's x and y, and as the zero scroll
    // amount.
    private static final float   ZERO      = 0.0f;

    // TODO: Look to move the movement functions into their respective classes.
    public static class DragManager {

        /**
         * DRAG_SCROLL is the screen distance scrolled per step when a drag nears an edge, and
         * DRAG_ZONE is the width in screen pixels of the edge band that triggers it; both are
         * scaled by App.dpiScale.
         */
        private final float   DRAG_SCROLL = App.dpiScale(5);
        private final int     DRAG_ZONE   = App.dpiScale(50);
        /**
         * Last screen point seen by dragByXY. Both coordinates must be non-zero before a move is
         * applied, so the first call after a reset only records the point.
         */
        private float         x, y;
        /**
         * Set by setScrollingEnabled(false); while true, scrollScreen never scrolls.
         */
        private boolean       scrollLock;

        /**
         * True for the interval given to startDragLockTimer after a drag begins, which suppresses
         * edge scrolling in that window.
         */
        private boolean       dragLock;
        /**
         * Non-null only during a node drag; isDragging reads it, and link drags leave it null.
         */
        private NodeModel     sourceNode;

        /**
         * Copy of the dragged node that follows the finger and is attached to candidate docks
         * while moving; the real sourceNode moves only when endNodeDrag runs its MoveCommand.
         */
        public NodeModel      fakeNode;
        /**
         * Weak, so the manager does not keep the view alive; tidyUp sets it to null, and
         * beginDrag(NodeModel, ...) then does nothing.
         */
        private WeakReference<MapView> mapView;
        /**
         * Non-null selects link-drag handling in dragByXY and endDrag.
         */
        private LinkModel newLink;
        /**
         * When set, dragNode skips dock detection, and endNodeDrag asks it first; if it returns
         * true, no MoveCommand runs.
         */
        private OnDragEndCallback onDragEndOverride;
        /**
         * Told either onNodeAttached or onAttachFailed at the end of a node drag, then cleared so
         * it fires once.
         */
        private TrayDragResultCallback dragResultCallback;
        private OnDragListener dragCallbacks;

        public DragManager(MapView mapView) {
            super();
            this.mapView = new WeakReference<MapView>(mapView);
        }

        /**
         * Drops the node and view references. Methods that call getMapView need the view
         * reference, so no drag should be started or ended after this.
         */
        public void tidyUp() {
            fakeNode = null;
            sourceNode = null;
            mapView = null;
        }
        
        public void setDragListener(OnDragListener dragListener) {
            dragCallbacks = dragListener;
        }

        /**
         * True only for node drags, because beginDrag(LinkModel) never sets sourceNode.
         */
        public boolean isDragging() {
            return sourceNode != null;
        }

        public MapView getMapView() {
            // Returns the view, or null once it has been collected.
            return mapView.get() != null ? mapView.get() : null;
        }

        /**
         * Starts a link drag. The link graphic's top-left is anchored at the centre of the source
         * node, so the offsets applied later by dragLink move the loose end from there. Unlike the
         * node variant, this does not reset x and y or check for a null view.
         */
        public void beginDrag(LinkModel link) {
            scrollLock = false;
            startDragLockTimer(2000);
            MapView mapView = getMapView();
            App.quickVibrate(mapView.getContext());
            mapView.touchState.isDragging = true;
            newLink = link;
            link.graphic.absBounds.left = link.getSourceNode().absBounds.centerX();
            link.graphic.absBounds.top = link.getSourceNode().absBounds.centerY();
            newLink.setState(2);
        }

        /**
         * Creates a fake node that essentially is a representation of the drag
         * being dropped.
         * 
         * @param node
         * @param callback
         */
        public void beginDrag(NodeModel node, TrayDragResultCallback callback) {
            // Resets the last point so the first dragByXY after the start only records a position.
            x = ZERO;
            y = ZERO;
            // A null view reference (after tidyUp) or a null node makes the call do nothing.
            if (mapView != null && node != null) {
                scrollLock = false;
                startDragLockTimer(2000);
                MapView mapView = getMapView();
                if(dragCallbacks != null) {
                    // The second argument tells the listener whether a tray callback was supplied.
                    dragCallbacks.onDragStart(node, (callback == null) ? false : true);
                }
                mapView.touchState.isDragging = true;
                sourceNode = node;
                // Stops the dragged node's own docks from accepting drags during the drag, so it
                // cannot be dropped into itself; endNodeDrag turns them back on.
                for (DockModel dock : sourceNode.allDocks) {
                    dock.acceptDrag(false);
                }
                dragResultCallback = callback;
                fakeNode = new NodeModel(sourceNode.getText(), sourceNode.mapStyle, mapView.nodeController.getMapModel());
                fakeNode.copy(sourceNode, mapView.nodeController.getMapModel());
                fakeNode.bounds = new Rect(sourceNode.bounds);
                fakeNode.absBounds = new Rect(sourceNode.absBounds);
                fakeNode.applyStyle();
                fakeNode.applyBounds(null);
                fakeNode.graphic.resize();
                fakeNode.graphic.invalidate();
                fakeNode.state = NodeState.DRAGGED;
                if(callback != null) {
                	// The tray callback sees the fake node before it is put on screen.
                	callback.onStartDragging(fakeNode, mapView.nodeController.getMapModel());
                }
                // Adding the fake node to the display's floating nodes is what lets onDraw render
                // it while dragging.
                mapView.nodeController.display.floatingNodes.add(fakeNode);

                // Shift the fake node slightly so it sits under the finger.
                fakeNode.absBounds.offset(-App.dpiScale(10), App.dpiScale(-10));
                // Clearing newLink makes endDrag and dragByXY take the node path.
                newLink = null;
                // With both coordinates ZERO, both below DRAG_ZONE, this would scroll right and
                // down, but startDragLockTimer has just set dragLock, so this call changes
                // nothing.
                scrollScreen(ZERO, ZERO, fakeNode.absBounds);
                mapView.invalidate();
            }
        }

        /**
         * Ends whichever kind of drag is active, chosen by whether newLink is set, and resets the
         * last point.
         */
        public void endDrag() {
            x = ZERO;
            y = ZERO;
            if (newLink == null) {
                endNodeDrag();
            } else {
                endLinkDrag();
            }
        }
        
        /**
         * Completes a link drag. If a node is highlighted on release, a new link from the original
         * source ID to that node is inserted through InsertLinkCommand and selected. The temporary
         * link is removed from storage and the highlight cleared in every case.
         */
        public void endLinkDrag() {
            MapView mapView = getMapView();
            MapModel mapModel = mapView.nodeController.getMapModel();
            if (mapView != null) {
                NodeModel highlighted = mapView.nodeController.getMapModel().state.getHighlightedNode();
                if (highlighted != null) {
                    LinkModel freshLink = new LinkModel(mapModel);
                    freshLink.setSourceID(newLink.getSourceID());
                    freshLink.setDestinationID(highlighted.getID());
                    // The drag only moves the graphic bounds by deltas and never
                    // updates the link's sourcePoint, so the source point is used
                    // for both ends of the new link.
                    freshLink.sourcePoint.x = newLink.sourcePoint.x;
                    freshLink.sourcePoint.y = newLink.sourcePoint.y;
                    freshLink.destPoint.x = newLink.sourcePoint.x;
                    freshLink.destPoint.y = newLink.sourcePoint.y;
                    InsertLinkCommand ilc = new InsertLinkCommand(freshLink);
                    mapView.nodeController.getCommandController().execute(ilc);
                    // Selects the link just inserted so it is the current one after the drop.
                    mapModel.state.setSelectedLink(freshLink);
                }
                mapView.nodeController.getMapModel().state.setHighlightedNode(null);
                // The dragged link was only a temporary graphic, so it is removed whether or not a
                // real link was made.
                mapModel.linkStorage.removeLink(newLink);
                mapView.invalidate();
                newLink = null;
            }
        }

        /**
         * Completes a node drag. If the override callback handles the drop, only cleanup runs;
         * otherwise the source node is moved into the dock the fake node ended up in, or the tray
         * callback is told the attach failed.
         */
        public void endNodeDrag() {
            MapView mapView = getMapView();
            MapModel mapModel = mapView.nodeController.getMapModel();
            if (mapView != null) {
                mapView.nodeController.getMapModel().state.setHighlightedNode(null);
                // The override is called with null, not with the fake node.
                if (onDragEndOverride != null && onDragEndOverride.onDragEnd(null)) {
                    // Re-enables the docks disabled in beginDrag.
                    for (DockModel dock : sourceNode.allDocks) {
                        dock.acceptDrag(true);
                    }
                    tidyUpAfterNodeDrag();
                    if (dragCallbacks != null) {
                        dragCallbacks.onDragEnd(null, (dragResultCallback == null) ? false : true);
                    }
                } else {
                    OperationController nodeController = mapView.nodeController;
                    CommandController command = nodeController.getCommandController();
                    // Captured before the callback is cleared below, so onDragEnd still reports
                    // whether a tray callback existed.
                    boolean hadResultCallback = dragResultCallback != null;
                    for (DockModel dock : sourceNode.allDocks) {
                        dock.acceptDrag(true);
                    }
                    if (sourceNode != null) {
                        // fakeNode.dock is set only when dragNode appended it to an accepting
                        // dock; null means the drop landed nowhere.
                        if (fakeNode.dock != null) {
                            // The fake node's position becomes the move target, and the source is
                            // reset to 0,0 and marked offset-dirty so the layout places it.
                            Rect rect = new Rect(fakeNode.absBounds);
                            sourceNode.absBounds.offsetTo(0, 0);
                            sourceNode.getDirty().setOffsetDirty(true);
                            
                            if(fakeNode.dock.layout.absIRect != null) {
                                // Makes the target relative to the dock layout's top, one pixel
                                // higher; for example a fake top of 300 and absIRect.top of 120
                                // gives a rect top of 179.
                                rect.offset(0, -fakeNode.dock.layout.absIRect.top - 1);
                            }
                            
                            // Goes through the command controller, which carries out the move into
                            // the target dock's node.
                            MoveCommand mnc = new MoveCommand(sourceNode, fakeNode.dock.node, rect, fakeNode.dock);
                            command.execute(mnc);
                            sourceNode.graphic.resize();
                            if (dragResultCallback != null) {
                                dragResultCallback.onNodeAttached(sourceNode, mapModel);
                                dragResultCallback  = null;
                            }
                        } else {
                            if (dragResultCallback != null) {
                                dragResultCallback.onAttachFailed();
                                dragResultCallback = null;
                            }
                        }
                    }
                    if (dragCallbacks != null) {
                        dragCallbacks.onDragEnd(sourceNode, hadResultCallback);
                    }
                    tidyUpAfterNodeDrag();
                    // Clears any dock selection, and marking the model dirty makes the next onDraw
                    // run the layout again.
                    SelectDockCommand sdc = new SelectDockCommand(null);
                    command.execute(sdc);
                    mapModel.dirty = true;
                }
            }
        }

        /**
         * Detaches the fake node from any dock, clears every floating node from the display and
         * removes the fake from the model's floating list, then drops both node references so
         * isDragging becomes false.
         */
        private void tidyUpAfterNodeDrag() {
            // TODO fix this.
            // We should only tidy up if the drag is valid.
            MapView mapView = getMapView();
            MapModel mapModel = mapView.nodeController.getMapModel();
            mapView.nodeController.orphanNode(fakeNode);
            // The fake node is detached from its dock and removed from the
            // floating layers of both the display and the map model.
            mapView.nodeController.display.floatingNodes.clear();
            if (mapModel.floatingNodes.contains(fakeNode)) {
                mapModel.floatingNodes.remove(fakeNode);
            }
            fakeNode = null;
            sourceNode = null;
            mapView.invalidate();
        }

        public NodeModel getDragNode() {
            return sourceNode;
        }

        /**
         * x and y are the current screen point, and the distances are the movement since the last
         * event. A move is applied only when the stored previous point has both coordinates
         * non-zero; the new point is always recorded.
         */
        public void dragByXY(float x, float y, float distanceX, float distanceY) {
            if (this.x != ZERO && this.y != ZERO) {
                if (newLink != null) {
                    dragLink(distanceX, distanceY, x, y);
                } else {
                    dragNode(distanceX, distanceY, x, y);
                }
            }
            this.x = x;
            this.y = y;
        }

        /**
         * A one-shot java.util.Timer clears dragLock on the timer's own thread after interval
         * milliseconds.
         */
        private void startDragLockTimer(int interval) {
            dragLock = true;
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    dragLock = false;
                }

            };

            Timer timer = new Timer();
            timer.schedule(task, interval);
        }

        /**
         * Scrolls the map when the drag point nears a screen edge and moves the
         * dragged bounds along with it.
         * 
         * @param x
         * @param y
         * @param absBounds
         */
        private void scrollScreen(float x, float y, Rect absBounds) {
            // Each edge is checked separately, so a point in a corner scrolls on both axes. After
            // each scroll, the dragged bounds are shifted by scrollResult divided by scale so they
            // stay under the finger. At scale 1, a left-edge scroll of 5 moves the viewport left
            // by 5 and moves the bounds left by 5. When scroll() clamps an axis, scrollResult is 0
            // on that axis and the bounds stay put.
            if (!dragLock && !scrollLock) {
                MapView mapView = getMapView();
                if (mapView != null) {
                    if (x < DRAG_ZONE) {
                        mapView.scroll(DRAG_SCROLL, ZERO);
                        absBounds.offset(Float.valueOf((mapView.scrollResult.x / mapView.scale)).intValue(), 0);
                    }

                    if (x > mapView.vW - DRAG_ZONE) {
                        mapView.scroll(-DRAG_SCROLL, ZERO);
                        absBounds.offset(Float.valueOf((mapView.scrollResult.x / mapView.scale)).intValue(), 0);
                    }

                    if (y > mapView.vH - DRAG_ZONE) {
                        mapView.scroll(ZERO, -DRAG_SCROLL);
                        absBounds.offset(0, Float.valueOf((mapView.scrollResult.y / mapView.scale)).intValue());
                    }

                    if (y < DRAG_ZONE) {
                        mapView.scroll(ZERO, DRAG_SCROLL);
                        absBounds.offset(0, Float.valueOf((mapView.scrollResult.y / mapView.scale)).intValue());
                    }
                }
            }
        }
        
        /**
         * Here x and y are the movement deltas and screenX/screenY the finger position. The loose
         * end moves by delta divided by scale, so 10 screen pixels at scale 0.5 move it 20 map
         * units. The node under its new top-left is highlighted, or the highlight is cleared.
         */
        public void dragLink(float x, float y, float screenX, float screenY) {
            MapView mapView = getMapView();
            if (mapView != null) {
                scrollScreen(screenX, screenY, newLink.graphic.absBounds);
                
                newLink.graphic.absBounds.offset(Float.valueOf(x / mapView.scale).intValue(), Float.valueOf(y / mapView.scale).intValue());

                NodeModel node = mapView.nodeController.collisionController.linkDragDockIntersect(
                        newLink.graphic.absBounds.left, newLink.graphic.absBounds.top,
                        null, mapView.viewport);
                if (node != null) {
                    mapView.nodeController.getMapModel().state.setHighlightedNode(node);
                } else {
                    mapView.nodeController.getMapModel().state.setHighlightedNode(null);
                }

                newLink.invalidate();
            }
            
        }

        /**
         * Passing false blocks edge scrolling until it is enabled again.
         */
        public void setScrollingEnabled(boolean b) {
            scrollLock = !b;
        }
        
        /**
         * Moves the fake node by delta divided by scale after any edge scroll. Without an
         * override, it re-homes the fake on every move: the fake is detached from its dock, then
         * appended to the dock under its top-left if that dock accepts drags and is not the fake's
         * own, one of the source's docks, or related to the source.
         */
        public void dragNode(float x, float y, float screenX, float screenY) {
            MapView mapView = getMapView();

            if (mapView != null) {
                scrollScreen(screenX, screenY, fakeNode.absBounds);

                fakeNode.graphic.invalidate();

                fakeNode.absBounds.offset(Float.valueOf(x / mapView.scale).intValue(),
                        Float.valueOf(y / mapView.scale).intValue());
                fakeNode.applyBounds(null);

                // With an override installed, docks are ignored entirely and nothing is
                // highlighted.
                if (onDragEndOverride != null) {
                    mapView.nodeController.getMapModel().state.setHighlightedNode(null);
                    mapView.invalidate();
                } else {
                    DockModel dock = mapView.nodeController.collisionController.nodeDragDockIntersect(
                            fakeNode.absBounds.left, fakeNode.absBounds.top, fakeNode,
                            mapView.viewport);
                    mapView.nodeController.orphanNode(fakeNode);
                    if (dock != null) {
                        // The non-short-circuit & evaluates all three tests. If a dock is found
                        // but rejected, the fake stays detached and the previous highlight is left
                        // as it was.
                        if (dock.acceptDrag && (dock.node != fakeNode & !sourceNode.allDocks.contains(dock) & !dock.related(sourceNode))) {
                            mapView.nodeController.appendNodeToDock(dock, fakeNode, new Rect());
                            mapView.nodeController.getMapModel().state.setHighlightedNode(dock.node);
                        }
                    } else {
                        mapView.nodeController.getMapModel().state.setHighlightedNode(null);
                        if (fakeNode.dock != null) {
                            mapView.nodeController.orphanNode(fakeNode);
                        }
                    }
                }
            }
        }

        public void setOnDragEndCallback(OnDragEndCallback callback) {
            onDragEndOverride = callback;
        }
        
        /**
         * Returning true tells endNodeDrag that the drop was handled, so no MoveCommand runs.
         */
        public interface OnDragEndCallback {
            public boolean onDragEnd(NodeModel fakeNode);
        }

        /**
         * onDragStart's flag is whether a tray callback was supplied. onDragEnd gets the source
         * node (null on the override path) and whether a tray callback existed.
         */
        public interface OnDragListener {
            public void onDragStart(NodeModel node, boolean hasValidTarget);
            public void onDragEnd(NodeModel node, boolean attached);
        }

    }// ENDS Class DragManager

    // Receives node, dock and link selections, taps, long presses and lock actions.
    private IMapViewOperation            ops;

    /* Defines what is visible on screen */
    private Rect                         viewport, mapBounds, lastViewport;

    // Control point hit at touch-down; onDragControlPoint moves it and onEndControlPointDrag
    // commits it.
    private ControlPoint                 controlPointDrag;

    // Created at touch-down with the control point's starting state and given its destination when
    // the drag ends.
    private PositionControlPointCommand  positionCommand;

    public DragManager                   dragManager;

    // Taken from the controller on the first onDraw that finds a model, and reused after that.
    private MapModel                     mMapModel;

    // View size in screen pixels, 0 until onSizeChanged reports a real size; centreOverNode waits
    // while vW is 0.
    private int                          vW, vH;

    // Trackball step counters, signed by direction, used to require several steps before moving
    // the selection.
    private int                          xCount, yCount;

    // Screen pixels per map unit, kept inside (0.2, 1.8) by zoom and zoomTo; the viewport spans vW
    // / scale map units across.
    private float                        scale;

    private Paint                        mPaint;

    private Canvas                       canvasBuffer;

    // Off-screen copy of the last full render, blitted when requiresRedraw is false; created in
    // onSizeChanged.
    private Bitmap                       frameBuffer;

    private boolean                      mUseFrameBuffer;

    private static class ScrollVector {
        public int x;
        public int y;
    }

    private OperationController          nodeController;

    // Offset in map units applied by the last scroll(), with 0 on a clamped axis;
    // DragManager.scrollScreen reads it.
    private ScrollVector           scrollResult;

    private OnResizeListener             onResizeListener;
    
    public HashMap<String, KeyBindModel> mappings;

    private Thread                       flinger;

    // Checked by the fling thread before each step; setting it ends the fling.
    private boolean                      flingStop;
    // Fling velocities are clamped to plus or minus this value.
    final private int                    FLING_MAX_VELOCITY = 1200;
    // zToPointX/Y is the map point under the fingers when a pinch began, and zToXR/YR are its
    // fractions across the viewport, used by honeToPoint.
    private double                       zToXR, zToYR;
    private float                        zToPointX, zToPointY;
    // Set by finishUp; centreOverNode does nothing once it is true.
    private boolean                      _finishing         = false;

    public MapView(
        Context context,
        OperationController nodeController,
        IMapViewOperation ops,
        DragManager.OnDragListener dragListener) {
        // touchState must exist before the TouchInterpretor, which is given it. No frame buffer
        // exists until onSizeChanged supplies a size.
        super(context);
        mUseFrameBuffer = true;
        touchState = new TouchState();
        touchController = new TouchInterpretor(touchState, this, getContext());
        this.nodeController = nodeController;
        this.ops = ops;
        viewport = new Rect();
        vW = vH = 0;
        yCount = xCount = 0;
        scale = 1f;
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(Color.RED);
        mPaint.setStyle(Paint.Style.STROKE);
        canvasBuffer = new Canvas();
        dragManager = new DragManager(this);
        // A Handler made with no Looper argument is bound to the constructing thread's looper, so
        // scroll steps posted by the fling thread run there.
        flingerHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                float x = msg.getData().getFloat("x");
                float y = msg.getData().getFloat("y");
                scroll(x, y);
            }
        };
        lastViewport = new Rect();
        scrollResult = new ScrollVector();
        dragManager.setDragListener(dragListener);
    }

    public interface OnResizeListener {
        void onResize(int width, int height, int oldw, int oldh);
    }

    private TouchInterpretor   touchController;

    private TouchState                   touchState;

    private Handler                      flingerHandler;

    // Runs only when App.flinger is set. Any running fling is stopped first by setting flingStop
    // and spinning until that thread ends, then a new thread steps the scroll down from the
    // clamped velocity.
    @Override
    public void onFling(final float velX, final float velY) {
        // Consider applying gravity to velocity - meaning we can get a
        // *progressive* increase and decrease of scrolling.
        if (App.flinger) {
            if (flinger != null && flinger.isAlive()) {
                // TODO tidy up
                flingStop = true;
                while (flinger.isAlive()) {
                }
            }

            // For example a velocity of 3000 becomes 1200 and -5000 becomes -1200; values in
            // between pass through.
            float clampedX = (velX > FLING_MAX_VELOCITY) ? FLING_MAX_VELOCITY : velX;
            float clampedY = (velY > FLING_MAX_VELOCITY) ? FLING_MAX_VELOCITY : velY;

            final float vX = (clampedX < -FLING_MAX_VELOCITY) ? -FLING_MAX_VELOCITY : clampedX;
            final float vY = (clampedY < -FLING_MAX_VELOCITY) ? -FLING_MAX_VELOCITY : clampedY;
            // TODO this needs refactoring
            flinger = new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean left = true;
                    boolean up = true;
                    float dX = Math.abs(vX / 56.0f);
                    float dY = Math.abs(vY / 56.0f);
                    // Indicate left/right; up/down
                    left = (vX < 0) ? false : true;
                    up = (vY < 0) ? false : true;

                    float mX = Math.abs(vX);
                    float mY = Math.abs(vY);

                    Bundle data = new Bundle();

                    while ((dX >= 1 || dY >= 1) && !flingStop) {
                        Message msg = new Message();
                        data.putFloat("x", (left) ? dX : -dX);
                        data.putFloat("y", (up) ? dY : -dY);
                        msg.setData(data);
                        if (flingerHandler != null) {
                            flingerHandler.sendMessage(msg);
                        } else {
                            flingStop = true;
                        }
                        dX = dX - mX / 1000;
                        dY = dY - mY / 1000;
                        mX = (mX - ((mX / 18) + 0.01f));
                        mY = (mY - ((mY / 18) + 0.01f));
                        try {
                            Thread.sleep(12);
                        } catch (InterruptedException e) {
                        }
                    }
                }

            });
            // Reset before start so the new thread is not stopped by the flag left from the
            // previous fling.
            flingStop = false;
            flinger.start();
        }
    }
    
    // The viewport X and Y getters return the negated viewport origin, which detectCollision
    // subtracts to turn view coordinates into map coordinates.
    public float getViewportX() { return -viewport.left ; }
    public float getViewportY() { return -viewport.top; }
    public float getScale() { return scale; }
    public Rect getViewport() { return viewport; }
    public TouchInterpretor getTouchController() { return touchController; }
    // Unlike zoomTo, applies any value without the range check, then keeps the viewport centred
    // while resizing it.
    public void setScale(float scale) { this.scale = scale; this.scaleChange(true); }

    public void setOnResizeListener(OnResizeListener onResizeListener) {
        this.onResizeListener = onResizeListener;
    }

    // Centres the viewport on the node, but does nothing until the view has a size, a map model
    // exists with non-zero-width mapBounds, and finishUp has not run. It first lets the node's
    // dock set positions so absBounds are current. With vW 800, vH 600 and scale 2, cX is 200 and
    // cY 150; a node at 1000,500 sized 100 by 40 gives a viewport origin of 850,370, whose
    // 400-unit width centres on x 1050.
    public void centreOverNode(NodeModel node) {

        if (node != null) {
            boolean doWait = false;

            // Because we dealing with multiple states we need to potentially
            // wait for all of these states to be valid.

            if (vW == 0) {
                doWait = true;
            }

            if (nodeController != null) {
                if (nodeController.getMapModel() != null) {
                    MapModel mapModel = nodeController.getMapModel();
                    if (mapModel.mapBounds != null) {
                        if (mapModel.mapBounds.width() == 0) {
                            // A zero width indicates that the map bounds have
                            // yet to be discovered.
                            doWait = true;
                        }
                    }
                    else {
                        doWait = true;
                    }
                }
                else {
                    doWait = true;
                }
            }
            else {
                doWait = true;
            }

            if (nodeController == null || nodeController.getMapModel() == null) {
                doWait = true;
            }

            // We got to give this guy a wait before accessing the collision
            // controller.
            if (!doWait) {
                if (!_finishing) {
                    if (node.dock != null) {
                        node.dock.setNodePositions(nodeController.getMapModel().linkStorage);
                    }
                    Float cX = (vW / 2 / scale);
                    Float cY = (vH / 2 / scale);

                    cX = cX - (node.absBounds.width() / 2);
                    cY = cY - (node.absBounds.height() / 2);
                    
                    viewport.offsetTo(
                        -(int)(-node.absBounds.left + cX),
                        -(int)(-node.absBounds.top + cY));
                    
                    invalidate();
                }
            }
        }
    }

    /**
     * Centres the visible map screen over a specific coordinate.
     * 
     * @param x
     * @param y
     */
    public void centreOverPoint(float x, float y) {
        // Moves the viewport's top-left so the map point is centred; with width 400 and x 500,
        // left becomes 300. It does not invalidate.
        viewport.offsetTo(
            Math.round((x - viewport.width() / 2)), 
            Math.round((y - viewport.height() / 2)));
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldw, int oldh) {
        super.onSizeChanged(width, height, oldw, oldh);
        // Zero sizes are ignored. The viewport keeps its origin and first takes the screen size;
        // updateViewportScale then converts it to map units at the current scale.
        if (width >= 1 && height >= 1) {
            vW = width;
            vH = height;
            viewport.right = viewport.left + vW;
            viewport.bottom = viewport.top + vH;
            // lastViewport is seeded only while it is still empty, on the first real size.
            if (lastViewport.width() == 0) {
                lastViewport.set(viewport);
            }
            if (mUseFrameBuffer) {
                try {
                    // On OutOfMemoryError, caching is turned off, caches are cleared and creation
                    // is retried once; a second failure is rethrown with the size. Without a
                    // controller or model the error is swallowed and frameBuffer keeps its
                    // previous value.
                    frameBuffer = Bitmap.createBitmap(vW, vH, Bitmap.Config.RGB_565);
                } catch (OutOfMemoryError e) {
                    if (nodeController != null) {
                        if (nodeController.getMapModel() != null) {
                            nodeController.getMapModel().style.noCache = true;
                            nodeController.getMapModel().clearCaches();
                            System.gc();
                            System.gc();
                            try {
                                // Retry once after dropping the caches.
                                frameBuffer = Bitmap.createBitmap(vW, vH, Bitmap.Config.RGB_565);
                            } catch (OutOfMemoryError e2) {
                                throw new OutOfMemoryError("W:" + vW + ", H:" + vH + ", "
                                        + e2.getMessage());
                            }
                        }
                    }
                }

                if (frameBuffer != null) {
                    canvasBuffer.setBitmap(frameBuffer);
                }
            }

            updateViewportScale(false);

            if (onResizeListener != null) {
                onResizeListener.onResize(width, height, oldw, oldh);
            }
        }
    }

    /**
     * Moves the screen over to a touch point on screen.
     * 
     * @param x
     * @param y
     * @param mx change in viewport width
     * @param my change in viewport height
     */
    private void honeToPoint(float x, float y, float mx, float my) {
        // Keeps the pinch point fixed while the viewport changes size by shifting the origin by
        // the size change times the point's fraction across. Growing from 400 to 440 wide with
        // zToXR 0.25 shifts left by 10, so the point stays at left + 100.
        viewport.offset((int)-(mx * zToXR), (int)-(my * zToYR));
    }

    // Rounds to two decimals so repeated steps land on exact hundredths; 1.0 plus 0.05 gives
    // round(105) / 100 = 1.05.
    private float zoomAdjust(float scaleDelta) {
        // stop the scaling value wandering far away from the user scale.
        return Math.round(this.scale * 100 + scaleDelta * 100) / 100f;
    }

    // Accepts only values strictly between 0.2 and 1.8; anything else leaves the scale alone and
    // returns false.
    public boolean zoomTo(float zoom, boolean centre) {
        boolean success = false;
        float newScale = zoom;
        if (newScale > 0.2f && newScale < 1.8f) {
            scale = newScale;
            scaleChange(centre);
            success = true;
        }
        return success;
    }
    
    // Same range rule as zoomTo, applied to the current scale plus a rounded delta.
    public boolean zoom(float scaleDelta, boolean centre) {
        boolean success = false;
        float newScale = zoomAdjust(scaleDelta);
        if (newScale > 0.2f && newScale < 1.8f) {
            scale = newScale;
            scaleChange(centre);
            success = true;
        }
        return success;
    }
    
    // Resizes the viewport, then pushes the scale into the map style and the collision
    // controller's finger size so drawing and hit tests match.
    private void scaleChange(boolean centre) {
        updateViewportScale(centre);
        if (nodeController != null && nodeController.getMapModel() != null) {
            nodeController.getMapModel().style.scale = scale;
            nodeController.collisionController.scaleFinger(getScale());
        }
    }

    // fastScale makes onDraw force a full redraw every frame during the pinch. After a successful
    // zoom, the size change between lastViewport (saved by updateViewportScale) and the new
    // viewport is fed to honeToPoint.
    private void pinchZoom(float scaleDelta, float x, float y) {

        // this shouldnt need to be called btw in here really - would be good if
        // we could get rid of it.
        nodeController.getMapModel().style.fastScale = true;
        if (zoom(scaleDelta, false)) {
            honeToPoint(
                zToPointX, 
                zToPointY, 
                viewport.width() - lastViewport.width(), 
                viewport.height() - lastViewport.height());

            invalidate();
        }
    }

    /**
     * The main collision detection method.
     * 
     * @param x
     * @param y
     * @param detect Set to match
     * @return the model hit, or null
     */
    public ICollisionModel detectCollision(float x, float y, Set<CollisionController.ScreenObject> detect) {
        // local x/y conversion
        x = x - getViewportX();
        y = y - getViewportY();
        return nodeController.collisionController.detectCollision(
            (int) x,
            (int) y,
            viewport,
            detect
        );
    }

    // Same coordinate conversion as detectCollision, then asks for the node nearest that map
    // point.
    public NodeModel getNearestNode(float x, float y) {
        // local x/y conversion
        x = x - getViewportX();
        y = y - getViewportY();
        return nodeController.collisionController.getNearestNode((int) x, (int) y, viewport);
    }

    // Keeps the origin and sets the size to vW / scale by vH / scale. With centre, it shifts by
    // half the size change to hold the centre: 800 wide going from scale 1 to 2 becomes 400 wide,
    // shifted right by 200. lastViewport is saved first for pinchZoom.
    private void updateViewportScale(boolean centre) {
        lastViewport.set(viewport);
        viewport.right = Math.round(viewport.left + (vW / scale));
        viewport.bottom = Math.round( viewport.top + (vH / scale));
        
        if (centre) {
            viewport.offset(
                (lastViewport.width() - viewport.width()) / 2, 
                (lastViewport.height() - viewport.height()) / 2);
        }
    }

    // TODO improve rect approach as it thinks the zero point is left:0 so left
    // and bounds dont play nice
    public void scroll(float x, float y) {

        // The model's mapBounds reference is fetched on the first call that finds one and kept
        // after that.
        if (mapBounds == null) {
            if (nodeController == null) {
                return;
            }

            if (nodeController.getMapModel() != null) {
                    mapBounds = nodeController.getMapModel().mapBounds;
            }
        }

        if (mapBounds == null) {
            return;
        }

        if (viewport == null) {
            return;
        }

        // Screen distances become map units with the opposite sign: x = 10 at scale 2 gives -5.
        xVal = (int) -(x / scale);
        yVal = (int) -(y / scale);
        xTemp = xVal;
        yTemp = yVal;

        // Stop scrolling on an axis once the viewport centre would leave the
        // map bounds.
        if (mapBounds.contains(viewport.centerX(), viewport.centerY())) {
            if (!mapBounds.contains(viewport.centerX() + xVal, 0)) {
                xVal = 0;
            }
            if (!mapBounds.contains(0, viewport.centerY() + yVal)) {
                yVal = 0;
            }
        }

        // lastViewport is saved before the move so the next onDraw sees a change.
        lastViewport.set(viewport);
        viewport.offset(xVal, yVal);
        scrollResult.x = xVal;
        scrollResult.y = yVal;
        invalidate();
    }

    // Renders every visible node and link over the full map bounds at scale 1 into a new RGB_565
    // bitmap, writes it as PNG and recycles it. Errors are printed, not thrown. The stream is
    // flushed and closed here, and the view's scale is reapplied to style and collision before a
    // redraw.
    public void mapShot(FileOutputStream fOut) {
        try {
            MapModel mapModel = nodeController.getMapModel();
            Rect mapBounds = nodeController.display.calculateMapBounds(mapModel);
            ArrayList<NodeModel> visible = nodeController.display.getVisible(
                mapBounds,
                mapModel.linkStorage);
            ArrayList<LinkModel> links = nodeController.display.getLinks(
                visible, 
                mapModel.linkStorage);
            
            Bitmap mShot = MapRenderer.render(
                mapModel, 
                visible, 
                links,
                mapBounds, 
                1.0f, 
                Bitmap.Config.RGB_565);
            
            mShot.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            mShot.recycle();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fOut != null) {
                    fOut.flush();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                if (fOut != null) {
                    fOut.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            setScale(getScale());
            invalidate();
        }
    }

    // Scratch values for scroll(); xVal and yVal hold the offset actually applied.
    private int       xVal, yVal, xTemp, yTemp;

    // A full render is needed when a focus node is pending, the viewport moved since the last
    // render, the model is dirty, or a node or control-point drag is under way.
    private boolean requiresRedraw(MapModel mapModel) {
        return (mapModel.focusNode != null)
                || !viewport.equals(lastViewport) 
                || canvasBuffer == null
                || mapModel.dirty 
                || touchState.isDragging 
                || touchState.isControlPointDragging;
    }

    // Draws nothing while the model is exclusive and paints black with no model. Otherwise it
    // blits the buffer when nothing changed, or does a full render: clear caches on memory panic,
    // rerun the layout if dirty, centre on a pending focus node, paint the background, then draw
    // the visible nodes and links.
    @Override
    protected void onDraw(Canvas canvas) {

        if (nodeController != null) {
            if (mMapModel == null) {
                mMapModel = nodeController.getMapModel();
            }
            if (mMapModel != null) {
                if (!mMapModel.exclusive) {
                    if (canUseFrameBuffer() && !requiresRedraw(mMapModel)) {
                        canvas.drawBitmap(frameBuffer, 0, 0, null);
                    } else {
                        
                        // memoryPanic is handled once: caching is turned off, caches are cleared,
                        // and the flag is reset.
                        if(mMapModel.style.memoryPanic) {
                            mMapModel.style.noCache = true;
                            mMapModel.clearCaches();
                            System.gc();
                            mMapModel.style.memoryPanic = false;
                        } 
                        
                        // The layout runs only here, and then the display is told to rebuild what
                        // it draws.
                        if (mMapModel.dirty) {
                            HorizontalLayout mapLayout = nodeController.getMapLayout();
                            mapLayout.validate(mMapModel);
                            mMapModel.dirty = false;
                            mMapModel.redraw = true;
                            mMapModel.quickRedraw = false;
                            nodeController.display.invalidate();
                        }

                        // focusNode is consumed once; if centreOverNode returns early, the request
                        // is lost.
                        if (mMapModel.focusNode != null) {
                            centreOverNode(mMapModel.focusNode);
                            mMapModel.focusNode = null;
                        }

                        if (mMapModel.style.fastScale) {
                            // In fastScale mode lastViewport is emptied so it
                            // never equals the viewport and a redraw is forced.
                            lastViewport.setEmpty();
                        } else {
                            // Recording the viewport lets the next frame blit if nothing moves;
                            // any invalidate() of this class empties it again.
                            lastViewport.set(viewport);
                        }

                        // Setup the background colour rendering based on the style.
                        if (canUseFrameBuffer()) {
                            canvasBuffer.drawColor(nodeController.getMapModel().style.bgColour);
                        } else {
                            canvas.drawColor(nodeController.getMapModel().style.bgColour);
                        }

                        // Visible nodes are those in the viewport, and only links belonging to
                        // them are drawn.
                        ArrayList<NodeModel> nodes = nodeController.display.getVisible(viewport, mMapModel.linkStorage);
                        ArrayList<LinkModel> links = nodeController.display.getLinks(nodes, mMapModel.linkStorage);

                        // Rendering into the buffer and then blitting keeps a copy for the fast
                        // path.
                        if (canUseFrameBuffer()) {
                            MapRenderer.flatDraw(canvasBuffer, nodes, links, viewport, scale);
                            canvas.drawBitmap(frameBuffer, 0, 0, null);
                        } else {
                            MapRenderer.flatDraw(canvas, nodes, links, viewport, scale);
                        }
                    }
                }
            } else {
                canvas.drawColor(Color.BLACK);
            }
        }
    }

    // The buffer is used only if enabled, created and not recycled; otherwise drawing goes
    // straight to the canvas.
    private boolean canUseFrameBuffer() {
        return (mUseFrameBuffer && (frameBuffer != null) && !frameBuffer.isRecycled());
    }

    // The dominant axis of the trackball motion picks a neighbour of the selected node, and a
    // change of direction resets that axis's counter. The selection moves on the fourth step in
    // one direction: counts 1 to 4 with 4 > 3. It then resets both counters and centres on the new
    // node. Counters change only while a node is selected, and the event is always consumed.
    @Override
    public boolean onTrackballEvent(MotionEvent event) {

        if (nodeController.getMapModel() != null) {
            Float x = event.getX();
            Float y = event.getY();

            NodeModel nextNode = null;

            MapModel mapModel = nodeController.getMapModel();
            if (Math.abs(x) > Math.abs(y)) {
                if (mapModel.state.getSelectedNode() != null) {

                    this.yCount = 0;

                    if (x > 0) {
                        nextNode = mapModel.state.getSelectedNode().getRight();
                            this.xCount = (this.xCount < 0) ? 0 : this.xCount;
                            this.xCount++;
                    } else {
                        nextNode = mapModel.state.getSelectedNode().getLeft();
                            this.xCount = (this.xCount > 0) ? 0 : this.xCount;
                            this.xCount--;
                     }
                }
            } else {
                if (mapModel.state.getSelectedNode() != null) {
                    this.xCount = 0;

                    if (y > 0) {
                        this.yCount = (this.yCount < 0) ? 0 : this.yCount;
                        this.yCount++;
                        nextNode = mapModel.state.getSelectedNode().getDown();
                    } else {
                        this.yCount = (this.yCount > 0) ? 0 : this.yCount;
                        this.yCount--;
                        nextNode = mapModel.state.getSelectedNode().getUp();
                    }
                }
            }

            // Only move the selection after several trackball steps in the
            // same direction.
            if (nextNode != null && (Math.abs(this.yCount) > 3 || Math.abs(this.xCount) > 3)) {

                this.xCount = 0;
                this.yCount = 0;

                SelectNodeCommand snc =  new SelectNodeCommand(nextNode);
                snc.isRedraw = false;
                snc.isQuickRedraw = true;
                nodeController.getCommandController().execute(snc);
                centreOverNode(nextNode);

                invalidate();
            }
        }
        return true;

    }

    // Try to invoke some GC.
    public void finishUp() {
        // No more events !
        _finishing = true;
        flingStop = true;
        onResizeListener = null;
        flinger = null;
        flingerHandler = null;
        dragManager = null;
        nodeController = null;
        
        try {
 
            if (touchController != null) {
                touchController.finishUp();
            }
            
        } catch (Exception e) {
        }
        
        touchController = null;
        touchState = null;
        nodeController = null;
        ops = null;
        System.gc();
    }

    // Consumes events without acting on them once finishUp has cleared the touch controller.
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // If controller in bad state we can do nothing, we would always return
        // true only to do nothing.
        return touchController == null ? true : touchController.dispatchTouchEvent(event);
    }

    @Override
    public void onLockAction() {
        // The view unlocks itself before telling ops, so ops sees it unlocked.
        unlock();
        ops.onLockAction();
    }

    @Override
    public void onPinchBegin(float x, float y) {
        // Records the map point under the fingers and its fraction across the viewport. With
        // viewport left 300, width 400, scale 2 and x 200, the point is 400 and zToXR is 0.25.
        nodeController.getMapModel().style.scale = scale;
        zToPointX = -(getViewportX()) + x / nodeController.getMapModel().style.scale;
        zToPointY = -(getViewportY()) + y / nodeController.getMapModel().style.scale;
        zToXR = (1d / viewport.width()) * (zToPointX - viewport.left);
        zToYR = (1d / viewport.height()) * (zToPointY - viewport.top);

        touchState.isPinching = true;
    }

    @Override
    /**
     * Handles a tap by selecting whatever was hit.
     * 
     * @param showPress to know the context of the
     * tap event.
     */
    public boolean onTap(float x, float y, boolean showPress) {

        boolean consumed = true;
        NodeModel selectedNode;
        DockModel selectedDock;
        LinkModel selectedLink;
        ICollisionModel collided;

        if (nodeController != null) {
            if (nodeController.getMapModel() != null) {
                Set<CollisionController.ScreenObject> detect;
                x = x / nodeController.getMapModel().style.scale;
                y = y / nodeController.getMapModel().style.scale;

                detect = EnumSet.of(CollisionController.ScreenObject.NODE);
                // Special code for advanced select mode selecting a line.
                if (ops.isLinkMode()) {
                    detect = EnumSet.of(CollisionController.ScreenObject.LINK);
                    detect.add(CollisionController.ScreenObject.NODE);
                }

                collided = detectCollision(x, y, detect);

                if (collided instanceof NodeModel) {
                    selectedNode = (NodeModel) collided;
                    ops.selectNode(selectedNode);
                } else if (collided instanceof DockModel) {
                    selectedDock = (DockModel) collided;
                    if (!showPress) {
                        ops.selectDock(selectedDock);
                    }
                } else if (collided instanceof LinkModel) {
                    selectedLink = (LinkModel) collided;
                    ops.selectLink(selectedLink, true);
                    consumed = true;
                } else if (!(collided instanceof ControlPoint)) {
                    consumed = false;
                }
            }
        }

        return consumed;
    }

    @Override
    public void onDoubleTap(float x, float y) {
        NodeModel selectedNode;
        ICollisionModel collided;

        x = x / nodeController.getMapModel().style.scale;
        y = y / nodeController.getMapModel().style.scale;

        collided = detectCollision(x, y, EnumSet.of(
            CollisionController.ScreenObject.LINK, 
            CollisionController.ScreenObject.NODE));

        if (collided instanceof NodeModel) {
            selectedNode = (NodeModel) collided;
            ops.onDoubleTap(selectedNode, getNearestNode(x, y));
        } else {
            ops.onDoubleTap(null, getNearestNode(x, y));
        }
    }

    @Override
    public void onDrag(float x, float y, float distanceX, float distanceY) {
        // Forwards screen position and movement to the drag manager, then redraws.
        dragManager.dragByXY(x, y, distanceX, distanceY);
        invalidate();
    }

    public void onFling() {
    }

    @Override
    public void onFlingerStop() {
        // The fling thread checks this flag before each step and exits.
        flingStop = true;
    }

    @Override
    public void onPinchIn(float x, float y) {
        // A positive delta raises the scale: steps of 0.05 above 0.7 and 0.025 at or below it.
        pinchZoom((getScale() > 0.7f) ? 0.05f : 0.025f, x, y);
    }

    @Override
    public void onPinchOut(float x, float y) {
        // Mirrors onPinchIn with negative deltas, lowering the scale.
        pinchZoom((getScale() > 0.7f) ? -0.05f : -0.025f, x, y);
    }

    @Override
    public void onPinchEnd() {
        // Clearing fastScale lets onDraw resume recording lastViewport, so unchanged frames can be
        // blitted again.
        this.nodeController.getMapModel().style.fastScale = false;
        touchState.isPinching = false;
        invalidate();
    }

    @Override
    public void onScroll(float distanceX, float distanceY) {
        scroll(distanceX, distanceY);
    }

    /**
     * A basic locking mechanism to control UI state changes when the user begins
     * doing something.
     */
    public void lock() {
        // The lock lives in the TouchState shared with the TouchInterpretor.
        touchState.isLocked = true;
    }

    public void unlock() {
        touchState.isLocked = false;
    }
    
    public boolean isLocked() {
        return touchState.isLocked;
    }
    
    @Override
    public void onLongPress(float x, float y) {
        // Only node hits are forwarded to ops.
        ICollisionModel collided = detectCollision(
            x / nodeController.getMapModel().style.scale,
            y / nodeController.getMapModel().style.scale,
            EnumSet.of(CollisionController.ScreenObject.NODE));
        if (collided instanceof NodeModel) {
            ops.onLongPress((NodeModel) collided);
        }
        if (collided instanceof DockModel) {
        }
    }

    @Override
    public void onEndDrag() {
        // Ends whichever node or link drag is active.
        dragManager.endDrag();
    }

    public int getResizedWidth() {
        // Sizes are in screen pixels and stay 0 until the first non-zero size change.
        return vW;
    }

    public int getResizedHeight() {
        return vH;
    }

    public void clearLock() {
        // Delegates to the touch controller only while the shared state is locked.
        if (touchState.isLocked) {
            touchController.clearLock();
        }
    }

    @Override
    public void onTouchDown(float x, float y) {
        if (nodeController.getMapModel() != null) {
            ICollisionModel hit = detectCollision(
                x / nodeController.getMapModel().style.scale,
                y / nodeController.getMapModel().style.scale, 
                EnumSet.of(CollisionController.ScreenObject.LINK));
            if (hit instanceof ControlPoint) {
                touchState.isControlPointDragging = true;
                controlPointDrag = (ControlPoint) hit;
                positionCommand = new PositionControlPointCommand(controlPointDrag.link, (ControlPoint) hit, null);
            }
        }
    }

    @Override
    public void onDragControlPoint(float x, float y) {
        if (controlPointDrag != null) {
            // Positions are divided by scale to turn them into map units before the point is
            // moved.
            controlPointDrag.drag(x / getScale(), y / getScale());
        }
        invalidate();
    }

    @Override
    public void invalidate() {
        // Emptying lastViewport forces a full redraw on the next onDraw
        // without resetting the rest of the drawing state.
        lastViewport.setEmpty();
        super.invalidate();
    }

    @Override
    public void onEndControlPointDrag() {
        // The command gets the control point's final state as its destination and runs through the
        // command controller.
        if (positionCommand != null) {
            positionCommand.setDest(controlPointDrag);
            nodeController.getCommandController().execute(positionCommand);
        }
    }

    // Entry point for node drags started from outside the view; the callback learns whether the
    // node was attached.
    public void startDragging(NodeModel node, TrayDragResultCallback callback) {
        dragManager.beginDrag(node, callback);
    }

    /**
     * Set to true when the app is in the middle of dragging a node.
     * 
     * @param dragging true or false.
     */
    public void setDragging(boolean dragging) {
        // Passes the flag to the touch controller, which interprets later gestures accordingly.
        touchController.setDragging(dragging);
    }

    public DragManager getDragManager() {
        return dragManager;
    }
}
