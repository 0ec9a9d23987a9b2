package com.quadelia.services;

import static com.quadelia.AppTestSupport.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.quadelia.AppTestSupport;
import com.quadelia.app.ContactsTabsActivity;
import com.quadelia.app.R;
import com.quadelia.app.SplashActivity;
import com.quadelia.backend.State;
import com.quadelia.database.DownloadDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.time.Duration;

/** The picture queues, worked off by ResourceUploader and ResourceDownloader once started (the main screen starts them). */
@RunWith(RobolectricTestRunner.class)
public class ResourceQueueTest {

	private Application app;
	private State state;
	private State.User me;

	@Before
	public void signedIn() throws Exception {
		app = RuntimeEnvironment.getApplication();
		state = AppTestSupport.backend().state();
		me = AppTestSupport.signedIn("63917" + state.digits(7), "Ana", "Cruz");
	}

	/** The queue is looked at 4 s after the start command, then every 4 s. */
	private static void nextTick() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
	}

	@Test
	public void afterARestartTheAvatarTheProfileQueuesComesDown() throws Exception {
		// A 400x300 JPEG is set as my avatar on the backend, and the call returns its resource
		// code.
		String code = AppTestSupport.avatar(me, AppTestSupport.jpeg(400, 300));
		Robolectric.buildActivity(SplashActivity.class).setup();
		ContactsTabsActivity main = (ContactsTabsActivity) AppTestSupport.launch(shadowOf(app).getNextStartedActivity());
		main.onOptionsItemSelected(new RoboMenuItem(R.id.editprofile));
		final Activity editor = AppTestSupport.launch(shadowOf(app).getNextStartedActivity());
		// The editor showing my first name means the profile has loaded before the download is let
		// through.
		waitFor(() -> me.firstname.equals(((EditText) editor.findViewById(R.id.editText1)).getText().toString()));

		AppTestSupport.downloaded(code);

		final File file = new File(app.getFilesDir(), code + ".jpg");
		final DownloadDatabase queue = new DownloadDatabase(app);
		queue.init();
		// Done means the picture is on disk and the download queue is empty.
		waitFor(() -> file.exists() && queue.getItem() == null);
		assertTrue(file.length() > 0);
		boolean done = false;
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			// Any broadcast with this action counts, in whatever order they came.
			done |= "OMT.DOWNLOAD.DONE".equals(i.getAction());
		}
		assertTrue(done);
	}
}
