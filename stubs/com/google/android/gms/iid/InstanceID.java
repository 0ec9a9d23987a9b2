package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Google Play services instance id class of the same name, which no package
 * registry serves. Only what the app uses: getInstance(Context) and getToken(...). A token is
 * made here (random) the first time one is asked for a sender and scope, and the same token is
 * returned for that pair afterwards, as the real client does until the token is refreshed.
 */
public class InstanceID {

	private static InstanceID instance;

	private final Map<String, String> tokens = new HashMap<String, String>();
	private final SecureRandom random = new SecureRandom();

	private InstanceID() {
	}

	public static synchronized InstanceID getInstance(Context context) {
		if (instance == null) {
			instance = new InstanceID();
		}
		return instance;
	}

	public synchronized String getToken(String authorizedEntity, String scope, Bundle extras) {
		String key = authorizedEntity + "|" + scope;
		String token = tokens.get(key);
		// Made locally, in memory only; the real client fetches tokens over the network.
		if (token == null) {
			StringBuilder sb = new StringBuilder();
			String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
			for (int i = 0; i < 64; i++) {
				sb.append(chars.charAt(random.nextInt(chars.length())));
			}
			token = sb.toString();
			tokens.put(key, token);
		}
		return token;
	}
}
