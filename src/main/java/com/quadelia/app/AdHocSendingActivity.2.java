/*
 * Declares an Activity subclass that holds view references, Handler and Runnable pairs,
 * SharedPreferences with their editors, contact and chat lists, and string and flag fields as
 * instance state, with no behaviour beyond field initialisers. It also nests a BroadcastReceiver
 * subclass whose onReceive does nothing. Each Handler is built when the activity instance is
 * constructed, and the lists start out empty rather than null.
 */
package com.quadelia.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import com.quadelia.customclasses.MaxHeightScrollView;
import com.quadelia.customclasses.OmtEditText;
import com.quadelia.customclasses.PredicateLayout;
import com.quadelia.database.ChipsDatabase;
import com.quadelia.database.ContactsDatabase;
import com.quadelia.database.OmtContactsDatabase;
import com.quadelia.database.SessionManager;
import com.quadelia.database.conversations;
import com.quadelia.models.chatModel;
import com.quadelia.models.contactModel;
import com.quadelia.services.SMSBatchService;
import com.quadelia.singletons.databank;
import com.quadelia.utilities.Log;
import java.util.ArrayList;
import java.util.List;

/**
 * Suppresses lint errors for calls to APIs newer than the minimum SDK level, so such calls compile
 * without a version check being enforced.
 */
@SuppressLint("NewApi")
public class AdHocSendingActivity extends Activity
{
	
	EditText gmess;
	Runnable resumeRunnable;
	/**
	 * The no-argument Handler constructor binds to the Looper of the thread constructing the
	 * activity, so posted Runnables run on that thread.
	 */
	Handler resumeHandler = new Handler();
	
	contactsAdapter contactsadapter;
	MaxHeightScrollView groupscroll;
	TextView Gstatus;
	PredicateLayout groupbox;
	
	/**
	 * Being a non-static inner class, each receiver keeps an implicit reference to its enclosing
	 * activity instance.
	 */
	public class SMSDeliveredListener extends BroadcastReceiver {
		private SharedPreferences preferences;

		/**
		 * Returns without reading the intent, so a broadcast delivered here has no effect.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {

		}
	}
	
	ImageView ball;
	conversations db;
	
	Handler fetchHandler = new Handler();
	Runnable fetchRunnable;
	
	Handler sendHandler = new Handler();
	Runnable sendRunnable;
	ImageButton smsicon;
	
	EditText searchChip;
	
	chatModel currentChat;
	
	OmtEditText Gsearch;
	
	ArrayAdapter<chatModel> chatadapter; 
	
	SharedPreferences preferences;
	SharedPreferences profiles;
	SharedPreferences.Editor editor;
	SharedPreferences.Editor profileseditor;
	
	Button sendmain;
	
	ProgressDialog batchprogress;
	
	/**
	 * These lists start empty, not null, so they can be iterated or added to before any data is
	 * loaded.
	 */
	private List<contactModel> contacts = new ArrayList<contactModel>();
	private List<contactModel> contactsFiltered = new ArrayList<contactModel>();
	
	private List<contactModel> chips = new ArrayList<contactModel>();
	
	/**
	 * Boxed Boolean set to false, unlike the two Boolean fields further down.
	 */
	Boolean hasSelected = false;
	
	chatModel thischatG;
	String PassedText;
	String PassedGroupID;
	String edge = "";
	String sendmode = "";
	/**
	 * Defaults to 0 until assigned.
	 */
	int chatlistposition;
	/**
	 * Left unassigned, this field and the next are null until set, and unboxing either in a
	 * condition throws NullPointerException.
	 */
	Boolean hasTurnBack;
	Boolean maxed;
	String sim1 = "";
	String sim2 = "";
	String sim3 = "";
	String sim4 = "";
	String sim5 = "";
	String sim6 = "";
	
	ListView chatList;
	
	/**
	 * Starts as the string "single"; comparisons should use equals, not ==.
	 */
	String currentmode = "single";
	
	List<chatModel> chats = new ArrayList<chatModel>();
	
	SMSListener textListen;
	SMSDeliveredListener deliveryListen;
	
	SessionManager sm;
	
	ImageButton groupbutton;
	
}
