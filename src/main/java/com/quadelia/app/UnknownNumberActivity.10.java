package com.quadelia.app;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.quadelia.database.ChatDatabase;
import com.quadelia.database.LoginManager;
import com.quadelia.database.NotificationsDatabase;
import com.quadelia.models.chatModel;
import com.quadelia.singletons.databank;
import com.quadelia.utilities.CircularLogManager;
import com.quadelia.utilities.Log;
import com.quadelia.utilities.SimpleGestureFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class UnknownNumberActivity extends Activity implements SimpleGestureFilter.SimpleGestureListener
{

	List<chatModel> chats = new ArrayList<chatModel>();
	private List<chatModel> RPchats = new ArrayList<chatModel>();

	ChatDatabase cm;

	String myusername;
	CircularLogManager clm;
	long getStart;
	long getEnd;
	String userType;
	int chatlistposition;
	Boolean hasFetched;
	chatModel thischatG;
	String pageSession="";
	LoginManager lm;

	int seekTop;
	int seekBottom;
	int hasInit;
	String edge = "";

	Boolean hasGetMessage = false;

	/**
	 * Parses a get-messages response off the UI thread into RPchats; onPostExecute copies RPchats
	 * into chats only if the page session is unchanged since onPreExecute.
	 */
	class ResponseProcessor extends AsyncTask<String, Void, String>
	{

		String session = "";

		@Override
		protected String doInBackground(String... params)
		{

			try {

				// doInBackground runs on a worker thread, so everything here must avoid touching
				// views directly.
				CancelNotification(UnknownNumberActivity.this, 1);

				getEnd = System.currentTimeMillis();

				String response = params[0];

				Log.e("GET MESSAGES RESPONSE:", "GET MESSAGES RESPONSE: " + response);

				JSONArray array = null;

				// Defaults to "failed" with an empty message, so an unparsable response matches
				// none of the failed branches and falls to the final else.
				String status = "failed";
				String message = "";

				LoginManager mLoginManager = new LoginManager(UnknownNumberActivity.this);
				try {
					JSONObject js = new JSONObject(response);

					JSONObject res = js.getJSONObject("response");
					status = res.getString("status");
					message = res.getString("message");

				} catch (JSONException e1) {

					try {
						showError("invalid");
					} catch (Exception e) {
					}
					
					e1.printStackTrace();
				}

				// Both the status and the exact message text must match; any other failure message
				// goes to the final else, which only merges SMS into RPchats.
				if (status.equalsIgnoreCase("failed") && message.equalsIgnoreCase("Session validation failed")) {

					databank.getInstance(getApplication()).validateSession(UnknownNumberActivity.this);

					clm.log(clm.FILTER_WARNING, "Getting conversation messages..FAILED! Session invalid.",
							clm.GETMESSAGES_CODE, 0, (getEnd - getStart));

				} else if (status.equalsIgnoreCase("failed") && message.equalsIgnoreCase("Invalid version")) {
					checkAppVersion(UnknownNumberActivity.this);
					clm.log(clm.FILTER_WARNING, "Getting conversation messages..FAILED! Invalid version.",
							clm.GETMESSAGES_CODE, 0, (getEnd - getStart));
				} else if (status.equalsIgnoreCase("success")) {
					clm.log(clm.FILTER_INFO, "Getting conversation messages..DONE!", clm.GETMESSAGES_CODE, 0,
							(getEnd - getStart));

					clm.log(clm.FILTER_INFO, "Processing conversations..", clm.GETMESSAGES_CODE, 1, 0);
					getStart = System.currentTimeMillis();
					// While something is sending, the server data is skipped and RPchats keeps its
					// previous contents.
					if (isSomethingSending()) {

					} else {

						// this is for notification
						NotificationsDatabase nd = new NotificationsDatabase(getApplication());
						nd.init();
						Log.e("notificationdebug","notificationdebug:getRecentMessages();delete..");
						// Clears stored notifications for the open contact before its messages are
						// rebuilt.
						nd.delete(databank.getInstance(getApplication()).getCurrentContact().getID());

						try {
							JSONObject js = new JSONObject(response);

							// If "data" is missing, array stays null and array.length() throws,
							// which the outer catch swallows, leaving RPchats as it was.
							array = js.getJSONArray("data");

						} catch (JSONException e) {
							e.printStackTrace();
						}

						// Starting from the day of timestamp 0 means the first message almost
						// always gets a separator row.
						String lastday = getDate(0);

						// Cleared only in this branch; the final else appends SMS rows to whatever
						// RPchats already holds.
						RPchats.clear();
						for (int i = 0; i < array.length(); i++) {

							try {

								// seekTop and seekBottom use the ids of the first and last array
								// entries, which assumes the server returns messages ordered by
								// id.
								Integer one = Integer.parseInt(array.getJSONObject(0).getString("message_id"));

								if (seekTop > one) {
									seekTop = one;
								}

								one = Integer.parseInt(array.getJSONObject(array.length() - 1).getString("message_id"));

								if (seekBottom < one) {
									seekBottom = one;
								}

								String noter = array.getJSONObject(i).getString("user_name");
								String msg = array.getJSONObject(i).getString("content");
								String date = array.getJSONObject(i).getString("sent_on");
								String id = array.getJSONObject(i).getString("message_id");
								// edge ends up as the id of the first entry; it is reassigned on
								// every pass to the same value.
								edge = array.getJSONObject(0).getString("message_id");
								String readstatus = array.getJSONObject(i).getString("status");
								String readtime = array.getJSONObject(i).getString("readtime");

								// insert a date separator whenever the day changes
								if (!getDate(Long.parseLong(date)).equalsIgnoreCase(lastday)) {
									lastday = getDate(Long.parseLong(date));
									// Separator rows use owner "separator" and the message's own
									// timestamp, so after the sort they stay just before that
									// day's first message.
									RPchats.add(new chatModel("", "separator", date, Long.parseLong(date), "sep",
											"NA", "NA", "NA", "text"));
								}

								String t = getType(msg);

								RPchats.add(new chatModel(msg, noter, "0", Long.parseLong(date), "omt", id, readstatus,
										readtime, t));

							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						Log.e("CHATMANAGER", "CHATMANAGER:response.size:" + chats.size());

						try {
							List<chatModel> plus = new ArrayList<chatModel>();

							plus = getSMSThread();

							RPchats.addAll(plus);
						} catch (Exception e) {
							Log.e("SMSTHREAD", "SMSTHREAD:" + e.getMessage());
						}

						Log.e("CHATMANAGER", "CHATMANAGER:plusSMS.size:" + chats.size());

						// Sorts by timestamp so server and SMS rows interleave by time; the sort
						// is stable, so a separator keeps its place before a message with the same
						// time.
						Collections.sort(RPchats, new Comparator<chatModel>()
						{

							@Override
							public int compare(chatModel object1, chatModel object2)
							{
								return (object1.getTimestamp()).compareTo(object2.getTimestamp());
							}
						});

						// Called with the lowest message id seen so far.
						verifyRead(seekTop + "");
					}

				} else {
					Log.e("CHATMANAGER", "CHATMANAGER:response.size:" + chats.size());

					try {
						List<chatModel> plus = new ArrayList<chatModel>();

						plus = getSMSThread();

						RPchats.addAll(plus);
					} catch (Exception e) {
						Log.e("SMSTHREAD", "SMSTHREAD:" + e.getMessage());
					}

					Log.e("CHATMANAGER", "CHATMANAGER:plusSMS.size:" + chats.size());

					Collections.sort(RPchats, new Comparator<chatModel>()
					{

						@Override
						public int compare(chatModel object1, chatModel object2)
						{
							return (object1.getTimestamp()).compareTo(object2.getTimestamp());
						}
					});
				}

			}

			catch (Exception e) {
			}

			return "";

		}

		/**
		 * Runs on the UI thread; this is where chats, which backs the list adapter, is changed.
		 */
		protected void onPostExecute(String msg)
		{

			// only apply results that belong to the current page session
			if (session.equalsIgnoreCase(pageSession)) {
				chats.clear();
				chats.addAll(RPchats);

				getStart = System.currentTimeMillis();
				drawChatList("normal");
				hasFetched = true;
				getEnd = System.currentTimeMillis();

				// Ignore the duplicate; only the second assignment matters for the logged
				// duration.
				getEnd = System.currentTimeMillis();

				clm.log(clm.FILTER_INFO, "Processing conversations..DONE!", clm.GETMESSAGES_CODE, 1,
						(getEnd - getStart));

				hasGetMessage = true;
			}

		}

		@Override
		protected void onPreExecute()
		{

			session = pageSession;

		}

		@Override
		protected void onProgressUpdate(Void... values)
		{
		}
	}

	/**
	 * On an incoming SMS, rebuilds the thread: registered users reload from the database, others
	 * regenerate the SMS thread after a delay.
	 */
	public class SMSListener extends BroadcastReceiver
	{
		private SharedPreferences preferences;

		public void onReceive(Context context, Intent intent)
		{

			if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {

				// chats is cleared at once, so the list stays empty until the reload or the
				// delayed redraw runs.
				chats.clear();
				if (userType.equalsIgnoreCase("REG")) {

					// On Honeycomb and later, AsyncTask.execute is serial; using the thread pool
					// lets this run alongside other tasks.
					if (isHoneycomb()) {
						new GetChatsFromDatabase().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
					} else {
						new GetChatsFromDatabase().execute("");
					}

				} else {
					// Regenerate the thread after a 5 second delay
					Handler handler = new Handler();
					// The 5000 ms delay gives the new SMS time to be written before
					// generateSMSThread reads it.
					handler.postDelayed(new Runnable()
					{
						public void run()
						{
							generateSMSThread();
							drawChatList("normal");
						}
					}, 5000);

				}
				// Nested inside the SMS_RECEIVED check, so this is only reached when the action is
				// SMS_RECEIVED.
				if (intent.getAction().equals("android.provider.Telephony.SMS_SENT")) {
					chats.clear();
					if (userType.equalsIgnoreCase("REG")) {
						generateOMTThread();
						pubnubCallback();
					} else {
						// Regenerate the thread after a 5 second delay
						Handler handler = new Handler();
						handler.postDelayed(new Runnable()
						{
							public void run()
							{
								generateThread();
								drawChatList("normal");
							}
						}, 5000);
					}
				}

			}
		}
	};

	public class SMSDeliveredListener extends BroadcastReceiver
	{

		private SharedPreferences preferences;

		public void onReceive(Context context, Intent intent)
		{

		}
	};

	/**
	 * Writes the current chats list for this user and contact to the chat database off the UI
	 * thread; errors are ignored.
	 */
	private class ChatDatabaseUpdater extends AsyncTask<String, Void, String>
	{

		String session = "";

		@Override
		protected String doInBackground(String... params)
		{

			try {

				cm.update(lm.getUsername(),
						databank.getInstance(getApplication()).getCurrentContact().getUserName(), chats);

			} catch (Exception e) {
			}

			return "";

		}

		protected void onPostExecute(String msg)
		{

		}

		@Override
		protected void onPreExecute()
		{

			session = pageSession;

		}

		@Override
		protected void onProgressUpdate(Void... values)
		{
		}
	}

	/**
	 * List adapter over chats; each row is either a date separator or a chat bubble aligned by
	 * owner.
	 */
	private class chatAdapter extends ArrayAdapter
	{

		public chatAdapter()
		{
			// Passes chats itself, so the adapter sees every change to that list.
			super(UnknownNumberActivity.this, R.layout.chatexp, chats);

		}

		public void publish()
		{
		}

		@Override
		public View getView(int position, View v, ViewGroup parent)
		{

			chatModel thischat = null;

			View row = v;
			try {

				chatlistposition = position;

				thischat = chats.get(position);

				thischatG = chats.get(position);

				Log.e("LISTVIEW POSITION:",
						"CHATVIEW.position:" + seekTop + " of " + thischat.getMid());

				// hasInit counts how many times row 0 has been bound.
				if (position == 0) {
					hasInit++;
				}

				// Rows are recycled, so every view property set below must be set for both
				// branches to avoid stale state from an earlier row.
				if (row == null) {

					LayoutInflater inflater = getLayoutInflater();
					row = inflater.inflate(R.layout.chatexp, parent, false);

				}

				try {

					TextView tv = (TextView) row.findViewById(R.id.message_text);

					TextView date = (TextView) row.findViewById(R.id.textView1);

					TextView stat = (TextView) row.findViewById(R.id.textView2);

					ImageView photo = (ImageView) row.findViewById(R.id.photo);
					photo.setVisibility(View.GONE);

					RelativeLayout chatrowlayout = (RelativeLayout) row.findViewById(R.id.chatrowlayout);

					RelativeLayout chatbubble = (RelativeLayout) row.findViewById(R.id.chatbubble);

					LinearLayout chatrowlayoutholder = (LinearLayout) row
							.findViewById(R.id.chatrowlayoutholder);

					LinearLayout chatrowlayoutholder2 = (LinearLayout) row.findViewById(R.id.chatparent);

					LinearLayout separatorholder = (LinearLayout) row.findViewById(R.id.separator);

					TextView datesep = (TextView) row.findViewById(R.id.dateseparator);

					
					String thismsg = thischat.getMessage();

					try {
						String curuser = (databank.getInstance(getApplication()).getCurrentContact()
								.getType());

						// For REG contacts the message is treated as HTML and reduced to plain
						// text.
						if (curuser.equalsIgnoreCase("REG")) {
							CharSequence cc = Html.fromHtml(thismsg);

							thismsg = cc.toString();
						}

						Log.e("READSTATUS", "READSTATUS:" + thischat.getReadstatus());
						Log.e("READSTATUS", "READSTATUS.message:" + thischat.getMessage());
						// Read status "1" shows Seen; any other value shows Sent.
						if (thischat.getReadstatus().equalsIgnoreCase("1")) {
							stat.setText("Seen");
						} else {
							stat.setText("Sent");
						}

						if (thischat.getOwner().equalsIgnoreCase(myusername)
								|| thischat.getOwner().equalsIgnoreCase("me")) {
							if (thischat.getVia().equalsIgnoreCase("omt")) {
								tv.setText(thismsg);

								stat.setVisibility(View.VISIBLE);
							} else {
								tv.setText(thismsg);
								stat.setVisibility(View.GONE);
							}
						} else {
							tv.setText(thismsg);
							stat.setVisibility(View.GONE);
						}

					} catch (Exception e) {
						e.printStackTrace();
						String alias = thischat.getMessage();

						tv.setText((alias));

					}

					date.setText((thischat.getDate()));
					datesep.setText((thischat.getDate()));

					Display display = getWindowManager().getDefaultDisplay();
					DisplayMetrics outMetrics = new DisplayMetrics();
					display.getMetrics(outMetrics);

					float dpHeight = outMetrics.heightPixels;
					float dpWidth = outMetrics.widthPixels;

					// Caps bubble text at 70% of screen width, for example 756 px on a 1080 px
					// wide screen.
					tv.setMaxWidth((int) (dpWidth * 0.7));

					

					// "mepending" counts as the user's own message for layout but not for the
					// Seen/Sent label above.
					if (thischat.getOwner().equalsIgnoreCase(myusername)
							|| thischat.getOwner().equalsIgnoreCase("me")
							|| thischat.getOwner().equalsIgnoreCase("mepending"))

					{
						// Removing then re-adding moves the bubble to the end of the parent, so
						// its order is fixed regardless of how a recycled row was left.
						chatrowlayoutholder2.removeView(chatbubble);
						chatrowlayoutholder2.addView(chatbubble);

						chatrowlayout.setBackgroundResource(R.drawable.bubble2);

						// 5 is Gravity.RIGHT and 3 below is Gravity.LEFT.
						chatrowlayoutholder.setGravity(5);
						chatbubble.setGravity(5);

						chatrowlayoutholder2.setGravity(5);

						tv.setTextColor(Color.parseColor("#744566"));
						date.setTextColor(Color.parseColor("#aaaaaa"));
						date.setGravity(Gravity.LEFT);
						ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) date
								.getLayoutParams();
						// Negative margin pulls the date toward the bubble; a recycled row keeps
						// this margin unless it is reset.
						marginParams.rightMargin = -20;
						date.setLayoutParams(marginParams);

						tv.setGravity(Gravity.LEFT);

						if (thischat.getVia().equalsIgnoreCase("sms")) {
							chatrowlayout.setBackgroundResource(R.drawable.bubble2sim);
						}
						if (thischat.getVia().equalsIgnoreCase("omt")) {
							chatrowlayout.setBackgroundResource(R.drawable.bubble2omt);
						}
						if (thischat.getVia().equalsIgnoreCase("bub")) {
							chatrowlayout.setBackgroundResource(R.drawable.bubble2);

							marginParams.leftMargin = 3;
							marginParams.rightMargin = 3;
							date.setLayoutParams(marginParams);

						}

					} else {

						// For incoming messages the date view is moved to the end instead of the
						// bubble.
						chatrowlayoutholder2.removeView(date);

						chatrowlayoutholder2.addView(date);

						chatrowlayout.setBackgroundResource(R.drawable.bubble1);

						chatrowlayoutholder.setGravity(3);
						chatbubble.setGravity(3);
						chatrowlayoutholder2.setGravity(3);
						tv.setTextColor(Color.parseColor("#744566"));
						date.setTextColor(Color.parseColor("#aaaaaa"));
						date.setGravity(Gravity.RIGHT);
						ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) date
								.getLayoutParams();
						marginParams.leftMargin = -20;
						date.setLayoutParams(marginParams);
						tv.setGravity(Gravity.LEFT);

						if (thischat.getVia().equalsIgnoreCase("sms")) {
							chatrowlayout.setBackgroundResource(R.drawable.bubble1sim);
						}
						if (thischat.getVia().equalsIgnoreCase("omt")) {
							chatrowlayout.setBackgroundResource(R.drawable.bubble1omt);
						}
					}

					// Reset first so a recycled row that was a separator shows as a chat row
					// again.
					separatorholder.setVisibility(View.GONE);
					chatrowlayoutholder2.setVisibility(View.VISIBLE);
					if ("separator".equals(thischat.getOwner())) {
						separatorholder.setVisibility(View.VISIBLE);
						chatrowlayoutholder2.setVisibility(View.GONE);

					}

				} catch (Exception e) {

					try {
						// Any error building the row closes the screen; if that fails too, the
						// original convertView is returned.
						onBackPressed();
					} catch (Exception eu) {
						row = v;
					}

				}
			} catch (Exception e) {

			}

			return row;
		}

	}

}
