/*
 * Runs a compose screen that sends one text either to a single recipient or, in group mode, to a
 * set of chosen contacts ("chips") handed to SMSBatchService, and that can also show and page a
 * conversation thread. Typing in the search box filters the merged OMT and phone contact lists;
 * picking a contact or a typed number stores it in the databank singleton and opens
 * ContactsTabsActivity in ADHOC mode with the draft text. Conversation data flows from local
 * storage plus the device SMS inbox and sent box (GetChatsFromDatabase, getSMSThread) to a server
 * fetch (performAPIGet, ConversationFetchHandler, ResponseProcessor). getMoreMessages,
 * GetMoreMessagesTask and getRecentMessages then page by message id through seekTop, seekBottom
 * and edge. Nearly all state lives in activity fields shared by these callbacks, and chats is both
 * the adapter's backing list and the place every loader writes its merged, time-sorted,
 * separator-split result.
 */
package com.quadelia.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.quadelia.customclasses.MaxHeightScrollView;
import com.quadelia.customclasses.OmtEditText;
import com.quadelia.customclasses.PredicateLayout;
import com.quadelia.database.ChatDatabase;
import com.quadelia.database.ChipsDatabase;
import com.quadelia.database.ContactsDatabase;
import com.quadelia.database.ConversationDatabase;
import com.quadelia.database.DistributionListDatabase;
import com.quadelia.database.InboxDatabase;
import com.quadelia.database.LoginManager;
import com.quadelia.database.NotificationsDatabase;
import com.quadelia.database.OmtContactsDatabase;
import com.quadelia.database.SessionManager;
import com.quadelia.database.conversations;
import com.quadelia.models.Conversation;
import com.quadelia.models.chatModel;
import com.quadelia.models.contactModel;
import com.quadelia.services.SMSBatchService;
import com.quadelia.singletons.databank;
import com.quadelia.utilities.CircularLogManager;
import com.quadelia.utilities.Log;
import com.quadelia.utilities.RoundedAvatarDrawable;

import cz.msebera.android.httpclient.Header;

import de.halfbit.pinnedsection.PinnedSectionListView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class AdHocSendingActivity extends Activity {
	/**
	 * Shows either the contact picker or the conversation; the click and long-click handlers
	 * compare the installed adapter's class with contactsAdapter to decide whether a position
	 * indexes contacts or chats.
	 */
	ListView chatList;
	ArrayAdapter<chatModel> chatadapter;
	/**
	 * Position of the row that chatAdapter.getView bound last; onScroll checks whether it lies
	 * inside the visible range before asking for older messages.
	 */
	int chatlistposition;
	/**
	 * Backing list of chatAdapter, so loaders clear and refill this same object instead of
	 * assigning a new list; day separators (owner "separator") sit between messages and are
	 * dropped or rebuilt by any code that re-sorts it.
	 */
	List<chatModel> chats = new ArrayList<chatModel>();
	ChatDatabase cm;
	conversations db;
	LoginManager lm;
	SessionManager sm;
	boolean[] Gboolean;
	/**
	 * Numbers offered in the multi-choice dialog of selectMobileNumbers, indexed by the dialog's
	 * item position.
	 */
	String[] Gitems;
	ImageButton addChip;
	ImageView callbutton;
	EditText gmess;
	/**
	 * Contact whose numbers the multi-choice dialog is showing; the OK handler copies it into a
	 * new chip and marks the original as checked so its row stays highlighted.
	 */
	contactModel Gcm;
	/**
	 * Single-recipient search box; contactsAdapter reads contactsFiltered while its trimmed text
	 * is non-empty and contacts otherwise, and row clicks follow the same rule.
	 */
	OmtEditText Gsearch;
	
	TextView Gstatus;
	//Current viewed chat
	chatModel thischatG;
	/**
	 * Chat picked by a long press; the option dialog copies its text or puts it back in the
	 * message box to resend it.
	 */
	chatModel currentChat;
	Dialog myDialog;
	
	AlertDialog alert;
	ProgressDialog pd;
	
	Button sendmain;
	ImageButton smsicon;
	ImageView ball;
	ImageButton groupbutton;
	/**
	 * Holds one inflated chip view per checked entry of chips followed by the search chip;
	 * drawChips empties and refills it on every redraw.
	 */
	PredicateLayout groupbox;
	MaxHeightScrollView groupscroll;
	/**
	 * Text field inside the search chip; drawChips inflates a new one on every redraw and attaches
	 * the filtering watcher through initiateSearchChip.
	 */
	EditText searchChip;
	
	PopUpListener popuplisten;
	SMSListener textListen;
	SMSDeliveredListener deliveryListen;
	BroadcastReceiver receiver;
	
	String popupindex = "";
	/**
	 * Progress lines from the batch service; each PROGRESS broadcast appends its text and a
	 * newline, and nothing in this class empties it, so the dialog shows every line received since
	 * the activity was created.
	 */
	String popuptext = "";
	String userType;
	String herId;
	String myId;
	
	/**
	 * Numbers ticked in the current multi-choice dialog; cleared when the dialog opens, then
	 * changed by each tick or untick.
	 */
	List<String> Gnumbers = new ArrayList<String>();
	
	/**
	 * Either "single" or "group"; the group button flips it, and row clicks, the visibility of the
	 * send controls and the chip box all follow it.
	 */
	String currentmode = "single";
	/**
	 * Working buffer for the SMS thread. getSMSThread returns this very list, so every caller
	 * copies it with addAll before the next call clears and refills it.
	 */
	private List<chatModel> SMSchats = new ArrayList<chatModel>();
	
	SharedPreferences preferences;
	SharedPreferences.Editor editor;
	SharedPreferences profiles;
	SharedPreferences.Editor profileseditor;
	
	/**
	 * OMT contacts followed by phone contacts, filled by fetchRunnable; each entry's isChecked
	 * flag mirrors whether it currently has a chip.
	 */
	private List<contactModel> contacts = new ArrayList<contactModel>();
	/**
	 * Contacts whose first name, last name, mobile or user name contains the search text, rebuilt
	 * on every change of either search field.
	 */
	private List<contactModel> contactsFiltered = new ArrayList<contactModel>();
	/**
	 * Chosen group recipients in the order they were added; drawChips renders them, saveChips
	 * stores them as a group and the send button copies them into the databank batch list.
	 */
	private List<contactModel> chips = new ArrayList<contactModel>();
	contactsAdapter contactsadapter;
	ContactSearchAdapter csa;
	
	/**
	 * Used only for its Stringify helper, which turns HTTP response bodies into strings in every
	 * callback below.
	 */
	databank utils = databank.getInstance(getApplication());
	
	/**
	 * pendingchats is a scratch copy for removePendingChats; RPchats and GMchats collect the
	 * rebuilt threads of ResponseProcessor and GetMoreMessagesTask before onPostExecute copies
	 * them into chats; outgoingchats keeps a copy of each placeholder bubble.
	 */
	private List<chatModel> pendingchats = new ArrayList<chatModel>();
	private List<chatModel> RPchats = new ArrayList<chatModel>();
	private List<chatModel> GMchats = new ArrayList<chatModel>();
	private List<chatModel> outgoingchats = new ArrayList<chatModel>();
	
	
	/**
	 * Each AsyncTask copies this value in onPreExecute and applies its result in onPostExecute
	 * only while it still matches.
	 */
	String pageSession="";
	String getSession="";
	String s_global="";
	/**
	 * Reset to false on every keystroke in Gsearch; the number lookup on Done and on focus change
	 * runs only while it is false.
	 */
	Boolean hasSelected=false;
	/**
	 * message_id of the first entry of the latest server page, read as the oldest message loaded;
	 * onScroll fetches older messages when the last bound row carries this id.
	 */
	String edge="";
	/**
	 * Either "sms" or "omt"; stamped as the via of placeholder and confirmed chats so chatAdapter
	 * picks the matching bubble.
	 */
	String sendmode="";
	
	/**
	 * runnableF retries a failed fetch, runnable cancels notification 1 after a delay and
	 * runnable2 refreshes the online ball; each is kept so onDestroy can remove it from its
	 * handler.
	 */
	Runnable runnableF;
	Runnable runnable;
	Runnable runnable2;
	
	ProgressDialog batchprogress;
	Integer count;
	ResponseProcessor RP = new ResponseProcessor();
	GetChatsFromDatabase gcfd = new GetChatsFromDatabase();
	//The thread dedicated to updating user database
	ChatDatabaseUpdater cdu = new ChatDatabaseUpdater();
	
	
	
	/**
	 * Text of the send in progress; failures and saveDraft put it back in the message box, and a
	 * successful send clears it.
	 */
	String globalQuery = "";
	
	/**
	 * Numbers of the current contact; a value counts as available when its trimmed length is above
	 * zero, and the send and call routines count them to choose between sending straight away and
	 * showing a picker.
	 */
	String sim1="",sim2="",sim3="",sim4="",sim5="",sim6="";
	
	/**
	 * hasTried limits the network-error toast to the first failed conversation fetch; tried counts
	 * failures of both the conversation and recent-message fetches, and retries are scheduled only
	 * while it is below 3.
	 */
	Boolean hasTried=false;
	int tried=0;
	Runnable resumeRunnable;
	Runnable fetchRunnable;
	Runnable sendRunnable;
	
	/**
	 * Handlers created while the activity is constructed on the main thread, so every delayed
	 * runnable posted to them runs on the UI thread.
	 */
	Handler resumeHandler = new Handler();
	Handler fetchHandler = new Handler();
	Handler sendHandler = new Handler();
	
	Boolean hasGetMessage=false;
	
	final int TIMEOUT = 5000;
	
	Handler getHandler = new Handler();
	Handler getHandler2 = new Handler();
	Handler getHandlerF = new Handler();
	/**
	 * Start and end times in milliseconds for each request kind; their difference is the duration
	 * passed to the CircularLogManager entries.
	 */
	long getStart=0;
	long getEnd=0;
	
	long getRecentStart=0;
	long getRecentEnd=0;
	
	long getMoreStart=0;
	long getMoreEnd=0;
	
	long sendStart=0;
	long sendEnd=0;
	
	String updateVersion="",updateFilename="";
	
	/**
	 * Entries written here pair a FILTER level and an operation code with a duration; fetch
	 * entries pass 0 and processing entries pass 1 as the fourth argument.
	 */
	CircularLogManager clm = new CircularLogManager(this);
	/**
	 * True between onStart and onStop; showError and downloadPrompt show their dialogs only then.
	 * Being static, it is shared by every instance of this activity.
	 */
	static boolean active = false;
	/**
	 * Set when sendOnlineMessage starts and cleared on its success response; while it is true
	 * ResponseProcessor leaves RPchats as it is.
	 */
	Boolean hasSent=false;
	Boolean hasFetched=false;
	/**
	 * Address and text of the last SMS handed to sendSMS; SmsSentReceiver writes them into the
	 * system sent box once the radio reports success.
	 */
	String contactPhoneSent="";
	String messageSent="";
	/**
	 * Signed-in user name; chatAdapter treats chats owned by it or by "me" as outgoing and aligns
	 * them right.
	 */
	String myusername="";
	
	/**
	 * One client per request kind so each can be cancelled on its own; for example
	 * sendOnlineMessage cancels client2's older-page request before posting.
	 */
	AsyncHttpClient client = new AsyncHttpClient();
	AsyncHttpClient client2 = new AsyncHttpClient();
	AsyncHttpClient client3 = new AsyncHttpClient();
	AsyncHttpClient clientDefault = new AsyncHttpClient();
	AsyncHttpClient clientStillOnline = new AsyncHttpClient();
	AsyncHttpClient clientCheck = new AsyncHttpClient();
	AsyncHttpClient clientNoti = new AsyncHttpClient();
	AsyncHttpClient verifyClient = new AsyncHttpClient();
	
	int latestID = 0;
	/**
	 * Counts how often chatAdapter binds position 0.
	 */
	int hasInit=0;
	
	/*
	 * Events for scrolling to top
	 */
	Boolean hasTurnBack = false;
	/**
	 * tooSoon is set after a recent-message refresh is drawn; maxed becomes true once the server
	 * answers with an empty page and from then on stops scroll-triggered paging.
	 */
	Boolean tooSoon = false;
	Boolean maxed = false;
	/**
	 * Lowest message_id loaded so far. The starting value 999999999 is above any id the pages
	 * below report, so the first page always lowers it; getMoreMessages asks for the seekRange
	 * messages older than it.
	 */
	int seekTop = 999999999;
	/**
	 * Highest message_id loaded so far; getRecentMessages asks for messages newer than it.
	 */
	int seekBottom = 0;
	int seekRange = 10;
	
	/**
	 * Shared text from the launching intent's EXTRA_TEXT, placed in the message box; PassedGroupID
	 * is the "groupid" extra that reopens a saved group in group mode.
	 */
	String PassedText = "";
	String PassedGroupID = "";
	
	/**
	 * Saves the current conversation in the background; drawChatList starts a fresh instance each
	 * time, since an AsyncTask instance runs only once. Any failure is swallowed, so a failed save
	 * leaves the stored copy as it was.
	 */
	private class ChatDatabaseUpdater extends AsyncTask<String, Void, String> {
	    
		String session="";
		@Override
	    protected String doInBackground(String... params) {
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
		
        /**
         * Delivery reports are received and ignored here; the toast for delivered messages comes
         * from the receiver that sendSMS registers.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
	
	 
	/**
	 * active follows the started state so dialogs are not shown on a stopped activity.
	 */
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
	
	  
	/**
	 * Cancels the three task fields when running, closes any dialog in alert and drops the SMS
	 * receivers; unregistering a receiver that is not registered throws, and that exception is
	 * swallowed.
	 */
	@Override
	protected void onPause() {
		super.onPause();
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
		try{
			unregisterReceiver(textListen);
		}catch(Exception e){
			
		}
		try{
			unregisterReceiver(deliveryListen);
		}catch(Exception e){
			
		}
	}
	
	/**
	 * Inflates the menu and labels the sync item by the stored "sync" preference: "on" in any case
	 * offers to disable, any other value, including a missing one, offers to enable.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Inflate the menu; this adds items to the action bar if it is present.
	    getMenuInflater().inflate(R.menu.optionsmenu, menu);
	    
	    //Load sync prefs
	    SharedPreferences preferences = getSharedPreferences("settings", 0);
		String syncpref = preferences.getString("sync", "");
		
		//Sync menu
		MenuItem mnuPageIndex = menu.findItem(R.id.allowsync);
		if (syncpref.equalsIgnoreCase("on")) {
			mnuPageIndex.setTitle("Disable Contact Sync");
		} else {
			mnuPageIndex.setTitle("Enable Contact Sync");
		}
		
	    return super.onCreateOptionsMenu(menu);
	}
	  
	/**
	 * Handles the options menu; every branch returns true, so the item is treated as consumed,
	 * including ids not listed here.
	 */
	@SuppressLint("NewApi")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
		
		LoginManager lm = new LoginManager(this);
		
		Intent intent;
		SharedPreferences preferences;
		SharedPreferences.Editor editor;
		switch (item.getItemId()) {
		
		
	       // newmessage closes this screen the same way the back key does, cancelling its pending
	       // requests first.
	       case R.id.newmessage:
	    	   onBackPressed();
	           break;
	       
	       // addcontact opens the add-contact screen and finishes this one.
	       case R.id.addcontact:
	    	   intent = new Intent(this, addContactActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.leftorightend, R.anim.rightoleftend);
				finish();
	           break;
	           
	       case R.id.editprofile:
	    	   intent = new Intent(this, editProfileActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.leftorightend, R.anim.rightoleftend);
	           break;
	       
	       // Toggles the stored "sync" value between "on" and "off"; a missing or unexpected value
	       // counts as off and becomes "on". commit() writes synchronously, so the menu rebuilt
	       // next reads the new value.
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
		      
		      // invalidateOptionsMenu exists from API 11; where it is missing, the
		      // NoSuchMethodError path restarts this activity so onCreateOptionsMenu runs again
		      // with the new title.
		      try {
		    	  invalidateOptionsMenu();
		      } catch (NoSuchMethodError e) {
		    	  finish();
		    	  startActivity(getIntent());
		      }
			    
	           break;
	           
	       // Sign-out opens MainActivity on a cleared task with TRIGGER=SIGNOUT and finishes this
	       // screen, so no earlier screens remain on the back stack.
	       case R.id.signout:
	    	   	intent = new Intent(this, MainActivity.class);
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
		// The listener of an earlier resume goes first, so each progress line is shown once.
		try {
			unregisterReceiver(popuplisten);
		}catch(Exception e){
			
		}
		// The listener for the three batch actions is registered on each resume and only
		// unregistered at the next resume or in onDestroy, so it still receives broadcasts while
		// the activity is paused.
		popuplisten = new PopUpListener();
		IntentFilter intentFilterD=new IntentFilter("OMT.SMSGROUP.DONE");
		intentFilterD.addAction("OMT.SMSGROUP.PROGRESS");
		intentFilterD.addAction("OMT.SMSGROUP.FINISH");
		registerReceiver(popuplisten,intentFilterD);
	}
	
	/**
	 * Cancels pending HTTP requests tied to this context on these clients and on the shared
	 * databank client, then removes the receivers and the delayed runnables that reference this
	 * activity.
	 */
	@Override
	protected void onDestroy() {
		client.cancelRequests(this, true);
		client2.cancelRequests(this, true);
		client3.cancelRequests(this, true);
		
		clientDefault.cancelRequests(this, true);
		clientStillOnline.cancelRequests(this, true);
		clientCheck.cancelRequests(this, true);
		clientNoti.cancelRequests(this, true);
		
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
		
		// A null runnable is ignored by removeCallbacks, so these calls also work when a runnable
		// was never created.
		getHandler.removeCallbacks(runnable);
		getHandler2.removeCallbacks(runnable2);
		getHandlerF.removeCallbacks(runnableF);
		
		super.onDestroy();
	}
	
	/**
	 * Cancels the conversation, send, older-page and recent-page requests before finishing with
	 * the slide-out animation.
	 */
	@Override
	public void onBackPressed() {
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
		databank.getInstance(getApplication()).getCurrentContact();
		Intent myIntent = new Intent(AdHocSendingActivity.this, viewProfileActivity.class);
    	AdHocSendingActivity.this.startActivity(myIntent);
    	AdHocSendingActivity.this.overridePendingTransition(R.anim.leftoright,R.anim.rightoleft);
	}

	/**
	 * Builds the compose screen: reads shared text, inflates the layout, wires the group, search,
	 * chip and send controls, then loads contacts after 500 ms and, when a "groupid" extra is
	 * present, restores that group after 100 ms.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		
		try
		{
			// getExtras() returns null when the intent carries no extras; the resulting
			// NullPointerException is swallowed and PassedText stays empty.
			Bundle bndl = getIntent().getExtras();
			PassedText = bndl.getString("android.intent.extra.TEXT");
			if (PassedText == null) {
				PassedText = "";
			}
			Log.e("BUNDLE", "BUNDLE:" + bndl.getString("android.intent.extra.TEXT"));
		}
		catch(Exception eX)
		{
			
		}
		catch(Error eX)
		{
			
		}

		Log.e("ONCREATE","ONCREATE:");
		Boolean hasPermanentMenuKey = true;
		try
		{
			hasPermanentMenuKey = ViewConfiguration.get(this).hasPermanentMenuKey();
		}
		catch(NoSuchMethodError eX)
		{
			
		}
		
		// requestWindowFeature must come before setContentView, which is why it precedes the
		// layout inflation below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		long createStart = System.currentTimeMillis();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.messageeditor2);
		
		sendmain = (Button) findViewById(R.id.sendmain);
		smsicon = (ImageButton) findViewById(R.id.imageView3);
		
		final AdHocSendingActivity MMA = this;

		// Group send: the chips are first stored as a group through saveChips, then copied with
		// the message into the databank batch fields, and SMSBatchService is started.
		sendmain.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				saveChips();
				
				// The batch list is cleared before copying, so chips from an earlier batch do not
				// carry over.
				databank.getInstance().batchChips.clear();
				databank.getInstance().batchChips.addAll(chips);
				databank.getInstance().batchMessage = gmess.getText().toString();
				Log.e("smsbatchsender","smsbatchsender.chipsToPass:" + databank.getInstance().batchChips.size());
				
				Intent intent = new Intent(MMA, SMSBatchService.class);
			    MMA.startService(intent);
			    
			    // The dialog cannot be dismissed by tapping outside; it closes through Cancel,
			    // which stops the service, or through PopUpListener three seconds after a DONE
			    // broadcast.
			    batchprogress = new ProgressDialog(MMA);
			    batchprogress.setTitle("Sending to group..");
			    batchprogress.setMessage("Sending SMS to group. Please wait.");
			    batchprogress.setCancelable(false); // disable dismiss by tapping outside of the dialog
			    batchprogress.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
			            new DialogInterface.OnClickListener() {
			                @Override
			                public void onClick(DialogInterface dialog, int which) {
			                	Intent intent = new Intent(MMA, SMSBatchService.class);
			    			    MMA.stopService(intent);
			                    dialog.dismiss();
			                }
			            });
			    batchprogress.show();

			}
		});

		setSMSReceiver();
		
		preferences = getSharedPreferences("settings",0);
		editor = preferences.edit();
		
		profiles = getSharedPreferences("profiles",0);
		profileseditor = profiles.edit();
		// myusername is read once here; chatAdapter compares chat owners against it.
		myusername = new LoginManager(this).getUsername();
		
		hasTurnBack = false;
		
		// Gsearch starts with the search icon on its right; its watcher swaps in the clear icon
		// once text is typed.
		Gsearch = (OmtEditText) findViewById(R.id.sendto);
		
		Drawable xdraw = getApplicationContext().getResources()
				.getDrawable(R.drawable.searchdraw);

		Gsearch.setCompoundDrawablesWithIntrinsicBounds(null, null, xdraw,
				null);

		ImageButton backbutton = (ImageButton) findViewById(R.id.tabicon_burger);
		backbutton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});

		gmess = null;
		gmess = (EditText) findViewById(R.id.text);
		groupbox = (PredicateLayout) findViewById(R.id.groupbox);
		
		groupscroll = (MaxHeightScrollView) findViewById(R.id.groupboxscroll);

		// Tapping anywhere in the chip box scrolls it to the bottom after layout, focuses the
		// search chip and raises the soft keyboard; searchChip is assigned by drawChips, so this
		// needs drawChips to have run.
		groupbox.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				groupscroll.post(new Runnable() {
					
					@Override
					public void run() {
						groupscroll.fullScroll(ScrollView.FOCUS_DOWN);
						
					}
				});
				searchChip.requestFocus();
				// When the field's text contains the placeholder wording, the cursor is moved to
				// its start.
				if(searchChip.getText().toString().toLowerCase().contains("type a name"))
				{
					searchChip.setSelection(0);
				}
				InputMethodManager mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);          
				mgr.showSoftInput(searchChip, InputMethodManager.SHOW_IMPLICIT);
				
			}
		});
		
		// Switches between single and group mode: group mode hides Gsearch, shows the chip box and
		// the group send controls, clears the search and redraws the chips; single mode does the
		// reverse and keeps the chips as they are.
		groupbutton = (ImageButton) findViewById(R.id.group);
		groupbutton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(currentmode.equalsIgnoreCase("single"))
				{
					currentmode = "group";
					Gsearch.setText("");
					smsicon.setVisibility(View.VISIBLE);
					sendmain.setVisibility(View.VISIBLE);
					Gsearch.setVisibility(View.INVISIBLE);
					groupbox.setVisibility(View.VISIBLE);
					groupscroll.setVisibility(View.VISIBLE);
					groupbutton.setImageResource(R.drawable.soloicon);
					contactsadapter.notifyDataSetChanged();
					drawChips();
				}
				else
				{
					currentmode = "single";
					smsicon.setVisibility(View.GONE);
					sendmain.setVisibility(View.INVISIBLE);
					Gsearch.setVisibility(View.VISIBLE);
					groupbox.setVisibility(View.INVISIBLE);
					groupscroll.setVisibility(View.GONE);
					groupbutton.setImageResource(R.drawable.groupicon);
					contactsadapter.notifyDataSetChanged();
				}
				
			}
		});

		// Shared text replaces the message box only when it is non-empty.
		if (PassedText != null && !PassedText.equalsIgnoreCase("")) {
			gmess.setText(PassedText);
		}
		
		// Filters contacts as the user types in Gsearch; an empty box hides the list and restores
		// the search icon, any text shows the list with the clear icon.
		Gsearch.addTextChangedListener(new TextWatcher(){
			
			   @Override  
			   public void afterTextChanged(Editable s) {
				   
				   try
				   {
						// Transcript mode and bottom stacking are turned off so the list shows
						// matches from the top instead of jumping to the end as it does for chats.
						chatList.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
						chatList.setStackFromBottom(false);
						   
						   if (s.length() == 0) { 
							      
							    contactsadapter.notifyDataSetChanged();
							    Drawable xdraw = getApplicationContext().getResources().getDrawable(R.drawable.searchdraw);
								Gsearch.setCompoundDrawablesWithIntrinsicBounds(null,
										null, xdraw, null);
							     
							    chatList.setVisibility(View.INVISIBLE);
							
							} else  { 
								
								  chatList.setVisibility(View.VISIBLE);
								  Drawable xdraw = getApplicationContext().getResources().getDrawable(R.drawable.xdraw); 
								  Gsearch.setCompoundDrawablesWithIntrinsicBounds(null, null,xdraw, null);
							      // The else-if chain adds each contact at most once even when
							      // several fields match; for "ana", a contact named Ana with user
							      // name ana1 is added once.
							      contactsFiltered.clear();
							      // match against first name, last name, mobile number or user name
							      for(contactModel c:contacts)
							      {
							    	  if(c.getFirstName().toString().toLowerCase().contains(s.toString().toLowerCase()))
									   {
							    		   contactsFiltered.add(c);
									   }
							    	  else if(c.getLastName().toString().toLowerCase().contains(s.toString().toLowerCase()))
									   {
							    		   contactsFiltered.add(c);
									   }
							    	  else if(c.getMobile().toString().toLowerCase().contains(s.toString().toLowerCase()))
									   {
							    		   contactsFiltered.add(c);
									   }
							    	  else if(c.getUserName().toString().toLowerCase().contains(s.toString().toLowerCase()))
									   {
							    		   contactsFiltered.add(c);
									   }
							      }
							      contactsadapter.notifyDataSetChanged();
							
							}  
				   }
				   catch(Exception eX)
				   {
				   }
				   
			   }          
		 
			   @Override  
			   public void beforeTextChanged(CharSequence s, int start, int count,
			     int after) {
			   }          
		 
			   // Any edit, including the ones searchChip copies in, marks the text as not chosen
			   // from the list, so the number lookup may run again.
			   @Override  
			   public void onTextChanged(CharSequence s, int start, int before,  
			     int count) { 
				   hasSelected = false;
			     
			   }          
			  });
		
		// On the keyboard's Done action a typed number is turned into a contact and handed on;
		// returning false leaves the editor's default Done handling in place.
		Gsearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {        

	        @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	            if (actionId == EditorInfo.IME_ACTION_DONE) {
	            	
	            	String in = Gsearch.getText().toString();

					 in = in.replace("+", "");
					 // The country check runs on the text with every "+" removed: "+639171234567",
					 // "09171234567" and "9171234567" pass, while "12345" shows the unsupported
					 // toast and nothing else happens.
					 if (!in.startsWith("63") && !in.startsWith("09") && !in.startsWith("9")) {
							makeToast("SMS to this country is not yet supported.");
						} else 
	            	
	            	if(hasSelected == false && (isNumeric(Gsearch.getText().toString()) ))
	         	   {
	         		  
	         		  // Reached only when the text was not chosen from the list and parses as a
	         		  // number; isNumeric also accepts forms such as "+63917" or "1e5".
	         		  ContactsDatabase cd = new ContactsDatabase(getApplication());
				 		cd.init();
				 		
				 		OmtContactsDatabase omtcd = new OmtContactsDatabase(getApplication());
	         		  
	         		  String address = Gsearch.getText().toString();
	         		
	         		  Log.e("INBOXCLICK","INBOXCLICK.address:" + address);
	         		  
	         		  // keep the last ten digits and prefix a leading zero
	         		  String phoneNumber = (reverseIt(address).replace(" ", ""));
	         		  // Worked example for "+639171234567": reversed and stripped it is
	         		  // "765432171936"; the first ten characters "7654321719" reversed give
	         		  // "9171234567", so phoneNumber becomes "09171234567". For "0123" the
	         		  // reversed text is shorter than ten, so it is reversed back and its leading
	         		  // zero removed below, giving "123".
	         		  phoneNumber = phoneNumber.replace("+", "");
	         		  
	         		  String raw = reverseIt(address).replace(" ", "");
	         		  raw = raw.replace("+", "");
	         		  
	         		  if(phoneNumber.length() > 10)
	         		  {
	         			  phoneNumber = phoneNumber.substring(0, 10);
	         		  }
	         		  if(phoneNumber.length() >= 10)
					  {
						  phoneNumber = ("0" + reverseIt(phoneNumber));
					  }
					  else
					  {
						  phoneNumber = reverseIt(phoneNumber);
					  }
	         		  // Leading zeros are stripped only from short or non-numeric results; the
	         		  // (?!$) lookahead keeps a single zero, so "000" becomes "0" rather than an
	         		  // empty string.
	         		  if(phoneNumber.length() < 10 || !isNumeric(phoneNumber))
	         		  {
	         			 phoneNumber = phoneNumber.replaceFirst("^0+(?!$)", "");
	         		  } 
	         		  
	         		  if(raw.length() > 12)
	         		  {
	         		  } 
	         		  if(!isNumeric(address))
	         		  {
	         		  }
	         		  
	         		  // The OMT contact store is searched first and the phone contacts only when
	         		  // it returns null; both receive the number in the form normalizeNumber
	         		  // produces.
	         		  contactModel orphan = omtcd.getContactByMobile(databank.getInstance().normalizeNumber(AdHocSendingActivity.this, phoneNumber));
	         		  if(orphan == null)
	         		  {
		         		  orphan = cd.getContactByNumber(databank.getInstance().normalizeNumber(AdHocSendingActivity.this, phoneNumber));
	         		  }
	         		  
	         		  Log.e("INBOXCLICK","INBOXCLICK.user:" + orphan.getFirstName());
	         		  
	         		  // A first name of "deleted" is how the lookup reports no match; a LOCAL
	         		  // contact is then built from the normalized number, with "#" as its avatar
	         		  // letter.
	         		  if(orphan.getFirstName().trim().equalsIgnoreCase("deleted"))
	         		  {
	         			  Log.e("INBOXCLICK","INBOXCLICK.deleted");
	         			  phoneNumber = databank.getInstance(getApplication()).normalizeNumber(getApplication(), phoneNumber);
	         			  orphan = new contactModel(phoneNumber, phoneNumber, phoneNumber, "",
								"NA", "", "", "NA", "LOCAL", phoneNumber,address,
								"NA", "NA", "NA");
	         			  orphan.letter = "#";
	         		  }

	         		  // initializeUser makes this contact current, opens ContactsTabsActivity and
	         		  // closes this screen.
	         		  initializeUser(orphan);
	         		  
	         	   }
	            } 
	            return false;
	        }        
	    });
		
		// The lookup also runs whenever Gsearch gains or loses focus, guarded by hasSelected and
		// isNumeric inside executeUserIdentity.
		Gsearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {

	        @Override

	        public void onFocusChange(View v, boolean hasFocus) {

	            executeUserIdentity();

	        }

	    });
		
		contactsadapter = new contactsAdapter();
		
		// Tapping the right-hand drawable empties the box, which through the watcher hides the
		// list again.
		Gsearch.setDrawableClickListener(new OmtEditText.DrawableClickListener() {
			public void onClick(OmtEditText.DrawableClickListener.DrawablePosition target) {
				switch (target) {

				case RIGHT:
					Gsearch.setText("");
					break;

				default:
					break;
				}
			}
		});

		ImageView avatar = (ImageView) findViewById(R.id.imageView1);
		avatar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				Log.e("VIEWPROFILE","showContactDetails();");
				showContactDetails();

			}
		});

		// Ball image showing the contact's online state; stillOnline swaps it between the online
		// and offline drawables.
		ball = (ImageView) findViewById(R.id.imageView2);

		textListen = new SMSListener();
		deliveryListen = new SMSDeliveredListener();

		IntentFilter receivedFilter = new IntentFilter("SMS_RECEIVED");
		receivedFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
		
		IntentFilter deliverFilter = new IntentFilter("SMS_DELIVER");
		deliverFilter.addAction("android.provider.Telephony.SMS_DELIVER");
		
		sm = new SessionManager(this);

		db = new conversations(this);
		db.init();

		Button closeButton = (Button) findViewById(R.id.button2);
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.leftorightend,
						R.anim.rightoleftend);
			}
		});

		RelativeLayout frameLayout = (RelativeLayout) findViewById(R.id.frameLayout2);

		// The list starts hidden and is shown once search text is typed.
		chatList = (ListView) findViewById(R.id.listView1);
		chatList.setVisibility(View.INVISIBLE);
		chatList.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				// load older messages once the edge message scrolls into view
				if (thischatG != null
						&& thischatG.getMid().equalsIgnoreCase(edge)
						&& (chatlistposition >= firstVisibleItem && chatlistposition <= (firstVisibleItem + visibleItemCount))
						&& maxed == false) {
					// Scroll events fire many times per gesture; the repeated calls this produces
					// are absorbed by the check at the top of getMoreMessages.
					getMoreMessages();
					Log.e("GETOLDER", "GETOLDER.getMoreMessages();");
				}

			}

		});

		// A row tap means different things by state: in group mode it toggles a chip, with the
		// contact picker installed it opens the chosen contact, and with the chat list installed
		// it briefly shows when the message was seen.
		chatList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {
				
				if(currentmode.equalsIgnoreCase("group"))
				{
					handleGroupClick(position);
				}
				else
				{
				
				// contactsAdapter.getItem returns null, so the contact is taken from contacts or
				// contactsFiltered by position, using the same blank-search test as the adapter's
				// getCount.
				if(chatList.getAdapter().getClass() == contactsAdapter.class)
				{
					contactModel thiscontact;
					if(Gsearch.getText().toString().trim().equalsIgnoreCase(""))
					{
						thiscontact = contacts.get(position);
					}
					else
					{
						thiscontact = contactsFiltered.get(position);
					}
					
					// Separator rows carry type "SEPARATOR" and are ignored. For a real contact
					// the databank singleton receives it, ContactsTabsActivity opens with the
					// draft and MODE=ADHOC, and the ADHOCTOGGLE and ADHOCMSG preferences are
					// written before this screen closes through onBackPressed.
					if(!thiscontact.getType().equalsIgnoreCase("SEPARATOR"))
					{
						databank.getInstance(getApplication()).setActiveContact(thiscontact.getName());
						databank.getInstance(getApplication()).setCurrentContact(thiscontact);
						databank.getInstance(getApplication()).setPosition(position);
						
						Intent myIntent = new Intent(AdHocSendingActivity.this, ContactsTabsActivity.class);
						myIntent.putExtra("MSG", gmess.getText().toString());
						myIntent.putExtra("MODE","ADHOC");
						editor.putString("ADHOCTOGGLE", "true");
						editor.putString("ADHOCMSG", "");
						editor.commit();
						startActivity(myIntent);
						onBackPressed();
					}
					
					return;
				}

				// Gstatus is the status line of the tapped row; the text "Sent" only cancels a
				// pending restore, since there is no read time to show.
				Gstatus = (TextView) view.findViewById(R.id.textView2);
				if (Gstatus.getText().toString().toLowerCase().equalsIgnoreCase("sent")) {
					
					try {
						resumeHandler.removeCallbacks(resumeRunnable);
					} catch (Exception eX) {
					}
					
				} else {
						
						// A read time that is blank, "na" or "null" means not seen, so the tap
						// does nothing; a null read time skips this check and carries on.
						if(chats.get(position).getReadtime() != null)
						{
							String rt = chats.get(position).getReadtime();
							if(
									rt.length() == 0 || rt == null || rt.toLowerCase().equalsIgnoreCase("na") || rt.toLowerCase().equalsIgnoreCase("null")
							)
							{
								return;
							}
						}
						
						Animation fadeIn = new AlphaAnimation(0, 1);
						fadeIn.setInterpolator(new DecelerateInterpolator());
						fadeIn.setDuration(1300);

						Animation fadeOut = new AlphaAnimation(1, 0);
						fadeOut.setInterpolator(new AccelerateInterpolator());
						fadeOut.setStartOffset(1300);
						fadeOut.setDuration(1300);

						AnimationSet animation = new AnimationSet(false);
						animation.addAnimation(fadeIn);
						Gstatus.setAnimation(animation);

						// chatAdapter writes "Seen" or "Sent" into this line and "Sent" was
						// handled above, so four characters means plain "Seen": it expands to
						// "Seen " plus the read time, such as "Seen Today 1:05pm". A line already
						// expanded is longer and falls back to plain "Seen".
						if (Gstatus.length() == 4) {
							
							if (sameDay(chats.get(position).getTimestamp().toString(),
									chats.get(position).getReadtime())) {
								try {
									Gstatus.setText("Seen "
											+ convertoToReadTimeReadable(chats.get(
													position).getReadtime()));
								} catch (Exception e) {
									Gstatus.setText("Seen");
								}

							} else {
								try {
									Gstatus.setText("Seen "
											+ convertoToReadTimeReadable(chats.get(
													position).getReadtime()));
								} catch (Exception e) {
									Gstatus.setText("Seen");
								}
							}
							
						} else {
							Gstatus.setText("Seen");
						}
						
						// restore the status text after a few seconds
						resumeRunnable = new Runnable() {
							@Override
							public void run() {

								chatadapter.notifyDataSetChanged();
								
								try {
									resumeHandler.removeCallbacks(resumeRunnable);
								} catch (Exception eX) {
								}

								Animation fadeIn = new AlphaAnimation(0, 1);
								fadeIn.setInterpolator(new DecelerateInterpolator());
								fadeIn.setDuration(300);

								Animation fadeOut = new AlphaAnimation(1, 0);
								fadeOut.setInterpolator(new AccelerateInterpolator());
								fadeOut.setStartOffset(300);
								fadeOut.setDuration(300);

								AnimationSet animation = new AnimationSet(false);
								animation.addAnimation(fadeIn);
								Gstatus.setAnimation(animation);

							}
						};

						// The restore runs five seconds later; notifyDataSetChanged makes
						// chatAdapter rewrite the status line to its plain "Seen" or "Sent".
						resumeHandler.postDelayed(resumeRunnable, 5000);
					
				}
				}
			}

		});

		// A long press on a chat row offers Copy and, where an SMS route exists, Send As SMS; rows
		// of the contact picker and day separators are not handled.
		chatList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@SuppressLint("NewApi")
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				if(chatList.getAdapter().getClass() == contactsAdapter.class)
				{
					return false;
				}

				currentChat = chats.get(position);
				if (currentChat.getOwner().equalsIgnoreCase("separator")) {
					return false;
				}

				// Counts numbers whose trimmed text is non-empty; one or more adds the Send As SMS
				// option.
				int simcount = 0;
				if (sim1.trim().length() > 0) {
					simcount = simcount + 1;
				}

				if (sim2.trim().length() > 0) {
					simcount = simcount + 1;
				}

				if (sim3.trim().length() > 0) {
					simcount = simcount + 1;
				}

				if (sim4.trim().length() > 0) {
					simcount = simcount + 1;
				}

				if (sim5.trim().length() > 0) {
					simcount = simcount + 1;
				}

				if (sim6.trim().length() > 0) {
					simcount = simcount + 1;
				}

				String[] option;
				if (simcount > 0) {
					option = new String[] { "Copy", "Send As SMS" };
				} else {
					option = new String[] { "Copy" };
				}

				// Contacts that are not REG always get both options, whatever the number count.
				if (!databank.getInstance(getApplication()).getCurrentContact()
						.getType().equalsIgnoreCase("REG")) {
					option = new String[] { "Copy", "Send As SMS" };
				}

				ArrayAdapter<String> adapter = new ArrayAdapter<String>(
						AdHocSendingActivity.this,
						android.R.layout.select_dialog_item, option);
				AlertDialog.Builder builder = new AlertDialog.Builder(
						AdHocSendingActivity.this);
				builder.setTitle("Select Option");
				builder.setAdapter(adapter,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {

								// Copy: below API 11 only the text-only
								// android.text.ClipboardManager exists; later versions use a
								// ClipData labelled "omtchat".
								if (which == 0) {
									if (Build.VERSION.SDK_INT < 11) {
										ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
										clipboard.setText(currentChat
												.getMessage());
									} else {
										android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
										ClipData clip = ClipData
												.newPlainText("omtchat",
														currentChat
																.getMessage());
										clipboard.setPrimaryClip(clip);
									}
									makeToast("Message copied to clipboard.");
								}

								// Send As SMS: the message is put back into the message box first,
								// because every send path reads its text from there.
								if (which == 1) {
									if (databank
											.getInstance(getApplication())
											.getCurrentContact().getType()
											.equalsIgnoreCase("REG")) {

										// For a REG contact with exactly one number the text is
										// sent by SMS to it at once; with none or several the
										// number picker opens instead.
										int isMultiple = 0;
										if (sim1.trim().length() > 0) {
											isMultiple++;
										}
										if (sim2.trim().length() > 0) {
											isMultiple++;
										}
										if (sim3.trim().length() > 0) {
											isMultiple++;
										}
										if (sim4.trim().length() > 0) {
											isMultiple++;
										}
										if (sim5.trim().length() > 0) {
											isMultiple++;
										}
										if (sim6.trim().length() > 0) {
											isMultiple++;
										}

										if (isMultiple == 1) {

											sendmode = "sms";
											gmess.setText(currentChat
													.getMessage());
											setSendingBubble();
											sendMsg("LOCAL");

										} else {

											gmess.setText(currentChat
													.getMessage());

											sendMenu();

										}

									} else {
										// Other contacts go through sendMsg(), which routes LOCAL
										// and LOCALFAVORITE contacts to SMS and every other type
										// online.
										gmess.setText(currentChat.getMessage());
										sendmode = "sms";
										setSendingBubble();
										sendMsg();
									}
								}
							}
						});
				builder.show();

				return false;
			}

		});

		// The title shows the active contact; tapping it or the avatar opens the profile screen.
		TextView user = (TextView) findViewById(R.id.textView1);
		user.setText(databank.getInstance(getApplication()).getActiveContact()
				.toString());
		user.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				Log.e("VIEWPROFILE","showContactDetails();");
				showContactDetails();

			}
		});

		// The chat adapter is built now, but the list starts with the contact picker as its
		// adapter; drawOfflineChatList later swaps chatadapter in.
		chatadapter = new chatAdapter();

		chatList.setDivider(null);
		chatList.setAdapter(contactsadapter);
		// Reloads both contact sources in order, OMT contacts first, and refreshes the picker; it
		// runs on the UI thread through fetchHandler, so the picker has no rows during the first
		// 500 ms.
		fetchRunnable = new Runnable() {
			@Override
			public void run() {

				OmtContactsDatabase omtcd = new OmtContactsDatabase(getApplication());
				ContactsDatabase cd = new ContactsDatabase(getApplication());
				
				omtcd.init();
				cd.init();
				
				contacts.clear();
				contacts.addAll(omtcd.getContacts()); 
				contacts.addAll(cd.getContacts()); 
				contactsadapter.notifyDataSetChanged();
				
			}
		};
		fetchHandler.postDelayed(fetchRunnable, 500);

		Button addContactButton = (Button) findViewById(R.id.button1);
		addContactButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent myIntent = new Intent(AdHocSendingActivity.this,
						addContactActivity.class);
				startActivity(myIntent);
				overridePendingTransition(R.anim.leftoright, R.anim.rightoleft);

			}
		});

		// The key listener returns false for every key, so all keys reach the field's default
		// handling.
		EditText mess = (EditText) findViewById(R.id.text);
		mess.setOnKeyListener(null);
		mess.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				return false;
			}
		});

		// The send button always starts an SMS send 300 ms later, through sendMessageSMS.
		Button sendButton = (Button) findViewById(R.id.messageSend);
		sendButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				sendmode = "sms";

				sendRunnable = new Runnable() {
					@Override
					public void run() {
						sendMessageSMS(null);
					}
				};
				sendHandler.postDelayed(sendRunnable, 300);

			}
		});
		
		// Logs the creation time in seconds; 250 ms is logged as 0.25.
		long createEnd = System.currentTimeMillis();
		Log.e("CHATACTIVITY","CACTIVITY:OnCreate Took : " + (float) ((createEnd - createStart) * 0.001));
		
		try
		{
			// A "groupid" extra reopens a saved group; when the intent has no extras the
			// NullPointerException is swallowed and nothing is restored.
			PassedGroupID = getIntent().getExtras().getString("groupid");
			if (PassedGroupID != null) {
				// open in group mode with the saved group's chips selected
				Handler chipsHandler = new Handler();
				// Reloads contacts, switches to group mode through the group button's own handler,
				// loads the saved chips for the id and marks matching contacts checked before
				// drawing; the marking must follow the load because isAChip compares against
				// chips.
				Runnable chipsRunnable = new Runnable() {
					@Override
					public void run() {

						OmtContactsDatabase omtcd = new OmtContactsDatabase(getApplication());
						ContactsDatabase cd = new ContactsDatabase(getApplication());
						
						omtcd.init();
						cd.init();
						
						contacts.clear();
						contacts.addAll(omtcd.getContacts()); 
						contacts.addAll(cd.getContacts()); 
						contactsadapter.notifyDataSetChanged();
						
						ChipsDatabase chipsdb = new ChipsDatabase(AdHocSendingActivity.this);
						chipsdb.init();
						
						// currentmode is still "single" here, so the simulated tap switches to
						// group mode; it also draws the chip box once with the old chips before
						// they are replaced below.
						groupbutton.callOnClick();
						// Assigning a new list works because no adapter holds chips; every later
						// reader goes through the field.
						chips = chipsdb.getItems(PassedGroupID);
						
						for(int i = 0; i < contacts.size(); i++)
						{
							if(isAChip(contacts.get(i).getID()))
							{
								contacts.get(i).isChecked = true;
							}
						}
						
						drawChips();
						contactsadapter.notifyDataSetChanged();
						
					}
				};
				chipsHandler.postDelayed(chipsRunnable, 100);
			}
			
			Log.e("BUNDLE", "BUNDLE:" + PassedGroupID);
		}
		catch(Exception eX)
		{
			
		}
		catch(Error eX)
		{
			
		}
		
	}

	

	/**
	 * True when any chip's id, cut at the first "<item>", equals id case-insensitively. saveChips
	 * stores chip ids as contactId<item>mobile followed by the group id, so "123<item>0917…"
	 * matches contact id "123".
	 */
	private boolean isAChip(String id) {
		boolean draw = false;
		for (contactModel temp : this.chips) {
			Log.e("COMPARECHIP", "COMPARECHIP:" + temp.getID() + ">" + id);
			String[] t = temp.getID().split("<item>");
			if (t[0].equalsIgnoreCase(id)) {
				draw = true;
				break;
			}
		}
		return draw;
	}


	/**
	 * Calls setMessagesAsUnread for the current contact, keyed by user name for REG contacts and
	 * by contact id for the others.
	 */
	private void removeUnread() {

		InboxDatabase id = new InboxDatabase(this);
		contactModel thiscontact = databank.getInstance(getApplication())
				.getCurrentContact();

		if (thiscontact.getType().equalsIgnoreCase("REG")) {
			id.setMessagesAsUnread(thiscontact.getUserName());
		} else {
			id.setMessagesAsUnread(thiscontact.getID());
		}

	}


	private void setSMSReceiver() {
	}


	/**
	 * Starts loading a REG conversation: schedules the notification cancel, empties chats and
	 * starts GetChatsFromDatabase, whose onPostExecute fills chats from storage and then triggers
	 * performAPIGet; meanwhile stored notifications for the contact id and for each of the six
	 * numbers are deleted.
	 */
	final void generateOMTThread() {

		runnable = new Runnable() {

			@Override
			public void run() {
				CancelNotification(AdHocSendingActivity.this, 1);
			}

		};
		
		// Notification id 1 is cancelled three seconds later through getHandler; onDestroy removes
		// this runnable if it has not yet run.
		getHandler.postDelayed(runnable, 3000L);
		
		
		new LoginManager(this);

		if (chats != null) {
			chats.clear();
		}

		// Runs asynchronously, so the notification deletions below happen before the chats arrive.
		getChatsFromDB();

		NotificationsDatabase nd = new NotificationsDatabase(getApplication());
		nd.init();
		Log.e("notificationdebug", "notificationdebug:getRecentMessages();delete..");
		nd.delete(databank.getInstance(getApplication()).getCurrentContact()
				.getID());
		
		nd.delete(this.sim1);
		nd.delete(this.sim2);
		nd.delete(this.sim3);
		nd.delete(this.sim4);
		nd.delete(this.sim5);
		nd.delete(this.sim6);


	}



	/**
	 * Posts the request for the newest conversation page; in any mode other than "IP" the chat.php
	 * endpoint is used instead of the path URL.
	 */
	private void performAPIGet() {
		LoginManager lm = new LoginManager(AdHocSendingActivity.this);
		String targetURL;
		// Always the newest page of the conversation: 999999999 is the top seekTop starts from,
		// whatever older pages getMoreMessages has loaded since. ResponseProcessor reads this
		// "older" reply, whose rows carry a status.
		if (databank.getInstance(getApplication()).getMode().equalsIgnoreCase("IP")) {
			targetURL = databank.getInstance(getApplication()).getApiURL() + "contacts/user_contact_messages_list/" + lm.getUsername() + "/" + databank.getInstance(getApplication()).getCurrentContact().getUserName() + "/999999999/" + seekRange + "/older/and/";
		} else {
			targetURL = databank.getInstance(getApplication()).getApiURL() + "chat.php";
		}
		// Each request posts SESSION from the "sessionid" preference and the API version; the
		// replies are read as a response object holding status and message, plus a data array.
		RequestParams rp = new RequestParams();
		rp.add("SESSION", preferences.getString("sessionid", ""));
		rp.add("VERSION", databank.getInstance(getApplication()).getAPIVersion());

		clientDefault.setTimeout(5000);
		getStart = System.currentTimeMillis();
		clm.log(CircularLogManager.FILTER_INFO, "Getting conversation messages..", CircularLogManager.GETMESSAGES_CODE, 0, 0L);

		// The reply goes to ConversationFetchHandler, which hands a success body to a new
		// ResponseProcessor and schedules retries on failure.
		clientDefault.post(targetURL, rp, new ConversationFetchHandler(this));
	}


	/**
	 * Formats a millisecond timestamp string as h:mm plus am or pm in local time; "Sending.." and
	 * the placeholder "1" both give "Sending..". Hour 0 stays 0, so 00:30 gives "0:30am", 12:15
	 * gives "12:15pm" and 13:05 gives "1:05pm".
	 */
	private String convertoToReadable(String date) {
		String time = "";

		if (date.equalsIgnoreCase("Sending..") || date.equalsIgnoreCase("1")) {
			time = "Sending..";
		} else {

			Calendar cal = Calendar.getInstance();
			// Long.parseLong throws NumberFormatException for any other non-numeric text, and
			// nothing here catches it.
			cal.setTimeInMillis(Long.parseLong(date));

			String meridian = "am";
			int hour = cal.get(cal.HOUR_OF_DAY);

			if (cal.get(cal.HOUR_OF_DAY) > 11) {
				meridian = "pm";
			}
			if (cal.get(cal.HOUR_OF_DAY) > 12) {
				hour = hour - 12;
			}

			String minute = cal.get(cal.MINUTE) + "";
			if (cal.get(cal.MINUTE) < 10) {
				minute = "0" + cal.get(cal.MINUTE);
			}

			time = hour + ":" + minute + meridian;

		}

		return time;

	}


	/**
	 * Same formatting as convertoToReadable, but the input is in seconds and is multiplied by
	 * 1000, with no "Sending.." case; 46800 seconds after a midnight in the device's zone gives
	 * "1:00pm".
	 */
	private String convertoToDayTime(String date) {
		String time = "";

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(Long.parseLong(date) * 1000);

		String meridian = "am";
		int hour = cal.get(cal.HOUR_OF_DAY);

		if (cal.get(cal.HOUR_OF_DAY) > 11) {
			meridian = "pm";
		}
		if (cal.get(cal.HOUR_OF_DAY) > 12) {
			hour = hour - 12;
		}

		String minute = cal.get(cal.MINUTE) + "";
		if (cal.get(cal.MINUTE) < 10) {
			minute = "0" + cal.get(cal.MINUTE);
		}

		time = hour + ":" + minute + meridian;

		return time;

	}


	/**
	 * Sends the message box text to the current contact: LOCAL and LOCALFAVORITE contacts get an
	 * SMS, every other type an online message, and the box is cleared afterwards. Empty text sends
	 * nothing, though setCounter has already recorded the conversation.
	 */
	private void sendMsg() {

	
		setCounter();

		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getWindow().getCurrentFocus()
				.getWindowToken(), 0);

		EditText message = (EditText) findViewById(R.id.text);

		if(message.getText().toString().equalsIgnoreCase("")){
			
		}else{
    		// DELIBERATE CRASH FOR TESTING
    		if(message.getText().toString().trim().equalsIgnoreCase("crashmenow15243")){
    			Integer b = null;
    			b.byteValue();
    		}else{
    		
    		if (message.getText().toString().trim().length() == 0) {
    		}
    		else {

			Calendar ca1 = Calendar.getInstance();
			SmsManager smsManager = SmsManager.getDefault();

			String contactPhone = databank.getInstance(getApplication())
					.getCurrentContact().getMobile()
					.replaceAll("\\s+", "");

			// contactPhoneClean has whitespace and "+" removed and becomes the address
			// SmsSentReceiver writes into the sent box.
			String contactPhoneClean = databank.getInstance(getApplication())
					.getCurrentContact().getMobileclean()
					.replaceAll("\\s+", "")
					.replace("+", "");
			userType = databank.getInstance(getApplication()).getCurrentContact().getType();
			Log.e("userType", "usertype:" + userType);
			// LOCAL CONTACTS: SEND AS SMS
			if (userType.equalsIgnoreCase("LOCAL") || userType.equalsIgnoreCase("LOCALFAVORITE")) {
				// A ten-digit number gets the +63 prefix: "9171234567" becomes "+639171234567";
				// "09171234567" has eleven digits and is sent as it is.
				contactPhone = contactPhone.replace("LOCAL", "").trim();

					Log.e("contactPhone.length()","contactPhone.length()" + contactPhone.length());
					
					if(contactPhone.length() == 10){
						contactPhone = "+63" + contactPhone;
					}

					Log.e("contactPhoneClean", "SEND contactPhoneClean:"
							+ contactPhoneClean);

					this.contactPhoneSent = contactPhoneClean;
					this.messageSent = message.getText().toString();

					
					sendSMS(contactPhone, message
									.getText().toString());

			}
			// OTHER CONTACTS: SEND ONLINE
			else {
				// Online messages go from the signed-in user to the contact's user name;
				// sendOnlineMessage updates the bubbles and refreshes the thread from its
				// callbacks.
				LoginManager lm = new LoginManager(this);
				sendOnlineMessage(message.getText().toString(), lm.getUsername(), databank.getInstance(getApplication()).getCurrentContact().getUserName());

			}

			// After the text is cleared the list jumps to its last row and focus passes through
			// the list back to the message box.
			ListView chatList = (ListView) findViewById(R.id.listView1);
			
			chatList.setSelection(chats.size() - 1);
			message.setText("");
			chatList.requestFocus();
			message.requestFocus();

		}
		}
		}
	

	}


	


	/**
	 * Records the current contact as a conversation: REG contacts are keyed by user name in the
	 * second argument, others by contact id, with every other field passed through.
	 */
	private void setCounter() {
		ConversationDatabase cvdb = new ConversationDatabase(this);
		cvdb.init();

		contactModel cmtemp = databank.getInstance(getApplication())
				.getCurrentContact();
		Log.e("RECENT", "RECENT.add:" + cmtemp.getFirstName() + ":" + cmtemp.getID());
		if(cmtemp.getType().equalsIgnoreCase("REG")){
			cvdb.addConversation(cmtemp.getMobile(), cmtemp.getUserName(),
					 cmtemp.getFirstName(), cmtemp.getLastName(), cmtemp.getEmail(),
					 cmtemp.getSnippet(), cmtemp.getImgpath(), cmtemp.getOnline(), cmtemp.getType(), cmtemp.getID(), cmtemp.getMobileclean(), cmtemp.getPhoto());
		}else{
			
			cvdb.addConversation(cmtemp.getMobile(), cmtemp.getID(),
					 cmtemp.getFirstName(), cmtemp.getLastName(), cmtemp.getEmail(),
					 cmtemp.getSnippet(), cmtemp.getImgpath(), cmtemp.getOnline(), cmtemp.getType(), cmtemp.getID(), cmtemp.getMobileclean(), cmtemp.getPhoto());
			
		}

	}



	/**
	 * Reacts to a pushed message: JSON objects and arrays are only logged, while a String
	 * refreshes the chat list and scrolls to its end; all view work is posted to the UI thread, so
	 * this can be called from any thread.
	 */
	private void notifyUser(final Object message) {
		this.runOnUiThread(new Runnable() {

			@Override
			public void run() {
			}

		});

		try {

			if (message instanceof JSONObject) {
				final JSONObject obj = (JSONObject) message;

				this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Log.i("Received msg : ", String.valueOf(obj));

					}
				});

			} else if (message instanceof String) {

				final String s1 = (String) message;

				this.runOnUiThread(new Runnable() {
					@Override
					public void run() {

						EditText text = (EditText) findViewById(R.id.text);
							chatadapter.notifyDataSetChanged();
						
						ListView chatList = (ListView) findViewById(R.id.listView1);
						
						chatList.setSelection(chats.size() - 1);

					}
				});

			} else if (message instanceof JSONArray) {

				final JSONArray obj = (JSONArray) message;

				this.runOnUiThread(new Runnable() {
					@Override
					public void run() {

						Log.i("Received msg : ", obj.toString());
					}
				});
			}

		} catch (Exception e) {
			e.printStackTrace();

		}
	}


	/**
	 * Installs chatadapter on chatList, which replaces the contact picker, and scrolls to the last
	 * chat.
	 */
	private void drawOfflineChatList() {

	
				chatList.setDivider(null);
			
			Log.e("CHATS.SIZE()", "" + this.chats.size());
		

		chatList.setAdapter(chatadapter);
		chatList.setSelection(this.chats.size() - 1);
		
		chatadapter.notifyDataSetChanged();

	}


	

	/**
	 * Refreshes the conversation view and, for a signed-in REG contact with at least one chat,
	 * saves the thread in the background. Mode "add" follows a prepend of older messages and keeps
	 * the view near row 10, one page (seekRange) down; any other mode scrolls to the end.
	 */
	final void drawChatList(String mode) {
		
		Log.e("INDEXMONITOR", "INDEXMONITOR: TOP:" + seekTop + " BOTTOM:" + seekBottom);

		// chatadapter is installed only when the list has no adapter at all; otherwise the
		// installed adapter stays and chatadapter is only notified.
		if(chatList.getAdapter() == null){
			chatList.setDivider(null);
			chatList.setAdapter(chatadapter);
		}else{
			chatadapter.notifyDataSetChanged();
			}

		chatList.setSelection(chats.size() - 1);
		
		
		if (mode.equalsIgnoreCase("add")) {

			try {
				chatList.setSelection(10);
			} catch (Exception e) {
				Log.e("GETMOREMESSAGES", "getMoreMessages().outOfBoundsError");
				chatList.setSelection(chats.size() - 1);
			}

		} else {
			chatList.setSelection(chats.size() - 1);
		}

		cm = new ChatDatabase(this);
		cm.init();

		lm = new LoginManager(this);
		lm.init();

		
		
		// SAVE TO LOCAL DATABASE
		if (chats.size() > 0 && databank.getInstance(getApplication()).getCurrentContact()
				.getType().equalsIgnoreCase("REG") && lm.isSignedIn()) {
			
			// A fresh task is needed on every call because an AsyncTask instance can be executed
			// only once; this local hides the cdu field.
			ChatDatabaseUpdater cdu = new ChatDatabaseUpdater();

			cdu.execute("");
			Log.e("CHATMANAGER", "CHATMANAGER:saved.size:" + chats.size());
		}


		
	}


	/**
	 * Chooses the loader by userType: REG contacts load from storage and then the server, any
	 * other type reads the device SMS thread synchronously and redraws at once. userType must be
	 * set before this runs.
	 */
	public void drawChat() {


		Log.e("USERTYPE", "USERTYPE:" + userType);
		if (userType.equalsIgnoreCase("REG")) {
			generateOMTThread();
		} else {
			generateSMSThread();
			drawChatList("normal");
		}

	}


	/**
	 * Builds the SMS thread for a single number straight into chats: queries the inbox and the
	 * sent box for every spelling of the number, sorts by time and inserts day separators.
	 */
	public void generateThread() {

		String contactPhone = databank.getInstance(getApplication())
				.getCurrentContact().getMobile()
				.replaceAll("\\s+", "")
				.replace("LOCAL", (""));
		
		String contactPhoneRaw = databank.getInstance(getApplication())
				.getCurrentContact().getMobile()
				.replaceAll("\\s+", "")
				.replace("LOCAL", (""))
				.replace(" ", "");

		String contactPhoneClean = databank.getInstance(getApplication())
				.getCurrentContact().getMobileclean()
				.replaceAll("\\s+", "")
				.replace("LOCAL", (""))
				.replace(" ", "")
				.replace("+", "");

		String contactPhoneSpaced = "";
		String contactPhoneSpacedShort = "";

		// The "OMT" and "LOCAL" markers are removed from all three forms so only the number
		// remains.
		contactPhone = contactPhone.replace("OMT", "");
		contactPhoneRaw = contactPhoneRaw.replace("OMT", "");
		contactPhoneClean = contactPhoneClean.replace("OMT", "");
		
	
		Log.e("contactPhoneClean", "QUERY contactPhoneClean:"
				+ contactPhoneClean);

		long test = 0;

		getDate(test);

		// NORMALIZE TO THE +63 FORMAT AND ITS SPACED VARIANTS
		if (contactPhone.length() != 10 && contactPhone.length() > 9) {
			//THIS IS FOR RAW
			contactPhoneSpacedShort = contactPhoneRaw.substring(0,4) + " " + contactPhoneRaw.substring(4,7) + " " + contactPhoneRaw.substring(7,11);
			
			// For "09171234567" the short spaced form is "0917 123 4567", contactPhone becomes
			// "+639171234567" from the last ten digits, and the spaced form is "+63 917 123 4567".
			// Ten-character numbers skip this block, so both spaced forms stay empty.
			contactPhone = "+63" + contactPhone.substring(contactPhone.length() - 10, contactPhone.length());
			contactPhoneSpaced = contactPhone.substring(0,3) + " " + contactPhone.substring(3,6) + " " + contactPhone.substring(6,9) + " " + contactPhone.substring(9,13);
		}
		

		// Blank forms are replaced by the literal "omt" so every placeholder of the query has a
		// value; only an address equal to "omt" would match such a value.
		if (contactPhone.trim().equalsIgnoreCase("")) {
			contactPhone = "omt";
		}
		if (contactPhoneRaw.trim().equalsIgnoreCase("")) {
			contactPhoneRaw = "omt";
		}
		if (contactPhoneSpaced.trim().equalsIgnoreCase("")) {
			contactPhoneSpaced = "omt";
		}
		if (contactPhoneSpacedShort.trim().equalsIgnoreCase("")) {
			contactPhoneSpacedShort = "omt";
		}
		if (contactPhoneClean.trim().equalsIgnoreCase("")) {
			contactPhoneClean = "omt";
		}
		
		// A row matches when its address equals any of the five spellings built above.
		String query = "address=? OR address=? OR address=? OR address=? OR address=?";
		String[] queryArgs = new String[] { contactPhone, contactPhoneRaw, contactPhoneSpaced, contactPhoneSpacedShort, contactPhoneClean };
		Log.e("INBOXQUERY", "INBOXQUERY: " + query);

		// Inbox rows become "other" chats with date "0", and sent rows below become "me" chats
		// with a readable time; both store the provider's millisecond date divided by 1000,
		// matching the seconds used by getDate and by the server chats.
		Uri mSmsinboxQueryUri = Uri.parse("content://sms/inbox/");
		Cursor cursor1 = getContentResolver().query(mSmsinboxQueryUri,
				new String[] { "*" }, query, queryArgs, null);
		// startManagingCursor hands the cursor to the activity, which closes it when the activity
		// is destroyed, so it is not closed here.
		startManagingCursor(cursor1);

		if (cursor1.getCount() > 0) {

			while (cursor1.moveToNext()) {

				String date2 = cursor1.getString(cursor1.getColumnIndex("date"));

				String msg = cursor1.getString(cursor1.getColumnIndex("body"));

				String dd = convertoToReadable(date2);

				String type = getType(msg);
				
				chats.add(new chatModel(msg, "other", "0",
						(Long.parseLong(date2) / 1000), "sms", "NA", "NA",
						"NA", type));

			}
		}
		

		Uri mSmsSentQueryUri = Uri.parse("content://sms/sent/");
		Cursor cursorS = getContentResolver().query(mSmsSentQueryUri,
				new String[] { "*" }, query, queryArgs, null);
		startManagingCursor(cursorS);

		if (cursorS.getCount() > 0) {
			getDate(test);

			while (cursorS.moveToNext()) {
				String date2 = cursorS.getString(cursorS.getColumnIndex("date"));

				String msg = cursorS.getString(cursorS.getColumnIndex("body"));
				String dateReadable = convertoToReadable(date2);

				String type = getType(msg);
				
				chats.add(new chatModel(msg, "me", dateReadable,
						(Long.parseLong(date2) / 1000), "sms", "NA", "NA",
						"NA", type));

			}

		}

		
		// SORT
		Collections.sort(chats, new Comparator<chatModel>() {

			public int compare(chatModel a, chatModel b) {

				return a.getTimestamp().compareTo(b.getTimestamp());

			}

		}

		);

		// pivotDate starts at the date of timestamp 0, so the first message normally opens with a
		// separator, and a separator precedes each later message whose date differs from the one
		// before. Messages at 08:00 and 21:00 on one day and 09:00 the next give separator, m1,
		// m2, separator, m3.
		String pivotDate = getDate(test);
		String currentDate = "";

		List<chatModel> temp = new ArrayList<chatModel>();

		for (int i = 0; i < chats.size(); i++) {

			String stamp = chats.get(i).getTimestamp().toString();
			currentDate = getDate(Long.parseLong(stamp));
			if (!currentDate.equalsIgnoreCase(pivotDate)) {
				// SWITCHING DATE
				pivotDate = getDate(Long.parseLong(stamp));
				chatModel separator = new chatModel("", "separator", ""
						+ Long.parseLong(stamp), Long.parseLong(stamp), "sms", "NA",
						"NA", "NA", "text");

				temp.add(separator);

			}

			temp.add(chats.get(i));

		}

		// chats is refilled in place because the adapter holds this list.
		this.chats.clear();
		chats.addAll(temp);


			// Stored notifications keyed by the contact's mobile are deleted after the thread is
			// built.
			NotificationsDatabase nd = new NotificationsDatabase(getApplication());
			nd.init();
			Log.e("notificationdebug","notificationdebug:delete at LOCAL Chat event ID..");
			nd.delete(databank.getInstance(getApplication()).getCurrentContact()
					.getMobile());

		
	}


	/**
	 * Like generateThread but for every ";"-separated number of the contact, with the unchanged
	 * mobileclean value as a sixth spelling; unread inbox rows are also marked read. The sorted,
	 * separated result is appended to chats.
	 */
	public void generateSMSThread() {

		SMSchats.clear();

		long test = 0;

		getDate(test);
		
		Log.e("SMSTHREAD", "FETCHING SMSTHREAD");

		String mobile = databank.getInstance(getApplication())
				.getCurrentContact().getMobile();
		
		String asIs = databank.getInstance(getApplication())
				.getCurrentContact().getMobileclean();
		
		mobile = mobile.replace("OMT", "").replace("LOCAL", (""));

		// A mobile of "0917…;0928…" gives two passes; an exception inside one pass is swallowed
		// and only that number is skipped.
		int phoneLength = mobile.split(";").length;
		

		for (int allnos = 0; allnos < phoneLength; allnos++) {

			try{
			Log.e("SMSTHREAD", "FETCHING SMSTHREAD:" + mobile);

			String contactPhone = mobile.split(";")[allnos]
					.replaceAll("\\s+", "").replace("LOCAL", (""));
			
			String contactPhoneRaw = mobile.split(";")[allnos]
					.replaceAll("\\s+", "").replace("LOCAL", ("")).replace(" ", "");

			String contactPhoneClean = mobile.split(";")[allnos]
					.replaceAll("\\s+", "").replace("LOCAL", ("")).replace(" ", "").replace("+", "");

			String contactPhoneSpaced = "";
			String contactPhoneSpacedShort = "";

			contactPhone = contactPhone.replace("OMT", "");
			contactPhoneRaw = contactPhoneRaw.replace("OMT", "");
			contactPhoneClean = contactPhoneClean.replace("OMT", "");


			Log.e("SMSchats", "SMSchats RAW:" + contactPhoneRaw);
		
			Log.e("contactPhoneClean", "QUERY contactPhoneClean:"
					+ contactPhoneClean);

			long test1 = 0;

			getDate(test1);

			// NORMALIZE TO THE +63 FORMAT AND ITS SPACED VARIANTS
			if (contactPhone.length() != 10 && contactPhone.length() > 9) {
				//THIS IS FOR RAW
				contactPhoneSpacedShort = contactPhoneRaw.substring(0,4) + " " + contactPhoneRaw.substring(4,7) + " " + contactPhoneRaw.substring(7,11);
				
				contactPhone = "+63" + contactPhone.substring(contactPhone.length() - 10, contactPhone.length());
				contactPhoneSpaced = contactPhone.substring(0,3) + " " + contactPhone.substring(3,6) + " " + contactPhone.substring(6,9) + " " + contactPhone.substring(9,13);
			}
			

			if (contactPhone.trim().equalsIgnoreCase("")) {
				contactPhone = "omt";
			}
			if (contactPhoneRaw.trim().equalsIgnoreCase("")) {
				contactPhoneRaw = "omt";
			}
			if (contactPhoneSpaced.trim().equalsIgnoreCase("")) {
				contactPhoneSpaced = "omt";
			}
			if (contactPhoneSpacedShort.trim().equalsIgnoreCase("")) {
				contactPhoneSpacedShort = "omt";
			}
			if (contactPhoneClean.trim().equalsIgnoreCase("")) {
				contactPhoneClean = "omt";
			}
			if (asIs.trim().equalsIgnoreCase("")) {
				asIs = "omt";
			}
			
			String query = "address=? OR address=? OR address=? OR address=? OR address=? OR address=?";
			String[] queryArgs = new String[] { contactPhone, contactPhoneRaw, contactPhoneSpaced, contactPhoneSpacedShort, contactPhoneClean, asIs };
			Log.e("INBOXQUERY", "INBOXQUERY: " + query);

			Uri mSmsinboxQueryUri = Uri.parse("content://sms/inbox/");
			Cursor cursor1 = getContentResolver().query(mSmsinboxQueryUri,
					new String[] { "*" }, query, queryArgs, null);
			startManagingCursor(cursor1);

			if (cursor1.getCount() > 0) {

				int hindiNabasa = 0;
				while (cursor1.moveToNext()) {
					String date2 = cursor1.getString(cursor1
							.getColumnIndex("date"));

					String msg = cursor1.getString(cursor1
							.getColumnIndex("body"));

					String read = cursor1.getString(cursor1
							.getColumnIndex("read"));
					
					// MARK UNREAD MESSAGES AS READ
					if (read.equalsIgnoreCase("false") || read.equalsIgnoreCase("0")) {
						// Unread inbox rows (read "0" or "false") are updated to read by their
						// _id; any exception from the update is swallowed and the chat is still
						// added.
						try{
						String SmsMessageId = cursor1.getString(cursor1.getColumnIndex("_id"));
						Uri uri = Uri.parse("content://sms/inbox");
					    ContentValues values = new ContentValues();
					    values.put("read", true);
					    getContentResolver().update(uri, values, "_id=" + SmsMessageId, null);
						}catch(Exception e){
							
						}
					}

					hindiNabasa = hindiNabasa + 1;
					String dd = convertoToReadable(date2);
					
					String type = getType(msg);
					
					SMSchats.add(new chatModel(msg, "other", "0",
							(Long.parseLong(date2) / 1000), "sms", "NA", "NA",
							"NA", type));

				}

			}

			Uri mSmsSentQueryUri = Uri.parse("content://sms/sent/");
			Cursor cursorS = getContentResolver().query(mSmsSentQueryUri,
					new String[] { "*" }, query, queryArgs, null);
			startManagingCursor(cursorS);

			if (cursorS.getCount() > 0) {
				getDate(test1);

				while (cursorS.moveToNext()) {
					String date2 = cursorS.getString(cursorS
							.getColumnIndex("date"));

					String msg = cursorS.getString(cursorS
							.getColumnIndex("body"));

					String dateReadable = convertoToReadable(date2);

					String type = getType(msg);
					
					SMSchats.add(new chatModel(msg, "me", dateReadable,
							(Long.parseLong(date2) / 1000), "sms", "NA", "NA",
							"NA", type));

				}

			}
			}catch(Exception e){}
		}

	

		// SORT
		Collections.sort(SMSchats, new Comparator<chatModel>() {

			public int compare(chatModel a, chatModel b) {

				return a.getTimestamp().compareTo(b.getTimestamp());

			}

		}

		);

		String pivotDate = getDate(test);
		String currentDate = "";

		List<chatModel> temp = new ArrayList<chatModel>();

		for (int i = 0; i < SMSchats.size(); i++) {

			String stamp = SMSchats.get(i).getTimestamp().toString();
			currentDate = getDate(Long.parseLong(stamp));
			if (!currentDate.equalsIgnoreCase(pivotDate)) {
				// SWITCHING DATE
				pivotDate = getDate(Long.parseLong(stamp));
				chatModel separator = new chatModel("", "separator", ""
						+ Long.parseLong(stamp), Long.parseLong(stamp), "sms", "NA",
						"NA", "NA", "text");

				temp.add(separator);

			}

			temp.add(SMSchats.get(i));

		}

		SMSchats.clear();
		SMSchats.addAll(temp);

		// Appended, not replaced: SmsSentReceiver and SMSListener clear chats before calling,
		// while drawChat does not.
		this.chats.addAll(SMSchats);

		

			NotificationsDatabase nd = new NotificationsDatabase(getApplication());
			nd.init();
			Log.e("notificationdebug","notificationdebug:delete at LOCAL Chat event ID..");
			nd.delete(databank.getInstance(getApplication()).getCurrentContact()
					.getMobile().replace("OMT", ""));
		
		

	}



    /**
     * Shows an alert titled from an issue code ("username", "password", "failed", "invalid",
     * "network") or from the text itself for anything else, only while the activity is started; a
     * failed show is swallowed. The dialog is kept in alert so onPause and onDestroy can dismiss
     * it.
     */
    @SuppressWarnings("deprecation")
    public void showError(String issue) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (issue.equalsIgnoreCase("username")) {
            builder.setTitle("Please provide a username.");
        } else if (issue.equalsIgnoreCase("password")) {
            builder.setTitle("Please provide your password.");
        } else if (issue.equalsIgnoreCase("failed")) {
            builder.setTitle("Login failed.");
        } else if (issue.equalsIgnoreCase("invalid")) {
            builder.setTitle("Invalid response.");
        } else if (issue.equalsIgnoreCase("network")) {
            builder.setTitle("Network error.");
        } else {
            builder.setTitle(issue.toString());
        }
        // The dialog cannot be cancelled by back or outside taps; "Try Again" only closes it.
        builder.setCancelable(false).setPositiveButton("Try Again",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        alert.cancel();
                    }
                });
        alert = builder.create();
        if (AdHocSendingActivity.active == true) {
            try {
                alert.show();
            } catch (Exception k) {
            }
        }
    }


    /**
     * Posts msg to the server for receiver, with hasSent true while it is in flight. On success
     * the sending bubbles are replaced by a pending chat and the conversation is fetched again; on
     * failure the bubbles go and the text returns to the message box.
     */
    private void sendOnlineMessage(String msg, String sender, String receiver) {
        hasSent = true;
        // Any older-page request in flight on client2 is cancelled first.
        client2.cancelRequests(this, true);

        String query = msg;
        // globalQuery and messageSent keep the text for the callbacks; a failure restores
        // globalQuery into the box.
        globalQuery = msg;
        messageSent = msg;
        // The sender and receiver user names are path segments of the send URL; the text travels
        // as the MESSAGE parameter.
        String targetURL = databank.getInstance(getApplication()).getApiURL() + "contacts/send_user_contact_message/" + sender + "/" + receiver + "/and/";

        RequestParams rp = new RequestParams();
        rp.add("SESSION", preferences.getString("sessionid", ""));
        rp.add("VERSION", databank.getInstance(getApplication()).getAPIVersion());
        rp.add("MESSAGE", query);

        client.setTimeout(5000);

        sendStart = System.currentTimeMillis();
        clm.log(CircularLogManager.FILTER_INFO, "Sending message..", CircularLogManager.SENDMESSAGE_CODE, 0, 0L);


        client.post(targetURL, rp, new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                sendEnd = System.currentTimeMillis();
                String content = utils.Stringify(errorResponse);
                Log.e("SendOnlineMessage", "SendOnlineMessage:" + content);
                makeToast("Network error.");
                // On failure the placeholders are removed and the text is put back so the user can
                // send it again.
                removeSendingBubbles();
                gmess.setText(globalQuery);
                clm.log(CircularLogManager.FILTER_WARNING, "Sending message..FAILED! Network error: " + content, CircularLogManager.SENDMESSAGE_CODE, 0, sendEnd - sendStart);

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] resp) {
                globalQuery = "";
                String response = utils.Stringify(resp);
                sendEnd = System.currentTimeMillis();
                Log.e("SendOnlineMessage", "SendOnlineMessage:" + response);

                // hasSent is cleared as soon as any reply arrives, before its status is known.
                hasSent = false;
                Log.e("SENDMSG RESPONSE:", "SendOnlineMessage:" + response);
                // status stays "failed" when the body is not valid JSON, so after the
                // invalid-response dialog the failure branch below also runs.
                String status = "failed";
                new LoginManager(AdHocSendingActivity.this);
                try {
                    JSONObject json = new JSONObject(response);
                    status = json.getJSONObject("response").getString("status");
                    json.getJSONObject("response").getString("message");
                } catch (JSONException e) {
                    // pd is dismissed only when a progress dialog exists at this point.
                    if (pd != null) pd.dismiss();
                    showError("invalid");
                    e.printStackTrace();
                }

                // The confirmed message is added with owner "mepending" and the current Unix time
                // in seconds; removePendingChats drops it again when the next fetch rebuilds the
                // thread from the server.
                if (status.equalsIgnoreCase("success")) {
                    clm.log(CircularLogManager.FILTER_INFO, "Sending message..DONE!", CircularLogManager.SENDMESSAGE_CODE, 0, sendEnd - sendStart);
                    long unixTime = System.currentTimeMillis() / 1000L;
                    removePendingChats();
                    String type = getType(messageSent);
                    chats.add(new chatModel(messageSent, "mepending", "" + unixTime, Long.valueOf(unixTime), sendmode, "NA", "0", "NA", type));
                    chatadapter.notifyDataSetChanged();
                    chatList.setSelection(chats.size() - 1);
                    // The re-fetch runs with hasSent already false, so ResponseProcessor rebuilds
                    // the thread.
                    performAPIGet();
                }

                if (status.equalsIgnoreCase("failed")) {
                    removeSendingBubbles();
                    makeToast("System error.");
                    clm.log(CircularLogManager.FILTER_WARNING, "Sending message..FAILED! Generic error.", CircularLogManager.SENDMESSAGE_CODE, 0, sendEnd - sendStart);
                }

            }
        });
    }



    /**
     * Formats a timestamp in seconds as dd-MM-yyyy in the device's time zone; two stamps of the
     * same local day give equal strings, which is how every loader here decides where a day
     * separator goes.
     */
    private String getDate(long timeStamp) {
        DateFormat objFormatter = new SimpleDateFormat("dd-MM-yyyy");
        Calendar objCalendar = Calendar.getInstance();
        objCalendar.setTimeInMillis(timeStamp * 1000);
        String result = objFormatter.format(objCalendar.getTime());
        objCalendar.clear();
        return result;

    }


    /**
     * Requests the page of messages older than seekTop and hands a success body to
     * GetMoreMessagesTask.
     */
    private void getMoreMessages() {
        // The "tracing" preference acts as a lock that persists across instances and restarts.
        // While it reads "true", no older-messages request is made. A failed request or an
        // exhausted history clears it here; otherwise GetMoreMessagesTask resets it.
        if (preferences.getString("tracing","").equalsIgnoreCase("true"))
        {
            return;
        }
        editor.putString("tracing","true");
        editor.commit();
        String targetURL;
        LoginManager lm = new LoginManager(AdHocSendingActivity.this);
        if (databank.getInstance(getApplication()).getMode().equalsIgnoreCase("IP")) {
            // Asks for seekRange messages older than seekTop; after a first page whose lowest id
            // was 481 the path ends in "/481/10/older/and/".
            targetURL = databank.getInstance(getApplication()).getApiURL() + "contacts/user_contact_messages_list/" + lm.getUsername() + "/" + databank.getInstance(getApplication()).getCurrentContact().getUserName() + "/" + seekTop + "/" + seekRange + "/older/and/";
        } else {
            targetURL = databank.getInstance(getApplication()).getApiURL() + "chatmore.php";
        }

        Log.e("GETOLDERCHATS", "GETOLDERCHATS.url:" + targetURL);
        Log.e("GETOLDERCHATS", "GETOLDERCHATS.edge:" + edge);
        Log.e("GETOLDERCHATS", "GETOLDERCHATS.seekTop:" + seekTop);
        RequestParams rp = new RequestParams();
        rp.add("SESSION", preferences.getString("sessionid", ""));
        rp.add("VERSION", databank.getInstance(getApplication()).getAPIVersion());
        Log.e("GETMORE POSTURL:", targetURL);

        client2.setTimeout(5000);
        getMoreStart = System.currentTimeMillis();
        clm.log(CircularLogManager.FILTER_INFO, "Getting older messages..", CircularLogManager.GETOLDERMESSAGES_CODE, 0, 0L);


        client2.post(targetURL, rp, new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // A failed request releases the lock at once so the next scroll can try again.
                String content = utils.Stringify(errorResponse);
                getMoreEnd = System.currentTimeMillis();
                Log.e("error", "GETMOREMESSAGES.error:" + content);
                editor.putString("tracing", "false");
                editor.commit();
                clm.log(CircularLogManager.FILTER_WARNING, "Getting older messages..FAILED! Network error: " + content, CircularLogManager.GETOLDERMESSAGES_CODE, 0, getMoreEnd - getMoreStart);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] resp) {
                String response = utils.Stringify(resp);
                // Once maxed is true the reply is not parsed and the lock is released.
                if (!maxed) {
                    if (isHoneycomb()) {
                        new GetMoreMessagesTask()
                                .executeOnExecutor(
                                        AsyncTask.THREAD_POOL_EXECUTOR, response);
                    } else {
                        new GetMoreMessagesTask().execute(response);
                    }
                } else {
                    editor.putString("tracing", "false");
                    editor.commit();
                }

            }

        });
    }



    /**
     * Fetches the messages newer than seekBottom, merges them after the current chats and redraws;
     * a failure schedules a full reload through generateOMTThread five seconds later while tried
     * is below 3.
     */
    private void getRecentMessages() {
        runnable = new Runnable() {

            public void run() {
                CancelNotification(AdHocSendingActivity.this, 1);
            }
        };
        getHandler.postDelayed(runnable, 3000);

        LoginManager lm = new LoginManager(AdHocSendingActivity.this);
        String targetURL;

        if (databank.getInstance(getApplication()).getMode().equalsIgnoreCase("IP")) {
            // With seekBottom at 490 the path ends in "/490/10/newer/and/".
            targetURL = databank.getInstance(getApplication()).getApiURL() + "contacts/user_contact_messages_list/" + lm.getUsername() + "/" + databank.getInstance(getApplication()).getCurrentContact().getUserName() + "/" + seekBottom + "/" + seekRange + "/newer/and/";
        } else {
            targetURL = databank.getInstance(getApplication()).getApiURL() + "recent.php";
        }
        RequestParams rp = new RequestParams();
        rp.add("SESSION", preferences.getString("sessionid", ""));
        rp.add("VERSION", databank.getInstance(getApplication()).getAPIVersion());
        Log.e("GETRECENT POSTURL:", "GETRECENT POSTURL:" + targetURL);


        client3.setTimeout(5000);
        getRecentStart = System.currentTimeMillis();
        clm.log(CircularLogManager.FILTER_INFO, "Getting recent messages..", CircularLogManager.GETRECENTMESSAGE_CODE, 0, 0L);

        client3.post(targetURL, rp, new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                String content = utils.Stringify(errorResponse);
                // tried is shared with ConversationFetchHandler, so failures of both fetches count
                // toward the same limit of three.
                tried++;
                getRecentEnd = System.currentTimeMillis();
                clm.log(CircularLogManager.FILTER_WARNING, "Getting recent messages..FAILED! Network error: " + content, CircularLogManager.GETRECENTMESSAGE_CODE, 0, getRecentEnd - getRecentStart);
                runnableF = new Runnable() {
                    public void run() {
                        generateOMTThread();
                    }
                };
                getHandlerF.removeCallbacks(runnableF);
                // retry up to three times
                if (tried < 3) {
                    getHandlerF.postDelayed(runnableF, 5000);
                }

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] resp) {
                // On success the notification, sending bubbles, pending chats and stored
                // notifications for the contact are cleared before the merge; clean keeps the
                // current chats without their separators, which are rebuilt below.
                String response = utils.Stringify(resp);
                CancelNotification(AdHocSendingActivity.this, 1);
                getRecentEnd = System.currentTimeMillis();
                removeSendingBubbles();
                removePendingChats();
                NotificationsDatabase nd = new NotificationsDatabase(getApplication());
                nd.init();
                Log.e("notificationdebug", "notificationdebug:getRecentMessages();delete..");
                nd.delete(databank.getInstance(getApplication()).getCurrentContact().getID());
                Log.e("GETTING RECENT MESSAGES", "Getting recent messages response:" + response);
                JSONArray chatArray = null;
                String status = "failed";
                String message = "";
                new LoginManager(AdHocSendingActivity.this);
                List<chatModel> clean = new ArrayList<chatModel>();
                List<chatModel> tempchats = new ArrayList<chatModel>();
                List<chatModel> additionalchats = new ArrayList<chatModel>();
                for (chatModel temp : chats) {
                    if (!temp.getOwner().equalsIgnoreCase("SEPARATOR")) {
                        clean.add(temp);
                    }
                }
                try {
                    JSONObject json = new JSONObject(response);
                    status = json.getJSONObject("response").getString("status");
                    message = json.getJSONObject("response").getString("message");
                } catch (JSONException e) {
                    if (pd != null) pd.dismiss();
                    showError("invalid");
                    e.printStackTrace();
                    Log.e("[INVALID]", "[INVALID]" + response);
                    clm.log(CircularLogManager.FILTER_CRITICAL, "Getting recent messages..FAILED! Invalid response.", CircularLogManager.GETRECENTMESSAGE_CODE, 0, getRecentEnd - getRecentStart);

                }

                if (status.equalsIgnoreCase("success")) {
                }

                // An invalid session asks the databank to validate it; nothing else changes.
                if (status.equalsIgnoreCase("failed") && message.equalsIgnoreCase("Session validation failed")) {
                    databank.getInstance(getApplication()).validateSession(AdHocSendingActivity.this);
                    clm.log(CircularLogManager.FILTER_WARNING, "Getting recent messages..FAILED! Session invalid.", CircularLogManager.GETRECENTMESSAGE_CODE, 0, getRecentEnd - getRecentStart);
                } else {
                    try {
                        JSONObject json = new JSONObject(response);
                        chatArray = json.getJSONArray("data");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e("[INVALID]", "[INVALID]" + response);
                        clm.log(CircularLogManager.FILTER_CRITICAL, "Getting recent messages..FAILED! Invalid response.", CircularLogManager.GETRECENTMESSAGE_CODE, 0, getRecentEnd - getRecentStart);

                    }
                    // An empty data array sets maxed, the same flag that stops scroll paging.
                    if (chatArray != null && chatArray.length() == 0) {
                        maxed = true;
                    } else {
                        if (chatArray != null) {
                            for (int i = 0; i < chatArray.length(); i++) {
                                try {
                                    // seekBottom follows the last entry of the page, read as the
                                    // newest: a page with ids 491 to 495 raises it to 495.
                                    Integer temp = Integer.parseInt(chatArray.getJSONObject(chatArray.length() - 1).getString("message_id"));
                                    if (seekBottom < temp) {
                                        seekBottom = temp;
                                    }

                                    String owner = chatArray.getJSONObject(i).getString("user_name");
                                    String msg = chatArray.getJSONObject(i).getString("content");
                                    String time = chatArray.getJSONObject(i).getString("sent_on");
                                    String mid = chatArray.getJSONObject(i).getString("message_id");
                                    String rt = chatArray.getJSONObject(i).getString("readtime");
                                    String stat = "0";
                                    String type = getType(msg);

                                    additionalchats.add(new chatModel(msg, owner, time, Long.valueOf(Long.parseLong(time)), "omt", mid, stat, rt, type));

                                } catch (JSONException e1) {
                                    e1.printStackTrace();
                                }
                            }
                        }

                        // chats is rebuilt as the old messages followed by the new page, with a
                        // separator before each change of date, starting from the date of
                        // timestamp 0.
                        chats.clear();
                        tempchats.addAll(clean);
                        tempchats.addAll(additionalchats);
                        if (status.equalsIgnoreCase("success")) {
                            clm.log(CircularLogManager.FILTER_INFO, "Getting recent messages..DONE!", CircularLogManager.GETRECENTMESSAGE_CODE, 0, getRecentEnd - getRecentStart);
                            clm.log(CircularLogManager.FILTER_INFO, "Processing recent messages..", CircularLogManager.GETRECENTMESSAGE_CODE, 1, 0L);
                            getRecentStart = System.currentTimeMillis();

                            String currentDay = getDate(0);
                            for (int i = 0; i < tempchats.size(); i++) {
                                String owner = tempchats.get(i).getOwner();
                                String msg = tempchats.get(i).getMessage();
                                String time = "" + tempchats.get(i).getTimestamp();
                                String mid = "" + tempchats.get(i).getMid();
                                String stat = tempchats.get(i).getReadstatus();
                                String rt = tempchats.get(i).getReadtime();
                                // insert a day separator whenever the date changes
                                if (!getDate(Long.parseLong(time)).equalsIgnoreCase(currentDay)) {
                                    currentDay = getDate(Long.parseLong(time));
                                    chats.add(new chatModel("", "separator", time, Long.valueOf(Long.parseLong(time)), "omt", "NA", "NA", "NA", "text"));
                                }
                                String type = getType(msg);
                                chats.add(new chatModel(msg, owner, time, Long.valueOf(Long.parseLong(time)), "omt", mid, stat, rt, type));
                            }
                            // tooSoon marks that a recent refresh has been drawn.
                            tooSoon = true;
                            drawChatList("normal");
                            removePendingChats();
                            getRecentEnd = System.currentTimeMillis();
                            clm.log(CircularLogManager.FILTER_INFO, "Processing recent messages..DONE!", CircularLogManager.GETRECENTMESSAGE_CODE, 1, getRecentEnd - getRecentStart);

                        }

                    }
                }
            }
        });

    }


	/**
	 * Starts a new GetChatsFromDatabase on the thread pool; if that throws, it tries again,
	 * falling back to execute() below API 11.
	 */
	private void getChatsFromDB(){
		try{
			if(isHoneycomb()){
				new GetChatsFromDatabase().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
			}else{
				new GetChatsFromDatabase().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
			}
		}catch(Exception error){
			if(isHoneycomb()){
				new GetChatsFromDatabase().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
			}else{
				new GetChatsFromDatabase().execute("");
			}
		}
		Log.e("SOCP","ASYNCTASK GCFD. getChatsFromDB() called.");
	}

	
	/**
	 * Returns the given string with its characters in reverse order.
	 * 
	 * @param source
	 * @return
	 */
	public String reverseIt(String source) {
		// Returns source reversed character by character, so "0917" gives "7190"; the
		// number-normalizing code reverses twice to take the last ten digits.
		int i, len = source.length();
		StringBuffer dest = new StringBuffer(len);

		for (i = (len - 1); i >= 0; i--)
			dest.append(source.charAt(i));
		return dest.toString();
	}

	/**
	 * download prompt
	 */
	private void downloadPrompt(){
		// Offers an update: "Update Now" opens the store page through a market: URI and falls back
		// to the web page when no app handles that URI.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Update");
		builder.setMessage("A newer version is available for download.");
		builder.setCancelable(true)
				.setPositiveButton("Update Now",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int id) {
								final String appPackageName = getPackageName();
							    try {
							        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
							    } catch (ActivityNotFoundException anfe) {
							        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
							    }
							}
						});
		// A dialog is built only when alert is empty; whatever alert holds is closed if showing
		// and then shown again while the activity is started.
		if (alert == null) {
			alert = builder.create();
		}
		if (alert != null) {
			if (alert.isShowing()) {
				alert.dismiss();
			}
		}

		if (active) {
			try {
				alert.show();
			} catch (Exception e) {

			}
		}
	}


		/**
		 * Removes every chat whose date is "Sending..", the placeholders setSendingBubble adds,
		 * then refreshes and, for a signed-in REG contact, saves the remaining chats.
		 */
		public void removeSendingBubbles() {

			List<chatModel> chatsAll = new ArrayList<chatModel>();
			List<chatModel> chatsClean = new ArrayList<chatModel>();

			chatsAll.addAll(chats);

			for (int i = 0; i < chatsAll.size(); i++) {
				chatModel temp = chatsAll.get(i);
				// chatsAll is a copy of chats in the same order, so index i picks the same chat in
				// both lists.
				if (!temp.getDate().equalsIgnoreCase("Sending..")) {
					chatsClean.add(chats.get(i));
				}
			}

			chats.clear();
			chats.addAll(chatsClean);
			chatadapter.notifyDataSetChanged();
			chatList.setSelection(chats.size() - 1);

			
			
			LoginManager lm = new LoginManager(this);
			//save chat here
			if(chats.size()>0){
				if(databank.getInstance(getApplication()).getCurrentContact().getType().equalsIgnoreCase("REG") && lm.isSignedIn()){
					cm.update(lm.getUsername(), databank.getInstance(getApplication()).getCurrentContact().getUserName(), chats);
				}
			}

		}


		public void playNotification() {

			
		}


		/**
		 * Sends one SMS and listens for its results: a SmsSentReceiver instance handles the sent
		 * result once and unregisters itself, and an anonymous receiver toasts the delivery
		 * result.
		 */
		private void sendSMS(String phoneNumber, String message){        
	        String SENT = "SMS_SENT";
	        String DELIVERED = "SMS_DELIVERED";
	        
	        // globalQuery keeps the text so a failed send can restore it through saveDraft.
	        globalQuery = message;

	        // Both PendingIntents use request code 0 but different actions, and the action takes
	        // part in PendingIntent matching, so they stay distinct.
	        PendingIntent sentPI = PendingIntent.getBroadcast(this, 0,
	            new Intent(SENT), 0);

	        PendingIntent deliveredPI = PendingIntent.getBroadcast(this, 0,
	            new Intent(DELIVERED), 0);

	        //---when the SMS has been sent---
	        registerReceiver(new SmsSentReceiver(this), new IntentFilter(SENT));

	        //---when the SMS has been delivered---
	        registerReceiver(new BroadcastReceiver(){
	            @Override
	            public void onReceive(Context arg0, Intent arg1) {
	                switch (getResultCode())
	                {
	                    case Activity.RESULT_OK:
	                        Toast.makeText(getBaseContext(), "SMS delivered", 
	                                Toast.LENGTH_SHORT).show();
	                        break;
	                    case Activity.RESULT_CANCELED:
	                        Toast.makeText(getBaseContext(), "SMS not delivered", 
	                                Toast.LENGTH_SHORT).show();
	                        break;                        
	                }
	            }
	        }, new IntentFilter(DELIVERED));        

	        // If the SMS call throws, a toast reports it and the screen closes.
	        try{
				SmsManager sms = SmsManager.getDefault();
				sms.sendTextMessage(phoneNumber, null, message, sentPI, deliveredPI); 
			}catch(Exception error){
				Toast.makeText(getBaseContext(), "SMS error. SMS system did not respond. Please try again.", 
		                Toast.LENGTH_SHORT).show();
				onBackPressed();
			}
	    }

		
		/**
		 * Drops every chat owned by "mepending", which covers both the sending placeholders and
		 * confirmed online messages not yet reloaded, then refreshes and scrolls to the end.
		 */
		public void removePendingChats() {

			pendingchats.clear();
			pendingchats.addAll(chats);

			chats.clear();

			for (chatModel temp : pendingchats) {
				if (!temp.getOwner().equalsIgnoreCase("mepending")) {
					chats.add(temp);
				}
			}

			new LoginManager(this);
			
			chatadapter.notifyDataSetChanged();
			chatList.setSelection(chats.size() - 1);
			
			if(chats.size()>0){
				if(databank.getInstance(getApplication()).getCurrentContact().getType().equalsIgnoreCase("REG")){
				}
			}

		}

		/**
		 * returns true if it has messages sending/pending 
		 */
		public Boolean isSomethingSending(){
			// hasSent is true from the start of sendOnlineMessage until its success response.
			return this.hasSent;
		}

		
		/**
		 * Shows a centered long toast, except that text containing "session" or "system" in any
		 * case is not shown at all: "Session expired" is dropped while "Network error." appears.
		 */
		public void makeToast(String msg){
			
			if(!msg.toLowerCase().contains("session") && !msg.toLowerCase().contains("system")){
				Toast tost = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
				tost.setGravity(Gravity.CENTER, 0, 0);
				(tost).show();
			}
			
		}

	/**
	 * Cancels notification notifyId through the system notification manager; the callers here pass
	 * 1.
	 */
	public void CancelNotification(Context ctx, int notifyId) {
	    String ns = Context.NOTIFICATION_SERVICE;
	    NotificationManager nMgr = (NotificationManager) ctx.getSystemService(ns);
	    nMgr.cancel(notifyId);
	}

	
	/**
	 * Reads the photo blob of phone contact contactId and decodes it, returning null when there is
	 * no cursor, no row or no blob. contactId must parse as a long, otherwise
	 * NumberFormatException reaches the caller.
	 */
	public Bitmap getByteContactPhoto(String contactId) {
	    Bitmap bitmap = null;

	    Uri photoUri = Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contactId)), ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
	    Cursor cursor = this.getContentResolver().query(photoUri,
	         new String[] {ContactsContract.Contacts.Photo.PHOTO}, null, null, null);
	    if (cursor == null) {
	        return null;
	    }
	    try {
	        if (cursor.moveToFirst()) {
	            byte[] data = cursor.getBlob(0);
	            if (data != null) {
	                return BitmapFactory.decodeStream(new ByteArrayInputStream(data));
	            }
	        }
	    } finally {
	        cursor.close();
	    }
	    return bitmap;
	}

	
		/**
		 * Fetches the user's contact list and sets the ball to online or offline for the entry
		 * whose user name equals the current contact's; a check still running is cancelled first
		 * and failures change nothing.
		 */
		public void stillOnline(){
			Log.d("stillOnline","stillOnline();");
			String lookFor = databank.getInstance(getApplication()).getCurrentContact().getUserName();
			LoginManager lm = new LoginManager(this);
			String targetURL = "";
			if(databank.getInstance(getApplication()).getMode().equalsIgnoreCase("IP")){
				targetURL = databank.getInstance(getApplication()).getApiURL() + "contacts/usercontactslist/" + lm.getUsername() + "/and/";
			}else{
				targetURL = databank.getInstance(getApplication()).getApiURL() + "contacts.php";
			}
			RequestParams rp = new RequestParams();
			rp.add("SESSION",preferences.getString("sessionid", ""));
			rp.add("VERSION",databank.getInstance(getApplication()).getAPIVersion());
			clientStillOnline.setTimeout(5000);
			clientStillOnline.cancelRequests(this, true);
			clientStillOnline.post(targetURL, rp, new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] responseBody) {
					String response = utils.Stringify(responseBody); 
					
					JSONArray contactsArray = new JSONArray();
					String status = "failed";
					try {
						JSONObject json = new JSONObject(response);
						status = json.getJSONObject("response").getString("status");
						json.getJSONObject("response").getString("message");
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					
					if(status.equalsIgnoreCase("success")){
						try {
							JSONObject json = new JSONObject(response);
							contactsArray = json.getJSONArray("data").getJSONObject(0).getJSONArray("contact_list");
							json.getJSONArray("data").getJSONObject(0).getJSONArray("contact_requested");
							json.getJSONArray("data").getJSONObject(0).getJSONArray("contact_approval");
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
						
						for(int i = 0; i < contactsArray.length(); i++){
							try {
								String username = contactsArray.getJSONObject(i).getString("user_name");
		        				String onlinestatus =  contactsArray.getJSONObject(i).getString("online_status");
		        				// online_status "true" in any case shows online; every other value
		        				// shows offline.
		        				if(username.equalsIgnoreCase(lookFor)){
		        					if(onlinestatus.equalsIgnoreCase("true")){
		        						
		        						ball.setImageResource(R.drawable.online);
		        					}else{
		        						
		        						ball.setImageResource(R.drawable.offline);
		        					}
		        				}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}

				@Override
				public void onFailure(int arg0, Header[] arg1, byte[] arg2,
						Throwable arg3) {
					
				}

			});
		}

		
		
		/**
		 * Fetches the latest version string from the version-check URL and shows downloadPrompt
		 * only when the installed version compares lower; failures are only logged.
		 */
		public void checkAppVersion(Context ctx){
			    Log.e("checkAppVersion", "checkAppVersion:checking..");
			    clientCheck.get(databank.getInstance(getApplication()).getVersionCheckURL(), new AsyncHttpResponseHandler() {
			        @Override
			        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
			        	String content = utils.Stringify(response);
			        	Log.e("checkAppVersion", "checkAppVersion:" + content);
			            try{
			            	updateVersion = content;
			            	// Versions are compared part by part as numbers, so "1.10" is newer than
			            	// "1.9". A parse failure or a body that is not a version means no prompt
			            	// is shown.
			            	if(CheckAppVersionHandler.compareVersions(databank.getInstance(getApplication()).getAppVersion(AdHocSendingActivity.this), updateVersion) >= 0){
			            		return;
			            	}
			            }catch(Exception error){
			            	return;
			            }
			            Log.e("checkAppVersion", "checkAppVersion: Outdated App");
			            downloadPrompt();
			        }
			 
			        @Override
			        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
			        	String content = utils.Stringify(errorResponse);
			        	Log.e("checkAppVersion", "checkAppVersion:failure.." + content);
			        	
			        }
			    });
		}

		
		/**
		 * Posts a request for the user's online notifications after cancelling any earlier one on
		 * clientNoti; the reply is not used and failures are only logged.
		 */
		private void getOnlineNotifications(Application application){
			new SessionManager(application);
			LoginManager lm = new LoginManager(application);
			lm.init();
			RequestParams rp = new RequestParams();
			rp.add("SESSION",preferences.getString("sessionid", ""));
			rp.add("VERSION",databank.getInstance(getApplication()).getAPIVersion());
			String targetURL = "";
			if(databank.getInstance(getApplication()).getMode().equalsIgnoreCase("IP")){
				targetURL = databank.getInstance(getApplication()).getApiURL() + "contacts/online_notification_list/" + lm.getUsername() + "/and/";
			}else{
				targetURL = databank.getInstance(getApplication()).getApiURL() + "notifications.php";
			}
			new AsyncHttpClient();
			Log.e("notificationdebug", "notificationdebug:requesting..");
			clientNoti.setTimeout(5000);
			clientNoti.cancelRequests(this, true);
			clientNoti.post(targetURL, rp, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					
				}
				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
					String content = utils.Stringify(errorResponse);
		        	Log.e("[GET NOTIFICATIONS] ERROR", content + "-");
				}
			});
		}

		/**
		 * Called on a push event: on the UI thread it fetches the conversation again and replaces
		 * any pending online check with one five seconds later.
		 */
		public void pubnubCallback(){
			Log.e("pubnub", "pubnub callback.");
			runOnUiThread(
				    new Runnable() 
				    { 
				        public void run() {             
				        	performAPIGet();
				        	
				        	if(runnable2 != null){
								getHandler2.removeCallbacks(runnable2);
					        }
					        
					        runnable2 = new Runnable() {
					 			public void run() {
					 				stillOnline();
					 			}
					 		};
					 		getHandler2.postDelayed(runnable2,5000);
				        }
				    });
		}

		/**
		 * GET SMS THREAD
		 * @return
		 */
		public List<chatModel> getSMSThread() {

			// Reads the SMS thread for up to the first three ";"-separated numbers of the current
			// contact, marks unread inbox rows read, sorts by time and inserts day separators. The
			// result is the SMSchats field itself, so callers copy it before the next call.
			long createStart = System.currentTimeMillis();
			
			SMSchats.clear();
			
			getDate(0);
			Log.e("SMSTHREAD", "FETCHING SMSTHREAD");
			String contactPhone = "";
			String contactPhoneRaw = "";
			String contactPhoneClean = "";
			String contactPhoneSpaced = "";
			String contactPhoneSpacedShort = "";
			String mobile = databank.getInstance(getApplication()).getCurrentContact().getMobile();
			mobile = mobile.replace("OMT", "");
			// Exactly three passes; a contact with fewer numbers throws
			// ArrayIndexOutOfBoundsException on the extra passes, which the catch swallows.
			for (int i = 0; i < 3; i++) {
				
				try {
					Log.e("SMSTHREAD", "FETCHING SMSTHREAD:" + mobile);
					contactPhone = mobile.split(";")[i].replaceAll("\\s+", "").replace("LOCAL", "");
					
					contactPhoneRaw = mobile.split(";")[i].replaceAll("\\s+", "").replace("LOCAL", "").replace(" ","");
					contactPhoneClean = mobile.split(";")[i].replaceAll("\\s+", "").replace("LOCAL", "").replace(" ","").replace("+","");
					contactPhoneSpaced = "";
					contactPhoneSpacedShort = "";
					contactPhone = contactPhone.replace("OMT", "");
					contactPhoneRaw = contactPhoneRaw.replace("OMT", "");
					contactPhoneClean = contactPhoneClean.replace("OMT", "");
					
					Log.e("SMSchats", "SMSchats RAW:" + contactPhoneRaw);
					Log.e("contactPhoneClean", "QUERY contactPhoneClean:" + contactPhoneClean);
					

					//match the number in its plain, spaced and +63 forms
					
					String date2 = "";
					getDate(0);
					
					// Ten-character numbers are used as they are; longer ones also get the +63 and
					// spaced forms, as in generateThread.
					if (contactPhone.length()==10) {
						
					}else{
						if (contactPhone.length()>9) {
							//put space
							contactPhoneSpacedShort = contactPhoneRaw.substring(0, 4)+" "+contactPhoneRaw.substring(4, 7)+" "+contactPhoneRaw.substring(7, 11);
							contactPhone = "+63" + contactPhone.substring(contactPhone.length() - 10, contactPhone.length());
							contactPhoneSpaced = contactPhone.substring(0,3)+" "+contactPhone.substring(3, 6)+" "+contactPhone.substring(6, 9)+" "+contactPhone.substring(9, 13);
						}
					}
					
					if(contactPhone.trim().equalsIgnoreCase("")){
						contactPhone = "omt";
					}
					if(contactPhoneRaw.trim().equalsIgnoreCase("")){
						contactPhoneRaw = "omt";
					}
					if(contactPhoneSpaced.trim().equalsIgnoreCase("")){
						contactPhoneSpaced = "omt";
					}
					if(contactPhoneSpacedShort.trim().equalsIgnoreCase("")){
						contactPhoneSpacedShort = "omt";
					}
					if(contactPhoneClean.trim().equalsIgnoreCase("")){
						contactPhoneClean = "omt";
					}
					
					String query = "address=? OR address=? OR address=? OR address=? OR address=?";
					String[] queryArgs = new String[] { contactPhone, contactPhoneRaw, contactPhoneSpaced, contactPhoneSpacedShort, contactPhoneClean };
					
					Log.e("INBOXQUERY", "INBOXQUERY: " + query);
					Uri mSmsinboxQueryUri = Uri.parse("content://sms/inbox/");
					Cursor cursor1 = getContentResolver().query(
							mSmsinboxQueryUri,
							new String[] { "*" }, query,
							queryArgs, null);
					startManagingCursor(cursor1);
					if (cursor1.getCount() > 0) {
						int ctr = 0;
						while (cursor1.moveToNext()) {
							date2 = cursor1.getString(cursor1.getColumnIndex("date"));
							String msg = cursor1.getString(
									cursor1.getColumnIndex("body"));
							String read = cursor1.getString(cursor1.getColumnIndex("read"));
							
							if(read.equalsIgnoreCase("false") || read.equalsIgnoreCase("0")){
								
								try{
									String SmsMessageId = cursor1.getString(cursor1.getColumnIndex("_id"));
								ContentValues values = new ContentValues();
								values.put("read", true);
								getContentResolver().update(Uri.parse("content://sms/inbox"), values, "_id="+SmsMessageId, null);
								}catch(Exception error){
									
								}
							}
							
							ctr++;
							convertoToReadable(date2);
							
							String msgtype = getType(msg);
							
							// Inbox rows become "other" chats with date "0"; the provider's
							// millisecond date is divided by 1000 into seconds.
							SMSchats.add(new chatModel(msg, "other", "0", Long.valueOf(Long.parseLong(date2)/1000), "sms", "NA", "NA", "NA", msgtype));
						}
					}
					
					
					Uri mSmsSentQueryUri = Uri.parse("content://sms/sent/");
					Cursor cursorS = getContentResolver().query(
							mSmsSentQueryUri,
							new String[] { "*" }, query,
							queryArgs, null);
					startManagingCursor(cursorS);
					if (cursorS.getCount() > 0) {
						getDate(0);
						while (cursorS.moveToNext()) {
							date2 = cursorS.getString(cursorS.getColumnIndex("date"));
							String msg = cursorS.getString(
								cursorS.getColumnIndex("body"));
							String dateReadable = convertoToReadable(date2);
							
							
							String msgtype = getType(msg);
							
							SMSchats.add(new chatModel(msg, "me", dateReadable, Long.valueOf(Long.parseLong(date2)/1000), "sms", "NA", "NA", "NA", msgtype));
						}
					}
					
				} catch (Exception error) {
					
				}
			}
			// Collections.sort is stable, so chats with equal timestamps keep their insertion
			// order.
			Collections.sort(SMSchats, new Comparator<chatModel>() {
			        public int compare(chatModel a, chatModel b) {
			            return a.getTimestamp().compareTo(b.getTimestamp());
			        }
			    });
			  // Starting from the date of timestamp 0, a separator carrying the message's own
			  // timestamp is put before each message whose date differs from the previous one.
			  String currentDay = getDate(0);
			  List<chatModel> temp = new ArrayList<chatModel>();
			for(int i=0;i<SMSchats.size();i++){
				String date2 =  SMSchats.get(i).getTimestamp().toString();
				if(!getDate(Long.parseLong(date2)).equalsIgnoreCase(currentDay)){
					currentDay = getDate(Long.parseLong(date2));
					// insert a day separator before the first message of each new day
					temp.add(new chatModel("", "separator", ""+Long.parseLong(date2), Long.valueOf(Long.parseLong(date2)), "sms", "NA", "NA", "NA", "text"));
				}
				temp.add(SMSchats.get(i));
			}
			
			SMSchats.clear();
			SMSchats.addAll(temp);
			
			// Stored notifications keyed by the mobile without "OMT" are deleted.
			NotificationsDatabase nd = new NotificationsDatabase(getApplication());
			nd.init();
			Log.e("notificationdebug", "notificationdebug:delete at LOCAL Chat event ID..");
			nd.delete(databank.getInstance(getApplication()).getCurrentContact().getMobile().replace("OMT", ""));
			
			Log.e("SMSchats", "SMSchats:" + SMSchats.size());
			Log.e("SMSchats", "SMSchats:" + contactPhoneSpacedShort);
			Log.e("SMSchats", "SMSchats:" + contactPhoneSpaced);
			Log.e("SMSchats", "SMSchats:" + contactPhone);
			
			float uploadTime = System.currentTimeMillis() - createStart;
			Log.e("SMSTHREAD", "SMSTHREAD:SMSTHREAD Took : " + (float) (uploadTime * 0.001));
			return SMSchats;
		}


	/**
	 * Sends the message box text by SMS or online depending on mode: "LOCAL", "LOCALFAVORITE" or a
	 * numeric string send an SMS, anything else such as "REG" sends online. A numeric mode is
	 * itself the destination; otherwise the last non-blank of sim1 to sim6 is used.
	 */
	private void sendMsg(String mode) {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(this.getWindow().getCurrentFocus().getWindowToken(), 0);

		// Later numbers overwrite earlier ones, so with sim1 and sim3 set contactPhone ends as
		// sim3.
		String contactPhone = "";
		int telcount = 0;
		if (sim1.trim().length() > 0) {
			contactPhone = sim1;
			telcount++;
		}
		if (sim2.trim().length() > 0) {
			contactPhone = sim2;
			telcount++;
		}
		if (sim3.trim().length() > 0) {
			contactPhone = sim3;
			telcount++;
		}
		if (sim4.trim().length() > 0) {
			contactPhone = sim4;
			telcount++;
		}
		if (sim5.trim().length() > 0) {
			contactPhone = sim5;
			telcount++;
		}
		if (sim6.trim().length() > 0) {
			contactPhone = sim6;
			telcount++;
		}

		String contactPhoneClean = contactPhone;
		// A numeric mode such as "09171234567" is also what SmsSentReceiver later records as the
		// sent-box address.
		if (isNumeric(mode)) {
			contactPhoneClean = mode;
		}

		EditText message = (EditText) findViewById(R.id.text);
		if (!message.getText().toString().equalsIgnoreCase("")) {
			if (message.getText().toString().trim().equalsIgnoreCase("crashmenow15243")) {
				Integer test = null;
				Byte test2 = test.byteValue();
			}
			if (message.getText().toString().trim().length() != 0) {
				@SuppressWarnings("unused")
				Calendar c = Calendar.getInstance();
				SmsManager smsManager = SmsManager.getDefault();

				Log.e("userType", "usertype:" + mode);
				if (mode.equalsIgnoreCase("LOCAL") || mode.equalsIgnoreCase("LOCALFAVORITE") || isNumeric(mode)) {
					if (isNumeric(mode))
						contactPhone = mode;
					// The ten-digit rule of sendMsg() applies: "9171234567" is sent to
					// "+639171234567"; "OMT" is also stripped right before sending.
					contactPhone = contactPhone.replace("LOCAL", "").trim();
					Log.e("contactPhone.length()", "contactPhone.length()" + contactPhone.length());
					if (contactPhone.length() == 10) {
						contactPhone = "+63" + contactPhone;
					}
					Log.e("contactPhoneClean", "SEND contactPhoneClean:" + contactPhoneClean);

					contactPhoneSent = contactPhoneClean;
					messageSent = message.getText().toString();

					sendSMS(contactPhone.replace("OMT", ""), message.getText().toString());
					// setCounter runs after the send is handed off, on both routes.
					setCounter();
				} else {
					LoginManager lm = new LoginManager(this);

					sendOnlineMessage(message.getText().toString(), lm.getUsername(),
							databank.getInstance(getApplication()).getCurrentContact().getUserName());

					setCounter();
				}

				ListView chatList = (ListView) findViewById(R.id.listView1);
				chatList.setSelection(chats.size() - 1);
				message.setText("");
				chatList.requestFocus();
				message.requestFocus();

				// When herId is set, a conversation count above zero takes the update path,
				// otherwise a new Conversation with count 1 is added.
				if (herId != null) {
					int count = Integer.valueOf(db.getConversationCount(herId));
					Log.e("DBCOUNT:", "" + count);

					if (count > 0) {
						Conversation cv = db.getConversation(herId);
						db.updateConversation(cv);
						Log.e("EXISTING CONVERSATION:",
								"EXISTING CONVERSATION:" + cv.getId() + ">" + cv.getCount());
					} else {
						Conversation cv = new Conversation(herId, 1);
						db.addConversation(cv);
						Log.e("NEW CONVERSATION:", "NEW CONVERSATION:" + cv.getId() + ">" + cv.getCount());
					}
				}
			}
		}

	}


	/**
	 * Entry point of the send button: with exactly one number the text is shown as a sending
	 * bubble and sent by SMS to that number 500 ms later; with none or several the number picker
	 * opens.
	 */
	public void sendMessageSMS(View v) {

		int telcount = 0;
		if (sim1.trim().length() > 0) {
			telcount++;
		}
		if (sim2.trim().length() > 0) {
			telcount++;
		}
		if (sim3.trim().length() > 0) {
			telcount++;
		}
		if (sim4.trim().length() > 0) {
			telcount++;
		}
		if (sim5.trim().length() > 0) {
			telcount++;
		}
		if (sim6.trim().length() > 0) {
			telcount++;
		}

		if (telcount == 1) {
			sendmode = "sms";
			setSendingBubble();
			sendRunnable = new Runnable() {
				@Override
				public void run() {
					sendMsg("LOCAL");

				}
			};

			sendHandler.postDelayed(sendRunnable, 500);
		} else {
			sendMenu();
		}

	}


	/**
	 * Shows a sending bubble and sends online 100 ms later, since mode "REG" takes the online
	 * route of sendMsg(String).
	 */
	public void sendMessageOMT(View v) {
		sendmode = "omt";
		setSendingBubble();

		sendRunnable = new Runnable() {
			@Override
			public void run() {
				sendMsg("REG");

			}
		};

		sendHandler.postDelayed(sendRunnable, 100);
	}


	/**
	 * Dialog with one button per non-empty number; a tap shows the sending bubble and sends by SMS
	 * to that number 100 ms later. Cancelling or dismissing the dialog empties the message box.
	 */
	private void sendMenu() {
		myDialog = new Dialog(this);
		myDialog.setContentView(R.layout.network_selection);
		myDialog.setCancelable(true);
		myDialog.setTitle("Send to..");

		Button sim1send = (Button) myDialog.findViewById(R.id.sim1send);
		Button sim2send = (Button) myDialog.findViewById(R.id.sim2send);
		Button sim3send = (Button) myDialog.findViewById(R.id.sim3send);
		Button sim4send = (Button) myDialog.findViewById(R.id.sim4send);
		Button sim5send = (Button) myDialog.findViewById(R.id.sim5send);
		Button sim6send = (Button) myDialog.findViewById(R.id.sim6send);

		// sim1send and sim2send are hidden first and shown only when their number is set.
		sim1send.setVisibility(View.GONE);
		sim2send.setVisibility(View.GONE);

		if (sim1.length() > 0) {
			sim1send.setText(" " + sim1);
			sim1send.setVisibility(View.VISIBLE);
		}
		if (sim2.length() > 0) {
			sim2send.setText(" " + sim2);
			sim2send.setVisibility(View.VISIBLE);
		}
		if (sim3.length() > 0) {
			sim3send.setText(" " + sim3);
			sim3send.setVisibility(View.VISIBLE);
		}
		if (sim4.length() > 0) {
			sim4send.setText(" " + sim4);
			sim4send.setVisibility(View.VISIBLE);
		}
		if (sim5.length() > 0) {
			sim5send.setText(" " + sim5);
			sim5send.setVisibility(View.VISIBLE);
		}
		if (sim6.length() > 0) {
			sim6send.setText(" " + sim6);
			sim6send.setVisibility(View.VISIBLE);
		}

		myDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				gmess.setText("");

			}
		});

		// Because dismissal clears the message box, each send runnable calls sendMsg before
		// dismissing; the other order would leave sendMsg an empty box, and it returns without
		// sending.
		myDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				gmess.setText("");

			}
		});

		myDialog.show();

		// The width is widened to match the screen after show().
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(myDialog.getWindow().getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;

		myDialog.getWindow().setAttributes(lp);

		// setSendingBubble reads the box at tap time, while the send itself reads it again 100 ms
		// later, still before the dialog is dismissed.
		sim1send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				sendmode = "sms";
				setSendingBubble();
				sendRunnable = new Runnable() {
					@Override
					public void run() {
						Log.e("SIMINFO", "SIMINFO-SEND:" + sim1);
						sendMsg(sim1);
						myDialog.dismiss();
					}
				};

				sendHandler.postDelayed(sendRunnable, 100);

			}

		});

		sim2send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendmode = "sms";
				setSendingBubble();
				sendRunnable = new Runnable() {
					@Override
					public void run() {
						Log.e("SIMINFO", "SIMINFO-SEND:" + sim2);
						sendMsg(sim2);
						myDialog.dismiss();
					}
				};

				sendHandler.postDelayed(sendRunnable, 100);

			}

		});

		sim3send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendmode = "sms";
				setSendingBubble();
				sendRunnable = new Runnable() {
					@Override
					public void run() {
						Log.e("SIMINFO", "SIMINFO-SEND:" + sim3);
						sendMsg(sim3);
						myDialog.dismiss();
					}
				};

				sendHandler.postDelayed(sendRunnable, 100);

			}

		});

		sim4send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendmode = "sms";
				setSendingBubble();
				sendRunnable = new Runnable() {
					@Override
					public void run() {
						Log.e("SIMINFO", "SIMINFO-SEND:" + sim4);
						sendMsg(sim4);
						myDialog.dismiss();
					}
				};

				sendHandler.postDelayed(sendRunnable, 100);

			}

		});

		sim5send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendmode = "sms";
				setSendingBubble();
				sendRunnable = new Runnable() {
					@Override
					public void run() {
						Log.e("SIMINFO", "SIMINFO-SEND:" + sim5);
						sendMsg(sim5);
						myDialog.dismiss();
					}
				};

				sendHandler.postDelayed(sendRunnable, 100);

			}

		});

		sim6send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendmode = "sms";
				setSendingBubble();
				sendRunnable = new Runnable() {
					@Override
					public void run() {
						Log.e("SIMINFO", "SIMINFO-SEND:" + sim6);
						sendMsg(sim6);
						myDialog.dismiss();
					}
				};

				sendHandler.postDelayed(sendRunnable, 100);

			}

		});
	}


	/**
	 * Same number picker as sendMenu, but each button starts a phone call; ACTION_CALL dials
	 * without a confirmation step and needs the CALL_PHONE permission.
	 */
	private void callMenu() {
		myDialog = new Dialog(this);
		myDialog.setContentView(R.layout.network_selection);
		myDialog.setCancelable(true);
		myDialog.setTitle("Select number to call..");

		Button sim1send = (Button) myDialog.findViewById(R.id.sim1send);
		Button sim2send = (Button) myDialog.findViewById(R.id.sim2send);
		Button sim3send = (Button) myDialog.findViewById(R.id.sim3send);
		Button sim4send = (Button) myDialog.findViewById(R.id.sim4send);
		Button sim5send = (Button) myDialog.findViewById(R.id.sim5send);
		Button sim6send = (Button) myDialog.findViewById(R.id.sim6send);

		if (sim1.length() > 0) {
			sim1send.setText(" " + sim1);
			sim1send.setVisibility(View.VISIBLE);
		}
		if (sim2.length() > 0) {
			sim2send.setText(" " + sim2);
			sim2send.setVisibility(View.VISIBLE);
		}
		if (sim3.length() > 0) {
			sim3send.setText(" " + sim3);
			sim3send.setVisibility(View.VISIBLE);
		}
		if (sim4.length() > 0) {
			sim4send.setText(" " + sim4);
			sim4send.setVisibility(View.VISIBLE);
		}
		if (sim5.length() > 0) {
			sim5send.setText(" " + sim5);
			sim5send.setVisibility(View.VISIBLE);
		}
		if (sim6.length() > 0) {
			sim6send.setText(" " + sim6);
			sim6send.setVisibility(View.VISIBLE);
		}

		myDialog.show();
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(myDialog.getWindow().getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;

		myDialog.getWindow().setAttributes(lp);

		sim1send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent callIntent = new Intent(Intent.ACTION_CALL);
				callIntent.setData(Uri.parse("tel:" + sim1));
				startActivity(callIntent);
				myDialog.dismiss();
			}

		});

		sim2send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent callIntent = new Intent(Intent.ACTION_CALL);
				callIntent.setData(Uri.parse("tel:" + sim2));
				startActivity(callIntent);
				myDialog.dismiss();
			}

		});

		sim3send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent callIntent = new Intent(Intent.ACTION_CALL);
				callIntent.setData(Uri.parse("tel:" + sim3));
				startActivity(callIntent);
				myDialog.dismiss();
			}

		});

		sim4send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent callIntent = new Intent(Intent.ACTION_CALL);
				callIntent.setData(Uri.parse("tel:" + sim4));
				startActivity(callIntent);
				myDialog.dismiss();
			}

		});

		sim5send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent callIntent = new Intent(Intent.ACTION_CALL);
				callIntent.setData(Uri.parse("tel:" + sim5));
				startActivity(callIntent);
				myDialog.dismiss();
			}

		});

		sim6send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent callIntent = new Intent(Intent.ACTION_CALL);
				callIntent.setData(Uri.parse("tel:" + sim6));
				startActivity(callIntent);
				myDialog.dismiss();
			}

		});
	}


	/**
	 * Only sim1 and sim2 are counted: exactly one set calls it directly, otherwise the picker
	 * opens, which lists all six.
	 */
	public void callUser(View v) {

		int indicator = 0;
		String num = "";
		if (sim1.trim().length() > 0) {
			indicator++;
			num = sim1;
		}
		if (sim2.trim().length() > 0) {
			indicator++;
			num = sim2;
		}

		if (indicator == 1) {
			Intent callIntent = new Intent(Intent.ACTION_CALL);
			callIntent.setData(Uri.parse("tel:" + num));
			startActivity(callIntent);
		} else {
			callMenu();
		}

	}


	/**
	 * True when Double.parseDouble accepts the text, so "0917", "+63917", "12.5", "1e5", "NaN" and
	 * text with surrounding spaces all count; null throws NullPointerException, which is not
	 * caught.
	 */
	public static boolean isNumeric(String str) {
		boolean numeric = false;
		try {
			double d = Double.parseDouble(str);
			numeric = true;
		} catch (NumberFormatException nfe) {
		}

		return numeric;
	}


	/**
	 * Tells the server which message id the user has read; the reply is only logged.
	 * ResponseProcessor passes seekTop, the lowest id loaded.
	 */
	private void verifyRead(String mid) {

		LoginManager lm = new LoginManager(this);
		String verifyReadURL = "";
		if (databank.getInstance(getApplication()).getMode().equalsIgnoreCase("IP")) {
			verifyReadURL = databank.getInstance(getApplication()).getApiURL() + "contacts/verify_message_read/"
					+ lm.getUsername() + "/"
					+ databank.getInstance(getApplication()).getCurrentContact().getUserName() + "/" + mid + "/and/";
		} else {
			verifyReadURL = databank.getInstance(getApplication()).getApiURL() + "contacts.php";
		}

		RequestParams rp = new RequestParams();
		rp.add("SESSION", preferences.getString("sessionid", ""));
		rp.add("VERSION", databank.getInstance(getApplication()).getAPIVersion());
		Log.e("PASSING SESSION", preferences.getString("sessionid", ""));
		Log.e("VERIFYREAD", "VERIFYREAD:" + verifyReadURL);
		verifyClient.post(verifyReadURL, rp, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

				String response = utils.Stringify(errorResponse);
				Log.e("VERIFYREAD", "VERIFYREAD.failure:" + response);
			}

			@Override
			public void onFinish() {
				super.onFinish();

			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] resp) {
				String response = utils.Stringify(resp);
				Log.e("VERIFYREAD", "VERIFYREAD.success:" + response);

			}
		});
	}


	final boolean isHoneycomb() {
		// Can use static final constants like HONEYCOMB, declared in later
		// versions
		// of the OS since they are inlined at compile time. This is guaranteed
		// behavior.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}


	/**
	 * Adds a placeholder chat for the typed text to chats and outgoingchats, with owner
	 * "mepending", date "Sending..", timestamp 1 and the current sendmode as its via; nothing is
	 * added for empty text.
	 */
	private void setSendingBubble() {
		EditText emessage = (EditText) findViewById(R.id.text);

		String tmsg = emessage.getText().toString();
		String type = getType(tmsg);
		if (!tmsg.equalsIgnoreCase("")) {
			chats.add(new chatModel(tmsg, "mepending", "Sending..", Long.valueOf(1), sendmode, "NA", "NA", "NA", type));
			outgoingchats
					.add(new chatModel(tmsg, "mepending", "Sending..", Long.valueOf(1), sendmode, "NA", "NA", "NA", type));
			chatadapter.notifyDataSetChanged();
			chatList.setSelection(chats.size() - 1);

		}
	}


	/**
	 * Compares two timestamps in seconds by local year and day of year; any parse failure gives
	 * false. 3600 and 7200 fall on the same day in UTC.
	 */
	public static boolean sameDay(String time1, String time2) {
		boolean result = false;
		try {
			Calendar cal1 = Calendar.getInstance();
			Calendar cal2 = Calendar.getInstance();
			cal1.setTimeInMillis(Long.parseLong(time1) * 1000L);
			cal2.setTimeInMillis(Long.parseLong(time2) * 1000L);

			Log.e("SAMEDAY", "SAMEDAY:" + time1 + "=" + time2);
			Log.e("SAMEDAY", "SAMEDAY:" + cal1.get(Calendar.YEAR) + "=" + cal2.get(Calendar.YEAR));
			Log.e("SAMEDAY", "SAMEDAY:" + cal1.get(Calendar.DAY_OF_YEAR) + "=" + cal2.get(Calendar.DAY_OF_YEAR));

			result = cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
					&& cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);

			Log.e("SAMEDAY", "SAMEDAY:" + result);
		} catch (Exception e) {

		}

		return result;
	}


	final void saveDraft() {
		gmess.setText(globalQuery);
	}


	/**
	 * Turns a read time in seconds into "Yesterday h:mmam", "Today h:mmam" or "Month d, yyyy
	 * h:mmam"; blank, null, "na" and "null" give an empty string, and "Sending.." comes back
	 * unchanged.
	 */
	private String convertoToReadTimeReadable(String date) {
		if (date == null) {
			date = "";
		} else {
			if (date != null && date.length() == 0 || date == null || date.toLowerCase().equalsIgnoreCase("na")
					|| date.toLowerCase().equalsIgnoreCase("null")) {
				date = "";
			} else if (date == null
					|| date != null && date.length() > 0 && date.trim().equalsIgnoreCase("")) {
				date = "";
			} else {
				if (!date.equalsIgnoreCase("Sending..")) {

					String daytime = convertoToDayTime(date);

					Log.e("CONVERTO", "CONVERTO:" + date);
					Log.e("CONVERTO", "CONVERTO:" + daytime);

					// c1 is one day before now and is tested first, so a stamp from yesterday
					// never reads "Today".
					Calendar c1 = Calendar.getInstance();

					c1.add(Calendar.DAY_OF_YEAR, -1);
					Calendar ct = Calendar.getInstance();
					Calendar c2 = Calendar.getInstance();
					c2.setTimeInMillis(Long.parseLong(date) * 1000L);

					if (c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
							&& c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR)) {
						date = "Yesterday " + daytime;
					}

					else if (ct.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
							&& ct.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR)) {
						date = "Today " + daytime;
					}

					else {

						// Older stamps get the full month name, the day and the year in front of
						// the same h:mm time.
						Calendar cal = Calendar.getInstance();
						try {
							cal.setTimeInMillis(Long.parseLong(date) * 1000L);
						} catch (Exception e) {
							date = "";
							return date;
						}

						Log.e("CONVERTING TIMESTAMP:", date);

						int hour = cal.get(Calendar.HOUR_OF_DAY);
						SimpleDateFormat month_date = new SimpleDateFormat("MMMMMMMMM");
						String month_name = month_date.format(cal.getTime());
						String year = ("" + cal.get(Calendar.YEAR));
						String day = cal.get(Calendar.DAY_OF_MONTH) + "";
						if (cal.get(Calendar.HOUR_OF_DAY) > 11) {
						}
						if (cal.get(Calendar.HOUR_OF_DAY) > 12) {
							hour = hour - 12;
						}

						date = month_name + " " + day + ", " + year + " " + daytime;
					}

				} else {
				}
			}
		}
		return date;
	}


	/**
	 * Returns one random lowercase word of 3 to 22 letters; numberOfWords is fixed at 1, so only
	 * randomStrings[0] exists.
	 */
	public static String generateRandomWord()
	{
		int numberOfWords = 1;
		String[] randomStrings = new String[numberOfWords];
		Random random = new Random();
		for (int i = 0; i < numberOfWords; i++) {
			char[] word = new char[random.nextInt(20) + 3]; // words of length 3 through 22
			for (int j = 0; j < word.length; j++) {
				word[j] = (char) ('a' + random.nextInt(26));
			}
			randomStrings[i] = new String(word);
		}

		return randomStrings[0];
	}


	/**
	 * Makes thiscontact the current contact with its mobile normalized and "LOCAL" removed, opens
	 * ContactsTabsActivity with MODE=ADHOC and the draft, writes the ADHOC preferences and closes
	 * this screen.
	 */
	private void initializeUser(contactModel thiscontact)
	{

		thiscontact.setMobile(databank.getInstance(this).normalizeNumber(this, thiscontact.getMobile().replace("LOCAL","")));
		databank.getInstance(getApplication()).setActiveContact(thiscontact.getName());
		databank.getInstance(getApplication()).setCurrentContact(thiscontact);

		Intent myIntent = new Intent(this, ContactsTabsActivity.class);
		myIntent.putExtra("MODE", "ADHOC");
		myIntent.putExtra("MSG", gmess.getText().toString());
		editor.putString("ADHOCTOGGLE", "true");
		editor.putString("ADHOCMSG", "");
		editor.commit();
		startActivity(myIntent);
		onBackPressed();
		finish();

	}


	/**
	 * Converts dp to whole pixels, rounding: 10 dp at density 2.0 gives 20 px.
	 */
	private int getPixels(int input)
	{
		Resources r = getResources();
		// Convert the dps to pixels
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, input, r.getDisplayMetrics());
		return Math.round(px);
	}


	/**
	 * Returns "image" when the body contains both "<img>" and "</img>" anywhere, otherwise "text";
	 * "<img>a</img>" is an image and "<img>" alone is text.
	 */
	private String getType(String body)
	{
		// <img></img>
		if (body.contains("<img>") && body.contains("</img>"))
			return "image";
		else
			return "text";
	}

	
	/**
	 * Writes bmp scaled to 64×64 as a PNG named name + ".PNG" in the app's imagecache folder;
	 * bitmaps narrower than 3 px are skipped, and errors are logged rather than thrown.
	 */
	private void saveBitmapToCache(String name,Bitmap bmp)
	{
		 if (bmp.getWidth() < 3) return;
		 FileOutputStream	out = null;
		 try{
			 File dir = new File(getFilesDir() +"/imagecache/");
			 // mkdir creates only this one folder, whose parent is the app's files folder.
			 if ( ! dir.exists() ) { dir.mkdir(); }
			 Log.e("imagecache","imagecache: try set > " + getFilesDir() +"/imagecache/" + name + ".PNG");
			 out = new FileOutputStream(getFilesDir() +"/imagecache/" + name + ".PNG");
						
		     Bitmap bitmap = Bitmap.createScaledBitmap(bmp, 64, 64, true);	 			 
			 bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
	     
		 }
		 catch(Exception e)
		 {
			 	Log.e("imagecache","imagecache: fail set > " + e.getMessage());
				e.printStackTrace();
		 }

		finally {
		       try {
		           if (out != null)
		               out.close();
		       } catch (IOException e) {
		    	   	Log.e("imagecache","imagecache: fail set > " + e.getMessage());
		    	   	e.printStackTrace();
		       }
		}
	}

	/**
	 * Reads name + ".PNG" back from imagecache; decodeFile returns null for a missing file, and
	 * errors also give null.
	 */
	private Bitmap getBitmapFromCache(String name)
	{
		// get bitmap
		try
		{
			Bitmap bmp = null;
			Log.e("imagecache","imagecache: try get > " + getFilesDir() +"/imagecache/" + name + ".PNG");
			File file = new File(getFilesDir() +"/imagecache/" + name + ".PNG");
			bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
			return bmp;
		}
		catch(Exception e)
		{
			Log.e("imagecache","imagecache: try fail > " + e.getMessage());
		}
		catch(Error er)
		{
			Log.e("imagecache","imagecache: try fail > " + er.getMessage());
		}
		return null;
	}

	/**
	 * Deletes every entry listed in imagecache and leaves the folder itself; when the folder does
	 * not exist nothing happens.
	 */
	private void clearBitmapCache()
	{
		// erase cache 
		try
		{
			Log.e("imagecache","imagecache: try erase > " + getFilesDir() +"/imagecache/");
			File dir = new File(getFilesDir() +"/imagecache/");
			if (dir.isDirectory()) 
			{
		        String[] children = dir.list();
		        for (int i = 0; i < children.length; i++) {
					new File(dir, children[i]).delete();
		        }
		    }
			
		}
		catch(Exception e)
		{
			Log.e("imagecache","imagecache: try erase > " + e.getMessage());
		}
		catch(Error er)
		{
			Log.e("imagecache","imagecache: try erase > " + er.getMessage());
		}
		return;
	}

	
	
	/**
	 * Rebuilds the chip box: one chip view per checked entry of chips in list order, then a fresh
	 * search chip with its watcher, then a scroll to the bottom. Removing every child first keeps
	 * views from being duplicated across redraws.
	 */
	private void drawChips()
	{
		LayoutInflater vi = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (searchChip != null)
		{
			searchChip.getText().toString();
		}
		ViewGroup insertPoint = (ViewGroup) findViewById(R.id.groupbox);

		insertPoint.removeAllViews();
		
		// redraw the chips in the order they were added, then add the search chip
		int ctr = 0;
		for (final contactModel temp : chips)
		{
			if (temp.isChecked)
			{
				int insertIndex = insertPoint.getChildCount();
				View v = vi.inflate(R.layout.chip, null);
				Log.e("gnumbers","gnumbers:" + temp.getMobile());
				TextView name = (TextView)v.findViewById(R.id.textView1);
				name.setText(getDisplayName(temp));
				TextView view1 = (TextView)v.findViewById(R.id.textView2);
				ImageView avatar = (ImageView)v.findViewById(R.id.avatar);
				
				TextView letter = (TextView)v.findViewById(R.id.textView3);

				ImageView remove = (ImageView)v.findViewById(R.id.close);
				// The tag is the index in chips, counted over unchecked entries too, so
				// removeChip(int) removes the chip that was tapped.
				remove.setTag(ctr);
				remove.setOnClickListener(new View.OnClickListener() {
	
				    @Override
				    public void onClick(View v) {
				    	removeChip((int)v.getTag());
				    }
				});				
				letter.setText(temp.getLetter());
				avatar.setVisibility(View.GONE);
	
				insertPoint.addView(v, insertIndex, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			
			}
			ctr++;
		}

		
		
		// The search chip is inflated anew, so text typed into the old one is not carried over and
		// the watcher is attached to the new field.
		View v = vi.inflate(R.layout.search, null);
		
		searchChip = (EditText)v.findViewById(R.id.search);
		addChip = (ImageButton)v.findViewById(R.id.pluschip);
		addChip.setVisibility(View.GONE);
		addChip.setOnClickListener(new View.OnClickListener() {
			
		    @Override
		    public void onClick(View v) {

		    	
		    	String number = searchChip.getText().toString();
		    	
		    	// A chip for a typed number is a LOCAL contact whose id, names and mobile are all
		    	// the typed text; the add button is shown only for numeric text longer than two
		    	// characters.
		    	contactModel cm = new contactModel(number,number,number,"","","","","","LOCAL",number,number,"","","");
		    	cm.isChecked = true;
		    	chips.add(cm);
		    	
		    	searchChip.setText("");
		    	
		    	drawChips();
				
		    }
		});		
		// Focus and cursor placement are posted so they run after the new view is attached.
		searchChip.post(new Runnable() {
		    @Override
		    public void run() {
		    	searchChip.requestFocus();
		    }
		});
		searchChip.post(new Runnable() {
		    @Override
		    public void run() {
		    	searchChip.setSelection(searchChip.getText().length());
		    }
		});

		
		Log.e("SEARCHCHIP","SEARCHCHIP:" + searchChip.toString());
		initiateSearchChip();
		int insertIndex = insertPoint.getChildCount();
		insertPoint.addView(v,insertIndex,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		groupscroll.post(new Runnable() {
			@Override
			public void run() {
				groupscroll.fullScroll(View.FOCUS_DOWN);
			}
		});

			
		
	}

	/**
	 * Fills avatar and letter for a chip: a REG contact uses its saved JPG when present, else a
	 * colored circle; other contacts use the phone-book photo keyed by the id before "<item>",
	 * else a colored circle. Photos 1 px high or less are not shown.
	 */
	private void setAvatar(contactModel temp,TextView letter,ImageView avatar)
	{
		final contactModel thiscontact = temp;
		if (temp.getType().equalsIgnoreCase("REG")) //omt user
		{
			String fileNameJPG = thiscontact.getImgpath() + ".jpg";
			String filePath = getFilesDir().getAbsolutePath();
			
			if (new File(filePath, fileNameJPG).exists()) //user has uploaded a dp? show that instead
			{
				File f = new File(filePath, fileNameJPG);
				if (f.exists()) 
				{
				    Drawable d = Drawable.createFromPath(f.getAbsolutePath());
				    Bitmap bitmap = databank.getInstance().drawableToBitmap(d);
				    //ROUNDED IMAGE
					RoundedAvatarDrawable rounded = new RoundedAvatarDrawable(bitmap);
				    avatar.setImageDrawable(rounded);					
				    letter.setVisibility(View.GONE);
				}
			} 
			else
			{
				// getColor() must parse to an index of databank.colors; otherwise the exception
				// reaches the caller.
				int color_circle = databank.getInstance().colors[Integer.parseInt(temp.getColor())];
				Log.e("COLOR:","COLOR:" + temp.getColor());
				Drawable myDrawable = getResources().getDrawable(color_circle);
				avatar.setImageDrawable(myDrawable);
				letter.setVisibility(View.VISIBLE);
				
			}
		}
		else
		{
			avatar.setImageResource(R.drawable.contact);//default for local
			Bitmap bmp = null;
			try
			{
				bmp = getByteContactPhoto(temp.getID().split("<item>")[0]);
			}
			catch (Exception e)
			{
				Log.e("CURRENTCONTACT","CURRENTCONTACT.error:" + e.getMessage());
			}
			
			if (bmp == null)
			{
				int color_circle = databank.getInstance().colors[Integer.parseInt(temp.getColor())];
				Log.e("COLOR:","COLOR:" + temp.getColor());
				Drawable myDrawable = getResources().getDrawable(color_circle);
				avatar.setImageDrawable(myDrawable);
				Log.e("CURRENTCONTACT","CURRENTCONTACT.bmp.null:");
			}
			else
			{
				if (bmp.getHeight() > 1)
				{
					RoundedAvatarDrawable rounded = new RoundedAvatarDrawable(bmp);
					
					
					avatar.setImageDrawable(rounded);					
				}
				Log.e("CURRENTCONTACT","CURRENTCONTACT.bmp.ok:");
			}
		}
	}

	/**
	 * Removes the chip at position and unchecks every contact with the same id, so the picker row
	 * loses its highlight.
	 */
	private void removeChip(final int position)
	{
		final String id = chips.get(position).getID();
		for (int i = 0;i < contacts.size();i++)
		{
			if (contacts.get(i).getID().equalsIgnoreCase(id))
			{
				contacts.get(i).isChecked = false; //also remove the checked status
			}
		}
		chips.remove(position);

		contactsadapter.notifyDataSetChanged();
		drawChips();
	}


	/**
	 * Removes the last chip and unchecks its contacts; with no chips the index -1 throws and the
	 * catch leaves everything as it was.
	 */
	private void removeLastChip()
	{
		try
		{
			final String id = chips.get(chips.size()-1).getID();
			
			for (int i = 0;i < contacts.size();i++)
			{
				if (contacts.get(i).getID().equalsIgnoreCase(id))
				{
					contacts.get(i).isChecked = false; //also remove the checked status
				}
			}
			chips.remove(chips.size()-1);
			contactsadapter.notifyDataSetChanged();
			drawChips();
			
		}
		catch (Exception e)
		{
			
		}
	}


	/**
	 * Attaches the filter watcher to searchChip: it shows the add button for numbers longer than
	 * two characters, swaps the hint, copies the text into Gsearch and filters contacts the same
	 * way Gsearch's watcher does.
	 */
	private void initiateSearchChip()
	{
		searchChip.addTextChangedListener(new TextWatcher() {

			
			@Override
			public void afterTextChanged(Editable s) {

				try
				{
					
					if ((isNumeric(s.toString())) && (s.length() > 2))
					{
						addChip.setVisibility(View.VISIBLE);
					}
					else
					{
						addChip.setVisibility(View.GONE);
					}
					if (s.toString().length() == 0)
					{
						searchChip.setHint("Type a name or a number");
					}
					else
					{
						searchChip.setHint("");
					}
					
					
					// Copying into Gsearch makes contactsAdapter switch to contactsFiltered, since
					// it tests Gsearch's text, and also fires Gsearch's own watcher.
					Gsearch.setText(searchChip.getText());
	
					
					
					
					chatList.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
					chatList.setStackFromBottom(false);
					
					if (s.length() == 0) {
						
						contactsadapter.notifyDataSetChanged();

					} else {
						// Keep only the contacts whose name, number or user name
						// contains the current text

						contactsFiltered.clear();
						
						for (contactModel c : contacts) {
							
							if (c.getFirstName().toString().toLowerCase().contains(s.toString().toLowerCase())) 
							{
								contactsFiltered.add(c);
							}
							else if (c.getLastName().toString().toLowerCase().contains(s.toString().toLowerCase()))
							{
								contactsFiltered.add(c);
							}
							else if (c.getMobile().toString().toLowerCase().contains(s.toString().toLowerCase()))
							{
								contactsFiltered.add(c);
							}
							else if (c.getUserName().toString().toLowerCase().contains(s.toString().toLowerCase())) 
							{		
								contactsFiltered.add(c);
							}
						}
						contactsadapter.notifyDataSetChanged();

					}
				}
				catch (Exception e)
				{
					
				}
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
				
			}

			@Override
			public void onTextChanged(CharSequence s, int arg1, int arg2,
					int arg3) {
				
			}
			
	    });
	}

	/**
	 * Removes every chip whose id equals id case-insensitively; unlike removeChip(int) it leaves
	 * isChecked on contacts for the caller to clear.
	 */
	private void removeChip(String id)
	{

		List<contactModel> chipsTemp = new ArrayList<contactModel>();
		List<contactModel> chipsNew = new ArrayList<contactModel>();
		chipsTemp.addAll(chips);
		for (int i = 0;i < chipsTemp.size();i++)
		{
			if (!chipsTemp.get(i).getID().equalsIgnoreCase(id))
				chipsNew.add(chipsTemp.get(i));
		}
		chips.clear();
		chips.addAll(chipsNew);
	}

	/**
	 * Returns "first last" with each part trimmed; when both are empty the joined text is a single
	 * space and the nickname stored under "<id>_nickname" in profiles is used instead, which may
	 * itself be empty.
	 */
	private String getDisplayName(contactModel cm)//get displayname
	{
		final String nick = profiles.getString(cm.getID() + "_nickname", "");
		final String disp = cm.getFirstName().trim() + " " + cm.getLastName().trim();
				String rtn = "";
				if (disp.equalsIgnoreCase(" "))
				{
					rtn = nick;
				}
				else
				{
					rtn = disp;
				}
				return rtn;
				
				
	}

	/**
	 * Toggles a contact in the group. position indexes contacts when Gsearch is blank and
	 * contactsFiltered otherwise, the same rule the adapter uses. REG contacts first get their
	 * mobile reset to its first number plus any extra phone-book numbers; a checked contact is
	 * removed, one with several numbers opens the number picker, any other becomes a chip.
	 */
	private void handleGroupClick(final int position)
	{
		Log.e("smsbatchsender","smsbatchsender.item:" + contacts.get(position).getFirstName() + ">" + contacts.get(position).getMobile());
		if (Gsearch.getText().toString().trim().equalsIgnoreCase(""))
		{
			if (contacts.get(position).getType().equalsIgnoreCase("REG"))
			{
				contacts.get(position).setMobile(contacts.get(position).getMobile().split(";")[0]); // keep only the first number
				contacts.get(position).setMobile(setAdditionalNumbers(contacts.get(position))); //look up for other omt numbers
			}
		}
		else
		{
			if (contactsFiltered.get(position).getType().equalsIgnoreCase("REG"))
			{
				contactsFiltered.get(position).setMobile(contactsFiltered.get(position).getMobile().split(";")[0]); // keep only the first number
				contactsFiltered.get(position).setMobile(setAdditionalNumbers(contactsFiltered.get(position))); //look up for other omt numbers
			}
		}
		Log.e("smsbatchsender","smsbatchsender.item.after:" + contacts.get(position).getFirstName() + ">" + contacts.get(position).getMobile());
		if (Gsearch.getText().toString().trim().equalsIgnoreCase("")) //no search
		{
			if (contacts.get(position).isChecked) //already in chips view remove
			{
				contacts.get(position).isChecked = false;
				removeChip(contacts.get(position).getID());
			}
			else
			{
				// More than one ";"-separated number means the user picks which ones go into the
				// chip.
				if (contacts.get(position).getMobile().split(";").length > 1)
				{
					selectMobileNumbers(contacts.get(position));
				}
				else
				{
					contacts.get(position).isChecked = true;
					chips.add(contacts.get(position));
					searchChip.post(new Runnable() {
					    @Override
					    public void run() {
					    	searchChip.requestFocus();
					    }
					});
				}
			}

			contactsadapter.notifyDataSetChanged();
		}
		else //search active
		{
			if (contactsFiltered.get(position).isChecked) //already in chips view remove
			{
				contactsFiltered.get(position).isChecked = false;
				removeChip(contactsFiltered.get(position).getID());
			}
			else
			{
				if (contactsFiltered.get(position).getMobile().split(";").length > 1)
				{
					selectMobileNumbers(contactsFiltered.get(position));
				}
				else
				{
					contactsFiltered.get(position).isChecked = true;
					chips.add(contactsFiltered.get(position));
					searchChip.post(new Runnable() {
					    @Override
					    public void run() {
					    	searchChip.requestFocus();
					    }
					});
				}
			}

			contactsadapter.notifyDataSetChanged();
			// After a pick from search results the search box is cleared, which returns the list
			// to the full contacts.
			Gsearch.setText("");
		}
		drawChips();
		
	}

	/**
	 * Shows a multi-choice list of cm's numbers with "LOCAL" removed, pre-ticking those already
	 * present as a chip's mobile; OK adds one new chip, a copy of cm whose mobile is the ticked
	 * numbers joined by ";".
	 */
	private void selectMobileNumbers(contactModel cm)
	{
			Gcm = cm;
			Gitems = cm.getMobile().replace("LOCAL","").split(";");
			
			// Fourteen flags, so the dialog holds up to fourteen numbers; entries not set stay
			// false.
			final boolean[] bool = {false,false,false,false,false,false,false,false,false,false,false,false,false,false};

			// Gnumbers starts empty, so only boxes ticked or unticked during this dialog change
			// it.
			Gnumbers.clear();
			
			for (int t = 0; t < Gitems.length; t++)
			{
				bool[t] = isNumberSelected(Gitems[t]);
			}
			
	        new AlertDialog.Builder(this)
	                .setMultiChoiceItems(Gitems, bool,
	                        new DialogInterface.OnMultiChoiceClickListener() {
	                            public void onClick(DialogInterface dialog,
	                                    int whichButton, boolean isChecked) {

	                                if (isChecked) {
	                                	Gnumbers.add(Gitems[whichButton]);
	                                } else {
	                                	Gnumbers.remove(Gitems[whichButton]);
	                                }
	                            }
	                        })
	                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int whichButton) {
	                    	// Ticking "0917…" and then "0928…" gives "0917…;0928…;", and
	                    	// removeLastChar is applied to drop the end.
	                    	String mobilenumber = "";
	                    	for (int i = 0;i < Gnumbers.size();i++)
	                    	{
	                    		mobilenumber = mobilenumber + Gnumbers.get(i) + ";";
	                    	}
	                    	if (!mobilenumber.trim().equalsIgnoreCase(""))
	                    	{
		                    	// remove last semicolon
		                    	mobilenumber = databank.getInstance().removeLastChar(mobilenumber);
	                    	}
	                    	
	                    	Log.e("gnumbers","gnumbers.ok:" + mobilenumber);
	                    	contactModel cm = new contactModel(Gcm);
	            	    	Gcm.isChecked = true;
	            	    	cm.setMobile(mobilenumber);
	            	    	
	            	    	cm.isChecked = true;
	            	    	chips.add(cm);
	            	    	searchChip.post(new Runnable() {
	            			    @Override
	            			    public void run() {
	            			    	searchChip.requestFocus();
	            			    }
	            			});
	            	    	contactsadapter.notifyDataSetChanged();
	            	    	drawChips();
	                    }
	                })
	                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int whichButton) {
	                    	dialog.dismiss();
	                    	
	                    }
	                })
	               .setTitle("Select mobile number")
	               .show();
	}

	/**
	 * True when some chip's whole mobile equals number case-insensitively; a chip holding
	 * "0917…;0928…" does not match "0917…" alone.
	 */
	private boolean isNumberSelected(String number)
	{
		boolean rtn = false;
		for (int b = 0;b<chips.size();b++)
		{
			if (chips.get(b).getMobile().equalsIgnoreCase(number))
			{
				rtn = true; 
				break;
			}
		}
		return rtn;
	}

	/**
	 * Returns the contact's mobile without "OMT", followed by the other numbers of the phone
	 * contact with the same number. For "09171234567" and a phone entry
	 * "LOCAL09171234567;09281234567" the result is "09171234567;09281234567"; when the lookup
	 * reports "deleted" the number comes back alone.
	 */
	private String setAdditionalNumbers(contactModel thiscontact)
	{
		ContactsDatabase cd = new ContactsDatabase(this);
		
		String rtn = "";
		String omtnumber = thiscontact.getMobile().replace("OMT","");
		rtn = omtnumber;
		Log.e("setAdditionalNumbers","setAdditionalNumbers.lookingFor:" + omtnumber);
		contactModel cm = cd.getContactByNumber(omtnumber);
		if (!cm.getFirstName().equalsIgnoreCase("deleted")) //found	
		{
			// Removing omtnumber and "LOCAL" and then splitting leaves empty strings where they
			// were, which the loop skips.
			String[] numbers = cm.getMobile().replace(omtnumber,"").replace("LOCAL","").split(";");
			String additional = "";
			for (int i = 0;i<numbers.length;i++)
			{
				if (!numbers[i].trim().equalsIgnoreCase(""))
					additional += numbers[i] + ";";
			}
			Log.e("setAdditionalNumbers","setAdditionalNumbers.found.additional:" + additional);
			if (!additional.trim().equalsIgnoreCase(""))
			{
				rtn = rtn + ";" + additional;
				rtn = databank.getInstance().removeLastChar(rtn);
				Log.e("setAdditionalNumbers","setAdditionalNumbers.newSet:" + rtn);
			}
		}
		else
		{
			Log.e("setAdditionalNumbers","setAdditionalNumbers.notFound:" + omtnumber);
		}

		
		Log.e("setAdditionalNumbers","setAdditionalNumbers.return:" + rtn);
		return rtn;
	}


    /**
     * Stores the chips as a group: groupid is every chip mobile concatenated in ascending text
     * order, so the same set gives the same id whatever order it was picked in, and groupname is
     * the distinct first names joined by ", ". Each chip is written with id
     * "contactId<item>mobile" followed by groupid, and one distribution-list entry of type "group"
     * records the group.
     */
    private void saveChips() {
        String groupid = "";
        String groupname = "";
        List<contactModel> chipsTemp = new ArrayList<contactModel>();
        chipsTemp.addAll(chips);
        // A comparison that throws, for example on a null mobile, returns 1.
        Collections.sort(chipsTemp, new Comparator<contactModel>() {
            @Override
            public int compare(contactModel lhs, contactModel rhs) {
                int i = 1;
                try {
                    String valueA = lhs.getMobile();
                    String valueB = rhs.getMobile();
                    i = valueA.compareTo(valueB);
                } catch (Exception e) {
                }
                return i;
            }
        });
        for (contactModel temp : chipsTemp) {
            Log.e("CHIPS.groupid", "CHIPS.groupid.add:" + temp.getMobile());
            groupid += temp.getMobile();
        }

        // A name is skipped when it already appears anywhere in groupname, so "Ana" is skipped
        // after "Anabel". "Ana, Ben, " is trimmed to "Ana, Ben," and then passed through
        // removeLastChar.
        for (contactModel temp : chips) {
            if (!groupname.contains(temp.getFirstName())) {
                groupname += temp.getFirstName() + ", ";
            }

        }
        Log.e("CHIPS.groupid", "CHIPS.groupid:" + groupid);
        groupname = databank.removeLastChar(groupname.trim());
        ChipsDatabase chipsdb = new ChipsDatabase(this);
        chipsdb.init();
        for (contactModel temp : chips) {

            chipsdb.add(temp.getMobile(), temp.getUserName(), temp.getFirstName(), temp.getLastName(), temp.getEmail(), temp.getSnippet(),
                    temp.getImgpath(), "", temp.getType(), temp.getID() + "<item>" + temp.getMobile() + groupid, "", "", "1", temp.letter, temp.color, groupid, temp.getTags());
            Log.e("chiptag", "chiptag:" + temp.getFirstName() + "=" + temp.getTags());
        }
        DistributionListDatabase dlist = new DistributionListDatabase(this);
        dlist.init();
        dlist.add("", "", groupname, "", "", "", "", "", "group", groupid, "", "", "", "", "", groupid);
    }


    /**
     * Pixels are dp × densityDpi / 160, unrounded: 3 dp at 480 dpi gives 9.0.
     */
    public static float convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }



    /**
     * Focus-change version of the Done lookup: when the typed text was not picked and parses as a
     * number, it is reduced to the last ten digits with a leading zero, looked up in OMT contacts
     * and then phone contacts, replaced by a LOCAL contact when not found, and opened through
     * initializeUser.
     */
    private void executeUserIdentity() {
        // look up a typed number among the stored contacts
        if (!hasSelected) {
            if (isNumeric(Gsearch.getText().toString())) {
                ContactsDatabase cd = new ContactsDatabase(getApplication());
                cd.init();
                OmtContactsDatabase omtcd = new OmtContactsDatabase(
                        getApplication());
                String address = Gsearch.getText().toString();
                Log.e("INBOXCLICK", "INBOXCLICK.address:" + address);
                String number = reverseIt(address).replace(" ", "").replace("+", "");
                String number11 = reverseIt(address).replace(" ", "").replace("+", "");

                if (number.length() > 10) {
                    number = number.substring(0, 10);
                }

                if (number.length() >= 10) {
                    number = "0" + reverseIt(number);
                } else {
                    number = reverseIt(number);
                }
                if (number.length() >= 10) {
                    if (isNumeric(number)) {

                    } else {
                        number = number.replaceFirst("^0+(?!$)", "");
                    }
                } else {
                    number = number.replaceFirst("^0+(?!$)", "");
                }

                if (number11.length() > 12) {

                } else {
                    if (isNumeric(address)) {

                    } else {

                    }

                }

                // The lookups receive the number in normalizeNumber's form; a null from the OMT
                // store moves the search to phone contacts.
                contactModel user = omtcd.getContactByMobile(databank.getInstance()
                        .normalizeNumber(this, number));

                if (user == null) {
                    user = cd.getContactByNumber(databank.getInstance()
                            .normalizeNumber(this, number));
                }

                Log.e("INBOXCLICK", "INBOXCLICK.user:" + user.getFirstName());
                // Unlike the Done handler, this fallback contact keeps the number as computed
                // above, without normalizeNumber.
                if (user.getFirstName().trim().equalsIgnoreCase("deleted")) {
                    Log.e("INBOXCLICK", "INBOXCLICK.deleted");
                    user = new contactModel(number, number, number, "", "NA", "",
                            "", "NA", "LOCAL", number, address, "NA", "NA",
                            "NA");
                    user.letter = "#";
                }

                initializeUser(user);
            }
        }

    }


    /**
     * Adapter of the contact picker over contacts or contactsFiltered, chosen by whether Gsearch's
     * trimmed text is empty; unsearched separator rows get view type 1 and are pinned by
     * PinnedSectionListView.
     */
    private class contactsAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter {

        public contactsAdapter() {
        }

        /**
         * Separator rows are typed only while not searching, so every row is type 0 during a
         * search; any failure also gives 0.
         */
        @SuppressLint("NewApi")
        @Override
        public int getItemViewType(int position) {
            int type = 0;
            try {
                type = (Gsearch.getText().toString().trim().length() > 0 ? 0 : contacts.get(position).getType()
                        .equalsIgnoreCase("separator") ? 1 : 0);
            } catch (Exception e) {
            }
            return type;
        }

        @SuppressLint("NewApi")
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getCount() {

            return (Gsearch.getText().toString().trim().length() > 0 ? contactsFiltered
                    .size() : contacts.size());
        }

        /**
         * getItem and getItemId return null and 0, so click handlers index the lists by position
         * instead.
         */
        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        /**
         * Records the position bound last.
         */
        int currpos = 0;

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            currpos = position;
            View currentView = v;
            if (currentView == null) {
                currentView = getLayoutInflater().inflate(
                        R.layout.contactmodellayout_tickbox, parent, false);
            }
            contactModel thiscontact;

            if (Gsearch.getText().toString().trim().length() > 0) {
                thiscontact = contactsFiltered.get(position);
            } else {
                thiscontact = contacts.get(position);
            }
            Log.i("contactstatus",
                    "thiscontact:" + thiscontact.getFirstName() + ":"
                            + thiscontact.getContactstatus());
            TextView contactName = (TextView) currentView
                    .findViewById(R.id.textView1);
            TextView snippet = (TextView) currentView
                    .findViewById(R.id.textView2);
            ImageView avatar = (ImageView) currentView
                    .findViewById(R.id.imageView1);
            ImageView status = (ImageView) currentView
                    .findViewById(R.id.imageView2);
            TextView separator = (TextView) currentView
                    .findViewById(R.id.textView4);
            RelativeLayout wrapper = (RelativeLayout) currentView
                    .findViewById(R.id.wrapper);

            // The checkbox is kept invisible and 3 dp wide in both modes; the tick state shows
            // through the row background instead, light blue for checked rows.
            CheckBox cb = (CheckBox) currentView.findViewById(R.id.checkBox1);
            cb.setTag(position);
            if (currentmode.equalsIgnoreCase("single")) {
                cb.setVisibility(View.INVISIBLE);
                cb.getLayoutParams().width = (int) convertDpToPixel(3,
                        AdHocSendingActivity.this);
            } else {
                cb.setVisibility(View.INVISIBLE);
                cb.getLayoutParams().width = (int) convertDpToPixel(3,
                        AdHocSendingActivity.this);
            }

            if (thiscontact.isChecked) {
                cb.setChecked(true);
                wrapper.setBackgroundColor(Color.parseColor("#d7f3ff"));
            } else {
                cb.setChecked(false);
                wrapper.setBackgroundColor(Color.parseColor("#ffffff"));
            }
            cb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleGroupClick((Integer) v.getTag());
                }
            });

            Button approve = (Button) currentView.findViewById(R.id.approve);
            Button decline = (Button) currentView.findViewById(R.id.decline);
            Button cancel = (Button) currentView.findViewById(R.id.cancel);
            TextView letter = (TextView) currentView.findViewById(R.id.textView3);
            letter.setVisibility(View.VISIBLE);
            letter.setText(thiscontact.getLetter().toUpperCase());

            approve.setVisibility(View.GONE);
            decline.setVisibility(View.GONE);
            cancel.setVisibility(View.GONE);
            approve.setTag(thiscontact);
            decline.setTag(thiscontact);
            cancel.setTag(thiscontact);
            snippet.setVisibility(View.VISIBLE);
            separator.setVisibility(View.GONE);
            // REG rows use the saved JPG named by imgpath as a rounded avatar and hide the letter,
            // or the colored circle at index getColor() when no file exists.
            if (thiscontact.getType().equalsIgnoreCase("REG")) {
                String filePath = getFilesDir().getAbsolutePath();
                String fileNameJPG = thiscontact.getImgpath() + ".jpg";
                String fileNameGIF = thiscontact.getImgpath() + ".gif";
                String fileNamePNG = thiscontact.getImgpath() + ".png";
                if (new File(filePath, fileNameJPG).exists()) {
                    File f = new File(filePath, fileNameJPG);
                    if (f.exists()) {
                        Drawable drawable = Drawable.createFromPath(f.getAbsolutePath());
                        Bitmap savedpic = databank.getInstance().drawableToBitmap(drawable);
                        RoundedAvatarDrawable d = new RoundedAvatarDrawable(savedpic);
                        avatar.setImageDrawable(d);
                        letter.setVisibility(View.GONE);
                    }
                } else {
                    int color_circle = databank.getInstance().colors[Integer.parseInt(thiscontact.getColor())];
                    Drawable myDrawable = getResources().getDrawable(color_circle);
                    avatar.setImageDrawable(myDrawable);
                }

            }

            // Other rows show initials from the first name: "Ana Cruz" gives "AC", "Ana" gives
            // "A", and an empty name keeps "#"; the circle color comes from getWordColor of the
            // first name.
            if (!thiscontact.getType().equalsIgnoreCase("REG")) {

                String letters = "#";
                try {
                    if (thiscontact.getFirstName().split(" ").length > 1) {
                        letters = thiscontact.getFirstName().split(" ")[0]
                                .substring(0, 1)
                                + thiscontact.getFirstName().split(" ")[1]
                                .substring(0, 1);
                    } else {
                        letters = thiscontact.getFirstName().substring(0, 1);
                    }
                } catch (Exception e) {
                }
                letter.setText(letters);
                avatar.setImageResource(databank.colors[databank
                        .getWordColor(thiscontact.getFirstName())]);
            }
            contactName.setText(thiscontact.getName());
            if (thiscontact.getName().trim().equalsIgnoreCase("")) {
                contactName.setText(thiscontact.getUserName());
            }
            try {
                snippet.setText(thiscontact.getSnippet().split(";")[0]);
            } catch (Exception e) {
            }

            Log.e("thiscontact", "thiscontact:" + thiscontact.getFirstName() + ">" + thiscontact.getType());
            if (!thiscontact.getType().equalsIgnoreCase("REG")) {

                status.setVisibility(View.GONE);
            } else {
                Log.e("parseboolean", "thiscontact:" + thiscontact.getOnline());
                // parseBoolean is true only for "true" in any case, so a null online value, joined
                // as "null", shows offline.
                if (Boolean.parseBoolean(thiscontact.getOnline() + "") == false) {
                    Log.e("parseboolean", "parseboolean:false" + thiscontact.getFirstName());
                    status.setVisibility(View.VISIBLE);
                    status.setImageResource(R.drawable.offline);
                } else {
                    if (Boolean.parseBoolean(thiscontact.getOnline() + "") == true) {
                        Log.e("parseboolean", "parseboolean:true:" + thiscontact.getFirstName());
                        status.setVisibility(View.VISIBLE);
                        status.setImageResource(R.drawable.online);
                    }
                }

                Log.e("EMPTY", "-----");
            }

            // Only the exact type "SEPARATOR" draws a header row; its text is the user name,
            // keywords in it choose the icon, and "unread" also gets a darker background.
            if ("SEPARATOR".equals(thiscontact.getType())) {
                // separator row
                avatar.setVisibility(View.GONE);
                snippet.setVisibility(View.GONE);
                contactName.setVisibility(View.GONE);
                status.setVisibility(View.GONE);
                currentView.setBackgroundColor(Color.parseColor("#4994bb"));

                approve.setVisibility(View.GONE);
                decline.setVisibility(View.GONE);
                separator.setVisibility(View.VISIBLE);
                separator.setText(thiscontact.getUserName().toString());
                separator.setTextColor(Color.parseColor("#ffffff"));
                String text = thiscontact.getUserName().toString();
                if (text.toString().toLowerCase().contains("unread")) {
                    separator.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.unreadicon, 0);
                }
                if (text.toString().toLowerCase().contains("recent")) {
                    separator.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.recenticon, 0);
                }
                if (text.toString().toLowerCase().contains("quadelia")) {
                    separator.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.omticonsmall, 0);
                }
                if (text.toString().toLowerCase().contains("phone contacts")) {
                    separator.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.phoneicon, 0);
                }
                if (text.toString().toLowerCase().contains("unread")) {
                    separator.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.unreadicon, 0);
                    currentView.setBackgroundColor(Color.parseColor("#0fb3c6"));
                }

            } else {
                avatar.setVisibility(View.VISIBLE);
                snippet.setVisibility(View.VISIBLE);
                contactName.setVisibility(View.VISIBLE);
                if (!thiscontact.getType().equalsIgnoreCase("REG")) {
                    status.setVisibility(View.INVISIBLE);
                    String snip = "";
                    try {
                        snip = thiscontact.getSnippet().split(";")[0];
                    } catch (Exception e) {
                    }
                    // Non-REG snippets that parse as numbers are hidden, leaving only the name.
                    if (isNumeric(snip)) {
                        snippet.setVisibility(View.GONE);
                    } else {
                        snippet.setVisibility(View.VISIBLE);
                    }

                } else {

                    status.setVisibility(View.VISIBLE);
                }
            }
            return currentView;
        }

        /**
         * Only view type 1, the separator, stays pinned at the top while scrolling.
         */
        @SuppressLint("NewApi")
        @Override
        public boolean isItemViewTypePinned(int viewType) {
            Log.e("sections", "sections.type:" + viewType);
            return viewType == 1;
        }
    }


    /**
     * Loads and caches the phone-contact photo for the ImageView passed in without setting it; the
     * view's tag must read "<id><item><color index>". Missing photos fall back to the colored
     * circle at that index, which is cached too except when a row exists but has no blob.
     */
    public class updatelocalphoto extends AsyncTask<ImageView, Bitmap, Bitmap> {
        ImageView view;

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
        }

        @Override
        protected Bitmap doInBackground(ImageView... params) {
            Bitmap bitmap = null;
            view = params[0];
            String color = "1";
            String myid = "omt";
            // the view tag holds "<contact id><item><color index>"
            try {

                color = ((String) view.getTag()).split("<item>")[1];
            } catch (Exception e) {
            }
            try {
                // An id of "+123;" becomes "123"; an id that does not parse as a long throws, and
                // the catch uses the colored circle.
                myid = ((String) view.getTag()).split("<item>")[0].replace("+", "").replace(";", "");
                color = ((String) view.getTag()).split("<item>")[1];
                Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(myid));
                Uri photoUri = Uri.withAppendedPath(uri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
                Cursor cursor = getContentResolver().query(photoUri, new String[]{ContactsContract.Contacts.Photo.PHOTO}, null, null, null);

                if (cursor == null) {
                    int color_circle = databank.getInstance().colors[Integer.parseInt(color)];
                    Drawable myDrawable = getResources().getDrawable(color_circle);
                    bitmap = ((BitmapDrawable) myDrawable).getBitmap();
                    saveBitmapToCache(myid, bitmap);
                } else {

                    try {
                        if (cursor.moveToFirst()) {
                            byte[] data = cursor.getBlob(0);
                            if (data != null) {
                                bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(data));
                                if (bitmap != null) {
                                    RoundedAvatarDrawable d = new RoundedAvatarDrawable(bitmap);
                                    Bitmap b = databank.getInstance().drawableToBitmap(d);
                                    bitmap = b;

                                }
                                saveBitmapToCache(myid, bitmap);
                            } else {
                                int color_circle = databank.getInstance().colors[Integer.parseInt(color)];
                                bitmap = ((BitmapDrawable) getResources().getDrawable(color_circle)).getBitmap();
                            }
                        } else {
                            int color_circle = databank.getInstance().colors[Integer.parseInt(color)];
                            bitmap = ((BitmapDrawable) getResources().getDrawable(color_circle)).getBitmap();
                            saveBitmapToCache(myid, bitmap);
                        }
                    } finally {
                        cursor.close();
                    }


                }
            } catch (Exception e) {
                int color_circle = databank.getInstance().colors[Integer.parseInt(color)];
                bitmap = ((BitmapDrawable) getResources().getDrawable(color_circle)).getBitmap();
                saveBitmapToCache(myid, bitmap);
            }
            return bitmap;
        }
    }


    /**
     * Same loading and caching as updatelocalphoto, but onPostExecute puts the result into the
     * view: images wider than 1 px are shown, anything else falls back to the default contact
     * drawable.
     */
    public class getlocalphoto extends AsyncTask<ImageView, Bitmap, Bitmap> {
        ImageView view;

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            if (bitmap != null) {
                if (bitmap.getWidth() > 1) {
                    try {
                        view.setImageBitmap(bitmap);
                    } catch (Exception e) {
                        view.setImageResource(R.drawable.contact);
                    }
                } else {
                    try {
                        view.setImageResource(R.drawable.contact);
                    } catch (Exception e2) {
                    }
                }
            } else {
                try {
                    view.setImageResource(R.drawable.contact);
                } catch (Exception e2) {
                }
            }

        }

        @Override
        protected Bitmap doInBackground(ImageView... params) {
            Bitmap bitmap = null;
            view = params[0];
            String color = "1";
            String myid = "omt";
            // the view tag holds "<contact id><item><color index>"
            try {

                color = ((String) view.getTag()).split("<item>")[1];
            } catch (Exception e) {
            }
            try {
                myid = ((String) view.getTag()).split("<item>")[0].replace("+", "").replace(";", "");
                color = ((String) view.getTag()).split("<item>")[1];
                Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(myid));
                Uri photoUri = Uri.withAppendedPath(uri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
                Cursor cursor = getContentResolver().query(photoUri, new String[]{ContactsContract.Contacts.Photo.PHOTO}, null, null, null);

                if (cursor == null) {
                    int color_circle = databank.getInstance().colors[Integer.parseInt(color)];
                    Drawable myDrawable = getResources().getDrawable(color_circle);
                    bitmap = ((BitmapDrawable) myDrawable).getBitmap();
                    saveBitmapToCache(myid, bitmap);
                } else {

                    try {
                        if (cursor.moveToFirst()) {
                            byte[] data = cursor.getBlob(0);
                            if (data != null) {
                                bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(data));
                                if (bitmap != null) {
                                    RoundedAvatarDrawable d = new RoundedAvatarDrawable(bitmap);
                                    Bitmap b = databank.getInstance().drawableToBitmap(d);
                                    bitmap = b;

                                }
                                saveBitmapToCache(myid, bitmap);
                            } else {
                                int color_circle = databank.getInstance().colors[Integer.parseInt(color)];
                                bitmap = ((BitmapDrawable) getResources().getDrawable(color_circle)).getBitmap();
                            }
                        } else {
                            int color_circle = databank.getInstance().colors[Integer.parseInt(color)];
                            bitmap = ((BitmapDrawable) getResources().getDrawable(color_circle)).getBitmap();
                            saveBitmapToCache(myid, bitmap);
                        }
                    } finally {
                        cursor.close();
                    }


                }
            } catch (Exception e) {
                int color_circle = databank.getInstance().colors[Integer.parseInt(color)];
                bitmap = ((BitmapDrawable) getResources().getDrawable(color_circle)).getBitmap();
                saveBitmapToCache(myid, bitmap);
            }
            return bitmap;
        }
    }



	/**
	 * Parses an older-messages page off the UI thread and prepares GMchats: the page goes before
	 * the existing server messages, separators are rebuilt, the SMS thread is merged and
	 * everything is sorted by time; onPostExecute copies it into chats and releases the "tracing"
	 * lock.
	 */
	private class GetMoreMessagesTask extends AsyncTask<String, Void, String> {

		List<chatModel> temp = new ArrayList<chatModel>();
		List<chatModel> additionalchats = new ArrayList<chatModel>();
		String session = "";

		/**
		 * A result of "true" means GMchats is ready; "false" covers an invalid session, an empty
		 * page or a non-success status.
		 */
		protected String doInBackground(String... params) {

			String result_;
			String response = params[0];
			GMchats.clear();
			Log.e("GETOLDERCHATS", "GETOLDERCHATS.response:" + response);

			result_ = "true";
			hasTurnBack = true;
			getMoreEnd = System.currentTimeMillis();

			JSONObject json;
			JSONArray caa = null;
			String status = "failed", message="";
			new LoginManager(AdHocSendingActivity.this);

			List<chatModel> clean = new ArrayList<chatModel>();
			List<chatModel> tempchats = new ArrayList<chatModel>();
			// Separators and SMS entries are rebuilt below, so only server messages are kept
			for (chatModel temp : chats) {
				if (!temp.getOwner().equalsIgnoreCase("SEPARATOR") && !temp.getVia().equalsIgnoreCase("sms")) {
					clean.add(temp);
				}
			}

			//EXTRACT THE DATA###################################
			try {
				json = new JSONObject(response);
				status = json.getJSONObject("response").getString("status");
				message = json.getJSONObject("response").getString("message");
			} catch (JSONException e)
			{
				Log.e("GETMOREMESSAGES", "GETMOREMESSAGES.invalidJson:"+response);
				e.printStackTrace();
				clm.log(CircularLogManager.FILTER_CRITICAL,"Getting older messages..FAILED! Invalid response.",CircularLogManager.GETOLDERMESSAGES_CODE,0,getMoreEnd-getMoreStart);
			}
			// A session failure asks the databank to validate the session and draws nothing.
			if (status.equalsIgnoreCase("failed") && message.equalsIgnoreCase("Session validation failed"))
			{
				databank.getInstance(getApplication()).validateSession(AdHocSendingActivity.this);
				result_ = "false";
				clm.log(CircularLogManager.FILTER_WARNING,"Getting older messages..FAILED! Invalid session.",CircularLogManager.GETOLDERMESSAGES_CODE,0,getMoreEnd-getMoreStart);
			} else {
				try {
					json = new JSONObject(response);
					caa = json.getJSONArray("data");
				} catch (JSONException e) {
					e.printStackTrace();
					Log.e("GETMOREMESSAGES", "GETMOREMESSAGES.invalidJson:"+response);
					clm.log(CircularLogManager.FILTER_CRITICAL,"Getting older messages..FAILED! Invalid response.",CircularLogManager.GETOLDERMESSAGES_CODE,0,getMoreEnd-getMoreStart);
				}

				// An empty page means no older messages remain, so maxed stops further scroll
				// requests.
				if (caa != null && caa.length() == 0) {
					maxed = true;
					result_ = "false";
				} else {
					if (caa != null) {
						for (int j = 0; j < caa.length(); j++) {

							try {
								// seekTop takes the first entry's id when lower, so a page 471 to
								// 480 after a first page starting at 481 moves it to 471; edge is
								// set to that same first id.
								String firstId = caa.getJSONObject(0).getString("message_id");
								Integer firstIdValue = Integer.parseInt(firstId);
								if (seekTop > firstIdValue) {
									seekTop = firstIdValue;
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}

							String owner = "";
							String msg = "";
							String time = "";
							String mid = "";
							String stat = "";
							String readtime = "";

							try {
								owner = caa.getJSONObject(j).getString("user_name");
								msg = caa.getJSONObject(j).getString("content");
								time = caa.getJSONObject(j).getString("sent_on");
								mid = caa.getJSONObject(j).getString("message_id");
								edge = caa.getJSONObject(0).getString("message_id");

								stat = caa.getJSONObject(j).getString("status");
								readtime = caa.getJSONObject(j).getString("readtime");
								String type = getType(msg);
								additionalchats.add(new chatModel(msg, owner, time, Long.valueOf(Long.parseLong(time)), "omt", mid, stat, readtime, type));
							} catch (JSONException e) {
								e.printStackTrace();
							}

						}
					}

					// Older page first, then the previously loaded server messages, which already
					// run oldest to newest.
					tempchats.addAll(0, additionalchats);
					tempchats.addAll(clean);

					if (status.equalsIgnoreCase("success")) {

						clm.log(CircularLogManager.FILTER_INFO,"Getting older messages..DONE!",CircularLogManager.GETOLDERMESSAGES_CODE,0,getMoreEnd-getMoreStart);
						clm.log(CircularLogManager.FILTER_INFO,"Processing older messages..",CircularLogManager.GETOLDERMESSAGES_CODE,1,0L);
						getMoreStart = System.currentTimeMillis();

						// Separators here carry via "sep"; the SMS chats added below come from
						// getSMSThread with their own separators.
						String currentDay = getDate(0);

						for (int i = 0; i < tempchats.size(); i++) {

							String owner = tempchats.get(i).getOwner();
							String msg = tempchats.get(i).getMessage();
							String time = "" + tempchats.get(i).getTimestamp();
							String mid = tempchats.get(i).getMid();
							String via = "omt";
							String stat = tempchats.get(i).getReadstatus();
							String readtime = tempchats.get(i).getReadtime();

							if (!getDate(Long.parseLong(time)).equalsIgnoreCase(currentDay)) {
								currentDay = getDate(Long.parseLong(time));
								GMchats.add(new chatModel("", "separator", time, Long.valueOf(Long.parseLong(time)), "sep", "NA", "NA", "NA", "text"));
							}

							String type = getType(msg);
							GMchats.add(new chatModel(msg, owner, time, Long.valueOf(Long.parseLong(time)), via, mid, stat, readtime, type));
						}


						Log.e("CHATMANAGER", "CHATMANAGER:response.size:" + chats.size());
						try {
							// getSMSThread returns its shared buffer; addAll copies it before any
							// later call clears it.
							List<chatModel> plusSms = getSMSThread();
							GMchats.addAll(plusSms);
						} catch (Exception e) {
							Log.e("SMSTHREAD", "SMSTHREAD:" + e.getMessage());
						}

						Log.e("CHATMANAGER", "CHATMANAGER:plusSMS.size:" + chats.size());
						try {
							// The stable sort keeps each separator before the first message of its
							// day, since both carry the same timestamp.
							Collections.sort(GMchats, new Comparator<chatModel>() {
								@Override
								public int compare(chatModel o1, chatModel o2) {
									return o1.getTimestamp().compareTo(o2.getTimestamp());
								}
							});
						} catch (Exception e) {

						}
					} else {
						result_ = "false";
					}
				}
			}
			return result_;
		}

		protected void onPreExecute() {
			super.onPreExecute();
			session = pageSession;
			additionalchats.clear();
		}

		/**
		 * Applies the result only while pageSession is unchanged. "false" just releases the lock;
		 * otherwise chats takes GMchats and drawChatList("add") keeps the view near the old top.
		 */
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (session.equalsIgnoreCase(pageSession)) {
				if (result.equalsIgnoreCase("false")) {
					editor.putString("tracing", "false");
					editor.commit();
				} else {
					chats.clear();
					chats.addAll(GMchats);
					Log.e("SOCP", "ASYNCTASK GETMOREMESSAGES.postExecute");
					try {
						drawChatList("add");
						getMoreEnd = System.currentTimeMillis();
						clm.log(CircularLogManager.FILTER_INFO,"Processing older messages..DONE!",CircularLogManager.GETOLDERMESSAGES_CODE,1,getMoreEnd-getMoreStart);
					} catch (Exception e) {

					}
					editor.putString("tracing", "false");
					editor.commit();
				}
			}
		}
	}


	/**
	 * Loads the stored conversation for the signed-in user and the current contact off the UI
	 * thread, normalizes owners, adds day separators and the SMS thread, and sorts by time;
	 * onPostExecute appends the result to chats, draws it and then starts the server fetch.
	 */
	private class GetChatsFromDatabase extends AsyncTask<String, Void, String> {

		List<chatModel> temp = new ArrayList<chatModel>();
		String session = "";

		protected String doInBackground(String... params) {
			String result = "false";
			Log.e("SOCP", "ASYNCTASK GCFD.Execute");
			String owner = "", currentDay;
			currentDay = getDate(0);
			cm = new ChatDatabase(AdHocSendingActivity.this);
			cm.init();


			LoginManager lm = new LoginManager(AdHocSendingActivity.this);
			List<chatModel> chatCollection = cm.getConversation(lm.getUsername(), databank.getInstance(getApplication()).getCurrentContact().getUserName());
			// With nothing stored only the SMS thread is used, and the result is "null".
			if (chatCollection == null) {
				temp.addAll(getSMSThread());
				result = "null";
			} else {

				for (int i = 0; i < chatCollection.size(); i++) {
					String msg = chatCollection.get(i).getMessage();
					String mid = "" + chatCollection.get(i).getMid();
					String time = "" + chatCollection.get(i).getTimestamp();
					String via = "" + chatCollection.get(i).getVia();
					String stat = "" + chatCollection.get(i).getReadstatus();
					String readtime = "" + chatCollection.get(i).getReadtime();
					String type = getType(msg);

					if (!getDate(Long.parseLong(time)).equalsIgnoreCase(currentDay)) {
						currentDay = getDate(Long.parseLong(time));
						temp.add(new chatModel("", "separator", time, Long.valueOf(Long.parseLong(time)), via, "NA", "NA", "NA", "text"));
					}

					owner = chatCollection.get(i).getOwner();
					// Owners equal to the user name, "mepending" or "me" are kept; everything else
					// becomes "other", which chatAdapter draws on the left.
					if (owner.equalsIgnoreCase(lm.getUsername()) || owner.equalsIgnoreCase("mepending") || owner.equalsIgnoreCase("me")) {
						temp.add(new chatModel(msg, owner, "0", Long.valueOf(Long.parseLong(time)), via, mid, stat, readtime, type));
					} else {
						temp.add(new chatModel(msg, "other", "0", Long.valueOf(Long.parseLong(time)), via, mid, stat, readtime, type));
					}
				}
				// The SMS thread is added after the separators are placed and brings its own; the
				// sort that follows is stable.
				temp.addAll(getSMSThread());

				Collections.sort(temp, new Comparator<chatModel>() {
					@Override
					public int compare(chatModel o1, chatModel o2) {
						return o1.getTimestamp().compareTo(o2.getTimestamp());
					}
				});
				result = "true";
			}
			return result;

		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (session.equalsIgnoreCase(pageSession)) {
				Log.e("SOCP", "ASYNCTASK GCFD.postExecute:" + result);
				// Both results this task returns pass the test, so the stored thread is drawn;
				// errors while drawing are swallowed.
				if (result == null || !result.equalsIgnoreCase("error")) {
					Log.e("SOCP", "ASYNCTASK GCFD.postExecute");
					try {
						chats.addAll(temp);
						Log.e("SOCP", "ASYNCTASK GCFD.postExecute chats variable updated.");
						drawOfflineChatList();
						Log.e("SOCP", "ASYNCTASK GCFD.postExecute drawOfflineChatList done.");
						// performAPIGet runs only after the stored thread is on screen, and its
						// result replaces chats entirely.
						performAPIGet();
						Log.e("SOCP", "ASYNCTASK GCFD.postExecute performAPIGet done.");
						Log.e("SOCP", "ASYNCTASK GCFD.postExecute Done.");
					} catch (Exception e) {

					}
				}
			}
		}

		protected void onPreExecute() {
			super.onPreExecute();
			session = pageSession;
			Log.e("SOCP", "ASYNCTASK GCFD.preExecute();");

		}
	}


	/**
	 * ArrayAdapter for a contact dropdown with a name-prefix filter; itemsAll is a clone taken at
	 * construction because the filter's clear() and add() change the items list the adapter was
	 * given.
	 */
	public class ContactSearchAdapter extends ArrayAdapter<contactModel>
	{
		public ArrayList<contactModel> items;
		public ArrayList<contactModel> itemsAll;
		public ArrayList<contactModel> suggestions;
		public int viewResourceId;



		@SuppressWarnings("unchecked")
		public ContactSearchAdapter(Context context, int viewResourceId, ArrayList<contactModel> items)
		{
			super(context, viewResourceId, items);
			this.items = items;
			this.itemsAll = (ArrayList<contactModel>) items.clone();
			this.suggestions = new ArrayList<contactModel>();
			this.viewResourceId = viewResourceId;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(viewResourceId, null);
			}

			//AVATAR
			ImageView avatar =(ImageView)v.findViewById(R.id.imageView1);

			contactModel thiscontact= items.get(position);
			if(thiscontact.getType().equalsIgnoreCase("REG"))
			{
				String filePath = getFilesDir().getAbsolutePath();
				String fileNameJPG = thiscontact.getImgpath()+".jpg";
				String fileNameGIF = thiscontact.getImgpath()+".gif";
				String fileNamePNG = thiscontact.getImgpath()+".png";
				Log.e("NEWAPI","NEWAPI.getAvatarFile:"+filePath+"/"+fileNameJPG);
				Log.e("NEWAPI","NEWAPI.getAvatarFile.exists:"+new File(filePath,fileNameJPG).exists());

				// REG avatars try a JPG, then a GIF, then a PNG named by imgpath in the app's
				// files folder, and use the default avatar when none exists.
				if(new File(filePath,fileNameJPG).exists())
				{
					File f = new File(filePath,fileNameJPG);
					if(f.exists())
					{
						Drawable d = Drawable.createFromPath(f.getAbsolutePath());
						avatar.setImageDrawable(d);
					}
				}
				else if(new File(filePath,fileNameGIF).exists())
				{
					File f = new File(filePath,fileNameGIF);
					if(f.exists())
					{
						Drawable d = Drawable.createFromPath(f.getAbsolutePath());
						avatar.setImageDrawable(d);
					}

				}
				else if(new File(filePath,fileNamePNG).exists())
				{
					File f = new File(filePath,fileNamePNG);
					if(f.exists())
					{
						Drawable d = Drawable.createFromPath(f.getAbsolutePath());
						avatar.setImageDrawable(d);
					}
				}
				else
				{
					avatar.setImageResource(R.drawable.avatar);
				}
			}
			if (!thiscontact.getType().equalsIgnoreCase("REG"))
			{

			}

			//STATUS IMAGE
			ImageView status =(ImageView)v.findViewById(R.id.imageView2);
			// Only REG contacts show the online dot.
			if (!thiscontact.getType().equalsIgnoreCase("REG"))
			{
				status.setVisibility(View.GONE);
			}
			else
			{
				Log.e("parseboolean","thiscontact:"+thiscontact.getOnline());
				if(!Boolean.parseBoolean((""+thiscontact.getOnline())))
				{
					Log.e("parseboolean","parseboolean:false"+thiscontact.getFirstName());
					status.setVisibility(View.VISIBLE);
					status.setImageResource(R.drawable.offline);

				}
				else if(Boolean.parseBoolean((""+thiscontact.getOnline())))
				{
					Log.e("parseboolean","parseboolean:true:"+thiscontact.getFirstName());
					status.setVisibility(View.VISIBLE);
					status.setImageResource(R.drawable.online);
				}
				Log.e("EMPTY","-----");
			}

			if (thiscontact != null) {
				TextView productLabel = (TextView)v.findViewById(R.id.textView1);
				if (productLabel != null) {
					String display = thiscontact.getFirstName()+" "+thiscontact.getLastName();
					productLabel.setText(display);
					if(display.trim().equalsIgnoreCase(""))
					{
						productLabel.setText(thiscontact.getUserName());
					}
				}
			}
			return v;
		}

		/**
		 * convertResultToString gives "first last", or the user name when both names are blank.
		 */
		Filter nameFilter = new Filter() {
			@Override
			public String convertResultToString(Object resultValue) {
				contactModel contact = (contactModel) resultValue;
				String display = contact.getFirstName()+" "+contact.getLastName();
				if(display.trim().equalsIgnoreCase(""))
				{
					display = contact.getUserName();
				}
				return display;
			}
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {

				FilterResults filterResults;
				// A null constraint returns empty results; otherwise contacts whose first name,
				// last name or user name starts with it in any case are collected, so "an" matches
				// Ana and Andres but not Juan.
				if(constraint != null)
				{
					suggestions.clear();
					for (contactModel product : itemsAll) {
						if(product.getFirstName().toLowerCase().startsWith(constraint.toString().toLowerCase()))
						{
							suggestions.add(product);
						}
						else if(product.getLastName().toLowerCase().startsWith(constraint.toString().toLowerCase()))
						{
							suggestions.add(product);
						}
						else if(product.getUserName().toLowerCase().startsWith(constraint.toString().toLowerCase()))
						{
							suggestions.add(product);
						}
					}
					filterResults = new FilterResults();
					filterResults.values = suggestions;
					filterResults.count = suggestions.size();
				}
				else
				{
					filterResults = new FilterResults();
				}
				return filterResults;
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results)
			{
				ArrayList<contactModel> filteredList = (ArrayList<contactModel>) results.values;
				// The list changes only when at least one contact matched; a query with no match
				// keeps the previous rows.
				if(results != null && results.count > 0)
				{
					clear();
					for (contactModel c : filteredList) {
						add(c);
					}
					notifyDataSetChanged();
				}
			}
		};
		@Override
		public Filter getFilter() {
			return nameFilter;
		}
	}

	
	
	// Reloads the chat view when an SMS arrives

	public class SMSListener extends BroadcastReceiver {
		/**
		 * On an incoming SMS the chats are cleared; REG contacts reload from storage and the
		 * server, other contacts rebuild the SMS thread five seconds later.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")){
				chats.clear();
				if(userType.equalsIgnoreCase("REG")){
					if (isHoneycomb()) new GetChatsFromDatabase().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});
					else new GetChatsFromDatabase().execute(new String[]{""});
				}
				else{
					Handler handler = new Handler(); 
					handler.postDelayed(new Runnable() { 
						public void run() {
							generateSMSThread();
							drawChatList("normal");
						} 
					}, 5000); 
				}
				if(intent.getAction().equals("android.provider.Telephony.SMS_SENT")){
					chats.clear();
					if(userType.equalsIgnoreCase("REG")){
						generateOMTThread();
						pubnubCallback();
					}
					else{
						Handler handler = new Handler(); 
						handler.postDelayed(new Runnable() { 
							public void run() {
								generateThread();
								drawChatList("normal");
							} 
						}, 5000); 
					}
				}
			}
		}
		private SharedPreferences preferences;

	}


	/*---------------------------------------------------------------*/
	/*												GROUP SEND PROGRESS							       		*/
	/*---------------------------------------------------------------*/
	public class PopUpListener extends BroadcastReceiver {
		/**
		 * Follows the batch service: DONE closes the progress dialog three seconds later, PROGRESS
		 * appends the broadcast text to the dialog, and FINISH opens ContactsTabsActivity on a
		 * cleared task with MODE=groupsendfinished and closes this screen.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.e("smsbatchsender", "smsbatchsender.popupListener:"+intent.getAction());
			if(intent.getAction().equalsIgnoreCase("OMT.SMSGROUP.DONE")){
				try {
					Handler handler = new Handler(); 
					handler.postDelayed(new Runnable() { 
						public void run() {
							try {
								batchprogress.dismiss();
							} catch (Exception e) {
							}
						} 
					}, 3000); 
				} catch (Exception e) {
				}
			}
			if(intent.getAction().equalsIgnoreCase("OMT.SMSGROUP.PROGRESS")){
				popupindex = intent.getStringExtra("index");
				popuptext = popuptext + intent.getStringExtra("text") + "\n";
				// The message is set on the UI thread; when there is no dialog the
				// NullPointerException is swallowed.
				runOnUiThread(new Runnable() {
					public void run() {
						try {
							batchprogress.setMessage(popuptext);
						} catch (Exception e) {
						}
					}
				});
			}
			if(intent.getAction().equalsIgnoreCase("OMT.SMSGROUP.FINISH")){
				Intent intentf = new Intent(AdHocSendingActivity.this, ContactsTabsActivity.class);
				intentf.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				intentf.putExtra("MODE", "groupsendfinished");
				startActivity(intentf);
				overridePendingTransition(R.anim.leftorightend, R.anim.rightoleftend);
				finish();
			}
		}
	}


	/*---------------------------------------------------------------*/
	/*												CHAT VIEW ADAPTER							       		*/
	/*---------------------------------------------------------------*/
	private class chatAdapter extends ArrayAdapter{
		// chatAdapter <> constructor
		public chatAdapter() { super(AdHocSendingActivity.this, R.layout.chatexp, chats);}

		// chatAdapter <> <> return view of chats
		public android.view.View getView(int position, android.view.View convertView, android.view.ViewGroup parent) {
			// Binds one chat row: the text, HTML-decoded for REG contacts, the read status for own
			// online messages, the time, and the side and bubble style by owner and via. Any
			// failure while binding closes the screen through onBackPressed.
			View chatrowview = convertView;
			chatModel thischat;
			try{
				// Recorded for onScroll's edge check; binding position 0 also increments hasInit.
				chatlistposition = position;
				thischat = chats.get(position);
				thischatG = chats.get(position);
				Log.e("LISTVIEW POSITION:","CHATVIEW.position:"+seekTop+" of "+thischat.getMid() );
				if(position==0)hasInit++;
				if(chatrowview == null) chatrowview = getLayoutInflater().inflate(R.layout.chatexp, parent, false);
			}catch(Exception e){
				return convertView;
			}
			try{
				TextView 		messageView = 	(TextView) 			chatrowview.findViewById(R.id.message_text);
				TextView 		nameView = 		(TextView) 			chatrowview.findViewById(R.id.textView1);
				TextView 		nameView2 = 	(TextView) 			chatrowview.findViewById(R.id.textView2);
				ImageView 		photoView = 	(ImageView) 		chatrowview.findViewById(R.id.photo);
				RelativeLayout 	layout = 		(RelativeLayout) 	chatrowview.findViewById(R.id.chatrowlayout);
				RelativeLayout 	chatbubble = 	(RelativeLayout) 	chatrowview.findViewById(R.id.chatbubble);
				LinearLayout 	linearlayout = 	(LinearLayout) 		chatrowview.findViewById(R.id.chatrowlayoutholder);
				LinearLayout 	omtview = 		(LinearLayout) 		chatrowview.findViewById(R.id.chatparent);
				LinearLayout 	viewseparator = (LinearLayout) 		chatrowview.findViewById(R.id.separator);
				TextView 		dateseparator = (TextView) 			chatrowview.findViewById(R.id.dateseparator);
				String thismsg=thischat.getMessage();
				
				photoView.setVisibility(View.GONE);	
				try {
					// Html.fromHtml turns markup and entities in server messages into plain text,
					// so "&amp;" becomes "&".
					if(databank.getInstance(getApplication()).getCurrentContact().getType().equalsIgnoreCase("REG")){
						thismsg=Html.fromHtml(thismsg).toString();	
					}
					Log.e("READSTATUS", "READSTATUS:"+thischat.getReadstatus());
					Log.e("READSTATUS", "READSTATUS.message:"+thischat.getMessage());

					// Read status "1" shows "Seen" and anything else "Sent"; it stays visible only
					// for own chats sent via "omt".
					if (thischat.getReadstatus().equalsIgnoreCase("1")) {
						nameView2.setText("Seen");
					}else nameView2.setText("Sent");

					if(thischat.getOwner().equalsIgnoreCase(myusername)||thischat.getOwner().equalsIgnoreCase("me")){
						// Is omt message? show read status
						if(thischat.getVia().equalsIgnoreCase("omt")){
							messageView.setText(thismsg);
							nameView2.setVisibility(View.VISIBLE);
						}
						// hide read status
						else {							
							messageView.setText(thismsg);	
							nameView2.setVisibility(View.GONE);							
						}
					}
					else{
						messageView.setText(thismsg);	
						nameView2.setVisibility(View.GONE);
					}
				} catch (Exception e) {
					e.printStackTrace();
					thismsg=thischat.getMessage();
					messageView.setText(thismsg);
				}
				nameView.setText(thischat.getDate());
				dateseparator.setText(thischat.getDate());	

				Display display = getWindowManager().getDefaultDisplay();
				DisplayMetrics outMetrics = new DisplayMetrics (); 
				display.getMetrics(outMetrics);

				float dpWidth  = outMetrics.widthPixels;

				// Messages take at most 70% of the screen width; dpWidth holds the width in
				// pixels, so a 1000 px screen gives a 700 px limit.
				messageView.setMaxWidth((int)((int)(dpWidth)*.7) );

				// Chats from other owners go left with bubble1, switched to the SMS or OMT variant
				// by via; own and pending chats go right with bubble2 and its variants.
				if(!thischat.getOwner().equalsIgnoreCase(myusername)&&!thischat.getOwner().equalsIgnoreCase("me")&&!thischat.getOwner().equalsIgnoreCase("mepending")){
					omtview.removeView(nameView);
					omtview.addView(nameView);
					layout.setBackgroundResource(R.drawable.bubble1);
					linearlayout.setGravity(Gravity.LEFT);
					chatbubble.setGravity(Gravity.LEFT);
					omtview.setGravity(Gravity.LEFT);
					messageView.setTextColor(Color.parseColor("#744566"));	
					nameView.setTextColor(Color.parseColor("#aaaaaa"));
					nameView.setGravity(Gravity.RIGHT);
					messageView.setGravity(Gravity.LEFT);
					ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) nameView.getLayoutParams();
					params.leftMargin = -20;
					nameView.setLayoutParams(params);

					if(thischat.getVia().equalsIgnoreCase("sms"))layout.setBackgroundResource(R.drawable.bubble1sim);
					if(thischat.getVia().equalsIgnoreCase("omt"))layout.setBackgroundResource(R.drawable.bubble1omt);


				}else{
					// Removing and re-adding moves the bubble to the end of omtview for
					// right-aligned rows; the left branch does the same with the time label.
					omtview.removeView(chatbubble);
					omtview.addView(chatbubble);
					layout.setBackgroundResource(R.drawable.bubble2);
					linearlayout.setGravity(Gravity.RIGHT);
					chatbubble.setGravity(Gravity.RIGHT);
					omtview.setGravity(Gravity.RIGHT);
					messageView.setTextColor(Color.parseColor("#744566"));
					nameView.setTextColor(Color.parseColor("#aaaaaa"));
					nameView.setGravity(Gravity.LEFT);
					messageView.setGravity(Gravity.LEFT);
					ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) nameView.getLayoutParams();
					params.rightMargin = -20;
					nameView.setLayoutParams(params);
					
					if(thischat.getVia().equalsIgnoreCase("sms"))layout.setBackgroundResource(R.drawable.bubble2sim);
					if(thischat.getVia().equalsIgnoreCase("omt"))layout.setBackgroundResource(R.drawable.bubble2omt);
					if(thischat.getVia().equalsIgnoreCase("bub")) {
						layout.setBackgroundResource(R.drawable.bubble2);
						ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) nameView.getLayoutParams();
						params.leftMargin = 3;
						params.rightMargin = 3;
						nameView.setLayoutParams(params);
					}

				}
				// Separator rows hide the message part and show only the date strip.
				viewseparator.setVisibility(View.GONE);
				omtview.setVisibility(View.VISIBLE);				
				if(thischat.getOwner()=="separator"){
					viewseparator.setVisibility(View.VISIBLE);
					omtview.setVisibility(View.GONE);
				}

				return chatrowview;
			}catch(Exception e){
				try {
					onBackPressed();
					return chatrowview;
				} catch (Exception e2) {
					return convertView;
				}
			}
		}
		public void publish() {
		}
	}


	/*---------------------------------------------------------------*/
	/*														RESPONSEPROCESSOR							        	 */
	/*---------------------------------------------------------------*/
	
	class ResponseProcessor extends AsyncTask<String, Void, String>{
		/**
		 * Turns a conversation reply into RPchats off the UI thread: updates seekTop, seekBottom
		 * and edge, inserts separators, adds the SMS thread and sorts; on other failures it
		 * refreshes only the SMS part. onPostExecute replaces chats with RPchats while pageSession
		 * is unchanged.
		 */
		String session="";

		@Override
		protected String doInBackground(String... params) {
			try{
			

				CancelNotification(AdHocSendingActivity.this, 1);
				getEnd = System.currentTimeMillis();
				String response  = params[0];
				Log.e("GET MESSAGES RESPONSE:", "GET MESSAGES RESPONSE: "+response);
				String status = "failed", message="";
				JSONArray contacts = null;


				new LoginManager(AdHocSendingActivity.this);

				try {
					JSONObject obj = new JSONObject(response);
					status 	= obj.getJSONObject("response").getString("status");
					message = obj.getJSONObject("response").getString("message");
				

				} catch (org.json.JSONException e) {
					try{
						showError("invalid");
					}catch(Exception ex){
					}
					e.printStackTrace();
				}


				// An invalid session asks the databank to validate it; an "Invalid version" reply
				// starts the version check instead.
				if(status.equalsIgnoreCase("failed") && message.equalsIgnoreCase("Session validation failed")){
					databank.getInstance(getApplication()).validateSession(AdHocSendingActivity.this);
					clm.log(clm.FILTER_WARNING, "Getting conversation messages..FAILED! Session invalid.", clm.GETMESSAGES_CODE, 0, (getEnd-getStart));
					
				}
				
				else if(status.equalsIgnoreCase("failed") && message.equalsIgnoreCase("Invalid version")){
					checkAppVersion(AdHocSendingActivity.this); 
					clm.log(clm.FILTER_WARNING, "Getting conversation messages..FAILED! Invalid version.", clm.GETMESSAGES_CODE, 0, (getEnd-getStart));
					}
				
				else if(status.equalsIgnoreCase("success")){
					clm.log(clm.FILTER_INFO, "Getting conversation messages..DONE!", clm.GETMESSAGES_CODE, 0, (getEnd-getStart));

					clm.log(clm.FILTER_INFO, "Processing conversations..", clm.GETMESSAGES_CODE, 1, 0);
					getStart = System.currentTimeMillis();
					
					// skip the refresh while a message is being sent
					if(!isSomethingSending()){
						// While a send is in flight this block is skipped and RPchats keeps its
						// previous content, so onPostExecute redraws the earlier result.
						NotificationsDatabase nd = new NotificationsDatabase(AdHocSendingActivity.this.getApplication());
						nd.init();
						Log.e("notificationdebug", "notificationdebug:getRecentMessages();delete..");
						nd.delete(databank.getInstance(getApplication()).getCurrentContact().getID());
						
						try {
							JSONObject obj = new JSONObject(response);
							contacts = obj.getJSONArray("data");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						String currentDay=getDate(0);
						RPchats.clear();
						for (int i = 0; i < contacts.length(); i++) {
							try {
								// The page is read as oldest first: with ids 481 to 490, seekTop
								// drops to 481, seekBottom rises to 490 and edge becomes "481".
								Integer x = Integer.parseInt(contacts.getJSONObject(0).getString("message_id"));
									if(seekTop>x)seekTop=x;
								x = Integer.parseInt(contacts.getJSONObject((contacts.length()-1)).getString("message_id"));
									if(seekBottom<x)seekBottom=x;
								String 	owner 	= 	contacts.getJSONObject(i).getString("user_name");
								String 	msg 	= 	contacts.getJSONObject(i).getString("content");
								String 	time 	= 	contacts.getJSONObject(i).getString("sent_on");
								String 	mid 	= 	contacts.getJSONObject(i).getString("message_id");
									edge = contacts.getJSONObject(0).getString("message_id");
								String 	stat 	= 	contacts.getJSONObject(i).getString("status");
								String 	rt 		= 	contacts.getJSONObject(i).getString("readtime");
								// insert a date separator whenever the day changes
								if (!getDate(Long.parseLong(time)).equalsIgnoreCase(currentDay)) {
									currentDay = getDate(Long.parseLong(time));
									RPchats.add(new chatModel("",
											"separator", time,
											Long.valueOf(Long.parseLong(time)),"sep",
											"NA","NA","NA","text"));
								}
								String msgtype = getType(msg);
								
								RPchats.add(new chatModel(msg, owner, "0",Long.valueOf(Long.parseLong(time)),"omt", mid, stat, rt, msgtype));
							} catch (JSONException e) {
								e.printStackTrace();
							}
							
						}
						Log.e("CHATMANAGER", "CHATMANAGER:response.size:"+chats.size());
						
						try {
							// getSMSThread's shared buffer is copied here by addAll.
							RPchats.addAll(getSMSThread());
						} catch (Exception e) {
							Log.e("SMSTHREAD", "SMSTHREAD:"+e.getMessage());
						}
					
						Log.e("CHATMANAGER", "CHATMANAGER:plusSMS.size:"+chats.size());
						
						Collections.sort(RPchats, new Comparator<chatModel>() {
						    @Override
						    public int compare(final chatModel object1, final chatModel object2) {
						        return object1.getTimestamp().compareTo(object2.getTimestamp());
						    }
						} );
						
						// The read confirmation sends seekTop, the lowest id loaded.
						verifyRead(seekTop+"");
					}

				}

				else{
					// Other failures drop the old SMS entries, walking backwards so removals do
					// not shift unvisited indexes, and merge a fresh SMS thread.
					for (int k = RPchats.size() - 1; k >= 0; k--) {
						if (RPchats.get(k).getVia().equalsIgnoreCase("sms")) RPchats.remove(k);
					}
					Log.e("CHATMANAGER", "CHATMANAGER:response.size:"+chats.size());

					try {
						RPchats.addAll(getSMSThread());
					} catch (Exception e) {
						Log.e("SMSTHREAD", "SMSTHREAD:"+e.getMessage());
					}
					Log.e("CHATMANAGER", "CHATMANAGER:plusSMS.size:"+chats.size());
					
					Collections.sort(RPchats, new Comparator<chatModel>() {
					    @Override
					    public int compare(final chatModel object1, final chatModel object2) {
					        return object1.getTimestamp().compareTo(object2.getTimestamp());
					    }
					} );


				}
			} catch(Exception e){
				
			}
			return "";
		}
		
		
		@Override
		protected void onPreExecute() {
			session = pageSession;
		}
		
		@Override
		protected void onPostExecute(String result) {
			// ignore results that belong to an older page session
			if(session.equalsIgnoreCase(pageSession)){
				// chats is refilled in place so chatadapter keeps showing the same list object.
				chats.clear();
				chats.addAll(RPchats);
							getStart = System.currentTimeMillis();
				drawChatList("normal");
				hasFetched = true;
							getEnd = System.currentTimeMillis();
							getEnd = System.currentTimeMillis();
							clm.log(clm.FILTER_INFO, "Processing conversations..DONE!", clm.GETMESSAGES_CODE, 1, (getEnd-getStart));
				hasGetMessage = true;
			}
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}
		
	}

	/**
	 * Handles the sent result of one SMS. On success the message is written into the system sent
	 * box and the thread is rebuilt; the listed errors show a toast, restore the draft and remove
	 * the sending bubbles. Any other result code does nothing.
	 */
	private static class SmsSentReceiver extends BroadcastReceiver {
		final AdHocSendingActivity activity;
		SmsSentReceiver(AdHocSendingActivity activity)
		{
			this.activity = activity;
		}
		       @Override
		        public void onReceive(Context context, Intent intent) {
		            // Each send registers its own receiver; it handles one result.
		            activity.unregisterReceiver(this);
		            switch (getResultCode())
		            {
		                case Activity.RESULT_OK:
		                	ContentValues values = new ContentValues();
		                	values.put("address",activity.contactPhoneSent.replace("OMT",""));
		                	values.put("body",activity.messageSent);
		                	Log.e("SENTBOX","SENTBOX."+"address:"+activity.contactPhoneSent.replace("OMT",""));
		                	Log.e("SENTBOX","SENTBOX."+"body:"+activity.messageSent);
	                	
		                	ContentResolver contentResolver = activity.getContentResolver();
		                	contentResolver.insert(Uri.parse("content://sms/sent"), values);
		                	activity.chats.clear();
		                	if(databank.getInstance(activity.getApplication()).getCurrentContact().getType().equalsIgnoreCase("REG"))
		                	{
		                		activity.generateOMTThread();
		                	}
		                	else
		                	{
		                		activity.generateSMSThread();
								activity.drawChatList("normal");	                	}
		                	activity.globalQuery = "";
		                	activity.makeToast("SMS sent.");
		                    break;
		                case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
		                	activity.makeToast("Generic failure.");
		                	activity.saveDraft();
		                	activity.removeSendingBubbles();
		                    break;
		                case SmsManager.RESULT_ERROR_NO_SERVICE:
		                	activity.makeToast("No Signal.");
		                	activity.saveDraft();
		                	activity.removeSendingBubbles();
		                    break;
		                case SmsManager.RESULT_ERROR_NULL_PDU:
		                	activity.makeToast("Phone error.");
		                	activity.saveDraft();
		                	activity.removeSendingBubbles();
		                    break;
		                case SmsManager.RESULT_ERROR_RADIO_OFF:
		                	activity.makeToast("Radio off.");
		                	activity.saveDraft();
		                	activity.removeSendingBubbles();
		                    break;
		            }
		        }
	}

	/**
	 * Response handler of performAPIGet: failures count toward tried and schedule a full reload
	 * five seconds later while tried is below 3; a success body is parsed by a new
	 * ResponseProcessor.
	 */
	private static class ConversationFetchHandler extends AsyncHttpResponseHandler {
		final AdHocSendingActivity activity;
		ConversationFetchHandler(AdHocSendingActivity activity)
		{
			this.activity = activity;
		}
		public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {
		    String response = activity.utils.Stringify(errorResponse);
			activity.tried++;
	        Toast tost = Toast.makeText(activity.getApplicationContext(),
	            "Network error.", Toast.LENGTH_LONG);
	        tost.setGravity(Gravity.CENTER, 0, 0);
	        // Only the first failure shows the toast; later ones stay silent.
	        if(!activity.hasTried)
	        {
					activity.hasTried = true;
				tost.show();
	        }
			activity.getEnd = System.currentTimeMillis();
			activity.clm.log(CircularLogManager.FILTER_WARNING, "Getting conversation messages..FAILED! Network error: "+response, CircularLogManager.GETMESSAGES_CODE,0,activity.getEnd-activity.getStart);
			activity.runnableF = new ConversationFetchRetry(this);
			activity.getHandlerF.removeCallbacks(activity.runnableF);
			// tried reaches 1, 2 and 3 over successive failures, so at most two retries follow the
			// first failed fetch.
			if(activity.tried<3)
			activity.getHandlerF.postDelayed(activity.runnableF, 5000);
		}

		/**
		 * A new task each time, as an AsyncTask instance runs only once; from API 11 execute()
		 * runs tasks one after another, so the thread pool is used there instead.
		 */
		public void onSuccess(int statusCode, Header[] headers, byte[] resp) {
		    String response = activity.utils.Stringify(resp);
		
			try
			{
				if(activity.isHoneycomb())
				{
					activity.new ResponseProcessor().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,response);
				}
				else
				{
					activity.new ResponseProcessor().execute(response);
				}
			
			}
			catch(Exception e)
			{
				if(activity.isHoneycomb())
				{
					activity.new ResponseProcessor().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,response);
				}
				else
				{
					activity.new ResponseProcessor().execute(response);
				}
			}
		}

		private static class ConversationFetchRetry implements Runnable {
			final ConversationFetchHandler parent;
			ConversationFetchRetry(ConversationFetchHandler parent)
			{
				this.parent = parent;
			}
			public void run()
			{
				parent.activity.generateOMTThread();
			}
		}
	}

	/**
	 * Saves the message box text as a draft on every change, under "omtdraft" plus the user name
	 * for REG contacts and "omtdraft" plus the mobile for others; commit() writes it at once.
	 */
	private static class DraftWatcher implements TextWatcher {
		final AdHocSendingActivity activity;
		DraftWatcher(AdHocSendingActivity activity)
		{
			this.activity = activity;
		}
		public void onTextChanged(CharSequence s, int start, int before, int count) 
		{
			activity.s_global = s.toString();
			contactModel cm = 
					databank.getInstance(activity.getApplication()).getCurrentContact();
			if(cm.getType().equalsIgnoreCase("REG"))
			{
				activity.editor.putString("omtdraft"+cm.getUserName(), s.toString());			
				}
			else
			{
				activity.editor.putString("omtdraft"+cm.getMobile(), s.toString());
			}
			activity.editor.commit();
		}     

		public void beforeTextChanged(CharSequence s, int start, int count, int after) 
		{
		
		}

		public void afterTextChanged(Editable s) 
		{

		}
	}

	/**
	 * Draws the chat for the current contact, then shows frameLayout3 and hides frameLayout2.
	 */
	private static class ShowChatRunnable implements Runnable {
		final AdHocSendingActivity activity;
		ShowChatRunnable(AdHocSendingActivity activity)
		{
			this.activity = activity;
		}
		public void run()
		{
			activity.drawChat();
			RelativeLayout fl3 = (RelativeLayout) activity.findViewById(R.id.frameLayout3);
		    RelativeLayout fl2 = (RelativeLayout) activity.findViewById(R.id.frameLayout2);
		    fl3.setVisibility(View.VISIBLE);
		    fl2.setVisibility(View.GONE);
		}
	}
}
