package com.quadelia.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.BlackholeHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.quadelia.AppTestSupport;
import com.quadelia.app.ContactsTabsActivity;
import com.quadelia.app.R;
import com.quadelia.app.UnknownNumberActivity;
import com.quadelia.app.chatActivity;
import com.quadelia.backend.ChatEndpoints;
import com.quadelia.backend.ContactEndpoints;
import com.quadelia.backend.State;
import com.quadelia.models.chatModel;
import com.quadelia.services.TxtIntentServiceTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * New message (UnknownNumberActivity) and the chat (chatActivity) against the stand-in backend:
 * picking a contact, sending online and by SMS, older messages, a refused send.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

	private Application app;
	private State state;
	private State.User me;
	private State.User ben;
	private ChatEndpoints.Chats chats;
	private ContactsTabsActivity main;

	@Before
	public void signedInOnTheMainScreen() throws Exception {
		app = RuntimeEnvironment.getApplication();
		state = AppTestSupport.backend().state();
		me = AppTestSupport.signedIn("63917" + state.digits(7), "Ana", "Cruz");
		// The backend answers requests on its own threads, so its users are changed while holding
		// its lock.
		synchronized (state) {
			ben = state.addUser("63918" + state.digits(7), "secret", "Ben", "Reyes");
			ben.confirmed = true;
		}
		chats = state.area(ChatEndpoints.Chats.class);
		state.area(ContactEndpoints.Contacts.class).link(me.usercode, ben.usercode);
		// Returns only once the contact sync lists Ben, so openChat can find his row.
		main = AppTestSupport.mainScreenListing("Ben Reyes");
	}

	private Intent next() {
		return shadowOf(app).getNextStartedActivity();
	}

	/** The chat a row of the main screen's contacts tab opens. */
	private chatActivity openChat(String name) throws Exception {
		// If no row matches, nothing is started and next() gives null.
		main.findViewById(R.id.tabcontacts).performClick();
		ListView list = (ListView) main.findViewById(R.id.listView1);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (name.equals(list.getAdapter().getItem(i))) {
				shadowOf(list).performItemClick(i);
			}
		}
		return (chatActivity) AppTestSupport.launch(next());
	}

	/** The texts the chat list shows, without the day separators. */
	private static List<String> thread(Activity chat) {
		ListAdapter adapter = ((ListView) chat.findViewById(R.id.listView1)).getAdapter();
		List<String> texts = new ArrayList<String>();
		// Before the screen sets an adapter, the thread reads as empty.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			Object row = adapter.getItem(i);
			// Day separators are rows whose owner is "separator"; they carry no message text.
			if (row instanceof chatModel && !((chatModel) row).getOwner().equals("separator")) {
				texts.add(((chatModel) row).getMessage());
			}
		}
		return texts;
	}

	/** Lets the main looper's clock run on, past the short delays the screen sends with. */
	private static void later() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private static EditText typed(Activity chat, String text) {
		EditText box = (EditText) chat.findViewById(R.id.text);
		// Focused before the text is set, as it would be when a user types.
		box.requestFocus();
		box.setText(text);
		return box;
	}

	@Test
	public void pickingAContactOpensItsChatWithTheTypedText() throws Exception {
		// Times are in seconds. At 120 and 60 seconds ago, "Lunch today?" sorts before "Are you
		// coming?".
		long now = System.currentTimeMillis() / 1000;
		chats.add(me.username, ben.username, "Lunch today?", now - 120);
		ChatEndpoints.Message asked = chats.add(ben.username, me.username, "Are you coming?", now - 60);

		shadowOf(main).clickMenuItem(R.id.newmessage);
		UnknownNumberActivity picker = (UnknownNumberActivity) AppTestSupport.launch(next());
		// Lets the picker's delayed setup run before anything is typed into it.
		later();
		typed(picker, "See you at noon");
		((EditText) picker.findViewById(R.id.sendto)).setText("ben");
		// "ben" filters the list, and Ben is the first match.
		shadowOf((ListView) picker.findViewById(R.id.listView1)).performItemClick(0);
		Intent open = next();
		assertEquals(chatActivity.class.getName(), open.getComponent().getClassName());
		// The typed text travels to the chat in the MSG extra.
		assertEquals("See you at noon", open.getStringExtra("MSG"));

		final chatActivity chat = (chatActivity) AppTestSupport.launch(open);
		AppTestSupport.waitFor(() -> thread(chat).contains("Are you coming?"));
		assertEquals("[Lunch today?, Are you coming?]", thread(chat).toString());
		assertEquals(View.VISIBLE, chat.findViewById(R.id.frameLayout3).getVisibility());
		assertEquals(View.GONE, chat.findViewById(R.id.frameLayout2).getVisibility());
		assertEquals("Ben Reyes", ((TextView) chat.findViewById(R.id.textView1)).getText().toString());
		assertEquals("See you at noon", ((EditText) chat.findViewById(R.id.text)).getText().toString());
		// The shown message from Ben is reported read.
		AppTestSupport.waitFor(() -> {
			synchronized (state) {
				return asked.readOn > 0;
			}
		});
	}

	@Test
	public void aMessageSentOnlineReachesTheServerAndShowsAsSent() throws Exception {
		final chatActivity chat = openChat("Ben Reyes");
		// Gives the chat time to load its thread, so the send is not overtaken by the load.
		AppTestSupport.idleFor(500);
		typed(chat, "On my way");
		chat.sendMessageOMT(null);
		later();

		AppTestSupport.waitFor(() -> !chats.between(me.username, ben.username).isEmpty());
		// The chat was empty before, so the first message between them is the one just sent.
		ChatEndpoints.Message sent = chats.between(me.username, ben.username).get(0);
		assertEquals("On my way", sent.content);
		assertEquals(me.username, sent.from);
		ListView list = (ListView) chat.findViewById(R.id.listView1);
		// The last row carries the server's message id as its mid only once the server has
		// answered the send.
		AppTestSupport.waitFor(() -> list.getAdapter().getCount() > 0
				&& String.valueOf(sent.id).equals(((chatModel) list.getAdapter().getItem(list.getAdapter().getCount() - 1)).getMid()));
		// The row view is built from the adapter to read what it shows.
		View row = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		assertEquals("On my way", ((TextView) row.findViewById(R.id.message_text)).getText().toString());
		assertEquals("Sent", ((TextView) row.findViewById(R.id.textView2)).getText().toString());
		assertEquals("", ((EditText) chat.findViewById(R.id.text)).getText().toString());
	}

	@Test
	public void aMessagePushedWhileItsChatIsOpenShowsThere() throws Exception {
		final chatActivity chat = openChat("Ben Reyes");
		AppTestSupport.idleFor(500);
		// Ben sends from his own device; Ana's device gets the push.
		RequestParams params = new RequestParams();
		// Ben gets a session of his own, so the server accepts the send as coming from him.
		params.add("SESSION", state.addSession(ben, null));
		params.add("MESSAGE", "Are you there?");
		new SyncHttpClient().post(AppTestSupport.backend().baseUrl() + "contacts/send_user_contact_message/" + ben.username + "/" + me.username + "/and/", params, new BlackholeHttpResponseHandler());
		TxtIntentServiceTest.push("[{\"TYPE\":\"MSGA\",\"COUC\":\"" + ben.usercode + "\",\"MSG\":\"Are you there?\"}]");

		AppTestSupport.waitFor(() -> thread(chat).contains("Are you there?"));
	}

	@Test
	public void aDraftIsBackWhenTheChatIsReopened() throws Exception {
		chatActivity chat = openChat("Ben Reyes");
		typed(chat, "Half a thought");
		// Leaving with the back button keeps the typed text as a draft.
		chat.onBackPressed();

		chat = openChat("Ben Reyes");
		assertEquals("Half a thought", ((EditText) chat.findViewById(R.id.text)).getText().toString());
	}

	@Test
	public void smsSentInTurnToATypedNumberAreEachRecordedOnceInTheSentBoxAndTheThread() throws Exception {
		Robolectric.setupContentProvider(DeviceSms.class, "sms");
		shadowOf(main).clickMenuItem(R.id.newmessage);
		UnknownNumberActivity picker = (UnknownNumberActivity) AppTestSupport.launch(next());
		typed(picker, "Running late");
		EditText to = (EditText) picker.findViewById(R.id.sendto);
		to.setText("09181234567");
		// Done on the number field opens the chat for that number with the typed text.
		to.onEditorAction(EditorInfo.IME_ACTION_DONE);
		Intent open = next();
		assertEquals("Running late", open.getStringExtra("MSG"));
		final chatActivity chat = (chatActivity) AppTestSupport.launch(open);
		AppTestSupport.idleFor(100);

		// The shadow keeps only the last send, so each text is confirmed before the next one is
		// typed.
		ShadowSmsManager radio = shadowOf(SmsManager.getDefault());
		String[] texts = { "Running late", "Ten minutes", "Parking now" };
		for (final String text : texts) {
			typed(chat, text);
			chat.findViewById(R.id.messageSend).performClick();
			later();
			AppTestSupport.waitFor(() -> radio.getLastSentTextMessageParams() != null
					&& text.equals(radio.getLastSentTextMessageParams().getText()));
			assertEquals("+639181234567", radio.getLastSentTextMessageParams().getDestinationAddress());
			// The radio reports it sent.
			radio.getLastSentTextMessageParams().getSentIntent().send(Activity.RESULT_OK);
			AppTestSupport.waitFor(() -> thread(chat).contains(text));
		}

		// Sorted by _id, which is insertion order. Three rows mean each text was stored exactly
		// once.
		Cursor sentBox = app.getContentResolver().query(Uri.parse("content://sms/sent"), null, null, null, "_id");
		assertEquals(3, sentBox.getCount());
		for (String text : texts) {
			assertTrue(sentBox.moveToNext());
			assertEquals("+639181234567", sentBox.getString(sentBox.getColumnIndex("address")));
			assertEquals(text, sentBox.getString(sentBox.getColumnIndex("body")));
		}
		assertEquals(Arrays.asList(texts), thread(chat));
	}

	@Test
	public void olderMessagesLoadFromTheServerOnScrollingUp() throws Exception {
		long start = System.currentTimeMillis() / 1000 - 3600;
		// Fourteen messages from an hour ago, one second apart, alternating sender; odd i is from
		// Ben.
		for (int i = 1; i <= 14; i++) {
			chats.add(i % 2 == 0 ? me.username : ben.username, i % 2 == 0 ? ben.username : me.username, "Note " + i, start + i);
		}
		final chatActivity chat = openChat("Ben Reyes");
		AppTestSupport.waitFor(() -> thread(chat).contains("Note 14"));
		// The first load shows only the 10 newest messages.
		assertEquals(10, thread(chat).size());

		ListView list = (ListView) chat.findViewById(R.id.listView1);
		// Scrolls up 5 pixels at a time until Note 1 has loaded. The 400-step cap ends the loop if
		// it never does.
		for (int step = 0; step < 400 && !thread(chat).contains("Note 1"); step++) {
			list.scrollListBy(-5);
			AppTestSupport.idleFor(20);
		}
		assertEquals(14, thread(chat).size());
		assertEquals("Note 1", thread(chat).get(0));
	}

	@Test
	public void aMessageTheServerRefusesLosesItsSendingBubble() throws Exception {
		State.User zed = state.addUser("63916" + state.digits(7), "secret", "Zed", "Unknown");
		state.area(ContactEndpoints.Contacts.class).link(me.usercode, zed.usercode);
		main = AppTestSupport.mainScreenListing("Zed Unknown");
		synchronized (state) {
			state.users.remove(zed.usercode); // he closes his account
		}
		final chatActivity chat = openChat("Zed Unknown");
		AppTestSupport.idleFor(500);
		typed(chat, "Hello?");
		chat.sendMessageOMT(null);
		// The bubble shows at once while sending, before the server has answered.
		assertTrue(thread(chat).contains("Hello?"));
		later();

		AppTestSupport.waitFor(() -> !thread(chat).contains("Hello?"));
		assertTrue(chats.between(me.username, zed.username).isEmpty());
	}
}
