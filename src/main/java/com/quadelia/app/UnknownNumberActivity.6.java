/*
 * Declares the state of a chat-list activity that also handles swipe gestures. It keeps chat
 * models, storage handles, per-SIM strings, timers and HTTP clients as fields.
 */
package com.quadelia.app;
// Not built: the repeats left over after this piece was merged into UnknownNumberActivity.java.

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.telephony.SmsManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.quadelia.database.LoginManager;
import com.quadelia.database.NotificationsDatabase;
import com.quadelia.database.SessionManager;
import com.quadelia.database.conversations;
import com.quadelia.models.Conversation;
import com.quadelia.models.chatModel;
import com.quadelia.singletons.databank;
import com.quadelia.utilities.Log;
import com.quadelia.utilities.SimpleGestureFilter;

import cz.msebera.android.httpclient.Header;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class UnknownNumberActivity extends Activity implements SimpleGestureFilter.SimpleGestureListener {

    ListView chatList;

    /**
     * Both chat lists start as empty lists, so they are never null at construction.
     */
    List<chatModel> chats = new ArrayList<chatModel>();

    private List<chatModel> SMSchats = new ArrayList<chatModel>();
    databank utils = databank.getInstance(getApplication());

    LoginManager lm;
    String herId;

    conversations db;
    SharedPreferences preferences;
    /**
     * sendmode and the six SIM strings start as empty strings rather than null, so comparisons on
     * them need no null check.
     */
    String sendmode = "";

    String sim1 = "";
    String sim2 = "";
    String sim3 = "";
    String sim4 = "";
    String sim5 = "";
    String sim6 = "";

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity.
     */
    Handler sendHandler = new Handler();
    Runnable sendRunnable;
    Runnable runnable2;

    ImageView ball;
    /**
     * getHandler2 and the runnables have no initializer, so they stay null until assigned.
     */
    Handler getHandler2;


    /**
     * The three HTTP clients have no initializer, so each is null until assigned and must be
     * created before use.
     */
    AsyncHttpClient clientStillOnline;
    AsyncHttpClient clientCheck;
    AsyncHttpClient clientNoti;


    String messageSent;

    String contactPhoneSent;

    String updateVersion;


}
