/*
 * Collects a group name and three coded settings (privacy, wall status, member-list visibility)
 * and posts them to a server endpoint to create a group. Tapping a settings field opens a list
 * dialog built from a string list; choosing a row shows its label in the field and stores its code
 * in the matching current* field. createGroup sends those codes, the name and the stored session
 * id. It reads a Successful flag from the reply, nested under Result or at the top level, and then
 * closes the screen, shows the server's message, or revalidates the session. Codes start empty, so
 * a setting never chosen is sent as an empty string.
 */
package com.quadelia.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.quadelia.database.LoginManager;
import com.quadelia.database.SessionManager;
import com.quadelia.singletons.databank;
import com.quadelia.utilities.CustomExceptionHandler;
import com.quadelia.utilities.Log;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateGroupActivity extends Activity {
	
	/**
	 * Progress dialog shown while the create request runs; both response callbacks dismiss it only
	 * if it is still showing.
	 */
	ProgressDialog pd;
	EditText groupname;
	EditText privacy;
	EditText status;
	EditText visibility;
	/**
	 * Codes of the chosen privacy, visibility and wall settings, taken from field 1 of the chosen
	 * entry; they stay empty until the user picks a row and are sent as they are.
	 */
	String currentprivacy="";
	String currentvisibility="";
	String currentstatus="";
	/**
	 * Holds the list dialog opened last; each picker's item listener dismisses the dialog through
	 * this field, so one shared reference serves all three pickers.
	 */
	AlertDialog ListDialog;
	/**
	 * Shared databank instance whose Stringify the response handlers call on the raw reply bytes
	 * before logging or parsing them.
	 */
	databank utils = databank.getInstance(this.getApplication());
	@Override
	public void onBackPressed() {
	    super.onBackPressed();
	    finish();  
	    // Plays the reverse slide animation on leaving; a successful create and the on-screen back
	    // image both go through this method, so those exits share the transition.
	    this.overridePendingTransition(R.anim.leftorightend, R.anim.rightoleftend);
			}
	/**
	 * Backing lists for the three pickers; the row position a dialog reports indexes straight into
	 * the matching list.
	 */
	List<String> privacylevels = new ArrayList<String>();
	List<String> visibilities = new ArrayList<String>();
	List<String> wallstatus = new ArrayList<String>();
	/**
	 * The settings preferences, read for the session id when the request is built.
	 */
	SharedPreferences preferences;
	SharedPreferences.Editor editor;
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.creategrouplayout);
		Thread.UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();
		// Installs the custom crash handler only when the default handler is not already one, so
		// reopening this screen does not replace it again.
		if (!(currentHandler instanceof CustomExceptionHandler)) {
			Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler("/mnt/sdcard", "", this));  
		}
		preferences = getSharedPreferences("settings", Context.MODE_PRIVATE);
		editor = preferences.edit();	
		// each entry is label<item>code<item>description
		privacylevels.add("Public<item>P<item>This privacy setting is searchable to other users and will able anyone to join the group even without the approval of the moderator.  Anyone who join the group can see previous chat thread.");
		privacylevels.add("Private<item>V<item>This privacy setting is searchable to other users and will able anyone to join the group but needs approval of moderator.  Anyone who join the group can see previous chat thread.");
		privacylevels.add("Secret<item>S<item>This privacy setting is not searchable to other users and must need invitation by the moderator. Chat thread in this group setting is strictly for members only.");
		visibilities.add("Open<item>O<item>Anyone who joined the group can see the members of this group");
		visibilities.add("Friends<item>F<item>Only mutual friends are visible in the member lists");
		visibilities.add("Hidden<item>C<item>Member lists is not visible in this setting");
		wallstatus.add("Open<item>O<item>Wall is open for all posts.");
		wallstatus.add("Moderated<item>M<item>All posts are moderated.");
		// Field ids are generic: editText2, editText3 and editText4 hold privacy, wall status and
		// visibility, and each of these three gets a click listener that opens a picker.
		groupname = (EditText)findViewById(R.id.editText1);
		privacy = (EditText)findViewById(R.id.editText2);
		status = (EditText)findViewById(R.id.editText3);
		visibility = (EditText)findViewById(R.id.editText4);
		Button create = (Button)findViewById(R.id.button1);
		create.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				createGroup();
			}
		});
		privacy.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder ab=new AlertDialog.Builder(CreateGroupActivity.this);
        		  View convertView = (View) getLayoutInflater().inflate(R.layout.template_list1, null);
        		  TextView t1 = (TextView)convertView.findViewById(R.id.title);
        		  t1.setText("Select Group Privacy");
        		  ab.setView(convertView); 
        		  // The dialog is created before the list gets its adapter, so the item listener
        		  // can dismiss it through ListDialog.
        		  ListDialog = ab.create();
        		  ListView lv=(ListView)convertView.findViewById(R.id.listView1);
        		  PrivacyAdapter adapter=new PrivacyAdapter(CreateGroupActivity.this,R.layout.template_listitem1,privacylevels);
        		  lv.setAdapter(adapter);
        		  lv.setOnItemClickListener(new OnItemClickListener() {

        			@Override
        			public void onItemClick(AdapterView<?> parent, View view,
        					int position, long id) {
        				ListDialog.dismiss();
        				// Shows only field 0, the label, after collapsing double spaces and
        				// removing a few control characters; picking row 1, for example, shows
        				// Private.
        				privacy.setText(privacylevels.get(position).split("<item>")[0].replace("  "," ").replace("\u0096", "").replace("\r", "").replace("\n", ""));
        				// Field 1 is the code sent to the server; picking row 1 stores V.
        				currentprivacy = privacylevels.get(position).split("<item>")[1];
        			}
        		  });
        		  ListDialog.show();				
			}

        
		});
		visibility.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder ab=new AlertDialog.Builder(CreateGroupActivity.this);
        		  View convertView = (View) getLayoutInflater().inflate(R.layout.template_list1, null);
        		  TextView t1 = (TextView)convertView.findViewById(R.id.title);
        		  t1.setText("Select Member Visibility");
        		  ab.setView(convertView); 
        		  ListDialog = ab.create();
        		  ListView lv=(ListView)convertView.findViewById(R.id.listView1);
        		  VisibilityAdapter adapter=new VisibilityAdapter(CreateGroupActivity.this,R.layout.template_listitem1,visibilities);
        		  lv.setAdapter(adapter);
        		  lv.setOnItemClickListener(new OnItemClickListener() {

        			@Override
        			public void onItemClick(AdapterView<?> parent, View view,
        					int position, long id) {
        				ListDialog.dismiss();
        				// Same label and code split as the privacy picker; picking row 2 shows
        				// Hidden and stores C in currentvisibility.
        				visibility.setText(visibilities.get(position).split("<item>")[0].replace("  "," ").replace("\u0096", "").replace("\r", "").replace("\n", ""));
        				currentvisibility = visibilities.get(position).split("<item>")[1];
        			}
        		  });
        		  ListDialog.show();				
			}

        
		});
		status.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				AlertDialog.Builder ab=new AlertDialog.Builder(CreateGroupActivity.this);
        		  View convertView = (View) getLayoutInflater().inflate(R.layout.template_list1, null);
        		  TextView t1 = (TextView)convertView.findViewById(R.id.title);
        		  t1.setText("Select Wall Status");
        		  ab.setView(convertView); 
        		  ListDialog = ab.create();
        		  ListView lv=(ListView)convertView.findViewById(R.id.listView1);
        		  // The wall-status list reuses PrivacyAdapter, which also hides a description
        		  // made of a single space; neither wall entry has one.
        		  PrivacyAdapter adapter=new PrivacyAdapter(CreateGroupActivity.this,R.layout.template_listitem1,wallstatus);
        		  lv.setAdapter(adapter);
        		  lv.setOnItemClickListener(new OnItemClickListener() {

        			@Override
        			public void onItemClick(AdapterView<?> parent, View view,
        					int position, long id) {
        				ListDialog.dismiss();
        				// Picking Moderated shows Moderated in the field and stores code M for the
        				// request.
        				status.setText(wallstatus.get(position).split("<item>")[0].replace("  "," ").replace("\u0096", "").replace("\r", "").replace("\n", ""));
        				currentstatus = wallstatus.get(position).split("<item>")[1];
        			}
        		  });
        		  ListDialog.show();				
			
			}
		});
		  // Android back button
		  ImageView androidback = (ImageView)findViewById(R.id.androidback);
		  // The on-screen back image goes through onBackPressed, so it gets the same exit
		  // animation as the system back key.
		  androidback.setOnClickListener(new OnClickListener() {
		  @Override
		  public void onClick(View v) {
			  onBackPressed();
		  	}
		  });
	}
	/**
	 * Builds and sends the create request; the URL is the databank API URL plus creategroup.php
	 * when the mode equals IP ignoring case, and contacts.php for any other mode.
	 */
	private void createGroup() {
		LoginManager loginmanager = new LoginManager(this);
		String targetURL="";
		if (databank.getInstance(this.getApplication()).getMode().equalsIgnoreCase("IP")) {
		targetURL=databank.getInstance(this.getApplication()).getApiURL()+"creategroup.php";
		} else {
			targetURL=databank.getInstance(this.getApplication()).getApiURL()+"contacts.php";	
		}

		SessionManager session = new SessionManager(this);	
		RequestParams rp = new RequestParams();
		// An absent session id is sent as an empty string; the reply then decides whether the
		// session is revalidated.
		rp.add("sessionid", preferences.getString("sessionid", ""));
		rp.add("groupname", groupname.getText().toString());
		rp.add("privacylevel", currentprivacy);
		rp.add("wallstatus", currentstatus);
		rp.add("memberlistvisibility", currentvisibility);
		// Tags are always sent empty.
		rp.add("tags", "");
		AsyncHttpClient client = new AsyncHttpClient();
		// Cancels requests this client holds for this context, allowing interruption, before the
		// new post starts.
		client.cancelRequests(this, true);
		// Indeterminate and cancelable; with a null cancel listener, cancelling only hides the
		// dialog and the request keeps running.
		pd  = ProgressDialog.show(CreateGroupActivity.this, "Create Group",
				   "Processing. Please wait..", true, true, null);
		Log.e("NEWAPI", "NEWAPI.creategroup.params:"+rp.toString());
		client.post(targetURL, rp, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] errorResponse, Throwable e) {
				// isShowing is checked because the user may already have cancelled the dialog.
				if (pd != null && pd.isShowing()) {
					pd.dismiss();		
				} 
				String response = utils.Stringify(errorResponse);
				Log.e("NEWAPI", "NEWAPI.creategroup.failure:"+response);
				// A transport failure or a non-2xx status ends here with a generic toast; the body
				// is only logged.
				Toast.makeText(CreateGroupActivity.this, "Network Error.", Toast.LENGTH_SHORT).show();
			}
			@Override
			public void onFinish() {
				super.onFinish();
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				String resp = utils.Stringify(response);
				Log.e("NEWAPI", "NEWAPI.creategroup.success:"+resp);
				if (pd != null && pd.isShowing()) {
					pd.dismiss();		
				}
				// status starts as failed, so a reply that cannot be parsed at all takes the
				// failed branch below.
				String status = "failed";
				String message = "";
				String errorcode = "";
				try {
					JSONObject json = new JSONObject(resp);
					
					// First tries the nested form, Result holding Successful, Message and
					// ErrorCode; a non-JSON body or a missing key throws and moves on to the flat
					// form.
					status = json.getJSONObject("Result").getString("Successful");
					message = json.getJSONObject("Result").getString("Message");
					errorcode = json.getJSONObject("Result").getString("ErrorCode");
				} catch (JSONException ex) {
					try {
					
						// Flat fallback; if it also throws partway, values read before the missing
						// key are kept and the rest keep what the nested attempt left.
						JSONObject json = new JSONObject(resp);
						status = json.getString("Successful");
						message = json.getString("Message");
						errorcode = json.getString("ErrorCode");
					} catch (JSONException exx) {
					}
				}
				// Success shows a toast and closes the screen with the back transition.
				if (status.equalsIgnoreCase("true")) {
					Toast.makeText(CreateGroupActivity.this, "Group created successfully.", Toast.LENGTH_SHORT).show();
					onBackPressed();
				}
				if (status.equalsIgnoreCase("false")) {
					// A false flag shows the server's message as it is, which is empty if no
					// Message key was read.
					Toast.makeText(CreateGroupActivity.this, message, Toast.LENGTH_SHORT).show();
				}		
				if (status.equalsIgnoreCase("failed") || status.equalsIgnoreCase("false")) {	
					// A session is revalidated when a reply reports a failed validation. For an
					// unreadable body, the message holds the exact text "Session validation failed"
					// only if the retry set it before another key was missing.
					if (message.equalsIgnoreCase("Session validation failed")) {
						databank.getInstance(CreateGroupActivity.this.getApplication()).validateSession(CreateGroupActivity.this);
					}
				}
			}
		});
	}
	/**
	 * Fills template_listitem1 rows with the label (field 0) and description (field 2) of each
	 * entry; a recycled row is reused without inflating again.
	 */
	private class VisibilityAdapter extends ArrayAdapter{
		private Context mContext;
		private int id;
		private List<String> items ;
		public VisibilityAdapter(Context context, int textViewResourceId,List<String> list ) {
			super(context, textViewResourceId, list);
			mContext = context;
			id = textViewResourceId;
			items = list ;
		}
		@Override
		public View getView(int position, View v, ViewGroup parent) {
			View mView = v ;
			if(mView == null){
				LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				mView = vi.inflate(id, null);
			}
			TextView text = (TextView) mView.findViewById(R.id.textView);
			
			text.setText(items.get(position).split("<item>")[0]);
			TextView desc = (TextView) mView.findViewById(R.id.textView1);
			// Every entry needs at least three fields, or this index throws.
			desc.setText(items.get(position).split("<item>")[2]);
	
		return mView;
		}
	}
	/**
	 * Same row binding as VisibilityAdapter, plus it hides the description view when the
	 * description is exactly one space.
	 */
	private class PrivacyAdapter extends ArrayAdapter{
		private Context mContext;
		private int id;
		private List<String> items ;
		public PrivacyAdapter(Context context, int textViewResourceId,List<String> list ) {
			super(context, textViewResourceId, list);
			mContext = context;
			id = textViewResourceId;
			items = list ;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			View mView = v ;
			if(mView == null){
				LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				mView = vi.inflate(id, null);
			}
			TextView text = (TextView) mView.findViewById(R.id.textView);
			text.setText(items.get(position).split("<item>")[0]);
			TextView desc = (TextView) mView.findViewById(R.id.textView1);
			desc.setText(items.get(position).split("<item>")[2]);
			if (items.get(position).split("<item>")[2].equalsIgnoreCase(" ")) {
			// INVISIBLE still takes layout space, so such a row keeps its height while showing no
			// description text.
			desc.setVisibility(View.INVISIBLE);
			}
		return mView;
		}

	}
}
