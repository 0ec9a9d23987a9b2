package com.quadelia.app;

import android.text.Editable;
import android.text.TextWatcher;

import com.quadelia.models.contactModel;
import com.quadelia.singletons.databank;

/**
 * Saves the composer text as a draft on every keystroke.
 */
class AdHocSendingActivity$58 implements TextWatcher {
	final AdHocSendingActivity activity;
	AdHocSendingActivity$58(AdHocSendingActivity activity)
	{
		this.activity = activity;
	}
	public void onTextChanged(CharSequence s, int start, int before, int count) 
	{
		activity.s_global = s.toString();
		contactModel cm = 
				databank.getInstance(activity.getApplication()).getCurrentContact();
		// The draft key uses the username for REG contacts and the mobile number otherwise, so
		// each conversation keeps its own draft.
		if(cm.getType().equalsIgnoreCase("REG"))
		{
			activity.editor.putString("omtdraft"+cm.getUserName(), s.toString());			
			}
		else
		{
			activity.editor.putString("omtdraft"+cm.getMobile(), s.toString());
		}
		// commit() writes synchronously on each change.
		activity.editor.commit();
	}     

	public void beforeTextChanged(CharSequence s, int start, int count, int after) 
	{
		
	}

	public void afterTextChanged(Editable s) 
	{

	}
}
