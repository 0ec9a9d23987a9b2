/*
 * Stores contact records in one SQLite table keyed by the id column and turns rows into
 * contactModel objects for lists and lookups. The table is created by init rather than onCreate,
 * so init must run before any read or write. A version change drops the table through onUpgrade,
 * and it stays gone until init runs again. addContact and addContactX first read a row's current
 * favorite flag and tags so that their insert-or-replace keeps them, and they stamp each row with
 * the instance's update session, which deleteAbsent later compares against the clock. Readers
 * filter rows in Java by the contactstatus code ("1", "0" or "2") or by the favorite flag, and
 * sort the results in memory.
 */
package com.quadelia.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.quadelia.models.contactModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;

public class OmtContactsDatabase extends SQLiteOpenHelper {

	/**
	 * Raising this number makes the helper call onUpgrade on the next open, which drops the
	 * contacts table; the data is gone and an empty table returns only when init runs.
	 */
	private static final int DATABASE_VERSION = 120;
	private static final String DATABASE_NAME = "omytxtcontacts";
	private static final String TABLE_CONTACTS = "omytxtcontact";

	private static final String KEY_ADDITIONALNUMBERS = "additionalnumbers";
	private static final String KEY_MOOD = "currentmood";
	private static final String KEY_FAVORITE = "favorite";
	private static final String KEY_MOBILE = "mobile";
	private static final String KEY_USERNAME = "username";
	private static final String KEY_SESSION = "updatesession";
	private static final String KEY_FIRSTNAME = "firstname";
	private static final String KEY_LASTNAME = "lastname";
	private static final String KEY_TILECOLOR = "tilecolor";
	private static final String KEY_TILELETTER = "tileletter";
	private static final String KEY_EMAIL = "email";
	private static final String KEY_SNIPPET = "snippet";
	private static final String KEY_PATH = "path";
	private static final String KEY_STATUS = "status";
	private static final String KEY_TYPE = "type";
	private static final String KEY_ID = "id";
	private static final String KEY_BITMAP = "bitmap";
	private static final String KEY_STAT = "stat";
	private static final String KEY_TAGS = "tags";
	private static final String KEY_CONTACTSTATUS = "contactstatus";
	public static boolean busy =false;
	/**
	 * Static, so every instance shares the context of whichever instance was constructed last;
	 * getContacts, getRequests and getPending hand it to TagsDatabase.
	 */
	public static Context ctx = null;
	/**
	 * Per-instance stamp written into the updatesession column of every row this instance adds.
	 * deleteAbsent compares it with the current time in whole seconds, so for its 30-second window
	 * to hold, the value set through setUpdateSession must be in seconds.
	 */
	private long UpdateSession = 0L;

	public OmtContactsDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		ctx = context;
	}

	/**
	 * Drops the whole table, not just its rows, and swallows any error; every later query fails
	 * until init recreates the table.
	 */
	public void deleteAll(){
		try{
			SQLiteDatabase db = this.getReadableDatabase();
			String INSERT = "DROP TABLE IF EXISTS " + TABLE_CONTACTS;
			db.execSQL(INSERT);
		}catch(Exception e){
			
		}
	}
	
	/**
	 * Removes every row but keeps the table and its columns; unlike deleteAll, errors such as a
	 * missing table are not caught and reach the caller.
	 */
	public void deleteContents(){
		SQLiteDatabase db = this.getReadableDatabase();
		String DELETE = "DELETE FROM " + TABLE_CONTACTS;
		db.execSQL(DELETE);
	}
		
	@Override
	public void onCreate(SQLiteDatabase db) {
		// the table is created in init()
	}
		
	/**
	 * Every column is TEXT except updatesession, id is the primary key, and several columns have
	 * defaults, so rows written without them still read back as 'false', 0, '' or '0'. IF NOT
	 * EXISTS lets init be called repeatedly without error, and any failure is swallowed.
	 */
	public void init(){
		String CREATE_CONTACTS_TABLE = "CREATE TABLE IF NOT EXISTS " + 
				TABLE_CONTACTS + "("
				+ KEY_MOBILE + " TEXT," 
				+ KEY_USERNAME + " TEXT,"
				+ KEY_FIRSTNAME	+ " TEXT," 
				+ KEY_LASTNAME + " TEXT,"
				+ KEY_EMAIL + " TEXT," 
				+ KEY_SNIPPET + " TEXT," 
				+ KEY_PATH + " TEXT,"
				+ KEY_STATUS + " TEXT," 
				+ KEY_TYPE + " TEXT," 
				+ KEY_ID + " TEXT PRIMARY KEY,"
				+ KEY_BITMAP + " TEXT," 
				+ KEY_STAT + " TEXT,"
				+ KEY_FAVORITE + " TEXT DEFAULT 'false',"
				+ KEY_SESSION + " INTEGER DEFAULT 0,"
				+ KEY_TAGS + " TEXT DEFAULT '',"
				+ KEY_TILELETTER + " TEXT DEFAULT '',"
				+ KEY_TILECOLOR + " TEXT DEFAULT '0',"
				+ KEY_MOOD + " TEXT DEFAULT '',"
				+ KEY_ADDITIONALNUMBERS + " TEXT DEFAULT '',"
				+ KEY_CONTACTSTATUS + " TEXT" + ")";
		try{
			SQLiteDatabase db = this.getReadableDatabase();
			db.execSQL(CREATE_CONTACTS_TABLE);
			// After this close, the next getReadableDatabase call reopens the file.
			db.close();
		}catch(Exception bms){
		}
	}
	
	/**
	 * Counts all rows regardless of contactstatus by loading the full table into a cursor; a null
	 * cursor yields 0.
	 */
	public int getCount(){
		int count = 0;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cr = db.query(TABLE_CONTACTS, null, null, null, null, null, null);
		if(cr==null){
			count = 0;	
		}else{
			count = cr.getCount();
			try{
				cr.close();
			}catch(Exception db2e1){}
		}
		return count;
	}
	 
	/**
	 * Builds the same row as addContact but through a raw INSERT OR REPLACE with bound parameters
	 * and no transaction. Because id is the primary key, an existing row with the same id is
	 * deleted and the new one is inserted, so columns not listed, such as currentmood, take their
	 * defaults.
	 */
	public synchronized void addContactX(String mn, String un, String fn, String ln, String em, String snip, String path, String stat, String type, String ID, String bmp, String stat2, String contactstatus, String tileletter, String tilecolor, String addtl) {
		Log.e("OMTCD","OMTCD.addContact.item:"+fn);
		try{
			SQLiteDatabase db = this.getReadableDatabase();
			// apostrophes in username and last name are stored as <apos>
			un = un.replace("'","<apos>");
			ln = ln.replace("'","<apos>");
			// A "%20" in the first or last name becomes a space; the last name gets both
			// replacements, so "O'Neil%20Jr" is stored as "O<apos>Neil Jr".
			fn = fn.replace("%20", " ");
			ln = ln.replace("%20", " ");
			// The favorite flag is looked up by the already encoded username and the tags by id
			// before the replace, then written back, so re-adding a contact keeps them; a contact
			// with no row yet gets "false" and "".
			String isFavorite = "" + isFavorite(un);
			Log.e("FAVORITES","FAVORITES:"+un+"="+isFavorite);
			String currenttags = getTags(ID);
			String INSERT = "INSERT OR REPLACE INTO "+TABLE_CONTACTS+" ("+KEY_MOBILE+", "
					+KEY_USERNAME+", "
					+KEY_FIRSTNAME+", "
					+KEY_LASTNAME+", "
					+KEY_EMAIL+", "
					+KEY_SNIPPET+", "
					+KEY_PATH+", "
					+KEY_STATUS+", "
					+KEY_TYPE+", "
					+KEY_ID+", "
					+KEY_BITMAP+", "
					+KEY_STAT+", "
					+KEY_CONTACTSTATUS+", "
					+KEY_FAVORITE+", "
					+KEY_SESSION+", "
					+KEY_TAGS+", "
					+KEY_TILELETTER+", "
					+KEY_TILECOLOR+", "
					+KEY_ADDITIONALNUMBERS
					+") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
			// The mobile value is stored with an "OMT" prefix, so "5551234" becomes "OMT5551234";
			// the parameter order must match the column list above one for one.
			db.execSQL(INSERT, new Object[]{"OMT"+mn, un, fn, ln, em, snip, path, stat, type, ID, bmp, stat2, contactstatus, isFavorite, UpdateSession, currenttags, tileletter, tilecolor, addtl});
			db.close();
		}catch(Exception e){
			Log.e("OMTCD","OMTCD.addContact.error:"+e.getMessage());
		}
	}

	/**
	 * Takes the same inputs and applies the same encoding as addContactX, but writes through
	 * ContentValues and SQLiteDatabase.replace inside a non-exclusive transaction. Any exception,
	 * including a null username or name argument hitting replace(), is logged and the row is not
	 * written.
	 */
	public synchronized void addContact(String mn, String un, String fn, String ln, String em, String snip, String path, String stat, String type, String ID, String bmp, String stat2, String contactstatus, String tileletter, String tilecolor, String addtl) {
		Log.e("OMTCD","OMTCD.addContact.item:"+fn);
		Log.e("OMTCD","OMTCD.addContact.session:"+UpdateSession);
		try{
			SQLiteDatabase db = this.getReadableDatabase();
			un = un.replace("'","<apos>");
			ln = ln.replace("'","<apos>");
			fn = fn.replace("%20", " ");
			ln = ln.replace("%20", " ");
			String isFavorite = "" + isFavorite(un);
			Log.e("FAVORITES","FAVORITES:"+un+"="+isFavorite);
			String currenttags = getTags(ID);
			ContentValues values = new ContentValues();
			values.put(KEY_MOBILE, "OMT"+mn);
			values.put(KEY_USERNAME, un);
			values.put(KEY_FIRSTNAME, fn);
			values.put(KEY_LASTNAME, ln);
			values.put(KEY_EMAIL, em);
			values.put(KEY_SNIPPET, snip);
			values.put(KEY_PATH, path);
			values.put(KEY_STATUS, stat);
			values.put(KEY_TYPE, type);
			values.put(KEY_ID, ID);
			values.put(KEY_BITMAP, bmp);
			values.put(KEY_STAT, stat2);
			values.put(KEY_CONTACTSTATUS, contactstatus);
			values.put(KEY_FAVORITE, isFavorite);
			values.put(KEY_SESSION, UpdateSession);
			values.put(KEY_TAGS, currenttags);
			values.put(KEY_TILELETTER, tileletter);
			values.put(KEY_TILECOLOR, tilecolor);
			values.put(KEY_ADDITIONALNUMBERS, addtl);
			// The replace deletes any row with the same id and inserts this one, so currentmood is
			// not carried over and goes back to its default ''. Calling setTransactionSuccessful
			// before endTransaction is what commits the write.
			db.beginTransactionNonExclusive();
			db.replace(TABLE_CONTACTS, null, values);
			db.setTransactionSuccessful();
			db.endTransaction();
			db.close();
		}catch(Exception e){
			Log.e("OMTCD","OMTCD.addContact.error:"+e.getMessage());
		}
	}

	/**
	 * Sets currentmood on the row with this id; if no row has that id nothing changes, and errors
	 * are swallowed.
	 */
	public void setMood(String id, String mood){
		try{
			SQLiteDatabase db = this.getReadableDatabase();
			String UPDATE = "UPDATE " + TABLE_CONTACTS + " SET "+KEY_MOOD+" = ? WHERE " + KEY_ID + " = ?";
			try{
			  db.execSQL(UPDATE, new Object[]{mood, id});
			 }catch(Exception e){
			  
			 }
			db.close();
		}catch(Exception e){	
		}		
	}

	/**
	 * Matches the stored username exactly, so a name with an apostrophe must be passed in its
	 * stored "<apos>" form. The flag is the text 'true', which getContacts sorts ahead of 'false'.
	 */
	public void setAsFavorite(String username){
		try{
			SQLiteDatabase db = this.getReadableDatabase();
			Log.e("FAVORITES","FAVORITES:set()"+username);
			String UPDATE = "UPDATE " + TABLE_CONTACTS + " SET "+KEY_FAVORITE+" = 'true' WHERE " + KEY_USERNAME + " = ?";
			try{
			  db.execSQL(UPDATE, new Object[]{username});
			 }catch(Exception e){
			  Log.e("FAVORITES","FAVORITES:"+e.getMessage());
			 }
			db.close();		
		}catch(Exception e){
		
		}		
	}
	
	/**
	 * Writes 'false', the value getContactsWithoutFavorites selects on.
	 */
	public void setAsNotFavorite(String username){
		try{
			SQLiteDatabase db = this.getReadableDatabase();
			Log.e("FAVORITES","FAVORITES:unset()"+username);
			String UPDATE = "UPDATE " + TABLE_CONTACTS + " SET "+KEY_FAVORITE+" = 'false' WHERE " + KEY_USERNAME + " = ?";
			try{
			  db.execSQL(UPDATE, new Object[]{username});
			 }catch(Exception e){
			  Log.e("FAVORITES","FAVORITES:"+e.getMessage());
			 }
			db.close();		
		}catch(Exception e){
		
		}		
	}
	
	/**
	 * Online state is the text 'true' or 'false' in the status column, keyed by id; offline() sets
	 * 'false' on every row at once.
	 */
	public void setAsOnline(String usercode){
		try{
			SQLiteDatabase db = this.getReadableDatabase();
			String UPDATE = "UPDATE " + TABLE_CONTACTS + " SET "+KEY_STATUS+" = 'true' WHERE " + KEY_ID + " = ?";
			try{
			  db.execSQL(UPDATE, new Object[]{usercode});
			 }catch(Exception e){
			  
			 }
			db.close();		
		}catch(Exception e){
		
		}		
	}
	
	public void setAsOffline(String usercode){
		try{
			SQLiteDatabase db = this.getReadableDatabase();
			String UPDATE = "UPDATE " + TABLE_CONTACTS + " SET "+KEY_STATUS+" = 'false' WHERE " + KEY_ID + " = ?";
			try{
			  db.execSQL(UPDATE, new Object[]{usercode});
			 }catch(Exception e){
			  
			 }
			db.close();		
		}catch(Exception e){
		
		}		
	}

	/**
	 * Overwrites firstname for one id with the value exactly as given; unlike addContact, no "%20"
	 * or apostrophe handling is applied here.
	 */
	public void setUserFirstName(String id, String nickname){
		try{
			SQLiteDatabase db = this.getReadableDatabase();
			String UPDATE = "UPDATE " + TABLE_CONTACTS + " SET "+KEY_FIRSTNAME+" = ? WHERE " + KEY_ID + " = ?";
			try{
			  db.execSQL(UPDATE, new Object[]{nickname, id});
			 }catch(Exception e){
			  
			 }
			db.close();	
		}catch(Exception e){	
		}
	}
		
	/**
	 * Returns true only when the first row with this exact username has a favorite value equal to
	 * "true" in any case. No row, a null favorite value or any other error gives false.
	 */
	public Boolean isFavorite(String username){
		Boolean ret = false;
		try{
			SQLiteDatabase db = this.getReadableDatabase();
			String where = KEY_USERNAME+" = ?";
			// This equality is case-sensitive, so the username must be in the form addContact
			// stored it, with "<apos>" in place of apostrophes.
			Cursor cr = db.query(TABLE_CONTACTS, null, where, new String[]{username}, null, null, null);
	        if (cr.getCount() != 0) {
				
	        }else{
	        	cr.close();
				return false;
	        }
	        cr.getCount();
	        cr.moveToFirst();
	        String s = cr.getString(cr.getColumnIndex(KEY_FAVORITE));
	        if(s.equalsIgnoreCase("true")){
	        	ret = true;
	        }
	        cr.close();
		}catch(Exception e){
			ret = false;
		}
		return ret;
	}
	
	/**
	 * Returns the stored favorite text as is, so callers get "true", "false" or a null column
	 * value; no row or an error gives "false".
	 */
	public String getFavorite(String username){
		String ret = "false";
		try{
			SQLiteDatabase db = this.getReadableDatabase();
			String where = KEY_USERNAME+" = ?";
			Cursor cr = db.query(TABLE_CONTACTS, null, where, new String[]{username}, null, null, null);
	        if (cr.getCount() != 0) {
				
	        }else{
	        	cr.close();
				return "false";
	        }
	        cr.moveToFirst();
	        String s = cr.getString(cr.getColumnIndex(KEY_FAVORITE));
	        ret = s;
	        cr.close();
		}catch(Exception e){
			ret = "false";
		}
		return ret;
	}

	/**
	 * Returns the first name in stored form: "%20" has already become a space, but "<apos>" is not
	 * decoded. Returns "" when the id is unknown or on error.
	 */
	public String getFirstNameById(String id){
		String ret = "";
		try{
			SQLiteDatabase db = this.getReadableDatabase();
			String where = KEY_ID+" = ?";
			Cursor cr = db.query(TABLE_CONTACTS, null, where, new String[]{id}, null, null, null);
	        if (cr.getCount() != 0) {
				
	        }else{
	        	cr.close();
				return "";
	        }
	        cr.moveToFirst();
	        String s = cr.getString(cr.getColumnIndex(KEY_FIRSTNAME));
	        ret = s;
	        cr.close();
		}catch(Exception e){
			ret = "";
		}
		return ret;
	}

	/**
	 * Returns the username as stored, with apostrophes still encoded as "<apos>"; "" when the id
	 * is unknown or on error.
	 */
	public String getUsernameById(String id){
		String ret = "";
		try{
			SQLiteDatabase db = this.getReadableDatabase();
			String where = KEY_ID+" = ?";
			Cursor cr = db.query(TABLE_CONTACTS, null, where, new String[]{id}, null, null, null);
	        if (cr.getCount() != 0) {
				
	        }else{
	        	cr.close();
				return "";
	        }
	        cr.moveToFirst();
	        String s = cr.getString(cr.getColumnIndex(KEY_USERNAME));
	        ret = s;
	        cr.close();
		}catch(Exception e){
			ret = "";
		}
		return ret;
	}
	
	/**
	 * Unlike deleteAll this drop has no IF EXISTS, so a second call raises an error, which is
	 * swallowed.
	 */
	public void dropTables(){
		try{
			SQLiteDatabase db = this.getReadableDatabase();
			String DROP = "DROP TABLE "+TABLE_CONTACTS;
			db.execSQL(DROP);
		}catch(Exception e){
			
		}
	}
	
	/**
	 * Returns the rows whose contactstatus is "1", with first and last names decoded from "<apos>"
	 * and the favorite, mood and additional-number values copied onto each model. The read runs
	 * inside a non-exclusive transaction that is ended without setTransactionSuccessful; nothing
	 * is written inside it.
	 */
	public synchronized List<contactModel> getContacts() {
		SQLiteDatabase db = this.getReadableDatabase();
		List<contactModel> contacts = new ArrayList<contactModel>();
		Log.e("OMTCD","OMTCD.getContacts!");
		Cursor cr = null;
		try{
			// Runs TagsDatabase.init with the shared static context before the contacts query.
			TagsDatabase td = new TagsDatabase(ctx);
			td.init();
			db.beginTransactionNonExclusive();
			cr = db.query(TABLE_CONTACTS, null, null, null, null, null, null);
	        Log.e("OMTCD","OMTCD.getContacts.items.count:"+cr.getCount());
	        cr.moveToFirst();
	        while(!cr.isAfterLast()) {
	        	// A null contactstatus throws here. The exception lands in the catch below, which
	        	// returns the rows gathered so far, unsorted.
	        	if(cr.getString(cr.getColumnIndex(KEY_CONTACTSTATUS)).equalsIgnoreCase("1")){
		        	// The mobile column is passed in two argument positions of the constructor.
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
		        	cm.isFavorite = cr.getString(cr.getColumnIndex(KEY_FAVORITE)); 
		        	cm.mood = cr.getString(cr.getColumnIndex(KEY_MOOD));
		        	cm.additionalnumbers = cr.getString(cr.getColumnIndex(KEY_ADDITIONALNUMBERS));
		        	contacts.add(cm);
		        	Log.e("OMTCD","OMTCD.getContacts.item: "+cm.getFirstName());
	        	}
	        	cr.moveToNext();
	        }
	        cr.close();
	        db.endTransaction();
		db.close();        

		// Collections.sort is stable, so the last of these three passes sets the main order:
		// online value descending, then favorite descending, then first name ascending. Since
		// "true".compareTo("false") is positive, comparing rhs to lhs puts favorites first. For
		// example, the name pass gives [Amy, Bob], and if only Bob is a favorite, the favorite
		// pass gives [Bob, Amy].
		if(contacts.size()>0){
			Collections.sort(contacts, new Comparator<contactModel>() {
				@Override
				public int compare(contactModel lhs, contactModel rhs) {
					return lhs.getFirstName().compareTo(rhs.getFirstName());
				}
			});	
		}

		if(contacts.size()>0){
			Collections.sort(contacts, new Comparator<contactModel>() {
				@Override
				public int compare(contactModel lhs, contactModel rhs) {
					return rhs.isFavorite.compareTo(lhs.isFavorite);
				}
			});	
		}

		if(contacts.size()>0){
			Collections.sort(contacts, new Comparator<contactModel>() {
				@Override
				public int compare(contactModel lhs, contactModel rhs) {
					return rhs.getOnline().compareTo(lhs.getOnline());
				}
			});	
		}

        
		}catch(Exception e){
			Log.e("OMTCD","OMTCD.getContacts.error: "+e.getMessage());
			// On failure the cursor is closed and any open transaction is ended, so the connection
			// is not left inside a transaction; the partial list is still returned.
			if(cr != null && !cr.isClosed()){
				cr.close();
			}
			if(db.isOpen() && db.inTransaction()){
				db.endTransaction();
			}
		}		
		return contacts;
	}
	
	/**
	 * Lists rows with contactstatus "1" whose favorite is "false" in any case, sorted by online
	 * value descending and then by first name through two stable sorts. Mood and additional
	 * numbers are not copied onto the models, and exceptions are not caught.
	 */
	public List<contactModel> getContactsWithoutFavorites() {
		List<contactModel> contacts = new ArrayList<contactModel>();
	    SQLiteDatabase db = this.getReadableDatabase();
	    Cursor cr = db.query(TABLE_CONTACTS, null, null, null, null, null, null);
	    	        
	    cr.moveToFirst();
	    while(!cr.isAfterLast()) {
	        
	    	if(cr.getString(cr.getColumnIndex(KEY_CONTACTSTATUS)).equalsIgnoreCase("1")){
	    		if(cr.getString(cr.getColumnIndex(KEY_FAVORITE)).equalsIgnoreCase("false")){
		        	contacts.add(new contactModel(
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
				        ));
		        }
	    	}
	        cr.moveToNext();

	       
	    }
	    cr.close();
		if(contacts.size()>0){
			Collections.sort(contacts, new Comparator<contactModel>() {
				@Override
				public int compare(contactModel lhs, contactModel rhs) {
					return lhs.getFirstName().compareTo(rhs.getFirstName());
				}
			});	
		}
		if(contacts.size()>0){
			Collections.sort(contacts, new Comparator<contactModel>() {
				@Override
				public int compare(contactModel lhs, contactModel rhs) {
					return rhs.getOnline().compareTo(lhs.getOnline());
				}
			});	
		}
	    return contacts;
	}
		
	/**
	 * Lists rows with contactstatus "0" sorted by first name; unlike getContacts, the names keep
	 * their "<apos>" encoding. Each model gets a tile color from the "REG" "color" tag in
	 * TagsDatabase.
	 */
	public List<contactModel> getRequests(){
		TagsDatabase tb = new TagsDatabase(ctx);
		tb.init();
		List<contactModel> contacts = new ArrayList<contactModel>();
	    SQLiteDatabase db = this.getReadableDatabase();
	    Cursor cr = db.query(TABLE_CONTACTS, null, null, null, null, null, null);
		        
		cr.moveToFirst();
		while(!cr.isAfterLast()) {
		   	if(cr.getString(cr.getColumnIndex(KEY_CONTACTSTATUS)).equalsIgnoreCase("0")){
			   contactModel cm = new contactModel(
				  	cr.getString(cr.getColumnIndex(KEY_MOBILE)), 
		    		cr.getString(cr.getColumnIndex(KEY_USERNAME)), 
		    		cr.getString(cr.getColumnIndex(KEY_FIRSTNAME)), 
		    		cr.getString(cr.getColumnIndex(KEY_LASTNAME)), 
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

			   // contacts without a stored tile color get a random one
			   String color = tb.getTagValue(cr.getString(cr.getColumnIndex(KEY_ID)), "REG", "color");
			   if(color.equalsIgnoreCase("")){
				   int min = 0;
				   Random r = new Random();
				   // nextInt(20) gives 0 to 19, and adding min (0) keeps that range. Saving the
				   // value with tb.add means later calls reuse the same color; if the save fails,
				   // this call still uses the value.
				   int random = r.nextInt(20) + min; 
				   try{
					   tb.add(cr.getString(cr.getColumnIndex(KEY_ID)), "REG", "color", ""+random);
				   }catch(Exception e){
	    			
				   }
				   color = ""+random;
			   }
			   cm.setColor(color);
			   contacts.add(cm);
		   }
		   cr.moveToNext();
		}
		cr.close();
	    if(contacts.size()>0){
			Collections.sort(contacts, new Comparator<contactModel>() {
				@Override
				public int compare(contactModel lhs, contactModel rhs) {
					return lhs.getFirstName().compareTo(rhs.getFirstName());
				}
			});	
		}
	    return contacts;
	}

	/**
	 * Lists rows with contactstatus "2", colored the same way as getRequests. Here the whole body
	 * sits in one try, so any error, including a failing tb.add, ends the scan and returns what
	 * was gathered, possibly unsorted.
	 */
	public List<contactModel> getPending() {
		List<contactModel> contacts = new ArrayList<contactModel>();
		try{
			TagsDatabase tb = new TagsDatabase(ctx);
			tb.init();
		    SQLiteDatabase db = this.getReadableDatabase();
		    Cursor cr = db.query(TABLE_CONTACTS, null, null, null, null, null, null);
	        
	        cr.moveToFirst();
	        while(!cr.isAfterLast()) {
	        
		    	if(cr.getString(cr.getColumnIndex(KEY_CONTACTSTATUS)).equalsIgnoreCase("2")){
		        	contactModel cm = new contactModel(
			    		cr.getString(cr.getColumnIndex(KEY_MOBILE)), 
				    	cr.getString(cr.getColumnIndex(KEY_USERNAME)), 
				    	cr.getString(cr.getColumnIndex(KEY_FIRSTNAME)), 
				    	cr.getString(cr.getColumnIndex(KEY_LASTNAME)), 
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
		    		String color = tb.getTagValue(cr.getString(cr.getColumnIndex(KEY_ID)), "REG", "color");
			   		if(color.equalsIgnoreCase("")){
			   			int min = 0;
			   			Random r = new Random();
			   			int random = r.nextInt(20) + min; 
			   			tb.add(cr.getString(cr.getColumnIndex(KEY_ID)), "REG", "color", ""+random);
			   			color = ""+random;
			   		}


					cm.setColor(color);
		        	contacts.add(cm);
		        }
	        
	            cr.moveToNext();

	       
	        }
	        cr.close();
	        if(contacts.size()>0){
				Collections.sort(contacts, new Comparator<contactModel>() {
					@Override
					public int compare(contactModel lhs, contactModel rhs) {
						return lhs.getFirstName().compareTo(rhs.getFirstName());
					}
				});	
			}
		}catch(Exception e){
			
		}
	    return contacts;
	}
	
	
	/**
	 * Lists every row whose favorite is "true" in any case, whatever its contactstatus, with names
	 * in stored form and sorted by first name only.
	 */
	public List<contactModel> getFavorites() {
		List<contactModel> contacts = new ArrayList<contactModel>();
	    SQLiteDatabase db = this.getReadableDatabase();
	    Cursor cr = db.query(TABLE_CONTACTS, null, null, null, null, null, null);
	        
	    cr.moveToFirst();
	    while(!cr.isAfterLast()) {
	        
	    	if(cr.getString(cr.getColumnIndex(KEY_FAVORITE)).equalsIgnoreCase("true")){
	        	contacts.add(new contactModel(
	        			cr.getString(cr.getColumnIndex(KEY_MOBILE)), 
	        			cr.getString(cr.getColumnIndex(KEY_USERNAME)), 
	        			cr.getString(cr.getColumnIndex(KEY_FIRSTNAME)), 
	        			cr.getString(cr.getColumnIndex(KEY_LASTNAME)), 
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
		            ));
	        }
	        cr.moveToNext();
	    }
	    cr.close();
	    if(contacts.size()>0){
			Collections.sort(contacts, new Comparator<contactModel>() {
				@Override
				public int compare(contactModel lhs, contactModel rhs) {
					return lhs.getFirstName().compareTo(rhs.getFirstName());
				}
			});	
		}
	    return contacts;
	}
	
	/**
	 * Any version change drops the table, and onCreate does nothing, so the table exists again
	 * only after init runs.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		deleteTables(db);
	}
		
	/**
	 * Uses the database handed in by onUpgrade rather than opening one; calling
	 * getReadableDatabase from inside onUpgrade would be a recursive open, which the helper
	 * rejects.
	 */
	public void deleteTables(SQLiteDatabase db){
		try{
			String INSERT = "DROP TABLE IF EXISTS " + TABLE_CONTACTS;
			db.execSQL(INSERT);
		}catch(Exception e){
			
		}
	}

	/**
	 * Deletes by an exact, case-sensitive username match, so names must be in their stored
	 * "<apos>" form; errors are swallowed.
	 */
	public void deleteContact(String username){
		try{
			SQLiteDatabase db = this.getReadableDatabase();
			String INSERT = "DELETE FROM " + TABLE_CONTACTS +" WHERE " + KEY_USERNAME + "=?";
			db.execSQL(INSERT, new Object[]{username});
		}catch(Exception e){
			
		}
	}

	/**
	 * id is the primary key, so this removes at most one row; errors are swallowed.
	 */
	public void deleteContactById(String id){
		try{
			SQLiteDatabase db = this.getReadableDatabase();
			String INSERT = "DELETE FROM " + TABLE_CONTACTS +" WHERE " + KEY_ID + "=?";
			db.execSQL(INSERT, new Object[]{id});
		}catch(Exception e){
			
		}
	}

	/**
	 * Sets status to 'false' on every row in one statement, whatever its contactstatus.
	 */
	public void offline(){
		try{
			SQLiteDatabase db = this.getReadableDatabase();
			String INSERT = "UPDATE " + TABLE_CONTACTS +" SET " + KEY_STATUS + "='false'";
			db.execSQL(INSERT);
		}catch(Exception e){
			
		}
	}

	/**
	 * Scans every row and compares usernames ignoring case, so "ANN" finds "ann", unlike the exact
	 * SQL match used by isFavorite. Any exception, including a null username in some row, makes
	 * the answer false even after a match.
	 */
	public Boolean exists(String username){
		Boolean exists = false;
		try{
		    SQLiteDatabase db = this.getReadableDatabase();
		    Cursor cursor = db.query(TABLE_CONTACTS, null, null, null, null, null, null);
		    cursor.moveToFirst(); 
		    while (!cursor.isAfterLast()) {
		    	if(cursor.getString(cursor.getColumnIndex(KEY_USERNAME)).equalsIgnoreCase(username)){
		    		Log.e("RECENT","RECENT.REG.usernameExists:"+username);
		    		Log.e("RECENT","RECENT.REG.usernameExists:"+cursor.getString(cursor.getColumnIndex(KEY_USERNAME)));
		    		exists = true;
		    	}
		        cursor.moveToNext();
		    }
		    cursor.close();
		}catch(Exception e){
			exists = false;
		}
		return exists;
	}

	/**
	 * Does the same full scan as exists but on id, logging each comparison; ids are compared
	 * ignoring case.
	 */
	public Boolean idExists(String id){
		Boolean exists = false;
		try{
		    SQLiteDatabase db = this.getReadableDatabase();
		    Cursor cursor = db.query(TABLE_CONTACTS, null, null, null, null, null, null);
		    cursor.moveToFirst(); 
		    while (!cursor.isAfterLast()) {
		    	Log.e("NEWAPI","NEWAPI.getNotifications.comparo:"+id+"=="+cursor.getString(cursor.getColumnIndex(KEY_ID)));
		    	if(cursor.getString(cursor.getColumnIndex(KEY_ID)).equalsIgnoreCase(id)){
		    		Log.e("RECENT","RECENT.REG.idExists:"+id);
		    		Log.e("RECENT","RECENT.REG.idExists:"+cursor.getString(cursor.getColumnIndex(KEY_ID)));
		    		exists = true;
		    	}
		        cursor.moveToNext();
		    }
		    cursor.close();
		}catch(Exception e){
			exists = false;
		}
		return exists;
	}
	
	/**
	 * True when a favorite row's username equals the argument ignoring case, or when the argument
	 * contains that username as a substring ignoring case. A favorite "ann" therefore matches both
	 * "ANN" and "joanna", and a favorite row with an empty username matches any argument.
	 */
	public Boolean existsFavorite(String username){
		Boolean exists = false;
		try{
		    SQLiteDatabase db = this.getReadableDatabase();
		    Cursor cursor = db.query(TABLE_CONTACTS, null, null, null, null, null, null);
		    cursor.moveToFirst(); 
		    while (!cursor.isAfterLast()) {
		    	if(cursor.getString(cursor.getColumnIndex(KEY_USERNAME)).equalsIgnoreCase(username)){
		    		if(cursor.getString(cursor.getColumnIndex(KEY_FAVORITE)).equalsIgnoreCase("true")){
		    			exists = true;
		    		}
		    	}
		    	if(username.toLowerCase().contains(cursor.getString(cursor.getColumnIndex(KEY_USERNAME)).toLowerCase())){
		    		if(cursor.getString(cursor.getColumnIndex(KEY_FAVORITE)).equalsIgnoreCase("true")){
		    			exists = true;
		    		}
		    	}
		        cursor.moveToNext();
		    }
		    cursor.close();
		}catch(Exception e){
			exists = false;
		}
		return exists;
	}
	
	/**
	 * Reverses the string char by char, so "abc" gives "cba".
	 */
	public String reverseIt(String source) {
	    int i, len = source.length();
	    StringBuffer dest = new StringBuffer(len);

	    for (i = (len - 1); i >= 0; i--){
	    	dest.append(source.charAt(i));
	    }
	    return dest.toString();
	}

	/**
	 * Produces one lowercase word of 3 to 22 letters, each from 'a' to 'z'; the one-element array
	 * just holds that word.
	 */
	public static String generateRandomWord(){
	    int numberOfWords = 1;
	    String[] randomStrings = new String[numberOfWords];
		Random random = new Random();
		for(int i = 0; i < numberOfWords; i++){
		    char[] word = new char[random.nextInt(20) + 3]; // words of length 3 through 22
		    for(int j = 0; j < word.length; j++){
		        word[j] = (char)('a' + random.nextInt(26));
		    }
		    randomStrings[i] = new String(word);
		}
		return randomStrings[0];
	}

	public long getUpdateSession() {
		return UpdateSession;
	}

	public void setUpdateSession(long updateSession) {
		UpdateSession = updateSession;
	}

	// removes contacts whose update session is more than 30 seconds older than now
	public void deleteAbsent(long us){
		// Rows are compared against the current time in epoch seconds. With a time of 1000, a row
		// stamped 960 gives 1000 - 960 = 40 > 30 and is deleted, while one stamped 975 gives 25
		// and stays. Rows still at the default session 0 fall outside the window.
		SQLiteDatabase db = this.getReadableDatabase();
		
		long millis = System.currentTimeMillis();
		// Integer division drops the milliseconds, so 1000999 ms becomes "1000"; the value is
		// spliced into the where text as a number.
		String time = ""+millis/1000;
		
		Log.e("OMTCD","OMTCD.deleteAbsent.time:"+time);
		try{
			db.delete(TABLE_CONTACTS, "("+time+" - "+KEY_SESSION+") > 30", null);
			db.close();
		}catch(Exception e){
		}
	}

	/**
	 * Looks up by exact username with no contactstatus filter, and passes the literal "recent"
	 * where other readers pass the stat column. Returns null when there is no row; exceptions are
	 * not caught.
	 */
	public contactModel getRecentContactByUsername(String username){
	    SQLiteDatabase db = this.getReadableDatabase();
	    String where = KEY_USERNAME+" = ?";
	    Cursor cr = db.query(TABLE_CONTACTS, null, where, new String[]{String.valueOf(username)}, null, null, null);
	    contactModel ret = null;
        if (cr.getCount() != 0) {
        	cr.moveToFirst();
        	ret = new contactModel(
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
	        		"recent",
	        		cr.getString(cr.getColumnIndex(KEY_CONTACTSTATUS)),
					cr.getString(cr.getColumnIndex(KEY_TAGS)),
					cr.getString(cr.getColumnIndex(KEY_TILELETTER)),
					cr.getString(cr.getColumnIndex(KEY_TILECOLOR))
	        		);
        	try{
        		cr.close();
        	}catch(Exception e){}
        }else{
        	try{
        		cr.close();
        	}catch(Exception e){}
        	return null;
        }
        return ret;
	}
	
	/**
	 * Returns the status text of the first row with this exact username: "false" when no row
	 * matches or the query fails, otherwise the stored value, which may be null.
	 */
	public String getOnlineStatus(String username){
		String rtn = null;
		try{
			rtn = "false";
			SQLiteDatabase db = this.getReadableDatabase();
		    String where = KEY_USERNAME+" = ?";
		    Cursor cr = db.query(TABLE_CONTACTS, null, where, new String[]{username}, null, null, null);
	        if (cr.getCount() != 0) {
	        	cr.moveToFirst();
	        	try{
	        		rtn = cr.getString(cr.getColumnIndex(KEY_STATUS));
        		}catch(Exception e){
        			
        		}
        	}
		}catch(Exception e){}
		return rtn;
	}

	/**
	 * Works like getOnlineStatus but matches on the id column.
	 */
	public String getOnlineStatusById(String id){
		String rtn = null;
		try{
			rtn = "false";
			SQLiteDatabase db = this.getReadableDatabase();
		    String where = KEY_ID+" = ?";
		    Cursor cr = db.query(TABLE_CONTACTS, null, where, new String[]{id}, null, null, null);
	        if (cr.getCount() != 0) {
	        	cr.moveToFirst();
	        	try{
	        		rtn = cr.getString(cr.getColumnIndex(KEY_STATUS));
		        }catch(Exception e){
	        			
		        }
        	}
		}catch(Exception e){}
		return rtn;
	}

	/**
	 * Capitalizes the first char of each space-separated word, leaves the rest of the word as is,
	 * and joins the words with single spaces. Empty pieces from repeated spaces are skipped, so "
	 * ann  lee " gives "Ann Lee", and an input of only spaces returns "".
	 */
	public static String toTitleCase(String givenString) {
	    if(givenString.trim().equalsIgnoreCase("")){
	    	return "";
	    }else{
	   		String[] arr = givenString.split(" ");
	    	StringBuffer sb = new StringBuffer();
	
	    	for (int i = 0; i < arr.length; i++) {
	    		if(arr[i].length()==0){
	    			continue;
	    		}
	    		sb.append(Character.toUpperCase(arr[i].charAt(0)))
	    			.append(arr[i].substring(1)).append(" ");
	     	}          
    	return sb.toString().trim();
    	}
	}

	/**
	 * True when at least one row has this exact username, whatever its contactstatus; errors give
	 * false.
	 */
	public Boolean isOMT(String username){
		try{
			List<contactModel> contacts = new ArrayList<contactModel>();
		    SQLiteDatabase db = this.getReadableDatabase();
		    String where = KEY_USERNAME+"=?";
		    Cursor cr = db.query(TABLE_CONTACTS,null, where, new String[]{username}, null, null, null);
		    if(cr.getCount()>0){
		    	return true;
		    }else{
		    	return false;
		    } 
		}catch(Exception e){
		}
		return false;
	}

	/**
	 * Finds a status "1" contact one of whose ';'-separated additional numbers equals the input,
	 * ignoring case. The LIKE clause only narrows the rows and the split compare decides, so "777"
	 * does not match a stored "17770" even though LIKE does. The first hit in cursor order is
	 * returned; null when there is none or on any error.
	 */
	public contactModel getContactByMobile(String phoneNumber){
		try{
			contactModel ret = null;
			List<contactModel> contacts = new ArrayList<contactModel>();
		    SQLiteDatabase db = this.getReadableDatabase();
		    // Every "OMT" and "LOCAL" is removed, so "OMT5551234" becomes "5551234", undoing the
		    // prefix addContact adds to the mobile column.
		    String tempstring = phoneNumber.replace("OMT","").replace("LOCAL", "");
		    String where = KEY_ADDITIONALNUMBERS+" LIKE ? OR "+KEY_ADDITIONALNUMBERS+" LIKE ? OR "+KEY_ADDITIONALNUMBERS+" LIKE ?";
		    
		    Cursor cr = db.query(TABLE_CONTACTS,null, where, new String[]{"%" + tempstring + "%", "%" + tempstring, tempstring + "%"}, null, null, null);
		    cr.moveToFirst();
	        while(!cr.isAfterLast()) {
	        	// additional numbers are stored separated by ';'
	        	String nums = cr.getString(cr.getColumnIndex(KEY_ADDITIONALNUMBERS));
	        	// Stored as text such as "555;777"; a null column cannot pass the LIKE filter, so
	        	// split never sees null here.
	        	String[] numbers = nums.split(";");
	        	for(int x=0; numbers.length > x; x++){
	        		if(numbers[x].equalsIgnoreCase(tempstring)){
	        			if(cr.getString(cr.getColumnIndex(KEY_CONTACTSTATUS)).equalsIgnoreCase("1")){
			        		contacts.add(new contactModel(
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
						        ));
		        		}
	        		}
	        	}
	        	cr.moveToNext();
	        }
	        cr.close();

		    ret = (contacts.size()>0)?contacts.get(0):null;
		    return ret;
		}catch(Exception e){
		}
		return null;
	}


		/**
		 * Finds a status "1" contact whose tags JSON lists the stripped input among its
		 * "accesscodes", split on "<code>"; tags {"accesscodes":"ab12<code>cd34"} match "cd34".
		 * Rows picked up by the mobile LIKE still need the code in that list, and the first hit is
		 * returned.
		 */
		public contactModel getContactByAccessCode(String phoneNumber){
			try{
				contactModel ret = null;
				List<contactModel> contacts = new ArrayList<contactModel>();
			    SQLiteDatabase db = this.getReadableDatabase();
			    String tempstring = phoneNumber.replace("OMT","").replace("LOCAL", "");
			    String where = KEY_TAGS+" LIKE ? OR "+KEY_MOBILE+" LIKE ? OR "+KEY_MOBILE+" LIKE ?";
			    
			    Cursor cr = db.query(TABLE_CONTACTS,null, where, new String[]{"%" + tempstring + "%", "%" + tempstring, tempstring + "%"}, null, null, null);
			    cr.moveToFirst();
		        while(!cr.isAfterLast()) {
		        	Boolean matchfound = false;
		        	String tags = cr.getString(cr.getColumnIndex(KEY_TAGS));
		        	// A LIKE-matched row whose tags are not JSON, or lack "accesscodes", throws
		        	// here, and the catch makes the whole lookup return null.
		        	JSONObject t = new JSONObject(tags);

		        	// access codes are stored in the tags JSON separated by <code>
		        	String codes = t.getString("accesscodes");
		        	String[] accesscodes = codes.split("<code>");
		        	for(int c=0; c<accesscodes.length;c++){
		        		if(accesscodes[c].equalsIgnoreCase(tempstring)){
		        			matchfound = true;
		        		}
		        	}
		        	if(matchfound){
		        		if(cr.getString(cr.getColumnIndex(KEY_CONTACTSTATUS)).equalsIgnoreCase("1")){
				        		
				        		contacts.add(new contactModel(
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
							        ));
		        		}
	        		}
		        	cr.moveToNext();
		        }
		        cr.close();

			    ret = (contacts.size()>0)?contacts.get(0):null;
			    return ret;
			}catch(Exception e){
			}
			return null;
		}

	/**
	 * Returns the row with this id only if its contactstatus is "1", with names decoded from
	 * "<apos>"; otherwise, or on error, returns null.
	 */
	public contactModel getContactById(String id){
		try{
			contactModel ret = null;
			List<contactModel> contacts = new ArrayList<contactModel>();
		    SQLiteDatabase db = this.getReadableDatabase();
		    Cursor cr = db.query(TABLE_CONTACTS,null, "id=?", new String[]{id}, null, null, null);
		    cr.moveToFirst();
	        while(!cr.isAfterLast()) {
	        		if(cr.getString(cr.getColumnIndex(KEY_CONTACTSTATUS)).equalsIgnoreCase("1")){
	        		contacts.add(new contactModel(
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
				        ));
	        		}
	        	cr.moveToNext();
	        }
	        cr.close();

		    ret = (contacts.size()>0)?contacts.get(0):null;
		    return ret;
		}catch(Exception e){
		}
		return null;
	}

	/**
	 * Works like getContactById but keyed by exact username, which must be in its stored "<apos>"
	 * form.
	 */
	public contactModel getContactByUsername(String username){
		try{
			contactModel ret = null;
			List<contactModel> contacts = new ArrayList<contactModel>();
		    SQLiteDatabase db = this.getReadableDatabase();
		    Cursor cr = db.query(TABLE_CONTACTS,null, "username=?", new String[]{username}, null, null, null);
		    cr.moveToFirst();
	        while(!cr.isAfterLast()) {
		        	if(cr.getString(cr.getColumnIndex(KEY_CONTACTSTATUS)).equalsIgnoreCase("1")){
		        		contacts.add(new contactModel(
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
					    	));
		        	}
	            cr.moveToNext();
	        }
	        cr.close();

		    ret = (contacts.size()>0)?contacts.get(0):null;
		    return ret;
		}catch(Exception e){
		}
		return null;
	}

	/**
	 * Returns the tags text of the row with this id, "" when there is no such row, or null when
	 * the column is null; since id is the primary key, the loop sees at most one row. Errors such
	 * as a missing table are not caught here.
	 */
	public String getTags(String id){
		SQLiteDatabase db = this.getReadableDatabase();
		String rtn = "";
		Cursor cr = db.query(TABLE_CONTACTS, null, "id=?", new String[]{String.valueOf(id)}, null, null, null);
        cr.moveToFirst();
        while(!cr.isAfterLast()) {
        	rtn = cr.getString(cr.getColumnIndex(KEY_TAGS));
        	cr.moveToNext();
        }
        cr.close();
		return rtn;
	}

	/**
	 * Merges one key into the row's tags JSON, so stored {"a":"1"} with setTagsById(id, "b", "2")
	 * becomes an object holding both keys. Empty tags start a new object, while tags that are null
	 * or fail to parse make the update write "" in their place. If no row has the id, nothing is
	 * updated.
	 */
	public void setTagsById(String id, String key, String value){
		String currenttags = getTags(id);
		try{
			JSONObject jObject;
			if(currenttags.length()==0){
				jObject = new JSONObject();
			}else{
				jObject = new JSONObject(currenttags);
			}
			jObject.remove(key);
			jObject.put(key, value);	
			currenttags = jObject.toString();
		}catch(Exception e){
			Log.e("setTagsByNumber","setTagsByNumber:"+e.getMessage());
			currenttags = "";
		}

		SQLiteDatabase db = this.getReadableDatabase();
		String UPDATE = "UPDATE "+TABLE_CONTACTS+" SET " + KEY_TAGS + " = ? WHERE "+KEY_ID+" = ?";
		try{
			db.execSQL(UPDATE, new Object[]{currenttags, id});
		}catch(Exception e){
			Log.e("setTagsByNumber","setTagsByNumber:"+e.getMessage());
		}
		db.close();
	}

}
