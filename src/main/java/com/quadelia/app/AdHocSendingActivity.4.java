/*
 * Declares the fields of an Android Activity and no methods. The fields hold three asynchronous
 * HTTP clients, two handler and runnable pairs, progress and alert dialogs, and a list of chat
 * models with its adapter and list view. They also hold login and preference access, a circular
 * log manager, seek counters, and start and end pairs of long values.
 */
package com.quadelia.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.quadelia.database.LoginManager;
import com.quadelia.database.NotificationsDatabase;
import com.quadelia.models.chatModel;
import com.quadelia.singletons.databank;
import com.quadelia.utilities.CircularLogManager;
import com.quadelia.utilities.Log;

import cz.msebera.android.httpclient.Header;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class AdHocSendingActivity extends Activity {

    /**
     * Being static, this one flag is shared by every instance of the activity rather than held per
     * screen.
     */
    static boolean active = false;
    ProgressDialog pd;
    EditText gmess;
    /**
     * Starts as an empty, non-null list.
     */
    List<chatModel> chats = new ArrayList<chatModel>();
    ArrayAdapter<chatModel> chatadapter;
    databank utils = databank.getInstance(getApplication());
    Handler getHandler;
    Handler getHandlerF;
    Runnable runnable;
    Runnable runnableF;
    AlertDialog alert;
    AsyncHttpClient client;
    AsyncHttpClient client2;


    AsyncHttpClient client3;

    ListView chatList;
    /**
     * Starts empty rather than null, as edge and sendmode do.
     */
    String globalQuery = "";

    LoginManager lm;
    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    /**
     * This Boolean wrapper, like tooSoon and maxed, stays null until assigned, so unboxing it
     * before then throws a NullPointerException.
     */
    Boolean hasSent;
    int seekBottom;

    String edge = "";
    String sendmode = "";
    String messageSent;

    Boolean tooSoon;
    Boolean maxed;

    CircularLogManager clm;
    int seekTop;
    int seekRange;

    /**
     * Three start and end pairs of long values, each pair declared together.
     */
    long getRecentStart;
    long getRecentEnd;
    long getMoreStart;
    long getMoreEnd;
    long sendStart;
    long sendEnd;

    /**
     * A non-static counter, so it begins at zero for each new instance of the activity.
     */
    int tried = 0;

}
