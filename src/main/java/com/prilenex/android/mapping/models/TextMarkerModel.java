/*
 * A MarkerModel built from just a guid and a name, adding nothing else.
 */
package com.prilenex.android.mapping.models;

public class TextMarkerModel extends MarkerModel
{
    public TextMarkerModel(String guid, String name)
    {
        super(guid, name);
    }
}
