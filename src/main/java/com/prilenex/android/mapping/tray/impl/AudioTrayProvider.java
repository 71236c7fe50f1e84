/*
 * Supplies the tray with audio clips. acquire launches the system sound recorder. Its result
 * callback copies the recording into a fresh temp file and deletes the source. It then wraps the
 * copy in a tray item with a random identity uri under the "sound" scheme, persists it and reports
 * it. Each item gets its own drag callback, also recreated for items loaded from persistence; on
 * drop it selects and centres the node, attaches the audio file and opens text editing. Previews
 * are a gradient-backed soundwave bitmap cached per item url. Both nested callbacks keep their
 * collaborators transient, so setDependencies must restore them after deserialization.
 */
package com.prilenex.android.mapping.tray.impl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.prilenex.android.mapping.App;
import com.prilenex.android.mapping.activities.MapActivity;
import com.prilenex.android.mapping.command.CentreNodeCommand;
import com.prilenex.android.mapping.command.SelectNodeCommand;
import com.prilenex.android.mapping.command.TopicAttachCommand;
import com.prilenex.android.mapping.models.MapModel;
import com.prilenex.android.mapping.models.NodeModel;
import com.prilenex.android.mapping.tray.MentalUi;
import com.prilenex.android.mapping.tray.TrayActivityBridge;
import com.prilenex.android.mapping.tray.TrayDragResultCallback;
import com.prilenex.android.mapping.tray.TrayPersistance;
import com.prilenex.android.mapping.tray.TrayProvider;
import com.prilenex.android.mapping.tray.TrayThing;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.List;
import java.util.UUID;

import net.evvonor.R;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

public class AudioTrayProvider implements TrayProvider {

    /**
     * Receives the recorder's result. Only the scheme and the acquire callback are serialized;
     * provider and UI are transient and must be supplied again through setDependencies before
     * onActivityResult runs.
     */
    private static class ActivityResultCallback implements Serializable, TrayActivityBridge.ResultCallback {
        private static final long serialVersionUID = 6603552945278932247L;
        private AcquireCallback callback;
        private transient TrayProvider provider;
        private transient MentalUi mentalUi;

        private String scheme;

        public ActivityResultCallback(String scheme, TrayProvider provider, MentalUi mentalUi, AcquireCallback callback) {
            this.scheme = scheme;
            this.callback = callback;
            setDependencies(provider, mentalUi);
        }

        /**
         * Does nothing for any result code other than RESULT_OK, so a cancelled recording adds no
         * item and the acquire callback is not called.
         */
        public void onActivityResult(int resultCode,
                                     Intent data) {

            if (resultCode == Activity.RESULT_OK) {
                Activity activity = provider.getActivityBridge().getActivity();
                Uri uri = data.getData();
                // The path is used only for the extension and for deleting the original file; the
                // bytes themselves are read through the content resolver from the uri.
                String filePath = getPath(uri, activity);
                if (filePath == null) {
                    return;
                }
                File original = new File(filePath);
                File file = null;
                if (filePath != null) {
                    // A random UUID name keeps repeated recordings apart, e.g. a path ending in
                    // clip.3gpp yields a file named by a new UUID plus .3gpp in the public temp
                    // directory.
                    file = new File(App.getPublicTempPath(), UUID.randomUUID() + "." + FilenameUtils.getExtension(filePath));
                }
                InputStream is = null;
                OutputStream os = null;
                // Set only after both copy and flush complete; deleting the original and the early
                // return below both depend on it.
                boolean copied = false;
                try {
                    is = activity.getContentResolver().openInputStream(uri);
                    os = new FileOutputStream(file);
                    IOUtils.copy(is, os);
                    os.flush();
                    copied = true;
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    IOUtils.closeQuietly(is);
                    IOUtils.closeQuietly(os);
                    // The recorder's own file is removed once the copy succeeds, so the tray owns
                    // only the temp copy.
                    if (copied) {
                        original.delete();
                    }
                }
                // On a failed copy the temp file is deleted and nothing is persisted or reported,
                // while the original recording is left in place.
                if (!copied) {
                    file.delete();
                    return;
                }


                UUID id = UUID.randomUUID();
                Uri identityUri = Uri.parse(String.format("%s://%s", provider.getScheme(), id.toString()));

                TrayThing addedThing = new TrayThingImpl(identityUri, Uri.fromFile(file), Uri.fromFile(file), provider.getScheme());
                // The drag callback is attached before the item is persisted and handed to the
                // acquire callback, so both receive an item that can be dragged.
                addedThing.setOnDragResultCallback(provider.getDragCallback(addedThing, mentalUi));

                provider.persist(addedThing);
                callback.onSuccess(addedThing);
            }



        }

        public String getScheme() {
            return scheme;
        }

        /**
         * Also forwards the UI to the acquire callback, which needs it restored as well.
         */
        public void setDependencies(TrayProvider provider, MentalUi mentalUi) {
            this.provider = provider;
            this.mentalUi = mentalUi;
            callback.setDependencies(mentalUi);
        }
    }

    /**
     * Handles drops of one audio item onto the map. Only the item is serialized; provider and UI
     * are transient and restored through setDependencies.
     */
    private static class AudioCallback implements Serializable, TrayDragResultCallback {

        private static final long serialVersionUID = 2912359975616676033L;

        private TrayThing item;

        private transient TrayProvider provider;
        private transient MentalUi mentalUi;


        public AudioCallback(TrayProvider provider, MentalUi mentalUi, TrayThing item) {
            this.item = item;
            setDependencies(provider, mentalUi);
        }

        public void setDependencies(TrayProvider provider, MentalUi mentalUi) {
            this.provider = provider;
            this.mentalUi = mentalUi;
        }

        @Override
        public void onNodeAttached(NodeModel nodeModel, MapModel mapModel) {
            // Assumes the bridge's activity is a MapActivity; the cast throws ClassCastException
            // otherwise.
            MapActivity activity = (MapActivity) provider.getActivityBridge().getActivity();

            // Select, centre and attach run in this order through the same command controller.
            SelectNodeCommand snc = new SelectNodeCommand(nodeModel);
            activity.getNodeController().getCommandController().execute(snc);

            CentreNodeCommand cnc = new CentreNodeCommand(nodeModel);
            activity.getNodeController().getCommandController().execute(cnc);

            // The attachment is named audio plus the data file's extension, e.g. data ending in
            // .3gpp gives audio.3gpp rather than the temp file's UUID name.
            String filename = "audio." + FilenameUtils.getExtension(item.getData().getPath());

            TopicAttachCommand tac = new TopicAttachCommand(nodeModel, item.getData(), filename, true, activity.getNodeController().getMapModel().resource);
            activity.getNodeController().getCommandController().execute(tac);

            activity.editNodeText(nodeModel);

            // The UI hears of success only after the attach command has run and text editing has
            // begun.
            mentalUi.onTrayDragSuccess(item);


        }

        @Override
        public void onAttachFailed() {
            // Only notifies the UI; no command is run and persistence is not touched here.
            mentalUi.onTrayDragFailed(item);
        }

        @Override
        public void onStartDragging(NodeModel nodeModel, MapModel mapModel) {
            MapActivity activity = (MapActivity) provider.getActivityBridge().getActivity();
            // The dragged node shows the same bitmap as the tray preview, written to a file
            // because applyTopicImage takes a uri.
            Uri iconUri = getTopicImageUri(item, provider);
            TrayHelper.applyTopicImage(activity, nodeModel, iconUri, false);

            // Shift the node relative to the touch point
            nodeModel.absBounds.offset(-50, -20);
        }

    }

    /**
     * Identity uris and persistence lookups both use this scheme, so items saved under it are the
     * ones getAllTheThings returns.
     */
    private final String scheme = "sound";
    private final TrayPersistance persistence;
    private final TrayActivityBridge activityBridge;
    private final MentalUi mentalUi;
    private final Activity activity;
    private final UriBitmapCache previewCache;

    public AudioTrayProvider(TrayPersistance persistence, TrayActivityBridge activityBridge, MentalUi mentalUi) {
        this.activityBridge = activityBridge;
        // The activity is captured once at construction and later used for the storage dialog and
        // preview resources.
        this.activity = activityBridge.getActivity();
        this.persistence = persistence;
        this.mentalUi = mentalUi;
        this.previewCache = new UriBitmapCache();
    }

    @Override
    public String getScheme() {
        return scheme;
    }

    @Override
    public void acquire(AcquireParameters parameters, AcquireCallback callback) {

        // Recording starts only while external storage is mounted; otherwise a cancelable dialog
        // shows the current state and the acquire callback is never called.
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            Intent intent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
            // The static result callback is given the scheme, this provider, the UI and the
            // caller's callback, which is all it needs to build and report the item.
            activityBridge.startActivityForResult(intent, new ActivityResultCallback(getScheme(), this, mentalUi, callback));
        } else {
            new AlertDialog.Builder(activity).setMessage("External Storeage (SD Card) is required.\n\n" +
                    "Current state: " + state).setCancelable(true).create().show();
        }


    }


    @Override
    public TrayThing getThing(Uri identifyingUri) {
        return null;
    }

    @Override
    public List<? extends TrayThing> getAllTheThings() {
        // Each loaded item gets a fresh drag callback bound to this provider and the current UI.
        List<TrayThing> things = persistence.getThings(getScheme());
        for (TrayThing thing : things) {
            thing.setOnDragResultCallback(getDragCallback(thing, mentalUi));
        }
        return things;
    }

    @Override
    public void onDragSuccess(TrayThing item) {
        // A successful drag consumes the item by removing it from persistence.
        remove(item);
    }

    @Override
    public void remove(TrayThing item) {
        persistence.remove(item);
    }

    @Override
    public TrayDragResultCallback getDragCallback(TrayThing item, MentalUi mentalUi) {
        return new AudioCallback(this, mentalUi, item);
    }

    @Override
    public void persist(TrayThing thing) {
        persistence.persist(thing);
    }

    @Override
    public TrayActivityBridge getActivityBridge() {
        return activityBridge;
    }

    @Override
    public boolean isTrayThingValid(TrayThing trayThing) {
        boolean valid = true;
        // Only file uris are checked for existence; items whose data has any other scheme are
        // reported valid.
        if (trayThing.getData().getScheme().equalsIgnoreCase("file")) {
            File file = new File(trayThing.getData().getPath());
            if (!file.exists()) {
                valid = false;
            }
        }

        return valid;
    }

    @Override
    public Drawable getIcon(Context context) {
        return context.getResources().getDrawable(R.drawable.provider_audio);
    }

    @Override
    public Bitmap getPreview(final TrayThing item) {

        // Keyed by item url, so the preview is built once per url and reused after that.
        Bitmap bitmap = previewCache.getPreview(item.getUrl());
        if (bitmap == null) {
            BitmapDrawable drawable = (BitmapDrawable) activity.getResources().getDrawable(R.drawable.tray_soundwave);
            // The preview is 64 density-scaled pixels square, and the soundwave drawable is
            // stretched to fill it.
            bitmap = Bitmap.createBitmap(App.dpiScale(64), App.dpiScale(64), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Rect srcRect = new Rect(0, 0, drawable.getBitmap().getWidth(), drawable.getBitmap().getHeight());
            Rect destRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

            Paint paint = new Paint();
            //'#CECEDD' -3223843
            //'#AAAABB' -5592389
            Shader shader = new LinearGradient(0, 0, destRect.width(), destRect.height(), new int[]{-3223843, -5592389}, null, Shader.TileMode.CLAMP);
            paint.setShader(shader);
            canvas.drawPaint(paint);

            // Drawn after drawPaint so the soundwave sits on top of the gradient.
            canvas.drawBitmap(drawable.getBitmap(), srcRect, destRect, new Paint());

            // The framed result, not the raw canvas bitmap, is what gets cached and returned.
            bitmap = TrayHelper.createFramedPreview(bitmap, bitmap.getWidth(), bitmap.getHeight());
            previewCache.cachePreview(item.getUrl(), bitmap);
        }
        return bitmap;
    }

    @Override
    public String getPreviewMimeType(TrayThing item) {
        return "audio/*";
    }

    @Override
    public boolean isSupported(Context context) {
        boolean result = false;
        // Supported only when at least one activity resolves the same record-sound intent that
        // acquire sends.
        Intent intent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
        List<ResolveInfo> info = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (!info.isEmpty()) {
            result = true;
        }
        return result;
    }

    // Writes the preview bitmap to a temp file and returns its uri
    private static Uri getTopicImageUri(TrayThing item, TrayProvider provider) {

        Uri uri = null;
        // All items share this one file name, and each call rewrites it with the current item's
        // preview.
        File file = new File(App.getPublicTempPath(), "audio.png");

        if(file.exists());


        Bitmap bitmap = provider.getPreview(item);
        OutputStream os = null;

        try {
            os = new FileOutputStream(file);
            // PNG is lossless, so the quality value 75 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 75, os);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(os);
        }
        uri = Uri.fromFile(file);
        return uri;

    }

    /**
     * Resolves a content URI to a file path through the DATA column. Returns null when the query
     * yields no cursor, column or row.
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
            // The cursor is closed on every non-null path before the result is returned.
            cursor.close();
        }
        return result;
    }


}
