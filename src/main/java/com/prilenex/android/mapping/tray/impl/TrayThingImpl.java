/*
 * Mutable tray item: a fixed identifying URL plus replaceable data and preview URIs, display text
 * and a drag-result callback. The scheme is not stored; it is read from the URL's scheme each
 * time.
 */
package com.prilenex.android.mapping.tray.impl;

import android.net.Uri;

import com.prilenex.android.mapping.tray.TrayDragResultCallback;
import com.prilenex.android.mapping.tray.TrayThing;

public class TrayThingImpl implements TrayThing {
	/**
	 * The URL is final. data and preview can change after creation, as persist(thing, node) does
	 * when it assigns file URIs.
	 */
	private final Uri url;
	private Uri data;
	private Uri preview;
	private TrayDragResultCallback dragCallback;
	private String text;

	public TrayThingImpl(Uri id, Uri data, Uri preview, String scheme) {
		this.url = id;
		this.data = data;
		this.preview = preview;
		// The callback and text stay null until their setters are called.
		this.dragCallback = null;
		this.text = null;
	}
	
	@Override
	public Uri getUrl() {
		return url;
	}

	@Override
	public Uri getData() {
		return data;
	}

	@Override
	public void setData(Uri data) {
		this.data = data;
	}

	@Override
	public Uri getPreview() {
		return preview;
	}

	@Override
	public void setPreview(Uri preview) {
		this.preview = preview;
	}

	@Override
	public TrayDragResultCallback getDraggableCallback() {
		return dragCallback;
	}
	
	@Override
	public String getScheme() {
		return getUrl().getScheme();
	}

	@Override
	public String getText() {
		return text;
	}

	@Override
	public void setText(String text) {
		this.text = text;
	}
	
	@Override
	public void setOnDragResultCallback(TrayDragResultCallback callback) {
		this.dragCallback = callback;
	}
	
	@Override
	public String identify() {
		// Produces "url: data"; the data URI must be set, or this throws NullPointerException.
		return String.format("%s: %s", getUrl().toString(), getData().toString());
	}
}
