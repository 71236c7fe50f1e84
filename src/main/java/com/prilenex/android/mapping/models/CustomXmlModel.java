/*
 * Collects the attributes of one custom XML element as read from a map file.
 */
package com.prilenex.android.mapping.models;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The attributes of one cor:Custom element, keyed by qualified name.
 */
public class CustomXmlModel {

	/**
	 * Keeps the read order; a repeated name replaces the value but keeps its first place.
	 */
	private final Map<String, String> mAttributes = new LinkedHashMap<String, String>();

	public CustomXmlModel() {
		super();
	}

	public void setAttribute(String qname, String value) {
		mAttributes.put(qname, value);
	}
}
