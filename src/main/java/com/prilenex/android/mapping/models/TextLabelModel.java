/*
 * Immutable holder for one topic label, set once in the constructor.
 */
package com.prilenex.android.mapping.models;

/**
 * A text label of a topic; a label naming a project marker ties the topic to that project.
 */
public class TextLabelModel {

	private final String mLabel;

	public TextLabelModel(String label) {
		super();
		mLabel = label;
	}

	public String getLabel() {
		return mLabel;
	}
}
