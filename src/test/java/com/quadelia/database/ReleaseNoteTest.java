package com.quadelia.database;

import static com.quadelia.AppTestSupport.waitFor;

import android.app.Application;

import com.quadelia.AppTestSupport;
import com.quadelia.app.addContactActivity;
import com.quadelia.backend.State;
import com.quadelia.backend.UpdateEndpoints;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The release note the version check (CheckAppVersionHandler) keeps in UpdateDatabase. */
@RunWith(RobolectricTestRunner.class)
public class ReleaseNoteTest {

	private Application app;
	private State state;
	private UpdateEndpoints.Release release;

	@Before
	public void backend() throws Exception {
		app = RuntimeEnvironment.getApplication();
		state = AppTestSupport.backend().state();
		release = state.area(UpdateEndpoints.Release.class);
	}

	@After
	public void noRelease() {
		// Resets the shared backend to a release with no note, so tests that run later do not
		// store this one's note.
		publish("1.0", "");
	}

	private void publish(String version, String note) {
		// Backend state is changed under its own lock, as the other tests do when they change it.
		synchronized (state) {
			release.version = version;
			release.description = note;
		}
	}

	private void checkVersion() {
		addContactActivity screen = Robolectric.buildActivity(addContactActivity.class).setup().get();
		screen.checkAppVersion(screen);
	}

	private String storedNote() {
		UpdateDatabase notes = new UpdateDatabase(app);
		notes.init();
		try {
			return notes.getVersion() + ": " + notes.getDescription();
		} catch (Exception e) {
			return "none";
		}
	}

	@Test
	public void onlyTheLatestNoteIsKeptAndAReleaseWithoutOneClearsIt() throws Exception {
		publish("1.5", "Faster sending");
		checkVersion();
		// The version check finishes on its own time, so the stored note is polled for rather than
		// read once.
		waitFor(() -> "1.5: Faster sending".equals(storedNote()));

		publish("1.6", "Group photos");
		checkVersion();
		waitFor(() -> "1.6: Group photos".equals(storedNote()));

		publish("1.7", "");
		checkVersion();
		waitFor(() -> "none".equals(storedNote()));
	}
}
