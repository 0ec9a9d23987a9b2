package com.quadelia.services;

import static com.quadelia.AppTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quadelia.AppTestSupport;
import com.quadelia.app.ContactsTabsActivity;
import com.quadelia.app.R;
import com.quadelia.app.SplashActivity;
import com.quadelia.app.UpdateActivity;
import com.quadelia.app.addContactActivity;
import com.quadelia.backend.State;
import com.quadelia.backend.UpdateEndpoints;
import com.quadelia.database.UpdateDatabase;
import com.quadelia.singletons.databank;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;

/**
 * The update: the version check (addContactActivity.checkAppVersion with CheckAppVersionHandler,
 * on an "Invalid version" reply), then UpdateActivity with DownloadService, which the host runs
 * when the screen starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {

	private Application app;
	private State state;
	private UpdateEndpoints.Release release;
	private ActivityController<UpdateActivity> controller;

	@Before
	public void backend() throws Exception {
		app = RuntimeEnvironment.getApplication();
		state = AppTestSupport.backend().state();
		release = state.area(UpdateEndpoints.Release.class);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void noRelease() {
		synchronized (state) {
			release.version = "1.0";
			release.description = "";
			release.apk = null;
			release.stallMillis = 0;
			state.requiredApiVersion = databank.getInstance().getAPIVersion();
		}
	}

	private void publish(String version, String note, byte[] apk) {
		synchronized (state) {
			release.version = version;
			release.description = note;
			release.apk = apk;
		}
	}

	private static String storedNote(Application app) {
		UpdateDatabase notes = new UpdateDatabase(app);
		notes.init();
		try {
			return notes.getVersion() + ": " + notes.getDescription();
		} catch (Exception e) {
			return null;
		}
	}

	private addContactActivity checkVersion() {
		addContactActivity screen = Robolectric.buildActivity(addContactActivity.class).setup().get();
		screen.checkAppVersion(screen);
		return screen;
	}

	@Test
	public void aSearchWithAnOutdatedVersionPromptsTheNewerOneAndStoresTheNote() throws Exception {
		AppTestSupport.signedIn("63917" + state.digits(7), "Ana", "Cruz");
		publish("1.5", "Faster sending<nl>Group photos", null);
		synchronized (state) {
			state.requiredApiVersion = "1.1";
		}

		Robolectric.buildActivity(SplashActivity.class).setup();
		ContactsTabsActivity main = (ContactsTabsActivity) AppTestSupport.launch(shadowOf(app).getNextStartedActivity());
		main.onOptionsItemSelected(new RoboMenuItem(R.id.addcontact));
		Activity search = AppTestSupport.launch(shadowOf(app).getNextStartedActivity());
		EditText box = (EditText) search.findViewById(R.id.editText1);
		box.setText("Reyes");
		box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));

		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(prompt.isShowing());
		assertEquals("A newer version is available for download.", shadowOf(prompt).getMessage().toString());
		assertEquals("1.5: Faster sending<nl>Group photos", storedNote(app));

		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(UpdateActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void equalVersionPromptsNothing() throws Exception {
		publish("1.0", "Current release", null);

		checkVersion();

		waitFor(() -> "1.0: Current release".equals(storedNote(app)));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	/** Opens the update screen; returns the DownloadService start it asks for. */
	private Intent startUpdate() {
		controller = Robolectric.buildActivity(UpdateActivity.class).setup();
		Intent download = shadowOf(app).getNextStartedService();
		assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
		assertTrue(download.getStringExtra("url").startsWith(System.getProperty("quadelia.api.url")));
		return download;
	}

	@Test
	public void downloadReachesHundredPercentAndTheFileIsThere() throws Exception {
		byte[] apk = new byte[300 * 1024];
		new Random(7).nextBytes(apk);
		publish("1.5", "Faster sending", apk);

		Intent download = startUpdate();
		// the host runs the download; progress reaches the screen on its main thread
		Robolectric.buildIntentService(DownloadService.class, download).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();

		UpdateActivity screen = controller.get();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.button2).getVisibility());
		assertEquals(100, ((ProgressBar) screen.findViewById(R.id.progressBar1)).getProgress());
		assertEquals("Download complete. Ready to install.", ((TextView) screen.findViewById(R.id.textView1)).getText().toString());
		// in the app's own folder, where no other app can swap it before the install
		File file = new File(app.getFilesDir(), "installer.apk");
		assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
		assertFalse(new File(Environment.getExternalStorageDirectory(), "installer.apk").exists());
	}

	@Test
	public void stalledDownloadOffersTheRetry() throws Exception {
		publish("1.5", "Faster sending", new byte[64 * 1024]);
		synchronized (state) {
			release.stallMillis = 2000;
		}

		Intent download = startUpdate();
		// the download runs on the service's own thread while the server keeps it waiting
		final DownloadService service = Robolectric.buildService(DownloadService.class, download).create().startCommand(0, 1).get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));

		UpdateActivity screen = controller.get();
		assertEquals("Connection timed out.", ((TextView) screen.findViewById(R.id.textView1)).getText().toString());
		View retry = screen.findViewById(R.id.button1);
		assertEquals(View.VISIBLE, retry.getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.button2).getVisibility());

		retry.performClick();
		assertEquals(DownloadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		// leave the screen, then let the slow reply end the first download
		controller.pause().stop().destroy();
		long end = System.currentTimeMillis() + 10000;
		while (!shadowOf(service).isStoppedBySelf() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
	}
}
