/*
 * Gathers stored account values, the last message request parameters and payload, and the text of
 * a stack trace file in the app's data directory into one text view; the button sends that text
 * through an email chooser. Values come from the settings preferences, and a missing key shows as
 * empty.
 */
package com.quadelia.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONObject;

public class DebugActivity extends Activity {
	SharedPreferences preferences;
	SharedPreferences.Editor editor;
	TextView t;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.debug);
		preferences = getSharedPreferences("settings", Context.MODE_PRIVATE);
		editor = preferences.edit();
		t = (TextView)findViewById(R.id.textView1);
		Button b = (Button)findViewById(R.id.button1);
		try {
			JSONObject obj = new JSONObject(preferences.getString("PAYLOAD_MESSAGES", ""));
			JSONArray jsonarray =  obj.getJSONArray("Messages");
			for (int x = 0; x < jsonarray.length(); x++) {
			    JSONObject jsonobject = jsonarray.getJSONObject(x);
			    jsonobject.put("Content", "");
			}
			obj.toString();
		} catch (Exception ex) {
			
		}
		String message_payload = preferences.getString("PAYLOAD_MESSAGES", "");
		String str = "";
		str += "Name: "+preferences.getString("my_firstname", "")+" "+preferences.getString("my_lastname", "")+"\n\n";
		str += "UserName: "+preferences.getString("myusername", "")+"\n\n";
		str += "UserCode: "+preferences.getString("usercode", "")+"\n\n";
		str += "Firebase Token: "+preferences.getString("DEVICETOKEN", "")+"\n\n";	
		str += "Parameters: "+preferences.getString("PARAMS_MESSAGES", "")+"\n\n";
		str += "Messages Payload: "+message_payload+"\n\n";
		try {
		// If the trace file cannot be opened or read, the exception message takes its place, so
		// the rest of the report still appears.
		str += "Stacktrace: "+"\n\n"+getStringFromFile(this.getApplicationInfo().dataDir+"/omtstack.txt")+"\n\n";
		} catch (Exception e) {
			str += "Stacktrace: Can't read from file. "+"\n\n"+e.getMessage()+"\n\n";
		}
		t.setText(str);
		b.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
		        // ACTION_SENDTO with a mailto URI offers only mail apps; the body is the text
		        // view's current contents.
		        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
			                "mailto","debug@reports.example", null));
        		emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Debug Info: "+preferences.getString("my_firstname", ""));
        		emailIntent.putExtra(Intent.EXTRA_TEXT,t.getText().toString());
        		startActivity(Intent.createChooser(emailIntent, "Send debug info..."));				
			}
		});
		
	}	
	
	/**
	 * Reads line by line and ends each line with a newline, so a file without a trailing newline
	 * gains one and CRLF endings become LF; an empty stream gives an empty string.
	 */
	public static String convertStreamToString(InputStream is) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
          sb.append(line).append("\n");
        }
        reader.close();
        return sb.toString();
    }
      /**
       * Reads the whole file with the platform default charset; a missing file throws
       * FileNotFoundException to the caller.
       */
      public static String getStringFromFile (String filePath) throws Exception {
        File fl = new File(filePath);
        FileInputStream fin = new FileInputStream(fl);
        String ret = convertStreamToString(fin);
        //Make sure you close all streams.
        fin.close();        
        return ret;
    }
}
