package com.quadelia.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in API server (see StandInBackend): groups - creating one (with members, or
 * without), its profile and each member's notification flag, adding, listing and removing
 * members, listing the user's groups, leaving and deleting - with the parameters the app sends
 * and the reply keys it reads (GroupSettingsActivity, GroupProfileActivity, AddToGroupActivity,
 * ViewMembersActivity, CreateGroupActivity, ContactsTabsActivity). The group's avatar and cover photo go up through upload.php
 * (ProfileEndpoints) before updategroupprofile.php names them. Groups are kept in Groups.
 */
public class GroupEndpoints implements StandInBackend.EndpointGroup {

	/** ErrorCode for a call the user's place in the group does not allow. */
	public static final String NOT_ALLOWED = "10";

	public static final String ADMIN = "A";
	public static final String REGULAR = "R";

	public static class Member {
		public String usercode;
		/** ADMIN or REGULAR. */
		public String permission = REGULAR;
		/** "Y" or "N": whether this member is notified of the group's messages. */
		public String notification = "Y";
		public String status = "A";
	}

	public static class Group {
		public String code;
		public String name;
		/** P(ublic), (pri)V(ate) or S(ecret). */
		public String privacylevel = "P";
		/** O(pen) or M(oderated). */
		public String wallstatus = "O";
		/** O(pen), F(riends) or C(losed, hidden). */
		public String memberlistvisibility = "O";
		public String pinnedpostcode = "";
		/** Epoch seconds. */
		public String createdon;
		public String avatar = "";
		public String coverphoto = "";
		/** usercode -> member, in the order they joined. */
		public final Map<String, Member> members = new LinkedHashMap<String, Member>();

		public synchronized Member add(String usercode, String permission) {
			Member member = members.get(usercode);
			if (member == null) {
				member = new Member();
				member.usercode = usercode;
				member.permission = permission;
				members.put(usercode, member);
			}
			return member;
		}

		public synchronized boolean isAdmin(String usercode) {
			Member member = members.get(usercode);
			return member != null && ADMIN.equals(member.permission);
		}
	}

	/** The groups the server keeps, by group code. */
	public static class Groups {
		public final Map<String, Group> byCode = new LinkedHashMap<String, Group>();

		/** A new group named so, with the owner as its admin. */
		public synchronized Group create(State state, String owner, String name) {
			Group group = new Group();
			group.code = "G" + state.letters(10);
			group.name = name;
			group.createdon = String.valueOf(System.currentTimeMillis() / 1000);
			group.add(owner, ADMIN);
			byCode.put(group.code, group);
			return group;
		}

		public synchronized Group get(String code) {
			return code == null ? null : byCode.get(code);
		}
	}

	@Override
	public void register(StandInBackend backend) {
		backend.on("/creategroupwithmembers.php", (r, s) -> createGroup(r, s, true));
		backend.on("/creategroup.php", (r, s) -> createGroup(r, s, false));
		backend.on("/updategroupprofile.php", this::updateGroupProfile);
		backend.on("/updategroupnotification.php", this::updateGroupNotification);
		backend.on("/addusertogroup.php", this::addUserToGroup);
		backend.on("/getgroupmembers.php", this::getGroupMembers);
		backend.on("/getgroups.php", this::getGroups);
		backend.on("/removeuserfromgroup.php", this::removeUserFromGroup);
		backend.on("/leavegroup.php", this::leaveGroup);
		backend.on("/deletegroup.php", this::deleteGroup);
	}

	/**
	 * The failure reply for a call, or null when the session is good and the user is in the
	 * group. A bad session gets Successful "failed", on which the group screens ask for a new one.
	 */
	private JSONObject refuse(State.User user, Group group) throws JSONException {
		if (user == null) {
			return ContactEndpoints.sessionFailed(true);
		}
		if (group == null) {
			return Reply.result(false, "Group not found.", Reply.NOT_FOUND);
		}
		if (!group.members.containsKey(user.usercode)) {
			return Reply.result(false, "You are not a member of this group.", NOT_ALLOWED);
		}
		return null;
	}

	/** The "<item>"-joined user codes of a parameter; null when one is not a known user. */
	private List<String> usercodes(Request r, State s) {
		List<String> codes = new ArrayList<String>();
		for (String code : r.get("usercode", "").split("<item>")) {
			if (code.trim().length() > 0 && !codes.contains(code.trim())) {
				if (!s.users.containsKey(code.trim())) {
					return null;
				}
				codes.add(code.trim());
			}
		}
		return codes;
	}

	/** The parameter's value when it is one of the allowed codes, the current one when not sent. */
	private String code(Request r, String key, String allowed, String current) {
		String value = r.get(key, "").trim().toUpperCase();
		if (value.length() == 0) {
			return current;
		}
		return value.length() == 1 && allowed.contains(value) ? value : null;
	}

	/**
	 * sessionid, groupname, notification (Y/N), privacylevel, wallstatus, memberlistvisibility and,
	 * with members, usercode ("<item>"-joined) → a new group with the user as its admin;
	 * GroupCode, GroupName, Notification.
	 */
	Reply createGroup(Request r, State s, boolean withMembers) throws JSONException {
		State.User user = s.userBySession(r.get("sessionid"));
		if (user == null) {
			return Reply.json(ContactEndpoints.sessionFailed(true));
		}
		String name = r.get("groupname", "").trim();
		if (name.length() == 0) {
			return Reply.json(Reply.result(false, "Group name is required.", Reply.MISSING));
		}
		List<String> codes = withMembers ? usercodes(r, s) : new ArrayList<String>();
		if (codes == null) {
			return Reply.json(Reply.result(false, "User not found.", Reply.NOT_FOUND));
		}
		String privacy = code(r, "privacylevel", "PVS", "P");
		String wall = code(r, "wallstatus", "OM", "O");
		String visibility = code(r, "memberlistvisibility", "OFC", "O");
		if (privacy == null || wall == null || visibility == null) {
			return Reply.json(Reply.result(false, "Invalid group setting.", Reply.MISSING));
		}
		Group group = s.area(Groups.class).create(s, user.usercode, name);
		group.privacylevel = privacy;
		group.wallstatus = wall;
		group.memberlistvisibility = visibility;
		Member admin = group.members.get(user.usercode);
		admin.notification = "N".equalsIgnoreCase(r.get("notification")) ? "N" : "Y";
		for (String code : codes) {
			group.add(code, REGULAR);
		}
		JSONObject json = Reply.result(true, "Group created.", Reply.OK);
		json.put("GroupCode", group.code);
		json.put("GroupName", group.name);
		json.put("Notification", admin.notification);
		return Reply.json(json);
	}

	/**
	 * sessionid, groupcode, groupname, privacylevel, wallstatus, memberlistvisibility,
	 * pinnedpostcode, avatar, coverphoto, notification (each optional; what is not sent stays) →
	 * GroupCode, GroupName, Notification. The group's admin only, save the own notification flag.
	 */
	Reply updateGroupProfile(Request r, State s) throws JSONException {
		State.User user = s.userBySession(r.get("sessionid"));
		Group group = s.area(Groups.class).get(r.get("groupcode"));
		JSONObject refused = refuse(user, group);
		if (refused != null) {
			return Reply.json(refused);
		}
		if (!group.isAdmin(user.usercode)) {
			return Reply.json(Reply.result(false, "Only the group's admin can change its profile.", NOT_ALLOWED));
		}
		String name = r.get("groupname");
		if (name != null && name.trim().length() == 0) {
			return Reply.json(Reply.result(false, "Group name is required.", Reply.MISSING));
		}
		String privacy = code(r, "privacylevel", "PVS", group.privacylevel);
		String wall = code(r, "wallstatus", "OM", group.wallstatus);
		String visibility = code(r, "memberlistvisibility", "OFC", group.memberlistvisibility);
		if (privacy == null || wall == null || visibility == null) {
			return Reply.json(Reply.result(false, "Invalid group setting.", Reply.MISSING));
		}
		if (name != null) {
			group.name = name.trim();
		}
		group.privacylevel = privacy;
		group.wallstatus = wall;
		group.memberlistvisibility = visibility;
		group.pinnedpostcode = r.get("pinnedpostcode", "").length() > 0 ? r.get("pinnedpostcode") : group.pinnedpostcode;
		group.avatar = r.get("avatar", "").length() > 0 ? r.get("avatar") : group.avatar;
		group.coverphoto = r.get("coverphoto", "").length() > 0 ? r.get("coverphoto") : group.coverphoto;
		Member member = group.members.get(user.usercode);
		if (r.get("notification") != null) {
			member.notification = "N".equalsIgnoreCase(r.get("notification")) ? "N" : "Y";
		}
		JSONObject json = Reply.result(true, "Group profile updated.", Reply.OK);
		json.put("GroupCode", group.code);
		json.put("GroupName", group.name);
		json.put("Notification", member.notification);
		return Reply.json(json);
	}

	/** sessionid, groupcode, notification (Y/N) → the member's own flag; Notification. */
	Reply updateGroupNotification(Request r, State s) throws JSONException {
		State.User user = s.userBySession(r.get("sessionid"));
		Group group = s.area(Groups.class).get(r.get("groupcode"));
		JSONObject refused = refuse(user, group);
		if (refused != null) {
			return Reply.json(refused);
		}
		Member member = group.members.get(user.usercode);
		member.notification = "N".equalsIgnoreCase(r.get("notification")) ? "N" : "Y";
		JSONObject json = Reply.result(true, "Notification updated.", Reply.OK);
		json.put("GroupCode", group.code);
		json.put("Notification", member.notification);
		return Reply.json(json);
	}

	/** sessionid, groupcode, usercode ("<item>"-joined) → the users join; the group's admin only. */
	Reply addUserToGroup(Request r, State s) throws JSONException {
		State.User user = s.userBySession(r.get("sessionid"));
		Group group = s.area(Groups.class).get(r.get("groupcode"));
		JSONObject refused = refuse(user, group);
		if (refused != null) {
			return Reply.json(refused);
		}
		if (!group.isAdmin(user.usercode)) {
			return Reply.json(Reply.result(false, "Only the group's admin can add members.", NOT_ALLOWED));
		}
		List<String> codes = usercodes(r, s);
		if (codes == null) {
			return Reply.json(Reply.result(false, "User not found.", Reply.NOT_FOUND));
		}
		if (codes.isEmpty()) {
			return Reply.json(Reply.result(false, "No contacts selected.", Reply.MISSING));
		}
		for (String code : codes) {
			group.add(code, REGULAR);
		}
		JSONObject json = Reply.result(true, codes.size() + " member(s) added.", Reply.OK);
		json.put("GroupCode", group.code);
		return Reply.json(json);
	}

	/** sessionid, groupcode → Members[] and OMTGroupCode; members only. */
	Reply getGroupMembers(Request r, State s) throws JSONException {
		State.User user = s.userBySession(r.get("sessionid"));
		Group group = s.area(Groups.class).get(r.get("groupcode"));
		JSONObject refused = refuse(user, group);
		if (refused != null) {
			return Reply.json(refused);
		}
		JSONArray members = new JSONArray();
		for (Member member : group.members.values()) {
			State.User u = s.users.get(member.usercode);
			JSONObject item = new JSONObject();
			item.put("OMTUserCode", member.usercode);
			item.put("UserName", u.username);
			item.put("FirstName", u.firstname);
			item.put("LastName", u.lastname);
			item.put("AvatarResourceCode", "");
			item.put("CurrentMood", "");
			item.put("CurrentMoodCode", "");
			item.put("Status", member.status);
			item.put("Permission", member.permission);
			members.put(item);
		}
		JSONObject json = Reply.result(true, "", Reply.OK);
		json.put("Members", members);
		json.put("OMTGroupCode", group.code);
		return Reply.json(json);
	}

	/**
	 * sessionid → Groups[]: every group the user is a member of, with the user's own permission
	 * and notification flag.
	 */
	Reply getGroups(Request r, State s) throws JSONException {
		State.User user = s.userBySession(r.get("sessionid"));
		if (user == null) {
			return Reply.json(ContactEndpoints.sessionFailed(true));
		}
		JSONArray list = new JSONArray();
		Groups groups = s.area(Groups.class);
		synchronized (groups) {
			for (Group group : groups.byCode.values()) {
				Member member = group.members.get(user.usercode);
				if (member != null) {
					JSONObject item = new JSONObject();
					item.put("OMTGroupCode", group.code);
					item.put("GroupName", group.name);
					item.put("Permission", member.permission);
					item.put("PrivacyLevel", group.privacylevel);
					item.put("MemberListVisibility", group.memberlistvisibility);
					item.put("Notification", member.notification);
					item.put("WallStatus", group.wallstatus);
					item.put("AvatarResourceCode", group.avatar);
					item.put("CoverPhotoResourceCode", group.coverphoto);
					list.put(item);
				}
			}
		}
		JSONObject json = Reply.result(true, "", Reply.OK);
		json.put("Groups", list);
		return Reply.json(json);
	}

	/** sessionid, groupcode, usercode → that member leaves; the group's admin only; GroupCode, UserCode. */
	Reply removeUserFromGroup(Request r, State s) throws JSONException {
		State.User user = s.userBySession(r.get("sessionid"));
		Group group = s.area(Groups.class).get(r.get("groupcode"));
		JSONObject refused = refuse(user, group);
		if (refused != null) {
			return Reply.json(refused);
		}
		if (!group.isAdmin(user.usercode)) {
			return Reply.json(Reply.result(false, "Only the group's admin can remove members.", NOT_ALLOWED));
		}
		String usercode = r.get("usercode", "");
		if (!group.members.containsKey(usercode)) {
			return Reply.json(Reply.result(false, "User is not a member of this group.", Reply.NOT_FOUND));
		}
		if (group.isAdmin(usercode)) {
			return Reply.json(Reply.result(false, "The group's admin can't be removed.", NOT_ALLOWED));
		}
		group.members.remove(usercode);
		JSONObject json = Reply.result(true, "Member removed.", Reply.OK);
		json.put("GroupCode", group.code);
		json.put("UserCode", usercode);
		return Reply.json(json);
	}

	/**
	 * sessionid, groupcode → the user leaves; GroupCode. A group left by its last admin passes to
	 * the longest member; one left by everybody is gone.
	 */
	Reply leaveGroup(Request r, State s) throws JSONException {
		State.User user = s.userBySession(r.get("sessionid"));
		Groups groups = s.area(Groups.class);
		Group group = groups.get(r.get("groupcode"));
		JSONObject refused = refuse(user, group);
		if (refused != null) {
			return Reply.json(refused);
		}
		group.members.remove(user.usercode);
		boolean admin = false;
		for (Member member : group.members.values()) {
			admin = admin || ADMIN.equals(member.permission);
		}
		if (group.members.isEmpty()) {
			groups.byCode.remove(group.code);
		} else if (!admin) {
			group.members.values().iterator().next().permission = ADMIN;
		}
		JSONObject json = Reply.result(true, "You left the group.", Reply.OK);
		json.put("GroupCode", group.code);
		return Reply.json(json);
	}

	/** sessionid, groupcode → the group is gone; the group's admin only; GroupCode. */
	Reply deleteGroup(Request r, State s) throws JSONException {
		State.User user = s.userBySession(r.get("sessionid"));
		Groups groups = s.area(Groups.class);
		Group group = groups.get(r.get("groupcode"));
		JSONObject refused = refuse(user, group);
		if (refused != null) {
			return Reply.json(refused);
		}
		if (!group.isAdmin(user.usercode)) {
			return Reply.json(Reply.result(false, "Only the group's admin can delete it.", NOT_ALLOWED));
		}
		groups.byCode.remove(group.code);
		JSONObject json = Reply.result(true, "Group deleted.", Reply.OK);
		json.put("GroupCode", group.code);
		return Reply.json(json);
	}
}
