package com.quadelia.database;

import static com.quadelia.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.os.Bundle;

import com.quadelia.AppTestSupport;
import com.quadelia.backend.ContactEndpoints;
import com.quadelia.backend.State;
import com.quadelia.services.TxtIntentService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The inbox list: rows that pushes add or refresh (TxtIntentService), and the rules the inbox
 * refresh (InboxUpdater) and the chat screens' removeUnread rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class InboxTest {

	private Application app;
	private State.User ben;
	private InboxDatabase inbox;

	@Before
	public void signedInWithOneContact() throws Exception {
		app = RuntimeEnvironment.getApplication();
		State state = AppTestSupport.backend().state();
		State.User me = AppTestSupport.signedIn("63917" + state.digits(7), "Ana", "Cruz");
		synchronized (state) {
			ben = state.addUser("63918" + state.digits(7), "secret", "Ben", "Reyes");
		}
		state.area(ContactEndpoints.Contacts.class).link(me.usercode, ben.usercode);
		AppTestSupport.mainScreenListing("Ben Reyes");
		inbox = new InboxDatabase(app);
		inbox.init();
	}

	/** Hands the push to the service on a worker thread, as the push client does. */
	private void push(String type, String from, String message) throws Exception {
		final Bundle data = new Bundle();
		data.putString("message", "txt");
		data.putString("omt_data", "[{\"TYPE\":\"" + type + "\",\"COUC\":\"" + from + "\",\"MSG\":\"" + message + "\"}]");
		final TxtIntentService service = Robolectric.buildService(TxtIntentService.class).create().get();
		Thread worker = new Thread(() -> service.onMessageReceived("sender", data));
		worker.start();
		worker.join();
	}

	/** name, snippet, unread of the listed row with this id. */
	private String listed(String id) {
		Cursor c = inbox.getReadableDatabase().rawQuery("SELECT name, snippet, unread FROM inboxitems WHERE id = ?", new String[] {id});
		try {
			return c.moveToFirst() ? c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2) : null;
		} finally {
			c.close();
		}
	}

	@Test
	public void aMessageFromAnUnknownNumberIsListedUnreadUntilItsChatClearsIt() throws Exception {
		long before = System.currentTimeMillis() / 1000;
		push("MSGA", "+639185550101", "Is this Ana?");

		assertEquals(1, inbox.getItems().size());
		assertTrue(Long.parseLong(inbox.getItems().get(0).getDate()) >= before);
		assertEquals("+639185550101|Is this Ana?|1", listed("+639185550101"));

		// removeUnread: a contact that is not registered is keyed by its id
		inbox.setMessagesAsUnread("+639185550101");
		assertEquals("+639185550101|Is this Ana?|0", listed("+639185550101"));
	}

	@Test
	public void aContactsPushNoteWinsOverAnOlderSmsThreadAndLosesToANewerOne() throws Exception {
		// Ben's row as the inbox refresh writes it from his SMS thread (date in ms); InboxUpdater,
		// the only writer of such a row, is started by nothing, so the row is stored here
		String smsDate = String.valueOf(System.currentTimeMillis() - 3600 * 1000);
		inbox.add("Ben Reyes", ben.usercode, ben.login, "REG", "Running late", smsDate, "true", "2", "", "B", "0");
		// removeUnread: a registered contact is keyed by its user name
		inbox.setMessagesAsUnread(ben.username);
		assertEquals("Ben Reyes|Running late|0", listed(ben.usercode));

		push("MSGA", ben.usercode, "Lunch at noon?");
		assertEquals("Ben Reyes|Lunch at noon?|0", listed(ben.usercode));

		// the next refresh meets the same SMS thread: the newer push note is handed back, the rows go
		String[] newer = inbox.deleteDuplicates(ben.login, smsDate).split("<item>");
		assertEquals("Lunch at noon?", newer[0]);
		assertTrue(Long.parseLong(newer[1]) > Long.parseLong(smsDate) / 1000);
		assertTrue(inbox.getItems().isEmpty());

		// an SMS newer than the stored note keeps its own snippet
		inbox.add("Ben Reyes", ben.usercode, ben.login, "REG", newer[0], newer[1], "true", "0", "", "B", "0");
		assertEquals("", inbox.deleteDuplicates(ben.login, String.valueOf(System.currentTimeMillis() + 60000)));
	}
}
