package com.quadelia.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.quadelia.AppTestSupport;
import com.quadelia.app.ContactsTabsActivity;
import com.quadelia.app.DebugActivity;
import com.quadelia.app.PrivacyActivity;
import com.quadelia.app.R;
import com.quadelia.app.SettingsActivity;
import com.quadelia.app.WebViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Settings, Privacy, the web pages and Debug, each opened from the main screen's menu (Share: account/SignUpTest). */
@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest {

	private Application app;
	private SharedPreferences settings;
	private ContactsTabsActivity main;

	@Before
	public void signedInOnTheMainScreen() throws Exception {
		app = RuntimeEnvironment.getApplication();
		AppTestSupport.signedIn("63917" + AppTestSupport.backend().state().digits(7), "Ana", "Cruz");
		settings = app.getSharedPreferences("settings", 0);
		main = Robolectric.buildActivity(ContactsTabsActivity.class).setup().get();
	}

	private Intent fromMenu(int item) {
		shadowOf(main).clickMenuItem(item);
		return shadowOf(app).getNextStartedActivity();
	}

	private Intent clickRow(Activity activity, int position) {
		shadowOf((ListView) activity.findViewById(R.id.listView1)).performItemClick(position);
		return shadowOf(app).getNextStartedActivity();
	}

	private static Intent chosen(Intent chooser) {
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the real intent in EXTRA_INTENT.
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void privacyStoresTheChoiceThatSettingsThenShows() throws Exception {
		Intent toSettings = fromMenu(R.id.settings);
		assertEquals(SettingsActivity.class.getName(), toSettings.getComponent().getClassName());
		ActivityController<SettingsActivity> settingsScreen = Robolectric.buildActivity(SettingsActivity.class, toSettings).setup();

		Intent toPrivacy = clickRow(settingsScreen.get(), 0);
		assertEquals(PrivacyActivity.class.getName(), toPrivacy.getComponent().getClassName());
		Activity privacy = AppTestSupport.launch(toPrivacy);
		// Row 1 is Private. It is stored as the string "false" under "public".
		clickRow(privacy, 1);
		assertEquals("false", settings.getString("public", ""));
		privacy.onBackPressed();

		// Settings reads the stored choice again only on resume.
		settingsScreen.pause().resume();
		ListView rows = (ListView) settingsScreen.get().findViewById(R.id.listView1);
		TextView value = (TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.textView2);
		assertEquals("Private", value.getText().toString());
	}

	@Test
	public void settingsRowsOpenTheTermsPrivacyAndAboutPages() throws Exception {
		Activity settingsScreen = AppTestSupport.launch(fromMenu(R.id.settings));
		String[] pages = { "termsfull.html", "privacyfull.html", "about.html" };
		// Rows 1 to 3 map to pages[row - 1]. Row 0 is Privacy.
		for (int row = 1; row <= 3; row++) {
			Intent toPage = clickRow(settingsScreen, row);
			assertEquals(WebViewActivity.class.getName(), toPage.getComponent().getClassName());
			Activity page = AppTestSupport.launch(toPage);
			WebView web = (WebView) page.findViewById(R.id.webView1);
			assertEquals("file:///android_asset/" + pages[row - 1], shadowOf(web).getLastLoadedUrl());
			// Opening the asset throws if the page file is missing from the assets.
			app.getAssets().open(pages[row - 1]).close();
		}
	}

	@Test
	public void debugShowsTheStoredDetailsAndTheCrashFileAndMailsThem() throws Exception {
		// the profile once opened keeps my name; a crash leaves its stack in omtstack.txt
		AppTestSupport.launch(fromMenu(R.id.editprofile));
		// The profile screen stores my last name only after its load, so it is polled for.
		AppTestSupport.waitFor(() -> "Cruz".equals(settings.getString("my_lastname", "")));
		// The second argument is the handler the crash is passed on to, and it does nothing.
		AppTestSupport.crash(new IllegalStateException("broken at Sample.run"), (t, e) -> { });
		Activity debug = AppTestSupport.launch(fromMenu(R.id.debug));
		assertEquals(DebugActivity.class, debug.getClass());
		String shown = ((TextView) debug.findViewById(R.id.textView1)).getText().toString();
		// The screen shows the stored name and user code, plus the crash's exception line read
		// back from the file.
		assertTrue(shown, shown.contains("Name: Ana Cruz") && shown.contains("UserCode: " + settings.getString("usercode", ""))
				&& shown.contains("IllegalStateException: broken at Sample.run"));

		debug.findViewById(R.id.button1).performClick();
		Intent mail = chosen(shadowOf(app).getNextStartedActivity());
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());
		assertEquals("debug@reports.example", mail.getData().getSchemeSpecificPart());
		assertEquals("Debug Info: Ana", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The mail body is exactly the text the screen shows.
		assertEquals(shown, mail.getStringExtra(Intent.EXTRA_TEXT));
	}
}
