package com.quadelia.app;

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
 * Screen for starting a message to a contact or a typed number: the top field searches contacts,
 * and a typed numeric entry opens a conversation with that number.
 */
@SuppressLint("NewApi")
public class UnknownNumberActivity extends Activity implements SimpleGestureFilter.SimpleGestureListener {
    private SimpleGestureFilter detector;
    SessionManager sm;
    conversations db;
    ListView chatList;
    List<chatModel> chats = new ArrayList<chatModel>();
    ArrayAdapter<chatModel> chatadapter;
    contactsAdapter contactsadapter;
    private List<contactModel> contacts = new ArrayList<contactModel>();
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
    chatModel currentChat;
    Runnable fetchRunnable;
    Runnable resumeRunnable;
    Runnable sendRunnable;
    chatModel thischatG;
    Handler resumeHandler = new Handler();
    Handler fetchHandler = new Handler();
    Handler sendHandler = new Handler();
    Boolean hasTurnBack;
    Boolean maxed;
    String PassedText;


    /**
     * Delivery receiver; its onReceive leaves the broadcast unhandled.
     */
    public class SMSDeliveredListener extends BroadcastReceiver {
        private SharedPreferences preferences;

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Text shared into the app arrives as the standard EXTRA_TEXT extra. With no extras the
        // exception is swallowed and PassedText stays null, so the message box starts empty.
        try{
            Bundle bndl = getIntent().getExtras();
            PassedText = bndl.getString("android.intent.extra.TEXT");
            Log.e("BUNDLE","BUNDLE:"+bndl.getString("android.intent.extra.TEXT"));
        }catch(Exception e){

        }catch(Error e){

        }
        // Starts as true and keeps that value when the platform lacks hasPermanentMenuKey and
        // throws NoSuchMethodError.
        Boolean hasPermanentMenuKey = true;
        try {
            hasPermanentMenuKey = ViewConfiguration.get(this)
                    .hasPermanentMenuKey();
        } catch (NoSuchMethodError e) {
        }

        // Window features must be requested before any content is set, so this comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        long createStart = System.currentTimeMillis();
        super.onCreate(savedInstanceState);

        setContentView(R.layout.messageeditor);
        setSMSReceiver();
        preferences = this.getSharedPreferences("settings", 0);
        editor = preferences.edit();
        myAnimation = (ImageView) this.findViewById(R.id.procImage);
        myAnimation.setAlpha(150);
        myAnimation.setVisibility(View.GONE);
        final AnimationDrawable myAnimationDrawable = (AnimationDrawable) myAnimation
                .getDrawable();
        hasTurnBack = false;
        gmess = null;
        gmess = (EditText) this.findViewById(R.id.text);
        // Only a non-empty shared text is copied into the message box.
        if(PassedText != null && !PassedText.equalsIgnoreCase("")){
            gmess.setText(PassedText);
        }


        Gsearch = (OmtEditText) this.findViewById(R.id.sendto);
        Gsearch.addTextChangedListener(new TextWatcher() {

            // Filtering matches first name, last name, mobile or user name, case-insensitively.
            // The else-if chain adds each contact at most once, even when several fields match.
            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // Search results list from the top, not pinned to the bottom like a chat
                    // transcript.
                    chatList.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
                    chatList.setStackFromBottom(false);
                    // An empty query shows the full contact list and hides the clear icon. The
                    // right-hand icon appears only while there is text to clear.
                    if (s.length() == 0) {
                        contactsadapter.notifyDataSetChanged();
                        Gsearch.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    } else {
                        Drawable xdraw = getApplicationContext().getResources().getDrawable(
                                R.drawable.xdraw);
                        Gsearch.setCompoundDrawablesWithIntrinsicBounds(null, null, xdraw, null);
                        // Rebuilt on every edit, so it always reflects the current query alone.
                        contactsFiltered.clear();
                        for (contactModel i : contacts) {
                            if (i.getFirstName().toString().toLowerCase()
                                    .contains(s.toString().toLowerCase())) {
                                contactsFiltered.add(i);
                            } else if (i.getLastName().toString().toLowerCase()
                                    .contains(s.toString().toLowerCase())) {
                                contactsFiltered.add(i);
                            } else if (i.getMobile().toString().toLowerCase()
                                    .contains(s.toString().toLowerCase())) {
                                contactsFiltered.add(i);
                            } else if (i.getUserName().toString().toLowerCase()
                                    .contains(s.toString().toLowerCase())) {
                                contactsFiltered.add(i);
                            }
                        }
                        contactsadapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {

                }

            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            // Any edit voids an earlier pick from the list, so Done or a focus change will treat
            // the text as a raw number again.
            @Override
            public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
                hasSelected = false;

            }

        });
        Gsearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done opens a conversation only when the text is numeric and no contact was
                // picked from the list.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (!hasSelected && isNumeric(Gsearch.getText().toString())) {

                        ContactsDatabase cd = new ContactsDatabase(getApplication());
                        cd.init();

                        OmtContactsDatabase omtcd = new OmtContactsDatabase(getApplication());
                        String address = Gsearch.getText().toString();
                        Log.e("INBOXCLICK", "INBOXCLICK.address:" + address);
                        // Keep the last ten digits of the typed number and prefix them with 0
                        String phoneNumber = reverseIt(address).replace(" ", "").replace("+", "");
                        String raw = reverseIt(address).replace(" ", "").replace("+", "");

                        // Work is done on the reversed string, so the first ten characters are the
                        // last ten digits. For "+44 7700 900123" the stripped digits are
                        // "447700900123", the last ten are "7700900123", and the result is
                        // "07700900123".
                        if (phoneNumber.length() > 10) {
                            phoneNumber = phoneNumber.substring(0, 10);
                        }
                        if (phoneNumber.length() >= 10) {
                            phoneNumber = "0" + reverseIt(phoneNumber);
                        } else {
                            // Numbers shorter than ten digits are only turned back the right way
                            // round.
                            phoneNumber = reverseIt(phoneNumber);
                        }

                        // Ten or more numeric characters are kept as they are. Anything else loses
                        // its leading zeros, but the lookahead keeps one character, so "00123"
                        // becomes "123" and "000" becomes "0".
                        if (phoneNumber.length() >= 10 && isNumeric(phoneNumber)) {

                        } else {
                            phoneNumber = phoneNumber.replaceFirst("^0+(?!$)", "");
                        }
                        if (raw.length() > 12) {

                        }
                        if (!isNumeric(address)) {
                        }
                        // The app's own contact store is searched first. The device contacts are
                        // searched only when it has no match, and both lookups use the normalized
                        // number.
                        contactModel orphan = omtcd.getContactByMobile(databank.getInstance()
                                .normalizeNumber(UnknownNumberActivity.this, phoneNumber));
                        if (orphan == null) {
                            orphan = cd.getContactByNumber(databank.getInstance()
                                    .normalizeNumber(UnknownNumberActivity.this, phoneNumber));
                        }
                        Log.e("INBOXCLICK", "INBOXCLICK.user:" + orphan.getFirstName());
                        // A contact whose first name is "deleted" is replaced by a local
                        // placeholder that uses the number as its names and mobile and keeps the
                        // typed address.
                        if (orphan.getFirstName().trim().equalsIgnoreCase("deleted")) {
                            Log.e("INBOXCLICK", "INBOXCLICK.deleted");
                            orphan = new contactModel(phoneNumber, phoneNumber, phoneNumber, "",
                                    "NA", "", "", "NA", "LOCAL", phoneNumber, address, "NA", "NA",
                                    "NA");
                        }
                        initializeUser(orphan);
                    }
                }
                return false;
            }
        });
        Gsearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            // Losing or gaining focus runs the same number handling as Done. This path searches
            // only the device contacts, and with the number not passed through normalizeNumber.
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasSelected && isNumeric(Gsearch.getText().toString())) {
                    ContactsDatabase cd = new ContactsDatabase(getApplication());
                    cd.init();
                    String address = Gsearch.getText().toString();
                    Log.e("INBOXCLICK", "INBOXCLICK.address:" + address);
                    String phoneNumber = reverseIt(address).replace(" ", "").replace("+", "");
                    String raw = reverseIt(address).replace(" ", "").replace("+", "");

                    if (phoneNumber.length() > 10) {
                        phoneNumber = phoneNumber.substring(0, 10);
                    }
                    if (phoneNumber.length() >= 10) {
                        phoneNumber = "0" + reverseIt(phoneNumber);
                    } else {
                        phoneNumber = reverseIt(phoneNumber);
                    }

                    if (phoneNumber.length() >= 10 && isNumeric(phoneNumber)) {

                    } else {
                        phoneNumber = phoneNumber.replaceFirst("^0+(?!$)", "");
                    }
                    if (raw.length() > 12) {

                    }
                    if (!isNumeric(address)) {
                    }
                    contactModel orphan = cd.getContactByNumber(phoneNumber);
                    Log.e("INBOXCLICK", "INBOXCLICK.user:" + orphan.getFirstName());
                    if (orphan.getFirstName().trim().equalsIgnoreCase("deleted")) {
                        Log.e("INBOXCLICK", "INBOXCLICK.deleted");
                        orphan = new contactModel(phoneNumber, phoneNumber, phoneNumber, "", "NA",
                                "", "", "NA", "LOCAL", phoneNumber, address, "NA", "NA", "NA");
                    }
                    initializeUser(orphan);
                }
            }
        });

        contactsadapter = new contactsAdapter();
        Gsearch.setDrawableClickListener(new OmtEditText.DrawableClickListener() {
            @Override
            public void onClick(OmtEditText.DrawableClickListener.DrawablePosition target) {

                // Only the right-hand (clear) icon does anything: it empties the search, which
                // also restores the full list.
                switch (target) {
                    case RIGHT:
                        Gsearch.setText("");
                        break;

                    default:
                        break;
                }
            }

        });

        // The frame animation is started from a posted runnable so it runs after the view is
        // attached.
        myAnimation.post(new Runnable() {

            @Override
            public void run() {
                myAnimationDrawable.start();
            }
        });
        ImageView avatar = (ImageView) findViewById(R.id.imageView1);
        avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("VIEWPROFILE", "showContactDetails();");
                showContactDetails();
            }
        });
        ball = (ImageView) findViewById(R.id.imageView2);
        textListen = new SMSListener();
        deliveryListen = new SMSDeliveredListener();
        // These filters are built here but not registered in this method.
        IntentFilter intentFilter2 = new IntentFilter("SMS_RECEIVED");
        intentFilter2.addAction("android.provider.Telephony.SMS_RECEIVED");

        IntentFilter intentFilterD = new IntentFilter("SMS_DELIVER");
        intentFilterD.addAction("android.provider.Telephony.SMS_DELIVER");

        sm = new SessionManager(UnknownNumberActivity.this);
        db = new conversations(UnknownNumberActivity.this);
        db.init();

        detector = new SimpleGestureFilter(this, this);

        Button button2 = (Button) findViewById(R.id.button2);
        button2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.leftorightend, R.anim.rightoleftend);
            }
        });

        RelativeLayout layout1 = (RelativeLayout) this.findViewById(R.id.frameLayout2);
        chatList = (ListView) this.findViewById(R.id.listView1);
        chatList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView arg0, int arg1) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                // Older messages are fetched when the row whose id equals edge is on screen and
                // the history is not yet marked as fully loaded.
                if (thischatG != null) {
                    if (thischatG.getMid().equalsIgnoreCase(edge)) {
                        if (chatlistposition >= firstVisibleItem
                                && chatlistposition <= firstVisibleItem + visibleItemCount) {
                            if (!maxed) {
                                getMoreMessages();
                                Log.e("GETOLDER", "GETOLDER.getMoreMessages();");
                            }
                        }
                    }

                }
            }

        });
        chatList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list shows either contacts or chats, and the current adapter's class tells
                // which mode a tap is in.
                if (chatList.getAdapter().getClass() == contactsAdapter.class) {
                    contactModel thiscontact;
                    // With whitespace-only or empty search text, the position indexes the full
                    // list; otherwise it indexes the filtered one. This has to match what the
                    // adapter is showing.
                    if (Gsearch.getText().toString().trim().equalsIgnoreCase("")) {
                        thiscontact = contacts.get(position);
                    } else {
                        thiscontact = contactsFiltered.get(position);
                    }
                    // Separator rows are headers and ignore taps.
                    if (!thiscontact.getType().equalsIgnoreCase("SEPARATOR")) {
                        databank.getInstance(getApplication()).setActiveContact(thiscontact.getName());
                        databank.getInstance(getApplication()).setCurrentContact(thiscontact);
                        databank.getInstance(getApplication()).setPosition(position);
                        Intent myIntent = new Intent(UnknownNumberActivity.this, chatActivity.class);
                        // The message typed here goes with the chosen contact to the chat screen.
                        // This screen then closes.
                        myIntent.putExtra("MSG", gmess.getText().toString());
                        startActivity(myIntent);
                        overridePendingTransition(0, 0);
                        finish();
                    }
                } else {
                    Gstatus = (TextView) view.findViewById(R.id.textView2);
                    // Tapping a row whose status reads "sent" only cancels a pending status reset.
                    if (Gstatus.getText().toString().toLowerCase().equalsIgnoreCase("sent")) {
                        try {
                            resumeHandler.removeCallbacks(resumeRunnable);
                        } catch (Exception e) {

                        }
                    } else {
                        if (chats.get(position).getReadtime() != null) {
                            String rt = chats.get(position).getReadtime();
                            // Without a real read time (empty, "na" or "null") the tap does
                            // nothing.
                            if (rt.length() == 0 || rt == null || rt.toLowerCase().equalsIgnoreCase("na") || rt.toLowerCase().equalsIgnoreCase("null")) {
                                return;
                            }

                        }


                        Animation fadeIn = new AlphaAnimation(0, 1);

                        fadeIn.setInterpolator(new DecelerateInterpolator());

                        fadeIn.setDuration(1300);


                        Animation fadeOut = new AlphaAnimation(1, 0);

                        fadeOut.setInterpolator(new AccelerateInterpolator());

                        fadeOut.setStartOffset(1300);

                        fadeOut.setDuration(1300);

                        AnimationSet animation = new AnimationSet(false);

                        animation.addAnimation(fadeIn);
                        Gstatus.setAnimation(animation);
                        // The read time is added after "Seen" only when the status text is exactly
                        // four characters long. If formatting fails, plain "Seen" is shown.
                        if (Gstatus.length() == 4) {

                            if (sameDay(chats.get(position).getTimestamp().toString(), chats.get(position).getReadtime())) {
                                try {
                                    Gstatus.setText("Seen " + convertoToReadTimeReadable(chats.get(position).getReadtime()));
                                } catch (Exception e) {
                                    Gstatus.setText("Seen");
                                }
                            } else {
                                try {
                                    Gstatus.setText("Seen " + convertoToReadTimeReadable(chats.get(position).getReadtime()));
                                } catch (Exception e) {
                                    Gstatus.setText("Seen");
                                }
                            }

                        } else {
                            Gstatus.setText("Seen");
                        }

                        // Five seconds later the adapter is refreshed, which redraws the rows and
                        // replaces the temporary "Seen" text.
                        resumeRunnable = new Runnable() {
                            @Override
                            public void run() {
                                chatadapter.notifyDataSetChanged();
                                try {
                                    resumeHandler.removeCallbacks(resumeRunnable);
                                } catch (Exception e) {

                                }


                                Animation fadeIn = new AlphaAnimation(0, 1);

                                fadeIn.setInterpolator(new DecelerateInterpolator());

                                fadeIn.setDuration(300);


                                Animation fadeOut = new AlphaAnimation(1, 0);

                                fadeOut.setInterpolator(new AccelerateInterpolator());

                                fadeOut.setStartOffset(300);

                                fadeOut.setDuration(300);

                                AnimationSet animation = new AnimationSet(false);

                                animation.addAnimation(fadeIn);
                                Gstatus.setAnimation(animation);

                            }
                        };
                        resumeHandler.postDelayed(resumeRunnable, 5000);
                    }
                }
            }
        });
        chatList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (chatList.getAdapter().getClass() != contactsAdapter.class) {
                    currentChat = chats.get(position);
                    if (!currentChat.getOwner().equalsIgnoreCase("separator")) {
                        // Counts the SIM slots with a non-blank value, out of six.
                        int simcount = 0;
                        if (sim1.trim().length() > 0) {
                            simcount += 1;
                        }
                        if (sim2.trim().length() > 0) {
                            simcount += 1;
                        }
                        if (sim3.trim().length() > 0) {
                            simcount += 1;
                        }
                        if (sim4.trim().length() > 0) {
                            simcount += 1;
                        }
                        if (sim5.trim().length() > 0) {
                            simcount += 1;
                        }
                        if (sim6.trim().length() > 0) {
                            simcount += 1;
                        }

                        String[] option;
                        if (simcount > 0) {
                            option = new String[]{"Copy", "Send As SMS"};
                        } else {
                            option = new String[]{"Copy"};
                        }
                        // Contacts whose type is not REG always get "Send As SMS", whatever the
                        // SIM count.
                        if (!databank.getInstance(getApplication()).getCurrentContact().getType()
                                .equalsIgnoreCase("REG")) {
                            option = new String[]{"Copy", "Send As SMS"};
                        }
                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                                UnknownNumberActivity.this,
                                android.R.layout.select_dialog_item, option);
                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                UnknownNumberActivity.this);

                        builder.setTitle("Select Option");
                        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 0) {
                                    // Below API 11 only the older text clipboard exists. From 11
                                    // on, the content clipboard with ClipData is used.
                                    if (Build.VERSION.SDK_INT < 11) {
                                        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                                        clipboard.setText(currentChat.getMessage());
                                    } else {
                                        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                                        ClipData clip = ClipData.newPlainText("omtchat",
                                                currentChat.getMessage());
                                        clipboard.setPrimaryClip(clip);
                                    }
                                    makeToast("Message copied to clipboard.");
                                }
                                // For a REG contact with exactly one SIM, the message is resent
                                // locally right away. With any other count a SIM choice menu is
                                // shown first. Contacts that are not REG are resent as SMS with no
                                // SIM choice.
                                if (which == 1) {
                                    if (databank.getInstance(getApplication()).getCurrentContact()
                                            .getType().equalsIgnoreCase("REG")) {
                                        int isMultiple = 0;
                                        if (sim1.trim().length() > 0) {
                                            isMultiple += 1;
                                        }
                                        if (sim2.trim().length() > 0) {
                                            isMultiple += 1;
                                        }
                                        if (sim3.trim().length() > 0) {
                                            isMultiple += 1;
                                        }
                                        if (sim4.trim().length() > 0) {
                                            isMultiple += 1;
                                        }
                                        if (sim5.trim().length() > 0) {
                                            isMultiple += 1;
                                        }
                                        if (sim6.trim().length() > 0) {
                                            isMultiple += 1;
                                        }
                                        if (isMultiple == 1) {
                                            sendmode = "sms";
                                            gmess.setText(currentChat.getMessage());
                                            setSendingBubble();
                                            sendMsg("LOCAL");
                                        } else {
                                            gmess.setText(currentChat.getMessage());
                                            sendMenu();
                                        }
                                    } else {
                                        gmess.setText(currentChat.getMessage());
                                        sendmode = "sms";
                                        setSendingBubble();
                                        sendMsg();
                                    }
                                }
                            }
                        });
                        builder.show();
                    }
                }
                return false;
            }
        });

        TextView user = (TextView) findViewById(R.id.textView1);
        user.setText(databank.getInstance(getApplication()).getActiveContact().toString());
        user.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("VIEWPROFILE", "showContactDetails();");
                showContactDetails();
            }
        });

        // Both adapters are built, but the list starts in contact mode.
        chatadapter = new chatAdapter();
        chatList.setDivider(null);
        chatList.setAdapter(contactsadapter);
        // Contacts load on the main looper just after onCreate returns, so the list is briefly
        // empty. The app's own contacts come first, then the device ones, and clearing first keeps
        // a rerun from doubling entries.
        fetchRunnable = new Runnable() {
            public void run() {
                OmtContactsDatabase omtcd = new OmtContactsDatabase(getApplication());
                ContactsDatabase cd = new ContactsDatabase(getApplication());
                omtcd.init();
                cd.init();
                contacts.clear();
                contacts.addAll(omtcd.getContacts());
                contacts.addAll(cd.getAllContacts());
                contactsadapter.notifyDataSetChanged();
            }
        };
        fetchHandler.postDelayed(fetchRunnable, 1);

        Button addContactButton = (Button) this.findViewById(R.id.button1);
        addContactButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent myIntent = new Intent(UnknownNumberActivity.this, addContactActivity.class);
                startActivity(myIntent);

                overridePendingTransition(R.anim.leftoright, R.anim.rightoleft);
            }
        });
        EditText mess = (EditText) this.findViewById(R.id.text);
        mess.setOnKeyListener(null);
        mess.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return false;
            }
        });

        Button sendButton = (Button) this.findViewById(R.id.messageSend);
        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                sendmode = "sms";

                sendRunnable = new Runnable() {
                    public void run() {
                        sendMessageSMS(null);
                    }
                };
                // The send runs 300 ms after the tap, and each tap replaces sendRunnable with a
                // new one.
                sendHandler.postDelayed(sendRunnable, 300);
            }
        });
        long createEnd = System.currentTimeMillis();
        // Elapsed milliseconds times 0.001 gives seconds: 250 ms is logged as 0.25.
        Log.e("CHATACTIVITY", "CACTIVITY:OnCreate Took : " + (float) ((createEnd - createStart) * 0.001));
    }
}
