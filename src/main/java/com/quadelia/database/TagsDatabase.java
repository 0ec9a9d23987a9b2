package com.quadelia.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Key/value tags per contact id and contact type, one value per (id, type, key).
 */
public class TagsDatabase extends SQLiteOpenHelper {
	private static final int DATABASE_VERSION = 120;
	private static final String DATABASE_NAME = "tags";
	private static final String TABLE_TAGS = "tagitems";

	private static final String KEY_ID = "id";
	private static final String KEY_TYPE = "type";
	private static final String KEY_KEY = "tagkey";
	private static final String KEY_VALUE = "tagvalue";

	public TagsDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	public void init() {
		// The UNIQUE(id, type, tagkey) constraint is what lets add() overwrite instead of piling
		// up rows.
		String CREATE_TAGS_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_TAGS + "("
				+ KEY_ID + " TEXT," + KEY_TYPE + " TEXT," + KEY_KEY + " TEXT," + KEY_VALUE + " TEXT,"
				+ "UNIQUE(" + KEY_ID + ", " + KEY_TYPE + ", " + KEY_KEY + ")" + ")";
		try {
			this.getReadableDatabase().execSQL(CREATE_TAGS_TABLE);
			this.getReadableDatabase().close();
		} catch (Exception e) {
		}
	}

	/**
	 * Returns "" when nothing is stored.
	 */
	public String getTagValue(String id, String type, String key) {
		String value = "";
		SQLiteDatabase db = this.getReadableDatabase();
		// A null argument becomes "null" through String.valueOf, the same text add() stores for a
		// null.
		Cursor cursor = db.query(TABLE_TAGS, null, KEY_ID + " = ? AND " + KEY_TYPE + " = ? AND " + KEY_KEY + " = ?",
				new String[]{String.valueOf(id), String.valueOf(type), String.valueOf(key)}, null, null, null, null);
		// At most one row can match because of the unique constraint.
		if (cursor.moveToFirst()) {
			value = cursor.getString(cursor.getColumnIndex(KEY_VALUE));
		}
		cursor.close();
		return value;
	}

	/**
	 * Replaces the value stored for the same id, type and key.
	 */
	public void add(String id, String type, String key, String value) {
		ContentValues values = new ContentValues();
		// Stored through String.valueOf, so a null id, type or key is kept as "null", which
		// getTagValue finds again.
		values.put(KEY_ID, String.valueOf(id));
		values.put(KEY_TYPE, String.valueOf(type));
		values.put(KEY_KEY, String.valueOf(key));
		values.put(KEY_VALUE, value);
		SQLiteDatabase db = this.getWritableDatabase();
		// replace() removes the row that conflicts on (id, type, tagkey) and inserts this one; the
		// value itself may be null.
		db.replace(TABLE_TAGS, null, values);
		db.close();
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		deleteTables(db);
	}

	public void deleteTables(SQLiteDatabase db) {
		String DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_TAGS;
		db.execSQL(DROP_TABLE);
	}
}
