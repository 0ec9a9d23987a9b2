package com.quadelia.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;

/**
 * Local copy of inbox messages keyed by message id; inserts with an existing id overwrite that
 * row.
 */
public class SMSInboxDatabase extends SQLiteOpenHelper {
	public static final int DATABASE_VERSION = 5;
	Context ctx;
	private static final String DATABASE_NAME = "smsinbox";
	private static final String TABLE_INBOX = "inboxsms";

	private static final String KEY_ID = "id";
	private static final String KEY_DATE = "date";
	private static final String KEY_BODY = "body";
	private static final String KEY_ADDRESS = "address";
	private static final String KEY_READ = "read";
	private static final String KEY_UPLOADED = "uploaded";

	SQLiteStatement gstmt;
	SQLiteDatabase gdb;
	String gsql;

	public SMSInboxDatabase(Context ctx2) {
		super(ctx2, DATABASE_NAME, null, DATABASE_VERSION);
		ctx = ctx2;
	}

	@Override
	public void onCreate(SQLiteDatabase dbr) {
	}

	public void deleteAll() {
		SQLiteDatabase db = this.getReadableDatabase();
		String sql = "DROP TABLE IF EXISTS " + TABLE_INBOX;
		db.execSQL(sql);
	}

	/**
	 * Id is the primary key, so replace() and INSERT OR REPLACE overwrite rather than duplicate.
	 */
	public void init() {
		SQLiteDatabase db = this.getReadableDatabase();

		String sql = "CREATE TABLE IF NOT EXISTS " + TABLE_INBOX + "("
				+ KEY_ID + " INTEGER PRIMARY KEY," + KEY_DATE + " INTEGER,"
				+ KEY_BODY + " TEXT," + KEY_READ + " TEXT," + KEY_ADDRESS
				+ " TEXT," + KEY_UPLOADED + " TEXT" + ")";

		db.execSQL(sql);
		getReadableDatabase().close();

	}

	/**
	 * Id and date must parse as longs, else NumberFormatException is thrown before any write.
	 */
	public void add(String id, String date, String body, String read,
			String address) {
		ContentValues updateData = new ContentValues();
		SQLiteDatabase db = this.getReadableDatabase();
		updateData.put(KEY_ID, Long.parseLong(id));
		updateData.put(KEY_DATE, Long.parseLong(date));
		updateData.put(KEY_BODY, body);
		updateData.put(KEY_READ, read);
		updateData.put(KEY_ADDRESS, address);

		db.beginTransaction();

		db.replace(TABLE_INBOX, null, updateData);
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * Starts a transaction kept open across addFaster() calls; endInsert() must follow to commit
	 * it and close the database.
	 */
	public void prepareInsert() {
		gsql = "INSERT OR REPLACE INTO " + TABLE_INBOX
				+ " (id, date, body, read, address) values "
				+ "(?, ?, ?, ?, ?);";

		gdb = getWritableDatabase();
		gdb.beginTransaction();
		gstmt = gdb.compileStatement(gsql);
	}

	/**
	 * Only valid between prepareInsert() and endInsert(); null body, read or address make
	 * bindString throw.
	 */
	public void addFaster(String id, String date, String body, String read,
			String address) {

		gstmt.bindLong(1, Long.parseLong(id));
		gstmt.bindLong(2, Long.parseLong(date));
		gstmt.bindString(3, body);
		gstmt.bindString(4, read);
		gstmt.bindString(5, address);

		gstmt.executeInsert();

	}

	public void endInsert() {
		gdb.setTransactionSuccessful();
		gdb.endTransaction();
		gdb.close();
	}

	public void delete() {
		String query = "DELETE FROM " + TABLE_INBOX;
		getReadableDatabase().execSQL(query);
		init();

	}

	/**
	 * The caller owns the returned cursor and must close it.
	 */
	public Cursor getSMS(String addrs) {

		new ArrayList<>();

		SQLiteDatabase db = this.getReadableDatabase();

		String sql = KEY_ADDRESS + " = ?";
		Cursor cr = db.query(TABLE_INBOX, null, sql, new String[] { String.valueOf(addrs) }, null, null, null);

		return cr;

	}

	/**
	 * The counting cursor is not closed here.
	 */
	public int getCount() {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cr = db.query(TABLE_INBOX, null, null, null, null, null, null);

		int cnt = cr.getCount();
		return cnt;

	}

	public void setAsRead(String id) {
		SQLiteDatabase db = this.getReadableDatabase();
		String sql = "UPDATE " + TABLE_INBOX + " SET " + KEY_READ
				+ " = '1' WHERE " + KEY_ID + " = ?";

		try {
			db.execSQL(sql, new Object[] { String.valueOf(id) });
		} catch (Exception e) {
		}
		db.close();
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drop older table if existed
		deleteTables(db);
	}

	public void deleteTables(SQLiteDatabase db) {
		String CREATE_CONTACT_TABLE = "DROP TABLE IF EXISTS " + TABLE_INBOX;

		db.execSQL(CREATE_CONTACT_TABLE);
	}
}
