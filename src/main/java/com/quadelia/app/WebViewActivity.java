/*
 * Shows one of three bundled HTML pages, Terms, Privacy or About, with a matching title. The page
 * is chosen by the WHERE intent extra, and a back arrow closes the screen.
 */
package com.quadelia.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

public class WebViewActivity extends Activity {
	
	@Override
    protected void onResume() {
    	super.onResume();
    }
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Boolean hasMenuKey=true;
		
		try {
		    hasMenuKey = ViewConfiguration.get(this).hasPermanentMenuKey();
		} catch (NoSuchMethodError e) {}
		
		// Must precede setContentView, since window features cannot be requested once content is
		// set.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.webview);
		
		ImageView back = (ImageView) findViewById(R.id.imageView1);
		back.setOnClickListener(new View.OnClickListener() {
		  public void onClick(View v) {
			  onBackPressed();
			  }
		  });
		
		TextView title = (TextView) findViewById(R.id.textView1);
		WebView web = (WebView) findViewById(R.id.webView1);
	    
	    WebSettings settings = web.getSettings(); // enable javascript
	    // A wide viewport with overview mode scales the page to fit the screen width.
	    settings.setUseWideViewPort(true);
	    settings.setLoadWithOverviewMode(true);	    
		settings.setJavaScriptEnabled(true); 
		settings.setAllowFileAccess(true); 
		
		// The intent must carry WHERE. Each check runs on its own, so an unmatched value leaves
		// the page blank and the title unchanged.
		if(getIntent().getStringExtra("WHERE").equalsIgnoreCase("TERMS")) { title.setText("Terms of Use");
			web.loadUrl("file:///android_asset/termsfull.html"); }
		if(getIntent().getStringExtra("WHERE").equalsIgnoreCase("PRIVACY")) { title.setText("Privacy");
			web.loadUrl("file:///android_asset/privacyfull.html"); }
		if(getIntent().getStringExtra("WHERE").equalsIgnoreCase("ABOUT")) { title.setText("About txtxt");
			web.loadUrl("file:///android_asset/about.html"); }
	    
	}
	
    @Override
    public void onBackPressed() {
        // finish closes the screen, and the transition override that follows plays the slide-out
        // animation.
        finish();
        overridePendingTransition(R.anim.leftorightend, R.anim.rightoleftend);
    }

}
