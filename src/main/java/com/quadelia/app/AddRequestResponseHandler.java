/*
 * Handles the reply to one queued contact-add post for SuggestPeopleActivity, sharing that
 * screen's progress dialog, request queue and static buttons. A success reply is parsed from flat
 * Successful, Message and ErrorCode fields, and certain error codes renew the session or
 * re-register the device. A "true" reply advances requestitemindex and posts the next queued
 * contact while any remain.
 */
package com.quadelia.app;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.quadelia.singletons.databank;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

class AddRequestResponseHandler extends AsyncHttpResponseHandler 
{
    /**
     * The owning screen, whose pd, utils, requestitems and requestitemindex are read and changed
     * here.
     */
    final SuggestPeopleActivity activity;
    
    AddRequestResponseHandler(SuggestPeopleActivity activity)
    {
        super();
        this.activity = activity;
    }
	
	@Override
	public void onFailure(int statusCode, Header[] headers,
			byte[] errorResponse, Throwable e) 
	{
		// Closes the shared dialog and logs the body with newlines removed; the queue is not
		// advanced, so the remaining items stay unsent.
		String content = activity.utils.Stringify(errorResponse);
		
		if (activity.pd.isShowing())
		{
			activity.pd.dismiss();
		}
		
		
		Log.e("NEWAPI", "NEWAPI.pushContactAdd.failure:" + content.replace("\n", "") );
		
		
		
	}
	
	@Override
    public void onStart() 
	{
        super.onStart();
    }
	
	@Override
	public void onSuccess(int statusCode, Header[] headers, byte[] resp) 
	{
		
		
		String response = activity.utils.Stringify(resp);
		
		Log.e("NEWAPI", "NEWAPI.pushContactAdd.response:" + response.replace("\n", " "));
		
		try
		{
			if(activity.pd.isShowing())
			{
				activity.pd.dismiss();
			}
		}
		catch (Exception ve){}
			
		
		
		
		
		// These defaults stay if parsing fails. getString throws at the first missing key, so a
		// reply with Successful and Message but no ErrorCode keeps both and leaves errcode empty.
		String successful="failed";
		String message="";
		String errcode = "";
		try 
		{
			JSONObject json = new JSONObject(response);
			successful = json.getString("Successful");
			message = json.getString("Message");;
			errcode = json.getString("ErrorCode");;	
		}
		catch (JSONException e)
		{
			Log.e("NEWAPI", "NEWAPI.pushContactAdd.JSONerror:" + e.getMessage().replace("\n", " "));
			e.printStackTrace();
		}
		
		// This branch excludes everything below, so a reply with this code never advances the
		// queue.
		if (errcode.equalsIgnoreCase("7")) // session error
		{
			databank.getInstance(activity.getApplication()).validateSession(activity);
		}
		else
		{
			if (errcode.equalsIgnoreCase("4")) // device error
			{
				databank.getInstance(activity.getApplication()).registerDevice(activity);
				Toast.makeText(activity, "Network error. Please try again.", Toast.LENGTH_SHORT).show();
			}
			
			// Each success posts the next queued contact while any remain. The button reset below
			// runs after every success, not only after the last one.
			if (successful.equalsIgnoreCase("true"))
			{
				activity.requestitemindex++;
				if (activity.requestitemindex < activity.requestitems.size())
				{
					activity.pushContactAdd();
				}
					
				// UniversalButton is static on the activity, so it is rewired through the class;
				// tapping it then opens addContactActivity.
				SuggestPeopleActivity.UniversalButton.setText("Add Contacts");
				SuggestPeopleActivity.UniversalButton.setOnClickListener(new View.OnClickListener()
				{
			        public void onClick(View v) 
			        {
			        	final Intent myIntent = new Intent( activity, addContactActivity.class);
			    		activity.startActivity( myIntent );
			    		activity.overridePendingTransition( R.anim.leftoright, R.anim.rightoleft);
			    		
			        }
			    });
				SuggestPeopleActivity.accessoryButton.setVisibility(View.GONE);
				
				if (activity.requestitemindex == activity.requestitems.size())
				{
					
				}
			}
		}
	}
}
