package com.quadelia.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Single-row cache of one text value; set() replaces whatever was stored.
 */
public class ResponseCache extends SQLiteOpenHelper {
	public static final int DATABASE_VERSION = 120;
	private static final String DATABASE_NAME = "response";
	private static final String TABLE_RESPONSES = "responses";

	private static final String KEY_CONTENT = "content";


	public ResponseCache(Context ctx) {
		super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase dbr) {
	}


	public void deleteAll() {
		SQLiteDatabase db = this.getReadableDatabase();
		String sql = "DROP TABLE IF EXISTS " + TABLE_RESPONSES;
				db.execSQL(sql);
	}
	
	public void deleteContents(){
		SQLiteDatabase db = this.getReadableDatabase();
		String sql = "DELETE FROM " + TABLE_RESPONSES;
				db.execSQL(sql);
	}

	/**
	 * Must run before get() or set() on a fresh install, since onCreate() builds no table.
	 */
	public void init() {
		SQLiteDatabase db = this.getReadableDatabase();
		String sql = "CREATE TABLE IF NOT EXISTS " + TABLE_RESPONSES + "("
				+ KEY_CONTENT + " TEXT" + ")";

		db.execSQL(sql);
		

		getReadableDatabase().close();
	}

	public void delete() {
		SQLiteDatabase db = this.getReadableDatabase();
		String sql = "DELETE FROM " + TABLE_RESPONSES;
		db.execSQL(sql);
		init();
	}

	/**
	 * The delete() call also recreates the table, so this works after deleteAll().
	 */
	public void set(String contents) {
		delete();
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(KEY_CONTENT, contents);

		db.insert(TABLE_RESPONSES, null, values);
		db.close(); // Closing database connection
	}

	/**
	 * Returns an empty string when nothing is cached; the cursor is left open in that case.
	 */
	public String get() {
		SQLiteDatabase db = this.getReadableDatabase();
		String rtn = "";
		
		Cursor cursor = db.query(TABLE_RESPONSES, null, null, null, null, null,
				null, null);
		// getCount() runs before the null check, so a null cursor would throw here first.
		if (cursor.getCount() > 0 && cursor != null) {
			cursor.moveToFirst();

			rtn = cursor.getString(0);
			cursor.close();
		}

		return rtn;

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drop older table if existed
		deleteTables(db);
	}

	public void deleteTables(SQLiteDatabase db) {
		String CREATE_RESPONSETABLE = "DROP TABLE IF EXISTS " + TABLE_RESPONSES;

		db.execSQL(CREATE_RESPONSETABLE);
	}

}
