package com.quadelia.backend;

import com.quadelia.singletons.databank;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in API server (see StandInBackend): everything it knows, in memory. The
 * server runs one request at a time while holding this object's lock; a test that reads or
 * changes the state while the app runs does it through the synchronized methods, or inside
 * synchronized (state) { ... }.
 *
 * Areas keep their own data in a class of their own, reached with area(TheirState.class) (one
 * instance per class, made on first use), so that adding an area does not change this file.
 */
public class State {

	public static class User {
		public String usercode;
		public String username;
		/** The mobile number, as the app sends it in "login". */
		public String login;
		public String password;
		/** Password asked for by a registration of a login that exists; in force once confirmed. */
		public String pendingPassword;
		public String firstname = "";
		public String lastname = "";
		public String email = "";
		public String gender = "";
		public String birthdate = "";
		public String publicProfile = "true";
		public String devicecode = "";
		/** Code sent for confirming the login; null when none is pending. */
		public String confirmationToken;
		public boolean confirmed;
		/** The code this user hands others to enter as invite (promo) code. */
		public String referralCode;
		public boolean passwordResetAsked;
	}

	public static class Device {
		public String devicecode;
		public String operatingsystem;
		public String model;
		public String version;
		public String screenwidth;
		public String screenheight;
		public String macaddress;
	}

	public static class MobileNetwork {
		public String countryCode;
		public List<String> prefixes = new ArrayList<String>();
		public String mtSmsCost;
	}

	public static class Referral {
		public String promocode;
		public String referrerUsercode;
		public String mobilenumber;
		public String channel;
	}

	/** usercode -> user */
	public final Map<String, User> users = new LinkedHashMap<String, User>();
	/** sessionid -> usercode */
	public final Map<String, String> sessions = new HashMap<String, String>();
	/** sessionid -> API version ("major.minor") the app opened it with; none when it said none. */
	public final Map<String, String> sessionVersions = new HashMap<String, String>();
	/** Calls made with an older API version are answered "Invalid version" (Request.outdated). */
	public String requiredApiVersion = databank.getInstance().getAPIVersion();
	/** devicecode -> device */
	public final Map<String, Device> devices = new LinkedHashMap<String, Device>();
	/** inviting usercode -> logins invited */
	public final Map<String, List<String>> invites = new HashMap<String, List<String>>();
	public final List<Referral> referrals = new ArrayList<Referral>();
	/** Networks sent in the session object (MobileNetworks); the cost per message by prefix. */
	public final List<MobileNetwork> networks = new ArrayList<MobileNetwork>();
	/** Senders incoming codes may come from (PossibleIncomingAccessCodes). */
	public final List<String> accessCodes = new ArrayList<String>();
	/** Where confirmation codes are sent from (ConfirmationTokenSource). */
	public String confirmationTokenSource = "SMS";
	/** Country dialing code put in front of a national number ("09...") by normalize.php. */
	public String dialingCode = "63";

	private final Map<Class<?>, Object> areas = new HashMap<Class<?>, Object>();
	private final SecureRandom random = new SecureRandom();
	private int nextUser = 100001;
	private int nextDevice = 1;

	public State() {
		MobileNetwork network = new MobileNetwork();
		network.countryCode = "PHL";
		network.prefixes.add("639");
		network.mtSmsCost = "10";
		networks.add(network);
	}

	/** The data object of an area (a class with a no-argument constructor), made on first use. */
	public synchronized <T> T area(Class<T> type) {
		Object data = areas.get(type);
		if (data == null) {
			try {
				data = type.getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
			areas.put(type, data);
		}
		return type.cast(data);
	}

	/** A new user with this login and password, not yet confirmed, with a confirmation code pending. */
	public synchronized User addUser(String login, String password, String firstname, String lastname) {
		User user = new User();
		user.usercode = String.valueOf(nextUser++);
		user.username = login;
		user.login = login;
		user.password = password;
		user.firstname = firstname;
		user.lastname = lastname;
		user.confirmationToken = digits(6);
		user.referralCode = letters(6);
		users.put(user.usercode, user);
		return user;
	}

	public synchronized Device addDevice() {
		Device device = new Device();
		device.devicecode = "D" + (nextDevice++) + letters(8);
		devices.put(device.devicecode, device);
		return device;
	}

	/** Opens a session for the user, made with this API version (or null); returns its id. */
	public synchronized String addSession(User user, String apiVersion) {
		String sessionid = letters(32);
		sessions.put(sessionid, user.usercode);
		if (apiVersion != null) {
			sessionVersions.put(sessionid, apiVersion);
		}
		return sessionid;
	}

	public synchronized User userByLogin(String login) {
		for (User user : users.values()) {
			if (user.login.equals(login)) {
				return user;
			}
		}
		return null;
	}

	public synchronized User userByUsername(String username) {
		for (User user : users.values()) {
			if (user.username.equals(username)) {
				return user;
			}
		}
		return null;
	}

	/** The user the session belongs to, or null for an unknown (or missing) session id. */
	public synchronized User userBySession(String sessionid) {
		String usercode = sessionid == null ? null : sessions.get(sessionid);
		return usercode == null ? null : users.get(usercode);
	}

	/** The confirmation code waiting for this login (what the SMS would carry), or null. */
	public synchronized String pendingCode(String login) {
		User user = userByLogin(login);
		return user == null ? null : user.confirmationToken;
	}

	/** A new code of n decimal digits. */
	public synchronized String digits(int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) {
			sb.append((char) ('0' + random.nextInt(10)));
		}
		return sb.toString();
	}

	/** A new code of n upper-case letters and digits. */
	public synchronized String letters(int n) {
		String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) {
			sb.append(chars.charAt(random.nextInt(chars.length())));
		}
		return sb.toString();
	}
}
