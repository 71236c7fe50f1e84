/*
 * Turns edits on a mind map into command objects run through a CommandController, and keeps the
 * MapModel, its HorizontalLayout and its CollisionController in step. setMapModel must be called
 * before most methods, since they dereference mapModel and its link storage. Edits made of several
 * commands (copy, cut, add node, auto style) are wrapped between begin() and finished() on the
 * command controller. Lower-level methods such as appendNodeToDock, orphanNode and removeNode
 * change the node tree directly without creating commands. The selection and the dirty and redraw
 * flags live on mapModel and its state.
 */
package com.prilenex.android.mapping.controllers;

import android.content.Context;
import android.graphics.Rect;

import com.prilenex.android.mapping.command.CopyCommand;
import com.prilenex.android.mapping.command.CutCommand;
import com.prilenex.android.mapping.command.InsertCommand;
import com.prilenex.android.mapping.command.MoveCommand;
import com.prilenex.android.mapping.command.PasteCommand;
import com.prilenex.android.mapping.command.SelectNodeCommand;
import com.prilenex.android.mapping.command.ShiftDownCommand;
import com.prilenex.android.mapping.command.ShiftUpCommand;
import com.prilenex.android.mapping.command.StyleCommand;
import com.prilenex.android.mapping.layouts.HorizontalLayout;
import com.prilenex.android.mapping.models.DockModel;
import com.prilenex.android.mapping.models.LinkModel;
import com.prilenex.android.mapping.models.MapModel;
import com.prilenex.android.mapping.models.NodeModel;
import com.prilenex.android.mapping.models.NodeStyle;
import com.prilenex.android.mapping.models.StyleOptions;

import java.util.Iterator;

public class OperationController {

	/**
	 * Direction codes for navigateMap; any other value falls to the default case and selects
	 * nothing.
	 */
	public static final int UP = 0;
	public static final int DOWN = 1;
	public static final int LEFT = 2;
	public static final int RIGHT = 3;
	public DisplayController display;
	public HorizontalLayout mapLayout;
	public CollisionController collisionController;
	private CommandController commandController;
	private MapModel mapModel;
	private OnMapDirtyListener onMapDirtyListener;

	public OperationController(Context context) {
		display = new DisplayController();
		commandController = new CommandController(this, context);
	}

	public HorizontalLayout getMapLayout() {
		return mapLayout;
	}

	public void setMapLayout(HorizontalLayout mapLayout) {
		this.mapLayout = mapLayout;
	}

	public MapModel getMapModel() {
		return mapModel;
	}

	public void setMapModel(MapModel mapModel) {
		this.mapModel = mapModel;

		if (mapModel != null) {
			// Each new model gets a fresh layout and collision controller bound to its own link
			// storage and the shared display.
			mapLayout = new HorizontalLayout(display, mapModel.linkStorage);
			collisionController = new CollisionController(display, mapModel.linkStorage);
		} else {
			mapLayout = null;
		}
	}

	public CommandController getCommandController() {
		return commandController;
	}

	public void copyNode(NodeModel node) {
		if (node != null) {
			// If begin throws, the error is only printed; the copy command still runs and finished
			// is still called.
			try {
				commandController.begin();
			} catch (Exception e) {
				e.printStackTrace();
			}
			CopyCommand cc = new CopyCommand(node);
			commandController.execute(cc);
			commandController.finished();
		}
	}

	public void cutNode(NodeModel node) {
		if (node != null) {
			Boolean finishTransaction = true;
			try {
				// Starting transaction
				commandController.begin();
			} catch (Exception e) {
				finishTransaction = false;
				e.printStackTrace();
			}
			CutCommand cc = new CutCommand(node);
			// The parent is read before the cut runs, so the choice of node to select does not
			// depend on the node's state after cutting.
			NodeModel nNode = node.parentNode;
			commandController.execute(cc);

			// Select the parent node (or the root if there isn't a parent).
			if ((nNode == null) && (mapModel.floatingNodes.get(0) != null)) {
				nNode = mapModel.floatingNodes.get(0);
			}

			if (nNode != null) {
				SelectNodeCommand snc = new SelectNodeCommand(nNode);
				commandController.execute(snc);
			}

			// Only finish transaction if we started it
			if (finishTransaction) {
				commandController.finished();
			}
		}
	}

	public void pasteNode(NodeModel parentNode, NodeModel node, boolean eraseCB) {
		// The paste runs only when parentNode.isDescendant(node) is false, parentNode.isDescendant
		// accepts the first floating node, and node is not parentNode; otherwise nothing happens.
		if ((parentNode != null) && (node != null) && (parentNode.isDescendant(node) == false) && (parentNode.isDescendant(mapModel.floatingNodes.get(0)) == true) && (node != parentNode)) {
			// Moves the node's bounds to (0,0), keeping width and height, before the paste command
			// receives it.
			node.bounds.offsetTo(0, 0);
			PasteCommand pc = new PasteCommand(parentNode, node, mapModel, eraseCB);
			commandController.execute(pc);
		}
	}

	public NodeModel selectLeft(NodeModel node) {
		NodeModel nextNode = null;
		if (node == null) {
			nextNode = null;
		} else {
			nextNode = node.getLeft();
			if (nextNode == null)
				nextNode = null;
			else {
				SelectNodeCommand snc = new SelectNodeCommand(nextNode);
				// Arrow-key selection asks for a redraw; navigateMap leaves isRedraw at its
				// default.
				snc.isRedraw = true;
				commandController.execute(snc);
			}
		}
		return nextNode;
	}

	public NodeModel selectRight(NodeModel node) {
		NodeModel nextNode = null;
		if (node == null) {
			nextNode = null;
		} else {
			// The neighbour is taken from the currently selected node in map state; the node
			// argument is only checked for null.
			nextNode = mapModel.state.getSelectedNode().getRight();
			if (nextNode == null)
				nextNode = null;
			else {
				SelectNodeCommand snc = new SelectNodeCommand(nextNode);
				snc.isRedraw = true;
				commandController.execute(snc);
			}
		}
		return nextNode;
	}

	public NodeModel selectUp(NodeModel node) {
		NodeModel nextNode = null;
		if (node == null) {
			nextNode = null;
		} else {
			nextNode = mapModel.state.getSelectedNode().getUp();
			if (nextNode == null)
				nextNode = null;
			else {
				SelectNodeCommand snc = new SelectNodeCommand(nextNode);
				snc.isRedraw = true;
				commandController.execute(snc);
			}
		}
		return nextNode;
	}

	public NodeModel selectDown(NodeModel node) {
		NodeModel nextNode = null;
		if (node == null) {
			nextNode = null;
		} else {
			nextNode = mapModel.state.getSelectedNode().getDown();
			if (nextNode == null) {
				nextNode = null;
			} else {
				SelectNodeCommand snc = new SelectNodeCommand(nextNode);
				snc.isRedraw = true;
				commandController.execute(snc);
			}
		}
		return nextNode;
	}

	public boolean shiftUp(NodeModel node) {
		boolean result = false;
		if (node != null) {
			// if this node is not the first node of a given
			// sub-node structure, we switch them
			if (node.getUp() != null) {
				ShiftUpCommand suc = new ShiftUpCommand(node);
				commandController.execute(suc);
				result = true;
			}
			// this is the first sibling in the dock,
			// so lets switch docks
			else {
				// With no sibling above, the result is whatever switchDock reports.
				result = switchDock(node, false);
			}
		}
		return result;
	}

	public boolean shiftDown(NodeModel node) {
		// Starts true, so a shift that finds a sibling below and runs the command reports success.
		boolean result = true;
		if (node == null) {
			result = false;
		} else {
			// if this node is not the last node of a given
			// sub-node structure, we switch them
			if (node.getDown() != null) {
				ShiftDownCommand sdc = new ShiftDownCommand(node);
				commandController.execute(sdc);
			}
			// this is the last sibling in the dock,
			// so lets switch docks
			else {
				result = switchDock(node, true);
			}
		}
		return result;
	}

	/**
	 * Moves the node to the other dock of its owner (pDock to sDock or back). Returns true
	 * whenever the node has a dock with an owner, even when the owner has no sDock and nothing
	 * moves.
	 */
	public boolean switchDock(NodeModel node, boolean top) {
		DockModel destDock;
		boolean result = false;
		if ((node != null) && (node.dock != null) && (node.dock.node != null)) {
			if (node.dock.node.sDock != null) {
				if (node.dock == node.dock.node.pDock) {
					destDock = node.dock.node.sDock;
				} else {
					destDock = node.dock.node.pDock;
				}
				NodeModel pNode = node.dock.node;
				// A new Rect is all zeros; with top its top becomes -1. appendNodeToDock in this
				// class treats a top of 0 as an append and any other top as an ordered insert.
				Rect pos = new Rect();
				if (top) {
					pos.offset(0, -1);
				}
				MoveCommand mnc = new MoveCommand(node, pNode, pos, destDock);
				commandController.execute(mnc);
			}
			result = true;
		}
		return result;
	}

	public LinkModel addLink(LinkModel link) {
		mapModel.linkStorage.putLink(link);
		// Collisions are registered again after each added link, so the collision controller sees
		// the new link.
		mapModel.linkStorage.registerCollisions(collisionController);
		return link;
	}

	public NodeModel addNode(NodeModel parentNode) {
		NodeModel model = null;
		if (parentNode != null) {
			String defaultNodeText = null;
			model = new NodeModel(defaultNodeText, mapModel.style, mapModel);
			model.setNew(true);
			model.getDirty().setAll(true);
			// Starts from a copy of the map's default style, then takes the parent's colours.
			NodeStyle style = new NodeStyle(model.style);

			style.colour = parentNode.style.colour;
			style.textColour = parentNode.style.textColour;
			// we carry over the settings from the first sub-node ...
			if (parentNode.subNodes != null && parentNode.subNodes.size() > 0 && parentNode.parentNode != null) {
				style.textSize = parentNode.subNodes.get(0).style.textSize;
				style.graphic = parentNode.subNodes.get(0).style.graphic;
				style.colour = parentNode.subNodes.get(0).style.colour;
				style.textColour = parentNode.subNodes.get(0).style.textColour;
			}
			model.style = style;
			model.applyStyle();
			try {
				commandController.begin();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Resize the new node
			model.graphic.resize();
			// The insert is marked dirty but not redraw, and layout and dock positions are
			// computed after it runs.
			InsertCommand insert = new InsertCommand(model, parentNode, null, null, false);
			insert.isDirty = true;
			insert.isRedraw = false;
			commandController.execute(insert);
			// relayout
			mapLayout.validate(mapModel);
			// set the position of the new dock
			model.dock.setNodePositions(mapModel.linkStorage);
			// Both map flags are cleared after the insert, layout and positioning.
			mapModel.redraw = false;
			mapModel.dirty = false;
			mapModel.setNodeID(model, false);
		}
		return model;
	}

	/**
	 * Floating nodes get graphic 1; everything under them is styled by depth through depthStyle,
	 * all inside one begin/finished pair.
	 */
	public void autoStyle() {
		Iterator<NodeModel> fit = mapModel.floatingNodes.iterator();
		try {
			// Any exception from begin is ignored silently here.
			commandController.begin();
		} catch (Exception e) {
		}
		;
		while (fit.hasNext()) {
			NodeModel fNode = fit.next();
			NodeStyle mStyle = new NodeStyle(fNode.style);
			// root graphic
			mStyle.graphic = 1;
			StyleCommand sc = new StyleCommand(fNode, mStyle, false);
			commandController.execute(sc);
			if (fNode.subNodes != null) {
				Iterator<NodeModel> sit = fNode.subNodes.iterator();
				while (sit.hasNext()) {
					NodeModel sNode = sit.next();
					depthStyle(sNode);
				}
			}
		}
		commandController.finished();
	}

	/**
	 * Picks the graphic from depth: a node with no parent gets 1, a child of a top-level node gets
	 * 0, and anything deeper gets 3. Example: root R, child A, grandchild B gives A graphic 0 and
	 * B graphic 3.
	 */
	private void depthStyle(NodeModel node) {
		NodeStyle nStyle = new NodeStyle(node.style);
		// graphic depends on the depth: root, main topic, sub-topic
		if (node.parentNode == null) {
			nStyle.graphic = 1;
		} else if (node.parentNode.parentNode == null) {
			nStyle.graphic = 0;
		} else {
			nStyle.graphic = 3;
		}
		StyleCommand sc = new StyleCommand(node, nStyle, false);
		commandController.execute(sc);
		if (node.subNodes != null) {
			Iterator<NodeModel> it = node.subNodes.iterator();
			while (it.hasNext()) {
				NodeModel sNode = it.next();
				depthStyle(sNode);
			}
		}
	}

	/**
	 * Each disabled option copies the node's current value into the passed style, so that field
	 * stays unchanged. The same style object is reused in the recursion, so each sub-node refills
	 * the disabled fields with its own values. Example: doFontSize false, node size 12, child size
	 * 10: both keep their size.
	 */
	public void setStyle(NodeModel node, NodeStyle style, boolean quick, boolean doSub, boolean undoable, StyleOptions options) {
		if (!options.doGraphic)
			style.graphic = node.style.graphic;
		if (!options.doFontSize)
			style.textSize = node.style.textSize;
		if (!options.doFontStyle) {
			style.textBold = node.style.textBold;
			style.textItalic = node.style.textItalic;
			style.textStrike = node.style.textStrike;
		}
		if (!options.doFontColour)
			style.textColour = node.style.textColour;
		if (!options.doGraphicColour)
			style.colour = node.style.colour;
		if (!options.doIcons)
			style.icons = node.style.icons;

		// The command gets a snapshot, so later changes to style during the recursion do not alter
		// this node's command.
		NodeStyle newStyle = new NodeStyle(style);
		StyleCommand subStyleCommand = new StyleCommand(node, newStyle, true);
		// A quick change marks neither dirty nor redraw.
		if (quick) {
			subStyleCommand.isDirty = false;
			subStyleCommand.isRedraw = false;
		}
		subStyleCommand.undoable = undoable;
		commandController.execute(subStyleCommand);
		// we run through all the sub-nodes and set the
		// style for each
		if (node.subNodes != null & doSub) {
			Iterator<NodeModel> sit = node.subNodes.iterator();
			while (sit.hasNext()) {
				NodeModel sNode = sit.next();
				setStyle(sNode, style, quick, doSub, undoable, options);
			}
		}
	}

	public void selectNode(NodeModel node) {
		mapModel.state.setSelectedNode(node);
		// Selecting a node with a dynamic task resets that task's change mask to 0.
		if (node != null && node.hasTask() && node.getTask().isDyanmicTask()) {
			node.getTask().setChangeMask(0);
		}
	}

	public void selectDock(DockModel dock) {
		mapModel.state.setSelectedDock(dock);
	}

	public void dirty() {
		mapModel.dirty = true;
	}

	public void redraw() {
		mapModel.redraw = true;
	}

	/**
	 * Sets the same flag as redraw.
	 */
	public void quickRedraw() {
		mapModel.redraw = true;
	}

	/**
	 * Detaches the node from its dock's owner and adds it to the floating nodes only if it is not
	 * already there.
	 */
	public void orphanNode(NodeModel node) {
		if (node.dock != null) {
			node.dock.node.removeSub(node);
		}
		if (!mapModel.floatingNodes.contains(node)) {
			mapModel.floatingNodes.add(node);
		}
	}

	public void appendNode(NodeModel parentNode, NodeModel node) {
		if (parentNode != null) {
			if (node.dock != null) {
				// Re-appending to the same parent is a no-op; a node under another parent is
				// detached first.
				if (node.dock.node == parentNode) {
					return;
				} else {
					orphanNode(node);
				}
			}
			parentNode.addSub(node);
		}
	}

	/**
	 * A position.top of 0 appends at the end. Otherwise the node is inserted before the first
	 * sibling in the same dock whose vertical midpoint is at or below top. Example: siblings at
	 * top 0 height 20 (mid 10) and top 30 height 20 (mid 40); top 25 passes the first and stops at
	 * the second, giving index 1.
	 */
	public void appendNodeToDock(DockModel dock, NodeModel node, Rect position) {
		if (node.dock != null) {
			// if we are going to attach a node to the same dock
			// then we simply need to reset the drag path of its join
			if (node.dock == dock) {
				// Re-attaching to the same dock keeps the node's place and only resets its join's
				// drag path.
				dock.joins.get(node).graphic.setDragPath();
				return;
			} else {
				orphanNode(node);
			}
		}
		node.setDirection(dock.direction);
		if (dock.node.subNodes == null) {
			dock.node.initSubNodes();
		}
		if (position.top != 0) { // not appending
			int index = 0;
			Iterator<NodeModel> nit = dock.node.subNodes.iterator();
			while (nit.hasNext()) {
				NodeModel sNode = nit.next();
				if ((sNode.dock == dock) && (position.top <= (sNode.bounds.top + (sNode.bounds.height() / 2))) && (sNode != node)) {
					break;
				}
				// The index counts every sub-node, including those in other docks, because it
				// indexes the full subNodes list.
				index++;
			}
			// If no sibling matched, index equals the list size and the node goes to the end.
			dock.node.subNodes.add(index, node);
			dock.join(node);
			// Joins are rebuilt after a mid-list insert, while an append only sets up the new
			// join's drag path.
			dock.rebuildJoins();
		} else {
			dock.node.subNodes.add(node);
			dock.join(node);
			dock.joins.get(node).graphic.setDragPath();
		}
		// Once attached, the node takes the dock's owner as its parent and leaves the floating
		// list.
		node.parentNode = dock.node;
		if (mapModel.floatingNodes.contains(node)) {
			mapModel.floatingNodes.remove(node);
		}
	}

	/**
	 * Only nodes with a parent are removed; floating nodes are left as they are. The node's ID is
	 * unset before it is detached.
	 */
	public void removeNode(NodeModel node) {
		if (node.parentNode != null) {
			mapModel.unsetNodeID(node, true);
			if (node.parentNode != null) {
				node.parentNode.removeSub(node);
			}
		}
	}

	public NodeModel navigateMap(NodeModel node, int direction) {
		NodeModel nextNode = null;
		if (node == null) {
			nextNode = null;
		} else {
			nextNode = null;
			switch (direction) {
			case UP: {
				nextNode = node.getUp();
				break;
			}
			case DOWN: {
				nextNode = node.getDown();
				break;
			}
			case LEFT: {
				nextNode = node.getLeft();
				break;
			}
			case RIGHT: {
				nextNode = node.getRight();
				break;
			}
			default:
				break;
			}
			if (nextNode != null) {
				SelectNodeCommand snc = new SelectNodeCommand(nextNode);
				getCommandController().execute(snc);
			}
		}
		return nextNode;
	}

	public void removeLink(LinkModel link) {
		mapModel.linkStorage.removeLink(link);
	}

	public void setOnMapDirtyListener(OnMapDirtyListener onMapDirtyListener) {
		this.onMapDirtyListener = onMapDirtyListener;
	}

	public void notifyMapDirtied(MapModel map) {
		// The listener is optional; with none set, the notice is dropped.
		if (onMapDirtyListener != null) {
			onMapDirtyListener.onMapDirty(map);
		}
	}

	public interface OnMapDirtyListener {
		void onMapDirty(MapModel map);
	}
}
