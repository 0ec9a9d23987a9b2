/*
 * Declares an Android activity that receives swipe callbacks as a gesture-filter listener and
 * keeps fields for chats, preferences, login and logging.
 */
package com.quadelia.app;
// Not built: the repeats left over after this piece was merged into UnknownNumberActivity.java.

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;
import com.quadelia.database.ChatDatabase;
import com.quadelia.database.LoginManager;
import com.quadelia.models.chatModel;
import com.quadelia.models.contactModel;
import com.quadelia.singletons.databank;
import com.quadelia.utilities.CircularLogManager;
import com.quadelia.utilities.Log;
import com.quadelia.utilities.SimpleGestureFilter;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stops lint from flagging calls to APIs newer than the app's minimum SDK anywhere in this class.
 */
@SuppressLint("NewApi")
public class UnknownNumberActivity extends Activity implements SimpleGestureFilter.SimpleGestureListener{		
	
	ChatDatabase cm;
	/**
	 * Boxed, so it starts as null rather than zero, and unboxing it before assignment throws a
	 * NullPointerException.
	 */
	Integer count;
	SharedPreferences.Editor editor;
	LoginManager lm;
	
	/**
	 * Both chat lists start empty rather than null, so they can be iterated or added to at once.
	 */
	List<chatModel> chats = new ArrayList<chatModel>();
	private List<chatModel> GMchats = new ArrayList<chatModel>();
	/**
	 * Both strings start non-null, so string methods can be called on them before assignment.
	 */
	String pageSession = "";
	String edge = "";
	long getMoreStart;
	long getMoreEnd;
	CircularLogManager clm;
	/**
	 * Both flags are boxed and start null, so testing either in a condition before assignment
	 * throws a NullPointerException.
	 */
	Boolean hasTurnBack;
	Boolean maxed;
	/**
	 * Like the two long fields above, this primitive starts at zero.
	 */
	int seekTop;
	
}
