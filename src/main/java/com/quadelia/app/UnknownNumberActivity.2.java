/*
 * Declares the state of a gesture-aware activity: a swipe detector, the conversation store, the
 * chat list with its adapter, full and filtered contact lists, a search field, send-mode and SIM
 * strings, three Handler and Runnable pairs, and a nested broadcast receiver. The receiver's
 * onReceive returns at once, so each broadcast it is given is ignored.
 */
package com.quadelia.app;
// Not built: the repeats left over after this piece was merged into UnknownNumberActivity.java.

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.quadelia.customclasses.OmtEditText;
import com.quadelia.database.ContactsDatabase;
import com.quadelia.database.OmtContactsDatabase;
import com.quadelia.database.SessionManager;
import com.quadelia.database.conversations;
import com.quadelia.models.chatModel;
import com.quadelia.models.contactModel;
import com.quadelia.singletons.databank;
import com.quadelia.utilities.Log;
import com.quadelia.utilities.SimpleGestureFilter;
import java.util.ArrayList;
import java.util.List;

/**
 * Silences lint's warnings about calls newer than the minimum API level across the whole class.
 */
@SuppressLint("NewApi")
public class UnknownNumberActivity extends Activity implements SimpleGestureFilter.SimpleGestureListener {
    private SimpleGestureFilter detector;
    SessionManager sm;
    conversations db;
    ListView chatList;
    /**
     * Starts as an empty list, so code that reads it before any load sees no items instead of
     * null.
     */
    List<chatModel> chats = new ArrayList<chatModel>();
    ArrayAdapter<chatModel> chatadapter;
    contactsAdapter contactsadapter;
    private List<contactModel> contacts = new ArrayList<contactModel>();
    /**
     * Held apart from contacts; both start empty and non-null.
     */
    private List<contactModel> contactsFiltered = new ArrayList<contactModel>();
    OmtEditText Gsearch;
    Boolean hasSelected = false;
    int chatlistposition;
    String edge = "";
    String sendmode = "";
    String sim1 = "";
    String sim2 = "";
    String sim3 = "";
    String sim4 = "";
    String sim5 = "";
    String sim6 = "";
    ImageView myAnimation;
    EditText gmess;
    TextView Gstatus;
    SMSDeliveredListener deliveryListen;
    SMSListener textListen;
    ImageView ball;
    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    Runnable fetchRunnable;
    Runnable resumeRunnable;
    Runnable sendRunnable;
    chatModel thischatG;
    /**
     * The no-argument Handler binds to the Looper of the thread that builds the activity, which
     * for an activity is the main thread, so Runnables posted to these handlers run on the UI
     * thread.
     */
    Handler resumeHandler = new Handler();
    Handler fetchHandler = new Handler();
    Handler sendHandler = new Handler();
    /**
     * Unlike hasSelected, this and maxed have no initial value and stay null until assigned, so
     * unboxing either one first would throw NullPointerException.
     */
    Boolean hasTurnBack;
    Boolean maxed;
    String PassedText;


    /**
     * Non-static, so each receiver holds a reference to its enclosing activity and can only be
     * created from one.
     */
    public class SMSDeliveredListener extends BroadcastReceiver {
        /**
         * Shadows the activity's preferences field, so inside the receiver this name means this
         * field.
         */
        private SharedPreferences preferences;

        /**
         * Runs on the main thread for each broadcast, and the empty body reads neither the context
         * nor the intent.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
