package com.quadelia.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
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
import com.quadelia.utilities.SimpleGestureFilter;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class UnknownNumberActivity extends Activity implements SimpleGestureFilter.SimpleGestureListener{		
	
	ChatDatabase cm;
	Integer count;
	SharedPreferences.Editor editor;
	LoginManager lm;
	
	List<chatModel> chats = new ArrayList<chatModel>();
	private List<chatModel> GMchats = new ArrayList<chatModel>();
	
	public class ContactSearchAdapter extends ArrayAdapter<contactModel> {
        public ArrayList<contactModel> items;
        public ArrayList<contactModel> itemsAll;
        public ArrayList<contactModel> suggestions;
        public int viewResourceId;
        
        @SuppressWarnings("unchecked")
        public ContactSearchAdapter(Context context, int viewResourceId, ArrayList<contactModel> items) {
            super(context, viewResourceId, items);
            this.items = items;
            // itemsAll is a shallow copy taken at construction and is what filtering searches, so
            // clear() and add() in publishResults never shrink the searchable set.
            this.itemsAll = (ArrayList<contactModel>) items.clone();
            this.suggestions = new ArrayList<contactModel>();
            this.viewResourceId = viewResourceId;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(viewResourceId, null); 
            }
            ImageView avatar = (ImageView) v.findViewById(R.id.imageView1);
            contactModel thiscontact = items.get(position);
            if(thiscontact.getType().equalsIgnoreCase("REG")){
    			String filePath = UnknownNumberActivity.this.getFilesDir().getAbsolutePath();
    			String fileNameJPG = thiscontact.getImgpath()+".jpg";
    			String fileNameGIF = thiscontact.getImgpath()+".gif";
    			String fileNamePNG = thiscontact.getImgpath()+".png";
    			
    			Log.e("NEWAPI","NEWAPI.getAvatarFile:"+filePath+"/"+fileNameJPG);
    			Log.e("NEWAPI","NEWAPI.getAvatarFile.exists:"+new File(filePath, fileNameJPG).exists());
    			
    			// The avatar is looked up as jpg, then gif, then png under the app files
    			// directory, using the first file that exists.
    			if(new File(filePath, fileNameJPG).exists()){
    				File f = new File(filePath, fileNameJPG);
			    	if (f.exists()) {		
				        Drawable d = Drawable.createFromPath(f.getAbsolutePath());
				        avatar.setImageDrawable(d);
			    	}
    			}else if(new File(filePath, fileNameGIF).exists()){
    				File f = new File(filePath, fileNameGIF);
			    	if (f.exists()) {		
				        Drawable d = Drawable.createFromPath(f.getAbsolutePath());
				        avatar.setImageDrawable(d);
			    	}
    			}else if(new File(filePath, fileNamePNG).exists()){
    				File f = new File(filePath, fileNamePNG);
			    	if (f.exists()) {		
				        Drawable d = Drawable.createFromPath(f.getAbsolutePath());
				        avatar.setImageDrawable(d);
			    	}
    			}else{
        			avatar.setImageResource(R.drawable.avatar);
                }
            }
            if(!thiscontact.getType().equalsIgnoreCase("REG")){
    			avatar.setImageResource(R.drawable.contact);
    			try{
    				Bitmap bmp = getByteContactPhoto(thiscontact.getID());
    				// A missing photo throws or gives a tiny bitmap; either way the default
    				// contact image set just above stays.
    				if(bmp.getHeight()>1)
    					avatar.setImageBitmap(bmp);
    			}catch(Exception e){}

            }

            ImageView status = (ImageView) v.findViewById(R.id.imageView2);
            if(!thiscontact.getType().equalsIgnoreCase("REG")){
            	status.setVisibility(ImageView.GONE);
            }else{
	            Log.e("parseboolean","thiscontact:"+thiscontact.getOnline());
	    	    // Parsing the string form maps null or anything other than "true" to false, so an
	    	    // unknown state shows the offline icon.
	    	    if(Boolean.parseBoolean(""+thiscontact.getOnline())==false){
	    	    	Log.e("parseboolean","parseboolean:false"+thiscontact.getFirstName());
	    	    	status.setVisibility(ImageView.VISIBLE);	
	    	    	status.setImageResource(R.drawable.offline);
	    	    }else if(Boolean.parseBoolean(""+thiscontact.getOnline())==true){
	    	    	Log.e("parseboolean","parseboolean:true:"+thiscontact.getFirstName());
	    	    	status.setVisibility(ImageView.VISIBLE);
	    	    	status.setImageResource(R.drawable.online);
	    	    }
	    	    Log.e("EMPTY","-----");
            }
            if (thiscontact != null) {
                 TextView productLabel = (TextView) v.findViewById(R.id.textView1);
                 if (productLabel != null) {
                	 String display = thiscontact.getFirstName()+" "+thiscontact.getLastName();
                     productLabel.setText(display);
                     // When both names are blank the user name is shown instead;
                     // convertResultToString applies the same rule so the picked text matches the
                     // row.
                     if(display.trim().equalsIgnoreCase(""))productLabel.setText(thiscontact.getUserName());
                 }
            }
            return v;
        }
        @Override
        public Filter getFilter() {
            return nameFilter;
        }
        Filter nameFilter = new Filter() {
            @Override
            public String convertResultToString(Object resultValue) {
            	contactModel contact = (contactModel) ((contactModel) resultValue);
                String str = contact.getFirstName()+" "+contact.getLastName();
                if(str.trim().equalsIgnoreCase(""))str = contact.getUserName();
            	return str;
            }
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                if(constraint != null) {
                    suggestions.clear();
                    for (contactModel product : itemsAll) {
                    	// A contact matches when its first name, last name or user name starts
                    	// with the typed text, ignoring case; each contact is added at most once.
                    	if(product.getFirstName().toLowerCase().startsWith(constraint.toString().toLowerCase())){
                    		 suggestions.add(product);
                    	}else if(product.getLastName().toLowerCase().startsWith(constraint.toString().toLowerCase())){
                    		 suggestions.add(product);
                    	}else if(product.getUserName().toLowerCase().startsWith(constraint.toString().toLowerCase())){
                    		 suggestions.add(product);
                    	}
                        
                    }
                    filterResults.values = suggestions;
                    filterResults.count = suggestions.size();
                }else{
                	filterResults = new FilterResults();
                }
                return filterResults;
            }
            @SuppressWarnings("unchecked")
			@Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                ArrayList<contactModel> filteredList = (ArrayList<contactModel>) results.values;
                // An empty result leaves the current list as it is, so typing text with no match
                // keeps showing the last matches.
                if(results != null && results.count > 0) {
                    clear();
                    for (contactModel c : filteredList) {
                        add(c);
                    }
                    notifyDataSetChanged();
                }
            }
        }; 
    }
	String pageSession = "";
	String edge = "";
	long getMoreStart;
	long getMoreEnd;
	CircularLogManager clm;
	private class GetChatsFromDatabase extends AsyncTask<String, Void, String>{
		List<chatModel> temp = new ArrayList<chatModel>();
		String session = "";
		@SuppressLint("SimpleDateFormat")
		protected String doInBackground(String... params) {
			Log.e("SOCP", "ASYNCTASK GCFD.Execute");
			String retVal = null;
			String currentday = getDate((long) 0);
			cm = new ChatDatabase(UnknownNumberActivity.this);
			cm.init();
			LoginManager lm = new LoginManager(UnknownNumberActivity.this);
			List<chatModel> Chats = new ArrayList<chatModel>();
			Chats = cm.getConversation(lm.getUsername(),databank.getInstance(getApplication()).getCurrentContact().getUserName());
			// A null conversation still shows the SMS thread, but those rows are neither sorted
			// nor given separators.
			if(Chats==null){
				temp.addAll(getSMSThread());
				retVal = "null";
			}else{
				for(int i=0;i<Chats.size();i++){
		    		String own = Chats.get(i).getOwner();
		    		String msg = Chats.get(i).getMessage();
		    		String time = ""+Chats.get(i).getTimestamp();
		    		String via = ""+Chats.get(i).getVia();
		    		String mid = ""+Chats.get(i).getMid();
		    		String status = ""+Chats.get(i).getReadstatus();
		    		String rtime = ""+Chats.get(i).getReadtime();
		    		String type = getType(msg);
		    		//here check if date has changed and create separator from local db chats output aswell
		    		
		    		if(!getDate(Long.parseLong(time)).equalsIgnoreCase(currentday)){
		    			currentday = getDate(Long.parseLong(time));
		    			// Separator rows carry owner "separator" and mid "NA" so later passes can
		    			// recognise and strip them.
		    			temp.add(new chatModel("", "separator",time,Long.parseLong(time), via,"NA","NA","NA","text"));
		    		}
		    		
		    		// Messages owned by the logged-in user, "me" or "mepending" keep their owner;
		    		// every other owner is collapsed to "other".
		    		if(own.equalsIgnoreCase(lm.getUsername())||own.equalsIgnoreCase("mepending")||own.equalsIgnoreCase("me")){
		    			temp.add(new chatModel(msg, own,"0",Long.parseLong(time), via,mid,status,rtime,type));
		    		}else{
		    			temp.add(new chatModel(msg, "other","0",Long.parseLong(time), via,mid,status,rtime,type));
		    		}
		    		
		    	}
				temp.addAll(getSMSThread());
				// Sorting by timestamp merges SMS rows into the chat order; separators sort by
				// their own message's time, so equal timestamps depend on the sort being stable to
				// keep the separator first.
				Collections.sort(temp, new Comparator<chatModel>() {
				    @Override
				    public int compare(chatModel v1, chatModel v2) {
				        return v1.getTimestamp().compareTo(v2.getTimestamp());
				    }
				});
				retVal = "true";
			}
			return retVal;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			//is session same ? then update else do nothing
			if(session.equalsIgnoreCase(pageSession)){
				Log.e("SOCP", "ASYNCTASK GCFD.postExecute:"+result);
				if(result!=null&&result.equalsIgnoreCase("error")){
				}else{
					Log.e("SOCP", "ASYNCTASK GCFD.postExecute");
					try{
						chats.addAll(temp);
						Log.e("SOCP", "ASYNCTASK GCFD.postExecute chats variable updated.");
						drawOfflineChatList();
						Log.e("SOCP", "ASYNCTASK GCFD.postExecute drawOfflineChatList done.");
						// The server fetch starts only after the local list has been drawn, and
						// only when the session still matches.
						performAPIGet();
						Log.e("SOCP", "ASYNCTASK GCFD.postExecute performAPIGet done.");
						Log.e("SOCP", "ASYNCTASK GCFD.postExecute Done.");
					}catch(Exception e){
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
	Boolean hasTurnBack;
	Boolean maxed;
	int seekTop;
	private class GetMoreMessagesTask extends AsyncTask<String, Void, String>{
		List<chatModel> temp = new ArrayList<chatModel>();
		List<chatModel> additionalchats = new ArrayList<chatModel>();
		String session = "";

		protected String doInBackground(String... params) {
			String response = params[0];
			// GMchats is a field filled on the worker thread and read in onPostExecute, so two
			// overlapping runs of this task would share and clear the same list.
			GMchats.clear();
			JSONArray chatArray = null;
			String status = "failed";
			String data = "";
			Log.e("GETOLDERCHATS", "GETOLDERCHATS.response:"+response);
			hasTurnBack = true;
			
			getMoreEnd = System.currentTimeMillis();
			
			new LoginManager(UnknownNumberActivity.this);
			List<chatModel> clean =new ArrayList<chatModel>();
			List<chatModel> tempchats =new ArrayList<chatModel>();
			// Separators and SMS rows are dropped here because the separators are regenerated and
			// the SMS thread is re-read further down; keeping them would duplicate both.
			for(chatModel chat: chats){
				if((!chat.getOwner().equalsIgnoreCase("SEPARATOR")) && (!chat.getVia().equalsIgnoreCase("sms"))) { 
					clean.add(chat);
				}
			}
		    try {
		    	JSONObject json = new JSONObject(response);
		    	status = json.getJSONObject("response").getString("status");
		    	data = json.getJSONObject("response").getString("message");
			} catch (JSONException e0) {
				Log.e("GETMOREMESSAGES", "GETMOREMESSAGES.invalidJson:"+response);
				e0.printStackTrace();
				clm.log(clm.FILTER_CRITICAL,"Getting older messages..FAILED! Invalid response.",clm.GETOLDERMESSAGES_CODE,0,getMoreEnd-getMoreStart);
			 }
		    // Only the exact pair of status "failed" with this message triggers session
		    // revalidation; any other failure falls through to parsing data.
		    if(status.equalsIgnoreCase("failed")&&data.equalsIgnoreCase("Session validation failed")){
				databank db = databank.getInstance(getApplication());
				db.validateSession(UnknownNumberActivity.this);
				clm.log(clm.FILTER_WARNING,"Getting older messages..FAILED! Invalid session.",clm.GETOLDERMESSAGES_CODE,0,getMoreEnd-getMoreStart);
				return "false";
			}else{
		    	
	    	try {
			    JSONObject json = new JSONObject(response);
				chatArray= json.getJSONArray("data");
			} catch (JSONException e0) {
				e0.printStackTrace();
				Log.e("GETMOREMESSAGES", "GETMOREMESSAGES.invalidJson:"+response);
				clm.log(clm.FILTER_CRITICAL,"Getting older messages..FAILED! Invalid response.",clm.GETOLDERMESSAGES_CODE,0,getMoreEnd-getMoreStart);
			 }
			// An empty data array marks the history as exhausted; maxed stays true, and "false"
			// makes onPostExecute only reset the tracing flag without touching chats.
			if(chatArray!=null&&chatArray.length()==0){
					maxed = true;
					return "false";
			}else{
				if(chatArray!=null){
					for(int i=0;i<chatArray.length();i++){
		    	    	try {
		    	    		
		        			Integer intmin = Integer.parseInt(chatArray.getJSONObject(0).getString("message_id"));
							// seekTop only ever moves down, to the first entry's message_id; the
							// value is re-read from index 0 on every pass of the loop, so it
							// depends on the server sending the oldest message first.
							if(seekTop>intmin){
								seekTop = intmin;
							}
		    	    		
		    	    		String ownerone = chatArray.getJSONObject(i).getString("user_name");
		    	    		String messageone = chatArray.getJSONObject(i).getString("content");
		    	    		String timeone = chatArray.getJSONObject(i).getString("sent_on");
		    	    		String midone = chatArray.getJSONObject(i).getString("message_id");
		    	    		
		    	    		// edge is set to the first entry's message_id on every pass, not the
		    	    		// current one, so after the loop it holds the id at index 0 whatever
		    	    		// the array length.
		    	    		edge = chatArray.getJSONObject(0).getString("message_id");
		    	    		
		    	    		
		    	    		String statusone = chatArray.getJSONObject(i).getString("status");
		    	    		String rtimeone = chatArray.getJSONObject(i).getString("readtime");
		    	    		String typeone = getType(messageone);
		    	    		
		    	    		additionalchats.add(new chatModel(messageone, ownerone,timeone,Long.parseLong(timeone), "omt",midone,statusone,rtimeone,typeone));
				    }catch (JSONException e) {
		    			e.printStackTrace();
		    		}
		    	}
				}
		    }
		    // Older server messages are placed before the chats already shown, so tempchats runs
		    // oldest first before the date separators are rebuilt below.
		    tempchats.addAll(0, additionalchats);
	    	tempchats.addAll(clean);
	    	//here do the formatting for tempchats and assign value to chats
		    if(status.equalsIgnoreCase("success")){
		    	clm.log(clm.FILTER_INFO,"Getting older messages..DONE!",clm.GETOLDERMESSAGES_CODE,0,getMoreEnd-getMoreStart);
		    	clm.log(clm.FILTER_INFO,"Processing older messages..",clm.GETOLDERMESSAGES_CODE,1,0);
		    	getMoreStart = System.currentTimeMillis();
		    	
				String currentday = getDate((long) 0);
				for(int i=0;i<tempchats.size();i++){
		    		String own = tempchats.get(i).getOwner();
		    		String msg = tempchats.get(i).getMessage();
		    		String time = ""+tempchats.get(i).getTimestamp();
		    		String mid = tempchats.get(i).getMid();
		    		String status1 = tempchats.get(i).getReadstatus();
		    		String rtime = tempchats.get(i).getReadtime();
		    		//here check if date has changed and create separator from local db chats output aswell
		    		
		    		if(!getDate(Long.parseLong(time)).equalsIgnoreCase(currentday)){
		    			currentday = getDate(Long.parseLong(time));
		    			GMchats.add(new chatModel("", "separator",time,Long.parseLong(time), "sep","NA","NA","NA","text"));
		    		}
		    		
		    		String type = getType(msg);
		    		GMchats.add(new chatModel(msg, own,time,Long.parseLong(time), "omt",mid,status1,rtime,type));
		    		
		    	}
				Log.e("CHATMANAGER", "CHATMANAGER:response.size:"+chats.size());
				try{
					GMchats.addAll(getSMSThread());
				}catch(Exception e){
					Log.e("SMSTHREAD", "SMSTHREAD:"+e.getMessage());
				}
			    Log.e("CHATMANAGER", "CHATMANAGER:plusSMS.size:"+chats.size());
			    try{
					Collections.sort(GMchats, new Comparator<chatModel>() {
					    @Override
					    public int compare(chatModel v1, chatModel v2) {
					        return v1.getTimestamp().compareTo(v2.getTimestamp());
					    }
					});
				}catch(Exception e){}
			    return "true";
		    }else{
		    	return "true";
		    }
		    }
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			//is session same ? then update else do nothing
			if(session.equalsIgnoreCase(pageSession)){
				if(result.equalsIgnoreCase("false")){
					//nothing new to show, only reset the tracing flag
					editor.putString("tracing", "false");
		    		editor.commit();
					return;
				}else{
					//first clear existing list then add new list
					chats.clear();
					
					chats.addAll(GMchats);
					
					Log.e("SOCP", "ASYNCTASK GETMOREMESSAGES.postExecute");
					try{
						drawChatList("add");
						getMoreEnd = System.currentTimeMillis();
						clm.log(clm.FILTER_INFO,"Processing older messages..DONE!",clm.GETOLDERMESSAGES_CODE,1,getMoreEnd-getMoreStart);
					}catch(Exception e){
					}

					editor.putString("tracing", "false");
		    		editor.commit();
				}
			}
		}
		protected void onPreExecute() {
			super.onPreExecute();
			session = pageSession;
			additionalchats.clear();
		}
	}
	
}
