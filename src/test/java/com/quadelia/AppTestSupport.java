package com.quadelia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quadelia.app.ContactsTabsActivity;
import com.quadelia.app.R;
import com.quadelia.backend.GroupEndpoints;
import com.quadelia.backend.ProfileEndpoints;
import com.quadelia.backend.ResourceEndpoints;
import com.quadelia.backend.StandInBackend;
import com.quadelia.backend.State;
import com.quadelia.database.LoginManager;
import com.quadelia.services.ResourceDownloader;
import com.quadelia.services.SMSBatchService;
import com.quadelia.singletons.databank;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/**
 * Shared by the tests: one stand-in backend on a free loopback port for the whole run (the app
 * finds it through the quadelia.api.url setting), a signed-in user, and the waits that loopj's
 * main-looper callbacks need under Robolectric.
 */
public final class AppTestSupport {

	/**
	 * Made once per JVM and kept for every test class; backend() reads and sets it under the class
	 * lock.
	 */
	private static StandInBackend backend;

	private AppTestSupport() {
	}

	public static synchronized StandInBackend backend() throws Exception {
		if (backend == null) {
			backend = new StandInBackend();
			// Port 0 lets the system choose a free port.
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
		// The backend's request threads use the same State, so changes are made under its lock.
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
		// commit() writes at once, so the next activity built reads these values; lastrelogin is
		// in seconds.
		app.getSharedPreferences("settings", 0).edit().putString("sessionid", session)
				.putString("usercode", user.usercode).putString("userlogin", login).putString("login", login)
				.putString("userpassword", "secret").putString("devicecode", devicecode)
				.putString("hassuggested", "true").putLong("lastrelogin", System.currentTimeMillis() / 1000).commit();
		return user;
	}

	/** Runs the main looper until the condition holds; fails after 10 s. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// Wall-clock limit; the condition is checked after each idle so answers posted from other
		// threads get run first.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			// The pause gives the HTTP client's threads time to post their answers to the main
			// looper.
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
		// The click makes the tab redraw its list; rows are trimmed before they are compared.
		main.findViewById(R.id.tabcontacts).performClick();
		ListView list = (ListView) main.findViewById(R.id.listView1);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			rows.add(((String) list.getAdapter().getItem(i)).trim());
		}
		return rows;
	}

	/** The main screen once its contact sync lists these names on the Contacts tab. */
	public static ContactsTabsActivity mainScreenListing(String... names) throws Exception {
		ContactsTabsActivity main = Robolectric.buildActivity(ContactsTabsActivity.class).setup().get();
		// Each poll clicks the tab again, so rows stored after a sync answer show up.
		waitFor(() -> contactsTab(main).containsAll(Arrays.asList(names)));
		return main;
	}

	/**
	 * A group made from the main screen's menu (GroupSettingsActivity CREATE) with the contacts of
	 * these names picked as members; the server's group once the app has stored it.
	 */
	public static GroupEndpoints.Group newGroup(String name, String... members) throws Exception {
		ContactsTabsActivity main = Robolectric.buildActivity(ContactsTabsActivity.class).setup().get();
		main.onOptionsItemSelected(new RoboMenuItem(R.id.newgroup));
		Activity settings = launch(shadowOf(main).getNextStartedActivity());
		// imageView2 opens the member picker; button1 there sends the picks back to the settings
		// screen.
		settings.findViewById(R.id.imageView2).performClick();
		Activity add = launch(shadowOf(settings).getNextStartedActivity());
		ListView contacts = (ListView) add.findViewById(R.id.listView1);
		for (int i = 0; i < contacts.getAdapter().getCount(); i++) {
			// Rows are built fresh with no convertView, so every contact is reached, not only
			// those on screen.
			View row = contacts.getAdapter().getView(i, null, contacts);
			if (Arrays.asList(members).contains(((TextView) row.findViewById(R.id.textView1)).getText().toString())) {
				row.performClick();
			}
		}
		add.findViewById(R.id.button1).performClick();
		((EditText) settings.findViewById(R.id.editText1)).setText(name);
		settings.findViewById(R.id.button1).performClick();
		// The settings screen finishes only once the app has stored the group.
		waitFor(settings::isFinishing);
		return group(name);
	}

	/** The server's group of this name, or null. */
	public static GroupEndpoints.Group group(String name) throws Exception {
		GroupEndpoints.Group found = null;
		State state = backend().state();
		synchronized (state) {
			for (GroupEndpoints.Group g : state.area(GroupEndpoints.Groups.class).byCode.values()) {
				// If several groups share the name, the last one met wins.
				found = name.equals(g.name) ? g : found;
			}
		}
		return found;
	}

	/** A picture the stand-in keeps as the user's avatar; returns its resource code. */
	public static String avatar(State.User user, byte[] jpeg) throws Exception {
		State state = backend().state();
		synchronized (state) {
			String code = state.area(ResourceEndpoints.Pictures.class).add(state, user.usercode, "", false, jpeg).code;
			state.area(ProfileEndpoints.Profiles.class).of(state, user).avatar = code;
			return code;
		}
	}

	/** Runs the ResourceDownloader the app started, as the host would, until <code>.jpg is in the files folder. */
	public static void downloaded(String code) throws Exception {
		// startCommand(flags 0, startId 1) runs the intent the app asked for, as the host would.
		Robolectric.buildService(ResourceDownloader.class, startedService(ResourceDownloader.class)).create().startCommand(0, 1);
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), code + ".jpg");
		waitFor(() -> {
			// the queue is looked at every 4 s
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
			return file.exists();
		});
	}

	/**
	 * An uncaught exception on a worker thread, met by the crash handler the app's services install
	 * when they are created (CustomExceptionHandler), which hands it on to next as to the host's.
	 */
	public static void crash(RuntimeException e, Thread.UncaughtExceptionHandler next) throws Exception {
		// next becomes the default before the service is created, so CustomExceptionHandler finds
		// it and hands on to it; the host's is put back afterwards so later tests are not
		// affected.
		Thread.UncaughtExceptionHandler host = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(next);
		Robolectric.buildService(SMSBatchService.class).create();
		Thread worker = new Thread(() -> {
			throw e;
		});
		worker.start();
		// join returns only after the handler has dealt with the exception.
		worker.join();
		Thread.setDefaultUncaughtExceptionHandler(host);
	}

	/** The last start the app asked for of this service, for running it as the host would; fails when none. */
	public static Intent startedService(Class<?> type) {
		Intent started = null;
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
			// The last matching start wins.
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
				// Red rises across x and green down y; x * 255 / width stays below 255, e.g. width
				// 4 gives 0, 63, 127, 191.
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
		// The intent must name its component; one with only an action has none to load here.
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}
}
