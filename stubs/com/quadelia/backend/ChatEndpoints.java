package com.quadelia.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in API server (see StandInBackend): the one-to-one chat calls under
 * contacts/ - sending a message, a page of the conversation older or newer than a message id,
 * marking received messages read, the contact list with online status (the contacts are kept by
 * ContactEndpoints) and the unread notifications - with the parameters the app sends (SESSION,
 * VERSION, MESSAGE; the users and ids in the path, "<me>/...") and the reply it reads,
 * {"response":{"status","message"},"data":[...]} (UnknownNumberActivity, chatActivity,
 * AdHocSendingActivity). Messages are kept in Chats.
 */
public class ChatEndpoints implements StandInBackend.EndpointGroup {

	public static class Message {
		public int id;
		/** Usernames of the sender and the receiver. */
		public String from;
		public String to;
		public String content;
		/** Epoch seconds. */
		public long sentOn;
		/** Epoch seconds the receiver read it; 0 while unread. */
		public long readOn;
	}

	/**
	 * Every one-to-one message the server keeps, with ids rising in the order they were sent; the
	 * push's follow-up fetch (PushEndpoints) answers from here too.
	 */
	public static class Chats {
		public final List<Message> messages = new ArrayList<Message>();
		private int nextId = 1;

		public synchronized Message add(String from, String to, String content, long sentOn) {
			Message message = new Message();
			message.id = nextId++;
			message.from = from;
			message.to = to;
			message.content = content;
			message.sentOn = sentOn;
			messages.add(message);
			return message;
		}

		/** The messages between the two users, oldest first. */
		public synchronized List<Message> between(String a, String b) {
			List<Message> out = new ArrayList<Message>();
			for (Message m : messages) {
				if ((m.from.equals(a) && m.to.equals(b)) || (m.from.equals(b) && m.to.equals(a))) {
					out.add(m);
				}
			}
			return out;
		}
	}

	@Override
	public void register(StandInBackend backend) {
		backend.on("/contacts/send_user_contact_message/", this::send);
		backend.on("/contacts/user_contact_messages_list/", this::list);
		backend.on("/contacts/verify_message_read/", this::verifyRead);
		backend.on("/contacts/usercontactslist/", this::contactList);
		backend.on("/contacts/online_notification_list/", this::notifications);
	}

	/** The user the call is made as: the session's, when it is the first user in the path. */
	private State.User caller(Request r, State s) {
		State.User user = s.userBySession(r.get("SESSION"));
		String[] parts = r.restParts();
		return user != null && parts.length > 0 && user.username.equals(parts[0]) ? user : null;
	}

	private static Reply refused() throws JSONException {
		return Reply.json(Reply.response(false, Reply.SESSION_FAILED, new JSONArray()));
	}

	/** <me>/<contact>/and/, MESSAGE → the message stored from me to the contact. */
	Reply send(Request r, State s) throws JSONException {
		State.User me = caller(r, s);
		if (me == null) {
			return refused();
		}
		String[] parts = r.restParts();
		if (parts.length < 2 || s.userByUsername(parts[1]) == null) {
			return Reply.json(Reply.response(false, "Unknown contact.", new JSONArray()));
		}
		String content = r.get("MESSAGE", "");
		if (content.trim().length() == 0) {
			return Reply.json(Reply.response(false, "Message is empty.", new JSONArray()));
		}
		s.area(Chats.class).add(me.username, parts[1], content, System.currentTimeMillis() / 1000);
		return Reply.json(Reply.response(true, "Message sent.", new JSONArray()));
	}

	/**
	 * <me>/<contact>/<id>/<count>/older|newer/and/ → up to count messages of the conversation
	 * right before (older) or after (newer) the message id, oldest first; status "failed",
	 * message "Invalid version" when VERSION is older than the server requires.
	 */
	Reply list(Request r, State s) throws JSONException {
		State.User me = caller(r, s);
		if (me == null) {
			return refused();
		}
		if (r.outdated(s)) {
			return Reply.json(Reply.response(false, Reply.INVALID_VERSION, new JSONArray()));
		}
		String[] parts = r.restParts();
		int seek = Integer.parseInt(parts[2]);
		int count = Integer.parseInt(parts[3]);
		boolean older = parts[4].equals("older");
		List<Message> page = new ArrayList<Message>();
		for (Message m : s.area(Chats.class).between(me.username, parts[1])) {
			if (older ? m.id < seek : m.id > seek) {
				page.add(m);
			}
		}
		page = older ? page.subList(Math.max(0, page.size() - count), page.size())
				: page.subList(0, Math.min(count, page.size()));
		JSONArray data = new JSONArray();
		for (Message m : page) {
			JSONObject item = new JSONObject();
			item.put("message_id", String.valueOf(m.id));
			item.put("user_name", m.from);
			item.put("content", m.content);
			item.put("sent_on", String.valueOf(m.sentOn));
			item.put("status", m.readOn > 0 ? "1" : "0");
			item.put("readtime", m.readOn > 0 ? String.valueOf(m.readOn) : "");
			data.put(item);
		}
		return Reply.json(Reply.response(true, data.length() + " messages.", data));
	}

	/** <me>/<contact>/<id>/and/ → the contact's messages to me from that id on are read now. */
	Reply verifyRead(Request r, State s) throws JSONException {
		State.User me = caller(r, s);
		if (me == null) {
			return refused();
		}
		String[] parts = r.restParts();
		int from = Integer.parseInt(parts[2]);
		int read = 0;
		for (Message m : s.area(Chats.class).between(me.username, parts[1])) {
			if (m.to.equals(me.username) && m.id >= from && m.readOn == 0) {
				m.readOn = System.currentTimeMillis() / 1000;
				read++;
			}
		}
		return Reply.json(Reply.response(true, read + " messages read.", new JSONArray()));
	}

	/**
	 * <me>/and/ → data[0]: contact_list, my contacts (ContactEndpoints.Contacts) with
	 * online_status "true" while they have a session; contact_requested, the users I asked and
	 * contact_approval, the users asking me, still open. Each entry: user_code, user_name,
	 * first_name (the nickname I gave a contact, if any), last_name, mobile, avatar (the profile
	 * picture's resource code, "" when none), online_status.
	 */
	Reply contactList(Request r, State s) throws JSONException {
		State.User me = caller(r, s);
		if (me == null) {
			return refused();
		}
		ContactEndpoints.Contacts contacts = s.area(ContactEndpoints.Contacts.class);
		ProfileEndpoints.Profiles profiles = s.area(ProfileEndpoints.Profiles.class);
		JSONArray list = new JSONArray();
		JSONArray requested = new JSONArray();
		JSONArray approval = new JSONArray();
		for (State.User user : s.users.values()) {
			JSONObject item = new JSONObject();
			String nickname = contacts.nickname(me.usercode, user.usercode);
			item.put("user_code", user.usercode);
			item.put("user_name", user.username);
			item.put("first_name", nickname != null ? nickname : user.firstname);
			item.put("last_name", user.lastname);
			item.put("mobile", user.login);
			item.put("avatar", profiles.of(s, user).avatar);
			item.put("online_status", String.valueOf(s.sessions.containsValue(user.usercode)));
			if (contacts.areContacts(me.usercode, user.usercode)) {
				list.put(item);
			} else if (contacts.requested(me.usercode, user.usercode)) {
				requested.put(item);
			} else if (contacts.requested(user.usercode, me.usercode)) {
				approval.put(item);
			}
		}
		JSONObject lists = new JSONObject();
		lists.put("contact_list", list);
		lists.put("contact_requested", requested);
		lists.put("contact_approval", approval);
		return Reply.json(Reply.response(true, "", new JSONArray().put(lists)));
	}

	/** <me>/and/ → per sender, the number of messages to me not yet read. */
	Reply notifications(Request r, State s) throws JSONException {
		State.User me = caller(r, s);
		if (me == null) {
			return refused();
		}
		Map<String, Integer> unread = new LinkedHashMap<String, Integer>();
		for (Message m : s.area(Chats.class).messages) {
			if (m.to.equals(me.username) && m.readOn == 0) {
				unread.put(m.from, unread.containsKey(m.from) ? unread.get(m.from) + 1 : 1);
			}
		}
		JSONArray data = new JSONArray();
		for (Map.Entry<String, Integer> sender : unread.entrySet()) {
			JSONObject item = new JSONObject();
			item.put("user_name", sender.getKey());
			item.put("unread", String.valueOf(sender.getValue()));
			data.put(item);
		}
		return Reply.json(Reply.response(true, "", data));
	}
}
