package com.quadelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.quadelia.AppTestSupport;
import com.quadelia.backend.State;
import com.quadelia.database.LoginManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	/**
	 * Uses commit, not apply, so the values are written before the splash reads them in onCreate.
	 */
	private SharedPreferences settings(String login, String password, String devicecode) {
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE);
		prefs.edit().putString("userlogin", login).putString("userpassword", password)
				.putString("devicecode", devicecode).commit();
		return prefs;
	}

	private Intent startSplash() throws Exception {
		Robolectric.buildActivity(SplashActivity.class).setup();
		final Intent[] next = new Intent[1];
		// The splash starts the next screen only after the relogin call answers. The one-element
		// array lets the lambda keep the intent it polled.
		AppTestSupport.waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return next[0];
	}

	@Test
	public void reloginStoresTheNewSessionAndOpensTheMainScreen() throws Exception {
		State state = AppTestSupport.backend().state();
		State.User user = state.addUser("639170000001", "secret1", "Ana", "Cruz");
		user.confirmed = true;
		LoginManager lm = new LoginManager(RuntimeEnvironment.getApplication());
		lm.init();
		SharedPreferences prefs = settings(user.login, "secret1", state.addDevice().devicecode);

		Intent next = startSplash();

		assertEquals(ContactsTabsActivity.class.getName(), next.getComponent().getClassName());
		// The stored session id must be one the backend maps to this user.
		assertEquals(user.usercode, state.sessions.get(prefs.getString("sessionid", "")));
		assertTrue(prefs.getLong("lastrelogin", 0) > 0);
		assertEquals(user.referralCode, prefs.getString("referralcode", ""));
		assertTrue(lm.isSignedIn());
	}

	@Test
	public void aRefusedLoginSignsTheUserOut() throws Exception {
		State state = AppTestSupport.backend().state();
		State.User user = state.addUser("639170000002", "secret2", "Ben", "Reyes");
		user.confirmed = true;
		LoginManager lm = new LoginManager(RuntimeEnvironment.getApplication());
		lm.init();
		lm.signIn(user.login, "secret2");
		SharedPreferences prefs = settings(user.login, "secret2", state.addDevice().devicecode);
		user.password = "changed"; // changed on another phone

		Intent next = startSplash();

		// A refused login still opens the main screen. The sign-out only shows in the stored
		// state.
		assertEquals(ContactsTabsActivity.class.getName(), next.getComponent().getClassName());
		// Reads the stored state again, after the splash has changed it.
		lm.init();
		assertFalse(lm.isSignedIn());
		// The splash clears the stored login and session rather than keeping them for a retry.
		assertEquals("", prefs.getString("userlogin", ""));
		assertEquals("", prefs.getString("sessionid", ""));
	}
}
