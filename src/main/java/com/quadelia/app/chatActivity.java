package com.quadelia.app;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import com.quadelia.models.contactModel;
import com.quadelia.singletons.databank;

/**
 * The chat with databank's current contact: UnknownNumberActivity's screen opened on its chat
 * panel, with the text handed on in the MSG extra (or else the contact's draft) in the message
 * box. The screens that open a chat set the contact first (databank setActiveContact/
 * setCurrentContact).
 */
public class chatActivity extends UnknownNumberActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The chat reads the contact's type (online or SMS thread), its ";"-separated numbers
		// (the SMS targets, at most six) and its id (the conversation count).
		contactModel cm = databank.getInstance(getApplication()).getCurrentContact();
		userType = cm.getType();
		herId = cm.getID();
		// The padding and the -1 limit keep at least six entries, and numbers past the sixth are
		// ignored. For example "OMTa;b" becomes "a;b;;;;;", which splits into a, b and five empty
		// strings.
		String[] numbers = (cm.getMobile().replace("LOCAL", "").replace("OMT", "") + ";;;;;").split(";", -1);
		sim1 = numbers[0].trim(); sim2 = numbers[1].trim(); sim3 = numbers[2].trim();
		sim4 = numbers[3].trim(); sim5 = numbers[4].trim(); sim6 = numbers[5].trim();
		// Without a MSG the box gets the draft the DraftWatcher kept for this contact.
		String msg = getIntent().getStringExtra("MSG");
		// An empty MSG counts as none. The draft key ends in the user name for REG contacts,
		// otherwise in the mobile.
		gmess.setText(msg == null || msg.length() == 0 ? preferences.getString("omtdraft" + (cm.getType().equalsIgnoreCase("REG") ? cm.getUserName() : cm.getMobile()), "") : msg);
		gmess.addTextChangedListener(new DraftWatcher(this));
		chatList.setAdapter(chatadapter);
		// Posted, so the chat is drawn after onResume has set the page session its tasks check.
		new Handler().post(new ShowChatPanel(this));
	}

	@Override
	protected void onResume() {
		super.onResume();
		setSMSReceiver();
		// A push for this user (TXTXT.NEWNOTI) refetches the chat's newest messages while it is shown.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}
}
