package com.quadelia.services;

import static com.quadelia.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;

import com.quadelia.AppTestSupport;
import com.quadelia.app.MainActivity;
import com.quadelia.app.R;
import com.quadelia.backend.ChatEndpoints;
import com.quadelia.backend.ContactEndpoints;
import com.quadelia.backend.PushEndpoints;
import com.quadelia.backend.State;
import com.quadelia.database.ChatDatabase;
import com.quadelia.database.GroupMessageDatabase;
import com.quadelia.database.GroupsDatabase;
import com.quadelia.database.InboxDatabase;
import com.quadelia.database.UnreadMessagesDatabase;
import com.quadelia.models.chatModel;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Pushes handed to TxtIntentService.onMessageReceived, as the push client hands them on. */
@RunWith(RobolectricTestRunner.class)
public class TxtIntentServiceTest {

	private Application app;
	private State.User me;
	private State.User ben;
	private State state;

	@Before
	public void signedInWithOneContact() throws Exception {
		app = RuntimeEnvironment.getApplication();
		state = AppTestSupport.backend().state();
		me = AppTestSupport.signedIn("63917" + state.digits(7), "Ana", "Cruz");
		synchronized (state) {
			ben = state.addUser("63918" + state.digits(7), "secret", "Ben", "Reyes");
		}
		state.area(ContactEndpoints.Contacts.class).link(me.usercode, ben.usercode);
		AppTestSupport.mainScreenListing("Ben Reyes");
	}

	/** Hands the push to the service on a worker thread, as the push client does. */
	public static void push(String omtData) throws Exception {
		final Bundle data = new Bundle();
		data.putString("message", "txt");
		data.putString("omt_data", omtData);
		final TxtIntentService service = Robolectric.buildService(TxtIntentService.class).create().get();
		Thread worker = new Thread(() -> service.onMessageReceived("sender", data));
		worker.start();
		worker.join();
	}

	@Test
	public void newMessagePushStoresItCountsItUnreadAndNotifiesWithTheChatRoute() throws Exception {
		synchronized (state) {
			state.area(ChatEndpoints.Chats.class).add(ben.username, me.username, "Hello Ana, lunch at noon?", System.currentTimeMillis() / 1000);
		}

		push("[{\"TYPE\":\"MSGA\",\"COUC\":\"" + ben.usercode + "\",\"MSG\":\"Hello Ana, lunch at noon?\"}]");

		List<chatModel> chat = new ChatDatabase(app).getConversation(me.usercode, ben.username);
		assertEquals(1, chat.size());
		assertEquals("Hello Ana, lunch at noon?", chat.get(0).getMessage());

		UnreadMessagesDatabase unread = new UnreadMessagesDatabase(app);
		Cursor cursor = unread.getReadableDatabase().rawQuery("SELECT count FROM unreaditems WHERE id = ?", new String[] {ben.usercode});
		assertTrue(cursor.moveToFirst());
		assertEquals(1, cursor.getInt(0));
		cursor.close();

		NotificationManager manager = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
		List<Notification> posted = shadowOf(manager).getAllNotifications();
		assertEquals(1, posted.size());
		Notification notification = posted.get(0);
		assertEquals(app.getString(R.string.channel), notification.getChannelId());
		assertNotNull(manager.getNotificationChannel(notification.getChannelId()));
		assertEquals("Ben", notification.extras.getString(Notification.EXTRA_TITLE));
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals("notification", tap.getStringExtra("MODE"));
		assertEquals(ben.usercode, tap.getStringExtra("ID"));

		// the newest message of the conversation is fetched from the server into the alerts
		final SharedPreferences settings = app.getSharedPreferences("settings", 0);
		waitFor(() -> new JSONArray(settings.getString("ALERT", "[]")).length() == 2);
		assertEquals("Hello Ana, lunch at noon?", new JSONArray(settings.getString("ALERT", "")).getString(1));
	}

	@Test
	public void anAcceptedRequestPushNotifiesTheNewContact() throws Exception {
		push("[{\"TYPE\":\"CRAX\",\"COUC\":\"" + ben.usercode + "\",\"MSG\":\"Ben accepted your request.\",\"Data\":\"approved\"}]");

		NotificationManager manager = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
		List<Notification> posted = shadowOf(manager).getAllNotifications();
		assertEquals(1, posted.size());
		assertEquals("You have a new contact.", posted.get(0).extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void messagesFromTwoContactsEachNotifyWithTheirOwnChat() throws Exception {
		State.User cara;
		synchronized (state) {
			cara = state.addUser("63919" + state.digits(7), "secret", "Cara", "Santos");
		}
		state.area(ContactEndpoints.Contacts.class).link(me.usercode, cara.usercode);
		AppTestSupport.mainScreenListing("Cara Santos");

		push("[{\"TYPE\":\"MSGA\",\"COUC\":\"" + ben.usercode + "\",\"MSG\":\"Lunch at noon?\"}]");
		push("[{\"TYPE\":\"MSGA\",\"COUC\":\"" + cara.usercode + "\",\"MSG\":\"Movie tonight?\"}]");

		NotificationManager manager = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
		Map<String, String> opens = new HashMap<String, String>();
		for (Notification notification : shadowOf(manager).getAllNotifications()) {
			opens.put(notification.extras.getString(Notification.EXTRA_TITLE), shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("ID"));
		}
		assertEquals(ben.usercode, opens.get("Ben"));
		assertEquals(cara.usercode, opens.get("Cara"));
	}

	@Test
	public void groupMessagePushFetchesTheGroupsNewestMessageAndNotifiesWithTheGroupRoute() throws Exception {
		final String group = AppTestSupport.newGroup("Hiking Club", "Ben Reyes").code;
		synchronized (state) {
			state.area(PushEndpoints.Messages.class).post(group, ben.usercode, "Trail opens at 6am");
		}

		push("[{\"TYPE\":\"GMSG\",\"COUC\":\"" + ben.usercode + "\",\"GRP\":\"" + group + "\",\"MSG\":\"Trail opens at 6am\"}]");

		final GroupMessageDatabase messages = new GroupMessageDatabase(app);
		messages.init();
		waitFor(() -> messages.getMessages(group).size() == 1);
		assertEquals("Trail opens at 6am", messages.getMessages(group).get(0).getContent());
		assertEquals(ben.usercode, messages.getMessages(group).get(0).getFromUserCode());
		assertEquals(1, new GroupsDatabase(app).getUnreadCount());

		NotificationManager manager = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("Hiking Club", notification.extras.getString(Notification.EXTRA_TITLE));
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals("groupevent", tap.getStringExtra("MODE"));
		assertEquals(group, tap.getStringExtra("ID"));
	}

	@Test
	public void aMessageFromAnUnknownNumberIsListedUnreadUnderTheNumber() throws Exception {
		long before = System.currentTimeMillis() / 1000;
		push("[{\"TYPE\":\"MSGA\",\"COUC\":\"+639185550101\",\"MSG\":\"Is this Ana?\"}]");

		InboxDatabase inbox = new InboxDatabase(app);
		assertEquals(1, inbox.getItems().size());
		assertTrue(Long.parseLong(inbox.getItems().get(0).getDate()) >= before);
		Cursor c = inbox.getReadableDatabase().rawQuery("SELECT name, snippet, unread FROM inboxitems WHERE id = ?", new String[] {"+639185550101"});
		assertTrue(c.moveToFirst());
		assertEquals("+639185550101|Is this Ana?|1", c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2));
		c.close();
	}

	@Test
	public void malformedPushChangesNothing() throws Exception {
		SharedPreferences settings = app.getSharedPreferences("settings", 0);
		String alertBefore = settings.getString("ALERT", null);

		push("[{\"TYPE\":\"MSGA\",\"COUC\":\"" + ben.usercode + "\",\"MSG\":\"Hello\"");

		ChatDatabase chat = new ChatDatabase(app);
		chat.init();
		assertNull(chat.getConversation(me.usercode, ben.username));
		InboxDatabase inbox = new InboxDatabase(app);
		inbox.init();
		assertTrue(inbox.getItems().isEmpty());
		NotificationManager manager = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
		assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
		assertEquals(alertBefore, settings.getString("ALERT", null));
		assertNull(settings.getString("inboxNoti", null));
	}
}
