package com.quadelia.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quadelia.models.InboxModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Inbox list, one row per conversation partner keyed by id; unknown numbers use the number as
 * their id. Push rows carry epoch seconds as date, SMS rows milliseconds.
 */
public class InboxDatabase extends SQLiteOpenHelper {
	/**
	 * Raising this drops the table in onUpgrade, losing every inbox row; init recreates it empty.
	 */
	private static final int DATABASE_VERSION = 120;
	private static final String DATABASE_NAME = "inbox";
	private static final String TABLE_INBOX = "inboxitems";

	private static final String KEY_NAME = "name";
	private static final String KEY_ID = "id";
	private static final String KEY_MOBILE = "mobile";
	private static final String KEY_TYPE = "type";
	private static final String KEY_SNIPPET = "snippet";
	private static final String KEY_DATE = "date";
	private static final String KEY_ONLINE = "online";
	private static final String KEY_UNREAD = "unread";
	private static final String KEY_IMGPATH = "imgpath";
	private static final String KEY_LETTER = "letter";
	private static final String KEY_COLOR = "color";
	private static final String KEY_SESSION = "updatesession";

	// stored with every row added afterwards
	public String UpdateSession = "";

	public InboxDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * The table is created in init, not here, so init must run before the other methods.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	public void init() {
		String CREATE_INBOX_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_INBOX + "("
				+ KEY_ID + " TEXT PRIMARY KEY," + KEY_NAME + " TEXT,"
				+ KEY_MOBILE + " TEXT," + KEY_TYPE + " TEXT,"
				+ KEY_SNIPPET + " TEXT," + KEY_DATE + " TEXT,"
				+ KEY_ONLINE + " TEXT," + KEY_UNREAD + " TEXT,"
				+ KEY_IMGPATH + " TEXT," + KEY_LETTER + " TEXT,"
				+ KEY_COLOR + " TEXT," + KEY_SESSION + " TEXT" + ")";
		try {
			this.getReadableDatabase().execSQL(CREATE_INBOX_TABLE);
			this.getReadableDatabase().close();
		} catch (Exception e) {
		}
	}

	/**
	 * Adding an id that is already listed replaces its row.
	 */
	public void add(String name, String id, String mobile, String type, String snippet, String date,
			String online, String unread, String imgpath, String letter, String color) {
		ContentValues values = new ContentValues();
		values.put(KEY_NAME, name);
		values.put(KEY_ID, id);
		values.put(KEY_MOBILE, mobile);
		values.put(KEY_TYPE, type);
		values.put(KEY_SNIPPET, snippet);
		values.put(KEY_DATE, date);
		values.put(KEY_ONLINE, online);
		values.put(KEY_UNREAD, unread);
		values.put(KEY_IMGPATH, imgpath);
		values.put(KEY_LETTER, letter);
		values.put(KEY_COLOR, color);
		values.put(KEY_SESSION, UpdateSession);
		SQLiteDatabase db = this.getWritableDatabase();
		// Replaces the whole row whose id matches, unread count included.
		db.replace(TABLE_INBOX, null, values);
		db.close();
	}

	/**
	 * Newest first; the date is compared by its first 10 digits (seconds).
	 */
	public List<InboxModel> getItems() {
		List<InboxModel> list = new ArrayList<InboxModel>();
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.query(TABLE_INBOX, null, null, null, null, null,
				"CAST(SUBSTR(" + KEY_DATE + ",1,10) AS INTEGER) DESC", null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			list.add(new InboxModel(cursor.getString(cursor.getColumnIndex(KEY_NAME)),
					cursor.getString(cursor.getColumnIndex(KEY_ID)),
					cursor.getString(cursor.getColumnIndex(KEY_MOBILE)),
					cursor.getString(cursor.getColumnIndex(KEY_TYPE)),
					cursor.getString(cursor.getColumnIndex(KEY_SNIPPET)),
					cursor.getString(cursor.getColumnIndex(KEY_DATE)),
					cursor.getString(cursor.getColumnIndex(KEY_ONLINE)),
					cursor.getString(cursor.getColumnIndex(KEY_UNREAD)),
					cursor.getString(cursor.getColumnIndex(KEY_IMGPATH)),
					cursor.getString(cursor.getColumnIndex(KEY_LETTER)),
					cursor.getString(cursor.getColumnIndex(KEY_COLOR))));
			cursor.moveToNext();
		}
		cursor.close();
		return list;
	}

	public void updateNotificationSnippetById(String id, String snippet, String date) {
		ContentValues values = new ContentValues();
		values.put(KEY_SNIPPET, snippet);
		values.put(KEY_DATE, date);
		SQLiteDatabase db = this.getWritableDatabase();
		// An id with no row changes nothing; no row is inserted.
		db.update(TABLE_INBOX, values, KEY_ID + " = ?", new String[]{String.valueOf(id)});
		db.close();
	}

	/**
	 * Gives the rows of a device contact's number that contact's name and id.
	 */
	public void updateItem(String mobile, String name, String id) {
		ContentValues values = new ContentValues();
		values.put(KEY_NAME, name);
		values.put(KEY_ID, id);
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			// LOCAL is stripped on both sides, so a row of "LOCAL+12" matches "+12". If another
			// row already holds the new id, the update fails on the primary key and is ignored.
			db.update(TABLE_INBOX, values, "REPLACE(" + KEY_MOBILE + ",'LOCAL','') = ?",
					new String[]{String.valueOf(mobile).replace("LOCAL", "")});
		} catch (Exception e) {
		}
		db.close();
	}

	/**
	 * Removes the rows of this number. When one of them is newer than date, returns its
	 * snippet + "<item>" + date, else "".
	 */
	public String deleteDuplicates(String mobile, String date) {
		String result = "";
		// Starts at the given date, so only rows strictly newer count; the result holds the newest
		// of them.
		long newest = seconds(date);
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.query(TABLE_INBOX, null, "REPLACE(" + KEY_MOBILE + ",'LOCAL','') = ?",
				new String[]{String.valueOf(mobile).replace("LOCAL", "")}, null, null, null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			String rowdate = cursor.getString(cursor.getColumnIndex(KEY_DATE));
			if (seconds(rowdate) > newest) {
				newest = seconds(rowdate);
				result = cursor.getString(cursor.getColumnIndex(KEY_SNIPPET)) + "<item>" + rowdate;
			}
			cursor.moveToNext();
		}
		cursor.close();
		// Every matched row is deleted, the newer one too; its snippet is kept only in the result.
		deleteByMobileNumber(mobile);
		return result;
	}

	// push dates are epoch seconds, SMS dates milliseconds: both compare by their first 10 digits
	private long seconds(String date) {
		// A null date becomes "null", which parses as 0. "1000000000123" is cut to 1000000000.
		String s = String.valueOf(date);
		if (s.length() > 10) {
			s = s.substring(0, 10);
		}
		try {
			return Long.parseLong(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public void deleteByMobileNumber(String mobile) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_INBOX, "REPLACE(" + KEY_MOBILE + ",'LOCAL','') = ?",
				new String[]{String.valueOf(mobile).replace("LOCAL", "")});
		db.close();
	}

	/**
	 * Clears the unread count of a conversation. The key is the contact id, or for registered
	 * contacts the user name, which is the mobile number without its "+".
	 */
	public void setMessagesAsUnread(String key) {
		ContentValues values = new ContentValues();
		values.put(KEY_UNREAD, "0");
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			// The key matches an id or a mobile with or without "+": key "12" clears rows with
			// mobile "12" or "+12".
			db.update(TABLE_INBOX, values, KEY_ID + " = ? OR " + KEY_MOBILE + " = ? OR " + KEY_MOBILE + " = ?",
					new String[]{String.valueOf(key), String.valueOf(key), "+" + key});
		} catch (Exception e) {
		}
		db.close();
	}

	public void deleteOwnerId(String id) {
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			db.delete(TABLE_INBOX, KEY_ID + " = ?", new String[]{String.valueOf(id)});
		} catch (Exception e) {
		}
		db.close();
	}

	public void setOwnerName(String id, String name) {
		ContentValues values = new ContentValues();
		values.put(KEY_NAME, name);
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			db.update(TABLE_INBOX, values, KEY_ID + " = ?", new String[]{String.valueOf(id)});
		} catch (Exception e) {
		}
		db.close();
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only drops the table; the next init creates it again.
		deleteTables(db);
	}

	public void deleteTables(SQLiteDatabase db) {
		String DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_INBOX;
		db.execSQL(DROP_TABLE);
	}
}
