/*
 * Lets the user pick one of four text-credit amounts (10, 25, 50 or 150) and passes the choice to
 * PasaTxtToActivity. Each tile's click handler first calls resetButtons to unhighlight every tile,
 * then stores its amount in CREDITS and highlights itself, so at most one tile looks selected. The
 * Next button checks CREDITS and either opens the next screen with the amount as the CREDITS extra
 * or shows a prompt through makeToast, which drops messages mentioning network, session or system.
 */
package com.quadelia.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quadelia.models.GroupModel;
import com.quadelia.models.contactModel;
import com.quadelia.singletons.databank;
import com.quadelia.utilities.CustomExceptionHandler;

import java.util.ArrayList;
import java.util.List;

public class PasaTxtSKUActivity extends Activity {

    databank utils = databank.getInstance(this.getApplication());


    /**
     * Holds the chosen amount as text; the empty string means no tile has been tapped yet, which
     * the Next handler treats as no selection.
     */
    String CREDITS = "";
    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    ProgressDialog pd;

    LinearLayout txt10;
    TextView txt10txt;
    LinearLayout txt25;
    TextView txt25txt;
    LinearLayout txt50;
    TextView txt50txt;
    LinearLayout txt150;
    TextView txt150txt;


    private List<contactModel> members = new ArrayList<contactModel>();
    ListView contactList;
    String[] option;
    GroupModel currentgroup;


    /**
     * Besides the default handling, finish is called and the reverse slide animation is applied,
     * so leaving mirrors the forward transition.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.leftorightend, R.anim.rightoleftend);
    }

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {


        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pasa_sku);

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

        txt10 = (LinearLayout) findViewById(R.id.txt10);
        txt10txt = (TextView) findViewById(R.id.txt10txt);
        txt10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resetting before applying the new state keeps the earlier tile from staying
                // highlighted; e.g. tapping 10 then 25 leaves only 25 selected and CREDITS "25".
                resetButtons();
                CREDITS = "10";

                txt10.setBackground(getResources().getDrawable(R.drawable.blueborderboxes_selected));

                txt10txt.setTextColor(Color.parseColor("#ffffff"));

            }
        });

        txt25 = (LinearLayout) findViewById(R.id.txt25);
        txt25txt = (TextView) findViewById(R.id.txt25txt);
        txt25.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetButtons();
                CREDITS = "25";

                txt25.setBackground(getResources().getDrawable(R.drawable.blueborderboxes_selected));
                txt25txt.setTextColor(Color.parseColor("#ffffff"));

            }
        });

        txt50 = (LinearLayout) findViewById(R.id.txt50);
        txt50txt = (TextView) findViewById(R.id.txt50txt);
        txt50.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetButtons();
                CREDITS = "50";
                txt50.setBackground(getResources().getDrawable(R.drawable.blueborderboxes_selected));
                txt50txt.setTextColor(Color.parseColor("#ffffff"));

            }
        });

        txt150 = (LinearLayout) findViewById(R.id.txt150);
        txt150txt = (TextView) findViewById(R.id.txt150txt);
        txt150.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetButtons();
                CREDITS = "150";

                txt150.setBackground(getResources().getDrawable(R.drawable.blueborderboxes_selected));
                txt150txt.setTextColor(Color.parseColor("#ffffff"));

            }
        });

        // The instanceof check installs the handler only when the current default is not already
        // one, so recreating this activity does not replace an installed handler.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler("/mnt/sdcard", "", this));
        }


        preferences = getSharedPreferences("settings", 0);
        editor = preferences.edit();

        final Button next = (Button) findViewById(R.id.next);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only the empty string blocks navigation; CREDITS is set only by the tile
                // handlers, so any non-empty value is one of the four amounts.
                if (CREDITS.equalsIgnoreCase("")) {
                    makeToast("Please select item to send.");
                } else {
                    Intent myIntent = new Intent(PasaTxtSKUActivity.this, PasaTxtToActivity.class);
                    myIntent.putExtra("CREDITS", CREDITS);
                    startActivity(myIntent);
                    overridePendingTransition(R.anim.leftoright, R.anim.rightoleft);
                }

            }
        });
    }


    /**
     * Restores the unselected border drawable and blue text colour on all four tiles; each tile
     * handler then applies the selected style to its own tile.
     */
    private void resetButtons() {

        txt10.setBackground(getResources().getDrawable(R.drawable.blueborderboxes));
        txt10txt.setTextColor(Color.parseColor("#349dd4"));

        txt25.setBackground(getResources().getDrawable(R.drawable.blueborderboxes));
        txt25txt.setTextColor(Color.parseColor("#349dd4"));

        txt50.setBackground(getResources().getDrawable(R.drawable.blueborderboxes));
        txt50txt.setTextColor(Color.parseColor("#349dd4"));

        txt150.setBackground(getResources().getDrawable(R.drawable.blueborderboxes));
        txt150txt.setTextColor(Color.parseColor("#349dd4"));
    }


    /**
     * The filter ignores case because the message is lowercased first, e.g. "Network Error." is
     * dropped while "Please select item to send." is shown as a long toast.
     */
    public void makeToast(String msg) {
        // network, session and system messages are not shown
        if (!msg.toLowerCase().contains("network") && !msg.toLowerCase().contains("session") && !msg.toLowerCase().contains("system")) {
            Toast tost = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
            tost.show();
        }
    }

}
