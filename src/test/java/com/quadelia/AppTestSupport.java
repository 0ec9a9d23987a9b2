package com.quadelia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.quadelia.app.R;
import com.quadelia.backend.StandInBackend;
import com.quadelia.backend.State;
import com.quadelia.database.LoginManager;
import com.quadelia.singletons.databank;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/**
 * Shared by the tests: one stand-in backend on a free loopback port for the whole run (the app
 * finds it through the quadelia.api.url setting), a signed-in user, and the waits that loopj's
 * main-looper callbacks need under Robolectric.
 */
public final class AppTestSupport {

	private static StandInBackend backend;

	private AppTestSupport() {
	}

	public static synchronized StandInBackend backend() throws Exception {
		if (backend == null) {
			backend = new StandInBackend();
			backend.start(0);
		}
		// Each Robolectric sandbox has its own backend; the app must reach this one.
		System.setProperty("quadelia.api.url", backend.baseUrl());
		return backend;
	}

	/**
	 * A signed-in user: a confirmed user with password "secret" and an open session in the
	 * backend, and the app signed in with the settings a sign-in leaves (the session id is in
	 * "sessionid", opened with the app's API version; the devicecode is one the backend knows, so a
	 * relogin is let in).
	 */
	public static State.User signedIn(String login, String firstname, String lastname) throws Exception {
		State state = backend().state();
		State.User user;
		String session;
		String devicecode;
		synchronized (state) {
			user = state.addUser(login, "secret", firstname, lastname);
			user.confirmed = true;
			session = state.addSession(user, databank.getInstance().getAPIVersion());
			devicecode = state.addDevice().devicecode;
		}
		Application app = RuntimeEnvironment.getApplication();
		LoginManager lm = new LoginManager(app);
		lm.init();
		lm.signIn(login, "secret");
		app.getSharedPreferences("settings", 0).edit().putString("sessionid", session)
				.putString("usercode", user.usercode).putString("userlogin", login)
				.putString("userpassword", "secret").putString("devicecode", devicecode)
				.putString("hassuggested", "true").putLong("lastrelogin", System.currentTimeMillis() / 1000).commit();
		return user;
	}

	/** Runs the main looper until the condition holds; fails after 10 s. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
		}
	}

	/** Runs the main looper for the given time, for answers that change nothing a test can see. */
	public static void idleFor(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** The rows of the main screen's Contacts tab, drawn again from its databases. */
	public static List<String> contactsTab(Activity main) {
		main.findViewById(R.id.tabcontacts).performClick();
		ListView list = (ListView) main.findViewById(R.id.listView1);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			rows.add(((String) list.getAdapter().getItem(i)).trim());
		}
		return rows;
	}

	/** The last start the app asked for of this service, for running it as the host would; fails when none. */
	public static Intent startedService(Class<?> type) {
		Intent started = null;
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
			started = type.getName().equals(i.getComponent().getClassName()) ? i : started;
		}
		if (started == null) {
			throw new AssertionError(type.getSimpleName() + " not started");
		}
		return started;
	}

	/** A JPEG picture of the given size, as a camera or the server would hold it. */
	public static byte[] jpeg(int width, int height) throws Exception {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				image.setRGB(x, y, (x * 255 / width) << 16 | (y * 255 / height) << 8);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}

	/** Creates, starts and resumes the activity that an intent names, as the host would. */
	@SuppressWarnings("unchecked")
	public static Activity launch(Intent intent) throws Exception {
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}
}
