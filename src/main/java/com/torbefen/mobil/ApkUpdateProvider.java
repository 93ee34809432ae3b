/*
 * Serves a single downloaded update APK, read-only, through a content URI that the system package
 * installer can open. Both openFile and query resolve the URI through file, which maps the one
 * accepted path to mobile-update/Artemis2.apk under the app's files directory. Insert, delete and
 * update all throw, so nothing can be written through this provider.
 */
package com.torbefen.mobil;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public final class ApkUpdateProvider extends ContentProvider {

	/**
	 * Rejects any path other than /candidate.apk and any URI that has a query string. A missing
	 * file, or a path that is not a regular file, throws the same FileNotFoundException.
	 */
	private File file(Uri uri) throws FileNotFoundException {
		if (!"/candidate.apk".equals(uri.getPath()) || uri.getQuery() != null)
			throw new FileNotFoundException();
		File file = new File(getContext().getFilesDir(), "mobile-update/Artemis2.apk");
		if (!file.isFile())
			throw new FileNotFoundException();
		return file;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return "application/vnd.android.package-archive";
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// Accepts only the exact mode "r". A request for "w" or "rw" fails before the file is even
		// looked up.
		if (!"r".equals(mode))
			throw new FileNotFoundException();
		return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		try {
			File file = file(uri);
			MatrixCursor cursor = new MatrixCursor(new String[] { "_display_name", "_size" });
			cursor.addRow(new Object[] { "Artemis2.apk", file.length() });
			return cursor;
		} catch (FileNotFoundException e) {
			// The file was missing or the URI was rejected, so the query has no row to return.
			return null;
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
