/*
 * Holds one node's image: its sources (data URI, file path and a native URI per file type), its
 * bitmap and the rectangle it is drawn in. Width and height are kept in step with bounds, whose
 * right and bottom follow left and top plus the size. ImageLoader fills in the bitmap and size,
 * and draw paints the bitmap at bounds offset by a translation.
 */
package com.prilenex.android.mapping.models;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;

import com.prilenex.android.mapping.Base64Helper;
import com.prilenex.android.mapping.models.ResourceModel.FileType;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class ImageModel extends Model {
    private String mFilePath;
    private Uri mDataUri;
    private BitmapType mBitmapType = BitmapType.PNG;
    private int mWidth = 0;
    private int mHeight = 0;

    private Bitmap mBitmapData;
    private Paint mPaint = new Paint();
    private String mId = null;
    public Rect bounds = new Rect();
    
    public enum BitmapType {
        PNG, BMP, JPG;
    }
    
    private Map<FileType, String> mNativeUri;
    
    /**
     * A new image gets a random id and an empty native URI map. Width and height start at 0, which
     * tells the loader to auto-size.
     */
    public ImageModel() {
        setId(newRandomId());
        mNativeUri = new HashMap<FileType, String>();
    }
    
    /**
     * The native URI map and the bitmap are shared with the source, so a change to one image's map
     * shows in the other; only bounds is copied.
     */
    public ImageModel(final ImageModel image) {
        this.mDataUri = image.getDataUri();
        this.mId = image.getId();
        this.mFilePath = image.getFilePath();
        this.mHeight = image.getHeight();
        this.mWidth = image.getWidth();
        this.mNativeUri = image.getNativeUriMap();
        this.mBitmapType = image.getBitmapType();
        this.mBitmapData = image.getBitmap();
        this.bounds = new Rect(image.bounds);
    }

    public static String newRandomId() {
        UUID uuid = Base64Helper.getNewUuid();
        return uuid.toString();
    }
    
    /**
     * Invalidates the parent node's graphic so it is redrawn with the new source.
     */
    public void setDataUri(final Uri path, final NodeModel parentNode) {
        this.mDataUri = path;
        parentNode.graphic.invalidate();
    }

    public void loadBitmapData(String path, BitmapType bitmapType) {
    }

    public void setBitmapType(BitmapType pBitmapType) {
        mBitmapType = pBitmapType;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public void setFilePath(String pFilePath) {
        mFilePath = pFilePath;
    }

    public Uri getDataUri() {
        return mDataUri;
    }

    public BitmapType getBitmapType() {
        return mBitmapType ;
    }

    public void setWidth(int pWidth) {
        mWidth = pWidth;
        bounds.right = bounds.left + pWidth;
    }

    public void setHeight(int pHeight) {
        bounds.bottom = bounds.top + pHeight;
        mHeight = pHeight;
    }

    public void setId(final String id) {
        this.mId = id;
    }
    
    public String getId() {
        return this.mId;
    }
    
    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    /**
     * Clears the map first, so it holds at most one file type and setting one removes any other.
     */
    public void setNativeUri(FileType fileType, String data) {
        mNativeUri.clear();
        mNativeUri.put(fileType, data);
    }

    public boolean hasNativeUri(FileType fileType) {
        return mNativeUri.containsKey(fileType);
    }

    public String getNativeUri(FileType fileType) {
        return (hasNativeUri(fileType)) ? mNativeUri.get(fileType) : null;
    }

    /**
     * A non-null bitmap sets width and height only where they are still 0, so an explicitly set
     * size survives; null resets both to 0.
     */
    public void setBitmap(final Bitmap bmp) {
        mBitmapData = bmp;
        if (mBitmapData != null) {
            if (mWidth == 0) {
                setWidth(mBitmapData.getWidth());
            }
            if (mHeight == 0) {
                setHeight(mBitmapData.getHeight());
            }
        } else {
            setWidth(0);
            setHeight(0);
        }
    }
    
    public Bitmap getBitmap() {
        return mBitmapData;
    }

    
    /**
     * Skips recycled bitmaps. Setting the bitmap's density to the canvas's stops density scaling,
     * so one bitmap pixel maps to one canvas pixel.
     */
    public void draw(final Canvas canvas, final int transX, final int transY) {
        if (mBitmapData != null && !mBitmapData.isRecycled()) {
            this.mBitmapData.setDensity(canvas.getDensity());
            canvas.drawBitmap(mBitmapData, bounds.left + transX, bounds.top + transY, mPaint);
        }
    }
    
    /**
     * True for any assigned bitmap, including the loader's not-found placeholder.
     */
    public boolean isLoaded() {
        return mBitmapData != null;
    }

    public Map<FileType, String> getNativeUriMap() {
        return this.mNativeUri;
    }
}
