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
import com.quadelia.database.TilesDatabase;
import com.quadelia.singletons.databank;

/**
 * Marks databank as busy before running, and nothing here clears the flag.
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
