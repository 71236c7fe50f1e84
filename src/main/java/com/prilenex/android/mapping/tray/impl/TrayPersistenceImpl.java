/*
 * Stores tray items as rows in the tray table through the content resolver, and reads them back by
 * scheme. Rows are converted to and from items with TrayTable helpers. Removal matches rows by the
 * item's URL string.
 */
package com.prilenex.android.mapping.tray.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.prilenex.android.content.TrayTable;
import com.prilenex.android.mapping.tray.TrayPersistance;
import com.prilenex.android.mapping.tray.TrayThing;

import java.util.ArrayList;
import java.util.List;

public class TrayPersistenceImpl implements TrayPersistance {

	private final Context context;
	
	public TrayPersistenceImpl(Context context) {
		this.context = context;
	}
	
	@Override
	public void persist(TrayThing draggable) {
		ContentValues values = TrayTable.getValues(draggable);
		// Each call inserts a new row, so persisting the same item twice stores it twice.
		context.getContentResolver().insert(TrayTable.CONTENT_URI, values);
	}
	
	@Override
	public List<TrayThing> getThings(String scheme) {
		String[] arg = new String[] {scheme};
		List<TrayThing> items = new ArrayList<TrayThing>();
		
		Cursor c = context.getContentResolver().query(
				TrayTable.CONTENT_URI, TrayTable.Columns.QUERY_COLUMNS, TrayTable.SELECTION_SCHEME, arg,
				"inserted DESC");
		
		// An empty result gives an empty list, not null.
		if (c.moveToFirst()) {
			do {
				TrayThing item = TrayTable.getTrayItem(c);
				items.add(item);
			} while (c.moveToNext());
		}
		
		c.close();
		return items;
	}

	@Override
	public List<TrayThing> getAllTheThings() {
		return null;
	}

	@Override
	public void remove(TrayThing draggable) {
		// Every row whose URL matches the item's URL string is deleted.
		String[] arg = new String[] {draggable.getUrl().toString()};
		context.getContentResolver().delete(TrayTable.CONTENT_URI, TrayTable.REMOVE_SELECTION, arg);
	}

}
