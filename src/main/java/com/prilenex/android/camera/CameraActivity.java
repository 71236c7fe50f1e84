/*
 * Runs a loop between the camera app and a preview screen until the user is done or nothing was
 * taken. Each round, takePhoto picks a fresh file for the camera app to write to. onActivityResult
 * then turns the new photo upright, hands its path to the CameraDevil and opens the preview with
 * the same results callback. photoPath is the only state kept across a recreated activity; the
 * photos live in the CameraDevil, which is emptied whenever camera mode is cancelled.
 */
package com.prilenex.android.camera;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.prilenex.android.mapping.App;
import com.prilenex.android.mapping.tray.CameraDevil;
import com.prilenex.android.mapping.tray.impl.CameraDevilImpl;
import com.prilenex.android.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

import org.apache.commons.io.IOUtils;

/**
 * Camera mode: takes photos one after another through the device's camera app, collects them with
 * CameraDevilImpl and shows them in CameraPreviewActivity. The preview's camera button takes
 * another photo; its done button ends camera mode with RESULT_OK and the extras "callback" (the
 * CameraDevil.GetResultsCallback holding the photos) and "insert_mode" (passed on from the
 * starting intent), which MapActivity turns into topics.
 */
public class CameraActivity extends Activity {

	private static final String TAG = "CameraActivity";

	private static final int REQUEST_PHOTO = 0;
	private static final int REQUEST_PREVIEW = 1;

	/**
	 * Bundle key under which photoPath survives the activity being destroyed while the camera app
	 * is in front.
	 */
	private static final String STATE_PHOTO_PATH = "photo_path";

	private final CameraDevil cameraDevil = new CameraDevilImpl();

	/** The file the camera app writes the photo being taken to. */
	private String photoPath;

	/**
	 * Writes the JPEG turned by degrees (clockwise) to a new file in the public temp folder.
	 */
	public static File rotateJpg(byte[] jpeg, int degrees) throws IOException {
		// BitmapFactory gives null for bytes it cannot decode, which is turned into an IOException
		// here.
		Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		if (bitmap == null) {
			throw new IOException("Not an image");
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		// createBitmap can hand back the very bitmap it was given, which is why the finally block
		// recycles rotated only when it is a different object.
		Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

		File file = new File(App.getPublicTempPath(), UUID.randomUUID().toString() + ".jpg");
		OutputStream out = new FileOutputStream(file);
		try {
			rotated.compress(Bitmap.CompressFormat.JPEG, 75, out);
			out.flush();
		} finally {
			// Both bitmaps are recycled even when writing fails, so their pixel memory is freed at
			// once.
			IOUtils.closeQuietly(out);
			if (rotated != bitmap) {
				rotated.recycle();
			}
			bitmap.recycle();
		}
		return file;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			// A new camera mode starts with no photos.
			cameraDevil.clearItems();
			takePhoto();
		} else {
			// Recreated while the camera app was open: the path of the file it is writing is
			// restored so that onActivityResult can still find the photo.
			photoPath = savedInstanceState.getString(STATE_PHOTO_PATH);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(STATE_PHOTO_PATH, photoPath);
	}

	private void takePhoto() {
		File photoFile = new File(App.getPublicTempPath(), UUID.randomUUID().toString() + ".jpg");
		// The path is kept here because, with EXTRA_OUTPUT given, the camera app's result intent
		// need not name the file.
		photoPath = photoFile.getPath();

		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
		try {
			startActivityForResult(intent, REQUEST_PHOTO);
		} catch (ActivityNotFoundException e) {
			Logger.log(TAG, "No camera app", e);
			// With no app for ACTION_IMAGE_CAPTURE, camera mode ends at once as cancelled.
			finishCameraMode(false);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_PHOTO:
			File photo = photoPath != null ? new File(photoPath) : null;
			// A photo counts only if the camera reported success and actually wrote bytes; a
			// cancelled shot leaves an empty or missing file and is ignored.
			if (resultCode == RESULT_OK && photo != null && photo.length() > 0) {
				cameraDevil.onPictureTaken(turnUpright(photo).getPath());
			}
			// Cleared so the path is not saved in onSaveInstanceState again or read on a later
			// result.
			photoPath = null;
			// Cancelling the very first shot leaves no items and ends camera mode; cancelling a
			// later shot returns to the preview of the photos already taken.
			if (cameraDevil.getItems().isEmpty()) {
				finishCameraMode(false);
			} else {
				showPreview();
			}
			break;
		case REQUEST_PREVIEW:
			// A preview that closes without the "done" extra, for example through back, also leads
			// to another photo.
			if (data != null && data.getBooleanExtra("done", false) && !cameraDevil.getItems().isEmpty()) {
				finishCameraMode(true);
			} else {
				// The preview's camera button, or its last photo deleted: take another photo.
				takePhoto();
			}
			break;
		}
	}

	private void showPreview() {
		Intent intent = new Intent(this, CameraPreviewActivity.class);
		intent.putExtra("callback", cameraDevil.getResultsCallback());
		startActivityForResult(intent, REQUEST_PREVIEW);
	}

	private void finishCameraMode(boolean done) {
		if (done) {
			Intent result = new Intent();
			result.putExtra("callback", cameraDevil.getResultsCallback());
			result.putExtra("insert_mode", getIntent().getIntExtra("insert_mode", 0));
			setResult(RESULT_OK, result);
		} else {
			// Cancelling discards every photo gathered in this camera mode.
			cameraDevil.clearItems();
			setResult(RESULT_CANCELED);
		}
		finish();
	}

	/**
	 * Turns the photo as its EXIF orientation says; the original is kept when it needs no turn or
	 * cannot be turned.
	 */
	private File turnUpright(File photo) {
		try {
			int orientation = new ExifInterface(photo.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			int degrees = 0;
			if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
				degrees = 90;
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
				degrees = 180;
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
				degrees = 270;
			}
			// Normal, mirrored and unknown orientations keep degrees at 0, and the file is
			// returned unchanged.
			if (degrees > 0) {
				FileInputStream in = new FileInputStream(photo);
				byte[] jpeg;
				try {
					jpeg = IOUtils.toByteArray(in);
				} finally {
					IOUtils.closeQuietly(in);
				}
				File rotated = rotateJpg(jpeg, degrees);
				// The original is deleted only once the turned copy has content, so a failed write
				// never loses the photo.
				if (rotated.length() > 0) {
					photo.delete();
					return rotated;
				}
			}
		} catch (IOException e) {
			Logger.log(TAG, "Photo not turned", e);
		}
		return photo;
	}
}
