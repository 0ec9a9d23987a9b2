package com.quadelia.app;

import android.view.View;
import android.widget.RelativeLayout;

/**
 * Draws the chat and then swaps the panels, so frameLayout3 shows and frameLayout2 is hidden.
 */
class AdHocSendingActivity$59 implements Runnable {
	final AdHocSendingActivity activity;
	AdHocSendingActivity$59(AdHocSendingActivity activity)
	{
		this.activity = activity;
	}
	public void run()
	{
		activity.drawChat();
		RelativeLayout fl3 = (RelativeLayout) activity.findViewById(R.id.frameLayout3);
	    RelativeLayout fl2 = (RelativeLayout) activity.findViewById(R.id.frameLayout2);
	    fl3.setVisibility(View.VISIBLE);
	    fl2.setVisibility(View.GONE);
	}
}
