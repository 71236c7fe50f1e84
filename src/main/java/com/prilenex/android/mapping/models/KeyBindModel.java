/*
 * Parses a key binding from text of the form code:modifier into a numeric key code and shift and
 * alt flags.
 */
package com.prilenex.android.mapping.models;

public class KeyBindModel {
    public boolean alt;
    public boolean shift;
    public int keyCode;
    
    /**
     * For 62:shift the result is key code 62 with shift set. An empty or non-numeric code leaves
     * -1. The modifier match ignores case and only one modifier is read, so any modifier other
     * than shift or alt sets neither flag.
     */
    public KeyBindModel(final String keyString) {
        final String parts[] = keyString.split(":");
        alt = false;
        shift = false;
        keyCode = -1;
        
        if (parts.length > 0 && parts[0].length() > 0) {
            try {
               keyCode = new Integer(parts[0]);
            } catch (final NumberFormatException e) {
                // Failed to parse value
                keyCode = -1;
            }
            if (parts.length > 1) {
                final String mod = parts[1];
                if (mod.toLowerCase().equals("shift")) {
                    shift = true;
                }
                if (mod.toLowerCase().equals("alt")) {
                    alt = true;
                }
            }
        }
    }
}
