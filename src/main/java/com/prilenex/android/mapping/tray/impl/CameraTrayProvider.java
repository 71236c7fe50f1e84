/*
 * Lets the user take a photo with the device's camera app and keep it as a tray item that can be
 * dragged onto a map node as the node's image. acquire creates an empty JPEG file under the public
 * temp path, stores its uri in the static sPhotoUri and launches the capture intent. The
 * ActivityCallback then runs a PostProcessor on a new thread, which turns the photo upright by its
 * EXIF orientation, checks it, persists it under the "camera" scheme and reports back on the UI
 * thread. getAllTheThings reloads stored items and gives each a CameraDragCallback, and getPreview
 * builds and caches square framed thumbnails. sPhotoUri is shared by acquire, the result callback,
 * the post-processing and isSupported, so acquire must set it before the callback is built.
 */
package com.prilenex.android.mapping.tray.impl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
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
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.List;
import java.util.UUID;

import net.evvonor.R;

import org.apache.commons.io.IOUtils;

public class CameraTrayProvider implements TrayProvider {

    private final TrayPersistance persistence;
    private final TrayActivityBridge activityBridge;

    private final Activity activity;

    private final MentalUi mentalUi;

    private final UriBitmapCache previewCache;

    /**
     * Uri of the file the camera app writes into; static so the result callback and the
     * post-processing thread reach it without a provider instance. It is null until the first
     * acquire.
     */
    private static Uri sPhotoUri;

    private final String scheme = "camera";

    /**
     * The activity is read from the bridge once, here, and reused for the storage alert and for
     * loading previews.
     */
    public CameraTrayProvider(TrayPersistance persistence, TrayActivityBridge activityBridge, MentalUi mentalUi) {
        this.activityBridge = activityBridge;
        this.activity = this.activityBridge.getActivity();
        this.persistence = persistence;

        this.mentalUi = mentalUi;

        previewCache = new UriBitmapCache();

    }

    @Override
    public String getScheme() {

        return this.scheme;
    }

    /**
     * Runs after a successful capture: wraps the file at sPhotoUri as a tray item, rotates the
     * image upright if needed, and reports onProcessing, then onSuccess or onFailure, each posted
     * to the UI thread.
     */
    private static class PostProcessor implements Runnable {

        private final AcquireCallback callback;
        private final TrayProvider provider;

        public PostProcessor(final TrayProvider provider, final AcquireCallback callback) {
            this.callback = callback;
            this.provider = provider;
        }

        public void run() {

            final UUID uuidId = UUID.randomUUID();
            final Activity activity = provider.getActivityBridge().getActivity();

            // Each run builds a fresh random id, so each photo gets its own item id.
            final Uri id = Uri.parse(String.format("%s://%s", provider.getScheme(), uuidId.toString()));

            final File photoFile = new File(sPhotoUri.getPath());

            // The rotated copy is written beside the original, e.g. abc.jpg gets tmpabc.jpg in the
            // same folder, so the later rename stays within one directory.
            File tmpFile = new File(photoFile.getParent(), "tmp" + photoFile.getName());

            // Data and preview both point at the photo file, which is later replaced in place, so
            // these uris stay valid after rotation.
            final TrayThing thing = new TrayThingImpl(id, Uri.fromFile(photoFile), Uri.fromFile(photoFile), provider.getScheme());

            // onProcessing is posted before the slow decoding starts, so the UI can show the item
            // as pending.
            activity.runOnUiThread(new Runnable() { @Override public void run() { callback.onProcessing(thing); } });

            OutputStream out = null;
            InputStream in = null;

            try {
                ExifInterface exif = new ExifInterface(photoFile.getPath());

                int rotation = 0;

                // Only the three plain rotation values are handled; a missing tag reads as
                // ORIENTATION_NORMAL and any mirrored orientation leaves rotation at 0, so the
                // file is kept as it is.
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                    rotation = 90;
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                    rotation = 180;
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                    rotation = 270;
                }

                // For example ORIENTATION_ROTATE_90 gives a 90 degree turn, so a 4000x3000 photo
                // is re-encoded as 3000x4000 with its pixels already upright.
                if (rotation > 0) {

                    Matrix mat = new Matrix();
                    mat.postRotate(rotation);

                    in = new FileInputStream(photoFile);

                    out = new FileOutputStream(tmpFile);
                    // Decodes the full-size image; on large photos this can throw
                    // OutOfMemoryError, which is caught below, and the temp file opened just
                    // before then stays empty.
                    Bitmap bmp = BitmapFactory.decodeStream(in, null, null);

                    Bitmap rotatedBmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), mat, true);

                    rotatedBmp.compress(Bitmap.CompressFormat.JPEG, 75, out);

                    // Both bitmaps are recycled right away to free their pixel memory.
                    bmp.recycle();
                    rotatedBmp.recycle();

                    out.flush();
                }


            } catch (IOException e) {
                e.printStackTrace();
            } catch (OutOfMemoryError e){
                e.printStackTrace();
            } finally {
                // Streams are closed before the swap so the temp file is complete when renamed;
                // the length check means a rotation that failed before writing any bytes keeps the
                // original photo.
                IOUtils.closeQuietly(out);
                IOUtils.closeQuietly(in);
                // Replace the original with the rotated copy if one was written
                if(tmpFile != null && tmpFile.length() > 0) {
                    String originalPath = photoFile.getPath();
                    photoFile.delete();
                    tmpFile.renameTo(new File(originalPath));
                }
            }

            // Validation runs on the final file, rotated or not; only a valid image is persisted
            // and reported as a success.
            if (TrayHelper.isValidImage(thing.getData(), activity)) {
                provider.persist(thing);

                activity.runOnUiThread(new Runnable() { @Override public void run() { callback.onSuccess(thing); } });

            } else {
                activity.runOnUiThread(new Runnable() { @Override public void run() { callback.onFailure(thing); } });
            }

        }
    }

    /**
     * Receives the camera app's result. It is Serializable and keeps the photo uri as a string,
     * while the provider is transient and has to be given again through setDependencies after
     * deserialization.
     */
    private static class ActivityCallback implements TrayActivityBridge.ResultCallback, Serializable {

        private static final long serialVersionUID = 321885569266040131L;
        
        private final AcquireCallback callback;
        private transient TrayProvider provider;
        
        private String scheme;

        /**
         * Field initializers run before the constructor body, so sPhotoUri must already be set
         * when this callback is created; acquire sets it just before.
         */
        private final String photoUri = sPhotoUri.toString();

        public ActivityCallback(String scheme, TrayProvider provider, MentalUi mentalUi, AcquireCallback callback) {
            this.callback = callback;
            this.scheme = scheme;
            setDependencies(provider, mentalUi);
        }

        public void setDependencies(TrayProvider provider) {
            throw new RuntimeException();
        }

        @Override
        public void onActivityResult(int resultCode, Intent data) {
            // Any other result code, such as a cancel, starts no thread and makes no call on the
            // acquire callback.
            if (resultCode == Activity.RESULT_OK) {

                // Restores the static from the serialized copy when it is null, so PostProcessor
                // still finds the photo file.
                if (sPhotoUri == null && photoUri != null) {
                    sPhotoUri = Uri.parse(photoUri);
                }

                Runnable r = new PostProcessor(this.provider, this.callback);
                // Decoding and rotating run on a new thread to keep them off the UI thread.
                new Thread(r).start();

            }
        }

        @Override
        public String getScheme() {

            return scheme;
        }

        @Override
        public void setDependencies(TrayProvider provider, MentalUi mentalUi) {
            this.provider = provider;
            this.callback.setDependencies(mentalUi);
        }

    }

    /**
     * Needs mounted external storage because the photo file lives under the public temp path;
     * otherwise it only shows a cancelable alert with the current storage state and makes no call
     * on the callback.
     */
    @Override
    public void acquire(AcquireParameters parameters, AcquireCallback callback) {

        final String mediaState = Environment.getExternalStorageState();

        if (mediaState.equals(Environment.MEDIA_MOUNTED)) {

            String uuid = UUID.randomUUID().toString();
            uuid += ".jpg";

            String photoPath = (new File(App.getPublicTempPath(), uuid)).getPath();

            File photoFile = new File(photoPath);

            // Creating the empty file first makes sure its directory exists for the camera app to
            // write to.
            try {
                if (!photoFile.exists()) {
                    photoFile.getParentFile().mkdirs();
                    photoFile.createNewFile();
                }
            } catch (IOException e) {
                // ignored; the capture is started with the uri regardless
            }

            sPhotoUri = Uri.fromFile(photoFile);

            final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // EXTRA_OUTPUT asks the camera app to write the full photo to this file rather than
            // return a thumbnail in the result intent.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, sPhotoUri);

            activityBridge.startActivityForResult(intent, new ActivityCallback(getScheme(), this, mentalUi, callback));

        } else {

            AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);

            builder.setMessage("External Storeage (SD Card) is required.\n\nCurrent state: " + mediaState)
                    .setCancelable(true)
                    .create()
                    .show();
        }
    }

    @Override
    public TrayThing getThing(Uri id) {

        return null;
    }

    @Override
    public List<? extends TrayThing> getAllTheThings() {

        final List<TrayThing> things = this.persistence.getThings(getScheme());

        for (final TrayThing thing : things) {
            final TrayDragResultCallback callback = this.getDragCallback(thing, this.mentalUi);
            thing.setOnDragResultCallback(callback);
        }

        return things;
    }


    /**
     * A successful drag takes the item out of the tray by removing it from persistence.
     */
    @Override
    public void onDragSuccess(TrayThing thing) {
        this.remove(thing);
    }


    @Override
    public Drawable getIcon(Context context) {

        return context.getResources().getDrawable(R.drawable.provider_camera);
    }

    /**
     * Cached by item url; on a miss the image is loaded at a size based on 256 scaled pixels and
     * cut to a square. A failed load returns null without caching, so the next call tries again.
     */
    @Override
    public Bitmap getPreview(TrayThing thing) {

        Bitmap preview = this.previewCache.getPreview(thing.getUrl());

        if (preview == null) {

            final Bitmap previewSource = ImageLoader.getOptimizedOrOriginalBitmap(this.activity, thing.getPreview(), App.dpiScale(256));

            if (previewSource == null) {
                return null;
            }

            int clampDimension = App.dpiScale(64);

            // RGB_565 has no alpha, which is enough for an opaque photo and uses half the memory
            // of ARGB_8888.
            Bitmap squares = Bitmap.createBitmap(clampDimension, clampDimension, Bitmap.Config.RGB_565);
            Canvas tc = new Canvas(squares);
            // The source square is the top-left block of side min(width, height) and the target is
            // the whole thumbnail, e.g. a 256x192 source at scale 1 has its left 192x192 block
            // drawn into 64x64.
            int srcClamp = Math.min(previewSource.getWidth(), previewSource.getHeight());
            int destClamp = Math.max(squares.getWidth(), squares.getHeight());

            Rect src = new Rect(0, 0, srcClamp, srcClamp);
            Rect dest = new Rect(0, 0, destClamp, destClamp);

            tc.drawBitmap(previewSource, src, dest, new Paint());

            preview = TrayHelper.createFramedPreview(squares, squares.getWidth(), squares.getHeight());

            this.previewCache.cachePreview(thing.getUrl(), preview);
        }

        return preview;
    }


    /**
     * Handles dragging a photo item onto the map; provider and MentalUi are transient and rebound
     * through setDependencies. Both drag hooks cast the bridge's activity to MapActivity, so they
     * rely on that activity being the current one.
     */
    private static class CameraDragCallback implements TrayDragResultCallback {

        private transient TrayProvider provider;
        private final TrayThing item;

        private transient MentalUi mentalUi;

        public CameraDragCallback(TrayProvider provider, final MentalUi mentalUi, TrayThing item) {
            setDependencies(provider, mentalUi);
            this.item = item;
        }

        @Override
        public void setDependencies(final TrayProvider provider, final MentalUi mentalUi) {
            this.provider = provider;
            this.mentalUi = mentalUi;
        }

        @Override
        public void onNodeAttached(NodeModel node, MapModel map) {
            MapActivity activity = (MapActivity) provider.getActivityBridge().getActivity();
            // Selects and then centres the new node through the command controller before applying
            // the photo as its image and opening the node for text editing.
            SelectNodeCommand snc = new SelectNodeCommand(node);
            activity.getNodeController().getCommandController().execute(snc);
            CentreNodeCommand cnc = new CentreNodeCommand(node);
            activity.getNodeController().getCommandController().execute(cnc);
            TrayHelper.applyTopicImage(activity, node, item.getData(), true);
            activity.editNodeText(node);

            // MentalUi is told last, once the node is fully set up.
            mentalUi.onTrayDragSuccess(item);
        }

        @Override
        public void onAttachFailed() {
            this.mentalUi.onTrayDragFailed(this.item);
        }

        @Override
        public void onStartDragging(NodeModel node, MapModel map) {
            MapActivity activity = (MapActivity) provider.getActivityBridge().getActivity();
            TrayHelper.applyTopicImage(activity, node, item.getData(), false);
            // Shifts the node's absolute bounds 50 left and 20 up after the image is applied.
            node.absBounds.offset(-50, -20);
        }


    }

    @Override
    public TrayDragResultCallback getDragCallback(TrayThing thing, MentalUi mentalUi) {

        return new CameraDragCallback(this, mentalUi, thing);
    }


    @Override
    public void remove(TrayThing thing) {
        this.persistence.remove(thing);
    }

    @Override
    public String getPreviewMimeType(TrayThing thing) {

        // Every camera item is an image, so the type is the same for all.
        return "image/*";
    }

    @Override
    public TrayActivityBridge getActivityBridge() {

        return activityBridge;
    }

    @Override
    public boolean isTrayThingValid(TrayThing thing) {
        boolean result = true;
        if (thing.getData().getScheme().equalsIgnoreCase("file")) {

            File file = new File(thing.getData().getPath());

            result = file.exists();

        }

        return result;
    }

    @Override
    public void persist(TrayThing thing) {
        this.persistence.persist(thing);
    }

    @Override
    public boolean isSupported(Context context) {

        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, sPhotoUri);

        List<ResolveInfo> handlers = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        return !handlers.isEmpty();
    }
}
