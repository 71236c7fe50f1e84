package net.evvonor.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.Queue;

import net.evvonor.App;
import net.evvonor.EventBus;

/**
 * <P>ImageLoader is responsible for managing the loading of local and remote
 * images.  It has a queue of images which have been recently requested.
 * A request is sent through the EventBus.  Images are optimized for internal
 * use and the NodeModel's ImageModel is updated with the results.  NodeModels
 * are valid until torn down so no special forwarding is necessary.
 * </P>
 *
 */
public class ImageLoader {
	
	/**
	 * Register or unregister bitmaps in collaborating classes
	 */
	public interface BitmapRegister {
		void registerBitmap(Bitmap image);
		void recycleBitmaps();
	}

	/** Maximum image size before resizing required */
	private static final int MANAGABLE_LENGTH = 200;
	
	/** Series of optimized image sizes in descending order of image length */
	public static final int[] OPTIMIZED_LENGTH = {2000, 1600, 1280, 1024, 800, 640};
	
	/** User default or higher quality JPG for optimization */
	public static final int OPTIMIZED_QUALITY = 75;
	
	/** Allows bitmaps to be registered and unregistered from collaborating classes */
	private BitmapRegister mBmpRegister;
	
	/**
	 * Managed, indirect reference to the Context
	 */
	private final WeakReference<Context> mWeakContext;
	
	/** Dispatch queue for image loading through the event bus */
	private Queue<NodeModel> mLoadQueue = new LinkedList<NodeModel>();
	
	/** Hook for Event.Bus subscription */
	private EventBus.Event mImageLoader = null;
	
	/** True if loading in progress */
	private volatile boolean mLoading = false;
	
	/** Handler for Android view system; dispatches the next queued load */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs on the Looper thread that built this ImageLoader, so it must be built on a
			// thread that has a Looper. Clearing mLoading before dispatching lets the next queued
			// node start.
			mLoading = false;
			dispatchLoaderQueue();
		}
	};
	
	public ImageLoader(Context context) {
		mWeakContext = new WeakReference<Context>(context);
	}
	
	public void setBitmapRegister(BitmapRegister bmpRegister) {
		mBmpRegister = bmpRegister;
	}
	
	public static Rect getBitmapDimensions(Context ctx, Uri uri) {
		Rect out = new Rect();
		BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Only the header is read: decodeStream returns no bitmap and just fills outWidth and
        // outHeight.
        bounds.inJustDecodeBounds = true;
        InputStream in = null;
        // Preset to zero so a failed open or decode leaves an empty Rect, which callers treat as
        // image not found.
        bounds.outWidth = 0;
        bounds.outHeight = 0;
        try {
	        in = ctx.getContentResolver().openInputStream(uri);
	        BitmapFactory.decodeStream(in, null, bounds);
        }
        catch (Exception e) {
        	e.printStackTrace();
        }
        finally {
        	if (in != null) {
            	try {
            		in.close();
            	}
            	catch (Exception ignore) {}
            }
        }
        
        // The result is (0, 0, width, height), so width() and height() equal the image size in
        // pixels.
        out.offsetTo(0, 0);
        out.right  = bounds.outWidth;
        out.bottom = bounds.outHeight;
        
		return out;
	}
	
	/**
	 * Decodes the image at the uri scaled to the given dimensions.  If either
	 * dimension is zero the image is sized automatically to at most
	 * MANAGABLE_LENGTH.  Returns App.IMAGE_NOT_FOUND if the image has no bounds.
	 *
	 * @param ctx
	 * @param uri
	 * @param outWidth
	 * @param outHeight
	 * @return
	 */
	public static Bitmap getBitmap(Context ctx, Uri uri, int outWidth, int outHeight) {
		Bitmap returnBitmap = null;
    	Rect bounds = getBitmapDimensions(ctx, uri);
    	
        // Empty bounds return the shared App.IMAGE_NOT_FOUND bitmap, not null. Decode failures
        // below return null instead.
        if (bounds.isEmpty()) {
        	returnBitmap = App.IMAGE_NOT_FOUND;
        }
        else {
            // Explicit sizes are used as given, even if they change the aspect ratio.
            boolean autoSize = outWidth == 0 || outHeight == 0;
            
            if (autoSize) {
                outWidth  = bounds.width();
                outHeight = bounds.height();
                int maxLength = Math.max(outWidth, outHeight);
                if (maxLength > MANAGABLE_LENGTH) {
                    // Example: 800x400 gives ratio 200/800 = 0.25 and a target of 200x100. Images
                    // already within 200 keep their own size.
                    float ratio = (float) MANAGABLE_LENGTH / maxLength;
                    outWidth    = (int) (bounds.width() * ratio);
                    outHeight   = (int) (bounds.height() * ratio);
                }
            }

            int maxLength = Math.max(outWidth, outHeight);
            // Subsampling at decode time keeps the decoded bitmap close to the target before the
            // exact rescale, which limits memory use.
            int sampleSize = calculateSampleSize(bounds.width(), bounds.height(), maxLength);
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            InputStream in = null;
            Bitmap bmp = null;
            try {
                in  = ctx.getContentResolver().openInputStream(uri);
                bmp = BitmapFactory.decodeStream(in, null, options);
                // filter=false gives nearest-neighbour scaling. Any Exception or OutOfMemoryError
                // here leaves returnBitmap null.
                returnBitmap = Bitmap.createScaledBitmap(bmp, outWidth, outHeight, false);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            catch(OutOfMemoryError e) {
            	/*TODO: refactor to load bitmap only on draw mode */
            	e.printStackTrace();
            }
            finally {
                if (in != null) {
                	try {
                		in.close();
                	}
                	catch (Exception ignore) {}
                }
                // createScaledBitmap may return the decoded bitmap itself
                if (bmp != null && bmp != returnBitmap) {
                    bmp.recycle();
                }
                
                System.gc();
            }
        }
        
        return returnBitmap;
	}
	
	/**
	 * Returns a power of two, at least 1, for BitmapFactory.inSampleSize. Example: 1000x500 with
	 * max_length 200 tests 500, 250 and 125, stops at power 3 and returns 4, which decodes to
	 * 250x125. An image already within max_length returns 1.
	 */
	private static int calculateSampleSize(int width, int height, int max_length) {
		// Largest power of two that keeps the sampled image at least max_length long
		int power = 0;
		int sampleSize, sampleWidth, sampleHeight;
		do {
			power++;
			sampleSize   = (int) Math.pow(2.0, power);
			sampleWidth  = width / sampleSize;
			sampleHeight = height / sampleSize;
		} while (Math.max(sampleWidth,  sampleHeight) > max_length);

		sampleSize = (int) Math.pow(2.0, power-1);
		
		return Math.max(1, sampleSize);
	}
	
	/**
	 * Observe the Event Bus for load requests
	 */
	public void registerEvents() {
		// params[0] must be a NodeModel, or the cast throws. Requests are queued in arrival order
		// and loaded one at a time.
		mImageLoader = new EventBus.Event() {
			@Override
			public void onEvent(Object... params) {
				NodeModel node = (NodeModel) params[0];
				mLoadQueue.add(node);
				dispatchLoaderQueue();
			}
		};
		EventBus.addObserver("topic_request_load_image", mImageLoader);
	}
	
	/**
	 * Remove load request observer from Event Bus.
	 */
	public void unregisterEvents() {
		EventBus.removeObserver(mImageLoader);
	}
	
	/**
	 * Load optimized bitmap synchronously up through available optimized sizes.
	 * @param ctx
	 * @param uri
	 * @return
	 */
	public static Bitmap getOptimizedBitmap(Context ctx, Uri uri) {
		// Tries 2000 down to 640 and keeps the first success. A size gives null when the image is
		// not longer than it or decoding runs out of memory. So a 1000-px image lands on 800, and
		// an image at most 640 long gives null overall.
		Bitmap optimizedBitmap = null;
		
		for (int i = 0; i < OPTIMIZED_LENGTH.length; i++) {
			int optimizedLength = OPTIMIZED_LENGTH[i];
			optimizedBitmap = getOptimizedBitmap(ctx, uri, optimizedLength);
			if (optimizedBitmap != null) {
				break;
			}
		}
		
		return optimizedBitmap;
	}
	
	public static Bitmap getOptimizedBitmap(Context ctx, Uri uri, int optimizedLength) {
		Bitmap optimized = null;
		Rect   rect = getBitmapDimensions(ctx, uri);
		
		if (!rect.isEmpty()) {
			int maxLength = Math.max(rect.width(), rect.height());
			
			// Only optimize images longer than the optimized length
			if (maxLength > optimizedLength) {
				// Example: 3000x1500 at 2000 gives ratio 0.667 and a size of 2000x1000.
				float ratio = (float) optimizedLength / maxLength;
				int width = (int) (rect.width() * ratio);
				int height = (int) (rect.height() * ratio);
				try {
					optimized = getBitmap(ctx, uri, width, height);
				}
				catch (OutOfMemoryError memProblem) {
					memProblem.printStackTrace();
				}
			}
		}
		
		return optimized;
	}
	
	/**
	 * Load images asynchronously
	 */
	private void dispatchLoaderQueue() {
		// mLoading allows only one worker thread at a time. It is set before the thread starts, so
		// a request that arrives meanwhile stays queued.
		if (!mLoading && mLoadQueue.size() > 0) {
			final NodeModel node = mLoadQueue.poll();
			Runnable r = new Runnable() {
				@Override
				public void run() {
					try {
						loadImage(node);
					}
					finally {
						// Sent in finally so an exception in loadImage still clears mLoading;
						// without it the queue would stall for good.
						mHandler.sendEmptyMessage(0);
					}
				}
			};
			
			mLoading = true;
			Thread t = new Thread(r);
			t.start();
		}
	}
	
	private void loadImage(NodeModel node) {
		// Nodes lacking a register, context, image or data uri are skipped silently, and no
		// on_image_loaded event fires for them.
		if (node != null
				&& mBmpRegister != null
				&& mWeakContext != null && mWeakContext.get() != null
				&& node.hasImage() && node.getImage().getDataUri() != null) {
			
			ImageModel imageModel = node.getImage();
			Bitmap bitmap = getBitmap(mWeakContext.get(),
									  imageModel.getDataUri(),
									  imageModel.getWidth(),  // views can set width so we use fields
									  imageModel.getHeight());
			mBmpRegister.registerBitmap(bitmap);
			
			// setBitmap only fills zero dimensions, so the explicit sets below replace any stale
			// size with the decoded one. A null result resets the size to 0, so the next load
			// auto-sizes.
			imageModel.setBitmap(bitmap);
			if (bitmap != null) {
				imageModel.setWidth(bitmap.getWidth());
				imageModel.setHeight(bitmap.getHeight());
			}
			else {
				imageModel.setWidth(0);
				imageModel.setHeight(0);
			}

			// Force dimension update
			node.graphic.resize();
			
			// Force a draw
			EventBus.fireEvent("on_image_loaded", "ImageLoader");
		}
	}
}
