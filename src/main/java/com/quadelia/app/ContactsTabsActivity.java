package com.quadelia.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.quadelia.database.ContactsDatabase;
import com.quadelia.database.ConversationDatabase;
import com.quadelia.database.DownloadDatabase;
import com.quadelia.database.GroupsDatabase;
import com.quadelia.database.LoginManager;
import com.quadelia.database.OmtContactsDatabase;
import com.quadelia.models.GroupModel;
import com.quadelia.models.contactModel;
import com.quadelia.singletons.databank;
import com.quadelia.utilities.Log;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main screen: the recent chats, the contacts and the groups held in the local databases, and
 * the menu that opens every screen a user starts from here. Each time it shows, it syncs the
 * server's contacts and contact requests into OmtContactsDatabase, and my groups into
 * GroupsDatabase.
 * MODE: ADHOC (with MSG) and RECOVERFAILED open the current contact's chat; notification (with
 * ID) opens that contact's chat; contacts, contactsdelete and groupevent show their tab.
 */
public class ContactsTabsActivity extends Activity {

	static final int TAB_CHATS = 0;
	static final int TAB_CONTACTS = 1;
	static final int TAB_GROUPS = 2;

	/**
	 * Replaced in onCreate by the instance bound to the application.
	 */
	databank utils = databank.getInstance();
	SharedPreferences preferences;
	ListView list;
	/**
	 * MODE in onCreate can switch this before the first draw in onResume.
	 */
	int tab = TAB_CHATS;
	List<contactModel> contacts = new ArrayList<contactModel>();
	List<GroupModel> groups = new ArrayList<GroupModel>();
	/**
	 * Holds the names of contacts and then of groups, in list order, so a clicked position indexes
	 * contacts or groups of the shown tab.
	 */
	List<String> rows = new ArrayList<String>();
	ArrayAdapter<String> adapter;
	/** A group renamed elsewhere (OMT.GROUP.PROFILE, the new values in currentGroup) is stored and shown. */
	BroadcastReceiver groupreceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Expects currentGroup to hold the renamed group; a null here throws.
			GroupModel gm = utils.currentGroup;
			GroupsDatabase gdb = new GroupsDatabase(ContactsTabsActivity.this);
			gdb.init();
			gdb.add(gm.getGroupId(), gm.getGroupName(), gm.getGroupSnippet(), "" + gm.getTimestamp(), "" + gm.isunread, gm.getPermission(), gm.getGroupPrivacy(), gm.getMemberVisibility(), gm.getNotification(), gm.getWallStatus(), gm.avatar, gm.coverphoto);
			draw();
			// the server's row carries what currentGroup does not hold, such as a new avatar
			syncGroups();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		utils = databank.getInstance(getApplication());
		preferences = getSharedPreferences("settings", 0);
		LoginManager lm = new LoginManager(this);
		lm.init();
		// A signed-out user is routed away before any view is set, so list stays null and the
		// receiver is never registered. onResume and onDestroy test list for this.
		if (!lm.isSignedIn()) {
			startActivity(new Intent(this, MainActivity.class));
			finish();
			return;
		}
		utils.startServices(this);
		utils.getCountries(this, utils.client, null);
		// Must come before setContentView, which Android otherwise rejects.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.contactstabs);
		list = (ListView) findViewById(R.id.listView1);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only the groups tab fills groups; the other tabs fill contacts.
				if (tab == TAB_GROUPS) {
					openGroup(groups.get(position));
				} else if (tab == TAB_CONTACTS && !"1".equals(contacts.get(position).getContactstatus())) {
					// a request to or from me: answered on the profile
					utils.setActiveContact(contacts.get(position).getName());
					utils.setCurrentContact(contacts.get(position));
					startActivity(new Intent(ContactsTabsActivity.this, viewProfileActivity.class));
					overridePendingTransition(R.anim.leftoright, R.anim.rightoleft);
				} else {
					// From the chats tab the chat opens through CleanActivity, from the contacts
					// tab straight in chatActivity.
					openChat(contacts.get(position), null, tab == TAB_CHATS ? CleanActivity.class : chatActivity.class);
				}
			}
		});
		bindTab(R.id.tabchats, TAB_CHATS);
		bindTab(R.id.tabcontacts, TAB_CONTACTS);
		bindTab(R.id.tabgroups, TAB_GROUPS);
		// From API 33 the receiver is registered as not exported, so only this app's broadcasts
		// reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(groupreceiver, new IntentFilter("OMT.GROUP.PROFILE"), Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(groupreceiver, new IntentFilter("OMT.GROUP.PROFILE"));
		}
		findViewById(R.id.menubutton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openOptionsMenu();
			}
		});

		// The chat modes open a screen on top of this one; the tab modes only choose the tab that
		// onResume draws first.
		String mode = getIntent().getStringExtra("MODE");
		Log.e("TABS", "TABS.mode:" + mode);
		if ("ADHOC".equalsIgnoreCase(mode) || "RECOVERFAILED".equalsIgnoreCase(mode)) {
			// MSG may be null; openChat ignores a null current contact.
			openChat(utils.getCurrentContact(), getIntent().getStringExtra("MSG"));
		} else if ("notification".equalsIgnoreCase(mode) && getIntent().getStringExtra("ID") != null) {
			OmtContactsDatabase omtdb = new OmtContactsDatabase(this);
			omtdb.init();
			contactModel cm = omtdb.getContactById(getIntent().getStringExtra("ID"));
			if (cm != null) {
				openChat(cm, null);
			}
		} else if ("contacts".equalsIgnoreCase(mode) || "contactsdelete".equalsIgnoreCase(mode)) {
			tab = TAB_CONTACTS;
		} else if ("groupevent".equalsIgnoreCase(mode)) {
			tab = TAB_GROUPS;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// list is null only when onCreate sent a signed-out user away.
		if (list != null) {
			draw();
			// Both syncs are asynchronous and each redraws on its own success.
			syncContacts();
			syncGroups();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (list != null) {
			unregisterReceiver(groupreceiver);
		}
	}

	private void bindTab(int id, final int which) {
		((Button) findViewById(id)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tab = which;
				draw();
			}
		});
	}

	/**
	 * Reloads the shown tab from its database.
	 */
	void draw() {
		// All three are cleared so rows never holds names from the previous tab.
		rows.clear();
		contacts.clear();
		groups.clear();
		if (tab == TAB_CHATS) {
			ConversationDatabase cd = new ConversationDatabase(this);
			cd.init();
			contacts.addAll(cd.getContacts());
		} else if (tab == TAB_CONTACTS) {
			OmtContactsDatabase omtdb = new OmtContactsDatabase(this);
			omtdb.init();
			// Order on the contacts tab: server contacts, device contacts, requests, then pending.
			contacts.addAll(omtdb.getContacts());
			ContactsDatabase cdb = new ContactsDatabase(this);
			cdb.init();
			contacts.addAll(cdb.getContacts());
			contacts.addAll(omtdb.getRequests());
			contacts.addAll(omtdb.getPending());
		} else {
			GroupsDatabase gdb = new GroupsDatabase(this);
			gdb.init();
			groups.addAll(gdb.getItems());
		}
		for (contactModel cm : contacts) {
			rows.add(cm.getDisplayName());
		}
		for (GroupModel gm : groups) {
			rows.add(gm.getGroupName());
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Stores the server's contact list (contacts "1", requests to me "0", my requests "2") under
	 * one update session, drops the rows the server no longer holds, and redraws.
	 */
	void syncContacts() {
		LoginManager lm = new LoginManager(this);
		String targetURL = "";
		// IP mode posts to a per-user path; any other mode posts to contacts.php.
		if (utils.getMode().equalsIgnoreCase("IP")) {
			targetURL = utils.getApiURL() + "contacts/usercontactslist/" + lm.getUsername() + "/and/";
		} else {
			targetURL = utils.getApiURL() + "contacts.php";
		}
		RequestParams rp = new RequestParams();
		rp.add("SESSION", preferences.getString("sessionid", ""));
		rp.add("VERSION", utils.getAPIVersion());
		new AsyncHttpClient().post(targetURL, rp, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] resp) {
				String response = utils.Stringify(resp);
				OmtContactsDatabase omtdb = new OmtContactsDatabase(ContactsTabsActivity.this);
				omtdb.init();
				// Seconds. Every row added below carries this session, and deleteAbsent then drops
				// the rows from older sessions.
				long session = System.currentTimeMillis() / 1000;
				omtdb.setUpdateSession(session);
				DownloadDatabase dbase = new DownloadDatabase(getApplication());
				dbase.init();
				// Paired by index with statuses: contact_list is "1", contact_approval "0",
				// contact_requested "2".
				String[] lists = {"contact_list", "contact_approval", "contact_requested"};
				String[] statuses = {"1", "0", "2"};
				try {
					// Only the first element of data is read.
					JSONObject obj = new JSONObject(response).getJSONArray("data").getJSONObject(0);
					for (int l = 0; l < lists.length; l++) {
						JSONArray jsoncontacts = obj.getJSONArray(lists[l]);
						for (int x = 0; x < jsoncontacts.length(); x++) {
							JSONObject c = jsoncontacts.getJSONObject(x);
							String name = c.getString("first_name");
							// The letter is the first character of the first name in upper case,
							// "#" when it is empty; for example "ana" gives "A".
							omtdb.addContact(c.getString("mobile"), c.getString("user_name"), name, c.getString("last_name"), "", "",
									c.getString("avatar"), c.getString("online_status"), "REG", c.getString("user_code"), "", "", statuses[l],
									name.length() > 0 ? name.substring(0, 1).toUpperCase() : "#", "" + databank.getWordColor(name), c.getString("mobile"));
							// the avatar the rows and the profile show as <imgpath>.jpg
							dbase.add(c.getString("avatar"), 1, "private");
						}
					}
				} catch (JSONException e) {
					// no list (a failed session): nothing is dropped
					e.printStackTrace();
					return;
				}
				// Reached only when all three lists parsed. Rows stored before a parse error keep
				// the new session and nothing is dropped.
				omtdb.deleteAbsent(session);
				draw();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
				Log.e("TABS", "TABS.syncContacts.failed:" + utils.Stringify(errorResponse));
			}
		});
	}

	/**
	 * Stores the groups the server lists for me under one new GroupsDatabase session (snippet,
	 * time and unread kept), queues their avatars and cover photos, drops the groups it no longer
	 * lists, and redraws. A failed reply drops nothing.
	 */
	void syncGroups() {
		String targetURL = "";
		if (utils.getMode().equalsIgnoreCase("IP")) {
			targetURL = utils.getApiURL() + "getgroups.php";
		} else {
			targetURL = utils.getApiURL() + "contacts.php";
		}
		RequestParams rp = new RequestParams();
		rp.add("sessionid", preferences.getString("sessionid", ""));
		rp.add("tags", "");
		new AsyncHttpClient().post(targetURL, rp, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] resp) {
				GroupsDatabase gdb = new GroupsDatabase(ContactsTabsActivity.this);
				gdb.init();
				// In milliseconds, unlike the seconds of syncContacts. Set before the adds so
				// every group stored below carries it.
				gdb.session = "" + System.currentTimeMillis();
				DownloadDatabase dbase = new DownloadDatabase(getApplication());
				dbase.init();
				try {
					JSONObject json = new JSONObject(utils.Stringify(resp));
					// A reply not marked successful returns before removeOutdated, so no stored
					// group is dropped.
					if (!json.getJSONObject("Result").getString("Successful").equalsIgnoreCase("true")) {
						return;
					}
					JSONArray jsongroups = json.getJSONArray("Groups");
					for (int x = 0; x < jsongroups.length(); x++) {
						JSONObject g = jsongroups.getJSONObject(x);
						String code = g.getString("OMTGroupCode");
						String avatar = g.getString("AvatarResourceCode");
						String coverphoto = g.getString("CoverPhotoResourceCode");
						// Read before the replace so the stored snippet and time survive. A new
						// group gets the current time in seconds, and unread is stored as "".
						GroupModel old = gdb.getGroup(code);
						gdb.add(code, g.getString("GroupName"), old == null ? "" : old.getGroupSnippet(),
								"" + (old == null ? System.currentTimeMillis() / 1000 : old.getTimestamp()), "", g.getString("Permission"),
								g.getString("PrivacyLevel"), g.getString("MemberListVisibility"), g.getString("Notification"),
								g.getString("WallStatus"), avatar, coverphoto);
						dbase.add(avatar, 1, "private");
						dbase.add(coverphoto, 1, "private");
					}
				} catch (JSONException e) {
					e.printStackTrace();
					return;
				}
				gdb.removeOutdated();
				draw();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
				Log.e("TABS", "TABS.syncGroups.failed:" + utils.Stringify(errorResponse));
			}
		});
	}

	void openChat(contactModel cm, String msg) {
		openChat(cm, msg, chatActivity.class);
	}

	/** Opens the contact's chat through screen: chatActivity, or CleanActivity (its header first). */
	void openChat(contactModel cm, String msg, Class<?> screen) {
		// A missing current contact, or an ID not found for a notification, opens nothing.
		if (cm == null) {
			return;
		}
		// Set before the start because chatActivity reads the current contact in its onCreate.
		utils.setActiveContact(cm.getName());
		utils.setCurrentContact(cm);
		Intent myIntent = new Intent(this, screen);
		if (msg != null) {
			myIntent.putExtra("MSG", msg);
		}
		startActivity(myIntent);
		overridePendingTransition(R.anim.leftoright, R.anim.rightoleft);
	}

	void openGroup(GroupModel gm) {
		// The group reaches the next screen through databank, not through the intent.
		utils.currentGroup = gm;
		Intent myIntent = new Intent(this, GroupSettingsActivity.class);
		myIntent.putExtra("MODE", "EDIT");
		startActivity(myIntent);
		overridePendingTransition(R.anim.leftoright, R.anim.rightoleft);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.contactstabsmenu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent myIntent = null;
		int id = item.getItemId();
		if (id == R.id.newmessage) {
			myIntent = new Intent(this, UnknownNumberActivity.class);
		} else if (id == R.id.groupsms) {
			myIntent = new Intent(this, AdHocSendingActivity.class);
		} else if (id == R.id.addcontact) {
			myIntent = new Intent(this, addContactActivity.class);
		} else if (id == R.id.newgroup) {
			myIntent = new Intent(this, GroupSettingsActivity.class);
			myIntent.putExtra("MODE", "CREATE");
		} else if (id == R.id.buycredits) {
			myIntent = new Intent(this, BuyCreditsActivity.class);
		} else if (id == R.id.buynewcredits) {
			myIntent = new Intent(this, BuyNewCreditsActivity.class);
		} else if (id == R.id.sendcredits) {
			myIntent = new Intent(this, PasaTxtSKUActivity.class);
		} else if (id == R.id.invite) {
			myIntent = new Intent(this, InviteListActivity.class);
		} else if (id == R.id.share) {
			myIntent = new Intent(this, ShareScreenActivity.class);
		} else if (id == R.id.referral) {
			myIntent = new Intent(this, ReferralActivity.class);
			myIntent.putExtra("CODE", preferences.getString("referralcode", ""));
		} else if (id == R.id.editprofile) {
			myIntent = new Intent(this, ProfileEditorActivity.class);
		} else if (id == R.id.settings) {
			myIntent = new Intent(this, SettingsActivity.class);
		} else if (id == R.id.debug) {
			myIntent = new Intent(this, DebugActivity.class);
		} else if (id == R.id.tester) {
			myIntent = new Intent(this, TesterActivity.class);
		} else if (id == R.id.signout) {
			// Clears the task so no screen of the signed-out session stays on the back stack. It
			// returns before the shared start below, without the slide transition.
			myIntent = new Intent(this, MainActivity.class);
			myIntent.putExtra("TRIGGER", "SIGNOUT");
			myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(myIntent);
			finish();
			return true;
		}
		// Items not handled above go to the default handling.
		if (myIntent == null) {
			return super.onOptionsItemSelected(item);
		}
		startActivity(myIntent);
		overridePendingTransition(R.anim.leftoright, R.anim.rightoleft);
		return true;
	}
}
