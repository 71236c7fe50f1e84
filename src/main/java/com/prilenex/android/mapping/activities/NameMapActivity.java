/*
 * Asks for a map name through a dialog shown every time the activity resumes. It then creates an
 * empty file for that map in the app's private temp folder, with an extension picked from the
 * default file format. The file is opened in MapActivity and this activity finishes. Cancelling
 * the dialog just finishes.
 */
package com.prilenex.android.mapping.activities;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;

import com.prilenex.android.manager.uri.Meta;
import com.prilenex.android.mapping.App;
import com.prilenex.android.ui.DialogBuilder;

import java.io.File;
import java.io.IOException;

import roboguice.activity.RoboActivity;

/**
 * Asks for a map name when resumed and opens a new, empty map with that name.
 */
public class NameMapActivity extends RoboActivity implements DialogBuilder.OnMapNameCallback{

	private static final int DIALOG_MAP_NAME = 0;
	
	@SuppressWarnings("deprecation")
	@Override
	@Deprecated
	protected Dialog onCreateDialog(int id) {
		DialogBuilder db = new DialogBuilder(this);
		switch(DIALOG_MAP_NAME) {
		case DIALOG_MAP_NAME:
			return db.getMapNameDialog(this, this);
		}
		
    	throw new IllegalArgumentException("Unknown dialog id: " + id);
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
	
	@Override
	protected void onResume(){
		super.onResume();
		showDialog(DIALOG_MAP_NAME);
	}
	
	@Override
	public void onMapNamed(String mapName) {

		// The actual creation of a mindmap
		String filename = App.fat32SafeFilename(mapName);
		
		String ext = "mmap";
		// Any other format keeps mmap.
		switch(App.getDefaultFileformat(this))
		{
		case App.FREEMIND:
			ext="mm";
			break;
		case App.PRILENEX:
			ext="mmap";
			break;
		case App.XMIND:
			ext="xmind";
			break;
		}
		// The file name comes from the sanitized map name through uniqueFilename, while the item
		// name below keeps the original text. For example, "Plan" with FREEMIND gets the item name
		// "Plan.mm".
		String uniqueName = App.uniqueFilename(App.getPrivateTempPath(), filename, "." + ext);
		File f = new File(App.getPrivateTempPath(),uniqueName);
		try {
			// A failure to create the file is only logged; MapActivity is still started with the
			// file's uri.
			f.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		Meta item = new Meta(Uri.fromFile(f), "file");
		Intent i = new Intent(this, MapActivity.class);
		i.setDataAndType(Uri.fromFile(f), "application/"+ext);
		item.setType("FILE");
		item.setName(mapName +"."+ext);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtra("uri", Uri.fromFile(f));
		i.putExtra("itemJson", item.toJsonObject().toString());
		i.putExtra("name", mapName);
		// Passes the one_cloud_data extra through unchanged when the launching intent carried it.
		if(getIntent().hasExtra("one_cloud_data"))
			i.putExtra("one_cloud_data", (Parcelable) getIntent().getExtras().getParcelable("one_cloud_data"));
		startActivity(i);
		finish();	
	}

	@Override
	public void onMapNameCancelled() {
		finish();
	}
}
