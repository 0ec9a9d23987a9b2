/*
 * Shows the splash layout, then uses the stored time of the last session refresh to decide whether
 * to refresh the server session before opening the contacts tabs screen. onCreate reads
 * "lastrelogin" from the "settings" preferences and compares it, in seconds, with the current
 * time. relogin() hands next() to databank as a callback, while the short path calls next()
 * directly. next() forwards an optional MODE extra to ContactsTabsActivity and finishes the
 * splash.
 */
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
  	  		// hasPermanentMenuKey may be missing on older platforms, so NoSuchMethodError is
  	  		// caught and needmenu keeps its default of true.
  	  		needmenu = ViewConfiguration.get(this).hasPermanentMenuKey();
  	  	}
  	  	catch (NoSuchMethodError e) {}
  	  	
        // Window features must be requested before content is set, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.splash);        
        RelativeLayout splash = (RelativeLayout)findViewById(R.id.splash);
        splash.setVisibility(View.VISIBLE);
        // An empty listener still makes the view clickable, so taps on the splash are absorbed
        // without effect.
        splash.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
              //disabled
            }
        });
        
      //create Preferences
          preferences = getSharedPreferences("settings", 0);
          editor = preferences.edit();
          
          Long loginTimeStamp = System.currentTimeMillis()/1000;
          // lastrelogin defaults to 0 when absent, so the first run gives a gap far above the
          // threshold and takes the relogin path.
          Long lastLogin = preferences.getLong("lastrelogin", 0);
          
          Log.e("NEWAPI","NEWAPI.splash.relogin.times:"+loginTimeStamp+"-"+lastLogin+"="+(loginTimeStamp-lastLogin));
          // 3300 seconds is 55 minutes; for example, now 10000 and last 6000 gives 4000 > 3300, so
          // the session is refreshed, while a gap of exactly 3300 goes straight to next().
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
     * Refreshes the server session (databank.relogin), then goes on to next().
     */
    public void relogin()
    {
    	// next() runs only when databank invokes the callback, so navigation waits for the
    	// refresh.
    	databank.getInstance(getApplication()).relogin(this, new Runnable() {
    		public void run() {
    			next();
    		}
    	});
    }
    

    private void next()
    {
    	final Intent myIntent =  new Intent(SplashActivity.this, ContactsTabsActivity.class);
    	
    	android.util.Log.e("GROUPEVENT","GROUPEVENT.splash: "+getIntent().getStringExtra("MODE"));
        // MODE is copied only when present, so ContactsTabsActivity receives no MODE key
        // otherwise.
        if(getIntent().getStringExtra("MODE")!=null)
        {
        	myIntent.putExtra("MODE", getIntent().getStringExtra("MODE"));
        	
        }
        
        startActivity(myIntent);
        overridePendingTransition(R.anim.leftoright, R.anim.rightoleft);
        // Finishing removes the splash from the back stack, so Back from the contacts screen does
        // not return here.
        finish();
       
     }
}
