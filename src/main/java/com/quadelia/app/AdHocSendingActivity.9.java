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
	List<chatModel> chats = new ArrayList<chatModel>();
	private List<chatModel> GMchats = new ArrayList<chatModel>();
	String pageSession = "";
	String edge = "";
	long getMoreStart, getMoreEnd;
	CircularLogManager clm;
	Boolean hasTurnBack, maxed;
	int seekTop;


	private class GetMoreMessagesTask extends AsyncTask<String, Void, String> {

		List<chatModel> temp = new ArrayList<chatModel>();
		List<chatModel> additionalchats = new ArrayList<chatModel>();
		String session = "";

		protected String doInBackground(String... params) {

			String result_;
			String response = params[0];
			// GMchats is shared with onPostExecute, which copies it into chats; it is rebuilt from
			// scratch on every run.
			GMchats.clear();
			Log.e("GETOLDERCHATS", "GETOLDERCHATS.response:" + response);

			result_ = "true";
			hasTurnBack = true;
			getMoreEnd = System.currentTimeMillis();

			JSONObject json;
			JSONArray caa = null;
			String status = "failed", message="";
			new LoginManager(AdHocSendingActivity.this);

			List<chatModel> clean = new ArrayList<chatModel>();
			List<chatModel> tempchats = new ArrayList<chatModel>();
			// Separators and SMS entries are rebuilt below, so only server messages are kept
			for (chatModel temp : chats) {
				if (!temp.getOwner().equalsIgnoreCase("SEPARATOR") && !temp.getVia().equalsIgnoreCase("sms")) {
					clean.add(temp);
				}
			}

			//EXTRACT THE DATA###################################
			try {
				json = new JSONObject(response);
				status = json.getJSONObject("response").getString("status");
				message = json.getJSONObject("response").getString("message");
			} catch (JSONException e)
			{
				Log.e("GETMOREMESSAGES", "GETMOREMESSAGES.invalidJson:"+response);
				e.printStackTrace();
				clm.log(CircularLogManager.FILTER_CRITICAL,"Getting older messages..FAILED! Invalid response.",CircularLogManager.GETOLDERMESSAGES_CODE,0,getMoreEnd-getMoreStart);
			}
			// Only this exact failed status and message triggers revalidation; any other failure
			// still goes on to parse the data array.
			if (status.equalsIgnoreCase("failed") && message.equalsIgnoreCase("Session validation failed"))
			{
				databank.getInstance(getApplication()).validateSession(AdHocSendingActivity.this);
				result_ = "false";
				clm.log(CircularLogManager.FILTER_WARNING,"Getting older messages..FAILED! Invalid session.",CircularLogManager.GETOLDERMESSAGES_CODE,0,getMoreEnd-getMoreStart);
			} else {
				try {
					json = new JSONObject(response);
					caa = json.getJSONArray("data");
				} catch (JSONException e) {
					e.printStackTrace();
					Log.e("GETMOREMESSAGES", "GETMOREMESSAGES.invalidJson:"+response);
					clm.log(CircularLogManager.FILTER_CRITICAL,"Getting older messages..FAILED! Invalid response.",CircularLogManager.GETOLDERMESSAGES_CODE,0,getMoreEnd-getMoreStart);
				}

				// An empty data array marks the history as exhausted; a missing or unparsable
				// array leaves caa null and falls through without setting maxed.
				if (caa != null && caa.length() == 0) {
					maxed = true;
					result_ = "false";
				} else {
					if (caa != null) {
						for (int j = 0; j < caa.length(); j++) {

							try {
								// The first element of the page is read on every pass so seekTop
								// only ever moves down to the smallest first id seen; a
								// non-numeric id throws NumberFormatException, which is not caught
								// here.
								String firstId = caa.getJSONObject(0).getString("message_id");
								Integer firstIdValue = Integer.parseInt(firstId);
								if (seekTop > firstIdValue) {
									seekTop = firstIdValue;
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}

							String owner = "";
							String msg = "";
							String time = "";
							String mid = "";
							String stat = "";
							String readtime = "";

							try {
								owner = caa.getJSONObject(j).getString("user_name");
								msg = caa.getJSONObject(j).getString("content");
								time = caa.getJSONObject(j).getString("sent_on");
								mid = caa.getJSONObject(j).getString("message_id");
								// edge is set from the first element of the page, not from the
								// current row, so after the loop it holds the first message id of
								// the page.
								edge = caa.getJSONObject(0).getString("message_id");

								stat = caa.getJSONObject(j).getString("status");
								readtime = caa.getJSONObject(j).getString("readtime");
								String type = getType(msg);
								additionalchats.add(new chatModel(msg, owner, time, Long.valueOf(Long.parseLong(time)), "omt", mid, stat, readtime, type));
							} catch (JSONException e) {
								e.printStackTrace();
							}

						}
					}

					// Fetched older messages go in front of the kept ones, giving the order older
					// page then current history before separators are rebuilt.
					tempchats.addAll(0, additionalchats);
					tempchats.addAll(clean);

					if (status.equalsIgnoreCase("success")) {

						clm.log(CircularLogManager.FILTER_INFO,"Getting older messages..DONE!",CircularLogManager.GETOLDERMESSAGES_CODE,0,getMoreEnd-getMoreStart);
						clm.log(CircularLogManager.FILTER_INFO,"Processing older messages..",CircularLogManager.GETOLDERMESSAGES_CODE,1,0L);
						getMoreStart = System.currentTimeMillis();

						String currentDay = getDate(0);

						for (int i = 0; i < tempchats.size(); i++) {

							String owner = tempchats.get(i).getOwner();
							String msg = tempchats.get(i).getMessage();
							String time = "" + tempchats.get(i).getTimestamp();
							String mid = tempchats.get(i).getMid();
							String via = "omt";
							String stat = tempchats.get(i).getReadstatus();
							String readtime = tempchats.get(i).getReadtime();

							// Timestamps are stored as text and parsed back here, so a non-numeric
							// timestamp throws NumberFormatException and ends the task.
							if (!getDate(Long.parseLong(time)).equalsIgnoreCase(currentDay)) {
								currentDay = getDate(Long.parseLong(time));
								// A day separator row is inserted whenever the calendar day
								// changes between consecutive entries, so the list must already be
								// in time order for one separator per day; starting from
								// getDate(0) means the first entry always gets a separator unless
								// it falls on that same day.
								GMchats.add(new chatModel("", "separator", time, Long.valueOf(Long.parseLong(time)), "sep", "NA", "NA", "NA", "text"));
							}

							String type = getType(msg);
							GMchats.add(new chatModel(msg, owner, time, Long.valueOf(Long.parseLong(time)), via, mid, stat, readtime, type));
						}


						Log.e("CHATMANAGER", "CHATMANAGER:response.size:" + chats.size());
						try {
							// SMS entries are merged after separators are built, so they never
							// produce separators of their own; the sort below places them by
							// timestamp among the rest.
							List<chatModel> plusSms = getSMSThread();
							GMchats.addAll(plusSms);
						} catch (Exception e) {
							Log.e("SMSTHREAD", "SMSTHREAD:" + e.getMessage());
						}

						Log.e("CHATMANAGER", "CHATMANAGER:plusSMS.size:" + chats.size());
						try {
							// Sorting by timestamp keeps each separator next to the first message
							// of its day, because both share that timestamp.
							Collections.sort(GMchats, new Comparator<chatModel>() {
								@Override
								public int compare(chatModel o1, chatModel o2) {
									return o1.getTimestamp().compareTo(o2.getTimestamp());
								}
							});
						} catch (Exception e) {

						}
					}
				}
			}
			return result_;
		}

		protected void onPreExecute() {
			super.onPreExecute();
			session = pageSession;
			additionalchats.clear();
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Results are dropped if pageSession changed after onPreExecute captured it, so a
			// stale task cannot overwrite a newer conversation.
			if (session.equalsIgnoreCase(pageSession)) {
				// Whatever the result, tracing is reset to false so another fetch can start.
				if (result.equalsIgnoreCase("false")) {
					editor.putString("tracing", "false");
					editor.commit();
				} else {
					// chats is replaced wholesale with the rebuilt list, including the re-added
					// SMS entries and new separators.
					chats.clear();
					chats.addAll(GMchats);
					Log.e("SOCP", "ASYNCTASK GETMOREMESSAGES.postExecute");
					try {
						drawChatList("add");
						getMoreEnd = System.currentTimeMillis();
						clm.log(CircularLogManager.FILTER_INFO,"Processing older messages..DONE!",CircularLogManager.GETOLDERMESSAGES_CODE,1,getMoreEnd-getMoreStart);
					} catch (Exception e) {

					}
					editor.putString("tracing", "false");
					editor.commit();
				}
			}
		}
	}

	private class GetChatsFromDatabase extends AsyncTask<String, Void, String> {

		List<chatModel> temp = new ArrayList<chatModel>();
		String session = "";

		protected String doInBackground(String... params) {
			String result = "false";
			Log.e("SOCP", "ASYNCTASK GCFD.Execute");
			String owner = "", currentDay;
			currentDay = getDate(0);
			cm = new ChatDatabase(AdHocSendingActivity.this);
			cm.init();


			LoginManager lm = new LoginManager(AdHocSendingActivity.this);
			List<chatModel> chatCollection = cm.getConversation(lm.getUsername(), databank.getInstance(getApplication()).getCurrentContact().getUserName());
			// A null conversation still shows the SMS thread, but its entries are left unsorted
			// and without day separators.
			if (chatCollection == null) {
				temp.addAll(getSMSThread());
				result = "null";
			} else {

				for (int i = 0; i < chatCollection.size(); i++) {
					String msg = chatCollection.get(i).getMessage();
					String mid = "" + chatCollection.get(i).getMid();
					String time = "" + chatCollection.get(i).getTimestamp();
					String via = "" + chatCollection.get(i).getVia();
					String stat = "" + chatCollection.get(i).getReadstatus();
					String readtime = "" + chatCollection.get(i).getReadtime();
					String type = getType(msg);

					// Separators here carry the message's via value rather than "sep", unlike the
					// ones built for older messages.
					if (!getDate(Long.parseLong(time)).equalsIgnoreCase(currentDay)) {
						currentDay = getDate(Long.parseLong(time));
						temp.add(new chatModel("", "separator", time, Long.valueOf(Long.parseLong(time)), via, "NA", "NA", "NA", "text"));
					}

					owner = chatCollection.get(i).getOwner();
					// Messages from the logged-in user or marked "me" or "mepending" keep their
					// owner; all others are stored under "other".
					if (owner.equalsIgnoreCase(lm.getUsername()) || owner.equalsIgnoreCase("mepending") || owner.equalsIgnoreCase("me")) {
						temp.add(new chatModel(msg, owner, "0", Long.valueOf(Long.parseLong(time)), via, mid, stat, readtime, type));
					} else {
						temp.add(new chatModel(msg, "other", "0", Long.valueOf(Long.parseLong(time)), via, mid, stat, readtime, type));
					}
				}
				temp.addAll(getSMSThread());

				Collections.sort(temp, new Comparator<chatModel>() {
					@Override
					public int compare(chatModel o1, chatModel o2) {
						return o1.getTimestamp().compareTo(o2.getTimestamp());
					}
				});
				result = "true";
			}
			return result;

		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (session.equalsIgnoreCase(pageSession)) {
				Log.e("SOCP", "ASYNCTASK GCFD.postExecute:" + result);
				// Any result except "error" is drawn, so "null" and "false" results also reach
				// drawing and the API call.
				if (result == null || !result.equalsIgnoreCase("error")) {
					Log.e("SOCP", "ASYNCTASK GCFD.postExecute");
					try {
						chats.addAll(temp);
						Log.e("SOCP", "ASYNCTASK GCFD.postExecute chats variable updated.");
						drawOfflineChatList();
						Log.e("SOCP", "ASYNCTASK GCFD.postExecute drawOfflineChatList done.");
						// The server request starts only after the local copy is drawn, so cached
						// messages show first.
						performAPIGet();
						Log.e("SOCP", "ASYNCTASK GCFD.postExecute performAPIGet done.");
						Log.e("SOCP", "ASYNCTASK GCFD.postExecute Done.");
					} catch (Exception e) {

					}
				}
			}
		}

		protected void onPreExecute() {
			super.onPreExecute();
			session = pageSession;
			Log.e("SOCP", "ASYNCTASK GCFD.preExecute();");

		}
	}

	private class ChatDatabaseUpdater extends AsyncTask<String, Void, String> {
		String session = "";

		protected String doInBackground(String... params){
			try{
				// The whole in-memory chats list is written under the current user and contact;
				// failures are ignored.
				cm.update(lm.getUsername(), databank.getInstance(getApplication()).getCurrentContact().getUserName(), chats);
			}catch(Exception e){}
			return "";
		}

		protected void onPreExecute(){
			session = pageSession;
		}

		protected void onProgressUpdate(Void... values) {
		}

		protected void onPostExecute(String result) {

		}

	}

	/**
	 * Keeps items as the list shown and itemsAll as an unfiltered copy taken at construction, so
	 * filtering always searches the full original set.
	 */
	public class ContactSearchAdapter extends ArrayAdapter<contactModel>
	{
		public ArrayList<contactModel> items;
		public ArrayList<contactModel> itemsAll;
		public ArrayList<contactModel> suggestions;
		public int viewResourceId;



		@SuppressWarnings("unchecked")
		public ContactSearchAdapter(Context context, int viewResourceId, ArrayList<contactModel> items)
		{
			super(context, viewResourceId, items);
			this.items = items;
			// Shallow clone: clear() and add() on the adapter change items but not this copy.
			this.itemsAll = (ArrayList<contactModel>) items.clone();
			this.suggestions = new ArrayList<contactModel>();
			this.viewResourceId = viewResourceId;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(viewResourceId, null);
			}

			//AVATAR
			ImageView avatar =(ImageView)v.findViewById(R.id.imageView1);

			contactModel thiscontact= items.get(position);
			// Only REG contacts get an avatar from internal storage, tried as jpg, then gif, then
			// png, then the default image.
			if(thiscontact.getType().equalsIgnoreCase("REG"))
			{
				String filePath = getFilesDir().getAbsolutePath();
				String fileNameJPG = thiscontact.getImgpath()+".jpg";
				String fileNameGIF = thiscontact.getImgpath()+".gif";
				String fileNamePNG = thiscontact.getImgpath()+".png";
				Log.e("NEWAPI","NEWAPI.getAvatarFile:"+filePath+"/"+fileNameJPG);
				Log.e("NEWAPI","NEWAPI.getAvatarFile.exists:"+new File(filePath,fileNameJPG).exists());

				if(new File(filePath,fileNameJPG).exists())
				{
					File f = new File(filePath,fileNameJPG);
					if(f.exists())
					{
						Drawable d = Drawable.createFromPath(f.getAbsolutePath());
						avatar.setImageDrawable(d);
					}
				}
				else if(new File(filePath,fileNameGIF).exists())
				{
					File f = new File(filePath,fileNameGIF);
					if(f.exists())
					{
						Drawable d = Drawable.createFromPath(f.getAbsolutePath());
						avatar.setImageDrawable(d);
					}

				}
				else if(new File(filePath,fileNamePNG).exists())
				{
					File f = new File(filePath,fileNamePNG);
					if(f.exists())
					{
						Drawable d = Drawable.createFromPath(f.getAbsolutePath());
						avatar.setImageDrawable(d);
					}
				}
				else
				{
					avatar.setImageResource(R.drawable.avatar);
				}
			}
			if (!thiscontact.getType().equalsIgnoreCase("REG"))
			{

			}

			//STATUS IMAGE
			ImageView status =(ImageView)v.findViewById(R.id.imageView2);
			if (!thiscontact.getType().equalsIgnoreCase("REG"))
			{
				status.setVisibility(View.GONE);
			}
			else
			{
				Log.e("parseboolean","thiscontact:"+thiscontact.getOnline());
				// getOnline() is turned into text before parsing, so only a value reading "true"
				// in any case counts as online; null shows offline.
				if(!Boolean.parseBoolean((""+thiscontact.getOnline())))
				{
					Log.e("parseboolean","parseboolean:false"+thiscontact.getFirstName());
					status.setVisibility(View.VISIBLE);
					status.setImageResource(R.drawable.offline);

				}
				else if(Boolean.parseBoolean((""+thiscontact.getOnline())))
				{
					Log.e("parseboolean","parseboolean:true:"+thiscontact.getFirstName());
					status.setVisibility(View.VISIBLE);
					status.setImageResource(R.drawable.online);
				}
				Log.e("EMPTY","-----");
			}

			if (thiscontact != null) {
				TextView productLabel = (TextView)v.findViewById(R.id.textView1);
				if (productLabel != null) {
					// With both names empty the display is just a space, which trim() turns empty
					// so the user name is shown.
					String display = thiscontact.getFirstName()+" "+thiscontact.getLastName();
					productLabel.setText(display);
					if(display.trim().equalsIgnoreCase(""))
					{
						productLabel.setText(thiscontact.getUserName());
					}
				}
			}
			return v;
		}

		Filter nameFilter = new Filter() {
			@Override
			public String convertResultToString(Object resultValue) {
				contactModel contact = (contactModel) resultValue;
				String display = contact.getFirstName()+" "+contact.getLastName();
				if(display.trim().equalsIgnoreCase(""))
				{
					display = contact.getUserName();
				}
				return display;
			}
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {

				FilterResults filterResults;
				if(constraint != null)
				{
					// The suggestions list is reused across calls, so results published earlier
					// refer to the same list.
					suggestions.clear();
					for (contactModel product : itemsAll) {
						// A contact matches when first name, last name or user name starts with
						// the typed text, ignoring case; each contact is added at most once.
						if(product.getFirstName().toLowerCase().startsWith(constraint.toString().toLowerCase()))
						{
							suggestions.add(product);
						}
						else if(product.getLastName().toLowerCase().startsWith(constraint.toString().toLowerCase()))
						{
							suggestions.add(product);
						}
						else if(product.getUserName().toLowerCase().startsWith(constraint.toString().toLowerCase()))
						{
							suggestions.add(product);
						}
					}
					filterResults = new FilterResults();
					filterResults.values = suggestions;
					filterResults.count = suggestions.size();
				}
				else
				{
					// A null constraint returns count 0, so publishResults leaves the current list
					// as it is.
					filterResults = new FilterResults();
				}
				return filterResults;
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results)
			{
				ArrayList<contactModel> filteredList = (ArrayList<contactModel>) results.values;
				// An empty match also leaves the previous list on screen instead of clearing it.
				if(results != null && results.count > 0)
				{
					clear();
					for (contactModel c : filteredList) {
						add(c);
					}
					notifyDataSetChanged();
				}
			}
		};
		@Override
		public Filter getFilter() {
			return nameFilter;
		}
	}

}
