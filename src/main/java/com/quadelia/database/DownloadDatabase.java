/*
 * Keeps a queue of resources to download in the downloaditems table of the "downloads" database.
 * Callers run init to create the table, then add to queue a resource code with a priority and a
 * folder. getItem fetches the eligible item with the lowest priority number, and setAsDownloaded,
 * setAsFailed, setAsMissing or remove then move that item along. Status is stored as text: '0' for
 * new or missing, '1' after a failure and '2' once downloaded. getItem offers only rows with
 * status '0' or '1' and a priority of at most 10, so repeated failures eventually take an item out
 * of rotation.
 */
package com.quadelia.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.quadelia.models.DownloadModel;

import java.io.File;

public class DownloadDatabase extends SQLiteOpenHelper {
	/**
	 * A changed version makes onUpgrade drop the queue table, so init must run again.
	 */
	private static final int DATABASE_VERSION = 120;

	private static final String DATABASE_NAME = "downloads";


	//used to queue downloads
	private static final String TABLE_LOGIN = "downloaditems";

	private static final String KEY_RESOURCECODE = "resourcecode";
	private static final String KEY_TIMESTAMP = "time";
	private static final String KEY_URL = "location";
	private static final String KEY_FOLDER = "folder";	
	private static final String KEY_PRIORITY = "priority";
	private static final String KEY_STATUS = "status";


	
	public DownloadDatabase(Context context) {
		super(context, DATABASE_NAME, null,  DATABASE_VERSION);
		// add uses this to look for the private image file under the app's files directory.
		ctx = context;
	}

	/**
	 * On create on database
	 */
	public void onCreate(SQLiteDatabase db){
	}
	
	
	/**
	 * Init
	 */
	public void init(){
		// resourcecode is the primary key, so each code has at most one queued row.
		String CREATE_LOGIN_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_LOGIN + "("
				+ KEY_RESOURCECODE + " TEXT PRIMARY KEY," 
				+ KEY_TIMESTAMP + " TEXT," 
				+ KEY_URL + " TEXT," 
				+ KEY_STATUS + " TEXT,"
				+ KEY_FOLDER + " TEXT,"
				+ KEY_PRIORITY + " INTEGER)";
		try{
			this.getReadableDatabase().execSQL(CREATE_LOGIN_TABLE);
			this.getReadableDatabase().close();
		}catch(Exception o){}
	}

	
	/**
	 * delete
	 */
	public void deleteAll(){
		// Drops the table itself, unlike deleteContents, so init must run again before the queue
		// is used. Errors are not caught here.
		SQLiteDatabase db = this.getReadableDatabase();
		String sql = "DROP TABLE IF EXISTS " + TABLE_LOGIN;
		db.execSQL(sql);
	}	

	/**
	 * delete
	 */
	public void deleteContents(){
		SQLiteDatabase db = this.getReadableDatabase();
		String sql = "DELETE FROM " + TABLE_LOGIN;
		db.execSQL(sql);
	}	

	/**
	 * Add resource to download queue
	 */
	public void add(String resourcecode, int priority,String folder) {	
		// A code that is blank, or that contains 'null' anywhere, even inside a longer word, is
		// ignored. A null code throws here, outside the try.
		if(resourcecode.contains("null") || resourcecode.trim().length() == 0){
			return;
		}
		try{
			// Codes that contain a slash are rejected too.
			if (resourcecode.trim().equalsIgnoreCase("") || resourcecode.contains("/") || resourcecode == null || resourcecode.equalsIgnoreCase("null")){
				return;
			}
			
			
			// For the private folder, a queued item whose image file is absent is set back to
			// status '0' before the row is rewritten. For example, code abc with no abc.jpg in the
			// files directory is reset. A null folder throws and is only logged.
			if (folder.equalsIgnoreCase("private")){
				//check image exists
				String ImagePath = ctx.getFilesDir().getAbsolutePath()+"/"+resourcecode+".jpg";
				File file = new File(ImagePath);
				if (!file.exists()){										
					setAsMissing(resourcecode);
				}
			}
			

			SQLiteDatabase db = this.getWritableDatabase();
			
			String currentstatus = null;
			// Reading the current status first lets the rewrite keep it. A code that is not yet
			// queued gets '0'.
			currentstatus = getStatus(resourcecode);			
			
			
			// An item already in the queue keeps its stored priority, so adding it again cannot
			// change that priority. For example, an item stored at 3 and added again with 1 stays
			// at 3.
			int currentpriority = getPriority(resourcecode);
			if(currentpriority != Integer.MAX_VALUE){
				priority = currentpriority;
			}
			
			// The timestamp is stored as seconds since the epoch, location is always empty, and
			// priority is joined into the SQL as an integer. INSERT OR REPLACE overwrites the row
			// for the same code.
			String sql = 
					"INSERT OR REPLACE INTO " + TABLE_LOGIN + " (" + 	
							KEY_RESOURCECODE + ", " +
							KEY_TIMESTAMP + ", " + 
							KEY_URL + ", " +
							KEY_STATUS + ", " +
							KEY_PRIORITY + ", " + 
							KEY_FOLDER + ") " +
							"VALUES (?, " + 
							"'" + System.currentTimeMillis() / 1000 + "', " + 
							"'', " + 
							"?, " + 
							priority + ", "+
							"?)";							
			db.execSQL(sql, new Object[]{resourcecode, String.valueOf(currentstatus), folder});
			db.close();
			Log.e("NEWAPI","NEWAPI.ResourceDownloader.addToQueue:"  + resourcecode + "::" + currentstatus);			
		}catch(Exception e){
			
			Log.e("NEWAPI","NEWAPI.ResourceDownloader.addToQueue:" + e.getMessage());
		}
	}
	


	/**
	 * 
	 * @param resourcecode
	 * @return
	 */
	private String getStatus(String resourcecode){
		// Returns '0' when no row matches, so new items start in the same state as missing ones.
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.query(
				TABLE_LOGIN, 
				null, 
				KEY_RESOURCECODE+"=?", 
				new String[]{String.valueOf(resourcecode)}, 
				null, 
				null, 
				null,null);
		if (cursor != null){
			cursor.moveToFirst();	
		}
		if (cursor.getCount()==0){
			cursor.close();
			return "0";
		}else{
			String status = cursor.getString(cursor.getColumnIndex(KEY_STATUS));
			cursor.close();
			return status;
		}
	}

	
	/**
	 * @return stored priority, or Integer.MAX_VALUE if the item is not queued
	 */
	private int getPriority(String resourcecode){
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.query(
				TABLE_LOGIN, 
				null, 
				KEY_RESOURCECODE+"=?", 
				new String[]{String.valueOf(resourcecode)}, 
				null, 
				null, 
				null,null);
		if (cursor != null){
			cursor.moveToFirst();	
		}
		if (cursor.getCount()==0){
			cursor.close();
			return Integer.MAX_VALUE;
		}else{
			int priority = cursor.getInt(cursor.getColumnIndex(KEY_PRIORITY));
			cursor.close();
			return priority;
		}
	}

	/**
	 * 
	 * @return
	 */
	public DownloadModel getItem(){
		//get next item to be downloaded
		DownloadModel dm = null;
		SQLiteDatabase db = this.getReadableDatabase();
		// Only rows with status '0' or '1' and a priority of 10 or lower qualify, lowest number
		// first. For example, an item added at 9 is still offered after one failure raises it to
		// 10, but a second failure raises it to 11 and it is no longer offered.
		Cursor cursor = db.query(TABLE_LOGIN,
				null,
				"(" + KEY_PRIORITY+"<=10" + ") AND (" + KEY_STATUS + "='0' OR " + KEY_STATUS + "='1')", 
				null,
				null,
				null,
				KEY_PRIORITY + " ASC",
				null);
		if (cursor != null){
			cursor.moveToFirst();	
		}
		// Returns null when nothing qualifies. Otherwise only the first row is read, and rows with
		// equal priority come back in no fixed order.
		if (cursor.getCount()==0){
			cursor.close();
		}else{
			dm = new DownloadModel(
					cursor.getString(cursor.getColumnIndex(KEY_RESOURCECODE)),
					cursor.getString(cursor.getColumnIndex(KEY_TIMESTAMP)),
					cursor.getString(cursor.getColumnIndex(KEY_URL)),
					cursor.getString(cursor.getColumnIndex(KEY_STATUS)),
					cursor.getString(cursor.getColumnIndex(KEY_FOLDER)));
			
			Log.e("NEWAPI","NEWAPI.ResourceDownloader.item:"  + cursor.getString(cursor.getColumnIndex(KEY_RESOURCECODE)));
			
			cursor.close();
		}
		return dm;
	}

	/**
	 * Deletes the row for the code, then the row for the code with 'coverphoto' appended, such as
	 * abc and abccoverphoto.
	 */
	public void remove(String resourcecode){	
		//remove item
		SQLiteDatabase db = this.getReadableDatabase();
		String sql = "DELETE FROM " + TABLE_LOGIN + " WHERE " + KEY_RESOURCECODE  + " = ?";
		try{
			db.execSQL(sql, new Object[]{String.valueOf(resourcecode)});
		}catch(Exception e){}
		db.close();
		
		
		/*
		 * clear cover photo
		 */
		SQLiteDatabase db2 = this.getReadableDatabase();
		String sql2 = "DELETE FROM " + TABLE_LOGIN + " WHERE " + KEY_RESOURCECODE  + " = ?";
		try{
			db2.execSQL(sql2, new Object[]{resourcecode + "coverphoto"});
		}catch(Exception e){}
		db2.close();
		
		
	}

	/**
	 * 
	 * @param resourcecode
	 */
	public void setAsDownloaded(String resourcecode){
		//set item status to downloaded
		SQLiteDatabase db = this.getReadableDatabase();
		// Status '2' takes the item out of getItem's selection but leaves the row in place.
		String sql = "UPDATE " + TABLE_LOGIN + " SET " + KEY_STATUS + " = '2' WHERE " + KEY_RESOURCECODE + " = ?";
		try{
			db.execSQL(sql, new Object[]{String.valueOf(resourcecode)});
		}catch(Exception e){}
		db.close();
	}

	
	/**
	 * 
	 * @param resourcecode
	 */
	public void setAsFailed(String resourcecode){
		//set item to failed and lower its priority
		SQLiteDatabase db = this.getReadableDatabase();
		// Each failure adds one to the priority as well as setting status '1', which moves the
		// item later in getItem's order.
		String sql = "UPDATE " + TABLE_LOGIN + " SET " + KEY_STATUS + " = '1', " + KEY_PRIORITY + "=" + KEY_PRIORITY + "+1 WHERE " + KEY_RESOURCECODE + " = ?";
		try{
			db.execSQL(sql, new Object[]{String.valueOf(resourcecode)});
		}catch(Exception e){}
		db.close();
	}

	
	/**
	 * 
	 * @param resourcecode
	 */
	public void setAsMissing(String resourcecode){
		//set item to missing
		SQLiteDatabase db = this.getReadableDatabase();
		// Status '0' makes the item eligible for getItem again if its priority is still 10 or
		// lower.
		String sql = "UPDATE " + TABLE_LOGIN + " SET " + KEY_STATUS + " = '0' WHERE " + KEY_RESOURCECODE + " = ?";
		try{
			db.execSQL(sql, new Object[]{String.valueOf(resourcecode)});
		}catch(Exception e){}
		db.close();
	}
	
	
	/**
	 * Drops the queue on any version change, and the table comes back only through init.
	 */
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
		deleteTables(db);
	}


	/**
	 * 
	 * @param db
	 */
	public void deleteTables(SQLiteDatabase db){
		String sql = "DROP TABLE IF EXISTS " + TABLE_LOGIN;
		db.execSQL(sql);
	}

	
	
	/**
	 * Set per instance by the constructor.
	 */
	Context ctx;

	
	
	
}
