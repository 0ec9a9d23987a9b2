/*
 * Stores distribution-list contacts in one SQLite table inside the "distributionlists" database.
 * onCreate builds nothing, so callers must run init to create the table before add, getCount,
 * getItems or exists. A version change drops the table through onUpgrade, and init must then
 * rebuild it. add writes one row per id with INSERT OR REPLACE and stamps it with the current
 * time, and getItems uses that time to return the rows newest first as contactModel objects. The
 * favourite setters, deleteContact and exists match rows by username, while setUserFirstName
 * matches by id.
 */
package com.quadelia.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.quadelia.models.contactModel;

import java.util.ArrayList;
import java.util.List;

public class DistributionListDatabase extends SQLiteOpenHelper {
	/**
	 * Raising this number makes the helper call onUpgrade, which drops the table, so stored rows
	 * are lost until init runs and data is added again.
	 */
	private static final int DATABASE_VERSION = 12;

	private static final String DATABASE_NAME = "distributionlists";


	//used to group contact items
	private static final String 
		
		KEY_MOBILE = "mobile",
		KEY_USERNAME = "username",
		KEY_FIRSTNAME = "firstname",
		KEY_LASTNAME = "lastname",
		KEY_EMAIL = "email",
		KEY_SNIPPET = "snippet",
		KEY_PATH = "path",
		KEY_STATUS = "status",
		KEY_TYPE = "type",
		KEY_BITMAP = "bitmap",
		KEY_MODIFIED = "modified",
		KEY_LISTID =  "listid",
		KEY_STAT = "stat",
		KEY_CONTACTSTATUS = "contactstatus",
		KEY_TAGS = "tags",
		KEY_FAVORITE = "favorite",
		KEY_ID = "id",
		KEY_SESSION = "updatesession",
		KEY_TILELETTER = "tileletter",
		KEY_TILECOLOR = "tilecolor",
		TABLE_CONTACTS = "distributionlist";
	
	
	/**
	 * Copied into the updatesession column of every row that add writes. No method here changes
	 * it, so each row gets the empty string.
	 */
	private String UpdateSession  = "";
	
	
	
	
	public DistributionListDatabase(Context context) {
		super(context, DATABASE_NAME, null,  DATABASE_VERSION);
		// The field is static, so the last helper constructed sets the context that getItems hands
		// to TagsDatabase for every instance.
		ctx = context;
	}

	
	
	/**
	 * Drops the whole table instead of deleting rows, so init must run again before any other
	 * method. Errors are swallowed.
	 */
	public void deleteAll(){
		try{
			SQLiteDatabase db = this.getReadableDatabase();	
			String sql = "DROP TABLE IF EXISTS " + TABLE_CONTACTS;
			db.execSQL(sql);
		}catch(Exception p){
			
		}
	}
	
	
	/**
	 * On create on database
	 */
	public void onCreate(SQLiteDatabase db){
	
	}


	public void init(){
		// The column defaults fill what add does not: favorite starts as 'false', tilecolor as '0'
		// and modified as 0. id is the primary key, so a second add with the same id replaces the
		// first row.
		String CREATE_CONTACTS_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_CONTACTS + "("
				+ KEY_MOBILE + " TEXT," + 
				KEY_USERNAME + " TEXT," + 
				KEY_FIRSTNAME + " TEXT," +
				KEY_LASTNAME + " TEXT," +
				KEY_EMAIL + " TEXT," + 
				KEY_SNIPPET + " TEXT," + 
				KEY_PATH + " TEXT," + 
				KEY_STATUS + " TEXT," + 
				KEY_TYPE + " TEXT," + 
				KEY_ID + " TEXT PRIMARY KEY," + 
				KEY_BITMAP + " TEXT," +
				KEY_STAT + " TEXT," +			
				KEY_FAVORITE + " TEXT DEFAULT 'false'," +
				KEY_SESSION + " TEXT DEFAULT ''," +
				KEY_TAGS + " TEXT DEFAULT ''," +
				KEY_TILELETTER + " TEXT DEFAULT ''," +
				KEY_TILECOLOR + " TEXT DEFAULT '0'," +
				KEY_LISTID + " TEXT DEFAULT ''," +
				KEY_MODIFIED + " INTEGER DEFAULT 0," +
				KEY_CONTACTSTATUS + " TEXT)";
		try{
			// CREATE TABLE IF NOT EXISTS lets repeated calls pass without error. Any failure is
			// ignored, so a missing table shows up only as errors in later queries.
			this.getReadableDatabase().execSQL(CREATE_CONTACTS_TABLE);
			this.getReadableDatabase().close();
		}catch(Exception o){}
	}

	
	
	/**
	 * @return number of stored contacts
	 */
	public int getCount(){
		int count = 0;
		SQLiteDatabase db = this.getReadableDatabase();
		// Every column and every row is fetched just to read the row count from the cursor.
		Cursor cr = db.query(
				TABLE_CONTACTS, 
				null, 
				null, 
				null, 
				null, 
				null, 
				null);
		if (cr != null){
			count = cr.getCount();
			try{
        		cr.close();
        	}catch(Exception c){}
		}
		return count;
     }

	
	public void add(String mobile,
			String username,
			String firstname,
			String lastname,
			String email,
			String snippet,
			String path,
			String status,
			String type,
			String id,
			String bitmap,
			String stat,
			String contactstatus,
			String tiletext,
			String tilecolor,
			String listid) {		

		// Rows with a blank id or a blank first name are skipped without notice. A null id or
		// first name throws here, before the try, and reaches the caller.
		if (id.trim().equalsIgnoreCase("") || firstname.trim().equalsIgnoreCase("")) {
			return;
		}

		try {

			SQLiteDatabase db = this.getReadableDatabase();

			// apostrophes are stored as <apos>
			String user = username.replace("'", "<apos>");
			String lname = lastname.replace("'", "<apos>");
			// %20 in the first and last names becomes a space, so 'Ana%20Maria' is stored as 'Ana
			// Maria'. The first name keeps any apostrophe exactly as given.
			String fname = firstname.replace("%20", " ");
			String lastnam = lname.replace("%20", " ");
			// favorite and tags are written as empty strings, so replacing an existing row resets
			// its favourite flag and tags instead of keeping them.
			String favorite = "";
			String currenttags = "";

			// modified is the current time in milliseconds, joined into the SQL text. The other 19
			// values go through placeholders. INSERT OR REPLACE removes any row with the same id
			// before inserting.
			String sql = "INSERT OR REPLACE INTO distributionlist ("
					+ "mobile, "
					+ "username, "
					+ "firstname,"
					+ "lastname,"
					+ "email,"
					+ "snippet,"
					+ "path,"
					+ "status,"
					+ "type,"
					+ "id,"
					+ "bitmap,"
					+ "stat,"
					+ "contactstatus,"
					+ "favorite,"
					+ "updatesession,"
					+ "tags,"
					+ "tileletter,"
					+ "tilecolor,"
					+ "listid,"
					+ "modified) VALUES ("
					+ "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, "
					+ System.currentTimeMillis() + ")";
			// String.valueOf turns a null argument into the four-letter text null, not an SQL
			// NULL.
			db.execSQL(sql, new Object[]{
					String.valueOf(mobile),
					user,
					fname,
					lastnam,
					String.valueOf(email),
					String.valueOf(snippet),
					String.valueOf(path),
					String.valueOf(status),
					String.valueOf(type),
					id,
					String.valueOf(bitmap),
					String.valueOf(stat),
					String.valueOf(contactstatus),
					favorite,
					String.valueOf(this.UpdateSession),
					currenttags,
					String.valueOf(tiletext),
					String.valueOf(tilecolor),
					String.valueOf(listid)});
			db.close();
		} catch (Exception e) {
		}
	}
	

	
	/**
	 * 
	 * @param userid
	 */
	public void setAsFavorite(String userid){
		try{
			SQLiteDatabase db = this.getReadableDatabase();		
			Log.e("FAVORITES","FAVORITES:set()"+userid);
			// Matches on username, not id, so every row with that username is marked. The flag is
			// stored as the text 'true'.
			String sql = "UPDATE " + TABLE_CONTACTS + " SET " + KEY_FAVORITE + " = 'true' WHERE " + KEY_USERNAME + " = ?";
			try{
				db.execSQL(sql, new Object[]{String.valueOf(userid)});
			}catch(Exception e){
				Log.e("FAVORITES","FAVORITES:"+e.getMessage());				
			}
			db.close();					
		}catch(Exception e){}
	}
	
	/**
	 * 
	 * @param userid
	 */
	public void setAsNotFavorite(String userid){
		try{
			SQLiteDatabase db = this.getReadableDatabase();		
			Log.e("FAVORITES","FAVORITES:unset()"+userid);
			// Uses the same username match as setAsFavorite and writes 'false', which is also the
			// column default.
			String sql = "UPDATE " + TABLE_CONTACTS + " SET " + KEY_FAVORITE + " = 'false' WHERE " + KEY_USERNAME + " = ?";
			try{
				db.execSQL(sql, new Object[]{String.valueOf(userid)});
			}catch(Exception e){
				Log.e("FAVORITES","FAVORITES:"+e.getMessage());
			}
			db.close();					
		}catch(Exception e){}
	}

	
	/**
	 * 
	 * @param userid
	 * @param firstname
	 */
	public void setUserFirstName(String userid,String firstname){
		try{
			SQLiteDatabase db = this.getReadableDatabase();		
			// Unlike the favourite setters, this matches the id column. The new name is stored
			// without the %20 replacement that add applies.
			String sql = "UPDATE " + TABLE_CONTACTS + " SET " + KEY_FIRSTNAME + " = ? WHERE " + KEY_ID + " = ?";
			try{
				db.execSQL(sql, new Object[]{String.valueOf(firstname), String.valueOf(userid)});
			}catch(Exception e){
				
			}
			db.close();					
		}catch(Exception e){}
	}
	
 
    /*
     * delete table
     */
    public void dropTables(){
    	try{
			SQLiteDatabase db = this.getReadableDatabase();
			// There is no IF EXISTS here, so this fails when the table is already gone, and that
			// error is swallowed.
			String sql = "DROP TABLE " + TABLE_CONTACTS;
			db.execSQL(sql);
    	}catch(Exception ss){}
	}
    
	/**
	 * 
	 * @return
	 */
	public List<contactModel> getItems() {
		// Relies on the static ctx, so a DistributionListDatabase must have been constructed
		// before this runs.
		TagsDatabase tagsdb = new TagsDatabase(ctx);
		tagsdb.init();
		List<contactModel> list = new ArrayList<contactModel>();
		SQLiteDatabase db = this.getReadableDatabase();
		// Sorting by modified in descending order puts the most recently added or replaced rows
		// first.
		Cursor cr = db.query(TABLE_CONTACTS, null, null, null, null, null, KEY_MODIFIED + " DESC");		
		cr.moveToFirst();
		while (!cr.isAfterLast()) {
			// <apos> in the stored names is turned back into an apostrophe. A null first name or
			// last name in a row throws at this point.
			contactModel cm = new contactModel(
					cr.getString(cr.getColumnIndex(KEY_MOBILE)),
					cr.getString(cr.getColumnIndex(KEY_USERNAME)),
					cr.getString(cr.getColumnIndex(KEY_FIRSTNAME)).replace("<apos>", "'"),
					cr.getString(cr.getColumnIndex(KEY_LASTNAME)).replace("<apos>", "'"),
					cr.getString(cr.getColumnIndex(KEY_EMAIL)),
					cr.getString(cr.getColumnIndex(KEY_SNIPPET)),
					cr.getString(cr.getColumnIndex(KEY_PATH)),
					cr.getString(cr.getColumnIndex(KEY_STATUS)),
					cr.getString(cr.getColumnIndex(KEY_TYPE)),
					cr.getString(cr.getColumnIndex(KEY_ID)),
					cr.getString(cr.getColumnIndex(KEY_MOBILE)),
					cr.getString(cr.getColumnIndex(KEY_BITMAP)),
					cr.getString(cr.getColumnIndex(KEY_STAT)),
					cr.getString(cr.getColumnIndex(KEY_CONTACTSTATUS)),
					cr.getString(cr.getColumnIndex(KEY_TAGS)),
					cr.getString(cr.getColumnIndex(KEY_TILELETTER)),
					cr.getString(cr.getColumnIndex(KEY_TILECOLOR))
					);
			// Fields the constructor does not take are set afterwards. color and letter are filled
			// from the same tile columns passed to the constructor.
			cm.isFavorite = cr.getString(cr.getColumnIndex(KEY_FAVORITE));
			cm.listId = cr.getString(cr.getColumnIndex(KEY_LISTID));
			cm.color = cr.getString(cr.getColumnIndex(KEY_TILECOLOR));
			cm.letter = cr.getString(cr.getColumnIndex(KEY_TILELETTER));
			list.add(cm);
			cr.moveToNext();
		}
		cr.close();
		return list;
	}


	/**
	 * Any version change drops the table without moving rows across. Because onCreate is empty,
	 * the table comes back only when init runs.
	 */
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		deleteTables(db);
	}


	/**
	 * 
	 * @param db
	 */
	public void deleteTables(SQLiteDatabase db){
		try{
			String sql = "DROP TABLE IF EXISTS " + TABLE_CONTACTS;
			db.execSQL(sql);
		}catch(Exception w){
		}
	}


	/**
	 * Deletes by username, so every row sharing that username is removed. Errors are swallowed.
	 */
	public void deleteContact(String userid) {
		try{
			// delete item
			SQLiteDatabase db = this.getReadableDatabase();		
			String sql = "DELETE FROM " + TABLE_CONTACTS + " WHERE " + KEY_USERNAME + "=?";
			db.execSQL(sql, new Object[]{String.valueOf(userid)});
		}catch(Exception n){}
	}

	
	
	/**
	 * 
	 * @param username
	 * @return
	 */
	public Boolean exists(String username){
		// Stays false when the table is empty or when the query throws.
		Boolean item = false;
		try{
			SQLiteDatabase db = this.getReadableDatabase();
			// Scans every row in Java with a case-insensitive compare, so 'Bob' matches a stored
			// 'bob'. The loop keeps going after a match and logs each one.
			Cursor cr = db.query(TABLE_CONTACTS, null, null, null, null, null, null);
			cr.moveToFirst();
			while (!cr.isAfterLast()) {
				if (cr.getString(cr.getColumnIndex(KEY_USERNAME)).equalsIgnoreCase(username)){
					Log.e("RECENT","RECENT.REG.usernameExists:"+username);
					Log.e("RECENT","RECENT.REG.usernameExists:"+cr.getString(cr.getColumnIndex(KEY_USERNAME)));
					item = true;
				}
				cr.moveToNext();
			}
			cr.close();
		}catch(Exception p){
			item = false;
		}
		return item;
	}
	
	
	
	/**
	 * Shared by all instances, and each constructor overwrites it.
	 */
	static Context ctx;
}
