/*
 * Caches group chat messages in a local SQLite table, one row per message id, and reads them back
 * for one group with sender details attached. onCreate builds nothing, so init must run before
 * add, remove, deleteCache or getMessages. Writes use bound SQL arguments, and a failing write is
 * caught and dropped, so callers get no error signal. getMessages joins each row in memory with
 * two other helpers, looked up by the sender's user code: the group member table supplies the
 * avatar and name, and the contacts table supplies the color.
 */
package com.quadelia.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quadelia.models.GroupMember;
import com.quadelia.models.GroupMessage;
import com.quadelia.models.contactModel;

import java.util.ArrayList;
import java.util.List;

/**
 * This class manages cached group messages
 */
public class GroupMessageDatabase extends SQLiteOpenHelper {

  /**
   * Database version
   */
  public static final int DATABASE_VERSION = 120;

  /**
   * Database
   */
  private static final String DATABASE_NAME = "groupmessage";
  
  /** 
   * Tables
   */
  private static final String TABLE_GROUPMESSAGES = "groupmessages";
  
  /**
   * CONTENT Table Columns names
   */
  private static final String KEY_MESSAGEID = "messageid";
  private static final String KEY_GROUPCODE = "groupcode";
  private static final String KEY_MESSAGETYPE = "type";
  private static final String KEY_FROMUSERCODE = "usercode";
  private static final String KEY_REPLYTOMESSAGEID = "replyto";
  private static final String KEY_CONTENT = "content";
  private static final String KEY_CREATEDON = "createdon";
  private static final String KEY_MOODCODE = "moodcode";
  private static final String KEY_STATUS = "status";
  
  /**
   * Context object
   */
  Context ctx;
  
  /**
   * Constructor
   * @param context
   */
  public GroupMessageDatabase(Context context) {
    // Raising DATABASE_VERSION makes the next open run onUpgrade, which drops the table and with
    // it every cached message.
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
    ctx = context;
  }

  /**
   * onCreate
   */
  @Override
  public void onCreate(SQLiteDatabase db) {}

  /**
   * Drops the messages table
   */
  public void deleteAll() {
    // Once the table is dropped, add, remove and deleteCache do nothing inside their catch blocks
    // and the query in getMessages throws, until init recreates the table.
    SQLiteDatabase db = this.getReadableDatabase();
    String DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_GROUPMESSAGES;

    db.execSQL(DROP_TABLE);
    db.close();
  }
  
  /**
   * Delete contents of the table
   */
  public void deleteContents() {
    SQLiteDatabase db = this.getReadableDatabase();
    // Unlike deleteAll, this keeps the table and its schema, so later calls work without another
    // init.
    String DELETE_CONTENTS = "DELETE FROM " + TABLE_GROUPMESSAGES;
    
    db.execSQL(DELETE_CONTENTS);
  }
  
  /**
   * Initialize table
   */
  public void init() {
    // messageid is the primary key, so a message has at most one row regardless of group.
    String CREATE_MESSAGES_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_GROUPMESSAGES + "("
            + KEY_GROUPCODE + " TEXT," 
            + KEY_MESSAGEID + " TEXT PRIMARY KEY," 
            + KEY_MESSAGETYPE + " TEXT," 
            + KEY_FROMUSERCODE + " TEXT," 
            + KEY_REPLYTOMESSAGEID + " TEXT," 
            + KEY_CONTENT + " TEXT," 
            + KEY_CREATEDON + " TEXT," 
            + KEY_MOODCODE + " TEXT," 
            + KEY_STATUS + " TEXT" 
            + ")";
    
    SQLiteDatabase db = this.getReadableDatabase();
    
    db.execSQL(CREATE_MESSAGES_TABLE);
    db.close();
  }
  
  /**
   * Add message
   */
  public void add(String groupcode, 
                  String messageid, 
                  String messagetype,
                  String fromusercode,
                  String replytomessageid,
                  String content, 
                  String createdon,
                  String moodcode,
                  String status) {
    
    SQLiteDatabase db = this.getReadableDatabase();
    
    // Values are bound as arguments, so no escaping is needed
    String INSERT_QUERY = "INSERT OR REPLACE INTO " + TABLE_GROUPMESSAGES + " (" 
                                                    + KEY_GROUPCODE + ", "
                                                    + KEY_MESSAGEID + ", "
                                                    + KEY_MESSAGETYPE + ", "
                                                    + KEY_FROMUSERCODE + ", "
                                                    + KEY_REPLYTOMESSAGEID + ", "
                                                    + KEY_CONTENT + ", "
                                                    + KEY_CREATEDON + ", "
                                                    + KEY_MOODCODE + ", "
                                                    + KEY_STATUS 
                                                    +") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
    
    try {
      // INSERT OR REPLACE makes this an upsert: adding message id "m1" a second time replaces all
      // nine columns of the old row instead of failing on the key. The array order must match the
      // column list above.
      db.execSQL(INSERT_QUERY, new Object[] { groupcode, messageid, messagetype, fromusercode,
              replytomessageid, content, createdon, moodcode, status });
      db.close();
    } catch (Exception e) {}
  }
  
  /**
   * Delete/remove message
   */
  public void remove(String messageid) {
    SQLiteDatabase db = this.getReadableDatabase();
    
    String PERMANENT_DELETE_QUERY = "DELETE FROM " + TABLE_GROUPMESSAGES + " WHERE "
                                                   + KEY_MESSAGEID + " = ?";
    
    try {
      // Removes at most one row because messageid is the key; an unknown id deletes nothing and
      // raises nothing.
      db.execSQL(PERMANENT_DELETE_QUERY, new Object[] { messageid });
      db.close();
    } catch (Exception e) {}
    
  } 
  
  /**
   * Delete cached messages of a group
   */
  public void deleteCache(String groupcode) {
    SQLiteDatabase db = this.getReadableDatabase();
    
    String PERMANENT_DELETE_QUERY = "DELETE FROM " + TABLE_GROUPMESSAGES + " WHERE "
                                                   + KEY_GROUPCODE + " = ?";
    
    try {
      db.execSQL(PERMANENT_DELETE_QUERY, new Object[] { groupcode });
      db.close();
    } catch (Exception e) {}
    
  } 
  
  /**
   * Get list of messages from the group
   */
  public List<GroupMessage> getMessages(String groupcode) {
    List<GroupMessage> items = new ArrayList<GroupMessage>();
    SQLiteDatabase db = this.getReadableDatabase();
      
    // Initialize database
    final OmtContactsDatabase db1 = new OmtContactsDatabase(ctx);
    db1.init();
    
    final GroupMembersDatabase db2 = new GroupMembersDatabase(ctx);
    db2.init();
    
    // No ORDER BY is given, so rows come back in SQLite's own order. String.valueOf on a null
    // group code yields the text "null", which matches only a group stored under that literal
    // code.
    Cursor cursor = db.query(TABLE_GROUPMESSAGES, null,
            KEY_GROUPCODE + "=?",
            new String[] { String.valueOf(groupcode) }, null, null, null);
    
    contactModel contactitem = null;
    GroupMember memberItem = null;
      
    // On an empty result, moveToFirst leaves the cursor after the last row, so the loop never runs
    // and an empty list is returned.
    cursor.moveToFirst();
    
    while (!cursor.isAfterLast()) {
      GroupMessage cntmodel = new GroupMessage(
              cursor.getString(cursor.getColumnIndex(KEY_GROUPCODE)),
              cursor.getString(cursor.getColumnIndex(KEY_MESSAGEID)),
              cursor.getString(cursor.getColumnIndex(KEY_MESSAGETYPE)),
              cursor.getString(cursor.getColumnIndex(KEY_FROMUSERCODE)),
              cursor.getString(cursor.getColumnIndex(KEY_REPLYTOMESSAGEID)),
              cursor.getString(cursor.getColumnIndex(KEY_CONTENT)),
              cursor.getString(cursor.getColumnIndex(KEY_CREATEDON)),
              cursor.getString(cursor.getColumnIndex(KEY_MOODCODE)),
              cursor.getString(cursor.getColumnIndex(KEY_STATUS)));
      
      // Get user data from contacts table
      contactitem = db1.getContactById(cntmodel.getFromUserCode());
      
      // Get user data from group members table
      memberItem = db2.getMember(cntmodel.getFromUserCode());
      
      // Sender details are filled only when the sender is found as a group member; otherwise
      // avatar, displayName and color keep what GroupMessage's constructor set.
      if (memberItem != null) {
        // Set data from group members table
        cntmodel.avatar = memberItem.getAvatar();  
        // The parts are joined with one space, so "Ann" and "Lee" give "Ann Lee"; a null part
        // appears as the text "null".
        cntmodel.displayName = memberItem.getFirstName() + " " + memberItem.getLastName();   
        
        // Set data from contacts table
        try {
          // The color text must be a decimal integer. If the contact lookup returned null or the
          // text does not parse, the exception is caught and color is left unchanged.
          cntmodel.color = Integer.parseInt(contactitem.getColor());
        } catch (Exception e) {}
      }
      
      items.add(cntmodel);
      cursor.moveToNext();
    }
    
    // Close cursor
    cursor.close();
      
    return items;
  }
  
  /**
   * Called on upgrading database
   */
  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Drop the table; it is recreated by init()
    deleteTables(db);
  }

  /**
   * Dropping existing tables
   * @param db
   */
  public void deleteTables(SQLiteDatabase db) {
    // onUpgrade passes in the database it is opening; IF EXISTS lets this run even when init never
    // created the table.
    String DROP_CONTENT_TABLE = "DROP TABLE IF EXISTS " + TABLE_GROUPMESSAGES;
    
    db.execSQL(DROP_CONTENT_TABLE);
  }
}
