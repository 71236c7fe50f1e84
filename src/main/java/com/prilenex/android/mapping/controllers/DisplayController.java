/*
 * Keeps the screen rects registered for docks and nodes, and derives from them which nodes lie in
 * a viewport and how large the map is. getVisible caches its result in a reused list, keyed on the
 * last viewport and the floating node count; invalidate forces the next call to rebuild it. A
 * separate static pass renders node caches over each floating node tree.
 */
package com.prilenex.android.mapping.controllers;

import android.graphics.Rect;

import com.prilenex.android.mapping.models.DockModel;
import com.prilenex.android.mapping.models.ILinkStorage;
import com.prilenex.android.mapping.models.LinkModel;
import com.prilenex.android.mapping.models.MapModel;
import com.prilenex.android.mapping.models.Model;
import com.prilenex.android.mapping.models.NodeModel;

import java.util.ArrayList;
import java.util.List;

public class DisplayController {
	private static final int BOUNDS_PADDING = 10;
	
	private int floatingCount;
	public List<RectModel> iRectList = new ArrayList<RectModel>();
	private ArrayList<NodeModel> visibleList = new ArrayList<NodeModel>();
	private ArrayList<LinkModel> links = new ArrayList<LinkModel>();
	private Rect lastViewport = new Rect();

	private DockModel cDock;
	private Model cModel;
	public ArrayList<NodeModel> floatingNodes = new ArrayList<NodeModel>();

	/**
	 * The getVisible cache is not reset here, so an unchanged viewport and floating count still
	 * return the previous list.
	 */
	public void clear() {
		iRectList.clear();
	}

	public void deregisterIRect(Rect iRect) {}
	
	public void registerIRect(Rect iRect, Model model) {
		iRectList.add(new RectModel(iRect, model));
	}

	/**
	 * Each floating node and, recursively, each of its subNodes get drawCache at the given scale.
	 */
	public static void generateCaches(MapModel map, float scale) {
		for (NodeModel node : map.floatingNodes) {
			generateCache(node, scale);
		}
	}

	private static void generateCache(NodeModel node, float scale) {
		node.graphic.drawCache(scale);
		if (node.subNodes != null) {
			for (NodeModel sNode : node.subNodes) {
				generateCache(sNode, scale);
			}
		}
	}

	/**
	 * True if this dock or any dock above it, reached through dock.node.dock, is collapsed; the
	 * walk stops at a node without a dock.
	 */
	private static boolean isCollapsed(DockModel dock) {
		// either it's folded and we don't care if dock above is
		// or dock above is folded or has a fold ancestor, cuz this 
		// dock was hidden with that fold
		return dock.collapsed ? true : dock.node.dock != null ? isCollapsed(dock.node.dock) : false;
	}

	/**
	 * The returned list is the shared field and is refilled on every call, so a caller's earlier
	 * result changes too.
	 */
	public ArrayList<LinkModel> getLinks(ArrayList<NodeModel> nodes, ILinkStorage linkStorage) {
		links.clear();
		links.addAll(linkStorage.getLinks().values());
		return links;
	}

	// forces the next getVisible call to recompute
	public void invalidate() {
		// All-zero coordinates stop the cache check from matching any viewport except an all-zero
		// one.
		lastViewport.setEmpty();
	}
	
	public void forceLayout(NodeModel node) {}

	/**
	 * Return only nodes contained within the viewport
	 */
	public ArrayList<NodeModel> getVisible(Rect viewport, ILinkStorage linkStorage) {
		// Coordinates are compared, so a new Rect with the same bounds hits the cache; new
		// registrations alone do not cause a rebuild.
		if (viewport.equals(lastViewport) && floatingCount == floatingNodes.size())
			return visibleList;

		// flush the previous & continue
		lastViewport.set(viewport);
		floatingCount = floatingNodes.size();
		visibleList.clear();
		lastViewport = new Rect(viewport);
		for (RectModel rectModel : iRectList) {
			final Rect iRect = rectModel.getRect();
			if (Rect.intersects(viewport, iRect)) {
				cModel = rectModel.getModel();
				
				if (cModel instanceof DockModel) {
					cDock = (DockModel) cModel;
					// A dock hidden by its own fold or an ancestor's fold, or one without joins,
					// adds nothing, not even its own node.
					if (isCollapsed(cDock) || cDock.joins == null)
						continue;
					
					cDock.setNodePositions(linkStorage);
					for (NodeModel node : cDock.joins.keySet()) {
						if (Rect.intersects(viewport, node.visibleBounds)) {
							if (!visibleList.contains(node)) {
								visibleList.add(node);
							}	
						}
					}
					
					// The dock's own node is added whether or not its bounds meet the viewport,
					// because its dock rect did.
					if (!visibleList.contains(cDock.node)) {
						visibleList.add(cDock.node);
					}	
				} else if (cModel instanceof NodeModel) {
					if (!visibleList.contains(cModel)) {
						visibleList.add((NodeModel) cModel);
					}	
				}
			}
		}
		
		visibleList.addAll(floatingNodes);
		return visibleList;
	}

	public Rect calculateMapBounds(MapModel map) {
		// Starting from an empty Rect keeps the origin inside the result: one rect (50, 60, 200,
		// 300) gives (0, 0, 200, 300), which becomes (-10, -10, 210, 310) after padding.
		final Rect bounds = new Rect();
		
		for (RectModel rectModel : iRectList) {
			final Rect iRect = rectModel.getRect();
			
			if (iRect.top < bounds.top) {
				bounds.top = iRect.top;
			}
			if (iRect.left < bounds.left) {
				bounds.left = iRect.left;
			}
			if (iRect.bottom > bounds.bottom) {
				bounds.bottom = iRect.bottom;
			}
			if (iRect.right > bounds.right) {
				bounds.right = iRect.right;
			}
		}

		for (LinkModel link : map.linkStorage.getLinks().values()) {
			final Rect bb = link.graphic.getBounds();
			if (bb.top < bounds.top) {
				bounds.top = bb.top;
			}
			if (bb.left < bounds.left) {
				bounds.left = bb.left;
			}
			if (bb.bottom > bounds.bottom) {
				bounds.bottom = bb.bottom;
			}
			if (bb.right > bounds.right) {
				bounds.right = bb.right;
			}
		}

		bounds.left -= BOUNDS_PADDING;
		bounds.top -= BOUNDS_PADDING;
		bounds.right += BOUNDS_PADDING;
		bounds.bottom += BOUNDS_PADDING;
		
		return bounds;
	}
	
    /**
     * Pairs a registered rect with its model; the Rect is kept by reference, so later changes to
     * the caller's object affect visibility tests.
     */
    private static class RectModel {
		private final Rect rect;
		private final Model model;

		public RectModel(Rect rect, Model model) {
			this.rect = rect;
			this.model = model;
		}
		
		public Model getModel() {
			return model;
		}
		
		public Rect getRect() {
			return rect;
		}
	}
}
