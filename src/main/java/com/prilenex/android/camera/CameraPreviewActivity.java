/*
 * Shows the photos handed in through a serializable "callback" extra as swipeable pages, where the
 * user can caption, delete or edit each one. onCreate takes the TrayThing list from that callback
 * and gives the same list to GalleryImageAdapter, so deletions and caption edits all act on one
 * shared list. Done returns RESULT_OK with a "done" flag, and the camera button finishes without a
 * result. Delete goes through a confirmation dialog. Edit launches an external ACTION_EDIT
 * chooser, and its returned image is copied over the original file before the pages are rebuilt.
 */
package com.prilenex.android.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.prilenex.android.mapping.models.ImageLoader;
import com.prilenex.android.mapping.tray.CameraDevil;
import com.prilenex.android.mapping.tray.TrayThing;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import net.evvonor.R;

import org.apache.commons.io.IOUtils;

public class CameraPreviewActivity extends Activity {

	private ViewPager viewPager;
	/**
	 * Shared by reference with the adapter, so a removal here changes what the pager shows once
	 * notifyDataSetChanged runs.
	 */
	private List<TrayThing> items;
	/**
	 * Request code sent with the edit chooser and matched in onActivityResult.
	 */
	private static final int EDIT_IMAGE_REQUEST = 0;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_preview);

		viewPager = (ViewPager) findViewById(R.id.camera_preview_gallery);

		// The launching intent must carry a "callback" extra of this type, and the list it returns
		// is the one that the pager and every button work on.
		CameraDevil.GetResultsCallback results = (CameraDevil.GetResultsCallback) getIntent().getSerializableExtra("callback");
		items = results.getResults();

		viewPager.setAdapter(new GalleryImageAdapter(items));
		viewPager.setCurrentItem(0);

		final Button doneButton = (Button) findViewById(R.id.camera_preview_done_button);
		doneButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				Intent intent = new Intent();
				// The "done" extra tells the caller that the user pressed Done, unlike the camera
				// button, which sets no result.
				intent.putExtra("done", true);
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});

		final Button cameraButton = (Button) findViewById(R.id.camera_preview_camera_button);
		cameraButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// Returns to the caller with no result set, so the caller gets RESULT_CANCELED and
				// no "done" extra.
				finish();
			}
		});

		final Button deleteButton = (Button) findViewById(R.id.camera_preview_delete_button);
		deleteButton.setOnClickListener(getDeleteCallback());

		final Button editButton = (Button) findViewById(R.id.camera_preview_edit_photo);
		editButton.setOnClickListener(getEditImageCallback());
	}

	/**
	 * Id passed to showDialog and handled in onCreateDialog.
	 */
	private static final int DIALOG_DELETE = 0;

	@Override
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
		case DIALOG_DELETE:
			AlertDialog.Builder b = new AlertDialog.Builder(this);
			b.setMessage(R.string.title_dialog_delete_message);
			b.setTitle(R.string.title_dialog_delete_title);
			b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					// The page index is read when OK is clicked, not when the dialog is built, so
					// a reused dialog still deletes the page currently shown.
					delete(viewPager.getCurrentItem());
				}
			});
			b.setNegativeButton(android.R.string.cancel, null);
			return b.create();
		default:
			// No other dialog id is handled.
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Out-of-range indexes are ignored. Removing the last photo closes the activity; otherwise
	 * every page is rebuilt and the pager jumps to the first one, so with three photos, deleting
	 * index 1 leaves two and shows the first.
	 */
	private void delete(final int index) {
		if (index >= 0 && index < items.size()) {
			items.remove(index);
			if (items.size() == 0) {
				finish();
			} else {
				viewPager.getAdapter().notifyDataSetChanged();
				viewPager.setCurrentItem(0);
			}
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		switch (requestCode) {
		case EDIT_IMAGE_REQUEST:
			// Acts only when the editor returned a data Uri.
			if (data != null && data.getData() != null) {
				// write the edited image over the original file
				Uri contentUri = data.getData();
				// Takes the current page as the one that was edited and treats its Uri's path as a
				// local file to overwrite.
				int index = viewPager.getCurrentItem();
				Uri origUri = items.get(index).getData();
				InputStream in = null;
				OutputStream out = null;
				try {
					in = getContentResolver().openInputStream(contentUri);
					// The whole edited image is read before the original is opened, because
					// FileOutputStream truncates the file on open; if reading fails, the original
					// is left intact.
					byte[] bytes = IOUtils.toByteArray(in);
					out = new FileOutputStream(origUri.getPath());
					out.write(bytes);
					out.flush();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					IOUtils.closeQuietly(in);
					IOUtils.closeQuietly(out);
				}

				// Rebuilding the pages reloads the image from the overwritten file.
				viewPager.getAdapter().notifyDataSetChanged();
			}
		}
	}

	private OnClickListener getDeleteCallback() {
		return new DeleteCallback();
	}

	/**
	 * Only opens the confirmation dialog; the removal itself happens in that dialog's OK handler.
	 */
	private class DeleteCallback implements OnClickListener {

		@Override
		public void onClick(final View v) {
			showDialog(DIALOG_DELETE);
		}
	}

	/**
	 * Builds one page per list entry, and because it shares the activity's list, getCount reflects
	 * removals straight away.
	 */
	private class GalleryImageAdapter extends PagerAdapter {

		private List<TrayThing> items;

		public GalleryImageAdapter(final List<TrayThing> items) {
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		/** Forces all pages to be recreated on notifyDataSetChanged. */
		@Override
		public int getItemPosition(final Object object) {
			return POSITION_NONE;
		}

		@Override
		public boolean isViewFromObject(final View view, final Object object) {
			// Each page's key object is its own view, which is what instantiateItem returns.
			return view == object;
		}

		@Override
		public Object instantiateItem(final View collection, final int position) {

			TrayThing trayThing = items.get(position);

			ViewHolder viewHolder = new ViewHolder(trayThing, position);

			((ViewPager) collection).addView(viewHolder.getView(), 0);

			return viewHolder.getView();
		}

		@Override
		public void destroyItem(final View collection, final int position, final Object view) {
			((ViewPager) collection).removeView((View) view);
		}

		/**
		 * Inflates one page and binds its image, its label and a caption field that writes every
		 * change back into the list entry.
		 */
		private class ViewHolder {

			/**
			 * Fixed at creation; this holds because all pages are recreated after every data
			 * change.
			 */
			private final int position;
			private View view;

			private EditText editText;
			private TextView textView;

			public ViewHolder(final TrayThing trayThing, final int position) {
				this.position = position;

				Context context = CameraPreviewActivity.this;
				final View view = LayoutInflater.from(context).inflate(R.layout.camera_preview_pager, null);

				ImageView image = (ImageView) view.findViewById(R.id.camera_preview_imageview);
				Bitmap bitmap = ImageLoader.getOptimizedOrOriginalBitmap(context,
						trayThing.getData(), 512);
				image.setImageBitmap(bitmap);

				editText = (EditText) view.findViewById(R.id.camera_preview_edittext);
				editText.addTextChangedListener(new TextWatcher() {

					@Override
					public void onTextChanged(final CharSequence s, final int start, final int before,
							final int count) {
					}

					@Override
					public void beforeTextChanged(final CharSequence s, final int start, final int count,
							final int after) {
					}

					@Override
					public void afterTextChanged(final Editable s) {
						// Each edit goes straight into the TrayThing, with no separate save step.
						setItemText();
					}
				});

				textView = (TextView) view.findViewById(R.id.camera_preview_text);
				// Runs after the watcher is attached, so a missing caption is replaced by a
				// default one, and the resulting afterTextChanged stores that default in the
				// entry.
				setLabelText(position);

				this.view = view;
			}

			public void setItemText() {
				String text = editText.getText().toString();
				items.get(position).setText(text);
			}

			/**
			 * Fills the label with a 1-based position and the total, for example index 0 of 3
			 * passes 1 and 3 to the format string.
			 */
			public void setLabelText(final int index) {
				textView.setText(String.format(getString(R.string.camera_preview_image_title),
						index + 1, items.size()));

				String description = items.get(index).getText();
				if (description == null) {
					// With no caption, the second photo gets the photo title string followed by "
					// 2".
					description = String.format("%s %d", getString(R.string.camera_photo_title), index + 1);
				}

				// Replacing the text only when it differs avoids an extra change event that would
				// rewrite the same caption.
				if (editText.getText() != null && !editText.getText().toString().equals(description)) {
					editText.setText(description);
				}
			}

			public View getView() {
				return view;
			}
		}
	}

	private OnClickListener getEditImageCallback() {
		return new EditCallback();
	}

	/**
	 * Launches the editor only if some activity can handle the current image; otherwise the click
	 * does nothing.
	 */
	private class EditCallback implements OnClickListener {

		@Override
		public void onClick(final View v) {
			if (isEditSupported(CameraPreviewActivity.this)) {
				Intent action = new Intent(Intent.ACTION_EDIT);
				action.setDataAndType(items.get(viewPager.getCurrentItem()).getData(), "image/*");

				// The chooser lets the user pick an editor, and its result comes back to
				// onActivityResult under EDIT_IMAGE_REQUEST.
				CameraPreviewActivity.this.startActivityForResult(Intent.createChooser(action, null), EDIT_IMAGE_REQUEST);
			}
		}
	}

	/**
	 * Builds the same ACTION_EDIT intent as EditCallback and reports whether at least one
	 * default-category activity resolves it.
	 */
	private boolean isEditSupported(final Context context) {
		Intent intent = new Intent(Intent.ACTION_EDIT);
		intent.setDataAndType(items.get(viewPager.getCurrentItem()).getData(), "image/*");

		final PackageManager pm = context.getPackageManager();
		List<ResolveInfo> receivers = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

		return !receivers.isEmpty();
	}
}
