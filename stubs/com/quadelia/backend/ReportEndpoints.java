package com.quadelia.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Part of the stand-in API server (see StandInBackend): uploadlogentries.php, which keeps the
 * log entries and crash reports the app sends (CustomExceptionHandler, ApiReportUploader) in
 * LogEntries.
 */
public class ReportEndpoints implements StandInBackend.EndpointGroup {

	public static class LogEntry {
		public String devicecode;
		/** usercode of the session's user, or "" when the session is unknown. */
		public String usercode;
		public String loglevel;
		public String message;
	}

	public static class LogEntries {
		public final List<LogEntry> entries = new ArrayList<LogEntry>();

		public synchronized List<LogEntry> all() {
			return new ArrayList<LogEntry>(entries);
		}
	}

	@Override
	public void register(StandInBackend backend) {
		backend.on("/uploadlogentries.php", this::uploadLogEntries);
	}

	/**
	 * sessionid, devicecode, appcode, secrethash, majorapiversion, minorapiversion, data =
	 * {"items":[{"loglevel","message"}]} → the entries kept.
	 */
	Reply uploadLogEntries(Request r, State s) throws JSONException {
		if (!r.appSigned()) {
			return Reply.json(Reply.result(false, "Application not recognized.", Reply.APP_NOT_SIGNED));
		}
		JSONArray items;
		try {
			items = new JSONObject(r.get("data", "")).getJSONArray("items");
		} catch (JSONException e) {
			return Reply.json(Reply.result(false, "No log entries received.", Reply.MISSING));
		}
		State.User user = s.userBySession(r.get("sessionid"));
		List<LogEntry> kept = new ArrayList<LogEntry>();
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.optJSONObject(i);
			if (item == null || !item.has("message")) {
				return Reply.json(Reply.result(false, "Log entry " + (i + 1) + " has no message.", Reply.MISSING));
			}
			LogEntry entry = new LogEntry();
			entry.devicecode = r.get("devicecode", "");
			entry.usercode = user == null ? "" : user.usercode;
			entry.loglevel = item.optString("loglevel", "");
			entry.message = item.getString("message");
			kept.add(entry);
		}
		LogEntries log = s.area(LogEntries.class);
		synchronized (log) {
			log.entries.addAll(kept);
		}
		return Reply.json(Reply.result(true, kept.size() + " log entries saved.", Reply.OK));
	}
}
