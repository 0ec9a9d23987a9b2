/*
 * Lets the user find server users and send them contact requests, or in "LOCAL" mode search
 * contacts kept on the device and open a chat with one. The mode comes from the "MODE" intent
 * extra and defaults to "OMT". In OMT mode, pressing enter posts the query through searchAPI,
 * which refills contacts with the matches. Tapping a row opens showConfirmation, whose Add button
 * calls sendRequest. In LOCAL mode, contacts is loaded from two local databases at creation and
 * filtered into contactsFiltered as the text changes, and tapping a row starts chatActivity. One
 * inner adapter draws rows from whichever list the mode selects, and avatars not yet in the files
 * directory are fetched through getURL and getAvatar before the list is redrawn.
 */
package com.quadelia.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.quadelia.customclasses.OmtEditText;
import com.quadelia.database.ContactsDatabase;
import com.quadelia.database.LoginManager;
import com.quadelia.database.OmtContactsDatabase;
import com.quadelia.database.SessionManager;
import com.quadelia.database.UploadedNumbers;
import com.quadelia.models.contactModel;
import com.quadelia.singletons.databank;
import com.quadelia.tasks.ImageDownloader;
import com.quadelia.utilities.RoundedAvatarDrawable;
import com.quadelia.utilities.SimpleGestureFilter;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class addContactActivity extends Activity implements SimpleGestureFilter.SimpleGestureListener{	
	
	/**
	 * In OMT mode this holds the visible rows: searchAPI replaces them with one status row, or
	 * with the server matches. In LOCAL mode it holds every local contact and is the source the
	 * text search filters from.
	 */
	private List<contactModel> contacts = new ArrayList<contactModel>();	
	/**
	 * Local-mode search result. getCount() reports its size outside "OMT" mode, and rows are
	 * drawn from it by position.
	 */
	private List<contactModel> contactsFiltered = new ArrayList<contactModel>();	
	/**
	 * Scratch list collected during a local search. It is cleared at the start of each non-empty
	 * query and copied into contactsFiltered.
	 */
	private List<contactModel> searchBuffer = new ArrayList<contactModel>();
	ArrayAdapter<contactModel> contactsadapter;
	ListView contactList;
	/**
	 * Shared databank instance. It is used here for its Stringify helper on response bodies, and
	 * CheckAppVersionHandler uses it the same way.
	 */
	databank utils = databank.getInstance(getApplication());
	/**
	 * Either "OMT" (server search) or "LOCAL" (device contacts), compared ignoring case by the
	 * listeners and the adapter. Any other value acts like LOCAL for counting, drawing, row clicks
	 * and filtering, but no contacts are loaded.
	 */
	String mode = "OMT";	
	/**
	 * Contact chosen for a request. It is set by the OMT row click and by showConfirmation, and
	 * read when Add is tapped.
	 */
	contactModel thiscontact;
	/**
	 * Shown while sendRequest's post is in flight. It is dismissed in both of that request's
	 * callbacks and in onDestroy.
	 */
	ProgressDialog pd;
	/**
	 * Single slot shared by showConfirmation and downloadPrompt, and each of them replaces it with
	 * a new dialog.
	 */
	AlertDialog alert;
	SharedPreferences preferences;
	SharedPreferences.Editor editor;
	/**
	 * Shared by searchAPI and sendRequest, each of which cancels this context's pending requests
	 * before posting.
	 */
	AsyncHttpClient client = new AsyncHttpClient();
	/**
	 * Used only for the version check, so cancelling searches on client does not stop it.
	 */
	AsyncHttpClient clientCheck = new AsyncHttpClient();
	ImageDownloader id;	
	private SimpleGestureFilter detector;
	/**
	 * Filled by CheckAppVersionHandler from the first two parts of the version reply.
	 */
	String updateVersion = "";
	String updateFilename = "";
	/**
	 * Resource code of the latest getURL call. Each getURL handler copies it into its own field
	 * when it is built.
	 */
	String gcode = "";
	
	@Override
	protected void onResume() {
		// Runs on every resume. A LoginManager is created and initialised, then the installed
		// versionName goes into the title. If the package lookup fails, the title is left as it
		// was.
		super.onResume();		
		LoginManager lm = new LoginManager(getApplication());
		lm.init();
		PackageInfo pInfo;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);		
			setTitle("Quadelia v" + pInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}	
	
	public void onBackPressed() {
		// Back closes this screen with the slide animations instead of the default transition. A
		// swipe in direction 4 takes the same path through onSwipe.
		finish();
		overridePendingTransition(R.anim.leftorightend, R.anim.rightoleftend);
	}
 
	@Override
	 public boolean onCreateOptionsMenu(Menu menu) {
	    // Inflate the menu; this adds items to the action bar if it is present.
	    getMenuInflater().inflate(R.menu.optionsmenu, menu);	    
	    // The sync item's label follows the "sync" setting in the "settings" preferences. "on" in
	    // any case shows Disable, and anything else, including no value, shows Enable.
	    SharedPreferences preferences = getSharedPreferences("settings",0);
	    MenuItem mnuPageIndex = menu.findItem(R.id.allowsync);
	    if (preferences.getString("sync","").equalsIgnoreCase("on")){
	    	mnuPageIndex.setTitle("Disable Contact Sync");
	    }
	    else
	    {
	    	mnuPageIndex.setTitle("Enable Contact Sync");
	    }	    
	    return super.onCreateOptionsMenu(menu);
	 }

	 @SuppressLint("NewApi")
	@Override
	 public boolean onOptionsItemSelected(MenuItem item) {
		new LoginManager(this);
		
	   // Every item ends by returning true, so the menu event counts as handled whichever case
	   // ran.
	   switch (item.getItemId()) {	
	       case R.id.newmessage:	                 
            	finish();	
	            break;	            
	       case R.id.editprofile:	             	
            	Intent intent = new Intent(this, editProfileActivity.class);
				startActivity(intent);				
            	overridePendingTransition(R.anim.leftorightend, R.anim.rightoleftend);
            	finish();
            	break;
            	  
	       // Flips "sync" between "on" and "off". An unset value counts as off, so the first tap
	       // turns it on. The menu is then rebuilt; where invalidateOptionsMenu is missing, the
	       // activity restarts so onCreateOptionsMenu runs again.
	       case R.id.allowsync: 
	    	    SharedPreferences preferences = getSharedPreferences("settings",MODE_PRIVATE);
	    	    SharedPreferences.Editor editor = preferences.edit();
	    	    if (preferences.getString("sync","").equalsIgnoreCase("on")){
	    	    	editor.putString("sync","off");	            	
	    	    	editor.commit();
	    	    }
	    	    else
	    	    {
	    	    	editor.putString("sync","on");
	    	    	editor.commit();
	    	    }
	    	    try{
	    	    	invalidateOptionsMenu();
	    	    }
	    	    catch (NoSuchMethodError e){
	    	    	finish(); 
	    	    	startActivity(getIntent());
	    	    }	    	    
	    	    break;
	    	// Opens MainActivity in a cleared task with TRIGGER set to "SIGNOUT", then closes this
	    	// screen.
	    	case R.id.signout:
				intent = new Intent(this, MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);						   
				intent.putExtra("TRIGGER", "SIGNOUT");			
				startActivity(intent);
            	overridePendingTransition(R.anim.leftorightend, R.anim.rightoleftend);
            	finish();				            	
            	break;   
	   }	    
	   return true;
	 }	 
	 			
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Boolean hasMenuKey = true;
		try{
			hasMenuKey = ViewConfiguration.get(this).hasPermanentMenuKey();
		}
		catch(NoSuchMethodError e){
			hasMenuKey = true;	
		}		
		
		// requestWindowFeature has to run before any content is set, which is why it comes ahead
		// of super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		super.onCreate(savedInstanceState);		
		
		setContentView(R.layout.addcontactlayout);		
		preferences = getSharedPreferences("settings",0);
		editor = preferences.edit();
		
		//Grab intent from caller
		Intent i = getIntent();		
		if (i.getStringExtra("MODE") != null)
		{				
		 mode = i.getStringExtra("MODE");		 
		}
		else
		{
			mode = "OMT";			 
		}		
		
		// LOCAL mode fills contacts with OmtContactsDatabase entries first, then ContactsDatabase
		// entries, after initialising both. Entries found in both are kept twice.
		if (mode.equalsIgnoreCase("LOCAL")){
			//Grab contacts from DB
			OmtContactsDatabase omtcd = new OmtContactsDatabase(this);
			ContactsDatabase cd = new ContactsDatabase(this);
			
			omtcd.init();
			cd.init();						
			
			contacts.clear();
	        //Add contacts to this array      
	        contacts.addAll(omtcd.getContacts());
	        contacts.addAll(cd.getAllContacts());
		}
        		
        //Search box
        search = (OmtEditText)findViewById(R.id.editText1);
        
        // Enter runs a server search only in OMT mode. Both branches return false, so the key
        // event still reaches the default handling.
        search.setOnKeyListener(new View.OnKeyListener() {     
	         
	        @Override
	        public boolean onKey(View v, int keyCode, KeyEvent event) {
	         
	            // Search on the "enter" key
	            if ((keyCode == KeyEvent.KEYCODE_ENTER)) {
	            	if (mode.equalsIgnoreCase("OMT")){
	            		searchAPI(search.getText().toString());	            		
	            	}	            	            	
	            	
	              return false;
	            }
	         
	            return false;
	        }
	    });
        
        //Gesture Detectors
    	detector = new SimpleGestureFilter(this, this);           
        
    	// At this point the stored backup holds the local contacts in LOCAL mode, and an empty
    	// list in any other mode.
    	databank.getInstance(getApplication()).setContactsBackup(contacts);        
    	Log.d("SIZE FROM BANK: ",""+databank.getInstance(getApplication()).getContactsBackup().size());
        //Draw contacts list
    	drawList();
    	
    	//Add TextWatcher to Search Box
    	search.addTextChangedListener(new TextWatcher() {            
         
            @Override
            public void afterTextChanged(Editable s) {                
            	// The left search icon is always set. The right clear icon appears only while the
            	// box has text, and the drawable click listener below reacts to that right icon.
            	if (s.length() == 0){            		
            		Drawable drawableLeft = getApplicationContext().getResources().getDrawable( R.drawable.xdraw );
                	Drawable iconsearch = getApplicationContext().getResources().getDrawable( R.drawable.iconsearch );                            	 
                    search.setCompoundDrawablesWithIntrinsicBounds(iconsearch, null, null, null);                    
            	}
            	else
            	{
            		Drawable drawableLeft = getApplicationContext().getResources().getDrawable( R.drawable.xdraw );
                	Drawable iconsearch = getApplicationContext().getResources().getDrawable( R.drawable.iconsearch );                            	 
                    search.setCompoundDrawablesWithIntrinsicBounds(iconsearch, null, drawableLeft, null);
            	}  
            }
         
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,int after) 
            {}
         
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            	// Filtering happens only outside OMT mode. In OMT mode typing changes nothing
            	// until enter is pressed.
            	if (!mode.equalsIgnoreCase("OMT"))
            	{            	  		
	            	// A blank query empties contactsFiltered, so no rows are listed until
	            	// something is typed. The adapter is attached here if it is missing, because
	            	// drawList attaches it only in OMT mode.
	            	if (s.toString().trim().length() == 0){
	            		if (contactList.getAdapter() == null){
	            			contactList.setAdapter(contactsadapter);
	            		}
	            		contactsFiltered.clear();
	            		contactsadapter.notifyDataSetChanged();
	            	}
	            	else
	            	{
	            		//BLANK OUT THE BUFFER
	            			searchBuffer.clear();	            		
							//APPLY SEARCH FUNCTION						
							for (int i=0;i<contacts.size();i++){								
								// A contact matches when the lowercased query appears in its first
								// name, last name, user name or mobile. The else-if chain adds
								// each contact at most once. Example: "ann" matches a first name
								// of "Joanne".
								if ((contacts.get(i)).getFirstName().toLowerCase().contains(s.toString().toLowerCase())){
									searchBuffer.add(contacts.get(i));
								}else if (contacts.get(i).getLastName().toLowerCase().contains(s.toString().toLowerCase())){
									searchBuffer.add(contacts.get(i));
								}else if (contacts.get(i).getUserName().toLowerCase().contains(s.toString().toLowerCase())){
									searchBuffer.add(contacts.get(i));
								}else if (contacts.get(i).getMobile().toLowerCase().contains(s.toString().toLowerCase())){
									searchBuffer.add(contacts.get(i));
								}
							
								// The filtered list is rebuilt after every contact, not once per
								// search. With zero matches it is emptied, so no rows are shown.
								contactsFiltered.clear();
								contactsFiltered.addAll(searchBuffer);	
								
								// The adapter is attached on the first query that has at least one
								// match.
								if (contactsFiltered.size() > 0){									
									if (contactList.getAdapter() == null){
				            			contactList.setAdapter(contactsadapter);
				            		}
								}
								contactsadapter.notifyDataSetChanged();
							}	            		
	            	}	          
            	}            	
            }
        });      
    	
    	//Clear the search text when the right drawable is clicked
    	search.setDrawableClickListener(new OmtEditText.DrawableClickListener() {             
            public void onClick(OmtEditText.DrawableClickListener.DrawablePosition target) {
                switch (target) {                    

                case RIGHT:
                    // Emptying the box also fires the text watcher, which in LOCAL mode clears the
                    // filtered list.
                    search.setText("");
                    break;                            
                default:
                    break;
                }
            }
        });       
	}
	
	private void drawList(){
		
		//Contacts adapter
        contactsadapter  = new contactsAdapter();
        contactList = (ListView) findViewById(R.id.listView1);        
        contactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {	 					
			public void onItemClick(AdapterView<?> a, View v, int position, long id) { 				
				// OMT rows come from contacts and open the request dialog. In other modes the
				// position goes to startChat, which reads contactsFiltered, the list the adapter
				// shows in those modes.
				if (mode.equalsIgnoreCase("OMT")){					
					thiscontact = contacts.get(position);
					showConfirmation(thiscontact);
				}
				else
				{
					startChat(position);	
				}			
			}	 			
		});  
        
        if (mode.equalsIgnoreCase("OMT")){
        	contactList.setAdapter(contactsadapter);
        }        
	}
	
	public boolean dispatchTouchEvent(MotionEvent me){
        // Call onTouchEvent of SimpleGestureFilter class
         this.detector.onTouchEvent(me);
         return super.dispatchTouchEvent(me);
   	}
	
	@Override
	public void onSwipe(int direction) {		 
 		//Detect the swipe gestures
 		 switch (direction) {
         
         // Only direction 4 acts, and it closes the screen the same way back does.
         case 4 : 
        	 onBackPressed();        	 
 			 break;         
 		 }
	}
	
	@Override
	public void onDoubleTap() {        
    }
	
	
	/**
	 * Builds a new dialog on each call, closing any dialog still showing. show()
	 * failures, for example after the window is gone, are swallowed.
	 */
	final void downloadPrompt() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Update");
		builder.setMessage("A newer version is available for download.");		
		// Download opens UpdateActivity and closes this screen. The dialog is cancelable, so back
		// dismisses it with no action.
		builder.setCancelable(true).setPositiveButton("Download",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Intent myIntent = new Intent(addContactActivity.this, UpdateActivity.class);
						startActivity(myIntent);						
						overridePendingTransition(R.anim.leftoright, R.anim.rightoleft);
						finish();
					}										
				});
		
		
		// Note that showConfirmation also assigns alert, so a confirmation dialog still showing
		// from there is closed here.
		if (alert != null){
			if (alert.isShowing()){
				alert.dismiss();
			}
		}
		alert = builder.create();

		try{
			alert.show();	
		}
		catch (Exception e)
		{
		}
		
	}
	
	/**
	 * Search box, looked up in onCreate before any listener uses it.
	 */
	OmtEditText search;			
	
	/**
	 * Hides the keyboard, then puts a single status row in contacts while the search runs. The
	 * reply replaces contacts with the matches, and it may instead trigger device registration,
	 * session validation or the version check.
	 */
	public void searchAPI(String s)
	{
		//hide keyboard
				InputMethodManager imm = (InputMethodManager)getSystemService(
					      Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
				
				// Example: "ab" has length 2, so the hint row is shown and no request is sent.
				if (s.length() < 3){
					contacts.clear();
					// Status messages appear as single rows of type "SEPARATOR" and replace
					// whatever was listed before.
					contacts.add(new contactModel("","Search key must be at least 3 characters.","","","","","","true","SEPARATOR","0","",null,"","NA"));				
					contactsadapter.notifyDataSetChanged();
					contactList.setSelection(0);					
				}
				else
				{
					contacts.clear();
					contacts.add(new contactModel("","Searching please wait..","","","","","","true","SEPARATOR","0","",null,"","NA"));				
					contactsadapter.notifyDataSetChanged();
					contactList.setSelection(0);
					
					new LoginManager(this);
					new SessionManager(this);
					String targetURL = "";
											
					// The endpoint depends on databank's mode: "IP" uses searchusers.php and any
					// other mode uses contacts.php, both on the same API base URL.
					if (databank.getInstance(getApplication()).getMode().equalsIgnoreCase("IP"))
					{						
						targetURL = databank.getInstance(getApplication()).getApiURL() + "searchusers.php";	            
					}
					else
					{
						targetURL = databank.getInstance(getApplication()).getApiURL() + "contacts.php";	            
					}			
					
					//Build Request
					RequestParams rp = new RequestParams();	
					rp.add("sessionid",preferences.getString("sessionid", ""));
					rp.add("searchstring", s);
					rp.add("includecurrentcontacts","true");			
					rp.add("tags","");
											
					// Cancels requests still pending for this context on the shared client,
					// including a contact request from sendRequest, so only this search answers.
					client.cancelRequests(this, true);					
		            client.post(this, targetURL, rp, new AsyncHttpResponseHandler() {

		                @Override
		                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e){		                	
		                	// A failed request leaves one "Network error." row.
		                	contacts.clear();
		                	contacts.add(new contactModel("","Network error.","","","","","","true","SEPARATOR","0","",null,"","NA"));				
		    				contactsadapter.notifyDataSetChanged();
		    				contactList.setSelection(0);
		    				Log.e("NEWAPI", "NEWAPI.searchusers.error:" + e.getLocalizedMessage());
		                }

		                @Override
		                public void onFinish() {
		                    // Completed the request (either success or failure)
		                	super.onFinish();
		                }

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] resp) {
							String response = utils.Stringify(resp);
		            		Log.e("NEWAPI", "NEWAPI.searchusers.success:"+response);
		            		
		            		
		            		ContactsDatabase cd = new ContactsDatabase(getApplication());
		            		
		            		JSONObject json = new JSONObject();		    
		    			    JSONArray contactsArray = new JSONArray();
		    			    
		    			    // These defaults remain when the body is not JSON or lacks the Result
		    			    // fields. In that case none of the branches below act, and the
		    			    // "Searching please wait.." row stays.
		    			    String status = "failed";
		    			    String message = "";
		    			    String errorcode = "";
		    			    
		    			    try {
		    			    	 										
		    			        json = new JSONObject(response);		    			        
		    			        status = json.getJSONObject("Result").getString("Successful");
		    			        message = json.getJSONObject("Result").getString("Message");
		    			        errorcode = json.getJSONObject("Result").getString("ErrorCode");
		    			        
		    			    }
		    			    catch (JSONException e) {					
		    			    	Log.e("NEWAPI", "NEWAPI.searchusers.JSONerror:" + e.getLocalizedMessage());
		    			    }	    				    			    
		            		
		            		// ErrorCode "4" registers the device again and "16" validates the
		            		// session again. Both show a retry toast and leave the list as it was.
		            		if (errorcode.equalsIgnoreCase("4")){
		    	            	databank.getInstance(getApplication()).registerDevice(addContactActivity.this);
		    	            	Toast.makeText(addContactActivity.this, "Network error. Please try again.", Toast.LENGTH_SHORT).show();
		    	            }
		    				else if (errorcode.equalsIgnoreCase("16")){
		    	            	databank.getInstance(getApplication()).validateSession(addContactActivity.this);
		    	            	Toast.makeText(addContactActivity.this, "Network error. Please try again.", Toast.LENGTH_SHORT).show();
		    	            }
		    	            else
		    	            {
		    	            	// Only Successful "true" replaces the list. If Matches is missing,
		    	            	// contactsArray stays empty and the list ends up with no rows.
		    	            	if (status.equalsIgnoreCase("true"))
				 				 {		    			    	
				    				 
				    			    try {
				    			        contactsArray = json.getJSONArray("Matches");
				    				} catch (JSONException e1) {
				    					e1.printStackTrace();
				    					Log.e("NEWAPI", "NEWAPI.searchusers.JSONerror:" + e1.getLocalizedMessage());
				    				}
				    			    
				    			    contacts.clear();
				    			    
				    			    for (int i = 0; i < contactsArray.length(); i++) {	
				    			    	
				    			    	// A match missing any required field throws before it is
				    			    	// added, so it is skipped and the rest are still
				    			    	// processed.
				    			    	try {	    			    		
				    			    		String username = contactsArray.getJSONObject(i).getString("UserName");
				    			    		String firstname = contactsArray.getJSONObject(i).getString("FirstName");
				    			    		String lastname = contactsArray.getJSONObject(i).getString("LastName");
				    			    		
					    			    	//Getting Mobile numbers
				    			    		String mobile = getMobileNumbers(contactsArray.getJSONObject(i).getJSONArray("Logins"));
						    			    
				    			    		
				    			    		String id = contactsArray.getJSONObject(i).getString("UserID");
				    			    		String email = getEmailAddress(contactsArray.getJSONObject(i).getJSONArray("Logins"));
				    			    		
				    			    		String avatar = contactsArray.getJSONObject(i).getString("AvatarResourceCode");
				    			    		// Match rows have type "REG", which the adapter draws
				    			    		// with an avatar and an online marker.
				    			    		contacts.add(new contactModel(mobile,username,firstname,lastname,email,username,avatar,"false","REG",id,mobile,null,"0","NA"));		   
				    			    		
				    			    		Log.e("uploadNumber","uploadNumber.numberExisting:"+username+":"+ cd.numberExisting(username));
				    			    		// Each match whose user name ContactsDatabase reports
				    			    		// as existing goes to uploadNumber, with the user name
				    			    		// passed as the number.
				    			    		if (cd.numberExisting(username)){
				    			    			uploadNumber(username,firstname,lastname,email);	
				    			    		}
				    			    		
										} catch (JSONException e) {
											e.printStackTrace();
										}			    			    				    	
				    			    }
				    			    
				    			    contactsadapter.notifyDataSetChanged();
				    			    contactList.setSelection(0);
				    			    
				 				 }
				    	            // Checked whatever the status was, so this toast can follow a
				    	            // successful empty result.
				    	            if (message.equalsIgnoreCase("No results found") ){		                				    	            	
				    	            	Toast.makeText(addContactActivity.this, "No results found.", Toast.LENGTH_SHORT).show();
				    	            }				    	            	           				    	            
				    	            
				    	            // Besides ErrorCode 16, the message "Session validation
				    	            // failed" with status "failed" or "false" also validates the
				    	            // session. "Invalid version" with status "failed" starts the
				    	            // version check.
				    	            if ((status.equalsIgnoreCase("failed") || status.equalsIgnoreCase("false")) && message.equalsIgnoreCase("Session validation failed")){
				    	            	databank.getInstance(getApplication()).validateSession(addContactActivity.this);
				    	            }
				    	            
				    	            if (status.equalsIgnoreCase("failed") && message.equalsIgnoreCase("Invalid version")){
				    	            	checkAppVersion(addContactActivity.this); 
				    	            }		    	            
		    	            }		    			   					
						}
						
						// Joins every login whose provider is "mobile" with ";" and cuts the final
						// separator. Example: logins 555 and 777 give "555;777;", returned as
						// "555;777". A JSON error ends the loop but keeps the numbers already
						// collected.
						private String getMobileNumbers(JSONArray logins){
				    		JSONArray json = logins;
				    		String rtn = "";
				    		
				    		try{
				        		for (int i = 0;i<json.length();i++){
				        			if (json.getJSONObject(i).getString("LoginProvider").equalsIgnoreCase("mobile")){
				        				rtn = rtn + json.getJSONObject(i).getString("Login") + ";";	
				        			}					        					        		
				        		}
				        	}
				        	catch(JSONException e)
				        	{}
				        	
				        	//Drop the trailing separator
				        	if (rtn.length() > 2)
				        	{
				        		rtn = rtn.substring(0, rtn.length() - 1);
				        	}
				        	
				        	return rtn;
				    	}
						
						// Returns the last login whose provider is "email", or an empty string if
						// there is none. A JSON error keeps whatever was found before it.
						private String getEmailAddress(JSONArray logins){
				    		JSONArray json = logins;
				    		String rtn = "";
				    		
				    		try{
				        		for (int i = 0;i<json.length();i++){
				        			if (json.getJSONObject(i).getString("LoginProvider").equalsIgnoreCase("email")){
				        				rtn = json.getJSONObject(i).getString("Login");
				        			}
				        		}
				        	}
				        	catch(JSONException e)
				        	{}
				        	
				        	return rtn;
				    	}					
					   });					
			} 							
	}
	
		
	public void showConfirmation(contactModel contact){
		
		// The chosen contact is stored in a field because the button listener reads it later. The
		// dialog cannot be cancelled with back, so only Add or Cancel closes it.
		thiscontact = contact;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Add Contact Request");
		builder.setCancelable(false).setPositiveButton("Add",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {						
						sendRequest(thiscontact.getUserName(),thiscontact.getID());
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {																				
						alert.dismiss();						
					}
				});				
		
			alert = builder.create();
			alert.show();	
	}
	
	/**
	 * Posts a contact request with a fixed greeting for the given user name and user ID. The
	 * endpoint is addcontact.php in "IP" mode and contacts.php otherwise.
	 */
	private void sendRequest(String userName,String id){		
		
		new LoginManager(this);
		String targetURL = "";
		
		if (databank.getInstance(getApplication()).getMode().equalsIgnoreCase("IP"))
		{
			targetURL = databank.getInstance(getApplication()).getApiURL() + "addcontact.php";	            
		}
		else
		{
			targetURL = databank.getInstance(getApplication()).getApiURL() + "contacts.php";	            
		}
			
		new SessionManager(this);
		
		//Build Request
		RequestParams rp = new RequestParams();				
											
				rp.add("sessionid",preferences.getString("sessionid", ""));
				rp.add("contactusercode", id);
				rp.add("contactusername", userName);
				rp.add("message", "Hi, I would like to add you as a contact.");
				rp.add("tags","");
		
		// Cancels any pending search, since the two share client. On success the search runs
		// again, so the list is refreshed.
		client.cancelRequests(this, true);		
		// Cancelable progress dialog, and both callbacks dismiss it.
		pd = ProgressDialog.show(this, "Contact request", "Processing. Please wait..", true,true,null); 
        client.post(this, targetURL, rp, new AsyncHttpResponseHandler() {
                	            
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
            	if (pd != null) {
					if (pd.isShowing()) {
						pd.dismiss();
					}				
				}
            	Log.e("NEWAPI", "NEWAPI.addcontacts.error:" + e.getLocalizedMessage());					
				Toast.makeText(addContactActivity.this, "Network Error.",Toast.LENGTH_SHORT).show();					            	
            }

            @Override
            public void onFinish() {
                // Completed the request (either success or failure)
            	super.onFinish();
            }

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] resp) {
        		String response = utils.Stringify(resp);
        		Log.e("NEWAPI", "NEWAPI.addcontacts.success:"+response);
        		
        		if (pd != null) {
					if (pd.isShowing()) {
						pd.dismiss();
					}				
				}
        		
        		String message = "";
        		
        		//Grab values
				 String status = "failed";
				 
				 // Fields are read from a nested "Result" object first and from the top level if
				 // that fails. If both fail, status stays "failed" and message stays empty, so
				 // none of the checks below act. The "System error." toast is also dropped by
				 // makeToast.
				 try{
						JSONObject jsonobj = new JSONObject(response);	
						
						JSONObject r = jsonobj.getJSONObject("Result");
						
						
						status = r.getString("Successful");								
						message = r.getString("Message");							
						r.getString("ErrorCode");
				 }
				 catch (JSONException e){
					 try{	
							JSONObject jsonobj = new JSONObject(response);							
							status = jsonobj.getString("Successful");								
							message = jsonobj.getString("Message");							
							jsonobj.getString("ErrorCode");
					 }
					 catch (JSONException e1)
					 {
						 makeToast("System error.");
					 }
				 }
				 
        		
        		
				// "false" shows the server's message. "true" confirms and repeats the search using
				// the text still in the box.
				if (status.equalsIgnoreCase("false")){
					Toast.makeText(addContactActivity.this, message, Toast.LENGTH_SHORT).show();
				}
				if (status.equalsIgnoreCase("true")){
					makeToast("Contact request sent.");					
					searchAPI(search.getText().toString());
				}							
				
				if ((status.equalsIgnoreCase("failed") || status.equalsIgnoreCase("false")) && message.equalsIgnoreCase("Session validation failed")){
					databank.getInstance(getApplication()).validateSession(addContactActivity.this);
	            }
	            
	            if (status.equalsIgnoreCase("failed") && message.equalsIgnoreCase("Invalid version")){
	            	checkAppVersion(addContactActivity.this); 					
	            }		  
			}
									        	    	
       });
	}
	
	@Override
	protected void onDestroy() {
		// Stops requests started with this context on both shared clients and closes the progress
		// dialog. uploadNumber, getURL and getAvatar post on their own clients without a context,
		// so they are not cancelled here.
		super.onDestroy();
		client.cancelRequests(this, true);		
		clientCheck.cancelRequests(this, true);
		if (pd != null) {
			if (pd.isShowing()) {
				pd.dismiss();
			}				
		}
		
		if (id != null){
			id.cancel(true);
		}			
	}	
	
	public void makeToast(String msg){
		// Messages containing "session" or "system" in any case are dropped. Example: "System
		// error." is never shown, while "Contact request sent." shows as a long toast in the
		// centre.
		if (msg.toLowerCase().contains("session") || msg.toLowerCase().contains("system"))
		{
			return;
		}
		else
		{			
			Toast tost = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
		    tost.setGravity(Gravity.CENTER, 0, 0);
		    tost.show();
		}		
	}		
	
	public void checkAppVersion(Context ctx){
		// GETs databank's version check URL on clientCheck. CheckAppVersionHandler parses the
		// reply and may call downloadPrompt.
		clientCheck.get(this, databank.getInstance(getApplication()).getVersionCheckURL(), new CheckAppVersionHandler(this));
	}
	
	/**
	 * Reads the photo blob of the device contact with this ID from the contacts provider and
	 * decodes it. Returns null when there is no cursor, no row or no data. Once opened, the cursor
	 * is closed on every path. A contactId that is not numeric throws NumberFormatException.
	 */
	public Bitmap getByteContactPhoto(String contactId) {	         
		Bitmap bitmap = null;
		
		final Uri photoUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contactId));
        
		Uri photoUri2 = Uri.withAppendedPath(photoUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
        Cursor photoCursor = getContentResolver().query(photoUri2, new String[] {ContactsContract.CommonDataKinds.Photo.PHOTO}, null, null, null);

        if (photoCursor != null)
        {
	        try
	        {            
	        	if (photoCursor.moveToFirst())
	            {
	                byte[] data = photoCursor.getBlob(0);
	                
	                if (data != null)
	                {
	                    return BitmapFactory.decodeStream(new ByteArrayInputStream(data));
	                }
	            }
	        }
	        finally
	        {
	            photoCursor.close();            
	        }	       
        }
	    
	    return bitmap;	    
	}		
	
	private void startChat(int position){		
		
		// Reads contactsFiltered, the list shown outside OMT mode, so the position points at the
		// tapped row.
		contactModel thiscontact = contactsFiltered.get(position);		
		
		// Separator rows do nothing. Any other contact is stored in databank as the active and
		// current contact with its position, and chatActivity then replaces this screen.
		if (!thiscontact.getType().equalsIgnoreCase("SEPARATOR")){
			databank.getInstance(getApplication()).setActiveContact(thiscontact.getName());		
			databank.getInstance(getApplication()).setCurrentContact(thiscontact);
			databank.getInstance(getApplication()).setPosition(position);
			Log.e("STARTCHAT", "startChat with number:" + thiscontact.getMobileclean());
	
			//Launch chat activity
			Intent myIntent = new Intent(addContactActivity.this, chatActivity.class); 	
			startActivity(myIntent);						
			overridePendingTransition(R.anim.leftoright, R.anim.rightoleft);
			finish();
		}	
	}	
	
	
	/**
	 * Converts dp to pixels, rounding to the nearest pixel. Example: 70 dp at density 2.625 gives
	 * 183.75, plus 0.5 is 184.25, cast to 184.
	 */
	private int getPixels(int input){		
		// Get the screen's density scale
		final float scale = getResources().getDisplayMetrics().density;
		// Convert the dps to pixels, based on density scale
		int pixels = (int) (input * scale + 0.5f);
		return pixels;
	}
	
	/**
	 * Row views are inflated anew for every call, and convertView is not reused. Rows read
	 * by position from the same list that getCount uses.
	 */
	private class contactsAdapter extends ArrayAdapter {
		public contactsAdapter(){
			// The superclass is given contacts, while getCount and getView below pick their list
			// by mode themselves.
			super (addContactActivity.this, R.layout.contactmodellayout, contacts);
		}
		
		@Override
		public int getCount() {
			// Has to agree with the list getView reads, or positions would run past the end of
			// that list.
			if (mode.equalsIgnoreCase("OMT"))
			{	
				return contacts.size();	
			}
			else
			{
				return contactsFiltered.size();
			}			
		}
		
		public View getView(int position, View convertView, ViewGroup parent){
            View currentView;
			List<contactModel> contacts = mode.equalsIgnoreCase("OMT") ? addContactActivity.this.contacts : contactsFiltered;
			contactModel thiscontact = contacts.get(position);
            
            // Any status other than "1" or "NA" uses the second row layout.
            if (!thiscontact.getContactstatus().equalsIgnoreCase("1") && !thiscontact.getContactstatus().equalsIgnoreCase("NA")){
            	currentView = getLayoutInflater().inflate(R.layout.contactmodellayout2, parent, false);
            }
            else
            {
            	currentView = getLayoutInflater().inflate(R.layout.contactmodellayout, parent, false);
            }	
            Log.e("contactstatus","thiscontact2:" + thiscontact.getFirstName() + ":" + thiscontact.getContactstatus() + ":" + thiscontact.getType());            
            
            TextView contactName = (TextView)currentView.findViewById(R.id.textView1);
            TextView snippet = (TextView)currentView.findViewById(R.id.textView2);
            
            ImageView avatar = (ImageView)currentView.findViewById(R.id.imageView1);
            ImageView status = (ImageView)currentView.findViewById(R.id.imageView2);
            
            TextView separator = (TextView)currentView.findViewById(R.id.textView4);
            
            CheckBox cb = (CheckBox)currentView.findViewById(R.id.checkBox1);
            CheckBox cbselect = (CheckBox)currentView.findViewById(R.id.selectall);
            
            // Both checkboxes take the row position as tag and show the model's isChecked. The
            // select-all box starts hidden, and only SELECTALL rows in the later pass show it.
            if (cb != null){
            	cb.setVisibility(View.VISIBLE);
            	cb.setTag(position);
            	cb.setChecked(contacts.get(position).isChecked);
            }
            
            if (cbselect != null){
            	cbselect.setVisibility(View.GONE);
            	cbselect.setTag(position);
            	cbselect.setChecked(contacts.get(position).isChecked);
            }
            
            // These buttons, and the text and image views above, are used without null checks, so
            // both row layouts must contain them.
            Button approve = (Button)currentView.findViewById(R.id.approve);
            Button decline = (Button)currentView.findViewById(R.id.decline);
            Button cancel = (Button)currentView.findViewById(R.id.cancel);
            
            //Hide the request buttons by default
            approve.setVisibility(View.GONE);
            decline.setVisibility(View.GONE);
            cancel.setVisibility(View.GONE);
            
            // Status "0" shows approve and decline, and "2" shows cancel. Any other status, and
            // every SELECTALL row, shows none of them.
            if (thiscontact.getContactstatus().equalsIgnoreCase("0")){
            	approve.setVisibility(View.VISIBLE);
            	decline.setVisibility(View.VISIBLE);
            }
            else
            {
            	if (thiscontact.getContactstatus().equalsIgnoreCase("2")){
            		cancel.setVisibility(View.VISIBLE);
            	}
            	else
            	{
                	approve.setVisibility(View.GONE);
                	decline.setVisibility(View.GONE);
                	cancel.setVisibility(View.GONE);
            	}
            }
            
            if (thiscontact.getType().equalsIgnoreCase("SELECTALL")){
            	approve.setVisibility(View.GONE);
	    		decline.setVisibility(View.GONE);
	    		cancel.setVisibility(View.GONE);
            }
            
            approve.setTag(position);
            decline.setTag(position);
            cancel.setTag(position);
            snippet.setVisibility(View.VISIBLE);
            separator.setVisibility(View.GONE);
            
            // For REG rows the avatar is <imgpath>.jpg in the files directory. If the file is
            // there it is drawn rounded. Otherwise a default picture is shown and getURL starts a
            // fetch, and the redraw after getAvatar saves the file finds it. Each draw of a row
            // without the file starts another fetch.
            if (contacts.get(position).getType().equalsIgnoreCase("REG"))
            {            	
            	String filePath = getFilesDir().getAbsolutePath();
            	String fileNameJPG = contacts.get(position).getImgpath() + ".jpg";
	    		
	    		String avatarPath = new File(filePath, fileNameJPG).getAbsolutePath();
	    		Log.e("AVATAR", "AVATARPATH:"+filePath);            
	    		Log.e("AVATAR", "AVATARFILENAME:"+fileNameJPG);
	    		
	    		//Search files dir
            	if (new File(filePath,fileNameJPG).exists()){		    		
            		File f = new File(filePath, fileNameJPG);
            		if(f.exists())
            		{                            	
            			Drawable d = Drawable.createFromPath(f.getAbsolutePath());
            			RoundedAvatarDrawable round = new RoundedAvatarDrawable(databank.drawableToBitmap(d));            			
            			avatar.setImageDrawable(round);
            		}            	            
            	}
            	else
            	{            		
            		RoundedAvatarDrawable round = new RoundedAvatarDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.avatarbig));                              
            		avatar.setImageDrawable(round);
            		
            		getURL(contacts.get(position).getImgpath());
            	}	    				
                			
            }
            
            contactName.setText(contacts.get(position).getName());
            
            // A name that is blank after trimming falls back to the user name.
            if (contacts.get(position).getName().trim().equalsIgnoreCase("")){
            	contactName.setText(contacts.get(position).getUserName());
            }
            
            //Set Snippet
            try{
        		// Only the part before the first ";" is shown. Example: "555;777" shows "555". Any
        		// error, such as no snippet, leaves the layout's default text.
        		snippet.setText(thiscontact.getSnippet().split(";")[0]);
        	}
        	catch (Exception ex)
        	{}
            
            Log.e("thiscontact","thiscontact:" + thiscontact.getFirstName() + ">" + thiscontact.getType());
            // Online state is the string form of getOnline read as a boolean. Only "true" in any
            // case counts as online; anything else, including null, shows the offline icon.
            if (!thiscontact.getType().equalsIgnoreCase("REG")){
            	status.setVisibility(View.GONE);
            }
            else
            {            	
            	Log.e("parseboolean","thiscontact:" + thiscontact.getOnline());
            	if (!Boolean.parseBoolean(""+thiscontact.getOnline())){
            		Log.e("parseboolean","parseboolean:false" + thiscontact.getFirstName());
            		status.setVisibility(View.VISIBLE);
            		status.setImageResource(R.drawable.offline);
            	}
            	else
            	{
            		if (Boolean.parseBoolean(""+thiscontact.getOnline())){
            			Log.e("parseboolean","parseboolean:true:"+ thiscontact.getFirstName());
            			status.setVisibility(View.VISIBLE);
            			status.setImageResource(R.drawable.online);
            		}
            	}
            	Log.e("EMPTY","-----");
            }
                        
            //Check if contact model holds a separator
            if (thiscontact.getType() == ("SEPARATOR")){
            	
            	// Separator rows show only the separator text (the user name) in blue on white,
            	// with the avatar frame hidden.
            	avatar.setVisibility(View.GONE);
            	snippet.setVisibility(View.GONE);
            	contactName.setVisibility(View.GONE);
            	status.setVisibility(View.GONE);
            	currentView.setBackgroundColor(Color.parseColor("#ffffff"));
            	approve.setVisibility(View.GONE);
            	decline.setVisibility(View.GONE);
            	
            	separator.setVisibility(View.VISIBLE);
				separator.setText(thiscontact.getUserName().toString());
				separator.setTextColor(Color.parseColor("#1596cf"));				
								
				FrameLayout imagefl = (FrameLayout)currentView.findViewById(R.id.imagefl);            	
            	imagefl.setVisibility(View.GONE);    				
            }
            else
            {
            	avatar.setVisibility(View.VISIBLE);
                snippet.setVisibility(View.VISIBLE);
                contactName.setVisibility(View.VISIBLE);
	            // For non-REG rows, a first snippet entry that is numeric once "+" is removed
	            // hides the snippet, and the name drops 8 dp to take its place. Example: "+4412"
	            // becomes "4412", which is numeric.
	            if (!thiscontact.getType().equalsIgnoreCase("REG")){
	            	status.setVisibility(View.INVISIBLE);
	            	String snip = "";
	            	
	            	//Hide the snippet when its first entry is a number
	            	try{
	            		snip = thiscontact.getSnippet().split(";")[0];	            		
	            	}
	            	catch (Exception ex)
	            	{}            	
	            	
	            	if (isNumeric(snip.replace("+", ""))){
	            		
	            		snippet.setVisibility(View.GONE); 
	            		
	            		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
	            		    RelativeLayout.LayoutParams.WRAP_CONTENT,
	            		    RelativeLayout.LayoutParams.WRAP_CONTENT
	            		);	            		 
	            		lp.setMargins(getPixels(70), getPixels(8), 0, 0);
	            		contactName.setLayoutParams(lp); 	            		
	            	}
	            	else
	            	{
	            		snippet.setVisibility(View.VISIBLE);
	            		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
	            		    RelativeLayout.LayoutParams.WRAP_CONTENT,
	            		    RelativeLayout.LayoutParams.WRAP_CONTENT
	            		);
	            		lp.setMargins(getPixels(70), 0, 0, 0); 
	            		
	            		contactName.setLayoutParams(lp);
	            	} 	            	
	            	
	            }
	            else
	            {
	            	status.setVisibility(View.VISIBLE);
	            	RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
	        		    RelativeLayout.LayoutParams.WRAP_CONTENT,
	        		    RelativeLayout.LayoutParams.WRAP_CONTENT
	        		);
	            	lp.setMargins(getPixels(70), 0, 0, 0);
	        		
	        		contactName.setLayoutParams(lp);
	            }
            	// Ordinary rows get a transparent background in place of any colour a separator
            	// set.
            	currentView.setBackgroundColor(Color.parseColor("#00000000"));
            }
            
            // Rows with status "0" or "2" get a second pass. The online icon is hidden, separators
            // are drawn again in white on darker blue with an icon chosen from their text, and
            // SELECTALL rows show the select-all checkbox.
            if (thiscontact.getContactstatus().equalsIgnoreCase("0") || thiscontact.getContactstatus().equalsIgnoreCase("2")){
            	status.setVisibility(View.GONE);	            	
            	
            	if (thiscontact.getType() == ("SEPARATOR")){
                	
                	cb.setVisibility(View.GONE);
                	
                	avatar.setVisibility(View.GONE);
                	snippet.setVisibility(View.GONE);
                	contactName.setVisibility(View.GONE);
                	currentView.setBackgroundColor(Color.parseColor("#4994bb"));
                	approve.setVisibility(View.GONE);
                	decline.setVisibility(View.GONE);
                	
                	separator.setVisibility(View.VISIBLE);
    				separator.setText(thiscontact.getUserName().toString());
    				separator.setTextColor(Color.parseColor("#ffffff"));
    				
    				
    				String text = thiscontact.getUserName().toString();    				
    				
    				// Example: text containing "your" gets the outgoing icon, and text containing
    				// "request" gets the incoming one. Text containing "you have no" ends with no
    				// icon, even after an earlier match.
    				if (text.toString().toLowerCase().contains("your")){    					
    					separator.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.outgoing, 0);	    					
    				}else if (text.toString().toLowerCase().contains("request")){
    					separator.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.incoming, 0);
    				}
    				
    				if(text.toString().toLowerCase().contains("you have no")){
    					separator.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
    				}
    				
    				FrameLayout imagefl = (FrameLayout)currentView.findViewById(R.id.imagefl);            	
                	imagefl.setVisibility(View.GONE);               			
                }
                else
                {
                	if (thiscontact.getType() == ("SELECTALL")){
                		
                		cb.setVisibility(View.GONE);
                		cbselect.setVisibility(View.VISIBLE);
                		avatar.setVisibility(View.GONE);
                    	snippet.setVisibility(View.GONE);
                    	contactName.setVisibility(View.GONE);
                    	currentView.setBackgroundColor(Color.parseColor("#4994bb"));
                    	// The background resource set last replaces the colour set just before it.
                    	currentView.setBackgroundResource(R.drawable.grayscale);
                    	                    	
                    	approve.setVisibility(View.GONE);
                    	decline.setVisibility(View.GONE);
                    	
                    	separator.setVisibility(View.VISIBLE);
        				separator.setText("Select All");
        				separator.setTextColor(Color.parseColor("#2a2a2a"));
        				        				
        				FrameLayout imagefl = (FrameLayout)currentView.findViewById(R.id.imagefl);            	
                    	imagefl.setVisibility(View.GONE);
                	}
                	else
                	{
                		avatar.setVisibility(View.VISIBLE);
                        snippet.setVisibility(View.VISIBLE);
                        contactName.setVisibility(View.VISIBLE);
                        
        	            if (!thiscontact.getType().equalsIgnoreCase("REG")){
        	            }
                        	
                        currentView.setBackgroundColor(Color.parseColor("#00000000"));                		
                	}
                }            	
            }            
            
            return currentView;
		}
	}	
	
	
	public static boolean isNumeric(String str)
	{
	  // An optional leading minus, then digits, then an optional point followed by digits.
	  // Example: "12.5" and "-3" match, while "12." and "" do not.
	  return str.matches("-?\\d+(\\.\\d+)?");  //match a number with optional '-' and decimal.
	}
	
	public void uploadNumber(String number, String firstname, String lastname, String email){
		
		Log.e("uploadNumber","uploadNumber:"+number);
		
		// Sends one contact together with the user code from preferences as the data parameter.
		// The text is built by joining strings with single-quoted values, not through a JSON
		// library. Example: user code 7 and first name Ann give "{     'user_id' : '7',
		// 'contacts' : [{ 'first_name':'Ann',...}] }".
		String userid = preferences.getString("usercode", "");
		String contactstring = "{ 'first_name':'"+firstname+"',";
		contactstring = contactstring + "'last_name':'"+ lastname +"',";
		contactstring = contactstring + "'email':'"+ email +"',";
		contactstring = contactstring + "'mobile':'"+number+"'}";
		String request = "{     'user_id' : '"+ userid +"',"
		             + "     'contacts' : ["+ contactstring+"] }";
		
		Log.e("uploadNumber","uploadNumber.request:"+request);
		
		String targetURL= "";
		
		// Here databank is reached through getInstance() with no arguments. The endpoint follows
		// the same IP rule as the other calls.
		if (databank.getInstance().getMode().equalsIgnoreCase("IP"))
		{
			targetURL = databank.getInstance().getApiURL()  + "uploaddevicecontacts.php";	            
		}
		else
		{
			targetURL = databank.getInstance().getApiURL()  + "contacts.php";	            
		}		
						
		//Build Request
		RequestParams rp = new RequestParams();			
		rp.add("sessionid",preferences.getString("sessionid", ""));
		rp.add("data", request);
		rp.add("tags","");
		
		
		
		// A new client for each upload, posting without a context, so onDestroy's cancelRequests
		// does not reach it.
		AsyncHttpClient client = new AsyncHttpClient();
		
		client.post(targetURL, rp, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
				String content = utils.Stringify(errorResponse);				
				Log.e("uploadNumber","uploadNumber.FAILED:"+content);								
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] resp) {
				String content = utils.Stringify(resp);					
				Log.e("uploadNumber","uploadNumber.success:"+content.replace("\n"," "));
				
				// The word "false" anywhere in the body skips recording. Otherwise the returned
				// Number is added to UploadedNumbers, and a missing field ends in the JSON catch.
				if (!content.contains("false"))
				{
					 try{
							JSONObject jsonobj = new JSONObject(content);							
							jsonobj.getString("Successful");								
							jsonobj.getString("Message");	
							String dbNumber = jsonobj.getString("Number");							
							
							UploadedNumbers un = new UploadedNumbers(addContactActivity.this);
							un.init();
							un.add(dbNumber);
					 }
					 catch (JSONException e){
						 Log.e("uploadNumber","uploadNumber.JSONerror:"+e.getMessage());
						 e.printStackTrace();
					 }
					
				}							
			
			}
	   });
	}
	
	/**
	 * Asks the API for the download URL of an avatar resource at 250 by 250 and passes the code
	 * and URL to getAvatar. "IP" mode uses getresourceurl.php and other modes use handshake.php.
	 */
	private void getURL(String code){
		gcode = code; 
		RequestParams rp = new RequestParams();
		rp.add("sessionid", preferences.getString("sessionid",""));
		rp.add("resourcecode", code);
		rp.add("height", "250");
		rp.add("width", "250");
		rp.add("tags","");
		
		String targetURL = "";
		if (databank.getInstance(getApplication()).getMode().equalsIgnoreCase("IP"))
		{			
			targetURL = databank.getInstance(getApplication()).getApiURL().trim() + "getresourceurl.php";	            
		}
		else
		{							
			targetURL = databank.getInstance(getApplication()).getApiURL().trim() + "handshake.php";
		}	
		
		com.quadelia.utilities.Log.e("NEWAPI", "NEWAPI.getURL:"+targetURL);
		
		AsyncHttpClient clientAvatar = new AsyncHttpClient();
		clientAvatar.setTimeout(30000);		
		clientAvatar.post(targetURL, rp, new AsyncHttpResponseHandler(){
			// Copied when the handler is built, right after gcode is set. Each reply therefore
			// keeps its own code even when getView starts more lookups before it arrives.
			String code = gcode;
			@Override
			public void onFailure(int status, Header[] header, byte[] byteArray, Throwable errorThrowable) {
				String content = utils.Stringify(byteArray);
				
				com.quadelia.utilities.Log.e("NEWAPI", "NEWAPI.getURL.failure:"+content);
			}

			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] resp) {
				String content = utils.Stringify(resp);
				com.quadelia.utilities.Log.e("NEWAPI", "NEWAPI.getURL.response:"+content);
				
				//Grab values
				 try{
					 
						// The URL is read from the top level, while Successful and Message come
						// from Result. Any missing field ends in the catch, and nothing is
						// downloaded.
						JSONObject jsonobj = new JSONObject(content);						
						JSONObject r = jsonobj.getJSONObject("Result");
						r.getString("Successful");								
						r.getString("Message");	
						
						String url = jsonobj.getString("URL");
						getAvatar(code, url);
				 
				 }catch (JSONException e){
					 e.printStackTrace();
				 }
				
			}
    	});
	}
	
	/**
	 * In "IP" mode this downloads from the URL that getURL returned; in other modes it GETs
	 * handshake.php with no parameters. The body is saved as <code>.jpg in the files directory,
	 * cut to a centred square, written again as JPEG, and then the list is redrawn.
	 */
	private void getAvatar(String code, String url){
		final String cod = code;
		com.quadelia.utilities.Log.e("NEWAPI", "NEWAPI.getAvatar.called:"+code + ":" + url);
		RequestParams rp = new RequestParams();
		
		String targetURL = "";
		
		if (databank.getInstance(getApplication()).getMode().equalsIgnoreCase("IP"))
		{			
			targetURL = url;
		}
		else
		{							
			targetURL = databank.getInstance(getApplication()).getApiURL().trim() + "handshake.php";
		}
		
		com.quadelia.utilities.Log.e("NEWAPI", "NEWAPI.getAvatar:"+targetURL);
		
		AsyncHttpClient clientAvatar = new AsyncHttpClient();		
		clientAvatar.setTimeout(30000);	
		clientAvatar.get(targetURL, new AsyncHttpResponseHandler(){
			String rcode = cod;
			@Override
			public void onFailure(int status, Header[] header, byte[] byteArray, Throwable errorThrowable) {
				String content = utils.Stringify(byteArray);
				com.quadelia.utilities.Log.e("NEWAPI", "NEWAPI.getAvatar.failure:"+content);
			}

			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] resp) {
				try
				{					
					//SAVE TO STORAGE
					String ext = "jpg";
					String path = getFilesDir().getAbsolutePath() +"/" + rcode + "." + ext;
					String folder = "private";					
					
					// A code whose path resolves outside the files directory, for example one
					// containing "../", throws here. The outer catch logs it and nothing is
					// written.
					if (!isInFilesDir(new File(path))) {
						throw new IOException("Invalid resource code: " + rcode);
					}
					
					Log.e("getAvatar", "getAvatar.path:"+path);
					
					FileOutputStream stream = new FileOutputStream(path);
					stream.write(resp);
					
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inPreferredConfig = Bitmap.Config.ARGB_8888;
					Bitmap bitmap = BitmapFactory.decodeFile(path, options);
					
					if (folder.equalsIgnoreCase("private")){
						//Crop square
						int cropsize = getSquareCropDimensionForBitmap(bitmap);							
						bitmap = ThumbnailUtils.extractThumbnail(bitmap, cropsize, cropsize);		
					}
					
					FileOutputStream out = null;
					
					try {
					    // Overwrites the downloaded bytes at the same path with the cropped JPEG
					    // at quality 100.
					    out = new FileOutputStream(path);
					    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out); 
					} catch (Exception e) {
					    e.printStackTrace();
					} finally {
					   try{
					       if (out != null) {
					           out.close();
					       }
					   } catch(IOException e) {
					       e.printStackTrace();
					   }
					}		            		            		
		            
					//Update Listview
					contactsadapter .notifyDataSetChanged();
				}
				catch (Exception e)
				{
					e.printStackTrace();
					Log.e("getAvatar", "getAvatar.exception:"+e.getMessage());
				}
			}
    	});
	}
	
	private boolean isInFilesDir(File file) throws IOException {
		// Canonical paths resolve ".." and links before the compare. The trailing separator means
		// a sibling such as "files2" does not pass as being inside "files".
		String base = getFilesDir().getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}
	
	public int getSquareCropDimensionForBitmap(Bitmap bitmap)
	{
	    //use the smallest dimension of the image to crop to
	    return bitmap.getWidth() >= bitmap.getHeight() ? bitmap.getHeight() : bitmap.getWidth();
	}
}
