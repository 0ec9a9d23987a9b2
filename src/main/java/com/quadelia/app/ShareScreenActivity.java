/*
 * Shows the user's referral code and lets the user share an invite. The share button sends a text
 * message, built once in onCreate from the stored first name, last name and referral code, to
 * whichever app the user picks from the system chooser.
 */
package com.quadelia.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

public class ShareScreenActivity extends Activity {

    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    String shareMessage = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Boolean hasPermanentMenuKey = true;
        try {
            hasPermanentMenuKey = ViewConfiguration.get(this).hasPermanentMenuKey();
        } catch (NoSuchMethodError e) {
        }
        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sharescreen);
        preferences = getSharedPreferences("settings", 0);
        editor = preferences.edit();
        // The message is built once here, so later preference changes are not picked up while the
        // screen is open. Missing values become empty strings.
        shareMessage = "Nag share si " + preferences.getString("my_firstname", "")
                + " " + preferences.getString("my_lastname", "")
                + " ng share code sayo! Gamitin ang "
                + preferences.getString("referralcode", "")
                + " pag nag register para maka-kuha ng 30 free txts!";
        final ImageView back = (ImageView) findViewById(R.id.tabicon_burger);
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        final TextView sharecode = (TextView) findViewById(R.id.sharecode);
        sharecode.setText(preferences.getString("referralcode", ""));
        final ImageView share = (ImageView) findViewById(R.id.share);
        share.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A plain-text ACTION_SEND wrapped in a chooser asks the user for a target app
                // each time, with no default choice.
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_SUBJECT, "Share Invite Code");
                i.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(Intent.createChooser(i, "Share Invite Code"));
            }
        });

    }

}
