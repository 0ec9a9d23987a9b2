package com.quadelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quadelia.AppTestSupport;
import com.quadelia.backend.ContactEndpoints;
import com.quadelia.backend.GroupEndpoints;
import com.quadelia.backend.State;
import com.quadelia.database.LoginManager;
import com.quadelia.singletons.databank;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;

/**
 * Each test starts signed in as a new user, and the screens run on Robolectric's main looper,
 * which the tests advance by hand.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsTabsActivityTest {

	private Application app;
	private State.User me;

	@Before
	public void signedIn() throws Exception {
		app = RuntimeEnvironment.getApplication();
		me = AppTestSupport.signedIn("63917" + AppTestSupport.backend().state().digits(7), "Ana", "Cruz");
	}

	private Intent next() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/**
	 * Clicks the tab before looking up the row, so the position is taken from the rows listed
	 * after the switch. A missing row fails with its name instead of clicking position -1.
	 */
	private String tap(ContactsTabsActivity tabs, int tabButton, String row) {
		tabs.findViewById(tabButton).performClick();
		ListView list = (ListView) tabs.findViewById(R.id.listView1);
		int position = tabs.rows.indexOf(row);
		assertTrue(row + " listed", position >= 0);
		shadowOf(list).performItemClick(position);
		// getNextStartedActivity takes the intent off the queue, so each tap must be read exactly
		// once.
		return next().getComponent().getClassName();
	}

	@Test
	public void theStartListsChatsContactsAndGroupsAndOpensEach() throws Exception {
		State state = AppTestSupport.backend().state();
		State.User carla = state.addUser("63917" + state.digits(7), "secret", "Carla", "Diaz");
		state.area(ContactEndpoints.Contacts.class).link(me.usercode, carla.usercode);
		Robolectric.buildActivity(SplashActivity.class).setup();
		// A signed-in start goes from the splash straight to the main screen.
		Intent start = next();
		assertEquals(ContactsTabsActivity.class.getName(), start.getComponent().getClassName());
		// Robolectric only records startActivity, so the recorded intent is launched by hand.
		ContactsTabsActivity tabs = (ContactsTabsActivity) AppTestSupport.launch(start);
		// The contact sync fills the tab asynchronously, so the test waits for the row instead of
		// asserting at once.
		AppTestSupport.waitFor(() -> AppTestSupport.contactsTab(tabs).contains("Carla Diaz"));
		assertEquals(chatActivity.class.getName(), tap(tabs, R.id.tabcontacts, "Carla Diaz"));
		// a message sent in her chat lists it on the chats tab
		chatActivity chat = (chatActivity) AppTestSupport.launch(new Intent(app, chatActivity.class));
		chat.findViewById(R.id.text).requestFocus();
		((EditText) chat.findViewById(R.id.text)).setText("Hello Carla");
		// This is the send button's click handler; the view argument is unused here, so null is
		// passed.
		chat.sendMessageOMT(null);
		// Advances the looper so the delayed send has run before the chats tab is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		GroupEndpoints.Group group = AppTestSupport.newGroup("Hiking Club");

		// A row on the chats tab opens CleanActivity first and makes her the current contact.
		assertEquals(CleanActivity.class.getName(), tap(tabs, R.id.tabchats, "Carla Diaz"));
		assertEquals(carla.usercode, databank.getInstance().getCurrentContact().getID());
		// the chat's header first, then the chat
		Activity clean = AppTestSupport.launch(new Intent(app, CleanActivity.class));
		assertEquals("Carla Diaz", ((TextView) clean.findViewById(R.id.textView1)).getText().toString());
		// The chat is started after a delay, and 150 ms of looper time is enough for that delay in
		// this test.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
		assertEquals(chatActivity.class.getName(), next().getComponent().getClassName());
		assertEquals(GroupSettingsActivity.class.getName(), tap(tabs, R.id.tabgroups, "Hiking Club"));
		assertEquals(group.code, databank.getInstance().currentGroup.getGroupId());
	}

	@Test
	public void theMenuOpensTheTesterScreen() throws Exception {
		ContactsTabsActivity tabs = Robolectric.buildActivity(ContactsTabsActivity.class).setup().get();
		tabs.onOptionsItemSelected(new RoboMenuItem(R.id.tester));
		Activity tester = AppTestSupport.launch(next());
		assertEquals(View.VISIBLE, tester.findViewById(R.id.chatscreen).getVisibility());
	}

	@Test
	public void signOutLandsOnRegistrationSignedOut() throws Exception {
		Intent signout = new Intent(app, MainActivity.class);
		// The TRIGGER extra set to SIGNOUT makes MainActivity sign out instead of showing the main
		// screen.
		signout.putExtra("TRIGGER", "SIGNOUT");
		Robolectric.buildActivity(MainActivity.class, signout).setup();

		assertEquals(registrationActivity.class.getName(), next().getComponent().getClassName());
		// A new LoginManager reads only what was stored, so this checks the persisted sign-out.
		LoginManager lm = new LoginManager(app);
		lm.init();
		assertFalse(lm.isSignedIn());
	}
}
