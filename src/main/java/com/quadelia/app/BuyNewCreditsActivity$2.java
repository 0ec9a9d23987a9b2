package com.quadelia.app;

import android.view.View;

/**
 * Click listener that acts as the back button for this screen.
 */
class BuyNewCreditsActivity$2 implements View.OnClickListener {
    final BuyNewCreditsActivity activity;

    BuyNewCreditsActivity$2(BuyNewCreditsActivity buynewcreditsactivity) {
        super();
        activity = buynewcreditsactivity;
    }

    @Override
    public void onClick(View v) {
        activity.onBackPressed();
    }
}
