package com.quadelia.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * Part of the stand-in API server (see StandInBackend): the account calls - device
 * registration, number normalizing, sign-up, login confirmation, re-verification, sessions,
 * invites and referrals, password reset - with the parameters the app sends and the reply keys
 * it reads (registrationActivity, VerificationService, SplashActivity, InviteListActivity,
 * ResetPasswordActivity, MobileVerificationActivity).
 */
public class AccountEndpoints implements StandInBackend.EndpointGroup {

	@Override
	public void register(StandInBackend backend) {
		backend.on("/registerdevice.php", this::registerDevice);
		backend.on("/normalize.php", this::normalize);
		backend.on("/registerusername.php", this::registerUsername);
		backend.on("/confirmuserlogin.php", this::confirmUserLogin);
		backend.on("/resetloginpassword.php", this::resetLoginPassword);
		backend.on("/createsession.php", this::createSession);
		backend.on("/recordsignupreferral.php", this::recordSignupReferral);
		backend.on("/setregistrationinvites.php", this::setRegistrationInvites);
		backend.on("/users/reset_password/and/", this::resetPassword);
	}

	/** appcode, secrethash, operatingsystem, model, version, screenwidth, screenheight, macaddress → DeviceCode. */
	Reply registerDevice(Request r, State s) throws JSONException {
		if (!r.appSigned()) {
			return Reply.json(Reply.result(false, "Application not recognized.", Reply.APP_NOT_SIGNED));
		}
		State.Device device = s.addDevice();
		device.operatingsystem = r.get("operatingsystem", "");
		device.model = r.get("model", "");
		device.version = r.get("version", "");
		device.screenwidth = r.get("screenwidth", "");
		device.screenheight = r.get("screenheight", "");
		device.macaddress = r.get("macaddress", "");
		JSONObject json = Reply.result(true, "Device registered.", Reply.OK);
		json.put("DeviceCode", device.devicecode);
		return Reply.json(json);
	}

	/** number → MobileNumber in international form without "+" ("09…" takes the dialing code). */
	Reply normalize(Request r, State s) throws JSONException {
		String number = r.get("number", "").replaceAll("[\\s().-]", "");
		if (number.startsWith("+")) {
			number = number.substring(1);
		} else if (number.startsWith("0")) {
			number = s.dialingCode + number.substring(1);
		}
		if (!number.matches("[0-9]{10,15}")) {
			return Reply.json(Reply.result(false, "Invalid mobile number.", Reply.MISSING));
		}
		JSONObject json = Reply.result(true, "", Reply.OK);
		json.put("MobileNumber", number);
		return Reply.json(json);
	}

	/**
	 * username, login, password, devicecode, public, appcode, secrethash, firstname, lastname,
	 * gender, birthdate → a new unconfirmed user with a confirmation code pending
	 * (ConfirmationTokenSource tells where it is sent from). A login that exists gets
	 * ErrorCode 14; the password sent is kept and takes effect when the login is confirmed
	 * again (resetloginpassword.php, then confirmuserlogin.php).
	 */
	Reply registerUsername(Request r, State s) throws JSONException {
		String login = r.get("login", "");
		String username = r.get("username", login);
		State.User existing = s.userByLogin(login);
		if (!r.appSigned()) {
			return Reply.json(Reply.result(false, "Application not recognized.", Reply.APP_NOT_SIGNED));
		}
		if (!s.devices.containsKey(r.get("devicecode", ""))) {
			return Reply.json(Reply.result(false, "Unknown device.", Reply.DEVICE_UNKNOWN));
		}
		if (login.length() == 0 || r.get("password", "").length() == 0) {
			return Reply.json(Reply.result(false, "Mobile number and password are required.", Reply.MISSING));
		}
		if (existing != null) {
			existing.pendingPassword = r.get("password");
			return Reply.json(Reply.result(false, "Mobile number already registered.", Reply.LOGIN_TAKEN));
		}
		if (s.userByUsername(username) != null) {
			return Reply.json(Reply.result(false, "Username already taken.", Reply.USERNAME_TAKEN));
		}
		State.User user = s.addUser(login, r.get("password"), r.get("firstname", ""), r.get("lastname", ""));
		user.username = username;
		user.devicecode = r.get("devicecode");
		user.publicProfile = r.get("public", "true");
		user.gender = r.get("gender", "");
		user.birthdate = r.get("birthdate", "");
		JSONObject json = Reply.result(true, "Confirmation code sent.", Reply.OK);
		json.put("ConfirmationTokenSource", s.confirmationTokenSource);
		return Reply.json(json);
	}

	/** login (or username), confirmationtoken → flat Successful/Message; confirms the login. */
	Reply confirmUserLogin(Request r, State s) throws JSONException {
		State.User user = s.userByLogin(r.get("login", ""));
		if (user == null) {
			user = s.userByUsername(r.get("username", ""));
		}
		if (user == null) {
			return Reply.json(Reply.flat(false, "Mobile number not registered.", Reply.NOT_FOUND));
		}
		if (user.confirmationToken == null || !user.confirmationToken.equals(r.get("confirmationtoken"))) {
			return Reply.json(Reply.flat(false, "Invalid confirmation code.", Reply.BAD_TOKEN));
		}
		user.confirmed = true;
		user.confirmationToken = null;
		if (user.pendingPassword != null) {
			user.password = user.pendingPassword;
			user.pendingPassword = null;
		}
		return Reply.json(Reply.flat(true, "Mobile number confirmed.", Reply.OK));
	}

	/** login, devicecode, appcode, secrethash → a new confirmation code for a registered login. */
	Reply resetLoginPassword(Request r, State s) throws JSONException {
		State.User user = s.userByLogin(r.get("login", ""));
		if (!r.appSigned()) {
			return Reply.json(Reply.result(false, "Application not recognized.", Reply.APP_NOT_SIGNED));
		}
		if (!s.devices.containsKey(r.get("devicecode", ""))) {
			return Reply.json(Reply.result(false, "Unknown device.", Reply.DEVICE_UNKNOWN));
		}
		if (user == null) {
			return Reply.json(Reply.result(false, "Mobile number not registered.", Reply.NOT_FOUND));
		}
		user.confirmationToken = s.digits(6);
		user.devicecode = r.get("devicecode");
		return Reply.json(Reply.result(true, "Confirmation code sent.", Reply.OK));
	}

	/**
	 * login, password = sha1(hour + sha1("MOBILE" + login + password)), devicecode, appcode,
	 * secrethash, majorapiversion, minorapiversion → SessionID (kept with the API version it was
	 * opened with) and the session object (UserCode, UserName, ReferralCode, MobileNetworks,
	 * PossibleIncomingAccessCodes). SessionID, TopupSKUURL and ServerTimeZone are always sent,
	 * since the app reads them before it looks at Successful.
	 */
	Reply createSession(Request r, State s) throws JSONException {
		String login = r.get("login", "").trim();
		State.User user = s.userByLogin(login);
		JSONObject json;
		String sessionid = "";
		if (!r.appSigned()) {
			json = Reply.result(false, "Application not recognized.", Reply.APP_NOT_SIGNED);
		} else if (!s.devices.containsKey(r.get("devicecode", ""))) {
			json = Reply.result(false, "Unknown device.", Reply.DEVICE_UNKNOWN);
		} else if (user == null || !Request.hourHash(r.get("password"), "MOBILE" + login + user.password)) {
			json = Reply.result(false, "Invalid login or password.", Reply.BAD_LOGIN);
		} else if (!user.confirmed) {
			json = Reply.result(false, "Mobile number not yet confirmed.", Reply.NOT_CONFIRMED);
		} else {
			user.devicecode = r.get("devicecode");
			sessionid = s.addSession(user, r.apiVersion(s));
			json = Reply.result(true, "Session created.", Reply.OK);
			json.put("UserCode", user.usercode);
			json.put("UserName", user.username);
			json.put("ReferralCode", user.referralCode);
			JSONArray networks = new JSONArray();
			for (State.MobileNetwork network : s.networks) {
				JSONObject n = new JSONObject();
				n.put("CountryCode", network.countryCode);
				n.put("Prefixes", new JSONArray(network.prefixes));
				n.put("MTSMSCost", network.mtSmsCost);
				networks.put(n);
			}
			json.put("MobileNetworks", networks);
			json.put("PossibleIncomingAccessCodes", new JSONArray(s.accessCodes));
		}
		json.put("SessionID", sessionid);
		json.put("TopupSKUURL", r.baseUrl + "topupskus.php");
		json.put("ServerTimeZone", TimeZone.getDefault().getID());
		return Reply.json(json);
	}

	/** promocode (another user's referral code), mobilenumber, channel → flat Successful/Message. */
	Reply recordSignupReferral(Request r, State s) throws JSONException {
		String promocode = r.get("promocode", "");
		String mobilenumber = r.get("mobilenumber", "");
		State.User referrer = null;
		for (State.User user : s.users.values()) {
			if (promocode.equalsIgnoreCase(user.referralCode)) {
				referrer = user;
			}
		}
		if (referrer == null) {
			return Reply.json(Reply.flat(false, "Invalid invite code.", Reply.NOT_FOUND));
		}
		boolean used = s.userByLogin(mobilenumber) != null;
		for (State.Referral referral : s.referrals) {
			used = used || referral.mobilenumber.equals(mobilenumber);
		}
		if (used) {
			return Reply.json(Reply.flat(false, "An invite code was already used for this number.", Reply.LOGIN_TAKEN));
		}
		State.Referral referral = new State.Referral();
		referral.promocode = referrer.referralCode;
		referral.referrerUsercode = referrer.usercode;
		referral.mobilenumber = mobilenumber;
		referral.channel = r.get("channel", "");
		s.referrals.add(referral);
		return Reply.json(Reply.flat(true, "Invite code accepted.", Reply.OK));
	}

	/** sessionid, mobilenumbers = [{"login":…},…] → flat Successful/Message/ErrorCode; records the invites. */
	Reply setRegistrationInvites(Request r, State s) throws JSONException {
		State.User user = s.userBySession(r.get("sessionid"));
		if (user == null) {
			return Reply.json(Reply.flat(false, Reply.SESSION_FAILED, Reply.SESSION_INVALID));
		}
		JSONArray numbers;
		try {
			numbers = new JSONArray(r.get("mobilenumbers", ""));
		} catch (JSONException e) {
			return Reply.json(Reply.flat(false, "No mobile numbers given.", Reply.MISSING));
		}
		List<String> invited = s.invites.get(user.usercode);
		if (invited == null) {
			invited = new ArrayList<String>();
			s.invites.put(user.usercode, invited);
		}
		for (int i = 0; i < numbers.length(); i++) {
			String login = numbers.getJSONObject(i).optString("login", "");
			if (login.length() > 0 && !invited.contains(login)) {
				invited.add(login);
			}
		}
		return Reply.json(Reply.flat(true, numbers.length() + " invite(s) recorded.", Reply.OK));
	}

	/**
	 * users/reset_password/and/: VERSION, EMAIL → S-dialect status/message. EMAIL is a user's
	 * email address, or the mobile number (login) that MobileVerificationActivity sends in it.
	 */
	Reply resetPassword(Request r, State s) throws JSONException {
		String email = r.get("EMAIL", "");
		if (email.length() == 0) {
			return Reply.json(Reply.response(false, "Email address required.", new JSONArray()));
		}
		for (State.User user : s.users.values()) {
			if (email.equalsIgnoreCase(user.email) || email.equals(user.login)) {
				user.passwordResetAsked = true;
				return Reply.json(Reply.response(true, "Password reset instructions were sent to " + email + ".", new JSONArray()));
			}
		}
		return Reply.json(Reply.response(false, "Email address not registered.", new JSONArray()));
	}
}
