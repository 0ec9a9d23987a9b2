/*
 * Declares an Android activity that holds chat-sending state as fields: two chat lists, popup and
 * session strings, seek bounds, a list position, timing values and a nested broadcast receiver
 * type.
 */
package com.quadelia.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.quadelia.database.LoginManager;
import com.quadelia.database.NotificationsDatabase;
import com.quadelia.models.chatModel;
import com.quadelia.singletons.databank;
import com.quadelia.utilities.CircularLogManager;
import com.quadelia.utilities.Log;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tells Android lint not to flag calls to APIs newer than the app's minimum SDK anywhere in this
 * class.
 */
@SuppressLint("NewApi")
public class AdHocSendingActivity extends Activity{

	ProgressDialog batchprogress;
	/**
	 * Both chat lists start empty rather than null.
	 */
	List<chatModel> chats = 		new ArrayList<chatModel>();
	private List<chatModel> RPchats = 		new ArrayList<chatModel>();
	/**
	 * These strings start as empty strings, not null.
	 */
	String popupindex = "";
	String popuptext = "";
	String pageSession = "";
	String edge = "";
	public class SMSDeliveredListener extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {}
		private SharedPreferences preferences;

	}
	
	/**
	 * Primitive ints default to 0 until assigned.
	 */
	int hasInit;

	int seekTop,seekBottom;
	int chatlistposition;
	chatModel thischatG;
	String userType;
	CircularLogManager clm;
	/**
	 * As a boxed Boolean, this defaults to null, so unboxing it before assignment throws
	 * NullPointerException.
	 */
	Boolean hasFetched;
	String myusername;
	
	/**
	 * Both start at 0.
	 */
	long getStart, getEnd;

	/**
	 * Unlike the field above, this starts as false, not null.
	 */
	Boolean hasGetMessage = false;
}
