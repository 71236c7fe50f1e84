/*
 * Saves a list of NodeStyle objects as an XML file and reads them back. save turns each style into
 * a NodeStyle element with serializeStyle and collects them under a NodeStyles element.
 * serializeDocument renders that element through an XmlSerializer into memory, then writes the
 * text to the file as UTF-8. read parses the file with a DOM parser, and readStyles walks the
 * root's children, turning each NodeStyle element into a style with readNodeStyle. Colours go out
 * as hex text from hexColour and come back through string2Colour, which forces full alpha.
 */
package com.prilenex.android.mapping;

import android.util.Xml;

import com.prilenex.android.mapping.file.formats.XMLUtil;
import com.prilenex.android.mapping.models.NodeStyle;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

public class NodeStyleUtil {
  
  public static void save(ArrayList<NodeStyle> nStyles, File file){
    
    Document doc = null;
    
    try {
      doc = XMLUtil.createDocument();
    }    
    catch (ParserConfigurationException e) {
      
      e.printStackTrace();
    }
    catch (SAXException e) {

      e.printStackTrace();
    }
    catch (IOException e) {

      e.printStackTrace();
    }
    
    // If the document could not be created, the errors are only printed, nothing is written and
    // the file is left as it was.
    if(doc!=null){
      // The header is never appended to doc; it is serialized directly, so doc only serves to
      // create the elements.
      Element header = doc.createElement("NodeStyles");
      Node styleNode;
      for(NodeStyle nStyle : nStyles){
        styleNode = NodeStyleUtil.serializeStyle(doc, nStyle);
        header.appendChild(styleNode);
      }
      
      try {
        serializeDocument(header, file);
      } catch (IllegalArgumentException e) {
        e.printStackTrace();
      } catch (IllegalStateException e) {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }
  
  private static void serializeDocument(Element header, File file)
      throws IllegalArgumentException, IllegalStateException, IOException {

    // The file is opened, and so emptied, before the XML is built. The markup is rendered fully
    // into the StringWriter and then written in one call.
    FileOutputStream fout = new FileOutputStream(file);
    Writer out = new BufferedWriter(new OutputStreamWriter(fout, "UTF8"),
        8192);

    StringWriter writer = new StringWriter();
    XmlSerializer serializer;
    serializer = Xml.newSerializer();

    serializer.setOutput(writer);
    serialize(header, serializer);
    serializer.endDocument();

    out.write(writer.toString());
    out.flush();
    out.close();

  }

  private static void serialize(Element header, XmlSerializer serializer) {

    try {
      XMLUtil.writeNode(header, serializer, null, null);
    }
    catch (IOException e) {
      e.printStackTrace();
    }

  }
  
  public static ArrayList<NodeStyle> read(File file){
    Document doc;

    DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
    
    InputStreamReader inputStreamReader = null;
    try {
    
      inputStreamReader = new InputStreamReader(
          new FileInputStream(file), "UTF8");
      InputSource iSource = new InputSource(inputStreamReader);
      
      DocumentBuilder docBuilder;

      docBuilder = docBuilderFactory.newDocumentBuilder();

      // Any failure here or in readStyles ends in the catch below and makes read return null. This
      // covers a missing file, malformed XML, or an attribute that does not parse as a number.
      doc = docBuilder.parse(iSource);
      
      return readStyles(doc);
    
    }
    catch (Exception e) {

      e.printStackTrace();

    }
    finally {
      if (inputStreamReader != null) {
        try {
          inputStreamReader.close();
        }
        catch (Exception e) {
          
        }
      }
    }
    return null;
  }
  
  private static ArrayList<NodeStyle> readStyles(Document doc){
    ArrayList<NodeStyle> styles = new ArrayList<NodeStyle>();
    
    Node root = doc.getDocumentElement();

    // Only direct children of the root are examined. Whitespace text nodes between elements reach
    // the default case through identify and are skipped.
    if (root.hasChildNodes()) {
      Node node = root.getFirstChild();
      
      while(node != null){
        
        switch (identify(node)) {
        case NODE_STYLE:
          NodeStyle nStyle = readNodeStyle((Element) node);
          
          styles.add(nStyle);
          
          break;
  
        default:
          break;
        }
        
        try{
          node = node.getNextSibling();
        }catch(IndexOutOfBoundsException e){
          node = null; 
        }
      }
     
    }
    
    return styles;
  }
  
  private static NodeStyle readNodeStyle(Element element){
    
    NodeStyle nStyle = new NodeStyle();
    
    // textSize
    String textSize = element.getAttribute("TextSize");
    String textItalic = element.getAttribute("TextItalic");
    String textBold = element.getAttribute("TextBold");
    String textStrike = element.getAttribute("TextStrike");
    // The attribute holds hex text as written by hexColour, for example "ff112233". substring(2)
    // drops the first two characters, the alpha byte, leaving "112233".
    String textColour = element.getAttribute("TextColor").substring(2);
    String colour = element.getAttribute("Color").substring(2);
    String graphic = element.getAttribute("Graphic");
    String icons = element.getAttribute("Icons");
    
    // TextSize and Graphic must be decimal integers; otherwise NumberFormatException reaches read,
    // which then returns null.
    nStyle.textSize = Integer.parseInt(textSize);
    nStyle.textItalic = Boolean.parseBoolean(textItalic);
    nStyle.textBold = Boolean.parseBoolean(textBold);
    nStyle.textStrike = Boolean.parseBoolean(textStrike);
    nStyle.textColour = string2Colour(textColour);
    
    nStyle.graphic = Integer.parseInt(graphic);
    nStyle.colour = string2Colour(colour);
    // Icons is split on the comma that serializeStyle joins with. When the attribute is blank,
    // nStyle.icons stays as the constructor left it.
    if(icons != null && icons.trim().length() > 0)
    nStyle.icons = new ArrayList<String>(Arrays.asList(icons.split(",")));
    
    return nStyle;
  }
  
  private static enum NTYPE{
    NODE_STYLE
  , ICON
  , UNKOWN
  };
  
  private static NTYPE identify (Node node){
    
    if(node.getNodeType() == Node.ELEMENT_NODE){
      Element  element = (Element) node;
     
      // The tag name is compared in lower case, so NodeStyle, nodestyle and NODESTYLE all count as
      // styles.
      if(element.getTagName().toLowerCase().equals("nodestyle")){
        return NTYPE.NODE_STYLE;
      }
    }
    return NTYPE.UNKOWN;
  }
  
  protected static Node serializeStyle(Document xDoc, NodeStyle nStyle) {

    Element xNode = xDoc.createElement("NodeStyle");
    xNode.setAttribute("TextSize", "" + nStyle.textSize);
    xNode.setAttribute("TextItalic", "" + nStyle.textItalic);
    xNode.setAttribute("TextBold", "" + nStyle.textBold);
    xNode.setAttribute("TextStrike", "" + nStyle.textStrike);
    xNode.setAttribute("TextColor",hexColour(nStyle.textColour));
    xNode.setAttribute("Graphic","" + nStyle.graphic);
    xNode.setAttribute("Color", "" + hexColour(nStyle.colour));
    if(nStyle.icons != null)
      xNode.setAttribute("Icons",App.join(nStyle.icons, ","));
    
    return xNode;
  }
  
  private static String hexColour(int colour){
    // toHexString writes the int's raw bits without leading zeros, so 0xff112233 becomes
    // "ff112233".
    String col = Integer.toHexString(colour);
    
    // Short results, such as "0" for colour 0, become opaque black, so readNodeStyle's
    // substring(2) still finds six digits.
    if(col.length() < 4)
      col = "ff000000";
    
    return col;
  }
  
  private static int string2Colour(String in){
    if(in == null)
      in = "000000";
    in = in.toUpperCase();
    
    // Adds a full alpha byte to the parsed RGB value: "112233" gives 0xff000000 + 0x112233 =
    // 0xff112233, a negative int as opaque Android colours are.
    return 0xff000000 + Integer.parseInt(in,16);
  }

}
