/*
 * Screen for suggested contacts: onCreate marks "hassuggested" in the settings preferences and
 * hands control to MainActivity at once, while the other members render and act on a list of
 * contactModel rows. The contacts list backs contactsAdapter, and checkbox and button taps go
 * through handleRequest, which updates each row's isChecked flag and rewires the static
 * UniversalButton. confirm copies the checked rows into requestitems. pushContactAdd and
 * sendAddRequest then post them one at a time, each success advancing requestitemindex and
 * triggering the next post. Avatars load off the UI thread from the device contacts provider, fall
 * back to a color drawable, and are cached as 64x64 PNG files in files/imagecache, which onDestroy
 * empties.
 */
package com.quadelia.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.quadelia.customclasses.OmtEditText;
import com.quadelia.database.ContactsDatabase;
import com.quadelia.database.LoginManager;
import com.quadelia.database.SessionManager;
import com.quadelia.models.contactModel;
import com.quadelia.singletons.databank;
import com.quadelia.utilities.CustomExceptionHandler;
import com.quadelia.utilities.RoundedAvatarDrawable;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SuggestPeopleActivity extends Activity
{
	/**
	 * Backing list for contactsAdapter, which is built over this same instance and reads its size
	 * in getCount; code that changes it must call notifyDataSetChanged, as sendAddRequest and
	 * handleRequest do.
	 */
	private List<contactModel> contacts = new ArrayList<contactModel>();
	ListView contactList;
	OmtEditText search;
	ArrayAdapter <contactModel> contactsadapter;
	static LinearLayout requestbar;
	/**
	 * Static, so AddRequestResponseHandler can relabel UniversalButton and hide accessoryButton
	 * through the class name; handleRequest replaces UniversalButton's listener on every selection
	 * change.
	 */
	static Button UniversalButton;
	static Button accessoryButton;
	/**
	 * Opened on the "settings" file in onCreate; sendRequest and sendAddRequest read "sessionid"
	 * from it, getting "" when it is absent.
	 */
	SharedPreferences preferences;
	SharedPreferences.Editor editor;
	/**
	 * Holds the last dialog built. The Cancel handler in showConfirmation and the Approve and
	 * Cancel Request handlers in showConfirmationBox close the dialog through this field, so it
	 * must refer to the one on screen.
	 */
	AlertDialog alert;
	/**
	 * Read by the Add button only when it is pressed, so a later showConfirmation call before the
	 * tap changes which contact is sent.
	 */
	contactModel thiscontact; 
	/**
	 * Shared progress dialog: each send replaces it, and the response callbacks null-check it and
	 * dismiss it only while it is showing.
	 */
	ProgressDialog pd;
	/**
	 * Supplies Stringify, which the response handlers use to turn reply bodies into text.
	 */
	databank utils = databank.getInstance(getApplication());
	AsyncHttpClient clientDefault = new AsyncHttpClient();

	/**
	 * Installs CustomExceptionHandler as the default handler for uncaught exceptions; the
	 * instanceof check keeps a later resume from replacing one already in place.
	 */
	@Override
	protected void onResume() 
	{
		super.onResume();
		if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler))
	    {
	        Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler("/mnt/sdcard", "",this));
	    }
		 
	}
	
	@Override
	public void onBackPressed()
	{
	     // overridePendingTransition applies to the transition started by the finish call just
	     // before it, so the exit animation has to come after finish.
	     finish();
    	 overridePendingTransition( R.anim.leftorightend, R.anim.rightoleftend );
	}
	
	@Override
	public void onStart() 
	{ 
	  super.onStart();
	  // active is static and true only between onStart and onStop; showConfirmationBox(String)
	  // shows its dialog only while it is set.
	  active = true; 
	}
	
	@Override
	public void onStop()
	{ 
	  super.onStop(); 
	  active= false; 
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		Boolean.valueOf(true);
		
		// hasPermanentMenuKey is queried inside a catch for NoSuchMethodError, so platforms
		// without the method do not crash here; the returned value is not kept.
		try
		{
			Boolean.valueOf(ViewConfiguration.get(this).hasPermanentMenuKey());
		}
		catch (NoSuchMethodError e) {}
		requestWindowFeature(Window.FEATURE_NO_TITLE);//required before .setContentView
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.suggestlayout);
		
		// Mode 0 is Context.MODE_PRIVATE.
		preferences = getSharedPreferences("settings", 0);
		editor = preferences.edit();
	
		// commit writes the flag synchronously, so it is stored before the screen forwards and
		// finishes below.
		this.editor.putString("hassuggested", "true");
		this.editor.commit();
		
		
		// onCreate ends by starting MainActivity and finishing, so this screen leaves the back
		// stack as soon as it is created.
		Intent myIntent = new Intent(this, MainActivity.class);
		startActivity(myIntent);
		overridePendingTransition( R.anim.leftoright, R.anim.rightoleft );
	    finish();
		
	}
	
	/**
	 * Must run after setContentView, since listView1 is looked up in the inflated layout; the new
	 * adapter over contacts replaces any earlier one.
	 */
	private void drawList()
	{
		contactsadapter = new contactsAdapter();   
		contactList = (ListView) findViewById(R.id.listView1);
		contactList.setAdapter(contactsadapter);
	}
	
	/**
	 * The dialog cannot be dismissed with back or an outside tap. The user must pick Add, which
	 * posts sendRequest for the stored contact, or Cancel.
	 */
	public void showConfirmation(contactModel contact)
	{
		thiscontact = contact;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Add Contact Request");
			builder.setCancelable(false).setPositiveButton("Add", new DialogInterface.OnClickListener(){public void onClick(DialogInterface dialog, int id)
	    	{
				sendRequest(thiscontact.getUserName(), thiscontact.getID());
	    	}}).setNegativeButton("Cancel", new DialogInterface.OnClickListener()
	    	{
	    	public void onClick(DialogInterface dialog, int id){alert.dismiss();}
	        });
		alert = builder.create();
		alert.show();
		
		
	}
	
	/**
	 * Posts a single contact request outside the queue. "IP" mode targets addcontact.php and any
	 * other mode contacts.php; the reply is read from either a nested Result object or flat
	 * fields.
	 */
	private void sendRequest(String userName, String id)
	{
		LoginManager lm = new LoginManager(this);	
		String targetURL;
		if (databank.getInstance(getApplication()).getMode().equalsIgnoreCase("IP"))
		{
			targetURL = databank.getInstance(getApplication()).getApiURL() + "addcontact.php";
		}
		else
		{
			targetURL = databank.getInstance(getApplication()).getApiURL() + "contacts.php";
		}
		SessionManager session = new SessionManager(this);
		
		
		RequestParams rp = new RequestParams();
		rp.add("sessionid", preferences.getString("sessionid", ""));
		
		rp.add("contactusercode", id);
		rp.add("contactusername", userName);
		rp.add("message", "Hi, I would like to add you as a contact.");
		rp.add("tags", "");
		
		client.cancelRequests(this, true);
		// The dialog is indeterminate and cancelable: back closes it, but the request keeps
		// running and its callbacks still fire.
		pd = ProgressDialog.show(this, "Contact request", "Processing. Please wait..", true, true, null);
		client.post(targetURL, rp, new AsyncHttpResponseHandler() 
		{	
			@Override
		    public void onSuccess(int statusCode, Header[] headers, byte[] resp) 
			{
				String response = utils.Stringify(resp);
				Log.e("NEWAPI", "NEWAPI.addcontacts.success:" + response);
				if(pd != null)
				{
					if(pd.isShowing())
					{
						pd.dismiss();
					}
				} 
				
				JSONArray rs = new JSONArray();
				String successful="failed";
				String message="";
				String errcode;
						
				// The nested Result shape is tried first, then the flat shape. getString stops at
				// the first missing key, so if Result has Successful but no ErrorCode, successful
				// keeps the nested value while the flat retry fails and shows "System error."; if
				// both shapes fail, successful stays "failed" and message stays "".
				try 
				{
					JSONObject json = new JSONObject(response);
					successful = json.getJSONObject("Result").getString("Successful");
					message = json.getJSONObject("Result").getString("Message");
					errcode = json.getJSONObject("Result").getString("ErrorCode");
						
				}
				catch (JSONException e)
				{
					try
					{
						JSONObject json = new JSONObject(response);
						successful = json.getString("Successful");
						message = json.getString("Message");
						errcode = json.getString("ErrorCode");
						
						
						
					}
					catch (JSONException es)
					{
						Toast.makeText(SuggestPeopleActivity.this, "System error.", Toast.LENGTH_SHORT).show();	
					}
				}
	
				// Only "false" shows the server's message directly; "true" shows a fixed text
				// through makeToast.
				if (successful.equalsIgnoreCase("false"))
				{
					Toast.makeText(SuggestPeopleActivity.this, message, Toast.LENGTH_SHORT).show();
					
						
				}
				if (successful.equalsIgnoreCase("true"))
				{
					makeToast("Contact request sent.");
				}
				
				// "failed" is also the local default. The two blocks below act only when message
				// equals one of their exact texts, ignoring case, so a reply that never parsed
				// leaves message "" and triggers neither.
				if (successful.equalsIgnoreCase("failed"))
				{
					if (message.equalsIgnoreCase("Session validation failed"))
					{
						databank.getInstance(getApplication()).validateSession(SuggestPeopleActivity.this);
					}
				}
				 
								
				if (successful.equalsIgnoreCase("failed"))
				{
					if (message.equalsIgnoreCase("Invalid version"))
					{
						// Starts the version check on clientCheck; AppVersionResponseHandler
						// handles its reply.
						checkAppVersion(SuggestPeopleActivity.this);
						
					}
				}
			}
			
			// Network or HTTP failure: the dialog is closed and a short toast is shown; nothing is
			// retried.
			@Override
		    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) 
			{
				
				if(pd != null)
				{
					if(pd.isShowing())
					{
						pd.dismiss();
					}
				
				} 
				
				Log.e("NEWAPI", "NEWAPI.addcontacts.error:" + e.getLocalizedMessage());
				Toast.makeText(SuggestPeopleActivity.this, "Network Error.", Toast.LENGTH_SHORT).show();
				
			}
			  
			@Override
			public void onFinish() 
			{
				super.onFinish();
			
				
			}

			
		
		});
	}

	/**
	 * Used by sendRequest; the queued posts go through addclient instead.
	 */
	AsyncHttpClient client = new AsyncHttpClient();
	/**
	 * Used by checkAppVersion; onDestroy cancels its requests separately.
	 */
	AsyncHttpClient clientCheck = new AsyncHttpClient();
	/**
	 * Filled from the version-check reply by AppVersionResponseHandler.
	 */
	String updateVersion = "";
	String updateFilename = "";

	@Override
	protected void onDestroy() 
	{
	
		super.onDestroy();
		client.cancelRequests(this, true);
		clientCheck.cancelRequests(this, true);
		
		if(pd != null)
		{
			if(pd.isShowing())
			{
				pd.dismiss();
			}
		}
		
		// The cached avatar files are deleted whenever the activity is destroyed.
		clearBitmapCache();
	    
	}

	/**
	 * Drops any message whose lowercase text contains "session" or "system". For example, "System
	 * error." is never shown, while "Contact request sent." appears as a long toast centred on
	 * screen.
	 */
	public void makeToast(String msg)
	{
		if (!msg.toLowerCase().contains("session"))
		{
			if (!msg.toLowerCase().contains("system"))
			{
				Toast tost = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
				tost.setGravity(Gravity.CENTER, 0, 0);
				tost.show();
			}	
		}	
	}
	
	
	public void checkAppVersion(Context ctx)
    {
		// AppVersionResponseHandler stores the reply's version and file name in updateVersion and
		// updateFilename.
		clientCheck.get(databank.getInstance(getApplication()).getVersionCheckURL(), new AppVersionResponseHandler(this));
    }
	
	//do not call on UI. make async
	public Bitmap getByteContactPhoto(String contactId) 
	 {
		  // Returns null when the provider gives no cursor, the photo row is missing, its blob is
		  // null, or decoding fails. A non-numeric contactId makes Long.parseLong throw
		  // NumberFormatException to the caller.
		  Bitmap bitmap = null;
	      Uri person = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contactId));
	      Uri photoUri = Uri.withAppendedPath(person, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
	      Cursor cursor = getContentResolver().query(photoUri,
	          new String[] {ContactsContract.Contacts.Photo.PHOTO}, null, null, null);
	      
	      if (cursor == null) 
	      {
	          return bitmap;    
	      }
	      
	      try 
	      {
	          if (cursor.moveToFirst()) 
	          {
	              byte[] data = cursor.getBlob(0);
	              if (data != null) 
	              {
	              InputStream inputStream = new ByteArrayInputStream(data);
	              bitmap = BitmapFactory.decodeStream(inputStream);
	              
	           
	              return bitmap;
	              }
	          }
	      }
	      finally
	      {
	          // Runs on every exit from the try, including the early return with a decoded bitmap.
	          cursor.close();
	      }
	      
  		return bitmap;
	 }
	
	/**
	 * API level 11 is the first with executeOnExecutor, so getView uses this check to choose
	 * between the parallel thread pool and plain execute.
	 */
	private boolean isHoneycomb() 
	{
	    // Can use static final constants like HONEYCOMB, declared in later versions
	    // of the OS since they are inlined at compile time. This is guaranteed behavior.
	    return Build.VERSION.SDK_INT >= 11;
	}
	
	// blank text counts as numeric; otherwise an optional leading '-' followed by digits only
	public static boolean isNumeric(String str)
	{
		if (str == null)
		{
			return false;
		}
		// Only a wholly blank string returns true early. The scan below does not trim, so " 12"
		// fails on the space; '+' is not allowed either, which is why getView strips it first.
		if (str.trim().length() == 0)
		{
			return true;
		}
		int length = str.length();
		int i = 0;
		// A lone "-" is rejected. "-42" starts the scan at index 1 and passes, while "4-2" fails
		// at the inner '-'.
		if (str.charAt(0) == '-')
		{
			if (length == 1)
			{
				return false;
			}
			i = 1;
		}
		for (; i < length; i++)
		{
			char c = str.charAt(i);
			if (c < '0' || c > '9')
			{
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Background avatar loader for rows whose bitmap is already cached: it reloads the photo and
	 * rewrites the cache file. Its onPostExecute leaves the ImageView alone, so the row keeps the
	 * cached copy until it is drawn again.
	 */
	public class updatelocalphoto extends AsyncTask<ImageView, Bitmap, Bitmap> 
	{
		  ImageView view;
		 protected void onPostExecute(Bitmap result) 
		 {
		   super.onPostExecute(result);
		 }
		 protected Bitmap doInBackground(ImageView ... params) 
		 {
		   // The tag set in getView has the form "<id><item><colorIndex>"; the view is kept in a
		   // field for later steps.
		   view = params[0];
		   
		   // These apply when the tag cannot be split: color index "1" and the id "omt".
		   // Long.parseLong cannot read "omt", so control goes to the catch branch at the end.
		   String color = "1" ;
		   String number = "omt" ;
		   
		   try
		   {
			   // Parsed first in its own try, so the catch branch below still has a color when the
			   // id part fails.
			   color = ((String) view.getTag()).split("<item>")[1];
		   }
		   catch (Exception e) {
			   
		 }
	
		   try
		   {
				number  = ((String) view.getTag()).split("<item>")[0];
				// Removing '+' and ';' turns "+12345;" into "12345", the form used both for the
				// provider lookup and as the cache file name.
				number = number.replace("+","");
				number = number.replace(";","");
				
				color = ((String) view.getTag()).split("<item>")[1];
				
					Bitmap bitmap = null;
				      // The photo sub-directory of a contact URI yields that contact's thumbnail
				      // in a single PHOTO column.
				      Uri person = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(number));
				      Uri photoUri = Uri.withAppendedPath(person, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
				      Cursor cursor = getContentResolver().query(photoUri,
				          new String[] {ContactsContract.Contacts.Photo.PHOTO}, null, null, null);
				      
				      // With no cursor, the color index picks an entry in databank's colors array
				      // as a drawable resource, and that bitmap is cached under the id.
				      if (cursor == null) 
				      {
				    	  	
				    	  	
				    		  	
								int color_circle = 0;
								Drawable myDrawable;
					
								color_circle = databank.getInstance().colors[Integer.parseInt(color)];
			
								myDrawable = getResources().getDrawable(color_circle);
								
								bitmap = ((BitmapDrawable) myDrawable).getBitmap();
				    		  
				    	  
				    	  	saveBitmapToCache(number, bitmap);
				    	  	return bitmap;
				      }
				      
				      try 
				      {
				          // A photo blob is decoded, wrapped in RoundedAvatarDrawable and passed
				          // through databank's drawableToBitmap before caching. If decodeStream
				          // returns null, saveBitmapToCache throws on the null bitmap and the
				          // outer catch supplies the color drawable instead.
				          if (cursor.moveToFirst()) 
				          {
				              byte[] data1 = cursor.getBlob(0);
				              if (data1 != null) 
				              {
				            	  	
				            	  	InputStream inputStream = new ByteArrayInputStream(data1);
					              bitmap = BitmapFactory.decodeStream(inputStream);
					              
					              if (bitmap != null)
					              {
									  	RoundedAvatarDrawable roundAvater = new RoundedAvatarDrawable(bitmap);
									  	bitmap = databank.getInstance().drawableToBitmap(roundAvater);
					              }
					              
				            	  	saveBitmapToCache(number, bitmap);
				            	  	return bitmap;
				              }
				          }
				          else //return the default letter image
			              {
			            	  	
			            		  	int color_circle = 0;
									Drawable myDrawable;
						
									color_circle = databank.getInstance().colors[Integer.parseInt(color)];
				
									myDrawable = getResources().getDrawable(color_circle);
									
									bitmap = ((BitmapDrawable) myDrawable).getBitmap();
			            		  
			            	  saveBitmapToCache(number, bitmap);
			            	  	return bitmap;
			              }
				      }
				      finally
				      {
				          cursor.close();
				      }
				      
				      // photo row without data: default letter image, not cached
				      int color_circle = 0;
				      Drawable myDrawable;
				      
				      color_circle = databank.getInstance().colors[Integer.parseInt(color)];
				      
				      myDrawable = getResources().getDrawable(color_circle);
				      
				      bitmap = ((BitmapDrawable) myDrawable).getBitmap();
				      return bitmap;
		   }
		   catch (Exception e)
		   {
			   //return default letter
			   	int color_circle = 0;
				Drawable myDrawable;
	
				color_circle = databank.getInstance().colors[Integer.parseInt(color)];
	
				myDrawable = getResources().getDrawable(color_circle);
				
				Bitmap	 bitmap = ((BitmapDrawable) myDrawable).getBitmap();
					saveBitmapToCache(number, bitmap);
					 
			   
				return bitmap;
	   		}
		 }
		}
	/**
	 * Background avatar loader for rows with no cached bitmap: doInBackground follows the same
	 * lookup and fallbacks as updatelocalphoto, and onPostExecute places the result in the
	 * ImageView.
	 */
	public class getlocalphoto extends AsyncTask<ImageView, Bitmap, Bitmap> 
	{
		  ImageView view;
		 protected void onPostExecute(Bitmap result) 
		 {
		   super.onPostExecute(result);
		   
		  
		   // A null result, or one at most 1 pixel wide, shows the generic contact drawable; a
		   // failure while setting a wider bitmap does the same.
		   if (result != null)
		   {
			   if (result.getWidth()>1)
			   {
				   try
				   {
					   view.setImageBitmap(result);
				   }
				   catch (Exception fff)
				   {
					   view.setImageResource(R.drawable.contact);
				   }
			   }
			   else
			   {
				   try
				   {
					   view.setImageResource(R.drawable.contact);
				   }
				   catch (Exception fff)
				   {
					    
				   }
			   }
		   }
		   else
		   {
			   try
			   {
				   view.setImageResource(R.drawable.contact);
			   }
			   catch (Exception fff)
			   {
				   
			   }
		   }
		 }
		 protected Bitmap doInBackground(ImageView ... params) 
		 {
		   // Kept so onPostExecute, which runs on the UI thread, can set the image on the same
		   // view.
		   view = params[0];
		  
		   String color = "1" ;
		   String number = "omt" ;
		   try
		   {
			   color = ((String) view.getTag()).split("<item>")[1];
		   }
		   catch (Exception e) 
		   {
			   
		   }
		   // Same tag parsing, provider lookup, rounding and caching as in updatelocalphoto; only
		   // the display in onPostExecute differs.
		   try
		   {
			 
			    number  = ((String) view.getTag()).split("<item>")[0];
				number = number.replace("+","");
				number = number.replace(";","");
				
				color = ((String) view.getTag()).split("<item>")[1];
				
					Bitmap bitmap = null;
				      Uri person = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(number));
				      Uri photoUri = Uri.withAppendedPath(person, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
				      Cursor cursor = getContentResolver().query(photoUri,
				          new String[] {ContactsContract.Contacts.Photo.PHOTO}, null, null, null);
				      
				      // With no cursor from the provider, the color drawable is returned and
				      // cached.
				      if (cursor == null) 
				      {
				    	  	
				    	  	
				    		  	
								int color_circle = 0;
								Drawable myDrawable;
					
								color_circle = databank.getInstance().colors[Integer.parseInt(color)];
			
								myDrawable = getResources().getDrawable(color_circle);
								
								bitmap = ((BitmapDrawable) myDrawable).getBitmap();
				    		  
				    	  
				    	  	saveBitmapToCache(number, bitmap);
				    	  	return bitmap;
				    	  	
				      }
				      
				      try 
				      {
				          if (cursor.moveToFirst()) 
				          {
				              byte[] data1 = cursor.getBlob(0);
				              if (data1 != null) 
				              {
				            	  InputStream inputStream = new ByteArrayInputStream(data1);
					              bitmap = BitmapFactory.decodeStream(inputStream);
					              
					             
				            	 
							 // A null decode skips rounding. Saving the null bitmap then throws,
							 // and the catch below supplies the color drawable.
							 if (bitmap != null)
							 {
								 RoundedAvatarDrawable roundAvater = new RoundedAvatarDrawable(bitmap);
								 bitmap = databank.getInstance().drawableToBitmap(roundAvater);
							 }
							 
							
								  	
				            	  	saveBitmapToCache(number, bitmap);
				            	  	return bitmap;
				              }
				          }
				          else //return the default letter image
			              {
			            	  	
			            		  	int color_circle = 0;
									Drawable myDrawable;
						
									color_circle = databank.getInstance().colors[Integer.parseInt(color)];
				
									myDrawable = getResources().getDrawable(color_circle);
									
									bitmap = ((BitmapDrawable) myDrawable).getBitmap();
			            		  
			            	  saveBitmapToCache(number, bitmap);
			            	  	return bitmap;
			              }
				      }
				      finally
				      {
				          cursor.close();
				      }
				      
				      // photo row without data: default letter image, not cached
				      int color_circle = 0;
				      Drawable myDrawable;
				      
				      color_circle = databank.getInstance().colors[Integer.parseInt(color)];
				      
				      myDrawable = getResources().getDrawable(color_circle);
				      
				      bitmap = ((BitmapDrawable) myDrawable).getBitmap();
				      return bitmap;
			}
		   catch (Exception e)
		   {	
			   
				// Fallback for any failure: the result is cached under number, which is still
				// "omt" if the tag was never read.
				int color_circle = 0;
				Drawable myDrawable;
	
				color_circle = databank.getInstance().colors[Integer.parseInt(color)];
	
				myDrawable = getResources().getDrawable(color_circle);
				
				Bitmap	 bitmap = ((BitmapDrawable) myDrawable).getBitmap();
			
					saveBitmapToCache(number, bitmap);
					return bitmap;
				
	   		}
		   
		 }
		}
	
	static boolean active = false;
	/**
	 * Static flag recomputed at the end of handleRequest; it is true when any row in contacts has
	 * isChecked set.
	 */
	static boolean hasSelection = false;
	
	/**
	 * Row adapter over contacts. getView inflates a fresh requestitemlayout view on each call, so
	 * it sets every visibility it needs explicitly; the layout passed to the super constructor is
	 * not the one shown.
	 */
	private class contactsAdapter extends ArrayAdapter<contactModel> 
	{
		
		/**
		 * Position of the most recently drawn row.
		 */
		int currpos = 0;
		
		public contactsAdapter() 
		{
			super(SuggestPeopleActivity.this, R.layout.contactmodellayout, contacts);
		}
		
		
		@Override
		public int getCount() 
		{
			
			return contacts.size();	
		}

		@Override
	    public View getView(final int position, View convertView, ViewGroup parent) 
        {
			currpos = position;
			
	        contactModel thiscontact = contacts.get(position);

	        View currentView = getLayoutInflater().inflate(R.layout.requestitemlayout, parent, false);
	        

	        Log.i("contactstatus","thiscontact:" + thiscontact.getFirstName() + ":" + thiscontact.getContactstatus());
	        
	        
	        TextView contactName = (TextView) currentView.findViewById(R.id.textView1); 
	        TextView snippet = (TextView) currentView.findViewById(R.id.textView2); 
	        
	        ImageView avatar = (ImageView) currentView.findViewById(R.id.imageView1); 
	        ImageView status = (ImageView) currentView.findViewById(R.id.imageView2); 
	        TextView separator = (TextView) currentView.findViewById(R.id.textView4);

	        // A "suggested" tag shows the offline icon here; later type checks may hide the status
	        // icon again.
	        if (thiscontact.getTags().contains("suggested"))
	        {
	        	status.setVisibility(View.VISIBLE);
	        	status.setImageResource(R.drawable.offline);
	        }
	        else
	        {
	        	status.setVisibility(View.GONE);
	        }
	        
	        CheckBox cb = (CheckBox) currentView.findViewById(R.id.checkBox1);
	        CheckBox cbselect = (CheckBox) currentView.findViewById(R.id.selectall);
	        
	        // Both checkboxes store the row position in their tag. One listener serves every row,
	        // so it reads the position back to find the contactModel in contacts.
	        if (cb != null)
	        {
	        	cb.setVisibility(View.VISIBLE);
	        	cb.setTag(position); // This line is important.
	        	cb.setChecked(thiscontact.isChecked);
	        }
	        if (cbselect != null)
	        {
	        	cbselect.setVisibility(View.GONE);
	        	cbselect.setTag(position); // This line is important.
	        	cbselect.setChecked(thiscontact.isChecked);
	        }
	        
	        Button approve = (Button) currentView.findViewById(R.id.approve);
	        Button decline = (Button) currentView.findViewById(R.id.decline);
	        Button cancel = (Button) currentView.findViewById(R.id.cancel);
	        TextView letter = (TextView) currentView.findViewById(R.id.textView3);
	        
	        letter.setVisibility(View.VISIBLE);
	        letter.setText(thiscontact.getLetter().toUpperCase());
  
	        approve.setVisibility(View.GONE);
	        decline.setVisibility(View.GONE);
			cancel.setVisibility(View.GONE);
	        
	        
	        // Status "0" shows Approve and Decline, "2" shows Cancel, and anything else shows
	        // none. The later checks for a "suggested" tag and a SELECTALL type hide all three
	        // again.
	        if (thiscontact.getContactstatus().equalsIgnoreCase("0"))
	        {
	        	approve.setVisibility(View.VISIBLE);
				decline.setVisibility(View.VISIBLE);
	        }
	        else 
	        	if (thiscontact.getContactstatus().equalsIgnoreCase("2"))
	        	{
		        	cancel.setVisibility(View.VISIBLE);
	        	}
	        	else
	        	{
	        		approve.setVisibility(View.GONE);
					decline.setVisibility(View.GONE);
					cancel.setVisibility(View.GONE);
	        	}
	      
	        if (thiscontact.getTags().contains("suggested"))
	        {
	        	cb.setVisibility(View.VISIBLE);
	        	cbselect.setVisibility(View.GONE);
	        	approve.setVisibility(View.GONE);
				decline.setVisibility(View.GONE);
				cancel.setVisibility(View.GONE);
	        }
	        
	        if (thiscontact.getType().equalsIgnoreCase("SELECTALL"))
	        {
	        	approve.setVisibility(View.GONE);
				decline.setVisibility(View.GONE);
				cancel.setVisibility(View.GONE);
	        	
	        }
	        
	        
	        // Each action button carries its row position for the same lookup the checkboxes use.
	        approve.setTag(position);
	        decline.setTag(position);
	        cancel.setTag(position);
	        
	        // Marks the row and refreshes selection state and the bottom button through
	        // handleRequest. confirm then queues every checked row, not only this one, and starts
	        // sending.
	        approve.setOnClickListener(new View.OnClickListener() 
	        {
				
				@Override
				public void onClick(View v) 
				{
					int value = (Integer) v.getTag();
					contacts.get(value).isChecked = true;
					handleRequest(value, true);
					
					confirm("", "approve");
				}
			});
	        
	        // Rows tagged "suggested" get no Decline listener; their Decline button is already
	        // hidden above.
	        if (!thiscontact.getTags().contains("suggested"))
	        {
	        	decline.setOnClickListener(new View.OnClickListener() 
		        {
					
					@Override
					public void onClick(View v) 
					{
						int value = (Integer) v.getTag();
						contacts.get(value).isChecked = true;
						handleRequest(value, true);
						
						confirm("", "decline");
					}
				});
	        }
	        
	        // Unlike Approve and Decline, this sets isChecked without handleRequest, so
	        // hasSelection and the bottom button are not updated before confirm runs.
	        cancel.setOnClickListener(new View.OnClickListener() 
	        {
				
				@Override
				public void onClick(View v) 
				{
					int value = (Integer) v.getTag();
					contacts.get(value).isChecked = true;
					
					confirm("", "cancel");
					

				}
			});
	        
	       
	        
	        snippet.setVisibility(View.VISIBLE);
	        separator.setVisibility(View.GONE);
	        
	        if (cbselect != null)
	        {
	        	cbselect.setOnClickListener(new View.OnClickListener() 
		        {
					
					@Override
					public void onClick(View v) 
					{
						// isChecked already reflects the toggle when onClick runs, so the value
						// passed to handleRequest is the new state.
						Boolean checkState = ((CheckBox) v).isChecked();  
				          
				                int getPosition = (Integer) v.getTag();  // Here we get the position that we have set for the checkbox using setTag.
				                handleRequest(getPosition, checkState);
					}
				});
	        }
	        if (cb != null)
	        {
	        	cb.setOnClickListener(new View.OnClickListener() 
		        {
					
					@Override
					public void onClick(View v) 
					{
						Boolean checkState = ((CheckBox) v).isChecked();  
				          
				                int getPosition = (Integer) v.getTag();  // Here we get the position that we have set for the checkbox using setTag.
				                handleRequest(getPosition, checkState);
					}
				});
	        }
	      
	        
	        
	        if (thiscontact.getType().equalsIgnoreCase("REG"))
	        {
	        		
	        	
	        }
	         
	        // Only non-REG rows get an avatar lookup, and the AsyncTasks parse the
	        // "<id><item><color>" tag. A cache hit is shown at once while updatelocalphoto
	        // refreshes the file; a miss starts getlocalphoto, which sets the image when it
	        // finishes.
	        if (!thiscontact.getType().equalsIgnoreCase("REG"))
	        {
		        try
				{
				    	avatar.setTag(thiscontact.getID() + "<item>" + thiscontact.getColor());
	
						Bitmap bm =  getBitmapFromCache(thiscontact.getID()); 
						if (bm == null)
						{ 
							Log.e("suggestpic", "suggestpic:" + bm );
							
							// From API 11, plain execute runs tasks one at a time, so the thread
							// pool is used to load several rows' avatars in parallel.
							if( isHoneycomb())
							{
							   new getlocalphoto().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, avatar);
					    	}
							else
							{
							   new getlocalphoto().execute(avatar);
							}
							
						}
						else
						{
		
							Log.e("suggestpic", "suggestpic:present" );
							
							if( isHoneycomb())
							{
							   new updatelocalphoto().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, avatar);
					    	}
							else
							{
							   new updatelocalphoto().execute(avatar);
							}
							
							
							avatar.setImageBitmap(bm);
						}
		        }
		        catch (Exception e11)
		        {
		        }
	        }
	        
	       
	        
	        contactName.setText(thiscontact.getName());
	        // Rows whose name is blank after trimming show the username instead.
	        if (thiscontact.getName().trim().equalsIgnoreCase(""))
	        {
	        	contactName.setText(thiscontact.getUserName());
	    	}
	        
	        try
	        {
	        	// Only the part before the first ';' is shown; if reading the snippet throws, the
	        	// exception is ignored and the layout's text stays.
	        	snippet.setText(thiscontact.getSnippet().split(";")[0]);
	        }
	        catch (Exception ewe){}
	
	         Log.e("thiscontact","thiscontact:" + thiscontact.getFirstName() + ">" + thiscontact.getType() );
	        
	        // Non-REG rows hide the status icon here, dropping the offline icon set for
	        // "suggested" rows; REG rows show online or offline from getOnline.
	        if (!thiscontact.getType().equalsIgnoreCase("REG"))
			{
	        	
				status.setVisibility(View.GONE);
				
				Log.e("setTagsByNumber", "setTagsByNumber:" + thiscontact.getFirstName() + ":" + thiscontact.getTags());
				
			}
			
			else
			{
				Log.e("parseboolean","thiscontact:" + thiscontact.getOnline());
				
				
				
				// getOnline is turned into text before parsing, so null becomes "null"; any value
				// other than "true" (ignoring case) shows offline.
				if(!Boolean.parseBoolean("" + thiscontact.getOnline()))
	            {
	            	Log.e("parseboolean", "parseboolean:false" + thiscontact.getFirstName());
					status.setVisibility(View.VISIBLE);
					status.setImageResource(R.drawable.offline);
	            }
				else
					if (Boolean.parseBoolean("" + thiscontact.getOnline()))
					{
						Log.e("parseboolean", "parseboolean:true:" + thiscontact.getFirstName() );
						status.setVisibility(View.VISIBLE);
						status.setImageResource(R.drawable.online);
					}
				
				
				Log.e("EMPTY", "-----");
				
				
			}
	        
	        
	        // SEPARATOR rows act as section headers: only the separator text from getUserName is
	        // shown, in blue on white, and the avatar frame is hidden.
	        if (thiscontact.getType().equalsIgnoreCase("SEPARATOR"))
	        {
	        	avatar.setVisibility(View.GONE);
	        	snippet.setVisibility(View.GONE);
	        	contactName.setVisibility(View.GONE);
	        	status.setVisibility(View.GONE);
	        	
	        	currentView.setBackgroundColor(Color.parseColor("#ffffff"));
	        	
	        	approve.setVisibility(View.GONE);
	 			decline.setVisibility(View.GONE);
	 			
	 			separator.setVisibility(View.VISIBLE);
	 			separator.setText(thiscontact.getUserName().toString());
	 			separator.setTextColor(Color.parseColor("#1596cf"));
	 			
	 			
	        	
	        	FrameLayout imagefl = (FrameLayout) currentView.findViewById(R.id.imagefl);
	        	imagefl.setVisibility(View.GONE);
	        	
	        }
	        else
	        {
	        	avatar.setVisibility(View.VISIBLE);
	        	snippet.setVisibility(View.VISIBLE);
	        	contactName.setVisibility(View.VISIBLE);
	        	
	        	// For non-REG rows the status keeps its space but is invisible, and a snippet that
	        	// is all digits once '+' is removed is hidden. For example, "+12345;home" gives
	        	// "+12345", then "12345", which is numeric, so the snippet disappears; an empty
	        	// snippet counts as numeric and is hidden too.
	        	if (!thiscontact.getType().equalsIgnoreCase("REG"))
				{
	        		status.setVisibility(View.INVISIBLE);
	        	
		        	String snip = "";
		        	try
					{
		        		snip = thiscontact.getSnippet().split(";")[0];
					}
					catch (Exception ewe){}
					
		        	if (isNumeric(snip.replace("+", "")))
		        	{
		        		snippet.setVisibility(View.GONE);
		        	}
		        	else
		        	{
		        		snippet.setVisibility(View.VISIBLE);
		        	}
				}
				else
				{
					status.setVisibility(View.VISIBLE);
				}
	        	
	        	
	        	currentView.setBackgroundColor(Color.parseColor("#00000000"));
	        }
	        
	        // Rows with status "0" or "2" are restyled once more, overriding the visibility chosen
	        // above.
	        if (thiscontact.getContactstatus().equalsIgnoreCase("0") || thiscontact.getContactstatus().equalsIgnoreCase("2"))
	        {
	        	status.setVisibility(View.GONE);
	        	if (thiscontact.getType().equalsIgnoreCase("SEPARATOR"))
	        	{
	        		cb.setVisibility(View.GONE);
	        		avatar.setVisibility(View.GONE);
		        	snippet.setVisibility(View.GONE);
		        	contactName.setVisibility(View.GONE);
		        	
		        	currentView.setBackgroundColor(Color.parseColor("#4994bb"));
		        	
		        	approve.setVisibility(View.GONE);
		 			decline.setVisibility(View.GONE);
		 			
		 			separator.setVisibility(View.VISIBLE);
		 			separator.setText(thiscontact.getUserName().toString());
		 			separator.setTextColor(Color.parseColor("#ffffff"));
		 			
		 			String text = thiscontact.getUserName().toString();
		 			// The icon follows the header text. Text containing "your" gets the outgoing
		 			// icon, otherwise text containing "request" gets incoming, and text containing
		 			// "you have no" clears the icon last. "You have no requests" first gets
		 			// incoming, then none.
		 			if (text.toString().toLowerCase().contains("your"))
		 			{
		 				separator.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.outgoing, 0);
		 			}
		 			else
		 			{
		 				if (text.toString().toLowerCase().contains("request"))
		 				{	
		 					separator.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.incoming, 0);
		 				}	
		 			}
		 			
		 			if (text.toString().toLowerCase().contains("you have no"))
		 			{	
		 				separator.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);	
		 			}
		 			
		 			
		        	
		        	FrameLayout imagefl = (FrameLayout) currentView.findViewById(R.id.imagefl);
		        	imagefl.setVisibility(View.GONE);
		        	
	        	}
	        	else
	        	{
	        		if (thiscontact.getType() == "SELECTALL")
		        	{
		        		cb.setVisibility(View.GONE);
		        		cbselect.setVisibility(View.VISIBLE);
		        		avatar.setVisibility(View.GONE);
			        	snippet.setVisibility(View.GONE);
			        	contactName.setVisibility(View.GONE);
			        	
			        	currentView.setBackgroundColor(Color.parseColor("#ffffff"));
			        	
			        	approve.setVisibility(View.GONE);
			 			decline.setVisibility(View.GONE);
			 			
			 			separator.setVisibility(View.VISIBLE);
			 			separator.setText("Select All");
			 			separator.setTextColor(Color.parseColor("#2a2a2a"));
			 			
			        	FrameLayout imagefl = (FrameLayout) currentView.findViewById(R.id.imagefl);
			        	imagefl.setVisibility(View.GONE);
			        	
		        	}
		        	else
		        	{
		        		// Other status "0" or "2" rows are made fully visible again, which also
		        		// brings back a snippet hidden by the numeric check above.
		        		avatar.setVisibility(View.VISIBLE);
			        	snippet.setVisibility(View.VISIBLE);
			        	contactName.setVisibility(View.VISIBLE);
		        	if (!thiscontact.getType().equalsIgnoreCase("REG"))
					 {
				 	}
		        	
		        	
		        	
		        	currentView.setBackgroundColor(Color.parseColor("#00000000"));
		        	}
	        	}
	        		
	        }

	       
	        
	        return currentView;
        }
	} 

	

	
	/**
	 * Rebuilds the send queue from the current selection and starts sending. Every checked row
	 * whose type is not select-all is appended to requestitems in list order, and the index is
	 * reset. pushContactAdd posts the first item, and sendAddRequest's success handler posts the
	 * rest one by one.
	 */
	public void confirm(String xx, String x)
	{
		// reset the queued requests
		LoginManager lm = new LoginManager(this);
		
		requestitems.clear();
		requestitemindex = 0;
		
		int i = 0;
		String data = "";
		
		// The bracketed string lists username and contact_name pairs and is only written to the
		// log.
		data = "{'data':[";
		
		for (contactModel currContact : contacts)
		{
			// i advances in step with the for-each, so contacts.get(i) is currContact.
			if (contacts.get(i).isChecked)
			{
				if (!contacts.get(i).getType().equalsIgnoreCase("selectall"))
				{
					requestitems.add(contacts.get(i));
					data = data + "{'username':'" + lm.getUsername() + "','contact_name':'" + contacts.get(i).getUserName() +"'}";
					data = data + ",";
				}
			}
			i++;
		}
		
		
		
		// Drops the trailing comma: two checked rows give "{'data':[{...},{...}]}". With none
		// checked it drops the "[" instead, giving "{'data':]}". The empty queue then makes
		// pushContactAdd's first lookup throw inside its outer catch, so nothing is sent.
		data = data.substring(0, data.length() - 1);
		data = data + "]}";

		Log.e("HandleRequest","HandleRequest.Data:" + data);
		
		String targetURL;
		// This URL ("IP" gives addcontact.php, otherwise chat.php) is only logged by
		// pushContactAdd; sendAddRequest chooses its own.
		if (databank.getInstance(getApplication()).getMode().equalsIgnoreCase("IP"))
		{
			targetURL = databank.getInstance(getApplication()).getApiURL() + "addcontact.php";
		}
		else
		{
			targetURL = databank.getInstance(getApplication()).getApiURL() + "chat.php";
		}
		requesttargeturl = targetURL;
		
		pushContactAdd();
	}
	
	/**
	 * Posts one queued contact on addclient with the same parameters as sendRequest; its success
	 * handler drives the queue.
	 */
	private void sendAddRequest(String userName, String id)
	{
		LoginManager lm = new LoginManager(this);
		
		String targetURL;
		if (databank.getInstance(getApplication()).getMode().equalsIgnoreCase("IP"))
		{
			targetURL = databank.getInstance(getApplication()).getApiURL() + "addcontact.php";
		}
		else
		{
			targetURL = databank.getInstance(getApplication()).getApiURL() + "contacts.php";
		}
		SessionManager session = new SessionManager(this);
		
		
		RequestParams rp = new RequestParams();
		rp.add("sessionid", preferences.getString("sessionid", ""));
		rp.add("contactusercode", id);
		rp.add("contactusername", userName);
		rp.add("message", "Hi, I would like to add you as a contact.");
		rp.add("tags", "");
		
		addclient.cancelRequests(this, true);
		// A fresh progress dialog replaces pd for each queued post.
		pd = ProgressDialog.show(this, "Contact request", "Please wait..", true, true, null);
		addclient.post(targetURL, rp, new AsyncHttpResponseHandler() 
		{	
			@Override
		    public void onSuccess(int statusCode, Header[] headers, byte[] resp) 
			{
				String response = utils.Stringify(resp);
				
				Log.e("NEWAPI", "NEWAPI.addcontacts.success:" + response.replace("\n", " "));
				if(pd != null)
				{
					if(pd.isShowing())
					{
						pd.dismiss();
					}
				} 
				
				JSONArray rs = new JSONArray();
				String successful="failed";
				String message="";
				String errcode;
				// ContactUsername in the reply names the contact whose "suggested" tag is removed
				// on success.
				String username = "";
						
				try 
				{
					JSONObject json = new JSONObject(response);
					successful = json.getJSONObject("Result").getString("Successful");
					message = json.getJSONObject("Result").getString("Message");
					errcode = json.getJSONObject("Result").getString("ErrorCode");
					
					username = json.getJSONObject("Result").getString("ContactUsername");
					
				}
				catch (JSONException e)
				{
					try
					{
						JSONObject json = new JSONObject(response);
						successful = json.getString("Successful");
						message = json.getString("Message");
						errcode = json.getString("ErrorCode");
						
						username = json.getString("ContactUsername");
					}
					catch (JSONException es)
					{
						Toast.makeText(SuggestPeopleActivity.this, "System error.", Toast.LENGTH_SHORT).show();	
					}
				}

				// On "false", or on a network failure below, requestitemindex is not advanced and
				// nothing further is posted, so the rest of the queue stays unsent.
				if (successful.equalsIgnoreCase("false"))
				{
					Toast.makeText(SuggestPeopleActivity.this, message, Toast.LENGTH_SHORT).show();
				}
				// Success advances the queue: the next contact is posted while any remain,
				// otherwise the dialog is closed. requestitems holds its own references, so
				// clearing contacts below does not disturb the pending items.
				if (successful.equalsIgnoreCase("true"))
				{
					requestitemindex++;
					if (requestitemindex < requestitems.size())
					{
						pushContactAdd();
					}
					else
					{
						try
		            	{
		            		pd.dismiss();
		            	}
		            	catch (Exception tyx){}
		            	catch (Error tyx) {}
					}
					
					ContactsDatabase cd = new ContactsDatabase(SuggestPeopleActivity.this);
					// The tag is removed from the stored contact keyed by "+" plus the reply's
					// username, for example "+12345" for "12345". The list is then reloaded from
					// ContactsDatabase.getSuggested(), and an empty result sends the user to
					// MainActivity.
					cd.removeTagsByNumber("+" + username, "suggested");
					contacts.clear();
					contacts.addAll(cd.getSuggested());
					if (contacts.size()==0)
					{
						Intent myIntent = new Intent(SuggestPeopleActivity.this, MainActivity.class);
						startActivity(myIntent);
						overridePendingTransition( R.anim.leftoright, R.anim.rightoleft);
						finish();
					}
					
					contactsadapter.notifyDataSetChanged();
				}
				
			}
			
			@Override
		    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) 
			{
				
				if(pd != null)
				{
					if(pd.isShowing())
					{
						pd.dismiss();
					}
				
				} 
				
				Log.e("NEWAPI", "NEWAPI.addcontacts.error:" + e.getLocalizedMessage());
				Toast.makeText(SuggestPeopleActivity.this, "Network Error.", Toast.LENGTH_SHORT).show();
				
			}
			  
			@Override
			public void onFinish() 
			{
				super.onFinish();
			
				
			}

			
		
		});
	}
	
	/**
	 * Queue filled by confirm. requestitemindex is the item to post next and advances on each
	 * successful reply, here or in AddRequestResponseHandler.
	 */
	List<contactModel> requestitems = new ArrayList<contactModel>();
	int requestitemindex = 0;
	/**
	 * Set by confirm and written to the log by pushContactAdd.
	 */
	private String requesttargeturl = "";
	
	/**
	 * Posts requestitems[requestitemindex], whose tags string must be JSON with "number" and "id".
	 * For example, {"number":"12345","id":"42"} becomes sendAddRequest("12345","42"), sending the
	 * number as contactusername and the id as contactusercode.
	 */
	final void pushContactAdd()
	{
		try
		{
			Log.e("NEWAPI", "NEWAPI.pushContactAdd.called.");
			Log.e("NEWAPI", "NEWAPI.pushContactAdd.targetURL:" + requesttargeturl);
			
			RequestParams params = new RequestParams();	
		
			JSONObject json;
		
			try
			{
				Log.e("TAGGING", "TAGGING:" + requestitems.get(requestitemindex).getTags());
				json = new JSONObject(requestitems.get(requestitemindex).getTags());
				sendAddRequest(json.getString("number"), json.getString("id"));
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				Log.e("jsontags","jsontags.error:" + e.getMessage());
	   	    	try
	        	{
	        		pd.dismiss();
	        	}
	        	catch (Exception tyx){}
	        	catch (Error tyx) {}
		
				Intent myIntent = new Intent(SuggestPeopleActivity.this, MainActivity.class);
				startActivity(myIntent);
				overridePendingTransition( R.anim.leftoright, R.anim.rightoleft);
				finish();
			}
		}
		catch (Exception ee)
		{
		}
	}

	/**
	 * Client used by sendAddRequest for the queued posts.
	 */
	AsyncHttpClient addclient = new AsyncHttpClient();
	
	/**
	 * Central selection logic for one tapped row. Select-all rows toggle a group, and checking a
	 * row clears rows from the opposite group. The row's own flag is then set and the bottom
	 * button rewired from the result; this final block always replaces the listener set by earlier
	 * branches, so with any selection the button calls confirm.
	 */
	private void handleRequest(int position, Boolean state)
	{
		// Reset here and set again by the scan at the end.
		hasSelection=false;
		
		
		contactModel item = contacts.get(position);
		
		Log.e("HandleRequest","HandleRequest(" + position + ") - " + item.getUserName() + " - " + state + " - " +item.getContactstatus());
		
		if (item.getType().equalsIgnoreCase("selectall"))
		{
			Log.e("HandleRequest","HandleRequest - SELECTALL");
			// "selectallin" switches every row with status "0" to the new state; "selectallout"
			// below does the same for status "NA" rows.
			if (item.getUserName().equalsIgnoreCase("selectallin"))
			{
				int i = 0;
				for (contactModel currContact : contacts)
				{
					if (currContact.getContactstatus().equalsIgnoreCase("0"))
					{
						contacts.get(i).isChecked = state;	
					}
					i++;
				}
				if (state)
				{
					UniversalButton.setText("Send Contact Request");
					UniversalButton.setOnClickListener(new View.OnClickListener()
					{
				        public void onClick(View v) 
				        {
				        	showConfirmationBox("0", "approve");
				        }
				    });
					accessoryButton.setVisibility(View.GONE);
					
					
					
				}
			}
			
			if (item.getUserName().equalsIgnoreCase("selectallout"))
			{
				Log.e("HandleRequest","HandleRequest - SELECTALLOUT");
				int i = 0;
				for (contactModel currContact : contacts)
				{
					if (currContact.getContactstatus().equalsIgnoreCase("NA"))
					{
						
						contacts.get(i).isChecked = state;	
					}
					i++;
				}
				if (state)
				{
					
					UniversalButton.setText("Send Contact Request");
					UniversalButton.setOnClickListener(new View.OnClickListener()
					{
				        public void onClick(View v) 
				        {
				        	 showConfirmationBox("2");
				        }
				    });
					accessoryButton.setVisibility(View.GONE);
				}
			}
		}
			
		
		// Checking an "NA" row unchecks every status "2" row, so the two groups are not queued
		// together.
		if (state == true && item.getContactstatus().equalsIgnoreCase("NA"))
		{
			int i = 0;
			for (contactModel currContact : contacts)
			{
				if (currContact.getContactstatus().equalsIgnoreCase("2"))
				{
					contacts.get(i).isChecked = false;
				}
				i++;
			}
			
			//show contact send button
			
			UniversalButton.setText("Send Contact Request");
			UniversalButton.setOnClickListener(new View.OnClickListener()
			{
		        public void onClick(View v) 
		        {
		        	showConfirmationBox("0", "approve");
		        }
		    });
			accessoryButton.setVisibility(View.GONE);
		}
		
		// Unchecking an "NA" row clears the "selectallout" row.
		if (state == false && item.getContactstatus().equalsIgnoreCase("NA"))
		{
			int i = 0;
			for (contactModel currContact : contacts)
			{
				if (currContact.getUserName().equalsIgnoreCase("selectallout"))
				{
					contacts.get(i).isChecked = false;
				}
				i++;
			}
			
			
			
		}
		
		
		
		
		// Checking a "2" row unchecks every "0" row and the "selectallin" row. For example, with
		// two "0" rows checked, ticking a "2" row leaves only that row checked.
		if (state && item.getContactstatus().equalsIgnoreCase("2"))
		{
			int i = 0;
			for (contactModel currContact : contacts)
			{
				if (currContact.getContactstatus().equalsIgnoreCase("0"))
				{
					contacts.get(i).isChecked = false;
				}
				i++;
			}
			
			
			i = 0;
			for (contactModel currContact : contacts)
			{
				if (currContact.getUserName().equalsIgnoreCase("selectallin"))
				{
					contacts.get(i).isChecked = false;
				}
				i++;
			}
			
			UniversalButton.setText("Send Contact Requests");
			UniversalButton.setOnClickListener(new View.OnClickListener()
			{
		        public void onClick(View v) 
		        {
		        	 showConfirmationBox("2");
		        }
		    });
			accessoryButton.setVisibility(View.GONE);
		}
		
		// Unchecking a "0" row clears the "selectallin" row.
		if (state == false && item.getContactstatus().equalsIgnoreCase("0"))
		{
			int i = 0;
			for (contactModel currContact : contacts)
			{
				if (currContact.getUserName().equalsIgnoreCase("selectallin"))
				{
					contacts.get(i).isChecked = false;
				}
				i++;
			}
		
		}
		
		// The row's own flag is set after the group changes, so a select-all row keeps the state
		// it was given.
		if (state)
		{
			contacts.get(position).isChecked = true;
		}
		else
		{
			contacts.get(position).isChecked = false;
		}
		
		int i = 0;
		for (contactModel currContact : contacts)
		{
			if (contacts.get(i).isChecked)
			{
				hasSelection=true;
			}
			i++;
		}
		
		// With no checked row, the button becomes Continue, which opens MainActivity and finishes
		// this screen.
		if (hasSelection==false)
		{
			UniversalButton.setText("Continue");
			UniversalButton.setOnClickListener(new ContinueClickListener(SuggestPeopleActivity.this));
			accessoryButton.setVisibility(View.GONE);
		}
		else // show sendrequest button
		{
			UniversalButton.setText("Send Contact Request");
			UniversalButton.setOnClickListener(new View.OnClickListener()
			{
		        public void onClick(View v) 
		        {
		        	confirm("","");
		        }
		    });
			accessoryButton.setVisibility(View.GONE);
		}
		
		
		
		// Redraws every row so the checkboxes reflect the flags changed above.
		contactsadapter.notifyDataSetChanged();
		
		
	}
	
	/**
	 * Set by showConfirmationBox and read by its dialog handlers at click time.
	 */
	String gmode="";
	String gusername ="";
	String gaction ="";
	
	/**
	 * No dialog is shown here. For mode "0" or "2", the row at position is stored in databank as
	 * the active and current contact and viewProfileActivity is opened; any other mode does
	 * nothing visible.
	 */
	public void showConfirmationBox(String username, String mode, int position)
	{	
		gmode = mode;
		gusername = username;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Contacts");
		
		builder.setCancelable(true);
		
		if (gmode.equalsIgnoreCase("0"))
		{
			contactModel thiscontact = contacts.get(position);
			Log.e("LONGCLICK", "LONGCLICK:" + thiscontact.getFirstName() + "-" + thiscontact.getType());
			databank.getInstance(getApplication()).setActiveContact(thiscontact.getName());
			databank.getInstance(getApplication()).setCurrentContact(thiscontact);
			Intent myIntent = new Intent(this, viewProfileActivity.class);
			startActivity(myIntent);
			overridePendingTransition( R.anim.leftoright, R.anim.rightoleft);
		}
		
		if (gmode.equalsIgnoreCase("2"))
		{
			contactModel thiscontact = contacts.get(position);
			Log.e("LONGCLICK", "LONGCLICK:" + thiscontact.getFirstName() + "-" + thiscontact.getType());
			databank.getInstance(getApplication()).setActiveContact(thiscontact.getName());
			databank.getInstance(getApplication()).setCurrentContact(thiscontact);
			Intent myIntent = new Intent(this, viewProfileActivity.class);
			startActivity(myIntent);
			overridePendingTransition( R.anim.leftoright, R.anim.rightoleft);
		}
	
	}
	
	/**
	 * Mode "0" offers Approve and Decline, and mode "2" offers Cancel Request; all of them call
	 * confirm, which sends every checked row. gusername is reset, so confirm receives "". The
	 * dialog is shown only while active is set, and exceptions from show are ignored.
	 */
	public void showConfirmationBox(String mode)
	{
		gmode = mode;
		gusername = "";
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Contacts");
		builder.setCancelable(true);
		
		if (gmode.equalsIgnoreCase("0"))
		{
			builder.setMessage("Contact request response.");
			builder.setCancelable(true).setPositiveButton("Approve", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					confirm(gusername, "approve");
					alert.cancel();
				}
			}).setNegativeButton("Decline", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					confirm(gusername, "decline");
				}
			});
		}
		
		if (gmode.equalsIgnoreCase("2"))
		{
			builder.setMessage("Your pending contact requests.");
			builder.setCancelable(true).setPositiveButton("Cancel Request", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					confirm(gusername, "cancel");
					alert.cancel();
				}
			});
		}
		
		alert = builder.create();
		if (active)
		{
			try
			{
				alert.show();
			}
			catch (Exception e1) {}
		}
	}
	
	public void showConfirmationBox(String mode, String action)
	{
		// Calls confirm at once with the stored gusername and gaction, without any dialog.
		confirm(gusername, gaction);
		
	}
	
		
	//IMAGE CACHING
	  private Bitmap getBitmapFromCache(String id)
	  {
		  // Reads files/imagecache/<id>.PNG. decodeFile gives null for a missing file, and any
		  // Exception or Error, such as running out of memory, is logged and also yields null.
		  Bitmap bmp = null;
		  
		  try
		  {
			  Log.e("imagecache", "imagecache: try get > " + getFilesDir() + "/imagecache/" + id + ".PNG");
				File f=new File(getFilesDir() + "/imagecache/" + id + ".PNG");
			    Bitmap b = BitmapFactory.decodeFile(f.getAbsolutePath());
			    bmp = b;
		  }
		  catch (Exception e)
		  {
			  Log.e("imagecache", "imagecache: try fail > " + e.getMessage());
		  }
		  catch (Error e)
		  {
			  Log.e("imagecache", "imagecache: try fail > " + e.getMessage());
		  }
		  
		  return bmp;
	  }
	  private void saveBitmapToCache(String id, Bitmap bmp)
	  {
		  // Bitmaps under 3 pixels wide are not cached. A null bitmap throws here, which sends the
		  // photo tasks to their catch blocks.
		  if (bmp.getWidth() < 3)
		  {
			  return;
		  }
		  
		  FileOutputStream out = null;

		       	try
		       	{
		       		// mkdir creates only the last folder level, which is enough because
		       		// getFilesDir returns an existing directory.
		       		File folder = new File(getFilesDir() + "/imagecache/");
		       		if (!folder.exists())
		       		{
		       			folder.mkdir();
		       		}
		       		
		       		Log.e("imagecache", "imagecache: try set > " + getFilesDir() + "/imagecache/" + id + ".PNG");
		       		out = new FileOutputStream(getFilesDir() + "/imagecache/" + id + ".PNG");
		       		// The image is stretched to 64x64 whatever its aspect ratio and overwrites any
		       		// file with the same id; PNG ignores the quality value of 100.
		       		Bitmap.createScaledBitmap(bmp, 64, 64, true).compress(Bitmap.CompressFormat.PNG, 100, out);
		       	} 
		       	catch (Exception e)
		       	{
		       			Log.e("imagecache", "imagecache: fail set > " + e.getMessage());
		       		e.printStackTrace();
		       	}
		       	finally
		       	{
		       		// The stream is closed even when writing failed.
		       		try
		       		{
		       			if (out != null)
		       			{
		       				out.close();
		       			}
		       		}
		       		catch (IOException e)
		       		{
		       			Log.e("imagecache", "imagecache: fail set > " + e.getMessage());
		       			e.printStackTrace();
		       		}
		       	}
		  }
	  
	  /**
	   * Deletes each file in files/imagecache but keeps the folder; failures, including a null
	   * listing, are logged and ignored.
	   */
	  private void clearBitmapCache()
	  {
		  try
		    {
		    	Log.e("imagecache", "imagecache: try erase > " + getFilesDir() + "/imagecache/");
		    	File dir = new File(getFilesDir() + "/imagecache/");
		    	if (dir.isDirectory()) 
		    	{
		    	    String[] children = dir.list();
		    	    for (int i = 0; i < children.length; i++)
		    	    {
		    	        new File(dir, children[i]).delete();
		    	    }
		    	}
		    }
		    catch (Exception e4)
		    {
		    	Log.e("imagecache", "imagecache: try erase > " + e4.getMessage());
		    }
		  	catch (Error err)
		    {
		    	Log.e("imagecache", "imagecache: try erase > " + err.getMessage());
		    }
	  }
	
	
}
