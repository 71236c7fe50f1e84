/*
 * Lets the user pick images from the device gallery and keeps them as tray items. acquire launches
 * an image picker through the activity bridge, and the result reaches ActivityCallback, which
 * starts PostProcessor on a new thread. PostProcessor copies the picked image into a temp file,
 * rotating and re-encoding it when an orientation is reported. It then reports to the
 * AcquireCallback on the UI thread and persists the item only when the copy is a valid image.
 * Persisted items are listed with drag callbacks that put the image on a map node, and previews
 * are cropped squares cached per URL.
 */
package com.prilenex.android.mapping.tray.impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;

import com.prilenex.android.mapping.App;
import com.prilenex.android.mapping.activities.MapActivity;
import com.prilenex.android.mapping.command.CentreNodeCommand;
import com.prilenex.android.mapping.command.SelectNodeCommand;
import com.prilenex.android.mapping.models.ImageLoader;
import com.prilenex.android.mapping.models.MapModel;
import com.prilenex.android.mapping.models.NodeModel;
import com.prilenex.android.mapping.tray.MentalUi;
import com.prilenex.android.mapping.tray.TrayActivityBridge;
import com.prilenex.android.mapping.tray.TrayDragResultCallback;
import com.prilenex.android.mapping.tray.TrayPersistance;
import com.prilenex.android.mapping.tray.TrayProvider;
import com.prilenex.android.mapping.tray.TrayThing;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.List;
import java.util.UUID;

import net.evvonor.R;

import org.apache.commons.compress.utils.IOUtils;
import org.apache.commons.io.FilenameUtils;

public class GalleryProvider implements TrayProvider {

    private final String scheme = "gallery";
    private final Activity activity;
    private final TrayActivityBridge activityBridge;
    /**
     * Keyed by item URL, so repeated preview requests can skip decoding and framing.
     */
    private final UriBitmapCache previewCache = new UriBitmapCache();
    private final TrayPersistance persistence;
    private final MentalUi mentalUi;

    public GalleryProvider(TrayPersistance persistance, TrayActivityBridge trayActivityBridge, MentalUi mentalUi) {
	super();
	this.activityBridge = trayActivityBridge;
	this.activity = trayActivityBridge.getActivity();
	this.persistence = persistance;
	this.mentalUi = mentalUi;
    }

    @Override
    public String getScheme() {
	return scheme;
    }

    @Override
    public void acquire(AcquireParameters callOutParameters, AcquireCallback callback) {
	// Same picker intent that isSupported checks for; the two must match.
	Intent intent = new Intent();
	intent.setType("image/*");
	intent.setAction(Intent.ACTION_GET_CONTENT);

	// The picked result arrives later in ActivityCallback.onActivityResult.
	activityBridge.startActivityForResult(intent, new ActivityCallback(getScheme(), this, mentalUi, callback));
    }

    @Override
    public TrayThing getThing(Uri id) {
	// Always null; this provider serves its items only through getAllTheThings.
	return null;
    }

    @Override
    public List<? extends TrayThing> getAllTheThings() {
	// Each listing attaches a fresh CameraDragCallback bound to this provider and mentalUi.
	List<TrayThing> things = persistence.getThings(getScheme());
	for (TrayThing thing : things) {
	    thing.setOnDragResultCallback(getDragCallback(thing, mentalUi));
	}

	return things;
    }

    @Override
    public Drawable getIcon(Context ctx) {
	return ctx.getResources().getDrawable(R.drawable.provider_gallery);
    }

    @Override
    public void onDragSuccess(TrayThing item) {
	// A successful drag consumes the item by deleting it from persistence.
	this.remove(item);
    }

    @Override
    public void remove(TrayThing item) {
	persistence.remove(item);
    }

    @Override
    public Bitmap getPreview(TrayThing item) {
	Bitmap retVal = previewCache.getPreview(item.getUrl());
	if (retVal == null) {
	    Bitmap bitmapSrc = ImageLoader.getOptimizedOrOriginalBitmap(activity, item.getPreview(), App
		    .dpiScale(256));
	    if (bitmapSrc != null) {
		// Crops the top-left square of side min(width, height) and scales it into a dpiScale(64)
		// square; e.g. a 300x200 source with dpiScale(64)=128 maps src 0,0,200,200 onto
		// 0,0,128,128.
		Bitmap clipped = Bitmap.createBitmap(App.dpiScale(64), App.dpiScale(64), Bitmap.Config.RGB_565);
		Canvas clippedCanvas = new Canvas(clipped);
		int min = Math.min(bitmapSrc.getWidth(), bitmapSrc.getHeight());
		int max = Math.max(clipped.getWidth(), clipped.getHeight());
		Rect src = new Rect(0, 0, min, min);
		Rect dest = new Rect(0, 0, max, max);
		clippedCanvas.drawBitmap(bitmapSrc, src, dest, new Paint());

		// Only built previews are cached; when decoding yields null, null is returned and the next
		// call tries again.
		retVal = TrayHelper.createFramedPreview(clipped, clipped.getWidth(), clipped.getHeight());
		previewCache.cachePreview(item.getUrl(), retVal);
	    }
	}
	return retVal;
    }

    @Override
    public TrayDragResultCallback getDragCallback(TrayThing item, MentalUi mentalUi) {
	return new CameraDragCallback(this, mentalUi, item);
    }

    @Override
    public boolean isTrayThingValid(TrayThing thing) {
	boolean isValid = true;

	// Only file: URIs are checked on disk; every other scheme counts as valid.
	if (thing.getData().getScheme().equalsIgnoreCase("file")) {
	    File file = new File(thing.getData().getPath());
	    isValid = file.exists();
	}

	return isValid;
    }

    @Override
    public TrayActivityBridge getActivityBridge() {
	return activityBridge;
    }

    /**
     * Returns the DATA column of the first row, or null when the query gives no cursor, column or row.
     */
    private static String getPath(Uri uri, Activity activity) {
	String result = null;
	String[] proj = { MediaStore.Images.Media.DATA };
	Cursor cursor = activity.getContentResolver().query(uri, proj, null, null, null);
	if (cursor != null) {
	    int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
	    if (column_index >= 0 && cursor.moveToFirst()) {
		result = cursor.getString(column_index);
	    }
	    // The cursor is closed whether or not a row was found.
	    cursor.close();
	}
	return result;
    }

    /**
     * True only for a file: URI whose canonical path is the app data dir or lies under it. With
     * dataDir "/d/app", "/d/app/../app/f" resolves to "/d/app/f" and is private, while "/d/appx/f"
     * is not, because the separator is appended before matching.
     */
    private static boolean isPrivateFile(Uri uri, Activity activity) throws IOException {
	if (!"file".equalsIgnoreCase(uri.getScheme()) || uri.getPath() == null) {
	    return false;
	}
	String dataDir = new File(activity.getApplicationInfo().dataDir).getCanonicalPath();
	String path = new File(uri.getPath()).getCanonicalPath();
	return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
    }

    @Override
    public void persist(TrayThing thing) {
	persistence.persist(thing);
    }

    @Override
    public boolean isSupported(Context ctx) {
	Intent intent = new Intent();
	intent.setType("image/*");
	intent.setAction(Intent.ACTION_GET_CONTENT);
	// Supported only when at least one default-category activity can handle the picker intent.
	List<ResolveInfo> handlers = ctx.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
	return !handlers.isEmpty();
    }

    @Override
    public String getPreviewMimeType(TrayThing item) {
	return "image/*";
    }

    /**
     * provider and mentalUi are transient; setDependencies re-supplies them, while item stays held
     * directly.
     */
    private static class CameraDragCallback implements TrayDragResultCallback {

	private final TrayThing item;
	private transient TrayProvider provider;
	private transient MentalUi mentalUi;

	public CameraDragCallback(TrayProvider provider, MentalUi mentalUi, TrayThing item) {
	    setDependencies(provider, mentalUi);
	    this.item = item;
	}

	@Override
	public void setDependencies(TrayProvider provider, MentalUi mentalUi) {
	    this.provider = provider;
	    this.mentalUi = mentalUi;
	}

	@Override
	public void onNodeAttached(NodeModel node, MapModel map) {
	    // Assumes the drag happens inside a MapActivity; any other activity fails the cast.
	    MapActivity activity = (MapActivity) provider.getActivityBridge().getActivity();
	    SelectNodeCommand snc = new SelectNodeCommand(node);
	    // Selects and then centres the node before applying the image permanently (true) and
	    // opening text editing.
	    activity.getNodeController().getCommandController().execute(snc);

	    CentreNodeCommand cnc = new CentreNodeCommand(node);
	    activity.getNodeController().getCommandController().execute(cnc);
	    
	    TrayHelper.applyTopicImage(activity, node, item.getData(), true);
	    activity.editNodeText(node);
	    mentalUi.onTrayDragSuccess(item);
	}

	@Override
	public void onStartDragging(NodeModel node, MapModel map) {
	    MapActivity activity = (MapActivity) provider.getActivityBridge().getActivity();
	    // Applies the image in non-permanent mode while dragging and shifts the node 50 left and
	    // 20 up.
	    TrayHelper.applyTopicImage(activity, node, item.getData(), false);
	    node.absBounds.offset(-50, -20);
	}

	@Override
	public void onAttachFailed() {
	    mentalUi.onTrayDragFailed(item);
	}
    }

    /**
     * Only scheme and callback are kept across serialization; provider is transient and must be
     * set again through setDependencies.
     */
    private static class ActivityCallback implements TrayActivityBridge.ResultCallback, Serializable {
	private static final long serialVersionUID = 321885569266040131L;

	private String scheme;
	private final AcquireCallback callback;
	private transient TrayProvider provider;

	public ActivityCallback(String scheme, TrayProvider provider, MentalUi mentalUi, AcquireCallback callback) {
	    super();
	    this.callback = callback;
	    this.scheme = scheme;
	    setDependencies(provider, mentalUi);
	}

	@Override
	public void setDependencies(TrayProvider provider, MentalUi mentalUi) {
	    this.provider = provider;
	    // mentalUi is not stored here; it is passed straight to the AcquireCallback.
	    callback.setDependencies(mentalUi);
	}

	@Override
	public void onActivityResult(int resultCode, Intent data) {
	    // Cancelled picks are dropped without notifying the callback; file copying runs off the UI
	    // thread.
	    if (resultCode == Activity.RESULT_OK) {
		Runnable r = new PostProcessor(data, provider, callback);
		new Thread(r).start();
	    }
	}

	@Override
	public String getScheme() {
	    return scheme;
	};
    }

    // CHECKSTYLE:OFF
    public static class PostProcessor implements Runnable {
	private final Intent data;
	private final AcquireCallback callback;
	private final TrayProvider provider;

	public PostProcessor(Intent data, TrayProvider provider, AcquireCallback callback) {
	    super();
	    this.data = data;
	    this.callback = callback;
	    this.provider = provider;
	}

	@Override
	public void run() {
	    Uri dataPath = data.getData();
	    Activity activity = provider.getActivityBridge().getActivity();

	    UUID uuidId = UUID.randomUUID();
	    // The id UUID is separate from the one used for the temp file name.
	    final Uri id = Uri.parse(String.format("%s://%s", provider.getScheme(), uuidId.toString()));
	    String filePath = dataPath.getPath();
	    // Any non-file URI is resolved to a path through the MediaStore DATA column; a failed
	    // lookup leaves filePath null.
	    boolean fromContentResolver = !dataPath.getScheme().equalsIgnoreCase("file");
	    if (fromContentResolver) {
		try {
		    filePath = getPath(dataPath, activity);
		} catch (RuntimeException e) {
		    filePath = null;
		}
	    }

	    // The path is used only for its extension; e.g. "IMG_1.jpg" gives "<uuid>.jpg", and a null
	    // path gives an empty name, so the temp name ends in ".".
	    File original = new File(filePath != null ? filePath : "");
	    String tempName = UUID.randomUUID().toString() + "." + FilenameUtils.getExtension(original.getName());

	    // create temp file and initially clear it
	    String newFilePath = new File(App.getPublicTempPath(), tempName).getPath();
	    File newFile = new File(newFilePath);
	    try {
		// Creates the empty file before onProcessing, so the item's URI already names a file; a
		// creation failure is only printed.
		if (!newFile.exists()) {
		    newFile.getParentFile().mkdirs();
		    newFile.createNewFile();
		}
	    } catch (IOException e) {
		e.printStackTrace();
	    }
	    Uri path = Uri.fromFile(newFile);
	    // The same file URI serves as both data and preview.
	    final TrayThing thing = new TrayThingImpl(id, path, path, provider.getScheme());
	    // onProcessing fires before the copy starts, so the UI learns of the item while the file
	    // is still being filled.
	    activity.runOnUiThread(new Runnable() {
		@Override
		public void run() {
		    callback.onProcessing(thing);
		}
	    });

	    OutputStream fos = null;
	    InputStream fis = null;

	    try {
		// Refuses to read from the app's own data dir; the throw skips the copy and leaves the
		// temp file as created, and the validity check below decides the outcome.
		if (isPrivateFile(dataPath, activity)) {
		    throw new IOException("Picked file is inside app storage");
		}
		// A positive orientation in degrees means the image is decoded, rotated and re-encoded as
		// JPEG at quality 75, whatever the source format.
		int orientation = TrayHelper.getOrientation(activity, dataPath);
		fis = activity.getContentResolver().openInputStream(dataPath);
		fos = new FileOutputStream(newFile);

		if (orientation > 0) {
		    Matrix mat = new Matrix();
		    mat.postRotate(orientation);

		    Bitmap bmp = BitmapFactory.decodeStream(fis, null, null);
		    Bitmap correctBmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), mat, true);
		    correctBmp.compress(Bitmap.CompressFormat.JPEG, 75, fos);
		    bmp.recycle();
		    correctBmp.recycle();
		    fos.flush();
		} else {
		    // using simple copy when there's no orientation to change
		    IOUtils.copy(fis, fos);
		    fos.flush();
		}
	    } catch (IOException e) {
		e.printStackTrace();
	    } catch (OutOfMemoryError error) {
		error.printStackTrace();
	    } finally {
		// Both streams are closed on every path; closeQuietly tolerates the nulls left by an early
		// failure.
		org.apache.commons.io.IOUtils.closeQuietly(fos);
		org.apache.commons.io.IOUtils.closeQuietly(fis);
	    }

	    Runnable r;
	    // The thing is persisted on the worker thread before success is posted; invalid copies are
	    // reported as failures and are not persisted.
	    if (TrayHelper.isValidImage(thing.getData(), activity)) {
		provider.persist(thing);
		r = new Runnable() {
		    @Override
		    public void run() {
			callback.onSuccess(thing);
		    }
		};
	    } else {
		r = new Runnable() {
		    @Override
		    public void run() {
			callback.onFailure(thing);
		    }
		};
	    }
	    // Success and failure both reach the callback on the UI thread.
	    activity.runOnUiThread(r);
	}
    }
    // CHECKSTYLE:ON

}
