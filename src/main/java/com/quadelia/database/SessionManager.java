package com.quadelia.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Holds one session row of id and userid; setX() clears the table before inserting.
 */
public class SessionManager extends SQLiteOpenHelper {
	public static final int DATABASE_VERSION = 51;
	private static final String DATABASE_NAME = "sessions";
	private static final String TABLE_SESSION = "session";

	private static final String KEY_ID = "id";
	private static final String KEY_USERID = "userid";

	public SessionManager(Context ctx) {
		super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase dbr) {
	}

	public void deleteAllX() {
		SQLiteDatabase db = this.getReadableDatabase();
		String sql = "DROP TABLE IF EXISTS " + TABLE_SESSION;
		db.execSQL(sql);
	}

	/**
	 * Must run before setX() or the getters on a fresh install, because onCreate() creates no
	 * table.
	 */
	public void initX() {
		SQLiteDatabase db = this.getReadableDatabase();
		String sql = "CREATE TABLE IF NOT EXISTS " + TABLE_SESSION + "("
				+ KEY_ID + " TEXT," + KEY_USERID + " TEXT" + ")";

		db.execSQL(sql);
		getReadableDatabase().close();

	}

	public void deleteX() {
		SQLiteDatabase db = this.getReadableDatabase();
		String sql = "DELETE FROM " + TABLE_SESSION;
		db.execSQL(sql);
		initX();
	}

	/**
	 * The deleteX() call recreates the table, so setX() also works after deleteAllX().
	 */
	public void setX(String id, String userid) {
		Log.e("SETTING SESSION KEY:", "SETTING SESSION KEY for user:" + userid);
		deleteX();
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(KEY_ID, id);
		values.put(KEY_USERID, userid);

		db.insert(TABLE_SESSION, null, values);
		db.close(); // Closing database connection
	}

	/**
	 * Returns the session id from column 0; an empty table makes getString throw.
	 */
	public String getSessionX() {
		SQLiteDatabase db = this.getReadableDatabase();
		
		Cursor cursor = db.query(TABLE_SESSION, null, null, null, null, null,
				null, null);
		if (cursor != null)
			cursor.moveToFirst();
		Log.e("PASSING SESSION KEY:", "PASSING SESSION KEY");

		String rtn = cursor.getString(0);
		cursor.close();
		return rtn;
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drop older table if existed
		deleteTablesX(db);
	}

	/**
	 * Unlike PresenceDatabase, this drops its own session table on upgrade, so stored sessions are
	 * lost.
	 */
	public void deleteTablesX(SQLiteDatabase sDatabase) {
		String CREATE_STATUS_TABLE = "DROP TABLE IF EXISTS " + TABLE_SESSION;

		sDatabase.execSQL(CREATE_STATUS_TABLE);
	}

	/**
	 * Returns the userid from column 1 of the single row; an empty table makes getString throw.
	 */
	public String getUserIdX() {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.query(TABLE_SESSION, null, null, null, null, null,
				null, null);
		if (cursor != null)
			cursor.moveToFirst();
		Log.e("PASSING SESSION KEY:", "PASSING SESSION KEY");

		String rtn = cursor.getString(1);
		cursor.close();
		return rtn;

	}

}
