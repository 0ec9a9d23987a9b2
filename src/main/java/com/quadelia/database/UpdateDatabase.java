package com.quadelia.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Holds the release note of the latest version as a single version/description row; set()
 * clears the table before inserting, as PresenceDatabase does.
 */
public class UpdateDatabase extends SQLiteOpenHelper {
	private static final int DATABASE_VERSION = 120;
	private static final String DATABASE_NAME = "update";
	private static final String TABLE_UPDATE = "releasenote";

	private static final String KEY_VERSION = "version";
	private static final String KEY_DESCRIPTION = "description";

	public UpdateDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	public void init() {
		String CREATE_UPDATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_UPDATE + "("
				+ KEY_VERSION + " TEXT," + KEY_DESCRIPTION + " TEXT" + ")";
		try {
			this.getReadableDatabase().execSQL(CREATE_UPDATE_TABLE);
			this.getReadableDatabase().close();
		} catch (Exception e) {
		}
	}

	/**
	 * Empties the table; getVersion and getDescription then throw until set() runs.
	 */
	public void delete() {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_UPDATE, null, null);
		db.close();
	}

	public void set(String version, String description) {
		// Clearing first keeps the table at one row, so the getters' first row is the current
		// note. delete() opens and closes its own handle before this method opens another.
		delete();
		ContentValues values = new ContentValues();
		values.put(KEY_VERSION, version);
		values.put(KEY_DESCRIPTION, description);
		SQLiteDatabase db = this.getWritableDatabase();
		db.insert(TABLE_UPDATE, null, values);
		db.close();
	}

	/**
	 * With no note stored the cursor has no row and getString throws.
	 */
	public String getVersion() {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.query(TABLE_UPDATE, null, null, null, null, null, null, null);
		try {
			cursor.moveToFirst();
			return cursor.getString(cursor.getColumnIndex(KEY_VERSION));
		} finally {
			cursor.close();
		}
	}

	/**
	 * Like getVersion, this needs a stored note: with none, moveToFirst fails and the read throws.
	 */
	public String getDescription() {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.query(TABLE_UPDATE, null, null, null, null, null, null, null);
		try {
			cursor.moveToFirst();
			return cursor.getString(cursor.getColumnIndex(KEY_DESCRIPTION));
		} finally {
			cursor.close();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		deleteTables(db);
	}

	public void deleteTables(SQLiteDatabase db) {
		String DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_UPDATE;
		db.execSQL(DROP_TABLE);
	}
}
