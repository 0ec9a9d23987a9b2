package com.quadelia.services;

import static com.quadelia.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.quadelia.AppTestSupport;
import com.quadelia.backend.ReportEndpoints;
import com.quadelia.backend.State;
import com.quadelia.utilities.CircularLogManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Crash reports (CustomExceptionHandler) and log uploads (ApiReportUploader). */
@RunWith(RobolectricTestRunner.class)
public class ReportUploadTest {

	private Application app;
	private State state;
	private String device;
	private final List<Throwable> handedOn = new ArrayList<Throwable>();

	@Before
	public void aDevice() throws Exception {
		app = RuntimeEnvironment.getApplication();
		state = AppTestSupport.backend().state();
		AppTestSupport.signedIn("63917" + state.digits(7), "Ana", "Cruz");
		// Log entries on the backend are told apart by this device code.
		device = app.getSharedPreferences("settings", 0).getString("devicecode", "");
	}

	/**
	 * Messages come in the order all() returns them, and the upload test relies on that being the
	 * logging order.
	 */
	private List<String> messagesFrom(String devicecode) {
		List<String> found = new ArrayList<String>();
		for (ReportEndpoints.LogEntry e : state.area(ReportEndpoints.LogEntries.class).all()) {
			if (e.devicecode.equals(devicecode)) {
				found.add(e.message);
			}
		}
		return found;
	}

	@Test
	public void uncaughtExceptionIsWrittenAndReportedThenHandedOn() throws Exception {
		// The handler passed in records what the crash handler hands on, and it must receive
		// exactly one throwable.
		AppTestSupport.crash(new IllegalStateException("queue index out of step"), (t, e) -> handedOn.add(e));

		// The report reaches the backend asynchronously.
		waitFor(() -> messagesFrom(device).size() == 1);
		assertTrue(messagesFrom(device).get(0).contains("java.lang.IllegalStateException: queue index out of step"));
		assertEquals(1, handedOn.size());
		String stack = new String(Files.readAllBytes(new File(app.getApplicationInfo().dataDir, "omtstack.txt").toPath()));
		assertTrue(stack.contains("queue index out of step"));
	}

	@Test
	public void keptLogEntriesAreUploadedAndLeaveTheLog() throws Exception {
		CircularLogManager clm = new CircularLogManager(app);
		clm.log(CircularLogManager.FILTER_INFO, "Session created", CircularLogManager.CREATESESSION_CODE, 0, System.currentTimeMillis());
		clm.log(CircularLogManager.FILTER_WARNING, "Contacts fetch retried", CircularLogManager.GETCONTACTS_CODE, 0, System.currentTimeMillis());

		Robolectric.buildService(ApiReportUploader.class).create().startCommand(0, 1);

		// Uploaded entries also leave the local log, so the test waits for both.
		waitFor(() -> messagesFrom(device).size() == 2 && new CircularLogManager(app).getLines().isEmpty());
		List<String> sent = messagesFrom(device);
		assertTrue(sent.get(0).endsWith("Session created"));
		assertTrue(sent.get(1).endsWith("Contacts fetch retried"));
		List<String> levels = new ArrayList<String>();
		for (ReportEndpoints.LogEntry e : state.area(ReportEndpoints.LogEntries.class).all()) {
			if (e.devicecode.equals(device)) {
				levels.add(e.loglevel);
			}
		}
		// The levels are the filter codes as text, 100 and 101 in logging order, with 100 matching
		// the FILTER_INFO field in LogCapTest's lines.
		assertEquals("[100, 101]", levels.toString());
	}
}
