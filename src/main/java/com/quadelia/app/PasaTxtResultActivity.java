/*
 * Shows the outcome of a finished transfer, filling the amount, a bold "sent to" line and the
 * recipient number from the CREDITS and USERNAME extras. The back icon returns to the previous
 * screen, while Next opens ContactsTabsActivity as a fresh task.
 */
package com.quadelia.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class PasaTxtResultActivity extends Activity {

    SharedPreferences preferences;
    SharedPreferences.Editor editor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pasa_result);

        // tab
        TextView tabname = (TextView) findViewById(R.id.tabname);
        Typeface tf = Typeface.createFromAsset(getAssets(), "Quicksand-Bold.otf");
        tabname.setTypeface(tf);

        ImageView androidback = (ImageView) findViewById(R.id.tabicon_burger);
        androidback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });


        preferences = getSharedPreferences("settings", 0);
        editor = preferences.edit();

        TextView sku = (TextView) findViewById(R.id.sku);
        sku.setText(getIntent().getStringExtra("CREDITS") + " txt");

        TextView txt = (TextView) findViewById(R.id.txt);
        // Html.fromHtml turns the b tag into bold styling, e.g. CREDITS "50" shows "50 txt" in
        // bold followed by "sent to:".
        txt.setText(Html.fromHtml("<b>" + getIntent().getStringExtra("CREDITS") + " txt</b> sent to:"), TextView.BufferType.SPANNABLE);

        TextView accountname = (TextView) findViewById(R.id.accountname);
        accountname.setText("+" + getIntent().getStringExtra("USERNAME"));

        Button next = (Button) findViewById(R.id.next);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(PasaTxtResultActivity.this, ContactsTabsActivity.class);
                // NEW_TASK together with CLEAR_TASK discards the existing back stack, so pressing
                // back from the contacts screen cannot return to the transfer screens.
                myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(myIntent);
                overridePendingTransition(R.anim.leftoright, R.anim.rightoleft);
            }
        });

    }
}
