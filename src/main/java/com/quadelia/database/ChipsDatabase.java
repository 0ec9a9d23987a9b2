/*
 * Stores contact "chip" rows in one SQLite table, keyed by id and grouped by a list id, and
 * rebuilds them as contactModel objects. onCreate does nothing, so init must run before add or any
 * query, or they fail on a missing table. Writes use INSERT OR REPLACE with bound arguments.
 * Apostrophes in usernames and last names are stored as an "<apos>" token, which getItems turns
 * back into apostrophes for first and last names. getItems returns one list's rows after three
 * stable sorts, so online status ranks first, then favorite flag, then first name. Raising the
 * version drops the table until init runs again.
 */
package com.quadelia.database;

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

public class ChipsDatabase extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "chips";
    private static final String TABLE_CONTACTS = "chip";
    private static final String KEY_SNIPPET = "snippet";
    private static final String KEY_STAT = "stat";

    private static final String KEY_TYPE = "type";
    private static final String KEY_SESSION = "updatesession";

    private static final String KEY_FIRSTNAME = "firstname";
    private static final String KEY_LASTNAME = "lastname";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_BITMAP = "bitmap";
    private static final String KEY_STATUS = "status";
    private static final String KEY_ID = "id";
    private static final String KEY_TILELETTER = "tileletter";
    private static final String KEY_TILECOLOR = "tilecolor";
    private static final String KEY_FAVORITE = "favorite";
    private static final String KEY_TAGS = "tags";
    private static final String KEY_CONTACTSTATUS = "contactstatus";
    private static final String KEY_PATH = "path";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_LISTID = "listid";
    private static final String KEY_MOBILE = "mobile";
    /**
     * Raising this makes the framework call onUpgrade, which drops the table with all its rows.
     * Because onCreate is empty, the table comes back only when init is called again.
     */
    private static final int DATABASE_VERSION = 12;
    /**
     * Static, so every instance shares the context of the most recently constructed one. getItems
     * uses it to open TagsDatabase.
     */
    static Context ctx;
    /**
     * Stays empty in this class and is written into the updatesession column by every add.
     */
    private String UpdateSession = "";
    public ChipsDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        ctx = context;
    }
    /**
     * Drops the whole table rather than deleting rows. Later reads and writes fail until init
     * recreates it. Errors are swallowed.
     */
    public void deleteAll(){
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            String INSERT = "DROP TABLE IF EXISTS "+TABLE_CONTACTS;
            db.execSQL(INSERT);
        } catch (Exception e) {

        }
    }
    /**
     * Left empty: the schema is created by init, so a freshly opened database has no chip table
     * yet.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    /**
     * CREATE TABLE IF NOT EXISTS makes repeated calls harmless. Because id is the primary key, an
     * add with an existing id replaces that row. Other columns, such as listid or username, may
     * repeat across rows. The helper is closed after creating the table.
     */
    public void init() {
        String CREATE_CONTACTS_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_CONTACTS + "("
                + KEY_MOBILE + " TEXT," + KEY_USERNAME + " TEXT," + KEY_FIRSTNAME + " TEXT,"
                + KEY_LASTNAME + " TEXT," + KEY_EMAIL + " TEXT,"
                + KEY_SNIPPET + " TEXT," + KEY_PATH + " TEXT,"
                + KEY_STATUS + " TEXT," + KEY_TYPE + " TEXT,"
                + KEY_ID + " TEXT PRIMARY KEY," + KEY_BITMAP + " TEXT," + KEY_STAT + " TEXT,"
                + KEY_FAVORITE + " TEXT DEFAULT 'false',"
                + KEY_SESSION + " TEXT DEFAULT '',"
                + KEY_TAGS + " TEXT DEFAULT '',"
                + KEY_TILELETTER + " TEXT DEFAULT '',"
                + KEY_TILECOLOR + " TEXT DEFAULT '0',"
                + KEY_LISTID + " TEXT DEFAULT '',"
                + KEY_CONTACTSTATUS + " TEXT)";
        try {
            getReadableDatabase().execSQL(CREATE_CONTACTS_TABLE);
            getReadableDatabase().close();
        } catch (Exception e) {
        }
    }
    /**
     * Counts every row in the table across all list ids. A missing table makes the query throw out
     * of this method.
     */
    public int getCount(){
        int i = 0;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cr = db.query(TABLE_CONTACTS, null, null, null, null, null, null);
        if (cr == null) {
            try {
                cr.close();
            } catch (Exception e) {
            }
            return 0;
        }
        i = cr.getCount();
        try {
            cr.close();
        } catch (Exception e) {
        }
        cr = null;
        return i;
    }
    /**
     * The id is trimmed before the try block, so a null id throws NullPointerException to the
     * caller. A blank id such as "  " silently skips the insert. Any failure inside the try,
     * including a null username, lastname or firstname, drops the row without notice.
     */
    public void add(String mobile, String username, String firstname, String lastname, String email, String snippet, String path, String status, String type, String id, String bitmap, String stat, String contactstatus, String tileletter, String color,String listid,String tags) {

        if (!id.trim().equalsIgnoreCase("")) {
            try {
                SQLiteDatabase db = this.getReadableDatabase();
                // Example: lastname "O'Neil%20Jr" is stored as "O<apos>Neil Jr". A username with
                // an apostrophe keeps the token, so setAsFavorite, deleteContact and exists match
                // only that stored form.
                username = username.replace("'", "<apos>");
                lastname = lastname.replace("'", "<apos>");
                firstname = firstname.replace("%20", " ");
                lastname = lastname.replace("%20", " ");
                // Every add writes favorite as an empty string, which overrides the 'false'
                // default. Replacing a row therefore clears an earlier 'true' until setAsFavorite
                // runs again.
                String isFavorite = "";
                String currenttags = tags;
                String INSERT = "INSERT OR REPLACE INTO " + TABLE_CONTACTS + " (" + KEY_MOBILE + ", " + KEY_USERNAME + ", " + KEY_FIRSTNAME + ", " + KEY_LASTNAME + ", " + KEY_EMAIL + ", " + KEY_SNIPPET + ", " + KEY_PATH + ", " + KEY_STATUS + ", " + KEY_TYPE + ", " + KEY_ID + ", " + KEY_BITMAP + ", " + KEY_STAT + ", " + KEY_CONTACTSTATUS + ", " + KEY_FAVORITE + ", " + KEY_SESSION + ", " + KEY_TAGS + ", " + KEY_TILELETTER + ", " + KEY_TILECOLOR + ", "+KEY_LISTID+") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
                // Values are bound as text; null arguments are stored as "null" like plain concatenation would
                db.execSQL(INSERT, new Object[]{String.valueOf(mobile), username, firstname, lastname, String.valueOf(email), String.valueOf(snippet), String.valueOf(path), String.valueOf(status), String.valueOf(type), id, String.valueOf(bitmap), String.valueOf(stat), String.valueOf(contactstatus), isFavorite, UpdateSession, String.valueOf(currenttags), String.valueOf(tileletter), String.valueOf(color), String.valueOf(listid)});
                db.close();
            } catch (Exception e) {

            }
        }

    }
    /**
     * Matches on username, not id, so every row with that username is flagged, whatever its list
     * id. SQL errors are logged and the database is still closed.
     */
    public void setAsFavorite(String username) {
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            String UPDATE;
            Log.e("FAVORITES", "FAVORITES:set()" + username);
            UPDATE = "UPDATE " + TABLE_CONTACTS + " SET " + KEY_FAVORITE + " = 'true' WHERE " + KEY_USERNAME + " = ?";
            try {
                db.execSQL(UPDATE, new Object[]{String.valueOf(username)});
            } catch (Exception err) {
                Log.e("FAVORITES", "FAVORITES:" + err.getMessage());
            }
            db.close();
        } catch (Exception e) {
        }
    }

    /**
     * Sets the flag to 'false' on every row sharing the username, with the same error handling as
     * setAsFavorite.
     */
    public void setAsNotFavorite(String username) {
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            String UPDATE;
            Log.e("FAVORITES", "FAVORITES:unset()" + username);
            UPDATE = "UPDATE " + TABLE_CONTACTS + " SET " + KEY_FAVORITE + " = 'false' WHERE " + KEY_USERNAME + " = ?";
            try {
                db.execSQL(UPDATE, new Object[]{String.valueOf(username)});
            } catch (Exception err) {
                Log.e("FAVORITES", "FAVORITES:" + err.getMessage());
            }
            db.close();
        } catch (Exception e) {
        }
    }

    /**
     * Matches by the primary key id, so at most one row changes. The nickname is stored as given,
     * without the apostrophe encoding that add applies.
     */
    public void setUserFirstName(String userid, String nickname) {
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            String UPDATE;
            UPDATE = "UPDATE " + TABLE_CONTACTS + " SET " + KEY_FIRSTNAME + " = ? WHERE " + KEY_ID + " = ?";
            try {
                db.execSQL(UPDATE, new Object[]{String.valueOf(nickname), String.valueOf(userid)});
            } catch (Exception e) {
            }
            db.close();
        } catch (Exception e) {
        }
    }
    /**
     * Plain DROP TABLE throws when the table is already gone, and that exception is swallowed. The
     * effect is otherwise the same as deleteAll.
     */
    public void dropTables(){
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            String DROP;
            DROP = "DROP TABLE "+TABLE_CONTACTS;
            db.execSQL(DROP);
        }
        catch (Exception e){

        }
    }
    /**
     * String.valueOf turns a null listid into "null". Since add stores listid the same way, a null
     * list id here returns rows added with a null list id.
     */
    public List<contactModel> getItems(String listid) {
        TagsDatabase tdb = new TagsDatabase(ctx);
        tdb.init();
        List<contactModel> contacts = new ArrayList<contactModel>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cr = db.query(TABLE_CONTACTS, null, KEY_LISTID + "=?", new String[]{String.valueOf(listid)}, null, null, null);
        cr.moveToFirst();
        while (!cr.isAfterLast()) {
            // The stored id is cut at the first "<item>", so "abc<item>2" yields "abc". The mobile
            // column is passed twice, and "<apos>" is turned back into apostrophes in first and
            // last names only.
            contactModel tmp = new contactModel(cr.getString(cr.getColumnIndex(KEY_MOBILE)), cr.getString(cr.getColumnIndex(KEY_USERNAME)), cr.getString(cr.getColumnIndex(KEY_FIRSTNAME)).replace("<apos>", "'"), cr.getString(cr.getColumnIndex(KEY_LASTNAME)).replace("<apos>", "'"), cr.getString(cr.getColumnIndex(KEY_EMAIL)), cr.getString(cr.getColumnIndex(KEY_SNIPPET)), cr.getString(cr.getColumnIndex(KEY_PATH)), cr.getString(cr.getColumnIndex(KEY_STATUS)), cr.getString(cr.getColumnIndex(KEY_TYPE)), cr.getString(cr.getColumnIndex(KEY_ID)).split("<item>")[0], cr.getString(cr.getColumnIndex(KEY_MOBILE)), cr.getString(cr.getColumnIndex(KEY_BITMAP)), cr.getString(cr.getColumnIndex(KEY_STAT)), cr.getString(cr.getColumnIndex(KEY_CONTACTSTATUS)), cr.getString(cr.getColumnIndex(KEY_TAGS)), cr.getString(cr.getColumnIndex(KEY_TILELETTER)), cr.getString(cr.getColumnIndex(KEY_TILECOLOR)));
            tmp.isFavorite = cr.getString(cr.getColumnIndex(KEY_FAVORITE));
            tmp.listId = cr.getString(cr.getColumnIndex(KEY_LISTID));
            tmp.color = cr.getString(cr.getColumnIndex(KEY_TILECOLOR));
            tmp.letter = cr.getString(cr.getColumnIndex(KEY_TILELETTER));
            tmp.tags = cr.getString(cr.getColumnIndex(KEY_TAGS));
            tmp.setTags(cr.getString(cr.getColumnIndex(KEY_TAGS)));
            // Every returned chip is marked checked.
            tmp.isChecked = true;
            Log.e("chiptag", "chiptag.output:" + tmp.getFirstName() + "=" + tmp.getTags());
            contacts.add(tmp);
            cr.moveToNext();
        }
        cr.close();
        cr = null;
        // Collections.sort is stable, so each later sort keeps the earlier order among equal keys.
        // The final order is online status, then favorite, then first name.
        if (contacts.size() > 0) {
            Collections.sort(contacts, new Comparator<contactModel>() {
                public int compare(contactModel obj1, contactModel obj2) {
                    return obj1.getFirstName().compareTo(obj2.getFirstName());
                }
            });
        }
        if (contacts.size() > 0) {
            //Sort by favorite
            Collections.sort(contacts, new Comparator<contactModel>() {
                public int compare(contactModel obj1, contactModel obj2) {
                    return obj2.isFavorite.compareTo(obj1.isFavorite);
                }
            });
        }
        if (contacts.size() > 0) {
            //Sort by online status
            Collections.sort(contacts, new Comparator<contactModel>() {
                public int compare(contactModel obj1, contactModel obj2) {
                    return obj2.getOnline().compareTo(obj1.getOnline());
                }
            });
        }
        return contacts;
    }
    /**
     * Discards all stored chips on any version change.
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
     * Deletes every row with this username across all lists. Errors, such as a missing table, are
     * swallowed.
     */
    public void deleteContact(String contact) {
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            String INSERT = "DELETE FROM " + TABLE_CONTACTS + " WHERE " + KEY_USERNAME + "=?";
            db.execSQL(INSERT, new Object[]{String.valueOf(contact)});
            INSERT = null;
        } catch (Exception e) {

        }
    }

    /**
     * Scans every row and compares usernames case-insensitively, so "Bob" matches "bob". It keeps
     * scanning after a hit. Any exception, such as a missing table, returns false.
     */
    public Boolean exists(String username) {
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cr = db.query(TABLE_CONTACTS, null, null, null, null, null, null);
            Boolean rtn = false;
            cr.moveToFirst();
            while (!cr.isAfterLast()) {
                if (cr.getString(cr.getColumnIndex(KEY_USERNAME)).equalsIgnoreCase(username)) {
                    Log.e("RECENT", "RECENT.REG.usernameExists:" + username);
                    Log.e("RECENT", "RECENT.REG.usernameExists:" + cr.getString(cr.getColumnIndex(KEY_USERNAME)));
                    rtn = true;
                }
                cr.moveToNext();
            }
            cr.close();
            cr = null;
            return rtn;
        } catch (Exception e) {
            return false;
        }
    }
}
