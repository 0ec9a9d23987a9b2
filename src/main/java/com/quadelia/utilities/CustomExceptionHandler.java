/*
 * Installs as an uncaught-exception handler that records a crash before handing it on. It prints
 * the stack trace, and when localPath is set it writes the trace to external storage and to the
 * app data directory. When url is set it posts the trace to a log-upload endpoint and waits on a
 * latch until the request finishes or 10 seconds pass. The saved previous default handler then
 * gets the crash, so the platform's usual crash handling still runs.
 */
package com.quadelia.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.quadelia.singletons.databank;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {
	private Thread.UncaughtExceptionHandler defaultUEH;

	private String localPath;

	private String url;
	AsyncHttpClient crashclient = new AsyncHttpClient();
	private volatile CountDownLatch reportDone;

	private Context ctx;
	CircularLogManager clm;

	/*
	 * if localPath is null, the stack trace is not written to files
	 */
	public CustomExceptionHandler(String localPath, String url, Context ctx) {
		this.localPath = localPath;
		this.url = url;
		// The handler that was the default at construction time is kept, so that every crash is
		// passed on after reporting.
		this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
		this.ctx = ctx;
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		Long tsLong = System.currentTimeMillis() / 1000;
		String timestamp = tsLong.toString();

		Writer result = new StringWriter();
		PrintWriter printWriter = new PrintWriter(result);
		e.printStackTrace(printWriter);
		String stacktrace = result.toString();
		Log.e("CRASHREPORT", "CRASHREPORT:" + stacktrace.replace("\n", "<br>"));

		printWriter.close();
		// The file name is the crash time in seconds, so each crash gets its own trace file.
		String filename = timestamp + ".txt";

		if (localPath != null) {
			writeToFileInternal(stacktrace, filename);
			writeToFile(stacktrace, filename);

		}
		if (url != null) {
			// A fresh latch for each crash. The response callback counts it down, which releases
			// the waiting crashed thread.
			reportDone = new CountDownLatch(1);
			reportToApi(stacktrace);
			try {
				// Bounded by the request's own timeout, so a report that never finishes cannot
				// keep the crashed process alive.
				reportDone.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException ie) {
				Thread.currentThread().interrupt();
			}
		}
		defaultUEH.uncaughtException(t, e);
	}

	private void writeToFileInternal(String stacktrace, String filename) {


	}

	/**
	 * Writes the trace twice on external storage: once under the timestamped name and once as
	 * omtstack.txt, which each crash overwrites. A third copy goes to the app data directory. The
	 * separate try blocks ensure that a storage failure does not stop the internal copy.
	 */
	private void writeToFile(String currentStacktrace, String filename) {

		try {
			Log.e("WRITE TRYING", "WRITE TRYING: " + "/sdcard");
			FileWriter out;
			out = new FileWriter(new File("/sdcard", filename));
			out.write(currentStacktrace);
			out.close();

			out = new FileWriter(new File("/sdcard", "omtstack.txt"));
			out.write(currentStacktrace);
			out.close();

		} catch (IOException e) {
			Log.e("WRITE ERROR", "WRITE ERROR: " + e.getMessage());
		}

		try {
			FileWriter outInternal;

			outInternal = new FileWriter(new File(ctx.getApplicationInfo().dataDir, "omtstack.txt"));
			outInternal.write(currentStacktrace);
			outInternal.close();

		} catch (IOException e) {
			Log.e("WRITE ERROR", "WRITE ERROR INTERNAL: " + e.getMessage());
		}


	}

	private void reportToApi(String message) {
		String targetURL = databank.getInstance().getApiURL() + "uploadlogentries.php";
		SharedPreferences preferences = ctx.getSharedPreferences("settings", 0);
		SharedPreferences.Editor editor = preferences.edit();
		Date date = new Date();
		// The hash input includes the current GMT hour as yyyyMMddHH, so the secret hash changes
		// every hour.
		SimpleDateFormat dateFormatGmt = new SimpleDateFormat("yyyyMMddHH");
		dateFormatGmt.setTimeZone(TimeZone.getTimeZone("GMT"));

		String now = dateFormatGmt.format(date);
		String appcode = databank.getInstance(ctx).getAppCode();
		String appsecret = databank.getInstance(ctx).getAppSecret();
		// Computes the inner SHA-1 of app code plus secret, then hashes the hour string prefixed
		// to that digest.
		String secrethash = sha1Hash(now + sha1Hash(appcode + appsecret));

		RequestParams rp = new RequestParams();
		rp.add("sessionid", preferences.getString("sessionid", ""));
		rp.add("devicecode", preferences.getString("devicecode", ""));
		rp.add("appcode", databank.getInstance().getAppCode());
		rp.add("secrethash", secrethash);
		rp.add("majorapiversion", databank.getInstance(ctx).getAPIMajorVersion());
		rp.add("minorapiversion", databank.getInstance(ctx).getAPIMinorVersion());
		rp.add("tags", "");


		// Sends a single log item at level 2. JSONObject.quote escapes the message, and newlines
		// are flattened first.
		String value = "{\"items\":[{\"loglevel\":\"2\",\"message\":" + JSONObject.quote(message.replace("\n", " ")) + "}]}";

		rp.add("data", value);
		Log.e("reportToApi", "newapi.reportToApi.start");
		Log.e("reportToApi", "newapi.reportToApi.params");
		crashclient.setTimeout(10000);

		// The crashing thread may have no Looper (or a dead one), so the reply is handled on the
		// request's own pool thread.
		crashclient.post(targetURL, rp, new AsyncHttpResponseHandler(true) {

			@Override
			public void onFinish() {
				super.onFinish();
				Log.e("reportToApi", "newapi.reportToApi.onFinish():");
				// onFinish runs after both success and failure, so the waiting thread is released
				// either way.
				if (reportDone != null) {
					reportDone.countDown();
				}
			}

			@Override
			public void onStart() {
				super.onStart();
				Log.e("reportToApi", "newapi.reportToApi.onStart():");
			}

			@Override
			public void onSuccess(int statuscode, Header[] headers, byte[] responseBodyBytes) {
				String response = databank.getInstance().Stringify(responseBodyBytes).replace("\n", "");
				Log.e("reportToApi", "newapi.reportToApi.response.success:" + response);


			}

			@Override
			public void onFailure(int statuscode, Header[] headers, byte[] responseBodyBytes, Throwable error) {
				String response = databank.getInstance().Stringify(responseBodyBytes).replace("\n", "");
				Log.e("reportToApi", "newapi.reportToApi.response.failure:" + response);
			}
		});
	}

	/**
	 * Returns the SHA-1 digest as 40 lowercase hex characters, with two per byte: the bytes are
	 * formatted in uppercase and then lowercased.
	 */
	String sha1Hash(String toHash) {
		String hash = null;
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-1");
			byte[] bytes = toHash.getBytes("UTF-8");
			digest.update(bytes, 0, bytes.length);
			bytes = digest.digest();

			StringBuilder sb = new StringBuilder();
			for (byte b : bytes) {
				sb.append(String.format("%02X", b));
			}
			hash = sb.toString();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return hash.toLowerCase();
	}

	public void makeToast(String msg) {
		// Messages that mention "session" or "system", in any letter case, are suppressed, and no
		// toast is shown for them.
		if (msg.toLowerCase().contains("session") || msg.toLowerCase().contains("system")) {

		} else {
			Toast tost = Toast.makeText(ctx, msg, Toast.LENGTH_LONG);
			tost.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER, 0, 0);
			tost.show();
		}

	}

}
