/*
 * Routes an incoming intent to a stored contact, opens a screen for it and then closes itself. A
 * first pass reads the CONTACTID and TYPE extras, loads the contact from one of two databases and
 * opens the contact tabs screen. A second pass reads a phone number from the intent data, looks it
 * up and opens the chat screen. In both passes the chosen contact is stored in the databank
 * singleton before the next activity starts, and a contact whose first name is "deleted" just
 * closes this activity.
 */
package com.quadelia.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewConfiguration;
import android.view.Window;

import com.quadelia.database.ContactsDatabase;
import com.quadelia.database.OmtContactsDatabase;
import com.quadelia.models.contactModel;
import com.quadelia.singletons.databank;

public class ActionHandler extends Activity {
	@Override
	protected void onNewIntent(Intent intent)
	{
	      super.onNewIntent(intent);
	      // Storing the new intent makes later getIntent calls return it instead of the intent
	      // that first created the activity.
	      setIntent(intent);
	}
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    try {
	        ViewConfiguration.get(this).hasPermanentMenuKey();
	    } catch (NoSuchMethodError e) {
	        // older platforms lack this method
	    }
	    
	    // The no-title feature has to be requested before any content is set on the window.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		try
		{
			Intent myIntent = getIntent();
			contactModel thiscontact = new contactModel();
			String contactID = myIntent.getStringExtra("CONTACTID");
			String type = myIntent.getStringExtra("TYPE");
			Log.e("ACTIONHANDLER","ACTIONHANDLER:"+contactID);
			// A missing TYPE extra makes this throw, and the empty catch then passes control to
			// the number lookup below.
			if(type.equalsIgnoreCase("REG"))
			{
				OmtContactsDatabase omtcd = new OmtContactsDatabase(getApplication());
				thiscontact = omtcd.getContactById(contactID);
			}
			else
			{
				ContactsDatabase cd = new ContactsDatabase(getApplication());
				thiscontact = cd.getContactByContactId(contactID);
			}
			if(thiscontact == null)
			{
				this.finish();
				return;
			}
			else if(thiscontact.getFirstName().equalsIgnoreCase("deleted"))
			{
				this.finish();
				return;
			}
			else
			{
				databank.getInstance(getApplication()).setActiveContact(thiscontact.getName());
				databank.getInstance(getApplication()).setCurrentContact(thiscontact);
				Intent myIntent2 = new Intent(this, ContactsTabsActivity.class);
				myIntent2.putExtra("MODE","RECOVERFAILED");
				startActivity(myIntent2);
				overridePendingTransition(R.anim.leftoright, R.anim.rightoleft);
				// No return follows this branch, so execution still continues into the number
				// lookup block.
				this.finish();
			}
		}
		catch(Exception ef)
		{
			
		}
		
		try
		{		
			Intent myIntent = getIntent();
			myIntent.getDataString();
			String number =myIntent.getData().getSchemeSpecificPart();
	        contactModel thiscontact = new contactModel();
			Log.e("OMT","NUMERO:"+number);
			number = databank.getInstance(this).normalizeNumber(this, number);
			ContactsDatabase cd = new ContactsDatabase(getApplication());
			thiscontact = cd.getContactByNumber(number);
	        if(thiscontact.getFirstName().trim().equalsIgnoreCase("deleted"))
	        {
	        	this.finish();
	        }
	        else
	        {
				databank.getInstance(getApplication()).setActiveContact(thiscontact.getName());
				databank.getInstance(getApplication()).setCurrentContact(thiscontact);
				Intent myIntent2 = new Intent(this, chatActivity.class);
				startActivity(myIntent2);
				overridePendingTransition(R.anim.leftoright, R.anim.rightoleft);
				this.finish();
	        }
		}
		catch(Exception e)
		{
			// Missing intent data throws on the getData call above and ends up here, closing the
			// activity.
			this.finish();
			
		}

	}
}
