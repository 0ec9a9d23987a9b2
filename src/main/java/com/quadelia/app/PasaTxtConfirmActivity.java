/*
 * Confirms a text-credit transfer to one recipient and submits it to the server. onCreate shows
 * the amount and number from the launching intent's CREDITS and USERNAME extras. The Next button
 * calls transferCredits, which posts the session id, the USERCODE extra and the scaled credit
 * count, and shows a progress dialog until the request ends. On a reported success it forwards
 * CREDITS, NAME and USERNAME to PasaTxtResultActivity; preferences must already be opened in
 * onCreate, since transferCredits reads the session id from it.
 */
package com.quadelia.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.quadelia.singletons.databank;
import com.quadelia.utilities.Log;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PasaTxtConfirmActivity extends Activity {

    String TO = "";
    String CREDITS = "";
    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    ProgressDialog pd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature must be requested before setContentView; requesting it once content
        // is set makes the framework throw.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pasa_confirm);

        // tab
        TextView tabname = (TextView) findViewById(R.id.tabname);
        Typeface tf = Typeface.createFromAsset(getAssets(), "Quicksand-Bold.otf");
        tabname.setTypeface(tf);

        ImageView androidback = (ImageView) findViewById(R.id.tabicon_burger);
        androidback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Mode 0 is MODE_PRIVATE; this "settings" file supplies the sessionid and sessionobject
        // entries read later in this class.
        preferences = getSharedPreferences("settings", 0);
        editor = preferences.edit();

        TextView sku = (TextView) findViewById(R.id.sku);
        sku.setText(getIntent().getStringExtra("CREDITS") + " txt");

        TextView accountname = (TextView) findViewById(R.id.accountname);
        accountname.setText("+" + getIntent().getStringExtra("USERNAME"));

        Button next = (Button) findViewById(R.id.next);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selected amount is multiplied by ten before sending, e.g. a CREDITS extra of
                // "25" posts credits=250; a missing or non-numeric extra makes parseInt throw
                // NumberFormatException here.
                transferCredits(Integer.parseInt(getIntent().getStringExtra("CREDITS")) * 10);
            }
        });

    }

    /**
     * The endpoint depends on the mode: "IP" in any case posts to transfercredits.php, any other
     * mode to contacts.php, both under the same API base URL.
     */
    private void transferCredits(int cred) {
        String targetURL = "";

        if (databank.getInstance(getApplication()).getMode().equalsIgnoreCase("IP"))
            targetURL = databank.getInstance(getApplication()).getApiURL() + "transfercredits.php";
        else
            targetURL = databank.getInstance(getApplication()).getApiURL() + "contacts.php";


        RequestParams rp = new RequestParams();
        rp.add("sessionid", preferences.getString("sessionid", ""));
        rp.add("toomtusercode", this.getIntent().getStringExtra("USERCODE"));
        rp.add("credits", "" + cred);
        rp.add("userremarks", "");
        rp.add("tags", "");

        final AsyncHttpClient client = new AsyncHttpClient();
        client.cancelRequests(PasaTxtConfirmActivity.this, true);

        Log.e("NEWAPI", "NEWAPI.transferCredits.params:credits=" + cred);

        // Any exception while creating or showing the dialog is swallowed so the request is still
        // sent.
        try {
            pd = new ProgressDialog(PasaTxtConfirmActivity.this);
            pd.setMessage("Processing transfer..");
            pd.show();
        } catch (Exception e) {

        }

        client.post(targetURL, rp, new AsyncHttpResponseHandler() {

            @Override
            public void onFinish() {
                super.onFinish();
                // onFinish runs after either onSuccess or onFailure, so the dialog closes on both
                // outcomes; errors from dismiss are ignored.
                try {
                    pd.dismiss();
                } catch (Exception e) {

                }
            }

            @Override
            public void onSuccess(int i, Header[] headers, byte[] resp) {
                String response = Stringify(resp).replace("\n", "");
                Log.e("NEWAPI", "NEWAPI.transferCredits.success:" + response);
                String toastmsg = "";
                String status = "failed";

                // Two response shapes are accepted: Successful, Message and ErrorCode nested in a
                // "Result" object, or the same keys at the top level. If both reads throw, a
                // "System error." toast is shown and status keeps "failed".
                try {
                    JSONObject json = new JSONObject(response);
                    status = json.getJSONObject("Result").getString("Successful");
                    toastmsg = json.getJSONObject("Result").getString("Message");
                    String errorcode = json.getJSONObject("Result").getString("ErrorCode");
                } catch (JSONException e) {
                    try {
                        JSONObject json = new JSONObject(response);
                        status = json.getString("Successful");
                        toastmsg = json.getString("Message");
                        String errorcode = json.getString("ErrorCode");
                    } catch (JSONException e2) {
                        toastmsg = "System error.";
                        Toast.makeText(PasaTxtConfirmActivity.this, toastmsg, Toast.LENGTH_SHORT).show();
                    }
                }

                // Only "true" or "false" in any case leads anywhere; any other status, including
                // the "failed" default, opens nothing and shows no further toast.
                if (status.equalsIgnoreCase("true")) {
                    Intent myIntent = new Intent(PasaTxtConfirmActivity.this, PasaTxtResultActivity.class);
                    myIntent.putExtra("CREDITS", getIntent().getStringExtra("CREDITS"));
                    myIntent.putExtra("NAME", getIntent().getStringExtra("NAME"));
                    myIntent.putExtra("USERNAME", getIntent().getStringExtra("USERNAME"));
                    startActivity(myIntent);
                    overridePendingTransition(R.anim.leftoright, R.anim.rightoleft);

                }

                if (status.equalsIgnoreCase("false")) {

                    Toast.makeText(PasaTxtConfirmActivity.this, toastmsg, Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // A null errorResponse becomes "No Response" through Stringify; the user sees the
                // same network toast whatever the status code.
                String response = Stringify(errorResponse);
                Log.e("NEWAPI", "NEWAPI.transferCredits.failure:" + response);
                Toast.makeText(PasaTxtConfirmActivity.this, "Network Error.", Toast.LENGTH_SHORT).show();
            }

        });
    }

    /**
     * Finds a per-message cost from the MobileNetworks array in the stored sessionobject JSON. A
     * trimmed number of six or more characters is cut to its first six, e.g. "123456789" becomes
     * "123456"; shorter input is kept as given. Blank input returns ""; otherwise the result
     * starts at "10" and takes the MTSMSCost of each network whose Prefixes array, as JSON text,
     * contains the prefix, so a later match overrides an earlier one. A parse failure prints a
     * stack trace and returns the value reached so far.
     */
    private String getCreditsPerMessage(String number) {
        String network = "";
        String networks = "";
        if (number.trim().length() >= 6) {
            number = number.trim().substring(0, 6);
        }
        if (!number.trim().equalsIgnoreCase("")) {
            network = "10";
            Log.e("getCreditsPerMessage", "getCreditsPerMessage.number:" + number);
            try {
                JSONObject json = new JSONObject(preferences.getString("sessionobject", ""));
                JSONArray mobilenetworks = json.getJSONArray("MobileNetworks");
                for (int i = 0; i < mobilenetworks.length(); i++) {

                    networks = mobilenetworks.getJSONObject(i).getJSONArray("Prefixes").toString();
                    Log.e("getCreditsPerMessage", "getCreditsPerMessage.compare:" + number + ":" + networks);
                    if (networks.contains(number)) {
                        network = mobilenetworks.getJSONObject(i).getString("MTSMSCost");
                        Log.e("getCreditsPerMessage", "getCreditsPerMessage.found:" + network);

                    }

                }

            } catch (Exception e) {
                e.printStackTrace();
            }


        }
        return network;
    }


    /**
     * Decodes with the platform default charset; null input yields the text "No Response" instead
     * of null.
     */
    public String Stringify(byte[] data) {
        String response = "No Response";
        if (data != null)
            response = new String(data);

        return response;
    }

}
