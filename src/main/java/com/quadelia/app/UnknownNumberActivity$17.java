package com.quadelia.app;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.quadelia.singletons.databank;
import com.quadelia.utilities.Log;

/**
 * Handles the sent-status broadcast for an outgoing SMS; only success writes to the sent box, the
 * four known failures keep the text as a draft.
 */
class UnknownNumberActivity$17 extends BroadcastReceiver
{
  final UnknownNumberActivity activity;

  UnknownNumberActivity$17(UnknownNumberActivity activity)
  {
    this.activity = activity;
  }

  public void onReceive(Context context, Intent intent)
  {
    // -1 is success, 1-4 are the SmsManager send error codes
    switch (getResultCode())
    {
    case -1:
      ContentValues sentSms = new ContentValues();
      // The "OMT" marker is stripped so the stored address is the plain number; every occurrence
      // is removed, not just a prefix.
      sentSms.put("address", this.activity.contactPhoneSent.replace("OMT", ""));
      sentSms.put("body", this.activity.messageSent);
      Log.e("SENTBOX", "SENTBOX.address:" + this.activity.contactPhoneSent.replace("OMT", ""));
      Log.e("SENTBOX", "SENTBOX.body:" + this.activity.messageSent);
      ContentResolver contentResolver = this.activity.getContentResolver();
      contentResolver.insert(Uri.parse("content://sms/sent"), sentSms);
      // Chats are cleared before the thread is regenerated so the list is rebuilt from scratch
      // instead of appending duplicates.
      this.activity.chats.clear();
      // Registered contacts get the OMT thread, everyone else the SMS thread plus an explicit
      // redraw.
      if (databank.getInstance(this.activity.getApplication()).getCurrentContact().getType().equalsIgnoreCase("REG"))
        this.activity.generateOMTThread();
      else {
        this.activity.generateSMSThread();
        this.activity.drawChatList("normal");
      }
      this.activity.globalQuery = "";
      this.activity.makeToast("SMS sent.");
      break;
    case 1:
      this.activity.makeToast("Generic failure.");
      this.activity.saveDraft();
      this.activity.removeSendingBubbles();
      break;
    case 2:
      this.activity.makeToast("Radio off.");
      this.activity.saveDraft();
      this.activity.removeSendingBubbles();
      break;
    case 3:
      this.activity.makeToast("Phone error.");
      this.activity.saveDraft();
      this.activity.removeSendingBubbles();
      break;
    case 4:
      this.activity.makeToast("No Signal.");
      this.activity.saveDraft();
      this.activity.removeSendingBubbles();
      break;
    // Any other result code is ignored: no toast, no draft, sending bubbles stay.
    default:
      break;
    }
  }
}
