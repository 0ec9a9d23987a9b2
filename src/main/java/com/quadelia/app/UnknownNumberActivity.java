/*
 * Shows a searchable list of stored contacts. When a contact is picked, or a bare number is typed,
 * it stores that contact in databank and opens chatActivity with the typed message. It also
 * carries the chat-thread machinery for one contact, which merges three sources into the shared
 * chats list: the local ChatDatabase copy (GetChatsFromDatabase), the server's message pages
 * (performAPIGet, ConversationFetchHandler and ResponseProcessor, with getMoreMessages and
 * getRecentMessages paging through seekTop and seekBottom), and the phone's SMS inbox and sent box
 * (generateSMSThread, getSMSThread). Rebuilds put a "separator" row before each new day and
 * chatAdapter renders chats directly, while the parsing tasks copy pageSession when they start and
 * drop their results if onResume has since replaced it. Outgoing text goes either to the server
 * (sendOnlineMessage) or through SmsManager (sendSMS), with a "mepending" row shown until a reload
 * replaces it.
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
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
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
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.quadelia.customclasses.OmtEditText;
import com.quadelia.database.ChatDatabase;
import com.quadelia.database.ContactsDatabase;
import com.quadelia.database.ConversationDatabase;
import com.quadelia.database.InboxDatabase;
import com.quadelia.database.LoginManager;
import com.quadelia.database.NotificationsDatabase;
import com.quadelia.database.OmtContactsDatabase;
import com.quadelia.database.SessionManager;
import com.quadelia.database.conversations;
import com.quadelia.models.Conversation;
import com.quadelia.models.chatModel;
import com.quadelia.models.contactModel;
import com.quadelia.services.ApiReportUploader;
import com.quadelia.singletons.databank;
import com.quadelia.utilities.CircularLogManager;
import com.quadelia.utilities.CustomExceptionHandler;
import com.quadelia.utilities.Log;
import com.quadelia.utilities.RoundedAvatarDrawable;
import com.quadelia.utilities.SimpleGestureFilter;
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

/**
 * NewApi lint checks are suppressed for the whole class; newer calls such as executeOnExecutor and
 * invalidateOptionsMenu are guarded at run time by isHoneycomb checks, try blocks or a
 * NoSuchMethodError catch.
 */
@SuppressLint("NewApi")
public class UnknownNumberActivity extends Activity implements SimpleGestureFilter.SimpleGestureListener {

    /**
     * Dialog reused by sendMenu and callMenu; each call replaces it, and the send and call buttons
     * dismiss whichever dialog is current.
     */
    Dialog myDialog;
    /**
     * Single alert slot shared by showError and downloadPrompt; onPause and onDestroy dismiss it
     * so no dialog outlives the window.
     */
    AlertDialog alert;

    /*UI Elements*/
    TextView Gstatus;  EditText gmess;   OmtEditText Gsearch;
    /**
     * procImage shows a frame animation while requests run, and the callbacks hide it with GONE;
     * ball is the contact's online dot that stillOnline sets.
     */
    ImageView myAnimation, callbutton, ball;

    /**
     * Built in onCreate and fed every touch from dispatchTouchEvent; swipes arrive in onSwipe.
     */
    private SimpleGestureFilter detector;  // Gesture detector

    /**
     * resumeRunnable restores a row's status text 5 s after a tap, fetchRunnable loads contacts
     * and sendRunnable holds the latest delayed send; each is replaced on every use, so
     * removeCallbacks only reaches the most recent one.
     */
    Runnable resumeRunnable, fetchRunnable, sendRunnable;
    /**
     * Last row bound by chatAdapter.getView; the scroll listener reads it to tell whether the
     * oldest loaded server message is on screen.
     */
    chatModel thischatG;  // Selected ConversationG

    ContactSearchAdapter csa; // Contact Search Adapter
    ProgressDialog pd;

    /**
     * userType picks the thread builder in drawChat and the send path in sendMsg(): "REG" uses the
     * server, while "LOCAL" and "LOCALFAVORITE" use SMS. herId keys the conversation counter in
     * sendMsg(String), which skips it when null.
     */
    String userType, herId, myId;


    /*
     *
     * Shared Preferences Variables
     */
    SharedPreferences preferences;
    /**
     * Editor on the "settings" preferences; every write here is followed by commit, so the value
     * is stored before the next read.
     */
    SharedPreferences.Editor editor;

    /*
     * Latest Search Adapters
     */
    ListView chatList;
    /**
     * chatAdapter is backed by the chats list itself, so changing chats and calling
     * notifyDataSetChanged is enough to redraw.
     */
    ArrayAdapter<chatModel> chatadapter;
    /**
     * Position of the row most recently bound by chatAdapter.getView, compared with the visible
     * range in onScroll.
     */
    int chatlistposition;
    /*
     *  Variables.
     */
    BroadcastReceiver receiver; // Pubnub BroadCast Receiver
    /**
     * Static, so it reflects whichever instance last ran onStart or onStop; showError and
     * downloadPrompt show their dialogs only while it is true.
     */
    static boolean active = false;

    LoginManager lm;

    /*Databases*/
    conversations db;
    /**
     * Assigned in drawChatList and in GetChatsFromDatabase.doInBackground; removeSendingBubbles
     * and ChatDatabaseUpdater use it, so one of those must have run first.
     */
    ChatDatabase cm;
    SessionManager sm;
    /**
     * Shown first; drawOfflineChatList later swaps chatadapter in.
     */
    contactsAdapter contactsadapter;
    /**
     * Both receivers are created once in onCreate and registered by setSMSReceiver; onPause and
     * onDestroy unregister them inside try blocks because unregistering a receiver that is not
     * registered throws IllegalArgumentException.
     */
    SMSListener textListen;
    SMSDeliveredListener deliveryListen;
    /**
     * intentFilter2 and intentFilterD are built in onCreate; filter is rebuilt on every onResume
     * for the push broadcast.
     */
    IntentFilter intentFilter2, intentFilterD, filter;
    /**
     * Registered for the SMS_DELIVER actions; its onReceive does nothing, and delivery results of
     * sent texts go to the receiver that sendSMS registers.
     */
    public class SMSDeliveredListener extends BroadcastReceiver {
        private SharedPreferences preferences;

        @Override
        public void onReceive(Context context, Intent arg1) {

        }
    }
    /**
     * Scratch list refilled by generateSMSThread and getSMSThread; getSMSThread returns this same
     * list, so callers copy it at once with addAll before another call clears it.
     */
    private List<chatModel> SMSchats = new ArrayList<chatModel>();
    /**
     * Copy of chats that removePendingChats filters while it refills chats in place.
     */
    private List<chatModel> pendingchats = new ArrayList<chatModel>();
    /**
     * Rows built by ResponseProcessor on a worker thread and copied into chats in its
     * onPostExecute.
     */
    private List<chatModel> RPchats = new ArrayList<chatModel>();
    /**
     * Rows built by GetMoreMessagesTask; cleared at the start of each run.
     */
    private List<chatModel> GMchats = new ArrayList<chatModel>();
    /**
     * All contacts, those from OmtContactsDatabase followed by those from ContactsDatabase, loaded
     * by fetchRunnable.
     */
    private List<contactModel> contacts = new ArrayList<contactModel>();
    /**
     * Subset of contacts that match the search text; contactsAdapter and the click handler read it
     * whenever the trimmed search text is non-empty.
     */
    private List<contactModel> contactsFiltered = new ArrayList<contactModel>();
    /**
     * Used for Stringify on response bodies in the HTTP callbacks.
     */
    databank utils = databank.getInstance(this.getApplication());
    /**
     * Regenerated at the start of every onResume; the parsing tasks copy it in onPreExecute and
     * apply their result only if the value still matches.
     */
    String pageSession = "";
    /* PageSession: A random word identifying the current page session. */
    String getSession = "";

    /**
     * Latest message-box text seen by DraftWatcher.
     */
    String s_global ="";
    /**
     * Cleared on each search keystroke; while false, numeric search text on Done or a focus change
     * is treated as a raw number.
     */
    Boolean hasSelected = false;
    /**
     * message_id of the first row in the latest server page; when the last bound row carries this
     * id, onScroll asks for an older page.
     */
    String edge = "";
    /**
     * Becomes the via of pending rows added by setSendingBubble and sendOnlineMessage, either
     * "sms" or "omt", which chatAdapter uses to pick the bubble drawable.
     */
    String sendmode = "";
    chatModel currentChat;
	/**
	 * Text of the last send attempt; it is kept until success so saveDraft and the failure
	 * handlers can put it back into the message box.
	 */
	String globalQuery = "";
    private List<chatModel> outgoingchats = new ArrayList<chatModel>();
    /**
     * Field instances that onPause checks and cancels; the same task types are also started as new
     * instances elsewhere.
     */
    ResponseProcessor RP = new ResponseProcessor();
    GetChatsFromDatabase gcfd = new GetChatsFromDatabase();
    ChatDatabaseUpdater cdu = new ChatDatabaseUpdater();
    /**
     * Rows on screen in display order; passed to chatAdapter's constructor, so it is the adapter's
     * own list. A row's owner is a user name, "me", "other", "mepending" or "separator".
     */
    List<chatModel> chats = new ArrayList<chatModel>();
    @Override
    public void onStart()
    {
        super.onStart();
        // Paired with onStop to keep the static active flag in step with visibility.
        active = true;

    }
    @Override
    public void onStop()
    {
        super.onStop();
        active = false;

    }
    @Override
    protected void onPause() {
        super.onPause();
        // The field tasks are cancelled only while running; cancel(true) interrupts
        // doInBackground, and a cancelled AsyncTask gets onCancelled instead of onPostExecute.
        if(RP.getStatus().equals(AsyncTask.Status.RUNNING))
            RP.cancel(true);
        if(gcfd.getStatus().equals(AsyncTask.Status.RUNNING))
            gcfd.cancel(true);
        if(cdu.getStatus().equals(AsyncTask.Status.RUNNING))
            cdu.cancel(true);
        // ApiReportUploader is started every time the screen pauses.
        Intent ea = new Intent(getApplication(), ApiReportUploader.class);
        startService(ea);
        // Dismissed here so the alert window does not outlive the activity's window.
        if(alert!=null) alert.dismiss();

        // Each unregister is wrapped because any of the three may never have been registered, and
        // unregisterReceiver throws for an unknown receiver.
        try{
            unregisterReceiver(textListen);}catch(Exception e){}
        try {
            unregisterReceiver(deliveryListen);}catch(Exception e){}
        try {
            unregisterReceiver(receiver);}catch(Exception e){}
    }
    /**
     * Up to six numbers offered for SMS sending and calling; a slot counts as present when its
     * trimmed length is above zero, and all six are also cleared from NotificationsDatabase.
     */
    String sim1="", sim2="", sim3="", sim4="", sim5="", sim6="";
    /**
     * hasTried limits the network-error toast to one showing; tried counts failed conversation and
     * recent fetches together and stops their retries at three.
     */
    Boolean hasTried = false; int tried = 0;
    /***************************** Private Variables ***************************************/
    Handler resumeHandler = new Handler();
    Handler fetchHandler = new Handler();
    Handler sendHandler = new Handler();


    Runnable runnable;
    Boolean hasGetMessage = false;
    /**
     * Timeout in milliseconds for clientDefault in performAPIGet; the other clients set 5000
     * directly.
     */
    final int TIMEOUT = 5000;
    Handler getHandler = new Handler();
    Runnable runnable2;
    Handler getHandler2 = new Handler();
    Runnable runnableF;
    Handler getHandlerF = new Handler();

    /**
     * Start and end times in milliseconds for each request kind; their differences are written to
     * CircularLogManager.
     */
    long getStart = 0, getEnd= 0,
            getRecentStart= 0, getRecentEnd= 0,
            getMoreStart= 0, getMoreEnd= 0,
            sendStart= 0, sendEnd= 0;


    String updateVersion = "";
    String updateFilename = "";
    /**
     * Circular log built with this activity; onResume calls init before the first log entry.
     */
    CircularLogManager clm = new CircularLogManager(this);

    /**
     * True from the start of sendOnlineMessage until its success callback; while true,
     * ResponseProcessor skips rebuilding its rows.
     */
    Boolean hasSent = false;
    /**
     * Set when ResponseProcessor has applied a response; onResume resets it.
     */
    Boolean hasFetched = false;
    /**
     * Target and text of the last SMS; SmsSentReceiver writes both into the sent box after a
     * successful send.
     */
    String contactPhoneSent = "";
    String messageSent = "";
    /**
     * Signed-in user name; chatAdapter treats rows owned by it as outgoing.
     */
    String myusername = "";
    /**
     * One client per request kind, so cancelRequests on one leaves the others running: client
     * sends, client2 loads older pages, client3 recent ones, clientDefault the conversation, and
     * the rest serve presence, version, notification and read checks.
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
     * Counts how often chatAdapter binds position 0; onResume resets it.
     */
    int hasInit = 0;
    /**
     * Set by GetMoreMessagesTask once it has parsed an older page.
     */
    Boolean hasTurnBack = false;
    /**
     * Set after getRecentMessages applies a page; onResume resets it.
     */
    Boolean tooSoon = false;
    /**
     * Set when a server page comes back empty; onScroll and getMoreMessages stop asking for older
     * pages once it is true.
     */
    Boolean maxed = false;
    /**
     * Paging window over server message ids. seekTop is the lowest id loaded and starts at
     * 999999999, so the first page's id replaces it; seekBottom is the highest and starts at 0;
     * seekRange is the page size sent in the URL.
     */
    int seekTop=999999999;
    int seekBottom=0;
    int seekRange = 10;
    /**
     * Text shared into the activity through EXTRA_TEXT; onCreate copies it into the message box.
     */
    String PassedText = "";

    /***************************** Activity Setup ***************************************/
    protected void onResume() {
        // Session Handler
        pageSession = generateRandomWord();

        // Benchmarking Log
        long resumeStart = System.currentTimeMillis();


        // A new pageSession is drawn before anything else, so tasks started under the previous one
        // discard their results.
        super.onResume();

        // clm must be initialised before any log call later in this resume.
        clm.init(); lm = new LoginManager(getApplication()); lm.init();

        // Validate User
        if(!(lm.isSignedIn())){
            // finish only schedules the close; the rest of onResume still runs for a signed-out
            // user.
            finish();
        }

        // Notification id 1 is the one this screen clears at every point where it cancels a
        // notification.
        CancelNotification(this, 1);

        // Exception Handling
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler)) {
            // Installed only when the current default handler is of another type, so repeated
            // resumes keep the first CustomExceptionHandler instead of replacing it.
            Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler("/mnt/sdcard", "", this));
        }

        // Show app version in title
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // The window title shows the package's version name; a missing package only prints the
            // stack trace.
            this.setTitle("Quadelia v" + pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }

        // Initialize Resources
        seekTop=999999999;seekBottom=0; seekRange = 10;
        // Paging and send state start over on each resume, so a returning user reloads from the
        // newest page.
        hasInit = 0;  hasSent = false;hasFetched = false;tooSoon = false;
        // Clears the getMoreMessages re-entry guard, so a request dropped while paused cannot keep
        // older pages blocked.
        editor.putString("tracing", "false"); editor.commit();

        // LoginManager is rebuilt here with the activity context after the application-context one
        // above; myusername is read from this one.
        lm = new LoginManager(this); lm.init(); myusername = lm.getUsername();
        // databank is asked to validate the stored session with this activity on every resume.
        databank.getInstance(this.getApplication()).validateSession(this);

        // ----------------------------- Reciever Filter -------------------------------------------------------- //
        filter = new IntentFilter();
        // Only this custom action reaches the receiver.
        filter.addAction("TXTXT.NEWNOTI");
        // The receiver is built here on each resume for the push path's broadcast; chatActivity
        // registers it while a chat is shown and onPause unregisters it.
        receiver  = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("[BROADCAST]","[BROADCAST.Chat] Received!");
                // Broadcasts arrive on the main thread; pubnubCallback still posts its work
                // through runOnUiThread.
                pubnubCallback();
            }
        };

        // Log Benchmarking
        long resumeEnd = System.currentTimeMillis();
        // Elapsed milliseconds times 0.001 gives seconds, e.g. 250 ms is logged as 0.25.
        Log.e("CHATACTIVITY",
                "CACTIVITY:OnResume Took : " + (float)((resumeEnd-resumeStart)*.001));

    }

    protected void onDestroy() {
        // Pending requests of every client tied to this context are cancelled with interruption,
        // including the shared databank client, whose requests are keyed by the application
        // context.
        client.cancelRequests(this, true); client2.cancelRequests(this, true);
        client3.cancelRequests(this, true); clientDefault.cancelRequests(this, true);
        clientStillOnline.cancelRequests(this, true); clientCheck.cancelRequests(this, true);
        clientNoti.cancelRequests(this, true); databank.getInstance(getApplication()).client.cancelRequests(this.getApplication(), true);

        if(alert!=null) alert.dismiss();

        // textListen and deliveryListen may already be unregistered after onPause, so failures are
        // ignored.
        try{
            unregisterReceiver(textListen);}catch(Exception e){}
        try {
            unregisterReceiver(deliveryListen);}catch(Exception e){}
        // Removes the pending notification-clear, presence-check and retry runnables so none of
        // them fires after destroy.
        getHandler.removeCallbacks(runnable); getHandler2.removeCallbacks(runnable2);
        getHandlerF.removeCallbacks(runnableF);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu items for use in the action bar
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.optionsmenu, menu);

        // The menu title follows the stored "sync" setting: "on" in any case offers disabling, and
        // any other value, including a missing key, offers enabling.
        SharedPreferences v1 = getSharedPreferences("settings", 0);
        MenuItem mnuPageIndex = menu.findItem(R.id.allowsync);
        if(v1.getString("sync","").equalsIgnoreCase("on")){
            mnuPageIndex.setTitle("Disable Contact Sync");
        }
        else{
            mnuPageIndex.setTitle("Enable Contact Sync");
        }

        return super.onCreateOptionsMenu(menu);
    }

    @SuppressLint("NewApi")
    public boolean onOptionsItemSelected(MenuItem item) {
        new LoginManager(this);
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            // The new-message item behaves exactly like Back.
            case R.id.newmessage:
                onBackPressed();
                return true;
            case R.id.addcontact:

                Intent addIntent = new Intent(this, addContactActivity.class);
                startActivity(addIntent);
                overridePendingTransition(R.anim.leftorightend, R.anim.rightoleftend);
                // addContactActivity replaces this screen, while editprofile below keeps it on the
                // back stack.
                finish();
                return true;
            case R.id.editprofile:
                Intent editIntent = new Intent(this, editProfileActivity.class);
                startActivity(editIntent);
                overridePendingTransition(R.anim.leftorightend, R.anim.rightoleftend);
                return true;
            case R.id.allowsync:
                SharedPreferences v2 = getSharedPreferences("settings",0);
                SharedPreferences.Editor edit = v2.edit();
                // Toggles between "on" and "off"; a missing value counts as off, so the first tap
                // turns sync on.
                if(v2.getString("sync","").equalsIgnoreCase("on")){
                    edit.putString("sync","off"); edit.commit();
                }
                else{
                    edit.putString("sync", "on"); edit.commit();
                }
                try{
                    // Rebuilds the menu so onCreateOptionsMenu reads the setting again; platforms
                    // without the method restart the activity instead.
                    invalidateOptionsMenu();
                }
                catch(NoSuchMethodError n){
                    finish();
                    startActivity(getIntent());
                }

                return true;
            case R.id.signout:
                // Clears the task and opens MainActivity with TRIGGER set to SIGNOUT.
                Intent intent2 = new Intent(this,MainActivity.class);
                intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent2.putExtra("TRIGGER", "SIGNOUT");
                startActivity(intent2);
                overridePendingTransition(R.anim.leftorightend, R.anim.rightoleftend);
                finish();

                return true;
        }
        // Items not listed above are also reported as handled.
        return true;
    }
    public void onBackPressed() {
        // Only the send and fetch clients are cancelled before leaving; the other clients are
        // cancelled in onDestroy.
        client.cancelRequests(this, true); client2.cancelRequests(this, true);
        client3.cancelRequests(this, true); clientDefault.cancelRequests(this, true);

        this.finish();
        overridePendingTransition(R.anim.leftorightend,R.anim.rightoleftend);
    }
    //Contact Details

    public void showContactDetails(){
        databank.getInstance(this.getApplication()).getCurrentContact();
        // viewProfileActivity is opened without extras, with the current contact held in databank.
        Intent myIntent = new Intent(UnknownNumberActivity.this, viewProfileActivity.class);
        startActivity(myIntent);
        overridePendingTransition(R.anim.leftoright, R.anim.rightoleft);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Reads EXTRA_TEXT from the launching intent; with no extras the NullPointerException is
        // swallowed and PassedText keeps its empty value.
        try{
            Bundle bndl = getIntent().getExtras();
            PassedText = bndl.getString("android.intent.extra.TEXT");
            Log.e("BUNDLE","BUNDLE:"+bndl.getString("android.intent.extra.TEXT"));
        }catch(Exception e){

        }catch(Error e){

        }
        // hasPermanentMenuKey is missing before API 14; the NoSuchMethodError is caught and the
        // default true is kept.
        Boolean hasPermanentMenuKey = true;
        try {
            hasPermanentMenuKey = ViewConfiguration.get(this)
                    .hasPermanentMenuKey();
        } catch (NoSuchMethodError e) {
        }

        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        long createStart = System.currentTimeMillis();
        super.onCreate(savedInstanceState);

        setContentView(R.layout.messageeditor);
        // Preferences must be ready before the listeners below and before onResume, which writes
        // "tracing" through editor.
        preferences = this.getSharedPreferences("settings", 0);
        editor = preferences.edit();
        myAnimation = (ImageView) this.findViewById(R.id.procImage);
        // An alpha of 150 out of 255 makes the spinner partly transparent.
        myAnimation.setAlpha(150);
        myAnimation.setVisibility(View.GONE);
        // The ImageView's drawable must be an AnimationDrawable in the layout, or this cast
        // throws.
        final AnimationDrawable myAnimationDrawable = (AnimationDrawable) myAnimation
                .getDrawable();
        hasTurnBack = false;
        gmess = null;
        gmess = (EditText) this.findViewById(R.id.text);
        // Shared text is preloaded only when it is neither null nor empty.
        if(PassedText != null && !PassedText.equalsIgnoreCase("")){
            gmess.setText(PassedText);
        }


        Gsearch = (OmtEditText) this.findViewById(R.id.sendto);
        Gsearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // Search results read from the top, so transcript scrolling and bottom
                    // stacking, which suit chat rows, are switched off.
                    chatList.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
                    chatList.setStackFromBottom(false);
                    // Empty text shows the full contacts list again, because contactsAdapter
                    // switches lists on the text length, and hides the clear icon.
                    if (s.length() == 0) {
                        contactsadapter.notifyDataSetChanged();
                        Gsearch.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    } else {
                        // Non-empty text shows the x icon on the right; tapping it clears the
                        // field through the drawable click listener.
                        Drawable xdraw = getApplicationContext().getResources().getDrawable(
                                R.drawable.xdraw);
                        Gsearch.setCompoundDrawablesWithIntrinsicBounds(null, null, xdraw, null);
                        // Case-insensitive substring match, tried on first name, last name, mobile
                        // and user name in that order; the else-if chain adds each contact at most
                        // once. Example: "ann" matches the first name "Joanne".
                        contactsFiltered.clear();
                        for (contactModel i : contacts) {
                            if (i.getFirstName().toString().toLowerCase()
                                    .contains(s.toString().toLowerCase())) {
                                contactsFiltered.add(i);
                            } else if (i.getLastName().toString().toLowerCase()
                                    .contains(s.toString().toLowerCase())) {
                                contactsFiltered.add(i);
                            } else if (i.getMobile().toString().toLowerCase()
                                    .contains(s.toString().toLowerCase())) {
                                contactsFiltered.add(i);
                            } else if (i.getUserName().toString().toLowerCase()
                                    .contains(s.toString().toLowerCase())) {
                                contactsFiltered.add(i);
                            }
                        }
                        contactsadapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {

                }

            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
                // Any edit clears the selection flag, so the typed text is again treated as a raw
                // number on Done.
                hasSelected = false;

            }

        });
        Gsearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only Done with unselected, numeric text starts a chat with the typed number; the
                // handler returns false either way, so the editor keeps its default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (!hasSelected && isNumeric(Gsearch.getText().toString())) {

                        ContactsDatabase cd = new ContactsDatabase(getApplication());
                        cd.init();

                        OmtContactsDatabase omtcd = new OmtContactsDatabase(getApplication());
                        // isNumeric uses Double.parseDouble, so text like "+639171234567" passes,
                        // while numbers with inner spaces or dashes fail the check above and never
                        // reach this point.
                        String address = Gsearch.getText().toString();
                        Log.e("INBOXCLICK", "INBOXCLICK.address:" + address);
                        // Keep the last ten digits of the typed number and prefix them with 0
                        String phoneNumber = reverseIt(address).replace(" ", "").replace("+", "");
                        String raw = reverseIt(address).replace(" ", "").replace("+", "");

                        // Worked example: "+639171234567" reverses and drops "+" to
                        // "765432171936"; its first ten characters "7654321719" reverse back to
                        // "9171234567", and the 0 prefix gives "09171234567".
                        if (phoneNumber.length() > 10) {
                            phoneNumber = phoneNumber.substring(0, 10);
                        }
                        if (phoneNumber.length() >= 10) {
                            phoneNumber = "0" + reverseIt(phoneNumber);
                        } else {
                            // Shorter input is only reversed back, e.g. "12345" stays "12345".
                            phoneNumber = reverseIt(phoneNumber);
                        }

                        // Short or non-numeric results lose their leading zeros; the lookahead
                        // keeps one zero, so "00123" becomes "123" and "000" becomes "0".
                        if (phoneNumber.length() >= 10 && isNumeric(phoneNumber)) {

                        } else {
                            phoneNumber = phoneNumber.replaceFirst("^0+(?!$)", "");
                        }
                        if (raw.length() > 12) {

                        }
                        if (!isNumeric(address)) {
                        }
                        // The app's own contacts are searched first with the normalised number;
                        // the phone contacts are tried only when that search finds nothing.
                        contactModel orphan = omtcd.getContactByMobile(databank.getInstance()
                                .normalizeNumber(UnknownNumberActivity.this, phoneNumber));
                        if (orphan == null) {
                            orphan = cd.getContactByNumber(databank.getInstance()
                                    .normalizeNumber(UnknownNumberActivity.this, phoneNumber));
                        }
                        Log.e("INBOXCLICK", "INBOXCLICK.user:" + orphan.getFirstName());
                        // A contact whose first name is "deleted" is swapped for a new
                        // contactModel built from the normalised number and the typed address.
                        if (orphan.getFirstName().trim().equalsIgnoreCase("deleted")) {
                            Log.e("INBOXCLICK", "INBOXCLICK.deleted");
                            orphan = new contactModel(phoneNumber, phoneNumber, phoneNumber, "",
                                    "NA", "", "", "NA", "LOCAL", phoneNumber, address, "NA", "NA",
                                    "NA");
                        }
                        // initializeUser starts chatActivity and finishes this screen.
                        initializeUser(orphan);
                    }
                }
                return false;
            }
        });
        // Runs both when the field gains focus and when it loses it, since hasFocus is not
        // checked.
        Gsearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasSelected && isNumeric(Gsearch.getText().toString())) {
                    ContactsDatabase cd = new ContactsDatabase(getApplication());
                    cd.init();
                    String address = Gsearch.getText().toString();
                    Log.e("INBOXCLICK", "INBOXCLICK.address:" + address);
                    // Same last-ten-digit rule as the Done handler above.
                    String phoneNumber = reverseIt(address).replace(" ", "").replace("+", "");
                    String raw = reverseIt(address).replace(" ", "").replace("+", "");

                    if (phoneNumber.length() > 10) {
                        phoneNumber = phoneNumber.substring(0, 10);
                    }
                    if (phoneNumber.length() >= 10) {
                        phoneNumber = "0" + reverseIt(phoneNumber);
                    } else {
                        phoneNumber = reverseIt(phoneNumber);
                    }

                    if (phoneNumber.length() >= 10 && isNumeric(phoneNumber)) {

                    } else {
                        phoneNumber = phoneNumber.replaceFirst("^0+(?!$)", "");
                    }
                    if (raw.length() > 12) {

                    }
                    if (!isNumeric(address)) {
                    }
                    // Unlike the Done path, this looks only in the phone contacts and passes the
                    // number without normalizeNumber.
                    contactModel orphan = cd.getContactByNumber(phoneNumber);
                    Log.e("INBOXCLICK", "INBOXCLICK.user:" + orphan.getFirstName());
                    if (orphan.getFirstName().trim().equalsIgnoreCase("deleted")) {
                        Log.e("INBOXCLICK", "INBOXCLICK.deleted");
                        orphan = new contactModel(phoneNumber, phoneNumber, phoneNumber, "", "NA",
                                "", "", "NA", "LOCAL", phoneNumber, address, "NA", "NA", "NA");
                    }
                    initializeUser(orphan);
                }
            }
        });

        // Created before the list is set up, so the search watcher and the item click handler can
        // use it.
        contactsadapter = new contactsAdapter();
        Gsearch.setDrawableClickListener(new OmtEditText.DrawableClickListener() {
            @Override
            public void onClick(OmtEditText.DrawableClickListener.DrawablePosition target) {

                switch (target) {
                    case RIGHT:
                        // Only the right-hand x drawable clears the search text; other positions
                        // are ignored.
                        Gsearch.setText("");
                        break;

                    default:
                        break;
                }
            }

        });

        // Starting the animation is posted so it runs once the view is attached, since an
        // AnimationDrawable started during onCreate may not animate.
        myAnimation.post(new Runnable() {

            @Override
            public void run() {
                myAnimationDrawable.start();
            }
        });
        // Tapping the avatar, or the name below, opens the contact profile.
        ImageView avatar = (ImageView) findViewById(R.id.imageView1);
        avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("VIEWPROFILE", "showContactDetails();");
                showContactDetails();
            }
        });
        ball = (ImageView) findViewById(R.id.imageView2);
        // These receivers are registered only when setSMSReceiver runs.
        textListen = new SMSListener();
        deliveryListen = new SMSDeliveredListener();
        // These filters are registered by setSMSReceiver while a chat is open.
        intentFilter2 = new IntentFilter("SMS_RECEIVED");
        intentFilter2.addAction("android.provider.Telephony.SMS_RECEIVED");

        intentFilterD = new IntentFilter("SMS_DELIVER");
        intentFilterD.addAction("android.provider.Telephony.SMS_DELIVER");

        sm = new SessionManager(UnknownNumberActivity.this);
        // Conversation counters used by sendMsg(String).
        db = new conversations(UnknownNumberActivity.this);
        db.init();

        // SimpleGestureFilter gets the activity both as context and as listener; onSwipe and
        // onDoubleTap below receive its events.
        detector = new SimpleGestureFilter(this, this);

        Button button2 = (Button) findViewById(R.id.button2);
        button2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The back button closes this screen with the leaving animation.
                finish();
                overridePendingTransition(R.anim.leftorightend, R.anim.rightoleftend);
            }
        });

        RelativeLayout layout1 = (RelativeLayout) this.findViewById(R.id.frameLayout2);
        chatList = (ListView) this.findViewById(R.id.listView1);
        chatList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView arg0, int arg1) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                // thischatG is the row chatAdapter bound last; if its id equals edge, the oldest
                // loaded server message has just been drawn.
                if (thischatG != null) {
                    if (thischatG.getMid().equalsIgnoreCase(edge)) {
                        // The position must fall inside the visible window from firstVisibleItem
                        // to firstVisibleItem + visibleItemCount, e.g. 0 to 8 when item 0 is first
                        // and 8 rows are visible.
                        if (chatlistposition >= firstVisibleItem
                                && chatlistposition <= firstVisibleItem + visibleItemCount) {
                            // maxed stops paging once the server returned an empty page;
                            // getMoreMessages also guards itself against overlapping calls.
                            if (!maxed) {
                                getMoreMessages();
                                Log.e("GETOLDER", "GETOLDER.getMoreMessages();");
                            }
                        }
                    }

                }
            }

        });
        chatList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter's class tells the two modes apart: contact list or chat rows.
                if (chatList.getAdapter().getClass() == contactsAdapter.class) {
                    contactModel thiscontact;
                    // The position indexes contacts or contactsFiltered, matching what
                    // contactsAdapter showed for the same search text.
                    if (Gsearch.getText().toString().trim().equalsIgnoreCase("")) {
                        thiscontact = contacts.get(position);
                    } else {
                        thiscontact = contactsFiltered.get(position);
                    }
                    // Separator rows are section headers and open nothing.
                    if (!thiscontact.getType().equalsIgnoreCase("SEPARATOR")) {
                        databank.getInstance(getApplication()).setActiveContact(thiscontact.getName());
                        databank.getInstance(getApplication()).setCurrentContact(thiscontact);
                        // The contact, its name and list position are handed over through
                        // databank, and chatActivity also receives the typed message as MSG.
                        databank.getInstance(getApplication()).setPosition(position);
                        Intent myIntent = new Intent(UnknownNumberActivity.this, chatActivity.class);
                        myIntent.putExtra("MSG", gmess.getText().toString());
                        startActivity(myIntent);
                        // No transition animation, and this screen finishes so Back from the chat
                        // skips it.
                        overridePendingTransition(0, 0);
                        finish();
                    }
                } else {
                    // textView2 holds the row's status label, "Sent" or "Seen".
                    Gstatus = (TextView) view.findViewById(R.id.textView2);
                    // Tapping a "Sent" row only cancels a pending label restore.
                    if (Gstatus.getText().toString().toLowerCase().equalsIgnoreCase("sent")) {
                        try {
                            resumeHandler.removeCallbacks(resumeRunnable);
                        } catch (Exception e) {

                        }
                    } else {
                        // Rows without a usable read time (empty, "na" or "null") keep their label
                        // unchanged.
                        if (chats.get(position).getReadtime() != null) {
                            String rt = chats.get(position).getReadtime();
                            if (rt.length() == 0 || rt == null || rt.toLowerCase().equalsIgnoreCase("na") || rt.toLowerCase().equalsIgnoreCase("null")) {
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

                        // Only fadeIn goes into the AnimationSet, so the label fades in over 1300
                        // ms.
                        animation.addAnimation(fadeIn);
                        Gstatus.setAnimation(animation);
                        // Length 4 means the label still reads "Seen"; it is then expanded to
                        // "Seen " plus the formatted read time, and a formatting error falls back
                        // to plain "Seen".
                        if (Gstatus.length() == 4) {

                            if (sameDay(chats.get(position).getTimestamp().toString(), chats.get(position).getReadtime())) {
                                try {
                                    Gstatus.setText("Seen " + convertoToReadTimeReadable(chats.get(position).getReadtime()));
                                } catch (Exception e) {
                                    Gstatus.setText("Seen");
                                }
                            } else {
                                try {
                                    Gstatus.setText("Seen " + convertoToReadTimeReadable(chats.get(position).getReadtime()));
                                } catch (Exception e) {
                                    Gstatus.setText("Seen");
                                }
                            }

                        } else {
                            // A label already longer than four characters is put back to "Seen".
                            Gstatus.setText("Seen");
                        }

                        // After 5000 ms the list is redrawn, so getView writes the short status
                        // back, with a 300 ms fade-in on the label.
                        resumeRunnable = new Runnable() {
                            @Override
                            public void run() {
                                chatadapter.notifyDataSetChanged();
                                try {
                                    resumeHandler.removeCallbacks(resumeRunnable);
                                } catch (Exception e) {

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
                        resumeHandler.postDelayed(resumeRunnable, 5000);
                    }
                }
            }
        });
        chatList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Long press only acts on chat rows, not in contact-list mode.
                if (chatList.getAdapter().getClass() != contactsAdapter.class) {
                    currentChat = chats.get(position);
                    if (!currentChat.getOwner().equalsIgnoreCase("separator")) {
                        // simcount counts the non-blank numbers; "Send As SMS" is offered when
                        // there is at least one, and always for contacts whose type is not "REG".
                        int simcount = 0;
                        if (sim1.trim().length() > 0) {
                            simcount += 1;
                        }
                        if (sim2.trim().length() > 0) {
                            simcount += 1;
                        }
                        if (sim3.trim().length() > 0) {
                            simcount += 1;
                        }
                        if (sim4.trim().length() > 0) {
                            simcount += 1;
                        }
                        if (sim5.trim().length() > 0) {
                            simcount += 1;
                        }
                        if (sim6.trim().length() > 0) {
                            simcount += 1;
                        }

                        String[] option;
                        if (simcount > 0) {
                            option = new String[]{"Copy", "Send As SMS"};
                        } else {
                            option = new String[]{"Copy"};
                        }
                        if (!databank.getInstance(getApplication()).getCurrentContact().getType()
                                .equalsIgnoreCase("REG")) {
                            option = new String[]{"Copy", "Send As SMS"};
                        }
                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                                UnknownNumberActivity.this,
                                android.R.layout.select_dialog_item, option);
                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                UnknownNumberActivity.this);

                        builder.setTitle("Select Option");
                        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Item 0 copies the message, using the pre-API-11 text
                                // ClipboardManager or the newer ClipData clipboard according to
                                // the SDK level.
                                if (which == 0) {
                                    if (Build.VERSION.SDK_INT < 11) {
                                        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                                        clipboard.setText(currentChat.getMessage());
                                    } else {
                                        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                                        ClipData clip = ClipData.newPlainText("omtchat",
                                                currentChat.getMessage());
                                        clipboard.setPrimaryClip(clip);
                                    }
                                    makeToast("Message copied to clipboard.");
                                }
                                // Item 1 resends the text by SMS: a REG contact with exactly one
                                // number sends at once, none or several open sendMenu, and other
                                // contacts go through sendMsg().
                                if (which == 1) {
                                    if (databank.getInstance(getApplication()).getCurrentContact()
                                            .getType().equalsIgnoreCase("REG")) {
                                        int isMultiple = 0;
                                        if (sim1.trim().length() > 0) {
                                            isMultiple += 1;
                                        }
                                        if (sim2.trim().length() > 0) {
                                            isMultiple += 1;
                                        }
                                        if (sim3.trim().length() > 0) {
                                            isMultiple += 1;
                                        }
                                        if (sim4.trim().length() > 0) {
                                            isMultiple += 1;
                                        }
                                        if (sim5.trim().length() > 0) {
                                            isMultiple += 1;
                                        }
                                        if (sim6.trim().length() > 0) {
                                            isMultiple += 1;
                                        }
                                        if (isMultiple == 1) {
                                            sendmode = "sms";
                                            gmess.setText(currentChat.getMessage());
                                            // setSendingBubble reads the message box, so the text
                                            // must be set before it runs.
                                            setSendingBubble();
                                            sendMsg("LOCAL");
                                        } else {
                                            gmess.setText(currentChat.getMessage());
                                            sendMenu();
                                        }
                                    } else {
                                        gmess.setText(currentChat.getMessage());
                                        sendmode = "sms";
                                        setSendingBubble();
                                        sendMsg();
                                    }
                                }
                            }
                        });
                        builder.show();
                    }
                }
                // Returning false leaves the event unconsumed, so the item click handler may also
                // run after the long press.
                return false;
            }
        });

        TextView user = (TextView) findViewById(R.id.textView1);
        // The header shows databank's active contact name.
        user.setText(databank.getInstance(getApplication()).getActiveContact().toString());
        user.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("VIEWPROFILE", "showContactDetails();");
                showContactDetails();
            }
        });

        // The chat adapter is built now, but the contacts adapter is attached first;
        // drawOfflineChatList swaps them later.
        chatadapter = new chatAdapter();
        chatList.setDivider(null);
        chatList.setAdapter(contactsadapter);
        // Posted with a 1 ms delay, the load runs on the main thread only after onCreate returns,
        // so the layout appears before the database reads.
        fetchRunnable = new Runnable() {
            public void run() {
                OmtContactsDatabase omtcd = new OmtContactsDatabase(getApplication());
                ContactsDatabase cd = new ContactsDatabase(getApplication());
                omtcd.init();
                cd.init();
                // contacts is cleared before the reload so repeated runs do not duplicate entries.
                contacts.clear();
                contacts.addAll(omtcd.getContacts());
                contacts.addAll(cd.getAllContacts());
                contactsadapter.notifyDataSetChanged();
            }
        };
        fetchHandler.postDelayed(fetchRunnable, 1);

        // Unlike the menu item, this button keeps the screen on the back stack.
        Button addContactButton = (Button) this.findViewById(R.id.button1);
        addContactButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent myIntent = new Intent(UnknownNumberActivity.this, addContactActivity.class);
                startActivity(myIntent);

                overridePendingTransition(R.anim.leftoright, R.anim.rightoleft);
            }
        });
        EditText mess = (EditText) this.findViewById(R.id.text);
        // Any earlier key listener is dropped; the new one consumes no key.
        mess.setOnKeyListener(null);
        mess.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return false;
            }
        });

        // This send button always takes the SMS route: sendmode becomes "sms" and sendMessageSMS
        // runs 300 ms later.
        Button sendButton = (Button) this.findViewById(R.id.messageSend);
        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                sendmode = "sms";

                sendRunnable = new Runnable() {
                    public void run() {
                        sendMessageSMS(null);
                    }
                };
                sendHandler.postDelayed(sendRunnable, 300);
            }
        });
        long createEnd = System.currentTimeMillis();
        Log.e("CHATACTIVITY", "CACTIVITY:OnCreate Took : " + (float) ((createEnd - createStart) * 0.001));
    }

	/**
	 * Calls setMessagesAsUnread in InboxDatabase for the current contact.
	 */
	private void removeUnread()
	{
		InboxDatabase id = new InboxDatabase(this);
		contactModel thiscontact = databank.getInstance(getApplication()).getCurrentContact();

		// REG contacts are keyed by user name in InboxDatabase and others by contact ID, the same
		// split setCounter uses.
		if (thiscontact.getType().equalsIgnoreCase("REG"))
		{
			id.setMessagesAsUnread(thiscontact.getUserName());
		}
		else
		{
			id.setMessagesAsUnread(thiscontact.getID());
		}
	}


	/**
	 * Registers both SMS receivers; the unregister calls in onPause and onDestroy undo this.
	 */
	void setSMSReceiver()
	{
		registerReceiver(textListen, intentFilter2);
		registerReceiver(deliveryListen, intentFilterD);
	}

	/**
	 * Starts the REG thread load: notification 1 is cleared after 3 s, chats is emptied,
	 * GetChatsFromDatabase draws the stored copy and then fetches from the server, and
	 * notification rows for the contact ID and all six numbers are deleted.
	 */
	final void generateOMTThread()
	{
		// clear the pending notification a few seconds after the thread opens
		runnable = new Runnable() {
			@Override
			public void run() {
				CancelNotification(UnknownNumberActivity.this, 1);
			}
		};
		getHandler.postDelayed(runnable, 3000);

		new LoginManager(this);
		// chats is cleared before the database task starts, so the task's rows are appended to an
		// empty list.
		if (chats != null)
		{
			chats.clear();
		}
		getChatsFromDB();

		NotificationsDatabase nd = new NotificationsDatabase(getApplication());
		nd.init();
		Log.e("notificationdebug", "notificationdebug:getRecentMessages();delete..");
		nd.delete(databank.getInstance(getApplication()).getCurrentContact().getID());
		nd.delete(sim1);
		nd.delete(sim2);
		nd.delete(sim3);
		nd.delete(sim4);
		nd.delete(sim5);
		nd.delete(sim6);
	}

	/**
	 * Fetches the newest page of the current conversation; ConversationFetchHandler receives the
	 * response and hands it to ResponseProcessor.
	 */
	private void performAPIGet()
	{
		LoginManager lm = new LoginManager(UnknownNumberActivity.this);

		String targetURL;

		// Always the newest page of the conversation: 999999999 is the top that onResume starts
		// the paging from, whatever older pages getMoreMessages has loaded since.
		if (databank.getInstance(getApplication()).getMode().equalsIgnoreCase("IP")){
			targetURL = databank.getInstance(getApplication()).getApiURL() + "contacts/user_contact_messages_list/"+lm.getUsername()+"/"+databank.getInstance(getApplication()).getCurrentContact().getUserName()+"/999999999/"+seekRange+"/older/and/";
		}
		else{
			targetURL = databank.getInstance(getApplication()).getApiURL() + "chat.php";
		}

		// Every API call here sends the stored session id and the API version as form fields.
		RequestParams rp = new RequestParams();
		rp.add("SESSION",preferences.getString("sessionid", ""));
		rp.add("VERSION", databank.getInstance(getApplication()).getAPIVersion());

		Log.e("GET POSTURL:", targetURL);
		clientDefault.setTimeout(TIMEOUT);

		getStart = System.currentTimeMillis();
		// Log step 0 records the request; ResponseProcessor logs step 1 for processing.
		clm.log(CircularLogManager.FILTER_INFO, "Getting conversation messages..", CircularLogManager.GETMESSAGES_CODE, 0, 0L);

		// ConversationFetchHandler holds the activity and, on failure, retries through
		// generateOMTThread.
		clientDefault.post(targetURL, rp, new ConversationFetchHandler(this));
	}

	/**
	 * Formats a millisecond timestamp string as a 12-hour time. Example: 14:05 local gives hour
	 * 14, "pm", hour 2 and minute "05", so "2:05pm"; 12:30 stays "12:30pm" because only hours
	 * above 12 are reduced.
	 */
	private String convertoToReadable(String date)
	{
		Calendar cal = Calendar.getInstance();

		String meridian = "am";
		String minute = "";
		String s;
		int hour = 0;

		// "Sending.." and "1" mark pending rows and come back as "Sending.."; any other non-number
		// throws NumberFormatException to the caller.
		if (!date.equalsIgnoreCase("Sending..") && !date.equalsIgnoreCase("1"))
		{
			cal.setTimeInMillis(Long.parseLong(date));
			hour = cal.get(Calendar.HOUR_OF_DAY);

			if (cal.get(Calendar.HOUR_OF_DAY) > 11)
			{
				meridian = "pm";
			}

			if (cal.get(Calendar.HOUR_OF_DAY) > 12)
			{
				hour = cal.get(Calendar.HOUR_OF_DAY) - 12;
			}

			if (cal.get(Calendar.MINUTE) < 10)
			{
				minute = "0" + cal.get(Calendar.MINUTE);
			}
			else
			{
				minute = "" + cal.get(Calendar.MINUTE);
			}
			s = hour + ":" + minute +  meridian;
		}
		else
		{
			s = "Sending..";
		}

		return s;
	}

	/**
	 * Same 12-hour format as convertoToReadable, but it takes seconds and multiplies them by 1000
	 * before setting the calendar.
	 */
	private String convertoToDayTime(String date)
	{
		Calendar cal = Calendar.getInstance();

		cal.setTimeInMillis(Long.parseLong(date) * 1000);

		String meridian = "am";
		int hour = cal.get(Calendar.HOUR_OF_DAY);

		if (cal.get(Calendar.HOUR_OF_DAY) > 11)
		{
			meridian = "pm";
		}

		if (cal.get(Calendar.HOUR_OF_DAY) > 12)
		{
			hour = cal.get(Calendar.HOUR_OF_DAY) - 12;
		}

		String minute = "";
		if (cal.get(Calendar.MINUTE) < 10)
		{
			minute = "0" + cal.get(Calendar.MINUTE);
		}
		else
		{
			minute = "" + cal.get(Calendar.MINUTE);
		}

		String s = hour + ":" + minute +  meridian;

		return s;
	}



	/**
	 * Sends the message-box text for the current contact: by SMS when userType is LOCAL or
	 * LOCALFAVORITE, otherwise to the server. Afterwards the list jumps to the end and the box is
	 * cleared.
	 */
	private void sendMsg() {

		// The conversation is recorded before anything is sent.
		setCounter();
		InputMethodManager imm = (InputMethodManager) getSystemService(
				Context.INPUT_METHOD_SERVICE);
		// getCurrentFocus must be non-null here, because its window token is needed to hide the
		// keyboard.
		imm.hideSoftInputFromWindow(getWindow().getCurrentFocus()
				.getWindowToken(), 0);
		EditText message = (EditText) findViewById(R.id.text);

		if (!message.getText().toString().equalsIgnoreCase("")) {
			// deliberate crash trigger
			if (message.getText().toString().trim().equalsIgnoreCase("crashmenow15243"))
			{
				Integer myInt = null;
				myInt.byteValue();
			}
			// Text made only of whitespace is not sent.
			if (message.getText().toString().trim().length() != 0) {
				Calendar.getInstance();

				SmsManager.getDefault();
				// Spaces are removed from both forms; the clean one also loses "+" and is what
				// SmsSentReceiver later files in the sent box.
				String contactPhone = databank.getInstance(getApplication()).getCurrentContact().getMobile().replaceAll("\\s+", "");
				String contactPhoneClean = databank.getInstance(getApplication()).getCurrentContact().getMobileclean().replaceAll("\\s+", "").replace("+", "");

				Log.e("userType", "usertype:" + userType);

				if (userType.equalsIgnoreCase("LOCAL") || userType.equalsIgnoreCase("LOCALFAVORITE"))
				{
					contactPhone = contactPhone.replace("LOCAL","").trim();
					Log.e("contactPhone.length()", "contactPhone.length()" + contactPhone.length());


					// A bare 10-digit number gets the +63 prefix, e.g. "9171234567" becomes
					// "+639171234567"; other lengths go out as they are.
					if (contactPhone.length() == 10)
					{
						contactPhone = "+63" + contactPhone;
					}
					
					Log.e("contactPhoneClean", "SEND contactPhoneClean:" + contactPhoneClean);
					// Stored before sending, because SmsSentReceiver reads both fields when the
					// send result arrives.
					contactPhoneSent = contactPhoneClean;
					messageSent= message.getText().toString();

					sendSMS(contactPhone, message.getText().toString());
				}
				else
				{
					LoginManager lm = new LoginManager(this);
					// REG and every other type go to the server, with the sender and receiver
					// given as user names.
					sendOnlineMessage(message.getText().toString(), lm.getUsername(), databank.getInstance(getApplication()).getCurrentContact().getUserName());
				}
				
				ListView chatList = (ListView)findViewById(R.id.listView1);
				chatList.setSelection(chats.size() - 1);

				// The box is cleared as soon as the send starts; globalQuery keeps the text for
				// restoring on failure.
				message.setText("");
				chatList.requestFocus();
				// Focus moves to the list and back, so the message box ends up focused.
				message.requestFocus(); 

			}
		}
	}

	/**
	 * Records the conversation in ConversationDatabase with the contact's details; REG contacts
	 * pass the user name in the second slot and others the contact ID.
	 */
	private void setCounter()
	{

		ConversationDatabase cvdb = new ConversationDatabase(this);

		cvdb.init();
		contactModel cmtemp = databank.getInstance(getApplication()).getCurrentContact();
		Log.e("RECENT", "RECENT.add:" + cmtemp.getFirstName() + ":" + cmtemp.getID());


		if (cmtemp.getType().equalsIgnoreCase("REG"))
		{
			cvdb.addConversation(cmtemp.getMobile(),  cmtemp.getUserName(),  cmtemp.getFirstName(), cmtemp.getLastName(), cmtemp.getEmail(), cmtemp.getSnippet(),cmtemp.getImgpath(), cmtemp.getOnline(),cmtemp.getType(), cmtemp.getID(), cmtemp.getMobileclean(), cmtemp.getPhoto());
		}
		else
		{
			cvdb.addConversation(cmtemp.getMobile(),  cmtemp.getID(),  cmtemp.getFirstName(), cmtemp.getLastName(), cmtemp.getEmail(), cmtemp.getSnippet(),cmtemp.getImgpath(), cmtemp.getOnline(),cmtemp.getType(), cmtemp.getID(), cmtemp.getMobileclean(), cmtemp.getPhoto());
		}

	}



	/**
	 * Only a String payload changes the screen, by redrawing the chat list and scrolling to the
	 * end on the UI thread; JSONObject and JSONArray payloads are only logged.
	 */
	private void notifyUser(final Object message){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
			}
		});

		try {
			if (message instanceof JSONObject)
			{
				final JSONObject obj = (JSONObject) message;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Log.i("Received msg : ", String.valueOf(obj));
					}
				});
			}
			else if (message instanceof String) {

				final String s1 = (String) message;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						EditText message = (EditText) findViewById(R.id.text);
						chatadapter.notifyDataSetChanged();
						ListView chatList = (ListView)findViewById(R.id.listView1);
						chatList.setSelection(chats.size() - 1);
					}
				});
			}
			else if (message instanceof JSONArray) {
				final JSONArray obj = (JSONArray) message;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Log.i("Received msg : ", String.valueOf(obj.toString()));
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Switches the list from contacts to chat rows and jumps to the newest row.
	 */
	private void drawOfflineChatList() {

		chatList.setDivider(null);
		// Setting chatadapter replaces contactsAdapter; the click and long-click handlers check
		// the adapter's class to tell the modes apart.
		chatList.setAdapter(chatadapter);

		Log.e("CHATS.SIZE()", "" + chats.size());
		chatList.setSelection(chats.size() - 1);
		chatadapter.notifyDataSetChanged();
	}

	/**
	 * Redraws the list after chats was rebuilt and, for a REG contact with a signed-in user, saves
	 * chats through a new ChatDatabaseUpdater. Mode "add" moves to row 10 after an older page was
	 * put on top; any other mode ends on the last row.
	 */
	final void drawChatList(String mode) {

		Log.e("INDEXMONITOR", "INDEXMONITOR: TOP:" + seekTop + " BOTTOM:" + seekBottom);

		// chatadapter is attached only when no adapter is set; otherwise the current adapter is
		// notified.
		if (chatList.getAdapter() == null) {
			chatList.setDivider(null);
			chatList.setAdapter(chatadapter);
		}
		else
		{
			chatadapter.notifyDataSetChanged();

		}

		chatList.setSelection(chats.size() - 1);

		if (mode.equalsIgnoreCase("add"))
		{
			try {
				// Row 10 suits pages of seekRange 10 rows; if setSelection throws, the last row is
				// selected instead.
				chatList.setSelection(10);
			} catch (Exception e) {
				Log.e("GETMOREMESSAGES", "getMoreMessages().outOfBoundsError");
				chatList.setSelection(chats.size() - 1);
			}


		}
		else
		{
			chatList.setSelection(chats.size() - 1);
		}


		// cm and lm are rebuilt on every draw, and removeSendingBubbles and ChatDatabaseUpdater
		// reuse these fields.
		cm = new ChatDatabase(this);
		cm.init();
		lm = new LoginManager(this);
		lm.init();
		if (chats.size() > 0) 
			if (databank.getInstance(getApplication()).getCurrentContact().getType().equalsIgnoreCase("REG") && lm.isSignedIn()) {
				// A fresh local task, separate from the cdu field that onPause checks; it writes
				// the whole chats list on a worker thread.
				ChatDatabaseUpdater cdu = new ChatDatabaseUpdater();
				cdu.execute("");
				Log.e("CHATMANAGER", "CHATMANAGER:saved.size:" + chats.size());
			}

	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent me) {
		// The gesture filter sees every touch before normal dispatch, so swipes are detected even
		// over the list, and the event still reaches the views.
		this.detector.onTouchEvent(me);    
		return super.dispatchTouchEvent(me);
	}

	@Override
	public void onSwipe(int direction) {
		// Direction 3 opens the contact details and 4 acts as Back; other directions are ignored.
		switch (direction) {
		case 3 : 
			showContactDetails();
			break;
		case 4 :  onBackPressed();
		break;

		}

	}

	@Override
	public void onDoubleTap() {
	}

	/**
	 * REG contacts load asynchronously through generateOMTThread, which draws when the data
	 * arrives; other contacts read SMS synchronously and draw at once.
	 */
	public void drawChat()
	{
		Log.e("USERTYPE", "USERTYPE:" + userType);
		if (userType.equalsIgnoreCase("REG"))
		{
			generateOMTThread();
		}
		else
		{
			generateSMSThread();
			drawChatList("normal");
		}
	}

	/**
	 * Builds the SMS thread for the contact's single number into chats: inbox and sent rows
	 * matching any of five spellings of the number are loaded, sorted by time and given day
	 * separators.
	 */
	public void generateThread()
	{
		// The contact's mobile loses whitespace and the "LOCAL" and "OMT" markers; the clean form
		// also loses "+".
		String contactPhone = databank.getInstance(getApplication()).getCurrentContact().getMobile().replaceAll("\\s+", "").replace("LOCAL","");
		String contactPhoneRaw = databank.getInstance(getApplication()).getCurrentContact().getMobile().replaceAll("\\s+", "").replace("LOCAL","").replace(" ","");

		String contactPhoneClean = databank.getInstance(getApplication()).getCurrentContact().getMobileclean().replaceAll("\\s+", "").replace("LOCAL","").replace(" ","").replace("+", "");

		String contactPhoneSpaced = "";

		String contactPhoneSpacedShort = "";

		contactPhone = contactPhone.replace("OMT", "");

		contactPhoneRaw = contactPhoneRaw.replace("OMT", "");

		contactPhoneClean = contactPhoneClean.replace("OMT", "");

		Log.e("contactPhoneClean", "QUERY contactPhoneClean:" + contactPhoneClean);

		String currentDay = getDate(0);
		String query = "";
		Cursor cursor1;

		if (contactPhone.length() != 10 && contactPhone.length() > 9)
		{
			// longer than 10 digits: the number carries a country code

			contactPhoneSpacedShort = contactPhoneRaw.substring(0, 4) + " " + contactPhoneRaw.substring(4, 7) + " " +  contactPhoneRaw.substring(7, 11);
			// Example: "09171234567" (11 digits) gives spacedShort "0917 123 4567" from the raw
			// form, and its last ten digits "9171234567" become "+639171234567".
			contactPhone = "+63" + contactPhone.substring(contactPhone.length()- 10 ,contactPhone.length());

			// That number split 3-3-3-4 gives "+63 917 123 4567".
			contactPhoneSpaced = contactPhone.substring(0, 3) + " " + contactPhone.substring(3, 6) + " " +  contactPhone.substring(6, 9) + " " +  contactPhone.substring(9, 13);

		}

		// Blank variants become "omt" before binding, so each of the five selection arguments is
		// non-empty.
		if (contactPhone.trim().equalsIgnoreCase(""))
		{
			contactPhone = "omt";
		}

		if (contactPhoneRaw.trim().equalsIgnoreCase(""))
		{
			contactPhoneRaw = "omt";
		}

		if (contactPhoneSpaced.trim().equalsIgnoreCase(""))
		{
			contactPhoneSpaced = "omt";
		}

		if (contactPhoneSpacedShort.trim().equalsIgnoreCase(""))
		{
			contactPhoneSpacedShort = "omt";
		}

		if (contactPhoneClean.trim().equalsIgnoreCase(""))
		{
			contactPhoneClean = "omt";
		}

		// Five equality tests joined by OR; the values are bound through queryArgs.
		query = "address=? OR address=? OR address=? OR address=? OR address=?";
		String[] queryArgs = new String[] { contactPhone, contactPhoneRaw, contactPhoneSpaced, contactPhoneSpacedShort, contactPhoneClean };

		Log.e("INBOXQUERY", "INBOXQUERY: " + query);
		Uri mSmsinboxQueryUri = Uri.parse("content://sms/inbox/");

		// The inbox and the sent box are read separately so each row's direction is known: inbox
		// rows become "other" and sent rows "me".
		cursor1 = getContentResolver().query(mSmsinboxQueryUri, new String[] { "*" },query, queryArgs, null);
		// startManagingCursor hands the cursor to the activity, which closes it when the activity
		// is destroyed.
		startManagingCursor(cursor1);

		String type;
		if (cursor1.getCount() > 0) 
		{
			while (cursor1.moveToNext()) 
			{
				String date2 = cursor1.getString(cursor1.getColumnIndex("date"));
				String msg = cursor1.getString(
						cursor1.getColumnIndex("body"));
				convertoToReadable(date2);
				type = getType(msg);
				// The provider's date is in milliseconds; dividing by 1000 gives the seconds used
				// by the sort and by getDate.
				chats.add(new chatModel(msg, "other", "0", Long.parseLong(date2)/1000, "sms", "NA","NA","NA", type));
			}
		}
		Cursor cursorS;
		Uri mSmsSentQueryUri = Uri.parse("content://sms/sent/");
		cursorS = getContentResolver().query(mSmsSentQueryUri, new String[] { "*" },query, queryArgs, null);
		startManagingCursor(cursorS);

		if (cursorS.getCount() > 0) 
		{
			getDate(0);
			while (cursorS.moveToNext()) 
			{
				String date3 = cursorS.getString(cursorS
						.getColumnIndex("date"));
				String msg = cursorS.getString(cursorS
						.getColumnIndex("body"));

				String dateReadable = convertoToReadable(date3);
				type = getType(msg);
				// Sent rows also get a readable time from convertoToReadable as their date text.
				chats.add(new chatModel(msg, "me", dateReadable, Long.parseLong(date3)/1000, "sms", "NA","NA","NA", type));
			}
		}

		// Ascending by timestamp, so the newest message ends up last.
		Collections.sort(chats, new Comparator<chatModel>() {
			@Override
			public int compare(final chatModel s1, final chatModel s2) {
				return s1.getTimestamp().compareTo(s2.getTimestamp());
			}

		});

		currentDay = getDate(0);
		// currentDay starts as the date of timestamp 0, so the first message gets a separator
		// unless it falls on that same day.
		List<chatModel> temp = new ArrayList<chatModel>();
		// insert a day separator before the first message of each new day
		for (int i = 0; i < chats.size(); i++)
		{
			String date2 = chats.get(i).getTimestamp().toString();
			if (!getDate(Long.parseLong(date2)).equalsIgnoreCase(currentDay))
			{
				currentDay = getDate(Long.parseLong(date2));
				// The separator carries the message's timestamp both as date text and as
				// timestamp.
				temp.add(new chatModel("", "separator", "" + Long.parseLong(date2), Long.parseLong(date2), "sms", "NA","NA","NA", "text"));
			}

			temp.add(chats.get(i));
		}

		chats.clear();
		chats.addAll(temp);

		NotificationsDatabase nd = new NotificationsDatabase(getApplication());
		nd.init();
		Log.e("notificationdebug", "notificationdebug:delete at LOCAL Chat event ID..");
		
		// Notification rows keyed by the raw mobile string are removed.
		nd.delete(databank.getInstance(getApplication()).getCurrentContact().getMobile());


		myAnimation.setVisibility(View.GONE);
	}

	/**
	 * Appends to chats the SMS thread for every number in the contact's mobile field, where
	 * numbers are separated by ";" and each is matched in six spellings, one of them
	 * getMobileclean as stored. Unread inbox rows are marked read on the way.
	 */
	public void generateSMSThread(){
		

		
		SMSchats.clear();
		getDate(0);


		Log.e("SMSTHREAD", "FETCHING SMSTHREAD");
		String mobile = databank.getInstance(getApplication()).getCurrentContact().getMobile();
		String asIs = databank.getInstance(getApplication()).getCurrentContact().getMobileclean();

		// Markers are removed before counting, so "0917;0918" yields a count of 2.
		mobile = mobile.replace("OMT", "").replace("LOCAL", "");
		int count = mobile.split(";").length;

		for(int i=0; i<count; i++){
			
			// A failure on one number is swallowed, so the remaining numbers are still read.
			try{

				Log.e("SMSTHREAD", "FETCHING SMSTHREAD:"+mobile);

				String contactPhone = mobile.split(";")[i].replaceAll("\\s+","").replace("LOCAL", "");
				String contactPhoneRaw = mobile.split(";")[i].replaceAll("\\s+","").replace("LOCAL", "").replace(" ", "");
				String contactPhoneClean = mobile.split(";")[i].replaceAll("\\s+","").replace("LOCAL", "").replace(" ", "").replace("+", "");

				String contactPhoneSpaced = "";
				String contactPhoneSpacedShort = "";

				contactPhone = contactPhone.replace("OMT", "");
				contactPhoneRaw = contactPhoneRaw.replace("OMT", "");
				contactPhoneClean = contactPhoneClean.replace("OMT", "");

				Log.e("SMSchats", "SMSchats RAW:"+contactPhoneRaw);
				Log.e("contactPhoneClean", "QUERY contactPhoneClean:"+contactPhoneClean);
				

				getDate(0);

				// Same 11-or-more-character rule as generateThread: the +63 form plus two spaced
				// variants.
				if ((contactPhone.length()!=10) && (contactPhone.length()>9)){

					contactPhoneSpacedShort = contactPhoneRaw.substring(0,4) + " " + contactPhoneRaw.substring(4,7) + " " + contactPhoneRaw.substring(7,11);

					contactPhone = "+63" + contactPhone.substring(contactPhone.length()-10, contactPhone.length());

					contactPhoneSpaced = contactPhone.substring(0,3) + " " + contactPhone.substring(3,6) + " " + contactPhone.substring(6,9) + " " + contactPhone.substring(9,13);
				}

				if (contactPhone.trim().equalsIgnoreCase("")){
					contactPhone="omt";
				}

				if (contactPhoneRaw.trim().equalsIgnoreCase("")){
					contactPhoneRaw="omt";
				}

				if (contactPhoneSpaced.trim().equalsIgnoreCase("")){
					contactPhoneSpaced="omt";
				}

				if (contactPhoneSpacedShort.trim().equalsIgnoreCase("")){
					contactPhoneSpacedShort="omt";
				}

				if (contactPhoneClean.trim().equalsIgnoreCase("")){
					contactPhoneClean="omt";
				}

				// The stored clean mobile is used as is for the sixth argument, with the same
				// "omt" fallback.
				if (asIs.trim().equalsIgnoreCase("")){
					asIs="omt";
				}
				
				// numbers are bound as arguments, not written into the selection
				String query = "address=? OR address=? OR address=? OR address=? OR address=? OR address=?";
				String[] queryArgs = new String[] { contactPhone, contactPhoneRaw, contactPhoneSpaced, contactPhoneSpacedShort, contactPhoneClean, asIs };
				
				Log.e("INBOXQUERY","INBOXQUERY: "+query);
				
				Uri mSmsinboxQueryUri = Uri.parse("content://sms/inbox/");
				Cursor cursor1 = getContentResolver().query(
						mSmsinboxQueryUri,
						new String[] { "*" }, query, queryArgs, null);
				startManagingCursor(cursor1);
				if (cursor1.getCount() > 0) {

					int ctr = 0;

					while (cursor1.moveToNext()) {

						String date3 = cursor1.getString(cursor1.getColumnIndex("date"));                                                                           

						String msg = cursor1.getString(cursor1.getColumnIndex("body") );                                                                           
						String read = cursor1.getString(cursor1.getColumnIndex("read") );                                                                           

						// mark unread inbox messages as read
						if ((read.equalsIgnoreCase("false") || (read.equalsIgnoreCase("0")))){
							// Each unread row is updated by its _id; a failed update is ignored
							// and the row is still added.
							try{
								String SmsMessageId = cursor1.getString(cursor1.getColumnIndex("_id"));
								ContentValues values = new ContentValues();
								values.put("read", true);
								getContentResolver().update(Uri.parse("content://sms/inbox"), values, "_id=" + SmsMessageId, null);  
							}
							catch(Exception e5){
							}                                                  								
						}

						ctr = ctr+1;


						convertoToReadable(date3);
						String type=getType(msg);
						// Inbox rows get owner "other", date text "0" and via "sms", with the
						// timestamp converted to seconds.
						chatModel newChat = new chatModel(msg,"other", "0", Long
								.parseLong(date3)/1000, "sms",
								"NA", "NA", "NA", type);
						SMSchats.add(newChat);	  
					}
				}


				Uri mSmsSentQueryUri = Uri.parse("content://sms/sent/");
				Cursor cursorS = getContentResolver()
						.query(mSmsSentQueryUri,
								new String[] { "*" }, query, queryArgs,
								null);
				startManagingCursor(cursorS);

				if (cursorS.getCount() > 0) {

					getDate(0);

					while (cursorS.moveToNext()) {
						String date4 = cursorS.getString(cursorS.getColumnIndex("date"));                                                                           

						String msg = cursorS.getString(cursorS.getColumnIndex("body") );                                                                           

						String dateReadable = convertoToReadable(date4);

						String type=getType(msg);
						chatModel newChat = new chatModel(msg,"me", dateReadable, Long
								.parseLong(date4)/1000, "sms",
								"NA", "NA", "NA", type);
						SMSchats.add(newChat);
					}
				}
			}
			catch(Exception e){}
		}

		Collections.sort(SMSchats,new Comparator<chatModel>(){
			@Override
			public int compare(chatModel c1, chatModel c2) {
				return c1.getTimestamp().compareTo(c2.getTimestamp());
			}

		});

		// insert a day separator before the first message of each day
		String currentDay = getDate(0);
		List<chatModel> temp = new ArrayList<chatModel>();
		for (int i=0; i<SMSchats.size(); i++){
			String date2 = SMSchats.get(i).getTimestamp().toString();

			// Rows at 23:59 and at 00:01 local time give different dd-MM-yyyy strings, so a
			// separator goes before the second one.
			if(!getDate(Long.parseLong(date2)).equalsIgnoreCase(currentDay)) {
				currentDay=getDate(Long.parseLong(date2));
				temp.add(new chatModel("","separator", ""+Long
						.parseLong(date2), Long
						.parseLong(date2), "sms",
						"NA", "NA", "NA", "text"));
			}

			temp.add(SMSchats.get(i));
		}

		SMSchats.clear();
		SMSchats.addAll(temp);

		// Appended rather than replaced; callers clear chats first when a fresh thread is wanted.
		chats.addAll(SMSchats);


		// close notification if necessary
		NotificationsDatabase nd = new NotificationsDatabase(getApplication());
		nd.init();
		Log.e("notificationdebug", "notificationdebug:delete at LOCAL Chat event ID..");
		// Notification rows are keyed by the mobile field without "OMT".
		nd.delete(databank.getInstance(getApplication()).getCurrentContact().getMobile().replace("OMT", ""));
	}

	
	/**
	 * Shows a non-cancelable alert titled from an issue code ("username", "password", "failed",
	 * "invalid" or "network"), or from the raw text otherwise; it is stored in alert and shown
	 * only while the activity is started.
	 */
	public void showError(String issue) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		if (issue.equalsIgnoreCase("username")) {builder.setTitle("Please provide a username.");}
		else if(issue.equalsIgnoreCase("password")){builder.setTitle("Please provide your password.");}
		else if(issue.equalsIgnoreCase("failed")){builder.setTitle("Login failed.");}
		else if(issue.equalsIgnoreCase("invalid")){builder.setTitle("Invalid response.");}
		else if(issue.equalsIgnoreCase("network")){builder.setTitle("Network error.");}
		else{builder.setTitle(issue.toString());}

		builder.setCancelable(false)
		.setPositiveButton("Try Again",
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// Try Again only closes the alert; nothing is retried.
				alert.cancel();
			}
		});

		alert = builder.create();


		if (UnknownNumberActivity.active){
			try{
				// show can throw when the window is gone, so the exception is caught.
				alert.show();
			}
			catch(Exception e){

			}
		}
	}
	/**
	 * Posts one message to the server for the given sender and receiver user names. On success a
	 * "mepending" row with the current time is added and the conversation is reloaded; on failure
	 * the text goes back into the message box.
	 */
	private void sendOnlineMessage(String msg, String sender, String receiver) {

		hasSent = true;
		// Any older-page request still running on client2 is cancelled first.
		client2.cancelRequests(this,true);
		String query = msg;
		// globalQuery keeps the text until success, so a failure can restore it.
		globalQuery=msg;

		messageSent = msg;

		String targetURL;
	
			targetURL = databank.getInstance(getApplication()).getApiURL() + "contacts/send_user_contact_message/"+sender+"/"+receiver+"/and/";
		RequestParams rp = new RequestParams();
		rp.add("SESSION",preferences.getString("sessionid", ""));
		rp.add("VERSION", databank.getInstance(getApplication()).getAPIVersion());		
		rp.add("MESSAGE", query);
			 
		// Sends time out after 5000 ms.
		client.setTimeout(5000);
		
		sendStart = System.currentTimeMillis();
		clm.log(CircularLogManager.FILTER_INFO, "Sending message..", CircularLogManager.SENDMESSAGE_CODE, 0, 0L);
		

		client.post(targetURL, rp, new AsyncHttpResponseHandler() {	

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e){
				sendEnd = System.currentTimeMillis();
				String content = utils.Stringify(errorResponse);

				Log.e("SendOnlineMessage", "SendOnlineMessage:"+content);
				
				myAnimation.setVisibility(View.GONE);
				makeToast("Network error.");
				removeSendingBubbles();
				
				gmess.setText(globalQuery);	
				clm.log(CircularLogManager.FILTER_WARNING, "Sending message..FAILED! Network error: "+content, CircularLogManager.SENDMESSAGE_CODE, 0, sendEnd-sendStart);

			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] resp) {
				globalQuery="";
				String response = utils.Stringify(resp);
				sendEnd = System.currentTimeMillis();

				Log.e("SendOnlineMessage", "SendOnlineMessage:"+response);
				
				hasSent = false;

				myAnimation.setVisibility(View.GONE);

				Log.e("SENDMSG RESPONSE:", "SendOnlineMessage:"+response);

				// status stays "failed" if the body is not the expected JSON, so the failure
				// branch below also runs for invalid replies.
				String status="failed";

				new LoginManager(UnknownNumberActivity.this);
				
					try {

						JSONObject json = new JSONObject(response);		

						status=json.getJSONObject("response").getString("status");
						json.getJSONObject("response").getString("message");

					} catch (JSONException e) {
						// pd is dismissed only when it has been created.
						if (pd != null) pd.dismiss();
						showError("invalid");
						e.printStackTrace();
					}
					
				
				if(status.equalsIgnoreCase("success")){

					clm.log(CircularLogManager.FILTER_INFO, "Sending message..DONE!", CircularLogManager.SENDMESSAGE_CODE, 0, sendEnd-sendStart);
					
					// The pending row uses the local clock in seconds, not a time from the server.
					long unixTime = System.currentTimeMillis() / 1000L;

					// Earlier pending rows, including the sending bubble, are dropped before the
					// new one is added.
					removePendingChats();

					String type=getType(messageSent);

					chatModel newChat = new chatModel(messageSent,"mepending", ""+unixTime, unixTime, sendmode,
							"NA", "0","NA", type);
					chats.add(newChat);

					chatadapter.notifyDataSetChanged();

					chatList.setSelection(chats.size() - 1);

					
					// The full reload replaces chats, this pending row included, with the server's
					// rows.
					performAPIGet();

				}

				// Statuses other than "success" and "failed" leave the list as it is.
				if(status.equalsIgnoreCase("failed")){

					removeSendingBubbles();
					clm.log(CircularLogManager.FILTER_WARNING, "Sending message..FAILED! Generic error.", CircularLogManager.SENDMESSAGE_CODE, 0, sendEnd-sendStart);
				}

			}

		});
	} 

	/**
	 * Formats a timestamp in seconds as "dd-MM-yyyy" in the device time zone; comparing these
	 * strings is how the row builders detect a new day.
	 */
	private String getDate(long timeStamp){

		DateFormat objFormatter;
		// A new formatter is made on each call; SimpleDateFormat is not thread-safe, and this
		// method is also called from worker threads.
		objFormatter = new SimpleDateFormat("dd-MM-yyyy");
		Calendar objCalendar = Calendar.getInstance();
		// timestamp is in seconds
		objCalendar.setTimeInMillis(timeStamp*1000);
		String result = objFormatter.format(objCalendar.getTime());
		objCalendar.clear();
		return result;

	}
	/**
	 * Requests the page of messages older than seekTop; GetMoreMessagesTask parses the response
	 * and puts that page before the loaded rows.
	 */
	private void getMoreMessages() {
		// The "tracing" preference acts as a guard against re-entry. While it is "true", further
		// calls return immediately. It is reset when the page is parsed, on failure and on resume.
		if(!preferences.getString("tracing", "").equalsIgnoreCase("true")){

			editor.putString("tracing", "true");
			editor.commit();
		}
		else{return;}

		LoginManager lm = new LoginManager(UnknownNumberActivity.this);

		String targetURL;
		
		if (databank.getInstance(getApplication()).getMode().equalsIgnoreCase("IP")){
			// The URL carries seekTop as the starting id, seekRange as the count and "older" as
			// the direction.
			targetURL = databank.getInstance(getApplication()).getApiURL() + "contacts/user_contact_messages_list/"+lm.getUsername()+"/"+databank.getInstance(getApplication()).getCurrentContact().getUserName()+"/"+seekTop+"/"+seekRange+"/older/and/";
		}
		else{
			targetURL = databank.getInstance(getApplication()).getApiURL() + "chatmore.php";
		}
			
		Log.e("GETOLDERCHATS", "GETOLDERCHATS.url:"+targetURL);
		Log.e("GETOLDERCHATS", "GETOLDERCHATS.edge:"+edge);
		Log.e("GETOLDERCHATS", "GETOLDERCHATS.seekTop:"+seekTop);

		RequestParams rp = new RequestParams();
		rp.add("SESSION",preferences.getString("sessionid", ""));
		rp.add("VERSION", databank.getInstance(getApplication()).getAPIVersion());		

		Log.e("GETMORE POSTURL:", targetURL);
		client2.setTimeout(5000);			

		getMoreStart = System.currentTimeMillis();
		clm.log(CircularLogManager.FILTER_INFO, "Getting older messages..", CircularLogManager.GETOLDERMESSAGES_CODE, 0, 0L);
		
		
		client2.post(targetURL, rp, new AsyncHttpResponseHandler() {


			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e){
				String content = utils.Stringify(errorResponse);
				getMoreEnd = System.currentTimeMillis();
				myAnimation.setVisibility(View.GONE);
				Log.e("error", "GETMOREMESSAGES.error:"+content);
				// The guard is released on failure, so a later scroll can try again.
				editor.putString("tracing", "false");
				editor.commit();
				clm.log(CircularLogManager.FILTER_WARNING, "Getting older messages..FAILED! Network error: "+content, CircularLogManager.GETOLDERMESSAGES_CODE, 0, getMoreEnd-getMoreStart);
				
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] resp) {


				String response = utils.Stringify(resp);
				// Once maxed is set, the response is dropped without starting the task.
				if (!maxed){

					// On API 11 and later the task goes to the thread pool, because default
					// execute runs AsyncTasks one at a time there.
					if (isHoneycomb()) {
						new GetMoreMessagesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, response);
					} else {
						new GetMoreMessagesTask().execute(response);
					}

				}
			}

		});
	} 

	/**
	 * Fetches messages newer than seekBottom and adds them after the loaded rows with fresh day
	 * separators; on failure it retries generateOMTThread 5 s later while tried is below 3.
	 */
	private void getRecentMessages() {
		this.runnable = new Runnable() {
			public void run() {
				UnknownNumberActivity.this.CancelNotification(
						UnknownNumberActivity.this, 1);
			}
		};
		// Notification 1 is cleared 3 s later.
		this.getHandler.postDelayed(this.runnable, 3000L);

		
		LoginManager lm = new LoginManager(this);
		String targetURL;
		if ((databank.getInstance(getApplication()).getMode()
				.equalsIgnoreCase("IP"))) {
			// seekBottom is the highest id loaded, and "newer" is the direction.
			targetURL = databank.getInstance(getApplication()).getApiURL()
					+ "contacts/user_contact_messages_list/" + lm.getUsername()
					+ "/"
					+ databank.getInstance(getApplication())
							.getCurrentContact().getUserName() + "/"
					+ this.seekBottom + "/" + this.seekRange + "/newer"
					+ "/and/";
		} else {
			targetURL = databank.getInstance(getApplication()).getApiURL()
					+ "recent.php";
		}
		RequestParams rp = new RequestParams();

		rp.add("SESSION", this.preferences.getString("sessionid", ""));
		rp.add("VERSION", databank.getInstance(getApplication())
				.getAPIVersion());
		Log.e("GETRECENT POSTURL:", "GETRECENT POSTURL:" + targetURL);

		this.client3.setTimeout(5000);

		this.getRecentStart = System.currentTimeMillis();
		this.clm.log(CircularLogManager.FILTER_INFO,
				"Getting recent messages..",
				CircularLogManager.GETRECENTMESSAGE_CODE, 0, 0L);
		this.client3.post(targetURL, rp, new AsyncHttpResponseHandler() {
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				String response = UnknownNumberActivity.this.utils
						.Stringify(responseBody);
				// The loading animation is hidden.
				UnknownNumberActivity.this.myAnimation.setVisibility(View.GONE);
				// tried is shared with ConversationFetchHandler, so failures on either path count
				// toward the same limit of three.
				UnknownNumberActivity.this.tried += 1;
				UnknownNumberActivity.this.getRecentEnd = System
						.currentTimeMillis();
				UnknownNumberActivity.this.clm.log(
						CircularLogManager.FILTER_WARNING,
						"Getting recent messages..FAILED! Network error: "
								+ response,
						CircularLogManager.GETRECENTMESSAGE_CODE, 0,
						UnknownNumberActivity.this.getRecentEnd
								- UnknownNumberActivity.this.getRecentStart);

				UnknownNumberActivity.this.runnableF = new Runnable() {
					public void run() {
						UnknownNumberActivity.this.generateOMTThread();
					}
				};
				UnknownNumberActivity.this.getHandlerF
						.removeCallbacks(UnknownNumberActivity.this.runnableF);
				if (UnknownNumberActivity.this.tried < 3) {
					UnknownNumberActivity.this.getHandlerF.postDelayed(
							UnknownNumberActivity.this.runnableF, 5000L);
				}
			}

			public void onSuccess(int statusCode, Header[] headers,
					byte[] resozponse) {
				String response = UnknownNumberActivity.this.utils
						.Stringify(resozponse);
				UnknownNumberActivity.this.CancelNotification(
						UnknownNumberActivity.this, 1);

				UnknownNumberActivity.this.getRecentEnd = System
						.currentTimeMillis();
				// Sending bubbles and pending rows are removed before the new page is merged.
				UnknownNumberActivity.this.removeSendingBubbles();
				UnknownNumberActivity.this.removePendingChats();
				UnknownNumberActivity.this.myAnimation.setVisibility(View.GONE);
				NotificationsDatabase nd = new NotificationsDatabase(
						UnknownNumberActivity.this.getApplication());
				nd.init();
				Log.e("notificationdebug", "notificationdebug:getRecentMessages();delete..");
				nd.delete(databank.getInstance(
						UnknownNumberActivity.this.getApplication())
						.getCurrentContact().getID());
				

				Log.e("GETTING RECENT MESSAGES",
						"Getting recent messages response:" + response);

				JSONArray chak = null;

				String status = "failed";
				String message = "";

				new LoginManager(UnknownNumberActivity.this);

				List<chatModel> clean = new ArrayList<chatModel>();

				List<chatModel> tempchats = new ArrayList<chatModel>();

				List<chatModel> additionalchats = new ArrayList<chatModel>();

				// Separators are stripped from the current rows because the merged list gets fresh
				// separators below.
				for (chatModel temp : UnknownNumberActivity.this.chats) {
					if (!temp.getOwner().equalsIgnoreCase("SEPARATOR")) {
						clean.add(temp);
					}
				}
				try {
					JSONObject resp = new JSONObject(response);
					
						status = resp.getJSONObject("response").getString(
								"status");
						message = resp.getJSONObject("response").getString(
								"message");
				} catch (JSONException e) {
					UnknownNumberActivity.this.pd.dismiss();
					UnknownNumberActivity.this.showError("invalid");
					e.printStackTrace();
					Log.e("[INVALID]", "[INVALID]" + response);
					UnknownNumberActivity.this.clm.log(
							CircularLogManager.FILTER_CRITICAL,
							"Getting recent messages..FAILED! Invalid response.",
							CircularLogManager.GETRECENTMESSAGE_CODE, 0,
							UnknownNumberActivity.this.getRecentEnd
									- UnknownNumberActivity.this.getRecentStart);
				}
				if (status.equalsIgnoreCase("success")) {
				}
				// A session failure triggers validateSession and leaves chats as it is.
				if ((status.equalsIgnoreCase("failed"))
						&& (message
								.equalsIgnoreCase("Session validation failed"))) {
					databank.getInstance(
							UnknownNumberActivity.this.getApplication())
							.validateSession(UnknownNumberActivity.this);
					UnknownNumberActivity.this.clm.log(
							CircularLogManager.FILTER_WARNING,
							"Getting recent messages..FAILED! Session invalid.",
							CircularLogManager.GETRECENTMESSAGE_CODE, 0,
							UnknownNumberActivity.this.getRecentEnd
									- UnknownNumberActivity.this.getRecentStart);
				} else {
					try {
						JSONObject resp = new JSONObject(response);
						chak = resp.getJSONArray("data");
					} catch (JSONException e) {
						e.printStackTrace();
						Log.e("[INVALID]", "[INVALID]" + response);
						UnknownNumberActivity.this.clm.log(
								CircularLogManager.FILTER_CRITICAL,
								"Getting recent messages..FAILED! Invalid response.",
								CircularLogManager.GETRECENTMESSAGE_CODE, 0,
								UnknownNumberActivity.this.getRecentEnd
										- UnknownNumberActivity.this.getRecentStart);
					}
					// An empty data array sets maxed, which also stops older-page requests.
					if ((chak != null) && (chak.length() == 0)) {
						UnknownNumberActivity.this.maxed = true;
					} else {
						if (chak != null) {
							for (int b = 0; b < chak.length(); b++) {
								try {
									// Only the last element's id updates seekBottom, e.g. a page
									// with ids 121 to 130 moves it to 130.
									Integer temp = Integer.valueOf(Integer
											.parseInt(chak
													.getJSONObject(
															chak.length() - 1)
													.getString("message_id")));
									if (UnknownNumberActivity.this.seekBottom < temp
											.intValue()) {
										UnknownNumberActivity.this.seekBottom = temp
												.intValue();
									}
									 String owner = chak.getJSONObject(b).getString("user_name");
									 String msg = chak.getJSONObject(b).getString("content");
									 String time = chak.getJSONObject(b).getString("sent_on");
									 String mid = chak.getJSONObject(b).getString("message_id");
									String rt = chak.getJSONObject(b).getString("readtime");

									 String stat = "0";
									 String type = getType(msg);
									// New rows carry via "omt" and read status "0".
									additionalchats
											.add(new chatModel(msg, owner,
													time, Long.valueOf(Long
															.parseLong(time)),
													"omt", mid, stat, rt, type));
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
						UnknownNumberActivity.this.chats.clear();
						// Old rows come first and the new page after them, in that order, with no
						// re-sort.
						tempchats.addAll(clean);
						tempchats.addAll(additionalchats);
						if (status.equalsIgnoreCase("success")) {
							UnknownNumberActivity.this.clm.log(
									CircularLogManager.FILTER_INFO,
									"Getting recent messages..DONE!",
									CircularLogManager.GETRECENTMESSAGE_CODE,
									0,
									UnknownNumberActivity.this.getRecentEnd
											- UnknownNumberActivity.this.getRecentStart);

							UnknownNumberActivity.this.clm.log(
									CircularLogManager.FILTER_INFO,
									"Processing recent messages..",
									CircularLogManager.GETRECENTMESSAGE_CODE,
									1, 0L);

							UnknownNumberActivity.this.getRecentStart = System
									.currentTimeMillis();
							
							// currentDay restarts at the date of timestamp 0, so separators are
							// rebuilt for every day in the merged list.
							String currentDay = UnknownNumberActivity.this
									.getDate(0L);
							for (int b = 0; b < tempchats.size(); b++) {
									String owner = tempchats.get(b).getOwner();
									 String msg = tempchats.get(b).getMessage();
									 String time = ""+tempchats.get(b).getTimestamp();
									 String mid = ""+tempchats.get(b).getMid();
									 String stat = tempchats.get(b).getReadstatus();
									String rt = tempchats.get(b).getReadtime();

									// insert a day separator whenever the date changes
									if (!(UnknownNumberActivity.this
											.getDate(Long.parseLong(time))
											.equalsIgnoreCase(currentDay))) {
										currentDay = UnknownNumberActivity.this
												.getDate(Long.parseLong(time));
										UnknownNumberActivity.this.chats.add(new chatModel(
												"", "separator", time,
												Long.valueOf(Long
														.parseLong(time)),
												"omt", "NA", "NA", "NA", "text"));
									}
									 String type = getType(msg);
									UnknownNumberActivity.this.chats.add(new chatModel(
											msg, owner, time, Long
													.valueOf(Long
															.parseLong(time)),
											"omt", mid, stat, rt, type));
							}

							UnknownNumberActivity.this.tooSoon = Boolean
									.valueOf(true);
							// Drawn in "normal" mode, which ends on the newest row; drawChatList
							// also saves the REG copy.
							UnknownNumberActivity.this.drawChatList("normal");
							UnknownNumberActivity.this.removePendingChats();
							UnknownNumberActivity.this.getRecentEnd = System
									.currentTimeMillis();
							UnknownNumberActivity.this.clm.log(
									CircularLogManager.FILTER_INFO,
									"Processing recent messages..DONE!",
									CircularLogManager.GETRECENTMESSAGE_CODE,
									1,
									UnknownNumberActivity.this.getRecentEnd
											- UnknownNumberActivity.this.getRecentStart);
						}
					}
				}
			}
		});
	}

	/**
	 * Starts GetChatsFromDatabase on the thread pool; if that call throws, pre-Honeycomb devices
	 * fall back to execute.
	 */
	private void getChatsFromDB() {
		try {
			if (isHoneycomb())
				new UnknownNumberActivity.GetChatsFromDatabase()
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
								new String[] { "" });
			else
				new UnknownNumberActivity.GetChatsFromDatabase()
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
								new String[] { "" });
		} catch (Exception e) {
			if (isHoneycomb())
				new UnknownNumberActivity.GetChatsFromDatabase()
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
								new String[] { "" });
			else
				new UnknownNumberActivity.GetChatsFromDatabase()
						.execute(new String[] { "" });
		}
		Log.e("SOCP", "ASYNCTASK GCFD. getChatsFromDB() called.");
	}

	/**
	 * Returns the characters in reverse order, e.g. "+63917" gives "71936+"; the number handlers
	 * use it to reach the last ten digits from the front.
	 */
	public String reverseIt(String source) {
		int i = 0;
		int len = source.length();
		StringBuffer dest = new StringBuffer(len);

		for (i = len - 1; i >= 0; i--) {
			dest.append(source.charAt(i));
		}
		return dest.toString();
	}

	/**
	 * Asks the user to update through the store app; when no activity handles the market: URI, it
	 * opens the store's web page instead.
	 */
	private void downloadPrompt() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Update");
		builder.setMessage("A newer version is available for download.");

		builder.setCancelable(true).setPositiveButton("Update Now",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						String appPackageName = UnknownNumberActivity.this.getPackageName();
						try {
							UnknownNumberActivity.this
									.startActivity(new Intent(
											"android.intent.action.VIEW", Uri
													.parse("market://details?id="
															+ appPackageName)));
						} catch (ActivityNotFoundException e) {
							UnknownNumberActivity.this
									.startActivity(new Intent(
											"android.intent.action.VIEW", Uri
													.parse("http://play.google.com/store/apps/details?id="
															+ appPackageName)));
						}
					}
				});
		// A dialog is built only when alert is null; the slot is shared with showError.
		if (this.alert == null) {
			this.alert = builder.create();
		}

		// Any showing alert is dismissed before show is called again.
		if ((this.alert != null) && (this.alert.isShowing())) {
			this.alert.dismiss();
		}
		if (active)
			try {
				this.alert.show();
			} catch (Exception e) {
			}
	}

	/**
	 * Drops every row whose date text is "Sending..", which are the rows setSendingBubble adds,
	 * then redraws and, for a REG contact with a signed-in user, writes the remaining rows through
	 * cm.
	 */
	public void removeSendingBubbles() {
		List<chatModel> chatsAll = new ArrayList<chatModel>();

		List<chatModel> chatsClean = new ArrayList<chatModel>();

		// Filtering works on a copy, so chats can be cleared and refilled in place and stays the
		// adapter's list object.
		chatsAll.addAll(this.chats);

		for (int a = 0; a < chatsAll.size(); a++) {
			if (!chatsAll.get(a).getDate().equalsIgnoreCase("Sending..")) {
				chatsClean.add(chatsAll.get(a));
			}
		}
		this.chats.clear();

		this.chats.addAll(chatsClean);

		this.chatadapter.notifyDataSetChanged();
		this.chatList.setSelection(this.chats.size() - 1);

		LoginManager lm = new LoginManager(this);

		if ((this.chats.size() > 0)
				&& (databank.getInstance(getApplication()).getCurrentContact()
						.getType().equalsIgnoreCase("REG"))
				&& (lm.isSignedIn()))
			this.cm.update(lm.getUsername(), databank.getInstance(getApplication())
					.getCurrentContact().getUserName(), this.chats);
	}

	public void playNotification() {
	}

	/**
	 * Sends one text through SmsManager with sent and delivered PendingIntents; a new
	 * SmsSentReceiver handles the sent result and an anonymous receiver toasts the delivery
	 * result.
	 */
	private void sendSMS(String phoneNumber, String message) {
		String SENT = "SMS_SENT";
		String DELIVERED = "SMS_DELIVERED";

		this.globalQuery = message;

		// Request code 0 with no flags means a later call with the same action gets the existing
		// PendingIntent back.
		PendingIntent sentPI = PendingIntent.getBroadcast(this, 0, new Intent(
				SENT), 0);

		PendingIntent deliveredPI = PendingIntent.getBroadcast(this, 0,
				new Intent(DELIVERED), 0);

		// One receiver per send, which unregisters itself on its first result.
		registerReceiver(new SmsSentReceiver(this), new IntentFilter(SENT));
		registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				// -1 is RESULT_OK (delivered) and 0 is RESULT_CANCELED (not delivered); toast
				// duration 0 is LENGTH_SHORT.
				switch (getResultCode()) {
				case -1:
					Toast.makeText(UnknownNumberActivity.this.getBaseContext(),
							"SMS delivered", 0).show();

					break;
				case 0:
					Toast.makeText(UnknownNumberActivity.this.getBaseContext(),
							"SMS not delivered", 0).show();

					break;
				case 1:
				case 2:
				case 3:
				default:
					break;
				}
			}
		}, new IntentFilter(DELIVERED));
		try {
			SmsManager sms = SmsManager.getDefault();
			sms.sendTextMessage(phoneNumber, null, message, sentPI,
					deliveredPI);
		} catch (Exception e) {
			// If the send call throws, the user is told and the screen closes through
			// onBackPressed.
			Toast.makeText(getBaseContext(),
					"SMS error. SMS system did not respond. Please try again.",
					0).show();

			onBackPressed();
		}
	}

	/**
	 * Keeps every row whose owner is not "mepending", then redraws and jumps to the end; chats
	 * stays the same object because it is refilled from a copy.
	 */
	public void removePendingChats() {
		this.pendingchats.clear();
		this.pendingchats.addAll(this.chats);

		this.chats.clear();

		for (chatModel temp : this.pendingchats) {
			if (!temp.getOwner().equalsIgnoreCase("mepending")) {
				this.chats.add(temp);
			}
		}
		new LoginManager(this);

		this.chatadapter.notifyDataSetChanged();
		this.chatList.setSelection(this.chats.size() - 1);

		if ((this.chats.size() > 0)
				&& (databank.getInstance(getApplication()).getCurrentContact()
						.getType().equalsIgnoreCase("REG")))
			;
	}

	public Boolean isSomethingSending() {
		return this.hasSent;
	}

	/**
	 * Shows a long, centred toast (duration 1 is LENGTH_LONG and gravity 17 is CENTER); texts
	 * containing "session" or "system" in any case are not shown.
	 */
	public void makeToast(String msg) {
		if ((msg.toLowerCase().contains("session"))
				|| (msg.toLowerCase().contains("system")))
			return;
		Toast toast = Toast.makeText(getApplicationContext(), msg, 1);
		toast.setGravity(17, 0, 0);
		toast.show();
	}

	/**
	 * Cancels notification notifyId through the "notification" system service; every caller in
	 * this class passes 1.
	 */
	public void CancelNotification(Context ctx, int notifyId) {
		String ns = "notification";
		NotificationManager nMgr = (NotificationManager) ctx
				.getSystemService(ns);
		nMgr.cancel(notifyId);
	}

	/**
	 * Loads the photo of a phone contact by its ID and returns null when there is no cursor, no
	 * row or no photo data; contactId must parse as a long, or NumberFormatException is thrown.
	 */
	public Bitmap getByteContactPhoto(String contactId) {

		Uri contactUri = ContentUris.withAppendedId(
				ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contactId));
		Uri photoUri = Uri.withAppendedPath(contactUri,
				ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
		
		Bitmap bitmap = null;
		
		    Cursor cursor = this.getContentResolver().query(photoUri,
		         new String[] {ContactsContract.Contacts.Photo.PHOTO}, null, null, null);
		    if (cursor == null) {
		        return null;
		    }
		    try {
		        if (cursor.moveToFirst()) {
		            byte[] data = cursor.getBlob(0);
		            if (data != null) {
		                return  BitmapFactory.decodeStream(new ByteArrayInputStream(data));
		            }
		        }
		    } finally {
		        // The cursor is closed on every path, including the return from inside the try.
		        cursor.close();
		    }
		    return bitmap;
		}

    /**
     * Fetches the user's contact list and sets the ball icon from the current contact's
     * online_status; only the string "true" in any case counts as online.
     */
    public void stillOnline() {
        Log.d("stillOnline", "stillOnline();");

        String lookFor = databank.getInstance(getApplication()).getCurrentContact().getUserName();

        RequestParams rp = new RequestParams();
        LoginManager lm = new LoginManager(this);


        String targetURL = "";
        if (databank.getInstance(getApplication()).getMode().equalsIgnoreCase("IP")) {
            targetURL = databank.getInstance(getApplication()).getApiURL() + "contacts/usercontactslist/" + lm.getUsername() + "/and/";
        } else {
            targetURL = databank.getInstance(getApplication()).getApiURL() + "contacts.php";
        }
        rp.add("SESSION", preferences.getString("sessionid", ""));
        rp.add("VERSION", databank.getInstance(getApplication()).getAPIVersion());

        clientStillOnline.setTimeout(5000);
        // Any earlier presence request is cancelled before the new one is posted.
        clientStillOnline.cancelRequests(this, true);
        clientStillOnline.post(targetURL, rp, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  byte[] resp) {
                String response = utils.Stringify(resp);

                JSONArray jsoncontacts = new JSONArray();
                String statuscode = "failed";

                try {
                    JSONObject objres = new JSONObject(response);
                    statuscode = objres.getJSONObject("response").getString("status");
                    objres.getJSONObject("response").getString("message");
                } catch (JSONException e4) {
                    e4.printStackTrace();
                }

                if (statuscode.equalsIgnoreCase("success")) {
                    try {
                        JSONObject obj = new JSONObject(response);

                        jsoncontacts = obj.getJSONArray("data").getJSONObject(0).getJSONArray("contact_list");
                        obj.getJSONArray("data").getJSONObject(0).getJSONArray("contact_requested");
                        obj.getJSONArray("data").getJSONObject(0).getJSONArray("contact_approval");

                    } catch (JSONException e2) {
                        e2.printStackTrace();
                    }


                    // If parsing failed, jsoncontacts stays empty and the loop does nothing.
                    for (int x = 0; x < jsoncontacts.length(); x++) {
                        try {
                            String username = jsoncontacts.getJSONObject(x).getString("user_name");
                            String onlinestatus = jsoncontacts.getJSONObject(x).getString("online_status");

                            if (username.equalsIgnoreCase(lookFor)) {
                                if (onlinestatus.equalsIgnoreCase("true")) {
                                    ball.setImageResource(R.drawable.online);
                                } else {
                                    ball.setImageResource(R.drawable.offline);
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }


                }


            }

            // Failures leave the icon unchanged.
            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] errorResponse, Throwable e) {

            }
        });
    }


    /**
     * Fetches the latest version string and shows downloadPrompt only when that version is newer
     * than the installed one.
     */
    public void checkAppVersion(Context ctx) {
        Log.e("checkAppVersion", "checkAppVersion:checking..");
        clientCheck.get(databank.getInstance(getApplication()).getVersionCheckURL(), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String apiResponse = utils.Stringify(responseBody);
                Log.e("checkAppVersion", "checkAppVersion:" + apiResponse);

                try {

                    // updateVersion keeps the raw response body.
                    updateVersion = apiResponse;
                    // Versions are compared part by part as numbers, so equal versions do not
                    // prompt and "1.10" counts as newer than "1.9".
                    if (CheckAppVersionHandler.compareVersions(databank.getInstance(getApplication()).getAppVersion(UnknownNumberActivity.this), updateVersion) >= 0) {
                        return;
                    }
                } catch (Exception e) {
                    // the response is not a version number
                    return;
                }
                Log.e("checkAppVersion", "checkAppVersion: Outdated App");

                downloadPrompt();


            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                String errorResponseText = utils.Stringify(errorResponse);
                Log.e("checkAppVersion", "checkAppVersion:failure.." + errorResponseText);

            }
        });


    }


    /**
     * Builds the SMS thread for the current contact from the first three ";"-separated numbers at
     * most, with day separators, and returns SMSchats itself; GetChatsFromDatabase,
     * ResponseProcessor and GetMoreMessagesTask call it from worker threads.
     */
    public List<chatModel> getSMSThread() {


        long createStart = System.currentTimeMillis();

        SMSchats.clear();
        getDate(0L);

        String contactPhoneSpaced = "";
        String contactPhoneSpacedShort = "";

        String contactPhone = "";
        String contactPhoneRaw = "";

        String mobile = databank.getInstance(getApplication()).getCurrentContact().getMobile();
        mobile = mobile.replace("OMT", "");

        // xx runs from 0 to 2; for a contact with fewer numbers the missing index throws
        // ArrayIndexOutOfBoundsException, which the catch below swallows.
        for (int xx = 0; xx < 3; xx++) {
            try {

                Log.e("SMSTHREAD", "FETCHING SMSTHREAD:" + mobile);

                contactPhone = mobile.split(";")[xx].replaceAll("\\s+", "").replace("LOCAL", "");
                contactPhoneRaw = mobile.split(";")[xx].replaceAll("\\s+", "").replace("LOCAL", "").replace(" ", "");
                String contactPhoneClean = mobile.split(";")[xx].replaceAll("\\s+", "").replace("LOCAL", "").replace(" ", "").replace("+", "");
                contactPhoneSpaced = "";
                contactPhoneSpacedShort = "";


                contactPhone = contactPhone.replace("OMT", "");
                contactPhoneRaw = contactPhoneRaw.replace("OMT", "");
                contactPhoneClean = contactPhoneClean.replace("OMT", "");

                Log.e("SMSchats", "SMSchats RAW:" + contactPhoneRaw);
                Log.e("contactPhoneClean", "QUERY contactPhoneClean:" + contactPhoneClean);

                getDate(0L);

                // Eleven or more characters yield the same +63 and spaced variants as
                // generateThread; ten or fewer are used as they are.
                if (contactPhone.length() != 10) {
                    if (contactPhone.length() > 9) {
                        contactPhoneSpacedShort = contactPhoneRaw.substring(0, 4) + " " + contactPhoneRaw.substring(4, 7) + " " + contactPhoneRaw.substring(7, 11);
                        contactPhone = "+63" + contactPhone.substring(contactPhone.length() - 10, contactPhone.length());
                        contactPhoneSpaced = contactPhone.substring(0, 3) + " " + contactPhone.substring(3, 6) + " " + contactPhone.substring(6, 9) + " " + contactPhone.substring(9, 13);
                    }
                }

                if (contactPhone.trim().equalsIgnoreCase("")) contactPhone = "omt";
                if (contactPhoneRaw.trim().equalsIgnoreCase("")) contactPhoneRaw = "omt";
                if (contactPhoneSpaced.trim().equalsIgnoreCase("")) contactPhoneSpaced = "omt";
                if (contactPhoneSpacedShort.trim().equalsIgnoreCase(""))
                    contactPhoneSpacedShort = "omt";

                if (contactPhoneClean.trim().equalsIgnoreCase("")) contactPhoneClean = "omt";

                // Five arguments here; unlike generateSMSThread, the stored clean mobile is not
                // added.
                String querystring = "address=? OR address=? OR address=? OR address=? OR address=?";
                String[] queryArgs = new String[]{contactPhone, contactPhoneRaw, contactPhoneSpaced, contactPhoneSpacedShort, contactPhoneClean};
                Log.e("INBOXQUERY", "INBOXQUERY: " + querystring);

                // inbox
                Uri mSmsinboxQueryUri = Uri.parse("content://sms/inbox/");
                Cursor cursor1 = getContentResolver().query(
                        mSmsinboxQueryUri,
                        new String[]{"*"}, querystring, queryArgs,
                        null);

                startManagingCursor(cursor1);

                String date = null;
                String msg = null;
                String type = null;
                String read = null;


                if (cursor1.getCount() > 0) {

                    int ctr = 0;
                    while (cursor1.moveToNext()) {


                        date = cursor1.getString(cursor1.getColumnIndex("date"));
                        msg = cursor1.getString(cursor1.getColumnIndex("body"));
                        read = cursor1.getString(cursor1.getColumnIndex("read"));


                        // mark unread inbox messages as read
                        if (read.equalsIgnoreCase("false") || read.equalsIgnoreCase("0")) {

                            try {
                                // Marking read updates the inbox row by its _id; errors are
                                // ignored.
                                String SmsMessageId = cursor1.getString(cursor1.getColumnIndex("_id"));
                                ContentValues values = new ContentValues();
                                values.put("read", true);
                                getContentResolver().update(
                                        Uri.parse("content://sms/inbox"), values,
                                        "_id=" + SmsMessageId, null);

                            } catch (Exception e) {
                            }
                        }

                        ctr++;

                        convertoToReadable(date);
                        type = getType(msg);

                        // Inbox rows get owner "other", with the timestamp converted from
                        // milliseconds to seconds.
                        SMSchats.add(new chatModel(msg, "other", "0", (Long.parseLong(date) / 1000L),
                                "sms", "NA", "NA", "NA", type));


                    }
                }


                // sent
                Uri mSmsSentQueryUri = Uri.parse("content://sms/sent/");
                Cursor cursorS = getContentResolver().query(
                        mSmsSentQueryUri,
                        new String[]{"*"}, querystring, queryArgs,
                        null);


                startManagingCursor(cursorS);

                String dateS = null;
                String msgS = null;

                if (cursorS.getCount() > 0) {

                    getDate(0L);
                    while (cursorS.moveToNext()) {
                        dateS = cursorS.getString(cursorS.getColumnIndex("date"));
                        msgS = cursorS.getString(cursorS.getColumnIndex("body"));

                        String _dateReadable = convertoToReadable(dateS);
                        String _type = getType(msgS);

                        SMSchats.add(new chatModel(msgS, "me", _dateReadable, (Long.parseLong(dateS) / 1000L),
                                "sms", "NA", "NA", "NA", _type));


                    }
                }

            } catch (Exception ex) {
            }
        }

        Collections.sort(SMSchats, new Comparator<chatModel>() {
            @Override
            public int compare(chatModel p1, chatModel p2) {
                return p1.getTimestamp().compareTo(p2.getTimestamp());
            }
        });

        // Starting from the date of timestamp 0 gives the first message a separator.
        String currentDay = getDate(0L);

        List<chatModel> temp = new ArrayList<chatModel>();

        // insert a separator entry before each new day
        for (int x = 0; x < SMSchats.size(); x++) {
            String timeStamp = "" + SMSchats.get(x).getTimestamp().toString();
            if (!getDate(Long.parseLong(timeStamp)).equalsIgnoreCase(currentDay)) {

                currentDay = getDate(Long.parseLong(timeStamp));

                temp.add(new chatModel("", "separator", "" + Long.parseLong(timeStamp), (Long.parseLong(timeStamp)), "sms", "NA", "NA", "NA", "text"));

            }
            temp.add(SMSchats.get(x));
        }
        SMSchats.clear();
        SMSchats.addAll(temp);
        NotificationsDatabase nd = new NotificationsDatabase(getApplication());
        nd.init();
        Log.e("notificationdebug", "notificationdebug:delete at LOCAL Chat event ID..");
        nd.delete(databank.getInstance(getApplication()).getCurrentContact().getMobile().replace("OMT", ""));

        Log.e("SMSchats", "SMSchats:" + SMSchats.size());
        Log.e("SMSchats", "SMSchats:" + contactPhoneSpacedShort);
        Log.e("SMSchats", "SMSchats:" + contactPhoneSpaced);
        Log.e("SMSchats", "SMSchats:" + contactPhone);

        // Elapsed milliseconds times 0.001 gives seconds for the log.
        float _timeTaken = (System.currentTimeMillis() - createStart);
        _timeTaken = (float) (_timeTaken * 0.001);
        Log.e("SMSTHREAD", "SMSTHREAD:SMSTHREAD Took : " + _timeTaken);
        // The shared list is returned, so each caller copies it before the next call clears it.
        return SMSchats;
    }

    /**
     * Called for each push broadcast: it reloads the conversation and schedules one presence check
     * 5 s later, dropping any check still pending so a burst of pushes leads to a single
     * stillOnline call.
     */
    public void pubnubCallback() {
        Log.e("pubnub", "pubnub callback.");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                performAPIGet();
                if (runnable2 != null) {
                    getHandler2.removeCallbacks(runnable2);
                }
                runnable2 = new Runnable() {
                    @Override
                    public void run() {
                        stillOnline();
                    }
                };
                getHandler2.postDelayed(runnable2, 5000);

            }
        });

    }


    /**
     * Posts a request for the user's online notifications; the success body is not used and
     * failures are only logged.
     */
    private void getOnlineNotifications(Application application) {


        new SessionManager(application);
        LoginManager lm = new LoginManager(application);
        lm.init();


        RequestParams rp = new RequestParams();
        rp.add("SESSION", preferences.getString("sessionid", ""));
        rp.add("VERSION", databank.getInstance(getApplication()).getAPIVersion());

        String targetURL = "";
        if (databank.getInstance(getApplication()).getMode().equalsIgnoreCase("IP")) {
            targetURL = databank.getInstance(getApplication()).getApiURL() + "contacts/online_notification_list/" + lm.getUsername() + "/and/";
        } else {
            targetURL = databank.getInstance(getApplication()).getApiURL() + "notifications.php";
        }

        new AsyncHttpClient();
        Log.e("notificationdebug", "notificationdebug:requesting..");

        clientNoti.setTimeout(5000);
        // Earlier notification requests are cancelled first.
        clientNoti.cancelRequests(this, true);
        clientNoti.post(targetURL, rp, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] resp) {

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                String content = utils.Stringify(errorResponse);
                Log.e("[GET NOTIFICATIONS] ERROR", content + "-");

            }
        });


    }

    /**
     * Sends the message-box text in the given mode: "LOCAL" or "LOCALFAVORITE" sends by SMS to the
     * last non-blank number, a numeric mode sends by SMS to that number, and any other value, such
     * as "REG", goes to the server. Afterwards the conversation counter for herId is added or
     * updated.
     */
    private void sendMsg(String mode) {
        InputMethodManager inputManager = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);

        int count = 0;
        String contactPhone = "";
        String contactPhoneClean = "";


        // the last non-empty sim number is the default target
        if (sim1.trim().length() > 0) {

            // Each later non-blank slot overwrites the earlier one, so with sim1 and sim3 set the
            // target is sim3.
            contactPhone = sim1;
            count++;
        }
        if (sim2.trim().length() > 0) {
            contactPhone = sim2;
            count++;
        }
        if (sim3.trim().length() > 0) {
            contactPhone = sim3;
            count++;
        }
        if (sim4.trim().length() > 0) {
            contactPhone = sim4;
            count++;
        }
        if (sim5.trim().length() > 0) {
            contactPhone = sim5;
            count++;
        }
        if (sim6.trim().length() > 0) {
            contactPhone = sim6;
            count++;
        }

        contactPhoneClean = contactPhone;

        // A numeric mode is an explicit number, as sendMenu passes, and overrides the slot choice.
        if (isNumeric(mode)) {
            contactPhoneClean = mode;
        }

        EditText message = (EditText) findViewById(R.id.text);
        if (!message.getText().toString().equalsIgnoreCase("")) {
            if (message.getText().toString().trim().equalsIgnoreCase("crashmenow15243")) {
                byte[] crashNow = null;
                crashNow[0x00] = 0;
            }

            if (message.getText().toString().trim().length() != 0) {
                Calendar.getInstance();
                SmsManager.getDefault();
                Log.e("userType", "usertype:" + mode);
                if (!mode.equalsIgnoreCase("LOCAL") && !mode.equalsIgnoreCase("LOCALFAVORITE") && !isNumeric(mode)) {
                    LoginManager lm = new LoginManager(UnknownNumberActivity.this);
                    sendOnlineMessage(message.getText().toString(), lm.getUsername(), databank.getInstance(getApplication()).getCurrentContact().getUserName());

                    setCounter();
                } else {
                    if (isNumeric(mode)) {
                        contactPhone = mode;
                    }
                    contactPhone = contactPhone.replace("LOCAL", "").trim();
                    Log.e("contactPhone.length()", "contactPhone.length()" + contactPhone.length());

                    // Bare 10-digit numbers gain +63, e.g. "9171234567" becomes "+639171234567".
                    if (contactPhone.length() == 10) {
                        contactPhone = "+63" + contactPhone;
                    }
                    Log.e("contactPhoneClean", "SEND contactPhoneClean:" + contactPhoneClean);

                    // contactPhoneSent keeps the number without the +63 prefix, as the slot or
                    // mode gave it.
                    contactPhoneSent = contactPhoneClean;
                    messageSent = message.getText().toString();

                    // "OMT" markers are stripped from the number before sending.
                    sendSMS(contactPhone.replace("OMT", ""), message.getText().toString());

                    setCounter();

                }


                ListView chatList = (ListView) findViewById(R.id.listView1);
                int newSize = chats.size() - 1;
                chatList.setSelection(newSize);
                message.setText("");
                chatList.requestFocus();
                message.requestFocus();
                if (herId != null) {
                    // An existing conversation is updated; otherwise a new one starts with count
                    // 1.
                    int count5 = Integer.valueOf(db.getConversationCount(herId));
                    Log.e("DBCOUNT:", "" + count5);
                    if (count5 > 0) {
                        Conversation cv = db.getConversation(herId);
                        db.updateConversation(cv);
                        Log.e("EXISTING CONVERSATION:", "EXISTING CONVERSATION:" + cv.getId() + ">" + cv.getCount());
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
     * Send button handler: with exactly one non-blank number it shows the sending bubble and sends
     * by SMS after 500 ms; with none or several it opens sendMenu.
     */
    public void sendMessageSMS(View v) {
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
     * Sends through the server 100 ms later in mode "REG", with via "omt" on the pending row.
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
	 * Dialog with one button per non-empty number; each one sends by SMS to its number 100 ms
	 * after showing the sending bubble, then dismisses. Cancelling or dismissing clears the
	 * message box.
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
		// The sim1 and sim2 buttons start hidden; the other four keep the layout's own visibility
		// unless their number is set.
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
		// Both cancel and dismiss clear the box, and the send runnables call dismiss only after
		// sendMsg has read the text, so the order inside them matters.
		myDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				gmess.setText("");
			}
		});
		myDialog.setOnDismissListener(new android.content.DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				gmess.setText("");
			}
		});
		myDialog.show();

		// The dialog is stretched to the full screen width after it is shown.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(myDialog.getWindow().getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		myDialog.getWindow().setAttributes(lp);
		sim1send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendmode = "sms";
				setSendingBubble();
				sendRunnable = new Runnable() {
					public void run() {
						Log.e("SIMINFO", "SIMINFO-SEND:" + sim1);
						// sendMsg reads the box before dismiss clears it.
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
	 * Same dialog as sendMenu, but each visible button places a call to its number with
	 * ACTION_CALL.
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
				callIntent.setData(Uri.parse(
						"tel:" + sim1));
				// ACTION_CALL dials straight away and needs the CALL_PHONE permission.
				startActivity(callIntent);
				myDialog.dismiss();
			}
		});
		sim2send.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent callIntent = new Intent(Intent.ACTION_CALL);
				callIntent.setData(Uri.parse(
						"tel:" + sim2));
				startActivity(callIntent);
				myDialog.dismiss();
			}
		});

		sim3send.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent callIntent = new Intent(Intent.ACTION_CALL);
				callIntent.setData(Uri.parse(
						"tel:" + sim3));
				startActivity(callIntent);
				myDialog.dismiss();
			}
		});

		sim4send.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent callIntent = new Intent(Intent.ACTION_CALL);
				callIntent.setData(Uri.parse(
						"tel:" + sim4));
				startActivity(callIntent);
				myDialog.dismiss();
			}
		});

		sim5send.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent callIntent = new Intent(Intent.ACTION_CALL);
				callIntent.setData(Uri.parse(
						"tel:" + sim5));
				startActivity(callIntent);
				myDialog.dismiss();
			}
		});

		sim6send.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent callIntent = new Intent(Intent.ACTION_CALL);
				callIntent.setData(Uri.parse(
						"tel:" + sim6));
				startActivity(callIntent);
				myDialog.dismiss();
			}
		});
	}

	/**
	 * Calls straight away when exactly one of sim1 and sim2 is set and opens callMenu otherwise;
	 * sim3 to sim6 are not counted here.
	 */
	public void callUser(View v) {
		int isMultiple = 0;
		String mobile = "";
		if (sim1.trim().length() > 0) {
			isMultiple = isMultiple + 1;
			mobile = sim1;
		}
		if (sim2.trim().length() > 0) {
			isMultiple = isMultiple + 1;
			mobile = sim2;
		}

		if (isMultiple == 1) {

			Intent callIntent = new Intent(Intent.ACTION_CALL);
			callIntent.setData(Uri.parse(
					"tel:" + mobile));
			startActivity(callIntent);
		} else {
			callMenu();
		}
	}


	/**
	 * True when Double.parseDouble accepts the text, so "0917", "+63917", "1.5" and "1e3" are
	 * numeric, while "0917-123" is not.
	 */
	public static boolean isNumeric(String str) {
		boolean returnVal = false;

		try {
			Double.parseDouble(str);
			returnVal = true;

		} catch (NumberFormatException e) {
		}


		return returnVal;
	}

	/**
	 * Reports message id mid for the current contact to the verify_message_read endpoint;
	 * ResponseProcessor passes seekTop.
	 */
	private void verifyRead(String mid) {

		LoginManager lm = new LoginManager(this);
		String targetURL = "";
		if (databank.getInstance(getApplication()).getMode().equalsIgnoreCase("IP")) {

			targetURL = databank.getInstance(getApplication()).getApiURL() + "contacts/verify_message_read/" + lm.getUsername() + "/" + databank.getInstance(getApplication()).getCurrentContact().getUserName() + "/" + mid + "/and/";
		} else {
			targetURL = databank.getInstance(getApplication()).getApiURL() + "contacts.php";
		}
		RequestParams rp = new RequestParams();
		rp.add("SESSION", preferences.getString("sessionid", ""));
		rp.add("VERSION", databank.getInstance(getApplication()).getAPIVersion());
		Log.e("PASSING SESSION", preferences.getString("sessionid", ""));
		Log.e("VERIFYREAD", "VERIFYREAD:" + targetURL);
		// verifyClient must be set before this runs, since this code never assigns it. The result
		// is only logged, and failures are not retried. ResponseProcessor calls this from its
		// worker thread, which has no looper, so the answer is handed to the main one.
		verifyClient.post(targetURL, rp, new AsyncHttpResponseHandler(Looper.getMainLooper()) {

			@Override
			public void onFailure(int statusCode, Header[] headers,
								  byte[] errorResponse, Throwable e) {
				String content = utils.Stringify(errorResponse);

				Log.e("VERIFYREAD", "VERIFYREAD.failure:" + content);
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
		// Can use static final constants like HONEYCOMB, declared in later versions
		// of the OS since they are inlined at compile time. This is guaranteed behavior.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	/**
	 * Adds a "mepending" row with date "Sending.." and timestamp 1 for the text in the box, if it
	 * is non-empty, and scrolls to it; removeSendingBubbles finds these rows by their date text.
	 */
	private void setSendingBubble() {
		EditText emessage = (EditText) findViewById(R.id.text);
		String tmsg = emessage.getText().toString();
		String type = getType(tmsg);
		if (!(tmsg.equalsIgnoreCase(""))) {
			// via is the current sendmode, so sendmode must be set before this call to pick the
			// right bubble drawable.
			chats.add(new chatModel(tmsg, "mepending", "Sending..", Long.valueOf(1), sendmode, "NA", "NA", "NA", type));
			outgoingchats.add(new chatModel(tmsg, "mepending", "Sending..", Long.valueOf(1), sendmode, "NA", "NA", "NA", type));
			chatadapter.notifyDataSetChanged();
			chatList.setSelection(chats.size() - 1);
		}
	}

	/**
	 * True when both timestamps, in seconds, fall on the same calendar day in the device time
	 * zone; any parse error gives false.
	 */
	public static boolean sameDay(String sent, String seen) {
		// timestamps are received in seconds

		try {
			Calendar cal1 = Calendar.getInstance();
			Calendar cal2 = Calendar.getInstance();
			cal1.setTimeInMillis(Long.parseLong(sent) * 1000);
			cal2.setTimeInMillis(Long.parseLong(seen) * 1000);
			Log.e("SAMEDAY", "SAMEDAY:" + sent + "=" + seen);
			Log.e("SAMEDAY", "SAMEDAY:" + cal1.get(Calendar.YEAR) + "=" + cal2.get(Calendar.YEAR));
			Log.e("SAMEDAY", "SAMEDAY:" + cal1.get(Calendar.DAY_OF_YEAR) + "=" + cal2.get(Calendar.DAY_OF_YEAR));
			boolean out = cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
					cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
			Log.e("SAMEDAY", "SAMEDAY:" + out);
			return out;
		} catch (Exception e) {
			return false;
		}

	}


	/**
	 * Puts the text of the last send attempt back into the message box after an SMS failure.
	 */
	final void saveDraft() {
		gmess.setText(globalQuery);
	}


	/**
	 * Formats a read time in seconds as "Yesterday <time>", "Today <time>" or "<month> <day>,
	 * <year> <time>"; null, empty, blank, "na" and "null" give "", and "Sending.." is returned
	 * unchanged.
	 */
	private String convertoToReadTimeReadable(String date) {
		if (date == null) {

			date = "";
		} else if (date != null && date.length() == 0) {
			date = "";
		} else if (date == null) {
			date = "";
		} else if (date.toLowerCase().equalsIgnoreCase("na")) {
			date = "";
		} else if (date.toLowerCase().equalsIgnoreCase("null")) {
			date = "";
		} else if (date != null && date.length() > 0 && date.trim().equalsIgnoreCase("")) {

			date = "";

		} else if (date.equalsIgnoreCase("Sending..")) {


		} else {


			// daytime comes from convertoToDayTime, e.g. "9:07am".
			String daytime = convertoToDayTime(date);
			Log.e("CONVERTO", "CONVERTO:" + date);
			Log.e("CONVERTO", "CONVERTO:" + daytime);

			Calendar c1 = Calendar.getInstance();
			// c1 is this moment minus one day, so its calendar day is yesterday.
			c1.add(Calendar.DAY_OF_YEAR, -1);

			Calendar ct = Calendar.getInstance();

			Calendar c2 = Calendar.getInstance();

			c2.setTimeInMillis(Long.parseLong(date) * 1000);
			if (c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR)) {


				// its yesterday
				date = "Yesterday " + daytime;
			} else if (ct.get(Calendar.YEAR) == c2.get(Calendar.YEAR) && ct.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR)) {

				// its today.

				date = "Today " + daytime;
			} else {
				String year, day;
				Calendar cal = Calendar.getInstance();
				try {
					cal.setTimeInMillis(Long.parseLong(date) * 1000);
				} catch (Exception E) {

					return "";
				}
				Log.e("CONVERTING TIMESTAMP:", date);
				int hour = cal.get(Calendar.HOUR_OF_DAY);
				// Nine M letters give the full month name.
				SimpleDateFormat month_date = new SimpleDateFormat("MMMMMMMMM");
				String month_name = month_date.format(cal.getTime());
				year = "" + cal.get(Calendar.YEAR);
				day = "" + cal.get(Calendar.DAY_OF_MONTH);

				if (cal.get(Calendar.HOUR_OF_DAY) > 11) {

				}
				if (cal.get(Calendar.HOUR_OF_DAY) > 12) {
					hour = cal.get(Calendar.HOUR_OF_DAY) - 12;
				}


				date = month_name + " " + day + ", " + year + " " + daytime;
			}
		}
		return date;
	}

	/**
	 * Returns one random lowercase word; onResume uses it as pageSession.
	 */
	public static String generateRandomWord() {
		int numberOfWords = 1;
		String[] randomStrings = new String[numberOfWords];
		Random random = new Random();
		for (int i = 0; i < numberOfWords; i++) {
			char[] word = new char[random.nextInt(20) + 3]; // words of length 3 through 22
			for (int j = 0; j < word.length; j++) {
				// 'a' plus 0 to 25 covers the letters a to z.
				word[j] = (char) ('a' + random.nextInt(26));
			}
			randomStrings[i] = new String(word);
		}
		return randomStrings[0];
	}


	/**
	 * Strips "LOCAL" and normalizes the number before storing the contact in databank. Then it
	 * opens chatActivity with the typed message and finishes this screen, so Back does not return
	 * here.
	 */
	private void initializeUser(contactModel thiscontact) {

		thiscontact.setMobile(databank.getInstance(this).normalizeNumber(this, thiscontact.getMobile().replace("LOCAL", "")));
		databank.getInstance(getApplication()).setActiveContact(thiscontact.getName());
		databank.getInstance(getApplication()).setCurrentContact(thiscontact);
		Intent myIntent = new Intent(this, chatActivity.class);
		myIntent.putExtra("MSG", gmess.getText().toString());
		startActivity(myIntent);
		overridePendingTransition(R.anim.leftoright, R.anim.rightoleft);
		finish();
	}

	/**
	 * Converts dp to whole pixels with the display density, e.g. 10 dp at density 2.0 gives 20.
	 */
	private int getPixels(int input) {
		Resources r = getResources();
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, input, r.getDisplayMetrics());
		return Math.round(px);

	}

	/**
	 * A message containing both "<img>" and "</img>" is typed "image", anything else "text".
	 */
	private String getType(String type) {
		String out = "text";

		if (type.contains("<img>") && type.contains("</img>")) {
			out = "image";
		}
		return out;
	}

	/** Saves given bitmap to cache */
	private void saveBitmapToCache(String token, Bitmap bm) {
		// Bitmaps narrower than 3 pixels are not cached; getlocalphoto treats widths of 1 or less
		// as having no photo.
		if (bm.getWidth() < 3)
			return;
		FileOutputStream out = null;

		try {
			// mkdir creates only the imagecache folder itself inside the existing files directory.
			File f = new File(getFilesDir() + "/imagecache/");
			if (!f.exists()) {
				f.mkdir();
			}
			Log.e("imagecache",
					"imagecache: try set > " + getFilesDir()
							+ "/imagecache/" + token + ".PNG");
			out = new FileOutputStream(getFilesDir() + "/imagecache/"
					+ token + ".PNG");

			// Stored as a 64x64 PNG named <token>.PNG; PNG is lossless, so the quality value 100
			// has no effect.
			Bitmap scaledbm = Bitmap.createScaledBitmap(bm, 64, 64, true);
			scaledbm.compress(Bitmap.CompressFormat.PNG, 100, out);

		} catch (Exception e) {
			Log.e("imagecache", "imagecache: fail set > " + e.getMessage());
			e.printStackTrace();
		} finally {
			// The stream is closed in finally, so a failed compress does not leave it open.
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				Log.e("imagecache", "imagecache: fail set > " + e.getMessage());
				e.printStackTrace();
			}
		}

	}

	/**
	 * Returns bitmap from cache, or null if it could not be read
	 */
	private Bitmap getBitmapFromCache(String token) {
		// decodeFile returns null for a missing file, so a cache miss yields null without an
		// exception.
		Bitmap bitmap = null;
		File f;
		try {
			Log.e("imagecache",
					"imagecache: try get > " + getFilesDir()
							+ "/imagecache/" + token + ".PNG");
			f = new File(getFilesDir() + "/imagecache/" + token + ".PNG");
			bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
		} catch (Exception e) {
			Log.e("imagecache", "imagecache: try fail > " + e.getMessage());
		} catch (Error e) {
			Log.e("imagecache", "imagecache: try fail > " + e.getMessage());
		}
		return bitmap;
	}

	/** Deletes all files in the imagecache */
	private void clearBitmapCache() {
		try {
			Log.e("imagecache", "imagecache: try erase > " + getFilesDir()
					+ "/imagecache/");
			// Only files directly inside imagecache are deleted; the folder itself stays.
			File dir = new File(getFilesDir() + "/imagecache/");
			if (dir.isDirectory()) {
				String[] children = dir.list();
				for (int i = 0; i < children.length; i++) {
					new File(dir, children[i]).delete();
				}
			}
		} catch (Exception e) {
			Log.e("imagecache", "imagecache: try erase > " + e.getMessage());
		} catch (Error e) {
			Log.e("imagecache", "imagecache: try erase > " + e.getMessage());
		}
	}

	/** Refreshes the cached avatar without touching the view */
	public class updatelocalphoto extends AsyncTask<ImageView, Bitmap, Bitmap> {
		ImageView view;

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
		}

		@Override
		protected Bitmap doInBackground(ImageView... params) {
			// The view's tag holds "<contact id><item><colour index>", as contactsAdapter sets it.
			view = params[0];
			Bitmap bmRing = null;
			String color = "1";
			String number = "omt";
			try {
				// The colour is read first on its own so a bad id still leaves a usable colour
				// index; the default index is 1.
				color = ((String) view.getTag()).split("<item>")[1];
			} catch (Exception e) {

			}
			try {
				number = ((String) view.getTag()).split("<item>")[0].replace(
						"+", "").replace(";", "");
				color = ((String) view.getTag()).split("<item>")[1];
				// The id must parse as a long; otherwise the catch below falls through to the
				// colour drawable.
				Uri person = ContentUris.withAppendedId(
						ContactsContract.Contacts.CONTENT_URI,
						Long.parseLong(number));
				Uri photoUri = Uri.withAppendedPath(person,
						ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
				Cursor cursor = getContentResolver().query(photoUri,
						new String[] { ContactsContract.CommonDataKinds.Photo.PHOTO },
						null, null, null);
				if (cursor == null) {

					// With no cursor, the colour drawable from databank.colors is cached and
					// returned.
					bmRing = ((BitmapDrawable) getResources().getDrawable(
							databank.getInstance().colors[Integer.parseInt(color)]))
							.getBitmap();
					saveBitmapToCache(number, bmRing);
					return bmRing;

				}
				try {
					if (cursor.moveToFirst()) {
						byte[] data = cursor.getBlob(0);
						if (data != null) {
							bmRing = BitmapFactory
									.decodeStream(new ByteArrayInputStream(data));
							if (bmRing != null) {
								// A decoded photo is rounded before it is cached.
								RoundedAvatarDrawable personPhoto = new RoundedAvatarDrawable(
										bmRing);
								bmRing = databank.getInstance().drawableToBitmap(personPhoto);
							}
							saveBitmapToCache(number, bmRing);
							return bmRing;
						} else {

							// A row without photo data returns the colour drawable without caching
							// it.
							bmRing = ((BitmapDrawable) getResources()
									.getDrawable(
											databank.getInstance().colors[Integer
													.parseInt(color)]))
									.getBitmap();
							return bmRing;
						}

					} else {
						bmRing = ((BitmapDrawable) getResources()
								.getDrawable(databank.getInstance().colors[Integer.parseInt(color)]))
								.getBitmap();
						saveBitmapToCache(number, bmRing);
						return bmRing;
					}
				} finally {
					cursor.close();
				}

			} catch (Exception e) {

			}
			// Any exception ends here, with the colour drawable cached under the parsed number, or
			// "omt" if parsing failed.
			bmRing = ((BitmapDrawable) getResources().getDrawable(
					databank.getInstance().colors[Integer.parseInt(color)]))
					.getBitmap();
			saveBitmapToCache(number, bmRing);
			return bmRing;
		}

	}

	/**
	 * Loads a phone contact's photo the same way updatelocalphoto does, but onPostExecute also
	 * puts the result on the view.
	 */
	public class getlocalphoto extends AsyncTask<ImageView, Bitmap, Bitmap> {
		ImageView view;

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			if (result != null) {
				// Widths above 1 count as a real bitmap; anything else, or null, shows the generic
				// contact image.
				if (result.getWidth() > 1) {
					try {
						view.setImageBitmap(result);
					} catch (Exception e) {
						view.setImageResource(R.drawable.contact);
					}
				} else {
					try {
						view.setImageResource(R.drawable.contact);
					} catch (Exception e) {
					}
				}
			} else {
				try {
					view.setImageResource(R.drawable.contact);
				} catch (Exception e) {
				}
			}
		}

		@Override
		protected Bitmap doInBackground(ImageView... params) {
			view = params[0];
			Bitmap bmRing = null;
			String color = "1";
			String number = "omt";
			try {
				color = ((String) view.getTag()).split("<item>")[1];
			} catch (Exception e) {

			}
			try {
				number = ((String) view.getTag()).split("<item>")[0].replace(
						"+", "").replace(";", "");
				color = ((String) view.getTag()).split("<item>")[1];
				Uri person = ContentUris.withAppendedId(
						ContactsContract.Contacts.CONTENT_URI,
						Long.parseLong(number));
				Uri photoUri = Uri.withAppendedPath(person,
						ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
				Cursor cursor = getContentResolver().query(photoUri,
						new String[] { ContactsContract.CommonDataKinds.Photo.PHOTO },
						null, null, null);
				if (cursor == null) {

					bmRing = ((BitmapDrawable) getResources().getDrawable(
							databank.getInstance().colors[Integer.parseInt(color)]))
							.getBitmap();
					saveBitmapToCache(number, bmRing);
					return bmRing;

				}
				try {
					if (cursor.moveToFirst()) {
						byte[] data = cursor.getBlob(0);
						if (data != null) {
							bmRing = BitmapFactory
									.decodeStream(new ByteArrayInputStream(data));
							if (bmRing != null) {
								RoundedAvatarDrawable personPhoto = new RoundedAvatarDrawable(
										bmRing);
								bmRing = databank.getInstance().drawableToBitmap(personPhoto);
							}
							saveBitmapToCache(number, bmRing);
							return bmRing;
						} else {

							bmRing = ((BitmapDrawable) getResources()
									.getDrawable(
											databank.getInstance().colors[Integer
													.parseInt(color)]))
									.getBitmap();
							return bmRing;
						}

					} else {
						bmRing = ((BitmapDrawable) getResources()
								.getDrawable(databank.getInstance().colors[Integer.parseInt(color)]))
								.getBitmap();
						saveBitmapToCache(number, bmRing);
						return bmRing;
					}
				} finally {
					cursor.close();
				}

			} catch (Exception e) {

			}
			bmRing = ((BitmapDrawable) getResources().getDrawable(
					databank.getInstance().colors[Integer.parseInt(color)]))
					.getBitmap();
			saveBitmapToCache(number, bmRing);
			return bmRing;
		}

	}

	/**
	 * Contact list adapter for the PinnedSectionListView: rows come from contacts, or from
	 * contactsFiltered while the search box has text, and "separator" entries become pinned
	 * section headers.
	 */
	private class contactsAdapter extends BaseAdapter implements
			PinnedSectionListView.PinnedSectionListAdapter {
		int currpos = 0;
		public contactsAdapter() {
		}

		@Override
		public int getCount() {
			int foo = 0;
			// The trimmed search text decides which list is counted, the same test getView and the
			// click handler use.
			if (Gsearch.getText().toString().trim().length() > 0) {
				foo = contactsFiltered.size();
			} else {
				foo = contacts.size();
			}
			return foo;
		}

		@SuppressLint("DefaultLocale")
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			currpos = position;
			View v = view;

			contactModel thiscontact;

			// Rows are recycled, so every view state set below is reset on each bind.
			if (v == null) {
				v = getLayoutInflater().inflate(R.layout.contactmodellayout2,
						parent, false);
			}

			if (Gsearch.getText().toString().trim().length() > 0) {
				thiscontact = contactsFiltered.get(position);
			} else {
				thiscontact = contacts.get(position);
			}
			Log.i("contactstatus",
					"thiscontact:" + thiscontact.getFirstName() + ":"
							+ thiscontact.getContactstatus());
			TextView name = (TextView) v.findViewById(R.id.textView1);
			TextView snippet = (TextView) v.findViewById(R.id.textView2);
			ImageView image = (ImageView) v.findViewById(R.id.imageView1);
			ImageView status = (ImageView) v.findViewById(R.id.imageView2);
			
			TextView separator = (TextView) v.findViewById(R.id.textView4);
			Button approve = (Button) v.findViewById(R.id.approve);
			Button decline = (Button) v.findViewById(R.id.decline);
			Button cancel = (Button) v.findViewById(R.id.cancel);
			TextView letter = (TextView) v.findViewById(R.id.textView3);
			letter.setVisibility(View.VISIBLE);
			// getLetter is shown upper-case; a REG photo hides it.
			letter.setText(thiscontact.getLetter().toUpperCase());

			approve.setVisibility(View.GONE);
			decline.setVisibility(View.GONE);
			cancel.setVisibility(View.GONE);

			approve.setTag(thiscontact);
			decline.setTag(thiscontact);
			cancel.setTag(thiscontact);

			snippet.setVisibility(View.VISIBLE);
			separator.setVisibility(View.GONE);
			// REG contacts use <imgpath>.jpg from the files directory when present, otherwise a
			// colour drawable chosen by their colour index.
			if(thiscontact.getType().equalsIgnoreCase("REG")){
				String type2 = getFilesDir().getAbsolutePath();
				String mypic = thiscontact.getImgpath() + ".jpg";
				String mypic2 = thiscontact.getImgpath() + ".gif";
				String mypic3 = thiscontact.getImgpath() + ".png";
				if (new File(type2, mypic).exists()) {
					File imgFile = new File(type2, mypic);
					if (imgFile.exists()) {
						Drawable d = Drawable.createFromPath(imgFile
								.getAbsolutePath());
						Bitmap personPhoto = databank.getInstance().drawableToBitmap(d);
						RoundedAvatarDrawable mDrawable = new RoundedAvatarDrawable(
								personPhoto);
						
						image.setImageDrawable(mDrawable);
						letter.setVisibility(View.GONE);
						
					} 
				} else {
					// getColor must parse to an index inside databank.colors.
					Drawable myDrawable = getResources().getDrawable(databank.getInstance().colors[Integer.parseInt(thiscontact.getColor())]);
					image.setImageDrawable(myDrawable);
				}
			}
			if(!thiscontact.getType().equalsIgnoreCase("REG")){
				try {

					// tag format read by the photo loaders: "<id><item><color index>"
					image.setTag(thiscontact.getID() + "<item>"+ thiscontact.getColor());
					// A cached bitmap is shown at once and refreshed in the background by
					// updatelocalphoto; a miss loads through getlocalphoto, which sets the view
					// itself.
					Bitmap bm = getBitmapFromCache(thiscontact.getID());
					if (bm == null) {

						if (isHoneycomb()) {
							new getlocalphoto()
									.executeOnExecutor(
											AsyncTask.THREAD_POOL_EXECUTOR,
											image);
						} else {
							new getlocalphoto().execute(image);
						}
					} else {
						if (isHoneycomb()) {
							new UnknownNumberActivity.updatelocalphoto()
									.executeOnExecutor(
											AsyncTask.THREAD_POOL_EXECUTOR,
											image);
						} else {
							new updatelocalphoto().execute(image);
						}
						image.setImageBitmap(bm);
					}
				} catch (Exception e) {

				}
			}
			name.setText(thiscontact.getName());
			// A blank display name falls back to the user name.
			if(thiscontact.getName().trim().equalsIgnoreCase("")){
				name.setText(thiscontact.getUserName());
			}
			try{
			// The snippet shows only the text before the first ";".
			snippet.setText(thiscontact.getSnippet().split(";")[0]);
			}catch(Exception e){
				
			}
			Log.e("thiscontact","thiscontact:"+thiscontact.getFirstName()+">"+thiscontact.getType());
			if (thiscontact.getType().equalsIgnoreCase("REG") == false) {
				status.setVisibility(View.GONE);
			} else {
				Log.e("parseboolean","thiscontact:"+thiscontact.getOnline());
				// The online flag is parsed from its string form; only "true" in any case counts
				// as online.
				if (!Boolean.parseBoolean(thiscontact.getOnline() + "")) {
					Log.e("parseboolean","parseboolean:false"+thiscontact.getFirstName());
					  status.setVisibility(View.VISIBLE);
					  status.setImageResource(R.drawable.offline);
				} else if (Boolean.parseBoolean(thiscontact.getOnline() + "")){
					Log.e("parseboolean","parseboolean:true:"+thiscontact.getFirstName());
					status.setVisibility(View.VISIBLE);
					status.setImageResource(R.drawable.online);
				}
				Log.e("EMPTY","-----");
			}
			// Separator rows hide the contact views and show the user name as the header label, on
			// a blue background with an icon chosen by keywords in the label.
			if (thiscontact.getType().equalsIgnoreCase("SEPARATOR")) {
				image.setVisibility(View.GONE);
				snippet.setVisibility(View.GONE);
				name.setVisibility(View.GONE);
				status.setVisibility(View.GONE);
				
				v.setBackgroundColor(Color.parseColor("#4994bb"));
				approve.setVisibility(View.GONE);
				decline.setVisibility(View.GONE);

				separator.setVisibility(View.VISIBLE);
				separator.setText(thiscontact.getUserName().toString());
				separator.setTextColor(Color.parseColor("#ffffff"));

				String gg = thiscontact.getUserName().toString();
				if (gg.toString().toLowerCase().contains("unread")) {
					separator.setCompoundDrawablesWithIntrinsicBounds(0, 0,
							R.drawable.unreadicon, 0);
				}
				if (gg.toString().toLowerCase().contains("recent")) {
					separator.setCompoundDrawablesWithIntrinsicBounds(0, 0,
							R.drawable.recenticon, 0);
				}
				if (gg.toString().toLowerCase().contains("quadelia")) {
					separator.setCompoundDrawablesWithIntrinsicBounds(0, 0,
							R.drawable.omticonsmall, 0);
				}
				if (gg.toString().toLowerCase().contains("phone contacts")) {
					separator.setCompoundDrawablesWithIntrinsicBounds(0, 0,
							R.drawable.phoneicon, 0);
				}
				// The "unread" check runs again last, so an "unread" header keeps the unread icon
				// and gets its own background even when another keyword matched.
				if (gg.toString().toLowerCase().contains("unread")) {
					separator.setCompoundDrawablesWithIntrinsicBounds(0, 0,
							R.drawable.unreadicon, 0);
					v.setBackgroundColor(Color.parseColor("#0fb3c6"));
				}
			} else {
				image.setVisibility(View.VISIBLE);
				snippet.setVisibility(View.VISIBLE);
				name.setVisibility(View.VISIBLE);

					if (!thiscontact.getType().equalsIgnoreCase("REG")) {
						status.setVisibility(View.INVISIBLE);
						String num = "";
						try {
							num = thiscontact.getSnippet().split(";")[0];
						} catch (Exception e) {
						}
						// For phone contacts, a snippet that is only a number is hidden.
						if(isNumeric(num)){
							snippet.setVisibility(View.GONE);
						}else{
							snippet.setVisibility(View.VISIBLE);
						}


					} else {
						status.setVisibility(View.VISIBLE);
					}
					
				// A transparent background clears the colour left over from a recycled separator
				// row.
				v.setBackgroundColor(Color.parseColor("#00000000"));
			}
			return v;
		}

		@Override
		public int getViewTypeCount() {
			// Two view types: 0 for contacts and 1 for separators.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			int type = 0; // this is a normal list element
			try {
				// While searching, every row is type 0, so no header is pinned.
				if(Gsearch.getText().toString().trim().length() > 0){
					return 0;
				}else{
				if (contacts.get(position).getType()
						.equalsIgnoreCase("separator")) {
					type = 1;
				}
				}
			} catch (Exception e) {
			}

			return type;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public boolean isItemViewTypePinned(int viewType) {
			Log.e("sections", "sections.type:" + viewType);
			// Only separator rows are pinned.
			return viewType == 1;

		}

	}
	
	/**
	 * ArrayAdapter for auto-complete search: items is the live list shown, itemsAll a snapshot
	 * taken at construction, and suggestions receives the matches.
	 */
	public class ContactSearchAdapter extends ArrayAdapter<contactModel> {
        public ArrayList<contactModel> items;
        public ArrayList<contactModel> itemsAll;
        public ArrayList<contactModel> suggestions;
        public int viewResourceId;
        
        @SuppressWarnings("unchecked")
        public ContactSearchAdapter(Context context, int viewResourceId, ArrayList<contactModel> items) {
            super(context, viewResourceId, items);
            this.items = items;
            // The clone keeps the full set, because publishResults clears and refills items
            // through the adapter.
            this.itemsAll = (ArrayList<contactModel>) items.clone();
            this.suggestions = new ArrayList<contactModel>();
            this.viewResourceId = viewResourceId;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(viewResourceId, null); 
            }
            ImageView avatar = (ImageView) v.findViewById(R.id.imageView1);
            contactModel thiscontact = items.get(position);
            if(thiscontact.getType().equalsIgnoreCase("REG")){
    			String filePath = UnknownNumberActivity.this.getFilesDir().getAbsolutePath();
    			String fileNameJPG = thiscontact.getImgpath()+".jpg";
    			String fileNameGIF = thiscontact.getImgpath()+".gif";
    			String fileNamePNG = thiscontact.getImgpath()+".png";
    			
    			Log.e("NEWAPI","NEWAPI.getAvatarFile:"+filePath+"/"+fileNameJPG);
    			Log.e("NEWAPI","NEWAPI.getAvatarFile.exists:"+new File(filePath, fileNameJPG).exists());
    			
    			// REG avatars are looked up as .jpg, then .gif, then .png in the files directory;
    			// if none is found, the default avatar is shown.
    			if(new File(filePath, fileNameJPG).exists()){
    				File f = new File(filePath, fileNameJPG);
			    	if (f.exists()) {		
				        Drawable d = Drawable.createFromPath(f.getAbsolutePath());
				        avatar.setImageDrawable(d);
			    	}
    			}else if(new File(filePath, fileNameGIF).exists()){
    				File f = new File(filePath, fileNameGIF);
			    	if (f.exists()) {		
				        Drawable d = Drawable.createFromPath(f.getAbsolutePath());
				        avatar.setImageDrawable(d);
			    	}
    			}else if(new File(filePath, fileNamePNG).exists()){
    				File f = new File(filePath, fileNamePNG);
			    	if (f.exists()) {		
				        Drawable d = Drawable.createFromPath(f.getAbsolutePath());
				        avatar.setImageDrawable(d);
			    	}
    			}else{
        			avatar.setImageResource(R.drawable.avatar);
                }
            }
            // Phone contacts show the generic image, replaced by their stored photo when one is
            // found; a null photo throws inside the try and the generic image stays.
            if(!thiscontact.getType().equalsIgnoreCase("REG")){
    			avatar.setImageResource(R.drawable.contact);
    			try{
    				Bitmap bmp = getByteContactPhoto(thiscontact.getID());
    				if(bmp.getHeight()>1)
    					avatar.setImageBitmap(bmp);
    			}catch(Exception e){}

            }

            ImageView status = (ImageView) v.findViewById(R.id.imageView2);
            if(!thiscontact.getType().equalsIgnoreCase("REG")){
            	status.setVisibility(ImageView.GONE);
            }else{
	            Log.e("parseboolean","thiscontact:"+thiscontact.getOnline());
	    	    if(Boolean.parseBoolean(""+thiscontact.getOnline())==false){
	    	    	Log.e("parseboolean","parseboolean:false"+thiscontact.getFirstName());
	    	    	status.setVisibility(ImageView.VISIBLE);	
	    	    	status.setImageResource(R.drawable.offline);
	    	    }else if(Boolean.parseBoolean(""+thiscontact.getOnline())==true){
	    	    	Log.e("parseboolean","parseboolean:true:"+thiscontact.getFirstName());
	    	    	status.setVisibility(ImageView.VISIBLE);
	    	    	status.setImageResource(R.drawable.online);
	    	    }
	    	    Log.e("EMPTY","-----");
            }
            if (thiscontact != null) {
                 TextView productLabel = (TextView) v.findViewById(R.id.textView1);
                 if (productLabel != null) {
                	 // The label is the first and last name, or the user name when both are blank.
                	 String display = thiscontact.getFirstName()+" "+thiscontact.getLastName();
                     productLabel.setText(display);
                     if(display.trim().equalsIgnoreCase(""))productLabel.setText(thiscontact.getUserName());
                 }
            }
            return v;
        }
        @Override
        public Filter getFilter() {
            return nameFilter;
        }
        Filter nameFilter = new Filter() {
            @Override
            public String convertResultToString(Object resultValue) {
            	// Text put into the field when a suggestion is chosen.
            	contactModel contact = (contactModel) ((contactModel) resultValue);
                String str = contact.getFirstName()+" "+contact.getLastName();
                if(str.trim().equalsIgnoreCase(""))str = contact.getUserName();
            	return str;
            }
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // Case-insensitive prefix match on first name, last name, then user name, adding
                // each contact at most once; "jo" matches "John" but not "Major".
                if(constraint != null) {
                    suggestions.clear();
                    for (contactModel product : itemsAll) {
                    	if(product.getFirstName().toLowerCase().startsWith(constraint.toString().toLowerCase())){
                    		 suggestions.add(product);
                    	}else if(product.getLastName().toLowerCase().startsWith(constraint.toString().toLowerCase())){
                    		 suggestions.add(product);
                    	}else if(product.getUserName().toLowerCase().startsWith(constraint.toString().toLowerCase())){
                    		 suggestions.add(product);
                    	}
                        
                    }
                    filterResults.values = suggestions;
                    filterResults.count = suggestions.size();
                }else{
                	filterResults = new FilterResults();
                }
                return filterResults;
            }
            @SuppressWarnings("unchecked")
			@Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                ArrayList<contactModel> filteredList = (ArrayList<contactModel>) results.values;
                // An empty result leaves the previous items in place.
                if(results != null && results.count > 0) {
                    clear();
                    for (contactModel c : filteredList) {
                        add(c);
                    }
                    notifyDataSetChanged();
                }
            }
        }; 
    }
	/**
	 * Loads the stored conversation on a worker thread, merges in the SMS thread and sorts;
	 * onPostExecute then appends the rows to chats, draws them and requests the server copy.
	 */
	private class GetChatsFromDatabase extends AsyncTask<String, Void, String>{
		List<chatModel> temp = new ArrayList<chatModel>();
		String session = "";
		@SuppressLint("SimpleDateFormat")
		protected String doInBackground(String... params) {
			Log.e("SOCP", "ASYNCTASK GCFD.Execute");
			String retVal = null;
			// currentday starts at the date of timestamp 0, so the first stored message gets a
			// separator.
			String currentday = getDate((long) 0);
			cm = new ChatDatabase(UnknownNumberActivity.this);
			cm.init();
			LoginManager lm = new LoginManager(UnknownNumberActivity.this);
			List<chatModel> Chats = new ArrayList<chatModel>();
			// A null result means nothing is stored, and only the SMS thread is used.
			Chats = cm.getConversation(lm.getUsername(),databank.getInstance(getApplication()).getCurrentContact().getUserName());
			if(Chats==null){
				temp.addAll(getSMSThread());
				retVal = "null";
			}else{
				for(int i=0;i<Chats.size();i++){
		    		String own = Chats.get(i).getOwner();
		    		String msg = Chats.get(i).getMessage();
		    		String time = ""+Chats.get(i).getTimestamp();
		    		String via = ""+Chats.get(i).getVia();
		    		String mid = ""+Chats.get(i).getMid();
		    		String status = ""+Chats.get(i).getReadstatus();
		    		String rtime = ""+Chats.get(i).getReadtime();
		    		String type = getType(msg);
		    		//here check if date has changed and create separator from local db chats output aswell
		    		
		    		if(!getDate(Long.parseLong(time)).equalsIgnoreCase(currentday)){
		    			currentday = getDate(Long.parseLong(time));
		    			temp.add(new chatModel("", "separator",time,Long.parseLong(time), via,"NA","NA","NA","text"));
		    		}
		    		
		    		// Rows owned by the user, "me" or "mepending" keep their owner; any other
		    		// owner becomes "other".
		    		if(own.equalsIgnoreCase(lm.getUsername())||own.equalsIgnoreCase("mepending")||own.equalsIgnoreCase("me")){
		    			temp.add(new chatModel(msg, own,"0",Long.parseLong(time), via,mid,status,rtime,type));
		    		}else{
		    			temp.add(new chatModel(msg, "other","0",Long.parseLong(time), via,mid,status,rtime,type));
		    		}
		    		
		    	}
				temp.addAll(getSMSThread());
				// Collections.sort is stable, so a separator keeps its place before a message with
				// the same timestamp.
				Collections.sort(temp, new Comparator<chatModel>() {
				    @Override
				    public int compare(chatModel v1, chatModel v2) {
				        return v1.getTimestamp().compareTo(v2.getTimestamp());
				    }
				});
				retVal = "true";
			}
			return retVal;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			//is session same ? then update else do nothing
			if(session.equalsIgnoreCase(pageSession)){
				Log.e("SOCP", "ASYNCTASK GCFD.postExecute:"+result);
				if(result!=null&&result.equalsIgnoreCase("error")){
				}else{
					Log.e("SOCP", "ASYNCTASK GCFD.postExecute");
					try{
						// Rows are appended to chats, which generateOMTThread cleared before
						// starting the task.
						chats.addAll(temp);
						Log.e("SOCP", "ASYNCTASK GCFD.postExecute chats variable updated.");
						drawOfflineChatList();
						Log.e("SOCP", "ASYNCTASK GCFD.postExecute drawOfflineChatList done.");
						// The server fetch starts only after the stored copy is on screen.
						performAPIGet();
						Log.e("SOCP", "ASYNCTASK GCFD.postExecute performAPIGet done.");
						Log.e("SOCP", "ASYNCTASK GCFD.postExecute Done.");
					}catch(Exception e){
					}
				}

			}
		}
		protected void onPreExecute() {
			super.onPreExecute();
			// The session is captured on the UI thread before the background work starts.
			session = pageSession;
			Log.e("SOCP", "ASYNCTASK GCFD.preExecute();");
		}
	}
	/**
	 * Parses an older page on a worker thread: the page goes before the current server rows,
	 * separators are rebuilt, the SMS thread is added again, and everything is sorted into
	 * GMchats. onPostExecute then replaces chats and releases the tracing guard.
	 */
	private class GetMoreMessagesTask extends AsyncTask<String, Void, String>{
		List<chatModel> temp = new ArrayList<chatModel>();
		List<chatModel> additionalchats = new ArrayList<chatModel>();
		String session = "";

		protected String doInBackground(String... params) {
			String response = params[0];
			GMchats.clear();
			JSONArray chatArray = null;
			String status = "failed";
			String data = "";
			Log.e("GETOLDERCHATS", "GETOLDERCHATS.response:"+response);
			hasTurnBack = true;
			
			getMoreEnd = System.currentTimeMillis();
			
			new LoginManager(UnknownNumberActivity.this);
			List<chatModel> clean =new ArrayList<chatModel>();
			List<chatModel> tempchats =new ArrayList<chatModel>();
			for(chatModel chat: chats){
				// SMS rows and separators are left out, because both are rebuilt from scratch
				// below.
				if((!chat.getOwner().equalsIgnoreCase("SEPARATOR")) && (!chat.getVia().equalsIgnoreCase("sms"))) { 
					clean.add(chat);
				}
			}
		    try {
		    	JSONObject json = new JSONObject(response);
		    	status = json.getJSONObject("response").getString("status");
		    	data = json.getJSONObject("response").getString("message");
			} catch (JSONException e0) {
				Log.e("GETMOREMESSAGES", "GETMOREMESSAGES.invalidJson:"+response);
				e0.printStackTrace();
				clm.log(clm.FILTER_CRITICAL,"Getting older messages..FAILED! Invalid response.",clm.GETOLDERMESSAGES_CODE,0,getMoreEnd-getMoreStart);
			 }
		    // A session failure asks databank to validate the session and returns "false" without
		    // touching chats.
		    if(status.equalsIgnoreCase("failed")&&data.equalsIgnoreCase("Session validation failed")){
				databank db = databank.getInstance(getApplication());
				db.validateSession(UnknownNumberActivity.this);
				clm.log(clm.FILTER_WARNING,"Getting older messages..FAILED! Invalid session.",clm.GETOLDERMESSAGES_CODE,0,getMoreEnd-getMoreStart);
				return "false";
			}else{
		    	
	    	try {
			    JSONObject json = new JSONObject(response);
				chatArray= json.getJSONArray("data");
			} catch (JSONException e0) {
				e0.printStackTrace();
				Log.e("GETMOREMESSAGES", "GETMOREMESSAGES.invalidJson:"+response);
				clm.log(clm.FILTER_CRITICAL,"Getting older messages..FAILED! Invalid response.",clm.GETOLDERMESSAGES_CODE,0,getMoreEnd-getMoreStart);
			 }
			// An empty page sets maxed and leaves the list alone.
			if(chatArray!=null&&chatArray.length()==0){
					maxed = true;
					return "false";
			}else{
				if(chatArray!=null){
					for(int i=0;i<chatArray.length();i++){
		    	    	try {
		    	    		
		        			// The first element's id lowers seekTop and becomes edge; a page with
		        			// ids 101 to 110 sets edge to 101, and seekTop too when 101 is below
		        			// it.
		        			Integer intmin = Integer.parseInt(chatArray.getJSONObject(0).getString("message_id"));
							if(seekTop>intmin){
								seekTop = intmin;
							}
		    	    		
		    	    		String ownerone = chatArray.getJSONObject(i).getString("user_name");
		    	    		String messageone = chatArray.getJSONObject(i).getString("content");
		    	    		String timeone = chatArray.getJSONObject(i).getString("sent_on");
		    	    		String midone = chatArray.getJSONObject(i).getString("message_id");
		    	    		
		    	    		edge = chatArray.getJSONObject(0).getString("message_id");
		    	    		
		    	    		
		    	    		String statusone = chatArray.getJSONObject(i).getString("status");
		    	    		String rtimeone = chatArray.getJSONObject(i).getString("readtime");
		    	    		String typeone = getType(messageone);
		    	    		
		    	    		// The server's "status" field becomes the read status, shown as "Seen"
		    	    		// when it is "1".
		    	    		additionalchats.add(new chatModel(messageone, ownerone,timeone,Long.parseLong(timeone), "omt",midone,statusone,rtimeone,typeone));
				    }catch (JSONException e) {
		    			e.printStackTrace();
		    		}
		    	}
				}
		    }
		    // Older rows first, then the rows already loaded.
		    tempchats.addAll(0, additionalchats);
	    	tempchats.addAll(clean);
	    	//here do the formatting for tempchats and assign value to chats
		    if(status.equalsIgnoreCase("success")){
		    	clm.log(clm.FILTER_INFO,"Getting older messages..DONE!",clm.GETOLDERMESSAGES_CODE,0,getMoreEnd-getMoreStart);
		    	clm.log(clm.FILTER_INFO,"Processing older messages..",clm.GETOLDERMESSAGES_CODE,1,0);
		    	getMoreStart = System.currentTimeMillis();
		    	
				String currentday = getDate((long) 0);
				for(int i=0;i<tempchats.size();i++){
		    		String own = tempchats.get(i).getOwner();
		    		String msg = tempchats.get(i).getMessage();
		    		String time = ""+tempchats.get(i).getTimestamp();
		    		String mid = tempchats.get(i).getMid();
		    		String status1 = tempchats.get(i).getReadstatus();
		    		String rtime = tempchats.get(i).getReadtime();
		    		//here check if date has changed and create separator from local db chats output aswell
		    		
		    		if(!getDate(Long.parseLong(time)).equalsIgnoreCase(currentday)){
		    			currentday = getDate(Long.parseLong(time));
		    			// Separators here use via "sep".
		    			GMchats.add(new chatModel("", "separator",time,Long.parseLong(time), "sep","NA","NA","NA","text"));
		    		}
		    		
		    		String type = getType(msg);
		    		GMchats.add(new chatModel(msg, own,time,Long.parseLong(time), "omt",mid,status1,rtime,type));
		    		
		    	}
				Log.e("CHATMANAGER", "CHATMANAGER:response.size:"+chats.size());
				try{
					// SMS rows come with their own separators from getSMSThread.
					GMchats.addAll(getSMSThread());
				}catch(Exception e){
					Log.e("SMSTHREAD", "SMSTHREAD:"+e.getMessage());
				}
			    Log.e("CHATMANAGER", "CHATMANAGER:plusSMS.size:"+chats.size());
			    try{
					Collections.sort(GMchats, new Comparator<chatModel>() {
					    @Override
					    public int compare(chatModel v1, chatModel v2) {
					        return v1.getTimestamp().compareTo(v2.getTimestamp());
					    }
					});
				}catch(Exception e){}
			    return "true";
		    }else{
		    	return "false";
		    }
		    }
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			//is session same ? then update else do nothing
			if(session.equalsIgnoreCase(pageSession)){
				if(result.equalsIgnoreCase("false")){
					//nothing new to show, only reset the tracing flag
					editor.putString("tracing", "false");
		    		editor.commit();
					return;
				}else{
					//first clear existing list then add new list
					chats.clear();
					
					// chats is refilled in place, so chatAdapter keeps the same list.
					chats.addAll(GMchats);
					
					Log.e("SOCP", "ASYNCTASK GETMOREMESSAGES.postExecute");
					try{
						// "add" mode positions the list at row 10 instead of the end.
						drawChatList("add");
						getMoreEnd = System.currentTimeMillis();
						clm.log(clm.FILTER_INFO,"Processing older messages..DONE!",clm.GETOLDERMESSAGES_CODE,1,getMoreEnd-getMoreStart);
					}catch(Exception e){
					}

					editor.putString("tracing", "false");
		    		editor.commit();
				}
			}
		}
		protected void onPreExecute() {
			super.onPreExecute();
			// The session and an empty additionalchats are set on the UI thread before the work
			// begins.
			session = pageSession;
			additionalchats.clear();
		}
	}

	/**
	 * Parses a conversation response on a worker thread into RPchats, and onPostExecute replaces
	 * chats with it and redraws if the page session still matches. A session failure asks for
	 * revalidation, "Invalid version" starts checkAppVersion, and success rebuilds the rows with
	 * separators plus the SMS thread.
	 */
	class ResponseProcessor extends AsyncTask<String, Void, String>
	{

		String session = "";

		@Override
		protected String doInBackground(String... params)
		{

			try {

				CancelNotification(UnknownNumberActivity.this, 1);

				getEnd = System.currentTimeMillis();

				String response = params[0];

				Log.e("GET MESSAGES RESPONSE:", "GET MESSAGES RESPONSE: " + response);

				JSONArray array = null;

				String status = "failed";
				String message = "";

				LoginManager mLoginManager = new LoginManager(UnknownNumberActivity.this);
				try {
					JSONObject js = new JSONObject(response);

					JSONObject res = js.getJSONObject("response");
					status = res.getString("status");
					message = res.getString("message");

				} catch (JSONException e1) {

					try {
						// Invalid JSON leaves status "failed" and an empty message, so control
						// reaches the final else, which refreshes only the SMS rows.
						showError("invalid");
					} catch (Exception e) {
					}
					
					e1.printStackTrace();
				}

				if (status.equalsIgnoreCase("failed") && message.equalsIgnoreCase("Session validation failed")) {

					databank.getInstance(getApplication()).validateSession(UnknownNumberActivity.this);

					clm.log(clm.FILTER_WARNING, "Getting conversation messages..FAILED! Session invalid.",
							clm.GETMESSAGES_CODE, 0, (getEnd - getStart));

				} else if (status.equalsIgnoreCase("failed") && message.equalsIgnoreCase("Invalid version")) {
					checkAppVersion(UnknownNumberActivity.this);
					clm.log(clm.FILTER_WARNING, "Getting conversation messages..FAILED! Invalid version.",
							clm.GETMESSAGES_CODE, 0, (getEnd - getStart));
				} else if (status.equalsIgnoreCase("success")) {
					clm.log(clm.FILTER_INFO, "Getting conversation messages..DONE!", clm.GETMESSAGES_CODE, 0,
							(getEnd - getStart));

					clm.log(clm.FILTER_INFO, "Processing conversations..", clm.GETMESSAGES_CODE, 1, 0);
					getStart = System.currentTimeMillis();
					// While a send is in flight, the rebuild is skipped and RPchats keeps its
					// previous rows.
					if (isSomethingSending()) {

					} else {

						// this is for notification
						NotificationsDatabase nd = new NotificationsDatabase(getApplication());
						nd.init();
						Log.e("notificationdebug","notificationdebug:getRecentMessages();delete..");
						// Notification rows for the contact ID are removed.
						nd.delete(databank.getInstance(getApplication()).getCurrentContact().getID());

						try {
							JSONObject js = new JSONObject(response);

							array = js.getJSONArray("data");

						} catch (JSONException e) {
							e.printStackTrace();
						}

						String lastday = getDate(0);

						// Cleared before the rows are rebuilt; the final else drops only its SMS rows
						// before adding them again.
						RPchats.clear();
						for (int i = 0; i < array.length(); i++) {

							try {

								// seekTop takes the first element's id and seekBottom the last
								// one's, so a page with ids 101 to 110 gives 101 and 110 when they
								// widen the range.
								Integer one = Integer.parseInt(array.getJSONObject(0).getString("message_id"));

								if (seekTop > one) {
									seekTop = one;
								}

								one = Integer.parseInt(array.getJSONObject(array.length() - 1).getString("message_id"));

								if (seekBottom < one) {
									seekBottom = one;
								}

								String noter = array.getJSONObject(i).getString("user_name");
								String msg = array.getJSONObject(i).getString("content");
								String date = array.getJSONObject(i).getString("sent_on");
								String id = array.getJSONObject(i).getString("message_id");
								// edge marks the oldest message of this page for onScroll.
								edge = array.getJSONObject(0).getString("message_id");
								String readstatus = array.getJSONObject(i).getString("status");
								String readtime = array.getJSONObject(i).getString("readtime");

								// insert a date separator whenever the day changes
								if (!getDate(Long.parseLong(date)).equalsIgnoreCase(lastday)) {
									lastday = getDate(Long.parseLong(date));
									RPchats.add(new chatModel("", "separator", date, Long.parseLong(date), "sep",
											"NA", "NA", "NA", "text"));
								}

								String t = getType(msg);

								RPchats.add(new chatModel(msg, noter, "0", Long.parseLong(date), "omt", id, readstatus,
										readtime, t));

							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						Log.e("CHATMANAGER", "CHATMANAGER:response.size:" + chats.size());

						try {
							List<chatModel> plus = new ArrayList<chatModel>();

							// getSMSThread returns its shared list; addAll copies the rows.
							plus = getSMSThread();

							RPchats.addAll(plus);
						} catch (Exception e) {
							Log.e("SMSTHREAD", "SMSTHREAD:" + e.getMessage());
						}

						Log.e("CHATMANAGER", "CHATMANAGER:plusSMS.size:" + chats.size());

						// Stable sort by seconds, so separators stay ahead of their messages on
						// ties.
						Collections.sort(RPchats, new Comparator<chatModel>()
						{

							@Override
							public int compare(chatModel object1, chatModel object2)
							{
								return (object1.getTimestamp()).compareTo(object2.getTimestamp());
							}
						});

						// Reports the oldest id of the page as read.
						verifyRead(seekTop + "");
					}

				} else {
					// Any other status keeps the previous server rows and replaces only the SMS
					// ones, going backwards so removals do not shift indexes still to be visited.
					for (int k = RPchats.size() - 1; k >= 0; k--) {
						if (RPchats.get(k).getVia().equalsIgnoreCase("sms")) RPchats.remove(k);
					}
					Log.e("CHATMANAGER", "CHATMANAGER:response.size:" + chats.size());

					try {
						List<chatModel> plus = new ArrayList<chatModel>();

						plus = getSMSThread();

						RPchats.addAll(plus);
					} catch (Exception e) {
						Log.e("SMSTHREAD", "SMSTHREAD:" + e.getMessage());
					}

					Log.e("CHATMANAGER", "CHATMANAGER:plusSMS.size:" + chats.size());

					Collections.sort(RPchats, new Comparator<chatModel>()
					{

						@Override
						public int compare(chatModel object1, chatModel object2)
						{
							return (object1.getTimestamp()).compareTo(object2.getTimestamp());
						}
					});
				}

			}

			catch (Exception e) {
			}

			return "";

		}

		protected void onPostExecute(String msg)
		{

			// only apply results that belong to the current page session
			if (session.equalsIgnoreCase(pageSession)) {
				// chats is refilled in place, so the adapter keeps the same list.
				chats.clear();
				chats.addAll(RPchats);

				getStart = System.currentTimeMillis();
				drawChatList("normal");
				hasFetched = true;
				getEnd = System.currentTimeMillis();

				getEnd = System.currentTimeMillis();

				clm.log(clm.FILTER_INFO, "Processing conversations..DONE!", clm.GETMESSAGES_CODE, 1,
						(getEnd - getStart));

				hasGetMessage = true;
			}

		}

		@Override
		protected void onPreExecute()
		{

			// Captured on the UI thread and compared in onPostExecute.
			session = pageSession;

		}

		@Override
		protected void onProgressUpdate(Void... values)
		{
		}
	}

	/**
	 * Receiver for incoming SMS while a chat is open: REG contacts reload through
	 * GetChatsFromDatabase, and others rebuild the SMS thread after 5 s.
	 */
	public class SMSListener extends BroadcastReceiver
	{
		private SharedPreferences preferences;

		public void onReceive(Context context, Intent intent)
		{

			if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {

				// chats is emptied before the reload appends to it.
				chats.clear();
				if (userType.equalsIgnoreCase("REG")) {

					if (isHoneycomb()) {
						new GetChatsFromDatabase().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
					} else {
						new GetChatsFromDatabase().execute("");
					}

				} else {
					// Regenerate the thread after a 5 second delay
					Handler handler = new Handler();
					// The Handler is made on the thread running onReceive, which is the main
					// thread for a receiver registered without a handler.
					handler.postDelayed(new Runnable()
					{
						public void run()
						{
							generateSMSThread();
							drawChatList("normal");
						}
					}, 5000);

				}
				if (intent.getAction().equals("android.provider.Telephony.SMS_SENT")) {
					chats.clear();
					if (userType.equalsIgnoreCase("REG")) {
						generateOMTThread();
						pubnubCallback();
					} else {
						// Regenerate the thread after a 5 second delay
						Handler handler = new Handler();
						handler.postDelayed(new Runnable()
						{
							public void run()
							{
								generateThread();
								drawChatList("normal");
							}
						}, 5000);
					}
				}

			}
		}
	};

	/**
	 * Writes the current chats list for the user and contact through cm on a worker thread;
	 * failures are ignored.
	 */
	private class ChatDatabaseUpdater extends AsyncTask<String, Void, String>
	{

		String session = "";

		@Override
		protected String doInBackground(String... params)
		{

			try {

				// cm and lm must already be set; drawChatList sets both before starting this task.
				cm.update(lm.getUsername(),
						databank.getInstance(getApplication()).getCurrentContact().getUserName(), chats);

			} catch (Exception e) {
			}

			return "";

		}

		protected void onPostExecute(String msg)
		{

		}

		@Override
		protected void onPreExecute()
		{

			session = pageSession;

		}

		@Override
		protected void onProgressUpdate(Void... values)
		{
		}
	}

	/**
	 * Adapter over chats itself, using the chatexp layout for every row; separator rows switch to
	 * the date strip, and other rows become left or right bubbles.
	 */
	private class chatAdapter extends ArrayAdapter implements PinnedSectionListView.PinnedSectionListAdapter
	{

		public chatAdapter()
		{
			// Passing chats directly means notifyDataSetChanged shows changes to that list without
			// copying.
			super(UnknownNumberActivity.this, R.layout.chatexp, chats);

		}

		public void publish()
		{
		}

		// listView1 is a PinnedSectionListView, which takes only adapters with two view types or
		// more; no chat row is pinned.
		@Override
		public int getViewTypeCount()
		{
			return 2;
		}

		@Override
		public boolean isItemViewTypePinned(int viewType)
		{
			return false;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent)
		{

			chatModel thischat = null;

			View row = v;
			try {

				// Records the position and the row being bound, which onScroll reads.
				chatlistposition = position;

				thischat = chats.get(position);

				thischatG = chats.get(position);

				Log.e("LISTVIEW POSITION:",
						"CHATVIEW.position:" + seekTop + " of " + thischat.getMid());

				if (position == 0) {
					hasInit++;
				}

				if (row == null) {

					LayoutInflater inflater = getLayoutInflater();
					row = inflater.inflate(R.layout.chatexp, parent, false);

				}

				try {

					TextView tv = (TextView) row.findViewById(R.id.message_text);

					TextView date = (TextView) row.findViewById(R.id.textView1);

					TextView stat = (TextView) row.findViewById(R.id.textView2);

					ImageView photo = (ImageView) row.findViewById(R.id.photo);
					photo.setVisibility(View.GONE);

					RelativeLayout chatrowlayout = (RelativeLayout) row.findViewById(R.id.chatrowlayout);

					RelativeLayout chatbubble = (RelativeLayout) row.findViewById(R.id.chatbubble);

					LinearLayout chatrowlayoutholder = (LinearLayout) row
							.findViewById(R.id.chatrowlayoutholder);

					LinearLayout chatrowlayoutholder2 = (LinearLayout) row.findViewById(R.id.chatparent);

					LinearLayout separatorholder = (LinearLayout) row.findViewById(R.id.separator);

					TextView datesep = (TextView) row.findViewById(R.id.dateseparator);

					
					String thismsg = thischat.getMessage();

					try {
						String curuser = (databank.getInstance(getApplication()).getCurrentContact()
								.getType());

						// For REG contacts the message goes through Html.fromHtml, so markup is
						// dropped and entities are decoded.
						if (curuser.equalsIgnoreCase("REG")) {
							CharSequence cc = Html.fromHtml(thismsg);

							thismsg = cc.toString();
						}

						Log.e("READSTATUS", "READSTATUS:" + thischat.getReadstatus());
						Log.e("READSTATUS", "READSTATUS.message:" + thischat.getMessage());
						// Read status "1" shows "Seen" and anything else "Sent"; the label is
						// visible only on the user's own messages sent via "omt".
						if (thischat.getReadstatus().equalsIgnoreCase("1")) {
							stat.setText("Seen");
						} else {
							stat.setText("Sent");
						}

						if (thischat.getOwner().equalsIgnoreCase(myusername)
								|| thischat.getOwner().equalsIgnoreCase("me")) {
							if (thischat.getVia().equalsIgnoreCase("omt")) {
								tv.setText(thismsg);

								stat.setVisibility(View.VISIBLE);
							} else {
								tv.setText(thismsg);
								stat.setVisibility(View.GONE);
							}
						} else {
							tv.setText(thismsg);
							stat.setVisibility(View.GONE);
						}

					} catch (Exception e) {
						e.printStackTrace();
						String alias = thischat.getMessage();

						tv.setText((alias));

					}

					date.setText((thischat.getDate()));
					// For separator rows, the date text is the timestamp string the row builders
					// stored.
					datesep.setText((thischat.getDate()));

					Display display = getWindowManager().getDefaultDisplay();
					DisplayMetrics outMetrics = new DisplayMetrics();
					display.getMetrics(outMetrics);

					float dpHeight = outMetrics.heightPixels;
					float dpWidth = outMetrics.widthPixels;

					// Bubbles span at most 70% of the screen width, e.g. 756 px on a screen 1080
					// px wide.
					tv.setMaxWidth((int) (dpWidth * 0.7));

					

					// Own rows (the user name, "me" or "mepending") sit on the right, and others
					// on the left.
					if (thischat.getOwner().equalsIgnoreCase(myusername)
							|| thischat.getOwner().equalsIgnoreCase("me")
							|| thischat.getOwner().equalsIgnoreCase("mepending"))

					{
						// Removing and re-adding the bubble moves it to the end of chatparent,
						// whatever order a recycled row arrives in.
						chatrowlayoutholder2.removeView(chatbubble);
						chatrowlayoutholder2.addView(chatbubble);

						chatrowlayout.setBackgroundResource(R.drawable.bubble2);

						// Gravity 5 is RIGHT and 3 is LEFT.
						chatrowlayoutholder.setGravity(5);
						chatbubble.setGravity(5);

						chatrowlayoutholder2.setGravity(5);

						tv.setTextColor(Color.parseColor("#744566"));
						date.setTextColor(Color.parseColor("#aaaaaa"));
						date.setGravity(Gravity.LEFT);
						ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) date
								.getLayoutParams();
						marginParams.rightMargin = -20;
						date.setLayoutParams(marginParams);

						tv.setGravity(Gravity.LEFT);

						// The bubble drawable depends on via: "sms", "omt" or "bub"; other values
						// keep bubble2.
						if (thischat.getVia().equalsIgnoreCase("sms")) {
							chatrowlayout.setBackgroundResource(R.drawable.bubble2sim);
						}
						if (thischat.getVia().equalsIgnoreCase("omt")) {
							chatrowlayout.setBackgroundResource(R.drawable.bubble2omt);
						}
						if (thischat.getVia().equalsIgnoreCase("bub")) {
							chatrowlayout.setBackgroundResource(R.drawable.bubble2);

							marginParams.leftMargin = 3;
							marginParams.rightMargin = 3;
							date.setLayoutParams(marginParams);

						}

					} else {

						// For incoming rows, the date view is moved to the end instead.
						chatrowlayoutholder2.removeView(date);

						chatrowlayoutholder2.addView(date);

						chatrowlayout.setBackgroundResource(R.drawable.bubble1);

						chatrowlayoutholder.setGravity(3);
						chatbubble.setGravity(3);
						chatrowlayoutholder2.setGravity(3);
						tv.setTextColor(Color.parseColor("#744566"));
						date.setTextColor(Color.parseColor("#aaaaaa"));
						date.setGravity(Gravity.RIGHT);
						ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) date
								.getLayoutParams();
						marginParams.leftMargin = -20;
						date.setLayoutParams(marginParams);
						tv.setGravity(Gravity.LEFT);

						if (thischat.getVia().equalsIgnoreCase("sms")) {
							chatrowlayout.setBackgroundResource(R.drawable.bubble1sim);
						}
						if (thischat.getVia().equalsIgnoreCase("omt")) {
							chatrowlayout.setBackgroundResource(R.drawable.bubble1omt);
						}
					}

					// Both holders are reset first, because rows are recycled between separators
					// and messages.
					separatorholder.setVisibility(View.GONE);
					chatrowlayoutholder2.setVisibility(View.VISIBLE);
					if ("separator".equals(thischat.getOwner())) {
						separatorholder.setVisibility(View.VISIBLE);
						chatrowlayoutholder2.setVisibility(View.GONE);

					}

				} catch (Exception e) {

					// A binding error closes the screen through onBackPressed; if that also fails,
					// the recycled view is returned.
					try {
						onBackPressed();
					} catch (Exception eu) {
						row = v;
					}

				}
			} catch (Exception e) {

			}

			return row;
		}

	}

    /**
     * Handles the sent result of one SMS; as a static class it reaches the activity only through
     * its field.
     */
    private static class SmsSentReceiver extends BroadcastReceiver
    {
      final UnknownNumberActivity activity;

      SmsSentReceiver(UnknownNumberActivity activity)
      {
        this.activity = activity;
      }

      public void onReceive(Context context, Intent intent)
      {
        // Each send registers its own receiver; it handles one result.
        this.activity.unregisterReceiver(this);
        // -1 is success, 1-4 are the SmsManager send error codes
        switch (getResultCode())
        {
        case -1:
          ContentValues sentSms = new ContentValues();
          sentSms.put("address", this.activity.contactPhoneSent.replace("OMT", ""));
          sentSms.put("body", this.activity.messageSent);
          Log.e("SENTBOX", "SENTBOX.address:" + this.activity.contactPhoneSent.replace("OMT", ""));
          Log.e("SENTBOX", "SENTBOX.body:" + this.activity.messageSent);
          ContentResolver contentResolver = this.activity.getContentResolver();
          // A successful send is written into the SMS sent box, so the rebuilt thread includes it.
          contentResolver.insert(Uri.parse("content://sms/sent"), sentSms);
          // chats is cleared and rebuilt: the REG path reloads asynchronously, and other contacts
          // read SMS and draw at once.
          this.activity.chats.clear();
          if (databank.getInstance(this.activity.getApplication()).getCurrentContact().getType().equalsIgnoreCase("REG"))
            this.activity.generateOMTThread();
          else {
            this.activity.generateSMSThread();
            this.activity.drawChatList("normal");
          }
          // The saved text is dropped after success.
          this.activity.globalQuery = "";
          this.activity.makeToast("SMS sent.");
          break;
        case 1:
          this.activity.makeToast("Generic failure.");
          // Failures put the text back and remove the sending bubble.
          this.activity.saveDraft();
          this.activity.removeSendingBubbles();
          break;
        case 2:
          this.activity.makeToast("Radio off.");
          this.activity.saveDraft();
          this.activity.removeSendingBubbles();
          break;
        case 3:
          this.activity.makeToast("Phone error.");
          this.activity.saveDraft();
          this.activity.removeSendingBubbles();
          break;
        case 4:
          this.activity.makeToast("No Signal.");
          this.activity.saveDraft();
          this.activity.removeSendingBubbles();
          break;
        default:
          break;
        }
      }
    }

    /**
     * Response handler for performAPIGet; as a static class it holds the activity in an explicit
     * field.
     */
    private static class ConversationFetchHandler extends AsyncHttpResponseHandler
    {
      final UnknownNumberActivity activity;

      ConversationFetchHandler(UnknownNumberActivity activity)
      {
        this.activity = activity;
      }

      public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e)
      {
        String content = this.activity.utils.Stringify(errorResponse);
        this.activity.tried++;
        this.activity.myAnimation.setVisibility(View.GONE);
        Toast toast = Toast.makeText(this.activity.getApplicationContext(), "Network error.", 1);
        toast.setGravity(17, 0, 0);
        // show the error toast only once
        if (!this.activity.hasTried) {
          this.activity.hasTried = true;
          toast.show();
        }
        this.activity.getEnd = System.currentTimeMillis();
        this.activity.clm.log(CircularLogManager.FILTER_WARNING, "Getting conversation messages..FAILED! Network error: " + content, CircularLogManager.GETMESSAGES_CODE, 0, this.activity.getEnd - this.activity.getStart);
        // The retry reruns generateOMTThread, which reloads the stored copy before fetching again.
        this.activity.runnableF = new ConversationFetchRetry(this);
        this.activity.getHandlerF.removeCallbacks(this.activity.runnableF);
        // retry up to three times, five seconds apart
        if (this.activity.tried < 3)
          this.activity.getHandlerF.postDelayed(this.activity.runnableF, 5000L);
      }

      public void onSuccess(int statusCode, Header[] headers, byte[] resp)
      {
        String response = this.activity.utils.Stringify(resp);
        try
        {
          // Parsing runs in ResponseProcessor off the UI thread; if the first start throws, it is
          // tried once more the same way.
          if (this.activity.isHoneycomb())
            this.activity.new ResponseProcessor().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { response });
          else
            this.activity.new ResponseProcessor().execute(new String[] { response });
        }
        catch (Exception e)
        {
          if (this.activity.isHoneycomb())
            this.activity.new ResponseProcessor().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { response });
          else
            this.activity.new ResponseProcessor().execute(new String[] { response });
        }
        // The spinner is hidden as soon as the response arrives, before parsing ends.
        this.activity.myAnimation.setVisibility(View.GONE);
      }
    }

    /**
     * Runnable that ConversationFetchHandler.onFailure posts on getHandlerF.
     */
    private static class ConversationFetchRetry implements Runnable
    {
      final ConversationFetchHandler parent;

      ConversationFetchRetry(ConversationFetchHandler parent)
      {
        this.parent = parent;
      }

      public void run()
      {
        this.parent.activity.generateOMTThread();
      }
    }

    /**
     * TextWatcher that stores the message-box text as a draft for each contact in the "settings"
     * preferences.
     */
    static class DraftWatcher implements TextWatcher
    {
      final UnknownNumberActivity activity;

      DraftWatcher(UnknownNumberActivity activity)
      {
        this.activity = activity;
      }

      public void afterTextChanged(Editable editable)
      {
      }

      public void beforeTextChanged(CharSequence text, int start, int count, int after)
      {
      }

      public void onTextChanged(CharSequence s, int start, int before, int count)
      {
        // s_global mirrors the box text.
        this.activity.s_global = s.toString();
        contactModel cm = databank.getInstance(this.activity.getApplication()).getCurrentContact();
        // drafts are keyed by user name for registered contacts, by mobile number otherwise
        if (cm.getType().equalsIgnoreCase("REG"))
          this.activity.editor.putString("omtdraft" + cm.getUserName(), s.toString());
        else
          this.activity.editor.putString("omtdraft" + cm.getMobile(), s.toString());
        // commit writes synchronously on every keystroke.
        this.activity.editor.commit();
      }
    }

    /**
     * Draws the chat, then shows frameLayout3 and hides frameLayout2; 0 is VISIBLE and 8 is GONE.
     * chatActivity posts it when a chat opens.
     */
    static class ShowChatPanel implements Runnable
    {
      final UnknownNumberActivity activity;

      ShowChatPanel(UnknownNumberActivity activity)
      {
        this.activity = activity;
      }

      public void run()
      {
        // drawChat runs before the panels switch, so the chat list is already being filled when
        // frameLayout3 appears.
        this.activity.drawChat();
        RelativeLayout fl3 = (RelativeLayout)this.activity.findViewById(R.id.frameLayout3);
        RelativeLayout fl2 = (RelativeLayout)this.activity.findViewById(R.id.frameLayout2);
        fl3.setVisibility(View.VISIBLE);
        fl2.setVisibility(View.GONE);
      }
    }
}
