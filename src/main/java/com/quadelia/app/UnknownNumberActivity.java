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
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.loopj.android.http.AsyncHttpClient;
import com.quadelia.customclasses.OmtEditText;
import com.quadelia.database.ChatDatabase;
import com.quadelia.database.LoginManager;
import com.quadelia.database.SessionManager;
import com.quadelia.database.conversations;
import com.quadelia.models.chatModel;
import com.quadelia.models.contactModel;
import com.quadelia.services.ApiReportUploader;
import com.quadelia.singletons.databank;
import com.quadelia.utilities.CircularLogManager;
import com.quadelia.utilities.CustomExceptionHandler;
import com.quadelia.utilities.Log;
import com.quadelia.utilities.SimpleGestureFilter;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class UnknownNumberActivity extends Activity implements SimpleGestureFilter.SimpleGestureListener {

    Dialog myDialog;
    AlertDialog alert;

    /*UI Elements*/
    TextView Gstatus;  EditText gmess;   OmtEditText Gsearch;
    ImageView myAnimation, callbutton, ball;

    private SimpleGestureFilter detector;  // Gesture detector

    Runnable resumeRunnable, fetchRunnable, sendRunnable;
    chatModel thischatG;  // Selected ConversationG

    ContactSearchAdapter csa; // Contact Search Adapter
    ProgressDialog pd;

    String userType, herId, myId;


    /*
     *
     * Shared Preferences Variables
     */
    SharedPreferences preferences;
    SharedPreferences.Editor editor;

    /*
     * Latest Search Adapters
     */
    ListView chatList;
    ArrayAdapter<chatModel> chatadapter;
    int chatlistposition;
    /*
     *  Variables.
     */
    BroadcastReceiver receiver; // Pubnub BroadCast Receiver
    static boolean active = false;

    LoginManager lm;

    /*Databases*/
    conversations db;
    ChatDatabase cm;
    SessionManager sm;
    contactsAdapter contactsadapter;
    SMSListener textListen;
    SMSDeliveredListener deliveryListen;
    public class SMSDeliveredListener extends BroadcastReceiver {
        private SharedPreferences preferences;

        @Override
        public void onReceive(Context context, Intent arg1) {

        }
    }
    private List<chatModel> SMSchats = new ArrayList<chatModel>();
    private List<chatModel> pendingchats = new ArrayList<chatModel>();
    private List<chatModel> RPchats = new ArrayList<chatModel>();
    private List<chatModel> GMchats = new ArrayList<chatModel>();
    private List<contactModel> contacts = new ArrayList<contactModel>();
    private List<contactModel> contactsFiltered = new ArrayList<contactModel>();
    databank utils = databank.getInstance(this.getApplication());
    String pageSession = "";
    /* PageSession: A random word identifying the current page session. */
    String getSession = "";

    String s_global ="";
    Boolean hasSelected = false;
    String edge = "";
    String sendmode = "";
    private List<chatModel> outgoingchats = new ArrayList<chatModel>();
    ResponseProcessor RP = new ResponseProcessor();
    GetChatsFromDatabase gcfd = new GetChatsFromDatabase();
    ChatDatabaseUpdater cdu = new ChatDatabaseUpdater(); private class ChatDatabaseUpdater extends AsyncTask<String, Void, String> {

        String session = "";

        protected void onPreExecute() {
            session = pageSession;
        }

        @Override
        protected String doInBackground(String... strJson) {
            try{
                cm.update(lm.getUsername(), databank.getInstance(UnknownNumberActivity.this.getApplication()).getCurrentContact()
                        .getUserName(), chats);
            }catch(Exception e){
                // Failed
            }

            return "";
        }

        @Override
        protected void onProgressUpdate(Void... str) {

        }

        @Override
        protected void onPostExecute(String result) {

        }
    } // Modifies Chat Database to add new Messages
    List<chatModel> chats = new ArrayList<chatModel>();
    @Override
    public void onStart()
    {
        super.onStart();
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
        // Running tasks are cancelled here so their results never land on a paused screen; each
        // AsyncTask instance runs only once, so after a cancel these fields cannot be executed
        // again without new instances.
        if(RP.getStatus().equals(AsyncTask.Status.RUNNING))
            RP.cancel(true);
        if(gcfd.getStatus().equals(AsyncTask.Status.RUNNING))
            gcfd.cancel(true);
        if(cdu.getStatus().equals(AsyncTask.Status.RUNNING))
            cdu.cancel(true);
        Intent ea = new Intent(getApplication(), ApiReportUploader.class);
        startService(ea);
        if(alert!=null) alert.dismiss();

        try{
            // unregisterReceiver throws IllegalArgumentException for a receiver that was never
            // registered or is null, which is why each call is wrapped and the error ignored; this
            // is also why calling it again in onDestroy is harmless.
            unregisterReceiver(textListen);}catch(Exception e){}
        try {
            unregisterReceiver(deliveryListen);}catch(Exception e){}
    }
    String sim1="", sim2="", sim3="", sim4="", sim5="", sim6="";
    Boolean hasTried = false; int tried = 0;
    /***************************** Private Variables ***************************************/
    Handler resumeHandler = new Handler();
    Handler fetchHandler = new Handler();
    Handler sendHandler = new Handler();


    Runnable runnable;
    Boolean hasGetMessage = false;
    final int TIMEOUT = 5000;
    Handler getHandler = new Handler();
    Runnable runnable2;
    Handler getHandler2 = new Handler();
    Runnable runnableF;
    Handler getHandlerF = new Handler();

    long getStart = 0, getEnd= 0,
            getRecentStart= 0, getRecentEnd= 0,
            getMoreStart= 0, getMoreEnd= 0,
            sendStart= 0, sendEnd= 0;


    String updateVersion = "";
    String updateFilename = "";
    CircularLogManager clm = new CircularLogManager(this);

    Boolean hasSent = false;
    Boolean hasFetched = false;
    String contactPhoneSent = "";
    String messageSent = "";
    String myusername = "";
    AsyncHttpClient client = new AsyncHttpClient();
    AsyncHttpClient client2 = new AsyncHttpClient();
    AsyncHttpClient client3 = new AsyncHttpClient();
    AsyncHttpClient clientDefault = new AsyncHttpClient();
    AsyncHttpClient clientStillOnline = new AsyncHttpClient();
    AsyncHttpClient clientCheck = new AsyncHttpClient();
    AsyncHttpClient clientNoti = new AsyncHttpClient();
    AsyncHttpClient verifyClient = new AsyncHttpClient();
    int latestID = 0;
    int hasInit = 0;
    Boolean hasTurnBack = false;
    Boolean tooSoon = false;
    Boolean maxed = false;
    int seekTop=999999999;
    int seekBottom=0;
    int seekRange = 10;
    String PassedText = "";

    /***************************** Activity Setup ***************************************/
    protected void onResume() {
        // Session Handler
        pageSession = generateRandomWord();

        // Benchmarking Log
        long resumeStart = System.currentTimeMillis();


        super.onResume();

        clm.init(); lm = new LoginManager(getApplication()); lm.init();

        // Validate User
        if(!(lm.isSignedIn())){
            // finish() does not return early, so the rest of onResume still runs for a signed-out
            // user.
            finish();
        }

        CancelNotification(this, 1);

        // Exception Handling
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler("/mnt/sdcard", "", this));
        }

        // Show app version in title
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            this.setTitle("Quadelia v" + pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }

        // Initialize Resources
        seekTop=999999999;seekBottom=0; seekRange = 10;
        hasInit = 0;  hasSent = false;hasFetched = false;tooSoon = false;

        // This replaces the LoginManager built from the Application just above with one built from
        // the Activity; myusername is read from this second instance.
        lm = new LoginManager(this); lm.init(); myusername = lm.getUsername();
        databank.getInstance(this.getApplication()).validateSession(this);

        // ----------------------------- Reciever Filter -------------------------------------------------------- //
        IntentFilter filter = new IntentFilter();
        filter.addAction("OMT.PUBNUB.ACTION");
        // The receiver is built here on each resume but not registered with the filter in this
        // method, so pubnubCallback runs only if it is registered somewhere else.
        receiver  = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("[BROADCAST]","[BROADCAST.Chat] Received!");
                pubnubCallback();
            }
        };

        // Log Benchmarking
        long resumeEnd = System.currentTimeMillis();
        Log.e("CHATACTIVITY",
                "CACTIVITY:OnResume Took : " + (float)((resumeEnd-resumeStart)*.001));

    }

    protected void onDestroy() {
        // Pending HTTP requests started with this context are cancelled so their callbacks cannot
        // reach a destroyed activity; the shared databank client is cancelled with the Application
        // context, so its tag must match the one used when those requests were sent.
        client.cancelRequests(this, true); client2.cancelRequests(this, true);
        client3.cancelRequests(this, true); clientDefault.cancelRequests(this, true);
        clientStillOnline.cancelRequests(this, true); clientCheck.cancelRequests(this, true);
        clientNoti.cancelRequests(this, true); databank.getInstance(getApplication()).client.cancelRequests(this.getApplication(), true);

        if(alert!=null) alert.dismiss();

        try{
            unregisterReceiver(textListen);}catch(Exception e){}
        try {
            unregisterReceiver(deliveryListen);}catch(Exception e){}
        // Posted runnables are removed before super.onDestroy so the handlers do not run them
        // after the activity is gone.
        getHandler.removeCallbacks(runnable); getHandler2.removeCallbacks(runnable2);
        getHandlerF.removeCallbacks(runnableF);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu items for use in the action bar
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.optionsmenu, menu);

        SharedPreferences v1 = getSharedPreferences("settings", 0);
        MenuItem mnuPageIndex = menu.findItem(R.id.allowsync);
        // Any value other than "on", including a missing key, which reads as "", counts as sync
        // being off.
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
            case R.id.newmessage:
                onBackPressed();
                return true;
            case R.id.addcontact:

                Intent addIntent = new Intent(this, addContactActivity.class);
                startActivity(addIntent);
                overridePendingTransition(R.anim.leftorightend, R.anim.rightoleftend);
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
                if(v2.getString("sync","").equalsIgnoreCase("on")){
                    // commit() writes synchronously, so the new value is already stored when the
                    // menu is rebuilt just below.
                    edit.putString("sync","off"); edit.commit();
                }
                else{
                    edit.putString("sync", "on"); edit.commit();
                }
                try{
                    // invalidateOptionsMenu exists only from API 11; on older platforms the
                    // NoSuchMethodError is caught and the activity is restarted instead, so
                    // onCreateOptionsMenu runs again with the new title.
                    invalidateOptionsMenu();
                }
                catch(NoSuchMethodError n){
                    finish();
                    startActivity(getIntent());
                }

                return true;
            case R.id.signout:
                Intent intent2 = new Intent(this,MainActivity.class);
                // CLEAR_TASK together with NEW_TASK empties the task, so MainActivity starts alone
                // with the SIGNOUT trigger and back cannot return to this screen.
                intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent2.putExtra("TRIGGER", "SIGNOUT");
                startActivity(intent2);
                overridePendingTransition(R.anim.leftorightend, R.anim.rightoleftend);
                finish();

                return true;
        }
        // Unhandled items also return true, so the menu event is always treated as consumed and is
        // not passed on to the superclass.
        return true;
    }
    public void onBackPressed() {
        // Only the first four clients are cancelled here; the rest are cancelled in onDestroy.
        client.cancelRequests(this, true); client2.cancelRequests(this, true);
        client3.cancelRequests(this, true); clientDefault.cancelRequests(this, true);

        this.finish();
        overridePendingTransition(R.anim.leftorightend,R.anim.rightoleftend);
    }
    //Contact Details

    public void showContactDetails(){
        // The returned contact is not used here; viewProfileActivity gets no extras from this
        // intent.
        databank.getInstance(this.getApplication()).getCurrentContact();
        Intent myIntent = new Intent(UnknownNumberActivity.this, viewProfileActivity.class);
        startActivity(myIntent);
        overridePendingTransition(R.anim.leftoright, R.anim.rightoleft);
    }

}
