package com.quadelia.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.quadelia.database.LoginManager;
import com.quadelia.singletons.databank;
import com.quadelia.utilities.Log;

import cz.msebera.android.httpclient.Header;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Verification session of a sign-up, started by registrationActivity.startVerification with the
 * registration values (extras rp*) and stopped by the verification screens. It writes
 * "verificationstart", then serves the screens' broadcasts:
 * OMT.SUBMIT.TOKEN {token} → confirmuserlogin.php → OMT.SUBMIT.TOKEN.RESULT {message: "OK" or the
 * server's message}; OMT.SUBMIT.TRYENTER → createsession.php with the registered login → login
 * prefs and LoginManager.signIn → OMT.LOGIN.DONE, else OMT.LOGIN.FAILED (refused) or
 * OMT.LOGIN.TIMEDOUT (no answer). A code pushed as com.quadelia.app.herotoken {TOKEN} is handed
 * on as OMT.LOGIN.TOKEN {token}; OMT.AUTOSMS.TIMEDOUT is sent when the wait for it runs out.
 */
public class VerificationService extends Service {

	/** Wait for the code to arrive by itself, in ms (the resend delay of VerificationWebViewActivity). */
	int AUTOSMS_TIMEOUT = 120000;

	SharedPreferences preferences;
	SharedPreferences.Editor editor;
	AsyncHttpClient clientToken = new AsyncHttpClient();
	AsyncHttpClient clientLogin = new AsyncHttpClient();
	BroadcastReceiver submitreceiver;
	/**
	 * Created along with the service on its thread, so the timeout runs there.
	 */
	Handler timeoutHandler = new Handler();
	Runnable timeoutRunnable;

	String rpUsername = "";
	String rpLoginprovider = "";
	String rpLogin = "";
	String rpPassword = "";
	String rpDeviceCode = "";
	String rpMajorApiVersion = "";
	String rpMinorApiVersion = "";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		preferences = getSharedPreferences("settings", 0);
		editor = preferences.edit();

		// One receiver takes all three actions; onDestroy unregisters it.
		IntentFilter filter = new IntentFilter();
		filter.addAction("OMT.SUBMIT.TOKEN");
		filter.addAction("OMT.SUBMIT.TRYENTER");
		filter.addAction("com.quadelia.app.herotoken");
		submitreceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				Log.e("NEWAPI", "NEWAPI.VerificationService.received:" + action);
				if (action.equalsIgnoreCase("OMT.SUBMIT.TOKEN")) {
					submitToken(intent.getStringExtra("token"));
				}
				if (action.equalsIgnoreCase("OMT.SUBMIT.TRYENTER")) {
					tryEnter();
				}
				if (action.equalsIgnoreCase("com.quadelia.app.herotoken")) {
					// The pushed extra TOKEN is passed on to the screens as token.
					Intent token = new Intent("OMT.LOGIN.TOKEN");
					token.putExtra("token", intent.getStringExtra("TOKEN"));
					send(token);
				}
			}
		};
		// From API 33 a receiver must say whether it is exported. RECEIVER_NOT_EXPORTED lets in
		// only this app's broadcasts, which send() provides by setting the package.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(submitreceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(submitreceiver, filter);
		}

		timeoutRunnable = new Runnable() {
			@Override
			public void run() {
				send(new Intent("OMT.AUTOSMS.TIMEDOUT"));
			}
		};
	}

	/** A redelivered start (after the process was killed) keeps the first "verificationstart". */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A repeated start overwrites all registration values with the new intent's, and a missing
		// extra becomes null.
		rpUsername = intent.getStringExtra("rpUsername");
		rpLoginprovider = intent.getStringExtra("rpLoginprovider");
		rpLogin = intent.getStringExtra("rpLogin");
		rpPassword = intent.getStringExtra("rpPassword");
		rpDeviceCode = intent.getStringExtra("rpDeviceCode");
		rpMajorApiVersion = intent.getStringExtra("rpMajorApiVersion");
		rpMinorApiVersion = intent.getStringExtra("rpMinorApiVersion");
		Log.e("NEWAPI", "NEWAPI.VerificationService.started:" + intent.getStringExtra("mode") + ":" + rpLogin);

		if ((flags & START_FLAG_REDELIVERY) == 0) {
			// Stored as the decimal text of System.currentTimeMillis.
			editor.putString("verificationstart", "" + System.currentTimeMillis());
			editor.commit();
		}
		// Removing before posting makes a repeated start restart the 120 s wait instead of queuing
		// a second timeout.
		timeoutHandler.removeCallbacks(timeoutRunnable);
		timeoutHandler.postDelayed(timeoutRunnable, AUTOSMS_TIMEOUT);
		// Redelivery brings the rp values back if the process is killed during verification.
		return START_REDELIVER_INTENT;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling the pending timeout and requests keeps callbacks from broadcasting after the
		// service is gone.
		timeoutHandler.removeCallbacks(timeoutRunnable);
		clientToken.cancelAllRequests(true);
		clientLogin.cancelAllRequests(true);
		// Unregistering can throw if the receiver is not registered; the error is ignored.
		try {
			unregisterReceiver(submitreceiver);
		} catch (Exception e) {
		}
	}

	/** In-app broadcast: the screens' receivers are not exported. */
	private void send(Intent intent) {
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}

	private void sendTokenResult(String message) {
		Intent result = new Intent("OMT.SUBMIT.TOKEN.RESULT");
		result.putExtra("message", message);
		send(result);
	}

	/** Same request as registrationActivity.submitToken, for the registered login. */
	private void submitToken(String token) {
		String targetURL = databank.getInstance(getApplication()).getApiURL() + "confirmuserlogin.php";

		RequestParams rp = new RequestParams();
		rp.add("username", rpUsername);
		rp.add("loginprovider", rpLoginprovider);
		rp.add("login", rpLogin);
		// Unlike tryEnter, this request sends no password, device code or secret hash.
		rp.add("confirmationtoken", token);
		rp.add("majorapiversion", rpMajorApiVersion);
		rp.add("minorapiversion", rpMinorApiVersion);
		rp.add("tags", "");

		clientToken.post(targetURL, rp, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
				Log.e("NEWAPI", "NEWAPI.VerificationService.submitToken.failure:" + databank.getInstance().Stringify(errorResponse));
				// Every outcome sends exactly one OMT.SUBMIT.TOKEN.RESULT, so the screen always
				// gets an answer.
				sendTokenResult("Network error.");
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] resp) {
				String response = databank.getInstance().Stringify(resp);
				Log.e("NEWAPI", "NEWAPI.VerificationService.submitToken.response:" + response);
				try {
					JSONObject json = new JSONObject(response);
					// Here Successful sits at the top level, while createsession.php nests it
					// under Result.
					if (json.getString("Successful").equalsIgnoreCase("true")) {
						// A confirmed code ends the auto-SMS wait, so OMT.AUTOSMS.TIMEDOUT is not
						// sent afterwards.
						timeoutHandler.removeCallbacks(timeoutRunnable);
						sendTokenResult("OK");
					} else {
						sendTokenResult(json.getString("Message"));
					}
				} catch (JSONException e) {
					sendTokenResult("Response Error: There was a problem verifying your number.");
				}
			}
		});
	}

	/**
	 * Logs in with the registered login the way SplashActivity.relogin does, and keeps what that
	 * stores, plus the credentials it reads and the user code.
	 */
	private void tryEnter() {
		databank dbk = databank.getInstance(getApplication());
		SimpleDateFormat dateFormatGmt = new SimpleDateFormat("yyyyMMddHH");
		dateFormatGmt.setTimeZone(TimeZone.getTimeZone("GMT"));
		// The hour in GMT enters both hashes, so they change every hour on the hour.
		String now = dateFormatGmt.format(new Date());

		RequestParams rp = new RequestParams();
		rp.add("username", "");
		rp.add("loginprovider", "");
		// Only this field is trimmed. The password hash below and the stored userlogin use rpLogin
		// as given.
		rp.add("login", rpLogin.trim());
		// password = sha1(now + sha1("MOBILE" + login + password)); rpPassword itself is not sent
		// in the request.
		rp.add("password", dbk.sha1Hash(now + dbk.sha1Hash("MOBILE" + rpLogin + rpPassword)));
		rp.add("devicecode", rpDeviceCode);
		rp.add("appcode", dbk.getAppCode());
		rp.add("secrethash", dbk.sha1Hash(now + dbk.sha1Hash(dbk.getAppCode() + dbk.getAppSecret())));
		rp.add("majorapiversion", rpMajorApiVersion);
		rp.add("minorapiversion", rpMinorApiVersion);
		rp.add("tags", "");

		clientLogin.post(dbk.getApiURL().trim() + "createsession.php", rp, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
				Log.e("NEWAPI", "NEWAPI.VerificationService.tryEnter.failure:" + databank.getInstance().Stringify(errorResponse));
				// Any failure, including a non-2xx reply, is reported as timed out rather than
				// refused.
				send(new Intent("OMT.LOGIN.TIMEDOUT"));
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] resp) {
				String response = databank.getInstance().Stringify(resp);
				Log.e("NEWAPI", "NEWAPI.VerificationService.tryEnter.response:" + response);
				try {
					JSONObject json = new JSONObject(response);
					// A refusal does not stop the service, so the screen can send TRYENTER again.
					if (!json.getJSONObject("Result").getString("Successful").equalsIgnoreCase("true")) {
						send(new Intent("OMT.LOGIN.FAILED"));
						return;
					}
					// Optional: absent codes are stored as "".
					JSONArray codes = json.optJSONArray("PossibleIncomingAccessCodes");
					editor.putString("possibleaccesscodes", codes == null ? "" : codes.toString());
					// getString throws if SessionID, ServerTimeZone, TopupSKUURL or UserCode is
					// missing. That path ends in OMT.LOGIN.FAILED with nothing committed.
					editor.putString("sessionid", json.getString("SessionID"));
					editor.putString("servertimezone", json.getString("ServerTimeZone"));
					editor.putString("topupurl", json.getString("TopupSKUURL"));
					editor.putString("referralcode", json.optString("ReferralCode"));
					editor.putString("sessionobject", response);
					// lastrelogin is in seconds, unlike verificationstart, which is in
					// milliseconds.
					editor.putLong("lastrelogin", (System.currentTimeMillis() / 1000));
					editor.putString("usercode", json.getString("UserCode"));
					editor.putString("userlogin", rpLogin);
					editor.putString("userpassword", rpPassword);
					// Prefs are committed before signIn and the DONE broadcast, so a screen
					// reacting to DONE finds the session stored.
					editor.commit();

					LoginManager lm = new LoginManager(getApplication());
					lm.init();
					lm.signIn(rpLogin, rpPassword);

					send(new Intent("OMT.LOGIN.DONE"));
					// Success is the only path where the service stops itself; otherwise the
					// screens stop it.
					stopSelf();
				} catch (JSONException e) {
					Log.e("NEWAPI", "NEWAPI.VerificationService.tryEnter.JSONerror:" + e.getMessage());
					send(new Intent("OMT.LOGIN.FAILED"));
				}
			}
		});
	}
}
