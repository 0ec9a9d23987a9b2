/*
 * Holds the per-instance state of an Activity: a databank handle, two chat lists with an adapter
 * and list view, a Handler with a Runnable slot, an HTTP client, preference, login and database
 * handles, and several strings preset to empty.
 */
package com.quadelia.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.telephony.SmsManager;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.quadelia.database.LoginManager;
import com.quadelia.database.conversations;
import com.quadelia.models.Conversation;
import com.quadelia.models.chatModel;
import com.quadelia.singletons.databank;
import com.quadelia.utilities.Log;

import cz.msebera.android.httpclient.Header;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Silences lint warnings for calls to APIs newer than the minimum SDK anywhere in this class.
 */
@SuppressLint("NewApi")
public class AdHocSendingActivity extends Activity {
	/**
	 * Runs while the activity object is being constructed, before the framework calls any
	 * lifecycle method.
	 */
	databank utils = databank.getInstance(getApplication());
	String sendmode = "";
	EditText gmess;
	/**
	 * Starts as an empty list, so it is never null.
	 */
	private List<chatModel> outgoingchats = new ArrayList<chatModel>();
	String herId;
	ListView chatList;
	Dialog myDialog;

	String globalQuery = "";

	ArrayAdapter<chatModel> chatadapter;

	List<chatModel> chats = new ArrayList<chatModel>();

	SharedPreferences preferences;
	LoginManager lm;
	/**
	 * Preset to empty strings rather than null.
	 */
	String sim1 = "";
	String sim2 = "";
	String sim3 = "";
	String sim4 = "";
	String sim5 = "";
	String sim6 = "";

	/**
	 * The no-argument constructor binds to the Looper of the constructing thread, which for an
	 * Activity is the main thread.
	 */
	Handler sendHandler = new Handler();
	Runnable sendRunnable;

	String contactPhoneSent;
	String messageSent;
	AsyncHttpClient verifyClient;

	conversations db;

}
