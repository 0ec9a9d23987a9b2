/*
 * Holds a conversation's chat messages for an activity and saves them through a background task.
 * The task writes the chats list to the chat database, keyed by the logged-in username and the
 * current contact's username. It reads lm, cm and chats from the enclosing activity, so those must
 * be set before it runs.
 */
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

	/**
	 * Shared with ChatDatabaseUpdater, which reads this whole list off the UI thread while the
	 * save runs.
	 */
	List<chatModel> chats = new ArrayList<chatModel>();
	private List<chatModel> SMSchats = new ArrayList<chatModel>();
	ArrayAdapter<chatModel> chatadapter;
    ListView chatList;
	private List<contactModel> chips = new ArrayList<contactModel>();

	String userType;
	LoginManager lm;
	/**
	 * A single instance, and an AsyncTask can be executed only once, so calling execute on it a
	 * second time throws.
	 */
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

	private class ChatDatabaseUpdater extends AsyncTask<String, Void, String> {
		String session = "";

		@Override
		protected String doInBackground(String... params) {

			// Any failure is caught and discarded, including an unset lm or cm or no current
			// contact, so a failed save leaves no trace.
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
			// Runs on the UI thread before doInBackground and captures pageSession as it stands
			// when the task starts.
			session = pageSession;
		}

		@Override
		protected void onProgressUpdate(Void... values) {

		}

	}

}
