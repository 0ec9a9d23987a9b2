/*
 * Declares an Activity that also serves as a swipe-gesture listener, holding two chat lists, chat
 * database and login handles, timing, position and paging fields, and an inner broadcast receiver
 * class.
 */
package com.quadelia.app;
// Not built: the repeats left over after this piece was merged into UnknownNumberActivity.java.

import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.quadelia.database.ChatDatabase;
import com.quadelia.database.LoginManager;
import com.quadelia.database.NotificationsDatabase;
import com.quadelia.models.chatModel;
import com.quadelia.singletons.databank;
import com.quadelia.utilities.CircularLogManager;
import com.quadelia.utilities.Log;
import com.quadelia.utilities.SimpleGestureFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Silences lint warnings about calls to APIs newer than the minimum SDK level; it changes nothing
 * at runtime.
 */
@SuppressLint("NewApi")
public class UnknownNumberActivity extends Activity implements SimpleGestureFilter.SimpleGestureListener
{

	/**
	 * Both chat lists start empty and non-null, so they can be iterated before anything is loaded.
	 */
	List<chatModel> chats = new ArrayList<chatModel>();
	private List<chatModel> RPchats = new ArrayList<chatModel>();

	ChatDatabase cm;

	String myusername;
	CircularLogManager clm;
	long getStart;
	long getEnd;
	String userType;
	int chatlistposition;
	/**
	 * Unlike hasGetMessage, this Boolean has no initializer and starts null, so it must be
	 * assigned before being tested as a condition or unboxing throws NullPointerException.
	 */
	Boolean hasFetched;
	chatModel thischatG;
	String pageSession="";
	LoginManager lm;

	int seekTop;
	int seekBottom;
	int hasInit;
	String edge = "";

	Boolean hasGetMessage = false;

	/**
	 * As a non-static inner class, each receiver keeps a reference to its enclosing activity and
	 * can only be created through one.
	 */
	public class SMSDeliveredListener extends BroadcastReceiver
	{

		private SharedPreferences preferences;

		public void onReceive(Context context, Intent intent)
		{

		}
	};

}
