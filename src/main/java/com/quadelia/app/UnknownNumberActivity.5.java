package com.quadelia.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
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
import com.quadelia.models.chatModel;
import com.quadelia.singletons.databank;
import com.quadelia.utilities.CircularLogManager;
import com.quadelia.utilities.Log;
import com.quadelia.utilities.SimpleGestureFilter;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class UnknownNumberActivity extends Activity implements
		SimpleGestureFilter.SimpleGestureListener {

	List<chatModel> chats = new ArrayList<chatModel>();

	ArrayAdapter<chatModel> chatadapter;

	AlertDialog alert;

	static boolean active = false;

	private List<chatModel> pendingchats = new ArrayList<chatModel>();

	ChatDatabase cm;

	ProgressDialog pd;

	SharedPreferences preferences;

	databank utils = databank.getInstance(getApplication());

	ListView chatList;

	String globalQuery = "";

	int tried = 0;

	Runnable runnableF;

	Runnable runnable;

	Handler getHandlerF;

	Handler getHandler;

	long getRecentStart;

	long getRecentEnd;

	CircularLogManager clm;

	int seekBottom;

	int seekRange;

	ImageView myAnimation;

	Boolean hasSent;

	Boolean tooSoon;

	Boolean maxed;

	AsyncHttpClient client3;

	private void getRecentMessages() {
		this.runnable = new Runnable() {
			public void run() {
				UnknownNumberActivity.this.CancelNotification(
						UnknownNumberActivity.this, 1);
			}
		};
		// The notification with id 1 is cancelled after 3 s whether or not the request succeeds.
		this.getHandler.postDelayed(this.runnable, 3000L);

		
		LoginManager lm = new LoginManager(this);
		String targetURL;
		if ((databank.getInstance(getApplication()).getMode()
				.equalsIgnoreCase("IP"))) {
			// In "IP" mode, the paging window seekBottom/seekRange is encoded in the path and asks
			// for newer messages. Other modes post to a fixed script.
			targetURL = databank.getInstance(getApplication()).getApiURL()
					+ "contacts/user_contact_messages_list/" + lm.getUsername()
					+ "/"
					+ databank.getInstance(getApplication())
							.getCurrentContact().getUserName() + "/"
					+ this.seekBottom + "/" + this.seekRange + "/newer"
					+ "/and/";
		} else {
			targetURL = databank.getInstance(getApplication()).getApiURL()
					+ "recent.php";
		}
		RequestParams rp = new RequestParams();

		rp.add("SESSION", this.preferences.getString("sessionid", ""));
		rp.add("VERSION", databank.getInstance(getApplication())
				.getAPIVersion());
		Log.e("GETRECENT POSTURL:", "GETRECENT POSTURL:" + targetURL);

		// The 5000 ms timeout is applied to the shared client before each post.
		this.client3.setTimeout(5000);

		this.getRecentStart = System.currentTimeMillis();
		this.clm.log(CircularLogManager.FILTER_INFO,
				"Getting recent messages..",
				CircularLogManager.GETRECENTMESSAGE_CODE, 0, 0L);
		this.client3.post(targetURL, rp, new AsyncHttpResponseHandler() {
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				String response = UnknownNumberActivity.this.utils
						.Stringify(responseBody);
				// 8 is View.GONE, so the loading animation is hidden.
				UnknownNumberActivity.this.myAnimation.setVisibility(8);
				UnknownNumberActivity.this.tried += 1;
				UnknownNumberActivity.this.getRecentEnd = System
						.currentTimeMillis();
				UnknownNumberActivity.this.clm.log(
						CircularLogManager.FILTER_WARNING,
						"Getting recent messages..FAILED! Network error: "
								+ response,
						CircularLogManager.GETRECENTMESSAGE_CODE, 0,
						UnknownNumberActivity.this.getRecentEnd
								- UnknownNumberActivity.this.getRecentStart);

				UnknownNumberActivity.this.runnableF = new Runnable() {
					public void run() {
						UnknownNumberActivity.this.generateOMTThread();
					}
				};
				UnknownNumberActivity.this.getHandlerF
						.removeCallbacks(UnknownNumberActivity.this.runnableF);
				// tried counts failures across calls and is never reset here, so automatic retries
				// stop after the third failure. Each retry runs generateOMTThread after 5 s.
				if (UnknownNumberActivity.this.tried < 3) {
					UnknownNumberActivity.this.getHandlerF.postDelayed(
							UnknownNumberActivity.this.runnableF, 5000L);
				}
			}

			public void onSuccess(int statusCode, Header[] headers,
					byte[] resozponse) {
				String response = UnknownNumberActivity.this.utils
						.Stringify(resozponse);
				UnknownNumberActivity.this.CancelNotification(
						UnknownNumberActivity.this, 1);

				UnknownNumberActivity.this.getRecentEnd = System
						.currentTimeMillis();
				UnknownNumberActivity.this.removeSendingBubbles();
				UnknownNumberActivity.this.removePendingChats();
				UnknownNumberActivity.this.myAnimation.setVisibility(8);
				NotificationsDatabase nd = new NotificationsDatabase(
						UnknownNumberActivity.this.getApplication());
				nd.init();
				Log.e("notificationdebug", "notificationdebug:getRecentMessages();delete..");
				nd.delete(databank.getInstance(
						UnknownNumberActivity.this.getApplication())
						.getCurrentContact().getID());
				

				Log.e("GETTING RECENT MESSAGES",
						"Getting recent messages response:" + response);

				JSONArray chak = null;

				String status = "failed";
				String message = "";

				new LoginManager(UnknownNumberActivity.this);

				List<chatModel> clean = new ArrayList<chatModel>();

				List<chatModel> tempchats = new ArrayList<chatModel>();

				List<chatModel> additionalchats = new ArrayList<chatModel>();

				// Day separators are left out here because they are rebuilt below from the merged
				// list. The owner "separator" added further down matches this case-insensitive
				// test.
				for (chatModel temp : UnknownNumberActivity.this.chats) {
					if (!temp.getOwner().equalsIgnoreCase("SEPARATOR")) {
						clean.add(temp);
					}
				}
				// If the body is not JSON, status stays "failed" and message stays "". The session
				// branch is then skipped, and the else branch tries to parse "data" again.
				try {
					JSONObject resp = new JSONObject(response);
					
						status = resp.getJSONObject("response").getString(
								"status");
						message = resp.getJSONObject("response").getString(
								"message");
				} catch (JSONException e) {
					UnknownNumberActivity.this.pd.dismiss();
					UnknownNumberActivity.this.showError("invalid");
					e.printStackTrace();
					Log.e("[INVALID]", "[INVALID]" + response);
					UnknownNumberActivity.this.clm.log(
							CircularLogManager.FILTER_CRITICAL,
							"Getting recent messages..FAILED! Invalid response.",
							CircularLogManager.GETRECENTMESSAGE_CODE, 0,
							UnknownNumberActivity.this.getRecentEnd
									- UnknownNumberActivity.this.getRecentStart);
				}
				if (status.equalsIgnoreCase("success")) {
				}
				// When the session is rejected, the session is revalidated and the message list is
				// not touched.
				if ((status.equalsIgnoreCase("failed"))
						&& (message
								.equalsIgnoreCase("Session validation failed"))) {
					databank.getInstance(
							UnknownNumberActivity.this.getApplication())
							.validateSession(UnknownNumberActivity.this);
					UnknownNumberActivity.this.clm.log(
							CircularLogManager.FILTER_WARNING,
							"Getting recent messages..FAILED! Session invalid.",
							CircularLogManager.GETRECENTMESSAGE_CODE, 0,
							UnknownNumberActivity.this.getRecentEnd
									- UnknownNumberActivity.this.getRecentStart);
				} else {
					try {
						JSONObject resp = new JSONObject(response);
						chak = resp.getJSONArray("data");
					} catch (JSONException e) {
						e.printStackTrace();
						Log.e("[INVALID]", "[INVALID]" + response);
						UnknownNumberActivity.this.clm.log(
								CircularLogManager.FILTER_CRITICAL,
								"Getting recent messages..FAILED! Invalid response.",
								CircularLogManager.GETRECENTMESSAGE_CODE, 0,
								UnknownNumberActivity.this.getRecentEnd
										- UnknownNumberActivity.this.getRecentStart);
					}
					// An empty but present "data" array means there is nothing newer, so maxed is
					// set and the current list is left untouched. A null array, from a parse
					// failure, falls through to the rebuild branch below.
					if ((chak != null) && (chak.length() == 0)) {
						UnknownNumberActivity.this.maxed = Boolean.valueOf(true);
					} else {
						if (chak != null) {
							for (int b = 0; b < chak.length(); b++) {
								try {
									// This reads message_id from the last element of the batch on
									// every pass, not from element b. seekBottom therefore becomes
									// the highest id in the batch, assuming the server sends rows
									// in ascending order, and it only ever moves upward.
									Integer temp = Integer.valueOf(Integer
											.parseInt(chak
													.getJSONObject(
															chak.length() - 1)
													.getString("message_id")));
									if (UnknownNumberActivity.this.seekBottom < temp
											.intValue()) {
										UnknownNumberActivity.this.seekBottom = temp
												.intValue();
									}
									 String owner = chak.getJSONObject(b).getString("user_name");
									 String msg = chak.getJSONObject(b).getString("content");
									 String time = chak.getJSONObject(b).getString("sent_on");
									 String mid = chak.getJSONObject(b).getString("message_id");
									String rt = chak.getJSONObject(b).getString("readtime");

									 String stat = "0";
									 String type = getType(msg);
									// Every fetched message starts with read status "0". sent_on
									// must parse as a long; otherwise a NumberFormatException
									// escapes, because only JSONException is caught.
									additionalchats
											.add(new chatModel(msg, owner,
													time, Long.valueOf(Long
															.parseLong(time)),
													"omt", mid, stat, rt, type));
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
						// The list is emptied before the status check. Rows are added back only
						// when status is "success", so any other status leaves chats empty.
						UnknownNumberActivity.this.chats.clear();
						tempchats.addAll(clean);
						tempchats.addAll(additionalchats);
						if (status.equalsIgnoreCase("success")) {
							UnknownNumberActivity.this.clm.log(
									CircularLogManager.FILTER_INFO,
									"Getting recent messages..DONE!",
									CircularLogManager.GETRECENTMESSAGE_CODE,
									0,
									UnknownNumberActivity.this.getRecentEnd
											- UnknownNumberActivity.this.getRecentStart);

							UnknownNumberActivity.this.clm.log(
									CircularLogManager.FILTER_INFO,
									"Processing recent messages..",
									CircularLogManager.GETRECENTMESSAGE_CODE,
									1, 0L);

							UnknownNumberActivity.this.getRecentStart = System
									.currentTimeMillis();
							
							// currentDay starts as the date of timestamp 0. Because of that, the
							// first message normally gets a separator of its own.
							String currentDay = UnknownNumberActivity.this
									.getDate(0L);
							for (int b = 0; b < tempchats.size(); b++) {
									String owner = tempchats.get(b).getOwner();
									 String msg = tempchats.get(b).getMessage();
									 String time = ""+tempchats.get(b).getTimestamp();
									 String mid = ""+tempchats.get(b).getMid();
									 String stat = tempchats.get(b).getReadstatus();
									String rt = tempchats.get(b).getReadtime();

									// insert a day separator whenever the date changes
									if (!(UnknownNumberActivity.this
											.getDate(Long.parseLong(time))
											.equalsIgnoreCase(currentDay))) {
										currentDay = UnknownNumberActivity.this
												.getDate(Long.parseLong(time));
										// The separator reuses the message's timestamp and uses
										// "NA" for the id, status and read time.
										UnknownNumberActivity.this.chats.add(new chatModel(
												"", "separator", time,
												Long.valueOf(Long
														.parseLong(time)),
												"omt", "NA", "NA", "NA", "text"));
									}
									 String type = getType(msg);
									UnknownNumberActivity.this.chats.add(new chatModel(
											msg, owner, time, Long
													.valueOf(Long
															.parseLong(time)),
											"omt", mid, stat, rt, type));
							}

							// tooSoon is set after every successful rebuild.
							UnknownNumberActivity.this.tooSoon = Boolean
									.valueOf(true);
							UnknownNumberActivity.this.drawChatList("normal");
							UnknownNumberActivity.this.removePendingChats();
							UnknownNumberActivity.this.getRecentEnd = System
									.currentTimeMillis();
							UnknownNumberActivity.this.clm.log(
									CircularLogManager.FILTER_INFO,
									"Processing recent messages..DONE!",
									CircularLogManager.GETRECENTMESSAGE_CODE,
									1,
									UnknownNumberActivity.this.getRecentEnd
											- UnknownNumberActivity.this.getRecentStart);
						}
					}
				}
			}
		});
	}

	private void getChatsFromDB() {
		try {
			// Both branches use the thread pool executor, so loads run in parallel with other
			// tasks. The fallback below uses serial execute() when the first attempt throws.
			if (isHoneycomb())
				new UnknownNumberActivity.GetChatsFromDatabase()
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
								new String[] { "" });
			else
				new UnknownNumberActivity.GetChatsFromDatabase()
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
								new String[] { "" });
		} catch (Exception e) {
			if (isHoneycomb())
				new UnknownNumberActivity.GetChatsFromDatabase()
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
								new String[] { "" });
			else
				new UnknownNumberActivity.GetChatsFromDatabase()
						.execute(new String[] { "" });
		}
		Log.e("SOCP", "ASYNCTASK GCFD. getChatsFromDB() called.");
	}

	/**
	 * This reverses by UTF-16 char, so "abc" becomes "cba".
	 */
	public String reverseIt(String source) {
		int i = 0;
		int len = source.length();
		StringBuffer dest = new StringBuffer(len);

		for (i = len - 1; i >= 0; i--) {
			dest.append(source.charAt(i));
		}
		return dest.toString();
	}

	private void downloadPrompt() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Update");
		builder.setMessage("A newer version is available for download.");

		builder.setCancelable(true).setPositiveButton("Update Now",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						String appPackageName = UnknownNumberActivity.this.getPackageName();
						try {
							// This tries the Play Store app first. If no activity can handle the
							// market: URI, it falls back to the web page.
							UnknownNumberActivity.this
									.startActivity(new Intent(
											"android.intent.action.VIEW", Uri
													.parse("market://details?id="
															+ appPackageName)));
						} catch (ActivityNotFoundException e) {
							UnknownNumberActivity.this
									.startActivity(new Intent(
											"android.intent.action.VIEW", Uri
													.parse("http://play.google.com/store/apps/details?id="
															+ appPackageName)));
						}
					}
				});
		// The dialog is built only once. Later calls show that first dialog again and ignore the
		// new builder.
		if (this.alert == null) {
			this.alert = builder.create();
		}

		if ((this.alert != null) && (this.alert.isShowing())) {
			this.alert.dismiss();
		}
		// The dialog is shown only while the activity is marked active. Any failure to show it is
		// swallowed.
		if (active)
			try {
				this.alert.show();
			} catch (Exception e) {
			}
	}

	public void removeSendingBubbles() {
		List<chatModel> chatsAll = new ArrayList<chatModel>();

		List<chatModel> chatsClean = new ArrayList<chatModel>();

		chatsAll.addAll(this.chats);

		for (int a = 0; a < chatsAll.size(); a++) {
			// Bubbles still marked "Sending.." in their date field are placeholders. They are
			// dropped here before real server rows arrive.
			if (!chatsAll.get(a).getDate().equalsIgnoreCase("Sending..")) {
				chatsClean.add(chatsAll.get(a));
			}
		}
		this.chats.clear();

		this.chats.addAll(chatsClean);

		this.chatadapter.notifyDataSetChanged();
		this.chatList.setSelection(this.chats.size() - 1);

		LoginManager lm = new LoginManager(this);

		// The cleaned list is saved only for contacts of type "REG" when a user is signed in.
		if ((this.chats.size() > 0)
				&& (databank.getInstance(getApplication()).getCurrentContact()
						.getType().equalsIgnoreCase("REG"))
				&& (lm.isSignedIn()))
			this.cm.update(lm.getUsername(), databank.getInstance(getApplication())
					.getCurrentContact().getUserName(), this.chats);
	}

	public void playNotification() {
	}

	private void sendSMS(String phoneNumber, String message) {
		String SENT = "SMS_SENT";
		String DELIVERED = "SMS_DELIVERED";

		this.globalQuery = message;

		// Both PendingIntents use request code 0. Their actions differ, so they stay separate.
		PendingIntent sentPI = PendingIntent.getBroadcast(this, 0, new Intent(
				SENT), 0);

		PendingIntent deliveredPI = PendingIntent.getBroadcast(this, 0,
				new Intent(DELIVERED), 0);

		// A new receiver is registered on every send and is not unregistered here.
		registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				switch (getResultCode()) {
				// -1 is Activity.RESULT_OK and 0 is Activity.RESULT_CANCELED. Toast duration 0 is
				// LENGTH_SHORT.
				case -1:
					Toast.makeText(UnknownNumberActivity.this.getBaseContext(),
							"SMS delivered", 0).show();

					break;
				case 0:
					Toast.makeText(UnknownNumberActivity.this.getBaseContext(),
							"SMS not delivered", 0).show();

					break;
				case 1:
				case 2:
				case 3:
				default:
					break;
				}
			}
		}, new IntentFilter(DELIVERED));
		try {
			SmsManager sms = SmsManager.getDefault();
			sms.sendTextMessage(phoneNumber, null, message, sentPI,
					deliveredPI);
		} catch (Exception e) {
			Toast.makeText(getBaseContext(),
					"SMS error. SMS system did not respond. Please try again.",
					0).show();

			onBackPressed();
		}
	}

	/**
	 * This drops the local placeholders with owner "mepending". pendingchats is used only as a
	 * scratch copy of the list.
	 */
	public void removePendingChats() {
		this.pendingchats.clear();
		this.pendingchats.addAll(this.chats);

		this.chats.clear();

		for (chatModel temp : this.pendingchats) {
			if (!temp.getOwner().equalsIgnoreCase("mepending")) {
				this.chats.add(temp);
			}
		}
		new LoginManager(this);

		this.chatadapter.notifyDataSetChanged();
		this.chatList.setSelection(this.chats.size() - 1);

		if ((this.chats.size() > 0)
				&& (databank.getInstance(getApplication()).getCurrentContact()
						.getType().equalsIgnoreCase("REG")))
			;
	}

	public Boolean isSomethingSending() {
		return this.hasSent;
	}

	public void makeToast(String msg) {
		// Messages containing "session" or "system" in any letter case are never shown.
		if ((msg.toLowerCase().contains("session"))
				|| (msg.toLowerCase().contains("system")))
			return;
		// Duration 1 is LENGTH_LONG and gravity 17 is Gravity.CENTER.
		Toast toast = Toast.makeText(getApplicationContext(), msg, 1);
		toast.setGravity(17, 0, 0);
		toast.show();
	}

	public void CancelNotification(Context ctx, int notifyId) {
		String ns = "notification";
		NotificationManager nMgr = (NotificationManager) ctx
				.getSystemService(ns);
		nMgr.cancel(notifyId);
	}

	/**
	 * contactId must be a decimal long, or Long.parseLong throws. The result is null when the
	 * query gives no cursor, no row or no photo blob.
	 */
	public Bitmap getByteContactPhoto(String contactId) {

		Uri contactUri = ContentUris.withAppendedId(
				ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contactId));
		Uri photoUri = Uri.withAppendedPath(contactUri,
				ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
		
		Bitmap bitmap = null;
		
		    Cursor cursor = this.getContentResolver().query(photoUri,
		         new String[] {ContactsContract.Contacts.Photo.PHOTO}, null, null, null);
		    if (cursor == null) {
		        return null;
		    }
		    // The cursor is closed in every path, including the early return of the decoded
		    // bitmap.
		    try {
		        if (cursor.moveToFirst()) {
		            byte[] data = cursor.getBlob(0);
		            if (data != null) {
		                return  BitmapFactory.decodeStream(new ByteArrayInputStream(data));
		            }
		        }
		    } finally {
		        cursor.close();
		    }
		    return bitmap;
		}

}
