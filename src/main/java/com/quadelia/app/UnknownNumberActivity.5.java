/*
 * Declares the state of an Android Activity that also receives gesture callbacks as a
 * SimpleGestureFilter listener. Its fields hold a chatModel list with an adapter for a ListView, a
 * ChatDatabase reference, dialogs, preferences, two Handler and Runnable pairs, an async HTTP
 * client and several flags.
 */
package com.quadelia.app;
// Not built: the repeats left over after this piece was merged into UnknownNumberActivity.java.

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.quadelia.database.ChatDatabase;
import com.quadelia.database.LoginManager;
import com.quadelia.database.NotificationsDatabase;
import com.quadelia.models.chatModel;
import com.quadelia.singletons.databank;
import com.quadelia.utilities.CircularLogManager;
import com.quadelia.utilities.Log;
import com.quadelia.utilities.SimpleGestureFilter;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Suppresses lint's NewApi warnings, so calls to newer APIs in this class are not flagged against
 * the minimum SDK.
 */
@SuppressLint("NewApi")
public class UnknownNumberActivity extends Activity implements
		SimpleGestureFilter.SimpleGestureListener {

	/**
	 * Created empty at construction, so it is not null before items are added; pendingchats below
	 * follows the same rule.
	 */
	List<chatModel> chats = new ArrayList<chatModel>();

	ArrayAdapter<chatModel> chatadapter;

	AlertDialog alert;

	/**
	 * Static, so one value is shared by every instance of this Activity, and it starts false for
	 * the process.
	 */
	static boolean active = false;

	private List<chatModel> pendingchats = new ArrayList<chatModel>();

	ChatDatabase cm;

	ProgressDialog pd;

	SharedPreferences preferences;

	databank utils = databank.getInstance(getApplication());

	ListView chatList;

	String globalQuery = "";

	int tried = 0;

	Runnable runnableF;

	Runnable runnable;

	Handler getHandlerF;

	Handler getHandler;

	long getRecentStart;

	long getRecentEnd;

	CircularLogManager clm;

	int seekBottom;

	int seekRange;

	ImageView myAnimation;

	/**
	 * Boolean wrappers start as null, unlike boolean; unboxing hasSent, tooSoon or maxed in a
	 * condition before it is assigned throws NullPointerException.
	 */
	Boolean hasSent;

	Boolean tooSoon;

	Boolean maxed;

	AsyncHttpClient client3;

}
