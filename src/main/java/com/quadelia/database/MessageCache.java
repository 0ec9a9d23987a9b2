package com.quadelia.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Cache of incoming messages as they arrive by push, with their type ("omt", "cross",
 * "smscross").
 */
public class MessageCache extends SQLiteOpenHelper {
	/**
	 * Every database in this package is at version 120; raising it makes onUpgrade drop the table,
	 * and its rows are lost.
	 */
	private static final int DATABASE_VERSION = 120;
	private static final String DATABASE_NAME = "messagecache";
	private static final String TABLE_MESSAGES = "cachedmessages";

	private static final String KEY_USERNAME = "username";
	private static final String KEY_MESSAGE = "message";
	private static final String KEY_TIMESTAMP = "timestamp";
	private static final String KEY_TYPE = "type";

	public MessageCache(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Left empty because the table is made by init(), so init() must run before the first insert.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	/**
	 * IF NOT EXISTS makes repeated calls harmless. Any failure is swallowed, so a missing table
	 * only shows at the next query.
	 */
	public void init() {
		String CREATE_MESSAGES_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_MESSAGES + "("
				+ KEY_USERNAME + " TEXT," + KEY_MESSAGE + " TEXT,"
				+ KEY_TIMESTAMP + " TEXT," + KEY_TYPE + " TEXT" + ")";
		try {
			this.getReadableDatabase().execSQL(CREATE_MESSAGES_TABLE);
			this.getReadableDatabase().close();
		} catch (Exception e) {
		}
	}

	/**
	 * No column is unique, so every call adds a row, duplicates included.
	 */
	public void insertMessage(String username, String message, String timestamp, String type) {
		ContentValues values = new ContentValues();
		values.put(KEY_USERNAME, username);
		values.put(KEY_MESSAGE, message);
		values.put(KEY_TIMESTAMP, timestamp);
		values.put(KEY_TYPE, type);
		SQLiteDatabase db = this.getWritableDatabase();
		db.insert(TABLE_MESSAGES, null, values);
		db.close();
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		deleteTables(db);
	}

	public void deleteTables(SQLiteDatabase db) {
		String DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_MESSAGES;
		db.execSQL(DROP_TABLE);
	}
}
