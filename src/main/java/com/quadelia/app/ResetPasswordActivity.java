/*
 * Requests a password reset for an email address. submit checks the address against a pattern,
 * then posts the API version and the address to an endpoint chosen by mode, behind a cancelable
 * progress dialog. The reply's response.status and response.message pick a showError mode:
 * "success" uses mode 2, whose OK also closes the screen through onBackPressed, and anything else
 * uses mode 1, which only dismisses the dialog. Both handlers return early once the activity is
 * finishing.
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

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.quadelia.singletons.databank;
import com.quadelia.utilities.Log;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetPasswordActivity extends Activity
{

	EditText  email;
	Button submit;
	databank utils = databank.getInstance(getApplication());
	ProgressDialog pd;
	
	@Override
	public void onBackPressed() {
		// pd is null until the first submit; the empty catch absorbs that case.
		try{pd.dismiss();}catch (Exception e){}
		finish();
        overridePendingTransition(R.anim.leftorightend, R.anim.rightoleftend);
		
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		boolean re = true;
		try {
			re = ViewConfiguration.get(this).hasPermanentMenuKey();
		} catch (NoSuchMethodError ex) {
		}
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.resetpasswordlayout);
		submit = (Button)findViewById(R.id.button1);
		email = (EditText)findViewById(R.id.email);
		
		
		submit.setOnClickListener(new View.OnClickListener() 
		{
			
			@Override
			public void onClick(View v) 
			{
				submit();
			}
		});
		
		
		
	}
	
	
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
	

	
private void submit()
{

	String EMAIL_REGEX = "^[\\w-_\\.+]*[\\w-_\\.]\\@([\\w]+\\.)+[\\w]+[\\w]$";
    Boolean b = email.getText().toString().matches(EMAIL_REGEX);
    if (!b)
    {
    	showError("Error", "Invalid email address", 1);
    }
    else
    {
    	String APIKEY = databank.getInstance(getApplication()).getApiKey();
    	String APIID = databank.getInstance(getApplication()).getApiId();
    	String targetURL = "";
    	
    	if (databank.getInstance(getApplication()).getMode().equalsIgnoreCase("IP"))
		{
    	  // The base URL is trimmed so that stray whitespace does not end up inside the request
    	  // path.
    	  targetURL = databank.getInstance(getApplication()).getApiURL().trim() +  "users/reset_password/and/";
		}
		else
		{
		  targetURL = databank.getInstance(getApplication()).getApiURL().trim() +  "handshake.php";
		}
    	Log.e("targetURL","TARGETURL:"+targetURL);
        
        RequestParams rp = new RequestParams();
        rp.add("VERSION",databank.getInstance(getApplication()).getAPIVersion());
    	
        rp.add("EMAIL", email.getText().toString());
    	
    	
    	AsyncHttpClient client = new AsyncHttpClient();
    	client.setTimeout(60000);
		// Unlike the PayPal screen, this dialog can be cancelled, and the request keeps running
		// after it is closed; a reply that comes once the screen is left shows nothing.
		pd = ProgressDialog.show(this, "Reset Password", "Processing. Please wait..", true, true);
		client.post(targetURL, rp, new AsyncHttpResponseHandler() 
        {
        		@Override
		        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) 
				{
        			// Stops a dialog from opening on an activity that is already closing.
        			if (isFinishing()) return;
        			pd.dismiss();
	        		showError("Error", e.getMessage(), 1);
		        }
	        
	        	@Override
		        public void onSuccess(int statusCode, Header[] headers, byte[] resp) 
				{
	        		if (isFinishing()) return;
	        		String content = utils.Stringify(resp);
	        		pd.dismiss();
	        		Log.e("RESETPASSWORD","RESETPASSWORD.response:" + content);
	        		String status = "";
	        		String msg = "";
	        		try {
							JSONObject json = new JSONObject (content);	
							JSONObject postjsonobj = json.getJSONObject("response");
							status = postjsonobj.getString("status");
							msg = postjsonobj.getString("message");
					} catch (JSONException e) {
						e.printStackTrace();
						// status stays empty here, so the else branch below also opens a mode-1
						// dialog, with an empty message.
						showError("Error", "Something went wrong. Please try again later.", 1);
					}
	        		
	        		// The comparison ignores letter case, so "SUCCESS" also counts.
	        		if ( status.equalsIgnoreCase("success"))
					{
						showError("Reset Password.", msg, 2);
	        		} 
					else
					{
						showError("Reset Password.", msg, 1);
					}
		        }
	        });
    	
    }
}


/**
 * Builds a cancelable alert. In mode 1 the OK button only dismisses it, and in mode 2 OK dismisses
 * it and then leaves the screen through onBackPressed. Any other mode gives a dialog with no
 * button, which can only be closed by cancelling.
 */
public void showError(String title,String message , int mode)
{
	    AlertDialog.Builder builder = new AlertDialog.Builder(ResetPasswordActivity.this);
	    builder.setTitle(title);
	    builder.setMessage(message).setCancelable(true);
	    if (mode == 1)
	    {
		    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int id) {
			     
			        	 dialog.dismiss();
			        }
			    });
	    }
	    if (mode == 2)
	    {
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
