/*
 * Lets a signed-in user load, edit and send back their profile over five swipeable pages. onCreate
 * clears the cached profile keys, builds a ViewPager whose CustomFragment pages assign the static
 * widget fields, and posts getProfile so the server reply reaches those widgets only once the
 * pages exist. The static my_ strings are the shared edit state: text watchers and spinner
 * listeners write them, redraw copies them back into a page's widgets whenever that page is
 * selected, and pushUpdate reads them to build the update request. The photo page starts gallery
 * or camera intents, and onActivityResult scales, shows and Base64-encodes the result into
 * my_photo for the next update.
 */
package com.quadelia.app;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.quadelia.customclasses.BaseSampleActivity;
import com.quadelia.database.LoginManager;
import com.quadelia.database.SessionManager;
import com.quadelia.singletons.databank;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.IconPagerAdapter;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Widgets and values are static so the static nested CustomFragment can reach them without a
 * reference to the activity. ctx is the static Context that the fragments use for their adapters
 * and the content resolver.
 */
public class editProfileActivity extends BaseSampleActivity {
    CustomFragmentAdapter mAdapter;
    SharedPreferences preferences;
    Editor editor;
    /**
     * Used here only for Stringify on response bytes. getProfile and pushUpdate look up
     * databank.getInstance again for the API version, mode, URL and secret.
     */
    databank utils = databank.getInstance(getApplication());
    /**
     * A single client sends both the profile fetch and the update POST. Both replies arrive
     * through the AsyncHttpResponseHandler callbacks set in those methods.
     */
    AsyncHttpClient client = new AsyncHttpClient();
	
	/**
	 * Each widget reference is set in CustomFragment.onCreateView when its page is inflated and
	 * stays null until then. getProfile and redraw call these widgets directly, so they depend on
	 * the pages having been built first.
	 */
	static EditText firstname;
    static EditText middlename;
	static EditText lastname;
	static EditText password;
	static EditText newpassword;
	static EditText confirmpassword;
    static TextView username;
    static TextView email;
    static EditText sim1;
    static EditText sim2;
    static Spinner gender;
    static Spinner status;
    static Spinner birthday;
    static Spinner birthmonth;
    static Spinner birthyear;
    static EditText address;
    static EditText school;
    static EditText work;
    static EditText description;
    static EditText hobby;	
    /**
     * Set in onCreate before the adapter exists, because the fragments' ArrayAdapters and the
     * camera's MediaStore insert both go through it.
     */
    static Context ctx;
    /**
     * MediaStore row created when the camera button is pressed. The camera app writes its picture
     * there and the camera branch of onActivityResult reads it back.
     */
    static Uri imageUri;
    static ImageView photo;
    static Button getPhoto;
    static Button getCamera;
    /**
     * Either "gallery" or "camera", set by the photo-page button just before its intent starts.
     * onActivityResult branches on it, and onCreate resets it so a value left from an earlier
     * visit routes nothing.
     */
    static String mode = "";
	
	/**
	 * Current edit values. The update request is built only from these, so a widget with no
	 * listener writing one of them cannot change what is sent.
	 */
	static String my_firstname = "";
	static String my_middlename = "";
	static String my_lastname = "";
	static String my_username = "";
	static String my_email = "";
	static String my_password = "";
	static String my_newpassword = "";
	static String my_confirmpassword = "";
	static String my_sim1 = "";
	static String my_sim2 = "";
	/**
	 * onCreate overwrites these declared defaults with values read from keys it has just blanked.
	 * For example, my_gender "M" and my_status "3" both become "" before getProfile runs.
	 */
	static String my_gender = "M";
	static String my_birthday = "";
	static String my_birthmonth = "";
	static String my_birthyear = "";
	static String my_address = "";
	static String my_school = "";
	static String my_work = "";
	static String my_description = "";
	static String my_hobby = "";
	static String my_status = "3";
	/**
	 * Empty means no new avatar is sent. After a gallery pick it holds the file path if the file
	 * is missing, and otherwise the Base64 JPEG of the scaled image.
	 */
	static String my_photo = "";
	
	  @Override
	  public boolean onCreateOptionsMenu(Menu menu) {
	    	// Titles the sync item from the "sync" preference. onOptionsItemSelected flips that
	    	// preference and then invalidates the menu, so this method runs again and the title
	    	// follows the new value.
	    	getMenuInflater().inflate(R.menu.optionsmenu, menu);
		    SharedPreferences preferences = getSharedPreferences("settings", 0);
			MenuItem mnuPageIndex= menu.findItem(R.id.allowsync);
			if (preferences.getString("sync", "").equalsIgnoreCase("on")){
				mnuPageIndex.setTitle("Disable Contact Sync");
			}else{
				mnuPageIndex.setTitle("Enable Contact Sync");
			}
			return super.onCreateOptionsMenu(menu);
	 }		  
	  
	 @SuppressLint("NewApi")
	@Override
	  public boolean onOptionsItemSelected(MenuItem item) {
		 LoginManager lm = new LoginManager(this);
		    // Every branch, and any id not listed, reaches the final return true, so the item is
		    // always reported as handled.
		    switch (item.getItemId()) {
		        case R.id.newmessage:
		        	finish();
		        	break;		        	
		        case R.id.allowsync:
		        	SharedPreferences preferences = getSharedPreferences("settings", 0);
	    			Editor editor = preferences.edit();		        	
		        	// Any value other than "on", including the "" default when the key is absent,
		        	// counts as off, so the first press turns sync on.
		        	if (preferences.getString("sync","").equalsIgnoreCase("on")){
		        		editor.putString("sync", "off");
		        		editor.commit();
		        	}else{
		        		editor.putString("sync", "on");
		        		editor.commit();
		        	}
		        	// invalidateOptionsMenu exists only from API 11. On older runtimes the call
		        	// throws NoSuchMethodError, and the activity restarts with its own intent so
		        	// that onCreateOptionsMenu builds the titles again.
		        	try{		
		        		invalidateOptionsMenu();
		        	}catch(NoSuchMethodError e){
		        		finish();
		        		startActivity(getIntent());
		        	}
		        	break;		
		        case R.id.signout:
		        	// NEW_TASK with CLEAR_TASK replaces the whole back stack with MainActivity.
		        	// TRIGGER=SIGNOUT is the extra MainActivity receives to tell this launch
		        	// apart.
		        	Intent openMainActivity= new Intent(this, MainActivity.class);
					openMainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					openMainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					openMainActivity.putExtra("TRIGGER", "SIGNOUT");
					startActivity(openMainActivity);
					// Must come right after startActivity or finish for the custom slide pair to
					// replace the default transition.
					overridePendingTransition(R.anim.leftorightend, R.anim.rightoleftend);
					finish();	
		            break;	            
		    }
		    return true;
	  }	
	 
	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.leftorightend, R.anim.rightoleftend);
	}	
	
	@SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	Boolean hasMenuKey = true;
    	try {
    		hasMenuKey = ViewConfiguration.get(this).hasPermanentMenuKey();
    	}catch(NoSuchMethodError e){
    	}
    	// Must run before setContentView, because a window feature cannot be requested once
    	// content has been added.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);	
        
        setContentView(R.layout.edit_p1);

	    preferences = getSharedPreferences("settings", 0);
			editor = preferences.edit();
			 
			
			// Blanks each cached profile key and commits, then reads the keys straight back. As a
			// result the my_ fields below all start as empty strings, and getProfile then fills
			// them from the server.
			mode = "";
			editor.putString("my_firstname", "");
			editor.putString("my_middlename", "");
			editor.putString("my_lastname", "");
			editor.putString("my_password", "");
			editor.putString("my_newpassword", "");
			editor.putString("my_sim1", "");
			editor.putString("my_sim2", "");
			editor.putString("my_gender", "");
			editor.putString("my_birthday", "");
			editor.putString("my_birthmonth", "");
			editor.putString("my_birthyear", "");
			editor.putString("my_address", "");
			editor.putString("my_school", "");
			editor.putString("my_work", "");
			editor.putString("my_description", "");
			editor.putString("my_hobby", "");
			editor.putString("my_status", "");
			editor.commit();
				
			my_firstname = preferences.getString("my_firstname", "");
			my_middlename= preferences.getString("my_middlename", "");
			my_lastname= preferences.getString("my_lastname", "");
			// The username does not come from preferences. It is read from LoginManager, and page
			// 0 displays it as read-only text.
			my_username= new LoginManager(this).getUsername();
			my_password= "";
			my_newpassword= "";
			my_sim1= preferences.getString("my_sim1", "");
			my_sim2= preferences.getString("my_sim2", "");
			my_gender= preferences.getString("my_gender", "");
			my_birthday= preferences.getString("my_birthday", "");
			my_birthmonth= preferences.getString("my_birthmonth", "");
			my_birthyear= preferences.getString("my_birthyear", "");
			my_address=preferences.getString("my_address", "");
			my_school= preferences.getString("my_school", "");
			my_work= preferences.getString("my_work", "");
			my_description= preferences.getString("my_description", "");
			my_hobby= preferences.getString("my_hobby", "");
			my_status= preferences.getString("my_status", "");
			Log.e("GETPROFILE","GETPROFILE.field.oncreate.status:"+my_status);
			my_photo= "";
			
			// The match check runs only when a new password has been typed. For example, new "abc"
			// with confirm "abd" shows the toast and sends nothing, while an empty new password
			// goes straight to pushUpdate.
			Button submit = (Button) findViewById(R.id.button1);
			submit.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {

						if(!my_newpassword.equalsIgnoreCase("") && !my_newpassword.equals(my_confirmpassword)) {
							makeToast("New passwords do not match.");
						}else{
							pushUpdate();
						}
						
					}
			});			
		    
			// getProfile's success handler commits the salt through this editor, so it must be set
			// before that reply arrives.
			preferences = getSharedPreferences("settings", 0);
			editor = preferences.edit();
		    // Must be assigned before mPager.setAdapter, because the fragments the adapter creates
		    // pass ctx to their ArrayAdapters.
		    ctx = this;
	        mAdapter = new CustomFragmentAdapter(getSupportFragmentManager());

	        
			  mPager = (ViewPager)findViewById(R.id.pager);
		      // With five pages and an offscreen limit of 5, every page stays within range of
		      // whichever page is current. All five fragments are therefore created and kept, and
		      // the static widgets they assign stay usable by redraw and getProfile.
		      mPager.setOffscreenPageLimit(5);
		      mPager.setAdapter(mAdapter);	
		      mIndicator=(CirclePageIndicator)findViewById(R.id.indicator);
		      mIndicator.setViewPager(mPager);
		      
		      // After setViewPager the indicator acts as the pager's page listener, so the page
		      // listener is registered on the indicator. Each selected index reaches redraw as a
		      // string, for example page 2 gives "2".
		      mIndicator.setOnPageChangeListener(new OnPageChangeListener() {

		            public void onPageScrollStateChanged(int arg0) {
		            }

		            public void onPageScrolled(int arg0, float arg1, int arg2) {
		            }

		            public void onPageSelected(int arg0) {
		            	redraw(""+arg0);	 
		            
		            }
		        });
		     // posted: the reply fills the pages' fields, made on the pager's first layout
		     mPager.post(new Runnable() { public void run() { getProfile(); } });
		      	    
	 }
	 
	

	 /**
	  * Builds a tag in the form FragmentPagerAdapter gives its fragments. For example, viewId 7
	  * and index 2 give "android:switcher:7:2".
	  */
	 private static String makeFragmentName(int viewId, int index) {
		     return "android:switcher:" + viewId + ":" + index;
	 }

	 
	 	private void getProfile(){
		LoginManager lm =new LoginManager(this);
		// init is called on LoginManager before its username is read into the request.
		lm.init();
			
		final RequestParams rp = new RequestParams();
		rp.add("SESSION",preferences.getString("sessionid", ""));
		rp.add("VERSION",databank.getInstance(getApplication()).getAPIVersion());
		rp.add("username", lm.getUsername());
		// The endpoint depends on databank's mode. "IP", in any letter case, selects the
		// users/showcompleteprofile route on the API URL, and any other mode posts to
		// handshake.php.
		String targetURL = "";
		if (databank.getInstance(getApplication()).getMode().equalsIgnoreCase("IP")){
			targetURL= databank.getInstance(getApplication()).getApiURL().trim()+"users/showcompleteprofile/and/";
		}else{
			targetURL= databank.getInstance(getApplication()).getApiURL().trim()+"handshake.php";
		}
		
		client.post(targetURL, rp, new AsyncHttpResponseHandler() {
			
				@Override
				public void onFailure(int arg0, Header[] arg1, byte[] arg2,
						Throwable arg3) {
					// A network or HTTP failure leaves the screen through onBackPressed, so the
					// form is never shown with blank data after a failed fetch.
					makeToast("Retrieving profile failed. Check internet connection.");
					onBackPressed();
				}

				@Override
				public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
					String content = utils.Stringify(arg2);
					SessionManager sm = new SessionManager(editProfileActivity.this);

					// Turns each quoted "null" value in the raw text into "" before parsing, so
					// getString hands the widgets empty text rather than the word null.
					content = content.replace("\"null\"", "\"\"");						
										
					// Removes every occurrence of the text SIM, then usercode, then 1 or 2 from
					// the raw reply before it is parsed. For example, usercode "7" strips "SIM71"
					// and "SIM72" wherever they appear.
					content = content.replace("SIM" + preferences.getString("usercode", "") + "1", "");
					content = content.replace("SIM" + preferences.getString("usercode", "") +  "2", "");					
					
					Log.e("GETPROFILE","GETPROFILE.response:"+content);
					
					JSONObject json;
					try {
						// Expects a top-level "data" object holding data1, data3 and data4, plus a
						// "response" object with "status". Any missing key throws JSONException,
						// which the catch below treats as a failed fetch.
						json = new JSONObject(content);
						JSONObject main = json.getJSONObject("data");
						JSONObject response = json.getJSONObject("response");		
						String status = response.getString("status");	
						
						// Only page 0 and page 1 widgets are written directly here. Values for
						// pages 2 and 3 are stored in my_ fields and reach their widgets when
						// redraw runs for those pages.
						firstname.setText(main.getJSONObject("data1").getString("first_name"));
						middlename.setText(main.getJSONObject("data1").getString("middle_name"));
						lastname.setText(main.getJSONObject("data1").getString("last_name"));
						email.setText(main.getJSONObject("data1").getString("email_address"));
						
						my_firstname = main.getJSONObject("data1").getString("first_name");
						my_middlename= main.getJSONObject("data1").getString("middle_name");
						my_lastname= main.getJSONObject("data1").getString("last_name");
						my_email= main.getJSONObject("data1").getString("email_address");
						
						// The password salt is saved for pushUpdate, which hashes both passwords
						// with it.
						editor.putString("salt", main.getJSONObject("data1").getString("password_salt"));
						editor.commit();
					
						sim1.setText(main.getJSONObject("data4").getString("user_sim_1"));
						sim2.setText(main.getJSONObject("data4").getString("user_sim_2"));
						
						my_sim1 = main.getJSONObject("data4").getString("user_sim_1");
						my_sim2= main.getJSONObject("data4").getString("user_sim_2");
						my_gender= main.getJSONObject("data3").getString("gender");	
						
						try {
							// Birthdate is split year-month-day. For example, "1990-05-17" gives
							// day "17", month "05" and year "1990".
							String[] bd = main.getJSONObject("data3").getString("birthdate").split("-");
							my_birthday= bd[2]; 
							my_birthmonth= bd[1];								
							my_birthyear= bd[0];
						} catch (Exception e) {
							my_birthday= "";
							my_birthmonth= "";
							my_birthyear= "";
						}
						Log.e("GETPROFILE","GETPROFILE.field.bday:"+my_birthyear+"-"+my_birthmonth+"-"+my_birthday);
						my_address=main.getJSONObject("data3").getString("address_line_1");
						my_description=main.getJSONObject("data4").getString("user_description");
						my_hobby=main.getJSONObject("data4").getString("user_interests");
						my_work=main.getJSONObject("data4").getString("user_occupation");
						my_status=main.getJSONObject("data4").getString("user_relationship_status");
						my_school=main.getJSONObject("data4").getString("user_education");
						Log.e("GETPROFILE","GETPROFILE.field.get.status:"+my_status);
						Log.e("GETPROFILE","GETPROFILE.JSON.success:");
						
						
						
					} catch (JSONException e) {
						// The profile could not be read, so the screen shows a toast and closes
						// the same way as a network failure.
						e.printStackTrace();
						Log.e("GETPROFILE","GETPROFILE.JSON.error:"+e.getMessage());
						makeToast("Retrieving profile failed.");
						onBackPressed();
					}		
				}
		});		
	}
	 	
	private void pushUpdate(){
		LoginManager lm =new LoginManager(this);
		lm.init();		
		// The length check applies only when both numbers are non-empty. For example, "0917" with
		// "09171234567" is rejected, while "0917" with "" passes here and then passes isNumeric.
		if ((my_sim1.length()<11 || my_sim2.length()<11) && my_sim1.length()>0 && my_sim2.length()>0){
			makeToast("Invalid mobile number. Please use the 09xxxxxxxxx format.");
		}else if (!isNumeric(my_sim1) || !isNumeric(my_sim2)){
			makeToast("Invalid mobile number.");
		}else{
			final RequestParams rp = new RequestParams();
			rp.add("SESSION",preferences.getString("sessionid", ""));
			rp.add("VERSION",databank.getInstance(getApplication()).getAPIVersion());
			rp.add("first_name", my_firstname);
			rp.add("middle_name", my_middlename);
			rp.add("last_name",my_lastname);
			rp.add("username",  lm.getUsername());
			Log.e("USERNAME","USERNAME:"+ lm.getUsername());
			// A blank or whitespace-only number is sent as the literal text "null"; otherwise the
			// number is sent untrimmed.
			rp.add("sim1", my_sim1.trim().equalsIgnoreCase("") ? "null" : my_sim1);
			rp.add("sim2", my_sim2.trim().equalsIgnoreCase("") ? "null" : my_sim2);
			rp.add("gender",my_gender);
			// Rebuilds the date from its parts. An untouched server value keeps its zero-padded
			// month, for example "1990-05-17", while a month picked in redraw gives "1990-5-17".
			rp.add("birthdate",my_birthyear+"-"+my_birthmonth+"-"+my_birthday);
			rp.add("address_line_1",my_address);
			rp.add("user_description",my_description);
			rp.add("user_interests",my_hobby);
			rp.add("user_occupation",my_work);
			rp.add("user_relationship_status",my_status);
			rp.add("user_education",my_school);
			// Empty when no photo was chosen. Otherwise this is the Base64 JPEG, or a file path if
			// the chosen file was missing.
			rp.add("avatar",my_photo);
			Log.e("PUTPROFILE","PUTPROFILE.photo:"+my_photo+"-end");
			
			// Both hashes stay empty, and are sent empty, unless a new password was typed. The
			// current password is hashed only in that case too.
			String pass = "";
			String newpass = "";
			if (!my_newpassword.equalsIgnoreCase("")){
				// Each hash covers salt, then the databank secret, then the password, as SHA-1.
				// The result is 40 hex characters.
				pass = sha1Hash(preferences.getString("salt", "")+databank.getInstance(getApplication()).getSecret()+my_password);					
				newpass = sha1Hash(preferences.getString("salt", "")+databank.getInstance(getApplication()).getSecret()+my_newpassword);
			}
			// sha1Hash returns uppercase hex, so the hashes are lowercased here before sending.
			rp.add("current_password",pass.toLowerCase());				
			rp.add("new_password",newpass.toLowerCase()); 
			
			String targetURL = "";
			if (databank.getInstance(getApplication()).getMode().equalsIgnoreCase("IP")){
				// Endpoint choice follows the same mode rule as getProfile: "IP" picks the
				// editprofile route, and anything else picks handshake.php.
				targetURL= databank.getInstance(getApplication()).getApiURL().trim()+"users/editprofile/and/";
			}else{
				targetURL= databank.getInstance(getApplication()).getApiURL().trim()+"handshake.php";
			}	
			client.post(targetURL, rp, new AsyncHttpResponseHandler() {
				
				@Override
				public void onFailure(int arg0, Header[] arg1, byte[] arg2,
						Throwable arg3) {
					makeToast("Update failed. Network error.");
				}
	
				@Override
				public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
					String content = utils.Stringify(arg2);
					Log.e("PUTPROFILE","PUTPROFILE.response:"+content);
					// Classifies the reply by substring. "failed" is tested first, so a reply
					// containing both words counts as a failure, and a reply with neither gets the
					// generic message.
					if (content.contains("failed")){
						makeToast("Update failed. Check your password.");
					}else if (content.contains("success")){
						makeToast("Profile updated.");
					}else{
						makeToast("Update failed.");
					}
				}
			});		
		}
		
	}
	 	 	 

	 
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Branches on mode rather than requestCode. RESULT_OK is -1, so a cancelled pick or
		// capture leaves my_photo and the image unchanged.
		Log.e("PHOTOCHOOSER","PHOTOCHOOSER:"+resultCode);
		Log.e("PHOTOCHOOSER","PHOTOCHOOSER:"+-1);
		if (resultCode == RESULT_OK) {
			if(mode.equalsIgnoreCase("gallery")){
				 // For a gallery pick, the picked image's Uri comes from the result intent's data.
				 Uri selectedImageUri = data.getData();
				    //OI FILE Manager
				    String filemanagerstring = selectedImageUri.getPath();

				    //MEDIA GALLERY
				    String selectedImagePath = getPath(selectedImageUri);

				    Log.e("PHOTOCHOOSER","PHOTOCHOOSER:"+selectedImagePath);
				    Log.e("PHOTOCHOOSER","PHOTOCHOOSER:"+filemanagerstring);
				    
			 	 	File imgFile=null;
			 	 	
					// Prefers the MediaStore file path from getPath. If that lookup gives null,
					// the Uri's own path is used instead.
					if (selectedImagePath!=null){
						imgFile = new File(selectedImagePath);
				    	// my_photo first holds the path. It is replaced by the Base64 JPEG only if
				    	// the file exists, so a missing file leaves the path as the avatar value.
				    	my_photo = selectedImagePath;
				    	if(imgFile.exists())
				        {
							Log.e("PHOTOCHOOSER","PHOTOCHOOSER.exists:"+selectedImagePath);
				            Bitmap bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
				            // Worked example: 1600x1200 gives ratio 1.3333 and width round(266.67)
				            // = 267. The scaled bitmap is 267x200, and a portrait 1200x1600
				            // becomes 150x200.
				            float cameraWidth = bitmap.getWidth();
				            float cameraHeight = bitmap.getHeight();
				            float ratio = cameraWidth / cameraHeight;
				            
				            // scale to a height of 200 keeping the aspect ratio
				            cameraWidth = (float) Math.round(200.0f * ratio);
				            Log.e("PHOTOCHOOSER","PHOTOCHOOSER.cameraWidth:"+(int) cameraWidth);
				            // The false argument turns off bilinear filtering, so scaling uses
				            // nearest-neighbour sampling.
				            Bitmap bt = Bitmap.createScaledBitmap(bitmap, (int) cameraWidth, (int) 200, false);
				            // NO_WRAP keeps the Base64 text on one line, so it goes into the
				            // avatar request field as a single value.
				            my_photo = Base64.encodeToString(convertBitmapToByteArray(this, bt), Base64.NO_WRAP);
				           
				            	photo.setImageBitmap(bt);
				            
				        }
					}else{
						// Fallback path: the steps are the same as above, but they use the Uri's
						// own path.
						imgFile = new File(filemanagerstring);
				    	my_photo = filemanagerstring;
				    	if(imgFile.exists())
				        {
							Log.e("PHOTOCHOOSER","PHOTOCHOOSER.exists:"+filemanagerstring);
				            Bitmap bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
				            float cameraWidth = bitmap.getWidth();
				            float cameraHeight = bitmap.getHeight();
				            float ratio = cameraWidth / cameraHeight;
				            
				            cameraWidth = (float) Math.round(200.0f * ratio);
				            Log.e("PHOTOCHOOSER","PHOTOCHOOSER.cameraWidth:"+(int) cameraWidth);
				            Bitmap bt = Bitmap.createScaledBitmap(bitmap, (int) cameraWidth, (int) 200, false);
				            my_photo = Base64.encodeToString(convertBitmapToByteArray(this, bt), Base64.NO_WRAP);
				           
				            	photo.setImageBitmap(bt);
				            
				        }
					}	
					               				
			}

			// The full-size picture is read from the MediaStore row the camera wrote to, not from
			// the result intent.
			if(mode.equalsIgnoreCase("camera")){
				File f= null;
				   String path = getApplicationContext().getFilesDir().getAbsolutePath();
				f = new File (path, "camera.jpg");
				 try {
					  // Any failure while loading or scaling the image is caught and printed. In
					  // that case my_photo keeps its previous value and the image view is not
					  // changed.
					  Bitmap thumbnail = MediaStore.Images.Media.getBitmap(
                              getContentResolver(), imageUri);
					  
		   			  
		   				float cameraWidth = thumbnail.getWidth();
		   				float cameraHeight = thumbnail.getHeight();
		   				float ratio = cameraWidth / cameraHeight;
		   				
		   				cameraWidth = (float) Math.round(200.0f * ratio);
		   				Log.e("PHOTOCHOOSER","PHOTOCHOOSER.cameraWidth:"+(int) cameraWidth);
		   				Bitmap bt = Bitmap.createScaledBitmap(thumbnail, (int) cameraWidth, (int) 200, false);
		   				my_photo = Base64.encodeToString(convertBitmapToByteArray(this, bt), Base64.NO_WRAP);
		   				
		   				photo.setImageBitmap(bt);			          
		   				Log.e("PHOTOCHOOSER","PHOTOCHOOSER.cameraPhoto:"+my_photo);
		   		           
	   		} catch (Exception e) {
                      e.printStackTrace();
                      
               }
					                       
			}
		}
	}	 
	 
	 /**
	  * Looks up the DATA column, which holds the file path, for a MediaStore Uri. It returns null
	  * when the query gives no cursor, and the gallery branch then falls back to the Uri path.
	  */
	 public String getPath(Uri uri) {
		     String[] projection = { MediaStore.Images.Media.DATA };
		     Cursor cursor = managedQuery(uri, projection, null, null, null);
		     if (cursor != null) {
		         int column_index = cursor
		         .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		         // Only the first row is read, because a single picked image Uri matches one row.
		         cursor.moveToFirst();
		         return cursor.getString(column_index);
		     } else
		     return null;
	 }	
		 
	 /**
	  * Uses the same DATA-column lookup as getPath and returns the path from the first row.
	  */
	 public String getRealPathFromURI(Uri contentUri) {
		    String [] proj={MediaStore.Images.Media.DATA};
		    Cursor cursor = managedQuery( contentUri,
		                    proj, // Which columns to return
		                    null,       // WHERE clause; which rows to return (all rows)
		                    null,       // WHERE clause selection arguments (none)
		                    null); // Order-by clause (ascending by name)
		    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		    cursor.moveToFirst();
		    return cursor.getString(column_index);
    }	
	 
	 /**
	  * True on API 11 and later. The photo page shows and wires the camera button only when this
	  * holds.
	  */
	 private static boolean isHoneycomb() {
		    // Can use static final constants like HONEYCOMB, declared in later versions
		    // of the OS since they are inlined at compile time. This is guaranteed behavior.
		    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	 }	
		
		/**
		 * Encodes the bitmap as JPEG at quality 100. The buffer is pre-sized to width times height
		 * bytes, for example 267*200 = 53400, and grows if it needs to.
		 */
		public byte[] convertBitmapToByteArray(Context mContext, Bitmap bitmap) {
			ByteArrayOutputStream stream = new ByteArrayOutputStream(
					bitmap.getWidth() * bitmap.getHeight());
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
			return stream.toByteArray();
		}	
	
	
	 /**
	  * Hashes the UTF-8 bytes of the input with SHA-1 and returns the digest as uppercase hex. It
	  * returns null if SHA-1 or UTF-8 is unavailable.
	  */
	 String sha1Hash( String toHash){
	       String hash = null;
	       try {
	           MessageDigest digest = MessageDigest.getInstance( "SHA-1" );
	           byte[] bytes = toHash.getBytes("UTF-8");
	           digest.update(bytes, 0, bytes.length);
	           bytes = digest.digest();
	           StringBuilder sb = new StringBuilder();
	           for (byte b : bytes) {
	               // %02X formats each byte as two unsigned hex digits. For example, byte -1
	               // becomes "FF" and byte 10 becomes "0A", so the 20 digest bytes give 40
	               // characters.
	               sb.append(String.format("%02X", b));
	           }
	           hash = sb.toString();
	       } catch (NoSuchAlgorithmException e) {
	           e.printStackTrace();
	       } catch (UnsupportedEncodingException e) {
	           e.printStackTrace();
	       }
	       return hash;
	 }

	    /**
	     * Static nested class so the framework can recreate it. It reaches the widgets and my_
	     * values only through the outer class's static fields.
	     */
	    public static class CustomFragment extends Fragment {
	        /**
	         * Saved-state key for mContent. onCreate restores mContent from it and
	         * onSaveInstanceState writes it back.
	         */
	        private String KEY_CONTENT = "TestFragment:Content";
	    	
	        /**
	         * An instance method that builds a fresh fragment. It stores the page index as a
	         * string argument, for example 3 becomes "3", which onCreateView reads back.
	         */
	        public CustomFragment newInstance(int newcount,FragmentManager fm) {
	    		  CustomFragment f = new CustomFragment();
	    		   
	    		  Bundle bdl = new Bundle(1);
	    		  bdl.putString("POS", ""+newcount); 
	    		  f.setArguments(bdl);
	    		  return f;
	    	}      

	        private int pos = 0;
	        private String mContent = "???";

	        @Override
	        public void onCreate(Bundle savedInstanceState) {
	            super.onCreate(savedInstanceState);	            
	            if ((savedInstanceState != null) && savedInstanceState.containsKey(KEY_CONTENT)) {
	                mContent = savedInstanceState.getString(KEY_CONTENT);
	            }
	        }
	        
		 	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			       Bundle savedInstanceState) {
				 	// Picks a layout by POS. Page 0 holds names and passwords, 1 the mobile
				 	// numbers, 2 gender, birthdate, address, school and work, 3 description,
				 	// interests and status, and any other value the photo page.
				 	String pos = getArguments().getString("POS");
				 	Log.e("EDITPROFILE","EDITPROFILE.createView.POS:"+pos);
				 	if (pos.equalsIgnoreCase("0")){
					View v =inflater.inflate(R.layout.editpage1, container, false);		    
						email = (TextView) v.findViewById(R.id.email);
						email.setText(my_email);
						
						username = (TextView) v.findViewById(R.id.username);
						username.setText(my_username);
						
						firstname = (EditText) v.findViewById(R.id.editText1);
						// Text is filled before the watchers are added, so the initial fill does
						// not fire a watcher.
						firstname.setText(my_firstname);
						middlename = (EditText) v.findViewById(R.id.editText2);
						middlename.setText(my_middlename);
						lastname = (EditText) v.findViewById(R.id.editText3);
						lastname.setText(my_lastname);
						password = (EditText) v.findViewById(R.id.editText4);
						password.setText(my_password);
						newpassword = (EditText) v.findViewById(R.id.editText5);
						newpassword.setText(my_newpassword);	
						confirmpassword = (EditText) v.findViewById(R.id.editText101);
						confirmpassword.setText(my_confirmpassword);						
						
						// Each watcher copies the whole text into its my_ field on every edit, so
						// the my_ values always match what the user typed.
						firstname.addTextChangedListener(
								new TextWatcher(){					
									  public void onTextChanged(CharSequence s, int start, int before, int count){
										  my_firstname = s.toString();	
									  }
									  public void beforeTextChanged(CharSequence s, int start, int count, int after){}
									  public void afterTextChanged(Editable s){}
								});
						middlename.addTextChangedListener(
								new TextWatcher(){					
									  public void onTextChanged(CharSequence s, int start, int before, int count){
										  my_middlename = s.toString();		
									  }
									  public void beforeTextChanged(CharSequence s, int start, int count, int after){}
									  public void afterTextChanged(Editable s){}
								});
						lastname.addTextChangedListener(
								new TextWatcher(){					
									  public void onTextChanged(CharSequence s, int start, int before, int count){
										  my_lastname = s.toString();			
									  }
									  public void beforeTextChanged(CharSequence s, int start, int count, int after){}
									  public void afterTextChanged(Editable s){}
								});
						password.addTextChangedListener(
								new TextWatcher(){					
									  public void onTextChanged(CharSequence s, int start, int before, int count){
										  my_password = s.toString();	
									  }
									  public void beforeTextChanged(CharSequence s, int start, int count, int after){}
									  public void afterTextChanged(Editable s){}
								});
						newpassword.addTextChangedListener(
								new TextWatcher(){					
									  public void onTextChanged(CharSequence s, int start, int before, int count){
										  my_newpassword = s.toString();		
									  }
									  public void beforeTextChanged(CharSequence s, int start, int count, int after){}
									  public void afterTextChanged(Editable s){}
								});	

						confirmpassword.addTextChangedListener(
								new TextWatcher(){					
									  public void onTextChanged(CharSequence s, int start, int before, int count){
										  my_confirmpassword = s.toString();		
									  }
									  public void beforeTextChanged(CharSequence s, int start, int count, int after){}
									  public void afterTextChanged(Editable s){}
								});
				 	return v;
				 	} else if (pos.equalsIgnoreCase("1")){
						// Page 1 holds the two mobile numbers. They are validated only in
						// pushUpdate, when the form is submitted.
						View v =inflater.inflate(R.layout.editpage2, container, false);
						sim1 = (EditText) v.findViewById(R.id.editText1);									
						sim1.setText(my_sim1);
						sim2 = (EditText) v.findViewById(R.id.editText2);
						sim2.setText(my_sim2);
						
						sim1.addTextChangedListener(
								new TextWatcher(){					
									  public void onTextChanged(CharSequence s, int start, int before, int count){
										  my_sim1 = s.toString();	
					
									  }
									  public void beforeTextChanged(CharSequence s, int start, int count, int after){}
									  public void afterTextChanged(Editable s){}
								});
						sim2.addTextChangedListener(
								new TextWatcher(){					
									  public void onTextChanged(CharSequence s, int start, int before, int count){
										  my_sim2 = s.toString();
					
									  }
									  public void beforeTextChanged(CharSequence s, int start, int count, int after){}
									  public void afterTextChanged(Editable s){}
								});
						
				 	return v;
				 	} else if (pos.equalsIgnoreCase("2")){
						View v =inflater.inflate(R.layout.editpage3, container, false);
						
						gender = (Spinner) v.findViewById(R.id.spinner1);
						birthday = (Spinner) v.findViewById(R.id.spinner2);
						birthmonth = (Spinner) v.findViewById(R.id.spinner3);
						birthyear = (Spinner) v.findViewById(R.id.spinner4);
						
							// Gender selection follows a fixed mapping: "M" selects index 1, "F"
							// index 2, and anything else, including "", index 0.
							ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
							        ctx, R.array.gender, android.R.layout.simple_list_item_1);
							gender.setAdapter(adapter);		
							if (my_gender.equalsIgnoreCase("M")){
								gender.setSelection(1);
							}else if (my_gender.equalsIgnoreCase("F")){
								gender.setSelection(2);
							}else{
								gender.setSelection(0);
							}
							// Selections made through this listener do not update my_gender.
							// redraw for page 2 installs listeners that write the choice back.
							gender.setOnItemSelectedListener(new OnItemSelectedListener() {

							    @Override
							    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
							    }
							    
							    @Override
							    public void onNothingSelected(AdapterView<?> parentView) {
							    }
							    
							});						
							// Entry i-1 holds day i, so index 0 is "1" and index 30 is "31".
							List<String> dates = new ArrayList<String>();
							for (int i=1; i<32; i++){
								dates.add(i+"");
							}
							ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(ctx, android.R.layout.simple_list_item_1, dates);
							
							birthday.setAdapter(adapter2);
							if (!my_birthday.equalsIgnoreCase("")){
								try{
									// The day "17" selects index 16. A value that is not a number
									// throws, is caught, and leaves the first day selected.
									birthday.setSelection(Integer.parseInt(my_birthday)-1);	
								}catch(Exception e){
									
								}
							}
							birthday.setOnItemSelectedListener(new OnItemSelectedListener() {

							    @Override
							    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
							    }
							    
							    @Override
							    public void onNothingSelected(AdapterView<?> parentView) {
							    }
							    
							});	
							
							// Index 0 is January, so month "05" parses to 5 and selects index 4,
							// which is May.
							List<String> months = new ArrayList<String>();
							months.add("January");
							months.add("February");
							months.add("March");
							months.add("April");
							months.add("May");
							months.add("June");
							months.add("July");
							months.add("August");
							months.add("September");
							months.add("October");
							months.add("November");
							months.add("December");
							ArrayAdapter<String> adapter3 = new ArrayAdapter<String>(ctx, android.R.layout.simple_list_item_1, months);
							
							birthmonth.setAdapter(adapter3);
							if (!my_birthmonth.equalsIgnoreCase("")){
								try{
									birthmonth.setSelection(Integer.parseInt(my_birthmonth)-1);
								}catch(Exception e){
									
								}
							}
							birthmonth.setOnItemSelectedListener(new OnItemSelectedListener() {

							    @Override
							    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
							    }
							    
							    @Override
							    public void onNothingSelected(AdapterView<?> parentView) {
							    }
							    
							});			
							// Covers years 1930 to 2014, which is 85 entries. "1990" is found at
							// index 60.
							List<String> years = new ArrayList<String>();
							for (int i=1930; i<2015; i++){
								years.add(i+"");
							}
							ArrayAdapter<String> adapter4 = new ArrayAdapter<String>(ctx, android.R.layout.simple_list_item_1, years);
							
							birthyear.setAdapter(adapter4);
							if (!my_birthyear.equalsIgnoreCase("")){
								try{
									 birthyear.setSelection(years.indexOf(my_birthyear));
								}catch(Exception e){
									
								}
							}
							birthyear.setOnItemSelectedListener(new OnItemSelectedListener() {

							    @Override
							    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
							    }
							    
							    @Override
							    public void onNothingSelected(AdapterView<?> parentView) {
							    }
							    
							});	
						// These ids repeat page 1's ids, but each lookup runs on this page's own
						// inflated view, so they refer to different widgets.
						address = (EditText) v.findViewById(R.id.editText1);		
						address.setText(my_address);
						school = (EditText) v.findViewById(R.id.editText2);	
						school.setText(my_school);
						work = (EditText) v.findViewById(R.id.editText3);
						work.setText(my_work);
						
						address.addTextChangedListener(
								new TextWatcher(){					
									  public void onTextChanged(CharSequence s, int start, int before, int count){
										  my_address = s.toString();		
									  }
									  public void beforeTextChanged(CharSequence s, int start, int count, int after){}
									  public void afterTextChanged(Editable s){}
								});	
						school.addTextChangedListener(
								new TextWatcher(){					
									  public void onTextChanged(CharSequence s, int start, int before, int count){
										  my_school = s.toString();	
									  }
									  public void beforeTextChanged(CharSequence s, int start, int count, int after){}
									  public void afterTextChanged(Editable s){}
								});
						work.addTextChangedListener(
								new TextWatcher(){					
									  public void onTextChanged(CharSequence s, int start, int before, int count){
										  my_work = s.toString();		
									  }
									  public void beforeTextChanged(CharSequence s, int start, int count, int after){}
									  public void afterTextChanged(Editable s){}
								});	
				 	return v;	
				 	} else if (pos.equalsIgnoreCase("3")){
						View v =inflater.inflate(R.layout.editpage4, container, false);
						description = (EditText) v.findViewById(R.id.editText1);	
						description.setText(my_description);
						hobby = (EditText) v.findViewById(R.id.editText2);	
						hobby.setText(my_hobby);
						Log.e("GETPROFILE","GETPROFILE.description:"+my_description);
						
							// Status is stored and sent as the label text itself. indexOf must
							// therefore find an exact string match, and "---" is index 0.
							List<String> stat = new ArrayList<String>();
							stat.add("---");
							stat.add("Single -- Loving it!");
							stat.add("Single -- Ready to mingle!");
							stat.add("In A Relationship -- :)");
							stat.add("In A Relationship -- :(");
							stat.add("Engaged");
							stat.add("Married");
							stat.add("Happy Together");
							stat.add("It's Complicated");
							ArrayAdapter<String> adapter5 = new ArrayAdapter<String>(ctx, android.R.layout.simple_list_item_1, stat);
							status = (Spinner) v.findViewById(R.id.spinner1);	
							status.setAdapter(adapter5);	
							// This listener only logs, so selections leave my_status unchanged
							// until redraw for page 3 replaces it.
							status.setOnItemSelectedListener(new OnItemSelectedListener() {

							    @Override
							    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
							    	Log.e("GETPROFILE","GETPROFILE.field.set1.status:"+my_status);
							    }
							    
							    @Override
							    public void onNothingSelected(AdapterView<?> parentView) {
							    }
							    
							});	
							if (!my_status.equalsIgnoreCase("")){
								try{						
									// The server's status text is matched exactly against the
									// labels. A matching label is selected, and the spinner is
									// left on the selected entry otherwise.
									status.setSelection(stat.indexOf(my_status));
								}catch(Exception e){
								}
							}
						
						description.addTextChangedListener(
								new TextWatcher(){					
									  public void onTextChanged(CharSequence s, int start, int before, int count){
										  my_description = s.toString();		
									  }
									  public void beforeTextChanged(CharSequence s, int start, int count, int after){}
									  public void afterTextChanged(Editable s){}
								});	
						hobby.addTextChangedListener(
								new TextWatcher(){					
									  public void onTextChanged(CharSequence s, int start, int before, int count){
										  my_hobby = s.toString();		
									  }
									  public void beforeTextChanged(CharSequence s, int start, int count, int after){}
									  public void afterTextChanged(Editable s){}
								});	
				 	return v;
				 	}else{
				 		
						// Photo page. The current avatar is read from a file named after the
						// username in the app's data directory.
						View v =inflater.inflate(R.layout.editpage5, container, false);
						LoginManager lm= new LoginManager(ctx);
						photo = (ImageView) v.findViewById(R.id.imageView1);	
						String appPath = "/data/data/com.quadelia.app";
						Log.e("PHOTOCHOOSER","PHOTOCHOOSER:"+appPath); 
						File imgFile = new File(appPath, lm.getUsername()+".jpg");
						if(imgFile.exists())
				        {
				            Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
				            photo.setImageBitmap(myBitmap);
				        }		
						// The .png file is checked after the .jpg file, so if both exist the png
						// is the one shown.
						File imgFile1 = new File(appPath, lm.getUsername()+".png");
						if(imgFile1.exists())
				        {
				            Bitmap myBitmap = BitmapFactory.decodeFile(imgFile1.getAbsolutePath());
				            photo.setImageBitmap(myBitmap);
				        }							            
				        getPhoto = (Button) v.findViewById(R.id.button1);	
				        getPhoto.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View arg0) {
							    // mode is set before the intent starts so that onActivityResult
							    // knows which result branch to take.
							    mode="gallery";
							    Intent pickPhoto = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				           	 	startActivityForResult(pickPhoto , 0);
				            
							}
				        });
				        // On runtimes before API 11 the camera button is hidden, so only the
				        // gallery can supply a photo there.
				        if (isHoneycomb()) {
				        	getCamera = (Button) v.findViewById(R.id.button2);	
				        	getCamera.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View arg0) {
									mode="camera";
									 // Inserting an empty MediaStore row gives a Uri for the
									 // camera to write its full-size picture to through
									 // EXTRA_OUTPUT.
									 ContentValues values = new ContentValues(); 
								     values.put(MediaStore.Images.Media.TITLE, "New Picture"); 
								     values.put(MediaStore.Images.Media.DESCRIPTION, "From your Camera"); 
								     imageUri = ctx.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values); 
								     Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); 
								     intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
								     startActivityForResult(intent, 1234);
								}
					        });
				        }else{
				        	getCamera = (Button) v.findViewById(R.id.button2);	
				        	getCamera.setVisibility(View.GONE);
				        }
				 	return v;	
				 	}
		    }

		        /**
		         * Writes mContent under KEY_CONTENT so onCreate can restore it when the fragment
		         * is recreated.
		         */
		        @Override
		        public void onSaveInstanceState(Bundle outState) {
		            super.onSaveInstanceState(outState);
		            outState.putString(KEY_CONTENT, mContent);
		        }
		    }
	        
	    public class CustomFragmentAdapter extends FragmentPagerAdapter 
	        implements IconPagerAdapter {
	        /**
	         * Its five entries set the page count. getCount returns mCount, which starts at this
	         * length, and each index from 0 to 4 becomes a CustomFragment POS.
	         */
	        String[] CONTENT = new String[] { "edit1", "edit2", "edit3", "edit4", "edit5"};
	        int[] ICONS = new int[] {
	        };
	        
	        private int mCount = CONTENT.length;
	        FragmentManager fm;

	        public CustomFragmentAdapter(FragmentManager fm) {
	            super(fm);
	            this.fm = fm;
	        }

	        /**
	         * FragmentPagerAdapter calls this only when no fragment is already attached under the
	         * page's tag. A new fragment is created only the first time each page is needed.
	         */
	        @Override
	        public Fragment getItem(int position) {  
	        	return new CustomFragment().newInstance(position, fm); 
	        }	        	
	        	 
	        @Override
	        public int getCount() {
	            return mCount;
	        }  

	        @Override
	        public CharSequence getPageTitle(int position) {
	            // Pages have no titles. The circle indicator shows only position dots.
	            return "";
	        }

	        @Override
	        public int getIconResId(int index) {
	          return ICONS[index % ICONS.length];
	        }

	        /**
	         * Accepts 1 to 10 pages and refreshes the pager. A count of 0 or 11 is ignored and the
	         * count stays unchanged.
	         */
	        public void setCount(int count) {
	            if (count > 0 && count <= 10) {
	                mCount = count;
	                notifyDataSetChanged();
	            }
	        }
	    } 
	    

	    /**
	     * Called with the selected page index as a string. It copies that page's my_ values into
	     * its widgets, which shows values getProfile stored after the page was built, and attaches
	     * listeners that write edits back.
	     */
	    public void redraw(String pos){
	    	Log.e("EDITPROFILE","EDITPROFILE.createView.POS:"+pos);
		 	if (pos.equalsIgnoreCase("0")){
			email.setText(my_email);
							
			username.setText(my_username);
							
			// setText fires any watchers already on a field, and those store the same text back in
			// its my_ field.
			firstname.setText(my_firstname);
			middlename.setText(my_middlename);
			lastname.setText(my_lastname);
			password.setText(my_password);
			newpassword.setText(my_newpassword);	
							
							
			firstname.addTextChangedListener(
					new TextWatcher(){					
						  public void onTextChanged(CharSequence s, int start, int before, int count){
							  my_firstname = s.toString();	
						  }
						  public void beforeTextChanged(CharSequence s, int start, int count, int after){}
						  public void afterTextChanged(Editable s){}
					});
			middlename.addTextChangedListener(
					new TextWatcher(){					
						  public void onTextChanged(CharSequence s, int start, int before, int count){
							  my_middlename = s.toString();		
						  }
						  public void beforeTextChanged(CharSequence s, int start, int count, int after){}
						  public void afterTextChanged(Editable s){}
					});
			lastname.addTextChangedListener(
					new TextWatcher(){					
						  public void onTextChanged(CharSequence s, int start, int before, int count){
							  my_lastname = s.toString();			
						  }
						  public void beforeTextChanged(CharSequence s, int start, int count, int after){}
						  public void afterTextChanged(Editable s){}
					});
			password.addTextChangedListener(
					new TextWatcher(){					
						  public void onTextChanged(CharSequence s, int start, int before, int count){
							  my_password = s.toString();	
						  }
						  public void beforeTextChanged(CharSequence s, int start, int count, int after){}
						  public void afterTextChanged(Editable s){}
					});
			newpassword.addTextChangedListener(
					new TextWatcher(){					
						  public void onTextChanged(CharSequence s, int start, int before, int count){
							  my_newpassword = s.toString();		
						  }
						  public void beforeTextChanged(CharSequence s, int start, int count, int after){}
						  public void afterTextChanged(Editable s){}
					});	
		
			} else if (pos.equalsIgnoreCase("1")){
							// Removes the text "null" from each number before showing it. For
							// example, "null" becomes "" and "09171234567" is unchanged.
							my_sim1 = my_sim1.replace("null", "");
							sim1.setText(my_sim1);
							my_sim2 = my_sim2.replace("null", "");
							sim2.setText(my_sim2);
							
							sim1.addTextChangedListener(
									new TextWatcher(){					
										  public void onTextChanged(CharSequence s, int start, int before, int count){
											  my_sim1 = s.toString();	
						
										  }
										  public void beforeTextChanged(CharSequence s, int start, int count, int after){}
										  public void afterTextChanged(Editable s){}
									});
							sim2.addTextChangedListener(
									new TextWatcher(){					
										  public void onTextChanged(CharSequence s, int start, int before, int count){
											  my_sim2 = s.toString();
						
										  }
										  public void beforeTextChanged(CharSequence s, int start, int count, int after){}
										  public void afterTextChanged(Editable s){}
									});
							
		
			} else if (pos.equalsIgnoreCase("2")){
								ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
								        ctx, R.array.gender, android.R.layout.simple_list_item_1);
								gender.setAdapter(adapter);		
								// Selects the spinner index from my_gender with the same mapping
								// as onCreateView: "M" is index 1, "F" index 2, anything else
								// index 0.
								if (my_gender.equalsIgnoreCase("M")){
									gender.setSelection(1);
								}else if (my_gender.equalsIgnoreCase("F")){
									gender.setSelection(2);
								}else{
									gender.setSelection(0);
								}
								// Maps the spinner back to a code: index 1 gives "M", index 2
								// gives "F", and index 0 gives "---", which pushUpdate then sends
								// as the gender.
								gender.setOnItemSelectedListener(new OnItemSelectedListener() {
		
								    @Override
								    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
								    	if (position==1){
								    		my_gender = "M";
								    	}else if(position==2){
								    		my_gender = "F";
								    	}else{
								    		my_gender = "---";
								    	}
								    }
								    
								    @Override
								    public void onNothingSelected(AdapterView<?> parentView) {
								    }
								    
								});						
								List<String> dates = new ArrayList<String>();
								for (int i=1; i<32; i++){
									dates.add(i+"");
								}
								ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(ctx, android.R.layout.simple_list_item_1, dates);
								
								birthday.setAdapter(adapter2);
								// By this point getProfile has usually filled the birth parts, so
								// the selections below reflect the server's date.
								Log.e("GETPROFILE","GETPROFILE.field.bday:"+my_birthyear+"-"+my_birthmonth+"-"+my_birthday);
								if (!my_birthday.equalsIgnoreCase("")){
									try{
										birthday.setSelection(Integer.parseInt(my_birthday)-1);	
									}catch(Exception e){
										
									}
								}
								birthday.setOnItemSelectedListener(new OnItemSelectedListener() {
		
								    @Override
								    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
								    	// Stores the day as shown, with no padding, so index 16
								    	// gives "17".
								    	my_birthday = dates.get(position);
								    }
								    
								    @Override
								    public void onNothingSelected(AdapterView<?> parentView) {
								    }
								    
								});	
								
								List<String> months = new ArrayList<String>();
								months.add("January");
								months.add("February");
								months.add("March");
								months.add("April");
								months.add("May");
								months.add("June");
								months.add("July");
								months.add("August");
								months.add("September");
								months.add("October");
								months.add("November");
								months.add("December");
								ArrayAdapter<String> adapter3 = new ArrayAdapter<String>(ctx, android.R.layout.simple_list_item_1, months);
								
								birthmonth.setAdapter(adapter3);
								if (!my_birthmonth.equalsIgnoreCase("")){
									try{
										birthmonth.setSelection(Integer.parseInt(my_birthmonth)-1);
									}catch(Exception e){
										
									}
								}
								birthmonth.setOnItemSelectedListener(new OnItemSelectedListener() {
		
								    @Override
								    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
								    	// Converts the index back to a month number with no
								    	// leading zero. For example, May at index 4 gives "5".
								    	my_birthmonth = (position+1)+"";
								    }
								    
								    @Override
								    public void onNothingSelected(AdapterView<?> parentView) {
								    }
								    
								});			
								List<String> years = new ArrayList<String>();
								for (int i=1930; i<2015; i++){
									years.add(i+"");
								}
								ArrayAdapter<String> adapter4 = new ArrayAdapter<String>(ctx, android.R.layout.simple_list_item_1, years);
								
								birthyear.setAdapter(adapter4);
								if (!my_birthyear.equalsIgnoreCase("")){
									try{
										 birthyear.setSelection(years.indexOf(my_birthyear));
									}catch(Exception e){
										
									}
								}
								birthyear.setOnItemSelectedListener(new OnItemSelectedListener() {
		
								    @Override
								    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
								    	// Stores the picked year's text, for example index 60
								    	// gives "1990".
								    	my_birthyear = years.get(position);
								    }
								    
								    @Override
								    public void onNothingSelected(AdapterView<?> parentView) {
								    }
								    
								});	
							address.setText(my_address);
							school.setText(my_school);
							work.setText(my_work);
							
							address.addTextChangedListener(
									new TextWatcher(){					
										  public void onTextChanged(CharSequence s, int start, int before, int count){
											  my_address = s.toString();		
										  }
										  public void beforeTextChanged(CharSequence s, int start, int count, int after){}
										  public void afterTextChanged(Editable s){}
									});	
							school.addTextChangedListener(
									new TextWatcher(){					
										  public void onTextChanged(CharSequence s, int start, int before, int count){
											  my_school = s.toString();	
										  }
										  public void beforeTextChanged(CharSequence s, int start, int count, int after){}
										  public void afterTextChanged(Editable s){}
									});
							work.addTextChangedListener(
									new TextWatcher(){					
										  public void onTextChanged(CharSequence s, int start, int before, int count){
											  my_work = s.toString();		
										  }
										  public void beforeTextChanged(CharSequence s, int start, int count, int after){}
										  public void afterTextChanged(Editable s){}
									});	
			
			} else if (pos.equalsIgnoreCase("3")){
							description.setText(my_description);
							hobby.setText(my_hobby);
							Log.e("GETPROFILE","GETPROFILE.field.status:"+my_status);
								List<String> stat = new ArrayList<String>();
								stat.add("---");
								stat.add("Single -- Loving it!");
								stat.add("Single -- Ready to mingle!");
								stat.add("In A Relationship -- :)");
								stat.add("In A Relationship -- :(");
								stat.add("Engaged");
								stat.add("Married");
								stat.add("Happy Together");
								stat.add("It's Complicated");
								ArrayAdapter<String> adapter5 = new ArrayAdapter<String>(ctx, android.R.layout.simple_list_item_1, stat);
								status.setAdapter(adapter5);	
								// The listener is attached before setSelection, so selecting the
								// server's status also stores that label in my_status.
								status.setOnItemSelectedListener(new OnItemSelectedListener() {
		
								    @Override
								    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
								    	// my_status holds the label text itself, and pushUpdate
								    	// sends it as user_relationship_status.
								    	my_status = stat.get(position);
								    	Log.e("GETPROFILE","GETPROFILE.field.set2.status:"+my_status);
								    }
								    
								    @Override
								    public void onNothingSelected(AdapterView<?> parentView) {
								    }
								    
								});	
								if (!my_status.equalsIgnoreCase("")){
									try{						
										status.setSelection(stat.indexOf(my_status));
									}catch(Exception e){
									}
								}
							
							description.addTextChangedListener(
									new TextWatcher(){					
										  public void onTextChanged(CharSequence s, int start, int before, int count){
											  my_description = s.toString();		
										  }
										  public void beforeTextChanged(CharSequence s, int start, int count, int after){}
										  public void afterTextChanged(Editable s){}
									});	
							hobby.addTextChangedListener(
									new TextWatcher(){					
										  public void onTextChanged(CharSequence s, int start, int before, int count){
											  my_hobby = s.toString();		
										  }
										  public void beforeTextChanged(CharSequence s, int start, int count, int after){}
										  public void afterTextChanged(Editable s){}
									});	
		 	}else{
							// Reloads the saved avatar the same way onCreateView does. A png file,
							// if present, is loaded last and so replaces the jpg.
							LoginManager lm= new LoginManager(ctx);
							String appPath = "/data/data/com.quadelia.app";
							Log.e("PHOTOCHOOSER","PHOTOCHOOSER:"+appPath); 
							File imgFile = new File(appPath, lm.getUsername()+".jpg");
							if(imgFile.exists())
					        {
					            Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
					            photo.setImageBitmap(myBitmap);
					        }		
							File imgFile1 = new File(appPath, lm.getUsername()+".png");
							if(imgFile1.exists())
					        {
					            Bitmap myBitmap = BitmapFactory.decodeFile(imgFile1.getAbsolutePath());
					            photo.setImageBitmap(myBitmap);
					        }							            
					        // The buttons are rebound here with the same gallery and camera
					        // actions as when the page was built.
					        getPhoto.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View arg0) {
								    mode="gallery";
								    Intent pickPhoto = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					           	 	startActivityForResult(pickPhoto , 0);
					            
								}
					        });
					        // The camera button keeps the same API 11 rule as onCreateView: it is
					        // wired on newer runtimes and hidden otherwise.
					        if (isHoneycomb()) {
					        	getCamera.setOnClickListener(new View.OnClickListener() {
									
									@Override
									public void onClick(View arg0) {
										mode="camera";
										 ContentValues values = new ContentValues(); 
									     values.put(MediaStore.Images.Media.TITLE, "New Picture"); 
									     values.put(MediaStore.Images.Media.DESCRIPTION, "From your Camera"); 
									     imageUri = ctx.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values); 
									     Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); 
									     intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
									     startActivityForResult(intent, 1234);
									}
						        });
					        }else{
					        	getCamera.setVisibility(View.GONE);
					        }
		 	}
		}    
    
	    /**
	     * Drops any message that contains "session" or "system" in any letter case. For example,
	     * "Profile updated." is shown, while a message mentioning "Session" is not.
	     */
	    public void makeToast(String msg){
	    if (!msg.toLowerCase().contains("session") && !msg.toLowerCase().contains("system")){
			Toast tost = Toast.makeText(getApplicationContext(),msg , Toast.LENGTH_LONG);
			tost.show();
		}
	}	    
	    
	    /**
	     * A blank or whitespace-only string counts as numeric. Otherwise the string must be digits
	     * with an optional leading minus and optional decimal part: "09171234567" and "-1.5" pass,
	     * while "0917 123" fails.
	     */
	    public static boolean isNumeric(String str){
	        if (str.trim().length()==0) return true;
	        
			return str.matches("-?\\d+(\\.\\d+)?");  //match a number with optional '-' and decimal.
		}    	    
}
