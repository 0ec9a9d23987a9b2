package com.quadelia.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.telephony.SmsManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import com.quadelia.database.ChatDatabase;
import com.quadelia.database.ConversationDatabase;
import com.quadelia.database.InboxDatabase;
import com.quadelia.database.LoginManager;
import com.quadelia.database.NotificationsDatabase;
import com.quadelia.models.chatModel;
import com.quadelia.models.contactModel;
import com.quadelia.singletons.databank;
import com.quadelia.utilities.Log;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("NewApi") 
public class AdHocSendingActivity extends Activity {

	List<chatModel> chats = new ArrayList<chatModel>();
	private List<chatModel> SMSchats = new ArrayList<chatModel>();
	ArrayAdapter<chatModel> chatadapter;
    ListView chatList;
	private List<contactModel> chips = new ArrayList<contactModel>();

	String userType;
	LoginManager lm;
	ChatDatabaseUpdater cdu = new ChatDatabaseUpdater();
	ChatDatabase cm;

	Handler getHandler;
	Runnable runnable;

	String sim1 = "";
	String sim2 = "";
	String sim3 = "";
	String sim4 = "";
	String sim5 = "";
	String sim6 = "";

	String contactPhoneSent;
	String messageSent;

	int seekTop;
	int seekBottom;
	

	/**
	 * Chip IDs may carry extra data after "<item>"; only the part before it is compared, ignoring
	 * case.
	 */
	private boolean isAChip(String id) {
		boolean draw = false;
		for (contactModel temp : this.chips) {
			Log.e("COMPARECHIP", "COMPARECHIP:" + temp.getID() + ">" + id);
			String[] t = temp.getID().split("<item>");
			if (t[0].equalsIgnoreCase(id)) {
				draw = true;
				break;
			}
		}
		return draw;
	}

	private void removeUnread() {

		InboxDatabase id = new InboxDatabase(this);
		contactModel thiscontact = databank.getInstance(getApplication())
				.getCurrentContact();

		// Registered contacts are keyed by user name, all others by ID; setCounter uses the same
		// rule.
		if (thiscontact.getType().equalsIgnoreCase("REG")) {
			id.setMessagesAsUnread(thiscontact.getUserName());
		} else {
			id.setMessagesAsUnread(thiscontact.getID());
		}

	}

	private void setSMSReceiver() {
	}

	/**
	 * Loads the thread for a registered contact from the chat database and clears pending
	 * notifications for it.
	 */
	final void generateOMTThread() {

		// The notification is cancelled three seconds after the thread opens.
		runnable = new Runnable() {

			@Override
			public void run() {
				CancelNotification(AdHocSendingActivity.this, 1);
			}

		};
		
		getHandler.postDelayed(runnable, 3000L);
		
		
		new LoginManager(this);

		// Cleared first because getChatsFromDB fills this same list.
		if (chats != null) {
			chats.clear();
		}

		getChatsFromDB();

		NotificationsDatabase nd = new NotificationsDatabase(getApplication());
		nd.init();
		Log.e("notificationdebug", "notificationdebug:getRecentMessages();delete..");
		nd.delete(databank.getInstance(getApplication()).getCurrentContact()
				.getID());
		
		nd.delete(this.sim1);
		nd.delete(this.sim2);
		nd.delete(this.sim3);
		nd.delete(this.sim4);
		nd.delete(this.sim5);
		nd.delete(this.sim6);


	}

	/**
	 * Writes the current chat list for the signed-in user and current contact off the UI thread;
	 * any failure is dropped.
	 */
	private class ChatDatabaseUpdater extends AsyncTask<String, Void, String> {
		String session = "";

		@Override
		protected String doInBackground(String... params) {

			// Uses cm and lm, which drawChatList assigns before starting this task.
			try {
				// SAVE CHAT LISTS TO DB
				cm.update(lm.getUsername(), databank.getInstance(
						getApplication()).getCurrentContact()
						.getUserName(), chats);
			} catch (Exception e) {

			}
			return "";
		}

		@Override
		protected void onPostExecute(String result) {

		}

		@Override
		protected void onPreExecute() {
			session = pageSession;
		}

		@Override
		protected void onProgressUpdate(Void... values) {

		}

	}


	private void performAPIGet() {

	}

	/**
	 * Input is a millisecond timestamp, or "Sending.." / "1" for a message still in flight. 14:05
	 * renders as "2:05pm"; 12:30 stays "12:30pm".
	 */
	private String convertoToReadable(String date) {
		String time = "";

		if (date.equalsIgnoreCase("Sending..") || date.equalsIgnoreCase("1")) {
			time = "Sending..";
		} else {

			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(Long.parseLong(date));

			String meridian = "am";
			int hour = cal.get(cal.HOUR_OF_DAY);

			if (cal.get(cal.HOUR_OF_DAY) > 11) {
				meridian = "pm";
			}
			if (cal.get(cal.HOUR_OF_DAY) > 12) {
				hour = hour - 12;
			}

			String minute = cal.get(cal.MINUTE) + "";
			// Pads single-digit minutes, so 7 becomes "07".
			if (cal.get(cal.MINUTE) < 10) {
				minute = "0" + cal.get(cal.MINUTE);
			}

			time = hour + ":" + minute + meridian;

		}

		return time;

	}

	/**
	 * Unlike convertoToReadable, input here is in seconds and is scaled to milliseconds first.
	 */
	private String convertoToDayTime(String date) {
		String time = "";

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(Long.parseLong(date) * 1000);

		String meridian = "am";
		int hour = cal.get(cal.HOUR_OF_DAY);

		if (cal.get(cal.HOUR_OF_DAY) > 11) {
			meridian = "pm";
		}
		if (cal.get(cal.HOUR_OF_DAY) > 12) {
			hour = hour - 12;
		}

		String minute = cal.get(cal.MINUTE) + "";
		if (cal.get(cal.MINUTE) < 10) {
			minute = "0" + cal.get(cal.MINUTE);
		}

		time = hour + ":" + minute + meridian;

		return time;

	}

	/**
	 * Records the conversation, hides the keyboard, then sends by SMS for local contacts or online
	 * for others. Blank or whitespace-only text sends nothing.
	 */
	private void sendMsg() {

	
		setCounter();

		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getWindow().getCurrentFocus()
				.getWindowToken(), 0);

		EditText message = (EditText) findViewById(R.id.text);

		if(message.getText().toString().equalsIgnoreCase("")){
			
		}else{
    		// DELIBERATE CRASH FOR TESTING
    		if(message.getText().toString().trim().equalsIgnoreCase("crashmenow15243")){
    			Integer b = null;
    			b.byteValue();
    		}else{
    		
    		if (message.getText().toString().trim().length() == 0) {
    		}
    		else {

			Calendar ca1 = Calendar.getInstance();
			SmsManager smsManager = SmsManager.getDefault();

			String contactPhone = databank.getInstance(getApplication())
					.getCurrentContact().getMobile()
					.replaceAll("\\s+", "");

			String contactPhoneClean = databank.getInstance(getApplication())
					.getCurrentContact().getMobileclean()
					.replaceAll("\\s+", "")
					.replace("+", "");
			Log.e("userType", "usertype:" + userType);
			// LOCAL CONTACTS: SEND AS SMS
			if (userType.equalsIgnoreCase("LOCAL") || userType.equalsIgnoreCase("LOCALFAVORITE")) {
				// The "LOCAL" marker is stripped before dialing.
				contactPhone = contactPhone.replace("LOCAL", "").trim();

					Log.e("contactPhone.length()","contactPhone.length()" + contactPhone.length());
					
					// A ten-digit number is taken as local and given the +63 prefix, so
					// "9171234567" becomes "+639171234567".
					if(contactPhone.length() == 10){
						contactPhone = "+63" + contactPhone;
					}

					Log.e("contactPhoneClean", "SEND contactPhoneClean:"
							+ contactPhoneClean);

					// Kept on the activity so later handling of the sent message can refer to what
					// was sent and to whom.
					this.contactPhoneSent = contactPhoneClean;
					this.messageSent = message.getText().toString();

					
					sendSMS(contactPhone, message
									.getText().toString());

			}
			// OTHER CONTACTS: SEND ONLINE
			else {
				LoginManager lm = new LoginManager(this);
				sendOnlineMessage(message.getText().toString(), lm.getUsername(), databank.getInstance(getApplication()).getCurrentContact().getUserName());

			}

			ListView chatList = (ListView) findViewById(R.id.listView1);
			
			// Scrolls to the newest row after sending.
			chatList.setSelection(chats.size() - 1);
			message.setText("");
			chatList.requestFocus();
			message.requestFocus();

		}
		}
		}
	

	}

	


	/**
	 * Adds or refreshes the current contact in the recent conversations list, keyed by user name
	 * for REG contacts and by ID otherwise.
	 */
	private void setCounter() {
		ConversationDatabase cvdb = new ConversationDatabase(this);
		cvdb.init();

		contactModel cmtemp = databank.getInstance(getApplication())
				.getCurrentContact();
		Log.e("RECENT", "RECENT.add:" + cmtemp.getFirstName() + ":" + cmtemp.getID());
		if(cmtemp.getType().equalsIgnoreCase("REG")){
			cvdb.addConversation(cmtemp.getMobile(), cmtemp.getUserName(),
					 cmtemp.getFirstName(), cmtemp.getLastName(), cmtemp.getEmail(),
					 cmtemp.getSnippet(), cmtemp.getImgpath(), cmtemp.getOnline(), cmtemp.getType(), cmtemp.getID(), cmtemp.getMobileclean(), cmtemp.getPhoto());
		}else{
			
			cvdb.addConversation(cmtemp.getMobile(), cmtemp.getID(),
					 cmtemp.getFirstName(), cmtemp.getLastName(), cmtemp.getEmail(),
					 cmtemp.getSnippet(), cmtemp.getImgpath(), cmtemp.getOnline(), cmtemp.getType(), cmtemp.getID(), cmtemp.getMobileclean(), cmtemp.getPhoto());
			
		}

	}


	private void notifyUser(final Object message) {
		this.runOnUiThread(new Runnable() {

			@Override
			public void run() {
			}

		});

		try {

			if (message instanceof JSONObject) {
				final JSONObject obj = (JSONObject) message;

				this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Log.i("Received msg : ", String.valueOf(obj));

					}
				});

			} else if (message instanceof String) {

				// A String message only triggers a redraw of the list and a scroll to the last
				// row; its text is not used.
				final String s1 = (String) message;

				this.runOnUiThread(new Runnable() {
					@Override
					public void run() {

						EditText text = (EditText) findViewById(R.id.text);
							chatadapter.notifyDataSetChanged();
						
						ListView chatList = (ListView) findViewById(R.id.listView1);
						
						chatList.setSelection(chats.size() - 1);

					}
				});

			} else if (message instanceof JSONArray) {

				final JSONArray obj = (JSONArray) message;

				this.runOnUiThread(new Runnable() {
					@Override
					public void run() {

						Log.i("Received msg : ", obj.toString());
					}
				});
			}

		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	private void drawOfflineChatList() {

	
				chatList.setDivider(null);
			
			Log.e("CHATS.SIZE()", "" + this.chats.size());
		

		chatList.setAdapter(chatadapter);
		chatList.setSelection(this.chats.size() - 1);
		
		chatadapter.notifyDataSetChanged();

	}

	

	/**
	 * The adapter is attached only once; later calls just notify it of changes.
	 */
	final void drawChatList(String mode) {
		
		Log.e("INDEXMONITOR", "INDEXMONITOR: TOP:" + seekTop + " BOTTOM:" + seekBottom);

		if(chatList.getAdapter() == null){
			chatList.setDivider(null);
			chatList.setAdapter(chatadapter);
		}else{
			chatadapter.notifyDataSetChanged();
			}

		chatList.setSelection(chats.size() - 1);
		
		
		// "add" mode keeps the view near row 10 so older messages loaded above do not jump the
		// list to the bottom.
		if (mode.equalsIgnoreCase("add")) {

			try {
				chatList.setSelection(10);
			} catch (Exception e) {
				Log.e("GETMOREMESSAGES", "getMoreMessages().outOfBoundsError");
				chatList.setSelection(chats.size() - 1);
			}

		} else {
			chatList.setSelection(chats.size() - 1);
		}

		// Created before the updater starts because the background task reads these fields.
		cm = new ChatDatabase(this);
		cm.init();

		lm = new LoginManager(this);
		lm.init();

		
		
		// SAVE TO LOCAL DATABASE
		if (chats.size() > 0 && databank.getInstance(getApplication()).getCurrentContact()
				.getType().equalsIgnoreCase("REG") && lm.isSignedIn()) {
			
			ChatDatabaseUpdater cdu = new ChatDatabaseUpdater();

			cdu.execute("");
			Log.e("CHATMANAGER", "CHATMANAGER:saved.size:" + chats.size());
		}


		
	}

	public void drawChat() {


		Log.e("USERTYPE", "USERTYPE:" + userType);
		// REG contacts load from the app's chat store; all other types are rebuilt from the device
		// SMS inbox and sent box.
		if (userType.equalsIgnoreCase("REG")) {
			generateOMTThread();
		} else {
			generateSMSThread();
			drawChatList("normal");
		}

	}

	public void generateThread() {

		String contactPhone = databank.getInstance(getApplication())
				.getCurrentContact().getMobile()
				.replaceAll("\\s+", "")
				.replace("LOCAL", (""));
		
		String contactPhoneRaw = databank.getInstance(getApplication())
				.getCurrentContact().getMobile()
				.replaceAll("\\s+", "")
				.replace("LOCAL", (""))
				.replace(" ", "");

		String contactPhoneClean = databank.getInstance(getApplication())
				.getCurrentContact().getMobileclean()
				.replaceAll("\\s+", "")
				.replace("LOCAL", (""))
				.replace(" ", "")
				.replace("+", "");

		String contactPhoneSpaced = "";
		String contactPhoneSpacedShort = "";

		contactPhone = contactPhone.replace("OMT", "");
		contactPhoneRaw = contactPhoneRaw.replace("OMT", "");
		contactPhoneClean = contactPhoneClean.replace("OMT", "");
		
	
		Log.e("contactPhoneClean", "QUERY contactPhoneClean:"
				+ contactPhoneClean);

		long test = 0;

		getDate(test);

		// NORMALIZE TO THE +63 FORMAT AND ITS SPACED VARIANTS
		if (contactPhone.length() != 10 && contactPhone.length() > 9) {
			//THIS IS FOR RAW
			contactPhoneSpacedShort = contactPhoneRaw.substring(0,4) + " " + contactPhoneRaw.substring(4,7) + " " + contactPhoneRaw.substring(7,11);
			
			// Keeps the last ten characters and prefixes +63, so "09171234567" becomes
			// "+639171234567"; the spaced variant below then reads "+63 917 123 4567".
			contactPhone = "+63" + contactPhone.substring(contactPhone.length() - 10, contactPhone.length());
			contactPhoneSpaced = contactPhone.substring(0,3) + " " + contactPhone.substring(3,6) + " " + contactPhone.substring(6,9) + " " + contactPhone.substring(9,13);
		}
		

		// Any variant left empty is replaced by "omt" so that an empty argument is not bound into
		// the address match.
		if (contactPhone.trim().equalsIgnoreCase("")) {
			contactPhone = "omt";
		}
		if (contactPhoneRaw.trim().equalsIgnoreCase("")) {
			contactPhoneRaw = "omt";
		}
		if (contactPhoneSpaced.trim().equalsIgnoreCase("")) {
			contactPhoneSpaced = "omt";
		}
		if (contactPhoneSpacedShort.trim().equalsIgnoreCase("")) {
			contactPhoneSpacedShort = "omt";
		}
		if (contactPhoneClean.trim().equalsIgnoreCase("")) {
			contactPhoneClean = "omt";
		}
		
		// The inbox stores addresses in whatever form they arrived, so every known spelling of the
		// number is matched at once.
		String query = "address=? OR address=? OR address=? OR address=? OR address=?";
		String[] queryArgs = new String[] { contactPhone, contactPhoneRaw, contactPhoneSpaced, contactPhoneSpacedShort, contactPhoneClean };
		Log.e("INBOXQUERY", "INBOXQUERY: " + query);

		Uri mSmsinboxQueryUri = Uri.parse("content://sms/inbox/");
		Cursor cursor1 = getContentResolver().query(mSmsinboxQueryUri,
				new String[] { "*" }, query, queryArgs, null);
		startManagingCursor(cursor1);

		if (cursor1.getCount() > 0) {

			while (cursor1.moveToNext()) {

				String date2 = cursor1.getString(cursor1.getColumnIndex("date"));

				String msg = cursor1.getString(cursor1.getColumnIndex("body"));

				String dd = convertoToReadable(date2);

				String type = getType(msg);
				
				// Provider dates are milliseconds; the model keeps seconds, so 1700000000123 is
				// stored as 1700000000.
				chats.add(new chatModel(msg, "other", "0",
						(Long.parseLong(date2) / 1000), "sms", "NA", "NA",
						"NA", type));

			}
		}
		

		Uri mSmsSentQueryUri = Uri.parse("content://sms/sent/");
		Cursor cursorS = getContentResolver().query(mSmsSentQueryUri,
				new String[] { "*" }, query, queryArgs, null);
		startManagingCursor(cursorS);

		if (cursorS.getCount() > 0) {
			getDate(test);

			while (cursorS.moveToNext()) {
				String date2 = cursorS.getString(cursorS.getColumnIndex("date"));

				String msg = cursorS.getString(cursorS.getColumnIndex("body"));
				String dateReadable = convertoToReadable(date2);

				String type = getType(msg);
				
				chats.add(new chatModel(msg, "me", dateReadable,
						(Long.parseLong(date2) / 1000), "sms", "NA", "NA",
						"NA", type));

			}

		}

		
		// SORT
		Collections.sort(chats, new Comparator<chatModel>() {

			public int compare(chatModel a, chatModel b) {

				return a.getTimestamp().compareTo(b.getTimestamp());

			}

		}

		);

		// The pivot starts at the date of timestamp 0, so the first message always gets a
		// separator unless it falls on that same day.
		String pivotDate = getDate(test);
		String currentDate = "";

		List<chatModel> temp = new ArrayList<chatModel>();

		for (int i = 0; i < chats.size(); i++) {

			String stamp = chats.get(i).getTimestamp().toString();
			currentDate = getDate(Long.parseLong(stamp));
			// A separator row is inserted each time the day changes; its timestamp equals the
			// following message, so it sorts and displays just before it.
			if (!currentDate.equalsIgnoreCase(pivotDate)) {
				// SWITCHING DATE
				pivotDate = getDate(Long.parseLong(stamp));
				chatModel separator = new chatModel("", "separator", ""
						+ Long.parseLong(stamp), Long.parseLong(stamp), "sms", "NA",
						"NA", "NA", "text");

				temp.add(separator);

			}

			temp.add(chats.get(i));

		}

		// The list is replaced in place rather than reassigned so the adapter keeps the same
		// backing list.
		this.chats.clear();
		chats.addAll(temp);


			NotificationsDatabase nd = new NotificationsDatabase(getApplication());
			nd.init();
			Log.e("notificationdebug","notificationdebug:delete at LOCAL Chat event ID..");
			nd.delete(databank.getInstance(getApplication()).getCurrentContact()
					.getMobile());

		
	}

	public void generateSMSThread() {

		SMSchats.clear();

		long test = 0;

		getDate(test);
		
		Log.e("SMSTHREAD", "FETCHING SMSTHREAD");

		String mobile = databank.getInstance(getApplication())
				.getCurrentContact().getMobile();
		
		String asIs = databank.getInstance(getApplication())
				.getCurrentContact().getMobileclean();
		
		mobile = mobile.replace("OMT", "").replace("LOCAL", (""));

		// The mobile field may hold several numbers joined by ";"; each one is queried on its own
		// and all results go into one thread.
		int phoneLength = mobile.split(";").length;
		

		for (int allnos = 0; allnos < phoneLength; allnos++) {

			// A failure for one number is swallowed so the remaining numbers are still fetched.
			try{
			Log.e("SMSTHREAD", "FETCHING SMSTHREAD:" + mobile);

			String contactPhone = mobile.split(";")[allnos]
					.replaceAll("\\s+", "").replace("LOCAL", (""));
			
			String contactPhoneRaw = mobile.split(";")[allnos]
					.replaceAll("\\s+", "").replace("LOCAL", ("")).replace(" ", "");

			String contactPhoneClean = mobile.split(";")[allnos]
					.replaceAll("\\s+", "").replace("LOCAL", ("")).replace(" ", "").replace("+", "");

			String contactPhoneSpaced = "";
			String contactPhoneSpacedShort = "";

			contactPhone = contactPhone.replace("OMT", "");
			contactPhoneRaw = contactPhoneRaw.replace("OMT", "");
			contactPhoneClean = contactPhoneClean.replace("OMT", "");


			Log.e("SMSchats", "SMSchats RAW:" + contactPhoneRaw);
		
			Log.e("contactPhoneClean", "QUERY contactPhoneClean:"
					+ contactPhoneClean);

			long test1 = 0;

			getDate(test1);

			// NORMALIZE TO THE +63 FORMAT AND ITS SPACED VARIANTS
			if (contactPhone.length() != 10 && contactPhone.length() > 9) {
				//THIS IS FOR RAW
				contactPhoneSpacedShort = contactPhoneRaw.substring(0,4) + " " + contactPhoneRaw.substring(4,7) + " " + contactPhoneRaw.substring(7,11);
				
				contactPhone = "+63" + contactPhone.substring(contactPhone.length() - 10, contactPhone.length());
				contactPhoneSpaced = contactPhone.substring(0,3) + " " + contactPhone.substring(3,6) + " " + contactPhone.substring(6,9) + " " + contactPhone.substring(9,13);
			}
			

			if (contactPhone.trim().equalsIgnoreCase("")) {
				contactPhone = "omt";
			}
			if (contactPhoneRaw.trim().equalsIgnoreCase("")) {
				contactPhoneRaw = "omt";
			}
			if (contactPhoneSpaced.trim().equalsIgnoreCase("")) {
				contactPhoneSpaced = "omt";
			}
			if (contactPhoneSpacedShort.trim().equalsIgnoreCase("")) {
				contactPhoneSpacedShort = "omt";
			}
			if (contactPhoneClean.trim().equalsIgnoreCase("")) {
				contactPhoneClean = "omt";
			}
			if (asIs.trim().equalsIgnoreCase("")) {
				asIs = "omt";
			}
			
			// Adds the stored clean mobile unchanged as a sixth spelling to match.
			String query = "address=? OR address=? OR address=? OR address=? OR address=? OR address=?";
			String[] queryArgs = new String[] { contactPhone, contactPhoneRaw, contactPhoneSpaced, contactPhoneSpacedShort, contactPhoneClean, asIs };
			Log.e("INBOXQUERY", "INBOXQUERY: " + query);

			Uri mSmsinboxQueryUri = Uri.parse("content://sms/inbox/");
			Cursor cursor1 = getContentResolver().query(mSmsinboxQueryUri,
					new String[] { "*" }, query, queryArgs, null);
			startManagingCursor(cursor1);

			if (cursor1.getCount() > 0) {

				int hindiNabasa = 0;
				while (cursor1.moveToNext()) {
					String date2 = cursor1.getString(cursor1
							.getColumnIndex("date"));

					String msg = cursor1.getString(cursor1
							.getColumnIndex("body"));

					String read = cursor1.getString(cursor1
							.getColumnIndex("read"));
					
					// MARK UNREAD MESSAGES AS READ
					if (read.equalsIgnoreCase("false") || read.equalsIgnoreCase("0")) {
						try{
						String SmsMessageId = cursor1.getString(cursor1.getColumnIndex("_id"));
						Uri uri = Uri.parse("content://sms/inbox");
					    ContentValues values = new ContentValues();
					    values.put("read", true);
					    getContentResolver().update(uri, values, "_id=" + SmsMessageId, null);
						}catch(Exception e){
							
						}
					}

					hindiNabasa = hindiNabasa + 1;
					String dd = convertoToReadable(date2);
					
					String type = getType(msg);
					
					SMSchats.add(new chatModel(msg, "other", "0",
							(Long.parseLong(date2) / 1000), "sms", "NA", "NA",
							"NA", type));

				}

			}

			Uri mSmsSentQueryUri = Uri.parse("content://sms/sent/");
			Cursor cursorS = getContentResolver().query(mSmsSentQueryUri,
					new String[] { "*" }, query, queryArgs, null);
			startManagingCursor(cursorS);

			if (cursorS.getCount() > 0) {
				getDate(test1);

				while (cursorS.moveToNext()) {
					String date2 = cursorS.getString(cursorS
							.getColumnIndex("date"));

					String msg = cursorS.getString(cursorS
							.getColumnIndex("body"));

					String dateReadable = convertoToReadable(date2);

					String type = getType(msg);
					
					SMSchats.add(new chatModel(msg, "me", dateReadable,
							(Long.parseLong(date2) / 1000), "sms", "NA", "NA",
							"NA", type));

				}

			}
			}catch(Exception e){}
		}

	

		// SORT
		Collections.sort(SMSchats, new Comparator<chatModel>() {

			public int compare(chatModel a, chatModel b) {

				return a.getTimestamp().compareTo(b.getTimestamp());

			}

		}

		);

		String pivotDate = getDate(test);
		String currentDate = "";

		List<chatModel> temp = new ArrayList<chatModel>();

		for (int i = 0; i < SMSchats.size(); i++) {

			String stamp = SMSchats.get(i).getTimestamp().toString();
			currentDate = getDate(Long.parseLong(stamp));
			if (!currentDate.equalsIgnoreCase(pivotDate)) {
				// SWITCHING DATE
				pivotDate = getDate(Long.parseLong(stamp));
				chatModel separator = new chatModel("", "separator", ""
						+ Long.parseLong(stamp), Long.parseLong(stamp), "sms", "NA",
						"NA", "NA", "text");

				temp.add(separator);

			}

			temp.add(SMSchats.get(i));

		}

		SMSchats.clear();
		SMSchats.addAll(temp);

		// Appended, not assigned: chats is not cleared here, so callers must clear it first to
		// avoid duplicate rows.
		this.chats.addAll(SMSchats);

		

			NotificationsDatabase nd = new NotificationsDatabase(getApplication());
			nd.init();
			Log.e("notificationdebug","notificationdebug:delete at LOCAL Chat event ID..");
			// The "OMT" marker is stripped so the key matches how the notification was stored.
			nd.delete(databank.getInstance(getApplication()).getCurrentContact()
					.getMobile().replace("OMT", ""));
		
		

	}

}
