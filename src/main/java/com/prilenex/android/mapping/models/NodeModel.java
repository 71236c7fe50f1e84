/*
 * Holds one node of a mind map: its text, note, link, style, task, image and attachments, plus the
 * docks that tie it to its parent and children. A node is joined to a dock on its parent (`dock`)
 * and owns a primary dock (`pDock`); a master node also owns a secondary, left-facing dock
 * (`sDock`), so children can sit on either side. `addSub`, `removeSub` and `flattenSubnodes` keep
 * the child list, the dock joins and the child directions in step. `applyStyle` swaps the drawing
 * graphic to match `style.graphic`, and the `toXML` methods write the node and its subtree out.
 * Navigation methods walk the same dock structure to find neighbouring nodes.
 */
package com.prilenex.android.mapping.models;

import android.content.Context;
import android.graphics.Rect;
import android.net.Uri;

import com.prilenex.android.mapping.App;
import com.prilenex.android.mapping.UriHelper;
import com.prilenex.android.mapping.file.formats.Freemind;
import com.prilenex.android.mapping.file.formats.PrileNexWriter;
import com.prilenex.android.mapping.views.graphics.DockGraphic;
import com.prilenex.android.mapping.views.graphics.DockSpiderGraphic;
import com.prilenex.android.mapping.views.graphics.NodeBasicGraphic;
import com.prilenex.android.mapping.views.graphics.NodeGraphic;
import com.prilenex.android.mapping.views.graphics.NodeMasterGraphic;
import com.prilenex.android.mapping.views.graphics.NodeOvalGraphic;
import com.prilenex.android.mapping.views.graphics.NodeTextGraphic;

import java.io.File;
import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.client.utils.URIUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xmlpull.v1.XmlSerializer;

public class NodeModel extends Model implements Serializable, ICollisionModel {

	private static final long serialVersionUID = 1L;

	private static final String TAG = "NodeModel";

	/**
	 * Drawing object for this node; `applyStyle` replaces it with a different class whenever
	 * `style.graphic` asks for another shape.
	 */
	public NodeGraphic graphic = null;
	private String text = null;
	public NodeModel parentNode;
	public ArrayList<NodeModel> subNodes = null;
	/**
	 * Size and offset of the node itself; `absBounds` holds its absolute map position and is what
	 * collision tests use.
	 */
	public Rect bounds = null;
	public Rect absBounds = null;
	public Rect visibleBounds = null;
	public int padding;
	public int state = NodeState.NONE;
	/**
	 * Dock on the parent that this node is joined to; null for the root, which is how `getRoot`,
	 * `isVisible` and `getLeft` recognise the top of the tree.
	 */
	public DockModel dock = null;
	/**
	 * Primary dock for this node's own children, created with direction 0 in the constructor and
	 * never removed.
	 */
	public DockModel pDock = null;
	/**
	 * Secondary dock with direction -1, present only while the node is a master (see `setMaster`);
	 * children joined to it are drawn on the left.
	 */
	public DockModel sDock = null;
	public NodeStyle style = null;
	public MapStyle mapStyle = null;
	public String richContent = null;
	public String htmlNotes = null;
	/**
	 * Every dock this node owns: always `pDock`, plus `sDock` when it exists. Style and collapse
	 * resets loop over this list.
	 */
	public ArrayList<DockModel> allDocks = null;
	
	/*
	 * The id of the node, including the "ID_" prefix.
	 */
	private String id = null;
	
	/**
	 * Set to true at the end of `copy`, so copied nodes are marked for forced positioning.
	 */
	public boolean forcePosition = false;

	private String link = null;

	/**
	 * A flag to mark this node as a "new" node.
	 */
	private boolean isNew = false;

	private TaskModel mTask = null;
	private ImageModel mImage = null;
	private Set<AttachmentModel> mAttachments = null;
	private FeatureModel mFeature = null;
	/**
	 * Change tracking for this node; `copy` gives the copy its own `DirtyModel` built from the
	 * source's.
	 */
	private DirtyModel mDirty;
	
	public boolean colourBand = false;
	
	/**
	 * Builds a node with a fresh primary dock, default style and empty bounds. If `initNG` is
	 * false no graphic is created, so callers must supply one before anything calls `graphic`. A
	 * random id from `generateID` is set first, then `idSetter`, when given, may replace or
	 * register it.
	 */
	public NodeModel(String text, boolean initNG, MapStyle mapStyle, INodeIDSetter idSetter) {
		this.setText(text);

		this.pDock = new DockModel(this, 0);
		this.allDocks = new ArrayList<DockModel>();
		this.allDocks.add(this.pDock);

		this.style = new NodeStyle();
		this.mapStyle = mapStyle;

		this.bounds = new Rect();
		this.absBounds = new Rect();
		this.visibleBounds = new Rect();
		
		if (initNG) {
			this.graphic = new NodeBasicGraphic(this);
		}

		// A node with no children keeps `subNodes` null; code that reads children therefore checks
		// for null first.
		this.subNodes = null; // don't create an empty list

		String id = generateID();
		this.setID(id);
		if (idSetter != null) {
			idSetter.setNodeID(this, false);
		}
		this.richContent = null;
		this.isNew = false;
		this.mDirty = new DirtyModel();
		mAttachments = new HashSet<AttachmentModel>();
		htmlNotes = null;
		
		// `textLabels` is declared near the end of the class but must be set here, or
		// `addTextLabel` would fail on a fresh node.
		textLabels = new ArrayList<TextLabelModel>();
	}
	

	/**
	 * Same as the main constructor with a `NodeBasicGraphic` created straight away.
	 */
	public NodeModel(String text, MapStyle mapStyle, INodeIDSetter idSetter) {
		this(text, true,mapStyle, idSetter); 
	}
	
	/**
	 * Deep copy method that is usually invoked from the constructor. 
	 * 
	 * Certain post-import actions such as loading map styles, modifying bounds etc will 
	 * need to be taken if using this.
	 * 
	 * @param source
	 * @param map
	 */
	public void copy(NodeModel source, MapModel map)
	{
		this.setText(source.getText());
		this.mapStyle = map.style;

		// deep clones
		if (source.link != null) {
			this.link = new String(source.link);
		} else {
			this.link = null;
		}
		if (source.style != null) {
			this.style = new NodeStyle(source.style);
		} else {
			this.style = null;
		}		
		if (source.mDirty != null) {
			this.mDirty = new DirtyModel(source.getDirty());
		} else {
			this.mDirty = null;
		}
		if (source.richContent != null) {
			this.richContent = new String(source.richContent);
		} else {
			this.richContent = null;
		}
		if (source.htmlNotes != null) {
			this.htmlNotes = new String(source.htmlNotes);
		} else {
			this.htmlNotes = null;
		}
		if (source.id != null) {
			this.id = new String(source.id);
		} else {
			this.id = null;
		}
		if (source.absBounds != null) {
			this.absBounds = new Rect(source.absBounds);
		} else {
			this.absBounds = null;
		}
		if (source.bounds != null) {
			this.bounds = new Rect(source.bounds);
		} else {
			this.bounds = null;
		}
		if (source.visibleBounds != null) {
			this.visibleBounds = new Rect(source.visibleBounds);
		} else {
			this.visibleBounds = null;
		}
		if (source.mTask != null) {
			this.mTask = new TaskModel(source.mTask, this, map);
		} else {
			this.mTask = null;
		}
		if (source.mImage != null) {
			this.mImage = new ImageModel(source.mImage);
		} else {
			this.mImage = null;
		}
		if (source.mAttachments != null) {
			this.mAttachments = new HashSet<AttachmentModel>(source.mAttachments);
		} else {
			this.mAttachments = null;
		}
		
		// The docks are rebuilt rather than reused, so the copy's children attach to docks that
		// this node owns.
		this.allDocks = new ArrayList<DockModel>();

		this.pDock = new DockModel(this, source.pDock.direction);
		this.pDock.collapsed = source.pDock.collapsed;
		this.pDock.bounds = new Rect(source.pDock.bounds);

		this.allDocks.add(this.pDock);
		
		if (source.sDock != null) {
			this.sDock = new DockModel(this, source.sDock.direction);
			this.sDock.bounds = new Rect(source.sDock.bounds);
			this.sDock.collapsed = source.sDock.collapsed;
			this.allDocks.add(this.sDock);
		} else {
			this.sDock = null;
		}

		// Each child is deep-copied through the copy constructor and re-joined on the matching
		// side. For example, a source child joined to the source's `sDock` gets direction -1, so
		// `addSubDirection` puts its copy on this node's `sDock`.
		if (source.subNodes != null) {
			this.subNodes = new ArrayList<NodeModel>();
			for (NodeModel subNode : source.subNodes) {
				NodeModel newSub = new NodeModel(subNode, map);
				Integer direction = 1;
				if (subNode.dock == source.sDock) {
					direction = -1;
				}
				this.addSubDirection(newSub, direction);
			}
		} else {
			this.subNodes = null; // don't create an empty list
		}
		// Registers the copied id with the map; `setNodeID` may change it, as the constructor
		// allows.
		if (map != null) {
			map.setNodeID(this, false); 
		}

		if (source.mFeature != null) {
			this.mFeature = source.mFeature; // shared reference, not copied
		} else {
			this.mFeature = null;
		}

		if(source.textLabels != null) {
			this.textLabels = new ArrayList<TextLabelModel>(source.textLabels);
		}
		
		// `applyStyle` may replace `graphic` with another class, so the invalidate and resize
		// calls that follow act on the graphic chosen for the copied style.
		this.mapStyle = map.style;
		applyStyle();
		this.graphic.invalidate();
		this.graphic.resize();
		if (dock != null) {
			this.dock.invalidate();
		}
		this.pDock.invalidate();
		if (this.sDock != null) {
			this.sDock.invalidate();
		}

		// Bounds are applied after the resize, so the node and the links that start here use the
		// new size.
		applyBounds(map.linkStorage);
		
		forcePosition = true;
	}
	
	
	/**
	 * Deep copy constructor.
	 * 
	 * Certain post-import actions such as loading map styles, modifying bounds etc will 
	 * need to be taken if using this.
	 * 
	 * @param source
	 * @param map
	 */
	public  NodeModel(NodeModel source, MapModel map) {
		// The delegated constructor creates a basic graphic and registers a new id with `map`;
		// `copy` then overwrites the text, id, style and docks with the source's values.
		this(new String(source.getText()), true, map.style, map);
		copy(source, map);
	}
	
	
	
	/*
	 * The id of the node, including the "ID_" prefix.
	 */
	public String getID() {
		return id;
	}
	
	/**
	 * Using the integer id, format string to base64 required by the "mind.jet" format
	 * @param id "ID_x"
	 * @return base64 string
	 */
	public static String getMjId(String id) {
		// Only ids with the "ID_" prefix are converted; anything else is returned unchanged.
		// Example: "ID_1234567890" leaves "1234567890", which is longer than 9 characters, so it
		// is cut to "12345678", zero-padded to "0000000012345678" and Base64-encoded. A
		// non-numeric suffix makes `parseInt` throw; the trace is printed and the original id
		// returned.
		if(id.startsWith("ID_")) {
			try {
				String temp = id.substring(3);
				if(temp.length() > 9) {
					temp = temp.substring(0, 8);
				}
				
				Integer idNum = Integer.parseInt(temp); 
				String mjID = String.format("%016d", idNum);
				return new String(Base64.encodeBase64(mjID.getBytes()));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return id;
	}
	
	/**
	 * Export ID to the Base64 used by mind.jet
	 */
	public String getMJID() {
		return getMjId(id);
	}

	/**
	 * Turning master on replaces the text graphic code 3 with the master code 1, adds a
	 * left-facing `sDock`, sets text size 16 and switches every dock to spider graphics. Turning
	 * it off removes `sDock` and returns every dock to `DockGraphic`. Children still joined to a
	 * removed `sDock` are not moved here; `flattenSubnodes` does that.
	 */
	public void setMaster(boolean master) {
		if (master) {
			if (style.graphic == 3) {
				style.graphic = 1;
			}
			sDock = new DockModel(this, -1);
			if (!allDocks.contains(sDock)) {
				allDocks.add(sDock);
			}
			style.textSize = 16;
			for (DockModel dock : allDocks) {
				dock.GraphicClass = DockSpiderGraphic.class;
				dock.initGraphic();
			}
		}
		else {
			if (allDocks.contains(sDock)) {
				allDocks.remove(sDock);
			}
			sDock = null;
			for (DockModel dock : allDocks) {
				dock.GraphicClass = DockGraphic.class;
				dock.initGraphic();
			}
		}
	}

	/**
	 * Links both ways, so the graphic can reach this node.
	 */
	public void setGraphic(NodeBasicGraphic graphic) {
		this.graphic = graphic;
		graphic.node = this;
	}

	/**
	 * Maps the style code to a graphic class: 1 master, 2 oval, 3 text. Codes 4 and 5 keep the
	 * current graphic, and any other code always builds a new basic graphic. For 1 to 3 the
	 * graphic is replaced only when its class differs, so an existing graphic of the right class
	 * keeps its state. Dock graphics and the task graphic are restyled afterwards.
	 */
	public void applyStyle() {
		switch (this.style.graphic) {
		case 1:
			if (graphic == null) {
				this.graphic = new NodeMasterGraphic(this);
				graphic.resize();
			} else {
				if (!NodeMasterGraphic.class.equals(graphic.getClass())) {
					this.graphic = new NodeMasterGraphic(this);
					graphic.resize();
				}
			}
			graphic.applyStyle(style);
			break;
		case 2:
			if (graphic == null) {
				this.graphic = new NodeOvalGraphic(this);
				graphic.resize();
			} else {
				if (!NodeOvalGraphic.class.equals(graphic.getClass())) {
					this.graphic = new NodeOvalGraphic(this);
					graphic.resize();
				}
			}
			graphic.applyStyle(style);
			break;
		case 3:
			if (graphic == null) {
				this.graphic = new NodeTextGraphic(this);
				graphic.resize();
			} else {
				if (!NodeTextGraphic.class.equals(graphic.getClass())) {
					this.graphic = new NodeTextGraphic(this);
					graphic.resize();
				}
			}
			graphic.applyStyle(style);
			break;
		case 4:
			break;
		case 5:
			
			break;
		default:
			this.graphic = new NodeBasicGraphic(this);
			graphic.resize();
			graphic.applyStyle(style);
			break;
		}
		
		for (DockModel dock : this.allDocks) {
			if (dock.graphic != null) {
				dock.graphic.applyStyle();
			}
		}
		
		if (this.mTask != null) {
			this.mTask.getTaskGraphic().applyStyle(style);
		}
	}

	public NodeModel(String text, NodeBasicGraphic graphic, MapStyle mapStyle, INodeIDSetter idSetter) {
		this(text, mapStyle, idSetter);
		setGraphic(graphic);
	}

	public void initSubNodes() {
		if (this.subNodes == null) {
			this.subNodes = new ArrayList<NodeModel>();
		}
	}

	/**
	 * Sets the parent, appends the child (to the front if its `bounds.top` is negative) unless it
	 * is already listed, then picks a dock. A dock already owned by this node is kept; otherwise,
	 * on a master, a child at `left` 0 goes to the side with fewer joins (ties and two empty docks
	 * go to `pDock`), a negative `left` goes to `sDock`, and a positive one to `pDock`. Without
	 * `sDock`, a negative `left` turns this node's `pDock` to direction -1.
	 */
	public void addSub(NodeModel node) {
		node.parentNode = this;
		if (this.subNodes == null) {
			this.initSubNodes();
		}

		if (!subNodes.contains(node)) {
			if (node.bounds.top < 0) {
				subNodes.add(0, node);
			} else {
				subNodes.add(node);
			}
		}
		if ((node.dock == null) || (node.dock != this.sDock && node.dock != this.pDock)) {
			if (this.sDock != null) {
				if (node.bounds.left == 0) {
					if (this.sDock.joins == null) {
						if (this.pDock.joins != null) {
							node.dock = this.sDock;
						} else {
							node.dock = this.pDock;
						}
					} else if (this.pDock.joins == null) {
						node.dock = this.pDock;
					} else if (this.sDock.joins.size() < this.pDock.joins.size()) {
						node.dock = this.sDock;
					} else {
						node.dock = this.pDock;
					}
				} else if (node.bounds.left < 0) {
					node.dock = this.sDock;
				} else {
					node.dock = this.pDock;
				}
				node.pDock.direction = node.dock.direction;
			} else {
				if (node.bounds.left < 0) {
					this.pDock.direction = -1;
				}
				node.pDock.direction = this.pDock.direction;
				node.dock = this.pDock;
			}
		}
		// Pushes the chosen side down the whole subtree before joining, so grandchildren face the
		// same way.
		node.setDirection(node.dock.direction);
		node.dock.join(node);
	}

	/**
	 * The node is inserted at `index` first; `addSub` then sees it is already listed and only sets
	 * up its parent and dock.
	 */
	public void addSub(int index, NodeModel node) {
		if (this.subNodes == null) {
			this.initSubNodes();
		}
		subNodes.add(index, node);
		addSub(node);
	}

	/**
	 * Presets the dock so `addSub` keeps it. If `direction` is -1 on a node with no `sDock`,
	 * `dock` becomes null and `addSub` chooses a side from the bounds. A null direction leaves any
	 * existing dock unchanged.
	 */
	public void addSubDirection(NodeModel node, Integer direction) {
		if (direction != null) {
			if (direction == -1) {
				node.dock = this.sDock;
			} else {
				node.dock = this.pDock;
			}
		}
		this.addSub(node);
	}

	/**
	 * Precondition: `node` is a child, so its `dock` and this node's `subNodes` are non-null. When
	 * the last child goes, the list goes back to null, as in the constructor.
	 */
	public void removeSub(NodeModel node) {
		node.dock.removeJoin(node);
		subNodes.remove(node);
		node.parentNode = null;
		if (subNodes.size() == 0) {
			subNodes = null;
		}
	}

	/**
	 * Returns null for the last child, for a node not in its parent's list, and for the root.
	 */
	public NodeModel nextSibling() {
		NodeModel model = null;
		if (parentNode != null) {
			int index = parentNode.subNodes.indexOf(this);
			if (index < parentNode.subNodes.size() - 1 && index != -1) {
				model = parentNode.subNodes.get(index + 1);
			}
		}
		return model;
	}

	/**
	 * Returns null for the first child, for a node not in its parent's list, and for the root.
	 */
	public NodeModel prevSibling() {
		NodeModel model = null;
		if (parentNode != null) {
			int index = parentNode.subNodes.indexOf(this);
			if (index != 0 && index != -1) {
				model = parentNode.subNodes.get(index - 1);
			}
		}
		return model;
	}

	/**
	 * Recurses through all descendants, so each dock in the subtree takes the same direction and
	 * is invalidated for redraw.
	 */
	public void setDirection(int direction) {
		pDock.direction = direction;
		pDock.invalidate();
		if (this.subNodes != null) {
			for (NodeModel sNode : this.subNodes) {
				sNode.setDirection(direction);
			}
		}
	}

	/**
	 * Detaches `node` from its parent's dock and resets and expands each of its own docks.
	 */
	public void clearDock(NodeModel node) {
		node.dock = null;
		for (DockModel dock : node.allDocks) {
			dock.reset();
			dock.setCollapsed(false);
		}
	}

	/**
	 * Example: index "1.2", text "Plan", note "x" gives "1.2, Plan (x)". A blank index adds no
	 * comma, so "" gives " Plan".
	 */
	public String toString(String index) {
		String note = "";
		if (richContent != null && richContent.length() > 0) {
			note = String.format(" (%s)", richContent);
		}
		
		return String.format("%s%s %s%s", index, (index.trim().length() > 0) ? "," : "", text,
				note);
	}

	/**
	 * Generates the XML fragment for this node only.
	 * 
	 * @param type
	 *            The xml file format - only prilenex types are supported
	 * @return
	 */
	public String toXml(ResourceModel.FileType type, MapModel mapModel, Context context) {
		// Only file types whose name starts with "prilenex", in any case, are accepted.
		if (!type.name().toLowerCase().startsWith("prilenex")) {
			throw new IllegalArgumentException();
		}

		return new PrileNexWriter().getNodeXml(this,mapModel,context);
	}

	/**
	 * Writes the FreeMind XML fragment for this node and its sub nodes.
	 * 
	 * @param serializer
	 *            The serializer to write to
	 * @param linkStorage
	 *            Source of the links starting at this node
	 */
	public void toXML(XmlSerializer serializer, ILinkStorage linkStorage) throws Exception {
		try {
			serializer.text("\n");
			serializer.startTag("", "node");
			serializer.attribute("", "ID", id);
			serializer.attribute("", "TEXT", getText());
			// POSITION is written only for children of the root, whose parent has no parent,
			// because only they can sit on either side.
			if (parentNode != null) {
				if (parentNode.parentNode == null) {
					serializer.attribute("", "POSITION", dock.direction >= 0 ? "right" : "left");
				}
			}
			// `toHexString` of an opaque ARGB colour has eight digits; characters 2 to 8 drop the
			// alpha pair. For example, 0xFF336699 gives "ff336699" and then "#336699".
			String colour = Integer.toHexString(style.textColour).substring(2, 8);
			serializer.attribute("", "COLOR", "#" + colour);
			serializer.attribute("", "TSGSTYLE", graphic.getClass().getSimpleName().toString());
			if ((pDock != null) && pDock.collapsed) {
				serializer.attribute("", "FOLDED", "true");
			}
			if (state == NodeState.SELECTED) {
				serializer.attribute("", "SELECTED", "true");
			}
			if (getLink() != null && getLink().trim().length() > 0) {
				if (App.relativePaths) {
					serializer.attribute("", "LINK", Freemind.uriToFreemind(getLink()));
				} else {
					serializer.attribute("", "LINK", getLink());
				}
			}

			// A size of NodeStyle.TEXT_MEDIUM with no bold, strike or italic writes no font element.
			if (style.textSize != NodeStyle.TEXT_MEDIUM || style.textBold || style.textStrike || style.textItalic) {
				serializer.text("\n");
				serializer.startTag("", "font");

				serializer.attribute("", "NAME", "SansSerif");
				serializer.attribute("", "SIZE", "" + style.textSize);
				if (style.textBold) {
					serializer.attribute("", "BOLD", "true");
				}
				if (style.textStrike) {
					serializer.attribute("", "STRIKE", "true");
				}
				if (style.textItalic) {
					serializer.attribute("", "ITALIC", "true");
				}
				serializer.endTag("", "font");
			}

			// Edges
			serializer.text("\n");
			serializer.startTag("", "edge");
			colour = Integer.toHexString(style.colour).substring(2, 8).toUpperCase();
			serializer.attribute("", "COLOR", "#" + colour);
			serializer.endTag("", "edge");

			// eg <icon BUILTIN="button_ok"/>
			if (style.icons != null && style.icons.size() > 0) {
				for (String icon : style.icons) {

					serializer.text("\n");
					serializer.startTag("", "icon");
					if (App.fmReverseMarkerMap.containsKey(icon)) {
						icon = App.fmReverseMarkerMap.get(icon);
					}
					try {
						serializer.attribute("", "BUILTIN", icon);
					} catch (Exception e) {
					}
					serializer.endTag("", "icon");
				}
			}

			if (mTask != null) {
				List<String> taskIcons = new ArrayList<String>();
				if (mTask.getPriority() != null) {
					String icon = TaskModel.getPriorityMarker(mTask.getPriority());
					if (icon != null) {
						taskIcons.add(icon);
					}
				}
				if (mTask.getProgress() != null) {
					String icon = TaskModel.getPercentageMarker(mTask.getProgress());
					if (icon != null) {
						taskIcons.add(icon);
					}
				}

				for (String icon : taskIcons) {
					if (App.fmReverseMarkerMap.containsKey(icon)) {
						icon = App.fmReverseMarkerMap.get(icon);
					}
					serializer.text("\n");
					serializer.startTag("", "icon");
					if (App.fmReverseMarkerMap.containsKey(icon)) {
						icon = App.fmReverseMarkerMap.get(icon);
					}
					serializer.attribute("", "BUILTIN", icon);
					serializer.endTag("", "icon");
				}
			}

			// Now richContent, written as a NOTE with a pre element
			richContent = App.makeXMLSafe(richContent);
			if (richContent != null) {
				if (richContent.equals("")) {
					richContent = null;
				}
			}
			if (richContent != null) {
				serializer.text("\n");
				serializer.startTag("", "richcontent");
				serializer.attribute("", "TYPE", "NOTE");
				serializer.text("\n");
				serializer.startTag("", "pre");
				serializer.text(richContent);
				serializer.endTag("", "pre");
				serializer.text("\n");
				serializer.endTag("", "richcontent");
			}

			// Links that start at this node are written before the children, so they stay inside
			// this node's element.
			ArrayList<LinkModel> links = linkStorage.getLinksFromSource(id);
			for (LinkModel link : links) {
				serializer.text("\n");
				link.toXML(serializer);
			}

			// Sub Nodes
			if (this.subNodes != null) {
				for (NodeModel sNode : this.subNodes) {
					sNode.toXML(serializer, linkStorage);
				}
			}

			serializer.text("\n");
			serializer.endTag("", "node");
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Moves to the previous node joined to the same dock, in the order of the dock's `joins` keys.
	 * The first node and the root return null.
	 */
	public NodeModel getUp() {
		if (dock != null) {
			ArrayList<NodeModel> joins = new ArrayList<NodeModel>(dock.joins.keySet());
			int index = joins.indexOf(this);
			if (index > 0) {
				return joins.get(index - 1);
			}
		}
		return null;
	}

	/**
	 * Moves to the next node joined to the same dock. The last node, or a node missing from
	 * `joins`, returns null.
	 */
	public NodeModel getDown() {
		if (dock != null) {
			ArrayList<NodeModel> joins = new ArrayList<NodeModel>(dock.joins.keySet());
			int index = joins.indexOf(this);
			int size = joins.size() - 1;
			if (index >= 0 && index < size) {
				return joins.get(index + 1);
			}
		}
		return null;
	}

	/**
	 * A node on the right-hand side moves left to its parent; a node on the left-hand side moves
	 * to a child on its own expanded `pDock`, found by its top edge. The root moves to a child on
	 * its `sDock`.
	 */
	public NodeModel getLeft() {
		if (dock != null) {
			if (dock.direction >= 0) {
				return dock.node;
			} else {
				if (pDock != null && !pDock.collapsed) {
					return pDock.getNodeBefore(this.bounds.top);
				}
			}
		} else {
			if (sDock != null && !sDock.collapsed) {
				return sDock.getNodeBefore(this.bounds.top);
			}
		}
		return null;
	}

	/**
	 * Mirrors `getLeft`: a node on the left-hand side returns its parent, and other nodes,
	 * including the root, look in their expanded `pDock` near their top edge.
	 */
	public NodeModel getRight() {
		if (dock != null) {
			if (dock.direction == -1) {
				return dock.node;
			} else {
				if (pDock != null && !pDock.collapsed) {
					return pDock.getNodeBefore(this.bounds.top);
				}
			}
		} else {
			if (pDock != null && !pDock.collapsed) {
				return pDock.getNodeBefore(this.bounds.top);
			}
		}
		return null;
	}

	/**
	 * Takes the first neighbour found in the order up, down, left, right, or null when the node
	 * stands alone.
	 */
	public NodeModel getNext() {
		return (getUp() != null) ? getUp() : (getDown() != null) ? getDown()
				: (getLeft() != null) ? getLeft() : (getRight() != null) ? getRight() : null;
	}

	/**
	 * Copies a DOM subtree into `ser`. It walks `node` and its following siblings; elements are
	 * written with their attributes and recurse into their first child, and any other node is
	 * written as text. Any exception prints a trace and stops the walk at that level.
	 */
	public void dumpRichContent(Node node, XmlSerializer ser) {
		if (node == null || ser == null)
			return;	
		while (node != null) {
			try {
				short nodeType = node.getNodeType();
			
				switch (nodeType) {
				case ( Node.ELEMENT_NODE) : {
						Element ele = (Element) node.cloneNode(true);
						ser.startTag("", ele.getTagName());
	
						NamedNodeMap attrs = ele.getAttributes();
	
						if (attrs != null) {
							for (int i = 0; i < attrs.getLength(); i++) {
								Node attr = attrs.item(i);
								ser.attribute("", attr.getNodeName(), attr.getNodeValue());
							}
						}
	
						if (ele.getFirstChild() != null) {
							Node next = ele.getFirstChild();
							dumpRichContent(next, ser);
						}
	
						if (ele.getNodeValue() != null) {
						}
						ser.endTag("", ele.getTagName());
						break;
				}
					
				default: {
					ser.text(node.getNodeValue());
				}
			  }
				try {
					node = node.getNextSibling();
				} catch (IndexOutOfBoundsException e) {
					node = null;
				}
			} catch (Exception e){
				e.printStackTrace();
				return;
			}

		}
	}

	/**
	 * Restyling goes through `applyStyle`, so the graphic may be replaced.
	 */
	public void setStyle(NodeStyle style) {
		this.style = style;
		applyStyle();
	}

	public boolean hasNote() {
		return richContent != null && richContent.length() > 0;
	}

	/**
	 * Despite its name, this checks whether `node` is this node or one of its ancestors, by
	 * climbing `parentNode`.
	 */
	public boolean isDescendant(NodeModel node) {
		if (this == node) {
			return true;
		}
		if (parentNode != null) {
			return parentNode.isDescendant(node);
		}
		return false;
	}

	/**
	 * Climbs through the parent docks: a collapsed dock anywhere on the path hides the node. The
	 * root is always visible.
	 */
	public boolean isVisible() {
		if (dock != null) {
			if (dock.collapsed) {
				return false;
			}
			else if (dock.node != null) {
				return dock.node.isVisible();
			}
		}
		return true;			
	}
	
	/** 
	 * Traverse the parent tree, expanding parents as necessary to show this node
	 */
	public void forceShow() {
		if (dock != null) {
			dock.setCollapsed(false);
			if (dock.node != null) {
				dock.node.forceShow();
			}
		}
	}
	
	/**
	 * Returns the nearest visible node, starting at this one. An invisible node always has a dock,
	 * since `isVisible` returns true without one, so `dock.node` can be read.
	 */
	public NodeModel lastVisible() {
		if (!isVisible()) {
			return dock.node != null ? dock.node.lastVisible() : null; 	
		}
		else {
			return this;
		}
	}

	/**
	 * The copy gets a null id. With `recursive`, children are cloned depth-first and joined
	 * through `addSub`, which picks their docks from their copied bounds.
	 */
	public NodeModel clone(boolean recursive) {
		NodeModel clone = copyNode();
		if (recursive) {
			if (this.subNodes != null) {
				for (NodeModel cloneSubNode : subNodes) {
					cloneSubNode = cloneSubNode.clone(true);
					clone.addSub(cloneSubNode);
				}
			}
		}
		return clone;

	}

	/**
	 * No id setter is passed, so the generated id is thrown away for null. The style, link and
	 * note are copied; the task, image and attachments are not. Bounds are applied without link
	 * storage, so only the graphic is updated.
	 */
	private NodeModel copyNode() {
		NodeModel clone = new NodeModel(getText(), mapStyle, null);
		clone.setID(null);
		clone.setStyle(new NodeStyle(style));
		if (getLink() != null) {
			clone.setLink(new String(getLink()), null);
		}
		if (richContent != null) {
			clone.richContent = new String(richContent);
		}
		clone.applyBounds(null);
		clone.graphic.resize();
		return clone;
	}

	/**
	 * Adds the passed in icon to the node if apply is true, removes it if false.
	 * It will activate the required graphics to draw them.
	 * 
	 * @param icon
	 *            The icon string to draw
	 * @param apply
	 *            Whether to add the icon (true) or remove it (false).
	 */
	public void setIcon(String icon, boolean apply) {
		// An icon list left empty is reset to null and its graphic dropped; the icon graphic is
		// created again only when the list has icons. The node is resized for both adding and
		// removing.
		if (style.icons == null) {
			style.initIcons();
		}
		ArrayList<String> iconList = style.icons;
		if (apply) {
			// add it, if not already present
			if (!iconList.contains(icon)) {
				style.icons.add(icon);
			}
		} else {
			// remove it
			if (iconList.contains(icon)) {
				style.icons.remove(icon);
			}
			// remove the icon graphics (as size is now 0 or null)
			if (style.icons.size() == 0) {
				style.icons = null;
				graphic.iconGraphic = null;
			}
		}

		// Now initialise the iconGraphic if required
		if (style.icons != null && style.icons.size() > 0 && graphic.iconGraphic == null) {
			graphic.initIconGraphic();
		}
		graphic.resize();
	}

	/**
	 * Resizes straight away, since the graphic's size depends on whether a note is shown.
	 */
	public void setNote(String note) {
		richContent = note;
		graphic.resize();
	}

	public void renameNode(String text) {
		setText(text);
		graphic.resize();
	}

	@Override
	public Rect getCollisionRect() {
		return absBounds;
	}

	
	// randomly generate an id of "ID_" followed by 10 random digits (0-8)
	public static String generateID() {
		String id = "ID_";
		Random r = new Random();
		
		for (int i = 0; i < 10; ++i) {
			id = id + r.nextInt(9);
		}
		return id;
	}

	public void setID(String id) {
		this.id = id;
	}

	@Override
	public boolean directCollision(int x, int y, int fatFinger) {
		Rect rect = this.getCollisionRect();
		return rect != null ? this.getCollisionRect().contains(x, y) : false;
	}

	@Override
	public double nearCollision(int x, int y, int fatFinger) {
		return App.nearCollision(getCollisionRect(), x, y, fatFinger);
	}

	/**
	 * Example: `absBounds.left` 100 and `bounds` width 40 give x = 120.
	 */
	public int[] getCentrePoisition() {
		int ox = absBounds.left + bounds.width() / 2;
		int oy = absBounds.top + bounds.height() / 2;
		return new int[] { ox, oy };
	}

	/**
	 * Resizes this node's graphic, then re-bounds each link for this id so link ends follow the
	 * node.
	 */
	public void applyBounds(ILinkStorage linkStorage) {
		if (graphic != null) {
			graphic.doApplyBounds();
		}
		if (linkStorage != null){
			List<LinkModel> links = linkStorage.getLinks(id);
			for (LinkModel link : links) {
				link.applyBounds();
			}
		}
	}

	/**
	 * Only the node text and note are lowercased, so callers must pass a lowercase query; "Plan"
	 * never matches. A null query returns false.
	 */
	public boolean doSearch(String text) {
		boolean found = false;
		if (text != null) {
			if (getText().toLowerCase().contains(text)) {
				found = true;
			} else if (richContent != null) {
				if (richContent.toLowerCase().contains(text)) {
					found = true;
				}
			}
		}
		return found;
	}

	/**
	 * Never returns null; a missing text reads as an empty string. `setText` keeps the same rule.
	 */
	public String getText() {
		return text == null ? new String() : text;
	}

	public void setText(String text) {
		this.text = text == null ? new String() : text;
	}
	
	/**
	 * Climbs parent docks to the node that has none.
	 */
	public NodeModel getRoot() {
		return dock != null ? dock.node.getRoot() : this;
	}

	public String getAbsLink(ResourceModel resource) {
		String link = getLink();
		
		if (link.toLowerCase().startsWith("file:") && !link.toLowerCase().startsWith("file://"))
		{
			File base = new File(resource.getFile().getParent());
			String mUrl = link.substring(5); // cut off the "file:"
		    mUrl = Uri.encode(mUrl);	

		    URI absUri = URIUtils.resolve(base.toURI(), mUrl);
		    link = absUri.toString();

		    // make sure the result carries the "file://" prefix
		    if(!link.startsWith("file://"))
			    link = link.replaceFirst("file:", "file://");

		    link = Uri.decode(link);	
		}
		
		return link;
	}
	
	public String getLink() {
		return this.link;
	}

	public void setLink(String link, ResourceModel resource) {
		
		if(App.relativePaths && link != null) {
			if (!link.contains(":"))
				throw new IllegalArgumentException("Invalid link uri:" + link);
			if (link.toLowerCase().contains("file://") && App.relativePaths)
			{
				String rPath = UriHelper.asRelativePath(link, resource);
				
				rPath = UriHelper.androidizeUri(rPath);
				
				link = rPath;
			}
		}
		this.link = link;
	}

	/**
	 * Adds the absolute link of each node in the subtree to `results`, parent before children, and
	 * returns the same collection.
	 */
	public Collection<String> extractHyperlinks(Collection<String> results, MapModel map) {	
		if(getLink() != null) {
			results.add(getAbsLink(map.resource));
		}
		if (this.subNodes != null) {
			for (NodeModel sNode : this.subNodes) {
				sNode.extractHyperlinks(results, map);
			}
		}
		return results;
	}

	public boolean isNew() {
		return isNew;
	}

	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}
	
	/**
	 * The band spreads only through unbroken runs of children with the same colour as this node. A
	 * child in a different colour stops it for that branch.
	 */
	public void setColourBand() {
		colourBand = true;
		if (subNodes != null) {
			for (NodeModel sNode : subNodes) {
				if (sNode.style.colour == style.colour) {
					sNode.setColourBand();
				}
			}
		}
	}
	
	/**
	 * Clears the flag here and in each flagged descendant, following only children that are
	 * flagged.
	 */
	public void unsetColourBand() {
		colourBand = false;
		if (subNodes != null) {
			for (NodeModel sNode : subNodes) {
				if (sNode.colourBand) {
					sNode.unsetColourBand();
				}
			}
		}
	}
	
	public TaskModel getTask() {
		return mTask;
	}

	
	public interface OnAfterLayout {
		public void onAfterLayout(NodeModel node);
	}

	public void setTask(TaskModel task) {
		mTask = task;
	}
	
	/** add a feature to this node */
	public void setFeature(FeatureModel feature) {
		mFeature = feature;
	}
	
	
	/** get the feature for this node **/
	public FeatureModel getFeature() {
		return mFeature;
	}

	
	public DirtyModel getDirty() {
		return mDirty;
	}
	
	public static interface OnRenameListener {

		public boolean onRename(NodeModel node);
		
	}


	
	/** Get if node is a task node */
	public boolean hasTask() {
		return mTask != null;
	}
	
	public ImageModel getImage() {
		return mImage;
	}
	
	public void setImage(ImageModel image) {
		this.mImage = image;
		if(graphic != null) {
			graphic.resize();
		}
	}
	
	/** Get if node has an image */
	public boolean hasImage() {
		return mImage != null;
	}
	
	
	public boolean hasLink() {
		return getLink() != null;
	}
	
	
	/** Get the attachments for this node */
	public Set<AttachmentModel> getAttachments() {
		return mAttachments;
	}
	
	/** If true, there are attachments to share */
	public boolean hasAttachments() {
		return mAttachments != null && mAttachments.size() > 0;
	}

	/**
	 * Visits the attachments and image of this node and, if recursive,
	 * of all sub nodes. Currently no work is done per element.
	 */
	public void externalizeAttachments(boolean recursive) {
		if(hasAttachments()) {
			for (AttachmentModel aModel : mAttachments) {
			}
		}
		if(hasImage()) {
		}

		if (recursive && this.subNodes != null) {
			for (NodeModel sNode : this.subNodes) {
				sNode.externalizeAttachments(true);
			}
		}
		
	}

	/**
	 * Moves sub-nodes from the sDock to the pDock and removes the sDock entirely.
	 */
	public void flattenSubnodes() {
		if (sDock != null) {
			// Move subnodes to pDock:
			if (sDock.joins != null && sDock.joins.size() > 0) {
				if (pDock.joins == null)
					pDock.initJoins(); // initialise join container if required
				pDock.joins.putAll(sDock.joins); // put joins in sDock collection
													// into pDock
				for (NodeModel moved : sDock.joins.keySet()) {
					moved.dock = pDock;
					moved.setDirection(pDock.direction);
				}
				sDock.joins.clear(); // remove all joins in sDock
			}

			// Remove sDock:
			allDocks.remove(sDock);
			this.sDock = null;
		}

	}


	/**
	 * Give this node a new id, register it with the map and give its image a new id.
	 * @param map
	 */
	public void makeUnique(MapModel map) {
		this.setID(NodeModel.generateID());
		map.setNodeID(this, false);
		if(hasImage()) {
			this.getImage().setId(ImageModel.newRandomId());
		}
	}
	
	public void addTextLabel(TextLabelModel textLabel) {
		textLabels.add(textLabel);
	}

	private List<TextLabelModel> textLabels;

	public List<TextLabelModel> getTextLabels() {
		return textLabels;
	}
	
	/**
	 * Walks the subtree and maps each dynamic task's id to its node. A later node with the same
	 * task id replaces the earlier one.
	 */
	public void getDyanmicTask(Map<String, NodeModel> results) {
		if (hasTask() && getTask().isDyanmicTask()) {
			results.put(getTask().getId(), this);
		}
		if (this.subNodes != null) {
			for (NodeModel sNode : this.subNodes) {
				sNode.getDyanmicTask(results);
			}
		}
	}

}
