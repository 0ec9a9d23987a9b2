package com.quadelia.app;

import android.os.Bundle;
import android.os.Handler;

import com.quadelia.models.contactModel;
import com.quadelia.singletons.databank;

/**
 * The chat with databank's current contact: UnknownNumberActivity's screen opened on its chat
 * panel, with the text handed on in the MSG extra in the message box. The screens that open a
 * chat set the contact first (databank setActiveContact/setCurrentContact).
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
		String[] numbers = (cm.getMobile().replace("LOCAL", "").replace("OMT", "") + ";;;;;").split(";", -1);
		sim1 = numbers[0].trim(); sim2 = numbers[1].trim(); sim3 = numbers[2].trim();
		sim4 = numbers[3].trim(); sim5 = numbers[4].trim(); sim6 = numbers[5].trim();
		gmess.setText(getIntent().getStringExtra("MSG"));
		gmess.addTextChangedListener(new DraftWatcher(this));
		chatList.setAdapter(chatadapter);
		// Posted, so the chat is drawn after onResume has set the page session its tasks check.
		new Handler().post(new ShowChatPanel(this));
	}

	@Override
	protected void onResume() {
		super.onResume();
		setSMSReceiver();
	}
}
