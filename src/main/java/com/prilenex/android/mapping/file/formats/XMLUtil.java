package com.prilenex.android.mapping.file.formats;

import android.util.Xml;

import com.prilenex.android.mapping.App;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.EntityReference;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Provides XML utility functions
 */
public class XMLUtil {

    /**
     * Appends all element children of 'parent' to 'to'
     */
    public static void appendChildren(Node to, Node parent) {
        // Only element children are appended. Text, comments and other node types are skipped.
        if (parent.hasChildNodes()) {
            Node node = parent.getFirstChild();
            
            while (node != null) {
                Node current = node;
                
                try {
                    node = node.getNextSibling();
                } catch (IndexOutOfBoundsException e) {
                    // treat as the end of the child list
                    node = null;
                }
                
                if (current.getNodeType() == Node.ELEMENT_NODE) {
                    to.appendChild(current);
                }
            }
        }
    }
    
    /**
     * Extracts all text in this node, using the DOM's own text content when
     * supported and {@link #getText(Node)} otherwise.
     */
    public static String getText2(Node node) {
        // When the app reports support, the DOM's own getTextContent is used. Otherwise the manual
        // walk below runs, which also turns numeric entity references into characters.
        if (App.supportsXmlTransform()) {
            return node.getTextContent();
        } else {
            return getText(node);
        }
    }

    /**
     * Extracts all text in this node by traversing its children respecting
     * entity references.
     */
    public static String getText(Node node) {
        StringBuilder result = new StringBuilder();
        String ret = null;

        // A null node gives "" rather than null, so callers can append the result without a check.
        if (node == null) {
            ret = "";
        } else {
            // Only the first child of a Document is read. If that child is a comment or processing
            // instruction rather than the root element, the result is "".
            if (node instanceof Document) {
                result.append(XMLUtil.getText(node.getFirstChild()));
            } else if (node instanceof Element) {
                Element e = (Element) node;
                NodeList children = e.getChildNodes();
                int count = children.getLength();

                for (int j = 0; j < count; ++j) {
                    Node e2 = children.item(j);
                    String s = XMLUtil.getText(e2);

                    result.append(s);
                }
            } else if (node != null) {
                if (node instanceof Text) {
                    if (node.getNodeValue() != null) {
                        String s = node.getNodeValue();
                        result.append(s);
                    }
                }
                
                // A numeric reference becomes one char: "#65" gives "65", then char 65. A named
                // reference such as "amp" fails to parse, so the trace is printed and nothing is
                // appended. The cast keeps only the low 16 bits.
                if (node instanceof EntityReference) {
                    if (node.getNodeName() != null) {
                        String s = node.getNodeName();
                        if (s.charAt(0) == '#') {
                            s = s.substring(1);
                        }
                        if (s.length() > 0) {
                            try {
                                result.append((char) new Integer(s).intValue());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }

            ret = result.toString();
        }

        return ret;

    }

    /**
     * Create a new, empty, namespace-aware document.
     * 
     * @see createDocument(String strXML)
     * @return Document
     * @throws ParserConfigurationException
     * @throws SAXException
     * @throws IOException
     */
    public final static Document createDocument() throws ParserConfigurationException, SAXException,
            IOException {
        // Namespace awareness is on here, unlike the parsing variant, which turns it off.
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        DocumentBuilder db = dbf.newDocumentBuilder();
        return db.newDocument();
    }

    /**
     * Create a DOM object: a normalized copy of the root element parsed from
     * the given XML.
     * 
     * @see createDocument(String strXML)
     * @throws ParserConfigurationException
     * @throws SAXException
     * @throws IOException
     */
    public final static Element createDOM(String strXML) throws ParserConfigurationException,
            SAXException, IOException {
        Document xmlDoc = createDocument(strXML);
        Element root = xmlDoc.getDocumentElement();
        // normalize merges adjacent Text nodes, so text walkers see one node per run. The deep
        // clone is returned without a parent.
        root.normalize();
        Element clone = (Element) root.cloneNode(true);
        return clone;
    }

    /**
     * Create a document by parsing the given XML.
     * 
     * @see createDOM(String strXML)
     * @throws ParserConfigurationException
     * @throws SAXException
     * @throws IOException
     */
    public final static Document createDocument(String strXML)
            throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(false);
        dbf.setValidating(false);
        // do not resolve external entities or DTDs
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        DocumentBuilder db = dbf.newDocumentBuilder();
        // getBytes uses the platform default charset. A null strXML throws NullPointerException
        // before any parsing.
        InputSource sourceXML = new InputSource(new ByteArrayInputStream(strXML.getBytes()));
        return db.parse(sourceXML);
    }

    /**
     * Summary: Stream from a DOM model to XML (for compatibility with android
     * io, XmlWriter).
     * 
     * @param node
     *            the node to write, followed by its following siblings
     * @param xml
     *            (e.g. Xml.newSerializer();, or XmlWriter)
     * @param currentNS
     *            namespace of the currently open tag
     * @param currentTag
     *            currently open tag, or null
     * @throws IOException
     */
    public final static void writeNode(Node node, org.xmlpull.v1.XmlSerializer xml,
            String currentNS, String currentTag) throws IOException {
        // An element first closes the tag its previous sibling left open, with a newline after it,
        // and only then starts its own tag.
        if (node.getNodeType() == Node.ELEMENT_NODE) {
            if (currentTag != null) {
                xml.endTag(currentNS, currentTag);
                xml.text("\n");
            }

            final Element eNode = (Element) node;
            String tagName = eNode.getTagName(); // written without namespace

            // Tags and attributes are always written with a null namespace, so any prefix stays
            // part of the raw name.
            String tagNS = null;

            currentTag = tagName;
            currentNS = tagNS;

            xml.startTag(tagNS, tagName);
            final NamedNodeMap attributes = node.getAttributes();
            for (int i = 0; i < attributes.getLength(); i++) {
                final Node attribute = attributes.item(i);
                final String name = attribute.getNodeName();

                String value = attribute.getNodeValue();
                xml.attribute(null, name, value);
            }

        } else if (node.getNodeValue() != null && node.getNodeValue().trim().length() > 0) {
            if (currentTag != null) {
                xml.endTag(currentNS, currentTag);
                currentTag = null;
            }
            xml.text(node.getNodeValue());
        }

        // Children start with no open tag. The last child closes its own element, and the parent's
        // tag stays open until the parent's next sibling or the end of its sibling chain closes
        // it.
        if (node.hasChildNodes()) {
            writeNode(node.getFirstChild(), xml, null, null);
        }

        Node sibling = null;
        try {
            sibling = node.getNextSibling();
        } catch (IndexOutOfBoundsException e) {
            // treat as having no further sibling
        }

        // The end of the sibling chain closes whatever tag is still open. Recursion depth grows by
        // one for each sibling and each level of nesting.
        if (sibling == null) {
            if (currentTag != null) {
                xml.endTag(currentNS, currentTag);
            }
        } else {
            writeNode(sibling, xml, currentNS, currentTag);
        }
    }

    public static void transformDoc(Document doc, OutputStream fos) {
        new XmlTransformer(doc, fos);
    }

    /**
     * Gets the first element child of the given node
     */
    public static Node getFirstElement(Node parent) {
        if (parent.hasChildNodes()) {
            Node firstChild = parent.getFirstChild();
            
            while (firstChild != null) {
                if (firstChild.getNodeType() == Node.ELEMENT_NODE) {
                    return firstChild;
                }
                try {
                    firstChild = firstChild.getNextSibling();
                } catch (IndexOutOfBoundsException e) {
                    // treat as the end of the child list
                    firstChild = null;
                }
            }
        }
        return null;
    }

    public static String innerXml(Node node) throws IllegalArgumentException,
            IllegalStateException, IOException {
        // Output starts at the given node and continues through all of its following siblings, not
        // just its children.
        StringWriter writer = new StringWriter();
        XmlSerializer serializer = Xml.newSerializer();
        serializer.setOutput(writer);

        // start with no namespace and no open tag
        writeNode(node, serializer, null, null);
        serializer.endDocument();
        return writer.toString();
    }
}
