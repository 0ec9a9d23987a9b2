/*
 * Activity that holds a chat list and paging fields, and saves that list to the chat database on a
 * background task. The inner task copies pageSession on the UI thread, then writes the activity's
 * chats under the logged-in username and the current contact's username.
 */
package com.quadelia.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;
import com.quadelia.database.ChatDatabase;
import com.quadelia.database.LoginManager;
import com.quadelia.models.chatModel;
import com.quadelia.models.contactModel;
import com.quadelia.singletons.databank;
import com.quadelia.utilities.CircularLogManager;
import com.quadelia.utilities.Log;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class AdHocSendingActivity extends Activity {

	Integer count;
	SharedPreferences.Editor editor;
	ChatDatabase cm;
	LoginManager lm;
	/**
	 * Chats that the updater task writes to the database; the task reads this same list object
	 * from its worker thread.
	 */
	List<chatModel> chats = new ArrayList<chatModel>();
	private List<chatModel> GMchats = new ArrayList<chatModel>();
	String pageSession = "";
	String edge = "";
	long getMoreStart, getMoreEnd;
	CircularLogManager clm;
	Boolean hasTurnBack, maxed;
	int seekTop;

	/**
	 * The task returns an empty string whatever happens; any exception thrown during the update is
	 * caught inside doInBackground.
	 */
	private class ChatDatabaseUpdater extends AsyncTask<String, Void, String> {
		String session = "";

		protected String doInBackground(String... params){
			try{
				cm.update(lm.getUsername(), databank.getInstance(getApplication()).getCurrentContact().getUserName(), chats);
			}catch(Exception e){}
			return "";
		}

		protected void onPreExecute(){
			// onPreExecute runs on the UI thread before doInBackground, so session keeps
			// pageSession as it was when the task started.
			session = pageSession;
		}

		protected void onProgressUpdate(Void... values) {
		}

		protected void onPostExecute(String result) {

		}

	}

}
