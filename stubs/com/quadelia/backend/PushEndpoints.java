package com.quadelia.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Part of the stand-in API server (see StandInBackend): what the push handler (TxtIntentService)
 * fetches after a push - getrecentmessageswithcontacts.php, the newest messages between the
 * signed-in user and a contact, from the one-to-one messages the chat calls keep
 * (ChatEndpoints.Chats, by username; answered here by usercode), and getgroupmessages.php, the
 * newest messages of a group, from the group messages kept in Messages.
 */
public class PushEndpoints implements StandInBackend.EndpointGroup {

	public static class GroupMessage {
		public String id;
		public String groupcode;
		public String type = "M";
		public String from;
		public String replyTo = "";
		public String content;
		/** Epoch seconds. */
		public String createdOn;
		public String moodCode = "";
		public String status = "A";
	}

	/** Group messages, oldest first. */
	public static class Messages {
		public final List<GroupMessage> group = new ArrayList<GroupMessage>();
		private int nextId = 1;

		public synchronized GroupMessage post(String groupcode, String from, String content) {
			GroupMessage message = new GroupMessage();
			message.id = String.valueOf(nextId++);
			message.groupcode = groupcode;
			message.from = from;
			message.content = content;
			message.createdOn = String.valueOf(System.currentTimeMillis() / 1000);
			group.add(message);
			return message;
		}
	}

	@Override
	public void register(StandInBackend backend) {
		backend.on("/getrecentmessageswithcontacts.php", this::recentMessages);
		backend.on("/getgroupmessages.php", this::groupMessages);
	}

	/**
	 * sessionid, contactusercode (usercode, or the contact's number with "+"), maxmessages,
	 * messagetype ("" = any), lastmessageid (only newer ones when given) → Messages, oldest first.
	 */
	Reply recentMessages(Request r, State s) throws JSONException {
		State.User user = s.userBySession(r.get("sessionid"));
		if (user == null) {
			return Reply.json(Reply.result(false, Reply.SESSION_FAILED, Reply.SESSION_INVALID));
		}
		String code = r.get("contactusercode", "");
		State.User contact = s.users.get(code);
		if (contact == null) {
			contact = s.userByLogin(code.replace("+", ""));
		}
		JSONArray list = new JSONArray();
		if (contact == null) {
			JSONObject json = Reply.result(false, "Contact not found.", Reply.NOT_FOUND);
			json.put("Messages", list);
			return Reply.json(json);
		}
		String type = r.get("messagetype", "");
		long after = number(r.get("lastmessageid", ""), 0);
		List<ChatEndpoints.Message> found = new ArrayList<ChatEndpoints.Message>();
		// Every one-to-one message is of type "omt".
		for (ChatEndpoints.Message m : s.area(ChatEndpoints.Chats.class).between(user.username, contact.username)) {
			if ((type.length() == 0 || type.equals("omt")) && m.id > after) {
				found.add(m);
			}
		}
		int max = (int) number(r.get("maxmessages", ""), found.size());
		for (ChatEndpoints.Message m : found.subList(Math.max(0, found.size() - max), found.size())) {
			JSONObject item = new JSONObject();
			item.put("OMTMessageID", String.valueOf(m.id));
			item.put("FromOMTUserCode", s.userByUsername(m.from).usercode);
			item.put("ToOMTUserCode", s.userByUsername(m.to).usercode);
			item.put("MessageType", "omt");
			item.put("Content", m.content);
			item.put("CreatedOn", String.valueOf(m.sentOn));
			item.put("Status", m.readOn > 0 ? "1" : "0");
			list.put(item);
		}
		JSONObject json = Reply.result(true, "", Reply.OK);
		json.put("Messages", list);
		return Reply.json(json);
	}

	/**
	 * sessionid, groupcode, parentid (replies to it only, when given), beforeid and
	 * beforecreatedon (older ones only, when given), maxmessages → Messages, oldest first, and
	 * OMTGroupCode.
	 */
	Reply groupMessages(Request r, State s) throws JSONException {
		if (s.userBySession(r.get("sessionid")) == null) {
			return Reply.json(Reply.result(false, Reply.SESSION_FAILED, Reply.SESSION_INVALID));
		}
		String groupcode = r.get("groupcode", "");
		String parent = r.get("parentid", "");
		long beforeId = number(r.get("beforeid", ""), Long.MAX_VALUE);
		long beforeTime = number(r.get("beforecreatedon", ""), Long.MAX_VALUE);
		List<GroupMessage> found = new ArrayList<GroupMessage>();
		for (GroupMessage m : s.area(Messages.class).group) {
			if (m.groupcode.equals(groupcode) && (parent.length() == 0 || parent.equals(m.replyTo))
					&& Long.parseLong(m.id) < beforeId && Long.parseLong(m.createdOn) < beforeTime) {
				found.add(m);
			}
		}
		int max = (int) number(r.get("maxmessages", ""), found.size());
		JSONArray list = new JSONArray();
		for (GroupMessage m : found.subList(Math.max(0, found.size() - max), found.size())) {
			JSONObject item = new JSONObject();
			item.put("OMTGroupMessageID", m.id);
			item.put("GroupMessageType", m.type);
			item.put("FromOMTUserCode", m.from);
			item.put("ReplyToOMTGroupMessageID", m.replyTo);
			item.put("Content", m.content);
			item.put("CreatedOn", m.createdOn);
			item.put("MoodCode", m.moodCode);
			item.put("Status", m.status);
			list.put(item);
		}
		JSONObject json = Reply.result(true, "", Reply.OK);
		json.put("Messages", list);
		json.put("OMTGroupCode", groupcode);
		return Reply.json(json);
	}

	/** The number in text, or def when text is empty or not a number. */
	private static long number(String text, long def) {
		try {
			return Long.parseLong(text.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}
}
