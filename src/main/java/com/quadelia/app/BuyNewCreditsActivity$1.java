package com.quadelia.app;

import android.view.View;

/**
 * Click listener that reopens the country picker.
 */
class BuyNewCreditsActivity$1 implements View.OnClickListener {
    final BuyNewCreditsActivity activity;

    BuyNewCreditsActivity$1(BuyNewCreditsActivity buynewcreditsactivity) {
        super();
        activity = buynewcreditsactivity;
    }

    @Override
    public void onClick(View v) {
        activity.askCountry();
    }
}
