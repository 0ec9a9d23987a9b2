package com.quadelia.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Contact tiles (letter and colour) keyed by contact id.
 */
public class TilesDatabase extends SQLiteOpenHelper {
	private static final int DATABASE_VERSION = 120;
	private static final String DATABASE_NAME = "tiles";
	private static final String TABLE_TILES = "tileitems";

	private static final String KEY_ID = "id";
	private static final String KEY_LETTER = "letter";
	private static final String KEY_COLOR = "color";

	public TilesDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	public void init() {
		// id is the primary key, so a contact has at most one tile.
		String CREATE_TILES_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_TILES + "("
				+ KEY_ID + " TEXT PRIMARY KEY," + KEY_LETTER + " TEXT," + KEY_COLOR + " TEXT" + ")";
		try {
			this.getReadableDatabase().execSQL(CREATE_TILES_TABLE);
			this.getReadableDatabase().close();
		} catch (Exception e) {
		}
	}

	public void removeById(String id) {
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			// Deleting an id that has no tile changes nothing. Errors are ignored and the handle
			// is still closed.
			db.delete(TABLE_TILES, KEY_ID + " = ?", new String[]{String.valueOf(id)});
		} catch (Exception e) {
		}
		db.close();
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drops the table only; init() makes it again.
		deleteTables(db);
	}

	public void deleteTables(SQLiteDatabase db) {
		String DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_TILES;
		db.execSQL(DROP_TABLE);
	}
}
