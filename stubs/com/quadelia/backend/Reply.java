package com.quadelia.backend;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Part of the stand-in API server (see StandInBackend): one HTTP reply, and builders for the two
 * JSON shapes the app reads:
 * R-dialect {"Result":{"Successful":"true"/"false","Message","ErrorCode"}, ...} (or the same three
 * keys flat at the top level), and S-dialect {"response":{"status":"success"/"failed","message"},
 * "data":[...]}.
 */
public class Reply {

	// ErrorCode values. The app acts on 4 (register the device again), 5 (username taken), 7 and
	// 16 (session no longer valid), 8 (createsession: leave the stored login alone) and 14 (login
	// already registered: re-verify it); the others only carry the Message.
	public static final String OK = "0";
	public static final String MISSING = "1";
	public static final String BAD_LOGIN = "2";
	public static final String NOT_FOUND = "3";
	public static final String DEVICE_UNKNOWN = "4";
	public static final String USERNAME_TAKEN = "5";
	public static final String BAD_TOKEN = "6";
	public static final String SESSION_INVALID = "7";
	public static final String APP_NOT_SIGNED = "8";
	public static final String NOT_CONFIRMED = "9";
	public static final String OLD_VERSION = "10";
	public static final String LOGIN_TAKEN = "14";

	public static final String SESSION_FAILED = "Session validation failed";
	/** Message of a call made with an API version older than the server requires (Request.outdated). */
	public static final String INVALID_VERSION = "Invalid version";

	final int status;
	final String type;
	final byte[] body;

	private Reply(int status, String type, byte[] body) {
		this.status = status;
		this.type = type;
		this.body = body;
	}

	public static Reply json(JSONObject json) {
		return new Reply(200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
	}

	public static Reply text(int status, String text) {
		return new Reply(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
	}

	/** Raw bytes, e.g. an image with type "image/jpeg". */
	public static Reply bytes(byte[] body, String type) {
		return new Reply(200, type, body);
	}

	/** R-dialect: {"Result":{"Successful","Message","ErrorCode"}}; put further keys on it. */
	public static JSONObject result(boolean ok, String message, String errorCode) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("Result", flat(ok, message, errorCode));
		return json;
	}

	/** R-dialect keys at the top level: {"Successful","Message","ErrorCode"}. */
	public static JSONObject flat(boolean ok, String message, String errorCode) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("Successful", ok ? "true" : "false");
		json.put("Message", message);
		json.put("ErrorCode", errorCode);
		return json;
	}

	/** S-dialect: {"response":{"status","message"},"data":[...]}. */
	public static JSONObject response(boolean ok, String message, JSONArray data) throws JSONException {
		JSONObject response = new JSONObject();
		response.put("status", ok ? "success" : "failed");
		response.put("message", message);
		JSONObject json = new JSONObject();
		json.put("response", response);
		json.put("data", data);
		return json;
	}

	void send(HttpExchange exchange) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
	}
}
