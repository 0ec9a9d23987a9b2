/*
 * Keeps the user's list of groups in a local SQLite table keyed by group id, storing display
 * fields, settings, a read flag and a session tag for each row. init must run first because
 * onCreate creates nothing. add upserts a row, carries over the group's stored unread flag and
 * stamps the current value of session. After a full refresh, removeOutdated deletes every row
 * whose tag differs, which removes groups the refresh did not add. setRead, setUnread and
 * setSnippet change single columns in place, and the readers rebuild GroupModel objects, with
 * getItems sorting them newest first.
 */
package com.quadelia.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quadelia.models.GroupModel;
import com.quadelia.utilities.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * This class manages the list of groups
 */
public class GroupsDatabase extends SQLiteOpenHelper {

  /**
   * Database version
   */
  public static final int DATABASE_VERSION = 120;
  /**
   * Tag written into every row by add. Set it to a new value before a refresh, then call
   * removeOutdated. It starts as "", so rows added without setting it all share that tag.
   */
  public String session = "";

  /**
   * Database
   */
  private static final String DATABASE_NAME = "group";
  
  /** 
   * Tables
   */
  private static final String TABLE_GROUPS = "groups";
  
  /**
   * CONTENT Table Columns names
   */
  private static final String KEY_GROUPID             = "id";
  private static final String KEY_GROUPNAME           = "name";
  private static final String KEY_GROUPSNIPPET        = "snippet";
  private static final String KEY_TIMESTAMP           = "timestamp";
  private static final String KEY_ISUNREAD            = "isunread";
  private static final String KEY_GROUPPRIVACY        = "privacy";
  private static final String KEY_MEMBERVISIBILITY    = "visibility";
  private static final String KEY_NOTIFICATION        = "notification";
  private static final String KEY_PERMISSION          = "permission";
  private static final String KEY_WALLSTATUS          = "wallstatus";
  private static final String KEY_SESSION             = "session";
  private static final String KEY_AVATAR              = "avatar";
  private static final String KEY_COVERPHOTO          = "coverphoto";
  
  /**
   * Context object
   */
  Context ctx;
  
  /**
   * Constructor
   * @param context
   */
  public GroupsDatabase(Context context) {
    // Raising DATABASE_VERSION makes the next open run onUpgrade, which drops the groups table
    // until init recreates it.
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
    ctx = context;
  }

  /**
   * onCreate
   */
  @Override
  public void onCreate(SQLiteDatabase db) {}

  /**
   * Drops the groups table
   */
  public void deleteAll() {
    // After the drop, add (through its isUnread lookup) and the readers throw, while remove and
    // the setters swallow the error, until init runs again.
    SQLiteDatabase db = this.getReadableDatabase();
    String DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_GROUPS;

    db.execSQL(DROP_TABLE);
  }
  
  /**
   * Delete contents of the table
   */
  public void deleteContents() {
    SQLiteDatabase db = this.getReadableDatabase();
    // Empties the table but keeps its schema, so no new init is needed.
    String DELETE_CONTENTS = "DELETE FROM " + TABLE_GROUPS;
    
    db.execSQL(DELETE_CONTENTS);
  }
  
  /**
   * Initialize table
   */
  public void init() {
    // id is the primary key, so there is one row per group. Every column is TEXT, so the timestamp
    // is stored as text and the unread flag as the words "true" or "false".
    String CREATE_CONTENT_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_GROUPS + "("
            + KEY_GROUPID           + " TEXT PRIMARY KEY,"
            + KEY_GROUPNAME         + " TEXT," 
            + KEY_GROUPSNIPPET      + " TEXT," 
            + KEY_TIMESTAMP         + " TEXT," 
            + KEY_PERMISSION        + " TEXT," 
            + KEY_GROUPPRIVACY      + " TEXT," 
            + KEY_MEMBERVISIBILITY  + " TEXT," 
            + KEY_NOTIFICATION      + " TEXT," 
            + KEY_WALLSTATUS        + " TEXT,"
            + KEY_SESSION           + " TEXT,"
            + KEY_ISUNREAD          + " TEXT,"
            + KEY_AVATAR            + " TEXT,"
            + KEY_COVERPHOTO        + " TEXT"
            + ")";
    
    SQLiteDatabase db = this.getReadableDatabase();
    
    db.execSQL(CREATE_CONTENT_TABLE);
    db.close();
  }
  
  /**
   * Add group
   */
  public void add(String id, 
                  String name, 
                  String snippet,
                  String timestamp, 
                  String isunread,
                  String permission,
                  String groupprivacy,
                  String membervisibility,
                  String notification,
                  String wallstatus,
                  String avatar,
                  String coverphoto) {

    // The unread flag is read from the existing row before the replace, so a refresh never resets
    // a group's read state; a group not yet stored starts as "false". The stored timestamp must
    // parse as a long, or this lookup throws before the insert runs.
    SQLiteDatabase db = this.getReadableDatabase();
    
    // Keep the current unread status
    String unread = this.isUnread(id);
    
    // Values are bound as arguments, so no escaping is needed
    String INSERT_QUERY = "INSERT OR REPLACE INTO " + TABLE_GROUPS + " (" 
                                                    + KEY_GROUPID + ", "
                                                    + KEY_GROUPNAME + ", "
                                                    + KEY_GROUPSNIPPET + ", "
                                                    + KEY_TIMESTAMP + ", "
                                                    + KEY_ISUNREAD + ", "
                                                    + KEY_PERMISSION + ", "
                                                    + KEY_GROUPPRIVACY + ", "
                                                    + KEY_MEMBERVISIBILITY + ", "
                                                    + KEY_NOTIFICATION + ", "
                                                    + KEY_WALLSTATUS + ", "
                                                    + KEY_SESSION + ", "
                                                    + KEY_AVATAR + ", "
                                                    + KEY_COVERPHOTO
                                                    +") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    try {
      // The bound array must follow the column list order, which is not the table's declared
      // order. INSERT OR REPLACE overwrites the whole row of an existing id, including snippet and
      // session.
      db.execSQL(INSERT_QUERY, new Object[] { id, name, snippet, timestamp, unread, permission,
              groupprivacy, membervisibility, notification, wallstatus, session, avatar, coverphoto });
      db.close();
    } catch (Exception e) {
      // Insert failures are logged instead of thrown, so the caller carries on.
      Log.e("NEWAPI", "NEWAPI.getgroups.task.adding.exception:" + e.getMessage());
    }
  }
  
  /**
   * Set unread status
   */
  public void setUnread(String groupcode) {
    SQLiteDatabase db = this.getReadableDatabase();
    
    // Stores the literal 'true', which is the exact text getUnreadCount matches and which
    // Boolean.parseBoolean reads back as true. An unknown group code updates no row.
    String UPDATE_QUERY = "UPDATE " + TABLE_GROUPS + " SET " + KEY_ISUNREAD + " = 'true' " + " WHERE "
                                                             + KEY_GROUPID + " = ?";
    
    try {
      db.execSQL(UPDATE_QUERY, new Object[] { groupcode });
    } catch (Exception e) {}
    
    db.close();
  } 
  
  /**
   * Set update group snippet
   */
  public void setSnippet(String groupcode, String content) {
    try {
      // The outer try also covers opening the database, so this method never throws; an unknown
      // group code changes nothing.
      SQLiteDatabase db = this.getReadableDatabase();

      String UPDATE_QUERY = "UPDATE " + TABLE_GROUPS + " SET " + KEY_GROUPSNIPPET + " = ? " + " WHERE "
                                                               + KEY_GROUPID + " = ?";
      
      try {
        db.execSQL(UPDATE_QUERY, new Object[] { content, groupcode });
      } catch (Exception e) {}
      
      db.close();
    } catch (Exception e) {}
  }
  
  /**
   * Set read status
   */
  public void setRead(String groupcode) {
    SQLiteDatabase db = this.getReadableDatabase();
    
    // Stores 'false', so the row drops out of getUnreadCount.
    String UPDATE_QUERY = "UPDATE " + TABLE_GROUPS + " SET " + KEY_ISUNREAD + " = 'false' " + " WHERE "
                                                             + KEY_GROUPID + " = ?";
    
    try {
      db.execSQL(UPDATE_QUERY, new Object[] { groupcode });
    } catch (Exception e) {}
    
    db.close();
  } 
  
  /**
   * Get current unread status
   */
  private String isUnread(String groupcode) {
    // Stays "false" unless a row exists for the code.
    String rtn = "false";
    List<GroupModel> items = new ArrayList<GroupModel>();
    SQLiteDatabase db = this.getReadableDatabase();
    
    Cursor cursor = db.query(TABLE_GROUPS, null, 
                                                KEY_GROUPID + "=?", 
                                                new String[] { String.valueOf(groupcode) }, null, null, null);
    cursor.moveToFirst();
    
    while (!cursor.isAfterLast()) {
      // A full GroupModel is built only to read its flag. The timestamp must parse as a long, or a
      // NumberFormatException leaves this method.
      GroupModel recent = new GroupModel(
                        cursor.getString(cursor.getColumnIndex(KEY_GROUPID)),
                        cursor.getString(cursor.getColumnIndex(KEY_GROUPNAME)),
                        cursor.getString(cursor.getColumnIndex(KEY_GROUPSNIPPET)),
                        Long.parseLong(cursor.getString(cursor.getColumnIndex(KEY_TIMESTAMP))),
                        Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex(KEY_ISUNREAD))),
                        cursor.getString(cursor.getColumnIndex(KEY_GROUPPRIVACY)),
                        cursor.getString(cursor.getColumnIndex(KEY_MEMBERVISIBILITY)),
                        cursor.getString(cursor.getColumnIndex(KEY_NOTIFICATION)),
                        cursor.getString(cursor.getColumnIndex(KEY_PERMISSION)),
                        cursor.getString(cursor.getColumnIndex(KEY_WALLSTATUS)),
                        cursor.getString(cursor.getColumnIndex(KEY_AVATAR)),
                        cursor.getString(cursor.getColumnIndex(KEY_COVERPHOTO))
                                );
      
      // Group listing
      items.add(recent);
      // With id as the primary key, the cursor holds at most one row, so the first item is the
      // only item; "" + boolean turns the flag into "true" or "false".
      rtn = "" + items.get(0).isunread;
      
      cursor.moveToNext();
    }
    
    // Close cursor
    cursor.close();
    
    if (rtn.trim().equalsIgnoreCase("")) {
      rtn = "false";
    }
    
    return rtn;
  }
  
  /**
   * Delete group
   */
  public void remove(String groupid) {
    SQLiteDatabase db = this.getReadableDatabase();
    
    String UPDATE_QUERY = "DELETE FROM " + TABLE_GROUPS + " WHERE "
                                         + KEY_GROUPID + " = ?";
    
    try {
      // Deletes at most one row, and its unread flag no longer counts.
      db.execSQL(UPDATE_QUERY, new Object[] { groupid });
      db.close();
    } catch (Exception e) {}
    
  }
  
  /**
   * Remove groups not updated in the current session
   */
  public void removeOutdated() {
    SQLiteDatabase db = this.getReadableDatabase();
    
    // Keeps only rows tagged with the current session. For example, with session "s2", groups g1
    // and g2 added under "s2" stay and g3, last added under "s1", is deleted. A row whose session
    // is NULL also stays, because NULL != ? is never true in SQL.
    String UPDATE_QUERY = "DELETE FROM " + TABLE_GROUPS + " WHERE "
                                         + KEY_SESSION + " != ?";
    
    try {
      db.execSQL(UPDATE_QUERY, new Object[] { session });
      db.close();
    } catch (Exception e) {}
    
  } 
  
  /**
   * Get full list of groups
   */
  public List<GroupModel> getItems() {
    List<GroupModel> items = new ArrayList<GroupModel>();
    SQLiteDatabase db = this.getReadableDatabase();
      
    // All rows are read with no filter; the order comes from the sort below, not from SQL.
    Cursor cursor = db.query(TABLE_GROUPS, null,
                                                null,
                                                null, null, null, null);
    cursor.moveToFirst();
    
    while (!cursor.isAfterLast()) {
      // Values go into GroupModel's constructor by position, and this order (privacy before
      // permission) differs from add's parameter order, so changes must match the constructor.
      // Each stored timestamp must parse as a long, or the whole call throws.
      GroupModel recent = new GroupModel(
              cursor.getString(cursor.getColumnIndex(KEY_GROUPID)),
              cursor.getString(cursor.getColumnIndex(KEY_GROUPNAME)),
              cursor.getString(cursor.getColumnIndex(KEY_GROUPSNIPPET)),
              Long.parseLong(cursor.getString(cursor.getColumnIndex(KEY_TIMESTAMP))),
              Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex(KEY_ISUNREAD))),
              cursor.getString(cursor.getColumnIndex(KEY_GROUPPRIVACY)),
              cursor.getString(cursor.getColumnIndex(KEY_MEMBERVISIBILITY)),
              cursor.getString(cursor.getColumnIndex(KEY_NOTIFICATION)),
              cursor.getString(cursor.getColumnIndex(KEY_PERMISSION)),
              cursor.getString(cursor.getColumnIndex(KEY_WALLSTATUS)),
              cursor.getString(cursor.getColumnIndex(KEY_AVATAR)),
              cursor.getString(cursor.getColumnIndex(KEY_COVERPHOTO))
                      );

      // Group listing
      items.add(recent);
      
      cursor.moveToNext();
    }
    
    // Close cursor
    cursor.close();
    
    // Sort comparator - Newest first
    Collections.sort(items, new Comparator<GroupModel>() {
            @Override
            public int compare(GroupModel arg0, GroupModel arg1) {
                try {
                  Long one = arg0.getTimestamp();
                  Long two = arg1.getTimestamp();
                  // The reversed comparison sorts in descending order: timestamps 200 and 100 come
                  // out as 200 then 100, so the most recent group is first.
                  return two.compareTo(one);
                } catch (Exception e) {
                  return 1;
                }
            }
    });
      
    return items;
  }
  
  /**
   * Get number of unread groups
   */
  public int getUnreadCount() {
    int count = 0;
    List<GroupModel> items = new ArrayList<GroupModel>();
    SQLiteDatabase db = this.getReadableDatabase();
      
    // The filter matches the exact lowercase text 'true' written by setUnread, and rows are
    // counted by stepping through the cursor.
    Cursor cursor = db.query(TABLE_GROUPS, null,
                                                KEY_ISUNREAD + "='" + "true" + "'",
                                                null, null, null, null);
    cursor.moveToFirst();
    
    while (!cursor.isAfterLast()) {
      count++;
      
      cursor.moveToNext();
    }
    
    // Close cursor
    cursor.close();
      
    return count;
  }
 
  /**
   * Get group by group id
   */
  public GroupModel getGroup(String id) {
    GroupModel item = null;
    SQLiteDatabase db = this.getReadableDatabase();
      
    // Returns null when no row matches; with id as the primary key, at most one row is found.
    Cursor cursor = db.query(TABLE_GROUPS, null,
                                                KEY_GROUPID + "=?",
                                                new String[] { String.valueOf(id) }, null, null, null);
    cursor.moveToFirst();
    
    while (!cursor.isAfterLast()) {
      item = new GroupModel(
              cursor.getString(cursor.getColumnIndex(KEY_GROUPID)),
              cursor.getString(cursor.getColumnIndex(KEY_GROUPNAME)),
              cursor.getString(cursor.getColumnIndex(KEY_GROUPSNIPPET)),
              Long.parseLong(cursor.getString(cursor.getColumnIndex(KEY_TIMESTAMP))),
              Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex(KEY_ISUNREAD))),
              cursor.getString(cursor.getColumnIndex(KEY_GROUPPRIVACY)),
              cursor.getString(cursor.getColumnIndex(KEY_MEMBERVISIBILITY)),
              cursor.getString(cursor.getColumnIndex(KEY_NOTIFICATION)),
              cursor.getString(cursor.getColumnIndex(KEY_PERMISSION)),
              cursor.getString(cursor.getColumnIndex(KEY_WALLSTATUS)),
              cursor.getString(cursor.getColumnIndex(KEY_AVATAR)),
              cursor.getString(cursor.getColumnIndex(KEY_COVERPHOTO))
                      );
      
      cursor.moveToNext();
    }
    
    // Close cursor
    cursor.close();
    
    return item;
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
    String DROP_CONTENT_TABLE = "DROP TABLE IF EXISTS " + TABLE_GROUPS;
    
    // onUpgrade passes in the database it is opening; IF EXISTS lets this run even when init never
    // created the table.
    db.execSQL(DROP_CONTENT_TABLE);
  }
}
