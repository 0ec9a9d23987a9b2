package com.quadelia.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Holds a single id/status row; set() clears the table before inserting, so reads always see the
 * latest pair or nothing.
 */
public class PresenceDatabase extends SQLiteOpenHelper {
	public static final int DATABASE_VERSION = 50;
	private static final String DATABASE_NAME = "presence";
	private static final String TABLE_PRESENCE = "pubpresence";

	private static final String KEY_ID = "id";
	private static final String KEY_STATUS = "status";

	public PresenceDatabase(Context ctx) {
		super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Creates nothing here; callers must run init() before set() or the reads, since the table
	 * only exists after it.
	 */
	@Override
	public void onCreate(SQLiteDatabase dbr) {
	}

	public void deleteAll() {
		SQLiteDatabase db = this.getReadableDatabase();
		String sql = "DROP TABLE IF EXISTS " + TABLE_PRESENCE;
		db.execSQL(sql);
	}

	public void init() {
		SQLiteDatabase db = this.getReadableDatabase();
		String sql = "CREATE TABLE IF NOT EXISTS " + TABLE_PRESENCE + "("
				+ KEY_ID + " TEXT," + KEY_STATUS + " TEXT" + ")";

		db.execSQL(sql);

	}

	public void delete() {
		SQLiteDatabase db = this.getReadableDatabase();
		String sql = "DELETE FROM " + TABLE_PRESENCE;
		db.execSQL(sql);
		init();
	}

	/**
	 * The delete() call also recreates the table, so set() works even after deleteAll() dropped
	 * it.
	 */
	public void set(String id, String status) {
		Log.e("SETTING SESSION KEY:", "SETTING SESSION KEY, status:"
				+ status);
		delete();
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(KEY_ID, id);
		values.put(KEY_STATUS, status);

		db.insert(TABLE_PRESENCE, null, values);
		db.close(); // Closing database connection
	}

	/**
	 * Returns column 0 (id) of the first row; with an empty table moveToFirst() fails and
	 * getString throws.
	 */
	public String getSession() {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.query(TABLE_PRESENCE, null, null, null, null, null, null,
				null);
		if (cursor != null)
			cursor.moveToFirst();
		Log.e("PASSING SESSION KEY:", cursor.getString(0));

		return cursor.getString(0);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drop older table if existed
		deleteTables(db);
	}

	/**
	 * Drops a table named status, not pubpresence, so an upgrade leaves the presence table and its
	 * row in place.
	 */
	public void deleteTables(SQLiteDatabase sDatabase) {
		String CREATE_STATUS_TABLE = "DROP TABLE IF EXISTS status";

		sDatabase.execSQL(CREATE_STATUS_TABLE);
	}

	/**
	 * Returns column 1, the status value, of the single stored row.
	 */
	public String getUserId() {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.query(TABLE_PRESENCE, null, null, null, null, null, null,
				null);
		if (cursor != null)
			cursor.moveToFirst();
		Log.e("PASSING SESSION KEY:", cursor.getString(0));

		return cursor.getString(1);
	}

}
