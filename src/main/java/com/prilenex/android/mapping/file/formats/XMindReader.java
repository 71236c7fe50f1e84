/*
 * Reads an XMind map into the app's staging models and then into a MapModel. openMap parses the
 * content XML, taken either from an unpacked working directory or from the resource file itself,
 * and readMap walks the first sheet's root topic and relationships recursively into StagingNode
 * and StagingLink objects. Unless only the header is wanted, extractStyles then pulls styles.xml
 * out of the zip and applies each style's properties to the staged node or link holding that style
 * id, so it must run on the StagingMap that readMap returns. Every walker loops over siblings,
 * classifies each with identify (lowercased, namespace prefix removed) and skips anything it does
 * not recognise.
 */
package com.prilenex.android.mapping.file.formats;

import com.prilenex.android.mapping.App;
import com.prilenex.android.mapping.models.ImageModel;
import com.prilenex.android.mapping.models.MapModel;
import com.prilenex.android.mapping.models.NodeStyle;
import com.prilenex.android.mapping.models.ResourceModel;
import com.prilenex.android.mapping.models.StagingImage;
import com.prilenex.android.mapping.models.StagingLink;
import com.prilenex.android.mapping.models.StagingMap;
import com.prilenex.android.mapping.models.StagingNode;
import com.prilenex.android.mapping.models.StagingTask;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XMindReader {

	private final String TAG = "XMind";

	public XMindReader() {
	}

	/**
	 * Opens the resource file as a zip and returns the bytes of the entry called name, read
	 * through ZIPUtil.extractStream. A ZipException or IOException is printed and turned into
	 * null, which callers such as extractStyles treat as "entry not available".
	 */
	public ByteArrayOutputStream extract(ResourceModel mRes, String name) throws Exception {

		File file = mRes.getFile();

		try {

			ZipFile zFile = new ZipFile(file);

			String fName = file.getName().trim();
			String fDir = file.getParent();
			fName = file.getName().substring(0, file.getName().indexOf(".")).trim();
			fName = App.uniqueFilename(fDir, fName, ".xmml");
			File xDir = new File(fDir, fName);
			// Only zFile and name feed the returned stream.
			return ZIPUtil.extractStream(zFile, name);

		} catch (ZipException e) {
			e.printStackTrace();

		} catch (IOException e) {
			e.printStackTrace();

		}
		return null;
	}

	// Builder that never resolves external entities.
	private static DocumentBuilder newSafeDocumentBuilder(DocumentBuilderFactory factory) throws ParserConfigurationException {
		DocumentBuilder builder = factory.newDocumentBuilder();
		builder.setEntityResolver(new EntityResolver() {
			public InputSource resolveEntity(String publicId, String systemId) {
				// Every public or system id resolves to an empty source, so a DOCTYPE or external
				// entity contributes no text and nothing is read from outside the document.
				return new InputSource(new StringReader(""));
			}
		});
		return builder;
	}

	/**
	 * The file argument is not read; the input path comes from rModel. With headerOnly set, only
	 * the root topic's own attributes and title are staged and styles are skipped. Any exception
	 * other than OutOfMemoryError is printed and yields null, while OutOfMemoryError is rethrown
	 * to the caller.
	 */
	public MapModel openMap(File file, ResourceModel rModel, boolean headerOnly) throws Exception {

		String path;
		InputStream is;
		// A zip that has been unpacked and has a table of contents is read from the working
		// directory plus the TOC's "document" entry; every other case parses the resource file's
		// own path as XML.
		if (rModel.getFileType() == ResourceModel.FileType.XMIND_ZIP && rModel.hasZipToc()) {
			path = rModel.getWorkingDir() + rModel.getZipToc().get("document");
			is = new FileInputStream(path);
		} else {
			path = rModel.getFile().getPath();
			is = new FileInputStream(path);
		}

		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();

		InputStreamReader reader = null;
		try {
			try {
				// The content is decoded as UTF-8 no matter what encoding the XML declaration
				// names, because the parser receives a Reader rather than bytes.
				reader = new InputStreamReader(is, "UTF8");

				InputSource iSource = new InputSource(reader);

				Document doc = newSafeDocumentBuilder(docBuilderFactory).parse(iSource);
				StagingMap stagingMap = readMap(doc, headerOnly, rModel);
				if (!headerOnly) {
					// Styles are applied only after readMap, since the style lookups search the
					// nodes and links that readMap has just staged.
					this.extractStyles(rModel, stagingMap);
				}
				MapModel mapModel = stagingMap.toMapModel();
				mapModel.resource = rModel;
				return mapModel;
			} catch (Exception e) {
				e.printStackTrace();
			} catch (OutOfMemoryError e1) {
				throw e1;
			} finally {
				reader.close();
				// Runs after every attempt, successful or not, once the DOM is no longer
				// referenced.
				System.gc();
			}
		} catch (OutOfMemoryError e2) {
			throw e2;
		}
		return null;
	}

	/**
	 * A zip without a styles.xml entry leaves the staged map untouched. Parse and I/O failures are
	 * printed and swallowed, so the map is still returned without styling.
	 */
	private void extractStyles(ResourceModel rModel, StagingMap stagingMap) throws Exception {
		ByteArrayOutputStream bos = extract(rModel, "styles.xml");
		if (bos == null) {
			return;
		}
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		InputStream is = new ByteArrayInputStream(bos.toByteArray());
		try {
			InputStreamReader isReader = new InputStreamReader(is, "UTF8");
			InputSource iSource = new InputSource(isReader);
			Document doc = newSafeDocumentBuilder(docBuilderFactory).parse(iSource);
			readStylesDoc(doc, stagingMap);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only direct children of the root named styles are followed; each one's child list goes to
	 * readStyles.
	 */
	private void readStylesDoc(Document doc, StagingMap stagingMap) {

		Node root = doc.getDocumentElement();
		NTYPE ident;
		Node node = root.getFirstChild();
		while (node != null) {
			ident = identify(node);
			switch (ident) {
			case STYLES:
				Node nChild = node.getFirstChild();
				readStyles(nChild, stagingMap);
				break;
			default:
				break;
			}
			try {
				// The loop ends when getNextSibling returns null; the catch also ends it if an
				// exception is raised. The same pattern is repeated in each sibling walker below.
				node = node.getNextSibling();
			} catch (IndexOutOfBoundsException e) {
				node = null;
			}
		}
	}

	private void readStyles(Node xNode, StagingMap stagingMap) {
		NTYPE ident;
		while (xNode != null) {
			ident = identify(xNode);
			switch (ident) {
			case STYLE:
				readStyle(xNode, stagingMap);
				break;
			default:
				break;
			}
			try {
				xNode = xNode.getNextSibling();
			} catch (IndexOutOfBoundsException e) {
				xNode = null;
			}
		}
	}

	/**
	 * Style properties are applied only when the style carries a type attribute. The id is matched
	 * against style ids recorded on staged nodes and links, and a property block with no matching
	 * item is skipped.
	 */
	private void readStyle(Node xNode, StagingMap stagingMap) {
		NamedNodeMap attrNodes;
		String styleId = null;
		String typeId;
		Node aType;
		NTYPE ident;
		StagingNode stageNode;
		StagingLink stageLink;
		attrNodes = xNode.getAttributes();
		Node aStyleId = attrNodes.getNamedItem("id");
		aType = attrNodes.getNamedItem("type");

		if (aStyleId != null) {
			styleId = aStyleId.getNodeValue();
		}

		Node firstChild;
		if (aType != null) {
			typeId = aType.getNodeValue();

			firstChild = xNode.getFirstChild();
			while (firstChild != null) {
				ident = identify(firstChild);
				switch (ident) {
				case TOPIC_PROPERTIES:
					// A null styleId, from a style with no id attribute, is passed to the lookup
					// unchanged.
					stageNode = stagingMap.getNodeForStyle(styleId);
					if (stageNode != null) {
						readTopicProperties(firstChild, stagingMap, stageNode);
					}
					break;
				case RELATIONSHIP_PROPERTIES:
					stageLink = stagingMap.getLinkForStyle(styleId);
					if (stageLink != null) {
						readLinkProperties(firstChild, stageLink);
					}
					break;
				case MAP_PROPERTIES:
					// Map properties need no lookup by id; they go straight onto the staging map.
					readMapProperties(firstChild, stagingMap);
					break;
				default:
					break;
				}

				try {
					firstChild = firstChild.getNextSibling();
				} catch (IndexOutOfBoundsException e) {
					firstChild = null;
				}
			}

			if (typeId.equals("map")) {
				// Map style properties ?
			}
		}
	}

	/**
	 * Arrow classes map to only two values: the none shape, compared case-insensitively, gives
	 * "none", and any other class gives "default".
	 */
	private void readLinkProperties(Node xNode, StagingLink stagingLink) {
		Node aBegin;
		Node aEnd;
		Node aColour;
		if (xNode.getAttributes() != null) {
			aBegin = xNode.getAttributes().getNamedItem("arrow-begin-class");
			aEnd = xNode.getAttributes().getNamedItem("arrow-end-class");
			aColour = xNode.getAttributes().getNamedItem("line-color");
			if (aColour != null) {
				String colour = aColour.getNodeValue();
				int col = HtmlColour(colour);
				stagingLink.setAttribute(StagingLink.Attribute.COLOUR, col);
			}
			if (aBegin != null) {
				String begin = aBegin.getNodeValue();
				if (!begin.toLowerCase().equals("org.xmind.arrowshape.none")) {
					stagingLink.setAttribute(StagingLink.Attribute.ARROW_START, "default");
				} else {
					stagingLink.setAttribute(StagingLink.Attribute.ARROW_START, "none");
				}
			}
			if (aEnd != null) {
				String end = aEnd.getNodeValue();
				if (!end.toLowerCase().equals("org.xmind.arrowshape.none")) {
					stagingLink.setAttribute(StagingLink.Attribute.ARROW_END, "default");
				} else {
					stagingLink.setAttribute(StagingLink.Attribute.ARROW_END, "none");
				}
			}
		}
	}

	/**
	 * Only svg:fill is read here, and it becomes the map background colour.
	 */
	private void readMapProperties(Node xNode, StagingMap stagingMap) {
		if (xNode.getAttributes() != null) {
			Node aFill = xNode.getAttributes().getNamedItem("svg:fill");

			if (aFill != null) {
				String fill = aFill.getNodeValue();
				int col = HtmlColour(fill);
				stagingMap.setAttribute(StagingMap.Attribute.BG_COLOUR, col);
			}
		}

	}

	/**
	 * Each recognised attribute sets one staged attribute. Font flags are only ever set to true,
	 * never to false, and shape classes other than the three listed leave SUB_TOPIC_SHAPE unset.
	 */
	private void readTopicProperties(Node xNode, StagingMap stagingMap, StagingNode stageNode) {
		String fill;
		int col;
		if (xNode.getAttributes() != null) {

			Node aShape = xNode.getAttributes().getNamedItem("shape-class");
			if (aShape != null) {
				String style = aShape.getNodeValue();
				String shape = null;
				if ("org.xmind.topicShape.roundedRect".equals(style)) {
					shape = "urn:prilenex:RoundedRectangle";
				}
				if ("org.xmind.topicShape.ellipse".equals(style)) {
					shape = "urn:prilenex:Oval";
				}
				if ("org.xmind.topicShape.underline".equals(style)) {
					shape = "urn:prilenex:Line";
				}
				if (shape != null) {
					stageNode.setAttribute(StagingNode.Attribute.SUB_TOPIC_SHAPE, shape);
				}
			}

			Node aFont = xNode.getAttributes().getNamedItem("fo:text-decoration");
			if (aFont != null) {
				String decoration = aFont.getNodeValue();
				if ("line-through".equals(decoration)) {
					stageNode.setAttribute(StagingNode.Attribute.FONT_STRIKE, true);
				}
			}

			Node aFontStyle = xNode.getAttributes().getNamedItem("fo:font-style");
			if (aFontStyle != null) {
				String style = aFontStyle.getNodeValue();
				if ("italic".equals(style)) {
					stageNode.setAttribute(StagingNode.Attribute.FONT_ITALIC, true);
				}
			}

			Node aFontWeight = xNode.getAttributes().getNamedItem("fo:font-weight");
			if (aFontWeight != null) {
				String style = aFontWeight.getNodeValue();
				if ("bold".equals(style)) {
					stageNode.setAttribute(StagingNode.Attribute.FONT_BOLD, true);
				}
			}

			Node aLineColour = xNode.getAttributes().getNamedItem("line-color");

			if (aLineColour != null) {
				fill = aLineColour.getNodeValue();
				col = HtmlColour(fill);
				stageNode.setAttribute(StagingNode.Attribute.COLOR, col);
			}

			Node aFill = xNode.getAttributes().getNamedItem("svg:fill");

			// Fill is applied after line-color and writes the same COLOR attribute, so when both
			// are present the fill value is the later write.
			if (aFill != null) {
				fill = aFill.getNodeValue();
				col = HtmlColour(fill);
				stageNode.setAttribute(StagingNode.Attribute.COLOR, col);
			}

			Node aTextColour = xNode.getAttributes().getNamedItem("fo:color");

			if (aTextColour != null) {
				fill = aTextColour.getNodeValue();
				col = HtmlColour(fill);
				stageNode.setAttribute(StagingNode.Attribute.FONT_COLOUR, col);
			}

			Node aFontSize = xNode.getAttributes().getNamedItem("fo:font-size");
			if (aFontSize != null) {
				// A bare integer is used as is, so "12" gives 12. A "pt" value gets 4 added, so
				// "12pt" gives 16. Any other text leaves the default of NodeStyle.TEXT_MEDIUM.
				int iSize = NodeStyle.TEXT_MEDIUM;
				String size = aFontSize.getNodeValue();
				try {
					iSize = Integer.parseInt(size);
				} catch (NumberFormatException e) {
					int diff = 0;
					if (size.indexOf("pt") != -1) {
						try {
							iSize = Integer.parseInt(size.substring(0, size.indexOf("pt")));
							diff = Math.max(4, 0);
							iSize = iSize + diff;
						} catch (NumberFormatException e2) {
							// keeps the default size
						}
					}
				}
				stageNode.setAttribute(StagingNode.Attribute.FONT_SIZE, iSize);
			}
		}
	}

	/**
	 * Drops the first character, normally '#', and reads the rest as hex into an opaque ARGB int.
	 * For example "#3366CC" gives 0x3366CC plus 0xFF000000, which is 0xFF3366CC. A value that is
	 * not valid hex is printed and leaves opaque black, 0xFF000000. The value must have at least
	 * one character for the prefix to be dropped.
	 */
	private int HtmlColour(String colour) {

		String s = colour.subSequence(1, colour.length()).toString();
		Integer col = Integer.valueOf(0xFF000000);
		try {
			col += Integer.parseInt(s, 16);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return col;

	}

	private StagingMap readMap(Document doc, boolean headerOnly, ResourceModel resource) {

		Node root = doc.getDocumentElement();
		NTYPE ident;
		// The first child element of the root is taken as the sheet, and its children are scanned
		// for the root topic and the relationships block.
		Node node = XMLUtil.getFirstElement(root);
		// Keeping it strictly simple - for now we only process the first sheet.

		node = node.getFirstChild();

		StagingMap map = new StagingMap(resource);

		StagingNode masterNode = null;
		while (node != null) {
			ident = identify(node);
			switch (ident) {
			case TOPIC:
				// Only a topic element with child nodes becomes the master. If several qualify,
				// the last one scanned wins; if none does, null is passed to addMaster.
				if (node.hasChildNodes()) {
					masterNode = readTopic(node, headerOnly);
				}
				break;
			case RELATIONSHIPS:
				if (node.hasChildNodes()) {
					Node nChild = node.getFirstChild();
					this.readRelationships(nChild, map);
				}
				break;

			default:
				break;
			}
			try {
				node = node.getNextSibling();
			} catch (IndexOutOfBoundsException e) {
				node = null;
			}
		}
		map.addMaster(masterNode);
		return map;
	}

	/**
	 * Reads every topic element in a sibling chain, always in full detail, and returns them in
	 * document order. Other siblings are skipped, and an empty chain gives an empty list.
	 */
	private ArrayList<StagingNode> readTopics(Node xNode) {
		NTYPE ident;
		StagingNode stagingNode;
		ArrayList<StagingNode> topics = new ArrayList<StagingNode>();

		while (xNode != null) {
			ident = identify(xNode);
			switch (ident) {
			case TOPIC:
				stagingNode = readTopic(xNode, false);
				topics.add(stagingNode);
				break;

			default:
				break;
			}
			try {
				xNode = xNode.getNextSibling();
			} catch (IndexOutOfBoundsException e) {
				xNode = null;
			}
		}
		return topics;
	}

	/**
	 * Builds one StagingNode from a topic element. Attributes are copied first; for example
	 * branch="folded" marks it collapsed, and any other branch value leaves it as it is. The
	 * children are then dispatched by type, and with headerOnly set only the title is read.
	 * Recursion happens through CHILDREN, then readChildren, readTopics and back into readTopic,
	 * so deep maps recurse deeply.
	 */
	private StagingNode readTopic(Node xNode, boolean headerOnly) {
		NamedNodeMap attrNodes;
		Node firstChild;
		NTYPE ident;
		StagingNode stagingNode = new StagingNode();

		if (xNode.getAttributes() != null) {
			attrNodes = xNode.getAttributes();

			Node aId = attrNodes.getNamedItem("id");
			Node aStyleId = attrNodes.getNamedItem("style-id");
			Node aBranch = attrNodes.getNamedItem("branch");
			Node aXlink = attrNodes.getNamedItem("xlink:href");
			if (aId != null) {
				stagingNode.setAttribute(StagingNode.Attribute.NODE_ID, aId.getNodeValue());
			}
			if (aStyleId != null) {
				stagingNode.setAttribute(StagingNode.Attribute.STYLE_ID, aStyleId.getNodeValue());
			}
			if (aXlink != null) {
				stagingNode.setAttribute(StagingNode.Attribute.HYPERLINK, aXlink.getNodeValue());
			}
			if (aBranch != null) {

				String branch = aBranch.getNodeValue();
				if ("folded".equals(branch)) {
					stagingNode.setAttribute(StagingNode.Attribute.COLLAPSED, true);
				}
			}
		}

		firstChild = xNode.getFirstChild();
		while (firstChild != null) {
			ident = identify(firstChild);
			switch (ident) {
			case TITLE:
				readTitle(firstChild, stagingNode);
				break;
			case XHTML_IMG:
				if (!headerOnly) {
					readImage(firstChild, stagingNode);
				}
				break;
			case CHILDREN:
				if (!headerOnly) {
					Node gc = firstChild.getFirstChild();
					readChildren(gc, stagingNode);
				}
				break;
			case TOPIC_NOTES:
				if (!headerOnly) {
					readNotes(firstChild, stagingNode);
				}
				break;
			case EXTENSIONS:
				if (!headerOnly) {
					readExtensions(firstChild.getFirstChild(), stagingNode);
				}
				break;
			case MARKER_REFS:
				if (!headerOnly) {
					// With no break, control falls into default, which also just breaks.
					readMarkers(firstChild.getFirstChild(), stagingNode);
				}
			default:
				break;

			}
			try {
				firstChild = firstChild.getNextSibling();
			} catch (IndexOutOfBoundsException e) {
				firstChild = null;
			}
		}

		return stagingNode;
	}

	/**
	 * Only plain-text notes are taken; any other child of the notes element is ignored.
	 */
	private void readNotes(Node xNode, StagingNode stagingNode) {
		NTYPE ident;

		Node firstChild = xNode.getFirstChild();

		while (firstChild != null) {
			ident = identify(firstChild);
			switch (ident) {
			case TOPIC_NOTES_PLAIN:
				readPlainNotes(firstChild, stagingNode);
				break;
			default:
				break;
			}
			try {
				firstChild = firstChild.getNextSibling();
			} catch (IndexOutOfBoundsException e) {
				firstChild = null;
			}
		}
	}

	private void readPlainNotes(Node xNode, StagingNode stagingNode) {

		String notes;
		// The same branch on App.supportsGetTextContent picks the text extractor in readTitle.
		if (App.supportsGetTextContent()) {
			notes = GetSetXmlText.getInstance().getText(xNode);
		} else {
			notes = Freemind.getText(xNode);
		}

		stagingNode.setAttribute(StagingNode.Attribute.NODE_NOTES, notes);

	}

	/**
	 * Each topics group found among the children is read, and its topics are added to the node as
	 * subnodes, so two groups both contribute.
	 */
	private void readChildren(Node xNode, StagingNode stagingNode) {
		NTYPE ident;
		ArrayList<StagingNode> subTopics;
		while (xNode != null) {

			ident = identify(xNode);
			switch (ident) {
			case TOPICS:
				Node nChild = xNode.getFirstChild();
				subTopics = this.readTopics(nChild);
				stagingNode.addSubnodes(subTopics);
				break;
			default:
				break;
			}

			try {
				xNode = xNode.getNextSibling();
			} catch (IndexOutOfBoundsException e) {
				xNode = null;
			}
		}
	}

	/**
	 * Builds an image for the node from an img element. A size that will not parse becomes 0, and
	 * a size with a fraction is truncated toward zero, so "120.7" gives 120. The native URI keeps
	 * the full src value, while the relative path has its prefix removed.
	 */
	private void readImage(Node xNode, StagingNode stagingNode) {
		NamedNodeMap atts;
		Node aHeight;
		Node aWidth;
		Node aSrc;
		ImageModel image = new ImageModel();
		StagingImage stagingImage = new StagingImage(image);

		atts = xNode.getAttributes();
		aHeight = atts.getNamedItem("svg:height");
		aWidth = atts.getNamedItem("svg:width");
		aSrc = atts.getNamedItem("xhtml:src");

		if (aHeight != null) {
			float height = 0f;
			try {
				height = new Float(aHeight.getNodeValue()).floatValue();
			} catch (NumberFormatException e) {
				// ditch it!
			}

			stagingImage.getImage().setHeight((int) height);
		}

		if (aWidth != null) {
			float width = 0f;
			try {
				width = Float.valueOf(aWidth.getNodeValue());
			} catch (NumberFormatException e) {
				// ditch it!
			}
			int w = (int) width;
			stagingImage.getImage().setWidth(w);
		}

		if (aSrc != null) {
			String path = aSrc.getNodeValue();
			stagingImage.getImage().setNativeUri(ResourceModel.FileType.XMIND_ZIP, path);
			// drop the prefix up to the first ':'
			path = normalizePath(path);
			stagingImage.setRelativePath(path);
		}

		stagingNode.setImage(stagingImage);
	}

	/**
	 * For example "res:images/x.png" gives "images/x.png". With no colon, indexOf returns -1, the
	 * start becomes 0, and the whole path is returned.
	 */
	static String normalizePath(String path) {
		return path.substring(path.indexOf(":") + 1);
	}

	private void readTitle(Node xNode, StagingNode stagingNode) {

		String value;
		if (App.supportsGetTextContent()) {
			value = GetSetXmlText.getInstance().getText(xNode);
		} else {
			value = Freemind.getText(xNode);
		}

		stagingNode.setAttribute(StagingNode.Attribute.TEXT, value);
	}

	/**
	 * Maps an element's local name to an NTYPE, ignoring case and prefix, so "xhtml:img" becomes
	 * "img" and then XHTML_IMG. Text, whitespace and comment nodes, as well as unlisted tags, give
	 * UNKOWN, which every caller skips. "notes" maps to TOPIC_NOTES, while "notesgroup" maps to
	 * NODE_NOTES.
	 */
	private NTYPE identify(Node node) {

		if (node.getNodeType() == Node.ELEMENT_NODE) {
			String tagName = ((Element) node).getTagName().toLowerCase();
			tagName = this.sansNS(tagName);
			if (tagName.equals("map")) {
				return NTYPE.MAP;
			} else if (tagName.equals("sheet")) {
				return NTYPE.SHEET;
			} else if (tagName.equals("topic")) {
				return NTYPE.TOPIC;
			} else if (tagName.equals("title")) {
				return NTYPE.TITLE;
			} else if (tagName.equals("children")) {
				return NTYPE.CHILDREN;
			} else if (tagName.equals("topics")) {
				return NTYPE.TOPICS;
			} else if (tagName.equals("notesgroup")) {
				return NTYPE.NODE_NOTES;
			} else if (tagName.equals("relationships")) {
				return NTYPE.RELATIONSHIPS;
			} else if (tagName.equals("stylegroup")) {
				return NTYPE.MAP_STYLE;
			} else if (tagName.equals("relationship")) {
				return NTYPE.RELATIONSHIP;
			} else if (tagName.equals("connectiongroup")) {
				return NTYPE.CONNECTION_GROUP;
			} else if (tagName.equals("collapsed")) {
				return NTYPE.COLLAPSED;
			} else if (tagName.equals("topicviewgroup")) {
				return NTYPE.VIEW_GROUP;
			} else if (tagName.equals("subtopicshape")) {
				return NTYPE.SUB_TOPIC_SHAPE;
			} else if (tagName.equals("color")) {
				return NTYPE.TOPIC_COLOR;
			} else if (tagName.equals("iconsgroup")) {
				return NTYPE.ICON_GROUP;
			} else if (tagName.equals("backgroundfill")) {
				return NTYPE.BACKGROUND_COLOUR;
			} else if (tagName.equals("hyperlink")) {
				return NTYPE.HYPERLINK;
			} else if (tagName.equals("control-points")) {
				return NTYPE.CONTROL_POINTS;
			} else if (tagName.equals("control-point")) {
				return NTYPE.CONTROL_POINT;
			} else if (tagName.equals("position")) {
				return NTYPE.RELATION_POSITION;
			} else if (tagName.equals("notes")) {
				return NTYPE.TOPIC_NOTES;
			} else if (tagName.equals("plain")) {
				return NTYPE.TOPIC_NOTES_PLAIN;
			} else if (tagName.equals("styles")) {
				return NTYPE.STYLES;
			} else if (tagName.equals("style")) {
				return NTYPE.STYLE;
			} else if (tagName.equals("topic-properties")) {
				return NTYPE.TOPIC_PROPERTIES;
			} else if (tagName.equals("map-properties")) {
				return NTYPE.MAP_PROPERTIES;
			} else if (tagName.equals("relationship-properties")) {
				return NTYPE.RELATIONSHIP_PROPERTIES;
			} else if (tagName.equals("marker-refs")) {
				return NTYPE.MARKER_REFS;
			} else if (tagName.equals("marker-ref")) {
				return NTYPE.MARKER_REF;
			} else if (tagName.equals("extensions")) {
				return NTYPE.EXTENSIONS;
			} else if (tagName.equals("extension")) {
				return NTYPE.EXTENSION;
			} else if (tagName.equals("img")) {
				return NTYPE.XHTML_IMG;
			}
		}
		return NTYPE.UNKOWN;
	}

	/**
	 * Works like identify, but for the tags inside a task extension; anything else gives UNKOWN.
	 */
	private ETYPE identifyExtension(Node node) {

		if (node.getNodeType() == Node.ELEMENT_NODE) {
			String tagName = ((Element) node).getTagName().toLowerCase();
			tagName = this.sansNS(tagName);
			if (tagName.equals("content")) {
				return ETYPE.CONTENT;
			}
			if (tagName.equals("progress")) {
				return ETYPE.PROGRESS;
			}
			if (tagName.equals("start-date")) {
				return ETYPE.START_DATE;
			}
			if (tagName.equals("end-date")) {
				return ETYPE.END_DATE;
			}
			if (tagName.equals("priority")) {
				return ETYPE.PRIORITY;
			}
		}
		return ETYPE.UNKOWN;
	}

	/**
	 * Only the text up to the first colon is removed, so "a:b:c" becomes "b:c".
	 */
	private String sansNS(String name) {
		int nsPos = name.indexOf(":");
		return (nsPos >= 0) ? name.substring(nsPos + 1) : name;
	}

	/**
	 * Only relationship elements that have child nodes become links and are added to the map.
	 */
	private void readRelationships(Node xNode, StagingMap map) {
		StagingLink link;

		NTYPE ident;

		while (xNode != null) {
			ident = this.identify(xNode);
			switch (ident) {
			case RELATIONSHIP:

				if (xNode.hasChildNodes()) {
					link = new StagingLink();
					this.readLink(xNode, link);
					map.addLink(link);
				}

				break;
			default:
				break;
			}
			try {
				xNode = xNode.getNextSibling();
			} catch (IndexOutOfBoundsException e) {
				xNode = null;
			}
		}
	}

	/**
	 * end1 becomes the source node id and end2 the destination id. Child elements are then read
	 * for control points.
	 */
	private void readLink(Node xNode, StagingLink link) {
		NamedNodeMap attrNodes;

		if (xNode.getAttributes() != null) {
			attrNodes = xNode.getAttributes();
			Node aStart = xNode.getAttributes().getNamedItem("end1");
			Node aEnd = xNode.getAttributes().getNamedItem("end2");
			Node aId = attrNodes.getNamedItem("id");

			if (aId != null) {
				link.setAttribute(StagingLink.Attribute.ID, aId.getNodeValue());
			}

			link.setAttribute(StagingLink.Attribute.SOURCE_NODE, aStart.getNodeValue());
			link.setAttribute(StagingLink.Attribute.DEST_NODE, aEnd.getNodeValue());

			Node aStyleId = attrNodes.getNamedItem("style-id");

			if (aStyleId != null) {
				link.setAttribute(StagingLink.Attribute.STYLE_ID, aStyleId.getNodeValue());
			}
		}

		if (xNode.hasChildNodes()) {
			readLinkChildren(xNode.getFirstChild(), link);
		}
	}

	private void readLinkChildren(Node xNode, StagingLink link) {
		NTYPE ident;
		while (xNode != null) {
			ident = identify(xNode);
			switch (ident) {
			case CONTROL_POINTS:
				if (xNode.hasChildNodes()) {
					readControlPointsChildren(xNode.getFirstChild(), link);
				}
				break;
			default:
				break;
			}
			try {
				xNode = xNode.getNextSibling();
			} catch (IndexOutOfBoundsException e) {
				xNode = null;
			}
		}
	}

	private void readControlPointsChildren(Node xNode, StagingLink link) {
		NTYPE ident;

		while (xNode != null) {
			ident = identify(xNode);
			switch (ident) {
			case CONTROL_POINT:
				readControlPoint(xNode, link);
				break;
			default:
				break;
			}
			try {
				xNode = xNode.getNextSibling();
			} catch (IndexOutOfBoundsException e) {
				xNode = null;
			}
		}
	}

	private void readControlPoint(Node xNode, StagingLink link) {

		if (xNode.getAttributes() != null) {

			Node aIndex = xNode.getAttributes().getNamedItem("index");

			// The index attribute is parsed as a decimal int and decides which end the position
			// belongs to.
			int index = Integer.valueOf(aIndex.getNodeValue());

			if (xNode.hasChildNodes()) {
				readControlPointChildren(xNode.getFirstChild(), link, index);
			}

		}
	}

	private void readControlPointChildren(Node xNode, StagingLink link, int index) {
		NTYPE ident;
		while (xNode != null) {
			ident = identify(xNode);
			switch (ident) {
			case RELATION_POSITION:
				readRelationPosition(xNode, link, index);
				break;
			default:
				break;
			}
			try {
				xNode = xNode.getNextSibling();
			} catch (IndexOutOfBoundsException e) {
				xNode = null;
			}
		}
	}

	/**
	 * Both coordinates must be present. Index 0 sets the source point and any other index sets the
	 * destination, so index 1 writes DEST_X and DEST_Y. Values are parsed as decimal ints.
	 */
	private void readRelationPosition(Node xNode, StagingLink link, int index) {
		Node aX;
		Node aY;

		if (xNode.getAttributes() != null) {
			aX = xNode.getAttributes().getNamedItem("svg:x");
			aY = xNode.getAttributes().getNamedItem("svg:y");

			if ((aX != null) && (aY != null)) {
				if (index == 0) {
					link.setAttribute(StagingLink.Attribute.SOURCE_X, Integer.valueOf(aX.getNodeValue()));
					link.setAttribute(StagingLink.Attribute.SOURCE_Y, Integer.valueOf(aY.getNodeValue()));
				} else {
					link.setAttribute(StagingLink.Attribute.DEST_X, Integer.valueOf(aX.getNodeValue()));
					link.setAttribute(StagingLink.Attribute.DEST_Y, Integer.valueOf(aY.getNodeValue()));
				}
			}
		}
	}

	private void readExtensions(Node xNode, StagingNode node) {
		NTYPE ident;
		while (xNode != null) {
			ident = identify(xNode);
			switch (ident) {
			case EXTENSION:
				readExtension(xNode, node);
				break;
			default:
				break;
			}
			try {
				xNode = xNode.getNextSibling();
			} catch (IndexOutOfBoundsException e) {
				xNode = null;
			}
		}
	}

	/**
	 * Only an extension whose provider matches the task-info id, compared case-insensitively, and
	 * which has a content child is read as a task; all other extensions are ignored.
	 */
	private void readExtension(Node xNode, StagingNode node) {
		Node xProvider = xNode.getAttributes().getNamedItem("provider");
		Node content = this.getExtensionContent(xNode.getFirstChild());
		if ((xProvider != null) && (xProvider.getNodeValue() != null) && (content != null)) {
			if (xProvider.getNodeValue().toLowerCase().equals("org.xmind.ui.taskinfo")) {
				this.readTask(content.getFirstChild(), node);
			}
		}
	}

	/**
	 * A new StagingTask is attached to the node even when none of the recognised fields appear.
	 * Each field's text is stored as read, with no date or number parsing.
	 */
	private void readTask(Node xNode, StagingNode node) {
		ETYPE ident;
		StagingTask task = new StagingTask();
		while (xNode != null) {
			ident = identifyExtension(xNode);
			switch (ident) {
			case START_DATE:
				String value = this.readTaskValue(xNode);
				task.setAttribute(StagingTask.Attribute.START, value);
				break;
			case END_DATE:
				value = this.readTaskValue(xNode);
				task.setAttribute(StagingTask.Attribute.END, value);
				break;
			case PROGRESS:
				value = this.readTaskValue(xNode);
				task.setAttribute(StagingTask.Attribute.PROGRESS, value);
				break;
			case PRIORITY:
				value = this.readTaskValue(xNode);
				task.setAttribute(StagingTask.Attribute.PRIORITY, value);
				break;
			case UNKOWN:
				this.readTaskValue(xNode);
				break;
			default:
				break;
			}
			try {
				xNode = xNode.getNextSibling();
			} catch (IndexOutOfBoundsException e) {
				xNode = null;
			}
		}
		node.setTask(task);
	}

	private String readTaskValue(Node node) {
		return Freemind.getText(node);
	}

	/**
	 * Returns the first content element in the sibling chain, or null when there is none.
	 */
	private Node getExtensionContent(Node xNode) {
		ETYPE ident;
		while (xNode != null) {
			ident = identifyExtension(xNode);
			switch (ident) {
			case CONTENT:
				return xNode;

			default:
				try {
					xNode = xNode.getNextSibling();
				} catch (IndexOutOfBoundsException e) {
					xNode = null;
				}
				break;
			}
		}
		return null;
	}

	private void readMarkers(Node xNode, StagingNode node) {
		NTYPE ident;
		while (xNode != null) {
			ident = identify(xNode);
			switch (ident) {
			case MARKER_REF:
				readMarker(xNode, node);
				break;
			default:
				break;
			}
			try {
				xNode = xNode.getNextSibling();
			} catch (IndexOutOfBoundsException e) {
				xNode = null;
			}
		}
	}

	/**
	 * Called once for each marker-ref element. A marker id found in App.xmMarkerMap is replaced by
	 * its mapped value, and any other id is stored unchanged as ICONS.
	 */
	private void readMarker(Node xNode, StagingNode node) {
		Node aMarkerId;
		if (xNode.getAttributes() != null) {
			aMarkerId = xNode.getAttributes().getNamedItem("marker-id");
			if (aMarkerId != null) {
				String marker = aMarkerId.getNodeValue();
				if (App.xmMarkerMap.containsKey(marker)) {
					marker = App.xmMarkerMap.get(marker);
				}
				node.setAttribute(StagingNode.Attribute.ICONS, marker);
			}
		}
	}

	/**
	 * Tag kinds recognised inside a task extension by identifyExtension.
	 */
	private enum ETYPE {
		CONTENT, UNKOWN, PROGRESS, START_DATE, END_DATE, PRIORITY
	}

	/**
	 * Element kinds returned by identify and switched on by the sibling walkers.
	 */
	private enum NTYPE {
		MAP, NODE, NODE_NOTES, NODE_FONT_STYLE, SUB_TOPICS, SUB_NODES, NODE_TEXT, TOPIC, ATTRIBUTE, UNKOWN, RELATIONSHIPS, RELATIONSHIP, CONNECTION_GROUP, NODE_OFFSET, COLLAPSED, VIEW_GROUP, SUB_TOPIC_SHAPE, TOPIC_COLOR, ICON_GROUP, MAP_STYLE, BACKGROUND_COLOUR, HYPERLINK, SHEET, CHILDREN, TOPICS, TITLE, CONTROL_POINTS, CONTROL_POINT, RELATION_POSITION, TOPIC_NOTES_PLAIN, TOPIC_NOTES, STYLES, STYLE, TOPIC_PROPERTIES, MAP_PROPERTIES, RELATIONSHIP_PROPERTIES, MARKER_REFS, MARKER_REF, EXTENSIONS, EXTENSION, XHTML_IMG
	}
}
