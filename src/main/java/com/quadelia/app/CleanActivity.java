/*
 * Shows a header for the current contact from databank (display name, online indicator and
 * avatar), then after 150 ms replaces itself with chatActivity without animation. The display name
 * falls back to the user name or mobile number when first and last names are empty. Contacts of
 * type "REG" take their avatar from an image file in the app's files directory, trying jpg, gif,
 * then png, otherwise a colored circle with the contact's letter. Other contacts use their photo
 * from the device contacts provider, fetched by getByteContactPhoto, with the same circle
 * fallback.
 */
package com.quadelia.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.quadelia.models.contactModel;
import com.quadelia.singletons.databank;
import com.quadelia.utilities.Log;
import com.quadelia.utilities.RoundedAvatarDrawable;

import java.io.ByteArrayInputStream;
import java.io.File;

public class CleanActivity extends Activity
{
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// Start time for the benchmark log below, which reports the elapsed seconds.
		long start = System.currentTimeMillis();	
		Boolean useMenuKey = true;
		try
		{
			useMenuKey = ViewConfiguration.get(this).hasPermanentMenuKey();
		}
		catch (NoSuchMethodError e)
		{
			useMenuKey = true;
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chatlayouttabs3);
 	    contactModel thiscontact = databank.getInstance(getApplication()).getCurrentContact();
		String displayName=thiscontact.getFirstName()+" "+thiscontact.getLastName(); 
		// Empty first and last names join into a single space, which triggers the fallback.
		if (displayName.equalsIgnoreCase(" ")) 
 		{
 	       if (thiscontact.getType().equalsIgnoreCase("REG"))
 	       {
			   displayName = thiscontact.getUserName();
 	       }
 	       else
 	       {
 		       displayName = thiscontact.getMobile();
           }
		}
	    TextView user=(TextView)findViewById(R.id.textView1);
	    user.setText(displayName);
	    String userType = thiscontact.getType();
	    ImageView view = (ImageView)findViewById(R.id.callbutton);
        ImageView avatar = (ImageView)findViewById(R.id.imageView1);
        ImageView ball = (ImageView)findViewById(R.id.imageView2);   
        TextView letter = (TextView)findViewById(R.id.textView3);   
	    if (userType.equalsIgnoreCase("REG"))
	    {
		  avatar.setImageResource(R.drawable.avatar);
	      String filePath = getFilesDir().getAbsolutePath();
	      ImageView view1 = (ImageView)findViewById(R.id.callbutton);
	      String fileNameJPG = thiscontact.getImgpath()+".jpg";
	      String fileNameGIF = thiscontact.getImgpath()+".gif";
          String fileNamePNG = thiscontact.getImgpath()+".png";
          ball.setVisibility(View.VISIBLE);
          if (thiscontact.getOnline().trim().equalsIgnoreCase("true"))
          {
	          ball.setImageResource(R.drawable.online);
          }
          else	
          {
	          ball.setImageResource(R.drawable.offline);
          }
	     	// The first existing extension wins; only the jpg branch rounds the image and hides
	     	// the letter.
	     	if (new File(filePath,fileNameJPG).exists())
	    	{
	    	  File f = new File(filePath,fileNameJPG);
	       	  if (f.exists()) 
	    		{
	    	      Drawable d = Drawable.createFromPath(f.getAbsolutePath());
                  Bitmap bitmap = databank.getInstance().drawableToBitmap(d);
                  RoundedAvatarDrawable rounded = new RoundedAvatarDrawable(bitmap);	    	  
                  avatar.setImageDrawable(rounded);
                  letter.setVisibility(View.GONE);
	       	  	}
	    	}
	    	else if (new File(filePath,fileNameGIF).exists())
	    	{
		    	  File f = new File(filePath,fileNameGIF);
		       	  if (f.exists()) 
		    	  {
		    	          Drawable d = Drawable.createFromPath(f.getAbsolutePath());
		    	          avatar.setImageDrawable(d);
	       	  	  }
		    }
	    	else if (new File(filePath,fileNamePNG).exists())
	    	{
		    	  File f = new File(filePath,fileNamePNG);
		       	  if (f.exists()) 
		    		{
		    	          Drawable d = Drawable.createFromPath(f.getAbsolutePath());
		    	          avatar.setImageDrawable(d);
		       	     }
	    	}
	    	else
	    	{
				 // The stored color string is parsed as an index into databank.colors, so "2"
				 // selects colors[2]; a non-numeric or out-of-range value throws.
				 int color_circle = databank.colors[Integer.parseInt(databank.getInstance().getCurrentContact().getColor())];
 				 Log.e("COLOR:","COLOR:"+databank.getInstance().getCurrentContact().getColor());
				 Drawable myDrawable = getResources().getDrawable(color_circle);
				 avatar.setImageDrawable(myDrawable);
				 letter.setText(databank.getInstance().getCurrentContact().getLetter().toUpperCase());
				 letter.setVisibility(View.VISIBLE);
			}
	    }
	    else
	    {
	    	  // Width 1 and INVISIBLE make the status indicator take almost no space for contacts
	    	  // without an online state.
	    	  ball.requestLayout();
	    	  ball.getLayoutParams().width=1;
	          ball.setVisibility(View.INVISIBLE);
	    	  avatar.setImageResource(R.drawable.contact);	    
	    	  Bitmap bmp = null;
	    	  try
	    	  {
		    	  // Failures such as a non-numeric ID in Long.parseLong are logged and leave bmp
		    	  // null, so the colored circle is used.
		    	  bmp=getByteContactPhoto(databank.getInstance(getApplication()).getCurrentContact().getID());
	    	  }
	    	  catch (Exception e)
	    	  {
		    	  Log.e("CURRENTCONTACT","CURRENTCONTACT.error:"+e.getMessage());
	    	  }
	    	  if (null==bmp)
	    	  {
	  	    	    int color_circle = databank.colors[Integer.parseInt(databank.getInstance().getCurrentContact().getColor())];
	  				Log.e("COLOR:","COLOR:"+databank.getInstance().getCurrentContact().getColor());
	  				Drawable myDrawable = getResources().getDrawable(color_circle);
	 				avatar.setImageDrawable(myDrawable);
	 				letter.setText(databank.getInstance().getCurrentContact().getLetter().toUpperCase());
	 				
	 				Log.e("CURRENTCONTACT","CURRENTCONTACT.bmp.null:");
	    	  }	    	  
	    	  else
	    	  {
	    		  // Only a bitmap taller than one pixel replaces the default contact image.
	    		  if (bmp.getHeight()>1)
	    		  {
	  	              RoundedAvatarDrawable rounded = new RoundedAvatarDrawable(bmp);	    	  
	  	              avatar.setImageDrawable(rounded);
	    		  }
	    		  Log.e("CURRENTCONTACT","CURRENTCONTACT.bmp.ok:");   		  
	    	  }	    	
	    }

	    Log.e("BENCHMARK","BENCHMARK: CleanActivity.OnCreate Took : "+(float)((System.currentTimeMillis()-start)*0.001));
	    final Handler handler = new Handler();   
        // After 150 ms chatActivity opens with animations disabled, and finish removes this screen
        // from the back stack.
        handler.postDelayed(new Runnable() {      
           @Override      
           public void run() { 
       		Intent myIntent = new Intent(CleanActivity.this,chatActivity.class);
       		myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			CleanActivity.this.startActivity(myIntent);     
			CleanActivity.this.overridePendingTransition(0,0); 
       		CleanActivity.this.finish();
           }      
        }, 150);  
   }

   /**
    * Builds the URI contacts/<id>/photo, queries its PHOTO column and decodes the first row's
    * blob. Returns null when there is no row or the blob is null; a blob that cannot be decoded
    * also gives null. The cursor is closed in finally.
    */
   public Bitmap getByteContactPhoto(String contactId) 
   {
	    Bitmap bitmap = null;	    
	    Uri photoUri = Uri.withAppendedPath(ContentUris.withAppendedId(Contacts.CONTENT_URI, Long.parseLong(contactId)), Contacts.Photo.CONTENT_DIRECTORY);	    	    
	    Cursor cursor = getContentResolver().query(photoUri, new String[] {ContactsContract.CommonDataKinds.Photo.PHOTO}, null, null, null);
	    if (cursor == null) 
	    {
	        try {
				cursor.close();
			} catch (Exception e) {
				
			}
	        return null;
	    }
	    try 
	    {
	        if (cursor.moveToFirst()) 
	        {
	            byte[] data = cursor.getBlob(0);
	            if (data != null) 
	            {
	                return BitmapFactory.decodeStream(new ByteArrayInputStream(data));
	            }
	        }
	    }  
	    finally 
	    {
	        cursor.close();
	    }
	    return bitmap;
	}
}
