/*
 * Declares an Android activity whose fields hold chat display state, storage handles and network
 * clients: a list view with its adapter, three separate chat lists, a chat database, shared
 * preferences, a handler with a runnable, and three async HTTP clients.
 */
package com.quadelia.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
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
import android.view.Gravity;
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
import com.quadelia.database.SessionManager;
import com.quadelia.models.chatModel;
import com.quadelia.singletons.databank;
import com.quadelia.utilities.Log;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The NewApi lint suppression covers the whole class, so API-level warnings are silenced for every
 * member.
 */
@SuppressLint("NewApi")
public class AdHocSendingActivity extends Activity {
	/**
	 * Static, so the flag is shared by every instance of the activity rather than kept per screen,
	 * and it starts false.
	 */
	static boolean active = false;
	AlertDialog alert;
	ImageView ball;
	ListView chatList;
	
	ArrayAdapter<chatModel> chatadapter;
	
	ChatDatabase cm;
	SharedPreferences preferences;
	Runnable runnable2;
	
	/**
	 * The three chat lists are created empty at construction, so code reading them never sees null
	 * before they are filled.
	 */
	List<chatModel> chats = new ArrayList<chatModel>();
	private List<chatModel> SMSchats = new ArrayList<chatModel>(); 
	private List<chatModel> pendingchats = new ArrayList<chatModel>(); 
	databank utils = databank.getInstance(getApplication());
	
	String globalQuery = "";
	
	Handler getHandler2;
	String updateVersion;
	/**
	 * Boxed Boolean, so it is null until assigned, not false.
	 */
	Boolean hasSent;
	/**
	 * Three distinct client fields, each null until assigned.
	 */
	AsyncHttpClient clientStillOnline;
	AsyncHttpClient clientCheck;
	AsyncHttpClient clientNoti;
}
