/*
 * Reset-password screen: when the continue button is pressed, the text typed into the input is
 * posted as EMAIL, together with the API version. The endpoint is chosen from the base URL by
 * mode, a cancelable progress dialog covers the request, and the reply's response.status and
 * response.message are shown in an alert. A "success" status gives an alert whose OK closes the
 * screen through onBackPressed; other outcomes give an alert that only dismisses.
 */
package com.quadelia.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.quadelia.singletons.databank;
import com.quadelia.utilities.Log;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class MobileVerificationActivity extends Activity {
	Button continuebutton;
	EditText mobilenumber;
	ProgressDialog pd;
	/**
	 * Used only for Stringify on the reply bytes.
	 */
	databank utils = databank.getInstance(getApplication());
	TextView message;
	@Override
	public void onBackPressed() {
	    // pd is null until submit runs; the catch absorbs the resulting exception, so back still
	    // closes the screen.
	    try
	    {
	       pd.dismiss();
	    }
	    catch(Exception w)
	    {}
		    finish();
			overridePendingTransition(R.anim.leftorightend, R.anim.rightoleftend);
	  }
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	   	 try {
	   		 ViewConfiguration.get(this).hasPermanentMenuKey();
	   	 }
	   	 catch(NoSuchMethodError e)
	   	 {
	   	 }
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.resetpasswordlayout);
		continuebutton = (Button) findViewById(R.id.button1);
		mobilenumber = (EditText) findViewById(R.id.email);
		message = (TextView) findViewById(R.id.message);
		continuebutton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				submit();
			}
		});
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

	}
	
	private void submit() {
		String apikey = databank.getInstance(getApplication()).getApiKey();
		String apiid = databank.getInstance(getApplication()).getApiId();
		String targetURL;
		// Mode "IP" posts to users/reset_password/and/ on the trimmed base URL; any other mode
		// posts to handshake.php.
		if (databank.getInstance(getApplication()).getMode().equalsIgnoreCase("IP")) {
			targetURL = databank.getInstance(getApplication()).getApiURL().trim() + "users/reset_password/and/";
		}
		else {
			targetURL = databank.getInstance(getApplication()).getApiURL().trim() + "handshake.php";
		}
		Log.e("targetURL", "TARGETURL:" + targetURL);
		RequestParams rp = new RequestParams();
		rp.add("VERSION", databank.getInstance(getApplication()).getAPIVersion());
		rp.add("EMAIL", mobilenumber.getText().toString());
		AsyncHttpClient client = new AsyncHttpClient();
		// 60000 ms, that is 60 seconds, for the connection and the response.
		client.setTimeout(60000);
		// Make RESTful webservice call using AsyncHttpClient object; a reply that comes once the
		// screen is left shows nothing.
		pd = ProgressDialog.show(this,"Reset Password", "Processing. Please wait..", true,true, null);
		
		
		client.post(targetURL, rp, new AsyncHttpResponseHandler() {
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
				if (isFinishing()) return;
				pd.dismiss();
				showError("Error", e.getMessage(), 1);
				return;
				
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] resp) {
				if (isFinishing()) return;
				String content = utils.Stringify(resp);
				pd.dismiss();
				Log.e("RESETPASSWORD", "RESETPASSWORD.response:" + content);
				String status = "";
				String msg = "";
				try{
					// Expects {"response":{"status":..,"message":..}}. When parsing fails, this
					// catch opens an alert, and because status is still empty, the else branch
					// below opens a second one with an empty or partial message.
					JSONObject json = new JSONObject(content);
					JSONObject respObj = json.getJSONObject("response");
					status =  respObj.getString("status");
			        msg = respObj.getString("message");
				}catch(JSONException ex){
					ex.printStackTrace();
					showError("Error","Something went wrong. Please try again later.",1);
				}
				// The status is matched ignoring case; mode 2 makes the alert's OK leave the
				// screen.
				if (status.equalsIgnoreCase("success")) {
					showError("Reset Password.", msg,2);
				}
				else {
					showError("Reset Password.", msg,1);
				}
			}
		});

	}
	
	/**
	 * Mode 1 gives an OK button that only dismisses. Mode 2's OK also calls onBackPressed, which
	 * dismisses pd and finishes the screen. Any other mode gives no button, but the dialog can
	 * still be cancelled, since it is cancelable.
	 */
	public void showError(String title, String message, int mode) {
		android.app.AlertDialog.Builder builder = new AlertDialog.Builder(MobileVerificationActivity.this);
		builder.setTitle(title);
		builder.setMessage(message).setCancelable(true);
		if (mode == 1) {
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				    dialog.dismiss();	
					
				}
			});
		}
		if (mode == 2) {
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					onBackPressed();
					}
				});
		}
		AlertDialog alert = builder.create();
		alert.show();
	}
}
