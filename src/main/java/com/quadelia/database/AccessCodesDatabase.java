/*
 * Keeps a one-column SQLite table of access codes, with code as primary key so duplicate codes are
 * rejected. onCreate does nothing, so init must create the table before exists or getCount return
 * real results. deleteAll and onUpgrade drop the table again. Errors are swallowed, so exists
 * reports false and getCount reports 0.
 */
package com.quadelia.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AccessCodesDatabase extends SQLiteOpenHelper {
	// Database Version
	private static final int DATABASE_VERSION = 1;
	// Database Name
	private static final String DATABASE_NAME = "accesscode";
	// Access codes table name
	private static final String TABLE_CONTACTS = "accesscodes";
	// Table column name
	private static final String KEY_ACCESSCODE = "code";
	
	private String 
	UpdateSession = "";
	
	/**
	 * Every constructor call overwrites this static, so it holds the most recently given context.
	 */
	static Context ctx;
	
	/**
	 * Drops the table itself, not just its rows, then closes the handle; init must run again
	 * before the table is used.
	 */
	public void deleteAll()
	{
		try{
		SQLiteDatabase db = this.getReadableDatabase();
		String sql = "DROP TABLE IF EXISTS "+TABLE_CONTACTS;
		db.execSQL(sql);
		db.close();
		}catch(Exception e){}
	}

	public AccessCodesDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		ctx = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

	}
	
	public void init()
	{
		String CREATE_CONTACTS_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_CONTACTS + "(" + KEY_ACCESSCODE + " TEXT PRIMARY KEY" + ")";
		try{getReadableDatabase().execSQL(CREATE_CONTACTS_TABLE);
			getReadableDatabase().close();
			}catch(Exception e){}
	}

	/**
	 * Returns the number of stored codes, or 0 when the query throws, for example before init has
	 * run.
	 */
	public int getCount()
	{
		try
		{
		SQLiteDatabase db = this.getReadableDatabase();

		// Select All Query
		Cursor cr = db.query(TABLE_CONTACTS, null,null,null, null,null,null);
		if(cr!=null){
		int c = cr.getCount();
		cr.close();
		return c;
		}
		else 
		{
			cr.close();
			return 0;
		}
		}catch(Exception e)
		{
			return 0;
		}
	}

	public void add(String accesscode) {

		
	}

	public void deleteTables(SQLiteDatabase db)
	{
		try{
		String sql;
		sql = "DROP TABLE IF EXISTS "+TABLE_CONTACTS;
		db.execSQL(sql);
		}catch(Exception e){}
	}

	// Upgrading database
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		deleteTables(db);
	}

	/**
	 * Looks for an exact match on code. It returns false both when the code is absent and when the
	 * query throws, such as when the table is missing.
	 */
	public Boolean exists(String accesscode) {
		Boolean b;
		try{ b= false;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cr = db.query(TABLE_CONTACTS, null,KEY_ACCESSCODE+"=?",new String[] {String.valueOf(accesscode)}, null,null,null);
		if(cr.getCount()>0){ b=true;}else{b=false;}
		cr.close();
		}catch(Exception ex){ b=false; }
		return b;
	}
}
