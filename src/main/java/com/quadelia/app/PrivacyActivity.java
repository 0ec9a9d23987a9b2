/*
 * Lets the user choose one of two contact visibility settings and stores the choice as the string
 * "true" or "false" under "public" in the "settings" preferences. The rows come from two parallel
 * lists, with index 0 for Public and index 1 for Private. Tapping a row commits the choice and
 * calls notifyDataSetChanged, so getView redraws each radio from the stored value. An unset or
 * empty value shows neither row selected.
 */
package com.quadelia.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quadelia.utilities.Log;

import java.util.ArrayList;
import java.util.List;

public class PrivacyActivity extends Activity 
{

	/**
	 * Must match data in length and order, because getView reads desc at every position that data
	 * has.
	 */
	List<String> data = new ArrayList<String>();
	List<String> desc = new ArrayList<String>();
	ListView transactions;
	ArrayAdapter<String> dataAdapter;
	SharedPreferences preferences;
	SharedPreferences.Editor editor;
    
    @SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{

		preferences = getSharedPreferences("settings", Context.MODE_PRIVATE);
		editor = preferences.edit();
		Log.e("privacysetting","privacysetting.public:" +  preferences.getString("public", ""));
		boolean re = true;
		try 
		{
			re = ViewConfiguration.get(this).hasPermanentMenuKey();
		} catch (NoSuchMethodError ex)
		{
		}
		super.onCreate(savedInstanceState);
		// Must come before setContentView, which it does here even though it follows
		// super.onCreate.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.privacysetting);
		ImageView back = (ImageView) findViewById(R.id.imageView1);
		back.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				onBackPressed();
			}
		});
		
		data.add("Public");
		data.add("Private");
		
		desc.add("This is our default setting and automatically connects you with your phone contacts on txt.");
		desc.add("This setting will require you or your phone contacts to request permission from each other to become txt contacts.");
		
		transactions = (ListView)findViewById(R.id.listView1);
		dataAdapter = new DataAdapter();
		transactions.setAdapter(dataAdapter);
		
		transactions.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
		      @Override
		      public void onItemClick(AdapterView<?> parent, final View view,
		          int position, long id) 
		      {
		    	  
		    	  	// Only positions 0 and 1 exist. Any other position changes nothing.
		    	  	if (position == 0)
		    	  	{
		    	  		editor.putString("public", "true");
			    		editor.commit();
			    		// The redraw reads the committed value from preferences, so it must come
			    		// after commit.
			    		dataAdapter.notifyDataSetChanged();
		    	  	} 
		    	  	if (position == 1)
		    	  	{
		    	  		editor.putString("public", "false");
			    		editor.commit();
			    		dataAdapter.notifyDataSetChanged();
		    	  	}
		      }
		 });
    }
    
	/**
	 * The back image uses this method too, so both exits play the same reverse slide.
	 */
	@Override
    public void onBackPressed() 
	{
        finish();
        overridePendingTransition(R.anim.leftorightend, R.anim.rightoleftend);
    }
    
	    private class DataAdapter extends ArrayAdapter
	    {
			public DataAdapter() {
				super(PrivacyActivity.this, R.layout.privacyitem, data);
			}
		
			@Override
			public int getCount() {
				// Derived from data alone, so desc must hold at least as many entries.
				return data.size();
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) 
			{
				View currentView = convertView;
				if (currentView == null) 
				{
					currentView = getLayoutInflater().inflate(R.layout.privacyitem, parent, false);
				}
				TextView setting = (TextView) currentView.findViewById(R.id.textView1);
				TextView value = (TextView) currentView.findViewById(R.id.textView3);
				ImageView radio = (ImageView) currentView.findViewById(R.id.radio);
				
				setting.setText(data.get(position));
				value.setText(desc.get(position));
				// Resets the icon first because a recycled convertView may still show radio2 from
				// another row.
				radio.setImageResource(R.drawable.radio1);
				
				if (position == 0)
				{
					if (preferences.getString("public", "").equalsIgnoreCase("true"))
					{
						radio.setImageResource(R.drawable.radio2);
					}
				}
				if (position == 1)
				{
					if (preferences.getString("public", "").equalsIgnoreCase("false"))
					{
						radio.setImageResource(R.drawable.radio2);
					}
				}
				
				if (preferences.getString("public", "").equalsIgnoreCase(""))
				{
					radio.setImageResource(R.drawable.radio1);
				}

				return(currentView);
			}
	    }
    
}
