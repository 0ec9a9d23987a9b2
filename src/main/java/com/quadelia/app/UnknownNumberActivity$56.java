package com.quadelia.app;

import android.widget.RelativeLayout;

/**
 * Draws the chat, then shows frameLayout3 and hides frameLayout2; 0 is VISIBLE and 8 is GONE.
 */
class UnknownNumberActivity$56 implements Runnable
{
  final UnknownNumberActivity activity;

  UnknownNumberActivity$56(UnknownNumberActivity activity)
  {
    this.activity = activity;
  }

  public void run()
  {
    this.activity.drawChat();
    RelativeLayout fl3 = (RelativeLayout)this.activity.findViewById(R.id.frameLayout3);
    RelativeLayout fl2 = (RelativeLayout)this.activity.findViewById(R.id.frameLayout2);
    fl3.setVisibility(0);
    fl2.setVisibility(8);
  }
}
