package com.quadelia.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.view.Gravity;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.quadelia.database.ChatDatabase;
import com.quadelia.database.LoginManager;
import com.quadelia.database.NotificationsDatabase;
import com.quadelia.database.SessionManager;
import com.quadelia.models.chatModel;
import com.quadelia.singletons.databank;
import com.quadelia.utilities.Log;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class AdHocSendingActivity extends Activity {
	static boolean active = false;
	AlertDialog alert;
	ImageView ball;
	ListView chatList;
	
	ArrayAdapter<chatModel> chatadapter;
	
	ChatDatabase cm;
	SharedPreferences preferences;
	Runnable runnable2;
	
	List<chatModel> chats = new ArrayList<chatModel>();
	private List<chatModel> SMSchats = new ArrayList<chatModel>(); 
	private List<chatModel> pendingchats = new ArrayList<chatModel>(); 
	databank utils = databank.getInstance(getApplication());
	
	String globalQuery = "";
	
	Handler getHandler2;
	String updateVersion;
	Boolean hasSent;
	AsyncHttpClient clientStillOnline;
	AsyncHttpClient clientCheck;
	AsyncHttpClient clientNoti;

	private void getChatsFromDB(){
		try{
			// Both branches run on the thread pool executor. The plain serial execute call is used
			// only if that first attempt throws.
			if(isHoneycomb()){
				new GetChatsFromDatabase().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
			}else{
				new GetChatsFromDatabase().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
			}
		}catch(Exception error){
			if(isHoneycomb()){
				new GetChatsFromDatabase().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
			}else{
				new GetChatsFromDatabase().execute("");
			}
		}
		Log.e("SOCP","ASYNCTASK GCFD. getChatsFromDB() called.");
	}
	
	/**
	 * Returns the given string with its characters in reverse order.
	 * 
	 * @param source
	 * @return
	 */
	public String reverseIt(String source) {
		int i, len = source.length();
		StringBuffer dest = new StringBuffer(len);

		for (i = (len - 1); i >= 0; i--)
			dest.append(source.charAt(i));
		return dest.toString();
	}
	/**
	 * download prompt
	 */
	private void downloadPrompt(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Update");
		builder.setMessage("A newer version is available for download.");
		builder.setCancelable(true)
				.setPositiveButton("Update Now",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int id) {
								final String appPackageName = getPackageName();
							    // This tries the store app first and falls back to the web page
							    // when no activity handles the market URI.
							    try {
							        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
							    } catch (ActivityNotFoundException anfe) {
							        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
							    }
							}
						});
		// The dialog is built only once. Later calls reuse the first AlertDialog and dismiss it
		// before showing it again. It is shown only while active is set, and show errors are
		// ignored.
		if (alert == null) {
			alert = builder.create();
		}
		if (alert != null) {
			if (alert.isShowing()) {
				alert.dismiss();
			}
		}

		if (active) {
			try {
				alert.show();
			} catch (Exception e) {

			}
		}
	}

		/**
		 * chatsAll is a copy of chats, so index i points to the same element in both lists. Rows
		 * whose date text is "Sending.." are dropped. The rest are saved only for REG contacts
		 * while signed in.
		 */
		public void removeSendingBubbles() {

			List<chatModel> chatsAll = new ArrayList<chatModel>();
			List<chatModel> chatsClean = new ArrayList<chatModel>();

			chatsAll.addAll(chats);

			for (int i = 0; i < chatsAll.size(); i++) {
				chatModel temp = chatsAll.get(i);
				if (!temp.getDate().equalsIgnoreCase("Sending..")) {
					chatsClean.add(chats.get(i));
				}
			}

			chats.clear();
			chats.addAll(chatsClean);
			chatadapter.notifyDataSetChanged();
			// With an empty list this selects position -1.
			chatList.setSelection(chats.size() - 1);

			
			
			LoginManager lm = new LoginManager(this);
			//save chat here
			if(chats.size()>0){
				if(databank.getInstance(getApplication()).getCurrentContact().getType().equalsIgnoreCase("REG") && lm.isSignedIn()){
					cm.update(lm.getUsername(), databank.getInstance(getApplication()).getCurrentContact().getUserName(), chats);
				}
			}

		}

		public void playNotification() {

			
		}

		private void sendSMS(String phoneNumber, String message){        
	        String SENT = "SMS_SENT";
	        String DELIVERED = "SMS_DELIVERED";
	        
	        globalQuery = message;

	        // Both PendingIntents use request code 0. They stay distinct because their actions
	        // differ.
	        PendingIntent sentPI = PendingIntent.getBroadcast(this, 0,
	            new Intent(SENT), 0);

	        PendingIntent deliveredPI = PendingIntent.getBroadcast(this, 0,
	            new Intent(DELIVERED), 0);

	        //---when the SMS has been delivered---
	        registerReceiver(new BroadcastReceiver(){
	            @Override
	            public void onReceive(Context arg0, Intent arg1) {
	                switch (getResultCode())
	                {
	                    case Activity.RESULT_OK:
	                        Toast.makeText(getBaseContext(), "SMS delivered", 
	                                Toast.LENGTH_SHORT).show();
	                        break;
	                    case Activity.RESULT_CANCELED:
	                        Toast.makeText(getBaseContext(), "SMS not delivered", 
	                                Toast.LENGTH_SHORT).show();
	                        break;                        
	                }
	            }
	        }, new IntentFilter(DELIVERED));        

	        try{
				SmsManager sms = SmsManager.getDefault();
				sms.sendTextMessage(phoneNumber, null, message, sentPI, deliveredPI); 
			}catch(Exception error){
				Toast.makeText(getBaseContext(), "SMS error. SMS system did not respond. Please try again.", 
		                Toast.LENGTH_SHORT).show();
				onBackPressed();
			}
	    }
		
		/**
		 * Rows owned by "mepending" are removed from the visible list. pendingchats keeps the full
		 * list from before the filter.
		 */
		public void removePendingChats() {

			pendingchats.clear();
			pendingchats.addAll(chats);

			chats.clear();

			for (chatModel temp : pendingchats) {
				if (!temp.getOwner().equalsIgnoreCase("mepending")) {
					chats.add(temp);
				}
			}

			new LoginManager(this);
			
			chatadapter.notifyDataSetChanged();
			chatList.setSelection(chats.size() - 1);
			
			if(chats.size()>0){
				if(databank.getInstance(getApplication()).getCurrentContact().getType().equalsIgnoreCase("REG")){
				}
			}

		}
		/**
		 * returns true if it has messages sending/pending 
		 */
		public Boolean isSomethingSending(){
			return this.hasSent;
		}
		
		public void makeToast(String msg){
			
			// Messages that mention "session" or "system", in any case, are never shown.
			if(!msg.toLowerCase().contains("session") && !msg.toLowerCase().contains("system")){
				Toast tost = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
				tost.setGravity(Gravity.CENTER, 0, 0);
				(tost).show();
			}
			
		}
	public void CancelNotification(Context ctx, int notifyId) {
	    String ns = Context.NOTIFICATION_SERVICE;
	    NotificationManager nMgr = (NotificationManager) ctx.getSystemService(ns);
	    nMgr.cancel(notifyId);
	}
	
	public Bitmap getByteContactPhoto(String contactId) {
	    Bitmap bitmap = null;

	    // contactId must parse as a long, or a NumberFormatException is thrown before any query is
	    // made. A null result is returned when there is no cursor, no row or no photo blob.
	    Uri photoUri = Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contactId)), ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
	    Cursor cursor = this.getContentResolver().query(photoUri,
	         new String[] {ContactsContract.Contacts.Photo.PHOTO}, null, null, null);
	    if (cursor == null) {
	        return null;
	    }
	    try {
	        if (cursor.moveToFirst()) {
	            byte[] data = cursor.getBlob(0);
	            if (data != null) {
	                return BitmapFactory.decodeStream(new ByteArrayInputStream(data));
	            }
	        }
	    } finally {
	        // The cursor is closed in finally, so it is closed on both the return path and the
	        // fall-through path.
	        cursor.close();
	    }
	    return bitmap;
	}
	
		public void stillOnline(){
			Log.d("stillOnline","stillOnline();");
			String lookFor = databank.getInstance(getApplication()).getCurrentContact().getUserName();
			LoginManager lm = new LoginManager(this);
			String targetURL = "";
			if(databank.getInstance(getApplication()).getMode().equalsIgnoreCase("IP")){
				targetURL = databank.getInstance(getApplication()).getApiURL() + "contacts/usercontactslist/" + lm.getUsername() + "/and/";
			}else{
				targetURL = databank.getInstance(getApplication()).getApiURL() + "contacts.php";
			}
			RequestParams rp = new RequestParams();
			rp.add("SESSION",preferences.getString("sessionid", ""));
			rp.add("VERSION",databank.getInstance(getApplication()).getAPIVersion());
			clientStillOnline.setTimeout(5000);
			// Earlier requests tied to this context are cancelled first, so only the latest status
			// poll updates the indicator.
			clientStillOnline.cancelRequests(this, true);
			clientStillOnline.post(targetURL, rp, new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] responseBody) {
					String response = utils.Stringify(responseBody); 
					
					JSONArray contactsArray = new JSONArray();
					String status = "failed";
					try {
						JSONObject json = new JSONObject(response);
						status = json.getJSONObject("response").getString("status");
						json.getJSONObject("response").getString("message");
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					
					// The list is read only when response.status is "success". A parse failure
					// leaves status as "failed" or the array empty, so nothing changes.
					if(status.equalsIgnoreCase("success")){
						try {
							JSONObject json = new JSONObject(response);
							contactsArray = json.getJSONArray("data").getJSONObject(0).getJSONArray("contact_list");
							json.getJSONArray("data").getJSONObject(0).getJSONArray("contact_requested");
							json.getJSONArray("data").getJSONObject(0).getJSONArray("contact_approval");
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
						
						for(int i = 0; i < contactsArray.length(); i++){
							try {
								String username = contactsArray.getJSONObject(i).getString("user_name");
		        				String onlinestatus =  contactsArray.getJSONObject(i).getString("online_status");
		        				// The user name match ignores case. Only the exact value "true"
		        				// (in any case) shows online, and anything else shows offline.
		        				if(username.equalsIgnoreCase(lookFor)){
		        					if(onlinestatus.equalsIgnoreCase("true")){
		        						
		        						ball.setImageResource(R.drawable.online);
		        					}else{
		        						
		        						ball.setImageResource(R.drawable.offline);
		        					}
		        				}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}

				@Override
				public void onFailure(int arg0, Header[] arg1, byte[] arg2,
						Throwable arg3) {
					
				}

			});
		}
		
		
		public void checkAppVersion(Context ctx){
			    Log.e("checkAppVersion", "checkAppVersion:checking..");
			    clientCheck.get(databank.getInstance(getApplication()).getVersionCheckURL(), new AsyncHttpResponseHandler() {
			        @Override
			        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
			        	String content = utils.Stringify(response);
			        	Log.e("checkAppVersion", "checkAppVersion:" + content);
			            try{
			            	updateVersion = content;
			            	// Versions are compared as decimal numbers, so "1.10" is read as 1.1.
			            	// A parse failure or a body that is not a number means no prompt is
			            	// shown.
			            	float current = Float.parseFloat(databank.getInstance(getApplication()).getAppVersion(AdHocSendingActivity.this));
			            	float latest = Float.parseFloat(updateVersion);
			            	if(!(current<latest)){
			            		return;
			            	}
			            }catch(Exception error){
			            	return;
			            }
			            Log.e("checkAppVersion", "checkAppVersion: Outdated App");
			            downloadPrompt();
			        }
			 
			        @Override
			        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
			        	String content = utils.Stringify(errorResponse);
			        	Log.e("checkAppVersion", "checkAppVersion:failure.." + content);
			        	
			        }
			    });
		}
		
		private void getOnlineNotifications(Application application){
			new SessionManager(application);
			LoginManager lm = new LoginManager(application);
			lm.init();
			RequestParams rp = new RequestParams();
			rp.add("SESSION",preferences.getString("sessionid", ""));
			rp.add("VERSION",databank.getInstance(getApplication()).getAPIVersion());
			String targetURL = "";
			if(databank.getInstance(getApplication()).getMode().equalsIgnoreCase("IP")){
				targetURL = databank.getInstance(getApplication()).getApiURL() + "contacts/online_notification_list/" + lm.getUsername() + "/and/";
			}else{
				targetURL = databank.getInstance(getApplication()).getApiURL() + "notifications.php";
			}
			new AsyncHttpClient();
			Log.e("notificationdebug", "notificationdebug:requesting..");
			clientNoti.setTimeout(5000);
			// Any earlier notification request from this context is cancelled first, with a 5 s
			// timeout.
			clientNoti.cancelRequests(this, true);
			clientNoti.post(targetURL, rp, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					
				}
				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
					String content = utils.Stringify(errorResponse);
		        	Log.e("[GET NOTIFICATIONS] ERROR", content + "-");
				}
			});
		}
		/**
		 * This runs on the UI thread so the views can be touched. A pending status check is
		 * removed before a new one is scheduled. Rapid callbacks therefore cause one stillOnline
		 * call, 5 s after the last one.
		 */
		public void pubnubCallback(){
			Log.e("pubnub", "pubnub callback.");
			runOnUiThread(
				    new Runnable() 
				    { 
				        public void run() {             
				        	performAPIGet();
				        	
				        	if(runnable2 != null){
								getHandler2.removeCallbacks(runnable2);
					        }
					        
					        runnable2 = new Runnable() {
					 			public void run() {
					 				stillOnline();
					 			}
					 		};
					 		getHandler2.postDelayed(runnable2,5000);
				        }
				    });
		}
		/**
		 * GET SMS THREAD
		 * @return
		 */
		public List<chatModel> getSMSThread() {

			long createStart = System.currentTimeMillis();
			
			SMSchats.clear();
			
			getDate(0);
			Log.e("SMSTHREAD", "FETCHING SMSTHREAD");
			String contactPhone = "";
			String contactPhoneRaw = "";
			String contactPhoneClean = "";
			String contactPhoneSpaced = "";
			String contactPhoneSpacedShort = "";
			String mobile = databank.getInstance(getApplication()).getCurrentContact().getMobile();
			mobile = mobile.replace("OMT", "");
			// The mobile field may hold up to three numbers separated by ";". A missing index
			// throws inside the try, so that pass is skipped and the loop moves on.
			for (int i = 0; i < 3; i++) {
				
				try {
					Log.e("SMSTHREAD", "FETCHING SMSTHREAD:" + mobile);
					contactPhone = mobile.split(";")[i].replaceAll("\\s+", "").replace("LOCAL", "");
					
					contactPhoneRaw = mobile.split(";")[i].replaceAll("\\s+", "").replace("LOCAL", "").replace(" ","");
					contactPhoneClean = mobile.split(";")[i].replaceAll("\\s+", "").replace("LOCAL", "").replace(" ","").replace("+","");
					contactPhoneSpaced = "";
					contactPhoneSpacedShort = "";
					contactPhone = contactPhone.replace("OMT", "");
					contactPhoneRaw = contactPhoneRaw.replace("OMT", "");
					contactPhoneClean = contactPhoneClean.replace("OMT", "");
					
					Log.e("SMSchats", "SMSchats RAW:" + contactPhoneRaw);
					Log.e("contactPhoneClean", "QUERY contactPhoneClean:" + contactPhoneClean);
					

					//match the number in its plain, spaced and +63 forms
					
					String date2 = "";
					getDate(0);
					
					// A 10-character number is left as is. Any number longer than 9 characters
					// also gets spaced and +63 forms. For "09171234567" this gives short form
					// "0917 123 4567", contactPhone "+639171234567" and spaced form "+63 917 123
					// 4567".
					if (contactPhone.length()==10) {
						
					}else{
						if (contactPhone.length()>9) {
							//put space
							contactPhoneSpacedShort = contactPhoneRaw.substring(0, 4)+" "+contactPhoneRaw.substring(4, 7)+" "+contactPhoneRaw.substring(7, 11);
							// Only the last 10 digits are kept behind the +63 prefix, so a leading
							// 0 or an existing 63 is dropped.
							contactPhone = "+63" + contactPhone.substring(contactPhone.length() - 10, contactPhone.length());
							contactPhoneSpaced = contactPhone.substring(0,3)+" "+contactPhone.substring(3, 6)+" "+contactPhone.substring(6, 9)+" "+contactPhone.substring(9, 13);
						}
					}
					
					// Blank forms become the placeholder "omt" so that no query argument is an
					// empty string.
					if(contactPhone.trim().equalsIgnoreCase("")){
						contactPhone = "omt";
					}
					if(contactPhoneRaw.trim().equalsIgnoreCase("")){
						contactPhoneRaw = "omt";
					}
					if(contactPhoneSpaced.trim().equalsIgnoreCase("")){
						contactPhoneSpaced = "omt";
					}
					if(contactPhoneSpacedShort.trim().equalsIgnoreCase("")){
						contactPhoneSpacedShort = "omt";
					}
					if(contactPhoneClean.trim().equalsIgnoreCase("")){
						contactPhoneClean = "omt";
					}
					
					// One query matches all five spellings of the number, because stored SMS
					// addresses may use any of them.
					String query = "address=? OR address=? OR address=? OR address=? OR address=?";
					String[] queryArgs = new String[] { contactPhone, contactPhoneRaw, contactPhoneSpaced, contactPhoneSpacedShort, contactPhoneClean };
					
					Log.e("INBOXQUERY", "INBOXQUERY: " + query);
					Uri mSmsinboxQueryUri = Uri.parse("content://sms/inbox/");
					Cursor cursor1 = getContentResolver().query(
							mSmsinboxQueryUri,
							new String[] { "*" }, query,
							queryArgs, null);
					startManagingCursor(cursor1);
					if (cursor1.getCount() > 0) {
						int ctr = 0;
						while (cursor1.moveToNext()) {
							date2 = cursor1.getString(cursor1.getColumnIndex("date"));
							String msg = cursor1.getString(
									cursor1.getColumnIndex("body"));
							String read = cursor1.getString(cursor1.getColumnIndex("read"));
							
							// The read column is accepted as either "false" or "0". Unread inbox
							// messages are marked read as they are loaded. A failed update is
							// ignored and the message is still listed.
							if(read.equalsIgnoreCase("false") || read.equalsIgnoreCase("0")){
								
								try{
									String SmsMessageId = cursor1.getString(cursor1.getColumnIndex("_id"));
								ContentValues values = new ContentValues();
								values.put("read", true);
								getContentResolver().update(Uri.parse("content://sms/inbox"), values, "_id="+SmsMessageId, null);
								}catch(Exception error){
									
								}
							}
							
							ctr++;
							convertoToReadable(date2);
							
							String msgtype = getType(msg);
							
							// The SMS date column is in milliseconds. It is divided by 1000, so
							// timestamps are in seconds, like those used for the separators below.
							SMSchats.add(new chatModel(msg, "other", "0", Long.valueOf(Long.parseLong(date2)/1000), "sms", "NA", "NA", "NA", msgtype));
						}
					}
					
					
					Uri mSmsSentQueryUri = Uri.parse("content://sms/sent/");
					Cursor cursorS = getContentResolver().query(
							mSmsSentQueryUri,
							new String[] { "*" }, query,
							queryArgs, null);
					startManagingCursor(cursorS);
					if (cursorS.getCount() > 0) {
						getDate(0);
						while (cursorS.moveToNext()) {
							date2 = cursorS.getString(cursorS.getColumnIndex("date"));
							String msg = cursorS.getString(
								cursorS.getColumnIndex("body"));
							String dateReadable = convertoToReadable(date2);
							
							
							String msgtype = getType(msg);
							
							SMSchats.add(new chatModel(msg, "me", dateReadable, Long.valueOf(Long.parseLong(date2)/1000), "sms", "NA", "NA", "NA", msgtype));
						}
					}
					
				} catch (Exception error) {
					
				}
			}
			// Inbox and sent messages are collected separately, so they are sorted together by
			// ascending timestamp into one thread.
			Collections.sort(SMSchats, new Comparator<chatModel>() {
			        public int compare(chatModel a, chatModel b) {
			            return a.getTimestamp().compareTo(b.getTimestamp());
			        }
			    });
			  String currentDay = getDate(0);
			  List<chatModel> temp = new ArrayList<chatModel>();
			// Messages are walked in time order, and a separator row goes in front of the first
			// message whose getDate value differs from the previous one. currentDay starts as
			// getDate(0), so the first message always gets a separator.
			for(int i=0;i<SMSchats.size();i++){
				String date2 =  SMSchats.get(i).getTimestamp().toString();
				if(!getDate(Long.parseLong(date2)).equalsIgnoreCase(currentDay)){
					currentDay = getDate(Long.parseLong(date2));
					// insert a day separator before the first message of each new day
					temp.add(new chatModel("", "separator", ""+Long.parseLong(date2), Long.valueOf(Long.parseLong(date2)), "sms", "NA", "NA", "NA", "text"));
				}
				temp.add(SMSchats.get(i));
			}
			
			SMSchats.clear();
			SMSchats.addAll(temp);
			
			// Once the thread is loaded, stored notifications for this contact are deleted. The
			// key is the contact's mobile with "OMT" removed.
			NotificationsDatabase nd = new NotificationsDatabase(getApplication());
			nd.init();
			Log.e("notificationdebug", "notificationdebug:delete at LOCAL Chat event ID..");
			nd.delete(databank.getInstance(getApplication()).getCurrentContact().getMobile().replace("OMT", ""));
			
			Log.e("SMSchats", "SMSchats:" + SMSchats.size());
			Log.e("SMSchats", "SMSchats:" + contactPhoneSpacedShort);
			Log.e("SMSchats", "SMSchats:" + contactPhoneSpaced);
			Log.e("SMSchats", "SMSchats:" + contactPhone);
			
			// The elapsed time is in milliseconds and is logged in seconds.
			float uploadTime = System.currentTimeMillis() - createStart;
			Log.e("SMSTHREAD", "SMSTHREAD:SMSTHREAD Took : " + (float) (uploadTime * 0.001));
			return SMSchats;
		}
}
