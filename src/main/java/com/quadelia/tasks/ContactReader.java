package com.quadelia.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.provider.ContactsContract;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.quadelia.database.ContactsDatabase;
import com.quadelia.database.TilesDatabase;
import com.quadelia.models.contactModel;
import com.quadelia.singletons.databank;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the phone's address book into ContactsDatabase (execute with a Context), then removes the
 * rows of contacts that are gone and uploads the ones not yet uploaded. Marks databank as busy
 * before running, and nothing here clears the flag.
 */
public class ContactReader extends AsyncTask<Context, Integer, String> {

    Context ctx;
    //global vars
    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    SharedPreferences hidden_data;
    SharedPreferences.Editor hidden_editor;
    ContactsDatabase cdb;
    String session = ""+System.currentTimeMillis();

    TilesDatabase tiledb;

    //ContactReader Handler and Runnable
    Handler CRhandler = new Handler();
    Runnable CRrunnable;


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Log.e("CONTACTREAD", "CONTACTREAD:onPreExecute.");

        // Runs on the UI thread before doInBackground; the flag stays true after completion.
        databank.getInstance().harvesterBusy = true;
    }

    /**
     * Stores every contact that has a phone number under this run's session: its numbers
     * normalized and ';'-joined, with the hidden (non-PH) ones left out; a contact left with none
     * is skipped by addContact.
     */
    @Override
    protected String doInBackground(Context... params) {
        ctx = params[0];
        preferences = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE);
        hidden_data = ctx.getSharedPreferences("hidden", Context.MODE_PRIVATE);
        hidden_editor = hidden_data.edit();
        cdb = new ContactsDatabase(ctx);
        cdb.init();
        cdb.setUpdateSession(session);

        try {
            Cursor cur = ctx.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                    new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME,
                            ContactsContract.Contacts.HAS_PHONE_NUMBER }, null, null, ContactsContract.Contacts.DISPLAY_NAME);
            if (cur != null && cur.moveToFirst()) {
                do {
                    if (cur.getInt(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)) > 0) {
                        String cid = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
                        String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                        String[] numbers = getPhoneNumbers(cid);
                        numbers = cdb.removeHiddenNumbers(numbers[0], numbers[1]);
                        cdb.addContact(numbers[0], cid, name, "", "", "", "", "false", "LOCAL", cid, numbers[0], "",
                                name.length() > 0 ? name.substring(0, 1).toUpperCase() : "#", "" + databank.getWordColor(name), session);
                    }
                } while (cur.moveToNext());
            }
            if (cur != null) {
                cur.close();
            }
        } catch (Exception e) {
            Log.e("CONTACTREAD", "CONTACTREAD:Error: " + e.getMessage());
            return "Error";
        }
        return "All Done!";
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
    }

    /**
     * Runs on the main thread, which the loopj posts need: after a whole read, rows of contacts no
     * longer in the address book are removed and withdrawn from the server (deleteAbsent); a read
     * that broke off removes nothing. Then the rest is uploaded.
     */
    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if (result.equals("All Done!")) {
            cdb.deleteAbsent(session);
        }
        uploadContacts();
    }

    /**
     * Posts the rows not yet uploaded in one uploaddevicecontacts.php request, in the form
     * addContactActivity.uploadNumber sends one contact in, and marks them uploaded when the
     * reply holds no "false".
     */
    private void uploadContacts() {
        List<contactModel> contacts = cdb.getUnuploaded();
        final List<String> ids = new ArrayList<String>();
        JSONObject request = new JSONObject();
        try {
            JSONArray list = new JSONArray();
            for (contactModel cm : contacts) {
                JSONObject item = new JSONObject();
                item.put("first_name", cm.getFirstName());
                item.put("last_name", cm.getLastName());
                item.put("email", cm.getEmail());
                item.put("mobile", cm.getMobile().replace("LOCAL", ""));
                list.put(item);
                ids.add(cm.getID());
            }
            request.put("user_id", preferences.getString("usercode", ""));
            request.put("contacts", list);
        } catch (JSONException e) {
            Log.e("CONTACTREAD", "CONTACTREAD:upload.JSONerror: " + e.getMessage());
            return;
        }
        if (ids.size() == 0) {
            return;
        }

        String targetURL = "";
        if (databank.getInstance().getMode().equalsIgnoreCase("IP")) {
            targetURL = databank.getInstance().getApiURL() + "uploaddevicecontacts.php";
        } else {
            targetURL = databank.getInstance().getApiURL() + "contacts.php";
        }

        RequestParams rp = new RequestParams();
        rp.add("sessionid", preferences.getString("sessionid", ""));
        rp.add("data", request.toString());
        rp.add("tags", "");

        new AsyncHttpClient().post(targetURL, rp, new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                Log.e("CONTACTREAD", "CONTACTREAD:upload.FAILED:" + databank.getInstance().Stringify(errorResponse));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] resp) {
                String content = databank.getInstance().Stringify(resp);
                Log.e("CONTACTREAD", "CONTACTREAD:upload.success:" + content);
                if (!content.contains("false")) {
                    cdb.setBatchAsUploaded(ids);
                }
            }
        });
    }

    private boolean isHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * Same result as ContactAdder.getPhoneNumbers, but it writes nothing to idb, and any failure
     * is logged with the partial lists returned.
     */
    public String[] getPhoneNumbers(String cid) {
        String[] numbers = new String[] { "", "" };

        if(cid != null)
        {

            try {
            Cursor phones = ctx.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] { cid }, null);


            while (phones.moveToNext()) {
                String phoneNumberClean = phones.getString(phones
                        .getColumnIndex("data1"));

                String phoneNum = databank.getInstance(ctx).normalizeNumber(ctx, phoneNumberClean);
                Log.e("NORMALIZE", "NORMALIZE.result:" + phoneNum);

                Log.e("getPhoneNumbers", "getPhoneNumbers.clean:"
                        + phoneNumberClean);

                String prefixClean = phoneNumberClean;
                prefixClean = prefixClean.replace(" ", "");

                phoneNumberClean = phoneNumberClean.replace(" ", "");


                // Mark numbers with a foreign country code as hidden
                if(prefixClean.startsWith("+") && !prefixClean.startsWith("+63"))
                {
                    Log.e("getPhoneNumbers", "getPhoneNumbers.Decision: Non PH number: "+prefixClean);
                    hidden_editor.putString(phoneNumberClean, "true");
                    hidden_editor.commit();
                }

                // Substring check: a number contained in one already collected is dropped, e.g.
                // "1234" after "91234".
                if(!numbers[0].contains(phoneNum))
                {
                    if(numbers[0].length() > 0)
                    {
                        numbers[0] = numbers[0] + ";" +phoneNum;
                    } else {
                        numbers[0] = phoneNum;
                    }
                }
                if(!numbers[1].contains(phoneNumberClean))
                {
                    if(numbers[1].length() > 0)
                    {
                        numbers[1] = numbers[1] + ";" +phoneNumberClean;
                    } else {
                        numbers[1] = phoneNumberClean;
                    }
                }


            }
            // Skipped when the loop throws, leaving the cursor unclosed.
            phones.close();
            } catch(Exception e) {
                Log.e("STARTUPERROR", "STARTUPERROR.contactread.getPhoneNumbers:" + e.getMessage());
            }
        }

        return numbers;
    }
}
