package com.quadelia.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.quadelia.utilities.SimpleGestureFilter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("NewApi") public class UnknownNumberActivity extends Activity implements SimpleGestureFilter.SimpleGestureListener{
	List<chatModel> chats = new ArrayList<chatModel>() ;
	ChatDatabaseUpdater cdu = new ChatDatabaseUpdater();
	ArrayAdapter<chatModel> chatadapter;
	private SimpleGestureFilter detector;
	ListView chatList;
	ChatDatabase cm;
	LoginManager lm;
	ImageView myAnimation;
	String sim1 = "", sim2="", sim3 ="", sim4 ="", sim5="", sim6="";
	Handler getHandler;
	Runnable runnable;

	String userType;
	String contactPhoneSent;
	String messageSent;
	int seekTop;
	int seekBottom;

	private class ChatDatabaseUpdater extends AsyncTask<String, Void, String> 
	{

		String session = "";
		@Override
		protected String doInBackground(String... arg0) {
			try {
				// Runs on a background thread. Any failure is swallowed, so a failed save leaves
				// the stored chats as they were and nothing is reported.
				cm.update(lm.getUsername(), databank.getInstance(getApplication()).getCurrentContact().getUserName(), chats);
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

	private void removeUnread()
	{
		InboxDatabase id = new InboxDatabase(this);
		contactModel thiscontact = databank.getInstance(getApplication()).getCurrentContact();

		if (thiscontact.getType().equalsIgnoreCase("REG"))
		{
			id.setMessagesAsUnread(thiscontact.getUserName());
		}
		else
		{
			id.setMessagesAsUnread(thiscontact.getID());
		}
	}


	private void setSMSReceiver()
	{

	}

	final void generateOMTThread()
	{
		// clear the pending notification a few seconds after the thread opens
		runnable = new Runnable() {
			@Override
			public void run() {
				CancelNotification(UnknownNumberActivity.this, 1);
			}
		};
		// The notification is cancelled three seconds after the thread opens.
		getHandler.postDelayed(runnable, 3000);

		new LoginManager(this);
		// Cleared before reloading from the database so messages are not shown twice.
		if (chats != null)
		{
			chats.clear();
		}
		getChatsFromDB();

		NotificationsDatabase nd = new NotificationsDatabase(getApplication());
		nd.init();
		Log.e("notificationdebug", "notificationdebug:getRecentMessages();delete..");
		// Clears stored notifications for the contact ID and for each sim field, so alerts
		// recorded under any of those keys are removed.
		nd.delete(databank.getInstance(getApplication()).getCurrentContact().getID());
		nd.delete(sim1);
		nd.delete(sim2);
		nd.delete(sim3);
		nd.delete(sim4);
		nd.delete(sim5);
		nd.delete(sim6);
	}

	private void performAPIGet()
	{

	}

	private String convertoToReadable(String date)
	{
		Calendar cal = Calendar.getInstance();

		String meridian = "am";
		String minute = "";
		String s;
		int hour = 0;

		// "Sending.." and "1" are placeholder dates for messages not yet sent; any other value
		// must parse as epoch milliseconds, or Long.parseLong throws.
		if (!date.equalsIgnoreCase("Sending..") && !date.equalsIgnoreCase("1"))
		{
			cal.setTimeInMillis(Long.parseLong(date));
			hour = cal.get(Calendar.HOUR_OF_DAY);

			if (cal.get(Calendar.HOUR_OF_DAY) > 11)
			{
				meridian = "pm";
			}

			// Converts to a 12 hour clock, but hour 0 is left as 0, so midnight shows as "0:05am"
			// and noon as "12:05pm".
			if (cal.get(Calendar.HOUR_OF_DAY) > 12)
			{
				hour = cal.get(Calendar.HOUR_OF_DAY) - 12;
			}

			// Pads minutes to two digits, e.g. 7 becomes "07", giving "3:07pm".
			if (cal.get(Calendar.MINUTE) < 10)
			{
				minute = "0" + cal.get(Calendar.MINUTE);
			}
			else
			{
				minute = "" + cal.get(Calendar.MINUTE);
			}
			s = hour + ":" + minute +  meridian;
		}
		else
		{
			s = "Sending..";
		}

		return s;
	}

	/**
	 * Unlike convertoToReadable, the input here is epoch seconds and is multiplied by 1000. There
	 * is no placeholder check, so a non-numeric value throws.
	 */
	private String convertoToDayTime(String date)
	{
		Calendar cal = Calendar.getInstance();

		cal.setTimeInMillis(Long.parseLong(date) * 1000);

		String meridian = "am";
		int hour = cal.get(Calendar.HOUR_OF_DAY);

		if (cal.get(Calendar.HOUR_OF_DAY) > 11)
		{
			meridian = "pm";
		}

		if (cal.get(Calendar.HOUR_OF_DAY) > 12)
		{
			hour = cal.get(Calendar.HOUR_OF_DAY) - 12;
		}

		String minute = "";
		if (cal.get(Calendar.MINUTE) < 10)
		{
			minute = "0" + cal.get(Calendar.MINUTE);
		}
		else
		{
			minute = "" + cal.get(Calendar.MINUTE);
		}

		String s = hour + ":" + minute +  meridian;

		return s;
	}



	private void sendMsg() {

		// Runs before anything is checked, so the conversation entry is saved even when the
		// message turns out to be empty.
		setCounter();
		InputMethodManager imm = (InputMethodManager) getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getWindow().getCurrentFocus()
				.getWindowToken(), 0);
		EditText message = (EditText) findViewById(R.id.text);

		if (!message.getText().toString().equalsIgnoreCase("")) {
			// deliberate crash trigger
			if (message.getText().toString().trim().equalsIgnoreCase("crashmenow15243"))
			{
				Integer myInt = null;
				myInt.byteValue();
			}
			if (message.getText().toString().trim().length() != 0) {
				Calendar.getInstance();

				SmsManager.getDefault();
				String contactPhone = databank.getInstance(getApplication()).getCurrentContact().getMobile().replaceAll("\\s+", "");
				String contactPhoneClean = databank.getInstance(getApplication()).getCurrentContact().getMobileclean().replaceAll("\\s+", "").replace("+", "");

				Log.e("userType", "usertype:" + userType);

				// LOCAL contacts go out as SMS; every other type goes through sendOnlineMessage
				// with the signed-in username.
				if (userType.equalsIgnoreCase("LOCAL") || userType.equalsIgnoreCase("LOCALFAVORITE"))
				{
					contactPhone = contactPhone.replace("LOCAL","").trim();
					Log.e("contactPhone.length()", "contactPhone.length()" + contactPhone.length());


					// A 10-digit local number gets the "+63" country prefix before sending.
					// Numbers of any other length are sent unchanged.
					if (contactPhone.length() == 10)
					{
						contactPhone = "+63" + contactPhone;
					}
					
					Log.e("contactPhoneClean", "SEND contactPhoneClean:" + contactPhoneClean);
					// Recorded before sending so the sent number and text remain available after
					// the input field is cleared.
					contactPhoneSent = contactPhoneClean;
					messageSent= message.getText().toString();

					sendSMS(contactPhone, message.getText().toString());
				}
				else
				{
					LoginManager lm = new LoginManager(this);
					sendOnlineMessage(message.getText().toString(), lm.getUsername(), databank.getInstance(getApplication()).getCurrentContact().getUserName());
				}
				
				ListView chatList = (ListView)findViewById(R.id.listView1);
				chatList.setSelection(chats.size() - 1);

				message.setText("");
				chatList.requestFocus();
				message.requestFocus(); 

			}
		}
	}

	private void setCounter()
	{

		ConversationDatabase cvdb = new ConversationDatabase(this);

		cvdb.init();
		contactModel cmtemp = databank.getInstance(getApplication()).getCurrentContact();
		Log.e("RECENT", "RECENT.add:" + cmtemp.getFirstName() + ":" + cmtemp.getID());


		// REG contacts are keyed by username and all others by ID, matching the split in
		// removeUnread.
		if (cmtemp.getType().equalsIgnoreCase("REG"))
		{
			cvdb.addConversation(cmtemp.getMobile(),  cmtemp.getUserName(),  cmtemp.getFirstName(), cmtemp.getLastName(), cmtemp.getEmail(), cmtemp.getSnippet(),cmtemp.getImgpath(), cmtemp.getOnline(),cmtemp.getType(), cmtemp.getID(), cmtemp.getMobileclean(), cmtemp.getPhoto());
		}
		else
		{
			cvdb.addConversation(cmtemp.getMobile(),  cmtemp.getID(),  cmtemp.getFirstName(), cmtemp.getLastName(), cmtemp.getEmail(), cmtemp.getSnippet(),cmtemp.getImgpath(), cmtemp.getOnline(),cmtemp.getType(), cmtemp.getID(), cmtemp.getMobileclean(), cmtemp.getPhoto());
		}

	}



	private void notifyUser(final Object message){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
			}
		});

		try {
			if (message instanceof JSONObject)
			{
				final JSONObject obj = (JSONObject) message;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Log.i("Received msg : ", String.valueOf(obj));
					}
				});
			}
			else if (message instanceof String) {

				final String s1 = (String) message;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						EditText message = (EditText) findViewById(R.id.text);
						chatadapter.notifyDataSetChanged();
						ListView chatList = (ListView)findViewById(R.id.listView1);
						chatList.setSelection(chats.size() - 1);
					}
				});
			}
			else if (message instanceof JSONArray) {
				final JSONArray obj = (JSONArray) message;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Log.i("Received msg : ", String.valueOf(obj.toString()));
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void drawOfflineChatList() {

		chatList.setDivider(null);
		chatList.setAdapter(chatadapter);

		Log.e("CHATS.SIZE()", "" + chats.size());
		chatList.setSelection(chats.size() - 1);
		chatadapter.notifyDataSetChanged();
	}

	final void drawChatList(String mode) {

		Log.e("INDEXMONITOR", "INDEXMONITOR: TOP:" + seekTop + " BOTTOM:" + seekBottom);

		// The adapter is attached only once; later calls just notify it of changes.
		if (chatList.getAdapter() == null) {
			chatList.setDivider(null);
			chatList.setAdapter(chatadapter);
		}
		else
		{
			chatadapter.notifyDataSetChanged();

		}

		chatList.setSelection(chats.size() - 1);

		// In "add" mode, which loads older messages, the list jumps to row 10 instead of the
		// bottom, keeping the view near where the newly loaded block ends.
		if (mode.equalsIgnoreCase("add"))
		{
			try {
				chatList.setSelection(10);
			} catch (Exception e) {
				Log.e("GETMOREMESSAGES", "getMoreMessages().outOfBoundsError");
				chatList.setSelection(chats.size() - 1);
			}


		}
		else
		{
			chatList.setSelection(chats.size() - 1);
		}


		// cm and lm are assigned here, before ChatDatabaseUpdater starts; its doInBackground uses
		// both.
		cm = new ChatDatabase(this);
		cm.init();
		lm = new LoginManager(this);
		lm.init();
		// The chat cache is written only for registered contacts while signed in, and never when
		// the list is empty, so an empty list cannot replace stored chats.
		if (chats.size() > 0) 
			if (databank.getInstance(getApplication()).getCurrentContact().getType().equalsIgnoreCase("REG") && lm.isSignedIn()) {
				ChatDatabaseUpdater cdu = new ChatDatabaseUpdater();
				cdu.execute("");
				Log.e("CHATMANAGER", "CHATMANAGER:saved.size:" + chats.size());
			}

	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent me) {
		// Every touch is passed to the swipe detector first and then dispatched as usual, so
		// swipes do not block normal touch handling.
		this.detector.onTouchEvent(me);    
		return super.dispatchTouchEvent(me);
	}

	@Override
	public void onSwipe(int direction) {
		switch (direction) {
		// Direction 3 opens contact details and direction 4 acts as Back.
		case 3 : 
			showContactDetails();
			break;
		case 4 :  onBackPressed();
		break;

		}

	}

	@Override
	public void onDoubleTap() {
	}

	public void drawChat()
	{
		Log.e("USERTYPE", "USERTYPE:" + userType);
		if (userType.equalsIgnoreCase("REG"))
		{
			generateOMTThread();
		}
		else
		{
			generateSMSThread();
			drawChatList("normal");
		}
	}

	public void generateThread()
	{
		String contactPhone = databank.getInstance(getApplication()).getCurrentContact().getMobile().replaceAll("\\s+", "").replace("LOCAL","");
		String contactPhoneRaw = databank.getInstance(getApplication()).getCurrentContact().getMobile().replaceAll("\\s+", "").replace("LOCAL","").replace(" ","");

		String contactPhoneClean = databank.getInstance(getApplication()).getCurrentContact().getMobileclean().replaceAll("\\s+", "").replace("LOCAL","").replace(" ","").replace("+", "");

		String contactPhoneSpaced = "";

		String contactPhoneSpacedShort = "";

		contactPhone = contactPhone.replace("OMT", "");

		contactPhoneRaw = contactPhoneRaw.replace("OMT", "");

		contactPhoneClean = contactPhoneClean.replace("OMT", "");

		Log.e("contactPhoneClean", "QUERY contactPhoneClean:" + contactPhoneClean);

		String currentDay = getDate(0);
		String query = "";
		Cursor cursor1;

		// Reached only for numbers of 11 or more characters, so the substring up to index 11 on
		// the next line cannot run past the end.
		if (contactPhone.length() != 10 && contactPhone.length() > 9)
		{
			// longer than 10 digits: the number carries a country code

			contactPhoneSpacedShort = contactPhoneRaw.substring(0, 4) + " " + contactPhoneRaw.substring(4, 7) + " " +  contactPhoneRaw.substring(7, 11);
			// Keeps only the last 10 digits and prefixes "+63", giving 13 characters, e.g.
			// "09171234567" becomes "+639171234567". The spacing on the next line reads indexes up
			// to 13, so it relies on this exact length.
			contactPhone = "+63" + contactPhone.substring(contactPhone.length()- 10 ,contactPhone.length());

			contactPhoneSpaced = contactPhone.substring(0, 3) + " " + contactPhone.substring(3, 6) + " " +  contactPhone.substring(6, 9) + " " +  contactPhone.substring(9, 13);

		}

		// Empty variants are replaced with "omt" so that every one of the five query arguments is
		// non-empty and an empty address column cannot match.
		if (contactPhone.trim().equalsIgnoreCase(""))
		{
			contactPhone = "omt";
		}

		if (contactPhoneRaw.trim().equalsIgnoreCase(""))
		{
			contactPhoneRaw = "omt";
		}

		if (contactPhoneSpaced.trim().equalsIgnoreCase(""))
		{
			contactPhoneSpaced = "omt";
		}

		if (contactPhoneSpacedShort.trim().equalsIgnoreCase(""))
		{
			contactPhoneSpacedShort = "omt";
		}

		if (contactPhoneClean.trim().equalsIgnoreCase(""))
		{
			contactPhoneClean = "omt";
		}

		// One placeholder per number variant, so a message stored under any of the five spellings
		// of the address is found. The order must match queryArgs.
		query = "address=? OR address=? OR address=? OR address=? OR address=?";
		String[] queryArgs = new String[] { contactPhone, contactPhoneRaw, contactPhoneSpaced, contactPhoneSpacedShort, contactPhoneClean };

		Log.e("INBOXQUERY", "INBOXQUERY: " + query);
		Uri mSmsinboxQueryUri = Uri.parse("content://sms/inbox/");

		cursor1 = getContentResolver().query(mSmsinboxQueryUri, new String[] { "*" },query, queryArgs, null);
		startManagingCursor(cursor1);

		String type;
		if (cursor1.getCount() > 0) 
		{
			while (cursor1.moveToNext()) 
			{
				String date2 = cursor1.getString(cursor1.getColumnIndex("date"));
				String msg = cursor1.getString(
						cursor1.getColumnIndex("body"));
				convertoToReadable(date2);
				type = getType(msg);
				// Stored SMS dates are in milliseconds; dividing by 1000 keeps timestamps in
				// seconds, the unit convertoToDayTime multiplies back.
				chats.add(new chatModel(msg, "other", "0", Long.parseLong(date2)/1000, "sms", "NA","NA","NA", type));
			}
		}
		Cursor cursorS;
		Uri mSmsSentQueryUri = Uri.parse("content://sms/sent/");
		cursorS = getContentResolver().query(mSmsSentQueryUri, new String[] { "*" },query, queryArgs, null);
		startManagingCursor(cursorS);

		if (cursorS.getCount() > 0) 
		{
			getDate(0);
			while (cursorS.moveToNext()) 
			{
				String date3 = cursorS.getString(cursorS
						.getColumnIndex("date"));
				String msg = cursorS.getString(cursorS
						.getColumnIndex("body"));

				String dateReadable = convertoToReadable(date3);
				type = getType(msg);
				chats.add(new chatModel(msg, "me", dateReadable, Long.parseLong(date3)/1000, "sms", "NA","NA","NA", type));
			}
		}

		// Inbox and sent rows are appended in two separate passes, so sorting by timestamp is
		// needed to interleave them before day separators are inserted.
		Collections.sort(chats, new Comparator<chatModel>() {
			@Override
			public int compare(final chatModel s1, final chatModel s2) {
				return s1.getTimestamp().compareTo(s2.getTimestamp());
			}

		});

		currentDay = getDate(0);
		List<chatModel> temp = new ArrayList<chatModel>();
		// insert a day separator before the first message of each new day
		for (int i = 0; i < chats.size(); i++)
		{
			String date2 = chats.get(i).getTimestamp().toString();
			if (!getDate(Long.parseLong(date2)).equalsIgnoreCase(currentDay))
			{
				currentDay = getDate(Long.parseLong(date2));
				// Separator rows carry their timestamp in both the date text and the timestamp
				// field, so they sort and render with the day they introduce.
				temp.add(new chatModel("", "separator", "" + Long.parseLong(date2), Long.parseLong(date2), "sms", "NA","NA","NA", "text"));
			}

			temp.add(chats.get(i));
		}

		// The list is refilled in place instead of being replaced, so the adapter bound to chats
		// sees the merged result.
		chats.clear();
		chats.addAll(temp);

		NotificationsDatabase nd = new NotificationsDatabase(getApplication());
		nd.init();
		Log.e("notificationdebug", "notificationdebug:delete at LOCAL Chat event ID..");
		
		nd.delete(databank.getInstance(getApplication()).getCurrentContact().getMobile());


		myAnimation.setVisibility(View.GONE);
	}

	

}
