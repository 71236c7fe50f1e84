/*
 * Reads a mind-map document stored as namespaced XML into a MapModel, either from a plain file or
 * from the Document.xml entry of a zip archive. openMap and peekZip hand a stream to readStream,
 * which parses it into a DOM tree and passes that to readMap. readMap sends each child of the
 * root, by the kind identify assigns it, to the topic, relationship, background-style and
 * marker-set readers; these fill StagingNode, StagingLink and StagingMap objects, and the staging
 * map is then converted into the result. With headerOnly set, only the root id and the topics
 * directly under ap:OneTopic are read, without their subtopics, raw feature copies, relationships,
 * styles or marker sets. The stop-tag lists built once in the constructor decide which subtrees
 * readFeature leaves out of a topic's or the map's raw feature copy.
 */
package com.prilenex.android.mapping.file.formats;

import com.prilenex.android.mapping.App;
import com.prilenex.android.mapping.Base64Helper;
import com.prilenex.android.mapping.models.AttachmentModel;
import com.prilenex.android.mapping.models.CustomXmlModel;
import com.prilenex.android.mapping.models.FeatureModel;
import com.prilenex.android.mapping.models.FeatureSetModel;
import com.prilenex.android.mapping.models.ImageModel;
import com.prilenex.android.mapping.models.MapModel;
import com.prilenex.android.mapping.models.NodeModel;
import com.prilenex.android.mapping.models.ResourceModel;
import com.prilenex.android.mapping.models.StagingAttachments;
import com.prilenex.android.mapping.models.StagingImage;
import com.prilenex.android.mapping.models.StagingLink;
import com.prilenex.android.mapping.models.StagingMap;
import com.prilenex.android.mapping.models.StagingNode;
import com.prilenex.android.mapping.models.StagingTask;
import com.prilenex.android.mapping.models.StagingTextMarker;
import com.prilenex.android.mapping.models.StagingTextMarkerSet;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.xml.sax.InputSource;

public class PrileNexReader {

    /**
     * Pixels per inch used by readImageSize to turn millimetre sizes into pixels as mm × 96 /
     * 25.4, so 25.4 mm becomes 96 pixels.
     */
    public static final int DESKTOP_DPI = 96;
    /**
     * Stop paths for readFeature on a topic, each reversed so it starts at the innermost tag; the
     * constructor replaces this initial empty list.
     */
    private ArrayList<ArrayList<String>> mTopicStopTags = new ArrayList<ArrayList<String>>();
    /**
     * Stop paths for readFeature on the document root, set by the constructor; they keep the
     * root's ap:OneTopic and ap:Relationships children out of the map's feature copy.
     */
    private ArrayList<ArrayList<String>> mMapStopTags;
    /**
     * Four bytes that isCompatibilityFlag compares, in order, with the start of a byte array.
     */
    public static final byte[] COMPATIBILITY_FLAG = {77, 74, 72, 73}; // MJHI

    /**
     * Builds both stop-path lists once. Clearing and reusing mTags does no harm because
     * explodeStopTags copies each string's parts into new lists. Every entry here is a single tag,
     * so each path holds one name and matches only a direct child of the node readFeature starts
     * from.
     */
    public PrileNexReader() {
        ArrayList<String> mTags = new ArrayList<String>();
        mTags.add("ap:SubTopics");
        mTopicStopTags = explodeStopTags(mTags);
        
        mTags.clear();
        mTags.add("ap:OneTopic");
        mTags.add("ap:Relationships");
        mMapStopTags = explodeStopTags(mTags);
    }

    /**
     * Wraps the file in a buffered stream; readStream closes it whether parsing succeeds or
     * throws.
     */
    public MapModel openMap(File file, ResourceModel mRes, boolean headerOnly) throws Exception {
        InputStream is = new BufferedInputStream(new FileInputStream(file));
        return readStream(is, mRes, headerOnly);
    }
    
    /**
     * Parses the stream into a map model and closes the stream.
     */
    private MapModel readStream(InputStream is, ResourceModel mRes, boolean headerOnly) throws Exception {
        // Setup builder
        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for the getNamedItemNS lookups in readCustom and the
        // marker-set readers; getTagName and getNodeName still return qualified names such as
        // ap:Topic, which identify and shouldStop rely on.
        docBuilderFactory.setValidating(false);
        docBuilderFactory.setNamespaceAware(true);
        // Do not resolve external entities
        docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        // mModel is assigned only inside the try block; if parsing or readMap throws, the
        // exception propagates after the finally block has closed the stream.
        MapModel mModel;
        try {
            // Process
            InputSource iSource = new InputSource(is);
            // The whole stream is parsed into a DOM tree before any model code runs, so a
            // malformed document fails here before any staging object is built.
            Document doc = docBuilderFactory.newDocumentBuilder().parse(iSource);
            mModel = readMap(doc, headerOnly, mRes);
            // readMap already gives mRes to the StagingMap; the returned model's resource field is
            // also set directly here.
            mModel.resource = mRes;
        } finally {
            if (is != null) {
                is.close();
            }
        }
        return mModel;
    }
    
    /**
     * Copies the Document.xml entry of the archive into memory and parses it in header mode, so
     * only the map id and the top-level topics are read.
     */
    public MapModel peekZip(ResourceModel mRes) throws ZipException, IOException, Exception {
        ByteArrayOutputStream bos = ZIPUtil.extractStream(new ZipFile(mRes.getFile()), "Document.xml");
        InputStream is = new ByteArrayInputStream(bos.toByteArray());
        return readStream(is, mRes, true);
    }

    /**
     * Delegates using the resource's own file; readStream then attaches the same resource to the
     * returned model.
     */
    public MapModel openMap(ResourceModel mRes, boolean headerOnly) throws Exception {
        return openMap(mRes.getFile(), mRes, headerOnly);
    }

    /**
     * Unpacks the archive next to itself under a new .xmmap name and points the resource at that
     * file, so a later openMap on the same resource reads the extracted XML. The base name is the
     * file name up to its first dot, so "Plan.v2.zip" gives "Plan". The name must contain a dot,
     * or substring throws StringIndexOutOfBoundsException. mRes changes only when extraction
     * produced the file.
     */
    public void extract(ResourceModel mRes) throws Exception {
        File file = mRes.getFile();
        File xmmap = null;

        try {
            ZipFile zFile = new ZipFile(file);

            file.getName().trim();
            String baseName = file.getName().substring(0, file.getName().indexOf(".")).trim();
            String baseDir = file.getParent();
            // The name returned by App.uniqueFilename is resolved inside the same directory as the
            // archive.
            String dest = App.uniqueFilename(baseDir, baseName, ".xmmap");

            xmmap = new File(baseDir, dest);

            ZIPUtil.extract(zFile, xmmap, "document.xml");
            // A missing output file counts as failure and is raised as a plain Exception, so the
            // setFile call below is skipped.
            if (!xmmap.exists()) {
                throw new Exception("Fail");
            }
        } catch (ZipException e) {
            e.printStackTrace();
            throw e;
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
        mRes.setFile(xmmap);
    }

    /**
     * Builds a staging map from the parsed document: the root's OId, the root's raw feature tree
     * unless headerOnly is set, and then each direct child of the root, dispatched by identify.
     * Only ONETOPIC, RELATIONSHIPS, STYLEGROUP and MARKERSSETGROUP children are read; all others
     * are skipped. After the walk, the first topic read becomes the master node, and the staging
     * map is converted into the returned MapModel.
     */
    public MapModel readMap(Document doc, boolean headerOnly, ResourceModel resourceModel) {
        Element root = doc.getDocumentElement();
        Node node = root.getFirstChild();
        ArrayList<StagingNode> firstTopic = null;

        StagingMap map = new StagingMap(resourceModel);

        readMapId(root, map);

        if (!headerOnly) {
            // The root's own hash serves as rootHash, so the stop paths match only the root's
            // direct ap:OneTopic and ap:Relationships children. Topics and links are therefore
            // left out of this copy.
            FeatureModel mapFeature = readFeature(root, mMapStopTags, root.hashCode());
            map.setFeature(mapFeature);
        }

        while (node != null) {
            // Keep getting our node identity
            switch (identify(node)) {
            case ONETOPIC: {
                // Every ONETOPIC child replaces firstTopic, so if there are several, the last one
                // supplies the master. readTopic walks from the element's first child across all
                // of its siblings.
                if (node.hasChildNodes()) {
                    firstTopic = readTopic(node.getFirstChild(), headerOnly);
                }
                break;
            }
            case RELATIONSHIPS: {
                // Relationships, background style and marker sets are read only in full mode.
                if (!headerOnly) {
                    if (node.hasChildNodes()) {
                        readRelationships(node.getFirstChild(), map);
                    }
                }
                break;
            }
            case STYLEGROUP: {
                if (!headerOnly) {
                    extractBackgroundNode(node, map);
                }
                break;
            }
            case MARKERSSETGROUP:
                if (!headerOnly) {
                    readMarkerSetGroup(node, map);
                }
                break;
            case ATTRIBUTE:
            case MAP:
            case NOTESGROUP:
            case FONTRANGE:
            case SUBTOPICS:
            case TEXT:
            case CONNECTIONGROUP:
            case OFFSET:
            case COLLAPSED:
            case TOPICVIEWGROUP:
            case SUBTOPICSHAPE:
            case COLOR:
            case ICONSGROUP:
            case BACKGROUNDFILL:
            case HYPERLINK:
            case CONNECTIONSTYLE:
            case OBJECTREFERENCE:
            case LINESTYLE:
            case CONNECTIONSHAPE:
            case ICONS:
            case ICON:
            case ONEIMAGE:
            case _MJ4A_UNKOWN_TAG_TYPE:
            case IMAGEDATA:
            case IMAGE:
            case IMAGESIZE:
            case URI:
            case ATTACHMENTGROUP:
            case ATTACHMENTDATA:
            case NOTESXHTMLDATA:
            case TEXTLABELS:
            case TEXTLABEL:
            case CUSTOM:
            case RELATIONSHIP:
            case TOPIC:
                // Unknown processing
                break;
            default:
                // Unknown processing
            }
            // An IndexOutOfBoundsException from getNextSibling ends the walk as if no sibling were
            // left; the same guard recurs in the other sibling loops below.
            try {
                node = node.getNextSibling();
            } catch(java.lang.IndexOutOfBoundsException e) {
                node = null;
            }
        }
        // The document must hold an ap:OneTopic containing at least one Topic. The first topic
        // read becomes the master topic, and it is flagged by setPrilenex before being added.
        firstTopic.get(0).setPrilenex(true);
        map.addMaster(firstTopic.get(0));

        return map.toMapModel();
    }

    /**
     * get OId for Map
     */
    private void readMapId(Node node, StagingMap map) {
        // store the OId attribute as the map id
        if (node.getNodeType() == Node.ELEMENT_NODE && node.hasAttributes()) {
            // A root without attributes or without an OId leaves the map id unset.
            Node oIdAttr = node.getAttributes().getNamedItem("OId");
            if (oIdAttr != null) {
                String oId = oIdAttr.getNodeValue();
                map.setOId(oId);
            }
        }
    }

    /**
     * Finds ap:BackgroundFill elements anywhere under the style group by qualified tag name and
     * hands only the first to readMapStyle, which then also walks that element's later siblings.
     * Nothing happens for a non-element node or when no such element exists.
     */
    private void extractBackgroundNode(Node node, StagingMap map) {
        if (node.getNodeType() == Node.ELEMENT_NODE) {
            NodeList backgrounds = ((Element) node).getElementsByTagName("ap:BackgroundFill");
            for (int i = 0; i < backgrounds.getLength(); i +=1) {
                readMapStyle(backgrounds.item(i), map); // There should only be one node
                return;
            }
        }
    }

    /**
     * Reads each ap:Topic in the sibling chain that starts at xNode into a new staging node, in
     * document order, and returns them. Other siblings, such as whitespace text, are skipped. An
     * empty chain gives an empty list, never null.
     */
    private ArrayList<StagingNode> readTopic(Node xNode, boolean headerOnly) {
        ArrayList<StagingNode> nodes = new ArrayList<StagingNode>();
        NTYPE nodeType;
        // Iterate through sub topics, handle children

        while (xNode != null) {
            nodeType = identify(xNode);
            StagingNode node = null;
            switch (nodeType) {
            case TOPIC: {
                // Create Topic node
                node = new StagingNode();
                // The default shape is set before readNode so that an ap:SubTopicShape child can
                // clear it and replace it in readSubTopicShape.
                node.setAttribute(StagingNode.Attribute.SUB_TOPIC_SHAPE, "urn:prilenex:RoundedRectangle"); // Default
                node = readNode(xNode, node, headerOnly);
                if (node != null) {
                    if (!headerOnly) {
                        // The topic's own hash is the root hash, so the stop path removes only
                        // this topic's direct ap:SubTopics child. The copied feature keeps the
                        // topic's attributes and details but not its child topics.
                        FeatureModel feature = readFeature(xNode, mTopicStopTags, xNode.hashCode());
                        node.setFeature(feature);
                    }
                    nodes.add(node);
                }
                break;
            }

            case NOTESGROUP:
            case FONTRANGE:
            case SUBTOPICS:
            case TEXT:
            case RELATIONSHIPS:
            case RELATIONSHIP:
            case CONNECTIONGROUP:
            case OFFSET:
            case COLLAPSED:
            case TOPICVIEWGROUP:
            case SUBTOPICSHAPE:
            case COLOR:
            case ICONSGROUP:
            case STYLEGROUP:
            case BACKGROUNDFILL:
            case HYPERLINK:
            case TASK:
            case MAP:
            case ATTRIBUTE:
            case ONETOPIC:
            case CONNECTIONSTYLE:
            case OBJECTREFERENCE:
            case LINESTYLE:
            case CONNECTIONSHAPE:
            case ICONS:
            case ICON:
            case ONEIMAGE:
            case _MJ4A_UNKOWN_TAG_TYPE:
            case IMAGEDATA:
            case IMAGE:
            case IMAGESIZE:
            case URI:
            case ATTACHMENTGROUP:
            case ATTACHMENTDATA:
            case NOTESXHTMLDATA:
            case CUSTOM:
            case TEXTLABELS:
            case TEXTLABEL:
            default:
                // Ignore.
            }
            try {
                xNode = xNode.getNextSibling();
            } catch(java.lang.IndexOutOfBoundsException e) {
                xNode = null;
            }
        }

        return nodes;
    }

    /**
     * Fills stagingNode from one ap:Topic element: first its OId attribute, then each child
     * element by kind, recursing through readTopic for subtopics unless headerOnly is set. It
     * throws RuntimeException for any other element, and it returns the same staging node it was
     * given.
     */
    private StagingNode readNode(Node xNode, final StagingNode stagingNode, final boolean headerOnly) {
        if (identify(xNode) != NTYPE.TOPIC) {
            throw new RuntimeException("ReadNode called on non topic");
        }

        // Attributes
        FeatureSetModel.FeatureSetter<TopicAttributes> topicMapper = new FeatureSetModel.FeatureSetter<TopicAttributes>(xNode.getNodeName(), TopicAttributes.class) {
            @Override
            public boolean applyFeature(TopicAttributes key, String value) {
                // Only OId is acted on, and an empty value leaves NODE_ID unset.
                switch (key) {
                    case OId:
                        if (value != null && value.length() > 0) {
                            stagingNode.setAttribute(StagingNode.Attribute.NODE_ID, value);
                        }
                        break;
                }
                return true;
            }
        };
        topicMapper.go(xNode);

        // Subnodes and attributes
        if (xNode.hasChildNodes()) {
            xNode = xNode.getFirstChild();
        }
        NTYPE nodeType;
        while (xNode != null) {
            nodeType = identify(xNode);

            switch (nodeType) {
            case CUSTOM: {
                readCustom(xNode, stagingNode);
		break;
            }
            case TEXT: {
                readNodePlainText(xNode, stagingNode);
                break;
            }
            case HYPERLINK: {
                readNodeHyperlink(xNode, stagingNode);
                break;
            }
            case SUBTOPICS: {
                // Subtopics are read only in full mode, so a header read yields topics without
                // children.
                if (xNode.hasChildNodes() && !headerOnly) {
                    ArrayList<StagingNode> subnodes = readTopic(xNode.getFirstChild(), headerOnly);
                    if (subnodes != null) {
                        stagingNode.addSubnodes(subnodes);
                    }
                }
                break;
            }
            case OFFSET:{
                readNodeOffset(xNode, stagingNode);
                break;
            }
            case NOTESGROUP: {
                readNodeNotes(xNode, stagingNode);
                break;
            }
            case TOPICVIEWGROUP: {
                readViewGroup(xNode, stagingNode);
                break;
            }
            case SUBTOPICSHAPE: {
                readSubTopicShape(xNode, stagingNode);
                break;
            }
            case COLOR: {
                readTopicColor(xNode, stagingNode);
                break;
            }
            case ICONSGROUP: {
                readIconsGroup(xNode, stagingNode);
                break;
            }
            case TASK: {
                // readTask and readCustom both reuse a task already on the node, so ap:Task and
                // ap:Custom children fill one task object in either order.
                readTask(xNode, stagingNode);
                break;
            }
            case ONEIMAGE: {
                readOneImage(xNode, stagingNode);
                break;
            }
            case ATTACHMENTGROUP: {
                readAttachements(xNode, stagingNode);
                break;
            }

            case TEXTLABELS: {
                readTextLabels(xNode, stagingNode);
                break;
            }

            case FONTRANGE:
            case STYLEGROUP:
            case BACKGROUNDFILL:
            case RELATIONSHIP:
            case RELATIONSHIPS:
            case MAP:
            case ATTRIBUTE:
            case CONNECTIONGROUP:
            case ONETOPIC:
            case TOPIC:
            case COLLAPSED:
            case CONNECTIONSTYLE:
            case OBJECTREFERENCE:
            case LINESTYLE:
            case CONNECTIONSHAPE:
            case ICONS:
            case ICON:
            case _MJ4A_UNKOWN_TAG_TYPE:
            case IMAGEDATA:
            case IMAGE:
            case IMAGESIZE:
            case URI:
            case ATTACHMENTDATA:
            case NOTESXHTMLDATA:
            case TEXTLABEL:
            default:
                //Probable Junk
            }
            // Iterate
            try {
                xNode = xNode.getNextSibling();
            } catch (java.lang.IndexOutOfBoundsException e) {
                xNode = null;
            }
        }
        return stagingNode;
    }

    /**
     * Copies the PlainText attribute into TEXT, using an empty string when the setter passes null,
     * and then reads font ranges from the element's children. Unlike the other setters, this one
     * is built with the fixed name ap:Text rather than the node's name.
     */
    private void readNodePlainText(Node xNode, StagingNode stagingNode) {
        FeatureSetModel.FeatureSetter<TextAttributes> textMapper = new FeatureSetModel.FeatureSetter<TextAttributes>("ap:Text", TextAttributes.class) {
            @Override
            public boolean applyFeature(TextAttributes key, String value) {
                switch (key) {
                case PlainText:
                    if (value != null) {
                        stagingNode.setAttribute(StagingNode.Attribute.TEXT, value);
                    } else {
                        stagingNode.setAttribute(StagingNode.Attribute.TEXT, "");
                    }
                    break;
                }
                return true;
            }
        };
        textMapper.go(xNode);

        if (xNode.hasChildNodes()) {
            readNodeText(xNode.getFirstChild(), stagingNode); 
        }
    }

   /**
    * Walks the children of an ap:OneImage and reads each ap:Image child; all other children are
    * ignored.
    */
   private void readOneImage(Node xNode, final StagingNode stagingNode) {
        Node firstChild = null;
        if (xNode.hasChildNodes()) {
            firstChild = xNode.getFirstChild();
        }
        while (firstChild != null) {
            switch (identify(firstChild)) {
            case IMAGE:
                readImage(firstChild, stagingNode);
                break;
            case STYLEGROUP:
            case BACKGROUNDFILL:
            case RELATIONSHIP:
            case RELATIONSHIPS:
            case MAP:
            case ATTRIBUTE:
            case CONNECTIONGROUP:
            case ONETOPIC:
            case TOPIC:
            case COLLAPSED:
            case SUBTOPICS:
            case TEXT:
            case FONTRANGE:
            case OFFSET:
            case NOTESGROUP:
            case TOPICVIEWGROUP:
            case SUBTOPICSHAPE:
            case COLOR:
            case CONNECTIONSTYLE:
            case OBJECTREFERENCE:
            case LINESTYLE:
            case CONNECTIONSHAPE:
            case ICONSGROUP:
            case ICONS:
            case ICON:
            case ONEIMAGE:
            case _MJ4A_UNKOWN_TAG_TYPE:
            case IMAGEDATA:
            case IMAGESIZE:
            case URI:
            case ATTACHMENTGROUP:
            case ATTACHMENTDATA:
            case NOTESXHTMLDATA:
            case TEXTLABELS:
            case TEXTLABEL:
            case CUSTOM:
            case TASK:
            case HYPERLINK:
            default:
            }
            try {
                firstChild = firstChild.getNextSibling();
            } catch (java.lang.IndexOutOfBoundsException e) {
                firstChild = null;
            }
        }
    }

 /**
     * @param xNode attachment group element
     * @param stagingNode node receiving the attachments
     */
    private void readAttachements(Node xNode, final StagingNode stagingNode) {
        // Gives the node a fresh StagingAttachments before reading the children. readAttachment
        // needs that container, because it adds through getAttachments. A group with no attachment
        // data still leaves an empty container on the node.
        Node firstChild = null;
        if (xNode.hasChildNodes()) {
            firstChild = xNode.getFirstChild();
        }
        final StagingAttachments stagingAttachments = new StagingAttachments();
        stagingNode.setAttachments(stagingAttachments);
        while (firstChild != null) {
            switch (identify(firstChild)) {
            case ATTACHMENTDATA:
                readAttachment(firstChild, stagingNode);
                break;
            case STYLEGROUP:
            case BACKGROUNDFILL:
            case RELATIONSHIP:
            case RELATIONSHIPS:
            case MAP:
            case ATTRIBUTE:
            case CONNECTIONGROUP:
            case ONETOPIC:
            case TOPIC:
            case COLLAPSED:
            case SUBTOPICS:
            case TEXT:
            case FONTRANGE:
            case OFFSET:
            case NOTESGROUP:
            case TOPICVIEWGROUP:
            case SUBTOPICSHAPE:
            case COLOR:
            case LINESTYLE:
            case CONNECTIONSTYLE:
            case OBJECTREFERENCE:
            case CONNECTIONSHAPE:
            case ICONSGROUP:
            case ICONS:
            case ICON:
            case ONEIMAGE:
            case _MJ4A_UNKOWN_TAG_TYPE:
            case IMAGEDATA:
            case IMAGESIZE:
            case URI:
            case ATTACHMENTGROUP:
            case NOTESXHTMLDATA:
            case TEXTLABELS:
            case TEXTLABEL:
            case CUSTOM:
            case TASK:
            case HYPERLINK:
            default:
                break;
            }
            try {
                firstChild = firstChild.getNextSibling();
            } catch(java.lang.IndexOutOfBoundsException e) {
                firstChild = null;
            }
        }
    }

    /**
     * Builds one AttachmentModel from an attachment data element's attributes and its ap:URI
     * child, then appends it to the node's attachments. Every attribute is optional, and the
     * attachment is added even when none is present.
     */
    private void readAttachment(Node xNode, final StagingNode stagingNode) {
        NamedNodeMap attributes = xNode.getAttributes();
        Node aId  = attributes.getNamedItem("AttachmentId");
        final AttachmentModel attachment = new AttachmentModel();

        if (aId != null) {
            String encodedId = aId.getNodeValue();
            // The AttachmentId value is decoded by Base64Helper.decodeUuid and stored in its
            // string form.
            String decodedId = Base64Helper.decodeUuid(encodedId).toString();
            attachment.setId(decodedId);
        }

        Node aFilename = attributes.getNamedItem("FileName");
        Node aType = attributes.getNamedItem("Type");
        Node aSize = attributes.getNamedItem("FileSize");
        Node aModified = attributes.getNamedItem("FileModified");
        Node aCreated = attributes.getNamedItem("FileCreated");
        
        if (aFilename != null) {
            attachment.setFilename(aFilename.getNodeValue());
        }
        if (aType != null) {
            attachment.setType(aType.getNodeValue());
        }
        if (aSize != null) {
            // FileSize must be a decimal long; any other value throws NumberFormatException out of
            // the whole read.
            attachment.setSize(Long.parseLong(aSize.getNodeValue()));
        }
        if (aModified != null) {
            String value = aModified.getNodeValue();
            // Both date attributes are passed to App.uglyDate as written.
            attachment.setModified(App.uglyDate(value));
        }
        if (aCreated != null) {
            String value = aCreated.getNodeValue();
            attachment.setCreated(App.uglyDate(value));
        }
        Node firstChild = null;
        if (xNode.hasChildNodes()) {
            firstChild = xNode.getFirstChild();
        }
        while (firstChild != null) {
            switch (identify(firstChild)) {
            case URI:
                String path = XMLUtil.getText(firstChild);
                attachment.setNativeUri(ResourceModel.FileType.PRILENEX_XML, path);
                attachment.setRelativePath(extractUriPath(path));
                break;
            case MAP:
            case NOTESGROUP:
            case FONTRANGE:
            case SUBTOPICS:
            case TEXT:
            case ONETOPIC:
            case RELATIONSHIP:
            case COLLAPSED:
            case ATTRIBUTE:
            case RELATIONSHIPS:
            case CONNECTIONGROUP:
            case OFFSET:
            case TOPICVIEWGROUP:
            case SUBTOPICSHAPE:
            case COLOR:
            case ICONSGROUP:
            case ICONS:
            case STYLEGROUP:
            case BACKGROUNDFILL:
            case HYPERLINK:
            case ICON:
            case TOPIC:
            case TASK:
            case CONNECTIONSTYLE:
            case OBJECTREFERENCE:
            case LINESTYLE:
            case CONNECTIONSHAPE:
            case ONEIMAGE:
            case _MJ4A_UNKOWN_TAG_TYPE:
            case IMAGEDATA:
            case IMAGE:
            case IMAGESIZE:
            case ATTACHMENTGROUP:
            case NOTESXHTMLDATA:
            case TEXTLABELS:
            case TEXTLABEL:
            case CUSTOM:
            default:
                break;
            }
            try {
                firstChild = firstChild.getNextSibling();
            } catch(java.lang.IndexOutOfBoundsException e) {
                firstChild = null;
            }
        }
        stagingNode.getAttachments().addAttachemnt(attachment);
    }

    /**
     * @param xNode image element
     * @param stagingNode node receiving the image
     */
    private void readImage(Node xNode, final StagingNode stagingNode) {
        // Attaches a new StagingImage to the node before reading the children, so the data and
        // size readers fill the image the node already holds. The OId attribute, if present, is
        // decoded as in readAttachment to give the image id.
        Node aOid  = xNode.getAttributes().getNamedItem("OId");
        final ImageModel image = new ImageModel();
        final StagingImage stagingImage = new StagingImage(image);
        stagingNode.setImage(stagingImage);
        if (aOid != null) {
            String encodedId = aOid.getNodeValue();
            String decodedId = Base64Helper.decodeUuid(encodedId).toString();
            image.setId(decodedId);
        }
        Node firstChild = null;
        if (xNode.hasChildNodes()) {
            firstChild = xNode.getFirstChild();
        }
        while (firstChild != null) {
            switch (identify(firstChild)) {
            case IMAGEDATA:
                readImageData(firstChild, stagingNode, stagingImage);
                break;
            case IMAGESIZE:
                readImageSize(firstChild, stagingNode, stagingImage);
                break;
            case STYLEGROUP:
            case BACKGROUNDFILL:
            case RELATIONSHIP:
            case RELATIONSHIPS:
            case MAP:
            case ATTRIBUTE:
            case CONNECTIONGROUP:
            case ONETOPIC:
            case TOPIC:
            case COLLAPSED:
            case SUBTOPICS:
            case TEXT:
            case FONTRANGE:
            case OFFSET:
            case NOTESGROUP:
            case TOPICVIEWGROUP:
            case SUBTOPICSHAPE:
            case COLOR:
            case CONNECTIONSTYLE:
            case OBJECTREFERENCE:
            case LINESTYLE:
            case CONNECTIONSHAPE:
            case ICONSGROUP:
            case ICONS:
            case ICON:
            case ONEIMAGE:
            case _MJ4A_UNKOWN_TAG_TYPE:
            case URI:
            case ATTACHMENTGROUP:
            case ATTACHMENTDATA:
            case NOTESXHTMLDATA:
            case TEXTLABELS:
            case TEXTLABEL:
            case CUSTOM:
            case TASK:
            case HYPERLINK:
            default:
                break;
            }
            try {
                firstChild = firstChild.getNextSibling();
            } catch(java.lang.IndexOutOfBoundsException e) {
                firstChild = null;
            }
        }
    }
    
    /**
     * @param xNode Node from xml
     * @param stagingNode - Node being populated from import
     * @param image - Image being populated from import
     */
    private void readImageData(Node xNode, final StagingNode stagingNode, final StagingImage image) {
        // Looks only at the element's first child. The image URI is stored only when that first
        // child is an ap:URI element, and it is split into native URI and relative path as for
        // attachments.
        Node firstChild = null;
        if (xNode.hasChildNodes()) {
            firstChild = xNode.getFirstChild();
        }
        if (firstChild != null) {
            switch (identify(firstChild)) {
            case URI:
                String path = XMLUtil.getText(firstChild);
                image.getImage().setNativeUri(ResourceModel.FileType.PRILENEX_XML, path);
                image.setRelativePath(extractUriPath(path));
                break;
            case MAP:
            case NOTESGROUP:
            case FONTRANGE:
            case SUBTOPICS:
            case TEXT:
            case ONETOPIC:
            case RELATIONSHIP:
            case RELATIONSHIPS:
            case ATTRIBUTE:
            case CONNECTIONGROUP:
            case ONEIMAGE:
            case OFFSET:
            case TOPICVIEWGROUP:
            case SUBTOPICSHAPE:
            case COLOR:
            case ICONSGROUP:
            case ICONS:
            case STYLEGROUP:
            case BACKGROUNDFILL:
            case HYPERLINK:
            case ICON:
            case TOPIC:
            case TASK:
            case CONNECTIONSTYLE:
            case OBJECTREFERENCE:
            case LINESTYLE:
            case CONNECTIONSHAPE:
            case COLLAPSED:
            case _MJ4A_UNKOWN_TAG_TYPE:
            case IMAGE:
            case IMAGEDATA:
            case IMAGESIZE:
            case ATTACHMENTGROUP:
            case ATTACHMENTDATA:
            case NOTESXHTMLDATA:
            case TEXTLABELS:
            case TEXTLABEL:
            case CUSTOM:
                break;
            }
        }
    }

    /**
     * Width and Height are read as millimetres and stored as whole pixels at DESKTOP_DPI:
     * Width="50.8" gives 50.8 × 96 / 25.4 = 192. The cast truncates any fraction. A value that is
     * not a float is printed and skipped without affecting the other dimension.
     */
    private void readImageSize(Node xNode, final StagingNode stagingNode, final StagingImage image) {
        NamedNodeMap attributes = xNode.getAttributes();
        Node aWidth = attributes.getNamedItem("Width");
        Node aHeight = attributes.getNamedItem("Height");
        
        if (aWidth != null) {
            try {
                float width = Float.valueOf(aWidth.getNodeValue());
                width = width * DESKTOP_DPI / 25.4F; // converting millimetres to pixels
                image.getImage().setWidth((int) width);
            } catch(NumberFormatException e) {
                e.printStackTrace();
            }
        }
        if (aHeight != null) {
            try {
                float height = Float.valueOf(aHeight.getNodeValue());
                height = height * DESKTOP_DPI / 25.4F; // converting millimetres to pixels
                image.getImage().setHeight((int) height);
            } catch(NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies task attributes onto the node's task, creating one if none exists. Start, deadline,
     * percentage and resources are stored as the raw attribute strings. Priority is reduced to one
     * digit by getTaskPriority and left unset when that returns null.
     */
    private void readTask(Node xNode, StagingNode stagingNode) {
        NamedNodeMap attributes = xNode.getAttributes();
        Node aPercentage = attributes.getNamedItem("TaskPercentage");
        Node aPriority = attributes.getNamedItem("TaskPriority");
        Node aStart = attributes.getNamedItem("StartDate");
        Node aEnd = attributes.getNamedItem("DeadlineDate");
        Node aResources = attributes.getNamedItem("Resources");
        
        attributes.getNamedItem("DurationHours");
        attributes.getNamedItem("DurationMinutes");

        StagingTask task = stagingNode.getTask();
        if (task == null) {
            task = new StagingTask();
        }
        if (aStart != null) {
            task.setAttribute(StagingTask.Attribute.START, aStart.getNodeValue());
        }
        if (aEnd != null) {
            task.setAttribute(StagingTask.Attribute.END, aEnd.getNodeValue());
        }
        if (aPercentage != null) {
            task.setAttribute(StagingTask.Attribute.PROGRESS, aPercentage.getNodeValue());
        }
        if (aPriority != null) {
            Integer pri = getTaskPriority(aPriority.getNodeValue());
            if (pri != null) {
                task.setAttribute(StagingTask.Attribute.PRIORITY, pri.toString());
            }
        }
        if (aResources != null) {
            String resources = aResources.getNodeValue();
            task.setAttribute(StagingTask.Attribute.RESOURCES, resources);
        }
        stagingNode.setTask(task);
    }

    /**
     * Only the group's first child is checked; when it is an ap:TextLabel, its TextLabelName
     * becomes TEXT_LABEL.
     */
    private void readTextLabels(Node xNode, final StagingNode stagingNode) {
        Node firstChild = null;
        if (xNode.hasChildNodes()) {
            firstChild = xNode.getFirstChild();
        }
        if (firstChild != null) {
            switch (identify(firstChild)) {
            case TEXTLABEL:
                Node attr= firstChild.getAttributes().getNamedItem("TextLabelName");
                if (attr != null) {
                    stagingNode.setAttribute(StagingNode.Attribute.TEXT_LABEL, attr.getNodeValue());
                }
                break;
            }
        }
    }

    /**
     * Reads an ap:Custom element whose Uri attribute, through identifyCustom, selects its kind;
     * unrecognised kinds are ignored. Both known kinds make sure the node has a task before
     * setting one attribute on it.
     */
    private void readCustom(Node xNode, StagingNode stagingNode) {

        switch (identifyCustom(xNode)) {

        case Cohuman2012: {
            if (stagingNode.getTask() == null) {
                stagingNode.setTask(new StagingTask());
            }
            
            NamedNodeMap attributes = xNode.getAttributes();
            for (int i = 0; i < attributes.getLength(); i += 1)  {
                Node attribute = attributes.item(i);
                // The first attribute whose qualified name is "cst", one to three digits, a colon
                // and then anything (for example "cst12:x") supplies ASSIGNEE_ID; later matches
                // are ignored.
                if (attribute.getNodeName().matches("^cst[0-9]{1,3}:.*")) {
                    stagingNode.getTask().setAttribute(StagingTask.Attribute.ASSIGNEE_ID, attribute.getNodeValue());
                    break;
                }
            }
            break;
        }
        case BusinessTypeCohumanTask2012: {
                if (stagingNode.getTask() == null) {
                    stagingNode.setTask(new StagingTask());
                }
                // TaskId is looked up by namespace URI and local name, which needs the
                // namespace-aware parsing set up in readStream. A missing TaskId throws
                // RuntimeException, which aborts readMap.
                Node taskId = xNode.getAttributes().getNamedItemNS("http://www.prilenex.com/MindManager/BusinessTypeCohumanTask/2012", "TaskId");
                if (taskId==null) {
                    throw new RuntimeException("Should not happen");
                }
                stagingNode.getTask().setAttribute(StagingTask.Attribute.TASK_ID, taskId.getNodeValue());
                break;
        }
        case UNKNOWN:
        default: 
            // Not recognized so do not parse it
        }
    }

    /**
     * Copies every attribute of the element, by qualified name and value, into a new
     * CustomXmlModel; an element without attributes gives an empty model.
     */
    private CustomXmlModel readCustom2(Node xNode) {
        CustomXmlModel custom = new CustomXmlModel();
        for (int i = 0; i < xNode.getAttributes().getLength(); i += 1) {
            Node attr = xNode.getAttributes().item(i);
            custom.setAttribute(attr.getNodeName(), attr.getNodeValue());
        }
        return custom;
    }

    /**
     * Derives the task priority from the last character of the given string.
     * 
     * Returns that digit, or NULL if the string is empty or does not end with a digit.
     */
    private Integer getTaskPriority(final String pri) {
        // Only the last character is parsed, so "P2" gives 2 and "12" also gives 2. A last
        // character that is not a digit, including a trailing space, prints the error and gives
        // null.
        if (pri == null || pri.trim().length()==0) {
            return null;
        } else {
            try {
                return Integer.valueOf(pri.substring(pri.length()-1, pri.length()));            
            } catch(NumberFormatException e) {
                e.printStackTrace();
                return null;
            }
        }
    }
    
    
    /**
     * Stores the Url attribute of an ap:Hyperlink unchanged as the node's HYPERLINK.
     */
    private void readNodeHyperlink(Node xNode, final StagingNode stagingNode) {
        FeatureSetModel.FeatureSetter<HyperlinkAttributes> hyperlinkMapper = new FeatureSetModel.FeatureSetter<HyperlinkAttributes>(xNode.getNodeName(), HyperlinkAttributes.class) {
            @Override
            public boolean applyFeature(HyperlinkAttributes key, String value) {
                switch (key) {
                case Url:
                    stagingNode.setAttribute(StagingNode.Attribute.HYPERLINK, value);
                    break;
                }
                return true;
            }
        };
        hyperlinkMapper.go(xNode);
    }
    
    /**
     * Runs a setter with no keys over the ap:Icons element, then passes each ap:Icon child's
     * IconType to the node's ICONS attribute, in document order.
     */
    private void readIcons(Node xNode, final StagingNode stagingNode) {
        FeatureSetModel.FeatureSetter<EmptyAttributes> iconsMapper = new FeatureSetModel.FeatureSetter<EmptyAttributes>(xNode.getNodeName(), EmptyAttributes.class) {
            @Override
            public boolean applyFeature(EmptyAttributes key, String value) {
                return false;
            }
        };
        iconsMapper.go(xNode);
        
        // Iterate through children
        Node firstChild = null;
        if (xNode.hasChildNodes()) {
            firstChild = xNode.getFirstChild();
        }
        while (firstChild != null) {
            switch (identify(firstChild)) {
            case ICON: {
                FeatureSetModel.FeatureSetter<IconAttributes> iconMapper = new FeatureSetModel.FeatureSetter<IconAttributes>(firstChild.getNodeName(), IconAttributes.class) {
                    @Override
                    public boolean applyFeature(IconAttributes key, String value) {
                        switch (key) {
                        case IconType:
                            stagingNode.setAttribute(StagingNode.Attribute.ICONS, value);
                            break;
                        }
                        return true;
                    }
                };
                iconMapper.go(firstChild);
                break;
            }
            case STYLEGROUP:
            case BACKGROUNDFILL:
            case RELATIONSHIP:
            case RELATIONSHIPS:
            case MAP:
            case ATTRIBUTE:
            case CONNECTIONGROUP:
            case ONETOPIC:
            case TOPIC:
            case COLLAPSED:
            case SUBTOPICS:
            case TEXT:
            case FONTRANGE:
            case OFFSET:
            case NOTESGROUP:
            case TOPICVIEWGROUP:
            case SUBTOPICSHAPE:
            case COLOR:
            case LINESTYLE:
            case CONNECTIONSTYLE:
            case OBJECTREFERENCE:
            case CONNECTIONSHAPE:
            case ICONSGROUP:
            case ICONS:
            case ONEIMAGE:
            case _MJ4A_UNKOWN_TAG_TYPE:
            case IMAGEDATA:
            case IMAGE:
            case IMAGESIZE:
            case URI:
            case ATTACHMENTGROUP:
            case ATTACHMENTDATA:
            case NOTESXHTMLDATA:
            case TEXTLABELS:
            case TEXTLABEL:
            case CUSTOM:
                break;
            }
            try {
                firstChild = firstChild.getNextSibling();
            } catch(java.lang.IndexOutOfBoundsException e) {
                firstChild = null;
            }
        }
    }

    /**
     * Same pattern one level higher: each ap:Icons child of the group is passed to readIcons.
     */
    private void readIconsGroup(Node xNode, final StagingNode stagingNode) {
        FeatureSetModel.FeatureSetter<EmptyAttributes> icongroupMapper = new FeatureSetModel.FeatureSetter<EmptyAttributes>(xNode.getNodeName(), EmptyAttributes.class) {
            @Override
            public boolean applyFeature(EmptyAttributes key, String value) {
                return false;
            }
        };
        icongroupMapper.go(xNode);

        // Iterate through children
        Node firstChild = null;
        if (xNode.hasChildNodes()) {
            firstChild = xNode.getFirstChild();
        }
        while (firstChild != null) {            
            switch (identify(firstChild)) {
            case ICONS:
                readIcons(firstChild, stagingNode);
                break;
            case STYLEGROUP:
            case BACKGROUNDFILL:
            case RELATIONSHIP:
            case RELATIONSHIPS:
            case MAP:
            case ATTRIBUTE:
            case CONNECTIONGROUP:
            case ONETOPIC:
            case TOPIC:
            case COLLAPSED:
            case SUBTOPICS:
            case TEXT:
            case FONTRANGE:
            case OFFSET:
            case NOTESGROUP:
            case TOPICVIEWGROUP:
            case SUBTOPICSHAPE:
            case COLOR:
            case LINESTYLE:
            case CONNECTIONSTYLE:
            case OBJECTREFERENCE:
            case CONNECTIONSHAPE:
            case ONEIMAGE:
            case _MJ4A_UNKOWN_TAG_TYPE:
            case IMAGEDATA:
            case IMAGE:
            case IMAGESIZE:
            case URI:
            case ATTACHMENTGROUP:
            case ATTACHMENTDATA:
            case NOTESXHTMLDATA:
            case TEXTLABELS:
            case TEXTLABEL:
            case CUSTOM:
            case ICONSGROUP:
            case ICON:
            default:
                    break;
            }
            try {
                firstChild = firstChild.getNextSibling();
            } catch(java.lang.IndexOutOfBoundsException e) {
                firstChild = null;
            }
        }
    }
    
    /**
     * FillColor and LineColor both set the node's COLOR. Each value loses its first two characters
     * before string2Colour, so "FF336699" becomes 0xFF336699.
     */
    private void readTopicColor(final Node xNode, final StagingNode stagingNode) {
        FeatureSetModel.FeatureSetter<ColorAttributes> colorMapper = new FeatureSetModel.FeatureSetter<ColorAttributes>(xNode.getNodeName(), ColorAttributes.class) {
            @Override
            public boolean applyFeature(ColorAttributes key, String value1) {
                switch (key) {
                    case FillColor:
                        stagingNode.setAttribute(StagingNode.Attribute.COLOR, string2Colour(value1.substring(2)));
                        break;

                    case LineColor:
                        stagingNode.setAttribute(StagingNode.Attribute.COLOR, string2Colour(value1.substring(2)));
                        break;
                }
                return false;
            }
        };
        colorMapper.go(xNode);
    }

    /**
     * Clearing before setting replaces the default shape that readTopic put on the node with the
     * SubTopicShape value.
     */
    private void readSubTopicShape(Node xNode, final StagingNode stagingNode) {
        FeatureSetModel.FeatureSetter<SubTopicShapeAttributes> shapeMapper = new FeatureSetModel.FeatureSetter<SubTopicShapeAttributes>(xNode.getNodeName(), SubTopicShapeAttributes.class) {

            @Override
            public boolean applyFeature(SubTopicShapeAttributes key, String value) {
                switch (key) {
                case SubTopicShape:
                    stagingNode.clearAttribute(StagingNode.Attribute.SUB_TOPIC_SHAPE);
                    stagingNode.setAttribute(StagingNode.Attribute.SUB_TOPIC_SHAPE, value);
                    break;
                }
                return false;
            }
        };
        shapeMapper.go(xNode);
    }
    
    /**
     * Walks the sibling chain that starts at the first child of ap:Text and applies each
     * ap:FontRange to the node's font attributes.
     */
    private void readNodeText(Node xNode, final StagingNode stagingNode) {
        // Iterate through siblings
        while (xNode != null) {
            switch (identify(xNode)) {
            case FONTRANGE:
                readNodeFontStyle(xNode, stagingNode);
                break;
            case STYLEGROUP:
            case BACKGROUNDFILL:
            case RELATIONSHIP:
            case RELATIONSHIPS:
            case MAP:
            case ATTRIBUTE:
            case CONNECTIONGROUP:
            case ONETOPIC:
            case TEXT:
            case TOPIC:
            case COLLAPSED:
            case SUBTOPICS:
            case OFFSET:
            case NOTESGROUP:
            case TOPICVIEWGROUP:
            case SUBTOPICSHAPE:
            case COLOR:
            case LINESTYLE:
            case CONNECTIONSTYLE:
            case OBJECTREFERENCE:
            case CONNECTIONSHAPE:
            case ICONSGROUP:
            case ICONS:
            case ICON:
            case ONEIMAGE:
            case _MJ4A_UNKOWN_TAG_TYPE:
            case IMAGEDATA:
            case IMAGE:
            case IMAGESIZE:
            case URI:
            case ATTACHMENTGROUP:
            case ATTACHMENTDATA:
            case NOTESXHTMLDATA:
            case TEXTLABELS:
            case TEXTLABEL:
            case CUSTOM:
            default:
                break;
            }
            try {
                xNode = xNode.getNextSibling();
            } catch(java.lang.IndexOutOfBoundsException e) {
                xNode = null;
            }
        }
    }

    /**
     * Returns the ViewIndex attribute as written, or null when it is missing or blank. The value
     * is not trimmed, so " 0" comes back unchanged and fails the "0" test in readViewGroup.
     */
    private String getViewGroupIndex(Node xNode) {
        String vgIndex = null;
        if (xNode.hasAttributes()) {
            Node vgIndexNode = xNode.getAttributes().getNamedItem("ViewIndex");
            if (vgIndexNode != null) {
                String nodeValue = vgIndexNode.getNodeValue();
                if ((nodeValue != null) && nodeValue.trim().length()>0) {
                    vgIndex = nodeValue;
                }
            }
        }
        return vgIndex;
    }
    
    /**
     * Reads the collapsed flag from the ap:Collapsed children of a view group. The index is read
     * first and captured by the inner setter, which applies Collapsed only when the index is
     * exactly "0"; groups for other view indexes leave COLLAPSED as it was.
     */
    private void readViewGroup(final Node xNode, final StagingNode stagingNode) {
        FeatureSetModel.FeatureSetter<EmptyAttributes> viewgroupMapper = new FeatureSetModel.FeatureSetter<EmptyAttributes>(xNode.getNodeName(), EmptyAttributes.class) {
            @Override
            public boolean applyFeature(EmptyAttributes key, String value) {
                return false;
            }
        };
        final String vgIndex = getViewGroupIndex(xNode);
        viewgroupMapper.go(xNode);

        // Iterate through children
        Node firstChild = null;
        if (xNode.hasChildNodes()) {
            firstChild = xNode.getFirstChild();
        }
        while (firstChild != null) {            
            switch (identify(firstChild)) {
            case COLLAPSED:
                FeatureSetModel.FeatureSetter<CollapsedAttributes> collapsedMapper = new FeatureSetModel.FeatureSetter<CollapsedAttributes>(firstChild.getNodeName(), CollapsedAttributes.class) {
                    @Override
                    public boolean applyFeature(CollapsedAttributes key, String value) {
                        switch (key) {
                        case Collapsed:
                            if ((vgIndex != null) && vgIndex.equals("0")) {
                                if (value != null) {
                                    stagingNode.setAttribute(StagingNode.Attribute.COLLAPSED, value);
                                }
                            }
                            break;
                        }
                        return true;
                    }
                };
                collapsedMapper.go(firstChild);
                break;
            case TOPICVIEWGROUP:
            case SUBTOPICSHAPE:
            case SUBTOPICS:
            case TEXT:
            case MAP:
            case STYLEGROUP:
            case BACKGROUNDFILL:
            case RELATIONSHIP:
            case RELATIONSHIPS:
            case ATTRIBUTE:
            case CONNECTIONGROUP:
            case FONTRANGE:
            case OFFSET:
            case NOTESGROUP:
            case COLOR:
            case LINESTYLE:
            case CONNECTIONSTYLE:
            case OBJECTREFERENCE:
            case CONNECTIONSHAPE:
            case ONETOPIC:
            case ICONSGROUP:
            case ICONS:
            case ICON:
            case _MJ4A_UNKOWN_TAG_TYPE:
            case TOPIC:
            case CUSTOM:
            case ONEIMAGE:
            case IMAGEDATA:
            case IMAGE:
            case IMAGESIZE:
            case URI:
            case TEXTLABEL:
            case TEXTLABELS:
            case ATTACHMENTGROUP:                
                break;
            }
            try {
                firstChild = firstChild.getNextSibling();
            } catch(java.lang.IndexOutOfBoundsException e) {
                firstChild = null;
            }
        }
    }

    /**
     * Finds the notes data element through getNoteDataNode. It stores that element's plain text as
     * NODE_NOTES and the inner XML of its first child as NODE_HTML_NOTES, both trimmed. A parse or
     * I/O error is printed, and anything read before the error is still used; empty results are
     * not stored.
     */
    private void readNodeNotes(Node xNode, final StagingNode stagingNode) {
        String note = "";
        String htmlNote = "";
        if (xNode.hasChildNodes()) {
            Node data = getNoteDataNode(xNode);
            if (data != null) {
                if (data.getFirstChild() != null) {
                    try {
                        note = XMLUtil.getText2(data);
                        htmlNote = XMLUtil.innerXml(data.getFirstChild());                    
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if ((note != null) && (note.length() > 0)) {
                        stagingNode.setAttribute(StagingNode.Attribute.NODE_NOTES, note.trim());
                    }
                    if ((htmlNote != null) && (htmlNote.length() > 0)) {
                        stagingNode.setAttribute(StagingNode.Attribute.NODE_HTML_NOTES, htmlNote.trim());
                    }
                }
            }
        }
    }

    /**
     * Descends only along first children until it meets a NOTESXHTMLDATA element. Because the loop
     * checks for children first, a returned element always has a child, and a chain that reaches a
     * leaf, such as a leading whitespace text node, gives null.
     */
    private Node getNoteDataNode(Node xNode) {
        Node node = xNode;
        while (node.hasChildNodes()) {
            if (identify(node) == NTYPE.NOTESXHTMLDATA) {
                return node;
            }
            node = node.getFirstChild();
        }
        return null;
    }
    
    
    /**
     * Stores the CX and CY attributes as the OFFSET_X and OFFSET_Y strings, without parsing or
     * scaling.
     */
    private void readNodeOffset(Node xNode, final StagingNode stagingNode) {
        FeatureSetModel.FeatureSetter<OffsetAttributes> offsetMapper = new FeatureSetModel.FeatureSetter<OffsetAttributes>(xNode.getNodeName(), OffsetAttributes.class) {
            @Override
            public boolean applyFeature(OffsetAttributes key, String value) {
                switch (key) {
                case CX:
                    if (value != null) {
                        stagingNode.setAttribute(StagingNode.Attribute.OFFSET_X, value);                        
                    }
                    break;
                case CY:
                    if (value != null) {
                        stagingNode.setAttribute(StagingNode.Attribute.OFFSET_Y, value);
                    }
                    break;
                }
                return false;
            }
        };
        offsetMapper.go(xNode);
    }

    /**
     * Maps ap:FontRange attributes onto the node's font attributes. Size is parsed as a float and
     * 2 is added, so Size="10" stores 12.0; a non-numeric size throws NumberFormatException. Bold,
     * Italic and Strikethrough use Boolean.valueOf, so only a case-insensitive "true" gives true,
     * and values such as "1" give false. Color drops its first two characters before
     * string2Colour.
     */
    private void readNodeFontStyle(Node xNode, final StagingNode stagingNode) {
        FeatureSetModel.FeatureSetter<FontStyleAttributes> fontMapper = new FeatureSetModel.FeatureSetter<FontStyleAttributes>(xNode.getNodeName(), FontStyleAttributes.class) {
            @Override
            public boolean applyFeature(FontStyleAttributes key, String value) {
                switch (key) {
                case Color: {
                    final String sColour = value.substring(2);
                    stagingNode.setAttribute(StagingNode.Attribute.FONT_COLOUR, string2Colour(sColour));
                    break;
                }
                case Size: {
                    final String sSize = value;
                    final float size = Float.valueOf(sSize);
                    int diff = Math.max(2, 0);
                    stagingNode.setAttribute(StagingNode.Attribute.FONT_SIZE, size + diff);
                    break;
                }
                case Bold: {
                    final String sBoolean = value;
                    stagingNode.setAttribute(StagingNode.Attribute.FONT_BOLD, Boolean.valueOf(sBoolean));
                    break;
                }
                case Italic: {
                    final String sBoolean = value;
                    stagingNode.setAttribute(StagingNode.Attribute.FONT_ITALIC, Boolean.valueOf(sBoolean));
                    break;
                }
                case Strikethrough: {
                    final String sBoolean = value;
                    stagingNode.setAttribute(StagingNode.Attribute.FONT_STRIKE, Boolean.valueOf(sBoolean));
                    break;
                }
                }
                return true;
            }
        };
        fontMapper.go(xNode);
    }
    
    /**
     * Splits each "a>b>c" tag path and reverses it so it starts at the innermost tag.
     */
    private ArrayList<ArrayList<String>> explodeStopTags(List<String> list) {
        ArrayList<ArrayList<String>> tagPaths = new ArrayList<ArrayList<String>>();
        for (String s : list) {
            // For example, "a>b>c" splits into [a, b, c] and is reversed to [c, b, a], the order
            // in which shouldStop climbs from a child towards the root.
            String[] parts = s.split(">");
            ArrayList<String> tagPath = new ArrayList<String>(Arrays.asList(parts));
            Collections.reverse(tagPath);
            tagPaths.add(tagPath);
        }
        return tagPaths;
    }
    
    /**
     * True if the node's ancestry matches the stop path and ends at the node with the root hash.
     */
    private boolean shouldStop(Node node, ArrayList<String> stopPath, int rootHash) {
        boolean matched = false;
        int level = 0;
        Node current = node;
        // Each step compares the current node's qualified name with the next path entry and then
        // moves to the parent. With the path [ap:SubTopics], a child named ap:SubTopics matches,
        // the climb reaches its parent, and the result is true only if that parent's hashCode
        // equals rootHash. A name mismatch or running out of ancestors returns false at once.
        while (level < stopPath.size()) {
            if ((current != null) && (current.getNodeName().equals(stopPath.get(level)))) {
                level += 1;
                current = current.getParentNode();
            } else {
                return matched;
            }
        }
        if ((current != null) && (current.hashCode() == rootHash)) {
            matched = true;
            return matched;
        } else {
            return matched;
        }
    }
    
    /**
     * Copies a DOM subtree into a FeatureModel tree: the node's name and hashCode, every element
     * attribute by qualified name, a text node's data, and one sub-feature for each child not cut
     * off by a stop path. A stopped child is dropped together with its whole subtree. rootHash
     * passes unchanged down the recursion, so stop paths match only children of the node that hash
     * identifies. A null stopTags copies everything.
     */
    private FeatureModel readFeature(Node node, ArrayList<ArrayList<String>> stopTags, int rootHash) {
        FeatureModel feature = new FeatureModel(node.getNodeName(), node.hashCode());

        if (node.getNodeType() == Node.ELEMENT_NODE) {
            Element element = (Element) node;
            NamedNodeMap attributes = element.getAttributes();

            if (attributes != null) {
                for (int i = 0; i < attributes.getLength(); i += 1) {
                    Node item = attributes.item(i);
                    feature.setAttribute(item.getNodeName(), item.getNodeValue());
                }
            }
        }
        // Text nodes arrive here as children of elements, so whitespace between tags is kept as
        // content as well.
        if (node.getNodeType() == Node.TEXT_NODE) {
            Text text = (Text) node;
            feature.setContent(text.getData());
        }
        if (node.hasChildNodes()) {
            Node childNode = node.getFirstChild();
            while (childNode != null) {
                
                // -- Check to see if need to stop
                boolean stop = false;
                if (stopTags != null) {
                    for (int i = 0; i < stopTags.size(); i += 1) {                    
                        if (shouldStop(childNode, stopTags.get(i), rootHash)) {
                            stop = true;
                            break;
                        }
                    }
                }
                if (!stop) {
                    FeatureModel subFeature = readFeature(childNode, stopTags, rootHash);
                    if (subFeature != null) {
                        feature.addFeature(subFeature);
                    }                    
                }
                try {
                    childNode = childNode.getNextSibling();
                } catch (java.lang.IndexOutOfBoundsException e) { 
                    childNode = null;
                }
            }
        }
        return feature;
    }


    /**
     * Turns each ap:Relationship in the sibling chain that has children into a StagingLink. The
     * link carries a full raw feature copy of the element, gets its endpoints and style through
     * readLink, and is added to the map. Relationships without children are skipped.
     */
    private void readRelationships(Node xNode, StagingMap map) {
        // Process each relationship
        while (xNode != null) {
            switch (identify(xNode)) {
            case RELATIONSHIP: {
                if (xNode.hasChildNodes()) {
                    StagingLink link = new StagingLink();
                    FeatureModel feature = readFeature(xNode, null, xNode.hashCode());
                    link.setFeature(feature);
                    readLink(xNode.getFirstChild(), link);
                    map.addLink(link);
                }
                break;
            }
            case RELATIONSHIPS:
            case MAP:
            case ONETOPIC:
            case ATTRIBUTE:
            case NOTESGROUP:
            case FONTRANGE:
            case SUBTOPICS:
            case TEXT:
            case STYLEGROUP:
            case BACKGROUNDFILL:
            case CONNECTIONGROUP:
            case OFFSET:
            case COLLAPSED:
            case TOPICVIEWGROUP:
            case SUBTOPICSHAPE:
            case COLOR:
            case ICONSGROUP:
            case HYPERLINK:
            case CONNECTIONSTYLE:
            case OBJECTREFERENCE:
            case LINESTYLE:
            case CONNECTIONSHAPE:
            case ICONS:
            case ICON:
            case ONEIMAGE:
            case _MJ4A_UNKOWN_TAG_TYPE:
            case TOPIC:
            case IMAGEDATA:
            case IMAGE:
            case IMAGESIZE:
            case URI:
            case CUSTOM:
            case ATTACHMENTGROUP:
            case TEXTLABELS:
            case TEXTLABEL:
            default:
                break;
            }
            try {
                xNode = xNode.getNextSibling();
            } catch(java.lang.IndexOutOfBoundsException e) {
                xNode = null;
            }
        }
    }

    /**
     * Walks from the given node across its later siblings. Each ap:BackgroundFill with a FillColor
     * sets BG_COLOUR after dropping the first two characters of the value, as the other colour
     * readers do. The cast to Element holds because identify returns BACKGROUNDFILL only for
     * elements.
     */
    private void readMapStyle(Node xNode, StagingMap map) {
        // Process each background fill
        while (xNode != null) {
            switch (identify(xNode)) {
            case BACKGROUNDFILL: {
                Element bgNode = (Element) xNode;
                if (bgNode.hasAttribute("FillColor")) {
                    String sColour = bgNode.getAttribute("FillColor").substring(2);
                    int iColour = string2Colour(sColour);
                    map.setAttribute(StagingMap.Attribute.BG_COLOUR, iColour);
                }
                break;
            }
            case MAP:
            case ATTRIBUTE:
            default:
            }
            try {
                xNode = xNode.getNextSibling();
            } catch(java.lang.IndexOutOfBoundsException e) {
                xNode = null;
            }
        }
    }


    /**
     * Reads one end of a link from the subtree of an ap:ConnectionGroup. index is that group's
     * Index attribute: "0" fills the source end and "1" the destination end. Every node in the
     * chain is also descended into, so matching elements at any depth are applied with the same
     * index.
     */
    private void readConnectionGroup(Node xNode, final StagingLink link, final String index) {
        while (xNode != null) {
            switch (identify(xNode)) {
            case COLOR: {
                FeatureSetModel.FeatureSetter<ColorAttributes> setter = new FeatureSetModel.FeatureSetter<PrileNexReader.ColorAttributes>(xNode.getNodeName(), ColorAttributes.class) {
                    @Override
                    public boolean applyFeature(ColorAttributes key, String value) {
                        // Only LineColor is used here; a FillColor on a connection's colour
                        // element is ignored.
                        switch (key) {
                        case LineColor:
                            link.setAttribute(StagingLink.Attribute.COLOUR, string2Colour(value.substring(2)));
                            break;
                        }
                        return false;
                    }
                };
                setter.go(xNode);
                break;
            }
            case CONNECTION: {
                // Index of the current relation
                Integer tempRelationIndex = null;
                // A non-numeric index skips the connection coordinates, but colour, style and
                // reference handling still apply.
                try {
                    tempRelationIndex = Integer.valueOf(index);
                } catch(NumberFormatException e) {
                }
                
                if (tempRelationIndex != null) {
                    final Integer relationIndex = tempRelationIndex;
                    FeatureSetModel.FeatureSetter<ConnectionAttributes> setter = new FeatureSetModel.FeatureSetter<PrileNexReader.ConnectionAttributes>(xNode.getNodeName(), ConnectionAttributes.class) {
                        @Override
                        public boolean applyFeature(ConnectionAttributes key, String value) {
                            switch (key) {
                            case CX:
                                // Coordinates are scaled by StagingLink.MJ_SCALE_FACTOR and
                                // truncated to int; indexes other than 0 and 1 set nothing.
                                switch (relationIndex) {
                                case 0:
                                    link.setAttribute(StagingLink.Attribute.SOURCE_X, Float.valueOf(Float.valueOf(value) * StagingLink.MJ_SCALE_FACTOR).intValue());
                                    break;
                                case 1:
                                    link.setAttribute(StagingLink.Attribute.DEST_X, Float.valueOf(Float.valueOf(value) * StagingLink.MJ_SCALE_FACTOR).intValue());
                                    break;
                                }
                                break;
                            case CY:
                                break;
                            default:
                                return false;
                            }
                            switch(relationIndex) {
                            case 0:
                                link.setAttribute(StagingLink.Attribute.SOURCE_Y, Float.valueOf(Float.valueOf(value) * StagingLink.MJ_SCALE_FACTOR).intValue());
                                break;
                            case 1:
                                link.setAttribute(StagingLink.Attribute.DEST_Y, Float.valueOf(Float.valueOf(value) * StagingLink.MJ_SCALE_FACTOR).intValue());
                                break;
                            }
                            return false;
                        }
                    };
                    setter.go(xNode);
                }                
                break;
            }
            case CONNECTIONSTYLE: {
                FeatureSetModel.FeatureSetter<ConnectionStyleAttributes> setter = new FeatureSetModel.FeatureSetter<ConnectionStyleAttributes>(xNode.getNodeName(), ConnectionStyleAttributes.class) {
                    @Override
                    public boolean applyFeature(ConnectionStyleAttributes key, String value) {
                        switch (key) {
                        case ConnectionShape:
                            // The OpenArrow shape maps to "Default" and NoArrow to "None". Here
                            // any index other than "0" counts as the destination end, whereas the
                            // reference case below needs exactly "1".
                            if ("urn:prilenex:OpenArrow".equals(value)) {
                                if (index.equals("0")) {
                                    link.setAttribute(StagingLink.Attribute.ARROW_START, "Default");
                                } else {
                                    link.setAttribute(StagingLink.Attribute.ARROW_END, "Default");
                                }
                            }
                            if ("urn:prilenex:NoArrow".equals(value)) {
                                if (index.equals("0")) {
                                    link.setAttribute(StagingLink.Attribute.ARROW_START, "None");
                                } else {
                                    link.setAttribute(StagingLink.Attribute.ARROW_END, "None");
                                }
                            }
                            break;
                        }
                        return false;
                    }
                };
                setter.go(xNode);
                break;
            }
            case OBJECTREFERENCE: {
                FeatureSetModel.FeatureSetter<ObjectReferenceAttributes> setter = new FeatureSetModel.FeatureSetter<PrileNexReader.ObjectReferenceAttributes>(xNode.getNodeName(), ObjectReferenceAttributes.class) {
                    @Override
                    public boolean applyFeature(ObjectReferenceAttributes key, String value) {
                        switch (key) {
                        case OIdRef:
                            // SOURCE_NODE and DEST_NODE take the referenced OId as written; an
                            // index other than "0" or "1" sets neither.
                            if ("0".equals(index)) {
                                link.setAttribute(StagingLink.Attribute.SOURCE_NODE, value);
                            }
                            if ("1".equals(index)) {
                                link.setAttribute(StagingLink.Attribute.DEST_NODE, value);
                            }
                            break;
                        }
                        return false;
                    }
                };
                setter.go(xNode);
                break;
            }

            case LINESTYLE:
            case CONNECTIONSHAPE:
            case RELATIONSHIP:
            case RELATIONSHIPS:
            case CONNECTIONGROUP:
            case NOTESGROUP:
            case FONTRANGE:
            case SUBTOPICS:
            case TEXT:
            case ONETOPIC:
            case ATTRIBUTE:
            case MAP:
            case OFFSET:
            case COLLAPSED:
            case TOPICVIEWGROUP:
            case SUBTOPICSHAPE:
            case STYLEGROUP:
            case BACKGROUNDFILL:
            case ICONSGROUP:
            case ICONS:
            case ICON:
            case HYPERLINK:
            case ONEIMAGE:
            case _MJ4A_UNKOWN_TAG_TYPE:
            case TOPIC:
            case IMAGEDATA:
            case IMAGE:
            case IMAGESIZE:
            case URI:
            case CUSTOM:
            case ATTACHMENTGROUP:
            case ATTACHMENTDATA:
            case NOTESXHTMLDATA:
            case TEXTLABELS:
            case TEXTLABEL:
            default:
                // Do nothing if it isn't one of these.
            }
            if (xNode.hasChildNodes()) {
                readConnectionGroup(xNode.getFirstChild(), link, index);
            }
            try {
                xNode = xNode.getNextSibling();
            } catch(java.lang.IndexOutOfBoundsException e) {
                xNode = null;
            }
        }
    }

    /**
     * Fills a link from a relationship's children. A direct ap:Color sets the line colour, a
     * nested ap:Relationship is read recursively into the same link, and each ap:ConnectionGroup
     * supplies one end through readConnectionGroup.
     */
    private void readLink(Node xNode, StagingLink link) {
        while (xNode != null) {
            switch (identify(xNode)) {
            case COLOR:
                // Color the link.
                readLinkColor(xNode, link);
                break;
            case RELATIONSHIP:
                readLink(xNode.getFirstChild(), link);
                break;
            case CONNECTIONGROUP: {
                String relationIndex = null; // Index of the current relation
                Node indexNode = xNode.getAttributes().getNamedItem("Index");
                if (indexNode != null) {
                    relationIndex = indexNode.getNodeValue();
                    // A blank Index counts as missing, and a group without an index throws
                    // IllegalArgumentException, which aborts readMap.
                    if ((relationIndex != null) && relationIndex.trim().length() == 0) {
                        relationIndex = null;
                    }
                }
                if (relationIndex == null) {
                    throw new IllegalArgumentException("No index for relation");
                }
                FeatureSetModel.FeatureSetter<EmptyAttributes> setter = new FeatureSetModel.FeatureSetter<PrileNexReader.EmptyAttributes>(xNode.getNodeName(), EmptyAttributes.class) {
                    @Override
                    public boolean applyFeature(EmptyAttributes key, String value) {
                        return false;
                    }
                };
                setter.go(xNode);
                if (xNode.hasChildNodes()) {
                    readConnectionGroup(xNode.getFirstChild(), link, relationIndex);
                }
                break;
            }
            case NOTESGROUP:
            case FONTRANGE:
            case SUBTOPICS:
            case TEXT:
            case ONETOPIC:
            case ATTRIBUTE:
            case MAP:
            case OFFSET:
            case COLLAPSED:
            case TOPICVIEWGROUP:
            case SUBTOPICSHAPE:
            case STYLEGROUP:
            case BACKGROUNDFILL:
            case ICONSGROUP:
            case ICONS:
            case ICON:
            case HYPERLINK:
            case RELATIONSHIPS:
            case CONNECTIONSHAPE:
            case LINESTYLE:
            case CONNECTIONSTYLE:
            case OBJECTREFERENCE:
            case ONEIMAGE:
            case _MJ4A_UNKOWN_TAG_TYPE:
            case TOPIC:
            case IMAGEDATA:
            case IMAGE:
            case IMAGESIZE:
            case URI:
            case CUSTOM:
            case ATTACHMENTGROUP:
            case ATTACHMENTDATA:
            case NOTESXHTMLDATA:
            case TEXTLABELS:
            case TEXTLABEL:
            default:
                // Do nothing.
            }
            try {
                xNode = xNode.getNextSibling();
            } catch(java.lang.IndexOutOfBoundsException e) {
                xNode = null;
            }
        }
    }
    

    /**
     * Walks the marker-set group's children and reads each TEXTLABELMARKERSSETS child. This chain,
     * down to readTextLabelMarker, uses plain getNextSibling with no exception guard.
     */
    private void readMarkerSetGroup(final Node xNode, final StagingMap map) {
        Node firstChild = xNode.getFirstChild();
        if (firstChild != null) {
            while (firstChild != null) {
                switch (identify(firstChild)) {
                    case TEXTLABELMARKERSSETS:
                        readTextLabelMarkerSets(firstChild, map);
                    break;
                    default:
                    break;
                }
                firstChild = firstChild.getNextSibling();
            }
        }
    }

    private void readTextLabelMarkerSets(final Node xNode, final StagingMap map) {
        Node firstChild = xNode.getFirstChild();
        if (firstChild != null) {
            while (firstChild != null) {
                switch (identify(firstChild)) {
                    case TEXTLABELMARKERSSET:
                        readTextLabelMarkerSet(firstChild, map);
                    break;
                    default:
                    break;
                }
                firstChild = firstChild.getNextSibling();
            }
        }
    }

    /**
     * Adds a new text marker set to the map before filling it, then copies its OId, a full raw
     * feature and its children. The element must carry an OId attribute, and each NAME child a
     * Name attribute, or a NullPointerException ends the read. A CUSTOM child marks the set as a
     * task marker set when its IsProjectGroup attribute, looked up by namespace, is "true" in any
     * case.
     */
    private void readTextLabelMarkerSet(final Node xNode, final StagingMap map) {
        StagingTextMarkerSet textMarkerSet = new StagingTextMarkerSet();
        map.addMarkerSet(textMarkerSet);

        Node id = xNode.getAttributes().getNamedItem("OId");
        textMarkerSet.setAttribute(StagingTextMarkerSet.Attribute.ID, id.getNodeValue());

        FeatureModel feature = readFeature(xNode, null, xNode.hashCode());
        textMarkerSet.setFeature(feature);

        Node firstChild = xNode.getFirstChild();
        if (firstChild != null) {
            while (firstChild != null) {
                switch (identify(firstChild)) {
                    case NAME: {
                        Node attr = firstChild.getAttributes().getNamedItem("Name");
                        textMarkerSet.setAttribute(StagingTextMarkerSet.Attribute.NAME, attr.getNodeValue());
                        break;
                    }
                    case TEXTLABELMARKERS:
                        readTextLabelMarkers(firstChild, map, textMarkerSet);
                    break;
                    case CUSTOM: {
                        Node attr =
                            firstChild.getAttributes().getNamedItemNS("http://www.prilenex.com/MindManager/BusinessTypeCohumanProject/2012",
                                "IsProjectGroup");
                        if (attr != null) {
                            if ("true".equalsIgnoreCase(attr.getNodeValue())) {
                                textMarkerSet.setAttribute(StagingTextMarkerSet.Attribute.IS_TASK_MARKER_SET, true);
                            }
                        }
                        break;
                    }
                    default:
                    break;
                }
                firstChild = firstChild.getNextSibling();
            }
        }           
    }

    /**
     * Reads each TEXTLABELMARKER child into the given set; other children are ignored.
     */
    private void readTextLabelMarkers(final Node xNode, final StagingMap map, StagingTextMarkerSet set) {
        Node firstChild = xNode.getFirstChild();
        if (firstChild != null) {
            while (firstChild != null) {
                switch (identify(firstChild)) {
                    case TEXTLABELMARKER:
                        readTextLabelMarker(firstChild, map, set);
                    break;
                    default:
                    break;
                }
                firstChild = firstChild.getNextSibling();
            }
        }
    }

    /**
     * Builds one marker from its OId, a raw feature copy, an optional NAME child and an optional
     * ProjectId on a CUSTOM child; OId is required, as in the set reader. The marker is added to
     * the set only when the element has at least one child, so a childless marker is read but not
     * kept.
     */
    private void readTextLabelMarker(final Node xNode, StagingMap map, StagingTextMarkerSet set) {
        StagingTextMarker textMarker = new StagingTextMarker();
        
        Node id = xNode.getAttributes().getNamedItem("OId");
        textMarker.setAttribute(StagingTextMarker.Attribute.ID, id.getNodeValue());

        FeatureModel feature = readFeature(xNode, null, xNode.hashCode());
        textMarker.setFeature(feature);
        
        Node firstChild = xNode.getFirstChild();
        if (firstChild != null) {
            while (firstChild != null) {
                switch (identify(firstChild)) {
                case NAME: {
                    Node attr = firstChild.getAttributes().getNamedItem("Name");
                    textMarker.setAttribute(StagingTextMarker.Attribute.NAME, attr.getNodeValue());
                    break;
                }
                case CUSTOM: {
                    Node attr =
                        firstChild.getAttributes().getNamedItemNS("http://www.prilenex.com/MindManager/BusinessTypeCohumanProject/2012",
                        "ProjectId");
                    if (attr != null) {
                        textMarker
                            .setAttribute(StagingTextMarker.Attribute.PROJECT_ID, attr.getNodeValue());
                    }
                    break;
                }
                    default:
                    break;
                }
                firstChild = firstChild.getNextSibling();
            }
            set.addTextMarker(textMarker);
        }
    }

    /**
     * LinkColour
     */
    private void readLinkColor(Node xNode, StagingLink link) {
        Node aColor = xNode.getAttributes().getNamedItem("LineColor");
        if (aColor != null) {
            String val = aColor.getNodeValue();
            // Only an eight-character value is used. Its first two characters are dropped, so
            // "FF00FF00" gives string2Colour("00FF00") = 0xFF00FF00; any other length leaves the
            // link colour unset.
            if (val.length() == 8) {
                int color = string2Colour(val.substring(2));
                link.setAttribute(StagingLink.Attribute.COLOUR, color);
            }
        }
    }

    
    /**
     * Element kinds known to identify. Each constant is an upper-cased local tag name, so a tag
     * ap:TextLabelMarker yields TEXTLABELMARKER; _MJ4A_UNKOWN_TAG_TYPE covers non-element nodes
     * and any tag not listed.
     */
    private static enum NTYPE {
        MAP, TOPIC, NOTESGROUP, FONTRANGE, SUBTOPICS, TEXT, ONETOPIC, ATTRIBUTE, RELATIONSHIPS, RELATIONSHIP, CONNECTIONGROUP, OFFSET, COLLAPSED, TOPICVIEWGROUP, SUBTOPICSHAPE, COLOR, ICONSGROUP, STYLEGROUP, BACKGROUNDFILL, HYPERLINK, TASK, CONNECTIONSTYLE, OBJECTREFERENCE, LINESTYLE, CONNECTION, CONNECTIONSHAPE, ICONS, ICON, ONEIMAGE, _MJ4A_UNKOWN_TAG_TYPE, IMAGEDATA, IMAGE, IMAGESIZE, URI, ATTACHMENTGROUP, ATTACHMENTDATA, NOTESXHTMLDATA, CUSTOM, TEXTLABELS, TEXTLABEL,
        MARKERSSETGROUP, TEXTLABELMARKERSSETS, TEXTLABELMARKERSSET, TEXTLABELMARKERS, TEXTLABELMARKER, NAME
    }

    /**
     * Chooses the custom kind from the element's Uri attribute, compared case-insensitively with
     * two fixed URIs; a missing or different Uri gives UNKNOWN.
     */
    private CustomType identifyCustom(Node node) {
        Node uriNode = node.getAttributes().getNamedItem("Uri");
        if (uriNode != null) {
            String value = uriNode.getNodeValue();
            if (value.equalsIgnoreCase("http://www.prilenex.com/MindManager/ExternalResource/Cohuman/2012")) {
                return CustomType.Cohuman2012;
            } else if (value.equalsIgnoreCase("http://www.prilenex.com/MindManager/BusinessTypeCohumanTask/2012")) {
                return CustomType.BusinessTypeCohumanTask2012;
            }
        }
        return CustomType.UNKNOWN;
    }
    
    /**
     * Looks up an attribute whose qualified name is built from the element's Index: Index="3" with
     * name "TaskId" looks up "cst3:TaskId". Without an Index attribute it returns null.
     */
    private Node getCustomNodeAttribute(Node node, String name) {
        Node index = node.getAttributes().getNamedItem("Index");

        if (index == null) {
            return null;
        }
        String indexValue = index.getNodeValue();

        return node.getAttributes().getNamedItem(String.format("cst%s:%s", indexValue, name));
    }
    
    /**
     * Maps a node to its NTYPE by upper-casing the element's qualified tag name, removing the
     * prefix and calling valueOf, so ap:OneTopic becomes ONETOPIC. Any name without a constant,
     * and any non-element node such as whitespace text, becomes _MJ4A_UNKOWN_TAG_TYPE, which every
     * switch above treats as a child to ignore.
     */
    private NTYPE identify(Node node) {
        NTYPE tag;
        if (node.getNodeType() == Node.ELEMENT_NODE) {
            String tagName = ((Element) node).getTagName().toUpperCase();
            tagName = sansNS(tagName);

            tag = NTYPE._MJ4A_UNKOWN_TAG_TYPE;
            try {
                tag = NTYPE.valueOf(tagName);
            } catch(Exception e) {
            }
        } else {
            tag = NTYPE._MJ4A_UNKOWN_TAG_TYPE;
        }
        return tag;
    }

    /**
     * Strips the XML namespace prefix.
     */
    private String sansNS(String name) {
        // Only the part up to and including the first colon is removed: "AP:TEXT" becomes "TEXT",
        // and a name without a colon comes back unchanged.
        int nsPos = name.indexOf(":");
        return nsPos >= 0 ? name.substring(nsPos + 1) : name;
    }

    /**
     * Converts an RRGGBB hex string to an opaque colour value.
     */
    private int string2Colour(String hexColour) {
        // Adds the parsed RGB value to an opaque alpha of 0xFF000000, so "336699" gives
        // 0xFF336699. Null is treated as "000000", and input that does not parse prints the error
        // and returns opaque black, 0xFF000000.
        int baseColour = 0xFF000000;
        if (hexColour == null) {
            hexColour = "000000";
        }
        hexColour = hexColour.toUpperCase();
        try {
            baseColour += Integer.parseInt(hexColour, 16);
        } catch(NumberFormatException e) {
            e.printStackTrace();
        }
        return baseColour;
    }

    private enum  ConnectionStyleAttributes {
        ConnectionShape
    }
    
    private enum  ObjectReferenceAttributes {
        OIdRef
    }

    /**
     * Keys for the coordinate setter on connection elements in readConnectionGroup;
     * OffsetAttributes has the same two constants for topic offsets.
     */
    private enum  ConnectionAttributes {
        CX,CY
    }
    
    private enum  FontStyleAttributes {
        Color,Size,Bold,Italic,Strikethrough
    }
    
    private enum  OffsetAttributes {
        CX,CY
    }
    
    private enum  CollapsedAttributes {
        Collapsed
    }
    
    private static enum  SubTopicShapeAttributes {
        SubTopicShape
    }
    
    private static enum  ColorAttributes {
        FillColor, LineColor
    }
    
    private static enum  IconAttributes {
        IconType
    }
    
    private static enum  HyperlinkAttributes {
        Url
    }
    
    private static enum  TextAttributes {
        PlainText
    }
    
    private static enum  TopicAttributes {
        OId
    }

    /**
     * Result of identifyCustom; UNKNOWN makes readCustom ignore the element.
     */
    private static enum CustomType {
        Cohuman2012,
        BusinessTypeCohumanTask2012,
        UNKNOWN
    }

    /**
     * Has no constants, so setters built on it have no key to apply; readIcons, readIconsGroup,
     * readViewGroup and readLink use it only to run a setter over an element.
     */
    private static enum EmptyAttributes {
    }    
    
    /**
     * True only when the array holds at least four bytes and the first four equal
     * COMPATIBILITY_FLAG in order. Bytes after the fourth are not examined, and null or shorter
     * input gives false.
     */
    public static boolean isCompatibilityFlag(byte[] data) {
        if (data == null || data.length<4) {
            return false;
        } else {
            for (int i=0; i<4; i++) {
                if (data[i] != PrileNexReader.COMPATIBILITY_FLAG[i]) {
                    return false;
                }
            }
        }
        return true;        
    }


    /**
     * Strips the scheme and any leading double slash from the URI.
     */
    public static String extractUriPath(String uri) {
        if (uri == null) {
            return null;
        }
        int location = uri.indexOf(":");
        // left-hand of colon is always the scheme
        if (location!=-1 && uri.length()-1 > location) {
            // pull out rightside of xs:anyURI
            uri = uri.substring(location+1);
            // always strip leading double slashes
            if (uri.startsWith("//") && uri.length()>2) {
                uri = uri.substring(2);
            }
        }
        return uri;
    }

    /**
     * Subnodes on the right first, followed by the subnodes on the left in reverse order.
     */
    public static List<NodeModel> sortSubnodes(List<NodeModel> subs) {
        // Splits subnodes by the sign of bounds.left: negative goes left, zero or positive goes
        // right. The result keeps right-side nodes in input order and then appends the left-side
        // ones reversed, so input R1, L1, L2, R2 gives R1, R2, L2, L1. The returned list is new,
        // and subs is not modified.
        List<NodeModel> left = new ArrayList<NodeModel>();
        List<NodeModel> right = new ArrayList<NodeModel>();
        for (NodeModel sNode : subs) {
            if (sNode.bounds.left < 0) {
                left.add(sNode);
            } else {
                right.add(sNode);
            }
        }
        // must reverse left list
        Collections.reverse(left);
        right.addAll(left);
        return right;
    }

}
