/*
 * Records which phone numbers have already been uploaded, in a one-column SQLite table. Numbers
 * are added singly or as a list, checked with isUploaded and removed with remove. onCreate creates
 * nothing, so init must run before any other call.
 */
package com.quadelia.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

public class UploadedNumbers extends SQLiteOpenHelper {

    // All Static variables
    // Database Version
    public static final int DATABASE_VERSION = 3;
    // Database Name
    private static final String DATABASE_NAME = "uploadednumbers";
    // Numbers table name
    private static final String TABLE_NUMBERS = "number";
    // Numbers table column name
    private static final String KEY_NUMBER = "number";
    Context ctx;

    public UploadedNumbers(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        ctx=context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    public void deleteAll() {
        SQLiteDatabase db = this.getReadableDatabase();
        // Drop the table
        String DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NUMBERS;
        db.execSQL(DROP_TABLE);
    }

    public void deleteContents() {
        SQLiteDatabase db = this.getReadableDatabase();
        // Delete All Rows
        String DROP_TABLE = "DELETE FROM " + TABLE_NUMBERS;
        db.execSQL(DROP_TABLE);
    }

    public void init() {
        // The column has no primary key or unique constraint, so the replace calls in both add
        // methods act as plain inserts, and a number added twice is stored twice.
        String CREATE_NUMBERS_TABLE = "CREATE TABLE IF NOT EXISTS number(" + KEY_NUMBER + " TEXT)";
        this.getReadableDatabase().execSQL(CREATE_NUMBERS_TABLE);
        this.getReadableDatabase().close();
    }

    /**
     * Writes one number inside its own transaction; repeated numbers add extra rows, as set up in
     * init.
     */
    public void add(String number) {
        ContentValues values = new ContentValues();

        SQLiteDatabase db = this.getReadableDatabase();
        values.put(KEY_NUMBER, number);
        db.beginTransaction();
        db.replace(TABLE_NUMBERS, null, values);
        db.setTransactionSuccessful();
        db.endTransaction();

    }

    /**
     * True when at least one row holds the number, so duplicate rows don't change the answer.
     */
    public synchronized Boolean isUploaded(String number) {
        SQLiteDatabase db = this.getReadableDatabase();
        String wherecond="number = ?";
        Cursor cr = db.query(TABLE_NUMBERS, null,wherecond, new String[]{String.valueOf(number)}, null, null, null);

        Boolean value=false;
        if (cr.getCount() == 0) {
            cr.close();
            value=false;
        } else {
            value=true;
        }
        return value;
    }

    /**
     * Inserts each number in turn; a failing insert is skipped and the loop goes on with the next
     * number.
     */
    public synchronized void add(List<String> numbers) {
        SQLiteDatabase db = this.getReadableDatabase();
        for(String number:numbers) {
            String ADD_CONTACT = "INSERT OR REPLACE INTO number (number) VALUES (?)";
            try {
                db.execSQL(ADD_CONTACT, new Object[]{number});
            }catch (Exception exception){

            }
        }
        db.close();
    }

    /**
     * Deletes every row holding this number, duplicates included; errors are ignored.
     */
    public void remove(String number){

        SQLiteDatabase db = this.getReadableDatabase();
        String INSERT_URL = "DELETE FROM number WHERE number == ?";
        try {
            db.execSQL(INSERT_URL, new Object[]{String.valueOf(number)});
            db.close();
        } catch (Exception exception) {
        }
    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        deleteTables(db);

    }

    public void deleteTables(SQLiteDatabase db) {
        String DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NUMBERS;
        db.execSQL(DROP_TABLE);

    }

}
