package com.quadelia.services;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.quadelia.singletons.databank;
import com.quadelia.utilities.CircularLogManager;
import com.quadelia.utilities.Log;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads the log entries that CircularLogManager keeps to uploadlogentries.php, with the
 * parameters and data format of CustomExceptionHandler.reportToApi (one item per entry, its log
 * level and the csv line as message). Entries the server took leave the log file. Started from
 * UnknownNumberActivity.onPause; stops itself once the reply is in.
 */
public class ApiReportUploader extends Service {

	AsyncHttpClient reportclient = new AsyncHttpClient();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final CircularLogManager clm = new CircularLogManager(getApplication());
		// This is a snapshot of the lines at start. The same lines are later removed from the
		// file, so lines written in the meantime survive.
		final List<String> entries = new ArrayList<String>(clm.getLines());
		// With nothing to send the service stops at once instead of posting an empty list.
		if (entries.size() == 0) {
			stopSelf();
			return START_NOT_STICKY;
		}

		JSONArray items = new JSONArray();
		try {
			for (String entry : entries) {
				// csv: time, microtime, loglevel, type, filter, timestamp, message
				String[] fields = entry.split(",", 7);
				JSONObject item = new JSONObject();
				item.put("loglevel", fields.length > 2 ? fields[2] : "");
				// The whole csv line is sent as the message, not only its message field.
				item.put("message", entry);
				items.put(item);
			}
		} catch (JSONException e) {
			Log.e("reportToApi", "newapi.ApiReportUploader.JSONerror:" + e.getMessage());
		}

		SharedPreferences preferences = getSharedPreferences("settings", 0);
		// The hour in GMT enters the hash, so secrethash changes every hour on the hour.
		SimpleDateFormat dateFormatGmt = new SimpleDateFormat("yyyyMMddHH");
		dateFormatGmt.setTimeZone(TimeZone.getTimeZone("GMT"));
		String now = dateFormatGmt.format(new Date());
		databank utils = databank.getInstance(getApplication());
		// secrethash = sha1(now + sha1(appcode + appsecret)), the same form
		// VerificationService.tryEnter builds.
		String secrethash = utils.sha1Hash(now + utils.sha1Hash(utils.getAppCode() + utils.getAppSecret()));

		RequestParams rp = new RequestParams();
		rp.add("sessionid", preferences.getString("sessionid", ""));
		rp.add("devicecode", preferences.getString("devicecode", ""));
		rp.add("appcode", utils.getAppCode());
		rp.add("secrethash", secrethash);
		rp.add("majorapiversion", utils.getAPIMajorVersion());
		rp.add("minorapiversion", utils.getAPIMinorVersion());
		rp.add("tags", "");
		// The payload is {"items":[...]}, with one object per log entry.
		rp.add("data", "{\"items\":" + items.toString() + "}");

		// Timeout of 10 s.
		reportclient.setTimeout(10000);
		reportclient.post(utils.getApiURL() + "uploadlogentries.php", rp, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statuscode, Header[] headers, byte[] responseBodyBytes) {
				String response = databank.getInstance().Stringify(responseBodyBytes);
				Log.e("reportToApi", "newapi.ApiReportUploader.response.success:" + response);
				try {
					// Anything but Result.Successful equal to "true" (any case), or an unreadable
					// reply, keeps every entry in the file for a later run.
					if (!new JSONObject(response).getJSONObject("Result").getString("Successful").equalsIgnoreCase("true")) {
						return;
					}
				} catch (JSONException e) {
					return;
				}
				// Entries logged while the upload ran stay for the next one.
				List<String> rest = new ArrayList<String>(clm.getLines());
				// removeAll drops every copy of a sent line, so an identical line logged again
				// during the upload is removed too.
				rest.removeAll(entries);
				StringBuilder text = new StringBuilder();
				for (String line : rest) {
					text.append(line);
					text.append('\n');
				}
				try {
					// false means overwrite: the file is rewritten with only the remaining lines,
					// each ending in a newline.
					FileWriter out = new FileWriter(new File(clm.getFilePath(), clm.getFileName()), false);
					out.write(text.toString());
					out.close();
				} catch (IOException e) {
					Log.e("reportToApi", "newapi.ApiReportUploader.write:" + e.getMessage());
				}
			}

			@Override
			public void onFailure(int statuscode, Header[] headers, byte[] responseBodyBytes, Throwable error) {
				Log.e("reportToApi", "newapi.ApiReportUploader.response.failure:" + databank.getInstance().Stringify(responseBodyBytes));
			}

			@Override
			public void onFinish() {
				super.onFinish();
				// onFinish follows both success and failure, so the service stops once the request
				// ends either way.
				stopSelf();
			}
		});
		return START_NOT_STICKY;
	}
}
