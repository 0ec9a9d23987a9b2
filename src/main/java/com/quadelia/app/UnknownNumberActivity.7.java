/*
 * Holds the state of a chat activity that also takes gesture callbacks from SimpleGestureFilter: a
 * list view with its adapter and chat list, a separate outgoing list, six SIM strings, a send
 * handler and runnable, a dialog with a text field, and an HTTP client.
 */
package com.quadelia.app;
// Not built: the repeats left over after this piece was merged into UnknownNumberActivity.java.

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.quadelia.database.LoginManager;
import com.quadelia.models.chatModel;
import com.quadelia.models.contactModel;
import com.quadelia.singletons.databank;
import com.quadelia.utilities.Log;
import com.quadelia.utilities.SimpleGestureFilter;

import cz.msebera.android.httpclient.Header;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

/**
 * Silences lint warnings for calls newer than the minimum API level, across the whole class.
 */
@SuppressLint("NewApi")
public class UnknownNumberActivity extends Activity implements SimpleGestureFilter.SimpleGestureListener {
	ListView chatList;
	List<chatModel> chats = new ArrayList<chatModel>();
	/**
	 * Its element type matches the chats list, so that list can back it.
	 */
	ArrayAdapter<chatModel> chatadapter;
	databank utils = databank.getInstance(getApplication());
	String sendmode = "";
	private List<chatModel> outgoingchats = new ArrayList();
	String globalQuery = "";
	SharedPreferences preferences;
	/**
	 * Each of the six SIM fields starts as an empty string, not null.
	 */
	String sim1 = "";
	String sim2 = "";
	String sim3 = "";
	String sim4 = "";
	String sim5 = "";
	String sim6 = "";
	/**
	 * A no-argument Handler binds to the looper of the thread that constructs the activity.
	 */
	Handler sendHandler = new Handler();
	Runnable sendRunnable;
	Dialog myDialog;
	EditText gmess;
	AsyncHttpClient verifyClient;
}
