package com.quadelia.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.quadelia.database.LoginManager;
import com.quadelia.singletons.databank;
import com.quadelia.utilities.Log;

import cz.msebera.android.httpclient.Header;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Launch screen. It either refreshes the server session or goes straight on to
 * ContactsTabsActivity. Either way it ends by calling next().
 */
public class SplashActivity extends Activity{
 
SharedPreferences.Editor editor;
SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
        Boolean needmenu = true;
        
      //if NO navbar and NO-menubutton
        
  	  	try
  	  	{
  	  		// On platforms without this method, the NoSuchMethodError is caught and needmenu keeps
  	  		// its default of true.
  	  		needmenu = ViewConfiguration.get(this).hasPermanentMenuKey();
  	  	}
  	  	catch (NoSuchMethodError e) {}
  	  	
        // Window features must be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.splash);        
        RelativeLayout splash = (RelativeLayout)findViewById(R.id.splash);
        splash.setVisibility(View.VISIBLE);
        // The splash is made clickable, but taps on it do nothing.
        splash.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
              //disabled
            }
        });
        
      //create Preferences
          preferences = getSharedPreferences("settings", 0);
          editor = preferences.edit();
          
          // Times are in seconds, the same unit relogin() stores in "lastrelogin". 3300 s is 55
          // minutes. On a first launch lastLogin is 0, so a relogin always happens. Example: last
          // 1000, now 4400 gives 3400 > 3300, so relogin.
          Long loginTimeStamp = System.currentTimeMillis()/1000;
          Long lastLogin = preferences.getLong("lastrelogin", 0);
          
          Log.e("NEWAPI","NEWAPI.splash.relogin.times:"+loginTimeStamp+"-"+lastLogin+"="+(loginTimeStamp-lastLogin));
          if((loginTimeStamp-lastLogin)>3300)
          {  
         	 relogin();
          }
          else
          {
         	 next();
          }
    }
    

    
    /**
     * Posts the stored credentials to createsession.php. next() is called from onFinish, so the
     * app moves on whether the request succeeds, is rejected or fails.
     */
    public void relogin()
    {
		//1. GET STORED CREDENTIALS===========
			String usernameTxt = preferences.getString("userlogin", "");
		    String passwordTxt = preferences.getString("userpassword", "");
		//2. SETUP SECRETHASH===========
			Date date = new Date();
			//format of the date 
			SimpleDateFormat dateFormatGmt = new SimpleDateFormat("yyyyMMddHH");
			// The stamp is hour-granular and in GMT, so every device produces the same value
			// within one GMT hour whatever its own zone. Both hashes below embed it.
			dateFormatGmt.setTimeZone(TimeZone.getTimeZone("GMT"));
			final String now =dateFormatGmt.format(date);
			   
	        String appcode = databank.getInstance().getAppCode();
	        String appsecret = databank.getInstance().getAppSecret();
	        // secrethash = sha1(now + sha1(appcode + appsecret)). pass = sha1(now + sha1("MOBILE"
	        // + login + password)). The password field carries only this hash, never the stored
	        // password text.
	        String secrethash =  databank.getInstance().sha1Hash(now+databank.getInstance().sha1Hash(appcode+appsecret));
	        String pass = databank.getInstance().sha1Hash(now+databank.getInstance().sha1Hash("MOBILE"+usernameTxt+passwordTxt));
	        String targetURL = databank.getInstance().getApiURL().trim()+"createsession.php";
	        
	        RequestParams rp = new RequestParams();
	        rp.add("username", "");
			rp.add("loginprovider", "");
	        rp.add("login", usernameTxt.trim());
			rp.add("password", pass);
			rp.add("devicecode", preferences.getString("devicecode",""));
			rp.add("appcode", databank.getInstance().getAppCode());
			rp.add("secrethash", secrethash);
			rp.add("majorapiversion", databank.getInstance().getAPIMajorVersion());
			rp.add("minorapiversion", databank.getInstance().getAPIMinorVersion());
			rp.add("tags", "");
			
			Log.e("NEWAPI","NEWAPI.splash.relogin.RP:"+targetURL);
			
	      //do api object request
			AsyncHttpClient client = new AsyncHttpClient();  
	        client.post(targetURL, rp, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
			byte[] resp) {
			// called when response HTTP status is "200 OK"
			
			String response = databank.getInstance().Stringify(resp);
			Log.e("NEWAPI","NEWAPI.splash.relogin.response:"+statusCode);
			
			try{
			  String possibleaccesscodes ="";
				  JSONArray acArray = null;
				JSONObject json = new JSONObject(response);
		        try {
		        	// PossibleIncomingAccessCodes is optional. If it is absent,
		        	// possibleaccesscodes stays "" and is stored as "".
		        	possibleaccesscodes = json.getJSONArray("PossibleIncomingAccessCodes").toString();
		        	acArray = json.getJSONArray("PossibleIncomingAccessCodes");
	        		  
		         }catch(Exception e){}
		         
        		// These keys are required. If any is missing, a JSONException is thrown, its
        		// message is toasted, and nothing is stored.
        		String status = json.getJSONObject("Result").getString("Successful");
        		String message = json.getJSONObject("Result").getString("Message");
        		String errorcode = json.getJSONObject("Result").getString("ErrorCode");  
        		String sessionid = json.getString("SessionID");
        		String topupurl = json.getString("TopupSKUURL");
        		String servertimezone = json.getString("ServerTimeZone");
        		
        		Log.e("NEWAPI","NEWAPI.splash.relogin.servertimezone:"+servertimezone);
				Log.e("NEWAPI","NEWAPI.splash.relogin.topupurl:"+topupurl);
				
        		// ErrorCode "8" skips both branches: nothing is written and nothing is cleared.
        		// next() still runs from onFinish.
        		if(!errorcode.equalsIgnoreCase("8"))
				{ 
	        		if(status.toString().equalsIgnoreCase("true"))
	        		{	        			
	        			editor.putString("possibleaccesscodes", possibleaccesscodes);
	        			editor.putString("sessionid", sessionid);	  
	        			editor.putString("servertimezone", servertimezone);							        			
	        			editor.putString("topupurl", topupurl);					        			
	        			editor.commit();
	        			
	        			
	        			editor.putString("sessionobject", response);
	        			// lastrelogin is written only on success, so a failed or rejected attempt
	        			// is retried on the next launch.
	        			editor.putLong("lastrelogin", (System.currentTimeMillis()/1000));
	        			
	        			editor.commit();
	        			
	        			
	        			LoginManager lm = new LoginManager(SplashActivity.this);
	        			// These are the same stored credentials that were hashed for the request.
	        			lm.signIn(preferences.getString("userlogin", ""), preferences.getString("userpassword", ""));
	        			
	        		}
	        		else
	        		{
	        			// Rejection path: sign out, wipe application data, then wipe preferences.
	        			// On the next launch lastrelogin is 0 and the credentials are empty.
	        			Toast.makeText(SplashActivity.this, "Authentication Error. API rejected user.", Toast.LENGTH_LONG).show();
		        		LoginManager lm = new LoginManager(SplashActivity.this);
						lm.signout();
						try{
							databank.getInstance(getApplication()).clearApplicationData();
						}catch(Exception e){
							Toast.makeText(SplashActivity.this, "clearApplicationData:"+e.getMessage(), Toast.LENGTH_LONG).show();
						}catch(Error ee){
							Toast.makeText(SplashActivity.this, "clearApplicationData:"+ee.getMessage(), Toast.LENGTH_LONG).show();
						}
						
	        			// On commit the editor applies clear() before any puts, whatever the call
	        			// order. Afterwards the preferences hold only usercode = "".
	        			editor.putString("usercode", "");
						editor.clear();
						editor.commit();
	        		}
				}
        		
	        	 
	         }  catch (JSONException e) 
			  {Toast.makeText(SplashActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();}
			}
			
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
			byte[] errorResponse, Throwable e) {
			// called when response HTTP status is "4XX" (eg. 401, 403, 404)
				String response = databank.getInstance().Stringify(errorResponse);
				// Failures are only logged. Preferences are untouched and onFinish still continues
				// to next().
				Log.e("NEWAPI","NEWAPI.splash.relogin.failure:"+response);
			 
			}
			
			@Override
			public void onFinish() {
			// This method is called once the HTTP request is completed.
				super.onFinish();
				Log.e("NEWAPI","NEWAPI.splash.relogin.onfinish:");
				// onFinish runs after either onSuccess or onFailure. On success the preferences
				// have already been committed by this point.
				next();
			}
	        });
    }
    

    /**
     * Forwards the MODE extra only when the incoming intent has one.
     */
    private void next()
    {
    	final Intent myIntent =  new Intent(SplashActivity.this, ContactsTabsActivity.class);
    	
    	android.util.Log.e("GROUPEVENT","GROUPEVENT.splash: "+getIntent().getStringExtra("MODE"));
        if(getIntent().getStringExtra("MODE")!=null)
        {
        	myIntent.putExtra("MODE", getIntent().getStringExtra("MODE"));
        	
        }
        
        startActivity(myIntent);
        overridePendingTransition(R.anim.leftoright, R.anim.rightoleft);
        // Finishing removes the splash from the back stack, so Back does not return to it.
        finish();
       
     }
}
