/*
 * Process-wide store of preview bitmaps by URI, shared by all instances, with no eviction.
 */
package com.prilenex.android.mapping.tray.impl;

import android.graphics.Bitmap;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class UriBitmapCache {
	/**
	 * Static, so a bitmap cached through one instance is visible through every other one.
	 */
	private final static Map<Uri, Bitmap> cacheMap = new HashMap<Uri, Bitmap>();
	
	public void cachePreview(Uri url, Bitmap bitmap) {
		cacheMap.put(url, bitmap);
	}
	
	public Bitmap getPreview(Uri uri) {
		return cacheMap.get(uri);
	}
}
