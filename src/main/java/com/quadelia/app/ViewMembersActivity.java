/*
 * Lists a group's members and lets an admin remove one, in a mode read from the MODE intent extra.
 * CACHE builds the list once from the "<item>"-joined usercodes held by databank. EDIT first fills
 * the list from the local group-members store through getMembers, then getGroupMembers refreshes
 * that store from the server and rebuilds the list. Any other mode leaves the list empty. The
 * members field is the one list that ContactsAdapter reads and getMembers rewrites, so each
 * rebuild done in a server callback is followed by notifyDataSetChanged. A long press opens the
 * remove dialog, whose choice calls deleteFromGroup; on success that drops the stored row and
 * rebuilds the list.
 */
package com.quadelia.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.quadelia.database.GroupMembersDatabase;
import com.quadelia.database.LoginManager;
import com.quadelia.database.OmtContactsDatabase;
import com.quadelia.database.SessionManager;
import com.quadelia.models.GroupMember;
import com.quadelia.models.GroupModel;
import com.quadelia.models.contactModel;
import com.quadelia.singletons.Constants;
import com.quadelia.singletons.databank;
import com.quadelia.utilities.CustomExceptionHandler;
import com.quadelia.utilities.Log;
import com.quadelia.utilities.RoundedAvatarDrawable;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewMembersActivity extends Activity {

	ListView contactList; ContactsAdapter adapter;
	SharedPreferences preferences; SharedPreferences.Editor editor;
	/**
	 * MODE starts as "" and is reset to "" when the extra is absent, so the equalsIgnoreCase
	 * checks below never run on null.
	 */
	ProgressDialog pd; String MODE="";
	databank utils = databank.getInstance(getApplication()); private List<GroupMember> members = new ArrayList<GroupMember>(); 
	
	/**
	 * The dialog handler picks its action by matching the label in option. currentmember is set on
	 * each long press and read later, when the dialog choice is made.
	 */
	String option[]; GroupMember currentmember; GroupModel currentgroup;
	
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        // Called after finish so the slide animation replaces the default exit transition.
        overridePendingTransition(R.anim.leftorightend, R.anim.rightoleftend);
    }
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must run before setContentView, because Android rejects window features requested after
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		super.onCreate(savedInstanceState);
		
		// With no current group, every later step (the request params, the admin check and
		// getMembers) would fail on null, so control goes to resetActivities and no layout is set;
		// CACHE mode (a group being created) reads only usercodes and goes on.
		if (databank.getInstance().currentGroup == null && !"CACHE".equalsIgnoreCase(getIntent().getStringExtra("MODE"))) {
			databank.getInstance().resetActivities(this);
		}
		else {
       
		setContentView(R.layout.viewmemberslayout);
		
		ImageView androidback = (ImageView)findViewById(R.id.androidback);
    	androidback.setOnClickListener(new View.OnClickListener() {
    	  public void onClick(View v) {
    			onBackPressed();
     	  	}});
		  
		//*******************************************************************************************//
  		//*************************************** DEFENSIVE MEASURE *********************************//
  		//*******************************************************************************************//
  		
  		if (Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler) { } 
  		else {
  			// The handler is installed only when the current one is not already a
  			// CustomExceptionHandler, so opening this screen again keeps the existing one in
  			// place.
  			Thread.setDefaultUncaughtExceptionHandler(new 
  			CustomExceptionHandler("/mnt/sdcard", "", this));
  		} 
  		
  		try { MODE = this.getIntent().getStringExtra("MODE"); } catch (Exception e) {}
  		if (MODE == null) { MODE = ""; }
  		
		// The "settings" preferences supply the sessionid that every request below sends.
		preferences = getSharedPreferences("settings", 0); 
		editor = preferences.edit(); 
		
		// Both stores are opened with init before any lookup is made on them.
		GroupMembersDatabase gmdb = new GroupMembersDatabase(this); gmdb.init(); 
		OmtContactsDatabase omtcd = new OmtContactsDatabase(this); omtcd.init();
		
		if (MODE.equalsIgnoreCase("CACHE")) {
			// The usercodes are joined by "<item>", so "u1<item>u2" gives ["u1","u2"]. An empty
			// string gives a single empty code, which is added only if a lookup finds it. A code
			// found in neither store is skipped.
			members.clear(); String[] usercodes = databank.getInstance().usercodes.split("<item>");
			for (int i=0; i<usercodes.length; i++) {
				// Prefer the contact's details, fall back to the stored group member
				contactModel cm = omtcd.getContactById(usercodes[i]);
				if (cm != null) {
					// The group code is empty, and the mood, mood code, status and permission
					// arguments are fixed literal strings. The contact supplies the ID, names and
					// image path, and color and letter are copied right after construction.
					GroupMember gm = new GroupMember("", cm.getID(), cm.getUserName(), cm.getFirstName(), cm.getLastName(), cm.getImgpath(), "mood", "moodcode", "status", "permission");
					gm.color = cm.getColor(); gm.letter = cm.getLetter();
					members.add(gm);
				}
				else {
					GroupMember gm = gmdb.getMember(usercodes[i]);
					if (gm != null) {members.add(gm);}
				}
			}
		}
		
		if (MODE.equalsIgnoreCase("EDIT")) {
			// getMembers shows the stored members at once. getGroupMembers runs asynchronously and
			// rebuilds the list when its reply arrives. Both read currentGroup, which the guard
			// above ensures is set outside CACHE mode.
			getMembers();
			getGroupMembers();
		}
		
		contactList = (ListView)findViewById(R.id.listView1);
		adapter = new ContactsAdapter();
		contactList.setAdapter(adapter);
		contactList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
		    @Override
		    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		    	Log.e("onItemLongClick","onItemLongClick");
		    	// position indexes members directly because getCount returns members.size().
		    	currentmember = members.get(position);
		    	
		    	currentgroup = databank.getInstance().currentGroup;
				// Only an admin of the current group gets the remove option. For other users the
				// long press does nothing visible, as for a group not yet created (CACHE), where
				// currentgroup is still the group opened last.
				if (!MODE.equalsIgnoreCase("CACHE") && currentgroup != null && currentgroup.getPermission().equalsIgnoreCase(Constants.PERMISSION_ADMIN)) {
					option = new String[] { "Remove from Group" };
					// This local adapter shadows the list's adapter field only inside this block.
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(ViewMembersActivity.this, android.R.layout.select_dialog_item,option);
					AlertDialog.Builder builder = new AlertDialog.Builder(ViewMembersActivity.this);
					builder.setTitle("Select Option");
					builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (option[which].equalsIgnoreCase("Remove from Group")) {
								deleteFromGroup(currentmember.getUserCode());
							} // end if
						} // end onclick
					}); // end click
					builder.show();
				} // end if
		    	
		      // Returning false reports the long press as not consumed.
		      return false;
		    }
		}); // end long click
	
		} // end databank intervension
	} //end oncreate()
	
	/**
	 * Sends every checked member as one "<item>"-joined usercode value, so checked u1 and u3 give
	 * "u1<item>u3", together with the current group's id. It posts to addusertogroup.php in IP
	 * mode and to contacts.php otherwise. A "false" status shows the server message, and a
	 * "failed" status with the session message hands off to validateSession.
	 */
	private void RemoveFromGroup(String groupcode, String usercode) {
		String targetURL = "";
		
		// CONTRUCT USERCODES
		String usercodes = "";
		for (int i=0; i<members.size(); i++) { 
			GroupMember cm = members.get(i);
			if (cm.isChecked) {
				if (usercodes.equalsIgnoreCase("")) { usercodes = usercodes + cm.getUserCode(); }
				else { usercodes = usercodes + "<item>" + cm.getUserCode(); }
			}
		}
		
		LoginManager logman = new LoginManager(this);
		if (databank.getInstance(getApplication()).getMode().equalsIgnoreCase("IP")) {
			targetURL = databank.getInstance(getApplication()).getApiURL() + "addusertogroup.php";
		}
		else { targetURL = databank.getInstance(getApplication()).getApiURL() + "contacts.php"; }
		
		SessionManager sesman = new SessionManager(this);
		RequestParams rp = new RequestParams(); 
		String sessionid = preferences.getString("sessionid", "");
		rp.add("sessionid", sessionid); 
		rp.add("usercode", usercodes);
		rp.add("groupcode", databank.getInstance().currentGroup.getGroupId()); 
		rp.add("tags", "");
		
		AsyncHttpClient client = new AsyncHttpClient(); client.cancelRequests(ViewMembersActivity.this, true);
		pd = ProgressDialog.show(this, "Adding to Group", "Processing. Please wait..", true, true, null);
		// The log masks the session id by replacing its value with ***.
		Log.e("NEWAPI","NEWAPI.addusertogroup.params:"+rp.toString().replace("sessionid=" + sessionid, "sessionid=***"));
		client.post(targetURL, rp, new AsyncHttpResponseHandler() { 
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) { 
				if (pd != null) { if (pd.isShowing()) { pd.dismiss(); } }
				String response = utils.Stringify(errorResponse);
				Log.e("NEWAPI","NEWAPI.addusertogroup.failure:"+response);
				Toast.makeText(ViewMembersActivity.this, "Network Error.", Toast.LENGTH_SHORT).show();
			}
			public void onFinish() { super.onFinish(); }
			public void onSuccess(int statusCode, Header[] headers, byte[] resp) {
				String response = utils.Stringify(resp).replace("\n", "");
				Log.e("NEWAPI","NEWAPI.addusertogroup.success:"+response);
				if (pd != null) { if (pd.isShowing()) { pd.dismiss(); } }
				// status starts as "failed" and keeps that value when neither reply shape parses.
				String status = "failed"; String message=""; String errorcode="";
				// Replies carry their fields either under a "Result" object or at the top level.
				// The nested form is tried first, and any JSONException falls back to the flat
				// form.
				try {
					JSONObject json = new JSONObject(response);
					status = json.getJSONObject("Result").getString("Successful");
					message = json.getJSONObject("Result").getString("Message");
					errorcode = json.getJSONObject("Result").getString("ErrorCode");
				} 
				catch (JSONException e) {
					try {
						JSONObject json = new JSONObject(response);
						status = json.getString("Successful");
						message = json.getString("Message");
						errorcode = json.getString("ErrorCode");
					} 
					catch (JSONException e1) {}
				}
				if (status.equalsIgnoreCase("false")) { Toast.makeText(ViewMembersActivity.this, message, Toast.LENGTH_SHORT).show(); }
				if (status.equalsIgnoreCase("failed")) {
					if (message.equalsIgnoreCase("Session validation failed")) { databank.getInstance(getApplication()).validateSession(ViewMembersActivity.this); }
				}
			}
		});
	}
	
	/**
	 * Posts one usercode with the current group's id, to removeuserfromgroup.php in IP mode and to
	 * contacts.php otherwise. The progress dialog is dismissed in onFailure, onSuccess and
	 * onFinish, each time guarded by isShowing, so a second dismissal does nothing.
	 */
	private void deleteFromGroup(String usercode) {
		String targetURL = "";
		if (databank.getInstance(getApplication()).getMode().equalsIgnoreCase("IP")) {
			targetURL = databank.getInstance(getApplication()).getApiURL() + "removeuserfromgroup.php";
		}
		else { targetURL = databank.getInstance(getApplication()).getApiURL() + "contacts.php"; }
		
		RequestParams rp = new RequestParams(); 
		String sessionid = preferences.getString("sessionid", "");
		rp.add("sessionid", sessionid); 
		rp.add("usercode", usercode);
		rp.add("groupcode", databank.getInstance().currentGroup.getGroupId()); 
		rp.add("tags", "");
		
		AsyncHttpClient client = new AsyncHttpClient(); client.cancelRequests(ViewMembersActivity.this, true);
		pd = ProgressDialog.show(this, null, "Removing. Please wait..", true, true, null);
		Log.e("NEWAPI","NEWAPI.removeuserfromgroup.params:"+rp.toString().replace("sessionid=" + sessionid, "sessionid=***"));
		client.post(targetURL, rp, new AsyncHttpResponseHandler() { 
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) { 
				if (pd != null) { if (pd.isShowing()) { pd.dismiss(); } }
				String response = utils.Stringify(errorResponse);
				Log.e("NEWAPI","NEWAPI.removeuserfromgroup.failure:"+response);
				Toast.makeText(ViewMembersActivity.this, "Network Error.", Toast.LENGTH_SHORT).show();
			}
			public void onFinish() { if (pd != null) { if (pd.isShowing()) { pd.dismiss(); } }
			super.onFinish(); }
			public void onSuccess(int statusCode, Header[] headers, byte[] resp) {
				String response = utils.Stringify(resp).replace("\n", "");
				Log.e("NEWAPI","NEWAPI.removeuserfromgroup.success:"+response);
				if (pd != null) { if (pd.isShowing()) { pd.dismiss(); } }
				String status = "failed"; String message=""; String errorcode="";
				String groupcode="";
				String usercode = "";
				try {
					JSONObject json = new JSONObject(response);
					status = json.getJSONObject("Result").getString("Successful");
					message = json.getJSONObject("Result").getString("Message");
					errorcode = json.getJSONObject("Result").getString("ErrorCode");
					// The row later removed from the local store is named by the GroupCode and
					// UserCode in the reply, not by the values that were sent.
					groupcode = json.getString("GroupCode");
					usercode = json.getString("UserCode");
				} 
				catch (JSONException e) {
					try {
						JSONObject json = new JSONObject(response);
						status = json.getString("Successful");
						message = json.getString("Message");
						errorcode = json.getString("ErrorCode");
						groupcode = json.getString("GroupCode");
						usercode = json.getString("UserCode");
					} 
					catch (JSONException e1) {Toast.makeText(ViewMembersActivity.this, "System error.", Toast.LENGTH_SHORT).show();}
				}
				if (status.equalsIgnoreCase("true")) {
					GroupMembersDatabase gmdb = new GroupMembersDatabase(ViewMembersActivity.this);
					gmdb.init();
					gmdb.remove(groupcode, usercode);
					// The list is rebuilt from the store after the removal, so the removed member
					// drops out before the adapter redraws.
					getMembers(); adapter.notifyDataSetChanged();
					Toast.makeText(ViewMembersActivity.this, "Removed user from group.", Toast.LENGTH_SHORT).show();
				}
				if (status.equalsIgnoreCase("false")) { Toast.makeText(ViewMembersActivity.this, message, Toast.LENGTH_SHORT).show(); }
			}
		});
	}
	
	/**
	 * Loads the current group's stored members only to collect their usercodes, then rebuilds the
	 * list with each code's contact details where a contact exists and the stored member
	 * otherwise. The stored order is kept.
	 */
	private void getMembers() {
		GroupMembersDatabase gmdb = new GroupMembersDatabase(this); gmdb.init();
		OmtContactsDatabase omtcd = new OmtContactsDatabase(this); omtcd.init();
		members.clear(); members.addAll(gmdb.getMembers(databank.getInstance().currentGroup.getGroupId()));
		String uc="";
		for (int i=0; i<members.size(); i++) { if (uc.equalsIgnoreCase("")) { uc=uc+ members.get(i).getUserCode(); }
												else { uc=uc+"<item>"+members.get(i).getUserCode(); } }
		
		// Two stored members u1 and u2 give uc "u1<item>u2", which splits back into ["u1","u2"].
		// With no stored members, uc is "", which gives one empty code.
		String usercodes[] = uc.split("<item>");
		// The list still holds the stored rows used to build uc, and without this clear every
		// member would appear twice.
		members.clear();
		
		for (int i=0; i<usercodes.length; i++) {
			// Prefer the contact's details, fall back to the stored group member
			contactModel cm = omtcd.getContactById(usercodes[i]);
			if (cm != null) {
				GroupMember gm = new GroupMember("", cm.getID(), cm.getUserName(), cm.getFirstName(), cm.getLastName(), cm.getImgpath(), "mood", "moodcode", "status", "permission");
				gm.color = cm.getColor(); gm.letter = cm.getLetter();
				members.add(gm);
			}
			else {
				GroupMember gm = gmdb.getMember(usercodes[i]);
				if (gm != null) {members.add(gm);}
			}
		}
	}
	
	/**
	 * Asks the server for the current group's members, then replaces the group's stored members
	 * with the reply and rebuilds the list through getMembers. A failed request only shows a
	 * toast, so the list already on screen stays as it was.
	 */
	private void getGroupMembers() {
		String targetURL = "";
		if (databank.getInstance(getApplication()).getMode().equalsIgnoreCase("IP")) {
			targetURL = databank.getInstance(getApplication()).getApiURL() + "getgroupmembers.php";
		}
		else { targetURL = databank.getInstance(getApplication()).getApiURL() + "contacts.php"; }
		
		RequestParams rp = new RequestParams(); 
		String sessionid = preferences.getString("sessionid", "");
		rp.add("sessionid", sessionid); 
		rp.add("groupcode", databank.getInstance().currentGroup.getGroupId());
		rp.add("tags", "");
		
		AsyncHttpClient client = new AsyncHttpClient(); 
		client.cancelRequests(ViewMembersActivity.this, true);
		Log.e("NEWAPI","NEWAPI.getGroupMembers.params:"+rp.toString().replace("sessionid=" + sessionid, "sessionid=***"));
		client.post(targetURL, rp, new AsyncHttpResponseHandler() { 
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) { 
				String response = utils.Stringify(errorResponse);
				Log.e("NEWAPI","NEWAPI.getGroupMembers.failure:"+response);
				Toast.makeText(ViewMembersActivity.this, "Network Error.", Toast.LENGTH_SHORT).show();
			}
			public void onFinish() { super.onFinish(); }
			public void onSuccess(int statusCode, Header[] headers, byte[] resp) {
				String response = utils.Stringify(resp).replace("\n", "");
				Log.e("NEWAPI","NEWAPI.getGroupMembers.success:"+response);
				String status = "failed"; String message=""; String errorcode="";
				String groupcode="";
				// This JSONArray shadows the members field inside onSuccess. The field is
				// refreshed only through getMembers.
				JSONArray members = null;
				try {
					JSONObject json = new JSONObject(response);
					status = json.getJSONObject("Result").getString("Successful");
					message = json.getJSONObject("Result").getString("Message");
					errorcode = json.getJSONObject("Result").getString("ErrorCode");
					members = json.getJSONArray("Members");
					groupcode = json.getString("OMTGroupCode");
				} 
				catch (JSONException e) {
					try {
						JSONObject json = new JSONObject(response);
						status = json.getString("Successful");
						message = json.getString("Message");
						// The flat fallback reads no Members array and no group code, so members
						// stays null and the loop below adds nothing.
						errorcode = json.getString("ErrorCode");
					} 
					catch (JSONException e1) {Toast.makeText(ViewMembersActivity.this, "System error.", Toast.LENGTH_SHORT).show();}
				}
				if (status.equalsIgnoreCase("true")) {
					GroupMembersDatabase gmdb = new GroupMembersDatabase(ViewMembersActivity.this);
					gmdb.init();
					// Every stored member of the group is cleared before the reply is re-added, so
					// members dropped on the server also disappear locally.
					gmdb.removeAllMembers(groupcode);
					for (int i=0; members != null && i<members.length(); i++) {
						try {
							String groupCode = groupcode;
							String userCode = members.getJSONObject(i).getString("OMTUserCode");
							String userName = members.getJSONObject(i).getString("UserName");
							String firstName = members.getJSONObject(i).getString("FirstName");
							String lastName = members.getJSONObject(i).getString("LastName");
							String avatar = members.getJSONObject(i).getString("AvatarResourceCode");
							String mood = members.getJSONObject(i).getString("CurrentMood");
							String moodcode = members.getJSONObject(i).getString("CurrentMoodCode");
							String memberStatus = members.getJSONObject(i).getString("Status");
							String permission = members.getJSONObject(i).getString("Permission");
							
							gmdb.add(groupCode, userCode, userName, firstName, lastName, avatar, mood, moodcode, memberStatus, permission);
						} catch (Exception e) {}
					}
					try {
						getMembers(); adapter.notifyDataSetChanged();
					} catch (Exception e) {}
				}
				if (status.equalsIgnoreCase("false")) {Toast.makeText(ViewMembersActivity.this, message, Toast.LENGTH_SHORT).show(); }
			}
		});
	}
	
	/**
	 * Supplies one row per entry of the shared members list, with a name, a username and an avatar
	 * or an initial letter.
	 */
	private class ContactsAdapter extends BaseAdapter {
		
		public ContactsAdapter() { }
		
		public int getCount() { return members.size(); }
		public Object getItem(int position) { return null; }
		public long getItemId(int position) { return 0; }
    
		public View getView(final int position, View v, ViewGroup parent) {
			View mView = v ;
			// A recycled row is reused as it is; a new row is inflated only when none is passed
			// in.
			if(mView == null){
				LayoutInflater vi = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				mView = vi.inflate(R.layout.omtgroupmemberlayout, null);
			}
			final GroupMember thiscontact = (GroupMember)members.get(position);
			
			mView.setTag(Integer.valueOf(position));
			TextView displayname = (TextView) mView.findViewById(R.id.textView1);
			TextView username = (TextView) mView.findViewById(R.id.textView2);
			ImageView avatar = (ImageView) mView.findViewById(R.id.imageView1);
			final TextView letter = (TextView) mView.findViewById(R.id.textView3);
			displayname.setText(thiscontact.getFirstName()+" "+thiscontact.getLastName());
			username.setText(thiscontact.getUserName());
			// With no stored letter, the first character of the display name is used, so "Ana
			// Reyes" gives "A".
			if (thiscontact.letter.equalsIgnoreCase("")) {
				try { letter.setText(displayname.getText().toString().subSequence(0, 1)); } 
				catch (Exception e) {}
			} else { letter.setText(thiscontact.letter); }
			
			// Try to find it in storage
	 		String filePath = ViewMembersActivity.this.getFilesDir().getAbsolutePath();
			String fileNameJPG = thiscontact.getAvatar()+".jpg";
			
			// The avatar file is looked up as "<avatar code>.jpg" in the app's files directory.
			if ((new File(filePath, fileNameJPG)).exists()) {
				File f=new File(filePath, fileNameJPG);
				if (f.exists()) {
					Drawable d = Drawable.createFromPath(f.getAbsolutePath());
					Bitmap bitmap = databank.getInstance().drawableToBitmap(d);
					RoundedAvatarDrawable rounded = new RoundedAvatarDrawable(bitmap);
					avatar.setImageDrawable(rounded);
					// A found image is drawn rounded in place of the initial, so the letter is
					// hidden.
					letter.setVisibility(View.GONE);
				}
			}
			
			else {
				// DEFAULT
				try {
					Drawable myDrawable; int color_circle = 0;
					// The member's color string indexes the palette, so "3" picks colors[3].
					color_circle = databank.getInstance().colors[Integer.parseInt(thiscontact.getColor())];
					myDrawable = ViewMembersActivity.this.getResources().getDrawable(color_circle);
					avatar.setImageDrawable(myDrawable);
				} catch (Exception e) {
					// A color that is not a number, or falls outside the palette, falls back to
					// colors[0].
					Drawable myDrawable; int color_circle = 0;
					color_circle = databank.getInstance().colors[0];
					myDrawable = ViewMembersActivity.this.getResources().getDrawable(color_circle);
					avatar.setImageDrawable(myDrawable);
				}
			}
		
			return mView;
		}
		
		
	}

}
