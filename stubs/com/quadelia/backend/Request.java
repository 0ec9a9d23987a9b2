package com.quadelia.backend;

import com.quadelia.singletons.databank;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Part of the stand-in API server (see StandInBackend): one HTTP request, with the parameters of
 * its query string and of its application/x-www-form-urlencoded body (as loopj's RequestParams
 * sends them; a key may repeat), plus the checks several endpoints share.
 */
public class Request {

	public final String method;
	public final String path;
	/** The part of the path after a "/"-ended registered path ("" for an exact match). */
	public final String rest;
	/** The base URL the server is reached at, ending in "/". */
	public final String baseUrl;
	public final Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();

	private Request(String method, String path, String rest, String baseUrl) {
		this.method = method;
		this.path = path;
		this.rest = rest;
		this.baseUrl = baseUrl;
	}

	static Request read(HttpExchange exchange, String registered, String baseUrl) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Request request = new Request(exchange.getRequestMethod(), path, path.substring(registered.length()), baseUrl);
		request.parse(exchange.getRequestURI().getRawQuery());
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; ) {
			body.write(buffer, 0, n);
		}
		request.parse(new String(body.toByteArray(), StandardCharsets.UTF_8));
		return request;
	}

	private void parse(String form) {
		if (form == null || form.length() == 0) {
			return;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			List<String> values = params.get(key);
			if (values == null) {
				values = new ArrayList<String>();
				params.put(key, values);
			}
			values.add(value);
		}
	}

	/** First value of the parameter, or null when it was not sent. */
	public String get(String key) {
		List<String> values = params.get(key);
		return values == null ? null : values.get(0);
	}

	/** First value of the parameter, or def when it was not sent. */
	public String get(String key, String def) {
		String value = get(key);
		return value == null ? def : value;
	}

	/** Every value sent for the parameter (empty when none). */
	public List<String> all(String key) {
		List<String> values = params.get(key);
		return values == null ? new ArrayList<String>() : values;
	}

	/** The "/"-separated parts of rest, e.g. sender and receiver of a REST-style call. */
	public String[] restParts() {
		return rest.length() == 0 ? new String[0] : rest.split("/");
	}

	/**
	 * The API version the call is made with: VERSION, else majorapiversion.minorapiversion, else
	 * the version the session it names (sessionid or SESSION) was opened with; null when none.
	 */
	public String apiVersion(State s) {
		if (get("VERSION") != null) {
			return get("VERSION");
		}
		if (get("majorapiversion") != null) {
			return get("majorapiversion") + "." + get("minorapiversion", "0");
		}
		return s.sessionVersions.get(get("sessionid", get("SESSION", "")));
	}

	/**
	 * True when the call's API version is older than State.requiredApiVersion, compared part by
	 * part as numbers ("1.9" is older than "1.10"); a call that tells no version is not.
	 */
	public boolean outdated(State s) {
		String version = apiVersion(s);
		String[] need = s.requiredApiVersion.split("\\.");
		String[] have = version == null ? need : version.split("\\.");
		for (int i = 0; i < need.length; i++) {
			int diff = (i < have.length ? Integer.parseInt(have[i]) : 0) - Integer.parseInt(need[i]);
			if (diff != 0) {
				return diff < 0;
			}
		}
		return false;
	}

	/**
	 * True when appcode is the app's and secrethash = sha1(GMT "yyyyMMddHH" + sha1(appcode +
	 * appsecret)), the way the app signs its calls. The code and secret are the app's own
	 * (databank).
	 */
	public boolean appSigned() {
		String appcode = databank.getInstance().getAppCode();
		return appcode.equals(get("appcode")) && hourHash(get("secrethash"), appcode + databank.getInstance().getAppSecret());
	}

	/**
	 * True when given = sha1(stamp + sha1(inner)) with stamp the GMT hour "yyyyMMddHH" now or one
	 * hour back (a call signed just before the hour turns).
	 */
	public static boolean hourHash(String given, String inner) {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHH");
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		Date now = new Date();
		String innerHash = sha1(inner);
		return given != null && (given.equals(sha1(format.format(now) + innerHash))
				|| given.equals(sha1(format.format(new Date(now.getTime() - 3600000L)) + innerHash)));
	}

	/** Lower-case hex SHA-1 of the UTF-8 bytes, as the app computes it. */
	public static String sha1(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
