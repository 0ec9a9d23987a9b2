/*
 * Stores group membership rows in the groups table of the "groupmembers" database, one row for
 * each pair of group code and user code. init must run first, because onCreate creates nothing,
 * and any version change drops the table. add and remove build the row key by joining the two
 * codes with <item>, so adding the same pair again replaces its row. getMembers returns every
 * member of one group and removeAllMembers deletes them, while getMember looks up a user across
 * all groups.
 */
package com.quadelia.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quadelia.models.GroupMember;

import java.util.ArrayList;
import java.util.List;

public class GroupMembersDatabase extends SQLiteOpenHelper {
	/**
	 * Changing this value drops the table through onUpgrade.
	 */
	public static final int DATABASE_VERSION = 120;

	private static final String DATABASE_NAME = "groupmembers";


	//used to group member items
	private static final String 
	
		TABLE_GROUPMEMBERS = "groups",
		
		KEY_CONCAT = "concat",
		KEY_GROUPCODE = "groupcode",
		KEY_USERCODE = "usercode",
		KEY_USERNAME = "username",
		KEY_FIRSTNAME = "firstname",
		KEY_LASTNAME = "lastname",
		KEY_AVATAR= "avatar",
		KEY_MOOD= "mood",
		KEY_MOODCODE= "moodcode",
		KEY_STATUS = "status",
		KEY_PERMISSION = "permission";
	
	
	public GroupMembersDatabase(Context context) {
		super(context, DATABASE_NAME, null,  DATABASE_VERSION);
		ctx = context;
	}

	/**
	 * Creates nothing, so the table exists only after init runs.
	 */
	public void onCreate(SQLiteDatabase db){
	}


	/**
	 * Drops the table, so init must run again. deleteContents keeps the table and removes only its
	 * rows.
	 */
	public void deleteAll(){
		SQLiteDatabase db = this.getReadableDatabase();
		String sql = "DROP TABLE IF EXISTS " + TABLE_GROUPMEMBERS;
		db.execSQL(sql);
	}

	/**
	 * delete
	 */
	public void deleteContents(){
		SQLiteDatabase db = this.getReadableDatabase();
		String sql = "DELETE FROM " + TABLE_GROUPMEMBERS;
		db.execSQL(sql);
	}	

	public void init(){
		// concat is the primary key, so INSERT OR REPLACE in add keeps one row for each group and
		// user pair.
		String CREATE_GROUP_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_GROUPMEMBERS + "("
				+ KEY_CONCAT + " TEXT PRIMARY KEY," +
				KEY_GROUPCODE + " TEXT," + 
				KEY_USERCODE + " TEXT," + 
				KEY_USERNAME + " TEXT," + 
				KEY_FIRSTNAME + " TEXT," + 
				KEY_LASTNAME + " TEXT," + 
				KEY_AVATAR + " TEXT," + 
				KEY_MOOD + " TEXT," + 
				KEY_MOODCODE + " TEXT," + 
				KEY_STATUS + " TEXT," + 
				KEY_PERMISSION + " TEXT)"; 
		// Errors here are not caught and reach the caller.
		this.getReadableDatabase().execSQL(CREATE_GROUP_TABLE);
		this.getReadableDatabase().close();
	}


	public void add( 		
			String groupcode,
			String usercode,
			String username,
			String firstname, 
			String lastname,
			String avatar,
			String mood,
			String moodcode,
			String status,
			String permission){
		
		// For example, group g1 and user u7 give the key 'g1<item>u7'. remove builds the same
		// string, so both methods must receive the codes in the same form, and null codes become
		// the text null.
		String concat = groupcode+"<item>"+usercode;
		SQLiteDatabase db = this.getReadableDatabase();
		String sql = "INSERT OR REPLACE INTO " + TABLE_GROUPMEMBERS + " ("	+ 
				KEY_CONCAT + ", " + 
				KEY_GROUPCODE+", "+ 
				KEY_USERCODE+"," + 
				KEY_USERNAME+"," + 
				KEY_FIRSTNAME+"," + 
				KEY_LASTNAME+"," +
				KEY_AVATAR+"," +
				KEY_MOOD+"," +
				KEY_MOODCODE+"," +
				KEY_STATUS+"," +
				KEY_PERMISSION+") " + 
				"VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		try{
			// String.valueOf stores a null argument as the text null. The database is closed only
			// when the insert succeeds.
			db.execSQL(sql, new Object[]{
					concat,
					String.valueOf(groupcode),
					String.valueOf(usercode),
					String.valueOf(username),
					String.valueOf(firstname),
					String.valueOf(lastname),
					String.valueOf(avatar),
					String.valueOf(mood),
					String.valueOf(moodcode),
					String.valueOf(status),
					String.valueOf(permission)});
			db.close();
		}catch(Exception e){}
	}
	
	
		
	/**
	 * 
	 * @param groupcode
	 * @param usercode
	 */
	public void remove(String groupcode,String usercode){
		// Removes one membership, and the user's rows in other groups stay.
		String concat = groupcode+"<item>"+usercode;
		SQLiteDatabase db = this.getReadableDatabase();
		String sql = "DELETE FROM " + TABLE_GROUPMEMBERS + " WHERE " + 
				KEY_CONCAT + " = ?";
		try{
			db.execSQL(sql, new Object[]{concat});
			db.close();
		}catch(Exception e){}
	}
	
	
	/**
	 * 
	 * @param groupcode
	 */
	public void removeAllMembers(String groupcode){
		SQLiteDatabase db = this.getReadableDatabase();
		String sql = "DELETE FROM " + TABLE_GROUPMEMBERS + " WHERE " + 
				KEY_GROUPCODE + " = ?";
		try{
			db.execSQL(sql, new Object[]{String.valueOf(groupcode)});
			db.close();
		}catch(Exception e){}
	}




	/**
	 * 
	 * @param groupcode
	 * @return
	 */
	public List<GroupMember> getMembers(String groupcode) {
		List<GroupMember> items = new ArrayList<GroupMember>();
		SQLiteDatabase db = this.getReadableDatabase();
		// Rows come back in no fixed order.
		Cursor cr = db.query(
				TABLE_GROUPMEMBERS, 
				null, KEY_GROUPCODE+"=?",
				new String[]{String.valueOf(groupcode)}, 
				null, 
				null, 
				null);		
		cr.moveToFirst();
		while (!cr.isAfterLast()) {
			GroupMember item = new GroupMember(
					cr.getString(cr.getColumnIndex(KEY_GROUPCODE)),
					cr.getString(cr.getColumnIndex(KEY_USERCODE)),
					cr.getString(cr.getColumnIndex(KEY_USERNAME)),
					cr.getString(cr.getColumnIndex(KEY_FIRSTNAME)),
					cr.getString(cr.getColumnIndex(KEY_LASTNAME)),
					cr.getString(cr.getColumnIndex(KEY_AVATAR)),
					cr.getString(cr.getColumnIndex(KEY_MOOD)),
					cr.getString(cr.getColumnIndex(KEY_MOODCODE)),
					cr.getString(cr.getColumnIndex(KEY_STATUS)),
					cr.getString(cr.getColumnIndex(KEY_PERMISSION)));
			items.add(item);
			cr.moveToNext();
		}
		cr.close();	
		return items;
	}



	/**
	 * Searches all groups by user code. When the user belongs to several groups, the loop
	 * overwrites item on each row, so the last row the cursor returns wins. Returns null when
	 * nothing matches.
	 */
	public GroupMember getMember(final String usercode) {
		SQLiteDatabase db = this.getReadableDatabase();
		GroupMember item = null;
		Cursor cr = db.query(TABLE_GROUPMEMBERS, 
				null, KEY_USERCODE+"=?",
				new String[]{String.valueOf(usercode)}, 
				null, 
				null, 
				null);		
		cr.moveToFirst();
		while (!cr.isAfterLast()) {
			item = new GroupMember(
					cr.getString(cr.getColumnIndex(KEY_GROUPCODE)),
					cr.getString(cr.getColumnIndex(KEY_USERCODE)),
					cr.getString(cr.getColumnIndex(KEY_USERNAME)),
					cr.getString(cr.getColumnIndex(KEY_FIRSTNAME)),
					cr.getString(cr.getColumnIndex(KEY_LASTNAME)),
					cr.getString(cr.getColumnIndex(KEY_AVATAR)),
					cr.getString(cr.getColumnIndex(KEY_MOOD)),
					cr.getString(cr.getColumnIndex(KEY_MOODCODE)),
					cr.getString(cr.getColumnIndex(KEY_STATUS)),
					cr.getString(cr.getColumnIndex(KEY_PERMISSION)));
			cr.moveToNext();
		}
		cr.close();	
		return item;
	}





	/**
	 * A version change drops the table with its rows, and init is needed to create it again.
	 */
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
		deleteTables(db);
	}


	public void deleteTables(SQLiteDatabase db){
		String sql = "DROP TABLE IF EXISTS " + TABLE_GROUPMEMBERS;
		db.execSQL(sql);
	}



	/**
	 * Set by the constructor.
	 */
	Context ctx;
}
