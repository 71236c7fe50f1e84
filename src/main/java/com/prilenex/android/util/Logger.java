/*
 * Static logger. Every entry goes to logcat at the level its method picks, and log, with or
 * without a throwable, also inserts a row into the log table through the content resolver. Until
 * setContext has run, those rows are skipped without notice. purgeLogs is separate: it reads the
 * row count from one provider uri and asks another to delete the surplus, so the table stays
 * bounded only while callers run it.
 */
package com.prilenex.android.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.prilenex.android.content.LogTable;

/**
 * The app's log. Each entry goes to android.util.Log and, once setContext has been called, to the
 * log table that LogCollectionActivity dumps. Verbose entries go to android.util.Log only.
 */
public class Logger {

	/**
	 * purgeLogs trims the table to this many rows, removing the oldest first.
	 */
	public static final int MAX_LOG_ROWS = 1000;

	private static Context context;

	public static void setContext(Context ctx) {
		// The application context is kept when there is one, so the static field does not hold an
		// activity; a context whose getApplicationContext returns null is kept as given.
		Context app = ctx.getApplicationContext();
		context = (app != null) ? app : ctx;
	}

	public static void log(String tag, String msg) {
		// String.valueOf turns a null message into the text "null" before it goes to logcat.
		Log.i(tag, String.valueOf(msg));
		write(tag, msg);
	}

	public static void log(String tag, String msg, Throwable t) {
		Log.e(tag, String.valueOf(msg), t);
		// The stored text is the message, a newline and the full stack trace, so the table keeps
		// what logcat shows.
		write(tag, msg + "\n" + Log.getStackTraceString(t));
	}

	public static void logVerbose(String tag, String msg) {
		Log.v(tag, String.valueOf(msg));
	}

	/**
	 * Removes the oldest rows of the log table beyond MAX_LOG_ROWS.
	 */
	public static void purgeLogs(Context ctx) {
		ContentResolver resolver = ctx.getContentResolver();
		Cursor c = resolver.query(LogTable.LOG_COUNT_URI, null, null, null, null);
		if (c == null) {
			return;
		}
		long count = 0;
		try {
			if (c.moveToFirst()) {
				// The count uri is read as one row whose first column is the count; an empty
				// cursor leaves 0, so nothing is purged.
				count = c.getLong(0);
			}
		} finally {
			c.close();
		}
		if (count > MAX_LOG_ROWS) {
			// The number of rows to delete is passed as the only selection argument; 1250 rows
			// give "250".
			String[] args = { String.valueOf(count - MAX_LOG_ROWS) };
			resolver.delete(LogTable.LOG_PURGE_URI, null, args);
		}
	}

	/**
	 * A failure to store the entry is reported to android.util.Log only, so logging never breaks
	 * the caller. Synchronized because LogTable's date formatter is shared.
	 */
	private static synchronized void write(String tag, String msg) {
		// The context is read once into a local, so the null check and the insert use the same
		// one.
		Context ctx = context;
		if (ctx == null) {
			return;
		}
		try {
			ctx.getContentResolver().insert(LogTable.CONTENT_URI,
					LogTable.getContentValues(String.valueOf(tag), String.valueOf(msg)));
		} catch (RuntimeException e) {
			Log.w("Logger", "log entry not stored", e);
		}
	}
}
