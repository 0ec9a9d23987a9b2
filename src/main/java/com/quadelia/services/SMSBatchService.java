/*
 * Sends one text message to a list of recipients one at a time, sending the next only after the
 * platform reports the result of the previous one. onStartCommand reads the recipients and message
 * from the databank singleton, flattens multi-number contacts through parseChips and sends to the
 * first. sentreceiver then saves each success to the sent box or records each failure in
 * preferences, advances currentindex and sends again, or reports the end and stops. Progress,
 * finish and done are announced by broadcasts. chips, currentindex, message and editor are state
 * shared by the start command, both receivers and the helpers.
 */
package com.quadelia.services;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import com.quadelia.models.contactModel;
import com.quadelia.singletons.databank;
import com.quadelia.utilities.CustomExceptionHandler;
import com.quadelia.utilities.Log;

import java.util.ArrayList;
import java.util.List;

public class SMSBatchService extends Service{

	/**
	 * Position in chips of the recipient being sent. Only sentreceiver advances it, and every
	 * progress broadcast reports it 1-based as currentindex + 1.
	 */
	int currentindex = 0;

	/**
	 * Flattened recipients, one number each; later start commands append to it while a batch is
	 * running.
	 */
	List<contactModel> chips = new ArrayList<contactModel>();
	String message="";
	/**
	 * Part count of the current multipart message, or 0 for a single-part send.
	 */
	int currentmax;
	contactModel currentcontact;
	Context ctx;
	SharedPreferences preferences;
	SharedPreferences.Editor editor;
	/**
	 * Text of the last message passed to sendSMS; saveFailed stores it as the failed text.
	 */
	String globalQuery = "";

	@Override
	public IBinder onBind(Intent arg0) {
		// Binding is not supported; the service is only started.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The handler is installed only when the current default is not already a
		// CustomExceptionHandler, so re-creating the service does not replace it.
		if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler)) {
			Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler("/mnt/sdcard", "", getApplication()));
		}
		Log.e("smsbatchsender", "smsbatchsender.onCreate");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		Log.e("smsbatchsender", "smsbatchsender.chipsReceived:" + databank.getInstance().batchChips.size());
		ctx = getApplication();

		// This is checked before appending: a non-empty list means an earlier batch is still
		// going. Example: a first start with 3 recipients finds chips empty and sends to index 0;
		// a second start with 2 more finds running true, grows chips to 5 and returns, and
		// sentreceiver carries on through index 4.
		boolean running = !chips.isEmpty();
		chips.addAll(parseChips(databank.getInstance().batchChips));

		for (contactModel tmp : chips)
			Log.e("chipslist", "chipslist:" + tmp.getName() + ">" + tmp.getMobile());

		// Recipients still pending from an earlier start are also sent this newest message text,
		// since each send reads this field.
		message = databank.getInstance().batchMessage;

		for (contactModel tmp : chips)
			Log.e("smsbatchsender", "smsbatchsender.item:" + tmp.getFirstName() + ">" + tmp.getMobile());

		Log.e("smsbatchsender", "smsbatchsender.onStart!");

		// A batch already in progress picks up the appended recipients through sentreceiver.
		if (running)
			return START_NOT_STICKY;

		// Receivers and the editor must exist before the first send, because the result callback
		// for it posts to sentreceiver and a failure writes through editor.
		setSMSReceiver();
		setFailureReceiver();
		ctx = getApplication();
		preferences = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE);
		editor = preferences.edit();

		// Only the first recipient is sent from here, with the "OMT" and "LOCAL" markers stripped
		// from the number.
		sendSMS(chips.get(currentindex).getMobile().replace("OMT", "").replace("LOCAL", ""), message);
		return START_NOT_STICKY;
	}


	/// SPLIT CONTACTS WITH MULTIPLE NUMBERS INTO ONE ENTRY PER NUMBER

	private List<contactModel> parseChips(List<contactModel> batchChips) {

		// A contact whose mobile holds several ";"-separated numbers becomes one copy per number
		// with the markers removed, while a single-number contact is added as the same object with
		// its markers kept. Example: "111;LOCAL222" gives two entries, "111" and "222".
		List<contactModel> serialchips = new ArrayList<contactModel>();
		List<contactModel> copy = new ArrayList<contactModel>();
		copy.addAll(batchChips);

		for (contactModel temp : copy) {
			String[] numbers = temp.getMobile().split(";");

			if (numbers.length > 1) {

				for (int i = 0; i < numbers.length; i++) {
					numbers[i] = numbers[i].replace("LOCAL", "").replace("OMT", "");
					contactModel cm = new contactModel(temp);
					cm.setMobile(numbers[i]);
					serialchips.add(cm);
				}

			} else
				serialchips.add(temp);
		}

		return serialchips;

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Any exception from unregistering, such as a receiver that was never registered, is
		// ignored so the done broadcast below is still sent.
		try {
			unSetSMSReceiver();
			unSetFailureReceiver();
		} catch (Exception ex) {
		}
		Log.e("smsbatchsender", "smsbatchsender.onDestroy:index=" + currentindex);

		// The done broadcast goes out on every destruction, whether the batch finished, aborted or
		// was stopped.
		Intent i = new Intent();
		i.setAction("OMT.SMSGROUP.DONE");
		sendBroadcast(i);
	}


	/**
	 * Receives the sent result for each message or part and is the only place the batch moves to
	 * the next recipient.
	 */
	BroadcastReceiver sentreceiver = new BroadcastReceiver() {

		@SuppressLint("NewApi")
		@Override
		public void onReceive(Context context, Intent i) {

			String contactPhoneSent = i.getStringExtra("CPHONE");
			String messageSent = i.getStringExtra("MSENT");
			String contactId = i.getStringExtra("CONTACTID");
			String type = i.getStringExtra("TYPE");

			// A failed part of a multipart send that is not the last part is reported but does
			// not advance the batch; the last part's callback does.
			String multi = i.getStringExtra("MULTI");
			// Example: for a 3-part message, a failure of part 2 compares "2" with 3, reports and
			// saves the failure, and returns; a failure of part 3 falls through to the switch
			// below.
			if (getResultCode() != Activity.RESULT_OK && multi != null
					&& !multi.equalsIgnoreCase(i.getIntExtra("CURRENTMAX", 0) + "")) {
				setFailedMessageNotification(type, contactId);
				saveFailed();
				return;
			}

			// Results with no matching case are handled as a generic failure.
			switch (getResultCode()) {
				case Activity.RESULT_OK:
					Log.e("smsbatchsender.SMSERROR", "smsbatchsender.RESULT_OK");
					Intent it = new Intent();
					it.setAction("OMT.SMSGROUP.PROGRESS");
					it.putExtra("index", "" + (currentindex + 1));
					it.putExtra("text", "Sent to " + chips.get(currentindex).getFirstName());

					sendBroadcast(it);

					// Each successful part sends a progress broadcast, but only the part whose
					// MULTI equals CURRENTMAX goes on. With 2 parts, part "1" breaks here and part
					// "2" proceeds.
					if (i.getStringExtra("MULTI") != null) {

						currentmax = i.getIntExtra("CURRENTMAX", 0);
						Log.e("smsbatchsender.MULTIPARTSMS", "smsbatchsender.MULTIPARTSMS.service:" + i.getStringExtra("MULTI") + "==" + currentmax);
						if (!i.getStringExtra("MULTI").equalsIgnoreCase(currentmax + "")) {
							Log.e("smsbatchsender.MULTIPARTSMS", "smsbatchsender.MULTIPARTSMS.service:return");
							break;
						}

						Log.e("smsbatchsender.MULTIPARTSMS", "smsbatchsender.MULTIPARTSMS.service:proceed");

					} else {
						currentmax = 0;
					}

					// Looks up the conversation thread id for the recipient, keeping 0 when the
					// query returns no row.
					Uri sentURI = Uri.parse("content://mms-sms/threadID");
					Uri.Builder builder = sentURI.buildUpon();
					builder.appendQueryParameter("recipient", contactPhoneSent.replace("OMT", ""));
					Uri uri = builder.build();
					Long threadId = Long.parseLong("0");

					Cursor cursors = SMSBatchService.this.ctx.getContentResolver().query(uri, new String[]{"_id"}, null, null, null);
					if (cursors != null) {
						try {
							if (cursors.moveToFirst()) {
								threadId = cursors.getLong(0);
							}
						} finally {
							cursors.close();
						}
					}
					boolean isKitkat = false;
					boolean isDefault = false;

					// From API 19 only the default SMS app may write to the SMS provider, so the
					// sent-box insert runs before 19 or when this app is the default. The caught
					// Error covers platforms where getDefaultSmsPackage does not exist.
					if (Integer.valueOf(android.os.Build.VERSION.SDK) >= 19)
						isKitkat = true;
					try {
						if (Telephony.Sms.getDefaultSmsPackage(SMSBatchService.this.ctx).equals(SMSBatchService.this.ctx.getPackageName())) {
							isDefault = true;
						}
					} catch (Error e) {
						//does not supports.
					}

					if (!isKitkat || (isKitkat && isDefault)) {

						ContentValues values = new ContentValues();
						values.put("thread_id", threadId);
						values.put("address", contactPhoneSent.replace("OMT", ""));
						values.put("body", messageSent);


						// save message in sent box
						Log.e("smsbatchsender.SENTBOX", "smsbatchsender.SENTBOX.address:" + contactPhoneSent.replace("OMT", ""));
						Log.e("smsbatchsender.SENTBOX", "smsbatchsender.SENTBOX.body:" + messageSent);
						Log.e("smsbatchsender.SENTBOX", "smsbatchsender.SENTBOX.threadid:" + threadId);

						SMSBatchService.this.ctx.getContentResolver().insert(Uri.parse("content://sms/sent"), values);
					}

					// Either sends to the next recipient or, after the last one, reports the end
					// and stops the service.
					if (currentindex + 1 < chips.size()) {
						currentindex++;
						sendSMS(chips.get(currentindex).getMobile().replace("OMT", "").replace("LOCAL", ""), message);
					} else {
						reportEnd();
						stopSelf();
					}
					break;
				// Each error result reports and saves the failure for the current recipient, then
				// advances just like a success, so one failure does not halt the batch.
				case SmsManager.RESULT_ERROR_RADIO_OFF:
					Log.e("smsbatchsender.SMSERROR", "smsbatchsender.RADIO_OFF");
					setFailedMessageNotification(type, contactId);
					saveFailed();
					if (currentindex + 1 < chips.size()) {
						currentindex++;
						sendSMS(chips.get(currentindex).getMobile().replace("OMT", "").replace("LOCAL", ""), message);
					} else {
						reportEnd();
						stopSelf();
					}
					break;
				case SmsManager.RESULT_ERROR_NULL_PDU:
					Log.e("smsbatchsender.SMSERROR", "smsbatchsender.NULL_PDU");
					setFailedMessageNotification(type, contactId);
					saveFailed();
					if (currentindex + 1 < chips.size()) {
						currentindex++;
						sendSMS(chips.get(currentindex).getMobile().replace("OMT", "").replace("LOCAL", ""), message);
					} else {
						reportEnd();
						stopSelf();
					}
					break;

				case SmsManager.RESULT_ERROR_NO_SERVICE:
					Log.e("smsbatchsender.SMSERROR", "smsbatchsender.NO_SERVICE");
					setFailedMessageNotification(type, contactId);
					saveFailed();
					if (currentindex + 1 < chips.size()) {
						currentindex++;
						sendSMS(chips.get(currentindex).getMobile().replace("OMT", "").replace("LOCAL", ""), message);
					} else {
						reportEnd();
						stopSelf();
					}
					break;
				case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
				default:
					Log.e("smsbatchsender.SMSERROR", "smsbatchsender.GENERIC_FAILURE");
					setFailedMessageNotification(type, contactId);
					saveFailed();
					if (currentindex + 1 < chips.size()) {
						currentindex++;
						sendSMS(chips.get(currentindex).getMobile().replace("OMT", "").replace("LOCAL", ""), message);
					} else {
						reportEnd();
						stopSelf();
					}
					break;
			}
		}

	};

	/**
	 * Only announces a failure for the recipient at currentindex; it never advances the batch or
	 * saves the failure.
	 */
	BroadcastReceiver failreceiver = new BroadcastReceiver() {

		@SuppressLint("NewApi")
		@Override
		public void onReceive(Context arg0, Intent intent) {
			String type = intent.getStringExtra("TYPE");
			String id = intent.getStringExtra("CONTACTID");

			setFailedMessageNotification(type, id);
		}


	};

	/**
	 * Results for this send arrive at sentreceiver through the sent intents, which carry the
	 * number, text, contact id and type.
	 */
	private void sendSMS(String phoneNumber, String message) {
		Log.e("smsbatchsender", "smsbatchsender.sendData:" + phoneNumber + ">" + message);
		Log.e("smsbatchsender", "smsbatchsender.currentIndex:" + currentindex);

		// Reads the recipient from currentindex, so callers must update the index before calling.
		currentcontact = chips.get(currentindex);

		Log.e("SENDSMS", "SENDSMS:" + phoneNumber);
		String SENT = "TASK.OMT.SMS.SENT";
		String DELIVERED = "OMT.SMS.DELIVERED";
		globalQuery = message;
		Intent sentIntent = new Intent();
		sentIntent.setAction(SENT);
		sentIntent.putExtra("CPHONE", phoneNumber);
		sentIntent.putExtra("MSENT", message);
		// The contact id sent is the part before the first "<item>".
		sentIntent.putExtra("CONTACTID", currentcontact.getID().split("<item>")[0]);
		sentIntent.putExtra("TYPE", currentcontact.getType());
		// FLAG_CANCEL_CURRENT with request code 0 replaces any earlier pending intent of this
		// action, so the extras belong to this recipient.
		PendingIntent sentPI = PendingIntent.getBroadcast(ctx, 0, sentIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		PendingIntent deliveredPI = PendingIntent.getBroadcast(ctx, 0, new Intent(DELIVERED), 1);
		try {
			// Messages too long for a single part are split by the platform, and each part gets
			// its own sent intent.
			if (SmsMessage.calculateLength(message, false)[0] > 1) {
				SmsManager sms = SmsManager.getDefault();
				ArrayList<String> parts = sms.divideMessage(message);

				ArrayList<PendingIntent> sentPIl = new ArrayList<PendingIntent>();
				ArrayList<PendingIntent> deliveredPIl = new ArrayList<PendingIntent>();

				Log.e("smsbatchsender.MULTIPARTSMS", "smsbatchsender.MULTIPARTSMS.activity:size=" + parts.size());

				for (int i = 0; i < parts.size(); i++) {

					Intent sIntent = new Intent();
					sIntent.setAction(SENT);
					sIntent.putExtra("CPHONE", phoneNumber);
					sIntent.putExtra("MSENT", message);
					sIntent.putExtra("MULTI", (i + 1) + "");
					sIntent.putExtra("CURRENTMAX", parts.size());
					sIntent.putExtra("CONTACTID", currentcontact.getID().split("<item>")[0]);
					sIntent.putExtra("TYPE", currentcontact.getType());
					// Each part uses its own request code i + 1 so the pending intents stay
					// distinct and each keeps its own MULTI value.
					sentPIl.add(PendingIntent.getBroadcast(ctx, i + 1, sIntent, PendingIntent.FLAG_CANCEL_CURRENT));
					deliveredPIl.add(PendingIntent.getBroadcast(ctx, 0, new Intent("OMT.SMS.DELIVERED").putExtra("MULTI", i + ""), PendingIntent.FLAG_CANCEL_CURRENT));
					currentmax = parts.size();
				}

				sms.sendMultipartTextMessage(phoneNumber, null, parts, sentPIl, deliveredPIl);

			} else {
				currentmax = 0;
				SmsManager sms = SmsManager.getDefault();
				sms.sendTextMessage(phoneNumber, null, message, sentPI, deliveredPI);
			}
		} catch (Exception ex) {
			Log.e("smsbatchsender.SMSERROR", "smsbatchsender.SMSERROR:" + ex.getMessage());
			Intent it = new Intent();
			it.setAction("OMT.SMSGROUP.PROGRESS");
			it.putExtra("index", "" + (currentindex + 1));
			it.putExtra("text", "Error: Group sending failed.");
			sendBroadcast(it);
			Intent i = new Intent();
			i.setAction("OMT.SMSGROUP.DONE");
			sendBroadcast(i);
			stopSelf();
		}
	}

	private void setSMSReceiver() {
		registerLocalReceiver(sentreceiver, new IntentFilter("TASK.OMT.SMS.SENT"));
	}

	/**
	 * From API 33 the receiver is registered as not exported, so broadcasts from other apps are
	 * not delivered to it.
	 */
	@SuppressLint({"NewApi", "InlinedApi"})
	private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (android.os.Build.VERSION.SDK_INT >= 33) {
			ctx.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			ctx.registerReceiver(receiver, filter);
		}
	}

	private void unSetSMSReceiver() {
		ctx.unregisterReceiver(sentreceiver);
	}

	private void setFailureReceiver() {
		registerLocalReceiver(failreceiver, new IntentFilter("TASK.OMT.SEND.FAILED"));
	}

	private void unSetFailureReceiver() {
		ctx.unregisterReceiver(failreceiver);
	}


	/**
	 * The failure text is built from the recipient at currentindex.
	 */
	@SuppressLint("NewApi")
	private void setFailedMessageNotification(String type, String id) {
		Intent it = new Intent();
		it.setAction("OMT.SMSGROUP.PROGRESS");
		it.putExtra("index", "" + (currentindex + 1));
		it.putExtra("text","Sending failed to "+chips.get(currentindex).getFirstName());
		sendBroadcast(it);
	}


	/**
	 * Keys are "omtfailed" plus the username for type "REG", otherwise plus the mobile, so a later
	 * failure to the same recipient overwrites the earlier entry. Example: a non-REG contact with
	 * mobile "555" is stored under "omtfailed555". commit writes synchronously.
	 */
	private void saveFailed() {

		contactModel cm = chips.get(currentindex);
		if (cm.getType().equalsIgnoreCase("REG"))
			editor.putString("omtfailed" + cm.getUserName(), globalQuery);
		else
			editor.putString("omtfailed" + cm.getMobile(), globalQuery);
		editor.commit();
	}

	/**
	 * At the end currentindex + 1 equals chips.size(), so both broadcasts report the full
	 * recipient count.
	 */
	private void reportEnd() {

		Intent it = new Intent();
		it.setAction("OMT.SMSGROUP.PROGRESS");
		it.putExtra("index", "" + (currentindex + 1));
		it.putExtra("text", "Finished sending to group.");
		sendBroadcast(it);

		Intent i = new Intent();
		i.setAction("OMT.SMSGROUP.FINISH");
		i.putExtra("index", "" + (currentindex + 1));
		i.putExtra("text", "");
		sendBroadcast(i);
	}
}
