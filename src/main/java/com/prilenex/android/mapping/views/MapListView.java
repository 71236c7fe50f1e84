/*
 * A list row that shows one ResourceModel: a file-type icon with an optional cloud overlay, a
 * title, a date or new-map hint, a sync status line and a row of tag labels. The constructor
 * inflates the layout, finds the child views, loads shared static resources and then calls apply.
 * apply sets or resets every view it touches, so the row can be bound again to another model.
 */
package com.prilenex.android.mapping.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prilenex.android.mapping.App;
import com.prilenex.android.mapping.models.ResourceModel;

import java.text.DateFormat;

import net.evvonor.R;

public class MapListView extends FrameLayout {
	
	private TextView mText;
	private TextView mDate;
	private ImageView mFileIcon;
	private ImageView mCloudIcon;
	private LinearLayout tagLayout;
	private TextView mCloud;
	
	/**
	 * Shared by all rows: the first row to be constructed loads it from resources, and later rows
	 * reuse it.
	 */
	private static BitmapDrawable sDropboxDrawable = null;
	
	public MapListView(Context context, ResourceModel item) {
		super(context);
		
		// These static status strings are loaded again by every constructor call, and all rows
		// read the same copies in apply.
		mStatusDownloading = context.getString(R.string.cloud_status_downloading);
		mStatusUploading = context.getString(R.string.cloud_status_uploading);
		mStatusWaiting = context.getString(R.string.cloud_status_waiting);
		mStatusChecking = context.getString(R.string.cloud_status_checking);
		mStatusFailed = context.getString(R.string.cloud_status_failed);
		mStatusNotSignedIn = context.getString(R.string.cloud_status_not_signed_in);
		mStatusSaving = context.getString(R.string.cloud_status_saving);
		
		LayoutInflater.from(context).inflate(R.layout.title_list_view, this);
		
		mText = (TextView)findViewById(R.id.titleListTitle);
		mDate = (TextView)findViewById(R.id.titleListDate);
		mFileIcon = (ImageView)findViewById(R.id.titleListIcon);
		mCloudIcon = (ImageView)findViewById(R.id.titleListCloudIcon);
		tagLayout = (LinearLayout)findViewById(R.id.titleListTagLayout);
		mCloud = (TextView) findViewById(R.id.titleListCloud);
		
		if (sDropboxDrawable == null) {
			sDropboxDrawable = (BitmapDrawable)getResources().getDrawable(R.drawable.dropbox_overlay);
		}
		
		apply(item, context);
	}
	
	public void apply(ResourceModel rModel, Context context) {
		
		int iconId;
		// A model with no file is drawn as the new-map entry and has no cloud overlay.
		if (!rModel.hasFile()) {
			iconId = R.drawable.new_file;
			mFileIcon.setImageResource(iconId);
			mCloudIcon.setImageBitmap(null);
		}
		else {
			// The zip and plain variants of a format share one icon, and any other type gets the
			// generic file icon.
			switch(rModel.getFileType()) {
			case PRILENEX_ZIP: iconId = R.drawable.prilenex; break;
			case PRILENEX_XML: iconId = R.drawable.prilenex; break;
			case XMIND_ZIP: iconId = R.drawable.xmind; break;
			case XMIND: iconId = R.drawable.xmind; break;
			default: iconId = R.drawable.file;
			}
			
			if (rModel.isDropbox()) {
				mCloudIcon.setImageDrawable(sDropboxDrawable);
			}
			else {
				mCloudIcon.setImageDrawable(null);
			}
			mFileIcon.setImageResource(iconId);
		}
				
		// Cloud sync state: status text plus an optional trailing icon
		int cloudIcon = 0;
		// Only the upload, download, checking and saving states set an icon. The others leave
		// cloudIcon at 0, so the right-hand drawable is cleared below.
		switch(rModel.getState()) {
		case ResourceModel.UPLOAD: mCloud.setText(mStatusUploading);  cloudIcon = R.drawable.title_upload; break;
		case ResourceModel.DOWNLOAD: mCloud.setText(mStatusDownloading); cloudIcon = R.drawable.title_download; break;
		case ResourceModel.CHECKING: mCloud.setText(mStatusChecking); cloudIcon = R.drawable.title_checking; break;
		case ResourceModel.NOT_SIGNED_IN: mCloud.setText(mStatusNotSignedIn); break;
		case ResourceModel.WAITING: mCloud.setText(mStatusWaiting); break;
		case ResourceModel.SAVING: mCloud.setText(mStatusSaving); cloudIcon = R.drawable.title_save; break;
		case ResourceModel.FAILED: mCloud.setText(mStatusFailed); break;
		// An unknown state blanks the text, so a reused row does not keep its old status.
		default: mCloud.setText("");
		}
		mCloud.setCompoundDrawablesWithIntrinsicBounds(0, 0, cloudIcon, 0);
		
		String date;
		if (rModel.hasFile()) {
			// Uses the default locale's date style.
			date = DateFormat.getDateInstance().format(rModel.getDate());
			mDate.setText(date);
		}
		else {
			date = getContext().getApplicationContext().getString(R.string.title_map_new_map_description);
			mDate.setText(date);
		}
		
		// Starts as the new-map label and is replaced only when a file exists. A file with no
		// stored name shows its file name.
		String title = getResources().getString(R.string.title_menu_new);
		if (rModel.hasFile()) {
			title = rModel.hasName()? rModel.getName() : rModel.getFile().getName();
		}
		mText.setText(title);

		// Cleared first, so binding again does not stack tags from the previous model.
		tagLayout.removeAllViews();
		if (rModel.tags.size() > 0) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(0, 0, App.dpiScale(10), 0);
			TextView t;

			String untagged = context.getString(R.string.title_tags_untagged);
			
			for(String tag: rModel.tags) {
				// Tags equal to the title_tags_untagged string are skipped, so a model with only
				// that tag shows an empty tag row.
				if (!untagged.equals(tag)) {
					t = new TextView(context);
					t.setText(tag);		
					t.setBackgroundColor(Color.DKGRAY);
					t.setPadding(App.dpiScale(2), 0, App.dpiScale(2), 0);
					tagLayout.addView(t, params);
				}
			}	
		}
	}
	
	
		
	/**
	 * Changes only the title text, and the next apply overwrites it.
	 */
	public void setText(String words) {
		mText.setText(words);
	}
	
	private static String mStatusUploading;
	private static String mStatusDownloading;
	private static String mStatusWaiting;
	private static String mStatusChecking;
	private static String mStatusFailed;
	private static String mStatusNotSignedIn;
	private static String mStatusSaving;
}
