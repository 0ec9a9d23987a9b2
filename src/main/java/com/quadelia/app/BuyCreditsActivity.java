/*
 * Shows the user's stored credit balance and one button per top-up denomination, then refreshes
 * both from the server. onCreate first renders the cached balance and the chips already held in
 * the databank singleton. getSKUs then posts the session id, and on a successful reply it rebuilds
 * databank's chip list (each chip holding payment methods, each method its currencies), starts a
 * logo download per method, redraws the buttons and saves the balance with a timestamp in the
 * "settings" preferences. Tapping a button sets databank's currentChip before opening
 * TopUpActivity. An unsuccessful or failed request shows a toast and leaves the screen.
 */
package com.quadelia.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.quadelia.customclasses.OmtChip;
import com.quadelia.customclasses.OmtCurrency;
import com.quadelia.customclasses.OmtPayment;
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

public class BuyCreditsActivity extends Activity{
	databank utils =  databank.getInstance();
    ProgressDialog	pd;
	
	SharedPreferences preferences;
    SharedPreferences.Editor editor;
    
    AsyncHttpClient chargingClient=new AsyncHttpClient(); 
    AsyncHttpClient skuClient=new AsyncHttpClient(); 
    TextView text;

    AlertDialog ListDialog;
	
    /**
     * Timeout in milliseconds, applied to the SKU request.
     */
    final int TIMEOUT=10000;
	/**
	 * Local copy of databank's chip list; each button's tag is an index into it, so it is only
	 * rebuilt together with the buttons in drawDenominations.
	 */
	private List<OmtChip> chips= new ArrayList<OmtChip>();
	
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The response handlers also call this method to leave the screen, so it both finishes the
		// activity and plays the exit animation.
		finish();
		overridePendingTransition(R.anim.leftorightend, R.anim.rightoleftend);   
		}
	
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Boolean useMenuKey = true;
		// hasPermanentMenuKey is missing on older platforms, so NoSuchMethodError is caught and
		// the value falls back to true.
		try
		{
			useMenuKey = ViewConfiguration.get(this).hasPermanentMenuKey();
		}
		catch (NoSuchMethodError e)
		{
			useMenuKey = true;
		}
		// Window features must be requested before any content is set, so this precedes
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.buycreditslayout);
		preferences = getSharedPreferences("settings",0);
		editor=preferences.edit();
		
		text = (TextView)findViewById(R.id.textView2);
		text.setText("Your balance as of "+preferences.getString("creditsdate","")+" is\n "+preferences.getString("credits","")+" OMT Credits");

		ImageView androidback=(ImageView)findViewById(R.id.androidback);
		androidback.setOnClickListener(new OnClickListener()
		{
		@Override
		public void onClick(View v)
		{
		  onBackPressed();
		}
		});
		
		// Cached chips are drawn at once so buttons appear immediately; getSKUs replaces them when
		// its reply arrives.
		drawDenominations();
		
        getSKUs();

	}
	
	private void drawDenominations()
	{
		// Clearing first keeps repeated calls (from onCreate and after the SKU reply) from
		// duplicating chips or buttons.
		chips.clear();		
	    chips.addAll(databank.getInstance().omtchips);		
		LayoutInflater vi = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		//PARENT
		 ViewGroup insertPoint = (ViewGroup) findViewById(R.id.denominationlist);
		 insertPoint.removeAllViews();
	     //INSTANCING CHILD XML
		 int ctr=0;
	     for (OmtChip chip : chips) 
	     {
          // Inserting at the current child count appends, so button order matches chip order; the
          // third chip goes to index 2.
          int insertIndex = insertPoint.getChildCount();
          View v = vi.inflate(R.layout.creditbutton, null);
          Button name = (Button) v.findViewById(R.id.button1);
          name.setText(chips.get(ctr).name);  
          // The position is stored on the button and read back in onClick to look up the chip.
          name.setTag(ctr);
          name.setOnClickListener(new OnClickListener() {   
		      @Override
              public void onClick(View v) {
            	int pos = (Integer)v.getTag();
            	databank.getInstance().currentChip = chips.get(pos);
            	Intent myIntent = new Intent(BuyCreditsActivity.this,TopUpActivity.class);
    			startActivity(myIntent);
    			overridePendingTransition(R.anim.leftoright, R.anim.rightoleft);   
              }
          });        
          insertPoint.addView(v, insertIndex, new LayoutParams(LayoutParams.FILL_PARENT,
                      LayoutParams.FILL_PARENT));
             ++ctr;
	      }		
	}
 	
    public void makeToast(String msg)
    {
		// Messages containing "session" or "system" in any case are suppressed, so the "System
		// error." toast below is never shown.
		if (!msg.toLowerCase().contains("session")&&	!msg.toLowerCase().contains("system")) 
		{
        Toast tost = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
        tost.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL, 0, 0);
        tost.show();
		}
    }
	private void getSKUs()
	{
		String targetURL = "";
		// Mode "IP" posts to getskus.php; any other mode posts to contacts.php on the same API
		// base URL.
		if (databank.getInstance(getApplication()).getMode().equalsIgnoreCase("IP"))
		{
			targetURL = databank.getInstance(getApplication()).getApiURL()+"getskus.php";
		}
		else
		{
			targetURL = databank.getInstance(getApplication()).getApiURL()+"contacts.php";	
		}
		
		RequestParams rp = new RequestParams(); 
		rp.add("sessionid", preferences.getString("sessionid",""));
		rp.add("tags","");
		Log.e("getSKUs", "newapi.getSKUs.target:"+targetURL);
		skuClient.setTimeout(TIMEOUT); 
		skuClient.post(targetURL,rp,new AsyncHttpResponseHandler() 
		{
			@Override
			public void onFinish()
			{
				super.onFinish();
				// onFinish runs after success or failure, so this dismisses the dialog shown in
				// onStart either way.
				if (pd!=null)
				{
					if (pd.isShowing())
					{
						pd.dismiss();
					}
				}		
			}
			@Override
            public void onStart()
			{
				super.onStart();
				// Indeterminate and not cancelable, so the user waits until onFinish or a failure
				// path dismisses it.
				pd = ProgressDialog.show(BuyCreditsActivity.this,
			            null,
			            "Getting SKUs. Please wait..",
			            true,
			            false,
			            null); 
            }
        	@Override
        	public void onSuccess(int statusCode, Header[] headers,byte[] response) 
        	{
    	        String jsonresp=utils.Stringify(response).replace("\n","");
    	        Log.e("getSKUs", "newapi.getSKUs.response.success:"+jsonresp);	        

	        	// Defaults to "failed", so a reply that cannot be parsed falls through to the
	        	// error branch.
	        	String resultcode="failed";
	        	JSONObject json;
	        	String credits="";
	        	JSONArray skus=null;
				try 
				{
					// Expected shape: a Result object with Successful and ErrorCode, plus
					// OMTCredits and TopupSKUs. If any key is missing, the fallback reads
					// Successful at the top level, leaving skus null and credits empty; resultcode
					// keeps whatever the first block read unless the fallback overwrites it.
					json = new JSONObject(jsonresp);
					resultcode=json.getJSONObject("Result").getString("Successful");
					String error_code = json.getJSONObject("Result").getString("ErrorCode");
					credits = json.getString("OMTCredits");
					skus=json.getJSONArray("TopupSKUs");
				}
				catch (JSONException e1) 
				{
					try 
					{
						json = new JSONObject(jsonresp);
						resultcode=json.getString("Successful");
						String error_code = json.getString("ErrorCode");
					} 
					catch (JSONException e)
					{	
						makeToast("System error.");
					}
				}
				if (resultcode.equalsIgnoreCase("true"))
				{
					// When skus is null the list stays empty and the redraw removes every button.
					databank.getInstance().omtchips.clear();
					//rebuild the chip list and download the payment logos.
					try
					{
						if (null!=skus)
	    				{
	    					for (int i=0;i<skus.length();i++)
	    					{
	    						JSONObject sku = skus.getJSONObject(i);
	    						JSONArray methods = sku.getJSONArray("TopupMethods");
	    						OmtChip chip = new OmtChip(sku.getString("TopupSKUName"), sku.getString("TopupSKUCode"));
	    						for (int y=0;y<methods.length();y++)
	    						{
	    							JSONObject method = methods.getJSONObject(y);
	    							OmtPayment payment = new OmtPayment(method.getString("TopupMethodName"), method.getString("TopupMethodCode"));
	    							payment.logo = method.getString("LogoURL");	    							
	    							// One asynchronous download per method, written to the files
	    							// directory under the URL's last path segment.
	    							DownloadLogo(BuyCreditsActivity.this.getApplication(),method.getString("LogoURL"));
	    							JSONArray currencies = method.getJSONArray("Currencies");
	    							for (int x=0;x<currencies.length();x++)
	    							{
	    								
	    								OmtCurrency currency = new OmtCurrency();
	    								currency.name=currencies.getJSONObject(x).getString("CurrencyName");
	    								currency.code=currencies.getJSONObject(x).getString("CurrencyCode");
	    								payment.currencies.add(currency);
	    							}
	    							chip.methods.add(payment);
	    						}
	    						databank.getInstance().omtchips.add(chip);
	    					}
	    				}	
						// An exception partway through leaves omtchips holding only the chips
						// added so far and skips this redraw.
						drawDenominations();
					}
					catch (Exception e)
					{
				        Log.e("SKUexception", "SKUexception:"+e.getMessage());
					}
			        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
                    Date date = new Date(timestamp.getTime());
                    // Pattern gives a 12-hour time with an AM/PM marker; the result is what the
                    // balance text shows.
                    SimpleDateFormat dt1 = new SimpleDateFormat("MMM dd, yyyy hh:mma");

	                // Stored even when empty; commit writes synchronously, so the preference reads
	                // below see the new values.
	                editor.putString("credits",credits);
	                editor.putString("creditsdate",dt1.format(date));
		            editor.commit();
			
		    	    text.setText("Your balance as of "+preferences.getString("creditsdate","")+" is\n "+preferences.getString("credits","")+" OMT Credits");
				  
				}
				else
				{
					// Dismissed here before leaving; onFinish checks isShowing, so a second
					// dismiss is avoided.
					if (pd!=null)
					{
						if (pd.isShowing())
						{
							pd.dismiss();
						}
					}	
					
					makeToast("Service currently unavailable. Please try again later.");
					onBackPressed();
				}
        	}
 		   @Override
       	   public void onFailure(int statusCode, Header[] headers,byte[] errorResponse, Throwable e) 
		   {
     	      if (pd!=null)
			  {
			      if (pd.isShowing())
			      {
			          pd.dismiss();
			      }
			   }	
		   	String jsonresp;
			makeToast("Please check your internet connection.");
            jsonresp=utils.Stringify(errorResponse);
	        Log.e("getSKUs", "newapi.getSKUs.response.failure:"+jsonresp);	 
	        onBackPressed();
   	       }
     });
}
  
  /**
   * Derives the target file from the URL: the text after the last '/' under the app's files
   * directory, so ".../img/logo1.png" becomes filesDir + "/logo1.png". Its own callbacks are
   * empty; DownloadLogo overrides them.
   */
  private class LogoDownloadHandler extends BinaryHttpResponseHandler
  {
	 String url = "";
	 String filename = "";
	 String path = "";
	 Context ctx = null;
	 
	 public LogoDownloadHandler(Context context, String url)
	 {
		 this.url=url;
		 ctx=context;
   	     // With no '/', lastIndexOf gives -1, so the whole URL becomes the file name.
   	     filename = url.substring((url.lastIndexOf('/'))+1,url.length());
	     path = context.getFilesDir().getAbsolutePath()+"/"+filename;	     
	 }
	 @Override
	 public void onFailure(int statusCode, Header[] headers,byte[] errorResponse, Throwable e)
	 {
	 }
	 @Override
	 public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) 
	 {
    }
 }
  
  /**
   * Uses a fresh client per logo so downloads run independently; the handler gets this activity as
   * its context.
   */
  private void DownloadLogo(Context ctx,String url)
  {
	  AsyncHttpClient client = new AsyncHttpClient();
	  client.get(url, new LogoDownloadHandler(this,url)
      {
	     @Override
	     public void onSuccess(int statusCode, Header[] headers,byte[] bytes) 
	     {
         Log.e("DownloadLogo", "DownloadLogo:"+path);
         try
         {
             // Overwrites any existing file, so two URLs with the same last segment share a path
             // and the later write wins; write errors are only printed.
             OutputStream f = new FileOutputStream(new File(path));  
          	 f.write(bytes);
     		 f.close();	
         } 
         catch (Exception e) 
         {
     	   e.printStackTrace();
         }
	   }
	   @Override
	   public void onFailure(int statusCode, Header[] headers,byte[] errorResponse, Throwable e)
	   {

	   }
   });
  }
}
