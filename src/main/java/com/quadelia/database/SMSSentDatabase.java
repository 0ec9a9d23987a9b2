package com.quadelia.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * Sent-message copy; id is not a primary key, so replace() with the same id adds another row.
 */
public class SMSSentDatabase extends SQLiteOpenHelper {
	public static final int DATABASE_VERSION = 1;
	Context ctx;
	private static final String DATABASE_NAME = "smssent";
	private static final String TABLE_SENT = "sentsms";

	private static final String KEY_ID = "id";
	private static final String KEY_DATE = "date";
	private static final String KEY_BODY = "body";
	private static final String KEY_ADDRESS = "address";
	private static final String KEY_READ = "read";
	private static final String KEY_UPLOADED = "uploaded";

	public SMSSentDatabase(Context ctx2) {
		super(ctx2, DATABASE_NAME, null, DATABASE_VERSION);
		ctx = ctx2;
	}

	@Override
	public void onCreate(SQLiteDatabase dbr) {
	}

	public void deleteAll() {
		SQLiteDatabase db = this.getReadableDatabase();
		String sql = "DROP TABLE IF EXISTS " + TABLE_SENT;
				db.execSQL(sql);
	}

	public void init() {
		SQLiteDatabase db = this.getReadableDatabase();
		String sql = "CREATE TABLE IF NOT EXISTS " + TABLE_SENT + "("
				+ KEY_ID + " INTEGER," + KEY_DATE + " INTEGER,"
				+ KEY_BODY + " TEXT," + KEY_READ + " TEXT," + KEY_ADDRESS
				+ " TEXT," + KEY_UPLOADED + " TEXT" + ")";

		db.execSQL(sql);
		getReadableDatabase().close();

	}

	/**
	 * Id is parsed as int; date as long, so millisecond dates fit.
	 */
	public void add(String id, String date, String body, String read,
			String address) {
		ContentValues updateData = new ContentValues();
		SQLiteDatabase db = this.getReadableDatabase();
		updateData.put(KEY_ID, Integer.parseInt(id));
		updateData.put(KEY_DATE, Long.parseLong(date));
		updateData.put(KEY_BODY, body);
		updateData.put(KEY_READ, read);
		updateData.put(KEY_ADDRESS, address);

		db.beginTransaction();

		db.replace(TABLE_SENT, null, updateData);
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * The table is recreated right after, leaving it empty but present.
	 */
	public void delete() {
		String query = "DELETE FROM " + TABLE_SENT;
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
		Cursor cr = db.query(TABLE_SENT, null, sql, new String[] { String.valueOf(addrs) }, null, null, null);

		return cr;

	}

	/**
	 * Marks every row with this id as read, since ids may repeat here.
	 */
	public void setAsRead(String id) {
		SQLiteDatabase db = this.getReadableDatabase();
		String sql = "UPDATE " + TABLE_SENT + " SET " + KEY_READ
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
		String CREATE_CONTACT_TABLE = "DROP TABLE IF EXISTS " + TABLE_SENT;
		db.execSQL(CREATE_CONTACT_TABLE);
	}
}
