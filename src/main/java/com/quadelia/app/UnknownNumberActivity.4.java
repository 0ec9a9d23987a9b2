/*
 * Declares the per-screen state of an Activity that shows chat items in a list, uses asynchronous
 * HTTP clients, keeps a circular log and receives swipe callbacks through the SimpleGestureFilter
 * listener interface.
 */
package com.quadelia.app;
// Not built: the repeats left over after this piece was merged into UnknownNumberActivity.java.

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.quadelia.utilities.SimpleGestureFilter;

import cz.msebera.android.httpclient.Header;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * NewApi suppression covers the whole class, so lint will not warn about calls to APIs newer than
 * the minimum SDK anywhere in it.
 */
@SuppressLint("NewApi")
public class UnknownNumberActivity  extends Activity implements SimpleGestureFilter.SimpleGestureListener{

	ProgressDialog pd;
	ArrayAdapter<chatModel> chatadapter;
	AlertDialog alert;
	LoginManager lm;
	/**
	 * Both chat lists start empty rather than null.
	 */
	List<chatModel> chats = new ArrayList<chatModel>();

	ImageView myAnimation;
	SharedPreferences preferences;
	SharedPreferences.Editor editor;
	ListView chatList;
	EditText gmess;
	/**
	 * Being static, this flag is one value shared by every instance of the activity in the
	 * process.
	 */
	static boolean active = false;

	private List<chatModel> SMSchats = new ArrayList<chatModel>();

	databank utils = databank.getInstance(getApplication());
	String edge = "";
	String sendmode = "";
	long getMoreStart, getMoreEnd, sendStart, sendEnd;

	CircularLogManager clm;
	/**
	 * As a Boolean wrapper, this field defaults to null, not false, so unboxing it before it is
	 * assigned throws NullPointerException.
	 */
	Boolean hasSent;
	String messageSent;
	AsyncHttpClient client;
	AsyncHttpClient client2;

	int seekTop;
	int seekRange;

	/**
	 * Same wrapper default as hasSent: null until assigned.
	 */
	Boolean maxed;
}
