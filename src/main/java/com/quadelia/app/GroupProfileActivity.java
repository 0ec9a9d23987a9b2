/*
 * Lets the user edit the current group's name, privacy, wall status and member visibility, and
 * saves changes to the server when the screen is left. fillForm turns the stored one-letter codes
 * of utils.currentGroup into labels and records a snapshot of the four fields in cache. Each pick
 * dialog then sets a label in its field and the matching code in a current* field. On back, the
 * four fields are joined again and compared with cache, and only a difference triggers
 * updateGroupProfile, which posts the current* codes. A successful reply copies them into
 * currentGroup and sends the OMT.GROUP.PROFILE broadcast.
 */
package com.quadelia.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.quadelia.database.LoginManager;
import com.quadelia.database.SessionManager;
import com.quadelia.singletons.databank;
import com.quadelia.utilities.Log;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupProfileActivity extends Activity {
	EditText groupname;
	EditText privacy;
	EditText visibility;
	EditText status;
	/**
	 * One-letter codes sent to the server as privacylevel, memberlistvisibility and wallstatus;
	 * fillForm seeds them and each dialog pick replaces them.
	 */
	String currentprivacy ="";
	String currentvisibility ="";
	String currentstatus="";
	String currentprivacy_desc ="";
	String currentvisibility_desc ="";
	String currentstatus_desc ="";
	SharedPreferences preferences;
	/**
	 * Supplies currentGroup, the group being edited, and the Stringify helper used on response
	 * bytes.
	 */
	databank utils = databank.getInstance(getApplication());
	/**
	 * Snapshot of name + privacy + status + visibility text, taken at the end of fillForm;
	 * onBackPressed compares against it to decide whether to save.
	 */
	String cache ="";
	/**
	 * Shared by the three pick dialogs: each tap reassigns it, and the item listener dismisses
	 * whatever dialog it holds when a row is clicked.
	 */
	AlertDialog ListDialog;
	SharedPreferences.Editor editor;
	/**
	 * Entries are Label<item>Code<item>Description: index 0 is shown in the field, index 1 is the
	 * code stored in a current* field, and index 2 is the row description in the dialog.
	 */
	List<String> privacylevels = new ArrayList<String>();
	List<String> visibilities = new ArrayList<String>();
	List<String> wallstatus = new ArrayList<String>();
	  ProgressDialog pd;
	  @Override
	  public void onBackPressed() {
		    super.onBackPressed();
		    // The join order must match the order used for cache in fillForm, or an unchanged form
		    // would look edited.
		    String curr = groupname.getText().toString() + privacy.getText().toString() + status.getText().toString() + visibility.getText().toString();
		    Log.e("NEWAPI", "newapi.updateGroupProfile.cache:" + curr +  "==" + cache );
		    // The comparison ignores case, so an edit that only changes letter case, such as
		    // renaming "team" to "Team", is not saved.
		    if (!curr.equalsIgnoreCase(cache)) {
		    	// The post runs asynchronously, so its reply arrives after finish() below has
		    	// closed the screen; its toasts and broadcast still fire then.
		    	updateGroupProfile();
		    }
		     
		    finish();
		    overridePendingTransition(R.anim.leftorightend, R.anim.rightoleftend);
	  }
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	   	 try {
	   		 ViewConfiguration.get(this).hasPermanentMenuKey();
	   	 }
	   	 catch(NoSuchMethodError e)
	   	 {
	   	 }
		// This must run before setContentView, because the platform rejects window features once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.groupprofilelayout);
	    
	    preferences = getSharedPreferences("settings",MODE_PRIVATE);
	    editor = preferences.edit();
		// Example: picking the third entry shows "Secret" in the field and sets currentprivacy to
		// "S".
		privacylevels.add("Public<item>P<item>This privacy setting is searchable to other users and will able anyone to join the group even without the approval of the moderator.  Anyone who join the group can see previous chat thread.");
		privacylevels.add("Private<item>V<item>This privacy setting is searchable to other users and will able anyone to join the group but needs approval of moderator.  Anyone who join the group can see previous chat thread.");
		privacylevels.add("Secret<item>S<item>This privacy setting is not searchable to other users and must need invitation by the moderator. Chat thread in this group setting is strictly for members only.");
		
		visibilities.add("Open<item>O<item>Anyone who joined the group can see the members of this group");
		visibilities.add("Friends<item>F<item>Only mutual friends are visible in the member lists");
		visibilities.add("Hidden<item>C<item>Member lists is not visible in this setting");
		
		wallstatus.add("Open<item>O<item>Wall is open for all posts.");
		wallstatus.add("Moderated<item>M<item>All posts are moderated.");
		
		
	    groupname = (EditText) findViewById(R.id.textView2);
	    privacy = (EditText) findViewById(R.id.privacy);
	    status = (EditText) findViewById(R.id.wallstatus);
	    visibility = (EditText) findViewById(R.id.visibility);
		   groupname.setText(utils.currentGroup.getGroupName().split("<item>")[0]);
		   // Fills the labels from the stored codes and records the cache snapshot; the dialog
		   // listeners below change only field text and current* codes, never cache.
		   fillForm();
		   
			privacy.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					android.app.AlertDialog.Builder ab = new AlertDialog.Builder(GroupProfileActivity.this);
					View convertView = (View) getLayoutInflater().inflate(R.layout.template_list1, null);
					TextView title = (TextView)convertView.findViewById(R.id.title);
					title.setText("Select Group Privacy");
					ab.setView(convertView);
					// The dialog is created before the list is wired, so the item listener can
					// dismiss it through ListDialog.
					ListDialog = ab.create();
					ListView lv = (ListView)convertView.findViewById(R.id.listView1);
					PrivacyAdapter adapter = new PrivacyAdapter(GroupProfileActivity.this, R.layout.template_listitem1, privacylevels);
					lv.setAdapter(adapter);
					lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
							ListDialog.dismiss();
							privacy.setText(privacylevels.get(position).split("<item>")[0].replace("  ", " ").replace("\u0096","").replace("\r", "").replace("\n", ""));
							currentprivacy = privacylevels.get(position).split("<item>")[1];
						}
					});
					ListDialog.show();
				}
			});
			
			visibility.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					android.app.AlertDialog.Builder ab = new AlertDialog.Builder(GroupProfileActivity.this);
					View convertView = (View) getLayoutInflater().inflate(R.layout.template_list1, null);
					TextView title = (TextView)convertView.findViewById(R.id.title);
					title.setText("Select Member Visibility");
					ab.setView(convertView);
					ListDialog = ab.create();
					ListView lv = (ListView)convertView.findViewById(R.id.listView1);
					VisibilityAdapter adapter = new VisibilityAdapter(GroupProfileActivity.this, R.layout.template_listitem1, visibilities);
					lv.setAdapter(adapter);
					lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
							ListDialog.dismiss();
							visibility.setText(visibilities.get(position).split("<item>")[0].replace("  ", " ").replace("\u0096","").replace("\r", "").replace("\n", ""));
							currentvisibility = visibilities.get(position).split("<item>")[1];
						}
					});
					ListDialog.show();
				}
			});
			status.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					android.app.AlertDialog.Builder ab = new AlertDialog.Builder(GroupProfileActivity.this);
					View convertView = (View) getLayoutInflater().inflate(R.layout.template_list1, null);
					TextView title = (TextView)convertView.findViewById(R.id.title);
					title.setText("Select Wall Status");
					ab.setView(convertView);
					ListDialog = ab.create();
					ListView lv = (ListView)convertView.findViewById(R.id.listView1);
					// Wall status rows use PrivacyAdapter, whose rows hide a description equal to
					// a single space; VisibilityAdapter has no such check.
					PrivacyAdapter adapter = new PrivacyAdapter(GroupProfileActivity.this, R.layout.template_listitem1, wallstatus);
					lv.setAdapter(adapter);
					lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
							ListDialog.dismiss();
							status.setText(wallstatus.get(position).split("<item>")[0].replace("  ", " ").replace("\u0096","").replace("\r", "").replace("\n", ""));
							currentstatus = wallstatus.get(position).split("<item>")[1];
						}
					});
					ListDialog.show();
				}
			});

		Button viewMembers = (Button) findViewById(R.id.button1);
		viewMembers.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent myIntent = new Intent(GroupProfileActivity.this, ViewMembersActivity.class);
				// Opens the member list with MODE set to EDIT; this screen is not finished, so it
				// stays underneath.
				myIntent.putExtra("MODE","EDIT");
				GroupProfileActivity.this.startActivity(myIntent);
				overridePendingTransition(R.anim.leftoright,R.anim.rightoleft);
			}
		});
	}
	private void fillForm() {
		
		groupname.setText(utils.currentGroup.getGroupName());
		// Codes are compared ignoring case, so "p" also maps to Public. A code that matches none
		// of the checks leaves the field with its layout text, and that text still goes into
		// cache.
		if (utils.currentGroup.getGroupPrivacy().equalsIgnoreCase("P")) {
			privacy.setText("Public");
		}
		if (utils.currentGroup.getGroupPrivacy().equalsIgnoreCase("V")) {
			privacy.setText("Private");
		}
		if (utils.currentGroup.getGroupPrivacy().equalsIgnoreCase("S")) {
			privacy.setText("Secret");
		}
		
		if (utils.currentGroup.getWallStatus().equalsIgnoreCase("O")) {
			status.setText("Open");
		}
		if (utils.currentGroup.getWallStatus().equalsIgnoreCase("M")) {
			status.setText("Moderated");
		}

		if (utils.currentGroup.getMemberVisibility().equalsIgnoreCase("O")) {
			visibility.setText("Open");
		}
		if (utils.currentGroup.getMemberVisibility().equalsIgnoreCase("F")) {
			visibility.setText("Friends");
		}
		if (utils.currentGroup.getMemberVisibility().equalsIgnoreCase("C")) {
			visibility.setText("Hidden");
		}
		// Taken after the labels are set, so it reflects exactly what the user sees; onBackPressed
		// rebuilds the same string to detect edits.
		cache = groupname.getText().toString() + privacy.getText().toString() + status.getText().toString() + visibility.getText().toString(); 
		// Seeding the codes from currentGroup means that fields the user never touches are resent
		// with their stored values.
		currentprivacy = utils.currentGroup.getGroupPrivacy();
		currentvisibility = utils.currentGroup.getMemberVisibility();
		currentstatus = utils.currentGroup.getWallStatus();
	}
	
	/**
	 * Renders each Label<item>Code<item>Description entry as a two-line row; every entry must have
	 * at least three parts, or the index 2 lookup throws.
	 */
	private class PrivacyAdapter extends ArrayAdapter {
		  
	    private Context mContext;
	    private int id;
	    private List <String>items ;
	 
	    public PrivacyAdapter(Context context, int textViewResourceId, List<String> list ) {
	        super(context, textViewResourceId, list);           
	        mContext = context;
	        id = textViewResourceId;
	        items = list;
	    }
	    @Override
	    public View getView(int position, View v, ViewGroup parent) {
	 
	        View mView = v ;
	        // Reuses a recycled row when the list supplies one, and inflates the row layout only
	        // otherwise.
	        if(mView == null){
	            LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            mView = vi.inflate(id, null);
	        }

	        TextView text = (TextView) mView.findViewById(R.id.textView);
	        text.setText(items.get(position).split("<item>")[0]);
	        
	        TextView desc = (TextView) mView.findViewById(R.id.textView1);
	        desc.setText(items.get(position).split("<item>")[2]);
	        
	        // A description of exactly one space hides the second line with INVISIBLE, which keeps
	        // its space in the row.
	        if (items.get(position).split("<item>")[2].equalsIgnoreCase(" ")) {
	        	 desc.setVisibility(View.INVISIBLE);
	        }
	 
	        return mView;
	    }
	}
	
	/**
	 * Uses the same row layout as PrivacyAdapter, but always leaves the description visible.
	 */
	private class VisibilityAdapter extends ArrayAdapter {
		  
	    private Context mContext;
	    private int id;
	    private List <String>items ;
	 
	    public VisibilityAdapter(Context context, int textViewResourceId, List<String> list ) {
	        super(context, textViewResourceId, list);           
	        mContext = context;
	        id = textViewResourceId;
	        items = list;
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
	        
	        return mView;
	    }
	}
	
	
	private void updateGroupProfile() {
        LoginManager login = new LoginManager(this);
		String targetURL;
		// Mode "IP" posts to updategroupprofile.php; any other mode posts the same parameters to
		// contacts.php on the same base URL.
		if (databank.getInstance(getApplication()).getMode().equalsIgnoreCase("IP")) {
			targetURL = databank.getInstance(getApplication()).getApiURL() + "updategroupprofile.php";
		} else {
			targetURL = databank.getInstance(getApplication()).getApiURL() + "contacts.php";
		}
		
		SessionManager sm = new SessionManager(this);
		
		RequestParams rp = new RequestParams();
		// The session id comes from the "settings" preferences; an absent value is sent as an
		// empty string.
		rp.add("sessionid", preferences.getString("sessionid", ""));
		rp.add("groupcode", databank.getInstance().currentGroup.getGroupId());
		// The name is sent as typed, while the other three values are the one-letter codes, not
		// the labels shown.
		rp.add("groupname", groupname.getText().toString());
		rp.add("privacylevel", currentprivacy);
		rp.add("wallstatus", currentstatus);
		// pinnedpostcode, createdon and tags are always sent empty.
		rp.add("pinnedpostcode", "");
		rp.add("memberlistvisibility", currentvisibility);
		rp.add("createdon", "");
		rp.add("tags", "");
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.cancelRequests(this, true);
		Log.e("NEWAPI", "NEWAPI.updateGroupProfile.params:" + rp.toString());
		client.post(targetURL, rp, new AsyncHttpResponseHandler() {
			public void onStart() {
				 super.onStart();
				 Toast.makeText(GroupProfileActivity.this, "Updating group profile.", Toast.LENGTH_SHORT).show();
			}
			
			public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] errorResponse, Throwable e) {
				// Hide Progress Dialog
				if (pd!=null&&pd.isShowing()){
					pd.dismiss();
				}
				String response = utils.Stringify(errorResponse);
				Log.e("NEWAPI","NEWAPI.updateGroupProfile.failure:" + response); 
				Toast.makeText(GroupProfileActivity.this, "Network Error.", Toast.LENGTH_SHORT).show();
			}
			
			public void onFinish() {
				super.onFinish();
				
			}

			

			@Override
			public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] resp) {
				// Newlines become spaces before logging and parsing.
				String response = utils.Stringify(resp).replace("\n", " ");
				Log.e("NEWAPI","NEWAPI.updateGroupProfile.success:" + response);
				if (pd!=null&&pd.isShowing()){
					pd.dismiss();
				}
				// Starts as "failed", so a reply that neither JSON shape can parse keeps that
				// value and, with an empty message, triggers none of the branches below.
				String status = "failed";
				String message ="";
				try{
					// The expected shape is
					// {"Result":{"Successful":..,"Message":..,"ErrorCode":..}}; a missing key
					// throws and moves to the flat-object fallback.
					JSONObject json = new JSONObject(response);
					status = json.getJSONObject("Result").getString("Successful");
					message = json.getJSONObject("Result").getString("Message");
					String errrorcode = json.getJSONObject("Result").getString("ErrorCode"); 
				}catch(JSONException e)
				{
					// fall back to a response without the "Result" wrapper
					 try{
						JSONObject json = new JSONObject(response);
						status = json.getString("Successful");
						message = json.getString("Message");
						String errrorcode = json.getString("ErrorCode");
					 }catch(JSONException x)
					 {
					 }
				}
				// Inside this handler, status is this String, which shadows the wall-status
				// EditText field. "true" commits the edits to currentGroup and notifies listeners,
				// while "false" shows the server message.
				if (status.equalsIgnoreCase("true")) {
					Toast.makeText(GroupProfileActivity.this,"Group profile updated.", Toast.LENGTH_SHORT).show();
					// the group as saved, for the screens that receive OMT.GROUP.PROFILE
					utils.currentGroup.setGroupName(groupname.getText().toString());
					utils.currentGroup.setGroupPrivacy(currentprivacy);
					utils.currentGroup.setWallStatus(currentstatus);
					utils.currentGroup.setMemberVisibility(currentvisibility);
					sendBroadcast(new Intent("OMT.GROUP.PROFILE"));
					
					
					
				}
				if (status.equalsIgnoreCase("false")) {
					Toast.makeText(GroupProfileActivity.this, message, Toast.LENGTH_SHORT).show();
				}
				if (status.equalsIgnoreCase("failed")) {
					// Only the message "Session validation failed", in any case, starts session
					// revalidation; other "failed" replies show nothing.
					if (message.equalsIgnoreCase("Session validation failed")) {
					   databank.getInstance(getApplication()).validateSession(GroupProfileActivity.this);  
					}
					
				}
			}

		});
	}
	
}
