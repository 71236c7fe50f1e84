/*
 * Forwards query, insert, delete and update either to the injected ContentResolver or to a
 * ContentProvider bound under the name "Testable", depending on hasProvider(). Because
 * hasProvider() returns false here, every call goes to the resolver and its result is returned
 * unchanged. A subclass that overrides hasProvider() to return true switches all four operations
 * to the provider at once.
 */
package com.prilenex.android.inject;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.google.inject.Inject;
import com.google.inject.name.Named;

public class ContentWrapper {

	final ContentProvider provider;
	final ContentResolver resolver;
	
	@Inject
	public ContentWrapper(@Named("Testable") ContentProvider provider,
			ContentResolver resolver) {
		super();
		this.provider = provider;
		this.resolver = resolver;
	}

	public final Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor cursor;
		if (!hasProvider()) {
			cursor = resolver.query(uri, projection, selection,
					selectionArgs, sortOrder);
		} else {
			// On the provider path, a provider that was injected as null makes each operation
			// throw IllegalStateException rather than fail later inside the call.
			if (provider == null) {
				throw new IllegalStateException();
			}
			cursor = provider.query(uri, projection, selection, selectionArgs, sortOrder);
		}
		return cursor;
	}

	public Uri insert(Uri uri, ContentValues values) {
		Uri insert;
		if (!hasProvider()) {
			insert = resolver.insert(uri, values);
		} else {
			if (provider == null) {
				throw new IllegalStateException();
			}
			insert = provider.insert(uri, values);
		}
		return insert;
	}

	public int delete(Uri uri, String authoritiveUriSelection, String[] args) {
		int result;
		if (!hasProvider()) {
			result = resolver.delete(uri, authoritiveUriSelection, args);
		} else {
			if (provider == null) {
				throw new IllegalStateException();
			}
			result = provider.delete(uri, authoritiveUriSelection, args);
		}
		return result;
	}
	
	public int update(Uri uri, ContentValues values, String where, String[] selectionArgs) {
		int result;
		if (!hasProvider()) {
			result = resolver.update(uri, values, where, selectionArgs);
		} else {
			if (provider == null) {
				throw new IllegalStateException();
			}
			result = provider.update(uri, values, where, selectionArgs);
		}
		return result;
	}
	
	/**
	 * This is the one switch read by all four operations, so overriding it changes where every
	 * read and write goes.
	 */
	public boolean hasProvider() {
		return false;
	}
}
