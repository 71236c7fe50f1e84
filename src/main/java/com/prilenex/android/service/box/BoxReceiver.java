package com.prilenex.android.service.box;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.box.onecloud.android.BoxOneCloudReceiver;
import com.box.onecloud.android.OneCloudData;
import com.prilenex.android.mapping.App;
import com.prilenex.android.ui.LauncherActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.UUID;

import net.evvonor.R;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

/**
 * Turns Box OneCloud requests into LauncherActivity launches, passing the OneCloudData as the
 * "one_cloud_data" extra.
 */
public class BoxReceiver extends BoxOneCloudReceiver
{
    /**
     * Boolean extra key that tells LauncherActivity to treat the request as a new file.
     */
    public static String BOX_CREATE_FILE = "boxOnCreateFile";

    //Opens the Box file in the editor as an edit request does
    @Override
    public void onViewFileRequested(Context context, OneCloudData data)
    {
    	onEditFileRequested(context, data);
    }

    //Launches LauncherActivity, flagged so it treats this as a new file
    @Override
    public void onCreateFileRequested(Context context, OneCloudData data)
    {
    	Intent intent = new Intent(context, LauncherActivity.class);
    	intent.putExtra(BOX_CREATE_FILE, true);
    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		intent.putExtra("one_cloud_data", data);
		context.startActivity(intent);
    }

    //Copies the Box file to a local temp file and opens it in LauncherActivity
    @Override
    public void onEditFileRequested(Context context, OneCloudData data)
    {
    	// Must run before getPrivateTempPath so App has the context it needs.
    	App.prepare(context);
    	
    	String tempFolder = App.getPrivateTempPath();
    	// A random UUID name keeps each edit's copy from overwriting an earlier temp file.
    	File boxFile = new File(tempFolder, UUID.randomUUID().toString());
    	
    	//copy the Box file contents into the local temp file
		OutputStream fos = null;
		// If the copy fails, the exception is printed, the partial copy is removed, the user is
		// told and the activity is not started.
		try {
			fos = new FileOutputStream(boxFile);
			IOUtils.copy(data.getInputStream(), fos);
		} catch (Exception e) {
			e.printStackTrace();
			IOUtils.closeQuietly(fos);
			boxFile.delete();
			Toast.makeText(context, R.string.map_hyperlink_file_open_fail, Toast.LENGTH_SHORT).show();
			return;
		} finally {
			// closeQuietly also accepts null, which covers a FileOutputStream that was never
			// opened.
			IOUtils.closeQuietly(fos);
		}
		
		Intent intent = new Intent(context, LauncherActivity.class);
    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
    	intent.putExtra("one_cloud_data", data);
    	
    	// The MIME type comes from the Box file name's extension, e.g. "plan.mmap" gives
    	// "application/mmap". A name with no extension gives "application/".
    	String ext = FilenameUtils.getExtension(data.getFileName());
    	intent.setDataAndType(Uri.fromFile(boxFile), "application/" + ext);
		context.startActivity(intent);
    } 
    
    @Override
    public void onLaunchRequested(Context context, OneCloudData data)
    {
    	Intent intent = new Intent(context, LauncherActivity.class);
    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("one_cloud_data", data);
		context.startActivity(intent);
    }


}
