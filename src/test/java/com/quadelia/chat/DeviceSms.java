package com.quadelia.chat;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Stands in for the device's SMS store, the platform's content://sms provider (the host's part:
 * Robolectric serves none), in memory: the boxes inbox and sent as the first path segment, the
 * columns the app reads (_id, address, body, date in ms, read), the date set when a message is
 * stored without one.
 */
public class DeviceSms extends ContentProvider {

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		// create(null) opens an in-memory database, which lasts only as long as this provider.
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, box TEXT, address TEXT,"
				+ " body TEXT, date INTEGER, read INTEGER DEFAULT 0)");
		return true;
	}

	private static String where(String selection) {
		// The caller's selection is wrapped in parentheses, so an OR inside it cannot reach rows
		// of another box.
		return selection == null ? "box=?" : "box=? AND (" + selection + ")";
	}

	private static String[] args(Uri uri, String[] selectionArgs) {
		int n = selectionArgs == null ? 0 : selectionArgs.length;
		String[] args = new String[n + 1];
		args[0] = uri.getPathSegments().get(0);
		for (int i = 0; i < n; i++) {
			args[i + 1] = selectionArgs[i];
		}
		return args;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db.query("sms", projection, where(selection), args(uri, selectionArgs), null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Copied, so adding box and date leaves the caller's values unchanged.
		ContentValues row = new ContentValues(values);
		row.put("box", uri.getPathSegments().get(0));
		if (!row.containsKey("date")) {
			row.put("date", System.currentTimeMillis());
		}
		// If the insert fails, db.insert returns -1, and that becomes the id in the returned URI.
		return ContentUris.withAppendedId(uri, db.insert("sms", null, row));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return db.update("sms", values, where(selection), args(uri, selectionArgs));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return db.delete("sms", where(selection), args(uri, selectionArgs));
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
