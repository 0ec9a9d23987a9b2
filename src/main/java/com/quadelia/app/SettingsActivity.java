/*
 * Shows a fixed four-row settings list, and tapping a row opens the privacy screen or a web view
 * told which page to load through the WHERE extra. Rows are drawn by an inner adapter over the
 * shared data list. Only the first row shows a Public or Private label, read from the "public"
 * preference. onResume refreshes the list so that a preference changed while away is redrawn on
 * return.
 */
package com.quadelia.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends Activity {

    ArrayAdapter<String> dataAdapter;
    List<String> data = new ArrayList<String>();
    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    ListView transactions;

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // This forces getView to run again so the first row's label matches the current
            // "public" preference. Any failure here is caught and ignored.
            dataAdapter.notifyDataSetChanged();
        } catch (Exception | Error e) {
        }
    }

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = getSharedPreferences("settings", 0);
        editor = preferences.edit();
        Boolean hasPermanentMenuKey = true;
        try {
            hasPermanentMenuKey = ViewConfiguration.get(this).hasPermanentMenuKey();
        } catch (NoSuchMethodError e) {
        }
        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.settingslayout);
        ImageView back = (ImageView) findViewById(R.id.imageView1);
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Click handling below depends on this order: 0 opens PrivacyActivity, 1, 2 and 3 open
        // WebViewActivity with "TERMS", "PRIVACY" or "ABOUT".
        data.add("Privacy");
        data.add("Terms of Use");
        data.add("Privacy Policy");
        data.add("About Quadelia!");
        transactions = (ListView) findViewById(R.id.listView1);
        // The adapter is built after the rows are added and reads the same list, so it shows all
        // four rows on the first draw.
        dataAdapter = new DataAdapter();
        transactions.setAdapter(dataAdapter);
        transactions.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // These are separate tests on position, and a position outside 0 to 3 opens
                // nothing.
                if (position == 0) {
                    Intent myIntent = new Intent(SettingsActivity.this,
                            PrivacyActivity.class);
                    startActivity(myIntent);
                    // Called right after startActivity so the new screen uses the slide-in
                    // animations.
                    overridePendingTransition(R.anim.leftoright, R.anim.rightoleft);
                }
                if (position == 1) {
                    Intent myIntent = new Intent(SettingsActivity.this,
                            WebViewActivity.class);
                    myIntent.putExtra("WHERE", "TERMS");
                    startActivity(myIntent);
                    overridePendingTransition(R.anim.leftoright, R.anim.rightoleft);
                }
                if (position == 2) {
                    Intent myIntent = new Intent(SettingsActivity.this,
                            WebViewActivity.class);
                    myIntent.putExtra("WHERE", "PRIVACY");
                    startActivity(myIntent);
                    overridePendingTransition(R.anim.leftoright, R.anim.rightoleft);
                }
                if (position == 3) {
                    Intent myIntent = new Intent(SettingsActivity.this,
                            WebViewActivity.class);
                    myIntent.putExtra("WHERE", "ABOUT");
                    startActivity(myIntent);
                    overridePendingTransition(R.anim.leftoright, R.anim.rightoleft);
                }

            }
        });

    }

    public void onBackPressed() {
        // Closing with the reverse animations mirrors the transition used when opening the child
        // screens.
        finish();
        overridePendingTransition(R.anim.leftorightend, R.anim.rightoleftend);
    }

    /**
     * Backed by the activity's data list. getCount reads that list directly, so the row count
     * follows it.
     */
    private class DataAdapter extends ArrayAdapter {

        public DataAdapter() {
            super(SettingsActivity.this, R.layout.settingsitem, data);
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            // A recycled row is reused when one is given; otherwise a new settingsitem row is
            // inflated.
            View currentView = convertView;
            if (currentView == null) {
                currentView = getLayoutInflater().inflate(R.layout.settingsitem, parent, false);
            }
            final TextView setting = (TextView) currentView.findViewById(R.id.textView1);
            final TextView value = (TextView) currentView.findViewById(R.id.textView2);
            // Visibility is set in both branches because a recycled row may keep the state it had
            // at another position.
            if (position == 0) {
                value.setVisibility(View.VISIBLE);
            } else {
                value.setVisibility(View.GONE);
            }
            setting.setText(data.get(position));
            // Matching ignores case: "false" or "FALSE" gives Private, while "true", an unset
            // value or any other string gives Public. The text is set on every row but is visible
            // only on row 0.
            if (preferences.getString("public", "").equalsIgnoreCase("true")) {
                value.setText("Public");
            } else if (preferences.getString("public", "").equalsIgnoreCase("false")) {
                value.setText("Private");
            } else {
                value.setText("Public");
            }
            return currentView;
        }
    }

}
