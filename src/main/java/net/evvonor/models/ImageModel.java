package net.evvonor.models;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.evvonor.Base64Helper;

/***
 * <p>ImageModel provides a common representation for imported digital artwork. An
 * ImageModel is a child of a NodeModel.</p>
 * 
 *   <p>ImageModel holds a reference to a Bitmap which is drawn to a view.
 * The view is kept by setting the ImageModel's bounds.</p>
 * 
 */
public class ImageModel extends Model {
	// TODO: support jpeg constructor
	
	/***
	 * Bitmap encoding standard. Controls compression of image.
	 */
	public static enum BitmapType {
		PNG, BMP, JPG
	}
    
    /** The Bitmap file type. Affects bitmap compression */
    private BitmapType       mBitmapType = BitmapType.PNG;
    
    /**
     * Path to this image in a MapResource. Used to resolve source
     * file.
     */
    private String  mFilePath;
    
	private Uri mDataUri;
    private Bitmap mBitmapData;
    
    private int mWidth = 0;
    private int mHeight = 0;
    
    /**
     * Paint settings for image
     */
    private Paint           mPaint = new Paint();
    
    public Rect bounds = new Rect();
    
    private String mId = null;

	private Map<ResourceModel.FileType, String> mNativeUri;
    
    public ImageModel() {
        UUID uuid = Base64Helper.getNewUuid();
        setId(uuid.toString());
        
        mNativeUri = new HashMap<ResourceModel.FileType, String>();
    }
       
    public void setDataUri(Uri path, NodeModel owner) {
    	// owner must be non-null. The loaded bitmap is kept; only the owner's graphic is
    	// invalidated.
    	mDataUri = path;
    	owner.graphic.invalidate();
    }
    
    public void loadBitmapData(String path, BitmapType type) {
    	
    }
    
    public void setBitmapType(BitmapType type) {
    	mBitmapType = type;
    }
    
    public String getFilePath() {
    	return mFilePath;
    }
    
    public void setFilePath(String path) {
    	mFilePath = path;
    }
    
    public Uri getDataUri() {
    	return mDataUri;
    }
    
    public BitmapType getBitmapType() {
    	return mBitmapType;
    }
    
    /**
     * The width and height setters keep bounds.right and bounds.bottom in step, measured from the
     * current left and top. If bounds is moved afterwards, they must be called again.
     */
    public void setWidth(int width) {
    	mWidth = width;
    	bounds.right = bounds.left + mWidth;
    }
    
    public void setHeight(int height) {
    	bounds.bottom = bounds.top + height;
    	mHeight = height;
    }
    
    public void setId(String uuid) {
    	mId = uuid;
    }
    
    public String getId() {
    	return mId;
    }
    
    public int getWidth() {
    	return mWidth;
    }
    
    public int getHeight() {
    	return mHeight;
    }
    
    public void setNativeUri(ResourceModel.FileType fileType, String fileUri) {
    	// Holds at most one file type, so setting a new one drops any earlier entry.
    	mNativeUri.clear();
    	mNativeUri.put(fileType, fileUri);
    }
    
    public boolean hasNativeUri(ResourceModel.FileType fileType) {
    	return mNativeUri.containsKey(fileType);
    }
    
    public String getNativeUri(ResourceModel.FileType fileType) {
    	String uri = null;
    	if (hasNativeUri(fileType)) {
    		uri = mNativeUri.get(fileType);
    	}
    	return uri;
    }
    
    /**
     * Dimensions already set are kept, so only zero sizes take the bitmap's size. Null purges both
     * to 0 and collapses bounds.
     */
    public void setBitmap(Bitmap bmp) {
    	mBitmapData = bmp;
    	if (mBitmapData != null) {
    		if (mWidth == 0) {
    			setWidth(mBitmapData.getWidth());
    		}
    		if (mHeight == 0) {
    			setHeight(mBitmapData.getHeight());
    		}
    	}
    	else {
    		// purge
    		setWidth(0);
    		setHeight(0);
    	}
    }
    
    public void draw(Canvas canvas, int x, int y) {
    	// Recycled bitmaps are skipped because drawing one throws. Matching the canvas density
    	// stops drawBitmap from rescaling by density. The bitmap is drawn at the bounds origin
    	// offset by x, y and is not stretched to the bounds.
    	if (mBitmapData != null && !mBitmapData.isRecycled()) {
    	    mBitmapData.setDensity(canvas.getDensity());
    		canvas.drawBitmap(mBitmapData,
    				  		  bounds.left + x,
    				  		  bounds.top + y,
    				  		  mPaint);
    	}
    }
    
    /**
     * Also true for the App.IMAGE_NOT_FOUND placeholder that ImageLoader can store.
     */
    public boolean isLoaded() {
    	return mBitmapData != null;
    }
    
}
