/*
 * Caches chat messages in one SQLite table whose columns are all TEXT. onCreate builds nothing, so
 * init must run first, and an upgrade drops the table so init must run again. update replaces a
 * contact's stored rows with at most 30 entries from a list. insertMessage and addX append single
 * rows, and getConversation and getLastMessage read rows back. Rows are matched by contact alone
 * in some methods and by the username+contact concatenation in others. Every write method except
 * deleteContents catches its exceptions.
 */
package com.quadelia.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.quadelia.models.chatModel;
import com.quadelia.utilities.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ChatDatabase extends SQLiteOpenHelper {
	// Database Version
	private static final int DATABASE_VERSION = 120;
	// Database Name
	private static final String DATABASE_NAME = "chat";
	// Chat table name
	private static final String TABLE_CHAT = "chats";
	private static final int MAX_COUNT = 5000;
	// Chat table column names
	private static final String KEY_CONTENT = "content";
	private static final String KEY_USERNAME = "username";
	private static final String KEY_CONTACT = "contact";
	/**
	 * Holds username and contact joined with no separator, so "ann"+"bob" and "an"+"nbob" both
	 * give "annbob". getCount and getLastMessage match on this column.
	 */
	private static final String KEY_CONCAT = "concat";
	private static final String KEY_TIMESTAMP = "timestamp";
	private static final String KEY_OWNER = "owner";
	private static final String KEY_VIA = "via";
	private static final String KEY_MID = "mid";
	private static final String KEY_READSTATUS = "readstatus";
	private static final String KEY_READTIME = "readtime";
	
	private static final String KEY_TYPE = "chattype"; // message type, e.g. for photo chats
	
	String gsql;
	SQLiteDatabase gdb;
	SQLiteStatement gstmt;

	public ChatDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	// bind values the way they were written as text before: null becomes "null"
	private static Object[] bindArgs(String... values) {
		Object[] args = new Object[values.length];
		for (int i = 0; i < values.length; i++) {
			args[i] = String.valueOf(values[i]);
		}
		return args;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

	}

	/**
	 * Creates the table if it is absent, then closes the handle. Call this before any read or
	 * write, since onCreate leaves the database empty.
	 */
	public void init() {
		String CREATE_CONTACTS_TABLE = "CREATE TABLE IF NOT EXISTS "
				+ TABLE_CHAT + "(" + KEY_CONCAT + " TEXT,"
				+ KEY_CONTACT + " TEXT,"
				+ KEY_USERNAME + " TEXT,"
				+ KEY_OWNER + " TEXT,"
				+ KEY_TIMESTAMP + " TEXT," 
				+ KEY_VIA +" TEXT," 
				+ KEY_MID +" TEXT,"
				+ KEY_READSTATUS +" TEXT,"
				+ KEY_READTIME + " TEXT,"
				+ KEY_CONTENT + " TEXT,"
				+ KEY_TYPE + " TEXT"
				+ ")";
		try{getReadableDatabase().execSQL(CREATE_CONTACTS_TABLE);
			getReadableDatabase().close();
			}catch(Exception e){}
	}

	/**
	 * Counts the rows whose concat equals username+contact. Unlike the write methods, this throws
	 * if the table is missing.
	 */
	public int getCount(String username, String contact) {
		SQLiteDatabase db = this.getReadableDatabase();
		String where = KEY_CONCAT + "=?";
		Cursor cr = db.query(TABLE_CHAT, null,
				where,
				new String[] {username + contact}, null, null, null);
		int count = cr.getCount();
		cr.close();
		return count;
	}
	
	/**
	 * Replaces a contact's stored rows with the last 30 elements of input, taken in reverse order.
	 */
	public void update(String username, String contact,
			List<chatModel> input)
	{
		List<chatModel> c = new ArrayList<chatModel>();
		c.addAll(input);
		Collections.reverse(c);
		try{
			// subList throws when fewer than 30 entries exist, and the catch then keeps the whole
			// reversed list, so c holds at most 30 entries. Example: with 45 inputs, the rows
			// written are input[44] down to input[15].
			c= c.subList(0,30);
		}catch(Exception e){}
			
		Log.e("GETTING CONVERSATION: ", "GCFD.update:" + username +"="+contact); 
		Log.e("GETTING CONVERSATION: ", "GCFD.update.size:" + c.size());
		try {
		List<chatModel> cs = new ArrayList<chatModel>();
		cs.addAll(c);
		Log.e("CHATMANAGER", "CHATMANAGER.inputsize:" + c.size());
		SQLiteDatabase db = this.getReadableDatabase();
		
		this.getCount(username, contact);
		
		// Removes every row for this contact, under any username, before the rows are rewritten.
		// An exception partway through leaves only the rows inserted so far.
		this.delete(username, contact);
		
		for (int i=0; c.size()>i;i++){
			
			 if(MAX_COUNT > i)
			 {
			
				 String content = c.get(i).getMessage();
				 // Single quotes are turned into double quotes in the stored text, even though the
				 // value is bound as a parameter.
				 content = content.replace("'", "\"");
				 String timestamp = c.get(i).getTimestamp()+"";
				 String owner = c.get(i).getOwner(); 
				 String via = c.get(i).getVia();
				 String mid = c.get(i).getMid();
				 String rs = c.get(i).getReadstatus();
				 String rt = c.get(i).getReadtime();
				 String type = c.get(i).getType();
	
				// Pending, separator, loading-image and SMS entries are never saved.
				if(
					(!"mepending".equalsIgnoreCase(owner))
					&& (!"separator".equalsIgnoreCase(owner))
					&& (!"imagepending".equalsIgnoreCase(type))  // habang naglolodload
					&& (!"sms".equalsIgnoreCase(via))
					&& (!"smscross".equalsIgnoreCase(via))
				   )
				{
				
				String sql = "INSERT INTO " 
				+TABLE_CHAT+ " (" 
				+KEY_CONTENT+", "+ KEY_USERNAME+", "+KEY_CONTACT+", "+KEY_CONCAT+", "+KEY_TIMESTAMP+", "
				+KEY_OWNER+", "+KEY_VIA+", "
				+KEY_MID+", "
				+KEY_READSTATUS+", "
				+KEY_READTIME+", "
				+KEY_TYPE
				+")" 
				+" VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
				 
						db.execSQL(sql, bindArgs(content, username, contact, username+contact, timestamp, owner, via, mid, rs, rt, type));
						
				}
			
			 }//if max
			
		}
		
		// The handle is closed only on success; an exception skips this line and is swallowed by
		// the empty catch.
		db.close();

		} catch (Exception e) {
		}//catch
	}
	
	/**
	 * Appends one row with owner set to contact, mid "noid", read status and read time "0", and
	 * type taken from savedas. Unlike update, it applies no pending or SMS filter.
	 */
	public void insertMessage(String username,String contact,String message,String timestamp,String savedas,String via)
	{
		
		try{
			Log.e("GETTING CONVERSATION: ", "GCFD.update.insertMessage:" + username +"="+contact); 
			SQLiteDatabase db = this.getReadableDatabase();
			
					 String content = message;
					 String timestamp2 = timestamp;
					 String owner = contact; 
					 String mid = "noid";
					 String rs = "0";
					 String rt = "0";
					
					String type = savedas;
					
				
				String sql = "INSERT INTO " 
				+TABLE_CHAT+ " (" 
				+KEY_CONTENT+", "+ KEY_USERNAME+", "+KEY_CONTACT+", "+KEY_CONCAT+", "+KEY_TIMESTAMP+", "
				+KEY_OWNER+", "+KEY_VIA+", "
				+KEY_MID+", "
				+KEY_READSTATUS+", "
				+KEY_READTIME+", "
				+KEY_TYPE
				+")" 
				+" VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
				 
						db.execSQL(sql, bindArgs(content, username, contact, username+contact, timestamp2, owner, via, mid, rs, rt, type));
						
	
		}catch(Exception e){}
		
	}

	/**
	 * Writes only content, username, contact, concat, timestamp, owner and read status; via, mid,
	 * read time and type stay SQL NULL.
	 */
	public void addX(String username,String contact, String msg,  String readstatus) {
		try{
		SQLiteDatabase db = this.getReadableDatabase();
		
		 	String content = msg;
			 // The timestamp is epoch seconds as text, so 1700000000123 ms gives "1700000000".
			 String timestamp = ""+(System.currentTimeMillis()/1000);
			 String owner = contact; 

			 Log.e("["+username + contact+"]ADDING CHAT TO DATABASE: ", content);
			String sql = "INSERT INTO " 
			+TABLE_CHAT+ " (" 
			+KEY_CONTENT+", "+ KEY_USERNAME+", "+KEY_CONTACT+", "+KEY_CONCAT+", "+KEY_TIMESTAMP+", "
			+KEY_OWNER+", "
			+KEY_READSTATUS
			+")" 
			+" VALUES (?, ?, ?, ?, ?, ?, ?)";
			 
					db.execSQL(sql, bindArgs(content, username, contact, username+contact, timestamp, owner, readstatus));
					}catch(Exception e){}
			
		
	}
	
	/**
	 * Removes every row whose mid equals id, across all contacts; every row added by insertMessage
	 * shares mid "noid".
	 */
	public void deleteById(String id) {

		try{
		SQLiteDatabase db = this.getReadableDatabase();
		String DELETE = "DELETE FROM " + TABLE_CHAT + " WHERE "+KEY_MID +
		"=?";
		db.execSQL(DELETE, bindArgs(id));
		}catch(Exception e){}
		
	}

	/**
	 * Filters on contact only; username appears just in the log line.
	 */
	public void delete(String username, String contact) {

		try {
			
			SQLiteDatabase db = this.getReadableDatabase();
			String sql = "DELETE FROM " + TABLE_CHAT + " WHERE "+ KEY_CONTACT+"=?";
			db.execSQL(sql, bindArgs(contact));
			Log.e("CHATDELETE","CHATDELETE: Done."+username+":"+contact);
		} catch (Exception e) {
			Log.e("CHATDELETE","CHATDELETE: "+e.getMessage());
		}
	}

	/**
	 * Returns a contact's rows, matched on contact alone, skipping rows with empty content, in
	 * reversed cursor order. It returns null rather than an empty list when no row matches
	 * username+contact, even if rows for the contact exist under another username.
	 */
	public List<chatModel> getConversation(String username, String contact) {
		Log.e("GETTING CONVERSATION: ", "GCFD.get:" + username +"="+contact); 
		List<chatModel> out = new ArrayList<chatModel>();

		SQLiteDatabase db = this.getReadableDatabase();
		String where = KEY_CONTACT + " = ?";
		Cursor cr = db.query(TABLE_CHAT, null,
				where,
				new String[] {String.valueOf(contact)}, null, null,null);
		Log.e("GETTING CONVERSATION: ", "GCFD.chatCount:" + cr.getCount()); 
		cr.moveToFirst();
		while (!cr.isAfterLast()) {
			if(!cr.getString(cr.getColumnIndex(KEY_CONTENT)).equalsIgnoreCase(""))
			{
			out.add(new chatModel(cr.getString(cr
							.getColumnIndex(KEY_CONTENT)),
							cr.getString(cr.getColumnIndex(KEY_OWNER)), 
							cr.getString(cr.getColumnIndex(KEY_TIMESTAMP)),
							Long.parseLong(cr.getString(cr.getColumnIndex(KEY_TIMESTAMP))),
							cr.getString(cr.getColumnIndex(KEY_VIA)),
							cr.getString(cr.getColumnIndex(KEY_MID)),
							cr.getString(cr.getColumnIndex(KEY_READSTATUS)),
							cr.getString(cr.getColumnIndex(KEY_READTIME)),
							cr.getString(cr.getColumnIndex(KEY_TYPE))
							));
			
			}
			cr.moveToNext();
		}
		cr.close();
		if (this.getCount(username, contact) > 0) {
			Log.e("CHATMANAGER", "CHATMANAGER.outputsize:" + out.size());
			Collections.reverse(out);

		} else {
			out = null;
		}
		return out;
	}
	
	/**
	 * Returns {content, timestamp} of the newest non-empty message for username+contact, or
	 * {"",""} when there is none. Content containing both <img> and </img> is reported as "Photo".
	 */
	public String[] getLastMessage(String username, String contact)
	{
		SQLiteDatabase db = this.getReadableDatabase();
		String[] data = {"",""};
		
		String where = KEY_CONCAT+" = ?"+" AND "+KEY_CONTENT+" != ''";
		Log.e("getLastMessage","getLastMessage.query: "+where);
		// The timestamp column is TEXT, so ordering is lexicographic and "999" sorts after "1000".
		// LIMIT 1 keeps a single row.
		Cursor cr = db.query(TABLE_CHAT, null,
				where,
				new String[] {username + contact}, null, null,KEY_TIMESTAMP + " DESC", "1");
		
		if(cr.getCount() > 0)
		{
			cr.moveToFirst();
			while (!cr.isAfterLast()) {
				if(!cr.getString(cr.getColumnIndex(KEY_CONTENT)).equalsIgnoreCase(""))
				{
					
					data[0] = cr.getString(cr.getColumnIndex(KEY_CONTENT));
					
					if(data[0].contains("<img>") && data[0].contains("</img>")){ 
						data[0] = "Photo";
					}
					data[1] = cr.getString(cr.getColumnIndex(KEY_TIMESTAMP));
					
				}
			cr.moveToNext();
			}
			
		}
		cr.close();
		Log.e("getLastMessage","getLastMessage.data: "+ data[0] );
		
		return data;
	}
	

	/**
	 * Drops the table through the handle passed in rather than opening one.
	 */
	public void deleteTables(SQLiteDatabase db) {
		try {
			String sql;
			sql = "DROP TABLE IF EXISTS " + TABLE_CHAT;
			db.execSQL(sql);
		} catch (Exception e) {
		}
	}

	/**
	 * Drops the whole table rather than emptying it, so init must run before the next use.
	 */
	public void deleteAll() {
		try {

			SQLiteDatabase db = this.getReadableDatabase();
			String sql = "DROP TABLE IF EXISTS " + TABLE_CHAT;
			db.execSQL(sql);

		} catch (Exception e) {
		}

	}

	/**
	 * Empties the table but keeps it. Unlike deleteAll, exceptions such as a missing table reach
	 * the caller.
	 */
	public void deleteContents() {

		SQLiteDatabase db = this.getReadableDatabase();
		String DELETE = "DELETE FROM " + TABLE_CHAT;

		db.execSQL(DELETE);
	}

	// Upgrading database
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change discards every cached chat, and only a later init call recreates the
		// table.
		deleteTables(db);
	}
}
