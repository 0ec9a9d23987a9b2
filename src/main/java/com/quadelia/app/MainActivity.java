package com.quadelia.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.quadelia.database.LoginManager;
import com.quadelia.singletons.databank;
import com.quadelia.utilities.Log;

/**
 * Router that every "home", cancel, sign-out and notification lands on. It opens no view of its
 * own: it picks the next screen from the stored login state and finishes.
 * TRIGGER=SIGNOUT signs out the way SplashActivity does on a refused login. MODE and ID are
 * handed on to ContactsTabsActivity.
 */
public class MainActivity extends Activity {

	SharedPreferences preferences;
	SharedPreferences.Editor editor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preferences = getSharedPreferences("settings", 0);
		editor = preferences.edit();
		LoginManager lm = new LoginManager(this);
		lm.init();

		// Sign-out order: the login, then app data, then preferences. A failure while clearing app
		// data, even an Error, is logged and sign-out goes on.
		if ("SIGNOUT".equalsIgnoreCase(getIntent().getStringExtra("TRIGGER"))) {
			lm.signout();
			try {
				databank.getInstance(getApplication()).clearApplicationData();
			} catch (Exception | Error e) {
				Log.e("MAIN", "MAIN.signout.clearApplicationData:" + e.getMessage());
			}
			// The routing checks below then read empty preferences.
			editor.clear();
			editor.commit();
		}

		Intent next;
		// Verification counts as in progress when it was started but hasoriented is not "true".
		boolean verifying = !preferences.getString("verificationstart", "").equalsIgnoreCase("")
				&& !preferences.getString("hasoriented", "").equalsIgnoreCase("true");
		if (verifying) {
			next = new Intent(this, VerificationWebViewActivity.class);
		} else if (!lm.isSignedIn()) {
			next = new Intent(this, registrationActivity.class);
		} else if (!preferences.getString("hassuggested", "").equalsIgnoreCase("true")) {
			next = new Intent(this, SuggestPeopleActivity.class);
		} else {
			next = new Intent(this, ContactsTabsActivity.class);
			// MODE and ID are handed on only to the tabs screen; the other routes drop them.
			if (getIntent().getStringExtra("MODE") != null) {
				next.putExtra("MODE", getIntent().getStringExtra("MODE"));
			}
			if (getIntent().getStringExtra("ID") != null) {
				next.putExtra("ID", getIntent().getStringExtra("ID"));
			}
		}
		Log.e("MAIN", "MAIN.route:" + next.getComponent().getClassName());
		startActivity(next);
		finish();
	}
}
