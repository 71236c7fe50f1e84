/*
 * Reads FreeMind XML into the app's map model and writes it back out, with a helper that turns
 * link uris into the plain paths FreeMind stores. openMap and getHeader parse the file into a DOM
 * and pass it to readMap, which takes the first top-level node as the root and recurses through
 * readNode. Arrow links met on the way are gathered in one list and registered only after the
 * whole tree exists. readNode uses the app-wide App.convertedNodeCount and App.fmMarkerMap. Where
 * an attribute is missing, readNode either keeps the model's starting value or sets its own
 * default.
 */
package com.prilenex.android.mapping.file.formats;

import android.net.Uri;

import com.prilenex.android.mapping.App;
import com.prilenex.android.mapping.models.LinkModel;
import com.prilenex.android.mapping.models.MapModel;
import com.prilenex.android.mapping.models.NodeModel;
import com.prilenex.android.mapping.models.NodeStyle;
import com.prilenex.android.mapping.models.ResourceModel;
import com.prilenex.android.mapping.models.TaskModel;
import com.prilenex.android.util.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * The FreeMind .mm format. Writing is done by MapModel.toXML, NodeModel.toXML and LinkModel.toXML;
 * the reader here reads back what they write: map id and background, and per node the text, id,
 * side, text colour, folded state, shape, font, edge colour, icons, note and arrow links.
 */
public class Freemind {

	private static final String TAG = "Freemind";

	public Freemind() {
		super();
	}

	/**
	 * A file that cannot be read throws a RuntimeException, like the other readers in MapFactory.
	 */
	public MapModel openMap(ResourceModel res) {
		try {
			return readMap(parse(res.getFile()), false, res);
		} catch (Exception e) {
			Logger.log(TAG, "Exception", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Reads the map attributes and the root topic only; null when the file cannot be read.
	 */
	public MapModel getHeader(ResourceModel res) {
		try {
			// peek true builds only the root topic, which is enough for the map's own attributes.
			return readMap(parse(res.getFile()), true, res);
		} catch (Exception e) {
			Logger.log(TAG, "Exception", e);
			return null;
		}
	}

	private static Document parse(File file) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Not namespace aware, so element and attribute names are matched exactly as written,
		// prefixes included.
		dbf.setNamespaceAware(false);
		dbf.setValidating(false);
		// do not resolve external entities or DTDs
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		InputStream is = new BufferedInputStream(new FileInputStream(file));
		try {
			return dbf.newDocumentBuilder().parse(new InputSource(is));
		} finally {
			is.close();
		}
	}

	/**
	 * @param peek
	 *            read only the root topic, without sub topics and links
	 */
	public MapModel readMap(Document mapDoc, boolean peek, ResourceModel res) {
		Element root = mapDoc.getDocumentElement();
		MapModel map = new MapModel(res);

		// Without MAPID the map keeps whatever id MapModel gave it.
		String mapId = attribute(root, "MAPID");
		if (mapId != null) {
			map.setOid(mapId);
		}
		Integer bgColour = colour(attribute(root, "BGCOLOR"));
		if (bgColour != null) {
			map.style.bgColour = bgColour;
		}

		Element xMaster = null;
		// Only the first "node" child becomes the root; further top-level node elements are not
		// read.
		for (Element child : children(root, "node")) {
			xMaster = child;
			break;
		}
		if (xMaster == null) {
			throw new IllegalArgumentException("No root node");
		}

		List<LinkModel> links = new ArrayList<LinkModel>();
		// Reset here and raised once per readNode call, so after the read it holds the number of
		// topics read, which is 1 when peeking.
		App.convertedNodeCount = 0;
		NodeModel master = readNode(xMaster, map, true, peek, links);
		map.floatingNodes.add(master);

		// Links are stored after the tree, so both of their ends can be found by id.
		for (LinkModel link : links) {
			// An end that no node's id matches is marked a zombie rather than dropped, so the link
			// is still stored.
			link.setSourceZombie(map.getNode(link.getSourceID()) == null);
			link.setDestZombie(map.getNode(link.getDestinationID()) == null);
			map.linkStorage.putLink(link);
		}
		return map;
	}

	/**
	 * Builds the node the way StagingNode.toNodeModel does: sub nodes are added before this node's
	 * own attributes are applied, and the style is applied last.
	 */
	private NodeModel readNode(Element xNode, MapModel map, boolean isMaster, boolean peek, List<LinkModel> links) {
		App.convertedNodeCount++;

		// TEXT wins over rich NODE content; with neither, the text is null.
		String text = attribute(xNode, "TEXT");
		String richText = null;
		String note = null;
		for (Element rich : children(xNode, "richcontent")) {
			if ("NOTE".equalsIgnoreCase(rich.getAttribute("TYPE"))) {
				note = richText(rich);
			} else if ("NODE".equalsIgnoreCase(rich.getAttribute("TYPE"))) {
				richText = richText(rich);
			}
		}
		NodeModel node = new NodeModel(text != null ? text : richText, map.style, map);

		// line shape unless the file says otherwise
		node.style.graphic = 3;
		// The root gets graphic 1, which applyShape gives NodeMasterGraphic, unless TSGSTYLE or
		// STYLE below says otherwise.
		if (isMaster) {
			node.setMaster(true);
			node.style.graphic = 1;
		}

		// bounds.left carries only the side here: -1 for left, 1 for right, unchanged when
		// POSITION is absent or holds anything else.
		String position = attribute(xNode, "POSITION");
		if ("left".equalsIgnoreCase(position)) {
			node.bounds.left = -1;
		} else if ("right".equalsIgnoreCase(position)) {
			node.bounds.left = 1;
		}

		if (!peek) {
			for (Element xSub : children(xNode, "node")) {
				// The recursion passes the same links list, so arrow links from the whole tree end
				// up in one place.
				node.addSub(readNode(xSub, map, false, peek, links));
			}
		}

		// FOLDED is ignored on the root, which is never collapsed.
		if (!isMaster && "true".equalsIgnoreCase(attribute(xNode, "FOLDED"))) {
			node.pDock.collapsed = true;
		}

		String id = attribute(xNode, "ID");
		if (id != null) {
			// The file's ID replaces the node's id and is registered with the map; readMap's link
			// lookups and readLink's source id both depend on it.
			node.setID(id);
			map.setNodeID(node, false);
		}

		if (note != null && note.length() > 0) {
			node.richContent = note;
		}

		// The writer leaves out the font element for a plain 14 point text.
		node.style.textSize = NodeStyle.TEXT_MEDIUM;
		for (Element font : children(xNode, "font")) {
			String size = attribute(font, "SIZE");
			if (size != null) {
				try {
					// The size is truncated: SIZE "12.5" gives 12, and an unreadable SIZE keeps
					// the medium default.
					node.style.textSize = (int) Float.parseFloat(size);
				} catch (NumberFormatException e) {
				}
			}
			// A font element without BOLD, ITALIC or STRIKE clears that flag; with several font
			// elements, the last one decides.
			node.style.textBold = "true".equalsIgnoreCase(attribute(font, "BOLD"));
			node.style.textItalic = "true".equalsIgnoreCase(attribute(font, "ITALIC"));
			node.style.textStrike = "true".equalsIgnoreCase(attribute(font, "STRIKE"));
		}

		applyShape(node, attribute(xNode, "TSGSTYLE"), attribute(xNode, "STYLE"));

		Integer textColour = colour(attribute(xNode, "COLOR"));
		if (textColour != null) {
			node.style.textColour = textColour;
		}
		for (Element edge : children(xNode, "edge")) {
			Integer edgeColour = colour(attribute(edge, "COLOR"));
			if (edgeColour != null) {
				node.style.colour = edgeColour;
			}
		}

		String link = attribute(xNode, "LINK");
		if (link != null && link.trim().length() > 0) {
			// a plain path, as FreeMind writes it, is a file link
			if (!link.contains(":")) {
				// Example: "docs/a.txt" becomes "file:docs/a.txt", while a value that already has
				// a scheme, and so a colon, is kept.
				link = "file:" + link;
			}
			node.setLink(link, map.resource);
		}

		// Task icons set the task's priority or progress; the others go to the style.
		for (Element xIcon : children(xNode, "icon")) {
			String icon = attribute(xIcon, "BUILTIN");
			if (icon == null) {
				continue;
			}
			// Names found in fmMarkerMap are translated first; others are passed on unchanged.
			if (App.fmMarkerMap.containsKey(icon)) {
				icon = App.fmMarkerMap.get(icon);
			}
			if (TaskModel.isTaskIcon(icon)) {
				TaskModel.setTaskProperty(node, icon);
			} else {
				if (node.style.icons == null) {
					node.style.initIcons();
				}
				node.style.icons.add(icon);
			}
		}

		// Links are read after the node's ID is set, so each link's source id is the id from the
		// file.
		if (!peek) {
			for (Element xLink : children(xNode, "arrowlink")) {
				links.add(readLink(xLink, node, map));
			}
		}

		// resize runs after applyStyle, so it works from the final style.
		node.applyStyle();
		node.graphic.resize();
		return node;
	}

	private LinkModel readLink(Element xLink, NodeModel source, MapModel map) {
		LinkModel link = new LinkModel(map);
		String id = attribute(xLink, "ARROW_ID");
		// ARROW_ID is preferred; with neither attribute the id is null.
		link.setID(id != null ? id : attribute(xLink, "ID"));
		link.setSourceID(source.getID());
		String destination = attribute(xLink, "DESTINATION");
		// A missing DESTINATION becomes an empty id rather than null; readMap then looks it up
		// like any other id.
		link.setDestinationID(destination != null ? destination : "");
		Integer colour = colour(attribute(xLink, "COLOR"));
		if (colour != null) {
			link.colour = colour;
		}
		// When an inclination cannot be read, the link keeps its default point.
		int[] start = inclination(attribute(xLink, "STARTINCLINATION"));
		if (start != null) {
			link.sourcePoint.x = start[0];
			link.sourcePoint.y = start[1];
		}
		int[] end = inclination(attribute(xLink, "ENDINCLINATION"));
		if (end != null) {
			link.destPoint.x = end[0];
			link.destPoint.y = end[1];
		}
		String startArrow = attribute(xLink, "STARTARROW");
		if (startArrow != null) {
			link.startArrow = startArrow;
		}
		String endArrow = attribute(xLink, "ENDARROW");
		if (endArrow != null) {
			link.endArrow = endArrow;
		}
		return link;
	}

	/**
	 * TSGSTYLE is the graphic class the app wrote; FreeMind's own STYLE is used when it is absent.
	 */
	private static void applyShape(NodeModel node, String tsgStyle, String style) {
		// A TSGSTYLE value not in this list leaves the graphic as it was, and STYLE is then not
		// consulted either.
		if (tsgStyle != null) {
			if (tsgStyle.equals("NodeBasicGraphic")) {
				node.style.graphic = 0;
			} else if (tsgStyle.equals("NodeMasterGraphic")) {
				node.style.graphic = 1;
			} else if (tsgStyle.equals("NodeOvalGraphic")) {
				node.style.graphic = 2;
			} else if (tsgStyle.equals("NodeTextGraphic")) {
				node.style.graphic = 3;
			}
		} else if ("bubble".equalsIgnoreCase(style)) {
			node.style.graphic = 0;
		} else if ("fork".equalsIgnoreCase(style)) {
			node.style.graphic = 3;
		}
	}

	/**
	 * The text of a richcontent element: a pre element, as the app writes notes, is kept as is;
	 * HTML has its layout white space folded.
	 */
	private static String richText(Element rich) {
		for (Element pre : children(rich, "pre")) {
			return getText(pre);
		}
		// Example: "\n   Hello\n  world " folds to "\n Hello\n world "; the next step turns each
		// line break and the spaces around it into one break, giving "\nHello\nworld ", and trim
		// leaves "Hello\nworld". Blank lines collapse the same way.
		String text = getText(rich).replaceAll("[ \\t\\x0B\\f\\r]+", " ");
		return text.replaceAll(" ?\\n[ \\n]*", "\n").trim();
	}

	/**
	 * "x;y;" as written by LinkModel.toXML; null when it cannot be read.
	 */
	private static int[] inclination(String value) {
		if (value != null) {
			// Example: "12;-30;" splits into "12" and "-30", since split drops the trailing empty
			// part, and gives {12, -30}.
			String[] bits = value.split(";");
			if (bits.length >= 2) {
				try {
					return new int[] { Integer.parseInt(bits[0].trim()), Integer.parseInt(bits[1].trim()) };
				} catch (NumberFormatException e) {
				}
			}
		}
		return null;
	}

	/**
	 * "#rrggbb" to an opaque ARGB int; null when absent or unreadable.
	 */
	private static Integer colour(String value) {
		// Only the six-digit form is read: "#00ff00" gives 0xFF00FF00, while "#0f0" or a colour
		// name gives null.
		if (value != null && value.startsWith("#") && value.length() == 7) {
			try {
				return 0xFF000000 | Integer.parseInt(value.substring(1), 16);
			} catch (NumberFormatException e) {
			}
		}
		return null;
	}

	private static String attribute(Element element, String name) {
		// getAttribute returns an empty string for a missing attribute; hasAttribute lets callers
		// tell missing from empty.
		return element.hasAttribute(name) ? element.getAttribute(name) : null;
	}

	private static List<Element> children(Element parent, String name) {
		List<Element> result = new ArrayList<Element>();
		// Takes direct children only, in document order; unlike getElementsByTagName, it does not
		// pick up the elements of nested topics.
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals(name)) {
				result.add((Element) child);
			}
		}
		return result;
	}

	/**
	 * Writes the map as FreeMind XML (UTF-8). The caller closes the stream.
	 */
	public static void saveMap(MapModel map, FileOutputStream fos) {
		try {
			Writer out = new OutputStreamWriter(fos, "UTF-8");
			// The writer is flushed, not closed: closing it would also close fos, which the caller
			// owns.
			out.write(map.toXML());
			out.flush();
		} catch (Exception e) {
			Logger.log(TAG, "Exception", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * A link in the form FreeMind stores it: a file uri becomes its path ("file:///sdcard/a%20b.txt"
	 * gives "/sdcard/a b.txt", "file:../a.txt" gives "../a.txt"); any other uri is kept.
	 */
	public static String uriToFreemind(String uri) {
		if (uri == null) {
			return null;
		}
		// The prefix test ignores case, but the substring is cut from the original, so the path
		// keeps its case.
		String lower = uri.toLowerCase();
		if (lower.startsWith("file://")) {
			return Uri.decode(uri.substring("file://".length()));
		}
		if (lower.startsWith("file:")) {
			return uri.substring("file:".length());
		}
		return uri;
	}

	/**
	 * All text in the node, entity references included.
	 */
	public static String getText(Node node) {
		return XMLUtil.getText(node);
	}
}
