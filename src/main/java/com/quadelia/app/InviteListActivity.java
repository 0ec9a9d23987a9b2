/*
 * Shows the device's contacts as a checkable list and sends the chosen numbers as registration
 * invites to the app's server, then offers a text share if the server accepts them. onCreate wires
 * the list view to the shared contacts list and starts ContactReader. ContactReader reads contact
 * data rows in the background, keeps those matching the user's dialing prefix, and on the UI
 * thread fills contacts and contactsBackup, then puts two marker rows (select-all and search bar)
 * at the top. ListAdapter draws each row according to its marker, and the search row's text
 * watcher rebuilds contacts from contactsBackup on every edit. The share button gathers the
 * checked non-marker rows into a JSON array for setInvites, which posts it and acts on the
 * Successful and Message fields of the reply.
 */
package com.quadelia.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.quadelia.customclasses.OmtEditText;
import com.quadelia.singletons.databank;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InviteListActivity extends Activity {

    private final String DISPLAY_NAME = ContactsContract.Contacts.DISPLAY_NAME;

    /**
     * Columns that ContactReader reads from each Data row. Email.DATA is the generic first data
     * column, so it holds an address on email rows and a number on phone rows.
     */
    private final String[] PROJECTION = {
            ContactsContract.Data.CONTACT_ID,
            ContactsContract.Data.HAS_PHONE_NUMBER,
            DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Email.DATA,
            ContactsContract.Data.MIMETYPE
    };

    private final String ORDER = ContactsContract.Contacts.DISPLAY_NAME;

    /**
     * Each ? is bound in order to an entry of selectionArgs, and a Data row is returned when its
     * mimetype equals any of them.
     */
    private final String selection = "mimetype = ? OR mimetype = ? OR mimetype = ?";
    private final String[] selectionArgs = new String[] {
        "%@%",
        ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
    };

    /**
     * The adapter wraps the contacts list itself, so changes to contacts appear only after
     * notifyDataSetChanged is called.
     */
    ListAdapter customAdapter;
    ListView contactlist;
    EditText search;
    FrameLayout cwrapper;
    ProgressDialog pd;
    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    Typeface tf;
    boolean isImageFitToScreen;
    ImageView imageView;

    /**
     * Rows on screen. Once loading finishes, index 0 is the select-all marker and index 1 is the
     * search bar marker, and contacts follow.
     */
    ArrayList<ContactModel> contacts = new ArrayList<ContactModel>();
    /**
     * Every loaded contact row, with no markers, in cursor order. Each search rebuild starts from
     * this list. Because it holds the same ContactModel objects as contacts, checked flags survive
     * filtering.
     */
    ArrayList<ContactModel> contactsBackup = new ArrayList<ContactModel>();
    /**
     * Scratch copy of contactsBackup that the search filter iterates over.
     */
    ArrayList<ContactModel> contactsTemp = new ArrayList<ContactModel>();

    /**
     * Holds the search text so the search row can restore it each time getView inflates that row
     * again.
     */
    String Gsearchstring = "";
    OmtEditText Gsearch;
    String userPrefix = "";

    /**
     * Set by onPause and read by onResume, so any trip away from this screen closes it on return.
     */
    boolean ON_PAUSED = false;

    @Override
    protected void onPause() {
        super.onPause();
        ON_PAUSED = true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // This includes returning from the share chooser opened after a successful invite, so that
        // return also leaves the screen.
        if (ON_PAUSED) {
           onBackPressed();
        }

        ON_PAUSED = false;
    }

    AsyncHttpClient client = new AsyncHttpClient();
    databank utils = databank.getInstance(getApplication());

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.invitelist);

        tf=Typeface.createFromAsset(getAssets(), "Quicksand-Bold.otf");

        TextView title = findViewById(R.id.textView1);
        title.setTypeface(tf);

        ImageView back = findViewById(R.id.androidback);
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Mode 0 is MODE_PRIVATE. These settings supply the login, countries and sessionid values
        // read later.
        preferences = getSharedPreferences("settings",0);
        editor = preferences.edit();

        contactlist = findViewById(R.id.invitelist);

        customAdapter = new ListAdapter(this, R.layout.inviteitem, contacts);
        contactlist.setAdapter(customAdapter);
        contactlist.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                // Marker rows are recognised by the phonenumbers value. Tapping select-all flips
                // every row to the opposite of the marker's own current state.
                if(contacts.get(position).phonenumbers.equalsIgnoreCase("<SELECTALL>")) {
                    //Toggle all contacts
                    if(contacts.get(position).checked) {
                        // Select-all also flags the two marker rows; the share loop skips them.
                        for(int z=0;z<contacts.size();z++) {
                            contacts.get(z).checked=false;
                        }
                        // cwrapper is only assigned further down in onCreate, but this code runs
                        // on a click, after onCreate has finished.
                        cwrapper.setVisibility(View.GONE);
                    }
                    else {
                        for(int z=0;z<contacts.size();z++) {
                            contacts.get(z).checked=true;
                        }
                        cwrapper.setVisibility(View.VISIBLE);
                    }
                    //Update the ListView
                    customAdapter.notifyDataSetChanged();
                } else {
                    //Toggle this contact
                    if(contacts.get(position).checked) {
                        contacts.get(position).checked=false;
                    }
                    else {
                        contacts.get(position).checked=true;
                    }
                    // The share bar is hidden first and shown again if the scan finds at least one
                    // checked row, marker rows included.
                    cwrapper.setVisibility(View.GONE);
                    for(int z=0;z<contacts.size();z++) {
                        if(contacts.get(z).checked) {
                            cwrapper.setVisibility(View.VISIBLE);
                        }
                    }
                    //Update the ListView
                    customAdapter.notifyDataSetChanged();
                }
            }
        });

        cwrapper = findViewById(R.id.cwrapper);
        ImageButton share = findViewById(R.id.sharebutton);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                JSONArray jarr = new JSONArray();
                // This sends each checked row's phonenumbers string as a "login" entry. A contact
                // whose numbers were joined with ';' is sent as one combined value. The marker
                // rows ("<SELECTALL>", "<SEARCHBAR>") are left out.
                for(int i=0;i<contacts.size();i++) {
                    // A checked row is one that was tapped an odd number of times, or was set by
                    // select-all and not tapped since.
                    if(contacts.get(i).checked && !contacts.get(i).phonenumbers.startsWith("<")) {
                        JSONObject obj = new JSONObject();
                        try {
                            // The catch is required because JSONObject.put declares the checked
                            // JSONException.
                            obj.put("login", contacts.get(i).phonenumbers);
                            jarr.put(obj);
                        } catch(Exception E) {

                        }
                    }
                }
                // For example, two checked rows produce a string like
                // [{"login":"a"},{"login":"b"}], which is sent as the mobilenumbers parameter.
                setInvites(jarr.toString());
            }
        });
        // Must run before ContactReader starts, because doInBackground compares every normalized
        // value against userPrefix.
        userPrefix = getUserPrefix();

        ContactReader cr = new ContactReader();
        // Runs on the thread pool executor so it is not queued behind other AsyncTasks. The single
        // empty argument is ignored by doInBackground.
        cr.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});
    }

    /**
     * Holder for a contact's name plus email and phone lists. The setters replace the list
     * references rather than appending to them.
     */
    public class UserContactDetail {

        // Email addresses and phone numbers of a contact
        public List<String> emailId = new ArrayList<String>();
        public List<String> phoneNumber = new ArrayList<String>();
        public String name;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public List<String> getEmailId() {
            return emailId;
        }

        public void setEmailId(List<String> emailId) {
            this.emailId = emailId;
        }

        public List<String> getPhoneNumber() {
            return phoneNumber;
        }

        public void setPhoneNumber(List<String> phoneNumber) {
            this.phoneNumber = phoneNumber;
        }
    }


    /**
     * Loads contacts off the UI thread into its own clist. The shared lists are only touched in
     * onPostExecute, which runs on the UI thread.
     */
    private class ContactReader extends AsyncTask<String, String, String> {

        long start;
        long end;
        ArrayList<ContactModel> clist = new ArrayList<ContactModel>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            clist.clear();
            Log.e("CONTACTREAD", "CONTACTREAD:onPreExecute.");
            // Whole seconds come from integer division, so the logged duration can be off by up to
            // one second.
            start = System.currentTimeMillis()/1000;
        }

        @Override
        protected String doInBackground(String... arg0) {
            String message = "";
            // On API 23 and up, if contacts permission is missing the query is skipped. clist
            // stays empty, so onPostExecute shows the no-contacts message.
            if (Build.VERSION.SDK_INT >= 23 && ContextCompat.checkSelfPermission(InviteListActivity.this, android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)  {
                message = "All Done!";
            } else {
                try {

                    // LinkedHashMap keeps the insertion order
                    LinkedHashMap<Integer, UserContactDetail> userContactDetailLinkedHashMap = new LinkedHashMap<Integer, UserContactDetail>();
                    try {
                        Cursor cur = null;
                        ContentResolver cr = InviteListActivity.this.getContentResolver();

                        cur = cr.query(ContactsContract.Data.CONTENT_URI, PROJECTION, selection, selectionArgs, ORDER);
                        // The do/while pattern needs moveToFirst to succeed before the first row
                        // is read.
                        if (cur != null && cur.getCount() > 0 && cur.moveToFirst()) {
                            do {

                                // Columns are looked up by name on every row. getColumnIndex
                                // returns -1 for a name that is not in PROJECTION.
                                int hasPhone = cur.getInt(cur.getColumnIndex(ContactsContract.Data.HAS_PHONE_NUMBER));
                                int contactId = cur.getInt(cur.getColumnIndex(ContactsContract.Data.CONTACT_ID));
                                String name = cur.getString(cur.getColumnIndex(DISPLAY_NAME));
                                String emailOrMobile = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));

                                if(hasPhone > 0) {
                                    if(emailOrMobile!=null) {
                                        // New contact
                                        if (!userContactDetailLinkedHashMap.containsKey(contactId)) {
                                            UserContactDetail contactDetail = new UserContactDetail();

                                            if (!isEmailValid(emailOrMobile)) {
                                                contactDetail.setPhoneNumber(Collections.singletonList(emailOrMobile));
                                            } else {
                                                contactDetail.setEmailId(Collections.singletonList(emailOrMobile));
                                            }
                                            contactDetail.setName(name);
                                            userContactDetailLinkedHashMap.put(contactId, contactDetail);

                                        } else {
                                            UserContactDetail contactDetail = userContactDetailLinkedHashMap.get(contactId);
                                            if ( contactDetail == null )
                                                continue;


                                            if (!isEmailValid(emailOrMobile)) {
                                                contactDetail.setPhoneNumber(Collections.singletonList(emailOrMobile));
                                            } else {
                                                contactDetail.setEmailId(Collections.singletonList(emailOrMobile));
                                            }
                                            contactDetail.setName(name);
                                            userContactDetailLinkedHashMap.put(contactId, contactDetail);
                                        }
                                    }
                                }

                                // Every row is normalized, email rows included, before the prefix
                                // test. Only values whose normalized form starts with userPrefix
                                // become list rows.
                                emailOrMobile = databank.getInstance().normalizePHNumber(InviteListActivity.this, emailOrMobile);
                                // userPrefix is the DialingCode from getUserPrefix. When no
                                // country matches or none is stored it is empty, which every
                                // string starts with, so no row is filtered out.
                                if(emailOrMobile.startsWith(userPrefix)) {
                                    // One ContactModel is created per data row, not per contact,
                                    // so a contact with two matching numbers appears twice with
                                    // the same id string.
                                    clist.add(new ContactModel(name, contactId+"", emailOrMobile));
                                }
                            } while (cur.moveToNext());
                        }
                        // Any exception inside the loop is swallowed. Rows added before it remain
                        // in clist, and the task still reports success.
                        if (cur != null)
                            cur.close();
                    } catch (Exception E) {
                    }


                    message = "All Done!";
                } catch (Exception E) {
                    Log.e("CONTACTREAD", "CONTACTREAD:Error: "+E.getMessage());
                }
            }
            return message;
        }

        @Override
        protected void onProgressUpdate(String... status) {
            super.onProgressUpdate(status);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Log.e("CONTACTREAD", "CONTACTREAD:FINESHED!");
            end = System.currentTimeMillis()/1000;
            Log.e("CONTACTREAD", "CONTACTREAD:took " + (end-start) + " seconds.");
            // When nothing was collected, contacts is left untouched and the strip text explains
            // why.
            if(clist.size()==0) {
                ((TextView)InviteListActivity.this.findViewById(R.id.strip)).setText("No valid contacts to invite.");
            } else {
                // Both lists are replaced rather than appended to, so they hold the same
                // ContactModel objects.
                contacts.clear();
                contactsBackup.clear();
                contacts.addAll(clist);
                contactsBackup.addAll(clist);
                // Only contacts is sorted, by name ignoring case. contactsBackup keeps cursor
                // order, and search results follow that order.
                Collections.sort(contacts, new Comparator<ContactModel>() {
                    @Override
                    public int compare(ContactModel obj1, ContactModel obj2) {
                        return obj1.name.compareToIgnoreCase(obj2.name);
                    }
                });
                //Special models
                contacts.add(0, new ContactModel("Invite All", "9999999", "<SELECTALL>"));
                // The markers are inserted after sorting so they stay at positions 0 and 1. Their
                // placeholder id and phonenumbers values keep them out of the share payload.
                contacts.add(1, new ContactModel("<SEARCHBAR>", "9999999", "<SEARCHBAR>"));
                customAdapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * Any message whose lower-cased text contains network, session or system is dropped without
     * being shown.
     */
    public void makeToast(String msg) {

        if(!msg.toLowerCase().contains("network")
                && !msg.toLowerCase().contains("session")
                && !msg.toLowerCase().contains("system")) {
            Toast tost = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
            tost.show();
        }

    }

    /**
     * Collects a contact's numbers into two semicolon-joined strings, plain and clean. Here clean
     * is the same text as plain, so both elements come out equal. A null cid returns two empty
     * strings.
     */
    public String[] getPhoneNumbers(String cid) {
        Log.e("getPhoneNumbers", "getPhoneNumbersV2.input:"+cid);

        String []numbers = {"",""};
        if(cid!=null) {

            String where = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?";
            String[] params = new String[]{cid};

            String phoneNum = "";
            String phoneNumberClean = "";
            Cursor phones = this.getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                    where,//selection
                    params,
                    null);

            while (phones.moveToNext())
            {
                phoneNum = phones.getString(phones.getColumnIndex(
                        ContactsContract.CommonDataKinds.Phone.DATA1));
                phoneNumberClean = phoneNum;
                Log.e("NORMALIZE", "NORMALIZE.result:"+phoneNum);
                Log.e("getPhoneNumbers", "getPhoneNumbersV2.clean:"+phoneNumberClean);
                // Spaces are removed only for this test. A number starting with + but not +63 is
                // logged and still kept.
                String raw = phoneNum.replace(" ", ""); //Spaces removed, only for the check below
                if(raw.startsWith("+") && !raw.startsWith("+63")) {
                    Log.e("getPhoneNumbers", "getPhoneNumbersV2.Decision: Non PH number: "+raw);
                }
                // The duplicate test uses contains on the joined string. For example, 0917 is not
                // appended when 09171234567 is already present, because it is a substring.
                if(!numbers[0].contains(phoneNum)) {
                    if(numbers[0].length()>0) {
                        numbers[0]+=";"+phoneNum;
                    } else {
                        numbers[0] = phoneNum;
                    }
                }
                if(!numbers[1].contains(phoneNumberClean)) {
                    if(numbers[1].length()>0) {
                        numbers[1]+=";"+phoneNumberClean;
                    } else {
                        numbers[1] = phoneNumberClean;
                    }
                }
            }
            phones.close();
            Log.e("getPhoneNumbers", "getPhoneNumbersV2.return:"+numbers[0]);
            Log.e("getPhoneNumbers", "getPhoneNumbersV2.return.clean:"+numbers[1]);
        }
        return numbers;
    }
    public boolean isEmailValid(String email) {
        boolean isValid = false;

        String expression = "^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@((\\"
                + "[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\])|(([a-zA-Z\\-0-9]+\\.)+"
                + "[a-zA-Z]{2,}))$";
        CharSequence inputStr = email;

        // The pattern is compiled again on every call, and this method is called once per cursor
        // row.
        Pattern pattern = Pattern.compile(expression);
        Matcher matcher = pattern.matcher(inputStr);
        if (matcher.matches()) {
            isValid = true;
        }
        return isValid;
    }
    /**
     * Splits each row's phonenumbers on ';' and compares each part with min, ignoring case.
     * Returns the first row with a match, or null when none matches.
     */
    private ContactModel searchContactsInMemory(String min) {
        for(int i=0;i<contacts.size();i++) {
            String numbers[] = contacts.get(i).phonenumbers.split(";");
            for(int x=0;x<numbers.length;x++) {
                if(numbers[x].equalsIgnoreCase(min)) {
                    return contacts.get(i);
                }
            }
        }
        return null;
    }
    /**
     * Linear scan comparing ids while ignoring case. Returns false for an empty list.
     */
    public static boolean contactIDIsInList(String ID, ArrayList<ContactModel> clist) {
        for(int counter=0;counter<clist.size();counter++) {
            if(clist.get(counter).id.equalsIgnoreCase(ID)) {
                return true;
            }
        }
        return false;
    }
    /**
     * Appends detail only when it starts with +63, and appends it to every row whose id matches.
     * For example, 0917 becomes 0917;+63917.
     */
    public static void addDetailToContact(String ID, ArrayList<ContactModel> clist, String detail) {
        if(detail.startsWith("+63")) {
            for(int counter=0;counter<clist.size();counter++) {
                if(clist.get(counter).id.equalsIgnoreCase(ID)) {
                    ContactModel model = clist.get(counter);
                    model.phonenumbers=model.phonenumbers+";"+detail;
                }
            }
        }
    }


    /**
     * One list row, either a contact or a marker. The marker rows are recognised by their
     * phonenumbers value.
     */
    private class ContactModel {
        public String name = "";
        public String id = "";
        public int color = databank.colors[0];
        public String phonenumbers = "";
        public boolean checked = false;
        public ContactModel(String name, String id, String phonenumbers) {
            // Replaces the field's default color. The returned string is parsed as an int, so it
            // must be a decimal index inside databank.colors.
            color = databank.colors[Integer.parseInt(databank.getInstance().getNextRandomColor())];
            this.name = name;
            this.id = id;
            this.phonenumbers = phonenumbers;
        }
    }

    /**
     * Draws marker rows and contact rows from three different layouts.
     */
    public class ListAdapter extends ArrayAdapter<ContactModel> {


        private int resourceLayout;
        private Context mContext;
        public ListAdapter(Context context, int resource, ArrayList<ContactModel> items) {
            super(context, resource, items);
            this.resourceLayout = resource;
            this.mContext = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is never reused and each row is inflated fresh. This keeps a recycled
            // view of one layout from being handed to a row of another.
            View v = convertView;
            ContactModel p = getItem(position);

            // The select-all row shows only its check icon, crossed when checked.
            if(p.phonenumbers.equalsIgnoreCase("<SELECTALL>")) {
                LayoutInflater vi = LayoutInflater.from(mContext);
                v = vi.inflate(R.layout.inviteitem_selectall, null);
                ImageView checked = v.findViewById(R.id.check);
                if(p.checked) {
                    checked.setImageResource(R.drawable.invite_checkx);
                } else {
                    checked.setImageResource(R.drawable.invite_check);
                }
            } else {
                // A new EditText and a new TextWatcher are created every time this row is drawn,
                // so the text and caret are restored from Gsearchstring.
                if(p.phonenumbers.equalsIgnoreCase("<SEARCHBAR>")) {

                    LayoutInflater vi = LayoutInflater.from(mContext);
                    v = vi.inflate(R.layout.search_bar, null);

                    View cV=null;
                    cV=v;

                    //FOR SEARCH
                    Gsearch = cV.findViewById(R.id.searchbar);
                    // requestFocus and putting the caret at the end keep typing continuous after
                    // notifyDataSetChanged inflates the search row again.
                    Gsearch.setText(Gsearchstring);
                    Gsearch.requestFocus();
                    if(Gsearchstring.length()>0) {
                        Gsearch.setSelection(Gsearchstring.length());
                        Drawable xdraw = getApplicationContext().getResources().getDrawable(R.drawable.xdraw);
                        Gsearch.setCompoundDrawablesWithIntrinsicBounds(null,null,xdraw,null);
                    } else {
                        Gsearch.setSelection(Gsearchstring.length());
                        Drawable xdraw = getApplicationContext().getResources().getDrawable(R.drawable.searchdraw);
                        Gsearch.setCompoundDrawablesWithIntrinsicBounds(null,null,xdraw,null);
                    }
                    // Tapping the right-hand icon clears the field. The resulting text change
                    // makes the watcher restore the full list.
                    Gsearch.setDrawableClickListener(new OmtEditText.DrawableClickListener() {
                        @Override
                        public void onClick(DrawablePosition target) {
                            switch (target) {
                                case RIGHT:
                                    Gsearch.setText("");
                                    Gsearchstring = "";
                                    break;

                                default:
                                    break;
                            }
                        }
                    });

                    // Each edit rebuilds contacts from contactsBackup with two fresh markers, so
                    // select-all always comes back unchecked after typing.
                    Gsearch.addTextChangedListener(new TextWatcher(){
                        public void afterTextChanged(Editable s) {
                            Drawable xdraw = getApplicationContext().getResources().getDrawable(R.drawable.xdraw);
                            Gsearch.setCompoundDrawablesWithIntrinsicBounds(null, null, xdraw, null);
                            try {
                                // A row is kept if its name contains the text ignoring case, or
                                // its numbers contain it exactly. For example, ann matches Joanne.
                                Gsearchstring = s.toString();
                                if(Gsearchstring.length()>0) {
                                    Gsearch.setCompoundDrawablesWithIntrinsicBounds(null,null,xdraw,null);
                                    contactsTemp.clear();
                                    contactsTemp.addAll(contactsBackup);
                                    contacts.clear();
                                    contacts.add(0, new ContactModel("Invite All", "9999999", "<SELECTALL>"));
                                    contacts.add(1, new ContactModel("<SEARCHBAR>", "9999999", "<SEARCHBAR>"));
                                    for(int i=0;i<contactsTemp.size();i++) {
                                        if(contactsTemp.get(i).name.toLowerCase().contains(Gsearchstring.toLowerCase()) || contactsTemp.get(i).phonenumbers.contains(Gsearchstring)) {
                                            contacts.add(contactsTemp.get(i));
                                        }
                                    }
                                    customAdapter.notifyDataSetChanged();
                                } else {
                                    // With an empty query the full backup is restored in its
                                    // cursor order, not the sorted order from loading.
                                    contacts.clear();
                                    contacts.addAll(contactsBackup);
                                    contacts.add(0, new ContactModel("Invite All", "9999999", "<SELECTALL>"));
                                    contacts.add(1, new ContactModel("<SEARCHBAR>", "9999999", "<SEARCHBAR>"));
                                    customAdapter.notifyDataSetChanged();
                                }
                            } catch(Exception E) {

                            }
                        }
                        public void  beforeTextChanged(CharSequence s, int start, int count, int after) {}
                        public void  onTextChanged(CharSequence s, int start, int before, int count) {}
                    });
                } else {
                    // Contact rows use the layout passed to the constructor.
                    LayoutInflater vi = LayoutInflater.from(mContext);
                    v = vi.inflate(resourceLayout, null);

                    if(p!=null) {
                        ImageView checked = v.findViewById(R.id.check);
                        if(p.checked) {
                            checked.setImageResource(R.drawable.invite_checkx);
                        } else {
                            checked.setImageResource(R.drawable.invite_check);
                        }
                        TextView item = v.findViewById(R.id.name);
                        item.setText(contacts.get(position).name);
                        RelativeLayout avatarcontainer = v.findViewById(R.id.avatarcontainer);
                        TextView numbers = v.findViewById(R.id.numbers);
                        TextView avatar = v.findViewById(R.id.avatar);
                        String initials = "#";
                        try {
                            // Two or more words take the first letter of the first two. For
                            // example, Ana Cruz gives AC. A double space leaves an empty word,
                            // substring throws, and the catch falls back to #. An empty name also
                            // gives #.
                            if(p.name.split(" ").length>1) {
                                initials = p.name.split(" ")[0].substring(0,1)+p.name.split(" ")[1].substring(0,1);
                            } else {
                                initials = p.name.substring(0,1);
                            }
                        } catch(Exception E) {
                            initials = "#";
                        }
                        // Joined numbers are shown comma-separated. For example, a;b is shown as
                        // a, b.
                        numbers.setText(p.phonenumbers.replace(";", ", "));
                        avatar.setText(initials);
                        // The avatar color comes from the name through getWordColor, not from the
                        // model's random color field.
                        avatar.setBackgroundResource(databank.colors[databank.getWordColor(contacts.get(position).name)]);
                        if(p.phonenumbers.equalsIgnoreCase("<SELECTALL>")) {
                            avatarcontainer.setVisibility(View.GONE);
                        }
                        else {
                            avatarcontainer.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
            return v;
        }
    }


    /**
     * Returns the DialingCode of the stored countries that the saved login starts with. If several
     * match, the last one in the array wins. Missing or malformed JSON falls to the catch and
     * gives an empty prefix.
     */
    private String getUserPrefix() {

        String prefix = "";

        try {

            String login = preferences.getString("login", "");
            JSONObject json = new JSONObject(preferences.getString("countries", ""));
            JSONArray c = json.getJSONArray("Countries");

            for(int i=0;i<c.length();i++) {
                // For example, a login of +639171234567 and a country entry with DialingCode +63
                // give a prefix of +63.
                if (login.startsWith(c.getJSONObject(i).getString("DialingCode"))) {
                    prefix = c.getJSONObject(i).getString("DialingCode");
                }
            }

        } catch (Exception E) {
            prefix = "";
        }
        return prefix;
    }

    /**
     * Posts the invite list to the setregistrationinvites.php endpoint under the API base URL,
     * with the stored session id and an empty tags field.
     */
    private void setInvites(String mobilenumbers) {

        String targetURL = databank.getInstance(getApplication()).getApiURL()+"setregistrationinvites.php";

        RequestParams rp = new RequestParams();

        rp.add("sessionid", preferences.getString("sessionid", ""));
        rp.add("mobilenumbers", mobilenumbers);
        rp.add("tags", "");

        // Cancels earlier requests tied to this activity, so a repeated tap leaves only the newest
        // post running.
        client.cancelRequests(this, true);
        // The dialog is indeterminate and cancelable. Both callbacks dismiss it if it is still
        // showing.
        pd = ProgressDialog.show(this, "Invite contacts", "Please wait..", true, true, null);
        client.post(targetURL, rp,
                new AsyncHttpResponseHandler() {

                    // Network failures show a short toast directly, without going through the
                    // makeToast filter.
                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                        if(pd!=null && pd.isShowing()) {
                            pd.dismiss();
                        }
                        Log.e("NEWAPI", "NEWAPI.setInvites.error:"+e.getLocalizedMessage());
                        Toast.makeText(InviteListActivity.this, "Network Error.", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                        String type="setInvites";

                        // The dialog is dismissed only after the body is read. Every branch below
                        // relies on status and message.
                        String responseString = utils.Stringify(response);
                        Log.e("NEWAPI", "NEWAPI."+type+".success:"+responseString);

                        if(pd!=null && pd.isShowing()) {
                            pd.dismiss();
                        }

                        JSONArray jarr = new JSONArray();
                        String status="failed";
                        String message="";

                        try {

                            JSONObject json = new JSONObject(responseString);
                            // status and message are assigned before ErrorCode is read. If a reply
                            // lacks ErrorCode, that read throws, but the fields already hold the
                            // reply's values.
                            status = json.getString("Successful");
                            message = json.getString("Message");
                            String errorcode = json.getString("ErrorCode");
                        } catch (JSONException e) {

                            try {
                                JSONObject json = new JSONObject(responseString);
                                status = json.getString("Successful");
                                message = json.getString("Message");
                                String errorcode = json.getString("ErrorCode");
                            } catch (JSONException e1) {
                                InviteListActivity.this.makeToast("System error.");
                            }
                        }

                        // Status is compared ignoring case. Any value other than true or false,
                        // including the failed default, shows nothing further.
                        if(status.equalsIgnoreCase("false")) {
                            Toast.makeText(InviteListActivity.this, message, Toast.LENGTH_SHORT).show();
                        }
                        if(status.equalsIgnoreCase("true")) {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT,
                                    "May regalo ako sa iyo pang txt sa mga mahal mo sa Pinas! To claim, i-download at mag register na sa txt!\n\nClick the link now\nhttps://play.google.com/store/apps/details?id=com.quadelia.app"
                            );
                            // Opens a chooser for a plain-text share. Leaving for it pauses this
                            // activity, and onResume then closes the screen.
                            startActivity(Intent.createChooser(intent, "Share txt"));
                        }
                    }
        });
    }
}
