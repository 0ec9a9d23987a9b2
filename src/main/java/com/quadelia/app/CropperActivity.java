/*
 * Shows an HTML image cropper from the app's assets in a WebView and hands the cropped result back
 * through a shared singleton. The image to crop is read as a string from the passdata preferences
 * under IMAGEDATA and passed URL-encoded in the page's data query parameter; the MODE extra picks
 * the cover-photo or round-avatar page. The page calls back through the object exposed as Android:
 * submitBase decodes a base64 data URL into a Bitmap, stores it in BITMAP_CACHE and closes the
 * screen, while closeActivity closes without storing. onCreate clears BITMAP_CACHE, so a bitmap
 * left by an earlier crop is gone before the page loads.
 */
package com.quadelia.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewConfiguration;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Toast;

import com.quadelia.singletons.databank;

import java.net.URLEncoder;

public class CropperActivity extends Activity {
	SharedPreferences passdata;
	SharedPreferences.Editor passeditor;
	@Override
	protected void onNewIntent(Intent intent) { 
		super.onNewIntent(intent);
		setIntent(intent);
	}
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Boolean hasPermanentMenuKey = false;
		try {
			hasPermanentMenuKey = ViewConfiguration.get(this).hasPermanentMenuKey();
		} catch( NoSuchMethodError x ) {
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cropperlayout);
		ImageView androidback = (ImageView)findViewById(R.id.androidback);
		androidback.setOnClickListener(new OnClickListener() {
		  @Override
		  public void onClick(View v) {
			  onBackPressed();
		  }
		});
		passdata = getSharedPreferences("passdata", Context.MODE_PRIVATE);
		passeditor = passdata.edit();
		  WebView wv = (WebView)findViewById(R.id.webView1);
			wv.setWebChromeClient(new WebChromeClient());
			wv.getSettings().setJavaScriptEnabled(true);
			wv.getSettings().setAllowFileAccess(true);
			wv.getSettings().setDomStorageEnabled(true);
			wv.clearCache(true);
			wv.clearHistory();
		  wv.addJavascriptInterface(new JavaScriptInterface(this), "Android");
		// MODE must be present, as a missing extra gives null and this call throws; a value
		// matching neither mode loads no page.
		if (getIntent().getStringExtra("MODE").equalsIgnoreCase("COVERPHOTO")) {
		wv.loadUrl("file:///android_asset/cropper-master/cropperv2.html?data="+URLEncoder.encode(passdata.getString("IMAGEDATA", "")));
		}
		if (getIntent().getStringExtra("MODE").equalsIgnoreCase("AVATAR")) {
			wv.loadUrl("file:///android_asset/cropper/crop-a-round-image.html?data="+URLEncoder.encode(passdata.getString("IMAGEDATA", "")));
		}
		databank.getInstance().BITMAP_CACHE = null;
	}
	public void makeToast(final String msg) {
		// Drops any message mentioning session or system, in any case; the duration 1 is the value
		// of LENGTH_LONG.
		if (!msg.toLowerCase().contains("session") && !msg.toLowerCase().contains("system")) {
			Toast tost = Toast.makeText(getApplicationContext(), msg, 1);
			tost.show();
		}
	}
	public  class JavaScriptInterface {
		Context mContext;
		JavaScriptInterface(Context c) {
			mContext = c;
		}
		@JavascriptInterface
		public void submitBase(String encodedString) {
			// strip the data URL prefix before decoding
			byte[] decodedString = Base64.decode(encodedString.substring(encodedString.indexOf(",") + 1), Base64.NO_WRAP);
			Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
			// Runs on a WebView background thread, so only the cache is set here and closing is
			// posted to the UI thread.
			databank.getInstance().BITMAP_CACHE = decodedByte;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					onBackPressed();
				}
			});	
		}
		@JavascriptInterface
		public void closeActivity(String encodedString) {
			runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onBackPressed();
					}
				});	
		}
	}
}
