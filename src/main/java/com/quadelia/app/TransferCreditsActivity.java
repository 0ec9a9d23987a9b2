/*
 * Lists contacts from OmtContactsDatabase and hands the tapped one to PasaTxtConfirmActivity,
 * together with the CREDITS extra this screen received. onCreate installs CustomExceptionHandler
 * if it is not already the default, loads the contacts into members and binds them through
 * ContactsAdapter. Each row shows a name, a username and either a stored avatar or a coloured
 * circle with a letter. transferCredits posts a credit transfer for the contact code held in TO to
 * an endpoint chosen by databank's mode and reports the outcome with toasts. TO is overwritten on
 * each row tap, so it holds the last contact chosen.
 */
package com.quadelia.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.quadelia.database.GroupMembersDatabase;
import com.quadelia.database.OmtContactsDatabase;
import com.quadelia.models.GroupMember;
import com.quadelia.models.GroupModel;
import com.quadelia.models.contactModel;
import com.quadelia.singletons.databank;
import com.quadelia.utilities.CustomExceptionHandler;
import com.quadelia.utilities.Log;
import com.quadelia.utilities.RoundedAvatarDrawable;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TransferCreditsActivity extends Activity{
 
	
	databank utils = databank.getInstance(getApplication());
	
	ProgressDialog pd;
	
	String[] option;
	String MODE ="";
	SharedPreferences preferences;
	SharedPreferences.Editor editor;
	ListView contactList;
	
	ContactsAdapter adapter;
	GroupModel currentgroup;
	GroupMember currentmember;
	 
	/**
	 * Backing list for ContactsAdapter; row positions index straight into it.
	 */
	private List<contactModel> members = new ArrayList<contactModel>();

	/**
	 * Code of the most recently tapped contact, which transferCredits sends as toomtusercode.
	 */
	String TO = "";
	String CREDITS="";
	  
	@Override
	public void onBackPressed()
	{
	  	super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.leftorightend, R.anim.rightoleftend);
	}   
  
    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {  
    	// The title bar is removed before super.onCreate and setContentView, as window features
    	// must precede content.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);  
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sendcreditslist);
   
        TextView tabname = (TextView)findViewById(R.id.title);
		// The title uses the bundled Quicksand-Bold font from the app assets.
		Typeface tf = Typeface.createFromAsset(getAssets(), "Quicksand-Bold.otf");
		tabname.setTypeface(tf);
		ImageView androidback = (ImageView)findViewById(R.id.androidback);
        androidback.setOnClickListener(new View.OnClickListener() {    
		public void onClick(View v) 
		{	
			onBackPressed();
		  			
		}
        });
     
        // The instanceof check leaves an already installed CustomExceptionHandler in place instead
        // of replacing it each time this screen is created.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler))
		{
        Thread.setDefaultUncaughtExceptionHandler(
    					new CustomExceptionHandler("/mnt/sdcard", "", this));
		}
        
        try{
        	 // MODE becomes null when the launching intent carries no MODE extra.
        	 MODE  =  getIntent().getStringExtra("MODE");
          }catch(Exception e){}
        
       
        preferences = getSharedPreferences("settings", 0);
        editor = preferences.edit();

        GroupMembersDatabase gmdb = new  GroupMembersDatabase(this);
		gmdb.init();
		
		    OmtContactsDatabase omtcd = new OmtContactsDatabase(this);
		    omtcd.init();
		    	    
		// members is filled before the adapter is created, so the first layout pass already sees
		// every contact.
		members.addAll(omtcd.getContacts());
		
        contactList = (ListView)findViewById(R.id.listView1);        
	    adapter = new ContactsAdapter();
	    contactList.setAdapter(adapter); 
	    contactList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
            {            	
               	AlertDialog.Builder b = new AlertDialog.Builder(TransferCreditsActivity.this)
            				.setTitle("Select load to send");            				
            	
            	// i is the tapped row position, which is also the index into members, because the
            	// adapter maps positions one to one.
            	TO = members.get(i).getID();
            	
               	Intent myIntent =  new Intent(TransferCreditsActivity.this, PasaTxtConfirmActivity.class);
               	
	        	// CREDITS is passed on unchanged from this activity's own intent and is null if
	        	// the launcher supplied none.
	        	myIntent.putExtra("CREDITS", TransferCreditsActivity.this.getIntent().getStringExtra("CREDITS"));
	        	myIntent.putExtra("NAME", members.get(i).getDisplayName());
	        	myIntent.putExtra("USERCODE", TO);
	        	myIntent.putExtra("USERNAME", members.get(i).getUserName());
	        	
              	TransferCreditsActivity.this.startActivity(myIntent);
              	
	               overridePendingTransition(R.anim.leftoright, 
                    																R.anim.rightoleft);
            }
        }); 
    }
   
    /**
     * Adapter over members; getItem and getItemId return placeholders, so row data is taken from
     * members by position.
     */
    private class ContactsAdapter extends BaseAdapter {
    	 
		public ContactsAdapter() {  

		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			View mView = v;
			// A recycled row keeps its old views, so the code below sets the texts, avatar and
			// letter visibility again on every call.
			if (mView == null) {
				mView = ((LayoutInflater) TransferCreditsActivity.this
						.getApplicationContext().getSystemService(
								Context.LAYOUT_INFLATER_SERVICE)).inflate(
						R.layout.omtgroupmemberlayout, null);
			}
			 
			final contactModel thiscontact = (contactModel) members.get(position);
			mView.setTag(position);
			TextView displayname = (TextView) mView
					.findViewById(R.id.textView1);
			TextView username = (TextView) mView
					.findViewById(R.id.textView2);
			ImageView avatar = (ImageView) mView.findViewById(R.id.imageView1);
			TextView letter = (TextView) mView.findViewById(R.id.textView3);
			
			displayname.setText(thiscontact.getFirstName()+" "+thiscontact.getLastName());
			username.setText(thiscontact.getUserName());
			
			// With no stored letter, the first character of the displayed full name is used; for
			// example, "Ana Cruz" gives "A".
			if (thiscontact.letter.equalsIgnoreCase("")) {
				try {
					letter.setText(displayname.getText().toString()
							.subSequence(0, 1));
				} catch (Exception e) {
				}
			} else {
				letter.setText(thiscontact.letter);
			}

			String filePath = getFilesDir().getAbsolutePath();
			// Avatars are looked up as filesDir/imgpath.jpg; for example, imgpath "u42" is read
			// from u42.jpg.
			String fileNameJPG = thiscontact.getImgpath() + ".jpg";
			
			if (new File(filePath, fileNameJPG).exists()) {
				File f = new File(filePath, fileNameJPG);
				if (f.exists()) {
					Drawable d = Drawable.createFromPath(f.getAbsolutePath());
					// The image is converted with databank.drawableToBitmap and wrapped in
					// RoundedAvatarDrawable, and the letter badge is hidden because the image
					// takes its place.
					Bitmap bitmap = databank.getInstance().drawableToBitmap(d);
					RoundedAvatarDrawable rounded  = new RoundedAvatarDrawable(bitmap);
					avatar.setImageDrawable(rounded);

					letter.setVisibility(View.GONE);
				}

			} else {
				letter.setVisibility(View.VISIBLE);
				
				try{
					// getColor holds an index into databank.colors, so "3" picks colors[3], and a
					// non-numeric or out-of-range value throws and falls back to index 0. Both
					// paths set the letter text to thiscontact.letter, replacing any initial
					// derived above.
					int color_circle=databank.getInstance().colors[Integer.parseInt(thiscontact.getColor())];
			     	Drawable myDrawable = getResources().getDrawable(color_circle);
					avatar.setImageDrawable(myDrawable);
					letter.setText(thiscontact.letter);
				}catch(Exception e)
				{
					int color_circle=databank.getInstance().colors[0];
			     	Drawable myDrawable = getResources().getDrawable(color_circle);
					avatar.setImageDrawable(myDrawable);
					letter.setText(thiscontact.letter);
				}
				
			}
			
			return mView;
		}
		
		@Override
		public int getCount() {
			return members.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
    }
    
    private void transferCredits(int cred)
    {
    	final String targetURL;
    	
    	// The endpoint depends on databank's mode: "IP", in any letter case, posts to
    	// transfercredits.php, and any other mode posts to contacts.php, both under getApiURL().
    	if(databank.getInstance(getApplication()).getMode().equalsIgnoreCase("IP"))
        {
        	
        	targetURL = databank.getInstance(getApplication()).getApiURL()+ "transfercredits.php";
        }
        else
        {
        	targetURL = databank.getInstance(getApplication()).getApiURL()+ "contacts.php";
        }
    	
		RequestParams rp = new RequestParams();
		// The session id comes from the "settings" preferences, and an empty string is sent when
		// none is stored.
		rp.add("sessionid", preferences.getString("sessionid", ""));
		rp.add("toomtusercode", TO);
		// Credits are sent as decimal text, so 50 becomes "50"; userremarks and tags are always
		// empty.
		rp.add("credits", ""+cred);
		rp.add("userremarks", "");
		rp.add("tags", "");
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.cancelRequests(this, true);
		
		Log.e("NEWAPI","NEWAPI.transferCredits.params:toomtusercode="+TO+"&credits="+cred);
		
		client.post(targetURL, rp,new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] resp) {
				// called when response HTTP status is "200 OK"
				 String response = utils.Stringify(resp).replace("\n","");
				
				 Log.e("NEWAPI","NEWAPI.transferCredits.success:"+response);
				 
				 // status starts as "failed", so when neither parse succeeds it matches neither
				 // "true" nor "false" and only the System error toast appears.
				 String status = "failed";
				 String message ="";
	                      
			         try{
			        	 // First tries the nested form, where Successful, Message and ErrorCode
			        	 // sit under a "Result" object; a missing key, ErrorCode included, throws
			        	 // and moves parsing to the flat form.
			        	 JSONObject json = new JSONObject(response);
			        	 status = json.getJSONObject("Result").getString("Successful");
			        	 message = json.getJSONObject("Result").getString("Message");
			        	 json.getJSONObject("Result").getString("ErrorCode");
			         }catch(JSONException e){
			        	 
			        	 // The fallback reads the same three keys from the top level of the
			        	 // response.
			        	 try{
			        		 JSONObject json = new JSONObject(response);
			        		 status = json.getString("Successful");
			        		 message = json.getString("Message");
			        		 json.getString("ErrorCode");
			        	 }catch(JSONException e1){
			        		 Toast.makeText(TransferCreditsActivity.this, "System error.", Toast.LENGTH_SHORT).show();
			        	 }
			        	 
			         }
					 
				 // getString returns the JSON value as text, so a boolean true and the string
				 // "true" both match here.
				 if(status.equalsIgnoreCase("true"))
				 {

					 Toast.makeText(TransferCreditsActivity.this, "Transaction complete.", Toast.LENGTH_SHORT).show();
				 }
				 
				 if(status.equalsIgnoreCase("false"))
				 {
					 // On "false", the server's Message is shown as it is.
					 Toast.makeText(TransferCreditsActivity.this, message, Toast.LENGTH_SHORT).show();
				 }
				 
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] errorResponse, Throwable e) {
				// called when response HTTP status is "4XX" (eg. 401, 403, 404)
				 String response = utils.Stringify(errorResponse);
				 Log.e("NEWAPI","NEWAPI.transferCredits.failure:"+response);
				 
				 // Any failure status or transport error ends in the same generic toast; the
				 // response body is only logged.
				 Toast.makeText(TransferCreditsActivity.this, "Network Error.", Toast.LENGTH_SHORT).show();
			}
			
			
			@Override
			public void onFinish() {
			// This method is called once the HTTP request is completed.
				super.onFinish();
			}

			
		});
    }
    

    
}
