package com.quadelia.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quadelia.singletons.databank;

/**
 * Login manager using SQL
 */
public class LoginManager extends SQLiteOpenHelper {

  /**
   * Database version
   */
  private static final int DATABASE_VERSION = 51;

  /**
   * General database 
   */
  private static final String DATABASE_NAME = "logins";
  
  /** 
   * Tables
   */
  private static final String TABLE_LOGIN = "login";
  
  /**
   * Login Table Columns names
   */
  private static final String KEY_USERNAME = "username";
  private static final String KEY_PASSWORD = "password";
  
  /**
   * Constructor
   * @param context
   */
  public LoginManager(Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }

  /**
   * onCreate
   */
  @Override
  public void onCreate(SQLiteDatabase db) {}
  
  /**
   * Initializes the database
   */
  public void init() {
    try {
      String CREATE_LOGIN_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_LOGIN + "("
              + KEY_USERNAME + " TEXT,"  
              + KEY_PASSWORD + " TEXT" 
              + ")";

      // Creating tables
      this.getReadableDatabase().execSQL(CREATE_LOGIN_TABLE);
      this.getReadableDatabase().close();
    } catch (Exception e) {}
  }
  
  /**
   * Signout
   */
  public void signout() {
    try {
      String SIGNOUT_QUERY = "DELETE FROM " + TABLE_LOGIN;
      this.getReadableDatabase().execSQL(SIGNOUT_QUERY);
    } catch (Exception e) {}
  }
  
  /**
   * Drops the login table
   */
  public void deleteAll() {
    SQLiteDatabase db = this.getReadableDatabase();
    String DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_LOGIN;

    db.execSQL(DROP_TABLE);
  }
  
  /**
   * Delete contents of the table
   */
  public void deleteContents() {
    SQLiteDatabase db = this.getReadableDatabase();
    String DELETE_CONTENTS = "DELETE FROM " + TABLE_LOGIN;
    
    db.execSQL(DELETE_CONTENTS);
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
    String DROP_LOGIN_TABLE = "DROP TABLE IF EXISTS " + TABLE_LOGIN;
    
    db.execSQL(DROP_LOGIN_TABLE);
  }
  
  /**
   * Add sign-in user to database; the password is kept only as the hash that the session
   * request is made from (sha1 of "MOBILE" + login + password), never as its text.
   * @param username
   * @param password
   */
  public void signIn(String username, String password) {
    try {
      //Open the database
      SQLiteDatabase db = this.getWritableDatabase();
      
      ContentValues cv = new ContentValues();
      cv.put(KEY_USERNAME, username); 
      cv.put(KEY_PASSWORD, databank.getInstance().sha1Hash("MOBILE" + username + password));
      db.insert(TABLE_LOGIN, null, cv);
      db.close(); // Closing database connection
    } catch (Exception e) {}
  }
  
  
  /**
   * Returns String username
   */
  public String getUsername() {
    String rtn = "";
    
    try {
      if (!isSignedIn()) return "";
      
      SQLiteDatabase db = this.getReadableDatabase();

      Cursor cursor = db.query(TABLE_LOGIN, new String[] { KEY_USERNAME, KEY_PASSWORD }, null,
              null, null, null, null, null);
      
      if (cursor != null) {
        cursor.moveToFirst();
        
        rtn = cursor.getString(0);
        cursor.close();
      } else {
        try {
          cursor.close();
        } catch (Exception e) {}
      }
    } catch (Exception e) {
      rtn = "";
    }

    return rtn;
  }
  
  /**
   * Returns String password hash (see signIn)
   */
  public String getPassword() {
    SQLiteDatabase db = this.getReadableDatabase();
    
    Cursor cursor = db.query(TABLE_LOGIN, new String[] { KEY_USERNAME, KEY_PASSWORD }, null,
            null, null, null, null, null);
    
    String rtn = "";
    if (cursor != null && cursor.moveToFirst())
        rtn = cursor.getString(1);
    
    // Close cursor
    if (cursor != null) cursor.close();
    
    return rtn;
  }
  
  /**
   * Returns true if signed in, false otherwise
   */
  public Boolean isSignedIn() {
    SQLiteDatabase db = this.getWritableDatabase();
    
    Boolean rtn = false;
      
    Cursor cursor = db.query(TABLE_LOGIN, new String[] { KEY_USERNAME, KEY_PASSWORD }, null,
            null, null, null, null, null);
    if (cursor.getCount() > 0) rtn = true;
    
    try {
      cursor.close();
    } catch (Exception e) {}
    
    return rtn;
  }
}
