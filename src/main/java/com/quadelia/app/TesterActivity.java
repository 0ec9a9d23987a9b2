/*
 * Displays the contactstabsandchat_tester layout with its chatscreen view made visible and no
 * title bar; it has no other behaviour.
 */
package com.quadelia.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.widget.RelativeLayout;

public class TesterActivity extends Activity{
 
 
    @SuppressLint("NewApi") 
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        long startTime=System.currentTimeMillis();
        
        Boolean needmenu = true;
        
      //if NO navbar and NO-menubutton
        
  	  	try
  	  	{
  	  		// NoSuchMethodError is caught for platforms that lack hasPermanentMenuKey.
  	  		needmenu = ViewConfiguration.get(this).hasPermanentMenuKey();
  	  	}
  	  	catch (NoSuchMethodError e) {}
  	  	
    	// The title is removed before super.onCreate and setContentView, because window features
    	// must be set before content is added.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
	    super.onCreate(savedInstanceState);
        setContentView(R.layout.contactstabsandchat_tester);
         
        RelativeLayout splash = (RelativeLayout)findViewById(R.id.chatscreen);
        splash.setVisibility(View.VISIBLE);
    }
   
}
