/*
 * Shows the invite code passed in the "CODE" extra and shares a plain-text invitation containing
 * that code through the system chooser.
 */
package com.quadelia.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class ReferralActivity extends Activity
{
	
	TextView code;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		boolean re = true;
		try {
			re = ViewConfiguration.get(this).hasPermanentMenuKey();
		} catch (NoSuchMethodError ex) 
		{
		}
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.referralactivitylayout);
		code = (TextView)findViewById(R.id.textView17);
		Button share = (Button)findViewById(R.id.continuebutton);
		// A missing extra gives null, which TextView shows as empty text.
		code.setText(getIntent().getStringExtra("CODE"));
		
		share.setOnClickListener(new View.OnClickListener() 
		{
			
			@Override
			public void onClick(View sharebut) 
			{
				// Read from the view at click time, so the shared text always matches the
				// displayed code.
				String CURRENTPROMOCODE = code.getText().toString();
				String url = "Download txtxt Messenger for Android/iOS. Get 30 free SMS to the PH. Gamitin ang invite code na\n" + CURRENTPROMOCODE;
			   	Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			   	intent.setType("text/plain");
			   	// Marks the chosen share target to be cleared from this task when the task is
			   	// reset from the launcher.
			   	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			  	intent.putExtra(android.content.Intent.EXTRA_SUBJECT,"Share txtxt");
			   	intent.putExtra(android.content.Intent.EXTRA_TEXT, url);
			   	startActivity(Intent.createChooser(intent, "Share"));
			}
		});
		
	}
	

/**
 * Shows a long toast unless the message contains "network", "session" or "system" in any letter
 * case.
 */
public void makeToast(String msg)
{
	if (!msg.toLowerCase().contains("network"))
	{
		if (!msg.toLowerCase().contains("session"))
		{
			if (!msg.toLowerCase().contains("system"))
			{
				Toast tost = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
			    tost.show();
			}
			
		}
	}
}



}
