package com.quadelia.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.quadelia.database.LoginManager;
import com.quadelia.database.NotificationsDatabase;
import com.quadelia.models.chatModel;
import com.quadelia.singletons.databank;
import com.quadelia.utilities.CircularLogManager;
import com.quadelia.utilities.Log;
import com.quadelia.utilities.SimpleGestureFilter;

import cz.msebera.android.httpclient.Header;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class UnknownNumberActivity  extends Activity implements SimpleGestureFilter.SimpleGestureListener{

	ProgressDialog pd;
	ArrayAdapter<chatModel> chatadapter;
	AlertDialog alert;
	LoginManager lm;
	List<chatModel> chats = new ArrayList<chatModel>();

	ImageView myAnimation;
	SharedPreferences preferences;
	SharedPreferences.Editor editor;
	ListView chatList;
	EditText gmess;
	static boolean active = false;

	private List<chatModel> SMSchats = new ArrayList<chatModel>();

	databank utils = databank.getInstance(getApplication());
	String edge = "";
	String sendmode = "";
	String globalQuery = "";
	long getMoreStart, getMoreEnd, sendStart, sendEnd;

	CircularLogManager clm;
	Boolean hasSent;
	String messageSent;
	AsyncHttpClient client;
	AsyncHttpClient client2;

	public void generateSMSThread(){
		

		
		SMSchats.clear();
		getDate(0);


		Log.e("SMSTHREAD", "FETCHING SMSTHREAD");
		String mobile = databank.getInstance(getApplication()).getCurrentContact().getMobile();
		String asIs = databank.getInstance(getApplication()).getCurrentContact().getMobileclean();

		mobile = mobile.replace("OMT", "").replace("LOCAL", "");
		int count = mobile.split(";").length;

		for(int i=0; i<count; i++){
			
			try{

				Log.e("SMSTHREAD", "FETCHING SMSTHREAD:"+mobile);

				String contactPhone = mobile.split(";")[i].replaceAll("\\s+","").replace("LOCAL", "");
				// Each entry of the mobile string (split on ';') is matched against the SMS store
				// under several spellings of the same number: as stored, without whitespace,
				// without '+', and the spaced forms built below.
				String contactPhoneRaw = mobile.split(";")[i].replaceAll("\\s+","").replace("LOCAL", "").replace(" ", "");
				String contactPhoneClean = mobile.split(";")[i].replaceAll("\\s+","").replace("LOCAL", "").replace(" ", "").replace("+", "");

				String contactPhoneSpaced = "";
				String contactPhoneSpacedShort = "";

				contactPhone = contactPhone.replace("OMT", "");
				contactPhoneRaw = contactPhoneRaw.replace("OMT", "");
				contactPhoneClean = contactPhoneClean.replace("OMT", "");

				Log.e("SMSchats", "SMSchats RAW:"+contactPhoneRaw);
				Log.e("contactPhoneClean", "QUERY contactPhoneClean:"+contactPhoneClean);
				

				getDate(0);

				// Only numbers longer than 10 characters are reformatted. A 10-character number,
				// or anything shorter, keeps the spaced forms empty, so they fall back to the
				// "omt" placeholder below.
				if ((contactPhone.length()!=10) && (contactPhone.length()>9)){

					// Takes the first 11 characters of the raw number as a 4-3-4 spaced form. For
					// example, "09171234567" gives "0917 123 4567". This throws for inputs shorter
					// than 11 characters, and the catch below then skips that number.
					contactPhoneSpacedShort = contactPhoneRaw.substring(0,4) + " " + contactPhoneRaw.substring(4,7) + " " + contactPhoneRaw.substring(7,11);

					// Keeps the last 10 digits and prefixes "+63". For example, "09171234567"
					// becomes "+639171234567", which is 13 characters, as the substring(9,13) on
					// the next line requires.
					contactPhone = "+63" + contactPhone.substring(contactPhone.length()-10, contactPhone.length());

					contactPhoneSpaced = contactPhone.substring(0,3) + " " + contactPhone.substring(3,6) + " " + contactPhone.substring(6,9) + " " + contactPhone.substring(9,13);
				}

				// Empty variants are replaced with a placeholder so that no selection argument is
				// an empty string.
				if (contactPhone.trim().equalsIgnoreCase("")){
					contactPhone="omt";
				}

				if (contactPhoneRaw.trim().equalsIgnoreCase("")){
					contactPhoneRaw="omt";
				}

				if (contactPhoneSpaced.trim().equalsIgnoreCase("")){
					contactPhoneSpaced="omt";
				}

				if (contactPhoneSpacedShort.trim().equalsIgnoreCase("")){
					contactPhoneSpacedShort="omt";
				}

				if (contactPhoneClean.trim().equalsIgnoreCase("")){
					contactPhoneClean="omt";
				}

				if (asIs.trim().equalsIgnoreCase("")){
					asIs="omt";
				}
				
				// numbers are bound as arguments, not written into the selection
				String query = "address=? OR address=? OR address=? OR address=? OR address=? OR address=?";
				// The order of the arguments must match the six '?' placeholders in the query
				// above.
				String[] queryArgs = new String[] { contactPhone, contactPhoneRaw, contactPhoneSpaced, contactPhoneSpacedShort, contactPhoneClean, asIs };
				
				Log.e("INBOXQUERY","INBOXQUERY: "+query);
				
				Uri mSmsinboxQueryUri = Uri.parse("content://sms/inbox/");
				Cursor cursor1 = getContentResolver().query(
						mSmsinboxQueryUri,
						new String[] { "*" }, query, queryArgs, null);
				// The cursor's lifecycle is handed to the activity, so it is not closed here.
				startManagingCursor(cursor1);
				if (cursor1.getCount() > 0) {

					int ctr = 0;

					while (cursor1.moveToNext()) {

						String date3 = cursor1.getString(cursor1.getColumnIndex("date"));                                                                           

						String msg = cursor1.getString(cursor1.getColumnIndex("body") );                                                                           
						String read = cursor1.getString(cursor1.getColumnIndex("read") );                                                                           

						// mark unread inbox messages as read
						if ((read.equalsIgnoreCase("false") || (read.equalsIgnoreCase("0")))){
							try{
								String SmsMessageId = cursor1.getString(cursor1.getColumnIndex("_id"));
								ContentValues values = new ContentValues();
								values.put("read", true);
								getContentResolver().update(Uri.parse("content://sms/inbox"), values, "_id=" + SmsMessageId, null);  
							}
							catch(Exception e5){
							}                                                  								
						}

						ctr = ctr+1;


						convertoToReadable(date3);
						String type=getType(msg);
						// The provider date is in milliseconds, and dividing by 1000 stores
						// seconds. getDate multiplies by 1000 again when formatting.
						chatModel newChat = new chatModel(msg,"other", "0", Long
								.parseLong(date3)/1000, "sms",
								"NA", "NA", "NA", type);
						SMSchats.add(newChat);	  
					}
				}


				Uri mSmsSentQueryUri = Uri.parse("content://sms/sent/");
				Cursor cursorS = getContentResolver()
						.query(mSmsSentQueryUri,
								new String[] { "*" }, query, queryArgs,
								null);
				startManagingCursor(cursorS);

				if (cursorS.getCount() > 0) {

					getDate(0);

					while (cursorS.moveToNext()) {
						String date4 = cursorS.getString(cursorS.getColumnIndex("date"));                                                                           

						String msg = cursorS.getString(cursorS.getColumnIndex("body") );                                                                           

						String dateReadable = convertoToReadable(date4);

						String type=getType(msg);
						// Sent messages are tagged "me" and incoming messages "other". Only sent
						// messages carry a readable date string here.
						chatModel newChat = new chatModel(msg,"me", dateReadable, Long
								.parseLong(date4)/1000, "sms",
								"NA", "NA", "NA", type);
						SMSchats.add(newChat);
					}
				}
			}
			catch(Exception e){}
		}

		// Inbox and sent messages are merged and then sorted by their seconds timestamp, so the
		// separators below come out in chronological order.
		Collections.sort(SMSchats,new Comparator<chatModel>(){
			@Override
			public int compare(chatModel c1, chatModel c2) {
				return c1.getTimestamp().compareTo(c2.getTimestamp());
			}

		});

		// insert a day separator before the first message of each day
		String currentDay = getDate(0);
		List<chatModel> temp = new ArrayList<chatModel>();
		for (int i=0; i<SMSchats.size(); i++){
			String date2 = SMSchats.get(i).getTimestamp().toString();

			if(!getDate(Long.parseLong(date2)).equalsIgnoreCase(currentDay)) {
				currentDay=getDate(Long.parseLong(date2));
				// The separator carries the timestamp both as its date text and as its timestamp,
				// so it sorts with the message that follows it.
				temp.add(new chatModel("","separator", ""+Long
						.parseLong(date2), Long
						.parseLong(date2), "sms",
						"NA", "NA", "NA", "text"));
			}

			temp.add(SMSchats.get(i));
		}

		SMSchats.clear();
		SMSchats.addAll(temp);

		// The result is appended to chats, not assigned, so anything already in chats stays ahead
		// of the SMS thread.
		chats.addAll(SMSchats);


		// close notification if necessary
		NotificationsDatabase nd = new NotificationsDatabase(getApplication());
		nd.init();
		Log.e("notificationdebug", "notificationdebug:delete at LOCAL Chat event ID..");
		// The notification key is the mobile string with only "OMT" removed. "LOCAL" and the ';'
		// separators are kept.
		nd.delete(databank.getInstance(getApplication()).getCurrentContact().getMobile().replace("OMT", ""));
	}

	
	public void showError(String issue) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		if (issue.equalsIgnoreCase("username")) {builder.setTitle("Please provide a username.");}
		else if(issue.equalsIgnoreCase("password")){builder.setTitle("Please provide your password.");}
		else if(issue.equalsIgnoreCase("failed")){builder.setTitle("Login failed.");}
		else if(issue.equalsIgnoreCase("invalid")){builder.setTitle("Invalid response.");}
		else if(issue.equalsIgnoreCase("network")){builder.setTitle("Network error.");}
		else{builder.setTitle(issue.toString());}

		builder.setCancelable(false)
		.setPositiveButton("Try Again",
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// The button refers to the field alert, which holds the dialog built in the most
				// recent call.
				alert.cancel();
			}
		});

		alert = builder.create();


		// The dialog is shown only while the activity is marked active. A failure in show() is
		// swallowed.
		if (UnknownNumberActivity.active){
			try{
				alert.show();
			}
			catch(Exception e){

			}
		}
	}
	private void sendOnlineMessage(String msg, String sender, String receiver) {

		hasSent = true;
		// Any pending get-older request on client2 is cancelled before sending.
		client2.cancelRequests(this,true);
		String query = msg;
		globalQuery=msg;

		messageSent = msg;

		String targetURL;
	
			targetURL = databank.getInstance(getApplication()).getApiURL() + "contacts/send_user_contact_message/"+sender+"/"+receiver+"/and/";
		RequestParams rp = new RequestParams();
		rp.add("SESSION",preferences.getString("sessionid", ""));
		rp.add("VERSION", databank.getInstance(getApplication()).getAPIVersion());		
		rp.add("MESSAGE", query);
			 
		// The timeout is in milliseconds.
		client.setTimeout(5000);
		
		sendStart = System.currentTimeMillis();
		clm.log(CircularLogManager.FILTER_INFO, "Sending message..", CircularLogManager.SENDMESSAGE_CODE, 0, 0L);
		

		client.post(targetURL, rp, new AsyncHttpResponseHandler() {	

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e){
				sendEnd = System.currentTimeMillis();
				String content = utils.Stringify(errorResponse);

				Log.e("SendOnlineMessage", "SendOnlineMessage:"+content);
				
				myAnimation.setVisibility(View.GONE);
				makeToast("Network error.");
				removeSendingBubbles();
				
				// On failure, the unsent text is restored into the input field so the user can
				// retry.
				gmess.setText(globalQuery);	
				clm.log(CircularLogManager.FILTER_WARNING, "Sending message..FAILED! Network error: "+content, CircularLogManager.SENDMESSAGE_CODE, 0, sendEnd-sendStart);

			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] resp) {
				globalQuery="";
				String response = utils.Stringify(resp);
				sendEnd = System.currentTimeMillis();

				Log.e("SendOnlineMessage", "SendOnlineMessage:"+response);
				
				hasSent = false;

				myAnimation.setVisibility(View.GONE);

				Log.e("SENDMSG RESPONSE:", "SendOnlineMessage:"+response);

				String status="failed";

				// status starts as "failed", so a body that does not parse, or that has no
				// response.status, is treated as a failure below.
				new LoginManager(UnknownNumberActivity.this);
				
					try {

						JSONObject json = new JSONObject(response);		

						status=json.getJSONObject("response").getString("status");
						// This call is made only so that it throws when "message" is missing. A
						// missing message therefore also routes to the error path, even if the
						// status was read.
						json.getJSONObject("response").getString("message");

					} catch (JSONException e) {
						// This assumes pd has been created. pd is null until it is assigned.
						pd.dismiss();
						showError("invalid");
						e.printStackTrace();
					}
					
				
				if(status.equalsIgnoreCase("success")){

					clm.log(CircularLogManager.FILTER_INFO, "Sending message..DONE!", CircularLogManager.SENDMESSAGE_CODE, 0, sendEnd-sendStart);
					
					// The pending bubble uses seconds, the same unit as the SMS entries, so it
					// sorts consistently with them.
					long unixTime = System.currentTimeMillis() / 1000L;

					// Earlier pending bubbles are removed first, so only the newest sent message
					// shows as pending.
					removePendingChats();

					String type=getType(messageSent);

					chatModel newChat = new chatModel(messageSent,"mepending", ""+unixTime, unixTime, sendmode,
							"NA", "0","NA", type);
					chats.add(newChat);

					chatadapter.notifyDataSetChanged();

					chatList.setSelection(chats.size() - 1);

					
					performAPIGet();

				}

				// Statuses other than "success" or "failed" leave the sending bubbles in place.
				if(status.equalsIgnoreCase("failed")){

					removeSendingBubbles();
					clm.log(CircularLogManager.FILTER_WARNING, "Sending message..FAILED! Generic error.", CircularLogManager.SENDMESSAGE_CODE, 0, sendEnd-sendStart);
				}

			}

		});
	} 

	/**
	 * timeStamp is in seconds, and 0 yields the epoch date, not today. The date is formatted in
	 * the device's default time zone as dd-MM-yyyy.
	 */
	private String getDate(long timeStamp){

		DateFormat objFormatter;
		objFormatter = new SimpleDateFormat("dd-MM-yyyy");
		Calendar objCalendar = Calendar.getInstance();
		// timestamp is in seconds
		objCalendar.setTimeInMillis(timeStamp*1000);
		String result = objFormatter.format(objCalendar.getTime());
		objCalendar.clear();
		return result;

	}

	int seekTop;
	int seekRange;
	private void getMoreMessages() {
		// The "tracing" preference acts as a guard against re-entry. While it is "true", further
		// calls return immediately. Nothing here resets it, including on failure.
		if(!preferences.getString("tracing", "").equalsIgnoreCase("true")){

			editor.putString("tracing", "true");
			editor.commit();
		}
		else{return;}

		LoginManager lm = new LoginManager(UnknownNumberActivity.this);

		String targetURL;
		
		if (databank.getInstance(getApplication()).getMode().equalsIgnoreCase("IP")){
			// In IP mode, the paging window is encoded in the URL path as seekTop/seekRange with
			// the direction "older".
			targetURL = databank.getInstance(getApplication()).getApiURL() + "contacts/user_contact_messages_list/"+lm.getUsername()+"/"+databank.getInstance(getApplication()).getCurrentContact().getUserName()+"/"+seekTop+"/"+seekRange+"/older/and/";
		}
		else{
			targetURL = databank.getInstance(getApplication()).getApiURL() + "chatmore.php";
		}
			
		Log.e("GETOLDERCHATS", "GETOLDERCHATS.url:"+targetURL);
		Log.e("GETOLDERCHATS", "GETOLDERCHATS.edge:"+edge);
		Log.e("GETOLDERCHATS", "GETOLDERCHATS.seekTop:"+seekTop);

		RequestParams rp = new RequestParams();
		rp.add("SESSION",preferences.getString("sessionid", ""));
		rp.add("VERSION", databank.getInstance(getApplication()).getAPIVersion());		

		Log.e("GETMORE POSTURL:", targetURL);
		client2.setTimeout(5000);			

		getMoreStart = System.currentTimeMillis();
		clm.log(CircularLogManager.FILTER_INFO, "Getting older messages..", CircularLogManager.GETOLDERMESSAGES_CODE, 0, 0L);
		
		
		client2.post(targetURL, rp, new AsyncHttpResponseHandler() {


			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e){
				String content = utils.Stringify(errorResponse);
				getMoreEnd = System.currentTimeMillis();
				myAnimation.setVisibility(View.GONE);
				Log.e("error", "GETMOREMESSAGES.error:"+content);
				clm.log(CircularLogManager.FILTER_WARNING, "Getting older messages..FAILED! Network error: "+content, CircularLogManager.GETOLDERMESSAGES_CODE, 0, getMoreEnd-getMoreStart);
				
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] resp) {


				String response = utils.Stringify(resp);
				// maxed is a Boolean that starts as null, and unboxing it here throws unless it
				// has been assigned beforehand.
				if (!maxed){

					if (isHoneycomb()) {
						// From Honeycomb on, AsyncTask.execute runs tasks serially, so the thread
						// pool executor is used to run this task in parallel.
						new GetMoreMessagesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, response);
					} else {
						new GetMoreMessagesTask().execute(response);
					}

				}
			}

		});
	} 

	Boolean maxed;
}
