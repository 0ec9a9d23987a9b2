package com.quadelia.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.SmsManager;

import com.quadelia.singletons.databank;
import com.quadelia.utilities.Log;

/**
 * Receives the sent-status broadcast for an outgoing SMS and updates the owning activity's thread
 * and drafts.
 */
class AdHocSendingActivity$20 extends BroadcastReceiver {
	final AdHocSendingActivity activity;
	AdHocSendingActivity$20(AdHocSendingActivity activity)
	{
		this.activity = activity;
	}
	       @Override
	        public void onReceive(Context context, Intent intent) {
	            switch (getResultCode())
	            {
	                case Activity.RESULT_OK:
	                	ContentValues values = new ContentValues();
	                	// The "OMT" marker is stripped so the system sent box stores a plain phone
	                	// number.
	                	values.put("address",activity.contactPhoneSent.replace("OMT",""));
	                	values.put("body",activity.messageSent);
	                	Log.e("SENTBOX","SENTBOX."+"address:"+activity.contactPhoneSent.replace("OMT",""));
	                	Log.e("SENTBOX","SENTBOX."+"body:"+activity.messageSent);
	                	
	                	ContentResolver contentResolver = activity.getContentResolver();
	                	contentResolver.insert(Uri.parse("content://sms/sent"), values);
	                	// The chat list is emptied and then rebuilt from the source matching the
	                	// contact type: the OMT thread for REG, the SMS thread otherwise.
	                	activity.chats.clear();
	                	if(databank.getInstance(activity.getApplication()).getCurrentContact().getType().equalsIgnoreCase("REG"))
	                	{
	                		activity.generateOMTThread();
	                	}
	                	else
	                	{
	                		activity.generateSMSThread();
							activity.drawChatList("normal");	                	}
	                	activity.globalQuery = "";
	                	activity.makeToast("SMS sent.");
	                    break;
	                // Each failure keeps the typed text as a draft and removes the pending
	                // bubbles, so nothing appears as sent. Result codes not listed are ignored.
	                case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
	                	activity.makeToast("Generic failure.");
	                	activity.saveDraft();
	                	activity.removeSendingBubbles();
	                    break;
	                case SmsManager.RESULT_ERROR_NO_SERVICE:
	                	activity.makeToast("No Signal.");
	                	activity.saveDraft();
	                	activity.removeSendingBubbles();
	                    break;
	                case SmsManager.RESULT_ERROR_NULL_PDU:
	                	activity.makeToast("Phone error.");
	                	activity.saveDraft();
	                	activity.removeSendingBubbles();
	                    break;
	                case SmsManager.RESULT_ERROR_RADIO_OFF:
	                	activity.makeToast("Radio off.");
	                	activity.saveDraft();
	                	activity.removeSendingBubbles();
	                    break;
	            }
	        }
}
