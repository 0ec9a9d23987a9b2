/*
 * Lets the user buy message credits. onCreate works out the credits each message costs from the
 * stored login number, then getSKUs posts to the API for top-up SKUs. The first reply goes to
 * askCountry: with exactly one country it starts SKUWebViewActivity and finishes, otherwise it
 * shows a country picker. Picking a country refetches the SKUs in that country's currency, and
 * drawDenominations adds one row per PayPal-capable SKU. A row click puts the chosen chip in the
 * databank singleton and opens PayPalTopUpActivity. The fields cpm, chips, countries,
 * CurrentCurrencyCode and countryPicked carry state between these steps, so askCountry must not
 * run before a SKU reply.
 */
package com.quadelia.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.quadelia.customclasses.OmtChip;
import com.quadelia.customclasses.OmtCurrency;
import com.quadelia.customclasses.OmtPayment;
import com.quadelia.models.OMTCountry;
import com.quadelia.singletons.databank;
import com.quadelia.utilities.Log;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BuyNewCreditsActivity extends Activity {
    AlertDialog ListDialog;
    SharedPreferences preferences;
    ImageView flag;
    SharedPreferences.Editor editor;
    databank utils = databank.getInstance();
    /**
     * Default currency until a country is picked. The first SKU fetch parses its decimal places
     * and PayPal costs in this currency.
     */
    String CurrentCurrencyCode = "PHP";
    TextView text;
    boolean displayAll=false;
    /**
     * Stays false until the user picks from the country dialog. The SKU reply checks it to choose
     * between drawing denominations and asking for the country.
     */
    boolean countryPicked=false;
    AlertDialog countryDialog;
    AsyncHttpClient chargingClient = new AsyncHttpClient();
    AsyncHttpClient skuClient = new AsyncHttpClient();
    /**
     * Created in the SKU request's onStart and dismissed in onFinish, and also on the failure and
     * unsuccessful-status paths.
     */
    ProgressDialog pd;
    /**
     * Milliseconds, passed to skuClient.setTimeout before each SKU request.
     */
    final int TIMEOUT=10000;
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }
    @Override
    public void onBackPressed() {
        // Several error paths call this to leave the screen, so it finishes the activity and plays
        // the closing animation, not only the default back action.
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.leftorightend, R.anim.rightoleftend);
    }
    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState)
    {
        Boolean hasMenuKey = true;

        try {
            hasMenuKey = ViewConfiguration.get(this).hasPermanentMenuKey();
        } catch (NoSuchMethodError e) {
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.buynewcreditslayout);
        text = (TextView) findViewById(R.id.textView2);
        flag = (ImageView) findViewById(R.id.flag);
        flag.setOnClickListener(new ChangeCountryClick(this));
        findViewById(R.id.androidback).setOnClickListener(new BackClick(this));
        preferences = getSharedPreferences("settings", Context.MODE_PRIVATE);
        editor = preferences.edit();
        try {
            // A blank login makes getCreditsPerMessage return "", and parseInt then throws
            // NumberFormatException, which lands in the catch below. For example, login "" gives
            // cpm error, a toast and an exit.
            cpm = Integer.parseInt(getCreditsPerMessage(preferences.getString("login", "")));
            // Kept in the singleton as well, so other screens can read the same rate.
            databank.getInstance().currentCPM = cpm;
        } catch (Exception e) {
            makeToast("[CPM error] Feature currently unavailable. Please try again later.");
            onBackPressed();
            // Returning here keeps getSKUs from starting a request for an activity that is already
            // finishing.
            return;
        }
        // The SKUs (credits and PayPal cost per denomination) come first; their reply then asks
        // for the country.
        getSKUs();
    }
    /**
     * Builds the list of countries served by known mobile networks from two stored JSON
     * preferences, then either routes straight on or shows a picker. It is reached from the first
     * SKU reply and from a tap on the flag.
     */
    final void askCountry(){
        countries.clear();
        try {
            // Codes are joined into one string such as "<item>PHL<item>USA". The contains test
            // skips a code that is already there, and it also decides which countries are kept
            // below.
            String countrycodes = "";
            // A missing preference parses "", which throws JSONException. The catch below then
            // leaves countries empty, and the else branch shows the dialog with an empty list.
            JSONObject ct=new JSONObject(preferences.getString("countries", ""));
            JSONObject tc=new JSONObject(preferences.getString("sessionobject", ""));
            JSONArray telcos =  tc.getJSONArray("MobileNetworks");
            JSONArray c = ct.getJSONArray("Countries");
            // collect the country codes served by the known mobile networks
            for (int t=0;t<telcos.length();t++)
            {
                String countrycode = telcos.getJSONObject(t).getString("CountryCode");
                if (!countrycodes.contains(countrycode))
                {
                    countrycodes += "<item>"+countrycode;
                }
            }
            countries.clear();
            for (int i=0;i<c.length();i++)
            {
                String ccode = c.getJSONObject(i).getString("CountryCode");
                if (countrycodes.contains(ccode))
                {
                    countries.add(new OMTCountry(c.getJSONObject(i).getString("CountryName"),c.getJSONObject(i).getString("FlagURL"),c.getJSONObject(i).getString("CountryCode"),c.getJSONObject(i).getString("PrimaryCurrencyCode")));
                }
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        Log.e("countries.size()","countries.size():"+countries.size());
        // One served country needs no choice, so it is stored and the web view screen opens at
        // once.
        if (countries.size() == 1) {
            databank.getInstance().currentCountry = countries.get(0);
            Intent myIntent = new Intent(BuyNewCreditsActivity.this, SKUWebViewActivity.class);
            myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            // This extra is sent before CurrentCurrencyCode is updated below, so it is read from
            // the country itself.
            myIntent.putExtra("CurrentCurrencyCode", countries.get(0).currencycode);
            myIntent.putExtra("CurrentCountryCode", databank.getInstance().currentCountry.code);
            myIntent.putExtra("CostPerMessage", cpm);
            overridePendingTransition(0, 0);
            startActivity(myIntent);
            CurrentCurrencyCode = countries.get(0).currencycode;
            databank.getInstance().currentCurrencyCode = countries.get(0).currencycode;
            String url = countries.get(0).flag;
            // The local file name is the last segment of the flag URL, e.g. "a/b/ph.png" gives
            // "ph.png". A URL with no '/' gives lastIndexOf -1, so the whole string is used.
            String filename = url.substring(url.lastIndexOf('/')+1, url.length() );
            String s = getFilesDir().getAbsolutePath()+"/"+filename;
            try {
                // decodeFile returns null when the file is absent or can't be decoded, so the
                // ImageView is simply left without an image.
                Bitmap bitmap = BitmapFactory.decodeFile(s);
                flag.setImageBitmap(bitmap);
            } catch (Exception e) {
            }
            // The activity finishes after starting the next one, so pressing back there does not
            // return here.
            finish();
        }
        else {
            // The dialog's list shows the same countries list through cAdapter, so its positions
            // index straight into countries.
            countryDialog = new AlertDialog.Builder(this).create();
            LayoutInflater inflater = this.getLayoutInflater();
            View convertView = (View) inflater.inflate(R.layout.askcountrydialog, null);
            countryDialog.setView(convertView);
            countryDialog.setTitle("Send OMT messages to");
            ListView lv = (ListView) convertView.findViewById(R.id.listView1);
            lv.setAdapter(new cAdapter());
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Records the chosen country and currency both here and in the singleton,
                    // shows its flag, sets countryPicked, and refetches SKUs. The refetch
                    // recomputes costs and decimal places for the new currency and leads to
                    // drawDenominations.
                    databank.getInstance().currentCountry = countries.get(position);
                    String url = countries.get(position).flag;
                    CurrentCurrencyCode = countries.get(position).currencycode;
                    databank.getInstance().currentCurrencyCode = CurrentCurrencyCode;
                    String filename = url.substring(url.lastIndexOf('/')+1, url.length() );
                    String path = getFilesDir().getAbsolutePath()+"/"+filename;
                    Bitmap bitmap = BitmapFactory.decodeFile(path);
                    flag.setImageBitmap(bitmap);
                    countryDialog.dismiss();
                    countryPicked = true;
                    getSKUs();
                }
            });
            // It can't be cancelled, so it closes only through a pick.
            countryDialog.setCancelable(false);
            countryDialog.show();
        }
    }
    /**
     * Builds the same rows as drawDenominations, but from the newcreditbutton layout, with a
     * LinearLayout row and a Button that shows the chip name.
     */
    private void drawDenominationsX()
    {
        text.setText("OMT Credits allow you to send messages to the Philippines at a very low rate.");
        
        chips.clear();
        chips.addAll(databank.getInstance().omtchips);
        LayoutInflater vi = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup insertPoint = (ViewGroup) findViewById(R.id.denominationlist);
        insertPoint.removeAllViews();
        int ctr=0;
        for (OmtChip oc : chips)
        {
            final int insertIndex =  insertPoint.getChildCount();
            final View v = vi.inflate(R.layout.newcreditbutton, null);
            LinearLayout layout = (LinearLayout) v.findViewById(R.id.chipbutton);
            layout.setTag(ctr);
            Button name = (Button) v.findViewById(R.id.button1);
            name.setText(chips.get(ctr).name);
            name.setTag(ctr);
            TextView messagecount = (TextView) v.findViewById(R.id.textView1);
            if (cpm != 0) {
                try {
                    messagecount.setText((Integer.parseInt(chips.get(ctr).omtcredits) / cpm) + " Messages");
                } catch (Exception e) {
                    makeToast("[DenoParser error] Please try again later. ");
                    onBackPressed();
                }
            }
            TextView cost = (TextView) v.findViewById(R.id.cost);
            try {
                cost.setText(CurrentCurrencyCode + " " + chips.get(ctr).paypalcost);
            } catch (Exception e) {
                makeToast("[DenoParser error] Please try again later.");
                onBackPressed();
            }
            TextView credit = (TextView) v.findViewById(R.id.creditnum);
            credit.setText(chips.get(ctr).omtcredits);
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = (Integer) v.getTag();
                    TextView tv = (TextView) v.findViewById(R.id.textView1);
                    TextView cost = (TextView) v.findViewById(R.id.cost);
                    databank.getInstance().currentChip = chips.get(pos);
                    databank.getInstance().currentChipName = tv.getText().toString();
                    databank.getInstance().currentChipCost = cost.getText().toString();
                    Intent myIntent = new Intent(BuyNewCreditsActivity.this, PayPalTopUpActivity.class);
                    startActivity(myIntent);
                    overridePendingTransition(R.anim.leftoright, R.anim.rightoleft);
                }
            });
            if (isPaypal(chips.get(ctr))) {
                insertPoint.addView(v, insertIndex, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            ctr++;
        }
    }
    /**
     * Copies the singleton's chips into chips, empties the container and inflates one
     * newcreditbutton2 row per chip. Each row shows the message count, the currency and PayPal
     * cost, and the credits. Only chips with a PayPal method are added to the screen.
     */
    private void drawDenominations()
    {
        text.setText("OMT Credits allow you to send messages to the Philippines at a very low rate.");

        chips.clear();
        chips.addAll(databank.getInstance().omtchips);
        LayoutInflater vi = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup insertPoint = (ViewGroup) findViewById(R.id.denominationlist);
        insertPoint.removeAllViews();
        int ctr=0;
        for (OmtChip oc : chips)
        {
            // Using the current child count as the index appends each new row at the end.
            final int insertIndex =  insertPoint.getChildCount();
            final View v = vi.inflate(R.layout.newcreditbutton2, null);
            RelativeLayout layout = (RelativeLayout) v.findViewById(R.id.chipbutton);
            // The tag is the chip's index in chips. ctr grows for every chip, including ones not
            // shown, so the tag still points at the right chip.
            layout.setTag(ctr);
            TextView messagecount = (TextView) v.findViewById(R.id.textView1);
            // This guard avoids dividing by zero. When cpm is 0, the row keeps its layout's
            // default text.
            if (cpm != 0) {
                try {
                    // Integer division: 100 credits at cpm 10 gives "10 Messages", and 25 at 10
                    // gives "2 Messages". A parse failure shows a toast and starts leaving, but
                    // the loop goes on with the remaining chips.
                    messagecount.setText((Integer.parseInt(chips.get(ctr).omtcredits) / cpm) + " Messages");
                } catch (Exception e) {
                    makeToast("[DenoParser error] Please try again later. ");
                    onBackPressed();
                }
            }
            TextView cost = (TextView) v.findViewById(R.id.cost);
            try {
                cost.setText(CurrentCurrencyCode + " " + chips.get(ctr).paypalcost);
            } catch (Exception e) {
                makeToast("[DenoParser error] Please try again later.");
                onBackPressed();
            }
            TextView credit = (TextView) v.findViewById(R.id.creditnum);
            credit.setText(chips.get(ctr).omtcredits);
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the index from the row's tag. The chip name and cost given to the
                    // singleton are the texts shown in this row, so currentChipName holds the
                    // message-count text, e.g. "10 Messages".
                    int pos = (Integer) v.getTag();
                    TextView tv = (TextView) v.findViewById(R.id.textView1);
                    TextView cost = (TextView) v.findViewById(R.id.cost);
                    databank.getInstance().currentChip = chips.get(pos);
                    databank.getInstance().currentChipName = tv.getText().toString();
                    databank.getInstance().currentChipCost = cost.getText().toString();
                    Intent myIntent = new Intent(BuyNewCreditsActivity.this, PayPalTopUpActivity.class);
                    startActivity(myIntent);
                    overridePendingTransition(R.anim.leftoright, R.anim.rightoleft);
                }
            });
            if (isPaypal(chips.get(ctr))) {
                insertPoint.addView(v, insertIndex, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            ctr++;
        }
    }
    /**
     * Returns true when any payment method's lowercased name contains "paypal". An empty methods
     * list gives false. The loop does not stop at a match, so every method is logged.
     */
    private boolean isPaypal(OmtChip chip) {
        boolean rtn = false;
        for (int i=0;i<chip.methods.size();i++) {
            Log.e("isPaypal","isPaypal:"+chip.name+":"+chip.methods.get(i).name.toLowerCase());
            if (chip.methods.get(i).name.toLowerCase().contains("paypal"))
                rtn=true;
        }
        return rtn;
    }
    public void makeToast(String msg)
    {
        // session and system errors are not shown to the user
        if(msg.toLowerCase().contains("session")|msg.toLowerCase().contains("system"))
        {
        }else {
            Toast tost = Toast.makeText(
                    getApplicationContext(), msg, Toast.LENGTH_LONG);
            tost.setGravity(Gravity.CENTER, 0, 0);
            tost.show();
        }
    }
    /**
     * A copy of the singleton's chips taken at draw time. Row tags index into it, so it must stay
     * unchanged between drawing and a click.
     */
    private List<OmtChip> chips = new ArrayList<OmtChip>();
    /**
     * Credits per message: 0 until onCreate parses it, then the divisor for every message count.
     */
    int cpm = 0;
    /**
     * Posts the session id to the SKU endpoint: getskus.php in "IP" mode, contacts.php otherwise.
     * The reply fills the singleton's chip list and then routes to askCountry or
     * drawDenominations.
     */
    private void getSKUs()
    {
        String targetURL="";
        if (databank.getInstance(getApplication()).getMode().equalsIgnoreCase("IP"))
            targetURL = databank.getInstance(getApplication()).getApiURL() + "getskus.php";
        else
            targetURL = databank.getInstance(getApplication()).getApiURL() + "contacts.php";
        RequestParams rp = new RequestParams();
        rp.add("sessionid", preferences.getString("sessionid", ""));
        // The country code sent is always "PHL". The chosen country only changes which currency
        // the reply is parsed in.
        rp.add("countrycode", "PHL");
        rp.add("tags", "");
        Log.e("getSKUs","newapi.getSKUs.target:"+targetURL);
        skuClient.setTimeout(TIMEOUT);
        skuClient.post(targetURL, rp, new AsyncHttpResponseHandler() {
            @Override
            public void onFinish()
            {
                super.onFinish();
                try{
                    // The try guards the dismiss, which can fail once the activity is gone.
                    if (pd!=null &&pd.isShowing())
                        pd.dismiss();
                }catch(Exception e){}
            }
            @Override
            public void onStart()
            {
                super.onStart();
                try{
                    // No title, indeterminate and not cancelable, so the user waits for the
                    // request to finish.
                    pd = ProgressDialog.show(BuyNewCreditsActivity.this, null, "Getting SKUs. Please wait..", true, false, null);
                }catch(Exception e){}

            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] resp) {
                String response = utils.Stringify(resp);
                // Newlines are removed before the text is parsed as JSON.
                response = response.replace("\n", "");
                Log.e("getSKUs","newapi.getSKUs.response.success:"+response);
                String status = "failed";
                String credits="";
                JSONObject json = null;
                JSONArray skus=null;
                try {
                    json = new JSONObject(response);
                    // The full reply nests Successful and ErrorCode under Result, next to
                    // OMTCredits and TopupSKUs. If any of these is missing, the catch tries a flat
                    // reply with Successful at the top level.
                    status = json.getJSONObject("Result").getString("Successful");
                    String errorcode = json.getJSONObject("Result").getString("ErrorCode");
                    credits = json.getString("OMTCredits");
                    skus = json.getJSONArray("TopupSKUs");
                } catch (JSONException e) {
                    try {
                        json = new JSONObject(response);
                        status = json.getString("Successful");
                        String errorcode = json.getString("ErrorCode");
                    } catch (JSONException e1) {
                        // "System error." contains "system", so makeToast drops it and nothing is
                        // shown.
                        makeToast("System error.");
                    }
                }
                if (status.equalsIgnoreCase("true")) {
                    // Declared outside the loops, so a method with no currency matching
                    // CurrentCurrencyCode keeps the previous match's decimal places. It stays ""
                    // if nothing ever matches.
                    String decimalplace="";
                    // Emptied before refilling, so a refetch after a country pick replaces the old
                    // chips and does not add to them.
                    databank.getInstance().omtchips.clear();
                    try {
                        if (skus != null) {
                            for (int i = 0; i < skus.length(); i++)
                            {
                                JSONObject sku = skus.getJSONObject(i);
                                JSONArray methods = sku.getJSONArray("TopupMethods");
                                JSONArray costs = sku.getJSONArray("TopupMethodSKUCosts");
                                OmtChip chip = new OmtChip(sku.getString("TopupSKUName"), sku.getString("TopupSKUCode"));
                                chip.omtcredits = sku.getString("OMTCredits");
                                for (int y = 0; y < methods.length(); y++)
                                {
                                    JSONObject method = methods.getJSONObject(y);
                                    OmtPayment payment = new OmtPayment(method.getString("TopupMethodName"),method.getString("TopupMethodCode"));
                                    payment.logo = method.getString("LogoURL");
                                    // One download starts for each method of each SKU, so a logo
                                    // URL shared across SKUs is fetched and written again each
                                    // time.
                                    DownloadLogo(getApplication(), method.getString("LogoURL"));
                                    JSONArray currencies = method.getJSONArray("Currencies");
                                    for (int x = 0; x < currencies.length(); x++) {
                                        OmtCurrency currency = new OmtCurrency();
                                        currency.name = currencies.getJSONObject(x).getString("CurrencyName");
                                        currency.code = currencies.getJSONObject(x).getString("CurrencyCode");
                                        payment.currencies.add(currency);
                                        if (currency.code.equalsIgnoreCase(CurrentCurrencyCode))
                                            decimalplace = currencies.getJSONObject(x).getString("DecimalPlaces");
                                    }
                                    // Recomputed for each method from the SKU's cost list, so the
                                    // chip keeps the value from its last method.
                                    chip.paypalcost = getPaypalCost(CurrentCurrencyCode,costs,decimalplace);
                                    chip.methods.add(payment);
                                }
                                databank.getInstance().omtchips.add(chip);
                            }
                        }
                        // Once a country is picked the SKUs are refetched in its currency and the
                        // denominations drawn. Before that, with one country this starts
                        // SKUWebViewActivity and finishes; with more it asks for the country.
                        if (countryPicked)
                            drawDenominations();
                        else
                            askCountry();
                    } catch(Exception e)
                    {
                        Log.e("SKUexception", "SKUexception:"+e.getMessage());
                    }
                    // This runs even when parsing or routing above threw. The stored date uses
                    // month abbreviation, day, year and 12-hour time with an AM/PM marker.
                    Timestamp timestamp = new Timestamp(System.currentTimeMillis());
                    Date date = new Date(timestamp.getTime());
                    SimpleDateFormat dt1 = new SimpleDateFormat("MMM dd, yyyy hh:mma");
                    editor.putString("credits",credits);
                    editor.putString("creditsdate", dt1.format(date));
                    // commit writes the preferences synchronously, so the stored values are
                    // updated as soon as it returns.
                    editor.commit();
                } else {
                    // A status other than "true" counts as failure: the progress dialog closes,
                    // the user sees a toast and the screen closes.
                    if (pd!=null &&pd.isShowing())
                        pd.dismiss();
                    makeToast("Service currently unavailable. Please try again later.");
                    onBackPressed();
                }
            }

            // Picks the Amount of the last cost entry whose method code is "payp" and whose
            // currency matches, then rounds it to decimalplace through the databank helper. With
            // no match, parseFloat("") throws, the catch keeps rtn, and the row shows just the
            // currency code.
            private String getPaypalCost(String currencyCode, JSONArray costs,String decimalplace) {
                Log.e("getPaypalCost","getPaypalCost:"+currencyCode+":"+decimalplace);
                String rtn = "";
                for(int i=0;i<costs.length();i++)
                {
                    try {
                        if (costs.getJSONObject(i).getString("TopupMethodCode").equalsIgnoreCase("payp"))
                            if (costs.getJSONObject(i).getString("CurrencyCode").equalsIgnoreCase(currencyCode))
                                rtn = costs.getJSONObject(i).getString("Amount");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    rtn = rtn+"";
                    rtn = databank.getInstance().roundOffToDecPlaces(decimalplace, Float.parseFloat(rtn))+"";
                } catch (Exception e) {

                }
                return rtn;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // A network or HTTP failure also closes the progress dialog and leaves the screen
                // after a toast.
                if (pd!=null &&pd.isShowing())
                    pd.dismiss();
                makeToast("Please check your internet connection.");
                String response = utils.Stringify(errorResponse);
                Log.e("getSKUs","newapi.getSKUs.response.failure:"+response);
                onBackPressed();
            }
        });	}
    /**
     * Each logo gets its own client. The anonymous subclass writes the bytes to the path the
     * handler derived from the URL, replacing any file of that name in the app's files directory.
     * Failures are ignored.
     */
    private void DownloadLogo(Context ctx,final String url)
    {
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(url, new LogoDownloadHandler(this,url) {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                Log.e("DownloadLogo","DownloadLogo:"+path);
                try {
                    OutputStream f = new FileOutputStream(new File(path));
                    f.write(bytes);
                    f.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }
    /**
     * Works out the file name and local path from the URL in its constructor, so the subclass in
     * DownloadLogo can use path. Its own callbacks do nothing.
     */
    private class LogoDownloadHandler extends BinaryHttpResponseHandler
    {
        String url = "";
        String filename = "";
        String path = "";
        Context ctx = null;
        public LogoDownloadHandler(Context context,String url)
        {
            this.url = url;
            this.ctx = context;
            // Same last-segment rule as the flag lookups, so a downloaded image is found again by
            // the same file name.
            this.filename = url.substring(url.lastIndexOf('/')+1, url.length());
            this.path = context.getFilesDir().getAbsolutePath()+"/"+this.filename;
        }
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
        }
        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
        }
    }

    /**
     * Returns "" for a blank number, otherwise the MTSMSCost of a network whose Prefixes contain
     * the first six characters of the trimmed number, or "10" if none matches. For example,
     * "639171234567" becomes "639171", which matches a Prefixes array serialized as
     * ["639171","639172"].
     */
    private String getCreditsPerMessage(String number)
    {
        String rtn="";
        String n = number;
        // only the first six digits are matched against the network prefixes
        if (n.trim().length()>=6)
            n=n.trim().substring(0,6);
        // A blank number skips the lookup and returns "", which onCreate fails to parse.
        if (number.trim().equalsIgnoreCase("")) {
            rtn="";
        } else{
            rtn="10";
            Log.e("getCreditsPerMessage", "getCreditsPerMessage.number:" + n);
            // A missing or malformed session object is caught, leaving the default of "10".
            try {
                JSONObject jo = new JSONObject(preferences.getString("sessionobject", ""));
                JSONArray mobilenetworks = jo.getJSONArray("MobileNetworks");
                for (int i = 0; i < mobilenetworks.length(); i++)
                {
                    String netname = mobilenetworks.getJSONObject(i).getJSONArray("Prefixes").toString();
                    Log.e("getCreditsPerMessage", "getCreditsPerMessage.compare:" + n + ":" + netname);
                    // Matching is a substring test on the array's JSON text. Every network is
                    // checked, so the last match wins.
                    if (netname.contains(n)) {
                        rtn = mobilenetworks.getJSONObject(i).getString("MTSMSCost");
                        Log.e("getCreditsPerMessage", "getCreditsPerMessage.found:" + rtn);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return rtn;
    }
    /**
     * Filled by askCountry and shown by cAdapter, whose positions are the same indexes that
     * onItemClick reads.
     */
    private List<OMTCountry> countries = new ArrayList<OMTCountry>();
    /**
     * Shows each country's name and its flag image from the files directory. It inflates a new row
     * on every call and does not reuse convertView.
     */
    private class cAdapter extends ArrayAdapter
    {
        public cAdapter()
        {
            super(BuyNewCreditsActivity.this, R.layout.askcountryitem, countries);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View currentView = getLayoutInflater().inflate(R.layout.askcountryitem, parent, false);
            ImageView flag = (ImageView) currentView.findViewById(R.id.imageView1);
            TextView name = (TextView) currentView.findViewById(R.id.textView1);
            name.setText(countries.get(position).name);
            String url = countries.get(position).flag;
            String filename = url.substring(url.lastIndexOf('/')+1, url.length() );
            String path = getFilesDir().getAbsolutePath()+"/"+filename;
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            flag.setImageBitmap(bitmap);
            return currentView;
        }
    }

    /**
     * Tapping the flag runs askCountry again. With one country, that starts SKUWebViewActivity and
     * finishes this screen once more.
     */
    private static class ChangeCountryClick implements View.OnClickListener {
        final BuyNewCreditsActivity activity;

        ChangeCountryClick(BuyNewCreditsActivity buynewcreditsactivity) {
            super();
            activity = buynewcreditsactivity;
        }

        @Override
        public void onClick(View v) {
            activity.askCountry();
        }
    }

    /**
     * Sends the on-screen back button through onBackPressed, so it finishes the activity with the
     * same animation as the hardware key.
     */
    private static class BackClick implements View.OnClickListener {
        final BuyNewCreditsActivity activity;

        BackClick(BuyNewCreditsActivity buynewcreditsactivity) {
            super();
            activity = buynewcreditsactivity;
        }

        @Override
        public void onClick(View v) {
            activity.onBackPressed();
        }
    }
}
