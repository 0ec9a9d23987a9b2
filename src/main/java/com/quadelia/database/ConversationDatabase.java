/*
 * Keeps a short history of recent conversations, one row per username, each with a ping timestamp
 * in milliseconds. addConversation upserts a row and then stamps its ping. getContacts reads the
 * three newest rows and checks each against ContactsDatabase (type "LOCAL", by id) or
 * OmtContactsDatabase (other types, by username). It returns only contacts that still exist and
 * are not favorites, and deletes rows whose contact no longer exists. As with the chip table,
 * onCreate is empty: init creates the table and must run first, and an upgrade drops the table.
 * getPhotoUri looks up a device contact's photo through the Android contacts provider.
 */
package com.quadelia.database;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;

import com.quadelia.models.contactModel;
import com.quadelia.utilities.Log;

import java.util.ArrayList;
import java.util.List;

public class ConversationDatabase extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "conversationdatabase";
    private static final String TABLE_CONTACTS = "conversationtable";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_FIRSTNAME = "firstname";
    private static final String KEY_LASTNAME = "lastname";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_SNIPPET = "snippet";
    private static final String KEY_PATH = "path";
    private static final String KEY_BITMAP = "bitmap";
    private static final String KEY_STATUS = "status";
    private static final String KEY_TYPE = "type";
    private static final String KEY_SESSION = "updatesession";
    private static final String KEY_ID = "id";
    private static final String KEY_MOBILE = "mobile";
    private static final String KEY_MOBILECLEAN = "mobileclean";
    private static final String KEY_UPLOAD = "uploadstatus";
    private static final String KEY_PING = "ping";
    /**
     * Any change here makes onUpgrade drop the table, losing all recent-conversation rows.
     */
    private static final int DATABASE_VERSION = 50;
    private static final String KEY_CONTACTSTATUS = "contactstatus";
    /**
     * Both preference fields are set only in init, from the "fordeletion" preferences file.
     */
    SharedPreferences.Editor editor;
    SharedPreferences preferences;
    /**
     * Remains empty here and is written into the updatesession column on each addConversation.
     */
    private String UpdateSession = "";
    private Context ctx;

    public ConversationDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        ctx = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    /**
     * type is compared case-insensitively: "LOCAL" checks ContactsDatabase.idExists by id, and any
     * other value checks OmtContactsDatabase.exists. A null type throws NullPointerException.
     */
    public Boolean exists(String query, String type) {
        Boolean rtn = false;
        if (type.equalsIgnoreCase("LOCAL")) {
            ContactsDatabase cd = new ContactsDatabase(ctx);
            cd.init();
            if (cd.idExists(query)) {
                rtn = true;
            }
            cd = null;
        } else {
            OmtContactsDatabase omtcd = new OmtContactsDatabase(ctx);
            omtcd.init();
            if (omtcd.exists(query)) {
                rtn = true;
            }
            omtcd = null;
        }
        return rtn;
    }

    /**
     * Same dispatch as exists, but asks whether the contact is stored as a favorite.
     */
    public Boolean existsFavorite(String query, String type) {
        Boolean rtn = false;
        if (type.equalsIgnoreCase("LOCAL")) {
            ContactsDatabase cd = new ContactsDatabase(ctx);
            cd.init();
            if (cd.idExistsAsFavorite(query)) {
                rtn = true;
            }
            cd = null;
        } else {
            OmtContactsDatabase omtcd = new OmtContactsDatabase(ctx);
            omtcd.init();
            if (omtcd.existsFavorite(query)) {
                rtn = true;
            }
            omtcd = null;
        }
        return rtn;
    }

    /**
     * username is the primary key, so each user has at most one row and a new addConversation
     * replaces it. ping defaults to 0 until addConversation stamps it.
     */
    public void init() {
        String CREATE_CONTACTS_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_CONTACTS + "("
                + KEY_MOBILE + " TEXT," + KEY_USERNAME + " TEXT PRIMARY KEY," + KEY_FIRSTNAME + " TEXT,"
                + KEY_LASTNAME + " TEXT," + KEY_EMAIL + " TEXT,"
                + KEY_SNIPPET + " TEXT,"
                + KEY_PATH + " TEXT,"
                + KEY_STATUS + " TEXT,"
                + KEY_TYPE + " TEXT,"
                + KEY_ID + " TEXT,"
                + KEY_MOBILECLEAN + " TEXT,"
                + KEY_BITMAP + " TEXT,"
                + KEY_UPLOAD + " TEXT DEFAULT '',"
                + KEY_SESSION + " TEXT DEFAULT '',"
                + KEY_PING + " INTEGER DEFAULT 0,"
                +KEY_CONTACTSTATUS + " TEXT)";
        try {
            getReadableDatabase().execSQL(CREATE_CONTACTS_TABLE);
            getReadableDatabase().close();
        } catch (Exception e) {

        }
        preferences = ctx.getSharedPreferences("fordeletion", 0);
        editor = preferences.edit();
    }

    /**
     * Counts all rows. A missing table or any other exception yields 0.
     */
    public int getCount() {
        try {
            Cursor cr = this.getReadableDatabase().query(TABLE_CONTACTS, null, null, null, null, null, null);
            return cr.getCount();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Apostrophes are removed from names here rather than encoded as in ChipsDatabase. A null
     * firstname or lastname fails before any write and is only logged.
     */
    public void addConversation(String mobile, String username, String firstname, String lastname, String email, String snippet, String path, String status, String type, String id, String mobileClean, String bitmap) {
        Log.e("CONVDATABASE", "CONVDATABASE.called");
        try {
            String time = String.valueOf(System.currentTimeMillis());
            String uploadstatus = "";
            firstname = firstname.replace("'", "");
            lastname = lastname.replace("'", "");
            SQLiteDatabase db = this.getReadableDatabase();
            String selection = KEY_USERNAME + " = ?";
            Cursor cr = db.query(TABLE_CONTACTS, null, selection, new String[]{String.valueOf(username)}, null, null, null);
            // This read of ping discards its value; INSERT OR REPLACE
            // then resets ping to 0 before the update below.
            if (cr.getCount() > 0) {
                cr.moveToFirst();
                cr.getString(cr.getColumnIndex(KEY_PING));
            }
            cr.close();
            // The mobile value gets a "LOCAL" prefix ("123" becomes "LOCAL123"), which getContacts
            // strips again. contactstatus is always '1'. Because the whole row is replaced, ping
            // falls back to 0 until the UPDATE below runs.
            String INSERT = "INSERT OR REPLACE INTO " + TABLE_CONTACTS + " (" + KEY_MOBILE + ", " + KEY_USERNAME + ", " + KEY_FIRSTNAME + ", " + KEY_LASTNAME + ", " + KEY_EMAIL + ", " + KEY_SNIPPET + ", " + KEY_PATH + ", " + KEY_STATUS + ", " + KEY_TYPE + ", " + KEY_ID + ", " + KEY_BITMAP + ", " + KEY_MOBILECLEAN + ", " + KEY_CONTACTSTATUS + ", " + KEY_SESSION + ", " + KEY_UPLOAD + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, '1', ?, ?)";
            try {
                db.execSQL(INSERT, new Object[]{"LOCAL" + mobile, String.valueOf(username), firstname, lastname, String.valueOf(email), String.valueOf(snippet), String.valueOf(path), String.valueOf(status), String.valueOf(type), String.valueOf(id), String.valueOf(bitmap), String.valueOf(mobileClean), UpdateSession, uploadstatus});
            } catch (Exception e) {
                Log.e("CONVDATABASE", "CONVDATABASE.inner.error1:" + e.getMessage());
            }
            // time holds only digits from currentTimeMillis, so concatenating it gives a valid
            // integer literal. Newer conversations get larger pings and sort first.
            INSERT = "UPDATE " + TABLE_CONTACTS + " SET " + KEY_PING + " = " + time + " WHERE " + KEY_USERNAME + " = ?";
            try {
                db.execSQL(INSERT, new Object[]{String.valueOf(username)});
            } catch (Exception e) {
                Log.e("CONVDATABASE", "CONVDATABASE.inner.error2:" + e.getMessage());
            }
        } catch (Exception e) {
            Log.e("CONVDATABASE", "CONVDATABASE.outer.error:" + e.getMessage());
        }
        Log.e("CONVDATABASE", "CONVDATABASE.query.NoErrors:");
    }

    /**
     * Limit "3" with ping descending returns at most the three most recently stamped
     * conversations.
     */
    public List<contactModel> getContacts() {
        List<contactModel> contacts = new ArrayList<contactModel>();
        Cursor cr = this.getReadableDatabase().query(TABLE_CONTACTS, null, null, null, null, null, KEY_PING + " DESC", "3");
        Log.e("CONVDATABASE", "CONVDATABASE.query.length:" + cr.getCount());
        cr.moveToFirst();
        while (!cr.isAfterLast()) {
            String type = cr.getString(cr.getColumnIndex(KEY_TYPE));
            String id = cr.getString(cr.getColumnIndex(KEY_ID));
            String username = cr.getString(cr.getColumnIndex(KEY_USERNAME));
            String firstname = cr.getString(cr.getColumnIndex(KEY_FIRSTNAME));
            String snippet = cr.getString(cr.getColumnIndex(KEY_SNIPPET));
            Boolean exists = false;
            Boolean notfavorite = false;
            // For "LOCAL" rows whose snippet is not a number, this derives the mobile with its
            // "LOCAL" prefix removed.
            String cleanid = "0";
            if (type.equalsIgnoreCase("LOCAL")) {
                if (!isNumeric(snippet)) {
                    cleanid = cr.getString(cr.getColumnIndex(KEY_MOBILE));
                    cleanid = cleanid.replace("LOCAL", "");
                }
            }
            if (type.equalsIgnoreCase("LOCAL")) {
                Log.e("RECENT", "RECENT.idExists:" + firstname + id);
                exists = exists(id, "LOCAL");
            } else {
                exists = exists(username, "REG");
                Log.e("RECENT", "RECENT.idExists:" + username + ":" + exists);
            }
            if (type.equalsIgnoreCase("LOCAL")) {
                Log.e("RECENT", "RECENT.idExists:" + firstname + id);
                notfavorite = existsFavorite(id, "LOCAL");
            } else {
                notfavorite = existsFavorite(username, "REG");
            }
            // Inverts the favorite lookup, so notfavorite is true when the contact is not a
            // favorite.
            if (notfavorite) {
                notfavorite = false;
            } else {
                notfavorite = true;
            }
            // Existing non-favorite contacts are loaded and returned. If loading yields null, the
            // row is deleted. A contact that exists and is a favorite is neither returned nor
            // deleted.
            if (exists && notfavorite) {
                if (type.equalsIgnoreCase("REG")) {
                    OmtContactsDatabase omtdb = new OmtContactsDatabase(ctx);
                    contactModel tmp = omtdb.getRecentContactByUsername(username);
                    if (tmp != null) {
                        contacts.add(tmp);
                    } else {
                        deleteThis(id, username);
                    }
                } else {
                    ContactsDatabase cd = new ContactsDatabase(ctx);
                    contactModel tmp = cd.getRecentContactByID(id);
                    if (tmp != null) {
                        contacts.add(tmp);
                    } else {
                        deleteThis(id, username);
                    }
                }
            } else {
                if (notfavorite) {
                    deleteThis(id, username);
                }
            }
            // A missing contact is deleted here even if the branch above already deleted it. The
            // second delete then matches no rows.
            if (!exists) {
                deleteThis(id, username);
            }
            Log.e("DB", "CONVDATABASE.getContacts() returning:" + cr.getString(cr.getColumnIndex(KEY_MOBILECLEAN)));
            cr.moveToNext();
        }
        cr.close();

        return contacts;
    }

    /**
     * Deletes by username and then by id, so a row for a different user that shares this id is
     * removed too.
     */
    private void deleteThis(String id, String username) {
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            String DELETE = "DELETE FROM " + TABLE_CONTACTS + " WHERE " + KEY_USERNAME + " = ?";
            db.execSQL(DELETE, new Object[]{String.valueOf(username)});
            DELETE = "DELETE FROM " + TABLE_CONTACTS + " WHERE " + KEY_ID + " = ?";
            db.execSQL(DELETE, new Object[]{String.valueOf(id)});
        } catch (Exception e) {
        }
    }

    /**
     * Discards all recent conversations when the version changes.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        deleteTables(db);
    }

    public void deleteTables(SQLiteDatabase db) {
        try {
            String INSERT = "DROP TABLE IF EXISTS " + TABLE_CONTACTS;
            db.execSQL(INSERT);
            INSERT = null;
        } catch (Exception e) {

        }
    }

    /**
     * Drops the table. addConversation fails until init recreates it.
     */
    public void deleteAll() {
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            String INSERT = "DROP TABLE IF EXISTS " + TABLE_CONTACTS;
            db.execSQL(INSERT);
            INSERT = null;
        } catch (Exception e) {

        }
    }

    /**
     * The query selects provider data rows for this contact with the photo MIME type. Only whether
     * one exists matters. If one exists, the result is the contact URI with the photo directory
     * appended; otherwise it is null. A null cursor or any exception also returns null.
     */
    public Uri getPhotoUri(long contactId) {
        ContentResolver contentResolver = ctx.getContentResolver();
        try {
            Cursor cursor = contentResolver
                    .query(ContactsContract.Data.CONTENT_URI,
                            null,
                            ContactsContract.Data.CONTACT_ID
                                    + "="
                                    + contactId
                                    + " AND "
                                    + ContactsContract.Data.MIMETYPE
                                    + "='"
                                    + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'", null, null);
            if (cursor == null) {
                return null;
            }
            boolean hasPhoto = cursor.moveToFirst();
            cursor.close();
            if (hasPhoto) {
                Uri person = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
                return Uri.withAppendedPath(person,
                        ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Accepts an optional sign, optional digits and decimal point, then at least one digit. "12",
     * "-3.5" and ".5" match; "5." and "" do not. A null string throws NullPointerException.
     */
    public boolean isNumeric(String str) {
        return str.matches("[-+]?\\d*\\.?\\d+");
    }
}
