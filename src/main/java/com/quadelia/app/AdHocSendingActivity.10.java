package com.quadelia.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.quadelia.database.LoginManager;
import com.quadelia.database.NotificationsDatabase;
import com.quadelia.models.chatModel;
import com.quadelia.singletons.databank;
import com.quadelia.utilities.CircularLogManager;
import com.quadelia.utilities.Log;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class AdHocSendingActivity extends Activity{

	ProgressDialog batchprogress;
	List<chatModel> chats = 		new ArrayList<chatModel>();
	private List<chatModel> RPchats = 		new ArrayList<chatModel>();
	String popupindex = "";
	String popuptext = "";
	String pageSession = "";
	String edge = "";
	
	
	// Reloads the chat view when an SMS arrives

	public class SMSListener extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// An arriving SMS reloads the thread: REG contacts read the database again, other
			// contacts re-read the SMS store after 5 seconds.
			if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")){
				chats.clear();
				if(userType.equalsIgnoreCase("REG")){
					// From Honeycomb onward execute() runs tasks one at a time, so the thread pool
					// is chosen to let this load run alongside other tasks.
					if (isHoneycomb()) new GetChatsFromDatabase().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});
					else new GetChatsFromDatabase().execute(new String[]{""});
				}
				else{
					Handler handler = new Handler(); 
					handler.postDelayed(new Runnable() { 
						public void run() {
							generateSMSThread();
							drawChatList("normal");
						} 
					}, 5000); 
				}
				if(intent.getAction().equals("android.provider.Telephony.SMS_SENT")){
					chats.clear();
					if(userType.equalsIgnoreCase("REG")){
						generateOMTThread();
						pubnubCallback();
					}
					else{
						Handler handler = new Handler(); 
						handler.postDelayed(new Runnable() { 
							public void run() {
								generateThread();
								drawChatList("normal");
							} 
						}, 5000); 
					}
				}
			}
		}
		private SharedPreferences preferences;

	}
	public class SMSDeliveredListener extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {}
		private SharedPreferences preferences;

	}

	/*---------------------------------------------------------------*/
	/*												GROUP SEND PROGRESS							       		*/
	/*---------------------------------------------------------------*/
	public class PopUpListener extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.e("smsbatchsender", "smsbatchsender.popupListener:"+intent.getAction());
			if(intent.getAction().equalsIgnoreCase("OMT.SMSGROUP.DONE")){
				try {
					Handler handler = new Handler(); 
					// The dialog closes 3 seconds after the group send is done, so the last
					// progress lines stay readable; if it is already gone, the error is ignored.
					handler.postDelayed(new Runnable() { 
						public void run() {
							try {
								batchprogress.dismiss();
							} catch (Exception e) {
							}
						} 
					}, 3000); 
				} catch (Exception e) {
				}
			}
			if(intent.getAction().equalsIgnoreCase("OMT.SMSGROUP.PROGRESS")){
				popupindex = intent.getStringExtra("index");
				// Progress lines build up in popuptext and the dialog shows the whole log so far,
				// not just the newest line.
				popuptext = popuptext + intent.getStringExtra("text") + "\n";
				runOnUiThread(new Runnable() {
					public void run() {
						try {
							batchprogress.setMessage(popuptext);
						} catch (Exception e) {
						}
					}
				});
			}
			if(intent.getAction().equalsIgnoreCase("OMT.SMSGROUP.FINISH")){
				Intent intentf = new Intent(AdHocSendingActivity.this, ContactsTabsActivity.class);
				// Opening the contacts tabs with CLEAR_TASK replaces this whole task, so Back
				// cannot return to the finished send screen.
				intentf.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				intentf.putExtra("MODE", "groupsendfinished");
				startActivity(intentf);
				overridePendingTransition(R.anim.leftorightend, R.anim.rightoleftend);
				finish();
			}
		}
	}
	
	/*---------------------------------------------------------------*/
	/*												CHAT VIEW ADAPTER							       		*/
	/*---------------------------------------------------------------*/
	int hasInit;

	int seekTop,seekBottom;
	int chatlistposition;
	chatModel thischatG;
	String userType;
	private class chatAdapter extends ArrayAdapter{
		// chatAdapter <> constructor
		public chatAdapter() { super(AdHocSendingActivity.this, R.layout.chatexp, chats);}

		// chatAdapter <> <> return view of chats
		public android.view.View getView(int position, android.view.View convertView, android.view.ViewGroup parent) {
			View chatrowview = convertView;
			chatModel thischat;
			try{
				// chatlistposition and thischatG hold the last row drawn, not the row the user
				// selected.
				chatlistposition = position;
				thischat = chats.get(position);
				thischatG = chats.get(position);
				Log.e("LISTVIEW POSITION:","CHATVIEW.position:"+seekTop+" of "+thischat.getMid() );
				// hasInit counts how many times row 0 has been drawn, which happens on each full
				// redraw of the list.
				if(position==0)hasInit++;
				if(chatrowview == null) chatrowview = getLayoutInflater().inflate(R.layout.chatexp, parent, false);
			}catch(Exception e){
				// If the position is out of range, the old convertView is returned unchanged.
				return convertView;
			}
			try{
				TextView 		messageView = 	(TextView) 			chatrowview.findViewById(R.id.message_text);
				TextView 		nameView = 		(TextView) 			chatrowview.findViewById(R.id.textView1);
				TextView 		nameView2 = 	(TextView) 			chatrowview.findViewById(R.id.textView2);
				ImageView 		photoView = 	(ImageView) 		chatrowview.findViewById(R.id.photo);
				RelativeLayout 	layout = 		(RelativeLayout) 	chatrowview.findViewById(R.id.chatrowlayout);
				RelativeLayout 	chatbubble = 	(RelativeLayout) 	chatrowview.findViewById(R.id.chatbubble);
				LinearLayout 	linearlayout = 	(LinearLayout) 		chatrowview.findViewById(R.id.chatrowlayoutholder);
				LinearLayout 	omtview = 		(LinearLayout) 		chatrowview.findViewById(R.id.chatparent);
				LinearLayout 	viewseparator = (LinearLayout) 		chatrowview.findViewById(R.id.separator);
				TextView 		dateseparator = (TextView) 			chatrowview.findViewById(R.id.dateseparator);
				String thismsg=thischat.getMessage();
				
				photoView.setVisibility(View.GONE);	
				try {
					// Messages for a REG contact are treated as HTML and shown as plain text.
					if(databank.getInstance(getApplication()).getCurrentContact().getType().equalsIgnoreCase("REG")){
						thismsg=Html.fromHtml(thismsg).toString();	
					}
					Log.e("READSTATUS", "READSTATUS:"+thischat.getReadstatus());
					Log.e("READSTATUS", "READSTATUS.message:"+thischat.getMessage());

					// The readstatus "1" means Seen; every other value shows Sent.
					if (thischat.getReadstatus().equalsIgnoreCase("1")) {
						nameView2.setText("Seen");
					}else nameView2.setText("Sent");

					if(thischat.getOwner().equalsIgnoreCase(myusername)||thischat.getOwner().equalsIgnoreCase("me")){
						// Is omt message? show read status
						if(thischat.getVia().equalsIgnoreCase("omt")){
							messageView.setText(thismsg);
							nameView2.setVisibility(View.VISIBLE);
						}
						// hide read status
						else {							
							messageView.setText(thismsg);	
							nameView2.setVisibility(View.GONE);							
						}
					}
					else{
						messageView.setText(thismsg);	
						nameView2.setVisibility(View.GONE);
					}
				} catch (Exception e) {
					e.printStackTrace();
					thismsg=thischat.getMessage();
					messageView.setText(thismsg);
				}
				nameView.setText(thischat.getDate());
				dateseparator.setText(thischat.getDate());	

				Display display = getWindowManager().getDefaultDisplay();
				DisplayMetrics outMetrics = new DisplayMetrics (); 
				display.getMetrics(outMetrics);

				float dpWidth  = outMetrics.widthPixels;

				// The bubble text is held to 70% of the screen width in pixels; on a 1080-pixel
				// screen that is 756.
				messageView.setMaxWidth((int)((int)(dpWidth)*.7) );

				// Rows whose owner is neither the user, "me" nor "mepending" are drawn as
				// incoming, on the left.
				if(!thischat.getOwner().equalsIgnoreCase(myusername)&&!thischat.getOwner().equalsIgnoreCase("me")&&!thischat.getOwner().equalsIgnoreCase("mepending")){
					// Removing and adding the view again moves it to the end of omtview, so the
					// date follows the bubble.
					omtview.removeView(nameView);
					omtview.addView(nameView);
					layout.setBackgroundResource(R.drawable.bubble1);
					linearlayout.setGravity(Gravity.LEFT);
					chatbubble.setGravity(Gravity.LEFT);
					omtview.setGravity(Gravity.LEFT);
					messageView.setTextColor(Color.parseColor("#744566"));	
					nameView.setTextColor(Color.parseColor("#aaaaaa"));
					nameView.setGravity(Gravity.RIGHT);
					messageView.setGravity(Gravity.LEFT);
					ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) nameView.getLayoutParams();
					params.leftMargin = -20;
					nameView.setLayoutParams(params);

					if(thischat.getVia().equalsIgnoreCase("sms"))layout.setBackgroundResource(R.drawable.bubble1sim);
					if(thischat.getVia().equalsIgnoreCase("omt"))layout.setBackgroundResource(R.drawable.bubble1omt);


				}else{
					omtview.removeView(chatbubble);
					omtview.addView(chatbubble);
					layout.setBackgroundResource(R.drawable.bubble2);
					linearlayout.setGravity(Gravity.RIGHT);
					chatbubble.setGravity(Gravity.RIGHT);
					omtview.setGravity(Gravity.RIGHT);
					messageView.setTextColor(Color.parseColor("#744566"));
					nameView.setTextColor(Color.parseColor("#aaaaaa"));
					nameView.setGravity(Gravity.LEFT);
					messageView.setGravity(Gravity.LEFT);
					ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) nameView.getLayoutParams();
					params.rightMargin = -20;
					nameView.setLayoutParams(params);
					
					if(thischat.getVia().equalsIgnoreCase("sms"))layout.setBackgroundResource(R.drawable.bubble2sim);
					if(thischat.getVia().equalsIgnoreCase("omt"))layout.setBackgroundResource(R.drawable.bubble2omt);
					if(thischat.getVia().equalsIgnoreCase("bub")) {
						layout.setBackgroundResource(R.drawable.bubble2);
						ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) nameView.getLayoutParams();
						params.leftMargin = 3;
						params.rightMargin = 3;
						nameView.setLayoutParams(params);
					}

				}
				viewseparator.setVisibility(View.GONE);
				omtview.setVisibility(View.VISIBLE);				
				if(thischat.getOwner()=="separator"){
					viewseparator.setVisibility(View.VISIBLE);
					omtview.setVisibility(View.GONE);
				}

				return chatrowview;
			}catch(Exception e){
				try {
					// Any error while binding a row leaves the screen through onBackPressed.
					onBackPressed();
					return chatrowview;
				} catch (Exception e2) {
					return convertView;
				}
			}
		}
		public void publish() {
		}
	}
	/*---------------------------------------------------------------*/
	/*														RESPONSEPROCESSOR							        	 */
	/*---------------------------------------------------------------*/
	CircularLogManager clm;
	Boolean hasFetched;
	String myusername;
	
	long getStart, getEnd;
	
	class ResponseProcessor extends AsyncTask<String, Void, String>{
		String session="";

		@Override
		protected String doInBackground(String... params) {
			try{
			

				CancelNotification(AdHocSendingActivity.this, 1);
				getEnd = System.currentTimeMillis();
				// params[0] is the raw server response body; this task never performs the request
				// itself.
				String response  = params[0];
				Log.e("GET MESSAGES RESPONSE:", "GET MESSAGES RESPONSE: "+response);
				// Both values start as "failed" and empty, so a response that cannot be parsed
				// falls through to the last branch, which only merges the device SMS thread.
				String status = "failed", message="";
				JSONArray contacts = null;


				new LoginManager(AdHocSendingActivity.this);

				try {
					JSONObject obj = new JSONObject(response);
					status 	= obj.getJSONObject("response").getString("status");
					message = obj.getJSONObject("response").getString("message");
				

				} catch (org.json.JSONException e) {
					try{
						showError("invalid");
					}catch(Exception ex){
					}
					e.printStackTrace();
				}


				// An expired session is handed to databank for revalidation and no chat list is
				// built from this response.
				if(status.equalsIgnoreCase("failed") && message.equalsIgnoreCase("Session validation failed")){
					databank.getInstance(getApplication()).validateSession(AdHocSendingActivity.this);
					clm.log(clm.FILTER_WARNING, "Getting conversation messages..FAILED! Session invalid.", clm.GETMESSAGES_CODE, 0, (getEnd-getStart));
					
				}
				
				else if(status.equalsIgnoreCase("failed") && message.equalsIgnoreCase("Invalid version")){
					checkAppVersion(AdHocSendingActivity.this); 
					clm.log(clm.FILTER_WARNING, "Getting conversation messages..FAILED! Invalid version.", clm.GETMESSAGES_CODE, 0, (getEnd-getStart));
					}
				
				else if(status.equalsIgnoreCase("success")){
					clm.log(clm.FILTER_INFO, "Getting conversation messages..DONE!", clm.GETMESSAGES_CODE, 0, (getEnd-getStart));

					clm.log(clm.FILTER_INFO, "Processing conversations..", clm.GETMESSAGES_CODE, 1, 0);
					getStart = System.currentTimeMillis();
					
					// skip the refresh while a message is being sent
					if(!isSomethingSending()){
						NotificationsDatabase nd = new NotificationsDatabase(AdHocSendingActivity.this.getApplication());
						nd.init();
						Log.e("notificationdebug", "notificationdebug:getRecentMessages();delete..");
						// Notifications for the current contact are deleted before the messages
						// are rebuilt, because opening the thread counts as having seen them.
						nd.delete(databank.getInstance(getApplication()).getCurrentContact().getID());
						
						try {
							JSONObject obj = new JSONObject(response);
							contacts = obj.getJSONArray("data");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// getDate(0) is the starting day, so the first message always gets a
						// separator unless it falls on that day.
						String currentDay=getDate(0);
						RPchats.clear();
						for (int i = 0; i < contacts.length(); i++) {
							try {
								// seekTop only moves down and seekBottom only moves up, using the
								// first and last message_id in the array, so together they span
								// every id fetched so far.
								Integer x = Integer.parseInt(contacts.getJSONObject(0).getString("message_id"));
									if(seekTop>x)seekTop=x;
								x = Integer.parseInt(contacts.getJSONObject((contacts.length()-1)).getString("message_id"));
									if(seekBottom<x)seekBottom=x;
								String 	owner 	= 	contacts.getJSONObject(i).getString("user_name");
								String 	msg 	= 	contacts.getJSONObject(i).getString("content");
								String 	time 	= 	contacts.getJSONObject(i).getString("sent_on");
								String 	mid 	= 	contacts.getJSONObject(i).getString("message_id");
									edge = contacts.getJSONObject(0).getString("message_id");
								String 	stat 	= 	contacts.getJSONObject(i).getString("status");
								String 	rt 		= 	contacts.getJSONObject(i).getString("readtime");
								// insert a date separator whenever the day changes
								if (!getDate(Long.parseLong(time)).equalsIgnoreCase(currentDay)) {
									currentDay = getDate(Long.parseLong(time));
									// Separator rows use "separator" as owner and carry the same
									// timestamp as the message after them, so after the stable
									// sort they stay directly before it.
									RPchats.add(new chatModel("",
											"separator", time,
											Long.valueOf(Long.parseLong(time)),"sep",
											"NA","NA","NA","text"));
								}
								String msgtype = getType(msg);
								
								// Server messages are tagged "omt"; the adapter uses this tag to
								// show the read status and pick the omt bubble.
								RPchats.add(new chatModel(msg, owner, "0",Long.valueOf(Long.parseLong(time)),"omt", mid, stat, rt, msgtype));
							} catch (JSONException e) {
								e.printStackTrace();
							}
							
						}
						Log.e("CHATMANAGER", "CHATMANAGER:response.size:"+chats.size());
						
						try {
							// Device SMS for the thread are merged into the same list; if reading
							// them throws, only the server messages are shown.
							RPchats.addAll(getSMSThread());
						} catch (Exception e) {
							Log.e("SMSTHREAD", "SMSTHREAD:"+e.getMessage());
						}
					
						Log.e("CHATMANAGER", "CHATMANAGER:plusSMS.size:"+chats.size());
						
						// Collections.sort is stable, so rows with equal timestamps keep their
						// insertion order.
						Collections.sort(RPchats, new Comparator<chatModel>() {
						    @Override
						    public int compare(final chatModel object1, final chatModel object2) {
						        return object1.getTimestamp().compareTo(object2.getTimestamp());
						    }
						} );
						
						// seekTop is the lowest message_id seen, passed to verifyRead as a string.
						verifyRead(seekTop+"");
					}

				}

				else{
					Log.e("CHATMANAGER", "CHATMANAGER:response.size:"+chats.size());

					try {
						RPchats.addAll(getSMSThread());
					} catch (Exception e) {
						Log.e("SMSTHREAD", "SMSTHREAD:"+e.getMessage());
					}
					Log.e("CHATMANAGER", "CHATMANAGER:plusSMS.size:"+chats.size());
					
					Collections.sort(RPchats, new Comparator<chatModel>() {
					    @Override
					    public int compare(final chatModel object1, final chatModel object2) {
					        return object1.getTimestamp().compareTo(object2.getTimestamp());
					    }
					} );


				}
			} catch(Exception e){
				
			}
			return "";
		}
		
		
		@Override
		protected void onPreExecute() {
			// The session is captured on the UI thread before the background work starts, so the
			// comparison in onPostExecute sees the value from when this task began.
			session = pageSession;
		}
		
		@Override
		protected void onPostExecute(String result) {
			// ignore results that belong to an older page session
			if(session.equalsIgnoreCase(pageSession)){
				// chats backs the adapter, so it is cleared and refilled only here on the UI
				// thread, never from doInBackground.
				chats.clear();
				chats.addAll(RPchats);
							getStart = System.currentTimeMillis();
				drawChatList("normal");
				hasFetched = true;
							getEnd = System.currentTimeMillis();
							getEnd = System.currentTimeMillis();
							clm.log(clm.FILTER_INFO, "Processing conversations..DONE!", clm.GETMESSAGES_CODE, 1, (getEnd-getStart));
				hasGetMessage = true;
			}
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}
		
	}

	Boolean hasGetMessage = false;
}
