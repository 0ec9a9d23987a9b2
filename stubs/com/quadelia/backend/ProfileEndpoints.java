package com.quadelia.backend;

import com.quadelia.singletons.databank;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Part of the stand-in API server (see StandInBackend): profiles - a user's own profile and the
 * profiles of others (getprofile.php, updateprofile.php, changepassword.php, upload.php for the
 * avatar picture; ProfileEditorActivity, viewProfileActivity) and the older REST pair the
 * swipe-page editor uses (users/showcompleteprofile/and/, users/editprofile/and/;
 * editProfileActivity). Names, gender, birthdate, e-mail and the public flag are the State.User
 * fields the account calls fill; the rest of a profile is kept here.
 */
public class ProfileEndpoints implements StandInBackend.EndpointGroup {

	/** The part of a user's profile that State.User does not hold. */
	public static class Profile {
		public String middlename = "";
		/** Resource codes of pictures kept by ResourceEndpoints ("" when none). */
		public String avatar = "";
		public String coverphoto = "";
		public String mood = "";
		public String quote = "";
		public String sim1 = "";
		public String sim2 = "";
		public String address = "";
		public String description = "";
		public String interests = "";
		public String occupation = "";
		public String relationship = "";
		public String education = "";
		/** Salt of the salted password hashes users/editprofile/and/ takes. */
		public String salt;
		/**
		 * sha1(salt + app secret + password) of a password set through users/editprofile/and/,
		 * which sends only that hash; null while the password is State.User.password.
		 */
		public String saltedPassword;
	}

	/** Profiles by usercode, made on first use. */
	public static class Profiles {
		public final Map<String, Profile> byUsercode = new HashMap<String, Profile>();

		public synchronized Profile of(State state, State.User user) {
			Profile profile = byUsercode.get(user.usercode);
			if (profile == null) {
				profile = new Profile();
				profile.salt = state.letters(16);
				byUsercode.put(user.usercode, profile);
			}
			return profile;
		}
	}

	@Override
	public void register(StandInBackend backend) {
		backend.on("/getprofile.php", this::getProfile);
		backend.on("/updateprofile.php", this::updateProfile);
		backend.on("/changepassword.php", this::changePassword);
		backend.on("/upload.php", this::upload);
		backend.on("/users/showcompleteprofile/and/", this::showCompleteProfile);
		backend.on("/users/editprofile/and/", this::editProfile);
	}

	/** The app reads the text "null" as "no value". */
	static String orNull(String value) {
		return value == null || value.length() == 0 ? "null" : value;
	}

	/**
	 * sessionid, usercode → Result{Successful, Message, ErrorCode} and Profile{UserID, UserName,
	 * FirstName, LastName, Gender (M/F), Birthdate (yyyy-MM-dd), Logins, AvatarResourceCode,
	 * IsProfilePublic, CoverPhotoResourceCode, CurrentMood, FavoriteQuote}; "null" where empty.
	 */
	Reply getProfile(Request r, State s) throws JSONException {
		if (s.userBySession(r.get("sessionid")) == null) {
			return Reply.json(ContactEndpoints.sessionFailed(true));
		}
		State.User user = s.users.get(r.get("usercode", ""));
		if (user == null) {
			return Reply.json(Reply.result(false, "User not found.", Reply.NOT_FOUND));
		}
		Profile profile = s.area(Profiles.class).of(s, user);
		JSONObject p = new JSONObject();
		p.put("UserID", user.usercode);
		p.put("UserName", user.username);
		p.put("FirstName", orNull(user.firstname));
		p.put("LastName", orNull(user.lastname));
		p.put("Gender", orNull(user.gender));
		p.put("Birthdate", orNull(user.birthdate));
		p.put("Logins", ContactEndpoints.logins(user));
		p.put("AvatarResourceCode", orNull(profile.avatar));
		p.put("IsProfilePublic", user.publicProfile);
		p.put("CoverPhotoResourceCode", orNull(profile.coverphoto));
		p.put("CurrentMood", orNull(profile.mood));
		p.put("FavoriteQuote", orNull(profile.quote));
		JSONObject json = Reply.result(true, "", Reply.OK);
		json.put("Profile", p);
		return Reply.json(json);
	}

	/**
	 * sessionid, firstname, middlename, lastname, gender (M, F or ""), birthdate (Unix seconds
	 * of the day's local midnight, or ""), public, avatar (a resource code, or "") → flat
	 * Successful/Message.
	 */
	Reply updateProfile(Request r, State s) throws JSONException {
		State.User me = s.userBySession(r.get("sessionid"));
		if (me == null) {
			return Reply.json(ContactEndpoints.sessionFailed(false));
		}
		String gender = r.get("gender", "");
		String birthdate = r.get("birthdate", "").trim();
		if (!gender.matches("[MF]?")) {
			return Reply.json(Reply.flat(false, "Invalid gender.", Reply.MISSING));
		}
		if (!birthdate.matches("-?[0-9]*") || (birthdate.length() > 0 && Long.parseLong(birthdate) * 1000 > System.currentTimeMillis())) {
			return Reply.json(Reply.flat(false, "Invalid birthdate.", Reply.MISSING));
		}
		String avatar = r.get("avatar", "");
		if (avatar.length() > 0 && s.area(ResourceEndpoints.Pictures.class).get(avatar) == null) {
			return Reply.json(Reply.flat(false, "Unknown avatar picture.", Reply.NOT_FOUND));
		}
		Profile profile = s.area(Profiles.class).of(s, me);
		me.firstname = r.get("firstname", me.firstname);
		me.lastname = r.get("lastname", me.lastname);
		profile.middlename = r.get("middlename", profile.middlename);
		me.gender = gender;
		me.birthdate = birthdate.length() == 0 ? "" : new SimpleDateFormat("yyyy-MM-dd").format(new Date(Long.parseLong(birthdate) * 1000));
		me.publicProfile = r.get("public", me.publicProfile);
		profile.avatar = avatar;
		return Reply.json(Reply.flat(true, "Profile updated.", Reply.OK));
	}

	/** sessionid, loginprovider ("MOBILE"), login (the caller's), newpassword → flat Successful/Message. */
	Reply changePassword(Request r, State s) throws JSONException {
		State.User me = s.userBySession(r.get("sessionid"));
		if (me == null) {
			return Reply.json(ContactEndpoints.sessionFailed(false));
		}
		if (!"MOBILE".equalsIgnoreCase(r.get("loginprovider", "")) || !me.login.equals(r.get("login", ""))) {
			return Reply.json(Reply.flat(false, "Login does not match the signed-in user.", Reply.BAD_LOGIN));
		}
		String password = r.get("newpassword", "");
		if (password.length() == 0) {
			return Reply.json(Reply.flat(false, "New password required.", Reply.MISSING));
		}
		me.password = password;
		s.area(Profiles.class).of(s, me).saltedPassword = null;
		return Reply.json(Reply.flat(true, "Password changed.", Reply.OK));
	}

	/** sessionid, resourcetype, permissiontype, data (Base64 JPEG) → Result{Successful, Message} and ResourceCode. */
	Reply upload(Request r, State s) throws JSONException {
		State.User me = s.userBySession(r.get("sessionid"));
		if (me == null) {
			return Reply.json(ContactEndpoints.sessionFailed(true));
		}
		byte[] data = decode(r.get("data", ""));
		if (data.length == 0) {
			return Reply.json(Reply.result(false, "No picture received.", Reply.MISSING));
		}
		ResourceEndpoints.Picture picture = s.area(ResourceEndpoints.Pictures.class).add(s, me.usercode, "", false, data);
		picture.resourcetype = r.get("resourcetype", "JPG");
		picture.permissiontype = r.get("permissiontype", "A");
		JSONObject json = Reply.result(true, "Picture uploaded.", Reply.OK);
		json.put("ResourceCode", picture.code);
		return Reply.json(json);
	}

	static byte[] decode(String base64) {
		try {
			return Base64.getDecoder().decode(base64);
		} catch (IllegalArgumentException e) {
			return new byte[0];
		}
	}

	/** The S-dialect reply with data as one object. */
	static JSONObject response(boolean ok, String message, JSONObject data) throws JSONException {
		JSONObject json = Reply.response(ok, message, new JSONArray());
		json.put("data", data);
		return json;
	}

	/**
	 * SESSION, VERSION, username (the session's) → response{status, message} and
	 * data{data1{first_name, middle_name, last_name, email_address, password_salt},
	 * data3{gender, birthdate, address_line_1}, data4{user_sim_1, user_sim_2, user_description,
	 * user_interests, user_occupation, user_relationship_status, user_education}}; "null" where
	 * empty.
	 */
	Reply showCompleteProfile(Request r, State s) throws JSONException {
		State.User me = s.userBySession(r.get("SESSION"));
		if (me == null) {
			return Reply.json(Reply.response(false, Reply.SESSION_FAILED, new JSONArray()));
		}
		if (!me.username.equals(r.get("username", ""))) {
			return Reply.json(Reply.response(false, "Username does not match the session.", new JSONArray()));
		}
		Profile profile = s.area(Profiles.class).of(s, me);
		JSONObject data1 = new JSONObject().put("first_name", orNull(me.firstname)).put("middle_name", orNull(profile.middlename))
				.put("last_name", orNull(me.lastname)).put("email_address", orNull(me.email)).put("password_salt", profile.salt);
		JSONObject data3 = new JSONObject().put("gender", orNull(me.gender)).put("birthdate", orNull(me.birthdate))
				.put("address_line_1", orNull(profile.address));
		JSONObject data4 = new JSONObject().put("user_sim_1", orNull(profile.sim1)).put("user_sim_2", orNull(profile.sim2))
				.put("user_description", orNull(profile.description)).put("user_interests", orNull(profile.interests))
				.put("user_occupation", orNull(profile.occupation)).put("user_relationship_status", orNull(profile.relationship))
				.put("user_education", orNull(profile.education));
		return Reply.json(response(true, "", new JSONObject().put("data1", data1).put("data3", data3).put("data4", data4)));
	}

	/**
	 * SESSION, VERSION, username, first_name, middle_name, last_name, sim1, sim2 (digits, or
	 * "null"), gender (M/F; "---" or "" for none), birthdate (y-m-d, unpadded; "--" for none),
	 * address_line_1, user_description, user_interests, user_occupation,
	 * user_relationship_status, user_education, avatar (Base64 JPEG; a file path or "" keeps the
	 * picture), current_password and new_password (both sha1(password_salt + app secret +
	 * password), both "" to keep the password) → response{status, message}.
	 */
	Reply editProfile(Request r, State s) throws JSONException {
		State.User me = s.userBySession(r.get("SESSION"));
		if (me == null) {
			return Reply.json(Reply.response(false, Reply.SESSION_FAILED, new JSONArray()));
		}
		if (!me.username.equals(r.get("username", ""))) {
			return Reply.json(Reply.response(false, "Username does not match the session.", new JSONArray()));
		}
		Profile profile = s.area(Profiles.class).of(s, me);
		String newPassword = r.get("new_password", "");
		if (newPassword.length() > 0) {
			String current = profile.saltedPassword != null ? profile.saltedPassword
					: Request.sha1(profile.salt + databank.getInstance().getSecret() + me.password);
			if (!current.equals(r.get("current_password", ""))) {
				return Reply.json(Reply.response(false, "The current password is not correct.", new JSONArray()));
			}
		}
		String sim1 = r.get("sim1", "null").replace("null", "");
		String sim2 = r.get("sim2", "null").replace("null", "");
		if (!sim1.matches("[0-9]*") || !sim2.matches("[0-9]*")) {
			return Reply.json(Reply.response(false, "Invalid mobile number.", new JSONArray()));
		}
		String birthdate = "";
		String[] ymd = r.get("birthdate", "").split("-", -1);
		if (!r.get("birthdate", "").matches("-*")) {
			try {
				birthdate = String.format("%04d-%02d-%02d", Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]), Integer.parseInt(ymd[2]));
			} catch (RuntimeException e) {
				return Reply.json(Reply.response(false, "Invalid birthdate.", new JSONArray()));
			}
		}
		byte[] avatar = decode(r.get("avatar", ""));
		if (avatar.length > 1 && avatar[0] == (byte) 0xFF && avatar[1] == (byte) 0xD8) {
			profile.avatar = s.area(ResourceEndpoints.Pictures.class).add(s, me.usercode, "", false, avatar).code;
		}
		if (newPassword.length() > 0) {
			profile.saltedPassword = newPassword;
		}
		me.firstname = r.get("first_name", me.firstname);
		profile.middlename = r.get("middle_name", profile.middlename);
		me.lastname = r.get("last_name", me.lastname);
		me.gender = r.get("gender", "").matches("[MF]") ? r.get("gender") : "";
		me.birthdate = birthdate;
		profile.sim1 = sim1;
		profile.sim2 = sim2;
		profile.address = r.get("address_line_1", profile.address);
		profile.description = r.get("user_description", profile.description);
		profile.interests = r.get("user_interests", profile.interests);
		profile.occupation = r.get("user_occupation", profile.occupation);
		profile.relationship = r.get("user_relationship_status", profile.relationship);
		profile.education = r.get("user_education", profile.education);
		return Reply.json(Reply.response(true, "Profile updated.", new JSONArray()));
	}
}
