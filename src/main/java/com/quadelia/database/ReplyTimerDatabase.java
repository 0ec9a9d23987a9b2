package com.quadelia.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Tracks one reply deadline per id; getTimedOutUser() hands out each expired id once by setting
 * notified to 1.
 */
public class ReplyTimerDatabase extends SQLiteOpenHelper {
	private static final int DATABASE_VERSION = 58;
	private static final String DATABASE_NAME = "replytime";
	private static final String TABLE_REPLY = "replytimes";

	private static final String KEY_ID = "id";
	private static final String KEY_TIMESTAMP= "timestamp";
	private static final String KEY_NOTIFIED= "notified";
	/**
	 * Seconds added to the caller's timestamp, so a timestamp of 1000 stores an expiry of 1180.
	 */
	private static final Long TIMEOUT = 180L;

	public ReplyTimerDatabase(Context ctx) {
		super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase dbr) {
	}
	
	/**
	 * Errors are swallowed, so a failed create shows up only when later queries fail and return
	 * their fallback values.
	 */
	public void init() {
		String sql = "CREATE TABLE IF NOT EXISTS " + TABLE_REPLY + "("
				+ KEY_ID + " TEXT PRIMARY KEY," + KEY_NOTIFIED + " INTEGER DEFAULT 0,"
				+ KEY_TIMESTAMP + " INTEGER" + ")";
		
		try{
		SQLiteDatabase db = this.getReadableDatabase();
		db.execSQL(sql);
		getReadableDatabase().close();
		}catch(Exception f){
			
		}
		
	}


	public void deleteAll() {
		SQLiteDatabase db = this.getReadableDatabase();
		String sql = "DROP TABLE IF EXISTS " + TABLE_REPLY;
				db.execSQL(sql);
	}
	
	public void deleteContents(){
		SQLiteDatabase db = this.getReadableDatabase();
		String sql = "DELETE FROM " + TABLE_REPLY;
				db.execSQL(sql);
	}

	public void deleteTables(SQLiteDatabase db) {
		String CREATE_REPLY_TABLE = "DROP TABLE IF EXISTS " + TABLE_REPLY;
		db.execSQL(CREATE_REPLY_TABLE);
	}

	/**
	 * Timestamp must be in epoch seconds to compare against getTimedOutUser's
	 * currentTimeMillis()/1000.
	 */
	public void addReplyTimer(String id,
			Long timestamp) {

		
		// Once three or more timers have been notified, no new ones are added until the table is
		// cleared.
		if(isNotificationStillAllowed() == false){
			com.quadelia.utilities.Log.e("REPLYTIMER", "REPLYTIMER.addReplyTimer: NOTIF.DENIED");
			return;
		}
		
		// An existing id keeps its original expiry; a repeat call never pushes the deadline back.
		if(doesIDExist(id) == true){
			com.quadelia.utilities.Log.e("REPLYTIMER", "REPLYTIMER.addReplyTimer: IDEXIST.DENIED");
			return;
		}else{
			
			SQLiteDatabase db = this.getReadableDatabase();

			Long expiry = timestamp + TIMEOUT;
			String sql = "INSERT OR REPLACE INTO " + TABLE_REPLY + " (" + KEY_ID
					+ ", " + KEY_TIMESTAMP + ") VALUES (?, ?)";

			com.quadelia.utilities.Log.e("REPLYTIMER", "REPLYTIMER:" + sql);
			
			try {
				com.quadelia.utilities.Log.e("REPLYTIMER", "REPLYTIMER.addReplyTimer:SUCCESS");
				db.execSQL(sql, new Object[] { String.valueOf(id), expiry });
			} catch (Exception e) {
				com.quadelia.utilities.Log.e("REPLYTIMER", "REPLYTIMER.addReplyTimer:FAIL  " + e.getMessage());
				return;
			}
			try {
				
				db.close(); // Closing database connection
								
			} catch (Exception e) {
			}
			
			try{
				db.close();
	
				
				
			}catch(Exception f){
				
			}
			
			
		}
	}
	

	/**
	 * Returns false both for a missing id and for any database error.
	 */
	public boolean doesIDExist(String ID){
		try{
			SQLiteDatabase db = this.getReadableDatabase();
			Long time = System.currentTimeMillis() / 1000;
			
			String sql = "SELECT * FROM " + TABLE_REPLY + " WHERE " + KEY_ID + " = ?";
			Cursor d = db.rawQuery(sql, new String[] { String.valueOf(ID) });
			com.quadelia.utilities.Log.e("REPLYTIMER", "REPLYTIMER.doesIDExist: " + sql);
			
			if(d != null){
				d.moveToFirst();
				// throws when no row matches, which the catch reports as not found
				String id  = d.getString(0);
				com.quadelia.utilities.Log.e("REPLYTIMER", "REPLYTIMER.doesIDExist: true");
				
				d.close();
				db.close();
				return true;
			}else{
				try {
					d.close();
				} catch (Exception e) {
				}
				com.quadelia.utilities.Log.e("REPLYTIMER", "REPLYTIMER.doesIDExist: false");
				db.close();
				return false;
			}
			
		}catch(
				Exception d
				){
			com.quadelia.utilities.Log.e("REPLYTIMER", "REPLYTIMER.get: Failed false: " + d.getMessage());
		return false;
		}
	}
	
	/**
	 * Returns at most one expired, not yet notified id per call and marks it notified; null when
	 * none or on error.
	 */
	public String getTimedOutUser(){

		try{
			String rtn = null;
			SQLiteDatabase db = this.getReadableDatabase();
			Long time = System.currentTimeMillis() / 1000;
			
			// Expiry is compared in seconds; rows set by clearTimers() with 9999999999 never
			// match.
			String sql = "SELECT id FROM " + TABLE_REPLY + " WHERE " + KEY_TIMESTAMP +" < " + time.toString() + " AND " +KEY_NOTIFIED + " = 0";
			Cursor d = db.rawQuery(sql, null);
			com.quadelia.utilities.Log.e("REPLYTIMER", "REPLYTIMER.get: " + sql);
			
			if(d != null){
				d.moveToFirst();
				// With no matching row this throws and the catch returns null, so the marking step
				// only runs when an id was found.
				String id  = d.getString(d.getColumnIndex(KEY_ID));
				rtn = d.getString(0);
				
				com.quadelia.utilities.Log.e("REPLYTIMER", "REPLYTIMER.get: " + rtn);
				
				d.close();
			
				String sql2 = "UPDATE " + TABLE_REPLY + " SET "
						+ KEY_NOTIFIED + " = 1 WHERE " + KEY_ID + " = ?";
				
				try {
					
					db.execSQL(sql2, new Object[] { String.valueOf(id) });
					
				} catch (Exception d2) {
				}
				
				
				db.close();
				return rtn;
				
		
			}else{
				try {
					d.close();
				} catch (Exception d2) {
				}
				
				com.quadelia.utilities.Log.e("REPLYTIMER", "REPLYTIMER.get: NO RESULT");
				return rtn;	
			}
			
		}catch(
				Exception d
				){
			
			com.quadelia.utilities.Log.e("REPLYTIMER", "REPLYTIMER.get: Failed: " + d.getMessage());
		return null;
		}
	
	}
	
	/**
	 * Allows new timers while at most two rows are notified; a query error counts as not allowed.
	 */
	public boolean isNotificationStillAllowed(){
		try{
			SQLiteDatabase db = this.getReadableDatabase();
			
			String sql = "SELECT id FROM " + TABLE_REPLY + " WHERE " + KEY_NOTIFIED +" = 1";
			Cursor d = db.rawQuery(sql, null);
			com.quadelia.utilities.Log.e("REPLYTIMER", "REPLYTIMER.isNotificationStillAllowed: " + sql);
			
			boolean rtn;
			if(d != null){
				com.quadelia.utilities.Log.e("REPLYTIMER", "REPLYTIMER.isNotificationStillAllowed,count: " + d.getCount());
				if(d.getCount() > 2){
					com.quadelia.utilities.Log.e("REPLYTIMER", "REPLYTIMER.isNotificationStillAllowed: FALSE");
					rtn = false;					
				}else{
					com.quadelia.utilities.Log.e("REPLYTIMER", "REPLYTIMER.isNotificationStillAllowed: TRUE");
					rtn = true;
				}
			
		
			}else{
				com.quadelia.utilities.Log.e("REPLYTIMER", "REPLYTIMER.isNotificationStillAllowed: TRUE");
				rtn = true;	
			}
			d.close();
			return rtn;
			
		}catch(
				Exception d
				){
			
			com.quadelia.utilities.Log.e("REPLYTIMER", "REPLYTIMER.isNotificationStillAllowed: FALSE Failed: " + d.getMessage());
		return false;
		}
	
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drop older table if existed
		deleteTables(db);
	}
	
	
	/**
	 * Keeps the row so doesIDExist() still blocks re-adding this id.
	 */
	public void clearTimers(String JID){
		com.quadelia.utilities.Log.e("REPLYTIMER", "REPLYTIMER.clearTimers: " + JID);
		SQLiteDatabase db = this.getReadableDatabase();
		
		
		
		// a far-future timestamp keeps the timer from ever timing out
		String sql = "UPDATE " + TABLE_REPLY + " SET " + KEY_TIMESTAMP + " = 9999999999 WHERE " + KEY_ID+ "= ?";
		
		try{
			db.execSQL(sql, new Object[] { String.valueOf(JID) });
		}catch(Exception e){
		
		}
		db.close();
		
		
		
	}
	
}
