package com.quadelia.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.loopj.android.http.AsyncHttpClient;
import com.quadelia.customclasses.MaxHeightScrollView;
import com.quadelia.customclasses.OmtEditText;
import com.quadelia.customclasses.PredicateLayout;
import com.quadelia.database.ChatDatabase;
import com.quadelia.database.LoginManager;
import com.quadelia.database.SessionManager;
import com.quadelia.database.conversations;
import com.quadelia.models.chatModel;
import com.quadelia.models.contactModel;
import com.quadelia.singletons.databank;
import com.quadelia.utilities.CircularLogManager;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class AdHocSendingActivity extends Activity {
	ListView chatList;
	ArrayAdapter<chatModel> chatadapter;
	int chatlistposition;
	List<chatModel> chats = new ArrayList<chatModel>();
	ChatDatabase cm;
	conversations db;
	LoginManager lm;
	SessionManager sm;
	boolean[] Gboolean;
	String[] Gitems;
	ImageButton addChip;
	ImageView callbutton;
	EditText gmess;
	contactModel Gcm;
	OmtEditText Gsearch;
	
	TextView Gstatus;
	//Current viewed chat
	chatModel thischatG;
	chatModel currentChat;
	Dialog myDialog;
	
	AlertDialog alert;
	ProgressDialog pd;
	
	Button sendmain;
	ImageButton smsicon;
	ImageView ball;
	ImageButton groupbutton;
	PredicateLayout groupbox;
	MaxHeightScrollView groupscroll;
	EditText searchChip;
	
	PopUpListener popuplisten;
	SMSListener textListen;
	SMSDeliveredListener deliveryListen;
	BroadcastReceiver receiver;
	
	String popupindex = "";
	String popuptext = "";
	String userType;
	String herId;
	String myId;
	
	List<String> Gnumbers = new ArrayList<String>();
	
	String currentmode = "single";
	private List<chatModel> SMSchats = new ArrayList<chatModel>();
	
	SharedPreferences preferences;
	SharedPreferences.Editor editor;
	SharedPreferences profiles;
	SharedPreferences.Editor profileseditor;
	
	private List<contactModel> contacts = new ArrayList<contactModel>();
	private List<contactModel> contactsFiltered = new ArrayList<contactModel>();
	private List<contactModel> chips = new ArrayList<contactModel>();
	contactsAdapter contactsadapter;
	ContactSearchAdapter csa;
	
	/**
	 * Runs during field initialization, before the activity is attached, so getApplication() may
	 * still yield null here. Code that needs the application uses
	 * databank.getInstance(getApplication()) again later.
	 */
	databank utils = databank.getInstance(getApplication());
	
	private List<chatModel> pendingchats = new ArrayList<chatModel>();
	private List<chatModel> RPchats = new ArrayList<chatModel>();
	private List<chatModel> GMchats = new ArrayList<chatModel>();
	private List<chatModel> outgoingchats = new ArrayList<chatModel>();
	
	
	String pageSession="";
	String getSession="";
	String s_global="";
	Boolean hasSelected=false;
	String edge="";
	String sendmode="";
	
	Runnable runnableF;
	Runnable runnable;
	Runnable runnable2;
	
	ProgressDialog batchprogress;
	Integer count;
	ResponseProcessor RP = new ResponseProcessor();
	GetChatsFromDatabase gcfd = new GetChatsFromDatabase();
	//The thread dedicated to updating user database
	ChatDatabaseUpdater cdu = new ChatDatabaseUpdater();
	
	
	
	String globalQuery = "";
	
	String sim1="",sim2="",sim3="",sim4="",sim5="",sim6="";
	
	Boolean hasTried=false;
	int tried=0;
	Runnable resumeRunnable;
	Runnable fetchRunnable;
	Runnable sendRunnable;
	
	/**
	 * Handler() with no Looper binds to the thread that builds the activity, so these callbacks
	 * post to the main thread. onDestroy removes only runnable, runnable2 and runnableF; anything
	 * posted to these three handlers is left queued.
	 */
	Handler resumeHandler = new Handler();
	Handler fetchHandler = new Handler();
	Handler sendHandler = new Handler();
	
	Boolean hasGetMessage=false;
	
	final int TIMEOUT = 5000;
	
	Handler getHandler = new Handler();
	Handler getHandler2 = new Handler();
	Handler getHandlerF = new Handler();
	long getStart=0;
	long getEnd=0;
	
	long getRecentStart=0;
	long getRecentEnd=0;
	
	long getMoreStart=0;
	long getMoreEnd=0;
	
	long sendStart=0;
	long sendEnd=0;
	
	String updateVersion="",updateFilename="";
	
	CircularLogManager clm = new CircularLogManager(this);
	/**
	 * Static, so the flag is shared across every instance. onStart sets it and onStop clears it,
	 * and with two instances one's onStop clears it while the other is still visible.
	 */
	static boolean active = false;
	Boolean hasSent=false;
	Boolean hasFetched=false;
	String contactPhoneSent="";
	String messageSent="";
	String myusername="";
	
	AsyncHttpClient client = new AsyncHttpClient();
	AsyncHttpClient client2 = new AsyncHttpClient();
	AsyncHttpClient client3 = new AsyncHttpClient();
	AsyncHttpClient clientDefault = new AsyncHttpClient();
	AsyncHttpClient clientStillOnline = new AsyncHttpClient();
	AsyncHttpClient clientCheck = new AsyncHttpClient();
	AsyncHttpClient clientNoti = new AsyncHttpClient();
	AsyncHttpClient verifyClient = new AsyncHttpClient();
	
	int latestID = 0;
	int hasInit=0;
	
	/*
	 * Events for scrolling to top
	 */
	Boolean hasTurnBack = false;
	Boolean tooSoon = false;
	Boolean maxed = false;
	/**
	 * seekTop starts high and seekBottom at zero so that the first loaded chat id narrows both
	 * bounds; seekRange is how many rows one scroll step asks for.
	 */
	int seekTop = 999999999;
	int seekBottom = 0;
	int seekRange = 10;
	
	String PassedText = "";
	String PassedGroupID = "";
	
	private class ChatDatabaseUpdater extends AsyncTask<String, Void, String> {
	    
		String session="";
		@Override
	    protected String doInBackground(String... params) {
			// Any failure while saving is swallowed, and the task returns "" whether the save
			// worked or not.
			try{
			//Save the current chats of this conversation
			cm.update(lm.getUsername(),databank.getInstance(getApplication()).getCurrentContact().getUserName(),chats);
			}catch(Exception e){
				
			}
			return "";
		}
		@Override
        protected void onPostExecute(String result) {
			
        }
		@Override
        protected void onPreExecute() {
        	// Taken in onPreExecute on the UI thread, so the background work sees the session as
        	// it was at execute time, not any later change to pageSession.
        	session=pageSession;
        }
		@Override
        protected void onProgressUpdate(Void... values) {
			
        }
	}
	
	/**
	 * Receiver for SMS delivery reports
	 */
	public class SMSDeliveredListener extends BroadcastReceiver {
		private SharedPreferences preferences;
		
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
	
	 
	@Override
	public void onStart() {
	    super.onStart();
	    active = true;
	}
	 
	@Override
	public void onStop() {
	    super.onStop();
	    active = false;
	}
	
	  
	@Override
	protected void onPause() {
		super.onPause();
		// A running AsyncTask is cancelled on pause so it does not write into views or lists after
		// the screen leaves. An AsyncTask instance runs only once, so these fields must be
		// replaced before they can run again.
		if (RP.getStatus().equals(AsyncTask.Status.RUNNING)) {
			RP.cancel(true);
		}
		if (gcfd.getStatus().equals(AsyncTask.Status.RUNNING)) {
			gcfd.cancel(true);
		}
		if (cdu.getStatus().equals(AsyncTask.Status.RUNNING)) {
			cdu.cancel(true);
		}
		if(alert!=null){
			alert.dismiss();
		}
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered, including a null one, so every unregister here is wrapped and the error
		// ignored.
		try{
			unregisterReceiver(textListen);
		}catch(Exception e){
			
		}
		try{
			unregisterReceiver(deliveryListen);
		}catch(Exception e){
			
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Inflate the menu; this adds items to the action bar if it is present.
	    getMenuInflater().inflate(R.menu.optionsmenu, menu);
	    
	    //Load sync prefs
	    SharedPreferences preferences = getSharedPreferences("settings", 0);
		String syncpref = preferences.getString("sync", "");
		
		//Sync menu
		MenuItem mnuPageIndex = menu.findItem(R.id.allowsync);
		// "on" is matched without regard to case, and a missing value counts as off, so the item
		// then offers to enable sync.
		if (syncpref.equalsIgnoreCase("on")) {
			mnuPageIndex.setTitle("Disable Contact Sync");
		} else {
			mnuPageIndex.setTitle("Enable Contact Sync");
		}
		
	    return super.onCreateOptionsMenu(menu);
	}
	  
	@SuppressLint("NewApi")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
		
		LoginManager lm = new LoginManager(this);
		
		Intent intent;
		SharedPreferences preferences;
		SharedPreferences.Editor editor;
		switch (item.getItemId()) {
		
		
	       case R.id.newmessage:
	    	   onBackPressed();
	           break;
	       
	       case R.id.addcontact:
	    	   intent = new Intent(this, addContactActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.leftorightend, R.anim.rightoleftend);
				// Unlike editprofile, this screen finishes itself after opening the add-contact
				// screen, so Back from there does not return here.
				finish();
	           break;
	           
	       case R.id.editprofile:
	    	   intent = new Intent(this, editProfileActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.leftorightend, R.anim.rightoleftend);
	           break;
	       
	       case R.id.allowsync:
	    	  preferences = getSharedPreferences("settings", 0);
	    	  editor = preferences.edit();
		      if (preferences.getString("sync", "").equalsIgnoreCase("on")) {
					editor.putString("sync","off");
					editor.commit();
				}else {
					editor.putString("sync","on");
					editor.commit();
				}
		      
		      // invalidateOptionsMenu only exists from API 11 on. Where the method is missing,
		      // restarting the activity rebuilds the menu so the sync title changes.
		      try {
		    	  invalidateOptionsMenu();
		      } catch (NoSuchMethodError e) {
		    	  finish();
		    	  startActivity(getIntent());
		      }
			    
	           break;
	           
	       case R.id.signout:
	    	   	intent = new Intent(this, MainActivity.class);
	    	   	// CLEAR_TASK together with NEW_TASK empties the back stack, so after sign-out Back
	    	   	// cannot reach a signed-in screen.
	    	   	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
	    	   	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    	   	intent.putExtra("TRIGGER", "SIGNOUT");
				startActivity(intent);
				overridePendingTransition(R.anim.leftorightend,R.anim.rightoleftend);
			    finish();
	           break;
	
		}
	    return true;
	}
	  
	
	@Override
	protected void onResume() {
		super.onResume();
		//Listens for group SMS progress broadcasts
		popuplisten = new PopUpListener();
		IntentFilter intentFilterD=new IntentFilter("OMT.SMSGROUP.DONE");
		intentFilterD.addAction("OMT.SMSGROUP.PROGRESS");
		intentFilterD.addAction("OMT.SMSGROUP.FINISH");
		registerReceiver(popuplisten,intentFilterD);
	}
	
	@Override
	protected void onDestroy() {
		client.cancelRequests(this, true);
		client2.cancelRequests(this, true);
		client3.cancelRequests(this, true);
		
		clientDefault.cancelRequests(this, true);
		clientStillOnline.cancelRequests(this, true);
		clientCheck.cancelRequests(this, true);
		clientNoti.cancelRequests(this, true);
		
		// Requests on the shared databank client are cancelled by the application context, so
		// requests other screens tied to that context are cancelled too.
		databank.getInstance(getApplication()).client.cancelRequests(getApplication(), true);
		
		if(alert!=null){
			alert.dismiss();
		}
		try{
			unregisterReceiver(textListen);
		}catch(Exception e){
			
		}
		try{
			unregisterReceiver(deliveryListen);
		}catch(Exception e){
			
		}
		try {
			unregisterReceiver(popuplisten);
		}catch(Exception e){
			
		}
		
		// A removeCallbacks call with a null runnable removes nothing, so these lines do nothing
		// when the runnables were never assigned.
		getHandler.removeCallbacks(runnable);
		getHandler2.removeCallbacks(runnable2);
		getHandlerF.removeCallbacks(runnableF);
		
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		// Only the first four clients are cancelled here. clientStillOnline, clientCheck and
		// clientNoti are left to onDestroy, which runs after finish.
		client.cancelRequests(this, true);
		client2.cancelRequests(this, true);
		client3.cancelRequests(this, true);
		clientDefault.cancelRequests(this, true);
		
		finish();
		overridePendingTransition(R.anim.leftorightend,R.anim.rightoleftend);
	}
	
	/**
	 * This function loads the view profile activity
	 */
	public void showContactDetails(){
		// The return value is unused; viewProfileActivity is expected to read the current contact
		// from databank itself.
		databank.getInstance(getApplication()).getCurrentContact();
		Intent myIntent = new Intent(AdHocSendingActivity.this, viewProfileActivity.class);
    	AdHocSendingActivity.this.startActivity(myIntent);
    	AdHocSendingActivity.this.overridePendingTransition(R.anim.leftoright,R.anim.rightoleft);
	}
	
}
