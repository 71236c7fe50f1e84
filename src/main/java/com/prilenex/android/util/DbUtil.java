/*
 * tableToString queries the content wrapper and writes the column names and then each row's values
 * as text, closing the cursor afterwards. dump logs that text line by line. Lines end with CRLF,
 * and dump splits on that ending.
 */
package com.prilenex.android.util;

import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.prilenex.android.inject.ContentWrapper;

/**
 * Debug helpers that print a content table: a header line of column names, then one line per row,
 * values separated by ", " (null shown as "null").
 */
public class DbUtil {

	private static final String TAG = "DbUtil";
	private static final String LINE_END = "\r\n";

	/**
	 * Writes the table to android.util.Log, one line each, under the table's uri.
	 */
	public static void dump(ContentWrapper content, Uri uri, String[] projection, String selection) {
		String table = tableToString(content, uri, projection, selection);
		Log.d(TAG, uri.toString());
		for (String line : table.split(LINE_END)) {
			Log.d(TAG, line);
		}
	}

	public static String tableToString(ContentWrapper content, Uri uri, String[] projection,
			String selection) {
		StringBuilder out = new StringBuilder();
		Cursor c = content.query(uri, projection, selection, null, null);
		// With a null cursor the text is empty; "".split gives one empty string, so dump then logs
		// the uri and one empty line.
		if (c == null) {
			return "";
		}
		try {
			appendLine(out, c.getColumnNames());
			// One array, sized by the column count, is reused for every row, since each pass
			// overwrites all of its slots before appendLine reads them.
			String[] values = new String[c.getColumnCount()];
			while (c.moveToNext()) {
				for (int i = 0; i < values.length; i++) {
					values[i] = c.getString(i);
				}
				appendLine(out, values);
			}
		} finally {
			// The finally block closes the cursor even when a read throws.
			c.close();
		}
		return out.toString();
	}

	private static void appendLine(StringBuilder out, String[] values) {
		// For example, columns {"_id","name"} give the line "_id, name\r\n", with a separator only
		// between values.
		for (int i = 0; i < values.length; i++) {
			if (i > 0) {
				out.append(", ");
			}
			out.append(values[i]);
		}
		out.append(LINE_END);
	}
}
