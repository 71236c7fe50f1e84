/*
 * Serialises a whole DOM document inside the constructor; the object keeps no state, and the work
 * is done once when it is built.
 */
package com.prilenex.android.mapping.file.formats;

import java.io.OutputStream;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Writes a DOM document to a stream as UTF-8 XML with a declaration. The stream is left open,
 * since it is usually the open entry of a zip archive.
 */
public class XmlTransformer {

	public XmlTransformer(Document doc, OutputStream os) {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			// The declaration is written, and STANDALONE "no" adds standalone="no" to it.
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
			transformer.setOutputProperty(OutputKeys.STANDALONE, "no");
			transformer.transform(new DOMSource(doc), new StreamResult(os));
			// Flushed but not closed, so buffered output reaches the entry while the caller keeps
			// the stream.
			os.flush();
		} catch (TransformerException e) {
			// Both failures are rethrown unchecked, so callers see any write error as a
			// RuntimeException.
			throw new RuntimeException(e);
		} catch (java.io.IOException e) {
			throw new RuntimeException(e);
		}
	}
}
