package com.quadelia.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Unread message count per contact id.
 */
public class UnreadMessagesDatabase extends SQLiteOpenHelper {
	private static final int DATABASE_VERSION = 120;
	private static final String DATABASE_NAME = "unreadmessages";
	private static final String TABLE_UNREAD = "unreaditems";

	private static final String KEY_ID = "id";
	private static final String KEY_COUNT = "count";
	private static final String KEY_TYPE = "type";

	public UnreadMessagesDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	public void init() {
		String CREATE_UNREAD_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_UNREAD + "("
				+ KEY_ID + " TEXT PRIMARY KEY," + KEY_COUNT + " INTEGER," + KEY_TYPE + " TEXT" + ")";
		try {
			this.getReadableDatabase().execSQL(CREATE_UNREAD_TABLE);
			this.getReadableDatabase().close();
		} catch (Exception e) {
		}
	}

	/**
	 * Adds by to the count of id, starting from 0 for an id not seen before.
	 */
	public void increment(String id, int by, String type) {
		SQLiteDatabase db = this.getWritableDatabase();
		// The insert makes a 0 row only for a new id, since the primary key makes it ignore an
		// existing one. The update below therefore always finds a row. Example: a new id with by 3
		// gives 3, then by 2 gives 5.
		db.execSQL("INSERT OR IGNORE INTO " + TABLE_UNREAD + " (" + KEY_ID + ", " + KEY_COUNT + ", " + KEY_TYPE
				+ ") VALUES (?, 0, ?)", new Object[]{String.valueOf(id), String.valueOf(type)});
		// type is overwritten with this call's value. A negative by lowers the count.
		db.execSQL("UPDATE " + TABLE_UNREAD + " SET " + KEY_COUNT + " = " + KEY_COUNT + " + ?, " + KEY_TYPE
				+ " = ? WHERE " + KEY_ID + " = ?", new Object[]{by, String.valueOf(type), String.valueOf(id)});
		db.close();
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		deleteTables(db);
	}

	public void deleteTables(SQLiteDatabase db) {
		String DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_UNREAD;
		db.execSQL(DROP_TABLE);
	}
}
