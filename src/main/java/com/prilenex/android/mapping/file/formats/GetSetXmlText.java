/*
 * Gives one shared, lazily created instance that reads and writes a DOM node's text content
 * through the standard DOM text-content calls.
 */
package com.prilenex.android.mapping.file.formats;

import org.w3c.dom.Node;

public class GetSetXmlText {
    private static GetSetXmlText mInstance;
    
    private GetSetXmlText() {
        
    }
    
    public void setText(Node node, String text) {
        node.setTextContent(text);
    }
    
    public String getText(Node node) {
        return node.getTextContent();
    }

    public static GetSetXmlText getInstance() {
        // The instance is built on the first call and reused afterward.
        if (mInstance == null) {
            mInstance = new GetSetXmlText();
        }
        
        return mInstance;
    }
}
