/*
 * Keeps a persistent queue of pending file uploads in one SQLite table, keyed by the file data
 * string. Callers enqueue with add, and an uploader takes the next item with getItem. It then
 * either removes the item with setAsUploaded or demotes it with setAsFailed, which raises its
 * priority number so other items come first. The getPendingForUser and getPendingForGroup methods,
 * and their Last variants, turn queued rows into placeholder chat or group messages marked
 * imagepending. onCreate creates nothing, so init must run before any other call, and again after
 * deleteAll or onUpgrade drops the table.
 */
package com.quadelia.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quadelia.models.GroupMessage;
import com.quadelia.models.UploadModel;
import com.quadelia.models.chatModel;
import com.quadelia.utilities.Log;

import java.util.ArrayList;
import java.util.List;

public class UploadDatabase extends SQLiteOpenHelper {
    // All Static variables
    // Database Version
    private static final int DATABASE_VERSION = 120;
    // Database Name
    private static final String DATABASE_NAME = "uploads";
    // Upload queue table name
    private static final String TABLE_LOGIN = "uploaditems";
    // Upload queue table column names
    private static final String KEY_TARGET = "targetuser";
    private static final String KEY_URL = "location";
    /**
     * Primary key of the queue: one row per distinct file data string, which is why add can use
     * INSERT OR REPLACE and why deletes and updates match on this column.
     */
    private static final String KEY_DATA = "filedata";
    private static final String KEY_STATUS = "status"; //0-pending, 1-failed
    private static final String KEY_TIMESTAMP = "time";
    private static final String KEY_RESOURCECODE = "resourcecode";
    private static final String KEY_FOLDER = "folder";
    /**
     * Lower values are served first by getItem, and setAsFailed adds one per failure.
     */
    private static final String KEY_PRIORITY = "priority";


    public UploadDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Left empty because init creates the table, so a fresh database has no table until init is
     * called.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    public void init() {
        // IF NOT EXISTS lets init run repeatedly. Status is stored as TEXT, so the queries compare
        // it with the quoted strings '0' and '1'.
        String CREATE_CONTACTS_TABLE = "CREATE TABLE IF NOT EXISTS uploaditems(" + KEY_DATA + " TEXT PRIMARY KEY,"
                + KEY_TARGET + " TEXT," + KEY_RESOURCECODE + " TEXT,"
                + KEY_TIMESTAMP + " INTEGER," + KEY_URL + " TEXT,"
                + KEY_STATUS + " TEXT," + KEY_FOLDER + " TEXT," + KEY_PRIORITY + " INTEGER" + ")";
        // A failure to create the table is swallowed, so a missing table only shows up when a
        // later query fails.
        try {
            this.getReadableDatabase().execSQL(CREATE_CONTACTS_TABLE);
            this.getReadableDatabase().close();
        } catch (Exception exception) {
        }
    }

    public void deleteAll() {
        SQLiteDatabase db = this.getReadableDatabase();
        // Drop the table
        String DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_LOGIN;
        // After this the table is gone, not just empty, and every other method fails until init
        // runs again; deleteContents clears the rows but keeps the table.
        db.execSQL(DROP_TABLE);
    }

    public void deleteContents() {
        SQLiteDatabase db = this.getReadableDatabase();
        // Delete All Rows
        String DROP_TABLE = "DELETE FROM " + TABLE_LOGIN;
        db.execSQL(DROP_TABLE);
    }

    public void add(String TargetUser, String filedata, int priority, String folder) {
        try {
            // Only data that is non-blank and not the literal text "null" is queued; anything else
            // is ignored without an error.
            if ((filedata.trim().equalsIgnoreCase("") || filedata == null || filedata.equalsIgnoreCase("null") ) == false) {
                SQLiteDatabase db = this.getWritableDatabase();
                // Status and resource code are read from any existing row before the replace, so
                // re-adding an item keeps them, while a new item gets "0" for both. Example: a
                // failed item with status "1" that is re-added stays "1", but its timestamp,
                // priority, target and folder are overwritten.
                String status = getStatus(filedata);
                String resourcetitle = getResourceCode(filedata);

                String ADD_DATA = "INSERT OR REPLACE INTO " + TABLE_LOGIN +
                        " (" + KEY_TARGET + ", " + KEY_DATA + ", " + KEY_RESOURCECODE + ", " + KEY_TIMESTAMP + ", " + KEY_URL + ", " + KEY_STATUS + ", " + KEY_PRIORITY + ", " + KEY_FOLDER + ") VALUES " +
                        "(?, ?, ?, " + (System.currentTimeMillis() / 1000L) + ", '', ?, " + priority + ", ?)";
                db.execSQL(ADD_DATA, new Object[]{String.valueOf(TargetUser), filedata, String.valueOf(resourcetitle),
                        String.valueOf(status), String.valueOf(folder)});
                db.close();

                Log.e("NEWAPI", "NEWAPI.ResourceUploader.addToQueue:" + filedata);
            }
        } catch (Exception exception) {
            Log.e("NEWAPI", "NEWAPI.ResourceUploader.addToQueue:" + exception.getMessage());
        }
    }

    /**
     * Returns the stored status for this data, or "0" when no row exists, which gives add its
     * default for new items.
     */
    private String getStatus(String filedata) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_LOGIN, null, KEY_DATA + "=?", new String[]{filedata}, null, null,
                null, null);

        if (cursor != null)
            cursor.moveToFirst();

        if (cursor.getCount() == 0) {
            cursor.close();
            return "0";
        }

        String status = cursor.getString(cursor.getColumnIndex(KEY_STATUS));
        cursor.close();
        return status;
    }

    /**
     * Same lookup as getStatus but for the resource code, also defaulting to "0".
     */
    private String getResourceCode(String filedata) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_LOGIN, null, KEY_DATA + "=?", new String[]{filedata}, null, null,
                null, null);

        if (cursor != null)
            cursor.moveToFirst();

        if (cursor.getCount() == 0) {
            cursor.close();
            return "0";
        }

        String resoursecode = cursor.getString(cursor.getColumnIndex(KEY_RESOURCECODE));
        cursor.close();
        return resoursecode;
    }

    /**
     * Returns the queued row with the smallest priority among pending ("0") and failed ("1") rows,
     * or null when none remain. Only priority is sorted, so equal priorities come back in no
     * defined order. Example: two items sit at priority 0 and one fails, moving to 1, so the next
     * call returns the other item.
     */
    public UploadModel getItem() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_LOGIN, null, KEY_STATUS + "='0' OR " + KEY_STATUS + "='1'", null, null, null,
                KEY_PRIORITY + " ASC", null);

        if (cursor != null)
            cursor.moveToFirst();

        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }

        // The timestamp is read as a string, and the model receives every column except priority.
        UploadModel upload = new UploadModel(cursor.getString(cursor.getColumnIndex(KEY_TARGET)),
                cursor.getString(cursor.getColumnIndex(KEY_DATA)),
                cursor.getString(cursor.getColumnIndex(KEY_RESOURCECODE)),
                cursor.getString(cursor.getColumnIndex(KEY_TIMESTAMP)),
                cursor.getString(cursor.getColumnIndex(KEY_URL)),
                cursor.getString(cursor.getColumnIndex(KEY_STATUS)),
                cursor.getString(cursor.getColumnIndex(KEY_FOLDER)));
        cursor.close();

        return upload;
    }

    /**
     * Builds one placeholder chat message per queued row aimed at this number, oldest first, with
     * the data wrapped in <img> tags and the row timestamp used both as text and parsed as a long.
     * The list is empty when nothing is queued, because isAfterLast is true on an empty cursor.
     */
    public List<chatModel> getPendingForUser(String number){
        List<chatModel> list = new ArrayList<chatModel>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_LOGIN, null, KEY_TARGET + "=?", new String[]{String.valueOf(number)}, null, null,
                KEY_TIMESTAMP + " ASC", null);


        if (cursor != null && cursor.getCount()>0)
            cursor.moveToFirst();
        cursor.moveToFirst();
        while (cursor.isAfterLast() == false) {

                chatModel pending = new chatModel("<img>" + cursor.getString(cursor.getColumnIndex(KEY_DATA)) + "</img>",
                        "me",
                        cursor.getString(cursor.getColumnIndex(KEY_TIMESTAMP)),
                        Long.parseLong(cursor.getString(cursor.getColumnIndex(KEY_TIMESTAMP))),
                        "omt",
                        "na",
                        "2",
                        "na",
                        "imagepending");
                // Appends the uploading tag to whatever tags the model already carries.
                pending.setTags(pending.getTags()+";uploading;");
                list.add(pending);
                cursor.moveToNext();

        }
        try {
            cursor.close();
        }
        catch (Exception exception){

        }
        return list;
    }

    /**
     * Same as getPendingForUser but limited to the newest row, so it returns at most one message,
     * and it does not add the uploading tag.
     */
    public List<chatModel> getLastPendingForUser(String number) {
        List<chatModel> list = new ArrayList<chatModel>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_LOGIN, null, KEY_TARGET + "=?", new String[]{String.valueOf(number)}, null, null,
                KEY_TIMESTAMP + " DESC", "1");


        if (cursor != null && cursor.getCount() > 0)
            cursor.moveToFirst();
        cursor.moveToFirst();
        while (cursor.isAfterLast() == false) {

            list.add(new chatModel("<img>" + cursor.getString(cursor.getColumnIndex(KEY_DATA)) + "</img>",
                    "me",
                    cursor.getString(cursor.getColumnIndex(KEY_TIMESTAMP)),
                    Long.parseLong(cursor.getString(cursor.getColumnIndex(KEY_TIMESTAMP))),
                    "omt",
                    "na",
                    "2",
                    "na",
                    "imagepending"));
            cursor.moveToNext();

        }
        try {
            cursor.close();
        }
        catch (Exception e) {

        }
        return list;
    }

    /**
     * Group version of getPendingForUser: one GroupMessage per queued row whose target equals the
     * group code, oldest first. Each message gets imagepending, me, the <img>-wrapped data and the
     * timestamp in fixed positions, with empty strings elsewhere.
     */
    public List<GroupMessage> getPendingForGroup(String groupCode){
        List<GroupMessage> list = new ArrayList<GroupMessage>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_LOGIN, null, KEY_TARGET + "=?", new String[]{String.valueOf(groupCode)}, null, null,
                KEY_TIMESTAMP + " ASC", null);


        if (cursor != null && cursor.getCount()>0)
            cursor.moveToFirst();
        cursor.moveToFirst();
        while (cursor.isAfterLast() == false) {

            GroupMessage pending = new GroupMessage("",
                    "",
                    "imagepending",
                    "me",
                    "",
                    "<img>" + cursor.getString(cursor.getColumnIndex(KEY_DATA)) + "</img>",
                    cursor.getString(cursor.getColumnIndex(KEY_TIMESTAMP)),
                    "",
                    ""
            );
            pending.setTags(pending.getTags()+";uploading;");
            list.add(pending);
            cursor.moveToNext();

        }
        try {
            cursor.close();
        }
        catch (Exception exception){

        }
        Log.e("PENDINGPHOTOS", "PENDINGPHOTOS2:" + list.size());
        return list;
    }

    /**
     * Only the newest queued row for the group, so the list holds zero or one message, without the
     * uploading tag.
     */
    public List<GroupMessage> getLastPendingForGroup(String groupCode) {
        List<GroupMessage> list = new ArrayList<GroupMessage>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_LOGIN, null, KEY_TARGET + "=?", new String[]{String.valueOf(groupCode)}, null, null,
                KEY_TIMESTAMP + " DESC", "1");


        if (cursor != null && cursor.getCount() > 0)
            cursor.moveToFirst();
        cursor.moveToFirst();
        while (cursor.isAfterLast() == false) {

            list.add(new GroupMessage("",
                    "",
                    "imagepending",
                    "me",
                    "",
                    "<img>" + cursor.getString(cursor.getColumnIndex(KEY_DATA)) + "</img>",
                    cursor.getString(cursor.getColumnIndex(KEY_TIMESTAMP)),
                    "",
                    ""
            ));
            cursor.moveToNext();

        }
        try {
            cursor.close();
        }
        catch (Exception e) {

        }
        Log.e("PENDINGPHOTOS", "PENDINGPHOTOS:" + list.size());
        return list;
    }

    /**
     * A finished upload simply deletes its row, which takes the item out of the queue; SQL errors
     * are ignored.
     */
    public void setAsUploaded(String filedata){

        SQLiteDatabase db = this.getReadableDatabase();
        String INSERT_URL = "DELETE FROM " + TABLE_LOGIN + " WHERE " + KEY_DATA + " = ?" ;
        try {
            db.execSQL(INSERT_URL, new Object[]{String.valueOf(filedata)});
        } catch (Exception exception) {

        }
        db.close();
    }

    /**
     * Removes every queued row carrying this resource code, which may be more than one file.
     */
    public void deleteByResourceCode(String resourceCode){

        SQLiteDatabase db = this.getReadableDatabase();
        String INSERT_URL = "DELETE FROM " + TABLE_LOGIN + " WHERE " + KEY_RESOURCECODE + " = ?" ;
        try {
            db.execSQL(INSERT_URL, new Object[]{String.valueOf(resourceCode)});
        } catch (Exception exception) {

        }
        db.close();
    }

    /**
     * Same effect as setAsUploaded: deletes the row keyed by this data.
     */
    public void deleteByData(String filedata){

        SQLiteDatabase db = this.getReadableDatabase();
        String INSERT_URL = "DELETE FROM " + TABLE_LOGIN + " WHERE " + KEY_DATA + " = ?" ;
        try {
            db.execSQL(INSERT_URL, new Object[]{String.valueOf(filedata)});
        } catch (Exception exception) {

        }
        db.close();
    }

    /**
     * Marks the item failed and raises its priority number by one. Each failure keeps it in the
     * queue but pushes it further behind lower-numbered items in getItem.
     */
    public void setAsFailed(String filedata) {

        SQLiteDatabase db = this.getReadableDatabase();
        String INSERT_URL = "UPDATE " + TABLE_LOGIN +
                " SET " + KEY_STATUS + " = '1', priority=priority+1 WHERE " + KEY_DATA + " = ?";
        try {
            db.execSQL(INSERT_URL, new Object[]{String.valueOf(filedata)});
        } catch (Exception exception) {

        }
        db.close();
    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        deleteTables(db);

    }

    /**
     * Runs on the database handed in by onUpgrade; because onCreate is empty, the table stays
     * absent until init runs.
     */
    public void deleteTables(SQLiteDatabase db) {
        String DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_LOGIN;
        db.execSQL(DROP_TABLE);
    }
}
