/*
 * Shows the result of a top-up payment. On creation it loads a saved logo, wires two buttons and
 * posts the session id and the stored payment reference number to an endpoint whose path depends
 * on the configured mode. The transaction status code in the reply picks the message shown;
 * pending and cancelled also reveal a support-email button and relabel the return button. The
 * response handlers share the progress dialog field pd and store the returned reference in refid,
 * which contactOmt later puts in the email subject. A network failure, a success flag other than
 * "true", or a reply that parses in neither expected shape ends the activity.
 */
package com.quadelia.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewConfiguration;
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

import org.json.JSONException;
import org.json.JSONObject;

public class PaypalLandingActivity  extends Activity {

	ImageView logo;
	databank utils = databank.getInstance();
	
	SharedPreferences preferences;
	SharedPreferences.Editor editor;
	ProgressDialog pd;
	TextView text;
	Button negativeButton;
	Button btn1,btn2;
	/**
	 * Holds the reference number from the last parsed reply. It stays empty until one arrives, so
	 * an email sent before then has a subject ending in an empty reference.
	 */
	String refid = "";
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		boolean re = true;
		try {
			re = ViewConfiguration.get(this).hasPermanentMenuKey();
		} catch (NoSuchMethodError ex) {
		}
		// Must run before setContentView, because Android rejects window features requested after
		// content has been added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		preferences = getSharedPreferences("settings", Context.MODE_PRIVATE);
		editor = preferences.edit();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.paypallanding);
		logo = (ImageView)findViewById(R.id.imageView1);
		negativeButton = (Button)findViewById(R.id.button2);
		// Stays hidden unless the reply reports a pending or cancelled status.
		negativeButton.setVisibility(View.GONE);
		negativeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				contactOmt();
			}
		});
		
		try{
		// The preference holds a file path that is passed to decodeFile, not encoded image data.
		// For an empty or unreadable path decodeFile returns null, and the view then shows no
		// image.
		String encodedImage = preferences.getString("paymentlogo", "");
		Bitmap bm = BitmapFactory.decodeFile(encodedImage);
		logo.setImageBitmap(bm);
		} catch (Exception e)
		{
			
		}
		text = (TextView) findViewById(R.id.textView1);
		btn1 = (Button)findViewById(R.id.button1);
		btn1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent int2 = new Intent(PaypalLandingActivity.this,MainActivity.class);
				// If MainActivity is already on the back stack, the activities above it are
				// cleared, so the app returns to that instance instead of stacking a new one.
				int2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(int2);
				overridePendingTransition(R.anim.leftorightend, R.anim.rightoleftend);
				finish();
			}
		});
		// The request starts on every creation, so a recreated activity sends the check again.
		getTransaction();
	}
	
	private void getTransaction()
	{
		String targetURL = "";
		if (databank.getInstance(getApplication()).getMode().equalsIgnoreCase("IP"))
		{
			targetURL = databank.getInstance(getApplication()).getApiURL() +  "gettopuptransaction.php";
		} 
		else
		{
			targetURL = databank.getInstance(getApplication()).getApiURL() +  "contacts.php";
		}
		
		RequestParams rp = new RequestParams();
		rp.add("sessionid",preferences.getString("sessionid", ""));
		rp.add("referenceno", preferences.getString("paypalreferenceno", ""));
		rp.add("tags", "");
		Log.e("getSKUs","newapi.getTransaction.target:" + targetURL);
		Log.e("getSKUs","newapi.getTransaction.params: referenceno=" + preferences.getString("paypalreferenceno", ""));
		AsyncHttpClient getSKUs = new AsyncHttpClient();
		// Twenty second timeout, a third of the one used by the password reset request.
		getSKUs.setTimeout(20000);
		getSKUs.post(targetURL, rp, new AsyncHttpResponseHandler(){
			 // Runs after the success or failure handler, so the dialog is dismissed even on paths
			 // that did not dismiss it themselves.
			 public void onFinish() {
		            	super.onFinish();
		            	if (pd != null)
		    			{
		    				if(pd.isShowing())
		    				{
		    					pd.dismiss();	 
		    				}
		    			}
		            }
			 
			 public void onStart() {
		            	super.onStart();
		            	// Indeterminate and not cancelable (the false), so the user waits until
		            	// onFinish.
		            	pd = ProgressDialog.show(PaypalLandingActivity.this, null, "Checking transaction..", true, false, null);
		            }
		            @Override
			    public void onSuccess(int statusCode, Header[] headers, byte[] resp) {	
			    		String response = utils.Stringify(resp).replace("\n", "");
			    		
			    		Log.e("getSKUs","newapi.getTransaction.response.success:" + response);
			    		// Stays "failed" if parsing throws before Successful is read, which sends
			    		// the reply to the unavailable branch below unless the flat fallback finds
			    		// a value.
			    		String status = "failed";
						try 
						{
							
							JSONObject json = new JSONObject(response);
							// getString turns a JSON boolean into the string "true" or "false",
							// which the check after the try block compares.
							status = json.getJSONObject("Result").getString("Successful");
						    String error=json.getJSONObject("Result").getString("ErrorCode");
						    String pstatus =json.getJSONObject("TopupTransction").getString("Status");
						    String preference =json.getJSONObject("TopupTransction").getString("ReferenceNo");
						    refid = preference;
							String pamount =json.getJSONObject("TopupTransction").getString("Amount");
							String pcredits =json.getJSONObject("TopupTransction").getString("OMTCredits");
							
							// The four checks are independent, but each one rewrites pstatus to a
							// word that matches no later code, so at most one branch runs. A code
							// other than P, C, A or F leaves the text unchanged.
							if (pstatus.equalsIgnoreCase("P"))
							{
								pstatus = "Pending";
								text.setText("Your payment status is pending. We will immediately notify you of any updates from PayPal.\n\nRef No.: " + preference);
								negativeButton.setVisibility(View.VISIBLE);
								btn1.setText("Go Back to OMT");
							}
							if (pstatus.equalsIgnoreCase("C"))
							{
								pstatus = "Cancelled";
								text.setText("Your payment status is cancelled.\n\nRef No.: " + preference);
								negativeButton.setVisibility(View.VISIBLE);
								btn1.setText("Go Back to OMT");
							}
							if (pstatus.equalsIgnoreCase("A"))
							{
								pstatus = "Approved";
								text.setText("Thank you for your payment. \n\nRef No.: " + preference);
							}
							if (pstatus.equalsIgnoreCase("F"))
							{
								pstatus = "Finalized";
								text.setText("Paypal Reference No.: " + preference +"\n"+ "Status: " + pstatus+"\nAmount: "+ pamount + "\ntxtxt Credits: "+ pcredits);
								text.setText("Thank you for your payment. You now have " + pcredits + " txtxt credits.\n\nRef No.: " + preference );
								
							}
							
						} 
						catch (JSONException e) 
						{
							// Retries with Successful and ErrorCode at the top level. This also
							// happens when any nested key above is missing.
							try {
								JSONObject json = new JSONObject(response);
								status = json.getString("Successful");
								
							    String error=json.getString("ErrorCode");
							    	
							} catch (JSONException e1) 
							{
								// Calls Toast directly because makeToast drops any message
								// containing "system".
								Toast.makeText(PaypalLandingActivity.this, "System error.", Toast.LENGTH_SHORT).show();
								finish();
							}
						    
						}
						
						
						// Any value except "true" counts as failure, including the "failed"
						// default.
						if (!status.equalsIgnoreCase("true")) 
						{
							if (pd != null)
	        				{
	        					if(pd.isShowing())
	        					{
	        						pd.dismiss();	 
	        					}
	        				}
							makeToast("Service currently unavailable. Please try again later.");
							finish();
						}
						
			    }
			                

			    @Override
			    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) 
			    {
			    	if (pd != null)
					{
						if(pd.isShowing())
						{
							pd.dismiss();	 
						}
					}
			    	makeToast("Please check your internet connection.");
			    	String response = utils.Stringify(errorResponse);
			    	Log.e("getSKUs","newapi.getTransaction.response.failure:" + response);
					finish();
			    }
			});
	}
	
	/**
	 * Shows a long toast centred on screen, but silently drops any message containing "session" or
	 * "system" in any letter case. For example, "System error." would never appear through this
	 * method.
	 */
	public void makeToast(String msg)
	{
		if (!msg.toLowerCase().contains("session"))
		{
			if (!msg.toLowerCase().contains("system"))
			{
				Toast tost = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
		    	tost.setGravity(Gravity.CENTER | Gravity.CENTER, 0 , 0);
		    	tost.show();
			}
		}
    }
	
	private void contactOmt()
	{
			Intent i = new Intent(Intent.ACTION_SEND);
			// With this MIME type the chooser offers only apps that handle email.
			i.setType("message/rfc822");
			i.putExtra(Intent.EXTRA_EMAIL  , new String[]{ "support@company.example" });
			
			// Uses "----" when no login is stored.
			i.putExtra(Intent.EXTRA_SUBJECT, "PayPal Pending Transaction of " + preferences.getString("login", "----") +" with Reference No.: "+ refid); 
			i.putExtra(Intent.EXTRA_TEXT   , "");
			try 
			{
			    startActivity(Intent.createChooser(i, "Send mail..."));
			} 
			catch (android.content.ActivityNotFoundException ex) 
			{
				Toast.makeText(PaypalLandingActivity.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
			}
		
	}

}
