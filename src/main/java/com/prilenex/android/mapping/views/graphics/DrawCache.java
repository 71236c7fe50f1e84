/*
 * Holds an offscreen bitmap and its canvas for one graphic, along with valid and scale fields that
 * callers set and read. The bitmap is kept either as a strong reference or as a SoftReference,
 * chosen by mUseSoftRefs, which is false here. clear drops the canvas and recycles the bitmap;
 * setBitmap stores a new bitmap and recreates the canvas if it was dropped.
 */
package com.prilenex.android.mapping.views.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.prilenex.android.mapping.App;

import java.lang.ref.SoftReference;

public class DrawCache {
    public Canvas canvas = null;
    public boolean valid;
    public float scale;
    private boolean mUseSoftRefs = false;

    private Bitmap cache;
    private SoftReference<Bitmap> softCache;

    public DrawCache() {
        initCanvas();
    }

    private void initCanvas() {
        if (canvas == null) {
            canvas = new Canvas();
        }
    }

    public void clear() {
        // Points the canvas at the app's safe bitmap before the cached bitmap is recycled and the
        // canvas reference is dropped.
        safeCanvas();
        canvas = null;

        if (getBitmap() != null) {
            getBitmap().recycle();

            if (mUseSoftRefs) {
                softCache.clear();
            }
        }

        cache = null;
    }

    /**
     * In soft-reference mode this can return null once the garbage collector has reclaimed the
     * bitmap, even without a call to clear.
     */
    public Bitmap getBitmap() {
        return mUseSoftRefs ? getBitmapSF() : getBitmapObj();
    }

    private Bitmap getBitmapSF() {
        return softCache == null ? null : softCache.get();
    }

    private Bitmap getBitmapObj() {
        return cache;
    }

    public void setBitmap(Bitmap bitmap) {
        // clear sets canvas to null, so a canvas is made again here before the cache is reused.
        initCanvas();

        if (mUseSoftRefs) {
            softCache = new SoftReference<Bitmap>(bitmap);
        } else {
            cache = bitmap;
        }
    }

    public void safeCanvas() {
        if (canvas != null) {
            canvas.setBitmap(App.getSafeCanvasBitmap());
        }
    }
}
