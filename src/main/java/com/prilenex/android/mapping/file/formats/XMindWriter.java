/*
 * Writes a MapModel as an XMind zip archive. packageMap opens the target file as a zip and writes
 * content.xml through serialize, which walks the topic tree from the first floating node. It then
 * copies files already extracted from the map's source archive, listed in the resource's zip table
 * of contents, and finally writes META-INF/manifest.xml, meta.xml and styles.xml. The static
 * styles registry is state shared between steps: serializeTopic fills it while content.xml is
 * built and serializeStyles reads it back. Image attachments are written into the resource's
 * working directory during serialization. unpackageMap rebuilds that directory and table from the
 * source file.
 */
package com.prilenex.android.mapping.file.formats;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Xml;

import com.prilenex.android.mapping.App;
import com.prilenex.android.mapping.models.ImageLoader;
import com.prilenex.android.mapping.models.ImageModel;
import com.prilenex.android.mapping.models.LinkModel;
import com.prilenex.android.mapping.models.LinkStorageModel;
import com.prilenex.android.mapping.models.MapModel;
import com.prilenex.android.mapping.models.NodeModel;
import com.prilenex.android.mapping.models.NodeStyle;
import com.prilenex.android.mapping.models.ResourceModel;
import com.prilenex.android.mapping.models.TaskModel;
import javax.xml.parsers.ParserConfigurationException;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.apache.commons.compress.archivers.ArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.utils.IOUtils;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

public class XMindWriter {

    /**
     * Shared id that links the two documents: serializeMapStyle writes it as the id of the map
     * style in styles.xml, and serialize puts it on the sheet's style-id in content.xml.
     */
    public static final String MAP_STYLE_ID = "myawesomemapsytleid";
    /**
     * The %s receives a random UUID string in serializeImage, giving names under the attachments
     * folder.
     */
    private static final String XMIND_IMG_URL = "xap:attachments/%s";

    /**
     * Emptied by packageMap. serializeTopic adds one entry per topic and serializeStyles reads them
     * all back, so topics must be serialized before styles.xml is built.
     */
    public static XmindStyle styles = new XmindStyle();

    /**
     * Maps a style id to the node whose style it describes. A repeated id replaces the earlier
     * node, so two nodes with the same ID end up as a single entry in styles.xml.
     */
    private static class XmindStyle {
        private HashMap<String, NodeModel> mStyles = new HashMap<>();

        public void putStyle(String styleId, NodeModel node) {
            mStyles.put(styleId, node);
        }

        public HashMap<String, NodeModel> getStyles() {
            return mStyles;
        }

        public void clear() {
            mStyles.clear();
        }
    }

    /**
     * Any exception from the steps below is printed and swallowed, so the caller gets no signal
     * that writing failed. The finally block still closes the archive.
     */
    public static void packageMap(MapModel map, File file, Context ctx) {

        ArchiveOutputStream zip = null;
        try {
            zip = new ZipArchiveOutputStream(file);
            // The table is null when the map has no unpacked source archive; in that case no extra
            // files are copied, and only the generated entries are written.
            HashMap<String, String> toc = map.resource.getZipToc();

            // Serialize the content
            ZipArchiveEntry mapContent = new ZipArchiveEntry("content.xml");
            zip.putArchiveEntry(mapContent);
            // Must run before getStyles below, because walking the topics here is what fills the
            // shared style registry, emptied first so it holds this map's styles only.
            styles.clear();
            serialize(map, zip, ctx);
            zip.closeArchiveEntry();

            // Reuse existing (unpackaged) files.

            // Just need to put it in, if the working directory
            // is no longer there, invalidate and rebuild it
            if (toc != null) {
                // "dir" holds the working directory path. Extracted files are later opened as
                // tmpDir + indexKey with no separator added, so this value must already end with
                // one.
                String tmpDir = toc.get("dir");
                File dir = new File(tmpDir);
                // If the working directory is gone, the source archive is extracted again and the
                // table is reloaded, because both the directory and its file names come from that
                // extraction.
                if (!dir.exists() || !dir.isDirectory()) {
                    XMindWriter.unpackageMap(map.resource);
                    toc = map.resource.getZipToc();
                    tmpDir = toc.get("dir");
                }

                // "length" is the number of indexed entries. A missing or unparsable value gives
                // zero, so the copy loop does not run.
                Integer l = new Integer(0);
                try {
                    l = new Integer(toc.get("length"));
                } catch (NumberFormatException nfe) {
                    // L is zero
                }
                // Index key of the entry that the loop must not copy.
                String skip = toc.get("document");
                // These three entries are regenerated after the loop, so old copies from the
                // source archive are kept out. The match is on the end of the name, so
                // "META-INF/manifest.xml" is caught by "manifest.xml".
                List<String> quickBlackList = new ArrayList<String>();
                quickBlackList.add("manifest.xml");
                quickBlackList.add("meta.xml");
                quickBlackList.add("styles.xml");

                // Table keys are the decimal indexes "0" to length-1, each mapping to an entry
                // name. For example, a length of "3" visits the keys "0", "1" and "2".
                for (int q = 0; q < l; q++) {
                    String indexKey = new Integer(q).toString();
                    if (indexKey.equals(skip)) {
                        //skips content.xml as has been written already
                    } else {
                        String fileName = toc.get(indexKey);
                        if (shouldZip(fileName, quickBlackList)) {
                            // The resource's own blacklist is checked by entry name too.
                            if (!map.resource.isZipBlacklisted(fileName)) {
                                ZipArchiveEntry entry = new ZipArchiveEntry(fileName);
                                zip.putArchiveEntry(entry);
                                // Extracted files are stored under their index key, not their
                                // entry name. The entry named by key "2" is read from tmpDir + "2"
                                // and written back under its real name.
                                String pathName = tmpDir + indexKey;
                                FileInputStream fis = new FileInputStream(pathName);
                                IOUtils.copy(fis, zip);
                                fis.close();
                                zip.closeArchiveEntry();
                            }
                        }
                    }
                }
            }

            // Serialize the static files
            ZipArchiveEntry manifestEntry = new ZipArchiveEntry("META-INF/manifest.xml");
            // The manifest DOM is rendered through an XmlSerializer into a string. getBytes() then
            // encodes that string in the platform default charset.
            Document doc = getManifest(map.resource);
            zip.putArchiveEntry(manifestEntry);
            StringWriter ctStringWriter = new StringWriter();
            XmlSerializer cts = Xml.newSerializer();
            cts.setOutput(ctStringWriter);
            Element root = doc.getDocumentElement();
            XMLUtil.writeNode(root, cts, null, null);
            cts.endDocument();
            zip.write(ctStringWriter.toString().getBytes());
            zip.closeArchiveEntry();

            // meta.xml is a fixed document with no map data.
            InputStream metaXml = new ByteArrayInputStream(XMindWriter.getMeta().getBytes());
            writeZipEntry(zip, "meta.xml", metaXml);

            // getStyles returns null when building fails. toByteArray then throws, and the outer
            // catch ends packaging.
            InputStream stylesXml = new ByteArrayInputStream(XMindWriter.getStyles(map).toByteArray());
            writeZipEntry(zip, "styles.xml", stylesXml);

            // zip.close here finishes the archive. On success the finally block closes it a second
            // time.
            zip.flush();
            zip.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (zip != null) {
                try {
                    zip.close();
                } catch (Exception e) {
                    e.printStackTrace();

                }
            }
        }
    }

    /**
     * Returns false when the entry name ends with any listed name. For example,
     * "META-INF/manifest.xml" gives false, and a name matching none gives true.
     */
    private static boolean shouldZip(String entryName, List<String> quickBlackList) {
        for (String str : quickBlackList) {
            if (entryName.endsWith(str)) {
                // has a match, should NOT zip it
                return false;
            }
        }
        // no match, should zip
        return true;
    }

    /**
     * The returned bytes are the ones serializeStylesHeader writes into oss. Any of the four
     * caught exceptions is printed, and null is returned instead.
     */
    private static ByteArrayOutputStream getStyles(MapModel mapModel) {
        try {
            // use a buffered file if necessary, but these seem to be safe to keep in memory
            ByteArrayOutputStream oss = new ByteArrayOutputStream();
            StringWriter styleStringWriter = new StringWriter();
            XmlSerializer mt = Xml.newSerializer();
            mt.setOutput(styleStringWriter);
            mt.startDocument("UTF8", true);
            serializeStylesHeader(oss, mapModel);
            mt.endDocument();
            return oss;
        } catch (DOMException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Passes straight through to serializeStyles with the same stream and model.
     */
    private static void serializeStylesHeader(OutputStream oss, MapModel mapModel) throws IOException, SAXException, ParserConfigurationException {
        serializeStyles(oss, mapModel);
    }

    /**
     * Builds the xmap-styles document in this order: one map style, one topic style per registry
     * entry, and one relationship style per link with a non-null value. The registry must already
     * hold this map's topics. Both output branches close oss, which has no effect on a
     * ByteArrayOutputStream, so getStyles can still read its bytes.
     */
    private static void serializeStyles(OutputStream oss, MapModel mapModel) throws IOException, SAXException, ParserConfigurationException {
        String stylesURIRef = "<xmap-styles xmlns=\"urn:xmind:xmap:xmlns:style:2.0\" xmlns:fo=\"http://www.w3.org/1999/XSL/Format\" " +
                "xmlns:svg=\"http://www.w3.org/2000/svg\" version=\"2.0\">" +
                "</xmap-styles>";

        Document doc = XMLUtil.createDocument();
        // The root element is parsed from the string and imported into doc, so it can later be
        // appended as the document root with its namespace declarations intact.
        Node headerNode = XMLUtil.createDOM(stylesURIRef);
        headerNode = doc.importNode(headerNode, true);

        Element stylesNode = doc.createElement("styles");

        Node mapStyle = serializeMapStyle(doc, mapModel);
        stylesNode.appendChild(mapStyle);

        // HashMap iteration order is unspecified, so the order of topic styles in styles.xml can
        // differ between runs.
        Iterator<String> i = styles.getStyles().keySet().iterator();
        while (i.hasNext()) {
            String styleId = i.next();
            Node style = serializeStyle(doc, styleId, styles.getStyles().get(styleId));
            stylesNode.appendChild(style);
        }

        // The style id written comes from link.getStyleId(). serializeLink puts the same value on
        // the relationship, which is what ties each relationship to its style.
        i = mapModel.linkStorage.getLinks().keySet().iterator();
        while (i.hasNext()) {
            String styleId = i.next();
            LinkModel linkStyle = mapModel.linkStorage.getLinks().get(styleId);
            if (linkStyle != null) {
                Node style = serializeLinkStyle(doc, styleId, linkStyle);
                stylesNode.appendChild(style);
            }
        }
        // The root must be attached before getDocumentElement below; otherwise that call returns
        // null and appendChild fails.
        doc.appendChild(headerNode);

        Node content = doc.getDocumentElement();
        content.appendChild(stylesNode);

        // Either the platform transformer writes the whole document, or the fallback serializes
        // the root element by hand.
        if (App.supportsXmlTransform()) {
            XMLUtil.transformDoc(doc, oss);
            oss.flush();
            oss.close();
        } else {
            // The fallback writes the XML declaration itself and then the serialized root. This
            // serializer is never given startDocument.
            Writer osw = new BufferedWriter(new OutputStreamWriter(oss, "UTF8"), 8192);
            StringWriter ctStringWriter = new StringWriter();
            XmlSerializer cts = Xml.newSerializer();
            cts.setOutput(ctStringWriter);
            XMLUtil.writeNode(headerNode, cts, null, null);
            cts.endDocument();
            osw.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n");
            osw.write(ctStringWriter.toString());
            osw.flush();
            osw.close();
        }
    }

    /**
     * Relationship style: both arrow ends and the line colour come from the link.
     */
    private static Node serializeLinkStyle(Document doc, String docStyleId, LinkModel link) {
        Element topicStyle = doc.createElement("style");

        topicStyle.setAttribute("id", link.getStyleId());
        topicStyle.setAttribute("type", "relationship");

        Element properties = doc.createElement("relationship-properties");
        topicStyle.appendChild(properties);

        properties.setAttribute("arrow-begin-class", getArrowBeginClass(link));
        properties.setAttribute("arrow-end-class", getArrowEndClass(link));
        properties.setAttribute("line-color", XMindWriter.xMindColor(link.getColour()));

        return topicStyle;
    }

    /**
     * Matching ignores case: "Default" or "DEFAULT" gives the normal arrow, and any other value
     * gives none. A null startArrow throws here.
     */
    private static String getArrowBeginClass(LinkModel link) {
        return link.startArrow.toLowerCase().equals("default") ? "org.xmind.arrowShape.normal" : "org.xmind.arrowShape.none";
    }

    private static String getArrowEndClass(LinkModel link) {
        return link.endArrow.toLowerCase().equals("default") ? "org.xmind.arrowShape.normal" : "org.xmind.arrowShape.none";
    }

    /**
     * The only map-level property written is the background colour as the sheet fill.
     */
    private static Node serializeMapStyle(Document doc, MapModel mapModel) {
        Element mapStyle = doc.createElement("style");

        mapStyle.setAttribute("id", MAP_STYLE_ID);
        mapStyle.setAttribute("type", "map");

        Element mapProperties = doc.createElement("map-properties");
        mapProperties.setAttribute("svg:fill", XMindWriter.xMindColor(mapModel.style.bgColour));
        mapStyle.appendChild(mapProperties);

        return mapStyle;
    }

    /**
     * The bold, italic and strike-through flags add their attributes only when set, so unset flags
     * leave XMind's own defaults in place.
     */
    private static Node serializeStyle(Document doc, String styleId, NodeModel nodeModel) {
        Element topicStyle = doc.createElement("style");

        topicStyle.setAttribute("id", styleId);
        topicStyle.setAttribute("type", "topic");

        Element topicProperties = doc.createElement("topic-properties");
        topicStyle.appendChild(topicProperties);

        String shapeClass = getShapeClass(nodeModel);
        topicProperties.setAttribute("shape-class", shapeClass);

        if (nodeModel.style.textItalic)
            topicProperties.setAttribute("fo:font-style", "italic");
        if (nodeModel.style.textBold)
            topicProperties.setAttribute("fo:font-weight", "bold");
        if (nodeModel.style.textStrike)
            topicProperties.setAttribute("fo:text-decoration", "line-through");
        topicProperties.setAttribute("fo:color", XMindWriter.xMindColor(nodeModel.style.textColour));

        // Graphic 3 is the underline shape, as getShapeClass shows, so its colour goes to the line
        // instead of a fill.
        if (nodeModel.style.graphic != 3) {
            topicProperties.setAttribute("svg:fill", XMindWriter.xMindColor(nodeModel.style.colour));
        } else {
            topicProperties.setAttribute("line-color", XMindWriter.xMindColor(nodeModel.style.colour));
        }

        // scale always ends up 4, so a size of 18 is written as "14pt". A size of NodeStyle.TEXT_MEDIUM writes no
        // font-size at all.
        int scale = 0;
        scale = Math.max(4, scale);
        if (nodeModel.style.textSize != NodeStyle.TEXT_MEDIUM)
            topicProperties.setAttribute("fo:font-size", (nodeModel.style.textSize - scale) + "pt");
        return topicStyle;
    }

    /**
     * Integer.toHexString of an ARGB value such as 0xFF336699 gives "ff336699"; characters 2 to 8
     * drop the alpha, giving "#336699". toHexString omits leading zeros, so the method expects an
     * alpha of at least 0x10. With a shorter string, substring throws.
     */
    private static String xMindColor(int color) {
        String xCol = Integer.toHexString(color).substring(2, 8);
        return "#" + xCol;
    }

    /**
     * Graphics 0 and 1 both map to a rounded rectangle and 2 to an ellipse. Graphic 3 and every
     * other value give the underline shape.
     */
    private static String getShapeClass(NodeModel node) {
        String shapeClass = "org.xmind.topicShape.underline";

        switch (node.style.graphic) {
            case 0:
                shapeClass = "org.xmind.topicShape.roundedRect";
                break;
            case 1:
                shapeClass = "org.xmind.topicShape.roundedRect";
                break;
            case 2:
                shapeClass = "org.xmind.topicShape.ellipse";
                break;
            case 3:
                shapeClass = "org.xmind.topicShape.underline";
                break;
            default:
                shapeClass = "org.xmind.topicShape.underline";
                break;
        }

        return shapeClass;
    }

    /**
     * Copies in 1 KB chunks until read returns 0 or -1, all inside one entry. The input stream is
     * left for the caller.
     */
    private static void writeZipEntry(ArchiveOutputStream zip, String fileName, InputStream content) throws IOException {
        byte[] buffer = new byte[1024];
        ZipArchiveEntry entry = new ZipArchiveEntry(fileName);
        int length;
        zip.putArchiveEntry(entry);
        while ((length = content.read(buffer)) > 0) {
            zip.write(buffer, 0, length);
        }
        zip.closeArchiveEntry();
    }

    /**
     * Only floatingNodes.get(0) is written, as the single root topic of one sheet titled "Sheet1";
     * an empty list throws here. The fallback branch flushes but never closes its writer, so the
     * caller's stream stays open. packageMap depends on that, because it still needs the stream
     * for later entries.
     */
    public static void serialize(final MapModel map, final OutputStream fos, final Context ctx) throws ParserConfigurationException, SAXException, IOException, OutOfMemoryError {
        String CONTENT_URI_REF = "<xmap-content " +
                "xmlns=\"urn:xmind:xmap:xmlns:content:2.0\" " +
                "xmlns:fo=\"http://www.w3.org/1999/XSL/Format\" " +
                "xmlns:svg=\"http://www.w3.org/2000/svg\" " +
                "xmlns:xhtml=\"http://www.w3.org/1999/xhtml\" " +
                "xmlns:xlink=\"http://www.w3.org/1999/xlink\" " +
                "version=\"2.0\">" +
                "</xmap-content>";

        Document doc = XMLUtil.createDocument();
        Node headerNode = XMLUtil.createDOM(CONTENT_URI_REF);
        headerNode = doc.importNode(headerNode, true);

        Element sheetNode = doc.createElement("sheet");
        sheetNode.setAttribute("style-id", MAP_STYLE_ID);

        // Serializing the root recursively registers every topic's style, which is what the later
        // styles.xml step relies on.
        Element rootTopic = serializeTopic(doc, map.floatingNodes.get(0), map.resource, ctx);
        sheetNode.appendChild(rootTopic);

        // boiler plate
        doc.appendChild(headerNode);
        Element title = doc.createElement("title");
        // Text is set through GetSetXmlText where the platform supports it; otherwise a text node
        // is appended directly.
        if (App.supportsGetTextContent()) {
            GetSetXmlText.getInstance().setText(title, "Sheet1");
        } else {
            Node titleContent = doc.createTextNode("Sheet1");
            setText(doc, title, titleContent);
        }
        sheetNode.appendChild(title);


        // serializeLinks returns null when there are no links, and then no relationships element
        // is added.
        Node links = serializeLinks(doc, map.linkStorage);
        if (links != null) {
            sheetNode.appendChild(links);
        }
        doc.getDocumentElement().appendChild(sheetNode);
        if (App.supportsXmlTransform()) {
            XMLUtil.transformDoc(doc, fos);
        } else {
            Writer osw = new BufferedWriter(new OutputStreamWriter(fos, "UTF8"), 8192);

            StringWriter ctStringWriter = new StringWriter();
            XmlSerializer cts = Xml.newSerializer();
            cts.setOutput(ctStringWriter);
            XMLUtil.writeNode(headerNode, cts, null, null);
            cts.endDocument();
            osw.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n");
            osw.write(ctStringWriter.toString());
            osw.flush();
        }

    }

    /**
     * Appends content as the last child of node.
     */
    private static void setText(Document doc, Element node, Node content) {
        node.appendChild(content);
    }

    /**
     * Recursive through serializeSubTopics, so each topic registers its own style before its
     * children do. The topic's child elements come in this order: title, image, notes, children,
     * then marker-refs.
     */
    private static Element serializeTopic(Document doc, NodeModel nodeModel, ResourceModel map, Context ctx) {
        styles.putStyle(XMindWriter.getStyleId(nodeModel), nodeModel);
        Element topicNode = doc.createElement("topic");
        topicNode.setAttribute("id", nodeModel.getID());
        topicNode.setAttribute("style-id", getStyleId(nodeModel));

        // Hyperlinks are written only when present; XMind reads xlink:href as the topic link.
        if (nodeModel.getLink() != null) {
            String link = nodeModel.getLink();
            topicNode.setAttribute("xlink:href", link);
        }

        Element titleNode = doc.createElement("title");
        // A collapsed dock is written as a folded branch, so XMind opens the topic closed.
        if (nodeModel.pDock.collapsed) {
            topicNode.setAttribute("branch", "folded");
        }

        if (App.supportsGetTextContent()) {
            GetSetXmlText.getInstance().setText(titleNode, nodeModel.getText());
        } else {
            Node content = doc.createTextNode(nodeModel.getText());
            setText(doc, titleNode, content);
        }

        topicNode.appendChild(titleNode);

        if (nodeModel.hasImage()) {
            Node img = serializeImage(doc, nodeModel, map, ctx);
            topicNode.appendChild(img);
        }

        if (nodeModel.hasNote()) {
            Element noteNode = doc.createElement("notes");
            Element plainNode = doc.createElement("plain");
            noteNode.appendChild(plainNode);
            if (App.supportsGetTextContent()) {
                GetSetXmlText.getInstance().setText(plainNode, nodeModel.richContent);
            } else {
                Node nodeContent = doc.createTextNode(nodeModel.richContent);
                setText(doc, plainNode, nodeContent);
            }
            topicNode.appendChild(noteNode);
        }

        if (nodeModel.subNodes != null && nodeModel.subNodes.size() > 0) {
            topicNode.appendChild(serializeSubTopics(doc, nodeModel, map, ctx));
        }

        // Markers are written when the node has a task or at least one icon. For a task with
        // neither priority nor a mapped progress marker, the element can be empty.
        if (nodeModel.hasTask() || (nodeModel.style.icons != null && nodeModel.style.icons.size() > 0)) {
            Element extensions = serializeIcons(doc, nodeModel);
            topicNode.appendChild(extensions);
        }

        return topicNode;
    }

    /**
     * Icons are translated through App.xmReverseMarkerMapping, and icons without a mapping are
     * written as they are. A task priority becomes "priority-N", so priority 2 gives "priority-2".
     * A progress marker is added only when the mapping knows it.
     */
    private static Element serializeIcons(Document doc, NodeModel nodeModel) {
        Element extensions = doc.createElement("marker-refs");

        if (nodeModel.style.icons != null) {
            for (String icon : nodeModel.style.icons) {
                String xmarkerId = icon;
                if (App.xmReverseMarkerMapping.containsKey(icon)) {
                    xmarkerId = App.xmReverseMarkerMapping.get(icon);
                }
                Element markerRef = doc.createElement("marker-ref");
                markerRef.setAttribute("marker-id", xmarkerId);
                extensions.appendChild(markerRef);
            }
        }

        if (nodeModel.hasTask()) {
            TaskModel task = nodeModel.getTask();
            if (task.getPriority() != null) {
                String k = String.format("priority-%d", task.getPriority());
                Element markerRef = doc.createElement("marker-ref");
                markerRef.setAttribute("marker-id", k);
                extensions.appendChild(markerRef);
            }

            if (task.getProgress() != null) {
                String icon = TaskModel.getPercentageMarker(task.getProgress());
                if (App.xmReverseMarkerMapping.containsKey(icon)) {
                    String xmindMarker = App.xmReverseMarkerMapping.get(icon);
                    Element markerRef = doc.createElement("marker-ref");
                    markerRef.setAttribute("marker-id", xmindMarker);
                    extensions.appendChild(markerRef);
                }
            }
        }

        return extensions;
    }

    /**
     * Gives the image an archive path if it has none and, unless the path is already in the
     * resource's table, writes the image file into the working directory and registers it. The src
     * attribute is the image's stored native URI, not the normalized form used for the table
     * lookup.
     */
    private static Element serializeImage(Document doc, NodeModel nodeModel, ResourceModel map, Context ctx) {

        Element imgNode = doc.createElement("xhtml:img");

        ImageModel img = nodeModel.getImage();
        Integer height = img.getHeight();
        Integer width = img.getWidth();

        String src = img.getNativeUri(ResourceModel.FileType.XMIND_ZIP);
        // A new path looks like "xap:attachments/" followed by a random UUID. It is stored back on
        // the image so later exports reuse it.
        if (src == null) {
            // assign a file name
            UUID uuid = UUID.randomUUID();
            src = uuid.toString();
            src = String.format(XMIND_IMG_URL, src);
            img.setNativeUri(ResourceModel.FileType.XMIND_ZIP, src);
        }

        // Normalize the file name
        src = XMindReader.normalizePath(src);
        // preempt a file name clash, if an existing name already exists in the map's resource table, just point to that file
        String target = map.reverseTocLookup(src);

        if (target == null) {
            InputStream in = null;
            OutputStream out = null;

            try {
                // optimize the image for mobile devices
                Bitmap bms = ImageLoader.getOptimizedBitmap(ctx, img.getDataUri());
                // A null bitmap means the data could not be decoded, so the raw bytes are copied
                // instead.
                if (bms != null) {
                    target = map.addZipDocument(src);
                    File dstFile = new File(map.getWorkingDir() + target);
                    out = new FileOutputStream(dstFile);

                    // A decodable image is re-encoded as JPEG at quality ImageLoader.OPTIMIZED_QUALITY and its bitmap
                    // recycled. Otherwise the raw bytes are copied from the content resolver.
                    bms.compress(Bitmap.CompressFormat.JPEG, ImageLoader.OPTIMIZED_QUALITY, out);
                    bms.recycle();
                    // Recycling the bitmap and requesting a collection release the decoded pixels
                    // before the next image is loaded.
                    System.gc();
                } else {
                    in = ctx.getContentResolver().openInputStream(img.getDataUri());
                    target = map.addZipDocument(src);
                    File dstFile = new File(map.getWorkingDir() + target);
                    out = new FileOutputStream(dstFile);
                    org.apache.commons.io.IOUtils.copy(in, out);
                }
                out.flush();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // easy out, always close down the stream
                try {
                    in.close();
                } catch (Exception e) {
                }
                try {
                    out.close();
                } catch (Exception e) {
                }
            }

        }

        // Height and width must both be set: a null value throws here, outside the try block.
        imgNode.setAttribute("svg:height", height.toString());
        imgNode.setAttribute("svg:width", width.toString());
        imgNode.setAttribute("xhtml:src", img.getNativeUri(ResourceModel.FileType.XMIND_ZIP));
        return imgNode;
    }

    /**
     * Builds an XMind taskInfo extension with start date, end date, priority and progress, each
     * written only when non-null. Dates pass through App.prettyDate.
     */
    private static Element serializeTask(Document doc, NodeModel nodeModel) {

        Element extensions = doc.createElement("extensions");
        Element extension = doc.createElement("extension");
        extension.setAttribute("provider", "org.xmind.ui.taskInfo");

        Element content = doc.createElement("content");

        TaskModel task = nodeModel.getTask();

        if (task.getStart() != null) {
            Node startNode = createAttributeNode(doc, "start-date", App.prettyDate(task.getStart()));
            content.appendChild(startNode);
        }

        if (task.getEnd() != null) {
            Node endNode = createAttributeNode(doc, "end-date", App.prettyDate(task.getEnd()));
            content.appendChild(endNode);
        }

        if (task.getPriority() != null) {
            Node p = createAttributeNode(doc, "priority", new Integer(task.getPriority()).toString());
            content.appendChild(p);
        }

        if (task.getProgress() != null) {
            Node p = createAttributeNode(doc, "progress", new Integer(task.getProgress()).toString());
            content.appendChild(p);
        }

        extension.appendChild(content);
        extensions.appendChild(extension);

        return extensions;
    }

    /**
     * Creates an element whose only content is the given text.
     */
    private static Node createAttributeNode(Document doc, String nodeType, String content) {
        Element node = doc.createElement(nodeType);
        if (App.supportsGetTextContent()) {
            GetSetXmlText.getInstance().setText(node, content);
        } else {
            Node nodeContent = doc.createTextNode(content);
            setText(doc, node, nodeContent);
        }

        return node;
    }

    /**
     * The style id is the node ID plus the suffix "style", so ID "abc" gives "abcstyle". The same
     * value keys the registry and the topic's style-id.
     */
    private static String getStyleId(NodeModel nodeModel) {
        return nodeModel.getID() + "style";
    }

    /**
     * Children go under one attached topics list, in the order of subNodes.
     */
    private static Node serializeSubTopics(Document doc, NodeModel nodeModel, ResourceModel map, Context ctx) {
        Element childrenNode = doc.createElement("children");
        Element topicsNode = doc.createElement("topics");
        topicsNode.setAttribute("type", "attached");

        for (NodeModel subModel : nodeModel.subNodes) {
            Node subChild = serializeTopic(doc, subModel, map, ctx);
            topicsNode.appendChild(subChild);
        }

        childrenNode.appendChild(topicsNode);

        return childrenNode;
    }

    /**
     * Returns null for empty storage. Invalid links are filtered out, so if every link is invalid
     * the result is an empty relationships element.
     */
    private static Element serializeLinks(Document doc, LinkStorageModel linkStorageModel) {
    	Element linkList = null;

        if (linkStorageModel.getLinks().size() == 0) {
            return linkList;
        }

        linkList = doc.createElement("relationships");
        for (LinkModel link : linkStorageModel.getLinks().values()) {
            if (link.isValid()) {
                linkList.appendChild(serializeLink(doc, link));
            }
        }

        return linkList;
    }

    /**
     * The relationship has two control points: index 0 takes the source point and index 1 the
     * destination point, written as integer SVG coordinates.
     */
    private static Node serializeLink(Document doc, LinkModel link) {
        Element node = doc.createElement("relationship");
        node.setAttribute("end1", link.getSourceID());
        node.setAttribute("end2", link.getDestinationID());
        node.setAttribute("style-id", link.getStyleId());

        Element controlPoints = doc.createElement("control-points");

        Element controlPoint = doc.createElement("control-point");
        controlPoint.setAttribute("index", "0");

        Element position = doc.createElement("position");
        position.setAttribute("svg:x", new Integer(link.sourcePoint.x).toString());
        position.setAttribute("svg:y", new Integer(link.sourcePoint.y).toString());

        Element controlPoint2 = doc.createElement("control-point");
        controlPoint2.setAttribute("index", "1");

        Element position2 = doc.createElement("position");
        position2.setAttribute("svg:x", new Integer(link.destPoint.x).toString());
        position2.setAttribute("svg:y", new Integer(link.destPoint.y).toString());

        controlPoint.appendChild(position);
        controlPoint2.appendChild(position2);
        controlPoints.appendChild(controlPoint);
        controlPoints.appendChild(controlPoint2);
        node.appendChild(controlPoints);

        return node;
    }

    /**
     * Fixed meta document with only the namespace and version.
     */
    private static String getMeta() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>" +
                "<meta xmlns=\"urn:xmind:xmap:xmlns:meta:2.0\" version=\"2.0\"/>";
    }

    /**
     * The manifest starts with the fixed entries. It then adds one entry for each table name
     * containing "attachments/", and every such entry is labelled image/jpeg, including images
     * copied as raw bytes.
     */
    private static Document getManifest(ResourceModel map) throws ParserConfigurationException, SAXException, IOException {

        String CONTENT_URI_REF = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>" +
                "<manifest xmlns=\"urn:xmind:xmap:xmlns:manifest:1.0\">" +
                "<file-entry full-path=\"content.xml\" media-type=\"text/xml\"/>" +
                "<file-entry full-path=\"META-INF/\" media-type=\"\"/>" +
                "<file-entry full-path=\"META-INF/manifest.xml\" media-type=\"text/xml\"/>" +
                "<file-entry full-path=\"meta.xml\" media-type=\"text/xml\"/>" +
                "</manifest>";

        Document doc = XMLUtil.createDocument();
        Node headerNode = XMLUtil.createDOM(CONTENT_URI_REF);
        headerNode = doc.importNode(headerNode, true);
        doc.appendChild(headerNode);


        if (map.hasZipToc()) {
            Element file;
            Integer l = new Integer(0);
            try {
                l = new Integer(map.getZipToc().get("length"));
            } catch (NumberFormatException nfe) {
                // L is zero
            }

            // Walks the same "0" to length-1 index keys as packageMap; an unparsable length again
            // leaves the loop empty.
            for (Integer i = 0; i < l; i++) {
                String fileName = map.getZipToc().get(i.toString());
                if (fileName.contains("attachments/")) {
                    file = doc.createElement("file-entry");
                    file.setAttribute("full-path", fileName);
                    file.setAttribute("media-type", "image/jpeg");
                    headerNode.appendChild(file);
                }
            }
        }

        return doc;

    }

    /**
     * Creates the working directory, extracts the resource's archive into it, and stores the
     * returned table on the resource. The result of mkdir is not checked. On an IOException the
     * error is printed and the previous table stays in place.
     */
    public static void unpackageMap(ResourceModel map) {
        String tmpDir = PrileNexWriter.getWorkingDir(map);
        File dir = new File(tmpDir);
        dir.mkdir();

        try {
            HashMap<String, String> toc = ZIPUtil.extractZip(map.getFile().getPath(), tmpDir, "content.xml");
            map.setZipToc(toc);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
