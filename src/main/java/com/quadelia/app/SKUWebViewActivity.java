/*
 * Shows the SKU top-up page in a WebView. On creation it finds the user's country and currency by
 * matching the stored login against dialing codes in the cached countries JSON, then loads the
 * stored top-up URL with those values and the session id as a query string. A JavaScript bridge
 * named JSInterface lets the page write to the log and close the progress dialog opened before the
 * load. Two background requests run at the same time: a failure of the first shows a toast and
 * closes the screen, and the response of the second is only logged. The activity finishes whenever
 * it is paused.
 */
package com.quadelia.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.quadelia.singletons.databank;
import com.quadelia.utilities.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SKUWebViewActivity extends Activity {

    ArrayAdapter<String> dataAdapter;
    List<String> data = new ArrayList<String>();
    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    ListView transactions;
    String COUNTRY = "";
    String CURRENCY = "";
    ProgressDialog progress;
    ImageView flag;
    final int TIMEOUT = 10000;

    @Override
    protected void onPause() {
        super.onPause();
        // Finishing on every pause means that leaving the screen in any way ends it, so coming
        // back always runs onCreate and a fresh page load.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Any exception or error here is caught and ignored, including a NullPointerException
        // while dataAdapter is unset.
        try {
            dataAdapter.notifyDataSetChanged();
        } catch (Exception | Error e) {
        }
    }

    @SuppressLint({"NewApi", "SetJavaScriptEnabled"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = getSharedPreferences("settings", 0);
        editor = preferences.edit();
        try {
            // Both strings default to empty, and an empty string makes the JSONObject constructor
            // throw JSONException. The lookup is then skipped and COUNTRY and CURRENCY stay empty.
            JSONObject ct = new JSONObject(preferences.getString("countries", ""));
            JSONObject tc = new JSONObject(preferences.getString("sessionobject", ""));
            String login = preferences.getString("login", "");
            // The result is discarded; if the session object has no MobileNetworks array this
            // throws, and the country lookup below is skipped.
            tc.getJSONArray("MobileNetworks");
            JSONArray c = ct.getJSONArray("Countries");
            // Every country is tested and the loop has no break, so when several dialing codes
            // prefix the login the last match in array order wins. For example, with entries for 6
            // and then 63, a login starting 63 keeps the 63 entry.
            for (int t = 0; t < c.length(); t++) {
                if (login.startsWith(c.getJSONObject(t).getString("DialingCode"))) {
                    COUNTRY = c.getJSONObject(t).getString("CountryCode");
                    CURRENCY = c.getJSONObject(t).getString("PrimaryCurrencyCode");
                }
            }
            Log.e("GETDETAILS", "GETDETAILS:" + login + ":" + CURRENCY + ":" + COUNTRY);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Boolean hasPermanentMenuKey = true;
        try {
            hasPermanentMenuKey = ViewConfiguration.get(this).hasPermanentMenuKey();
        } catch (NoSuchMethodError e) {
        }
        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.skuwebview);
        getAPI();
        // The last argument makes the dialog cancelable by the user; otherwise it closes when the
        // page calls JSInterface.cancelDialog.
        progress = ProgressDialog.show(this, null, "Getting SKUs. Please wait..", true, true);
        final ImageView androidback = (ImageView) findViewById(R.id.androidback);
        androidback.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        WebView wv = (WebView) findViewById(R.id.webView1);
        // Clearing the cache and history makes each visit fetch the page again instead of showing
        // a stored copy.
        wv.clearCache(true);
        wv.clearHistory();
        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        /* An instance of this class will be registered as a JavaScript interface */
        class WebAppInterface {
            Context mContext;

            /**
             * Instantiate the interface and set the context
             */
            WebAppInterface(Context c) {
                mContext = c;
            }

            /**
             * Log a message from the web page
             */
            @JavascriptInterface
            public void logResponse(String toast) {
                // Called from page script as JSInterface.logResponse(text), so page messages
                // appear in the app log under the NEWAPI tag.
                Log.e("NEWAPI", "NEWAPI.getSKUS.jslog: " + toast);
            }

            @JavascriptInterface
            public void cancelDialog(String toast) {
                // The argument is ignored. Bridge methods are called on a WebView thread rather
                // than the main thread.
                progress.cancel();
                progress.dismiss();
            }
        }
        /* Instantiate the interface and set the context */
        WebAppInterface JSInterface = new WebAppInterface(this);
        /* Add the interface to the WebView*/
        wv.addJavascriptInterface(JSInterface, "JSInterface");
        // getDomainName drops any query already on the stored URL, and a doubled "api/api" segment
        // is then collapsed to one "api".
        String url = preferences.getString("topupurl", "");
        url = getDomainName(url);
        url = url.replace("api/api", "api");
        // The result looks like sessionid=S&tags=&currencycode=C&countrycode=X&costpermessage=10,
        // with C and X possibly empty if the lookup failed.
        String postData = "sessionid=" + preferences.getString("sessionid", "") + "&tags=";
        postData += "&currencycode=" + CURRENCY;
        postData += "&countrycode=" + COUNTRY;
        postData += "&costpermessage=10";
        Log.e("skuwebview", "skuwebview.url:" + url);
        wv.loadUrl(url + "?" + postData);
        flag = (ImageView) findViewById(R.id.flag);
        String furl = databank.getInstance().currentCountry.flag;
        // file name after the last slash
        String filename = furl.substring(furl.lastIndexOf('/') + 1, furl.length());
        // The flag is read from the app's files directory under the URL's last path segment, so a
        // URL ending in /xy.png maps to filesDir/xy.png.
        String path = getFilesDir().getAbsolutePath() + "/" + filename;
        File f = new File(path);
        Log.e("FLAGURL", "FLAGURL.path:" + f.exists() + "=" + path);
        try {
            // decodeFile returns null instead of throwing when the file is missing or cannot be
            // decoded, so the ImageView is cleared rather than reaching the catch.
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            flag.setImageBitmap(bitmap);
            Log.e("FLAGURL", "FLAGURL.bitmap.set:");
        } catch (Exception e) {
            Log.e("FLAGURL", "FLAGURL.bitmap.failed:" + e.getMessage());
        }

        getSKUs();

    }

    public void onBackPressed() {
        finish();
        // Called after finish so the screen closes with the reverse slide animations.
        overridePendingTransition(R.anim.leftorightend, R.anim.rightoleftend);
    }

    // strips the query string from the url
    public String getDomainName(String url) {
        Log.e("getDomainName", "getDomainName:" + url);
        try {
            url = url.replaceAll("\\?", "item");
            String[] parts = url.split("item");
            url = parts[0];
            Log.e("getDomainName", "getDomainName.return:" + url);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("getDomainName", "getDomainName.error:" + e.getMessage());
        }
        return url;
    }

    private void getAPI() {
        String targetURL = "";
        // In IP mode topupskus.php is requested, otherwise contacts.php; both use the databank
        // base URL.
        if (databank.getInstance(getApplication()).getMode().equalsIgnoreCase("IP")) {
            targetURL = (databank.getInstance(getApplication()).getApiURL() + "topupskus.php");
        } else {
            targetURL = (databank.getInstance(getApplication()).getApiURL() + "contacts.php");
        }
        AsyncHttpClient skuClient = new AsyncHttpClient();
        skuClient.setTimeout(TIMEOUT);
        skuClient.get(targetURL, new AsyncHttpResponseHandler() {

            @Override
            public void onFinish() {

                super.onFinish();
            }

            @Override
            public void onStart() {

                super.onStart();
            }

            // The response body is ignored; only a failure affects the screen.
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] resp) {

            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] errorResponse, Throwable e) {
                // The toast uses the application context, so it stays on screen after the activity
                // finishes below.
                makeToast("Please check your internet connection.");
                onBackPressed();
            }

        });
    }

    /**
     * Posts the session id with an empty tag list. A success is only logged and a failure is
     * ignored, so the WebView alone shows the SKUs.
     */
    private void getSKUs() {
        AsyncHttpClient skuClient = new AsyncHttpClient();
        String targetURL = "";
        if (databank.getInstance(getApplication()).getMode().equalsIgnoreCase("IP")) {
            targetURL = (databank.getInstance(getApplication()).getApiURL() + "getskus.php");
        } else {
            targetURL = (databank.getInstance(getApplication()).getApiURL() + "contacts.php");
        }
        RequestParams rp = new RequestParams();
        rp.add("sessionid", preferences.getString("sessionid", ""));
        // A fixed value, not the COUNTRY found in onCreate.
        rp.add("countrycode", "PHL");
        rp.add("tags", "");
        Log.e("getSKUs", "newapi.getSKUs.target:" + targetURL);
        skuClient.setTimeout(TIMEOUT);
        skuClient.post(targetURL, rp, new AsyncHttpResponseHandler() {

            @Override
            public void onFinish() {

                super.onFinish();
            }

            @Override
            public void onStart() {

                super.onStart();
            }

            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] resp) {
                // Newlines are removed so the whole response fits on one log line.
                String response = databank.getInstance().Stringify(resp).replace("\n", "");
                Log.e("getSKUs", "newapi.getSKUs.response.success:" + response);

            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] errorResponse, Throwable e) {
            }

        });
    }

    public void makeToast(String msg) {
        // The check ignores case, so "System busy" or any text mentioning a session shows nothing,
        // while "Please check your internet connection." shows as a long, centred toast.
        if (msg.toLowerCase().contains("session") || msg.toLowerCase().contains("system")) {
        } else {
            Toast tost = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
            tost.setGravity(Gravity.CENTER, 0, 0);
            tost.show();
        }

    }

}
