/*
 * Shows a confirmation screen for a top-up payment, using the chip and payment method held in the
 * databank singleton. Once a currency is picked, or taken automatically when only one exists, it
 * posts to the server for a cost breakdown. The proceed button posts a checkout request. On
 * success a dialog shows the server message, and Confirm hands the returned confirmation URL to an
 * ACTION_VIEW intent. Both requests share one HTTP client, one progress dialog field and the
 * chosen currency, and each accepts a response either wrapped in "Result" or flat.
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
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.quadelia.customclasses.OmtCurrency;
import com.quadelia.singletons.databank;
import com.quadelia.utilities.Log;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmPaymentActivity extends Activity
{
	TextView cost,text;
	EditText currency;
	Button proceed;
	SharedPreferences preferences;
	SharedPreferences.Editor editor;
	databank utils=databank.getInstance();
	ProgressDialog pd;
	/**
	 * Set only by the checkout success handler and read later by the Confirm button; it stays
	 * empty if the response has no CheckoutAction.
	 */
	String PPURL="";
	AsyncHttpClient transclient = new AsyncHttpClient();
	List<OmtCurrency> currencies=new ArrayList<OmtCurrency>();
	/**
	 * Null until a currency is chosen; both request methods read its code, so they may run only
	 * after this is set.
	 */
	OmtCurrency currentcurrency=null;
	String payment="";
	/**
	 * Kept as a field so the item click listener, created before the dialog exists, can dismiss
	 * it.
	 */
	AlertDialog ListDialog;
	
	@Override
	protected void onDestroy() 
	{	
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() 
	{
	    super.onBackPressed();
	    this.finish();
	   // Applied right after finish so the exit uses these animations instead of the default
	   // transition.
	   this.overridePendingTransition(R.anim.leftorightend,R.anim.rightoleftend);
	}

	@Override
    @SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
			// Without a selected chip no request can be built, so control goes to resetActivities
			// and returns before any layout is inflated.
			if(databank.getInstance().currentChip == null)
			{
				databank.getInstance().resetActivities(ConfirmPaymentActivity.this);
				return;
			}
			Boolean hasmenukey=true;
			try
			{
				hasmenukey= (Boolean) ViewConfiguration.get(ConfirmPaymentActivity.this).hasPermanentMenuKey();
			}
			catch (NoSuchMethodError e)
			{
			}
			// Must come before setContentView; requesting a window feature after content is set
			// throws.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.confirmpaymentlayout2);
			payment=databank.getInstance().currentpayment.name;
			preferences = getSharedPreferences("settings", MODE_PRIVATE);
			editor = preferences.edit();
			cost=(TextView)findViewById(R.id.textView2);
			text=(TextView)findViewById(R.id.textView3);
			proceed=(Button)findViewById(R.id.button1);
			// These entries back both the picker adapter and the lookup by position in the item
			// click listener.
			currencies.addAll(databank.getInstance().currentpayment.currencies);
			ImageView androidback=(ImageView)findViewById(R.id.androidback);
			androidback.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});
			proceed.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					executeTransaction();
					
					
				}
			});
			currency=(EditText)findViewById(R.id.editText1);
			currency.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The picker dialog is rebuilt on every tap, and ListDialog is replaced each
					// time.
					AlertDialog.Builder ab = new AlertDialog.Builder(ConfirmPaymentActivity.this);
					View convertView = getLayoutInflater().inflate(R.layout.currencylist, null);
					TextView tv=(TextView) convertView.findViewById(R.id.title);
					tv.setText("Select Currency");
					ab.setView(convertView); 
					ListDialog= ab.create();
					ListView lv=(ListView)convertView.findViewById(R.id.listView1);
					CurrencyAdapter mAdtr=new CurrencyAdapter(ConfirmPaymentActivity.this, R.layout.currencyitem,currencies);
					lv.setAdapter(mAdtr);
					lv.setOnItemClickListener(new AdapterView.OnItemClickListener() 
					{

						@Override
						public void onItemClick(AdapterView<?> parent,View view, int position, long id) 
						{
							// Choosing a currency shows the proceed button at once and starts the
							// details request, without waiting for its reply.
							ListDialog.dismiss();
							currency.setText(currencies.get(position).name);
							currentcurrency=currencies.get(position);
							proceed.setVisibility(View.VISIBLE);
							getTransactionDetails();
						}
						
					});	
					
					ListDialog.show();			
				}
			});
			
			// With several currencies the user must pick one before the details are loaded
			if(currencies.size()>1){
				cost.setVisibility(View.GONE);
				text.setText("");
				proceed.setVisibility(View.INVISIBLE);
			}else if(currencies.size()==1){
				currentcurrency=currencies.get(0);
				currency.setVisibility(View.GONE);
				getTransactionDetails();
			}
		
	}
	/**
	 * The filter is case-insensitive, so the "System error." calls in the response handlers below
	 * produce no toast.
	 */
	public void makeToast(String msg) {
		// Session and system messages are not shown to the user
		if((msg.toLowerCase().contains("session"))||msg.toLowerCase().contains("system")){
			
		}else{
			Toast tost = Toast.makeText(getApplicationContext(),msg,
				     Toast.LENGTH_LONG);
			tost.setGravity(Gravity.CENTER, 0, 0);
			tost.show();
		}
	
	}
	private void getTransactionDetails(){
		String targetURL="";
		// Mode "IP" selects the dedicated endpoint, any other mode posts to contacts.php; the
		// parameters are the same either way.
		if(databank.getInstance(getApplication()).getMode().equalsIgnoreCase("IP")){
			targetURL=databank.getInstance(getApplication()).getApiURL()+"gettopuptransactiondetails.php";
		}else{
			targetURL=databank.getInstance(getApplication()).getApiURL()+"contacts.php";
		}
		RequestParams rp=new RequestParams();
		// Sends an empty session id when none has been saved.
		rp.add("sessionid", preferences.getString("sessionid", ""));
		rp.add("skucode", databank.getInstance().currentChip.code);
		rp.add("currencycode", currentcurrency.code);
		rp.add("topupcode", databank.getInstance().currentpayment.code);
		rp.add("tags", "");
		Log.e("getSKUs", "newapi.getTransactionDetails.target:"+targetURL);
		// Timeout of 10000 ms on the shared client; executeTransaction sets the same value again
		// before its own post.
		transclient.setTimeout(10000);
		transclient.post(targetURL, rp, new AsyncHttpResponseHandler()
				{
					@Override
					public void onFinish() 
					{
						super.onFinish();
						// The progress dialog field is shared with the checkout request, so this
						// dismisses whichever dialog was shown last.
						if(pd!=null && pd.isShowing()){pd.dismiss();}
					}
	
					@Override
					public void onStart() {
						super.onStart();
						// Indeterminate and not cancelable, so the user cannot dismiss it before
						// onFinish.
						pd=ProgressDialog.show(ConfirmPaymentActivity.this, null, "Getting transaction details. Please wait..", true, false, null);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] resp) {
							String response=utils.Stringify(resp).replace("\n", "");
							JSONArray items=null;
							Log.e("getSKUs", "newapi.getTransactionDetails.response.success:"+response);
							// Status defaults to "failed", so any reply whose Successful value is
							// not "true" leaves the screen unchanged.
							String status="failed",description = "";
							try {
								JSONObject json = new JSONObject(response);
								status=json.getJSONObject("Result").getString("Successful");
								// Each getter throws when its key is missing, so an absent
								// ErrorCode, Description or item array sends control to the flat
								// fallback; values assigned before the throw are kept.
								json.getJSONObject("Result").getString("ErrorCode");
								description=json.getString("Description");
								items=json.getJSONArray("TopupChargeItems");
							} catch (JSONException e) {
								// Fall back to a flat response without the "Result" wrapper
								try {
									JSONObject json = new JSONObject(response);
									status=json.getString("Successful");
									json.getString("ErrorCode");
								} catch (JSONException e1) {
									makeToast("System error.");
								}
							}
							if(status.equalsIgnoreCase("true")){
								proceed.setVisibility(View.VISIBLE);
								cost.setVisibility(View.VISIBLE);
								cost.setText(description);
								String summary="";
								// The null check ends the loop at once when no item array was
								// parsed, leaving the summary empty.
								for(int i=0;items!=null && i<items.length();i++){
									try {
										JSONObject chipObj=items.getJSONObject(i);
										// Entries are joined with no separator, e.g. items
										// "Fee"/"2.00" and "Tax"/"0.50" give "Fee ................
										// 2.00Tax ................ 0.50".
										summary=summary+chipObj.getString("Description")+" ................ "+chipObj.getString("Amount");
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
								text.setText(summary);
							}
					}
	
					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] errorResponse, Throwable e) {
							// Failures are only logged; the screen keeps its current state.
							String response=utils.Stringify(errorResponse);
							Log.e("getSKUs", "newapi.getTransactionDetails.response.failure:"+response);
					}				
					
					});
	}
	/**
	 * Posts the same parameters as the details request; a successful reply must also carry a
	 * CheckoutAction object with message, URL and reference number.
	 */
	private void executeTransaction(){
		String targetURL="";
		if(databank.getInstance(getApplication()).getMode().equalsIgnoreCase("IP")){
			targetURL=databank.getInstance(getApplication()).getApiURL()+"executetopuptransaction.php";
		}else{
			targetURL=databank.getInstance(getApplication()).getApiURL()+"contacts.php";
		}
		RequestParams rp=new RequestParams();
		rp.add("sessionid", preferences.getString("sessionid", ""));
		rp.add("skucode", databank.getInstance().currentChip.code);
		rp.add("currencycode", currentcurrency.code);
		rp.add("topupcode", databank.getInstance().currentpayment.code);
		rp.add("tags", "");
		Log.e("getSKUs", "newapi.executeTransaction.target:"+targetURL);
		transclient.setTimeout(10000);
		transclient.post(targetURL, rp, new AsyncHttpResponseHandler()
				{
					@Override
					public void onFinish() 
					{
						super.onFinish();
						if(pd!=null && pd.isShowing()){pd.dismiss();}
					}
	
					@Override
					public void onStart() {
						super.onStart();
						pd=ProgressDialog.show(ConfirmPaymentActivity.this, null, "Processing. Please wait..", true, false, null);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] resp) {
							String response=utils.Stringify(resp).replace("\n", "");
							Log.e("getSKUs", "newapi.executeTransaction.response.success:"+response);
							String status="failed",message="";
							try {
								JSONObject json = new JSONObject(response);
								status=json.getJSONObject("Result").getString("Successful");
								json.getJSONObject("Result").getString("ErrorCode");
								message=json.getJSONObject("CheckoutAction").getString("Message");
								PPURL=json.getJSONObject("CheckoutAction").getString("ConfirmationURL");
								// The reference number is stored with commit, which writes
								// synchronously, before the user confirms.
								editor.putString("paypalreferenceno", json.getJSONObject("CheckoutAction").getString("ReferenceNo"));
								editor.commit();
							} catch (JSONException e) {
								// Fall back to a flat response without the "Result" wrapper
								try {
									JSONObject json = new JSONObject(response);
									status=json.getString("Successful");
									json.getString("ErrorCode");
								} catch (JSONException e1) {
									makeToast("System error.");
								}
							}
							if(status.equalsIgnoreCase("true")){
								// The server message is rendered as HTML in the dialog.
								new AlertDialog.Builder(ConfirmPaymentActivity.this)
							    .setMessage(Html.fromHtml(message))
							    .setPositiveButton("Confirm", new DialogInterface.OnClickListener()
							    {
							        public void onClick(DialogInterface dialog, int whichButton) 
							        {
							            try
							    		{
							    			// The saved payment logo is replaced by the temporary
							    			// one only when the user confirms; any exception here
							    			// is ignored so the URL still opens.
							    			editor.putString("paymentlogo", preferences.getString("paymentlogotemp", ""));
							    			editor.commit();
							    		}
							    		catch(Exception ex){}
							             Intent p1=new Intent(Intent.ACTION_VIEW).setData(Uri.parse(PPURL));
							             startActivity(p1);
							        }
							      }
							    ).setNegativeButton("Cancel", new DialogInterface.OnClickListener()
							    {
							        public void onClick(DialogInterface dialog, int which){dialog.dismiss();}
							    }).show();
							}
					}
	
					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] errorResponse, Throwable e) {
							String response=utils.Stringify(errorResponse);
							Log.e("getSKUs", "newapi.executeTransaction.response.failure:"+response);
					}				
					
					});
	}
	
	/**
	 * Binds each currency's name to the item layout given at construction; rows are inflated only
	 * when no recycled view is passed in.
	 */
	private class CurrencyAdapter extends ArrayAdapter
	{
		private List<OmtCurrency> items;
		private int id;
		private Context mContext;
		public CurrencyAdapter(Context context, int textViewResourceId,List<OmtCurrency> banks) 
		{
			super(context, textViewResourceId,banks);
			mContext=context;
			id=textViewResourceId;
			items = banks;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) 
		{
			View mView=v;
			if(mView == null)
			{
				LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				mView = vi.inflate(id, null);
			}
			
			TextView text = (TextView) mView.findViewById(R.id.textView);
				text.setText(items.get(position).name);

			return mView;
		}
	}
}
