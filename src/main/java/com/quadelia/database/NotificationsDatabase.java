package com.quadelia.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pending notification entries, one row per entry of a notification list, kept until the
 * conversation with their contact is opened.
 */
public class NotificationsDatabase extends SQLiteOpenHelper {
	private static final int DATABASE_VERSION = 120;
	private static final String DATABASE_NAME = "notifications";
	private static final String TABLE_NOTIFICATIONS = "notificationitems";

	private static final String KEY_CONTACT = "contactcode";
	private static final String KEY_TYPE = "type";
	private static final String KEY_MESSAGE = "message";
	private static final String KEY_GROUP = "groupcode";
	private static final String KEY_DATA = "data";

	public NotificationsDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	/**
	 * Creates the table if it is absent; errors are swallowed, as in the other databases.
	 */
	public void init() {
		String CREATE_NOTIFICATIONS_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NOTIFICATIONS + "("
				+ KEY_CONTACT + " TEXT," + KEY_TYPE + " TEXT," + KEY_MESSAGE + " TEXT,"
				+ KEY_GROUP + " TEXT," + KEY_DATA + " TEXT" + ")";
		try {
			this.getReadableDatabase().execSQL(CREATE_NOTIFICATIONS_TABLE);
			this.getReadableDatabase().close();
		} catch (Exception e) {
		}
	}

	/**
	 * Entries come with push keys (TYPE, MSG, COUC, GRP) or API keys (NotificationType, Message,
	 * ContactOMTUserCode, Data).
	 */
	public void update(JSONArray notifications) {
		// One writable handle serves the whole loop and is closed once, after the last insert.
		SQLiteDatabase db = this.getWritableDatabase();
		for (int i = 0; i < notifications.length(); i++) {
			JSONObject entry = notifications.optJSONObject(i);
			// Entries that are not JSON objects, such as strings or nulls, are skipped.
			if (entry == null) {
				continue;
			}
			ContentValues values = new ContentValues();
			// The push key wins over the API key, and with neither the column holds "". Example:
			// {"COUC":"a","ContactOMTUserCode":"b"} stores "a".
			values.put(KEY_CONTACT, entry.optString("COUC", entry.optString("ContactOMTUserCode", "")));
			values.put(KEY_TYPE, entry.optString("TYPE", entry.optString("NotificationType", "")));
			values.put(KEY_MESSAGE, entry.optString("MSG", entry.optString("Message", "")));
			// GRP only comes in push entries and Data only in API entries, so the other source
			// leaves each empty.
			values.put(KEY_GROUP, entry.optString("GRP", ""));
			values.put(KEY_DATA, entry.optString("Data", ""));
			db.insert(TABLE_NOTIFICATIONS, null, values);
		}
		db.close();
	}

	/**
	 * Removes the entries whose contact code is key.
	 */
	public void delete(String key) {
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			// Removes every row for the contact, whatever its type or group. A null key becomes
			// the text "null" through String.valueOf.
			db.delete(TABLE_NOTIFICATIONS, KEY_CONTACT + " = ?", new String[]{String.valueOf(key)});
		} catch (Exception e) {
		}
		db.close();
	}

	/**
	 * Drops the table without making it again; init() creates it afresh.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		deleteTables(db);
	}

	public void deleteTables(SQLiteDatabase db) {
		String DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NOTIFICATIONS;
		db.execSQL(DROP_TABLE);
	}
}
