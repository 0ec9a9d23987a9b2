/*
 * Builds the message inbox list in the background from the device's SMS content provider. It first
 * queries the conversations table for threads newer than a stored date and keeps each thread's id
 * and snippet. Then, for each thread, it reads one received message (or one sent message if none
 * was received), counts unread messages, keeps the later of the received and latest sent dates,
 * and matches the number to a contact. Each match becomes an entry in both msgs and InboxDatabase.
 * The result is "true", "false" when the first query yields no cursor, or "cancelled" when the
 * taskcancelled flag is found set.
 */
package com.quadelia.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import com.quadelia.database.ChatDatabase;
import com.quadelia.database.ContactsDatabase;
import com.quadelia.database.InboxDatabase;
import com.quadelia.database.LoginManager;
import com.quadelia.database.OmtContactsDatabase;
import com.quadelia.models.InboxModel;
import com.quadelia.models.contactModel;
import com.quadelia.singletons.databank;
import com.quadelia.utilities.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs with one Context argument and returns a status string. Progress values are always empty
 * strings, used only as a signal.
 */
class InboxUpdater extends AsyncTask<Context, String, String> {
    Cursor ConvoCursor;
    /**
     * Filled during the thread scan. At the end, the list object is replaced by what
     * InboxDatabase.getItems returns.
     */
    List<InboxModel> msgs = new ArrayList<InboxModel>();
    SharedPreferences.Editor editor;
    SharedPreferences preferences;
    String currentID = "";
    String currentMessage = "";
    Context ctx;
    String session;
    /**
     * Counts threads that have at least one unread inbox message in the current run. It is reset
     * at the start of doInBackground.
     */
    int unreadcount = 0;
    SharedPreferences lastmessages;
    SharedPreferences.Editor lastmessageseditor;
    /**
     * Polled between the steps of doInBackground. Each check clears the flag before returning
     * "cancelled", so setting it stops only one run.
     */
    boolean taskcancelled = false;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(Context... params) {
        unreadcount = 0;
        ctx = (Context) params[0];
        // Holds per-contact last message text and time under the keys "<id>_message" and
        // "<id>_timestamp", which are read later for matched contacts.
        lastmessages = ctx.getSharedPreferences("lastmessages", Context.MODE_PRIVATE);
        lastmessageseditor = lastmessages.edit();

        preferences = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE);
        editor = lastmessages.edit();
        if (taskcancelled) {
            taskcancelled = false;
            return "cancelled";
        }
        Log.e("INBOXCOLLECT", "INBOXCOLLECT.doInBackground");
        long now = System.currentTimeMillis();
        float total = 0;
        InboxDatabase id = new InboxDatabase(ctx);
        id.init();
        // The inbox database is stamped with the current time in milliseconds as its UpdateSession
        // before any rows are added in this run.
        id.UpdateSession = System.currentTimeMillis() + "";
        Log.e("INBOXCOLLECT", "INBOXCOLLECT.updateSession:" + id.UpdateSession);
        OmtContactsDatabase omtcd = new OmtContactsDatabase(ctx);
        omtcd.init();
        ChatDatabase cd = new ChatDatabase(ctx);
        cd.init();
        new LoginManager(ctx).init();
        List<contactModel> contacts = new ArrayList<contactModel>();
        contacts.addAll(omtcd.getContacts());
        if (taskcancelled) {
            taskcancelled = false;
            return "cancelled";
        }
        Uri SMS_INBOX = Uri.parse("content://sms/conversations/");

        // Only conversations whose date is greater than the "latestthreaddate" setting are
        // queried. The stored string goes into the selection as it stands, and a fixed default is
        // used when the setting is absent.
        String selection = "date > " + preferences.getString("latestthreaddate", "999999999999999");
        // Because the sort is "date desc", index ad in the second loop walks threads from newest
        // to oldest.
        ConvoCursor = ctx.getContentResolver().query(SMS_INBOX, null, selection, null, "date desc");

        // A null cursor ends the run with "false" before any row is read.
        if (ConvoCursor == null) {
            return "false";
        }
        if (taskcancelled) {
            taskcancelled = false;
            return "cancelled";
        }

        String[] address;
        String[] snippet;
        String[] thread_id;

        // The three arrays are sized to the cursor count and filled in parallel, so one index
        // refers to the same conversation row in each.
        address = new String[ConvoCursor.getCount()];
        snippet = new String[ConvoCursor.getCount()];
        thread_id = new String[ConvoCursor.getCount()];

        int i = 0;
        ConvoCursor.moveToFirst();
        i = 0;
        while (i < ConvoCursor.getCount()) {
            if (taskcancelled) {
                taskcancelled = false;
                return "cancelled";
            }

            // Columns are looked up by name; getColumnIndexOrThrow throws IllegalArgumentException
            // if a column is missing.
            address[i] = ConvoCursor.getString(ConvoCursor.getColumnIndexOrThrow("msg_count")).toString();
            thread_id[i] = ConvoCursor.getString(ConvoCursor.getColumnIndexOrThrow("thread_id")).toString();

            // Newlines in the snippet become spaces so the preview stays on one line.
            snippet[i] = ConvoCursor.getString(ConvoCursor.getColumnIndexOrThrow("snippet")).toString().replace("\n", " ");
            ConvoCursor.moveToNext();


            i++;

        }

        ConvoCursor.close();


        int ad = 0;
        // Second pass: one thread per iteration, using ad as the index into thread_id and snippet.
        while (ad < thread_id.length) {
            if (taskcancelled) {
                taskcancelled = false;
                return "cancelled";
            }

            Uri uri = Uri.parse("content://sms/inbox/");
            // The thread id is concatenated directly into the selection.
            String where = "thread_id=" + thread_id[ad];
            ConvoCursor = null;
            ConvoCursor = ctx.getContentResolver().query(uri, null, where, null, null);

            // A null cursor here ends the whole loop, not just this thread. Later threads are
            // skipped, but the method still reaches its final "true".
            if (ConvoCursor == null) {
                break;
            }

            List<String> address_arr = new ArrayList<String>();
            List<String> body_arr = new ArrayList<String>();
            List<String> date_arr = new ArrayList<String>();
            List<String> read_arr = new ArrayList<String>();
            int cnt = ConvoCursor.getCount();

            int ii = 0;

            if (cnt > 0) {

                if (ConvoCursor.moveToFirst()) {

                    if (taskcancelled) {
                        taskcancelled = false;
                        return "cancelled";
                    }

                    // Only the first row of the thread is read
                    i = 0;
                    if (i < cnt) {
                        address_arr.add(ConvoCursor.getString(ConvoCursor.getColumnIndexOrThrow("address")).toString());

                        body_arr.add(ConvoCursor.getString(ConvoCursor.getColumnIndexOrThrow("body")).toString());

                        date_arr.add(ConvoCursor.getString(ConvoCursor.getColumnIndexOrThrow("date")).toString());
                        read_arr.add(ConvoCursor.getString(ConvoCursor.getColumnIndexOrThrow("read")).toString());
                    }
                }
            }

            ConvoCursor.close();

            ConvoCursor = null;

            if (address_arr.size() == 0) {
                if (taskcancelled) {
                    taskcancelled = false;
                    return "cancelled";
                }

                // No received messages in this thread, fall back to the sent box
                Uri uriS = Uri.parse("content://sms/sent/");
                String whereS = "thread_id=" + thread_id[ad];
                ConvoCursor = ctx.getContentResolver().query(uriS, null, whereS, null, null);

                if (ConvoCursor == null) {
                    break;
                }

                List<String> address_arrS = new ArrayList<String>();
                List<String> body_arrS = new ArrayList<String>();
                List<String> date_arrS = new ArrayList<String>();
                List<String> read_arrS = new ArrayList<String>();
                cnt = ConvoCursor.getCount();

                if (cnt > 0) {

                    if (ConvoCursor.moveToFirst()) {

                        if (taskcancelled) {
                            taskcancelled = false;
                            return "cancelled";
                        }

                        ii = 0;
                        if (ii < cnt) {
                            address_arrS.add(ConvoCursor.getString(ConvoCursor.getColumnIndexOrThrow("address")).toString());

                            body_arrS.add(ConvoCursor.getString(ConvoCursor.getColumnIndexOrThrow("body")).toString());

                            date_arrS.add(ConvoCursor.getString(ConvoCursor.getColumnIndexOrThrow("date")).toString());
                            read_arrS.add(ConvoCursor.getString(ConvoCursor.getColumnIndexOrThrow("read")).toString());
                        }

                    }

                }

                ConvoCursor.close();


                // Sent rows are appended only when found. If a thread has neither inbox nor sent
                // rows, the lists stay empty and the thread adds no entry.
                if (address_arrS.size() > 0) {
                    address_arr.addAll(address_arrS);
                    body_arr.addAll(body_arrS);
                    date_arr.addAll(date_arrS);
                    read_arr.addAll(read_arrS);
                }

            }


            String addressClean = "";

            String number = "";
            String date = "";
            String readFlag = "";

            String bodyText = "";
            if (address_arr.size() > 0) {
                i = 0;
                String firstitem = "";
                if (i < address_arr.size()) {

                    if (taskcancelled) {
                        taskcancelled = false;
                        return "cancelled";
                    }

                    number = address_arr.get(i);

                    firstitem = number;
                    bodyText = body_arr.get(i);
                    date = date_arr.get(i);
                    readFlag = read_arr.get(i);


                    // addressClean is never changed from "", so this branch is always taken.
                    if (addressClean.equalsIgnoreCase("")) {

                        // The thread's unread count is the number of its inbox rows with read=0,
                        // taken from the cursor size.
                        String q = "" + "thread_id=" + thread_id[ad] + " AND read=0";

                        Cursor crsr = ctx.getContentResolver().query(Uri.parse("content://sms/inbox/"), null, q, null, null);

                        if (crsr != null) {
                            int UnreadCount = 0;
                            UnreadCount = crsr.getCount();
                            crsr.close();


                            q = "" + "thread_id=" + thread_id[ad];

                            // Only the newest sent message is fetched, through "LIMIT 1" appended
                            // to the sort order.
                            crsr = ctx.getContentResolver().query(Uri.parse("content://sms/sent/"), null, q, null, "date DESC LIMIT 1");

                            if (crsr == null) {

                                try {
                                    crsr.close();
                                } catch (Exception w) {
                                }
                            } else {

                                Log.e("SENTDATE", "SENTDATE.count:" + crsr.getCount());
                                if (crsr.getCount() > 0) {
                                    crsr.moveToFirst();

                                    String sentdate = crsr.getString(crsr.getColumnIndexOrThrow("date")).toString();
                                    Log.e("SENTDATE", "SENTDATE.date:" + sentdate);

                                    // Use the most recent of the received and sent dates
                                    if (Long.parseLong(sentdate) > Long.parseLong(date)) {
                                        // For example, a received date of "1000" and a sent date
                                        // of "1500" leave date as "1500". Long.parseLong throws
                                        // NumberFormatException if either value is not a whole
                                        // number.
                                        date = sentdate;

                                    }
                                }
                                crsr.close();


                                firstitem.replace(" ", "").replace("+", "");
                                ContactsDatabase cdb = new ContactsDatabase(ctx);
                                // The address is normalised through the databank singleton before
                                // any lookup, so every contact search uses the normalised form.
                                firstitem = databank.getInstance(ctx).normalizeNumber(ctx, firstitem);


                                String snip = snippet[ad];
                                Log.e("COMPAR:", "COMPAROCONVO:" + firstitem);
                                contactModel cm = null;
                                // Lookup order: OmtContactsDatabase by mobile, then
                                // OmtContactsDatabase by access code, and only when both return
                                // null, ContactsDatabase by number.
                                cm = omtcd.getContactByMobile(firstitem);

                                if (cm == null) {
                                    cm = omtcd.getContactByAccessCode(firstitem);

                                    if (cm != null) {
                                        Log.e("ACCESSCODES", "ACCESSCODES:" + omtcd.getTags(cm.getID()));
                                    } else {
                                        Log.e("ACCESSCODES", "ACCESSCODES:" + firstitem);
                                    }
                                }

                                if (cm != null) {

                                    // Falls back to "No messages" and "0" when the contact has no
                                    // stored last message.
                                    String omtsnip = lastmessages.getString(cm.getID() + "_message", "No messages");
                                    String omtsniptime = lastmessages.getString(cm.getID() + "_timestamp", "0");

                                    if (omtsnip.contains("<img>")) {
                                    }


                                } else {
                                    cm = cdb.getContactByNumber(firstitem);
                                    Log.e("CDTEST", "CDTEST" + firstitem.replace("+", "") + ":" + cm.getFirstName());
                                    Log.e("CDTEST", "CDTEST" + firstitem.replace("+", "") + ":" + cm.getFirstName());
                                }


                                // For example, a 60-character snippet becomes its first 50
                                // characters plus "...", 53 characters in all.
                                if (snip.length() > 50) {
                                    snip = snip.substring(0, 50).replace("\n", " ") + "...";
                                }

                                // A contact whose first name trims to "deleted" (case ignored) is
                                // listed by its number: that number fills the name, id and mobile
                                // fields, and letter ends as "#".
                                if (cm.getFirstName().trim().equalsIgnoreCase("deleted")) {
                                    String letter = "";
                                    if (firstitem.length() > 0) {
                                        letter = firstitem.substring(0, 1);
                                    }
                                    if (letter.equalsIgnoreCase("+") && firstitem.length() > 1) {
                                        letter = firstitem.substring(1, 2);
                                    }
                                    letter = "#";

                                    // The list entry carries "NA" as its online value, while the
                                    // database row below stores the contact's own online value.
                                    msgs.add(new InboxModel(
                                            firstitem,
                                            firstitem,
                                            firstitem,
                                            cm.getType(),
                                            snip,
                                            date
                                            , "NA"
                                            , "" + UnreadCount, "", letter, "0"));

                                    id.add(
                                            firstitem,
                                            firstitem,
                                            firstitem,
                                            cm.getType()
                                            , snip
                                            , date
                                            , cm.getOnline()
                                            , UnreadCount + ""
                                            , ""
                                            , letter
                                            , "0"
                                    );

                                    // Only the list entry's date is cut to its first 10
                                    // characters, after the database row was written with the full
                                    // value; "1700000000123" becomes "1700000000". A progress
                                    // signal is published and the unread-thread counter rises.
                                    if (UnreadCount > 0) {
                                        InboxModel im = msgs.get(msgs.size() - 1);
                                        if (im.getDate().length() > 10) {
                                            im.setDate(im.getDate().substring(0, 10));
                                        }
                                        publishProgress("");
                                        unreadcount++;

                                    } else {
                                        // With no unread messages, progress is published only for
                                        // the fourth thread processed (ad == 3).
                                        if (ad == 3) {
                                            publishProgress("");

                                        }
                                    }

                                } else {


                                    String checkResult = "";

                                    // For "REG" contacts, deleteDuplicates returns a string that
                                    // may replace the snippet and date. For any other type,
                                    // existing rows with that mobile are removed before the new
                                    // row is added.
                                    if (cm.getType().equalsIgnoreCase("REG")) {
                                        checkResult = id.deleteDuplicates(cm.getMobile(), date);
                                    } else {
                                        id.deleteByMobileNumber(cm.getMobile());
                                    }

                                    Log.e("deleteDuplicates", "deleteDuplicates:" + checkResult);

                                    // The result is split on "<item>": element 0 replaces snip and
                                    // element 1 replaces date. For example, "Hi<item>1500" gives
                                    // snip "Hi" and date "1500".
                                    if (checkResult.length() != 0) {
                                        String[] checkResultitems = checkResult.split("<item>");
                                        snip = checkResultitems[0];
                                        date = checkResultitems[1];

                                    }


                                    // The first and last names are joined by a space. If that is
                                    // blank once spaces are removed, the user name is used
                                    // instead.
                                    String displayName = cm.getFirstName()+ " " + cm.getLastName();

                                    if (displayName.replace(" ", "").equalsIgnoreCase("")) {
                                        displayName = cm.getUserName();
                                    }

                                    // The "LOCAL" marker is removed from the mobile before it goes
                                    // into the list entry and the database row.
                                    msgs.add(new InboxModel(displayName, cm.getID(), cm.getMobile().replace("LOCAL", ""), cm.getType(), snip, date, cm.getOnline(), "" + UnreadCount, cm.getImgpath(), cm.getLetter(), cm.getColor()));
                                    id.add(displayName, cm.getID(), cm.getMobile().replace("LOCAL", ""), cm.getType(), snip, date, cm.getOnline(), "" + UnreadCount, cm.getImgpath(), cm.getLetter(), cm.getColor());
                                    if (UnreadCount > 0) {
                                        InboxModel im = msgs.get(msgs.size() - 1);
                                        if (im.getDate().length() > 10) {
                                            im.setDate(im.getDate().substring(0, 10));
                                        }
                                        publishProgress("");
                                        unreadcount++;

                                    } else {
                                        if (ad == 3) {
                                            publishProgress("");

                                        }
                                    }


                                }

                                if (msgs.size() == 10) {
                                } else {
                                    if (msgs.size() > 10) {
                                        if (msgs.size() % 10 == 0) {
                                        }
                                    }
                                }

                            }
                        }
                    }
                }
            }
            // Advances to the next thread. The earlier break statements are the only other way out
            // of this loop besides cancellation.
            ad++;
        }

        if (taskcancelled) {
            taskcancelled = false;
            return "cancelled";
        }
        if (taskcancelled) {
            taskcancelled = false;
            return "cancelled";
        }

        // The entries built in the loop are dropped. msgs ends up holding the items read back from
        // InboxDatabase, including rows from before this run.
        msgs.clear();
        msgs = id.getItems();

        long then = System.currentTimeMillis();

        // Elapsed milliseconds times 0.001 gives seconds; for example, 2500 ms logs 2.5.
        Log.e("BENCHMARK", "BENCHMARK.inboxupdater: Took : " + (float) ((then - now) * 0.001));
        total += (float) ((then - now) * 0.001);
        Log.e("BENCHMARK", "BENCHMARK: Total : " + total);
        Log.e("BENCHMARK", "BENCHMARK.inboxupdater: Items : " + msgs.size());


        return "true";
    }

    /**
     * Progress signals arrive here and are ignored.
     */
    @Override
    protected void onProgressUpdate(String... values) {
    }


    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
    }
}
