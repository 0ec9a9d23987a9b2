/*
 * Runs the phone-verification waiting screen. While a verification service waits for an SMS code,
 * it shows a thirteen-page image slideshow that advances every five seconds, a local onboarding
 * web page with a JavaScript bridge, and a form for entering the code by hand. It talks to the
 * service only through broadcasts limited to this package: it sends the typed code and a login
 * request, and one receiver handles login results, auto-filled codes and the code check result.
 * Progress is kept as string flags in the "settings" SharedPreferences, and the
 * "verificationstart" timestamp decides when the resend button becomes usable. onCreate must fill
 * URLS before building the pager adapter, because the adapter's page count is read from it.
 */
package com.quadelia.app;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.quadelia.customclasses.BaseSampleActivity;
import com.quadelia.database.LoginManager;
import com.quadelia.services.VerificationService;
import com.quadelia.singletons.databank;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.IconPagerAdapter;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class VerificationWebViewActivity extends BaseSampleActivity {

	
	/**
	 * Starts true and turns false once the user submits a code; the slide loop reopens the
	 * manual-entry overlay at the end of a cycle only while this is still true.
	 */
	boolean hasNotSubmittedVerificationCode = true;
	TextView mobile;

	@Override
	protected void onDestroy() {
		Log.e("MONITORMAIN", "MONITORMAIN: VerificationActivity.onDestory()");
		super.onDestroy();
		// pd may be null or already closed here, so any failure is ignored.
		try{pd.dismiss();}catch(Exception ee){}
		
		// Turns "hasstartoriented", set by startOrientation after an accepted code, into
		// "hasoriented" as the screen is destroyed.
		if(preferences.getString("hasstartoriented", "").equalsIgnoreCase("true")){
			try{
				editor.putString("hasoriented", "true");
				editor.commit();
			}catch(Exception ovi){}
		}
		
		// Both repeating loops re-post themselves, so they must be removed here or they would keep
		// firing after the activity is gone.
		try{resendhandler.removeCallbacksAndMessages(null);}catch(Exception ee){}
		// Wrapped because registration in onCreate is itself inside a try and may not have
		// happened.
		try{unregisterReceiver(updatereceiver);}catch(Exception e){}
		try{slidehandler.removeCallbacks(sliderunable);}catch(Exception e){}
		
		try{resendhandler.removeCallbacks(updateData);}catch(Exception ee){}
		
		// The waiting notification 4231 is removed only when the user cancelled and
		// "verificationstart" was cleared; otherwise it stays so the user can get back to this
		// screen.
		if(cancelling){
			if(preferences.getString("verificationstart", "").equalsIgnoreCase("")){
				try{
					((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).cancel(4231);
				}catch(Exception ex){}
			}
		}
	}
	BroadcastReceiver updatereceiver;
	FrameLayout disabler;
	ProgressDialog pd;
	@Override
	protected void onPause() {
		super.onPause();
		Log.e("MONITORMAIN", "MONITORMAIN: VerificationActivity.onPause()");
		// The notification is skipped only when the user cancelled and "verificationstart" is
		// empty; every other pause posts it.
		if(!cancelling){
			showNotification();
		}else{
			if(preferences.getString("verificationstart", "").equalsIgnoreCase("")){
				
			}else{
				showNotification();
			}
		}
		
		
		// Stops the once-a-second updateData loop; onResume creates and posts a new one.
		try{resendhandler.removeCallbacksAndMessages(null);}catch(Exception ee){}
	}
	
	/**
	 * Rebuilt on every onResume; removed in onPause and onDestroy.
	 */
	Runnable updateData;
	@Override
	protected void onResume() {
		super.onResume();
		Log.e("MONITORMAIN", "MONITORMAIN: VerificationActivity.onResume()");
		
		updateData = new Runnable() {
			@Override
			public void run() {
				Log.e("updateData", "updateData fired!");
				try{
					// With "verificationstart" set 121000 ms ago, 121000 > 120000 and the button
					// turns blue; an empty or non-numeric value makes parseLong throw, which is
					// only logged.
					if((System.currentTimeMillis() - Long.parseLong(preferences.getString("verificationstart", ""))) > TIMEOUT){
						resendactivation.setVisibility(View.VISIBLE);
						resendactivation.setBackgroundResource(R.drawable.roundedblue);
					}
				}catch(Exception ee){
					Log.e("updateData", "updateData.error:"+ee.getMessage());
				}
	             // The re-post sits outside the try, so the loop keeps running once a second even
	             // when the check throws.
	             resendhandler.postDelayed(updateData, 1000);
			}
		};
		
		resendhandler.postDelayed(updateData, 1000);
		
		try{
			((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).cancel(100);
		}catch(Exception ex){}
		
		
		// Hides the menu bar, which this screen does not use.
		LinearLayout j = ((LinearLayout)findViewById(R.id.menubar));
		j.setVisibility(View.GONE);
				
		// A local variable that shadows the resend field, looked up again so the button is visible
		// on every resume.
		Button resend = (Button)findViewById(R.id.button1);
		resend.setVisibility(View.VISIBLE);
		
		try{
			if((System.currentTimeMillis() - Long.parseLong(preferences.getString("verificationstart", ""))) > TIMEOUT){
				resendactivation.setVisibility(View.VISIBLE);
			}
		}catch(Exception ee){}
		
	}


	static ImageView slide;
	static WebView webslide;
	static WebView externalslide;
	/**
	 * Two minutes in milliseconds; it gates both resend checks and is also the HTTP timeout in
	 * getSlides.
	 */
	int TIMEOUT = 120000;

	/**
	 * Static, so it is shared by every instance; its size sets the adapter's page count and the
	 * point where the slide loop wraps.
	 */
	static List<OMTSlide> URLS = new ArrayList<VerificationWebViewActivity.OMTSlide>();
	@SuppressWarnings("unused")
	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		
		// Cleared first so that creating the activity again does not add the same thirteen slides
		// a second time.
		URLS.clear();
		
		URLS.add(new OMTSlide("file:///android_asset/slides/txt1.html",5000));
		URLS.add(new OMTSlide("file:///android_asset/slides/txt2.html",5000));
		URLS.add(new OMTSlide("file:///android_asset/slides/txt3.html",5000));
		URLS.add(new OMTSlide("file:///android_asset/slides/txt4.html",5000));
		URLS.add(new OMTSlide("file:///android_asset/slides/txt5.html",5000));
		URLS.add(new OMTSlide("file:///android_asset/slides/txt6.html",5000));
		URLS.add(new OMTSlide("file:///android_asset/slides/txt7.html",5000));
		
		URLS.add(new OMTSlide("file:///android_asset/slides/txt8.html",5000));
		URLS.add(new OMTSlide("file:///android_asset/slides/txt9.html",5000));
		URLS.add(new OMTSlide("file:///android_asset/slides/txt10.html",5000));
		URLS.add(new OMTSlide("file:///android_asset/slides/txt11.html",5000));
		URLS.add(new OMTSlide("file:///android_asset/slides/txt12.html",5000));
		URLS.add(new OMTSlide("file:///android_asset/slides/txt13.html",5000));

		super.onCreate(savedInstanceState);

		Log.e("MONITORMAIN", "MONITORMAIN: VerificationActivity.onCreate()");
		
		Boolean hasMenuKey = true;
		
		try{
			hasMenuKey = ViewConfiguration.get(VerificationWebViewActivity.this).hasPermanentMenuKey();
		}catch(NoSuchMethodError e){
			// No menu key
		}
		
		//MUST BE ABOVE setContentView
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// preferences and editor are shared by every handler in this class; each write is followed
		// by commit.
		preferences = getSharedPreferences("settings", 0);
		editor = preferences.edit();
		
		// Because this is written as "true" before the check below, the screen always opens with
		// the manual-entry overlay shown and the disabler hidden.
		editor.putString("autotimedout", "true");
		editor.commit();
		
		LoginManager lm = new LoginManager(this.getApplication());
		lm.init();
		// An already signed-in user who has reached the "hassuggested" step goes straight to the
		// contacts screen; the service is stopped and the method returns before any layout is set.
		if(lm.isSignedIn() && preferences.getString("hassuggested", "").equalsIgnoreCase("true")){
			Intent fl = new Intent(VerificationWebViewActivity.this,ContactsTabsActivity.class);
			fl.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
			startActivity(fl);
			overridePendingTransition(R.anim.leftorightend, R.anim.rightoleftend);
			// Marks the exit as a cancel so onPause and onDestroy treat the notification as
			// described there.
			cancelling = true;
			try{
				stopService(new Intent(VerificationWebViewActivity.this, com.quadelia.services.VerificationService.class));
			}catch(Exception ee){}
			finish();
			return;
		}else{
			PackageInfo pInfo = null;
			try {
				pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				// Used only for the window title; a missing package leaves the default title.
				setTitle("Quadelia v"+pInfo.versionName);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		
		setContentView(R.layout.waitlayout4_external);
		
		// Loads the onboarding page into the WebView and attaches the JavaScript bridge.
		setExternalSlides();
		
		overlay = (RelativeLayout)findViewById(R.id.overlay);
		manualoverlay = (RelativeLayout)findViewById(R.id.manualoverlay);
		mobile = (TextView)findViewById(R.id.mobile);
		
		disabler = (FrameLayout)findViewById(R.id.disabler);
		
		// Shows the saved "login" value in bold, or the placeholder text when none is stored.
		mobile.setText(fromHtml("<b>"+preferences.getString("login", "Your mobile number")+"</b> will receive an SMS<br>with a verification code"));
		
		// An empty listener still consumes taps, so while the disabler is visible the views under
		// it cannot be touched.
		disabler.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
			}
		});
		
		if(preferences.getString("autotimedout", "").equalsIgnoreCase("")){
			manualoverlay.setVisibility(View.GONE);
			disabler.setVisibility(View.VISIBLE);
		}else{
			Log.e("manualoverlay", "manualoverlay: onCreate");
			manualoverlay.setVisibility(View.VISIBLE);
			disabler.setVisibility(View.GONE);
		}
		
		resendactivation = (Button)findViewById(R.id.resend);
		resendactivation.setVisibility(View.VISIBLE);
		// Starts grey; updateData switches it to blue once TIMEOUT has passed.
		resendactivation.setBackgroundResource(R.drawable.roundedgrey);
		resendactivation.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only acts after TIMEOUT has passed since "verificationstart". Earlier taps, and
				// taps while it is empty, do nothing.
				if(preferences.getString("verificationstart", "").length() > 0 && (System.currentTimeMillis() - Long.parseLong(preferences.getString("verificationstart", ""))) > TIMEOUT){
					// Writes each verification flag empty, then clears the whole preferences file,
					// so nothing stored survives this path.
					cancelling = true;
					editor.putString("verificationstart", "");
					editor.putString("hasverified", "");
					editor.putString("hasuploaded", "");
					editor.putString("hassuggested", "");
					editor.putString("hasstartuploaded", "");
					editor.putString("autotimedout", "");
					editor.commit();
					
					editor.clear().commit();
					Intent intent = new Intent(VerificationWebViewActivity.this, MainActivity.class);
				  	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
				  	startActivity(intent);
				  	overridePendingTransition(R.anim.leftorightend, R.anim.rightoleftend);
				  	resendactivation.setText("Cancelling..");
					// Uses the resend field, which onCreate assigns before any tap can reach this
					// listener.
					resend.setText("  Cancelling..  ");
					
					try{
						stopService(new Intent(VerificationWebViewActivity.this, com.quadelia.services.VerificationService.class));
					}catch(Exception ee){}
					// Beyond the plain cancel on button1, this path also wipes application data
					// through databank.
					clearApplicationData();
					finish();
					return;
				}
			}
		});

		submittoken = (Button)findViewById(R.id.submittoken);
		submittoken.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A code made only of spaces counts as empty, because it is trimmed first.
				if(token.getText().toString().trim().length() <= 0){
					makeToast("Please enter confirmation code.");
				}else{
					
					// Posted to the field's queue so the keyboard is hidden after the current
					// click finishes.
					token.post(new Runnable() {
					    public void run() {
					        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				            imm.hideSoftInputFromWindow(token.getWindowToken(), 0);
					    }
					});

					Intent intentx = new Intent();
				  	intentx.setAction("OMT.SUBMIT.TOKEN");
				  	// setPackage keeps the broadcast inside this app, where the verification
				  	// service is expected to pick it up.
				  	intentx.setPackage(getPackageName());
				  	intentx.putExtra("token",token.getText().toString());
				  	sendBroadcast(intentx);
					
					// This dialog stays up until the receiver gets "OMT.SUBMIT.TOKEN.RESULT" and
					// dismisses it, or until the user cancels it.
					pd = ProgressDialog.show(VerificationWebViewActivity.this, null, "Checking code. Please wait..", true, true, null);
				  	
				  	hasNotSubmittedVerificationCode = false;
				}
			}
		});
		
		
		token = (EditText)findViewById(R.id.token);
		token.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		resend = (Button)findViewById(R.id.button1);
		resend.setVisibility(View.VISIBLE);
		// Cancels at any time with no TIMEOUT check; unlike resendactivation it leaves the rest of
		// the preferences and the application data in place.
		resend.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
					cancelling = true;
					editor.putString("verificationstart", "");
					editor.putString("hasverified", "");
					editor.putString("hasuploaded", "");
					editor.putString("hassuggested", "");
					editor.putString("hasstartuploaded", "");
					editor.putString("autotimedout", "");
					editor.commit();
					
					Intent intent = new Intent(VerificationWebViewActivity.this, MainActivity.class);
				  	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
				  	startActivity(intent);
				  	overridePendingTransition(R.anim.leftorightend, R.anim.rightoleftend);
					resend.setText("  Cancelling..  ");
					
					try{
						stopService(new Intent(VerificationWebViewActivity.this, com.quadelia.services.VerificationService.class));
					}catch(Exception ee){}
					finish();
					return;
			}
		});
		
		
		try{
			long z = System.currentTimeMillis() - Long.parseLong(preferences.getString("verificationstart", ""));
			if(z > TIMEOUT){
			}
			
		}catch(Exception e){}
		

		try{

			// The actions this screen reacts to; each is compared in turn in onReceive, so one
			// intent can match only its own branch.
			IntentFilter filetransferfilter = new IntentFilter();
			filetransferfilter.addAction("OMT.LOGIN.DONE");
			filetransferfilter.addAction("OMT.LOGIN.FAILED");
			filetransferfilter.addAction("OMT.LOGIN.BACK");
			filetransferfilter.addAction("OMT.LOGIN.TIMEDOUT");
			
			filetransferfilter.addAction("OMT.AUTOSMS.TIMEDOUT");
			
			filetransferfilter.addAction("OMT.LOGIN.TOKEN");
			
			filetransferfilter.addAction("OMT.SUBMIT.TOKEN.RESULT");
			
			// Every branch runs inside one try, so an exception in any step skips the rest of that
			// broadcast without crashing.
			updatereceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					
					String action = "";
					try{
						action = intent.getAction();
						
						Log.e("NEWAPI", "NEWAPI.UpdateReceiver.received:" + action);

						// Login failure and login timeout both leave the screen the same way as
						// the back key.
						if (action.equalsIgnoreCase("OMT.LOGIN.FAILED")) {
							VerificationWebViewActivity.this.onBackPressed();
						}

						if (action.equalsIgnoreCase("OMT.LOGIN.BACK")) {
						}
						
						if (action.equalsIgnoreCase("OMT.LOGIN.TIMEDOUT")) {
							VerificationWebViewActivity.this.onBackPressed();
						}
						
						if (action.equalsIgnoreCase("OMT.LOGIN.DONE")) {
						}
						
						if (action.equalsIgnoreCase("OMT.AUTOSMS.TIMEDOUT")) {
							// Shows manual entry only when "autotimedout" is not already "true";
							// onCreate and the slide loop both set it to "true".
							if (!preferences.getString("autotimedout", "").equalsIgnoreCase("true")) {
								Log.e("manualoverlay", "manualoverlay: OMT.AUTOSMS.TIMEDOUT");
								manualoverlay.setVisibility(View.VISIBLE);
								disabler.setVisibility(View.GONE);
							}
						}
						
						if(action.equalsIgnoreCase("OMT.LOGIN.TOKEN")){
							// GET THE VALUE SENT BY THE SERVICE
							try{
								// Fills the field with the code the service found; this branch
								// does not submit it.
								String token2 = intent.getStringExtra("token");
								token.setText(token2);
							}catch(Exception ee){}
						}
						
						if(action.equalsIgnoreCase("OMT.SUBMIT.TOKEN.RESULT")){
							// Closes the "Checking code" dialog that the submit button opened.
							pd.dismiss();
							String message = "";
							try{
								message = intent.getStringExtra("message");
							}catch(Exception ee){}
							
							// Any reply other than "OK" is shown to the user through makeToast,
							// which may still drop it.
							if(message.equalsIgnoreCase("OK")){
								// DO NOTHING
							}else{
								try{
									message = intent.getStringExtra("message");
									makeToast(message);
								}catch(Exception ee){}
							}

							// On an accepted code: go back to the first page, restart the slide
							// timer, record that orientation started, remove the waiting
							// notification, then run the same steps as the page's finished() call.
							if(message.equalsIgnoreCase("OK")){
								VerificationWebViewActivity.this.mPager.setCurrentItem(0,false);
								
								ProgressBar bar = (ProgressBar)findViewById(R.id.progress);
								
								resetSlideTimer();
								
								startOrientation();

								try{
									NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
									nm.cancel(4231);
								}catch(Exception ex){}				
								
								// Called directly on the main thread here rather than from the
								// page; the login request it broadcasts is the same either way.
								new JsInterface().finished();
							}

							
							Log.e("TOKENBROADCAST", "TOKENBROADCAST.action:"+action);
							Log.e("TOKENBROADCAST", "TOKENBROADCAST.message:"+message);
							
						}
					}catch(Exception ee){}
					
				}
				
				// Reloads the onboarding page and restarts the five-second cycle from zero;
				// clearing every message first leaves only one slide chain running.
				private void resetSlideTimer() {
					setExternalSlides();
					
					slidehandler.removeCallbacksAndMessages(null);
					
					slidehandler.postDelayed(sliderunable, 5000);
				}
				
			};
			// On API 33 and up the receiver is registered as not exported, so broadcasts from
			// other apps are not delivered to it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				registerReceiver(updatereceiver, filetransferfilter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				registerReceiver(updatereceiver, filetransferfilter);
			}
		}catch(Exception ee){}
		
		
		// The adapter reads URLS.size(), 13 here, when it is built.
		mAdapter = new CustomFragmentAdapter(getSupportFragmentManager());
		
		 mPager = (ViewPager)findViewById(R.id.pager);
        // Keeps one page on each side of the current one alive.
        mPager.setOffscreenPageLimit(1);
       mPager.setAdapter(mAdapter);

       mIndicator = (CirclePageIndicator)findViewById(R.id.indicator);
       mIndicator.setViewPager(mPager);
       
       slidehandler = new Handler();
       // Each tick either hides the intro overlay and shows page 0, or moves one page on. Starting
       // on page 0 with no overlay, page 12 comes at 60 s and the tick at 65 s wraps back to page
       // 0.
       sliderunable = new Runnable() {
			
			@Override
			public void run() {
				try{
					if(overlay.getVisibility() == View.VISIBLE){
						overlay.setVisibility(View.GONE);
						mPager.setCurrentItem(0, false);
					}else{
						if(mPager.getCurrentItem() < (URLS.size()-1)){
							mPager.setCurrentItem(mPager.getCurrentItem() + 1, false);
						}else{
							mPager.setCurrentItem(0, false);
							
				        	// Reaching the end of a cycle is what counts as the automatic timeout
				        	// for showing manual entry.
				        	editor.putString("autotimedout", "true");
				        	editor.commit();
				        	
				        	if(hasNotSubmittedVerificationCode){
				        		//will only show if timed out and they still haven't logged in
				        		Log.e("manualoverlay", "manualoverlay: hasNotSubmittedVerificationCode");
								manualoverlay.setVisibility(View.VISIBLE);
								disabler.setVisibility(View.GONE);
				        	}
				        	
						 	
						}
						
					}
				}catch(Exception ex){
				}finally{
					// In finally, so the loop keeps going even when a step throws; only onDestroy
					// or resetSlideTimer stops it.
					slidehandler.postDelayed(this, 5000);
				}
			}
		};
       slidehandler.postDelayed(sliderunable, 5000);

	}
	
	/**
	 * Posts an ongoing notification that is not auto-cancelled; tapping it starts this screen in a
	 * new, cleared task. It uses id 4231, the same id that onDestroy and the code-result branch
	 * cancel.
	 */
	private void showNotification() {
		
		
		NotificationManager mgr = 
			  (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		
		int icon = R.drawable.notificon;

		String alert = "Waiting verification from your network..";
		CharSequence icontent = "txt";
		
		Intent contentIntent = new Intent(this, VerificationWebViewActivity.class);
		contentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// FLAG_IMMUTABLE is required for PendingIntents on API 31 and up.
		PendingIntent intent = PendingIntent.getActivity(this, 0, contentIntent, PendingIntent.FLAG_IMMUTABLE);
		
			Notification.Builder builder = new Notification.Builder(this);
			builder.setAutoCancel(false);
			builder.setTicker("Waiting verification..");
			builder.setContentTitle(icontent);
			builder.setContentText(alert);
			builder.setSmallIcon(icon);
			builder.setContentIntent(intent);
			builder.setOngoing(true);
			builder.setNumber(1);
			
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
				// From Android O on, a notification must name a channel; the channel id comes from
				// a string resource.
				builder.setChannelId(getString(R.string.channel));
			}
			
			builder.build();
			// getNotification builds the Notification object that is actually posted.
			Notification newNote = builder.getNotification();
			
			mgr.notify(4231, newNote);

	}
	
	Boolean cancelling = false;

	RelativeLayout overlay;
	RelativeLayout manualoverlay;
	
	/**
	 * Messages containing "session" or "system", in any case, are dropped; everything else is
	 * shown as a short toast.
	 */
	public void makeToast(final String msg){
		if(msg.toLowerCase().contains("session") || msg.toLowerCase().contains("system")){
			//DO NOTHING EVEN IF CALLED
		}else{
			Toast tost = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT);
	        tost.show();
		}
		
	}

	Runnable dotRunnable;
	
	Handler dotHandler = new Handler();
	
	Runnable sliderunable;
	Handler slidehandler;
	
	/**
	 * Created when the activity is constructed, so its callbacks run on the main thread.
	 */
	Handler resendhandler = new Handler(); 

	CustomFragmentAdapter mAdapter;

	/**
	 * One slideshow page. Its position comes in as the "POS" string argument, and it shows a fixed
	 * image per position.
	 */
	public static class CustomFragment extends Fragment {

		private String KEY_CONTENT = "TestFragment:Content";

		private String mContent = "???";
		private int pos = 0;
		/**
		 * An instance method that returns a different, new fragment; the FragmentManager argument
		 * is not used.
		 */
		public CustomFragment newInstance(int position, FragmentManager fm) {
			CustomFragment f = new CustomFragment();

			Bundle bdl = new Bundle(1);
			bdl.putString("POS",""+position);
			f.setArguments(bdl);

			return f;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// mContent is only saved and restored; nothing shown here displays it.
			if ((savedInstanceState != null)
					&& savedInstanceState.containsKey(KEY_CONTENT)) {
				mContent = savedInstanceState.getString(KEY_CONTENT);
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			
			View v = null;
			String pos = getArguments().getString("POS");
			Log.e("EDITPROFILE", "EDITPROFILE.createView.POS:"+pos);
			
			// Positions "0" through "11" show txt1 through txt12; any other value, including 12,
			// shows txt13.
			if(pos.equalsIgnoreCase("0")){
				v =inflater.inflate(R.layout.imageslide, container, false);
				
				// slide is static, so it always points at the image of the most recently created
				// page.
				slide = (ImageView)v.findViewById(R.id.slide);

				slide.setImageResource(R.drawable.txt1);
			}else if(pos.equalsIgnoreCase("1")){
				v =inflater.inflate(R.layout.imageslide, container, false);

				slide = (ImageView)v.findViewById(R.id.slide);
				
				slide.setImageResource(R.drawable.txt2);
			}else if(pos.equalsIgnoreCase("2")){
				v =inflater.inflate(R.layout.imageslide, container, false);

				slide = (ImageView)v.findViewById(R.id.slide);

				slide.setImageResource(R.drawable.txt3);
			}else if(pos.equalsIgnoreCase("3")){
				v =inflater.inflate(R.layout.imageslide, container, false);

				slide = (ImageView)v.findViewById(R.id.slide);

				slide.setImageResource(R.drawable.txt4);
			}else if(pos.equalsIgnoreCase("4")){
				v =inflater.inflate(R.layout.imageslide, container, false);

				slide = (ImageView)v.findViewById(R.id.slide);
				
				slide.setImageResource(R.drawable.txt5);
			}else if(pos.equalsIgnoreCase("5")){
				v =inflater.inflate(R.layout.imageslide, container, false);

				slide = (ImageView)v.findViewById(R.id.slide);
				
				slide.setImageResource(R.drawable.txt6);
			}else if(pos.equalsIgnoreCase("6")){
				v =inflater.inflate(R.layout.imageslide, container, false);

				slide = (ImageView)v.findViewById(R.id.slide);
				
				slide.setImageResource(R.drawable.txt7);
			}else if(pos.equalsIgnoreCase("7")){
				v =inflater.inflate(R.layout.imageslide, container, false);

				slide = (ImageView)v.findViewById(R.id.slide);
				
				slide.setImageResource(R.drawable.txt8);
			}else if(pos.equalsIgnoreCase("8")){
				v =inflater.inflate(R.layout.imageslide, container, false);

				slide = (ImageView)v.findViewById(R.id.slide);
				
				slide.setImageResource(R.drawable.txt9);
			}else if(pos.equalsIgnoreCase("9")){
				v =inflater.inflate(R.layout.imageslide, container, false);

				slide = (ImageView)v.findViewById(R.id.slide);
				
				slide.setImageResource(R.drawable.txt10);
			}else if(pos.equalsIgnoreCase("10")){
				v =inflater.inflate(R.layout.imageslide, container, false);

				slide = (ImageView)v.findViewById(R.id.slide);
				
				slide.setImageResource(R.drawable.txt11);
			}else if(pos.equalsIgnoreCase("11")){
				v =inflater.inflate(R.layout.imageslide, container, false);

				slide = (ImageView)v.findViewById(R.id.slide);
				
				slide.setImageResource(R.drawable.txt12);
			}else{
				v =inflater.inflate(R.layout.imageslide, container, false);

				slide = (ImageView)v.findViewById(R.id.slide);
				
				slide.setImageResource(R.drawable.txt13);
			}
			
			return v;
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			outState.putString(KEY_CONTENT, mContent);
		}
	}

	

	

	/**
	 * Feeds the ViewPager and the circle indicator. The page count is fixed from URLS when the
	 * adapter is built.
	 */
	@SuppressWarnings("deprecation")
	public class CustomFragmentAdapter extends FragmentPagerAdapter implements
			IconPagerAdapter {
		int[] ICONS = new int[]{};

		private int mCount = URLS.size();
		FragmentManager fm;

		public CustomFragmentAdapter(FragmentManager fm) {
			super(fm);
			this.fm = fm;
			mCount = URLS.size();
		}

		@Override
		public Fragment getItem(int position) {
			// FragmentPagerAdapter calls this only when no fragment exists yet for that position,
			// so each page is built once and then reused.
			return new CustomFragment().newInstance(position, this.fm);
		}

		@Override
		public int getCount() {
			return mCount;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return "";
		}

		@Override
		public int getIconResId(int index) {
			return ICONS[index % ICONS.length];
		}

		public void setCount(int count) {
			// Only counts from 1 to 10 are accepted; anything else is ignored and the current
			// count stays.
			if (count > 0 && count <= 10) {
				mCount = count;
				notifyDataSetChanged();
			}
		}

	}
	/**
	 * Fetches a remote JSON slide list, using TIMEOUT as the client timeout. A dialog that cannot
	 * be cancelled is shown when the request starts and closed on finish or failure. A successful
	 * reply with a "slides" array rebuilds the adapter and rebinds the pager and indicator.
	 */
	private void getSlides(){

		String targetURL = "http://static.slides.example/resources/webslides.json";

		AsyncHttpClient client = new AsyncHttpClient();
		
		final RequestParams rp = new RequestParams();

		Log.e("getSlides", "newapi.getSlides.start");
		
		client.setTimeout(TIMEOUT);
		client.get(targetURL,rp, new AsyncHttpResponseHandler() {

			@Override
			public void onFinish() {
				super.onFinish();

				if (pd != null) {
					if (pd.isShowing()) {
						pd.dismiss();
					}
				}
			}

			@Override
			public void onStart() {
				super.onStart();
				pd = ProgressDialog.show(VerificationWebViewActivity.this, null, "Setting up. Please wait..", true, false, null);

			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				// The response bytes are turned into text by databank, and newlines are removed
				// before the JSON is parsed.
				String response = databank.getInstance().Stringify(responseBody).replace("\n","");

				Log.e("getSlides", "newapi.getSlides.response.success:"+response);
				
				try {
					JSONObject jObject = new JSONObject(response);
					
					// getJSONArray throws when "slides" is missing, and the catch below only
					// prints it, leaving the old pager in place.
					JSONArray arr = jObject.getJSONArray("slides");
					for (int i = 0; i < arr.length(); i++) {
					}

					Log.e("getSlides", "newapi.getSlides.items.size:"+URLS.size());
					
					// The new adapter reads URLS as it is now, so the page count is whatever that
					// list holds.
					mAdapter = new CustomFragmentAdapter(getSupportFragmentManager());
					
					 mPager = (ViewPager)findViewById(R.id.pager);
			        mPager.setOffscreenPageLimit(1);
			       mPager.setAdapter(mAdapter);

			       mIndicator = (CirclePageIndicator)findViewById(R.id.indicator);
			       mIndicator.setViewPager(mPager);
			       
			            
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				String response = databank.getInstance().Stringify(responseBody).replace("\n","");
				Log.e("getSlides", "newapi.getSlides.response.failure:"+response);
				
				if (pd != null) {
					if (pd.isShowing()) {
						pd.dismiss();
					}
				}
			}
		});
	
	}
	
	/**
	 * Hands the work to the databank singleton, with the Application passed as context.
	 */
	public void clearApplicationData() {
		databank.getInstance(getApplication()).clearApplicationData();
	}

	Button submittoken;
	Button resendactivation;
	Button resend;
	/**
	 * One slide entry: a page address and a display time in milliseconds.
	 */
	private class OMTSlide{
		public String url = "";
		public int duration = 5000;
		public OMTSlide(String url, int duration){
			this.url = url;
			this.duration = duration;
		}
	}
	
	EditText token;
	
	SharedPreferences preferences;
	SharedPreferences.Editor editor;
	String dots = ""; 
	
	@SuppressLint("SetJavaScriptEnabled")
	private void setExternalSlides(){
		externalslide = (WebView) findViewById(R.id.externalslide);
		externalslide.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// Logs the view's tag, which this class never sets, so it is null unless set
				// elsewhere.
				String url2 = (String) view.getTag();
				
				Log.e("WebView.load", "WebView.load:"+url2);

			}
		});
		externalslide.getSettings().setJavaScriptEnabled(true);
		JsInterface j = new JsInterface();
		externalslide.addJavascriptInterface(j, "TxtxtInterface");
		
		externalslide.loadUrl("file:///android_asset/onboarding/index.html");
	}
	/**
	 * Records that orientation started; onDestroy later turns this into "hasoriented".
	 */
	private void startOrientation(){
		editor.putString("hasstartoriented", "true");
		editor.commit();
		
		Log.e("TRYENTER","TRYENTER.hasstartoriented!");	
	}
	
	/**
	 * Uses FROM_HTML_MODE_LEGACY on Android N and up, and the older one-argument form before that.
	 */
	public static Spanned fromHtml(String source) {
	     if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
	         return Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY);
	     } else {
	         @SuppressWarnings("deprecation")
	         Spanned result = Html.fromHtml(source);
	         return result;
	     }
	}
	
	private class JsInterface {  
        @JavascriptInterface
	    public String next() {
	        return "DATA FROM ANDROID";
	    }
        @JavascriptInterface
	    public String finished() {
	        // Also called directly from the receiver once a code is accepted. It sets hasoriented
	        // and hasuploaded, then asks the service to complete login through
	        // "OMT.SUBMIT.TRYENTER".
	        // The page calls in on the WebView's own thread: the dialog is shown on the main one.
	        runOnUiThread(new Runnable() {
	            public void run() {
	                pd = ProgressDialog.show(VerificationWebViewActivity.this, null, "Logging you in. Please wait..", true, true, null);
	            }
	        });

	        try{
				editor.putString("hasoriented", "true");
				editor.commit();
			}catch(Exception ovi){}

	    	try{
	    		editor.putString("hasuploaded", "true");
				editor.commit();
			}catch(Exception ed){}
	    	
	    	try{
				Intent intentx = new Intent();
				intentx.setAction("OMT.SUBMIT.TRYENTER");
				intentx.setPackage(getPackageName());
				sendBroadcast(intentx);
				Log.e("TRYENTER","TRYENTER.broadcasted!");	
			}catch(Exception ee){
				Log.e("TRYENTER", "TRYENTER.exception: "+ee.getMessage());
			}
			
			// The page receives this string when it calls finished(); the direct call from the
			// receiver ignores it.
			return "FINISHED!";
	    }

	    public void log(String msg) {
	        Log.d("MSG FROM JAVASCRIPT", msg);
	    }
	
	     
	}
	
}
