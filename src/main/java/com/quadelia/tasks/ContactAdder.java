package com.quadelia.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.provider.ContactsContract;
import android.util.Log;

import com.quadelia.database.ContactsDatabase;
import com.quadelia.database.InboxDatabase;
import com.quadelia.database.TilesDatabase;
import com.quadelia.singletons.databank;

/**
 * The background step returns immediately without reading any contacts; the fields serve
 * getPhoneNumbers.
 */
public class ContactAdder extends AsyncTask<Context, Integer, String> {

    Context ctx;
    //global vars
    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    SharedPreferences hidden_data;
    SharedPreferences.Editor hidden_editor;
    ContactsDatabase cdb;
    /**
     * A per-instance timestamp string, fixed when the task is constructed.
     */
    String session = ""+System.currentTimeMillis();

    TilesDatabase tiledb;
    InboxDatabase idb;

    //ContactReader Handler and Runnable
    Handler CRhandler = new Handler();
    Runnable CRrunnable;

    //Current Group Name
    String gname = "";

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Log.e("ContactAdder", "ContactAdder:onPreExecute.");
    }

    @Override
    protected String doInBackground(Context... params) {

        return "All Done!";
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
    }

    private boolean isHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * Returns two ';'-joined lists: [0] normalized numbers, [1] raw numbers with spaces removed. A
     * null cid returns two empty strings. ctx, hidden_editor and idb must be set before calling.
     */
    public String[] getPhoneNumbers(String cid) {
        String[] numbers = new String[] { "", "" };

        if(cid != null)
        {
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

                // Runs for every row, duplicates included, before the duplicate check below.
                idb.updateItem(phoneNum,gname,cid);
                // Deduplication is by substring, so a number already contained in a longer one is
                // skipped, e.g. "1234" after "91234".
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
            // Not in a finally block, so an exception in the loop leaves the cursor open.
            phones.close();
        }

        return numbers;
    }
}
