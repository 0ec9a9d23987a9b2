/*
 * Counts how often each conversation is used, in a SQLite table of conversation id and count, and
 * serves the most frequent ones. Callers add a row with addConversation, raise its count with
 * updateConversation and read the top three with getTopConversations. That last call also deletes
 * rows whose id no longer appears in OmtContactsDatabase or ContactsDatabase. Here onCreate does
 * build the table, and init repeats the same statement, which does nothing if the table exists.
 */
package com.quadelia.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quadelia.models.Conversation;
import com.quadelia.utilities.Log;

import java.util.ArrayList;
import java.util.List;

public class conversations extends SQLiteOpenHelper {
    // All Static variables
    // Database Version
    private static final int DATABASE_VERSION = 50;
    // Database Name
    private static final String DATABASE_NAME = "conversations";
    // Conversation table name
    private static final String TABLE_CONVERSATION = "conversation";
    // Conversatons Table Columns names
    private static final String KEY_CONVID = "convid";
    private static final String KEY_CONVCOUNT = "convcount";
    /**
     * Used to open the two contacts databases in getTopConversations.
     */
    private Context ctx;
    public conversations(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        ctx=context;
    }
    public void deleteAll() {
        SQLiteDatabase db = this.getReadableDatabase();
        // Drop the table
        String DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_CONVERSATION;
        db.execSQL(DROP_TABLE);
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        // There is no constraint on convid, so repeated addConversation calls for one id create
        // several rows.
        String CREATE_CONVERSATION_TABLE = "CREATE TABLE IF NOT EXISTS conversation(" + KEY_CONVID + " TEXT,"
                + KEY_CONVCOUNT + " INTEGER" + ")";
        db.execSQL(CREATE_CONVERSATION_TABLE);
    }

    public void init() {
        String CREATE_CONVERSATION_TABLE = "CREATE TABLE IF NOT EXISTS conversation(" + KEY_CONVID + " TEXT,"
                + KEY_CONVCOUNT + " INTEGER" + ")";
        this.getReadableDatabase().execSQL(CREATE_CONVERSATION_TABLE);
    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        deleteTables(db);

    }

    public void deleteTables(SQLiteDatabase db) {
        String DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_CONVERSATION;
        db.execSQL(DROP_TABLE);

    }

    // code to add a new conversation
    public void addConversation(Conversation conversation) {
        // Inserts even when a row with this id already exists.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_CONVID, conversation.getId());
        values.put(KEY_CONVCOUNT, conversation.getCount()); // ConvCount


        db.insert(TABLE_CONVERSATION, null, values);
        db.close(); // Closing database connection
    }

    // code to get a single conversation
    public Conversation getConversation(String id) {
        // Returns the first row matching the id, with its count parsed from text, or null when
        // there is none.
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.query(TABLE_CONVERSATION, new String[] { KEY_CONVID, KEY_CONVCOUNT }, KEY_CONVID + "=?",
                new String[] { id }, null, null, null, null);
        if (cursor == null || !cursor.moveToFirst())
            return null;

        Conversation conv = new Conversation(cursor.getString(0), Integer.parseInt(cursor.getString(1)));

        return conv;
    }

    // code to get the three most frequent conversations whose contact still exists; others are deleted
    public List<Conversation> getTopConversations(String Id) {
        List<Conversation> ConvList = new ArrayList<Conversation>();
        // At most three rows are read, so the returned list is shorter whenever some of them are
        // pruned; a pruned row is not replaced by the next most frequent one.
        String selectQuery = "SELECT  * FROM " + TABLE_CONVERSATION + " ORDER BY " + KEY_CONVCOUNT + " DESC LIMIT 3";

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        OmtContactsDatabase omtcd = new OmtContactsDatabase(ctx);
        ContactsDatabase cd = new ContactsDatabase(ctx);
        Log.e("CURSOR LENGTH:", cursor.getCount() + "");
        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                Conversation conv = new Conversation(cursor.getString(0), Integer.parseInt(cursor.getString(1)));
                // Adding Conv to list
                Log.e("CONVID", "CONVID:" + cursor.getString(0));
                // A conversation is kept if its id exists in either contacts database,
                // OmtContactsDatabase being checked first; otherwise its row is deleted. Example:
                // for counts 9, 7 and 5, where the id with 7 is in neither database, two
                // conversations are returned and that row is removed.
                if (omtcd.exists(cursor.getString(0))) {
                    Log.e("CONVID", "CONVID:omt Exists:" + cursor.getString(0));
                    ConvList.add(conv);
                } else if (cd.exists(cursor.getString(0))) {
                    Log.e("CONVID", "CONVID:cd Exists:" + cursor.getString(0));
                    ConvList.add(conv);
                } else {
                    Log.e("CONVID", "CONVID:Delete:" + cursor.getString(0));
                    // Delete the row through the same open database the cursor uses.
                    db.delete(TABLE_CONVERSATION, KEY_CONVID + "=?", new String[] { cursor.getString(0) });
                }

            } while (cursor.moveToNext());

        }

        // return Conv list
        return ConvList;
    }

    // code to get the conversation count
    public int getConversationCount(String id) {
        // Returns the number of rows with this id, not the stored count value; 0 means the
        // conversation is not recorded.
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.query(TABLE_CONVERSATION, new String[] { KEY_CONVID, KEY_CONVCOUNT }, KEY_CONVID + "=?",
                new String[] { id }, null, null, null, null);
        return cursor.getCount();
    }



    // Updating conversation# for particular conversation
    public int updateConversation(Conversation id) {
        // Writes the given object's count plus one, so the object must carry the current count.
        // Example: getCount() of 4 stores 5. Returns the number of rows updated, which is 0 when
        // the id is absent.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_CONVID, id.getId());
        values.put(KEY_CONVCOUNT, id.getCount()+1);

        // updating row
        return db.update(TABLE_CONVERSATION, values, KEY_CONVID + " = ?",
                new String[] { String.valueOf(id.getId()) });
    }

    // Deleting single Conversaton
    public int deleteConversation(Conversation id) {
        // Removes every row for the conversation's id and returns how many were deleted.
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete(TABLE_CONVERSATION, KEY_CONVID + " = ?",
                new String[] { String.valueOf(id.getId()) });
    }

    public void deleteContact(Conversation id) {


    }

    /**
     * Clears every row but keeps the table, unlike deleteAll, which drops it; errors are ignored.
     */
    public void destroy() {

        SQLiteDatabase db = this.getWritableDatabase();
        String DELETE_URL = "DELETE FROM " + TABLE_CONVERSATION ;
        try {
            db.execSQL(DELETE_URL);
        } catch (Exception exception) {
        }
        db.close();
    }

    /**
     * Deletes every row for the id given as a string, ignoring SQL errors.
     */
    public void delete(String ConvId) {
        SQLiteDatabase db = this.getReadableDatabase();
        String INSERT_URL = "DELETE FROM " + TABLE_CONVERSATION + " WHERE " + KEY_CONVID + "=?";
        try {
            db.execSQL(INSERT_URL, new Object[]{String.valueOf(ConvId)});
        } catch (Exception exception) {
        }
        db.close();
    }
}
