/*
 * Receives push messages for a signed-in user and turns each entry of the "omt_data" JSON array
 * into local records, preference flags and system notifications. onMessageReceived first looks for
 * verification codes from senders not found in the OMT contacts and broadcasts them. It then hands
 * the whole array to processPNResponse, which dispatches on TYPE to the direct-message, group,
 * request and accepted notification builders, each ending with sound and vibration. Direct and
 * group messages also post an HTTP fetch of the newest message to the main looper. The preferences
 * and editor fields are set in onMessageReceived and must be set before any other method runs, and
 * the fields GC and USERCODE carry the group code and sender into those later fetches.
 */
package com.quadelia.services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;

import com.google.android.gms.gcm.GcmListenerService;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.quadelia.app.MainActivity;
import com.quadelia.app.R;
import com.quadelia.database.ChatDatabase;
import com.quadelia.database.ContactsDatabase;
import com.quadelia.database.GroupMessageDatabase;
import com.quadelia.database.GroupsDatabase;
import com.quadelia.database.InboxDatabase;
import com.quadelia.database.LoginManager;
import com.quadelia.database.MessageCache;
import com.quadelia.database.NotificationsDatabase;
import com.quadelia.database.OmtContactsDatabase;
import com.quadelia.database.ReplyTimerDatabase;
import com.quadelia.database.UnreadMessagesDatabase;
import com.quadelia.models.GroupModel;
import com.quadelia.models.contactModel;
import com.quadelia.singletons.databank;
import com.quadelia.utilities.Log;

import cz.msebera.android.httpclient.Header;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TxtIntentService extends GcmListenerService {
	
	
	
	
	/**
	 * The "settings" store. It is assigned only in onMessageReceived, and every later method reads
	 * it or writes through editor.
	 */
	SharedPreferences preferences;
	SharedPreferences.Editor editor;
	/**
	 * Holds one snippet per contact under the key "<id>_messageunread", written when a direct
	 * message is handled.
	 */
	SharedPreferences lastmessages;
	/**
	 * Read for "<id>_nickname", which takes precedence over database names in the message
	 * notification title.
	 */
	SharedPreferences profiles;
	SharedPreferences.Editor lastmessageseditor;
	SharedPreferences.Editor profileseditor;
	/**
	 * Created once in the constructor and reused by performAPIGetLatestMessage, which resets its
	 * timeout on each call; getGroupMessages builds its own client instead.
	 */
	AsyncHttpClient clientDefault;
	/**
	 * Sender code of the entry last handled by processPNResponse, reset to this placeholder when
	 * an entry has no COUC. performAPIGetLatestMessage sends it as contactusercode when its posted
	 * runnable runs.
	 */
	String USERCODE = "------";
	/**
	 * Group code of the last entry that had a GRP key. The posted group fetch reads it at run
	 * time, and a successful fetch overwrites it with the server's group code.
	 */
	String GC = "";
	
	public TxtIntentService() {
		
		clientDefault = new AsyncHttpClient();
		
	}

	@Override
	public void onMessageReceived(String from, Bundle data){
		
		// The returned value is discarded; the payload that is actually parsed is "omt_data"
		// below.
		data.getString("message");
		Log.e("DEVICETOKEN", "DEVICETOKEN.message: "+data.toString());
		preferences = getSharedPreferences("settings", 0);
		editor = preferences.edit();
		// An empty usercode means no one is signed in, so the whole push is dropped without
		// touching any store.
		String usercode = preferences.getString("usercode", "");
		if (usercode.equalsIgnoreCase(""))
		{
			
		}
		else
		{
			lastmessages = getSharedPreferences("lastmessages", 0);
			lastmessageseditor = lastmessages.edit();
			profiles = getSharedPreferences("profiles", 0);
			profileseditor = profiles.edit();
			
			// Used only to decide, entry by entry, whether the sender is a known OMT contact.
			OmtContactsDatabase omtcd = new OmtContactsDatabase(getApplication());
			omtcd.init();
			
			try
			{
				
				// Concatenating with "" turns a missing key into the text "null". JSONArray
				// rejects that text, so the outer catch logs a parse error and processPNResponse
				// is never called.
				String notikey = "" + data.get("omt_data");
				JSONArray arr = new JSONArray(notikey);
				
				
						for (int x=0;x<arr.length();x++)
						{
							Log.e("DEVICETOKEN", "DEVICETOKEN.OMT_TYPE: "+arr.getJSONObject(x).getString("TYPE"));
							// Fallback lookup key for entries without COUC, so the contact lookup
							// below still receives a non-empty id.
							String usercode1 = "123";
							try
							{
								usercode1 = arr.getJSONObject(x).getString("COUC");
							}
							catch (Exception g)
							{
								
							}
							contactModel cmdata = omtcd.getContactById(usercode1);
							
							// Only entries whose sender is not an OMT contact are checked for
							// verification text; known senders go straight to processPNResponse.
							if (cmdata==null)
							{
							
								InboxDatabase ibdb = new InboxDatabase(getApplication());
								ibdb.init();
								
								try
								{
									arr.getJSONObject(x).getString("MSG");
									
								}
								catch (Exception l)
								{
									
								}
								
								try
								{
									String from_user =(arr.getJSONObject(x).getString("MSG"));
									// contains is case-sensitive, so only the lowercase words
									// match.
									if(from_user.contains("verify") || from_user.contains(
											"verification"))
									{
										// the verification code sits just before the last character of the message
										String find = from_user.substring(from_user.length() - 7);
										// Worked example: for a message ending in "code 482913.",
										// find is the last 7 characters "482913." and token is
										// "482913". A message shorter than 7 characters makes
										// substring throw, which the catch below logs.
										String token = find.substring(0,find.length() - 1);
										// setPackage limits delivery to receivers inside this app.
										Intent in = new Intent("com.quadelia.app.herotoken");
										in.setPackage(getPackageName());
										in.putExtra("TOKEN",token);
										sendBroadcast(in);
										Log.e("DEVICETOKEN", "DEVICETOKEN.HEROTOKEN.SENT");
										// Overwrites ALERT with the raw text. When
										// processPNResponse or performAPIGetLatestMessage later
										// appends to ALERT, this plain text fails to parse as JSON
										// and their catch blocks start a fresh array.
										editor.putString("ALERT", from_user);
										editor.commit();
									}
								}
								catch (Exception t)
								{
									Log.e("DEVICETOKEN", "DEVICETOKEN.HEROTOKEN.ERROR: "+t.getMessage());
								}
								
							}
						}
						
						// Receives the full array, including the verification entries handled
						// above.
						processPNResponse(arr);
							
					
			}
			catch (Exception g)
			{
				Log.e("DEVICETOKEN", "DEVICETOKEN.PARSE_ERROR: "+g.getMessage());
				
			}
			
		}
		
		
	}
	
	/**
	 * Handles push entries with short keys (TYPE, MSG, COUC, GRP), and Data as in the long format.
	 * Entries are walked from last to first, so the counters reach their highest values on the
	 * first entries of the array.
	 */
	private void processPNResponse(JSONArray notilist)
	{
		// Sent once per push, before any entry is handled.
		Intent intent = new Intent("TXTXT.NEWNOTI");  
		intent.setAction("TXTXT.NEWNOTI");
		// Heard by an open chat (chatActivity), registered not exported.
		intent.setPackage(getPackageName());
		intent.putExtra("EVENT","NEWNOTI");
		sendBroadcast(intent);
		UnreadMessagesDatabase urmdb = new UnreadMessagesDatabase(getApplication());
		urmdb.init();
		
		// Both flags are set on every push, whatever the entry types turn out to be.
		editor.putString("contactsNoti", "true");
		editor.putString("requestsNoti", "true");
		editor.commit();
		
		// Fixed at "true", so the block guarded at 212 always runs; only the parsed array decides
		// how much work is done.
		String status = "true";
		JSONArray notificationArray = new JSONArray();
		JSONObject json;

		NotificationsDatabase nd = new NotificationsDatabase(getApplication());
		nd.init();
				
		try {
			json = new JSONObject("{'a':'a'}");
			// Plain reference assignment, so nd.update and the loop work on the caller's array.
			notificationArray = notilist;	
		} catch (JSONException e) {
			android.util.Log.e("NEWAPI", "NEWAPI.pubnub.getNotifications.JSONerror:"+e.getMessage());
		}
		
		if (status.equalsIgnoreCase("true"))
		{
			
			if (notificationArray.length()>0)
			{
				// The raw entries are stored as they arrived, before any id is rewritten by the
				// loop.
				nd.update(notificationArray);
			}
			
			ChatDatabase cm = new ChatDatabase(getApplication());
			LoginManager lm = new LoginManager(getApplication());
			cm.init();
			lm.init();
			
			// Per-push counters passed to the notification builders, where a count above 1 selects
			// plural text. With three MSGA entries at indexes 0, 1 and 2, index 2 is handled first
			// with count 1, then indexes 1 and 0 get 2 and 3 and show "You have new messages."
			int messagecount = 0;
			int requestcount = 0;
			int acceptcount = 0;
			
			for (int x=notificationArray.length()-1;x>=0;x--)
			{
				
				String groupcode = "";
				String messagetype = "";
				
				try
				{
					// When GRP is missing, groupcode stays "" and GC keeps the value from an
					// earlier entry.
					groupcode = notificationArray.getJSONObject(x).getString("GRP");
					GC = groupcode;
				}
				catch (Exception g)
				{
					
				}
				
				try
				{
					// A missing TYPE throws into the catch at the end of the loop body, so the
					// entry is skipped and the loop moves on.
					String notificationType = notificationArray.getJSONObject(x).getString("TYPE");
					String content = "";
					try
					{
						content = notificationArray.getJSONObject(x).getString("MSG");
					}
					catch (Exception g)
					{
						
					}
					
					String id = "";
					try
					{
						// A missing COUC leaves id empty and resets USERCODE to its placeholder,
						// so a later message fetch does not reuse an earlier sender.
						id = notificationArray.getJSONObject(x).getString("COUC");
						USERCODE = id;
					}
					catch (Exception h)
					{
						id = "";
						USERCODE = "------";
					}
					try
					{
						notificationArray.getJSONObject(x).getString("MSG");
					}
					catch (Exception l)
					{
						
					}
					// optString returns "" for an absent key, so the CRAX comparison below never
					// sees null.
					String data = notificationArray.getJSONObject(x).optString("Data");
					
					// Any message that carries an image marker is shown and stored as the word
					// "Photo".
					if (content.contains("<img>"))
					{
						content = "Photo";
					}
					
					if (notificationType.equalsIgnoreCase("MSGA"))
					{
						
						String firstname="NONE";
						
						Log.e("DEVICETOKEN", "DEVICETOKEN.ID:"+id);
						// Ids containing "+63" are resolved to a contact id and tagged "omt"; all
						// other ids keep an empty messagetype and have their text appended to
						// ALERT.
						if (id.contains("+63"))
						{
							messagetype = "omt";
							
							OmtContactsDatabase omtcd = new OmtContactsDatabase(getApplication());
							omtcd.init();
							
							// The OMT lookup uses the id with every "+" removed, while the local
							// lookup below uses it unchanged.
							contactModel findOMT = omtcd.getContactByUsername(id.replace("+", ""));
							
							if (findOMT==null)
							{
								Log.e("DEVICETOKEN", "DEVICETOKEN.findOMT:"+findOMT);
								
								ContactsDatabase cd = new ContactsDatabase(getApplication());
								cd.init();
								// A first name of "deleted" is treated here as the no-match
								// result.
								contactModel findLOCAL = cd.getContactByNumber(id);
								
								if (!findLOCAL.getFirstName().equalsIgnoreCase("deleted"))
								{
									Log.e("DEVICETOKEN", "DEVICETOKEN.findLOCAL:"+findLOCAL.getFirstName());
									// From here on id is the local contact id, so the
									// notification, unread count and last-message key all use it
									// rather than the number.
									id = findLOCAL.getID();
									firstname = findLOCAL.getFirstName();
									Log.e("DEVICETOKEN", "DEVICETOKEN:Message is from a stored phone contact.");
									
									InboxDatabase ibdb = new InboxDatabase(getApplication());
									ibdb.init();
									
									String from_user = id;
									String msg = content;
									String timestamp_ = ""+(System.currentTimeMillis()/1000);
									Log.e("DEVICETOKEN", "DEVICETOKEN.addInbox:"+firstname+":"+msg+":"+timestamp_);
									// Adds an inbox row tagged "LOCALOMT" under the contact's name
									// and mobile, then moves that contact's inbox snippet to this
									// message.
									ibdb.add(firstname, from_user, findLOCAL.mobile, "LOCALOMT", msg, timestamp_, "0", "1", "", "", "");
									ibdb.updateNotificationSnippetById(from_user, msg, timestamp_);
									
									
								}
								else
								{
									Log.e("DEVICETOKEN", "DEVICETOKEN:Message is from an unknown number.");
									
									InboxDatabase ibdb = new InboxDatabase(getApplication());
									ibdb.init();
									
									
									String from_user = id;
									String msg = content;
									String timestamp_ = ""+(System.currentTimeMillis()/1000);
									Log.e("DEVICETOKEN", "DEVICETOKEN.addInbox:"+from_user+":"+msg+":"+timestamp_);
									// With no stored contact, the raw number serves as name, id
									// and mobile, and firstname becomes that number for the timer
									// clear below.
									ibdb.add(from_user, from_user, from_user, "LOCALOMT", msg, timestamp_, "0", "1", "", "#", "0");
									ibdb.updateNotificationSnippetById(from_user, msg, timestamp_);
									
									firstname = id;
									
								}
								
								
								
							}
							else
							{
								// Only the id is replaced; firstname stays "NONE", which is the
								// value passed to clearTimers in this case and in the non-"+63"
								// case.
								id = findOMT.getID();
								Log.e("DEVICETOKEN", "DEVICETOKEN.findOMT.ID:"+findOMT.getID());
								
							}
						}
						else
						{
							
							try
							{
								preferences.getString("ALERT", "");
								// ALERT is kept as a JSON array of message texts. If it is empty
								// or holds plain text, the JSONException branch starts a new
								// array, so an empty ALERT plus "hi" becomes ["hi"].
								JSONArray arr = new JSONArray(preferences.getString("ALERT", ""));
								arr.put(content);
								editor.putString("ALERT", arr.toString());
								editor.commit();
							}
							catch (JSONException e)
							{
								JSONArray arr = new JSONArray();
								arr.put(content);
								editor.putString("ALERT", arr.toString());
								editor.commit();
							}
							catch (Exception hz)
							{
								
							}
							
							
						}
						
						
						// Counted before the notification, so the first MSGA handled in a push
						// gets count 1.
						messagecount++;
								
							// An "omt" messagetype stores through
							// insertAccessCodeFromOfflineMessage; an empty one goes through
							// insertMessage. Storage happens only when count is 1 and a display
							// name was found.
							setNewMessageNotification(id,content,messagecount,messagetype);
							// Adds one to the unread count kept for this id, always under the type
							// "omt".
							urmdb.increment(id, 1, "omt");
							// Posted to the main looper like the group fetch below, as the push
							// arrives on a thread without one.
							new Handler(Looper.getMainLooper()).post(new Runnable() {
							    @Override
							    public void run() {
							    	performAPIGetLatestMessage();
							    }
							});
							
							// Keyed by the resolved id, so a later message from the same contact
							// overwrites the snippet.
							lastmessageseditor.putString(id+"_messageunread",content);
							lastmessageseditor.commit();
							
							editor.putString("inboxNoti", "true");
							editor.commit();
							// The same flag is written to preferences just above and to the
							// databank singleton here.
							databank.getInstance(getApplication()).inboxNoti = true;
							
							ReplyTimerDatabase rtdb = new ReplyTimerDatabase(getApplication());
							rtdb.init();
							// Clears reply timers keyed by firstname, which is a contact name, a
							// raw number or "NONE" depending on the branch taken above.
							rtdb.clearTimers(firstname);
					
					
					}
					
					if (notificationType.equalsIgnoreCase("GMSG"))
					{
						
						
						// The runnable reads GC when it runs on the main thread, not the groupcode
						// of this entry, so it fetches whatever GC holds at that moment.
						Handler mainHandler = new Handler(Looper.getMainLooper());
						 
						Runnable myRunnable = new Runnable() {
						    @Override
						    public void run() {
						    	try
						 		{
						    		getGroupMessages(GC);
						 		}
						 		catch (Exception g)
						 		{
						 			
						 		}
						    }
						};
						mainHandler.post(myRunnable);
						
						

						GroupsDatabase gdb = new GroupsDatabase(getApplication());
						gdb.init();
						// Uses this entry's groupcode, which is "" when GRP was absent.
						gdb.setUnread(groupcode);
						gdb.setSnippet(groupcode, content);
						
						setNewGroupMessageNotification(groupcode, content);
						
						
						
					}
					
					if (notificationType.equalsIgnoreCase("CNRQ"))
					{
						// Counted like messagecount, so only the first request handled in a push
						// gets the singular text.
						requestcount++;
						setNewRequestNotification(id,content,requestcount);
						editor.putString("requestsNoti", "true");
						editor.commit();
						databank.getInstance(getApplication()).requestsNoti = true;
					}
					if (notificationType.equalsIgnoreCase("CRAX"))
					{
						
						// Only an "approved" Data value (any letter case) raises a notification;
						// the contacts flag is set for every CRAX entry.
						if (data.equalsIgnoreCase("approved"))
						{
							acceptcount++;
							setNewAcceptedNotification(id,content,acceptcount);
						}
						
						editor.putString("contactsNoti", "true");
						editor.commit();
						databank.getInstance(getApplication()).contactsNoti = true;
					}
					
					
				}
				catch (Exception g)
				{
					// One bad entry is logged and skipped, and the remaining entries are still
					// handled.
					g.printStackTrace();
					Log.e("DEVICETOKEN", "DEVICETOKEN.findOMT.exception:"+g.getMessage());
					android.util.Log.e("NEWAPI", "NEWAPI.pubnub.getNotifications.Exception:"+g.getMessage());
				}
				
				
			}
			
			
			
		}
		
	}
	
	/**
	 * Long-key counterpart of processPNResponse: it expects a JSON object with Result.Successful
	 * and a Notifications array whose entries carry NotificationType, Message, ContactOMTUserCode
	 * and Data. It does not write ALERT, fetch messages or clear reply timers.
	 */
	private void processResponse(String response)
	{
		android.util.Log.e("NEWAPI", "NEWAPI.pubnub.getNotifications.response:"+response);
		UnreadMessagesDatabase urmdb = new UnreadMessagesDatabase(getApplication());
		urmdb.init();
		
		editor.putString("contactsNoti", "true");
		editor.putString("requestsNoti", "true");
		editor.commit();
		
		// Starts empty, so any parse failure before Successful is read leaves status non-"true"
		// and skips all work.
		String status = "";
		JSONArray notificationArray = new JSONArray();
		JSONObject json;

		NotificationsDatabase nd = new NotificationsDatabase(getApplication());
		nd.init();
				
		try {
			json = new JSONObject(response);
			
			JSONObject result = json.getJSONObject("Result");
			
			status = result.getString("Successful");
			// Read only to require the key. If it is missing, status may already be "true" while
			// notificationArray stays empty, so nothing is done.
			result.getString("Message");
			notificationArray = json.getJSONArray("Notifications");	
		} catch (JSONException e) {
			android.util.Log.e("NEWAPI", "NEWAPI.pubnub.getNotifications.JSONerror:"+e.getMessage());
		}
		
		if (status.equalsIgnoreCase("true"))
		{
			
			if (notificationArray.length()>0)
			{
				nd.update(notificationArray);
			}
			
			ChatDatabase cm = new ChatDatabase(getApplication());
			LoginManager lm = new LoginManager(getApplication());
			cm.init();
			lm.init();
			
			int messagecount = 0;
			int requestcount = 0;
			int acceptcount = 0;
			
			for (int x=notificationArray.length()-1;x>=0;x--)
			{
				
				try
				{
					String messagetype = "";
					// Unlike processPNResponse, every key here is read with getString, so an entry
					// missing any of the four is skipped whole.
					String notificationType = notificationArray.getJSONObject(x).getString("NotificationType");
					String content = notificationArray.getJSONObject(x).getString("Message");
					String id = notificationArray.getJSONObject(x).getString("ContactOMTUserCode");
					String data = notificationArray.getJSONObject(x).getString("Data");
					
					if (content.contains("<img>"))
					{
						content = "Photo";
					}
					
					if (notificationType.equalsIgnoreCase("MSGA"))
					{
						
						if (id.contains("+63"))
						{
							messagetype = "omt";
							
							OmtContactsDatabase omtcd = new OmtContactsDatabase(getApplication());
							omtcd.init();
							
							contactModel findOMT = omtcd.getContactByUsername(id.replace("+", ""));
							
							if (findOMT==null)
							{
								
								ContactsDatabase cd = new ContactsDatabase(getApplication());
								cd.init();
								contactModel findLOCAL = cd.getContactByNumber(id);
								
								// A known local contact only changes id. Only an unknown number
								// gets an inbox row, tagged "LOCAL", and no snippet update.
								if (!findLOCAL.getFirstName().equalsIgnoreCase("deleted"))
								{
									id = findLOCAL.getID();
								}
								else
								{
									InboxDatabase ibdb = new InboxDatabase(getApplication());
									ibdb.init();
									
									
									String from_user = id;
									String msg = content;
									String timestamp_ = ""+(System.currentTimeMillis()/1000);
									ibdb.add(from_user, from_user, from_user, "LOCAL", msg, timestamp_, "0", "1", "", "#", "0");
								}
								
								
								
							}
							else
							{
								id = findOMT.getID();
							}
						}
						
						
						messagecount++;
								
							setNewMessageNotification(id,content,messagecount,messagetype);
							urmdb.increment(id, 1, "omt");
							
							lastmessageseditor.putString(id+"_messageunread",content);
							lastmessageseditor.commit();
							
							editor.putString("inboxNoti", "true");
							editor.commit();
							databank.getInstance(getApplication()).inboxNoti = true;
					
					
					}
					
					if (notificationType.equalsIgnoreCase("GMSG"))
					{
						GroupsDatabase gdb = new GroupsDatabase(getApplication());
						gdb.init();
						// Group entries here use ContactOMTUserCode as the group code.
						gdb.setUnread(id);
						
						setNewGroupMessageNotification(id, content);
						
						
						
					}
					
					if (notificationType.equalsIgnoreCase("CNRQ"))
					{
						requestcount++;
						setNewRequestNotification(id,content,requestcount);
						editor.putString("requestsNoti", "true");
						editor.commit();
						databank.getInstance(getApplication()).requestsNoti = true;
					}
					if (notificationType.equalsIgnoreCase("CRAX"))
					{
						
						if (data.equalsIgnoreCase("approved"))
						{
							acceptcount++;
							setNewAcceptedNotification(id,content,acceptcount);
						}
						
						editor.putString("contactsNoti", "true");
						editor.commit();
						databank.getInstance(getApplication()).contactsNoti = true;
					}
					
					
				}
				catch (Exception g)
				{
					g.printStackTrace();
					android.util.Log.e("NEWAPI", "NEWAPI.pubnub.getNotifications.Exception:"+g.getMessage());
				}
				
				
			}
			
			
			
		}
		
		
		
	}
	
	@SuppressLint("NewApi")
	private void setNewMessageNotification(String id, String message, int count,String messagetype)
	{
		Log.e("DEBUGNOTI", "DEBUGNOTI: "+id+":"+message+":"+count+":"+messagetype);
	   
		OmtContactsDatabase omtcd = new OmtContactsDatabase(getApplication());
	    
		contactModel cm = omtcd.getContactById(id);
		if (cm!=null)
		{
			cm.getDisplayName();
		}
		
		Log.e("DEVICETOKEN", "DEVICETOKEN.CM.isNull:");
		NotificationManager mgr =
        (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		
		// The channel "channel_txtxt" is registered on Android O and later before posting, and on
		// every call.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
		    String CHANNEL_ID = "channel_txtxt";
		    CharSequence cname = "txtxt";
		    NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID,cname,NotificationManager.IMPORTANCE_HIGH);
		
		    mgr.createNotificationChannel(mChannel);
		}

		String alert = "You have a new message.";
		String alert2 = "txt";
		
		String alert_2;
        // Used only as the sender name when the message is stored below.
        String username = omtcd.getUsernameById(id);
        
        String profile_nickname = profiles.getString(id+"_nickname", "");
        
        if (!profile_nickname.equalsIgnoreCase(""))
        {
        	alert_2 = profile_nickname;
        }
        else
        {
        	// Falls back to the OMT first name, then to the local contact's display name unless
        	// that lookup returned the "deleted" marker.
        	alert_2 = omtcd.getFirstNameById(id);
		       	username = omtcd.getUsernameById(id);
		       	
		       	if (alert_2.equalsIgnoreCase(""))
				{
					ContactsDatabase cd = new ContactsDatabase(getApplication());
					cd.init();
					contactModel cmlocal = cd.getContactByIdCode(id);
					if (!cmlocal.getFirstName().equalsIgnoreCase("deleted"))
					{
						alert_2 = cmlocal.getDisplayName();
					}
					
				}
        }
        
        
		// A count above 1 shows plural text and stores nothing. A count of 1 with a name stores
		// the text without its braced id. A count of 1 without a name shows only "you have been
		// loaded" messages as they are.
		if (count>1)
		{
			alert = "You have new messages.";
		}
		else
		{
			
			if (!alert_2.equalsIgnoreCase(""))
			{
				alert = removeSMSId(message);
				alert2 = alert_2;
				
				if(messagetype.equalsIgnoreCase("omt"))
				{
					insertAccessCodeFromOfflineMessage(username, id, alert);
				}
				else
				{
					insertMessage(username, id, alert);
				}
				
			}
			else if (message.toLowerCase().contains("you have been loaded"))
			{
				alert = message;
			}
			
		}
	
		
		// A plural alert contains "messages" and is kept. Otherwise a non-blank message replaces
		// alert with the raw text, so "hi {77}" is stored as "hi " but shown as "hi {77}".
		if (!message.trim().equalsIgnoreCase(""))
		{
			if (!alert.contains("messages"))
			{
				alert = message;
				
			}
		}
	
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("MODE", "notification");
		intent.putExtra("ID", id);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
	              	    Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// A request code per contact, so each notification keeps its own chat's extras.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, id.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
	 	 		
	 		Notification.Builder builder = null;
	 		builder = new Notification.Builder(this);
	 		builder.setAutoCancel(true);
	 		builder.setTicker("You have a new txt message");
	 		builder.setContentTitle(alert2);
	 		String alert5 = alert;
	 		builder.setContentText(alert5);
	 			
	 	
			builder.setSmallIcon(R.drawable.notificon);
			builder.setContentIntent(pendingIntent);
			builder.setOngoing(false); 
			builder.setNumber(1);
			
	
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				builder.setChannelId(getString(R.string.channel));
	
	
			builder.build();
	
			
			
			Notification newNote = builder.getNotification();
			// The id is the current millisecond within the second plus 11, so it falls between 11
			// and 1010. A later post that lands on the same value replaces the earlier
			// notification.
			mgr.notify(Calendar.getInstance().get(Calendar.MILLISECOND)+11, newNote); 
						
		
	 		
	 	
			// Sound and vibration follow every post; failures are only printed, and vibrate
			// catches its own.
			try
			{
				 Uri notification1 = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				 
				 Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification1);
				 r.play();
				 vibrate();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
        
	}
	
	@SuppressLint("NewApi")
	private void setNewGroupMessageNotification(String id, String message)
	{
	    NotificationManager mgr =
	    (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
		    String CHANNEL_ID = "channel_txtxt";
		    CharSequence cname = "txtxt";
		    NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID,cname,NotificationManager.IMPORTANCE_HIGH);
		
		    mgr.createNotificationChannel(mChannel);
		}

		GroupsDatabase gdb = new GroupsDatabase(getApplication());
		GroupModel gm = gdb.getGroup(id);
		
		String alert = "New group message.";
		String alert2 = message;
		
		if (gm!=null)
		{
			alert = message;
			alert2 = gm.getGroupName();
		}
		
		
		
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("MODE", "groupevent");
		intent.putExtra("ID", id);
		
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
		              	    Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// A request code per group, prefixed to keep this PendingIntent apart from the per-id
		// ones used for direct messages and contacts.
		int code = ("group"+id).hashCode();
        	PendingIntent pendingIntent = PendingIntent.getActivity(this, code, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        
		Notification.Builder builder = null;
		builder = new Notification.Builder(this);
		builder.setAutoCancel(true);
		builder.setTicker("You have a new txt group message");
		builder.setContentTitle(alert2);
	
		String alert5 = alert;
		builder.setContentText(alert5);
	
		builder.setSmallIcon(R.drawable.notificon);
		builder.setContentIntent(pendingIntent);
		builder.setOngoing(false); 
		builder.setNumber(1);
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			builder.setChannelId(getString(R.string.channel));
		
		builder.build();
		
		
		Notification newNote = builder.getNotification();
	
		// Same millisecond-based scheme as direct messages but offset by 23, so ids fall between
		// 23 and 1022.
		mgr.notify(Calendar.getInstance().get(Calendar.MILLISECOND)+23, newNote); 
				
		
		Log.e("GROUPEVENT", "GROUPEVENT.service: "+intent.getStringExtra("MODE"));
		
		Log.e("DEVICETOKEN", "DEVICETOKEN.notify: "+alert+" - "+alert2);
		// Tells receivers registered for this action which group changed, after the notification
		// is posted.
		Intent gintent = new Intent("OMT.GROUP.NEWMESSAGE");
		gintent.setAction("OMT.GROUP.NEWMESSAGE");
		gintent.putExtra("ID", id);
		sendBroadcast(gintent);
		
		try
		{
			Uri notification1 = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			 
			Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification1);
			r.play();
			vibrate();
		
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Both branches build the same notification and differ only in the text; the title is always
	 * "txt", and the message argument does not appear in it.
	 */
	private void setNewRequestNotification(String id, String message, int count)
	{
		NotificationManager mgr =
        (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
		    String CHANNEL_ID = "channel_txtxt";
		    CharSequence cname = "txtxt";
		    NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID,cname,NotificationManager.IMPORTANCE_HIGH);
		
		    mgr.createNotificationChannel(mChannel);
		}
		
		String alert = "You have a new contact request.";
	    String alert2 = "txt";
	    String alert7 = alert2;

		if (count>1)
		{
			alert = "You have new contact requests.";
			Intent intent = new Intent(this, MainActivity.class);
			intent.putExtra("MODE", "contacts");
			intent.putExtra("ID", id);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                   	    Intent.FLAG_ACTIVITY_CLEAR_TASK);
			// setNewAcceptedNotification uses the same request code for the same id. Both carry
			// MODE "contacts" and the same ID, so either notification opens the same screen.
			PendingIntent pendingIntent = PendingIntent.getActivity(this, ("contacts"+id).hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

	 		Notification.Builder builder = null;
	 		builder = new Notification.Builder(this);
	 		builder.setAutoCancel(true);
	 		builder.setTicker("You have contacts update.");
	 		builder.setContentTitle(alert7);
	
			String alert5 = alert;
			builder.setContentText(alert5);
	
			builder.setSmallIcon(R.drawable.notificon);
			builder.setContentIntent(pendingIntent);
			builder.setOngoing(false); 
			builder.setNumber(1);
			
	 
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				builder.setChannelId(getString(R.string.channel));


			builder.build();
		
			
			Notification newNote = builder.getNotification();
	
			mgr.notify(Calendar.getInstance().get(Calendar.MILLISECOND)+22, newNote);
			
		
		}
		else
		{
			alert = "You have a new contact request.";
		 
			Intent intent = new Intent(this, MainActivity.class);
			intent.putExtra("MODE", "contacts");
			intent.putExtra("ID", id);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
		              	    Intent.FLAG_ACTIVITY_CLEAR_TASK);
		  	PendingIntent pendingIntent = PendingIntent.getActivity(this, ("contacts"+id).hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
		 
			Notification.Builder builder = null;
			builder = new Notification.Builder(this);
			builder.setAutoCancel(true);
			builder.setTicker("You have contacts update.");
			builder.setContentTitle(alert7);
		
			String alert5 = alert;
			builder.setContentText(alert5);
		
			builder.setSmallIcon(R.drawable.notificon);
			builder.setContentIntent(pendingIntent);
			builder.setOngoing(false); 
			builder.setNumber(1);
			
		
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				builder.setChannelId(getString(R.string.channel));
			
		
			builder.build();
		
			
			Notification newNote = builder.getNotification();
		
			mgr.notify(Calendar.getInstance().get(Calendar.MILLISECOND)+22, newNote); 
			
		}
	
		try
		{
			Uri notification1 = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			 
			Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification1);
			r.play();
			vibrate();
		
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Mirrors setNewRequestNotification with accepted-contact wording; the count decides between
	 * singular and plural text.
	 */
	private void setNewAcceptedNotification(String id, String message, int count)
	{
	    NotificationManager mgr =
	    (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
		    String CHANNEL_ID = "channel_txtxt";
		    CharSequence cname = "txtxt";
		    NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID,cname,NotificationManager.IMPORTANCE_HIGH);
		
		    mgr.createNotificationChannel(mChannel);
		}
		
		String alert = "You have a new contact.";
		String alert2 = "txt";
	    String alert7 = alert2;

		if (count>1)
		{
			alert = "You have new accepted requests.";
			Intent intent = new Intent(this, MainActivity.class);
			intent.putExtra("MODE", "contacts");
			intent.putExtra("ID", id);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
		                   	    Intent.FLAG_ACTIVITY_CLEAR_TASK);
			PendingIntent pendingIntent = PendingIntent.getActivity(this, ("contacts"+id).hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

			Notification.Builder builder = null;
			builder = new Notification.Builder(this);
			builder.setAutoCancel(true);
			builder.setTicker("You have contacts update.");
			builder.setContentTitle(alert7);
			
			String alert5 = alert;
			builder.setContentText(alert5);
			
			builder.setSmallIcon(R.drawable.notificon);
			builder.setContentIntent(pendingIntent);
			builder.setOngoing(false); 
			builder.setNumber(1);
			
			
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				builder.setChannelId(getString(R.string.channel));
			
			
			builder.build();
			
			
			Notification newNote = builder.getNotification();
			
			mgr.notify(Calendar.getInstance().get(Calendar.MILLISECOND)+22, newNote); 
			
			
		}
		else
		{
			alert = "You have a new contact.";
		 
		  	Intent intent = new Intent(this, MainActivity.class);
		 	intent.putExtra("MODE", "contacts");
		 	intent.putExtra("ID", id);
		 	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
		              	    Intent.FLAG_ACTIVITY_CLEAR_TASK);
		 	PendingIntent pendingIntent = PendingIntent.getActivity(this, ("contacts"+id).hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
		 
			Notification.Builder builder = null;
			builder = new Notification.Builder(this);
			builder.setAutoCancel(true);
			builder.setTicker("You have contacts update.");
			builder.setContentTitle(alert7);
			
			String alert5 = alert;
			builder.setContentText(alert5);
			
			builder.setSmallIcon(R.drawable.notificon);
			builder.setContentIntent(pendingIntent);
			builder.setOngoing(false); 
			builder.setNumber(1);
			
			
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				builder.setChannelId(getString(R.string.channel));
			
			
			builder.build();
			
			
			Notification newNote = builder.getNotification();
			
			mgr.notify(Calendar.getInstance().get(Calendar.MILLISECOND)+22, newNote); 
			
			
		}
		
		
		try
		{
			Uri notification1 = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			 
			Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification1);
			r.play();
			vibrate();
		
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Removes the first braced segment wherever it occurs. "Hello {12345} there" gives "12345" as
	 * the segment and returns "Hello  there". A "}" that appears only before the "{", as in
	 * "a}b{c", makes substring throw; processPNResponse's per-entry catch absorbs that and skips
	 * the rest of the entry.
	 */
	private String removeSMSId(String msg)
    {
		String s = msg;
		if(msg.contains("{") && msg.contains("}"))
		{
			
			s = s.substring(s.indexOf("{") + 1);	// Removes text up to and including "{"
			s = s.substring(0, s.indexOf("}"));
			// The replace works on the original msg, so every copy of the same braced segment is
			// removed.
			s = msg.replace("{"+s+"}","");
			
		}
		return s;
    }
	
	/**
	 * Stores the text in MessageCache tagged "smscross" and moves the inbox snippet, without
	 * writing ChatDatabase.
	 */
	private void insertAccessCodeMessage(String username, String id, String alert)
	{
		MessageCache mc = new MessageCache(getApplication());
		mc.init();
		mc.insertMessage(username, alert, (System.currentTimeMillis()/1000)+"", "smscross");	
		
		
		InboxDatabase ibd = new InboxDatabase(getApplication());
		ibd.init();
		ibd.updateNotificationSnippetById(id, alert, ""+(System.currentTimeMillis()/1000));
	}
	
	/**
	 * Writes the same text to MessageCache and ChatDatabase, tagged "cross", with the signed-in
	 * user's code as the first party, then updates the inbox snippet. Each write reads the clock
	 * separately, so the stored seconds may differ by one.
	 */
	private void insertAccessCodeFromOfflineMessage(String username, String id, String alert)
	{
		MessageCache mc = new MessageCache(getApplication());
		mc.init();
		mc.insertMessage(username, alert, (System.currentTimeMillis()/1000)+"", "cross");	
		
		ChatDatabase cd = new ChatDatabase(getApplication());
		cd.init();
		cd.insertMessage(preferences.getString("usercode", ""), username, alert, (System.currentTimeMillis()/1000)+"", "omt", "cross");
		
		
		InboxDatabase ibd = new InboxDatabase(getApplication());
		ibd.init();
		ibd.updateNotificationSnippetById(id, alert, ""+(System.currentTimeMillis()/1000));
	}
	
	/**
	 * Same three writes as insertAccessCodeFromOfflineMessage, but tagged "omt" in both stores.
	 */
	private void insertMessage(String username, String id, String alert)
	{
		Log.e("DEVICETOKEN", "DEVICETOKEN.insertMessage:"+username+" : "+id+" : "+alert);
		MessageCache mc = new MessageCache(getApplication());
		mc.init();
		mc.insertMessage(username, alert, (System.currentTimeMillis()/1000)+"", "omt");	
		
		ChatDatabase cd = new ChatDatabase(getApplication());
		cd.init();
		cd.insertMessage(preferences.getString("usercode", ""), username, alert, (System.currentTimeMillis()/1000)+"", "omt", "omt");
		
		
		InboxDatabase ibd = new InboxDatabase(getApplication());
		ibd.init();
		ibd.updateNotificationSnippetById(id, alert, ""+(System.currentTimeMillis()/1000));
	}
	
	private void vibrate()
	{
		try
		{
			Vibrator v = (Vibrator) getApplication().getSystemService(Context.VIBRATOR_SERVICE);
	    	// Vibrates for 500 ms. Any failure to get or use the vibrator is swallowed, so the
	    	// notification flow is never interrupted.
	    	v.vibrate(500);
		}
		catch (Exception g)
		{
			
		}
	}
	
	public String convertInputStreamToString(InputStream inputStream, int maxbytes) throws IOException, UnsupportedEncodingException {
        Reader in = new InputStreamReader(inputStream, "UTF-8");
       char[] buffer = new char[maxbytes];
       in.read(buffer);

        return new String(buffer);
} 
	
	/**
	 * Joins lines without separators, so "a\nb" becomes "ab". The platform default charset is
	 * used, and on an IOException whatever was read so far is returned.
	 */
	private StringBuilder inputStreamToString(InputStream is) {
	    String rLine = "";
	    StringBuilder answer = new StringBuilder();
	    BufferedReader rd = new BufferedReader(new InputStreamReader(is));

	    try {
			while ((rLine = rd.readLine()) != null) {
			    answer.append(rLine);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	    return answer;
	}
	
	private void getGroupMessages(String groupcode)
	{
		
		GC = groupcode;
		String targetURL;
		
		// Mode "IP" selects getgroupmessages.php; any other mode posts to contacts.php.
		if (databank.getInstance(getApplication()).getMode().equalsIgnoreCase("IP"))
		{
			targetURL = databank.getInstance(getApplication()).getApiURL()+"getgroupmessages.php";
		}
		else
		{
			targetURL = databank.getInstance(getApplication()).getApiURL()+"contacts.php";
		}
		
		RequestParams rp = new RequestParams();
		rp.add("sessionid", preferences.getString("sessionid", ""));
		rp.add("groupcode", groupcode);
		rp.add("parentid", "");
		rp.add("beforeid", "");
		rp.add("beforecreatedon", "");
		// Asks for only the newest message of the group.
		rp.add("maxmessages", "1");
		rp.add("tags", "");
		
		final AsyncHttpClient client = new AsyncHttpClient();
		final int TIMEOUT = 10*1000;
		client.setTimeout(TIMEOUT);
		client.cancelRequests(getApplicationContext(), true);
		
		Log.e("NEWAPI", "NEWAPI.getGroupMessagesNoti.params");
		
		client.post(targetURL,rp,new AsyncHttpResponseHandler() {
			
	        @Override
	        public void onSuccess(int statusCode, Header[] headers, byte[] resp) {
	            String response = Stringify(resp);
	            
            	// Newlines are removed before parsing; the text is logged and parsed as a JSON
            	// object.
            	response = response.replace("\n", "");
	        	
	               
		           Log.e("NEWAPI", "NEWAPI.getGroupMessagesNoti.success:"+response);
		           
		           
		           String status = "failed";
		           
		           JSONArray messages = null;
		           
		           String groupcode = "";
		           
		           
		           try
		           {
		        	   JSONObject json = new JSONObject(response);
			           JSONObject result = json.getJSONObject("Result");
			           status = result.getString("Successful");
			           result.getString("Message");
			           result.getString("ErrorCode");
			           
			           messages = json.getJSONArray("Messages");
			           
			           // The group code echoed by the server replaces both the local groupcode and
			           // the GC field.
			           groupcode = json.getString("OMTGroupCode");
			           GC = groupcode;
			           
		           }
		           catch (JSONException e)
		           {
		        	   Log.e("NEWAPI", "NEWAPI.getGroupMessagesNoti.JSON.invalid");
		           }
		           
		           
		           // A failed parse leaves status "failed" or messages null, so the null messages
		           // array is never read.
		           if (status.equalsIgnoreCase("true") && messages != null)
		           {
		        	   
		        	   GroupMessageDatabase gmdb = new GroupMessageDatabase(getApplicationContext());
		        	   gmdb.init();
		        	   
		        	   // Each message needs all nine keys; a message missing one is logged and
		        	   // skipped while the rest are still added.
		        	   for (int x=0;x<messages.length();x++)
		               {
		                	
		                	try
		                	{
		            			String groupCode = groupcode;
		            			String messageId = messages.getJSONObject(x).getString("OMTGroupMessageID");
		            			String messageType = messages.getJSONObject(x).getString("GroupMessageType");
		            			String fromUserCode = messages.getJSONObject(x).getString("FromOMTUserCode");
		            			String replyTo = messages.getJSONObject(x).getString("ReplyToOMTGroupMessageID");
		            			String content = messages.getJSONObject(x).getString("Content");
		            			String createdOn = messages.getJSONObject(x).getString("CreatedOn");
		            			String moodCode = messages.getJSONObject(x).getString("MoodCode");
		            			String stat = messages.getJSONObject(x).getString("Status");
		            			
		            			gmdb.add(groupCode, messageId, messageType, fromUserCode, replyTo, content, createdOn, moodCode, stat);
		            			Log.e("NEWAPI", "NEWAPI.getGroupMessagesNoti.add:"+groupCode+">"+content);
		            		
		                	}
		                	catch (Exception l)
		                	{
		                		Log.e("NEWAPI", "NEWAPI.getGroupMessagesNoti.JSON.error:"+l.getMessage());
		                	}
		                    
		                }
		        	   
		           }
		       
		      
	        }
	        @Override
	        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
	        	String response = Stringify(errorResponse);
	       	   Log.e("NEWAPI", "NEWAPI.getGroupMessagesNoti.failure:"+response);
	           
	       }
	       
	        @Override
	        public void onFinish() {
	        	
	        	super.onFinish();
	    	}
	    });
	}
	
	public String Stringify(byte[] input)
    {
    	// Null becomes "No Response"; any other bytes are decoded with the platform default
    	// charset.
    	if (input != null)
    		return new String(input);
    	else
    		return "No Response";
    }  

	/**
	 * Empty callbacks, so a subclass only needs to override what it uses;
	 * performAPIGetLatestMessage overrides both.
	 */
	private class InstanceAsyncHttpResponseHandler extends AsyncHttpResponseHandler {
		public String id = "";
	    @Override
	    public void onSuccess(int statusCode, Header[] headers, byte[] resp) {
	    }
	    @Override
	    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {
	    }
	}
	
	/**
	 * Fetches the newest message exchanged with USERCODE, as that field stands when the posted
	 * runnable runs, and appends its Content to the ALERT array. The request parameters are also
	 * saved under PARAMS_MESSAGES.
	 */
	private void performAPIGetLatestMessage()
	{
		
		Log.e("NEWAPI", "NEWAPI.getMessages.performAPIGetLatestMessage();");

		String targetURL;
	    
	    // Mode "IP" selects getrecentmessageswithcontacts.php; any other mode posts to chat.php.
	    if (databank.getInstance(getApplication()).getMode().equalsIgnoreCase("IP"))
	    {
	    	targetURL = databank.getInstance(getApplication()).getApiURL()+"getrecentmessageswithcontacts.php";
	    }
	    else
	    {
	    	targetURL = databank.getInstance(getApplication()).getApiURL()+"chat.php";
	    }
	    
	    RequestParams rp = new RequestParams();
	    rp.add("sessionid", preferences.getString("sessionid", ""));
	    rp.add("contactusercode", USERCODE);
	    rp.add("maxmessages", "1");
	    rp.add("messagetype", "");
	    rp.add("lastmessageid","");
	  
	    // contactid carries the signed-in user's own code, while contactusercode above carries the
	    // sender.
	    rp.add("contactid",preferences.getString("usercode", ""));

	    rp.add("tags", "");
	    
	    clientDefault.setTimeout(10*1000);
	    
	   
	    
	    Log.e("NEWAPI", "NEWAPI.getMessages.postingTo:"+targetURL);
	    Log.e("NEWAPI", "NEWAPI.getMessages.params");
	    editor.putString("PARAMS_MESSAGES", rp.toString());
		   editor.commit();
	   
	    try
	    {
	    	clientDefault.post(targetURL, rp, new InstanceAsyncHttpResponseHandler() {
			 
		        @Override
		        public void onStart() {
		            super.onStart();
		              
		        }
		       
		        @Override
		        public void onSuccess(int statusCode, Header[] headers, byte[] resp) {
		            String response = databank.getInstance().Stringify(resp);
		            
		                
		         Log.e("NEWAPI", "NEWAPI.getMessages.success:"+response);
		         
		         JSONArray messages = new JSONArray();
		        
		         try
		         {
		        	 JSONObject json = new JSONObject(response);
		        	 messages = json.getJSONArray("Messages");
		        	
		        	 
		        	 try
		     		{
		     			// Invalid or empty ALERT text falls to the JSONException branch, which
		     			// starts a new array. An empty Messages array makes getJSONObject(0) throw
		     			// in both branches, and the outer catch swallows it, so ALERT is left
		     			// unchanged.
		     			JSONArray arr = new JSONArray(preferences.getString("ALERT", ""));
		     			
		     			arr.put(messages.getJSONObject(0).getString("Content"));
		     			editor.putString("ALERT", arr.toString());
		     			editor.commit();
		     			
		     			
		     		}
		     		catch (JSONException e)
		     		{
		     			JSONArray arr = new JSONArray();
		     			arr.put(messages.getJSONObject(0).getString("Content"));
		     			editor.putString("ALERT", arr.toString());
		     			editor.commit();
		     		}
			         
		           }
		           catch (Exception e)
		           {
		        	  
		           }
		         
		         
		       }
		       
		        // Failures leave ALERT untouched and are not logged.
		        @Override
			    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
			     
			       }
		       
		    });
		    
		    Log.e("NEWAPI", "NEWAPI.getMessages.posted.");
		    
	    }
	    catch (Exception g)
	    {
	    	
	    	Log.e("NEWAPI", "NEWAPI.getMessages.exception:"+g.getMessage());
	    }
		
		
		
	}
	
	
}
