package com.quadelia.singletons;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.quadelia.app.ContactsTabsActivity;
import com.quadelia.app.R;
import com.quadelia.app.SplashActivity;
import com.quadelia.customclasses.OmtChip;
import com.quadelia.customclasses.OmtPayment;
import com.quadelia.database.LoginManager;
import com.quadelia.models.GroupModel;
import com.quadelia.models.OMTCountry;
import com.quadelia.models.contactModel;
import com.quadelia.services.NotificationService;
import com.quadelia.services.ResourceDownloader;
import com.quadelia.services.ResourceUploader;
import com.quadelia.utilities.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;

import cz.msebera.android.httpclient.Header;

/**
 * App-wide singleton: API settings, the state screens hand to each other (current contact, chip,
 * group, ...) and shared helpers.
 */
public class databank {

	/**
	 * Created when the class loads, so getInstance() never returns null; ctx stays null until
	 * getInstance(Context) is called with a non-null context.
	 */
	private static databank instance = new databank();

	/** Application context, kept from the first getInstance(Context) call that has one. */
	private Context ctx;

	// API settings
	private static final String API_URL_PROPERTY = "quadelia.api.url";
	private static final String DEFAULT_API_URL = "http://127.0.0.1:8642/";
	private static final String APP_CODE = "QDANDROID";
	private static final String APP_SECRET = "qdappsecret";
	private static final String API_MAJOR_VERSION = "1";
	private static final String API_MINOR_VERSION = "0";
	private static final String API_VERSION = "1.0";
	private static final String API_KEY = "qdapikey";
	private static final String API_ID = "qdapiid";
	private static final String SECRET = "qdsecret";

	/** Letter-tile circles, indexed by a contact's color. */
	public static int[] colors = new int[] { R.drawable.colorcircle0, R.drawable.colorcircle1,
			R.drawable.colorcircle2, R.drawable.colorcircle3, R.drawable.colorcircle4, R.drawable.colorcircle5,
			R.drawable.colorcircle6, R.drawable.colorcircle7, R.drawable.colorcircle8, R.drawable.colorcircle9,
			R.drawable.colorcircle10, R.drawable.colorcircle11, R.drawable.colorcircle12, R.drawable.colorcircle13,
			R.drawable.colorcircle14, R.drawable.colorcircle15, R.drawable.colorcircle16, R.drawable.colorcircle17,
			R.drawable.colorcircle18, R.drawable.colorcircle19 };

	/** "<item>"-joined user codes picked for a group. */
	public static String usercodes = "";
	public static ArrayList<contactModel> CONTACTSCACHE = new ArrayList<contactModel>();

	public AsyncHttpClient client = new AsyncHttpClient();
	public int imgWidth = 350;
	public int imgCoverWidth = 640;

	public GroupModel currentGroup;
	public OmtChip currentChip;
	public List<OmtChip> omtchips = new ArrayList<OmtChip>();
	public OmtPayment currentpayment;
	public OMTCountry currentCountry;
	public String currentChipName = "";
	public String currentChipCost = "";
	public String currentCurrencyCode = "";
	public String currentTopUpMethodCode = "";
	public int currentCPM;
	public List<contactModel> batchChips = new ArrayList<contactModel>();
	public String batchMessage = "";
	public Bitmap BITMAP_CACHE;
	public boolean inboxNoti = false;
	public boolean contactsNoti = false;
	public boolean requestsNoti = false;
	public boolean harvesterBusy = false;

	private contactModel currentContact;
	private String activeContact = "";
	private int position;
	private List<contactModel> contactsBackup = new ArrayList<contactModel>();

	private databank() {
	}

	public static databank getInstance() {
		return instance;
	}

	/**
	 * Field initialisers pass getApplication() before it is set, i.e. null; the stored context is
	 * then kept.
	 */
	public static databank getInstance(Context c) {
		if (c != null) {
			// Only the application context is kept, so this singleton never holds on to an
			// Activity that is passed in.
			instance.ctx = c.getApplicationContext();
		}
		return instance;
	}

	// ===== API settings =====

	public String getApiURL() {
		// The system property is read on every call, so setting it changes the URL for all later
		// requests. Callers append a file name directly, so the value must end with "/".
		return System.getProperty(API_URL_PROPERTY, DEFAULT_API_URL);
	}

	public String getMode() {
		return "IP";
	}

	public String getAppCode() {
		return APP_CODE;
	}

	public String getAppSecret() {
		return APP_SECRET;
	}

	public String getAPIMajorVersion() {
		return API_MAJOR_VERSION;
	}

	public String getAPIMinorVersion() {
		return API_MINOR_VERSION;
	}

	public String getAPIVersion() {
		return API_VERSION;
	}

	public String getApiKey() {
		return API_KEY;
	}

	public String getApiId() {
		return API_ID;
	}

	public String getSecret() {
		return SECRET;
	}

	public String getVersionCheckURL() {
		return getApiURL() + "version.php";
	}

	public String getAppVersion(Context c) {
		try {
			// Returns versionName for the app's own package; "" only when the package lookup
			// fails.
			return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	// ===== shared state =====

	public contactModel getCurrentContact() {
		return currentContact;
	}

	public void setCurrentContact(contactModel currentContact) {
		this.currentContact = currentContact;
	}

	public String getActiveContact() {
		return activeContact;
	}

	public void setActiveContact(String activeContact) {
		this.activeContact = activeContact;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public List<contactModel> getContactsBackup() {
		return contactsBackup;
	}

	public void setContactsBackup(List<contactModel> contactsBackup) {
		// The list reference is stored as given. getSearchedContacts returns this same list.
		this.contactsBackup = contactsBackup;
	}

	public List<contactModel> getSearchedContacts() {
		return contactsBackup;
	}

	// ===== session / device =====

	/**
	 * Gets a new server session with the stored credentials, as SplashActivity does at start.
	 * Some callers are background tasks: the request is made from the main thread.
	 */
	public void validateSession(final Activity activity) {
		// The request runs inside the posted Runnable. The Toasts in relogin's callbacks need a
		// Looper thread. next is null, so nothing runs afterwards.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				relogin(activity, null);
			}
		});
	}

	/**
	 * Posts the stored credentials to createsession.php. next (if any) is run from onFinish, so
	 * the caller moves on whether the request succeeds, is rejected or fails. SplashActivity and
	 * validateSession call it.
	 */
	public void relogin(final Context c, final Runnable next)
	{
		// Same "settings" file that registerDevice and getCountries use; mode 0 is private to the
		// app.
		final SharedPreferences preferences = c.getSharedPreferences("settings", 0);
		final SharedPreferences.Editor editor = preferences.edit();
		//1. GET STORED CREDENTIALS===========
			String usernameTxt = preferences.getString("userlogin", "");
		    String passwordTxt = preferences.getString("userpassword", "");
		//2. SETUP SECRETHASH===========
			Date date = new Date();
			//format of the date 
			SimpleDateFormat dateFormatGmt = new SimpleDateFormat("yyyyMMddHH");
			// The stamp is hour-granular and in GMT, so every device produces the same value
			// within one GMT hour whatever its own zone. Both hashes below embed it.
			dateFormatGmt.setTimeZone(TimeZone.getTimeZone("GMT"));
			final String now =dateFormatGmt.format(date);
			   
	        String appcode = databank.getInstance().getAppCode();
	        String appsecret = databank.getInstance().getAppSecret();
	        // secrethash = sha1(now + sha1(appcode + appsecret)). pass = sha1(now + sha1("MOBILE"
	        // + login + password)). The password field carries only this hash, never the stored
	        // password text.
	        String secrethash =  databank.getInstance().sha1Hash(now+databank.getInstance().sha1Hash(appcode+appsecret));
	        String pass = databank.getInstance().sha1Hash(now+databank.getInstance().sha1Hash("MOBILE"+usernameTxt+passwordTxt));
	        String targetURL = databank.getInstance().getApiURL().trim()+"createsession.php";
	        
	        RequestParams rp = new RequestParams();
	        rp.add("username", "");
			rp.add("loginprovider", "");
	        rp.add("login", usernameTxt.trim());
			rp.add("password", pass);
			// The devicecode value is written by registerDevice. Before a registration has
			// succeeded, "" is sent.
			rp.add("devicecode", preferences.getString("devicecode",""));
			rp.add("appcode", databank.getInstance().getAppCode());
			rp.add("secrethash", secrethash);
			rp.add("majorapiversion", databank.getInstance().getAPIMajorVersion());
			rp.add("minorapiversion", databank.getInstance().getAPIMinorVersion());
			rp.add("tags", "");
			
			Log.e("NEWAPI","NEWAPI.splash.relogin.RP:"+targetURL);
			
	      //do api object request
			AsyncHttpClient client = new AsyncHttpClient();  
	        client.post(targetURL, rp, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
			byte[] resp) {
			// called when response HTTP status is "200 OK"
			
			String response = databank.getInstance().Stringify(resp);
			Log.e("NEWAPI","NEWAPI.splash.relogin.response:"+statusCode);
			
			try{
			  String possibleaccesscodes ="";
				  JSONArray acArray = null;
				JSONObject json = new JSONObject(response);
		        try {
		        	// PossibleIncomingAccessCodes is optional. If it is absent,
		        	// possibleaccesscodes stays "" and is stored as "".
		        	possibleaccesscodes = json.getJSONArray("PossibleIncomingAccessCodes").toString();
		        	acArray = json.getJSONArray("PossibleIncomingAccessCodes");
	        		  
		         }catch(Exception e){}
		         
	    		// These keys are required. If any is missing, a JSONException is thrown, its
	    		// message is toasted, and nothing is stored.
	    		String status = json.getJSONObject("Result").getString("Successful");
	    		String message = json.getJSONObject("Result").getString("Message");
	    		String errorcode = json.getJSONObject("Result").getString("ErrorCode");  
	    		String sessionid = json.getString("SessionID");
	    		String topupurl = json.getString("TopupSKUURL");
	    		String servertimezone = json.getString("ServerTimeZone");
	    		
	    		Log.e("NEWAPI","NEWAPI.splash.relogin.servertimezone:"+servertimezone);
				Log.e("NEWAPI","NEWAPI.splash.relogin.topupurl:"+topupurl);
				
	    		// ErrorCode "8" skips both branches: nothing is written and nothing is cleared.
	    		// next() still runs from onFinish.
	    		if(!errorcode.equalsIgnoreCase("8"))
				{ 
	        		if(status.toString().equalsIgnoreCase("true"))
	        		{	        			
	        			editor.putString("possibleaccesscodes", possibleaccesscodes);
	        			editor.putString("sessionid", sessionid);	  
	        			editor.putString("servertimezone", servertimezone);							        			
	        			editor.putString("topupurl", topupurl);					        			
	        			editor.putString("referralcode", json.optString("ReferralCode"));
	        			// This first commit writes the session fields. The second commit below
	        			// adds sessionobject and lastrelogin with the same editor.
	        			editor.commit();
	        			
	        			
	        			editor.putString("sessionobject", response);
	        			// lastrelogin is written only on success, so a failed or rejected attempt
	        			// is retried on the next launch.
	        			editor.putLong("lastrelogin", (System.currentTimeMillis()/1000));
	        			
	        			editor.commit();
	        			
	        			
	        			LoginManager lm = new LoginManager(c);
	        			// These are the same stored credentials that were hashed for the request.
	        			lm.signIn(preferences.getString("userlogin", ""), preferences.getString("userpassword", ""));
	        			
	        		}
	        		else
	        		{
	        			// Rejection path: sign out, wipe application data, then wipe preferences.
	        			// On the next launch lastrelogin is 0 and the credentials are empty.
	        			Toast.makeText(c, "Authentication Error. API rejected user.", Toast.LENGTH_LONG).show();
		        		LoginManager lm = new LoginManager(c);
						lm.signout();
						try{
							// getInstance(c) sets ctx before it is used. A failure is only
							// toasted, so the preferences below are still cleared.
							databank.getInstance(c).clearApplicationData();
						}catch(Exception e){
							Toast.makeText(c, "clearApplicationData:"+e.getMessage(), Toast.LENGTH_LONG).show();
						}catch(Error ee){
							Toast.makeText(c, "clearApplicationData:"+ee.getMessage(), Toast.LENGTH_LONG).show();
						}
						
	        			// On commit the editor applies clear() before any puts, whatever the call
	        			// order. Afterwards the preferences hold only usercode = "".
	        			editor.putString("usercode", "");
						editor.clear();
						editor.commit();
	        		}
				}
	    		
	        	 
	         }  catch (JSONException e) 
			  {Toast.makeText(c, e.getMessage(), Toast.LENGTH_LONG).show();}
			}
			
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
			byte[] errorResponse, Throwable e) {
			// called when response HTTP status is "4XX" (eg. 401, 403, 404)
				String response = databank.getInstance().Stringify(errorResponse);
				// Failures are only logged. Preferences are untouched and onFinish still continues
				// to next().
				Log.e("NEWAPI","NEWAPI.splash.relogin.failure:"+response);
			 
			}
			
			@Override
			public void onFinish() {
			// This method is called once the HTTP request is completed.
				super.onFinish();
				Log.e("NEWAPI","NEWAPI.splash.relogin.onfinish:");
				// onFinish runs after either onSuccess or onFailure. On success the preferences
				// have already been committed by this point.
				if (next != null) {
					next.run();
				}
			}
	        });
	}

	/**
	 * Back to the main screen when the state a screen needs is gone.
	 */
	public void resetActivities(Activity activity) {
		Intent intent = new Intent(activity, ContactsTabsActivity.class);
		// If ContactsTabsActivity is already in the back stack, the activities above it are
		// finished. This activity is finished as well.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
		activity.finish();
	}

	public void registerDevice(Context c) {
		String appcode = getAppCode();

		String appsecret = getAppSecret();

		Date date = new Date();
		SimpleDateFormat dateFormatGmt = new SimpleDateFormat("yyyyMMddHH");
		dateFormatGmt.setTimeZone(TimeZone.getTimeZone("GMT"));
		String now = dateFormatGmt.format(date);

		Log.e("NEWAPI", "NEWAPI.now:" + now);

		DisplayMetrics displaymetrics = new DisplayMetrics();
		((WindowManager) c.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displaymetrics);

		WifiManager manager = (WifiManager) c.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = manager.getConnectionInfo();
		String address = info.getMacAddress();

		String secrethash = sha1Hash(now + sha1Hash(appcode + appsecret));

		String targetURL = getApiURL()
				.trim() + "registerdevice.php";
		RequestParams rp = new RequestParams();
		rp.add("appcode",
				getAppCode());
		rp.add("secrethash", secrethash);
		rp.add("operatingsystem", "Android");
		rp.add("model", Build.MANUFACTURER + " " + Build.MODEL);
		rp.add("version", "" + Build.VERSION.SDK_INT);
		rp.add("screenwidth", displaymetrics.heightPixels + "");
		rp.add("screenheight", "" + displaymetrics.widthPixels);
		rp.add("macaddress", address);
		rp.add("majorapiversion", getAPIMajorVersion());
		rp.add("minorapiversion", getAPIMinorVersion());
		rp.add("tags", "");

		// The editor is created now and committed later from the response callback.
		final SharedPreferences.Editor editor = c.getSharedPreferences("settings", 0).edit();
		client.post(targetURL, rp, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] errorResponse, Throwable e) {

				String content = Stringify(errorResponse);
				Log.e("NEWAPI", "NEWAPI.registerDevice.error:" + content);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] resp) {
				String content = Stringify(resp);
				Log.e("NEWAPI", "NEWAPI.registerDevice.success:" + content);

				JSONObject json;
				try {
					json = new JSONObject(content);
					String successful = json.getJSONObject("Result").getString(
							"Successful");
					if (successful.equalsIgnoreCase("true")) {
						Log.e("NEWAPI",
								"NEWAPI.registerDevice.Successfule.deviceCode:"
										+ json.getString("DeviceCode"));
						// devicecode is written only when Successful is "true". Otherwise any
						// earlier value stays as it was.
						editor.putString("devicecode",
								json.getString("DeviceCode"));
						editor.commit();
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}

			}
		});
	}

	/**
	 * Starts the services a signed-in app runs; registrationActivity after a sign-in and the main
	 * screen on each start call it.
	 */
	public void startServices(Context c) {
		Log.e("[SERVICES]", "[SERVICES] NS Starting");
		Intent intent = new Intent(c, NotificationService.class);
		// Starting a service that is already running delivers another onStartCommand to the same
		// instance, so calling this on every start does not create a second copy.
		c.startService(intent);

		Intent intentd = new Intent(c, ResourceDownloader.class);
		c.startService(intentd);

		Intent intentu = new Intent(c, ResourceUploader.class);
		c.startService(intentu);
	}

	/**
	 * Posts getcountries.php (PasaTxtToActivity, and the main screen on each start). A reply the
	 * server reports successful is kept in "countries" for every screen that lists countries;
	 * handler (if any) then gets the reply as well.
	 */
	public void getCountries(Context c, AsyncHttpClient client, final AsyncHttpResponseHandler handler)
	{
		final SharedPreferences preferences = c.getSharedPreferences("settings", 0);
		String appcode = getAppCode();
		String appsecret = getAppSecret();
		Date date = new Date();
		// The hash changes every hour: the GMT time to the hour, e.g. "2024010112", is prefixed to
		// sha1(appcode+appsecret) and hashed again, so client and server clocks must agree on the
		// current GMT hour.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHH");
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		String now = dateFormat.format(date);
		String secrethash = sha1Hash(now+sha1Hash(appcode+appsecret));
			
		String targetURL = getApiURL().trim() + "getcountries.php";
		
		RequestParams rp = new RequestParams();
		rp.add("devicecode", preferences.getString("devicecode", ""));
		rp.add("appcode", getAppCode());
		rp.add("secrethash", secrethash);	
		rp.add("majorapiversion", getAPIMajorVersion());
		rp.add("minorapiversion", getAPIMinorVersion());
		rp.add("tags", "");

		client.post(targetURL, rp, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] resp) {
				String content = Stringify(resp);
				try {
					// The raw response is cached in preferences only when the server reports success.
					if (new JSONObject(content).getJSONObject("Result").getString("Successful").equalsIgnoreCase("true")) {
						preferences.edit().putString("countries", content).commit();
					}
				} catch (JSONException e) {
					Log.e("NEWAPI", "NEWAPI.getCountries.JSONerror:" + e.getMessage());
				}
				if (handler != null) {
					// commit() has already returned, so a handler that reads "countries" sees the
					// new reply.
					handler.onSuccess(statusCode, headers, resp);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
				if (handler != null) {
					handler.onFailure(statusCode, headers, errorResponse, e);
				}
			}

			@Override
			public void onFinish() {
				super.onFinish();
				if (handler != null) {
					// The caller's onFinish is called after its onSuccess or onFailure, in the
					// same order as this handler.
					handler.onFinish();
				}
			}
		});
	}

	/**
	 * Deletes everything in the app's data directory except lib.
	 */
	public void clearApplicationData() {
	    // Requires an earlier getInstance(Context) call with a non-null context, because ctx is
	    // dereferenced here.
	    File cache = ctx.getCacheDir();
	    // The parent of the cache directory is the app's data directory, so every sibling of cache
	    // is removed as well, including shared_prefs and databases.
	    File appDir = new File(cache.getParent());
	    if(appDir.exists()){
	        String[] children = appDir.list();
	        for(String s : children){
	            if(!s.equals("lib")){
	                deleteDir(new File(appDir, s));
	                Log.e("CLEARDATA", "CLEARDATA File /data/data/APP_PACKAGE/" + s +" DELETED *******************");
	            }
	        }
	    }
	}

	/**
	 * Deletes depth-first and stops at the first child that fails, returning false. Plain files go
	 * straight to delete().
	 */
	public static boolean deleteDir(File dir) {
	    if (dir != null && dir.isDirectory()) {
	        String[] children = dir.list();
	        for (int i = 0; i < children.length; i++) {
	            // Children are deleted first, because File.delete() removes a directory only when
	            // it is empty.
	            boolean success = deleteDir(new File(dir, children[i]));
	            if (!success) {
	                return false;
	            }
	        }
	    }
	    return dir.delete();
	}

	// ===== helpers =====

	/** Response body as text; failure callbacks may pass null. */
	public String Stringify(byte[] input)
    {
    	if (input != null)
    		return new String(input);
    	else
    		return "No Response";
    }

	// HASH WITH SHA1 FOR SECURE ACCESS
	public String sha1Hash(String toHash) {
		String hash = null;
		try {
			// SHA-1 gives 20 bytes, which become 40 hex characters.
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
		// Lower-cased because the inner hashes are fed into the outer ones as text. The server has
		// to produce the same lower-case strings for secrethash and pass to match.
		return hash.toLowerCase();
	}

	/**
	 * A phone number in "+63" plus its last 10 digits (Philippine form, as the app builds it when
	 * sending). Numbers with another "+" country code, short codes and non-numbers (emails,
	 * sender names) keep their own form, without spaces or dashes for numbers.
	 */
	public String normalizeNumber(Context c, String number) {
		// Example: "0917 123-4567" becomes "09171234567" (11 digits), and the last 10 digits give
		// "+639171234567". "+63 917 123 4567" gives the same result.
		String clean = number.replaceAll("[\\s\\-().]", "");
		if (!clean.matches("\\+?[0-9]+")) {
			// Anything that is not all digits after cleaning is returned exactly as given, spaces
			// included.
			return number;
		}
		// "+1 555 0100" is returned as "+15550100". Fewer than 10 digits, e.g. "2910", is returned
		// cleaned.
		if ((clean.startsWith("+") && !clean.startsWith("+63")) || clean.length() < 10) {
			return clean;
		}
		// Keeping only the last 10 digits drops a leading "0", "63" or "+63".
		return "+63" + clean.substring(clean.length() - 10);
	}

	/**
	 * normalizeNumber for each number of a ";"-separated list; null gives "".
	 */
	public String normalizePHNumber(Context c, String numbers) {
		if (numbers == null) {
			return "";
		}
		// split drops trailing empty entries, so "a;b;" yields two entries. An empty middle entry
		// stays "", because "" fails the digit match and is returned as is.
		String[] parts = numbers.split(";");
		String rtn = "";
		for (int i = 0; i < parts.length; i++) {
			rtn += (i > 0 ? ";" : "") + normalizeNumber(c, parts[i]);
		}
		return rtn;
	}

	public static String removeLastChar(String str) {
		// An empty string is returned unchanged; a null str throws NullPointerException.
		return str.isEmpty() ? str : str.substring(0, str.length() - 1);
	}

	/** value rounded half-up to the given number of decimal places, as text. */
	public String roundOffToDecPlaces(String decimalPlaces, float value) {
		// Float.toString gives the short decimal form, so 2.675f becomes "2.675" and rounds to
		// "2.68" with decimalPlaces "2". A BigDecimal built from the float itself would hold
		// 2.67499995... and round to "2.67". decimalPlaces must parse as an int.
		return new BigDecimal(Float.toString(value)).setScale(Integer.parseInt(decimalPlaces), RoundingMode.HALF_UP).toString();
	}

	/** The same word always gets the same index into colors. */
	public static int getWordColor(String word) {
		if (word == null) {
			return 0;
		}
		// The mask clears the sign bit, so a negative hashCode still gives an index in
		// 0..colors.length-1, that is 0..19. Math.abs would stay negative for Integer.MIN_VALUE.
		return (word.hashCode() & 0x7fffffff) % colors.length;
	}

	public String getNextRandomColor() {
		// Returns the index as text, "0" to "19".
		return "" + new Random().nextInt(colors.length);
	}

	public static Bitmap drawableToBitmap(Drawable drawable) {
		if (drawable instanceof BitmapDrawable) {
			// No new Bitmap is created on this path.
			return ((BitmapDrawable) drawable).getBitmap();
		}
		// Drawables without an intrinsic size report -1; those are drawn into a 1x1 bitmap.
		int width = Math.max(drawable.getIntrinsicWidth(), 1);
		int height = Math.max(drawable.getIntrinsicHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * Turns a second-based timestamp into "Yesterday <time>", "Today <time>" or "<Month> <day>,
	 * <year> <time>". Null, empty, blank, "na" and "null" all become "". The literal "Sending.."
	 * passes through unchanged so pending bubbles keep their label.
	 */
	public String convertoToReadTimeReadable(String date) {
		if (date == null) {

			date = "";
		} else if (date != null && date.length() == 0) {
			date = "";
		} else if (date == null) {
			date = "";
		} else if (date.toLowerCase().equalsIgnoreCase("na")) {
			date = "";
		} else if (date.toLowerCase().equalsIgnoreCase("null")) {
			date = "";
		} else if (date != null && date.length() > 0 && date.trim().equalsIgnoreCase("")) {

			date = "";

		} else if (date.equalsIgnoreCase("Sending..")) {


		} else {


			String daytime = convertoToDayTime(date);
			Log.e("CONVERTO", "CONVERTO:" + date);
			Log.e("CONVERTO", "CONVERTO:" + daytime);

			Calendar c1 = Calendar.getInstance();
			// c1 is shifted back one day so it stands for yesterday. The yesterday check runs
			// before the today check.
			c1.add(Calendar.DAY_OF_YEAR, -1);

			Calendar ct = Calendar.getInstance();

			Calendar c2 = Calendar.getInstance();

			// This parse sits outside any try, so a non-numeric value that got past the checks
			// above throws NumberFormatException out of this method.
			c2.setTimeInMillis(Long.parseLong(date) * 1000);
			// YEAR and DAY_OF_YEAR are compared together. Because c1 was moved with add(), a 1
			// January "now" correctly matches 31 December of the year before.
			if (c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR)) {


				// its yesterday
				date = "Yesterday " + daytime;
			} else if (ct.get(Calendar.YEAR) == c2.get(Calendar.YEAR) && ct.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR)) {

				// its today.

				date = "Today " + daytime;
			} else {
				String year, day;
				Calendar cal = Calendar.getInstance();
				try {
					cal.setTimeInMillis(Long.parseLong(date) * 1000);
				} catch (Exception E) {

					return "";
				}
				Log.e("CONVERTING TIMESTAMP:", date);
				int hour = cal.get(Calendar.HOUR_OF_DAY);
				// A full month name in the device's default locale, e.g. "March".
				SimpleDateFormat month_date = new SimpleDateFormat("MMMMMMMMM");
				String month_name = month_date.format(cal.getTime());
				year = "" + cal.get(Calendar.YEAR);
				day = "" + cal.get(Calendar.DAY_OF_MONTH);

				if (cal.get(Calendar.HOUR_OF_DAY) > 11) {

				}
				if (cal.get(Calendar.HOUR_OF_DAY) > 12) {
					hour = cal.get(Calendar.HOUR_OF_DAY) - 12;
				}


				// The 12-hour hour value computed above is not used. The time part comes from
				// convertoToDayTime instead.
				date = month_name + " " + day + ", " + year + " " + daytime;
			}
		}
		return date;
	}

	private String convertoToDayTime(String date)
	{
		Calendar cal = Calendar.getInstance();

		// date must be numeric seconds, or this throws NumberFormatException.
		cal.setTimeInMillis(Long.parseLong(date) * 1000);

		String meridian = "am";
		// Hours 0 to 11 keep their value with "am". Hour 12 stays 12 with "pm". Hours 13 to 23
		// lose 12 with "pm", so 14:07 prints as "2:07pm" and 00:05 as "0:05am".
		int hour = cal.get(Calendar.HOUR_OF_DAY);

		if (cal.get(Calendar.HOUR_OF_DAY) > 11)
		{
			meridian = "pm";
		}

		if (cal.get(Calendar.HOUR_OF_DAY) > 12)
		{
			hour = cal.get(Calendar.HOUR_OF_DAY) - 12;
		}

		String minute = "";
		// Minutes below 10 are zero-padded, so 9 prints as "09".
		if (cal.get(Calendar.MINUTE) < 10)
		{
			minute = "0" + cal.get(Calendar.MINUTE);
		}
		else
		{
			minute = "" + cal.get(Calendar.MINUTE);
		}

		String s = hour + ":" + minute +  meridian;

		return s;
	}
}
