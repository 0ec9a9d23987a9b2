/*
 * Keeps a local SQLite table of contacts keyed by id, and reads the phone's own contacts through
 * the contacts provider into the shared databank.CONTACTSCACHE list. Rows store the mobile number
 * with a "LOCAL" prefix, along with upload status, favorite flag, merged mark, a JSON tag string,
 * tile fields and the sync session that last wrote them. The number and id lookups search the
 * cache, while the list queries, flags and tags work on the table. A sync sets the session, adds
 * contacts, then calls deleteAbsent, which removes rows the run did not touch and posts their
 * numbers to the API for server-side deletion. init() has to run before any query.
 */
package com.quadelia.database;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.quadelia.models.contactModel;
import com.quadelia.singletons.databank;
import com.quadelia.utilities.Log;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Extends SQLiteOpenHelper at DATABASE_VERSION, so raising that version sends an existing database
 * through onUpgrade, which drops the contact table.
 */
public class ContactsDatabase extends SQLiteOpenHelper {

	/**
	 * Raising this number drops the table on next open, which loses upload status, favorites and
	 * tags until init() recreates an empty table.
	 */
	private static final int DATABASE_VERSION = 120;
	private static final String DATABASE_NAME = "contacts";
	private static final String TABLE_CONTACTS = "contact";

	/**
	 * Column names must match the CREATE statement in init(), because every reader looks columns
	 * up with getColumnIndex and an unknown name gives -1, which then fails in getString.
	 */
	private static final String KEY_MOBILE = "mobile";
	private static final String KEY_USERNAME = "username";
	private static final String KEY_FIRSTNAME = "firstname";
	private static final String KEY_LASTNAME = "lastname";
	private static final String KEY_EMAIL = "email";
	private static final String KEY_SNIPPET = "snippet";
	private static final String KEY_PATH = "path";
	private static final String KEY_STATUS = "status";
	private static final String KEY_TYPE = "type";
	private static final String KEY_ID = "id";
	private static final String KEY_MOBILECLEAN = "mobileclean";
	/**
	 * Both add methods always write "NA" here.
	 */
	private static final String KEY_CONTACTSTATUS = "contactstatus";
	/**
	 * An empty string means not yet uploaded, and 'uploaded' is written by setAsUploaded and
	 * setBatchAsUploaded; the upload queries select rows where it is ''.
	 */
	private static final String KEY_UPLOAD = "uploadstatus";
	/**
	 * Holds UpdateSession at insert time, or 'exception'; deleteAbsent keeps only rows whose value
	 * equals the current session or 'exception'.
	 */
	private static final String KEY_SESSION = "updatesession";
	/**
	 * Stored as the text 'true' or 'false', not as an integer.
	 */
	private static final String KEY_FAVORITE = "favorite";
	/**
	 * Holds a JSON object string, but the list queries match it with LIKE, so any key or value
	 * containing the searched word counts.
	 */
	private static final String KEY_TAGS = "tags";
	private static final String KEY_TILELETTER = "tileletter";
	private static final String KEY_TILECOLOR = "tilecolor";
	private static final String KEY_TIMESTAMP = "timestamp";
	private static final String KEY_HIDDEN = "hidden";

	private static final String KEY_BITMAP = "bitmap";

	private Context ctx = null;
	/**
	 * Stamped into the updatesession column by addContact; it is '' until setUpdateSession is
	 * called.
	 */
	private String UpdateSession = "";
	/**
	 * "fordeletion" holds both the colon-joined "fordeletion" key and one key per stored number
	 * flagged "true" for server deletion; "settings" supplies the sessionid sent with deletions;
	 * "hidden" maps a number to a value that marks it hidden.
	 */
	SharedPreferences preferences, preferences2, hidden_data;
	SharedPreferences.Editor editor, editor2, hidden_editor;
	SQLiteDatabase gdb;
	String gsql;
	SQLiteStatement gstmt;
	/**
	 * Last number passed to deleteUploadedContact; each response handler copies it when created.
	 */
	String DMIN = "";

	/**
	 * Only opens the three preference files and their editors; the database is not touched until a
	 * method asks for it.
	 */
	public ContactsDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.ctx = context;
		preferences = ctx.getSharedPreferences("fordeletion", Context.MODE_PRIVATE);
		editor = preferences.edit();

		preferences2 = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE);
		editor2 = preferences2.edit();

		hidden_data = ctx.getSharedPreferences("hidden", Context.MODE_PRIVATE);
		hidden_editor = hidden_data.edit();
	}

	// The table is created in init().
	@Override
	public void onCreate(SQLiteDatabase db) {
	}
	
	/**
	 * Creates the contact table if absent. The column defaults matter to readers: new rows start
	 * with uploadstatus '' (so they count as unuploaded), favorite 'false', tags '' and timestamp
	 * 0. Any error is swallowed, so a failed create only shows up later when queries fail.
	 */
	public void init()
	{
		String CREATE_CONTACTS_TABLE = "CREATE TABLE IF NOT EXISTS contact(mobile TEXT,username TEXT,firstname TEXT,lastname TEXT,email TEXT,snippet TEXT,path TEXT,status TEXT,type TEXT,id TEXT PRIMARY KEY,mobileclean TEXT,bitmap TEXT,uploadstatus TEXT DEFAULT '',updatesession TEXT DEFAULT '',favorite TEXT DEFAULT 'false',tags TEXT DEFAULT '',tileletter TEXT DEFAULT '',tilecolor TEXT DEFAULT '0',timestamp INTEGER DEFAULT 0,hidden INTEGER DEFAULT 0,contactstatus TEXT)";
		try {
			getReadableDatabase().execSQL(CREATE_CONTACTS_TABLE);
			this.getReadableDatabase().close();
		} catch (Exception e) {
		}
		
		// Reopens the same two preference files and editors that the constructor already set up.
		preferences = ctx.getSharedPreferences("fordeletion", Context.MODE_PRIVATE);
		editor = preferences.edit();
	
		hidden_data = ctx.getSharedPreferences("hidden", Context.MODE_PRIVATE);
		hidden_editor = hidden_data.edit();
		
		
	}
	
	/**
	 * Loads a cursor over every row just to count it, and returns 0 when the query throws, for
	 * example after deleteAll dropped the table.
	 */
	public int getCount()
	{
		int count=0;
		try
		{
			 Cursor cr = getReadableDatabase().query(TABLE_CONTACTS, null, null, null,
						null, null, null);
			 count=cr.getCount();
			 cr.close();
		}
		catch(Exception e){}
		
		return count;
	}
	
	/**
	 * Marks the row as merged by writing 'merged' into username, which getSuggested, getFavorites
	 * and getUnNotifiedSuggestions skip. mn is compared directly with the stored mobile, so it
	 * must carry the "LOCAL" prefix.
	 */
	public void setAsMerged(String mn)
	{
		SQLiteDatabase db = this.getReadableDatabase();
		String UPDATE = "UPDATE " + TABLE_CONTACTS + " SET " + KEY_USERNAME
				+ " = 'merged' WHERE " + KEY_MOBILE + " = ?";
		try {
			db.execSQL(UPDATE, new Object[] { mn });
		} catch (Exception e) {
		}
		db.close();
	}
	
	/**
	 * Clears username back to '', undoing setAsMerged; mn must be in the stored "LOCAL" form.
	 */
	public void setAsUnMerged(String mn)
	{
		SQLiteDatabase db = this.getReadableDatabase();
		String UPDATE = "UPDATE " + TABLE_CONTACTS + " SET " + KEY_USERNAME
				+ " = '' WHERE " + KEY_MOBILE + " = ?";
		try {
			db.execSQL(UPDATE, new Object[] { mn });
		} catch (Exception e) {
		}
		db.close();
	}

	/**
	 * Matches mn against the stored mobile as given, so it needs the "LOCAL" prefix to hit a row.
	 */
	public void setAsUploaded(String mn)
	{
		SQLiteDatabase db = this.getReadableDatabase();
		String UPDATE = "UPDATE " + TABLE_CONTACTS + " SET " + KEY_UPLOAD
				+ " = 'uploaded' WHERE " + KEY_MOBILE + " = ?";
		try {
			db.execSQL(UPDATE, new Object[] { mn });
		} catch (Exception e) {
		}
		db.close();
	}


	
	/**
	 * Marks rows uploaded by id, then drops the "queuedforupload" tag from each one so
	 * getQueuedForUpload stops returning them. Synchronized so two batches on the same instance do
	 * not interleave.
	 */
	public synchronized void setBatchAsUploaded(List<String> contacts)
	{
		SQLiteDatabase db = this.getReadableDatabase();
		
		
		for(String id:contacts)
		{
			String UPDATE = "UPDATE " + TABLE_CONTACTS + " SET " + KEY_UPLOAD
					+ " = 'uploaded' WHERE " + KEY_ID + " = ?";
			try {
				db.execSQL(UPDATE, new Object[] { id });
			} catch (Exception e) {
			}
		}
		
		// Closes the handle before the tag loop, which opens and closes its own handle for each
		// contact.
		db.close();
		
		for(String id:contacts)
		{
			// The contact comes from the cache, not the table, so an id missing from the cache
			// yields the "Deleted" placeholder. The number is rebuilt with one leading "+", e.g.
			// "LOCAL+631" becomes "+631".
			contactModel cm=getContactByIdCode(id);
			removeTagsByNumber("+"+cm.getMobile().replace("+", "").replace("LOCAL", ""), "queuedforupload");
		}
		
		
		
	}
	
	

	/**
	 * Resets upload status to '' so getUnuploaded and getFirstUnuploaded return the row again; mn
	 * must be in the stored "LOCAL" form.
	 */
	public void setAsUnuploaded(String mn)
	{
		SQLiteDatabase db = this.getReadableDatabase();
		String UPDATE = "UPDATE " + TABLE_CONTACTS + " SET " + KEY_UPLOAD
				+ " = '' WHERE " + KEY_MOBILE + " = ?";
		try {
			db.execSQL(UPDATE, new Object[] { mn });
		} catch (Exception e) {
		}
		db.close();
	}

	/**
	 * Writes one contact with INSERT OR REPLACE keyed on the id primary key, keeping the tags,
	 * upload status, favorite and merged mark of an existing row where it can. The number arrives
	 * without the "LOCAL" prefix, which is added on write.
	 */
	public void addContact(String mn, String un, String fn, String ln,
			String em, String snip, String path, String stat, String type,
			String ID, String mobileclean, String bmp, String tileletter, String tilecolor, String timestamp) {
		Log.e("CDATABASE", "CDATABASE.adding:" + fn + " time:"+timestamp);
		try {
			// Skips numbers that are empty once "+", ";" and "LOCAL" are removed; for example
			// "LOCAL;+" leaves "" and nothing is written.
			if(!mn.trim().replace("+", "").replace(";", "").replace("LOCAL", "").equalsIgnoreCase("")){
				String session = UpdateSession;
				// A number carrying the word "exception" is stored under the 'exception' session,
				// which deleteAbsent never removes; the marker is then stripped from the stored
				// number.
				if (mn.contains("exception")) {
					session = "exception";
				}
				mn = mn.replace("exception", "");

				// Tags are read before the write because INSERT OR REPLACE removes the old row,
				// and the column would otherwise be reset.
				String currenttags = getTags(ID);

				fn = fn.replace("'", "");
				ln = ln.replace("'", "");
				SQLiteDatabase db = this.getReadableDatabase();

				// Compares number+first+last name with the stored row for this id. For example, mn
				// "+631", fn "Ana", ln "Cruz" gives "+631AnaCruz". A difference also queues the
				// old number in "fordeletion".
				String updated = thisNumberExistsAndUpdated(ID, (mn + fn + ln),
						mn);
				// Exception-session contacts skip this delete.
				if (!session.equalsIgnoreCase("exception")) {
					if (updated.equalsIgnoreCase("true")) {
						String DELETE = "DELETE FROM " + TABLE_CONTACTS + " WHERE "
								+ KEY_MOBILE + " = ?";
						try {
							db.execSQL(DELETE, new Object[] { "LOCAL" + mn });
						} catch (Exception e) {
						}
					}
				}

				// These run after the delete above, so when that delete removed the row under this
				// number they return the defaults '', 'false' and ''.
				String uploadstatus = getUploadStatus(mn);
				String isFavorite = getFavorite(mn);
				String isMerged = getMerged(mn);

				String INSERT = "INSERT OR REPLACE INTO " + TABLE_CONTACTS
						+ " (" + KEY_MOBILE + ", " + KEY_USERNAME + ", "
						+ KEY_FIRSTNAME + ", " + KEY_LASTNAME + ", " + KEY_EMAIL
						+ ", " + KEY_SNIPPET + ", " + KEY_PATH + ", "
						+ KEY_STATUS + ", " + KEY_TYPE + ", " + KEY_ID + ", "
						+ KEY_BITMAP + ", " + KEY_MOBILECLEAN + ", "
						+ KEY_CONTACTSTATUS + ", " + KEY_SESSION + ", "
						+ KEY_UPLOAD + ", " + KEY_FAVORITE + ", " + KEY_TAGS + ", "
						+ KEY_TILELETTER + ", " + KEY_TILECOLOR + ", "
						+ KEY_TIMESTAMP + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, "
						+ "?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

				try {
					// Any non-empty stored username, not only 'merged', wins over un, and
					// contactstatus is fixed to "NA".
					db.execSQL(INSERT, new Object[] { "LOCAL" + mn,
							(!isMerged.equalsIgnoreCase("") ? isMerged : un),
							fn, ln, em, snip, path, stat, type, ID, bmp,
							mobileclean, "NA", session, uploadstatus,
							isFavorite, currenttags, tileletter, tilecolor,
							timestamp });
				} catch (Exception e) {
					// On a failed insert the handle is closed and the method returns without
					// retrying.
					Log.e("CONTACTSDATABASE",
							"CDATABASE.error.inner:" + e.getMessage());
					try {
						db.close();
					} catch (Exception ee) {
					}
					return;
				}

				try {
					db.close();
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
			// Catches failures before the insert, such as a null mn or names, and only logs them.
			Log.e("CONTACTSDATABASE", "CDATABASE.error.outer:" + e.getMessage());
		}
	}

	/**
	 * Writes a contact with fewer columns than addContact. Because it is INSERT OR REPLACE, the
	 * row gets the column defaults: session '', upload '', favorite 'false', tags '' and timestamp
	 * 0. With session '', deleteAbsent removes these rows unless it is called with ''.
	 */
	public void addContact2(String mn, String un, String fn, String ln,
			String em, String snip, String path, String stat, String type,
			String ID, String mobileclean, String bmp) {
		try {

			fn = fn.replace("'", "");
			ln = ln.replace("'", "");

			// This check runs before the insert and before the handle is taken, because idExists
			// closes it. An existing row with the same id is deleted and its id queued in
			// "fordeletion"; the contact is then written below.
			Boolean existed = idExists(ID);

			SQLiteDatabase db = this.getReadableDatabase();

			if (existed) {
				String DELETE = "DELETE FROM " + TABLE_CONTACTS + " WHERE " + KEY_ID
						+ " = ?";
				try {
					db.execSQL(DELETE, new Object[] { ID });
				} catch (Exception e) {
				}
				// Appends the id, not a number, to the colon-joined list; for example "" becomes
				// ":17".
				editor.putString("fordeletion", preferences.getString(
						"fordeletion", "") + ":" + ID);
				editor.commit();
			}

			String INSERT = "INSERT OR REPLACE INTO " + TABLE_CONTACTS + " ("
					+ KEY_MOBILE + ", " + KEY_USERNAME + ", " + KEY_FIRSTNAME
					+ ", " + KEY_LASTNAME + ", " + KEY_EMAIL + ", " + KEY_SNIPPET
					+ ", " + KEY_PATH + ", " + KEY_STATUS + ", " + KEY_TYPE + ", "
					+ KEY_ID + ", " + KEY_BITMAP + ", " + KEY_MOBILECLEAN + ", "
					+ KEY_CONTACTSTATUS + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

			try {

				db.execSQL(INSERT, new Object[] { "LOCAL" + mn, un, fn, ln,
						em, snip, path, stat, type, ID, bmp, mobileclean, "NA" });
			} catch (Exception e) {
			}

			db.close();

		} catch (Exception e) {
		}
	}
	
	/**
	 * Linear scan that matches ids ignoring case and stops at the first match.
	 */
	public static boolean contactIDIsInList(String ID, ArrayList<contactModel> clist)
	{
		for(int counter=0;counter<clist.size();counter++)
		{
			if(clist.get(counter).getID().equalsIgnoreCase(ID))
				return true;
		}
		return false;
	}
	
	/**
	 * Appends the detail to mobile and mobileclean of every entry with this id, joined by ";". For
	 * example "+631" becomes "+631;+632". Details that do not start with "+63" are ignored.
	 */
	public static void addDetailToContact(Context ctx, String ID, ArrayList<contactModel> clist, String detail)
	{
		if(detail.startsWith("+63"))
		{
			for(int counter=0;counter<clist.size();counter++)
			{
				if(clist.get(counter).getID().equalsIgnoreCase(ID))
				{	
					clist.get(counter).mobile+=";"+detail;
					clist.get(counter).mobileclean+=";"+detail;
				}
			}
		}
		
	}
	
	/**
	 * Returns true at the first id match even when the detail was not appended. In getContacts,
	 * that means a non-"+63" value for a known contact is dropped instead of starting a new entry.
	 */
	public static boolean addDetailIfExisting(Context ctx, String ID, ArrayList<contactModel> clist, String detail)
	{
		for(int counter=0;counter<clist.size();counter++)
		{
			if(clist.get(counter).getID().equalsIgnoreCase(ID))
			{
				addDetailToSpecificContact(ctx, clist.get(counter), detail);
				
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Only "+63" details are appended, so the two number fields stay in step.
	 */
	public static void addDetailToSpecificContact(Context ctx,contactModel cm, String detail)
	{
			
			if(detail.startsWith("+63"))
			{
				cm.mobile+=";"+detail;
				cm.mobileclean+=";"+detail;
			}	
		
	}
	
	
	public boolean isEmailValid(String email) {
	    boolean isValid = false;

	    String expression = "^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\])|(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,}))$";
	    CharSequence inputStr = email;

	    Pattern pattern = Pattern.compile(expression);
	    Matcher matcher = pattern.matcher(inputStr);
	    if (matcher.matches()) {
	        isValid = true;
	    }
	    return isValid;
	}
	
	
	
	
	// Reads the phone's contacts once and caches them; only +63 numbers become contacts.
	public List<contactModel> getContacts() {
		ArrayList<contactModel> contacts;
		// A non-empty cache is returned as the same list object, not a copy, so callers that
		// change it change the cache.
		if (databank.CONTACTSCACHE.size() != 0) {
			contacts=databank.CONTACTSCACHE;
		} else {
			contacts = new ArrayList<contactModel>();

			String[] PROJECTION;
			String[] selectionArgs;
			String emailId,name;
			int contactId,hasPhone;
			LinkedHashMap<Integer, UserContactDetail> userContactDetailLinkedHashMap;
			try
			{
			PROJECTION = new String[] {
						CommonDataKinds.Contactables.CONTACT_ID,
						CommonDataKinds.Contactables.HAS_PHONE_NUMBER,
						CommonDataKinds.Contactables.DISPLAY_NAME,
						CommonDataKinds.Contactables.DATA,
						CommonDataKinds.Contactables.MIMETYPE };
	
			// Three arguments for the three MIMETYPE placeholders; the rows come back sorted by
			// display name.
			selectionArgs = new String[] { "%@%",
						CommonDataKinds.Email.CONTENT_ITEM_TYPE,
						CommonDataKinds.Phone.CONTENT_ITEM_TYPE };
			userContactDetailLinkedHashMap = new LinkedHashMap<Integer, UserContactDetail>();
			}
			catch(Exception e)
			{
				Log.e("CONTACTREAD","CONTACTREAD:Error: "+e.getMessage());
				return null;
			}
			
			
					
			
			try{
				ContentResolver cr = ctx.getContentResolver();
	
				Cursor cur = cr.query(
						Data.CONTENT_URI,
						PROJECTION,
						CommonDataKinds.Contactables.MIMETYPE + " = ? OR "
								+ CommonDataKinds.Contactables.MIMETYPE + " = ? OR "
								+ CommonDataKinds.Contactables.MIMETYPE + " = ?",
						selectionArgs, CommonDataKinds.Contactables.DISPLAY_NAME);
				if (cur != null && cur.getCount() > 0) {
					if (cur.moveToFirst()) {
						do {
							hasPhone = cur.getInt(cur.getColumnIndex(CommonDataKinds.Contactables.HAS_PHONE_NUMBER));
							contactId = cur.getInt(cur.getColumnIndex(CommonDataKinds.Contactables.CONTACT_ID));
							name = cur.getString(cur.getColumnIndex(CommonDataKinds.Contactables.DISPLAY_NAME));
			
							emailId = cur.getString(cur.getColumnIndex(CommonDataKinds.Contactables.DATA));
			
							// Groups values by contact id; each setter replaces the list with a
							// single-item list, so only the last phone and the last email seen per
							// contact are kept.
							if (hasPhone > 0 && emailId != null) {
								
								if (!userContactDetailLinkedHashMap.containsKey(contactId)) {
									UserContactDetail contactDetail = new UserContactDetail();
									if (!isEmailValid(emailId)) {
										contactDetail.setPhoneNumber(Collections.singletonList(emailId));
									} else {
										contactDetail.setEmailId(Collections.singletonList(emailId));
									}
									contactDetail.setName(name);
									userContactDetailLinkedHashMap
											.put(contactId, contactDetail);
								} else {
									UserContactDetail contactDetail = userContactDetailLinkedHashMap
											.get(contactId);
									if (contactDetail == null) {
										// Inside a do-while this jumps to the moveToNext()
										// condition, so the cursor still advances.
										continue;
									}
									if (!isEmailValid(emailId)) {
										contactDetail
												.setPhoneNumber(Collections.singletonList(emailId));
									} else {
										contactDetail.setEmailId(Collections.singletonList(emailId));
									}
									contactDetail.setName(name);
									userContactDetailLinkedHashMap
											.put(contactId, contactDetail);
								}
							}
							
							// Every DATA value is normalized. A contact id already in the list
							// gets the value appended. Otherwise a new entry is created, but only
							// when the value starts with "+63". For example, contact 7 with "+631"
							// then "+632" ends up as one entry holding "+631;+632".
							String normalized=databank.getInstance().normalizePHNumber(ctx, emailId);
							if(!addDetailIfExisting(ctx, contactId+"", contacts, normalized))
							{
								if(normalized.startsWith("+63"))
								{
							contacts.add(new contactModel(databank.getInstance().normalizePHNumber(ctx, normalized), contactId+"",name, "", "","", "", "false","LOCAL", contactId+"",normalized, "","",  "1") );
								}
							}
			
						} while (cur.moveToNext());
					}
				}
	
				if (cur != null) {
					cur.close();
				}
				
				
			} catch (Exception ae) {
			}
				  // Sorts by first name ignoring case, so "bob" comes before "Cruz".
				  Collections.sort(contacts, new Comparator<contactModel>() {
		    	        @Override
		    	        public int compare(contactModel a, contactModel b) {
		    	            return a.getFirstName().toLowerCase().compareTo(b.getFirstName().toLowerCase());
		    	        }
		    	    }); 
		  
			
			// When no qualifying contacts were found the cache stays empty, and every later call
			// queries the provider again.
			databank.CONTACTSCACHE.clear();
			databank.CONTACTSCACHE.addAll(contacts);
			
			
		}

		return contacts;
			 
	}
	
	/**
	 * Returns rows whose tags text contains "suggested", skipping merged rows, sorted by first
	 * name ignoring case.
	 */
	public List<contactModel> getSuggested() {

		List<contactModel> contacts = new ArrayList<contactModel>();
		SQLiteDatabase db = this.getReadableDatabase();
		String where = KEY_TAGS+" LIKE '%suggested%'";
		Cursor cr = db.query(TABLE_CONTACTS, null, where, null, null, null, null);

		cr.moveToFirst();
		while (!cr.isAfterLast()) {
			String username = cr.getString(cr.getColumnIndex(KEY_USERNAME));
			if (!username.equalsIgnoreCase("merged")) {
				contacts.add(new contactModel(cr.getString(cr
						.getColumnIndex(KEY_MOBILE)), cr.getString(cr
						.getColumnIndex(KEY_USERNAME)), cr.getString(cr
						.getColumnIndex(KEY_FIRSTNAME)), cr.getString(cr
						.getColumnIndex(KEY_LASTNAME)), cr.getString(cr
						.getColumnIndex(KEY_EMAIL)), cr.getString(cr
						.getColumnIndex(KEY_SNIPPET)), cr.getString(cr
						.getColumnIndex(KEY_PATH)), "false", cr.getString(cr
						.getColumnIndex(KEY_TYPE)), cr.getString(cr
						.getColumnIndex(KEY_ID)), cr.getString(cr
						.getColumnIndex(KEY_MOBILECLEAN)), null, "NA",
						cr.getString(cr.getColumnIndex(KEY_CONTACTSTATUS)),cr.getString(cr.getColumnIndex(KEY_TAGS)),cr.getString(cr.getColumnIndex(KEY_TILELETTER)),cr.getString(cr.getColumnIndex(KEY_TILECOLOR))));
			}

			// Logs every row, including the merged ones that were skipped.
			Log.e("DB",
					"CD.getContacts() returning:"
							+ cr.getString(cr.getColumnIndex(KEY_MOBILECLEAN)));
			cr.moveToNext();
		}
		cr.close();
		try {
			db.close();
		} catch (Exception e) {
		}
		
		Collections.sort(contacts, new Comparator<contactModel>() {
 	        @Override
 	        public int compare(contactModel a, contactModel b) {
 	            return a.getFirstName().toLowerCase().compareTo(b.getFirstName().toLowerCase());
 	        }
 	    });

		return contacts;
	}
	
	

	/**
	 * Copies the cached list so that this sort does not reorder the shared cache. The compare is
	 * case-sensitive, so uppercase initials sort first; for example "Zed" comes before "bob".
	 */
	public List<contactModel> getAllContacts() {

		List<contactModel> contacts = new ArrayList<contactModel>();
		contacts.addAll(getContacts());

		Collections.sort(contacts, new Comparator<contactModel>() {
			public int compare(contactModel c1, contactModel c2) {
				return c1.getFirstName().compareTo(c2.getFirstName());
			}
		});

		return contacts;
	}
	

	/**
	 * The limit is written into the orderBy string, so at most one row, the highest timestamp, is
	 * read; an empty table returns 0.
	 */
	public Long getMaxTimestamp() {
		Long rtn=0L;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cr = db.query(TABLE_CONTACTS, null, null, null,
				null, null, KEY_TIMESTAMP+" DESC LIMIT 1");

	    cr.moveToFirst();
		while (!cr.isAfterLast()) {
			
			try
			{
				long ID = cr.getLong(cr.getColumnIndex(KEY_TIMESTAMP));
				rtn=ID;
			}
			catch(Exception e){}
			cr.moveToNext();
		}
		cr.close();
		Log.e("getMaxTimestamp","getMaxTimestamp:"+rtn);
		return rtn;
	}
	
	/**
	 * Ids are stored as text, so the cast is needed for numeric order; "10" beats "9" here but not
	 * as text. A non-numeric id leaves the result at 0.
	 */
	public Long getMaxID() {
		Long rtn=0L;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cr = db.query(TABLE_CONTACTS, null, null, null,
				null, null, "CAST("+KEY_ID+" as integer) DESC LIMIT 1");

	    cr.moveToFirst();
		while (!cr.isAfterLast()) {
			
			try
			{
				String ID = cr.getString(cr.getColumnIndex(KEY_ID));
				rtn=Long.parseLong(ID);
			}
			catch(Exception e){}
			cr.moveToNext();
		}
		cr.close();
		Log.e("getMaxID","getMaxID:"+rtn);
		return rtn;
	}
	

	/**
	 * Returns 0 when no row has this id.
	 */
	public long getTimestamp(String id) {
		long status;
		
		SQLiteDatabase db = this.getReadableDatabase();
		String where = KEY_ID + " = ?";
		Cursor cr = db.query(TABLE_CONTACTS, null, where, new String[] { id },
				null, null, null);
		
		if (cr.getCount() == 0) {
			cr.close();
			status=0L;
		} else {
		cr.moveToFirst();
		status = cr.getLong(cr.getColumnIndex(KEY_TIMESTAMP));
		cr.close();
		}
		
		return status;
	}
	
	
	/**
	 * Scans the whole table and filters in Java for favorite 'true' and not merged; the sort is
	 * case-sensitive.
	 */
	public List<contactModel> getFavorites() {

		List<contactModel> contacts = new ArrayList<contactModel>();
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cr = db.query(TABLE_CONTACTS, null, null, null, null,
				null, null);

		cr.moveToFirst();
		while (!cr.isAfterLast()) {
			String username = cr.getString(cr.getColumnIndex(KEY_USERNAME));
			String fav= cr.getString(cr.getColumnIndex(KEY_FAVORITE));
			if (!username.equalsIgnoreCase("merged") && fav.equalsIgnoreCase("true")) {
				contacts.add(new contactModel(cr.getString(cr
						.getColumnIndex(KEY_MOBILE)), cr.getString(cr
						.getColumnIndex(KEY_USERNAME)), cr.getString(cr
						.getColumnIndex(KEY_FIRSTNAME)), cr.getString(cr
						.getColumnIndex(KEY_LASTNAME)), cr.getString(cr
						.getColumnIndex(KEY_EMAIL)), cr.getString(cr
						.getColumnIndex(KEY_SNIPPET)), cr.getString(cr
						.getColumnIndex(KEY_PATH)), "false", cr.getString(cr
						.getColumnIndex(KEY_TYPE)), cr.getString(cr
						.getColumnIndex(KEY_ID)), cr.getString(cr
						.getColumnIndex(KEY_MOBILECLEAN)), null, "NA",
						cr.getString(cr.getColumnIndex(KEY_CONTACTSTATUS)),cr.getString(cr.getColumnIndex(KEY_TAGS)),cr.getString(cr.getColumnIndex(KEY_TILELETTER)),cr.getString(cr.getColumnIndex(KEY_TILECOLOR))));
			}

			Log.e("DB",
					"CD.getContacts() returning:"
							+ cr.getString(cr.getColumnIndex(KEY_MOBILECLEAN)));
			cr.moveToNext();
		}
		cr.close();

		Collections.sort(contacts, new Comparator<contactModel>() {
			public int compare(contactModel c1, contactModel c2) {
				return c1.getFirstName().compareTo(c2.getFirstName());
			}
		});
		return contacts;
	}

	/**
	 * Returns every row whose upload status is '', merged or not, sorted case-sensitively by first
	 * name.
	 */
	public List<contactModel> getUnuploaded() {

		List<contactModel> contacts = new ArrayList<contactModel>();
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cr = db.query(TABLE_CONTACTS, null, null, null, null,
				null, null);

		cr.moveToFirst();
		while (!cr.isAfterLast()) {
		
			String uploaded = cr.getString(cr.getColumnIndex(KEY_UPLOAD));
			if (uploaded.equalsIgnoreCase("")) {
				
				contacts.add(new contactModel(cr.getString(cr
						.getColumnIndex(KEY_MOBILE)), cr.getString(cr
						.getColumnIndex(KEY_USERNAME)), cr.getString(cr
						.getColumnIndex(KEY_FIRSTNAME)), cr.getString(cr
						.getColumnIndex(KEY_LASTNAME)), cr.getString(cr
						.getColumnIndex(KEY_EMAIL)), cr.getString(cr
						.getColumnIndex(KEY_SNIPPET)), cr.getString(cr
						.getColumnIndex(KEY_PATH)), "false", cr.getString(cr
						.getColumnIndex(KEY_TYPE)), cr.getString(cr
						.getColumnIndex(KEY_ID)), cr.getString(cr
						.getColumnIndex(KEY_MOBILECLEAN)), null, "NA",
						cr.getString(cr.getColumnIndex(KEY_CONTACTSTATUS)),cr.getString(cr.getColumnIndex(KEY_TAGS)),cr.getString(cr.getColumnIndex(KEY_TILELETTER)),cr.getString(cr.getColumnIndex(KEY_TILECOLOR))));
			}

			Log.e("DB",
					"CD.getContacts() returning:"
							+ cr.getString(cr.getColumnIndex(KEY_MOBILECLEAN)));
			cr.moveToNext();
		}
		cr.close();

		Collections.sort(contacts, new Comparator<contactModel>() {
			public int compare(contactModel c1, contactModel c2) {
				return c1.getFirstName().compareTo(c2.getFirstName());
			}
		});
		return contacts;
	}
	
	/**
	 * Returns at most 100 unuploaded rows in table order, then sorts only those by first name, so
	 * the result is not the alphabetically first 100.
	 */
	public List<contactModel> getFirstUnuploaded() {

		List<contactModel> contacts = new ArrayList<contactModel>();
		SQLiteDatabase db = this.getReadableDatabase();
		// The upload filter is part of the query, so the limit of 100 counts only unuploaded rows.
		Cursor cr = db.query(TABLE_CONTACTS, null, KEY_UPLOAD + " = ''", null, null,
				null, null,"100");

		cr.moveToFirst();
		while (!cr.isAfterLast()) {
		
			String uploaded = cr.getString(cr.getColumnIndex(KEY_UPLOAD));
			if (uploaded.equalsIgnoreCase("")) {
				
				contacts.add(new contactModel(cr.getString(cr
						.getColumnIndex(KEY_MOBILE)), cr.getString(cr
						.getColumnIndex(KEY_USERNAME)), cr.getString(cr
						.getColumnIndex(KEY_FIRSTNAME)), cr.getString(cr
						.getColumnIndex(KEY_LASTNAME)), cr.getString(cr
						.getColumnIndex(KEY_EMAIL)), cr.getString(cr
						.getColumnIndex(KEY_SNIPPET)), cr.getString(cr
						.getColumnIndex(KEY_PATH)), "false", cr.getString(cr
						.getColumnIndex(KEY_TYPE)), cr.getString(cr
						.getColumnIndex(KEY_ID)), cr.getString(cr
						.getColumnIndex(KEY_MOBILECLEAN)), null, "NA",
						cr.getString(cr.getColumnIndex(KEY_CONTACTSTATUS)),cr.getString(cr.getColumnIndex(KEY_TAGS)),cr.getString(cr.getColumnIndex(KEY_TILELETTER)),cr.getString(cr.getColumnIndex(KEY_TILECOLOR))));
			}

			Log.e("DB",
					"CD.getContacts() returning:"
							+ cr.getString(cr.getColumnIndex(KEY_MOBILECLEAN)));
			cr.moveToNext();
		}
		cr.close();

		Collections.sort(contacts, new Comparator<contactModel>() {
			public int compare(contactModel c1, contactModel c2) {
				return c1.getFirstName().compareTo(c2.getFirstName());
			}
		});
		return contacts;
	}
	
	/**
	 * Rows whose tags contain "queuedforupload" and whose upload status is still '';
	 * setBatchAsUploaded removes that tag.
	 */
	public List<contactModel> getQueuedForUpload() {

		List<contactModel> contacts = new ArrayList<contactModel>();
		SQLiteDatabase db = this.getReadableDatabase();
		String where = KEY_TAGS+" LIKE '%queuedforupload%'";
		Cursor cr = db.query(TABLE_CONTACTS, null, where, null, null, null, null);

		cr.moveToFirst();
		while (!cr.isAfterLast()) {
		
			String uploaded = cr.getString(cr.getColumnIndex(KEY_UPLOAD));
			if (uploaded.equalsIgnoreCase("")) {
				
				contacts.add(new contactModel(cr.getString(cr
						.getColumnIndex(KEY_MOBILE)), cr.getString(cr
						.getColumnIndex(KEY_USERNAME)), cr.getString(cr
						.getColumnIndex(KEY_FIRSTNAME)), cr.getString(cr
						.getColumnIndex(KEY_LASTNAME)), cr.getString(cr
						.getColumnIndex(KEY_EMAIL)), cr.getString(cr
						.getColumnIndex(KEY_SNIPPET)), cr.getString(cr
						.getColumnIndex(KEY_PATH)), "false", cr.getString(cr
						.getColumnIndex(KEY_TYPE)), cr.getString(cr
						.getColumnIndex(KEY_ID)), cr.getString(cr
						.getColumnIndex(KEY_MOBILECLEAN)), null, "NA",
						cr.getString(cr.getColumnIndex(KEY_CONTACTSTATUS)),cr.getString(cr.getColumnIndex(KEY_TAGS)),cr.getString(cr.getColumnIndex(KEY_TILELETTER)),cr.getString(cr.getColumnIndex(KEY_TILECOLOR))));
			}

			Log.e("DB",
					"CD.getContacts() returning:"
							+ cr.getString(cr.getColumnIndex(KEY_MOBILECLEAN)));
			cr.moveToNext();
		}
		cr.close();

		Collections.sort(contacts, new Comparator<contactModel>() {
			public int compare(contactModel c1, contactModel c2) {
				return c1.getFirstName().compareTo(c2.getFirstName());
			}
		});
		return contacts;
	}

	/**
	 * Only drops the table, and onCreate does nothing, so the table exists again only after
	 * init().
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		deleteTables(db);
	}

	public void deleteTables(SQLiteDatabase db) {
		String INSERT = "DROP TABLE IF EXISTS " + TABLE_CONTACTS;
		db.execSQL(INSERT);
	}

	/**
	 * Takes the number without the prefix and adds "LOCAL" itself, unlike setAsUploaded and
	 * setAsMerged.
	 */
	public void deleteContactByNumber(String mobile) {
		String mobi="LOCAL"+mobile;
		String INSERT = "DELETE FROM " + TABLE_CONTACTS + " WHERE "
				+ KEY_MOBILE + "=?";
		Log.e("DELETECONTACT","DELETECONTACT:"+mobile);
		SQLiteDatabase db = this.getReadableDatabase();
		db.execSQL(INSERT, new Object[] { mobi });
	}

	public void deleteContactById(String id) {
		String INSERT = "DELETE FROM " + TABLE_CONTACTS + " WHERE " + KEY_ID
				+ "=?";
		SQLiteDatabase db = this.getReadableDatabase();
		db.execSQL(INSERT, new Object[] { id });
	}

	/**
	 * Drops the table rather than emptying it, so every query fails until init() runs again;
	 * deleteContents keeps the table.
	 */
	public void deleteAll() {
		SQLiteDatabase db = this.getReadableDatabase();
		String INSERT = "DROP TABLE IF EXISTS " + TABLE_CONTACTS;
		db.execSQL(INSERT);
	}

	public void deleteContents() {
		SQLiteDatabase db = this.getReadableDatabase();
		String DELETE = "DELETE FROM " + TABLE_CONTACTS;
		db.execSQL(DELETE);
	}
	
	/**
	 * A substring test on the raw tags text, so any key or value containing "suggested" makes this
	 * true.
	 */
	public Boolean isSuggested(String id)
	{
		Boolean rtn=false;
		String currenttags = getTags(id);
		if(currenttags.contains("suggested"))
		{
			rtn=true;
		}
		return rtn;
	}
	
	
	/**
	 * Returns "" when no row has this id; since id is the primary key at most one row matches.
	 */
	public String getTags(String id)
	{
		SQLiteDatabase db = this.getReadableDatabase();
		String rtn = "";
		Cursor cr = db.query(TABLE_CONTACTS, null, KEY_ID+"=?",
				new String[] { id }, null, null, null);

		cr.moveToFirst();
		while (!cr.isAfterLast()) {
			rtn=cr.getString(cr.getColumnIndex(KEY_TAGS));
			cr.moveToNext();
		}
		cr.close();
		return rtn;
	}
	
	/**
	 * Resolves the contact from the cache, not the table, then merges key/value into the row's
	 * JSON tags. For example '{"a":"1"}' with key b and value 2 becomes '{"a":"1","b":"2"}'. Ids
	 * not in the cache give the "Deleted" placeholder and nothing is written; so does a real
	 * contact whose first name is "deleted" in any case.
	 */
	public void setTagsById(String id, String key, String value) {
		
		Log.e("setTagsById","setTagsById.input:"+id+":"+key+":"+value);
		contactModel cm = getContactByIdCode(id);
		
		Log.e("setTagsById","setTagsById.contact:"+cm.getFirstName());
		
		if(cm.getFirstName().equalsIgnoreCase("deleted"))
		{
			
		}
		
		else
		{
			String currenttags = getTags(cm.getID());

			try {
				JSONObject json;
				if (currenttags.length() == 0) {
					json = new JSONObject();
				} else {
					json = new JSONObject(currenttags);
				}
				json.remove(key);
				json.put(key, value);
				currenttags = json.toString();
			} catch (Exception e) {
				Log.e("setTagsById","setTagsById.error:"+e.getMessage());
				// Unparsable stored tags are replaced by "", which erases every existing tag for
				// the row.
				currenttags = "";
			}

			SQLiteDatabase db = this.getReadableDatabase();
			String UPDATE = "UPDATE " + TABLE_CONTACTS + " SET "
					+ KEY_TAGS + " = ? WHERE " + KEY_ID
					+ " = ?";
			try {
				// The update is keyed by the cached contact's id, so a contact present in the
				// cache but not in the table changes nothing.
				db.execSQL(UPDATE, new Object[] { currenttags, cm.getID() });
			} catch (Exception e) {
				Log.e("setTagsById","setTagsById.sqlerror:"+e.getMessage());
			}
			db.close();
			
		}
	}
	
	/**
	 * Same merge as setTagsById, but finds the contact by number through getContactByNumber.
	 */
	public void setTagsByNumber(String number, String key, String value) {
		
		Log.e("setTagsByNumber","setTagsByNumber.input:"+number+":"+key+":"+value);
		contactModel cm=getContactByNumber(number);
	
		Log.e("setTagsByNumber","setTagsByNumber.contact:"+cm.getFirstName());
		
		if(cm.getFirstName().equalsIgnoreCase("deleted"))
		{
			
		}
		
		else
		{
			String currenttags = getTags(cm.getID());

			try {
				JSONObject json;
				if (currenttags.length() == 0) {
					json = new JSONObject();
				} else {
					json = new JSONObject(currenttags);
				}
				json.remove(key);
				json.put(key, value);
				currenttags = json.toString();
			} catch (Exception e) {
				Log.e("setTagsByNumber","setTagsByNumber.error:"+e.getMessage());
				currenttags = "";
			}

			SQLiteDatabase db = this.getReadableDatabase();
			String UPDATE = "UPDATE " + TABLE_CONTACTS + " SET "
					+ KEY_TAGS + " = ? WHERE " + KEY_ID
					+ " = ?";
			try {
				db.execSQL(UPDATE, new Object[] { currenttags, cm.getID() });
			} catch (Exception e) {
				Log.e("setTagsByNumber","setTagsByNumber.sqlerror:"+e.getMessage());
			}
			db.close();
			
		}
	}
	
	/**
	 * Deletes one key from the JSON tags; an unparsable value is replaced by "", clearing all
	 * tags.
	 */
	public void removeTagsByNumber(String number, String key) {
		
		Log.e("removeTagsByNumber","removeTagsByNumber:"+number);
		contactModel cm = getContactByNumber(number);
		
		if(cm.getFirstName().equalsIgnoreCase("deleted"))
		{
			
		}
		
		else
		{
			String currenttags = getTags(cm.getID());

			try {
				JSONObject json;
				if (currenttags.length() == 0) {
					json = new JSONObject();
				} else {
					json = new JSONObject(currenttags);
				}
				json.remove(key);
				currenttags = json.toString();
			} catch (Exception e) {
				Log.e("removeTagsByNumber","removeTagsByNumber:"+e.getMessage());
				currenttags = "";
			}

			SQLiteDatabase db = this.getReadableDatabase();
			String UPDATE = "UPDATE " + TABLE_CONTACTS + " SET "
					+ KEY_TAGS + " = ? WHERE " + KEY_ID
					+ " = ?";
			try {
				db.execSQL(UPDATE, new Object[] { currenttags, cm.getID() });
			} catch (Exception e) {
				Log.e("removeTagsByNumber","removeTagsByNumber:"+e.getMessage());
			}
			db.close();
			
		}
	}
	
	
	/**
	 * Searches the cached phone contacts, loading them first if the cache is empty. The stored
	 * number and the argument are both normalized, and a contact matches when its number list
	 * equals the argument or holds it as a ";"-separated piece. For example cached "+631;+632"
	 * matches "+632" through the third test. Otherwise the placeholder comes back, never null.
	 */
	public contactModel getContactByNumber(String number) {
		
		number = number.replace("'", "");
		number=databank.getInstance().normalizePHNumber(ctx, number);
	
		SQLiteDatabase db = this.getReadableDatabase();
		contactModel model2 = new contactModel();
		
		// Fallback returned when nothing matches; its first name "Deleted" is what the tag methods
		// test for.
		contactModel cm = new contactModel("Not Available", "", "Deleted", "", "","Not Available", "avatar1.jpg", "true",
				"LOCALFAVORITE", "NA", "", null, "3","NA");
		
		 ArrayList<contactModel> allcontacts = new ArrayList<contactModel>();
		 if(databank.CONTACTSCACHE.size()>0)
		 {
			 Log.e("INBOXCLICK","INBOXCLICK.lookFor.loadingFromCache: size="+databank.CONTACTSCACHE.size());
			 allcontacts.addAll(databank.CONTACTSCACHE);
		 }
		 else
		 {
			 allcontacts.addAll(this.getContacts());
			 Log.e("INBOXCLICK","INBOXCLICK.lookFor.loadingFromPhone: size="+allcontacts.size());
		 }

		for(int i=0;i<allcontacts.size();i++)
		{
			model2=allcontacts.get(i);
			
			Log.e("INBOXCLICK","INBOXCLICK.lookFor.compare:"+number+"=="+databank.getInstance().normalizePHNumber(ctx, model2.mobile));
			
		if (databank.getInstance().normalizePHNumber(ctx, model2.mobile).equalsIgnoreCase(number))
		{
			Log.e("INBOXCLICK","INBOXCLICK.found.returning:"+model2.getFirstName());
			return model2;
		}
		else if(databank.getInstance().normalizePHNumber(ctx, model2.mobile).contains(number+";"))
		{
			Log.e("INBOXCLICK","INBOXCLICK.found.returning:"+model2.getFirstName());
			return model2;
		}
		else if(databank.getInstance().normalizePHNumber(ctx, model2.mobile).contains(";"+number))
		{
			Log.e("INBOXCLICK","INBOXCLICK.found.returning:"+model2.getFirstName());
			return model2;
		}
		}
		
		model2=cm;
		return model2;
		
	}


	
	/**
	 * Looks up by the username column, not the id column; when several rows match the last one
	 * wins, and the placeholder comes back when none do.
	 */
	public contactModel getContactById(String id) {

		SQLiteDatabase db = this.getReadableDatabase();
		contactModel model2 = new contactModel();

		Cursor cr = db.query(TABLE_CONTACTS, null, KEY_USERNAME + "=?",
				new String[] { id }, null, null, null);
		contactModel cm = new contactModel("Not Available", "", "Deleted", "", "","Not Available", "avatar1.jpg", "true",
				"LOCALFAVORITE", "NA", "", null, "3","NA");
		cr.moveToFirst();
		while (!cr.isAfterLast()) {
			cm = new contactModel(cr.getString(cr
					.getColumnIndex(KEY_MOBILE)), cr.getString(cr
					.getColumnIndex(KEY_USERNAME)), cr.getString(cr
					.getColumnIndex(KEY_FIRSTNAME)), cr.getString(cr
					.getColumnIndex(KEY_LASTNAME)), cr.getString(cr
					.getColumnIndex(KEY_EMAIL)), cr.getString(cr
					.getColumnIndex(KEY_SNIPPET)), cr.getString(cr
					.getColumnIndex(KEY_PATH)), "true", cr.getString(cr
					.getColumnIndex(KEY_TYPE)), cr.getString(cr
					.getColumnIndex(KEY_ID)), cr.getString(cr
					.getColumnIndex(KEY_MOBILECLEAN)), null, "3",
					cr.getString(cr.getColumnIndex(KEY_CONTACTSTATUS)),cr.getString(cr.getColumnIndex(KEY_TAGS)),cr.getString(cr.getColumnIndex(KEY_TILELETTER)),cr.getString(cr.getColumnIndex(KEY_TILECOLOR)));
			
			cr.moveToNext();
		
		}

		cr.close();
		return cm;
	}
	
	/**
	 * Matches ids ignoring case against the cached phone contacts, not the table, and returns the
	 * placeholder when nothing matches.
	 */
	public contactModel getContactByIdCode(String id) {
		
		SQLiteDatabase db = this.getReadableDatabase();
		contactModel model2 = new contactModel();
		
		contactModel cm = new contactModel("Not Available", "", "Deleted", "", "","Not Available", "avatar1.jpg", "true",
				"LOCALFAVORITE", "NA", "", null, "3","NA");
		
		 ArrayList<contactModel> allcontacts = new ArrayList<contactModel>();
		 if(databank.CONTACTSCACHE.size()>0)
		 {
			 Log.e("getContactByIdCode","getContactByIdCode.lookFor.loadingFromCache: size="+databank.CONTACTSCACHE.size());
			 allcontacts.addAll(databank.CONTACTSCACHE);
		 }
		 else
		 {
			 allcontacts.addAll(this.getContacts());
			 Log.e("getContactByIdCode","getContactByIdCode.lookFor.loadingFromPhone: size="+allcontacts.size());
		 }

		for(int i=0;i<allcontacts.size();i++)
		{
			model2=allcontacts.get(i);
			
			Log.e("getContactByIdCode","getContactByIdCode.lookFor.compare:"+id+"=="+model2.getID());
			
		if (model2.getID().equalsIgnoreCase(id))
		{
			Log.e("getContactByIdCode","getContactByIdCode.found.returning:"+model2.getFirstName());
			return model2;
		}
	
		}
		
		model2=cm;
		return model2;
	}
	
	/**
	 * Reads from the table by id instead of the cache; the placeholder is returned when no row has
	 * that id.
	 */
	public contactModel getContactByIdCodeX(String id) {

		SQLiteDatabase db = this.getReadableDatabase();
		contactModel model2 = new contactModel();

		Cursor cr = db.query(TABLE_CONTACTS, null, KEY_ID + "=?",
				new String[] { id }, null, null, null);
		contactModel cm = new contactModel("Not Available", "", "Deleted", "", "","Not Available", "avatar1.jpg", "true",
				"LOCALFAVORITE", "NA", "", null, "3","NA");
		cr.moveToFirst();
		while (!cr.isAfterLast()) {
			cm = new contactModel(cr.getString(cr
					.getColumnIndex(KEY_MOBILE)), cr.getString(cr
					.getColumnIndex(KEY_USERNAME)), cr.getString(cr
					.getColumnIndex(KEY_FIRSTNAME)), cr.getString(cr
					.getColumnIndex(KEY_LASTNAME)), cr.getString(cr
					.getColumnIndex(KEY_EMAIL)), cr.getString(cr
					.getColumnIndex(KEY_SNIPPET)), cr.getString(cr
					.getColumnIndex(KEY_PATH)), "true", cr.getString(cr
					.getColumnIndex(KEY_TYPE)), cr.getString(cr
					.getColumnIndex(KEY_ID)), cr.getString(cr
					.getColumnIndex(KEY_MOBILECLEAN)), null, "3",
					cr.getString(cr.getColumnIndex(KEY_CONTACTSTATUS)),cr.getString(cr.getColumnIndex(KEY_TAGS)),cr.getString(cr.getColumnIndex(KEY_TILELETTER)),cr.getString(cr.getColumnIndex(KEY_TILECOLOR)));
			cr.moveToNext();
			
		}

		cr.close();
		return cm;
	}
	
	/**
	 * Runs the same id query as getContactByIdCodeX and returns the same result.
	 */
	public contactModel getContactByContactId(String id) {

		SQLiteDatabase db = this.getReadableDatabase();
		contactModel model2 = new contactModel();

		Cursor cr = db.query(TABLE_CONTACTS, null, KEY_ID + "=?",
				new String[] { id }, null, null, null);
		contactModel cm = new contactModel("Not Available", "", "Deleted", "", "","Not Available", "avatar1.jpg", "true",
				"LOCALFAVORITE", "NA", "", null, "3","NA");
		cr.moveToFirst();
		while (!cr.isAfterLast()) {
			cm = new contactModel(cr.getString(cr
					.getColumnIndex(KEY_MOBILE)), cr.getString(cr
					.getColumnIndex(KEY_USERNAME)), cr.getString(cr
					.getColumnIndex(KEY_FIRSTNAME)), cr.getString(cr
					.getColumnIndex(KEY_LASTNAME)), cr.getString(cr
					.getColumnIndex(KEY_EMAIL)), cr.getString(cr
					.getColumnIndex(KEY_SNIPPET)), cr.getString(cr
					.getColumnIndex(KEY_PATH)), "true", cr.getString(cr
					.getColumnIndex(KEY_TYPE)), cr.getString(cr
					.getColumnIndex(KEY_ID)), cr.getString(cr
					.getColumnIndex(KEY_MOBILECLEAN)), null, "3",
					cr.getString(cr.getColumnIndex(KEY_CONTACTSTATUS)),cr.getString(cr.getColumnIndex(KEY_TAGS)),cr.getString(cr.getColumnIndex(KEY_TILELETTER)),cr.getString(cr.getColumnIndex(KEY_TILECOLOR)));
			cr.moveToNext();
			
		}

		cr.close();
		return cm;
	}

	/**
	 * Compares the argument with the id column of every row, ignoring case, and keeps scanning
	 * after a match.
	 */
	public Boolean exists(String username) {
		Boolean rtrn = false;

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cr = db.query(TABLE_CONTACTS, null, null, null, null,
				null, null);

		cr.moveToFirst();
		while (!cr.isAfterLast()) {
			Log.e("CD.EXISTS",
					"CD.EXISTS current:"
							+ cr.getString(cr.getColumnIndex(KEY_ID)) + ">"
							+ username);
			if (cr.getString(cr.getColumnIndex(KEY_ID))
					.equalsIgnoreCase(username)) {
				Log.e("CD.EXISTS",
						"CD.EXISTS matched:"
								+ cr.getString(cr.getColumnIndex(KEY_ID)) + ">"
								+ username);
				rtrn = true;
			}

			// The whole id must match, so a short stored id like "1" or an empty one does not
			// match "12".
			if (username.toLowerCase().equals(
					cr.getString(cr.getColumnIndex(KEY_ID)).toLowerCase())) {
				Log.e("CD.EXISTS",
						"CD.EXISTS contains:"
								+ cr.getString(cr.getColumnIndex(KEY_ID)) + ">"
								+ username);
				rtrn = true;
			}

			cr.moveToNext();
		}
		cr.close();
		return rtrn;
	}
	
	/**
	 * True when a stored mobile equals the argument, lies inside it, or contains it. For example
	 * stored "LOCAL+631" with argument "+631" hits the third test, and argument "LOCAL+6310" hits
	 * the second.
	 */
	public Boolean numberExisting(String username) {
		Boolean rtrn = false;

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cr = db.query(TABLE_CONTACTS, null, null, null, null,
				null, null);

		cr.moveToFirst();
		while (!cr.isAfterLast()) {
			Log.e("CD.EXISTS",
					"CD.EXISTS current:"
							+ cr.getString(cr.getColumnIndex(KEY_MOBILE)) + ">"
							+ username);
			if (cr.getString(cr.getColumnIndex(KEY_MOBILE))
					.equalsIgnoreCase(username)) {
				Log.e("CD.EXISTS",
						"CD.EXISTS matched:"
								+ cr.getString(cr.getColumnIndex(KEY_MOBILE)) + ">"
								+ username);
				rtrn = true;
			}

			if (username.toLowerCase().contains(
					cr.getString(cr.getColumnIndex(KEY_MOBILE)).toLowerCase())) {
				Log.e("CD.EXISTS",
						"CD.EXISTS contains:"
								+ cr.getString(cr.getColumnIndex(KEY_MOBILE)) + ">"
								+ username);
				rtrn = true;
			}
			
			if (cr.getString(cr.getColumnIndex(KEY_MOBILE)).toLowerCase()
					.toLowerCase().contains(username)) {
				Log.e("CD.EXISTS",
						"CD.EXISTS contains:"
								+ cr.getString(cr.getColumnIndex(KEY_MOBILE)) + ">"
								+ username);
				rtrn = true;
			}
			

			cr.moveToNext();
		}
		cr.close();
		return rtrn;
	}
	
	/**
	 * Only the equal and argument-contains-stored tests apply here. A bare "+631" therefore does
	 * not match a stored "LOCAL+631", since the argument lacks the prefix.
	 */
	public Boolean numberExists(String username) {
		Boolean rtrn = false;

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cr = db.query(TABLE_CONTACTS, null, null, null, null,
				null, null);

		cr.moveToFirst();
		while (!cr.isAfterLast()) {
			Log.e("CD.EXISTS",
					"CD.EXISTS current:"
							+ cr.getString(cr.getColumnIndex(KEY_MOBILE)) + ">"
							+ username);
			if (cr.getString(cr.getColumnIndex(KEY_MOBILE))
					.equalsIgnoreCase(username)) {
				Log.e("CD.EXISTS",
						"CD.EXISTS matched:"
								+ cr.getString(cr.getColumnIndex(KEY_MOBILE)) + ">"
								+ username);
				rtrn = true;
			}

			if (username.toLowerCase().contains(
					cr.getString(cr.getColumnIndex(KEY_MOBILE)).toLowerCase())) {
				Log.e("CD.EXISTS",
						"CD.EXISTS contains:"
								+ cr.getString(cr.getColumnIndex(KEY_MOBILE)) + ">"
								+ username);
				rtrn = true;
			}

			cr.moveToNext();
		}
		cr.close();
		return rtrn;
	}

	/**
	 * Returns the contact's photo URI only if the provider holds a photo data row for it;
	 * otherwise, or on any exception, it returns null.
	 */
	public Uri getPhotoUri(long contactId) {
		ContentResolver contentResolver = ctx.getContentResolver();

		try {
			Cursor cursor = contentResolver
					.query(Data.CONTENT_URI, null,
							Data.CONTACT_ID + "="
									+ contactId + " AND "
									+ Data.MIMETYPE + "='"
									+ Photo.CONTENT_ITEM_TYPE + "'", null,
							null);

			if (cursor == null) {
				return null;
			}
			if (cursor.moveToFirst()) {

				// The cursor is only used to see whether a photo row exists, so it is closed
				// before the URI is built from the contact id.
				cursor.close();

				final Uri uri = ContentUris.withAppendedId(
						Contacts.CONTENT_URI, contactId);
				return Uri.withAppendedPath(uri,
						Contacts.Photo.CONTENT_DIRECTORY);
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return null;
	}
	
	/**
	 * Closes the helper's shared handle before returning, so callers must take their own handle
	 * afterwards, as addContact2 does.
	 */
	public Boolean idExists(String id) {
		int count;
		SQLiteDatabase db = this.getReadableDatabase();
		String where = KEY_ID + " = ?";
		Cursor cr = db.query(TABLE_CONTACTS, null, where, new String[] { id },
				null, null, null);

		count=cr.getCount();
		
		Log.e("idExists","RECENT.idExists.count:"+count);
		
		cr.close();
		db.close();
		
		return count>0?true:false;
		
	}
	
	/**
	 * False both when the row is missing and when its favorite value is anything other than 'true'
	 * in any case.
	 */
	public Boolean idExistsAsFavorite(String id) {
		int count;
		SQLiteDatabase db = this.getReadableDatabase();
		String where = KEY_ID + " = ?";
		Cursor cr = db.query(TABLE_CONTACTS, null, where, new String[] { id },
				null, null, null);

		count=cr.getCount();
		
		Log.e("idExists","RECENT.idExists.count:"+count);
		String favorite="false";
		if(count>0)
		{
			cr.moveToFirst();
			favorite=cr.getString(cr.getColumnIndex(KEY_FAVORITE));
		}
		
		cr.close();
		db.close();
		
		return favorite.equalsIgnoreCase("true")?true:false;
		
	}

	/**
	 * Returns the string "false" when no row has this id or when concat equals the stored number
	 * (without "LOCAL") plus first and last name, ignoring case. Otherwise it queues the stored
	 * number in "fordeletion" and returns "true". For example "LOCAL+631", "Ana", "Cruz" matches
	 * the concat "+631anacruz".
	 */
	public String thisNumberExistsAndUpdated(String id, String concat,
			String mob) {

		String result = "";

		SQLiteDatabase db = this.getReadableDatabase();
		String where = KEY_ID + " = ?";

		Cursor cr = db.query(TABLE_CONTACTS, null, where, new String[] { id },
				null, null, null);

		if (cr.getCount() == 0) {
			result = "false";
		}

		else {

			cr.moveToFirst();
			String existing = "";
			String compare = "";

			existing = cr.getString(cr.getColumnIndex(KEY_MOBILE)).replace(
					"LOCAL", "")
					+ ""
					+ cr.getString(cr.getColumnIndex(KEY_FIRSTNAME))
					+ ""
					+ cr.getString(cr.getColumnIndex(KEY_LASTNAME));

			String uploadstatus = cr.getString(cr
					.getColumnIndex(KEY_UPLOAD));

			compare = concat;

			if (compare.equalsIgnoreCase(existing)) {
				result = "false";
				cr.close();
			} else {

				/* The stored number or name differs, so the old number is queued for deletion */

				editor.putString(
						"fordeletion",
						preferences.getString("fordeletion", "")
								+ ":"
								+ cr.getString(cr.getColumnIndex(KEY_MOBILE))
										.replace("LOCAL", ""));
				editor.commit();

				result = "true";

				cr.close();
			}

		}

		return result;
	}

	/**
	 * The caller passes the bare number and the prefix is added here; returns '' when no row
	 * matches, which reads as not uploaded.
	 */
	public String getUploadStatus(String mob) {

		String status;
		SQLiteDatabase db = this.getReadableDatabase();
		String where = KEY_MOBILE + " = ?";
		Cursor cr = db.query(TABLE_CONTACTS, null, where, new String[] { "LOCAL" + mob },
				null, null, null);

		if (cr.getCount() == 0) {
			status = "";
			cr.close();
		} else {
			cr.moveToFirst();
			status = cr.getString(cr.getColumnIndex(KEY_UPLOAD));
			cr.close();
		}
		return status;
	}
	
	/**
	 * Returns the stored mobile with its "LOCAL" prefix, or "" when the id is unknown.
	 */
	public String getExistingNumber(String ID) {

		String number;
		SQLiteDatabase db = this.getReadableDatabase();
		String where = KEY_ID + " = ?";
		Cursor cr = db.query(TABLE_CONTACTS, null, where, new String[] { ID },
				null, null, null);

		if (cr.getCount() == 0) {
			number = "";
			cr.close();
		} else {
			cr.moveToFirst();
			number = cr.getString(cr.getColumnIndex(KEY_MOBILE));
			cr.close();
		}
		return number;
	}
	
	/**
	 * Returns whatever username is stored, not only 'merged', or "" when no row matches.
	 */
	public String getMerged(String mob) {

		String merged;
		SQLiteDatabase db = this.getReadableDatabase();
		String where = KEY_MOBILE + " = ?";
		Cursor cr = db.query(TABLE_CONTACTS, null, where, new String[] { "LOCAL" + mob },
				null, null, null);

		if (cr.getCount() == 0) {
			merged = "";
			cr.close();
		} else {
			cr.moveToFirst();
			merged = cr.getString(cr.getColumnIndex(KEY_USERNAME));
			cr.close();
		}

		return merged;
	}

	/**
	 * Returns 'false' when no row matches.
	 */
	public String getFavorite(String mob) {

		String status;
		SQLiteDatabase db = this.getReadableDatabase();
		String where = KEY_MOBILE + " = ?";
		Cursor cr = db.query(TABLE_CONTACTS, null, where, new String[] { "LOCAL" + mob },
				null, null, null);

		if (cr.getCount() == 0) {
			status = "false";
			cr.close();
		} else {
			cr.moveToFirst();
			status = cr.getString(cr.getColumnIndex(KEY_FAVORITE));
			cr.close();
		}
		return status;
	}

	/**
	 * Strips any "LOCAL" and adds it back, so both "+631" and "LOCAL+631" reach the same row.
	 */
	public void setAsFavorite(String mob) {
		SQLiteDatabase db = this.getReadableDatabase();
		mob = mob.replace("LOCAL", "");
		Log.e("FAVORITES","FAVORITES:set()"+mob);
		String UPDATE = "UPDATE " + TABLE_CONTACTS + " SET " + KEY_FAVORITE
				+ " = 'true' WHERE " + KEY_MOBILE + " = ?";
		try {
			db.execSQL(UPDATE, new Object[] { "LOCAL" + mob });
		} catch (Exception e) {
			Log.e("FAVORITES","FAVORITES:"+e.getMessage());
		}
		db.close();
	}
	
	/**
	 * Sets the integer hidden column to 1 by id.
	 */
	public void setAsHidden(String id) {
		SQLiteDatabase db = this.getReadableDatabase();
		
		String UPDATE = "UPDATE " + TABLE_CONTACTS + " SET " + KEY_HIDDEN
				+ " = 1 WHERE " + KEY_ID + " = ?";
		try {
			db.execSQL(UPDATE, new Object[] { id });
		} catch (Exception e) {
			Log.e("setAsHidden","setAsHidden:"+e.getMessage());
		}
		db.close();
	}
	
	
	
	

	public void setAsNotFavorite(String mob) {
		SQLiteDatabase db = this.getReadableDatabase();
		mob = mob.replace("LOCAL", "");
		Log.e("FAVORITES","FAVORITES:unset()"+mob);
		String UPDATE = "UPDATE " + TABLE_CONTACTS + " SET " + KEY_FAVORITE
				+ " = 'false' WHERE " + KEY_MOBILE + " = ?";
		try {
			db.execSQL(UPDATE, new Object[] { "LOCAL" + mob });
		} catch (Exception e) {
			Log.e("FAVORITES","FAVORITES:"+e.getMessage());
		}
		db.close();
	}

	/**
	 * Normalizes the prefix like setAsFavorite, and only the exact text 'true', ignoring case,
	 * counts as favorite.
	 */
	public Boolean isFavorite(String mob) {
		Boolean status;
		SQLiteDatabase db = this.getReadableDatabase();
		String where = KEY_MOBILE + " = ?";
		Cursor cr = db.query(TABLE_CONTACTS, null, where,
				new String[] { "LOCAL" + mob.replace("LOCAL", "") },
				null, null, null);

		if (cr.getCount() == 0) {
			status = false;
			cr.close();
		} else {
			cr.moveToFirst();
			if (cr.getString(cr.getColumnIndex(KEY_FAVORITE))
					.equalsIgnoreCase("true")) {
				status = true;
			} else {
				status = false;
			}
			cr.close();
		}
		return status;
	}

	/**
	 * Builds one word of 3 to 22 random lowercase letters, since nextInt(20) gives 0 to 19 and 3
	 * is added.
	 */
	public static String generateRandomWord() {

		int numberOfWords = 1;

		String[] randomStrings = new String[numberOfWords];
		Random random = new Random();
		for (int i = 0; i < numberOfWords; i++) {
			char[] word = new char[random.nextInt(20) + 3];
			for (int j = 0; j < word.length; j++) {
				word[j] = (char) ('a' + random.nextInt(26));
			}
			randomStrings[i] = new String(word);
		}
		return randomStrings[0];
	}

	public String getUpdateSession() {
		return UpdateSession;
	}
	
	
	public contactModel getRecentContactByID(String id) {
	
		contactModel contact = null;

		SQLiteDatabase db = this.getReadableDatabase();
		String where = KEY_ID + " = ?";

		Cursor cr = db.query(TABLE_CONTACTS, null, where, new String[] { id },
				null, null, null);

		if (cr.getCount() == 0) {
			cr.close();
		}

		else {
			cr.moveToFirst();
			contact = new contactModel(cr.getString(cr
					.getColumnIndex(KEY_MOBILE)), cr.getString(cr
					.getColumnIndex(KEY_USERNAME)), cr.getString(cr
					.getColumnIndex(KEY_FIRSTNAME)).replace("<apos>", "'"),
					cr.getString(cr.getColumnIndex(KEY_LASTNAME))
							.replace("<apos>", "'"), cr.getString(cr
							.getColumnIndex(KEY_EMAIL)), cr.getString(cr
							.getColumnIndex(KEY_SNIPPET)), cr.getString(cr
							.getColumnIndex(KEY_PATH)), cr.getString(cr
							.getColumnIndex(KEY_STATUS)),
					cr.getString(cr.getColumnIndex(KEY_TYPE)), cr.getString(cr
							.getColumnIndex(KEY_ID)),
					cr.getString(cr.getColumnIndex(KEY_MOBILE)),
					cr.getString(cr.getColumnIndex(KEY_BITMAP)), "recent",
					cr.getString(cr.getColumnIndex(KEY_CONTACTSTATUS)),
					cr.getString(cr.getColumnIndex(KEY_TAGS)),cr.getString(cr.getColumnIndex(KEY_TILELETTER)),cr.getString(cr.getColumnIndex(KEY_TILECOLOR)));
			cr.close();
		}


		return contact;
	}

	/**
	 * Must be set before a sync's addContact calls, so rows they write carry this session and the
	 * same value passed to deleteAbsent keeps them.
	 */
	public void setUpdateSession(String updateSession) {
		UpdateSession = updateSession;
	}

	public void deleteAbsent(String us) {

		// Removes every contact whose update session is neither us nor 'exception',
		// and asks the server to delete the numbers marked for deletion.

		TilesDatabase tilesdb=new TilesDatabase(ctx);
		// The tiles table is initialized here because rows removed below also have their tiles
		// removed by id.
		tilesdb.init();
		
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cr = db.query(TABLE_CONTACTS, null, null, null, null,null, null);

		cr.moveToFirst();
		while (!cr.isAfterLast()) {

			String mobile=cr.getString(cr.getColumnIndex(KEY_MOBILE));
			String id=cr.getString(cr.getColumnIndex(KEY_ID));
			String session = cr.getString(cr.getColumnIndex(KEY_SESSION));
			editor.putString("fordeletion", "");
			// Rows in the "exception" session are skipped here, matching the DELETE below that
			// keeps them.
			if (!session.equalsIgnoreCase(us) && !session.equalsIgnoreCase("exception")) {
				Log.e("CONTACTSDATABASE","CDATABASE.fordeletion.add:"+mobile);
				// The per-number flag key is the stored mobile with its "LOCAL" prefix;
				// deleteUploadedContact strips the prefix before sending.
				editor.putString(mobile, "true");
				editor.putString("fordeletion", preferences.getString("fordeletion", "") + ":" + mobile);
				editor.commit();
				tilesdb.removeById(id);
			}
			
			cr.moveToNext();
		}
		cr.close();

		String DELETE = "DELETE FROM " + TABLE_CONTACTS + " WHERE "
				+ KEY_SESSION + " != ? AND " + KEY_SESSION
				+ " != 'exception'";
		try {
			db.execSQL(DELETE, new Object[] { us });
		} catch (Exception e) {
		}
		
		
		// Sends every number flagged "true" in the preferences file, including flags left from
		// earlier runs. A successful response clears the flag to "" and a failure leaves it for
		// the next call; the colon-joined "fordeletion" value is never "true", so it is skipped.
		for (Map.Entry<String,?> entry : preferences.getAll().entrySet()) {
		    Log.d("map values",entry.getKey() + ": " + 
		                            entry.getValue().toString());
		    if(entry.getValue().toString().equalsIgnoreCase("true"))
		    {
		    	deleteUploadedContact(entry.getKey());
		    }
		}
	}

	/**
	 * Splits on single spaces, skips empty pieces, capitalizes the first letter and keeps the rest
	 * unchanged. For example "  ana  de cruz" becomes "Ana De Cruz"; a blank string gives "".
	 */
	public static String toTitleCase(String givenString) {
		
		if(givenString.trim().equalsIgnoreCase(""))
		{
			return "";
		}
		else
		{

		String[] arr = givenString.split(" ");
		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < arr.length; i++) {
			if (arr[i].length() == 0) {
				continue;
			}
			sb.append(Character.toUpperCase(arr[i].charAt(0))).append(
					arr[i].substring(1)).append(" ");
		}
		return sb.toString().trim();
		}
	}
	
	
	
	/**
	 * Rows whose tags contain "suggested" but not "notified". The limit of 2 is applied before
	 * merged rows are filtered out, so fewer than two can come back.
	 */
	public List<contactModel> getUnNotifiedSuggestions() {

		List<contactModel> contacts = new ArrayList<contactModel>();
		SQLiteDatabase db = this.getReadableDatabase();
		String where = KEY_TAGS+" NOT LIKE '%notified%' AND "+KEY_TAGS+" LIKE '%suggested%'";
		
		
		Cursor cr = db.query(TABLE_CONTACTS, null, where, null, null, null, null, "2");

		cr.moveToFirst();
		while (!cr.isAfterLast()) {
			String username = cr.getString(cr.getColumnIndex(KEY_USERNAME));
			if (!username.equalsIgnoreCase("merged")) {
				contacts.add(new contactModel(cr.getString(cr
						.getColumnIndex(KEY_MOBILE)), cr.getString(cr
						.getColumnIndex(KEY_USERNAME)), cr.getString(cr
						.getColumnIndex(KEY_FIRSTNAME)), cr.getString(cr
						.getColumnIndex(KEY_LASTNAME)), cr.getString(cr
						.getColumnIndex(KEY_EMAIL)), cr.getString(cr
						.getColumnIndex(KEY_SNIPPET)), cr.getString(cr
						.getColumnIndex(KEY_PATH)), "false", cr.getString(cr
						.getColumnIndex(KEY_TYPE)), cr.getString(cr
						.getColumnIndex(KEY_ID)), cr.getString(cr
						.getColumnIndex(KEY_MOBILECLEAN)), null, "NA",
						cr.getString(cr.getColumnIndex(KEY_CONTACTSTATUS)),cr.getString(cr.getColumnIndex(KEY_TAGS)),cr.getString(cr.getColumnIndex(KEY_TILELETTER)),cr.getString(cr.getColumnIndex(KEY_TILECOLOR))));
			}

			Log.e("DB",
					"CD.getContacts() returning:"
							+ cr.getString(cr.getColumnIndex(KEY_MOBILECLEAN)));
			cr.moveToNext();
		}
		cr.close();
		
		Collections.sort(contacts, new Comparator<contactModel>() {
	 	        @Override
	 	        public int compare(contactModel a, contactModel b) {
	 	            return a.getFirstName().toLowerCase().compareTo(b.getFirstName().toLowerCase());
	 	        }
	 	    });

		return contacts;
	}
	
	
	
	
	
	/**
	 * For a ";"-joined list any single hidden piece makes the whole value hidden; a number counts
	 * as hidden only when its stored value is "true".
	 */
	private boolean checkIfHidden(String minclean)
	{
		
		boolean rtn=false;
		if(minclean.contains(";"))
		{
			String[] nums = minclean.split(";");
			for(int i=0; i<nums.length; i++)
			{
					if( hidden_data.getString(nums[i],"").equalsIgnoreCase("true") )
					{
						rtn=true;
					}
			}
		}
		else
		{
			rtn= hidden_data.getString(minclean,"").equalsIgnoreCase("true");			
		}
		return rtn;
	}
	
	/**
	 * Keeps position i from both ";"-joined lists only when clean[i] has no entry in the hidden
	 * preferences, so any non-empty value hides it here. For example "+631;+632" and "631;632"
	 * with "632" hidden give "+631" and "631". If norma has fewer pieces the index error is caught
	 * and both inputs come back unchanged.
	 */
	public String[] removeHiddenNumbers(String norma, String clean)
	{
		Log.e("removeHiddenNumbers","removeHiddenNumbers.input:"+norma+":"+clean);
		String[] rtn=new String[2];
		rtn[0]=norma;
		rtn[1]=clean;
		try
		{
		String[] cleanset=clean.split(";");
		String[] normaset=norma.split(";");
		
		ArrayList<String> cleanret=new ArrayList<String>();
		ArrayList<String> normaret=new ArrayList<String>();
		for(int i=0;i<cleanset.length;i++)
		{
			
				if( hidden_data.getString(cleanset[i],"").equalsIgnoreCase("") )
				{
					cleanret.add(cleanset[i]);
					normaret.add(normaset[i]);
				}
			
			
		}
		rtn[0]=TextUtils.join(";", normaret);
		rtn[1]=TextUtils.join(";", cleanret);
		
		Log.e("removeHiddenNumbers","removeHiddenNumbers.output:"+rtn[0]+":"+rtn[1]);
		}
		catch(Exception e)
		{
			Log.e("removeHiddenNumbers","removeHiddenNumbers.error:"+e.getMessage());	
		}
		return rtn;
	}
	
	
	
	/**
	 * Posts one number to the API for deletion, choosing the endpoint by the databank mode: "IP"
	 * uses deletedevicecontact.php, any other mode contacts.php. The session id comes from the
	 * settings preferences and the number is sent without "LOCAL".
	 */
	private void deleteUploadedContact(final String MIN)
	{
		new LoginManager(ctx);
		DMIN=MIN;
		
		String targetURL="";
		if(databank.getInstance(ctx).getMode().equalsIgnoreCase("IP"))
		 {
			 targetURL=databank.getInstance(ctx).getApiURL()+"deletedevicecontact.php";
		 }
		 else
		 {
			 targetURL=databank.getInstance(ctx).getApiURL()+"contacts.php";
		 }
	     RequestParams rp=new RequestParams();
	     rp.add("sessionid",preferences2.getString("sessionid",""));
	     rp.add("mobilenumber",MIN.replace("LOCAL", ""));
	     rp.add("tags","");
	     android.util.Log.e("DELETEDEVICECONTACT","DELETEDEVICECONTACT.params: mobilenumber="+MIN.replace("LOCAL", ""));
	     AsyncHttpClient client = new AsyncHttpClient();
		 client.cancelRequests(ctx, true);
	     client.post(targetURL,rp,new AsyncHttpResponseHandler() {
	     	// Captures the number now, because deleteAbsent calls this in a loop and overwrites
	     	// DMIN before earlier responses arrive.
	     	String MINN=DMIN;
	     	
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] resp) {
				
				String response=databank.getInstance().Stringify(resp);
				// Clears the flag so deleteAbsent does not send this number again; the response
				// body is only logged.
				editor.putString(MINN,"");
	    		editor.commit();
	    		android.util.Log.e("DELETEDEVICECONTACT","DELETEDEVICECONTACT.success: "+MINN+":"+response);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,byte[] errorResponse, Throwable e) {
				android.util.Log.e("DELETEDEVICECONTACT","DELETEDEVICECONTACT.error: "+e.getMessage());	
			}

			@Override
			public void onFinish() {
				super.onFinish();
				
			}
	     });
	}
	
	
	/**
	 * Inner class holding one provider contact's name and lists; the setters replace each list
	 * rather than appending to it.
	 */
	public class UserContactDetail {

	    public String name;

	    public List<String> emailId = new ArrayList<>();

	    public List<String> phoneNumber = new ArrayList<>();

	    public String getName() {
	        return name;
	    }

	    public void setName(String name) {
	        this.name = name;
	    }

	    public List<String> getEmailId() {
	        return emailId;
	    }

	    public void setEmailId(List<String> emailId) {
	        this.emailId = emailId;
	    }

	    public List<String> getPhoneNumber() {
	        return phoneNumber;
	    }

	    public void setPhoneNumber(List<String> phoneNumber) {
	        this.phoneNumber = phoneNumber;
	    }

	}
	
}
