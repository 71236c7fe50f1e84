/*
 * Decodes images from content URIs into size-limited bitmaps and hands them to nodes one load at a
 * time on background threads. requestLoad either queues a node or, when its URI is already being
 * decoded, parks it in a waiting list. dispatchLoaderQueue starts one worker thread for the head
 * of the queue, and the worker's completion message to mHandler clears the busy flag and starts
 * the next. loadImage checks a URI-keyed cache before decoding, then gives the bitmap to the node
 * and to every waiting node through assignBitmapToNode, which registers it and notifies the
 * listener. setBitmapRegister must be called before loads can assign anything.
 */
package com.prilenex.android.mapping.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.prilenex.android.mapping.App;
import com.prilenex.android.util.Logger;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.apache.commons.io.IOUtils;

public class ImageLoader {

    public static final int OPTIMIZED_QUALITY = 75;
    
    // Candidate maximum side lengths for optimized bitmaps, largest first
    public static final int[] OPTIMIZED_LENGTH = {2048, 1600, 1280, 1024, 800, 640};
    /**
     * Longest side, in pixels, that getBitmap allows when no target size is given.
     */
    private static final int MANAGABLE_LENGTH = 200;
    
    // Weak reference to the context
    private final WeakReference<Context> mWeakContext;

    // Takes care of bmp recycling
    private BitmapRegister mBmpRegister;
    
    // Load queue
    private Queue<NodeModel> mLoadQueue = new LinkedList<NodeModel>();
    /**
     * True while a worker thread is decoding; dispatchLoaderQueue starts nothing while it is set,
     * so loads run one after another.
     */
    private volatile boolean mLoading = false;
    
    // Identifies the bitmaps currently being loaded
    private final Set<Uri> currentlyLoading;

    // Allow bitmap asset sharing between NodeModel objects
    private final Map<Uri, List<NodeModel>> sharedImageData;

    // Cache
    private final Map<Uri, Bitmap> bitmapCache;
    
    // Listener for ImageModel load
    private OnImageLoaded onImageLoadedListener = null;

    /**
     * Bound to the looper of the thread that builds the ImageLoader. Each worker posts here when
     * it ends, so the busy flag is cleared and the next node is dispatched on that thread rather
     * than on the worker.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            mLoading = false;
            dispatchLoaderQueue();
        }
    };

    /**
     * Receives every bitmap handed to a node; loadImage does nothing until one is set.
     */
    public interface BitmapRegister {
        void registerBitmap(Bitmap bmp);
        
        void recycleBitmaps();
    };
    
    public ImageLoader(final Context context) {
        mWeakContext = new WeakReference<Context>(context);
        currentlyLoading = new HashSet<Uri>();
        sharedImageData = new HashMap<Uri, List<NodeModel>>();
        bitmapCache = new HashMap<Uri, Bitmap>();
    }

    public void setBitmapRegister(BitmapRegister bmpRegister) {
        mBmpRegister = bmpRegister;
    }

    /**
     * Reads only the image header, so no pixel memory is allocated. If the stream can't be opened
     * or decoded, no positive size is recorded and the returned rect is empty, which callers treat
     * as an unreadable image.
     */
    public static Rect getBitmapDimensions(final Context ctx,
            final Uri uri) {
        // Decode image size only
        final Rect out = new Rect();
        final BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        InputStream is = null;
        o.outWidth = 0;
        o.outHeight = 0;
        try {
            is = ctx.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(is, null, o);
        } catch (final Exception ex) {
            ex.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (final Exception ignore) {
                    // Ignore close exceptions
                }
            }
        }
        // The rect runs from (0,0) to the image size, so width() and height() are the pixel
        // dimensions.
        out.offsetTo(0, 0);
        out.right = o.outWidth;
        out.bottom = o.outHeight;
        return out;
    }
    
    /**
     * Decodes in two passes: bounds first, then a subsampled decode that is scaled to the exact
     * target. A zero width or height means auto-size, which keeps the aspect ratio and caps the
     * longer side at MANAGABLE_LENGTH. For a 4000x3000 image with no target, the ratio 200/4000 =
     * 0.05 gives 200x150, and calculateSampleSize returns 16, so 250x187 pixels are decoded and
     * then scaled to 200x150. Returns the placeholder for an unreadable image and null when
     * decoding or scaling fails.
     */
    public static Bitmap getBitmap(final Context ctx,
            final Uri uri,
            final int desiredWidth,
            final int desiredHeight) {
        final Rect bounds = getBitmapDimensions(ctx, uri);
        
        // The image couldn't be decoded
        if (bounds.isEmpty()) {
            return App.IMAGE_NOT_FOUND;
        }
        
        final boolean autoSize = desiredWidth == 0 || desiredHeight == 0;
        
        Bitmap scaledBitmap = null;
        
        int newWidth = desiredWidth;
        int newHeight = desiredHeight;
        if (autoSize) {
            // Calculate the size
            newWidth = bounds.width();
            newHeight = bounds.height();
            
            // Limit the size to MANAGABLE_LENGTH
            final int maximumSize = Math.max(newWidth, newHeight);
            if (maximumSize > MANAGABLE_LENGTH) {
                final float ratio = (float) MANAGABLE_LENGTH
                        / (float) maximumSize;
                newWidth = (int) (bounds.width() * ratio);
                newHeight = (int) (bounds.height() * ratio);
            }
        }
        
        // Calculate the approximate sampleSize
        final int boundsSize = Math.max(newWidth, newHeight);
        final int sampleSize = calculateSampleSize(bounds.width(),
                bounds.height(), boundsSize);
        
        // New options
        final BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = sampleSize;
        Bitmap decoded = null;
        
        // Now create the scaled bitmap
        InputStream is = null;
        try {
            is = ctx.getContentResolver().openInputStream(uri);
            decoded = BitmapFactory.decodeStream(is, null, o2);
            
            // createScaledBitmap can return the same object when the size already matches, which
            // is why the finally block recycles the decoded bitmap only when it differs from the
            // result.
            scaledBitmap = Bitmap.createScaledBitmap(decoded, newWidth,
                    newHeight, false);
        } catch (final Exception ex) {
            ex.printStackTrace();
        } catch (final OutOfMemoryError e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(is);
            if (decoded != null && decoded != scaledBitmap) {
                decoded.recycle();
            }
            System.gc();
        }

        return scaledBitmap;
    }
    
    /**
     * Calculate the best approximation for the sampleSize
     * @param oWidth original width
     * @param oHeight original height
     * @param dLength desired length
     * @return an int representing the sample size
     */
    private static int calculateSampleSize(final int oWidth, final int oHeight,
            final int dLength) {
        // Finds the first power of two that brings the longer side to dLength or below, then
        // returns the power before it, so the decoded image stays above the target unless the
        // original is already smaller. For 100x80 and dLength 100, the first step gives 50, so the
        // result is 2^0 = 1.
        int power = 0;
        while (true) {
            power++;
            final int size = (int) Math.pow(2, power);
            if (Math.max(oWidth / size, oHeight / size) <= dLength) {
                break;
            }
        }
        
        final int sampleSize = (int) Math.pow(2, power - 1);
        
        return Math.max(1, sampleSize);
    }

    public synchronized void requestLoad(final NodeModel node) {
        final Uri dataPath = node.getImage().getDataUri();
        // A URI already being decoded gets no second decode: the node waits in sharedImageData and
        // receives the same bitmap when loadImage finishes. Only the node that creates the waiting
        // list is given the placeholder meanwhile.
        if (currentlyLoading.contains(dataPath)) {
            if (sharedImageData.containsKey(dataPath)
                    && sharedImageData.get(dataPath) != null) {
                sharedImageData.get(dataPath).add(node);
            } else {
                final List<NodeModel> waiting = new ArrayList<NodeModel>();
                waiting.add(node);
                sharedImageData.put(dataPath, waiting);
                assignBitmapToNode(App.IMAGE_NOT_FOUND, node); // Loading
            }
        } else {
            // A URI that is only queued, not yet loading, is queued again; by its turn the cache
            // normally serves it without another decode.
            mLoadQueue.add(node);
            dispatchLoaderQueue();
        }
    }

    /**
     * Tries OPTIMIZED_LENGTH from largest to smallest and returns the first bitmap produced. The
     * three-argument overload yields null when the image already fits, so a 1700-pixel image skips
     * 2048 and is scaled to 1600. A failed decode at one length falls through to the next smaller
     * one. An image of 640 pixels or less, or an unreadable one, gives null.
     */
    public static Bitmap getOptimizedBitmap(final Context ctx, final Uri uri) {
        // Find an approximate length, starting from the biggest
        Bitmap optimizedBitmap = null;
        for (int i = 0; i < OPTIMIZED_LENGTH.length; i++) {
            final int optimizedLength = OPTIMIZED_LENGTH[i];
            optimizedBitmap = getOptimizedBitmap(ctx, uri, optimizedLength);
            
            // Found the approximate optimized bitmap
            if (optimizedBitmap != null) {
                return optimizedBitmap;
            }
        }
        
        // Whatever we found is returned
        return optimizedBitmap;
    }

    /**
     * Falls back to a full-size decode when no downscaling applies or it failed; the result is
     * null only if that decode also fails.
     */
    public static Bitmap getOptimizedOrOriginalBitmap(final Context ctx,
            final Uri uri, final int optimizedLength) {
        Bitmap bitmap = getOptimizedBitmap(ctx, uri, optimizedLength);
        
        // We couldn't find an optimized bitmap, or it was too big to be
        // optimized
        if (bitmap == null) {
            InputStream is = null;
            try {
                is = ctx.getContentResolver().openInputStream(uri);
                bitmap = BitmapFactory.decodeStream(is);
            } catch (final Exception e) {
                e.printStackTrace();
            } finally {
                IOUtils.closeQuietly(is);
            }
        }
        return bitmap;
    }

    /**
     * Returns a bitmap whose longer side equals optimizedLength only when the image is larger than
     * that length, and null otherwise, so callers can tell an image that already fits from a
     * result. For a 3000x2000 image and length 1280, the ratio 0.4267 gives 1280x853.
     */
    public static Bitmap getOptimizedBitmap(final Context ctx,
            final Uri uri, final int optimizedLength) {
        final Rect bounds = getBitmapDimensions(ctx, uri);
        
        if (bounds.isEmpty()) {
            // The image can't be loaded
            return null;
        }
        
        final int boundsSize = Math.max(bounds.width(), bounds.height());
        if (boundsSize > optimizedLength) {
            // We need to resize the image
            final float ratio = (float) optimizedLength
                    / (float) boundsSize;
            final int newWidth = (int) (bounds.width() * ratio);
            final int newHeight = (int) (bounds.height() * ratio);
            
            Bitmap scaledBitmap = null;
            try {
                scaledBitmap = getBitmap(ctx, uri, newWidth, newHeight);
            } catch (final OutOfMemoryError e) {
                // Catches an OOM so we can try again later on
                e.printStackTrace();
            }

            return scaledBitmap;
        }
        
        // Otherwise the bitmap doesn't need to be, we'll try the next length
        return null;
    }

    /**
     * Only drops the cache's references; bitmaps already assigned to nodes are left as they are.
     */
    public void clearCache() {
        Logger.log("ImageLoader", "Clearing cache");
        bitmapCache.clear();
    }
    
    /**
     * Starts a worker only when none is running. The worker marks the URI as loading around
     * loadImage so concurrent requests for it wait instead of queueing. Its finally block posts to
     * mHandler even when loading throws; otherwise mLoading would stay true and the queue would
     * stop.
     */
    private void dispatchLoaderQueue() {
        if (!mLoading && mLoadQueue.size() > 0) {
            final NodeModel node = mLoadQueue.poll();
            final Runnable r = new Runnable() {
                @Override
                public void run() {
                    try {
                        final Uri path = node.getImage().getDataUri();
                        synchronized (ImageLoader.this) {
                            currentlyLoading.add(path);
                        }
                        loadImage(node);
                        synchronized (ImageLoader.this) {
                            currentlyLoading.remove(path);
                        }
                    } finally {
                        // Always notify, even if there's an Exception
                        mHandler.sendEmptyMessage(0);
                    }
                }
            };
            // Set before the thread starts so a dispatch arriving in the meantime does not start a
            // second worker.
            mLoading = true;
            final Thread t = new Thread(r);
            t.start();
        }
    }
    
    /**
     * Runs on the worker thread. Without a register or a live context it returns without touching
     * the node, though the worker still posts completion. The image's stored width and height are
     * the decode target, so zero values give an auto-sized bitmap.
     */
    private void loadImage(final NodeModel node) {
        if (node == null || mBmpRegister == null || mWeakContext == null
                || mWeakContext.get() == null) {
            return;
        }
        if (node.hasImage() && node.getImage().getDataUri() != null) {
            // Now load...
            final ImageModel image = node.getImage();

            Bitmap bitmap = getCache(image.getDataUri());
            if (bitmap == null) {
                bitmap = getBitmap(mWeakContext.get(),
                        image.getDataUri(), image.getWidth(), image.getHeight());
                // A failed decode gets the placeholder too, so the image is not asked for again.
                if (bitmap == null) {
                    bitmap = App.IMAGE_NOT_FOUND;
                }
                // Cached per URI, placeholder included, so later requests for the same URI reuse
                // it.
                putCache(image.getDataUri(), bitmap);
            }
        
            assignBitmapToNode(bitmap, node);
            
            // Waiting nodes are served and the list is cleared under the same lock requestLoad
            // holds, so no request can be added between delivery and clearing.
            synchronized (this) {
                if (sharedImageData.containsKey(image.getDataUri())
                        && sharedImageData.get(image.getDataUri()) != null) {
                    // Assign this bitmap to any node currently waiting on it
                    final List<NodeModel> shared = sharedImageData.get(image
                            .getDataUri());
                    for (final NodeModel n : shared) {
                        assignBitmapToNode(bitmap, n);
                    }
                    sharedImageData.get(image.getDataUri()).clear();
                }
            
                if (currentlyLoading.contains(image.getDataUri())) {
                    currentlyLoading.remove(image.getDataUri());
                }
            }
        }
    }
    
    /**
     * setBitmap only fills in a size that is still zero, so width and height are set again here to
     * force the bitmap's real size, which then drives the graphic's resize. The listener runs on
     * whichever thread makes the assignment, the worker thread for completed loads.
     */
    private void assignBitmapToNode(final Bitmap bitmap, final NodeModel node) {
        final ImageModel image = node.getImage();
        
        // Assign bitmap to current node
        mBmpRegister.registerBitmap(bitmap);
        image.setBitmap(bitmap);
        
        if (bitmap != null) {
            image.setWidth(bitmap.getWidth());
            image.setHeight(bitmap.getHeight());
        } else {
            image.setWidth(0);
            image.setHeight(0);
        }
        node.graphic.invalidate();
        node.graphic.resize(); // Sort out dimensions
        if (onImageLoadedListener != null) {
            onImageLoadedListener.onImageLoaded(node);
        }
    }
    
    public void setOnImageLoadedListener(final OnImageLoaded listener) {
        this.onImageLoadedListener = listener;
    }
    
    /**
     * A recycled bitmap counts as a miss, so its URI is decoded again.
     */
    private Bitmap getCache(final Uri path) {
        if (bitmapCache.containsKey(path)) {
            final Bitmap bitmap = bitmapCache.get(path);
            if (bitmap != null && !bitmap.isRecycled()) {
                return bitmap;
            }
        }
        return null;
    }

    private void putCache(final Uri path, final Bitmap bitmap) {
        bitmapCache.put(path, bitmap);
    }
    
    public interface OnImageLoaded {
        public void onImageLoaded(final NodeModel node);
    }
}
