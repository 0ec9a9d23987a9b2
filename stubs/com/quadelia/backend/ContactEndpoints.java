package com.quadelia.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Part of the stand-in API server (see StandInBackend): contacts - user search, contact requests
 * (send, cancel, approve, decline), removing a contact, nicknames, and the entries of the
 * phone's address book that the app uploads and withdraws - with the parameters the app sends
 * and the reply keys it reads (addContactActivity, viewProfileActivity, SuggestPeopleActivity,
 * PasaTxtToActivity, tasks/ContactReader, database/ContactsDatabase).
 */
public class ContactEndpoints implements StandInBackend.EndpointGroup {

	/** ErrorCode of a call whose session is gone (searchusers.php validates the session on it). */
	public static final String SESSION_EXPIRED = "16";
	/** ErrorCode of a request that is already in the state it asks for. */
	public static final String ALREADY = "11";

	/** One entry of a user's address book as the app uploads it. */
	public static class DeviceContact {
		public String firstName;
		public String lastName;
		public String email;
		public String mobile;
	}

	/** What the server keeps about who knows whom. */
	public static class Contacts {
		/** usercode -> usercodes of its contacts (always kept both ways). */
		public final Map<String, Set<String>> contacts = new HashMap<String, Set<String>>();
		/** usercode -> usercodes it has sent a contact request to that is still open. */
		public final Map<String, Set<String>> requests = new HashMap<String, Set<String>>();
		/** owner usercode -> (contact usercode -> nickname the owner gave that contact). */
		public final Map<String, Map<String, String>> nicknames = new HashMap<String, Map<String, String>>();
		/** owner usercode -> (mobile without "+" -> uploaded address-book entry). */
		public final Map<String, Map<String, DeviceContact>> deviceContacts = new HashMap<String, Map<String, DeviceContact>>();

		private static <V> V get(Map<String, V> map, String key, V empty) {
			V value = map.get(key);
			if (value == null) {
				value = empty;
				map.put(key, value);
			}
			return value;
		}

		public synchronized Set<String> contactsOf(String usercode) {
			return get(contacts, usercode, new HashSet<String>());
		}

		public synchronized boolean areContacts(String a, String b) {
			return contactsOf(a).contains(b);
		}

		public synchronized boolean requested(String from, String to) {
			return get(requests, from, new HashSet<String>()).contains(to);
		}

		public synchronized String nickname(String owner, String contact) {
			return get(nicknames, owner, new HashMap<String, String>()).get(contact);
		}

		public synchronized Map<String, DeviceContact> deviceContactsOf(String owner) {
			return get(deviceContacts, owner, new LinkedHashMap<String, DeviceContact>());
		}

		public synchronized void link(String a, String b) {
			contactsOf(a).add(b);
			contactsOf(b).add(a);
		}

		synchronized void unlink(String a, String b) {
			contactsOf(a).remove(b);
			contactsOf(b).remove(a);
			get(nicknames, a, new HashMap<String, String>()).remove(b);
			get(nicknames, b, new HashMap<String, String>()).remove(a);
		}

		synchronized void setNickname(String owner, String contact, String nickname) {
			Map<String, String> names = get(nicknames, owner, new HashMap<String, String>());
			if (nickname.length() == 0) {
				names.remove(contact);
			} else {
				names.put(contact, nickname);
			}
		}

		public synchronized void request(String from, String to) {
			get(requests, from, new HashSet<String>()).add(to);
		}

		synchronized void unrequest(String from, String to) {
			get(requests, from, new HashSet<String>()).remove(to);
		}
	}

	@Override
	public void register(StandInBackend backend) {
		backend.on("/searchusers.php", this::searchUsers);
		backend.on("/addcontact.php", this::addContact);
		backend.on("/canceloutgoingcontactrequest.php", this::cancelOutgoingRequest);
		backend.on("/processincomingcontactrequest.php", this::processIncomingRequest);
		backend.on("/deletecontact.php", this::deleteContact);
		backend.on("/setcontactnickname.php", this::setNickname);
		backend.on("/uploaddevicecontacts.php", this::uploadDeviceContacts);
		backend.on("/deletedevicecontact.php", this::deleteDeviceContact);
	}

	/**
	 * The reply to a call without a valid session: Successful "failed" with the message the app
	 * looks for, under Result or at the top level.
	 */
	static JSONObject sessionFailed(boolean underResult) throws JSONException {
		return failed(underResult, Reply.SESSION_FAILED, SESSION_EXPIRED);
	}

	/** Successful "failed" with this message and code, under Result or at the top level. */
	static JSONObject failed(boolean underResult, String message, String errorCode) throws JSONException {
		JSONObject flat = Reply.flat(false, message, errorCode);
		flat.put("Successful", "failed");
		if (!underResult) {
			return flat;
		}
		JSONObject json = new JSONObject();
		json.put("Result", flat);
		return json;
	}

	/** Logins of a user as the search and profile replies list them: its mobile, and its e-mail if any. */
	static JSONArray logins(State.User user) throws JSONException {
		JSONArray logins = new JSONArray();
		logins.put(new JSONObject().put("LoginProvider", "mobile").put("Login", user.login));
		if (user.email.length() > 0) {
			logins.put(new JSONObject().put("LoginProvider", "email").put("Login", user.email));
		}
		return logins;
	}

	/**
	 * sessionid, searchstring (3 characters or more), includecurrentcontacts → Matches: the
	 * confirmed users other than the caller whose username, mobile, first or last name contains
	 * the search string, each with UserID, UserName, FirstName, LastName, AvatarResourceCode and
	 * Logins. Users who chose a private profile are found only by their exact mobile or username;
	 * current contacts only when includecurrentcontacts is "true". No match: Successful "true",
	 * Message "No results found" and no Matches. A session opened with an outdated API version:
	 * Successful "failed", Message "Invalid version" (addContactActivity then checks for an update).
	 */
	Reply searchUsers(Request r, State s) throws JSONException {
		State.User me = s.userBySession(r.get("sessionid"));
		if (me == null) {
			return Reply.json(sessionFailed(true));
		}
		if (r.outdated(s)) {
			return Reply.json(failed(true, Reply.INVALID_VERSION, Reply.OLD_VERSION));
		}
		String key = r.get("searchstring", "").trim().toLowerCase();
		if (key.length() < 3) {
			return Reply.json(Reply.result(false, "Search key must be at least 3 characters.", Reply.MISSING));
		}
		boolean withContacts = "true".equalsIgnoreCase(r.get("includecurrentcontacts", ""));
		Contacts contacts = s.area(Contacts.class);
		ProfileEndpoints.Profiles profiles = s.area(ProfileEndpoints.Profiles.class);
		JSONArray matches = new JSONArray();
		for (State.User user : s.users.values()) {
			boolean exact = key.equals(user.login.toLowerCase()) || key.equals(user.username.toLowerCase());
			boolean found = exact || ("true".equalsIgnoreCase(user.publicProfile)
					&& (user.username.toLowerCase().contains(key) || user.login.toLowerCase().contains(key)
							|| user.firstname.toLowerCase().contains(key) || user.lastname.toLowerCase().contains(key)));
			if (user == me || !user.confirmed || !found || (!withContacts && contacts.areContacts(me.usercode, user.usercode))) {
				continue;
			}
			JSONObject match = new JSONObject();
			match.put("UserID", user.usercode);
			match.put("UserName", user.username);
			match.put("FirstName", user.firstname);
			match.put("LastName", user.lastname);
			match.put("AvatarResourceCode", ProfileEndpoints.orNull(profiles.of(s, user).avatar));
			match.put("Logins", logins(user));
			matches.put(match);
		}
		JSONObject json = Reply.result(true, matches.length() == 0 ? "No results found" : matches.length() + " user(s) found.", Reply.OK);
		json.put("Matches", matches);
		return Reply.json(json);
	}

	/**
	 * sessionid, contactusercode (or, when that is no user's code, contactusername: the user's
	 * username or mobile, "+" allowed), message → a contact request to that user;
	 * Result{Successful, Message, ErrorCode, ContactUsername}; "Invalid version" as searchusers.php.
	 */
	Reply addContact(Request r, State s) throws JSONException {
		State.User me = s.userBySession(r.get("sessionid"));
		if (me == null) {
			return Reply.json(sessionFailed(true));
		}
		if (r.outdated(s)) {
			return Reply.json(failed(true, Reply.INVALID_VERSION, Reply.OLD_VERSION));
		}
		State.User to = s.users.get(r.get("contactusercode", ""));
		String name = r.get("contactusername", "").replace("+", "");
		if (to == null && name.length() > 0) {
			to = s.userByUsername(name) != null ? s.userByUsername(name) : s.userByLogin(name);
		}
		Contacts contacts = s.area(Contacts.class);
		JSONObject json;
		if (to == null || !to.confirmed) {
			json = Reply.result(false, "User not found.", Reply.NOT_FOUND);
		} else if (to == me) {
			json = Reply.result(false, "You cannot add yourself as a contact.", Reply.MISSING);
		} else if (contacts.areContacts(me.usercode, to.usercode)) {
			json = Reply.result(false, to.username + " is already in your contacts.", ALREADY);
		} else if (contacts.requested(me.usercode, to.usercode)) {
			json = Reply.result(false, "You already sent " + to.username + " a contact request.", ALREADY);
		} else if (contacts.requested(to.usercode, me.usercode)) {
			json = Reply.result(false, to.username + " already sent you a contact request.", ALREADY);
		} else {
			contacts.request(me.usercode, to.usercode);
			json = Reply.result(true, "Contact request sent.", Reply.OK);
		}
		json.getJSONObject("Result").put("ContactUsername", to == null ? "" : to.username);
		return Reply.json(json);
	}

	/** sessionid, contactrequestid (the usercode the request went to) → flat Successful/Message/ErrorCode. */
	Reply cancelOutgoingRequest(Request r, State s) throws JSONException {
		State.User me = s.userBySession(r.get("sessionid"));
		if (me == null) {
			return Reply.json(sessionFailed(false));
		}
		Contacts contacts = s.area(Contacts.class);
		String to = r.get("contactrequestid", "");
		if (!contacts.requested(me.usercode, to)) {
			return Reply.json(Reply.flat(false, "There is no contact request to cancel.", Reply.NOT_FOUND));
		}
		contacts.unrequest(me.usercode, to);
		return Reply.json(Reply.flat(true, "Contact request cancelled.", Reply.OK));
	}

	/**
	 * ?action=approve|decline (else the approve flag), sessionid, contactrequestid (the usercode
	 * the request came from) → flat Successful/Message/ErrorCode. Approving makes the two users
	 * each other's contacts.
	 */
	Reply processIncomingRequest(Request r, State s) throws JSONException {
		State.User me = s.userBySession(r.get("sessionid"));
		if (me == null) {
			return Reply.json(sessionFailed(false));
		}
		Contacts contacts = s.area(Contacts.class);
		String from = r.get("contactrequestid", "");
		String action = r.get("action", "true".equalsIgnoreCase(r.get("approve")) ? "approve" : "decline");
		if (!contacts.requested(from, me.usercode)) {
			return Reply.json(Reply.flat(false, "There is no contact request from this user.", Reply.NOT_FOUND));
		}
		if (action.equalsIgnoreCase("approve")) {
			contacts.unrequest(from, me.usercode);
			contacts.link(from, me.usercode);
			return Reply.json(Reply.flat(true, "Contact request approved.", Reply.OK));
		}
		if (action.equalsIgnoreCase("decline")) {
			contacts.unrequest(from, me.usercode);
			return Reply.json(Reply.flat(true, "Contact request declined.", Reply.OK));
		}
		return Reply.json(Reply.flat(false, "Unknown action " + action + ".", Reply.MISSING));
	}

	/** sessionid, contactusercode → flat Successful/Message; the two users stop being contacts. */
	Reply deleteContact(Request r, State s) throws JSONException {
		State.User me = s.userBySession(r.get("sessionid"));
		if (me == null) {
			return Reply.json(sessionFailed(false));
		}
		Contacts contacts = s.area(Contacts.class);
		String other = r.get("contactusercode", "");
		if (!contacts.areContacts(me.usercode, other)) {
			return Reply.json(Reply.flat(false, "This user is not in your contacts.", Reply.NOT_FOUND));
		}
		contacts.unlink(me.usercode, other);
		return Reply.json(Reply.flat(true, "Contact deleted.", Reply.OK));
	}

	/** sessionid, contactuserid, nickname ("" removes it) → flat Successful/Message. */
	Reply setNickname(Request r, State s) throws JSONException {
		State.User me = s.userBySession(r.get("sessionid"));
		if (me == null) {
			return Reply.json(sessionFailed(false));
		}
		Contacts contacts = s.area(Contacts.class);
		String other = r.get("contactuserid", "");
		String nickname = r.get("nickname", "").trim();
		if (!contacts.areContacts(me.usercode, other)) {
			return Reply.json(Reply.flat(false, "This user is not in your contacts.", Reply.NOT_FOUND));
		}
		contacts.setNickname(me.usercode, other, nickname);
		return Reply.json(Reply.flat(true, nickname.length() == 0 ? "Nickname removed." : "Nickname set.", Reply.OK));
	}

	/**
	 * sessionid, data = {'user_id': the caller's usercode, 'contacts': [{'first_name',
	 * 'last_name', 'email', 'mobile'}, ...]} (single-quoted as the app writes it) → the entries
	 * are kept under the caller, by mobile ("+" or not); flat Successful/Message and Number (the last mobile
	 * kept). Every refusal says "false".
	 */
	Reply uploadDeviceContacts(Request r, State s) throws JSONException {
		State.User me = s.userBySession(r.get("sessionid"));
		if (me == null) {
			// the app takes any reply without "false" in it as stored
			return Reply.json(Reply.flat(false, Reply.SESSION_FAILED, SESSION_EXPIRED));
		}
		JSONObject data;
		JSONArray list;
		try {
			data = new JSONObject(r.get("data", ""));
			list = data.getJSONArray("contacts");
		} catch (JSONException e) {
			return Reply.json(Reply.flat(false, "Contact data could not be read.", Reply.MISSING));
		}
		if (!me.usercode.equals(data.optString("user_id"))) {
			return Reply.json(Reply.flat(false, "The contacts are not the signed-in user's.", Reply.MISSING));
		}
		Map<String, DeviceContact> book = s.area(Contacts.class).deviceContactsOf(me.usercode);
		String number = "";
		for (int i = 0; i < list.length(); i++) {
			JSONObject entry = list.getJSONObject(i);
			DeviceContact contact = new DeviceContact();
			contact.mobile = entry.optString("mobile").trim();
			contact.firstName = entry.optString("first_name");
			contact.lastName = entry.optString("last_name");
			contact.email = entry.optString("email");
			if (contact.mobile.length() > 0) {
				book.put(contact.mobile.replace("+", ""), contact);
				number = contact.mobile;
			}
		}
		if (number.length() == 0) {
			return Reply.json(Reply.flat(false, "No mobile numbers given.", Reply.MISSING));
		}
		JSONObject json = Reply.flat(true, "Contacts uploaded.", Reply.OK);
		json.put("Number", number);
		return Reply.json(json);
	}

	/** sessionid, mobilenumber ("+" or not) → flat Successful/Message; the caller's uploaded entry for it is removed. */
	Reply deleteDeviceContact(Request r, State s) throws JSONException {
		State.User me = s.userBySession(r.get("sessionid"));
		if (me == null) {
			return Reply.json(sessionFailed(false));
		}
		if (s.area(Contacts.class).deviceContactsOf(me.usercode).remove(r.get("mobilenumber", "").trim().replace("+", "")) == null) {
			return Reply.json(Reply.flat(false, "This number was not uploaded.", Reply.NOT_FOUND));
		}
		return Reply.json(Reply.flat(true, "Device contact deleted.", Reply.OK));
	}
}
