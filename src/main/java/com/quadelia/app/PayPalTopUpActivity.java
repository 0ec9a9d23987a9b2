/*
 * Lets the user pay for the selected chip with the payment method whose code is payp, then hands
 * checkout to an external viewer. onCreate takes one of two paths: a launching URI whose path
 * contains skucode supplies the sku, currency and top-up codes directly and jumps to the
 * confirmation dialog; otherwise the chip, cost and country held in the databank singleton fill a
 * layout of payment rows. Both paths fill the three GLOBAL_ code fields, which
 * getTransactionDetails and then executeTransaction post to the API, in that order. A true result
 * from the first request starts the second, and a true result with a confirmation URL from the
 * second opens that URL and finishes the activity.
 */
package com.quadelia.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.quadelia.customclasses.OmtCurrency;
import com.quadelia.customclasses.OmtPayment;
import com.quadelia.models.OMTCountry;
import com.quadelia.singletons.databank;
import com.quadelia.utilities.Log;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayPalTopUpActivity extends Activity {
    /**
     * Backed by the private settings file; sessionid, countries and the logo path keys are read
     * and written through these two.
     */
    SharedPreferences preferences;
    SharedPreferences.Editor editor;

    TextView skuname;
    TextView skucost;
    ImageView flag;

    AlertDialog ListDialog;
    databank utils = databank.getInstance();
    /**
     * Progress dialog shared by both network requests: each onStart replaces it and each onFinish
     * dismisses whichever one is current.
     */
    ProgressDialog pd;


    /**
     * Filled in onCreate from the currencies of the matched payp method.
     */
    List<OmtCurrency> currencies = new ArrayList<OmtCurrency>();
    /**
     * Holds the method's currency whose code is php, or null when there is none.
     */
    OmtCurrency currentcurrency = null;

    /**
     * One client serves both requests; setTimeout is applied again before each post.
     */
    AsyncHttpClient transclient = new AsyncHttpClient();

    /**
     * These three codes are sent as skucode, currencycode and topupcode in both requests; they
     * stay empty until onCreate fills them, and GLOBAL_CURRENCYCODE changes again when a country
     * is picked.
     */
    String GLOBAL_SKUCODE = "";
    String GLOBAL_CURRENCYCODE = "";
    String GLOBAL_TOPUPCODE = "";
    AlertDialog countryDialog;
    /**
     * Rebuilt from the stored countries JSON each time the country dialog opens; cAdapter reads
     * this same list, so dialog positions index straight into it.
     */
    private List<OMTCountry> countries = new ArrayList<OMTCountry>();
    /**
     * Confirmation URL from the executeTransaction response; it is set only when the nested
     * CheckoutAction object parses, and the redirect depends on it being non-empty.
     */
    String PPURL = "";

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Plays the reverse slide transition on leaving; onCreate also calls this when the chip has no
     * payp method.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.leftorightend, R.anim.rightoleftend);
    }

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        Boolean menuKey = true;
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            menuKey = config.hasPermanentMenuKey();
        } catch (NoSuchMethodError e) {

        }
        // Must come before setContentView, which is called later in this method, because window
        // features cannot be requested once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        preferences = this.getSharedPreferences("settings", Context.MODE_PRIVATE);
        editor = preferences.edit();


        Log.e("getChipUsingSKUCode", "getChipUsingSKUCode.start");

        try {
            Log.e("getChipUsingSKUCode", "getChipUsingSKUCode.getIntent():" + getIntent().getData().getPath());
            // Any failure here, such as an intent with no data URI or a path with fewer than four
            // segments, lands in the catch and falls through to the chip-based layout below.
            if (getIntent().getData().getPath().contains("skucode")) {
                // the last four path segments are sku code, sku name, sku cost and top-up method code
                GLOBAL_CURRENCYCODE = databank.getInstance().currentCurrencyCode;
                // For a path /skucode/A1/N/C/T, split gives six parts with an empty first one, so
                // length - 4 is index 2, which is A1; the next lines take N, C and T in the same
                // way.
                GLOBAL_SKUCODE = getIntent().getData().getPath().split("/")[getIntent().getData().getPath().split("/").length - 4];
                String _skuname = getIntent().getData().getPath().split("/")[getIntent().getData().getPath().split("/").length - 3];
                String _skucost = getIntent().getData().getPath().split("/")[getIntent().getData().getPath().split("/").length - 2];
                databank.getInstance().currentTopUpMethodCode = getIntent().getData().getPath().split("/")[getIntent().getData().getPath().split("/").length - 1];
                GLOBAL_TOPUPCODE = databank.getInstance().currentTopUpMethodCode;

                // No content view has been set on this path, so the activity shows only the
                // confirmation dialog, and cancelling it finishes the activity.
                executePaypal();

                // Returning here keeps the chip-based layout below from being built for a URI
                // launch.
                return;
            }
        } catch (Exception r) {
            Log.e("getChipUsingSKUCode", "getChipUsingSKUCode.getIntent().error:" + r.getMessage());

        }

        // Without a current chip there is nothing to price, so the databank resets the activities
        // instead.
        if (databank.getInstance().currentChip == null) {
            databank.getInstance().resetActivities(PayPalTopUpActivity.this);
        } else {
            setContentView(R.layout.paypaltopupmenulayout);
            skuname = (TextView) findViewById(R.id.skuname);
            // Line breaks in the stored chip name are replaced with spaces so it fits the single
            // title line.
            skuname.setText(databank.getInstance().currentChipName.replace("\n", " "));
            skucost = (TextView) findViewById(R.id.textView3);
            skucost.setText(databank.getInstance().currentChipCost);
            flag = (ImageView) findViewById(R.id.flag);
            drawFlag();
            // Tapping the flag opens the country picker, which changes the currency code and
            // redraws the rows.
            flag.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    askCountry();
                }
            });

            //get the paypal method in case it exists
            try {
                // Every exception in this block is swallowed, including one from reading
                // currencies when no payp method was found, so drawDenominations still runs
                // afterwards.
                databank.getInstance().currentpayment = getPaypalMethod(databank.getInstance().currentChip.methods);
                if (databank.getInstance().currentpayment == null) {
                    // When no method code is payp, the user is told and the screen is left through
                    // onBackPressed.
                    makeToast("No Paypal payment found.");
                    onBackPressed();
                } else {
                    //get the default PHP Currency
                    currentcurrency = getPHPPayment(databank.getInstance().currentpayment.currencies);
                    // what executePaypal charges: this chip, by PayPal, in the chosen country's currency
                    GLOBAL_SKUCODE = databank.getInstance().currentChip.code;
                    GLOBAL_CURRENCYCODE = databank.getInstance().currentCurrencyCode;
                    GLOBAL_TOPUPCODE = databank.getInstance().currentpayment.code;
                }
                //populate a list of currencies
                currencies.addAll(databank.getInstance().currentpayment.currencies);
            } catch (Exception r) {
            }
            drawDenominations();
        }
    }

    /**
     * Walks every chip in databank.omtchips and, on each pass, overwrites currentChipName and
     * currentChipCost with the base64-decoded name and cost; the code comparison is only logged,
     * so the values are the same whether or not a code matches, and an empty chip list leaves both
     * unchanged.
     */
    private void getChipUsingSKUCode(String skucode, String _skuname, String _skucost) {
        Log.e("getChipUsingSKUCode", "getChipUsingSKUCode:" + skucode);
        for (int i = 0; databank.getInstance().omtchips.size() > i; i++) {
            Log.e("getChipUsingSKUCode", "getChipUsingSKUCode.compare:" + databank.getInstance().omtchips.get(i).code + "=" + skucode);
            databank.getInstance().currentChipName = new String(Base64.decode(_skuname.getBytes(), Base64.DEFAULT));
            databank.getInstance().currentChipCost = new String(Base64.decode(_skucost.getBytes(), Base64.DEFAULT));

        }
    }

    /**
     * Returns the first currency whose code equals php ignoring case, or null when the list has
     * none.
     */
    private OmtCurrency getPHPPayment(List<OmtCurrency> currencies2) {
        OmtCurrency returncurrency = null;
        for (int i = 0; i < currencies2.size(); i++) {
            Log.e("getPHPPayment", "getPHPPayment:" + currencies2.get(i).code);
            if (currencies2.get(i).code.equalsIgnoreCase("php")) {
                returncurrency = currencies2.get(i);
                break;
            }
        }
        return returncurrency;
    }

    /**
     * Returns the first method whose code is exactly payp ignoring case, or null; this is stricter
     * than isPaypal, which accepts any code containing payp, so a code such as paypal passes
     * isPaypal but not this lookup.
     */
    private OmtPayment getPaypalMethod(List<OmtPayment> methods) {
        OmtPayment returnpayment = null;
        for (int i = 0; i < methods.size(); i++) {
            Log.e("getPaypalMethod", "getPaypalMethod:" + methods.get(i).code);
            if (methods.get(i).code.toLowerCase().equalsIgnoreCase("payp")) {
                returnpayment = methods.get(i);
                break;
            }
        }
        return returnpayment;
    }

    /**
     * Rebuilds the denomination list from scratch with one row per method of the current chip; ctr
     * tracks each method's index so it can be stored as the icon's tag and looked up again on
     * click.
     */
    @SuppressLint("NewApi")
    private void drawDenominations() {
        LayoutInflater vi = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup insertPoint = (ViewGroup) findViewById(R.id.denominationlist);
        // Clearing first keeps repeated calls, such as the one after a country pick, from stacking
        // duplicate rows.
        insertPoint.removeAllViews();
        int ctr = 0;
        for (OmtPayment opayment : databank.getInstance().currentChip.methods) {
            int insertIndex = insertPoint.getChildCount();
            View v = vi.inflate(R.layout.telcochargelayout, null);
            ImageView telco = (ImageView) v.findViewById(R.id.icon);
            try {
                String extStorageDirectory = this.getFilesDir().getAbsolutePath();
                String urllink = databank.getInstance().currentChip.methods.get(ctr).logo;
                // Logos are read from a local file named after the last path segment of the logo
                // URL: a logo of a/b/c.png becomes filesDir/c.png, and with no slash lastIndexOf
                // gives -1 so the whole string is used. decodeFile returns null for a missing
                // file, which leaves the icon empty.
                String filename = urllink.substring(urllink.lastIndexOf('/') + 1, urllink.length());
                String path = extStorageDirectory + "/" + filename;
                Bitmap bitmap = BitmapFactory.decodeFile(path);
                telco.setImageBitmap(bitmap);
            } catch (Exception roe) {
            }
            telco.setTag(ctr);
            TextView via = (TextView) v.findViewById(R.id.textView1);
            via.setText("via " + databank.getInstance().currentChip.methods.get(ctr).name);
            //respond to clicks
            telco.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The tag set from ctr maps this icon back to its method index in
                    // currentChip.methods.
                    int pos = (int) v.getTag();
                    databank.getInstance().currentpayment = databank.getInstance().currentChip.methods.get(pos);
                    String extStorageDirectory = PayPalTopUpActivity.this.getFilesDir().getAbsolutePath();
                    String urllink = databank.getInstance().currentpayment.logo;
                    String filename = urllink.substring(urllink.lastIndexOf('/') + 1, urllink.length());
                    String path = extStorageDirectory + "/" + filename;
                    // The logo path is kept under paymentlogotemp; executeTransaction copies it to
                    // paymentlogo once a checkout URL comes back.
                    editor.putString("paymentlogotemp", path);
                    editor.commit();
                    Intent myIntent = new Intent(PayPalTopUpActivity.this, ConfirmPaymentActivity.class);
                    startActivity(myIntent);
                    overridePendingTransition(R.anim.leftoright, R.anim.rightoleft);
                }
            });
            //check if PayPal
            if (isPaypal(databank.getInstance().currentChip.methods.get(ctr))) {
                v = vi.inflate(R.layout.paypalchargelayout, null);
                ImageView logo = (ImageView) v.findViewById(R.id.imageView2);
                logo.setImageResource(R.drawable.logos_jcb);
                logo.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        executePaypal();
                    }
                });
                // Every logo row is inserted at the same insertIndex, so each one pushes the
                // earlier rows down and they appear in reverse order of addition: the logos_paypal
                // row added last sits at insertIndex, and the logos_jcb row added first ends six
                // places below it.
                insertPoint.addView(v, insertIndex, new LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                v = vi.inflate(R.layout.paypalchargelayout, null);
                logo = (ImageView) v.findViewById(R.id.imageView2);
                logo.setImageResource(R.drawable.logos_unionpay);
                logo.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        executePaypal();
                    }
                });
                insertPoint.addView(v, insertIndex, new LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                v = vi.inflate(R.layout.paypalchargelayout, null);
                logo = (ImageView) v.findViewById(R.id.imageView2);
                logo.setImageResource(R.drawable.logos_discover);
                logo.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        executePaypal();
                    }
                });
                insertPoint.addView(v, insertIndex, new LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                v = vi.inflate(R.layout.paypalchargelayout, null);
                logo = (ImageView) v.findViewById(R.id.imageView2);
                logo.setImageResource(R.drawable.logos_americanexpress);
                logo.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        executePaypal();
                    }
                });
                insertPoint.addView(v, insertIndex, new LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                v = vi.inflate(R.layout.paypalchargelayout, null);
                logo = (ImageView) v.findViewById(R.id.imageView2);
                logo.setImageResource(R.drawable.logos_visa);
                logo.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        executePaypal();
                    }
                });
                insertPoint.addView(v, insertIndex, new LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                v = vi.inflate(R.layout.paypalchargelayout, null);
                logo = (ImageView) v.findViewById(R.id.imageView2);
                logo.setImageResource(R.drawable.logos_mastercard);
                logo.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        executePaypal();
                    }
                });
                insertPoint.addView(v, insertIndex, new LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                v = vi.inflate(R.layout.paypalchargelayout, null);
                logo = (ImageView) v.findViewById(R.id.imageView2);
                logo.setImageResource(R.drawable.logos_paypal);
                logo.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        executePaypal();
                    }
                });
                insertPoint.addView(v, insertIndex, new LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            } else {

                insertPoint.addView(v, insertIndex, new LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            }
            // Advances in step with the for-each, so get(ctr) and the tag always refer to the
            // current method.
            ctr++;
        }
    }


    /**
     * Messages containing session or system in any letter case are dropped without a toast, which
     * includes the System error. messages from the response handlers below.
     */
    public void makeToast(String msg) {
        if (msg.toLowerCase().contains("session") || msg.toLowerCase().contains("system"))
            return;
        Toast tost = Toast.makeText(getApplicationContext(), msg,
                Toast.LENGTH_LONG);
        tost.setGravity(Gravity.CENTER, 0, 0);
        tost.show();
    }

    /**
     * Reloads countries from the JSON stored under countries, expecting a Countries array of
     * objects with CountryName, FlagURL, CountryCode and PrimaryCurrencyCode; a missing setting
     * parses as an empty string and throws, leaving the list empty, and a bad entry stops the loop
     * part way, but the dialog still opens either way.
     */
    private void askCountry() {
        countries.clear();
        try {
            JSONArray c = new JSONObject(preferences.getString("countries", "")).getJSONArray("Countries");
            countries.clear();
            for (int i = 0; i < c.length(); i++) {
                countries.add(new OMTCountry(c.getJSONObject(i).getString("CountryName"), c.getJSONObject(i).getString("FlagURL"), c.getJSONObject(i).getString("CountryCode"), c.getJSONObject(i).getString("PrimaryCurrencyCode")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        countryDialog = new AlertDialog.Builder(PayPalTopUpActivity.this).create();
        View convertView = (View) getLayoutInflater().inflate(R.layout.askcountrydialog, null);
        countryDialog.setView(convertView);
        countryDialog.setTitle("Send OMT messages to");
        ListView lv = (ListView) convertView.findViewById(R.id.listView1);
        lv.setAdapter(new cAdapter());
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // The pick updates both the databank and GLOBAL_CURRENCYCODE, so later requests
                // use the new country's primary currency.
                databank.getInstance().currentCountry = countries.get(position);
                GLOBAL_CURRENCYCODE = countries.get(position).currencycode;
                databank.getInstance().currentCurrencyCode = GLOBAL_CURRENCYCODE;
                //draw the flag here
                String extStorageDirectory = PayPalTopUpActivity.this.getFilesDir().getAbsolutePath();
                String urllink = countries.get(position).flag;
                String filename = urllink.substring(urllink.lastIndexOf('/') + 1, urllink.length());
                String path = extStorageDirectory + "/" + filename;
                Bitmap bitmap = BitmapFactory.decodeFile(path);
                flag.setImageBitmap(bitmap);
                countryDialog.dismiss();
                // The rows are rebuilt after the pick, which also replaces their click listeners.
                drawDenominations();
            }
        });
        countryDialog.setCancelable(true);
        countryDialog.show();
    }

    /**
     * Adapter over the activity's countries list; each row gets a freshly inflated view instead of
     * the recycled convertView, showing the country name and a flag loaded with the same filesDir
     * naming rule as the logos.
     */
    private class cAdapter extends ArrayAdapter {

        public cAdapter() {
            super(PayPalTopUpActivity.this, R.layout.askcountryitem, countries);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View currentView = getLayoutInflater().inflate(R.layout.askcountryitem, parent, false);
            ImageView flag = (ImageView) currentView.findViewById(R.id.imageView1);
            TextView name = (TextView) currentView.findViewById(R.id.textView1);
            name.setText(countries.get(position).name);
            String extStorageDirectory = PayPalTopUpActivity.this.getFilesDir().getAbsolutePath();
            String urllink = countries.get(position).flag;
            String filename = urllink.substring(urllink.lastIndexOf('/') + 1, urllink.length());
            String path = extStorageDirectory + "/" + filename;
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            flag.setImageBitmap(bitmap);
            return currentView;
        }

    }

    /**
     * Shows the current country's flag; because Error is caught as well as Exception, a null
     * current country or an error thrown while decoding leaves the flag as it was.
     */
    private void drawFlag() {
        try {
            //draw the flag here
            String extStorageDirectory = PayPalTopUpActivity.this.getFilesDir().getAbsolutePath();
            String urllink = databank.getInstance().currentCountry.flag;
            String filename = urllink.substring(urllink.lastIndexOf('/') + 1, urllink.length());
            String path = extStorageDirectory + "/" + filename;
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            flag.setImageBitmap(bitmap);
        } catch (Exception | Error r) {

        }
    }

    /**
     * True when the code, lowercased, contains payp anywhere.
     */
    private boolean isPaypal(OmtPayment opayment) {
        boolean rtn = false;
        Log.e("isPaypal", "isPaypal:" + opayment.code);
        if (opayment.code.toLowerCase().contains("payp")) {
            rtn = true;
        }
        return rtn;
    }

    /**
     * Shows the tutorial dialog, where Continue starts getTransactionDetails and cancelling with
     * back or an outside tap finishes the activity; both the URI launch and every logo row call
     * this.
     */
    public void executePaypal() {
        View dialog_layout = LayoutInflater.from(this).inflate(R.layout.tutorialpaypal, null);
        AlertDialog.Builder db = new AlertDialog.Builder(this);
        db.setView(dialog_layout);
        db.setTitle(null);
        db.setPositiveButton("Continue", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                getTransactionDetails();
            }

        });
        db.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        db.show();
    }

    /**
     * First request of the checkout: posts the session id and the three codes to
     * gettopuptransactiondetails.php in IP mode or to contacts.php otherwise, and moves on to
     * executeTransaction on a true result.
     */
    private void getTransactionDetails() {
        String targetURL = "";
        if (databank.getInstance(getApplication()).getMode().equalsIgnoreCase("IP")) {
            targetURL = databank.getInstance(getApplication()).getApiURL() + "gettopuptransactiondetails.php";
        } else {
            targetURL = databank.getInstance(getApplication()).getApiURL() + "contacts.php";
        }
        RequestParams rp = new RequestParams();
        rp.add("sessionid", preferences.getString("sessionid", ""));
        rp.add("skucode", GLOBAL_SKUCODE);
        rp.add("currencycode", GLOBAL_CURRENCYCODE);
        rp.add("topupcode", GLOBAL_TOPUPCODE);
        rp.add("tags", "");
        Log.e("getSKUs", "newapi.getTransactionDetails.target:" + targetURL);
        Log.e("getSKUs", "newapi.getTransactionDetails.params:skucode=" + GLOBAL_SKUCODE + "&currencycode=" + GLOBAL_CURRENCYCODE + "&topupcode=" + GLOBAL_TOPUPCODE);
        // The timeout is in milliseconds, so this is ten seconds.
        transclient.setTimeout(10000);
        transclient.post(targetURL, rp, new AsyncHttpResponseHandler() {
            @Override
            public void onFinish() {
                super.onFinish();
                if (pd != null) {
                    if (pd.isShowing()) {
                        pd.dismiss();
                    }
                }

            }

            @Override
            public void onStart() {
                super.onStart();
                // The dialog is not cancelable, so the user waits until onFinish dismisses it.
                pd = ProgressDialog.show(PayPalTopUpActivity.this, null, "Getting transaction details. Please wait..", true, false, null);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] resp) {
                String response = utils.Stringify(resp).replace("\n", "");
                Log.e("getSKUs", "newapi.getTransactionDetails.response.success:" + response);
                String status = "failed";
                String errorcode = "";
                String description = "";
                JSONArray TopupChargeItems = null;
                try {
                    // The expected shape nests Successful and ErrorCode under Result, with
                    // Description and TopupChargeItems at the top level; if a later key is
                    // missing, status keeps the value already read, so a true Result without
                    // Description still proceeds.
                    JSONObject json = new JSONObject(response);
                    status = json.getJSONObject("Result").getString("Successful");
                    errorcode = json.getJSONObject("Result").getString("ErrorCode");
                    description = json.getString("Description");
                    TopupChargeItems = json.getJSONArray("TopupChargeItems");
                } catch (JSONException e) {
                    // fall back to a flat result object
                    try {
                        // The flat fallback reads Successful and ErrorCode at the top level; if
                        // that fails too, status stays failed unless the nested read had already
                        // set it, and makeToast filters out the System error message.
                        JSONObject json = new JSONObject(response);
                        status = json.getString("Successful");
                        errorcode = json.getString("ErrorCode");
                    } catch (JSONException r) {
                        makeToast("System error.");
                    }
                }
                // Only the text true, ignoring case, continues the checkout; any other status ends
                // the flow with just the progress dialog dismissed.
                if (status.equalsIgnoreCase("true")) {
                    executeTransaction();
                    if (TopupChargeItems != null) {
                        for (int i2 = 0; i2 < TopupChargeItems.length(); i2++) {
                        }
                    }
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // Failures are only logged, and onFinish still closes the progress dialog.
                String response = utils.Stringify(errorResponse);
                Log.e("getSKUs", "newapi.getTransactionDetails.response.failure:" + response);
            }
        });
    }

    /**
     * Second request: the same parameters go to executetopuptransaction.php in IP mode, and the
     * reply carries the checkout URL and reference number.
     */
    private void executeTransaction() {
        String targetURL = "";
        if (databank.getInstance(getApplication()).getMode().equalsIgnoreCase("IP")) {
            targetURL = databank.getInstance(getApplication()).getApiURL() + "executetopuptransaction.php";
        } else {
            targetURL = databank.getInstance(getApplication()).getApiURL() + "contacts.php";
        }
        RequestParams rp = new RequestParams();
        rp.add("sessionid", preferences.getString("sessionid", ""));
        rp.add("skucode", GLOBAL_SKUCODE);
        rp.add("currencycode", GLOBAL_CURRENCYCODE);
        rp.add("topupcode", GLOBAL_TOPUPCODE);
        rp.add("tags", "");
        Log.e("getSKUs", "newapi.executeTransaction.target:" + targetURL);
        Log.e("getSKUs", "newapi.executeTransaction.params:skucode=" + GLOBAL_SKUCODE + "&currencycode=" + GLOBAL_CURRENCYCODE + "&topupcode=" + GLOBAL_TOPUPCODE);
        transclient.setTimeout(10000);
        transclient.post(targetURL, rp, new AsyncHttpResponseHandler() {
            @Override
            public void onFinish() {
                super.onFinish();
                if (pd != null) {
                    if (pd.isShowing()) {
                        pd.dismiss();
                    }
                }

            }

            @Override
            public void onStart() {
                super.onStart();
                pd = ProgressDialog.show(PayPalTopUpActivity.this, null, "Processing. Please wait..", true, false, null);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] resp) {
                String response = utils.Stringify(resp).replace("\n", "");
                Log.e("getSKUs", "newapi.executeTransaction.response.success:" + response);
                String status = "failed";
                String errorcode = "";
                String description = "";
                try {
                    // CheckoutAction supplies the message, the confirmation URL kept in PPURL and
                    // the reference number, which is committed to preferences as paypalreferenceno
                    // before status is checked.
                    JSONObject json = new JSONObject(response);
                    status = json.getJSONObject("Result").getString("Successful");
                    errorcode = json.getJSONObject("Result").getString("ErrorCode");
                    description = json.getJSONObject("CheckoutAction").getString("Message");
                    PPURL = json.getJSONObject("CheckoutAction").getString("ConfirmationURL");
                    editor.putString("paypalreferenceno", json.getJSONObject("CheckoutAction").getString("ReferenceNo"));
                    editor.commit();
                } catch (JSONException e) {
                    // fall back to a flat result object
                    try {
                        JSONObject json = new JSONObject(response);
                        status = json.getString("Successful");
                        errorcode = json.getString("ErrorCode");
                    } catch (JSONException r) {
                        makeToast("System error.");
                    }
                }
                // The redirect needs both a true status and a non-empty PPURL; the flat fallback
                // sets no PPURL, so a flat response does not redirect even when it reports
                // success.
                if (status.equalsIgnoreCase("true") && PPURL.length() > 0) {
                    try {
                        // Copies the path stored on row click, or an empty string if
                        // paymentlogotemp was never set, to paymentlogo.
                        editor.putString("paymentlogo", preferences.getString("paymentlogotemp", ""));
                        editor.commit();
                    } catch (Exception roe) {
                    }
                    // Opens the confirmation URL in whatever app handles ACTION_VIEW for it, then
                    // finishes so that back does not return here.
                    Intent i = new Intent(Intent.ACTION_VIEW)
                            .setData(Uri.parse(PPURL));
                    startActivity(i);
                    finish();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                String response = utils.Stringify(errorResponse);
                Log.e("getSKUs", "newapi.executeTransaction.response.failure:" + response);
            }
        });
    }

    /**
     * Pairs a name with a value; both start empty and are set by the constructor.
     */
    private class OmtChip {
        public String name = "";
        public String value = "";

        public OmtChip(String _name, String _value) {
            name = _name;
            value = _value;
        }

    }
}
