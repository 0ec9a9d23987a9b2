/*
 * Shows the user's contact list with a check mark per row and turns the checked rows into a string
 * of contact IDs joined by "<item>". The MODE extra picks the flow. CREATE preselects the IDs
 * already held in the static databank.usercodes, and on Add it writes the new selection back there
 * and leaves. EDIT hides contacts that already belong to the databank's current group, and on Add
 * it posts the selection to the server. The contacts list is shared by onCreate, the row adapter
 * and addToGroup: rows flip each contact's isChecked flag, which the Add handler later reads.
 */
package com.quadelia.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.quadelia.database.GroupMembersDatabase;
import com.quadelia.database.LoginManager;
import com.quadelia.database.OmtContactsDatabase;
import com.quadelia.database.SessionManager;
import com.quadelia.models.GroupMember;
import com.quadelia.models.contactModel;
import com.quadelia.singletons.databank;
import com.quadelia.utilities.CustomExceptionHandler;
import com.quadelia.utilities.Log;
import com.quadelia.utilities.RoundedAvatarDrawable;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AddToGroupActivity extends Activity {
	ListView contactList;
	/**
	 * Holds the MODE extra read in onCreate; CREATE and EDIT each run their own setup branch, and
	 * any value other than CREATE sends the Add button to addToGroup.
	 */
	String MODE = "";
	/**
	 * Used only to turn response bodies into strings inside the HTTP callbacks.
	 */
	databank utils = databank.getInstance(getApplication());
	ProgressDialog pd;
	ContactsAdapter adapter;
	/**
	 * The "settings" preferences supply the sessionid sent with the group request.
	 */
	SharedPreferences preferences;
	SharedPreferences.Editor editor;
	/**
	 * Backs the list view; in EDIT mode it is cut down to contacts not yet in the group, so
	 * adapter positions refer to this filtered list.
	 */
	private List<contactModel> contacts = new ArrayList<contactModel>();
	@Override
	public void onBackPressed() {
	    super.onBackPressed();
	    this.finish();
	    // Plays the reverse slide animation on exit; both Add flows also leave through this
	    // method, so they share the same animation.
	    this.overridePendingTransition(R.anim.leftorightend, R.anim.rightoleftend);
	}
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// MODE is read before the window is set up; if reading fails it keeps its empty default.
		try
		{
			Intent myIntent = getIntent();
			MODE = myIntent.getStringExtra("MODE");
		}
		catch(Exception e1)
		{
			
		}
        // The title bar has to be dropped before setContentView puts content in the window.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
        setContentView(R.layout.addtogrouplayout);
        // The default handler is installed only when it is not already a CustomExceptionHandler,
        // so reopening this screen does not replace it again.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler)) 
        {
			Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler("/mnt/sdcard", "",this));
		}
        preferences = getSharedPreferences("settings", MODE_PRIVATE);
        editor=preferences.edit();
        TextView title = (TextView) findViewById(R.id.title);
        if(MODE.equalsIgnoreCase("CREATE"))
        {
        	title.setText("Add to Group");
        }
        else
        {
        	// Outside CREATE mode the title shows the name of the group held in
        	// databank.currentGroup.
        	title.setText(databank.getInstance().currentGroup.getGroupName());
        }
        ImageView androidback = (ImageView) findViewById(R.id.androidback);
        androidback.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
        
        OmtContactsDatabase omtcd = new OmtContactsDatabase(this);
		// The database is initialised before reading, and the list is cleared first so only this
		// load fills it.
		omtcd.init();
		contacts.clear();
        contacts.addAll(omtcd.getContacts());
        if(MODE.equalsIgnoreCase("CREATE"))
        {
        	for(int i = 0; i < contacts.size(); i++)
        	{
        		// Splits the "<item>"-joined string and matches whole codes only, so "12" does not
        		// match "123".
        		if(Arrays.asList(databank.usercodes.split("<item>")).contains(contacts.get(i).getID()))
        		{
        			contacts.get(i).isChecked = true;
        		}
        		else
        		{
        			contacts.get(i).isChecked = false;
        		}
        	}
        }
        if(MODE.equalsIgnoreCase("EDIT"))
        {
        	List<GroupMember> members = new ArrayList<GroupMember>();
        	GroupMembersDatabase gmdb = new GroupMembersDatabase(this);
        	gmdb.init();
    		members.clear();
    		members.addAll(gmdb.getMembers(databank.getInstance().currentGroup.getGroupId()));
    		// Members' user codes are joined the same way as a selection, e.g. codes 7 and 12 give
    		// "7<item>12", and are then split again to test each contact ID for an exact match.
    		String uc = "";
    		for(int i = 0; i < members.size(); i++)
    		{
    			if(uc.equalsIgnoreCase(""))
    			{
    				uc = uc + members.get(i).getUserCode();
    			}
    			else
    			{
    				uc = uc + "<item>" + members.get(i).getUserCode();
    			}
    		}
    		String usercodes = uc;
    		// temp keeps only contacts that are not members, so the list offers only people who
    		// can still be added, all starting unchecked; existing members are dropped rather than
    		// shown checked.
    		List<contactModel> temp = new ArrayList<contactModel>();
    		for(int i = 0; i < contacts.size(); i++)
        	{
        		if(Arrays.asList(usercodes.split("<item>")).contains(contacts.get(i).getID()))
        		{
        			contacts.get(i).isChecked = true;
        		}
        		else
        		{
        			contacts.get(i).isChecked = false;
        			temp.add(contacts.get(i));
        		}
        	}
    		contacts.clear();
    		contacts.addAll(temp);
        }
        contactList = (ListView) findViewById(R.id.listView1);
        adapter = new ContactsAdapter();
		contactList.setAdapter(adapter);
        Button add = (Button) findViewById(R.id.button1);
        add.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// In CREATE mode nothing is sent: checked IDs such as 4 and 9 become "4<item>9" in
				// databank.usercodes, which the preselection above reads the next time this screen
				// opens in CREATE mode.
				if(MODE.equalsIgnoreCase("CREATE"))
		        {
					String usercodes = "";
					for(int i = 0; i < contacts.size(); i++)
					{
						if(contacts.get(i).isChecked)
						{
							if(usercodes.equalsIgnoreCase(""))
							{
								usercodes = usercodes + contacts.get(i).getID();
							}
							else
							{
								usercodes = usercodes + "<item>" + contacts.get(i).getID(); 
							}
						}
					}
					Log.e("ADDTOGROUP","ADDTOGROUP:"+usercodes);
					databank.usercodes = usercodes;
					onBackPressed();
		        }
				else
				{
					addToGroup();
				}
			}
		});
	}
	/**
	 * Posts every checked contact ID to the server as one usercode parameter, together with the
	 * session id and the current group's ID, and reports the outcome with toasts.
	 */
	private void addToGroup()
	{
		String targetURL = "";
		String usercodes = "";
		for(int i = 0; i < contacts.size(); i++)
		{
			if(contacts.get(i).isChecked)
			{
				// The separator is added only once the string is non-empty, so three checked IDs
				// 1, 2 and 3 give "1<item>2<item>3".
				if(usercodes.equalsIgnoreCase(""))
				{
					usercodes = usercodes + contacts.get(i).getID();
				}
				else
				{
					usercodes = usercodes + "<item>" + contacts.get(i).getID(); 
				}
			}
		}
		new LoginManager(this);
		// An IP mode setting selects the addusertogroup.php endpoint; any other mode posts to
		// contacts.php under the same API base URL.
		if(databank.getInstance(getApplication()).getMode().equalsIgnoreCase("IP"))
		{
			targetURL = databank.getInstance(getApplication()).getApiURL()+ "addusertogroup.php";		
		}
		else
		{
			targetURL = databank.getInstance(getApplication()).getApiURL()+"contacts.php";
		}
		new SessionManager(this);
		RequestParams rp = new RequestParams();
		// Without a stored session id an empty one is sent.
		rp.add("sessionid", preferences.getString("sessionid", ""));
		rp.add("usercode",usercodes);
		rp.add("groupcode",databank.getInstance().currentGroup.getGroupId());
		rp.add("tags","");
		AsyncHttpClient client = new AsyncHttpClient();
		client.cancelRequests(this, true);
		// The dialog can be cancelled by the user, so both callbacks dismiss it only if it is
		// still showing.
		pd = ProgressDialog.show(this, "Adding to Group", "Processing. Please wait..", true, true, null);	
		Log.e("NEWAPI","NEWAPI."+"addusertogroup.params:"+rp.toString());
	    client.post(targetURL, rp, new AsyncHttpResponseHandler() {
			
	    	// Any non-2xx reply or network error lands here; the activity stays open so the user
	    	// can press Add again.
	    	public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {
			if(pd!= null&&pd.isShowing())
			pd.dismiss();
			String response = utils.Stringify(errorResponse);
		    Log.e("NEWAPI","NEWAPI."+"addusertogroup.failure:"+response);
			Toast.makeText(AddToGroupActivity.this,"Network Error.",Toast.LENGTH_SHORT).show();
		}

			public void onSuccess(int statusCode, Header[] headers, byte[] resp) {
				// Newlines are stripped before the text is parsed as JSON.
				String response = utils.Stringify(resp).replace("\n","");
			Log.e("NEWAPI","NEWAPI."+"addusertogroup.success:"+response);
			if(pd!= null&&pd.isShowing())
			pd.dismiss();
			String status ="failed";
			String message = "";
			JSONObject json;
			// The reply is first read as a nested Result object; ErrorCode is fetched only so that
			// a reply lacking it throws and falls through to the flat shape below.
			try 
			{
				json = new JSONObject(response);
				status = json.getJSONObject("Result").getString("Successful");
				message = json.getJSONObject("Result").getString("Message");
				json.getJSONObject("Result").getString("ErrorCode");
			} 
			catch (JSONException e) 
			{
				// Fallback for a flat reply carrying Successful, Message and ErrorCode at the top
				// level.
				try
				{
					json = new JSONObject(response);
					status = json.getString("Successful");
					message = json.getString("Message");
					json.getString("ErrorCode");
				}
				catch(JSONException ef)
				{
					// makeToast drops any text containing "system", so this call shows nothing.
					makeToast("System error.");
				}
			}
			// The flag is compared as text: "true" closes the screen, "false" shows the server's
			// message, and any other value shows nothing.
			if(status.equalsIgnoreCase("true"))
			{
				Toast.makeText(AddToGroupActivity.this,"Added contacts to group.",Toast.LENGTH_SHORT).show();
				onBackPressed();
			}
			if(status.equalsIgnoreCase("false"))
			{
				Toast.makeText(AddToGroupActivity.this,message,Toast.LENGTH_SHORT).show();
			}
			// status stays "failed" only when neither shape parsed, and message is then still "".
			// A failed or false flag with the session message triggers revalidation.
			if((status.equalsIgnoreCase("failed") || status.equalsIgnoreCase("false")) && message.equalsIgnoreCase("Session validation failed"))
			{
				databank.getInstance(getApplication()).validateSession(AddToGroupActivity.this);
			}
		}

		@Override
		public void onFinish() {
			super.onFinish();
		}

	});

	}
	/**
	 * Returns true for an optional leading minus followed only by ASCII digits, e.g. "-12" is true
	 * while "1.5", "-" and " 1" are false. Null is false, but an empty or all-whitespace string
	 * counts as numeric.
	 */
	public static boolean isNumeric(String str)  
	{  
	  if(str==null) return false;
	  if(str.trim().length()==0) return true;
	  int sz = str.length();
	  int i=0;
	  if(sz==0) return true;
	  // Check for negative sign; if it's there, advance position
	  if( str.charAt(0) == '-' ) {
	    if( sz == 1 ) return false;
	    i++;
	  }
	  // Check that remainder of string is actually numeric
	  for( ; i < sz; i++ ) {
	    if ( str.charAt(i) < '0' || str.charAt(i) > '9' ) return false;
	  }
	  return true;
	}
	public void makeToast(String msg)
	{
		// Messages containing "session" or "system" in any letter case are dropped silently; any
		// other text shows as a long centred toast.
		if(!(msg.toLowerCase().contains("session"))&&!(msg.toLowerCase().contains("system")))
		{
			Toast tost = Toast.makeText(getApplicationContext(),msg, Toast.LENGTH_LONG);
			tost.setGravity(Gravity.CENTER, 0, 0);
			tost.show();
		}

	}
	/**
	 * Binds each contact to a row showing its name, user name, check mark and avatar; tapping a
	 * row flips its isChecked flag.
	 */
	private class ContactsAdapter extends BaseAdapter
	{
		public ContactsAdapter() 
		{
		}

		@Override
		public int getCount() 
		{
			return contacts.size();
		}

		/**
		 * getItem and getItemId return placeholders; rows find their contact through the position
		 * stored in the view tag instead.
		 */
		@Override
		public Object getItem(int position) 
		{

			return null;
		}

		@Override
		public long getItemId(int position) 
		{

			return 0;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) 
		{
			View mView = v ;
			if(mView == null)
			{
				mView = ((LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.omtcontactlayout, null);
			}
			final contactModel thiscontact = contacts.get(position);
			// The tag is reset on every bind, so a recycled row's click handler reads the position
			// it now shows rather than the one it was first built for.
			mView.setTag(position);
			mView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					contactModel thiscontact = contacts.get((Integer)v.getTag());
					if(thiscontact.isChecked)
					{
						thiscontact.isChecked = false;
					}
					else
					{
						thiscontact.isChecked = true;
					}
					// Refreshing the whole list redraws the tapped row's check image from the new
					// flag.
					adapter.notifyDataSetChanged();
				}
			});
			TextView displayname = (TextView)mView.findViewById(R.id.textView1);
			TextView username = (TextView)mView.findViewById(R.id.textView2);
            ImageView avatar = (ImageView) mView.findViewById(R.id.imageView1);
            TextView letter = (TextView) mView.findViewById(R.id.textView3);
            ImageView check = (ImageView) mView.findViewById(R.id.imageView2);
            if(thiscontact.isChecked)
            {
            	check.setImageResource(R.drawable.checked);
            }
            else
            {
            	check.setImageResource(R.drawable.unchecked);
            }
            // The letter is made visible on every bind because a recycled row may have hidden it
            // for a photo avatar.
            letter.setVisibility(View.VISIBLE);
            letter.setText(thiscontact.getLetter().toUpperCase()); 
            if(thiscontact.getLetter().length()>0)
            {
            	if(isNumeric(thiscontact.getLetter())&&!(isNumeric(thiscontact.getFirstName().substring(0,1))))
                {
                	
                }
            }
            displayname.setText(thiscontact.getFirstName() + " " + thiscontact.getLastName()); 
            username.setText(thiscontact.getUserName());
    		// A photo named after the contact's image path plus ".jpg" in the app's internal files
    		// directory replaces the letter with a rounded image.
    		String filePath = getFilesDir().getAbsolutePath();
			String fileNameJPG = thiscontact.getImgpath()+".jpg";
			if (new File(filePath,fileNameJPG).exists())
			{    
				File f = new File(filePath, fileNameJPG);          
				if (f.exists()) 
				{
					Drawable d = Drawable.createFromPath(f.getAbsolutePath());
					Bitmap bitmap = databank.getInstance().drawableToBitmap(d);
					RoundedAvatarDrawable rounded = new RoundedAvatarDrawable(bitmap);
					avatar.setImageDrawable(rounded);
					letter.setVisibility(View.GONE);
				} 
			}
			else
			{
				// Without a photo the avatar is a colour circle picked by the contact's numeric
				// colour index; a non-numeric, null or out-of-range value throws and falls back to
				// the first colour.
				try
				{
					int color_circle = databank.getInstance().colors[Integer.parseInt(thiscontact.getColor())];
					Drawable myDrawable2 = getResources().getDrawable(color_circle);
					avatar.setImageDrawable(myDrawable2);
				}
				catch(Exception e)
				{
					
					int color_circle = databank.getInstance().colors[0];
					Drawable myDrawable2 = getResources().getDrawable(color_circle);
					avatar.setImageDrawable(myDrawable2);
				}
			}
			return mView;
		}
	}
}
