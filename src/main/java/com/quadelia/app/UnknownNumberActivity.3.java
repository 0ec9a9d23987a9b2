/*
 * Keeps an in-memory list of chat messages and saves it to the chat database off the UI thread.
 * ChatDatabaseUpdater reads the logged-in username from lm and the current contact's username from
 * the databank singleton. It then hands both names, with the whole chats list, to cm.update.
 */
package com.quadelia.app;
// Not built: the repeats left over after this piece was merged into UnknownNumberActivity.java.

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
	/**
	 * The same list object is passed to cm.update from the background thread.
	 */
	List<chatModel> chats = new ArrayList<chatModel>() ;
	/**
	 * One task instance is created with the activity, and an AsyncTask may execute only once, so
	 * each later save needs a new ChatDatabaseUpdater.
	 */
	ChatDatabaseUpdater cdu = new ChatDatabaseUpdater();
	ArrayAdapter<chatModel> chatadapter;
	private SimpleGestureFilter detector;
	ListView chatList;
	/**
	 * Both cm and lm are read inside doInBackground, so they must be assigned before the task
	 * executes.
	 */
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
				// Any exception from the lookups or the update ends the work, and an empty string
				// is still returned.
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
			// onPreExecute runs on the UI thread before doInBackground, so session keeps the value
			// pageSession had at launch.
			session = pageSession;

		}

		@Override
		protected void onProgressUpdate(Void... values) {

		}

	}

	

	// The copy that stood in UnknownNumberActivity.java:
    private class ChatDatabaseUpdater extends AsyncTask<String, Void, String> {

        String session = "";

        protected void onPreExecute() {
            // Runs on the UI thread, capturing pageSession before the background step starts.
            session = pageSession;
        }

        @Override
        protected String doInBackground(String... strJson) {
            try{
                // The application is reached through the enclosing activity instance.
                cm.update(lm.getUsername(), databank.getInstance(UnknownNumberActivity.this.getApplication()).getCurrentContact()
                        .getUserName(), chats);
            }catch(Exception e){
                // Failed
            }

            // onPostExecute ignores this result.
            return "";
        }

        @Override
        protected void onProgressUpdate(Void... str) {

        }

        @Override
        protected void onPostExecute(String result) {

        }
    } // Modifies Chat Database to add new Messages
}
