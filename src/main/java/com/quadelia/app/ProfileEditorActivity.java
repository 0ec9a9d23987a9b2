/*
 * Shows and edits the signed-in user's profile, keeping the fields in step between the server, the
 * SharedPreferences file "settings" and the form views. onCreate calls redraw() to fill the form
 * from cached preferences, then getProfile() fetches the profile, caches it under my_* keys and
 * calls redraw() again. pushUpdate() saves in a chain: a picked photo is uploaded first, then a
 * new password, then the profile fields, and a profile save ends by calling getProfile() to
 * reload. Static my_* strings and static view references are the working state shared by all of
 * these methods and callbacks. The gallery and camera results go through a scale, EXIF-rotate and
 * square-crop pipeline into a Base64 JPEG held in my_photo until upload.
 */
package com.quadelia.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.Base64;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewConfiguration;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.quadelia.database.DownloadDatabase;
import com.quadelia.database.LoginManager;
import com.quadelia.database.SessionManager;
import com.quadelia.singletons.databank;
import com.quadelia.utilities.Log;
import com.quadelia.utilities.RoundedAvatarDrawable;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileEditorActivity extends Activity {
	/**
	 * Set to "gallery" or "camera" just before a picker is started; onActivityResult branches on
	 * this instead of on the request code.
	 */
	static String mode = "";

	/**
	 * Four separate clients, one per request kind: clientProfile loads the profile, client posts
	 * field updates, clientPassword changes the password, clientAvatar uploads the photo.
	 */
	AsyncHttpClient clientProfile = new AsyncHttpClient();
	AsyncHttpClient client = new AsyncHttpClient();

	/**
	 * Holds the session id, usercode, avatar resource code, the public flag and the cached profile
	 * fields under my_* keys, plus year, month and day stored as strings; redraw() reads only from
	 * here.
	 */
	SharedPreferences preferences;
	Editor editor;

	databank utils = databank.getInstance(getApplication());

	AsyncHttpClient clientPassword = new AsyncHttpClient();
	AsyncHttpClient clientAvatar = new AsyncHttpClient();

	static Button getCamera, getPhoto;
	Dialog avatarupdatedialog;

	/**
	 * Static view references, looked up again on every redraw() call.
	 */
	static TextView username, email, sim1, address, settingslink,
			completename;
	static EditText firstname, middlename, lastname, password, newpassword,
			confirmpassword, sim2, birthday, description, work, hobby, school;
	static RadioGroup gender;
	static RadioButton radiomale, radiofemale;
	static ImageView photo;
	static Button reset;
	static Uri imageUri;
	static Context ctx;
	static Spinner status;

	/**
	 * Working copy of the profile fields: filled from preferences in redraw(), from the server in
	 * getProfile() and from the views in pushUpdate().
	 */
	static String my_firstname = "";
	static String my_middlename = "";
	static String my_lastname = "";
	static String my_username = "";
	static String my_email = "";
	static String my_password = "";
	static String my_newpassword = "";
	static String my_confirmpassword = "";
	static String my_sim1 = "";
	static String my_sim2 = "";
	static String my_birthday = "";
	static String my_gender = "M";
	static String my_address = "";
	static String my_school = "";
	static String my_work = "";
	static String my_description = "";
	static String my_hobby = "";
	static String my_status = "3";
	static String my_photo = "";

	/**
	 * Seed values for the birthday picker; month is kept as 1-12, not 0-11.
	 */
	int year = 2015;
	int day = 1;
	int month = 1;
	/**
	 * Snapshot of first name, last name, gender, birthday and pending photo, taken at the end of
	 * redraw() and compared in onDestroy.
	 */
	String profileconcat = "";

	protected void onResume() {
		super.onResume();
	}

	/**
	 * Saves automatically on leave: the current form is concatenated the same way as the redraw()
	 * snapshot and, if they differ, pushUpdate() runs even though the activity is being destroyed.
	 */
	protected void onDestroy() {
		super.onDestroy();
		// Gender is read back from the radio buttons here, so "-" means neither button is checked;
		// pushUpdate() sends "-" as an empty gender.
		if (radiomale.isChecked()) {
			my_gender = "M";
		} else if (radiofemale.isChecked()) {
			my_gender = "F";
		} else {
			my_gender = "-";
		}
		// Local variable shadowing the field; the comparison ignores case, so changing only the
		// letter case of a name does not trigger a save.
		String profileconcat = firstname.getText().toString()
				+ lastname.getText().toString() + my_gender
				+ birthday.getText().toString() + my_photo;

		// pushUpdate() does not read its View argument; a new View only satisfies the
		// click-handler signature.
		if (!this.profileconcat.equalsIgnoreCase(profileconcat))
			this.pushUpdate(new View(this));

	}

	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ctx = this;
		// One editor is shared by every callback; each commit() writes the preferences
		// synchronously.
		preferences = getSharedPreferences("settings", MODE_PRIVATE);
		editor = preferences.edit();
		Boolean hasPermanentMenuKey = true;
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			hasPermanentMenuKey = config.hasPermanentMenuKey();
		} catch (NoSuchMethodError e) {
		}

		// Must come before setContentView, or Android throws when the window feature is requested
		// afterwards.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.profileeditorlayout);
		ImageView back = (ImageView) findViewById(R.id.androidback);
		back.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// Order matters: cached values appear at once, then the network result replaces them when
		// getProfile() calls redraw() again.
		redraw();
		getProfile();

	}

	/**
	 * Posts sessionid, usercode and empty tags; on success caches the profile in preferences,
	 * broadcasts a profile update and redraws the form.
	 */
	private void getProfile() {
		LoginManager lm = new LoginManager(this);
		lm.init();
		RequestParams rp = new RequestParams();
		rp.add("sessionid", preferences.getString("sessionid", ""));
		rp.add("usercode", preferences.getString("usercode", ""));
		rp.add("tags", "");

		String targetURL;
		// In "IP" mode each request goes to its own script; otherwise every request goes to
		// handshake.php with the same parameters.
		if (databank.getInstance(getApplication()).getMode()
				.equalsIgnoreCase("IP"))
			targetURL = databank.getInstance(getApplication()).getApiURL()
					.trim() + "getprofile.php";
		else
			targetURL = databank.getInstance(getApplication()).getApiURL()
					.trim() + "handshake.php";

		clientProfile.post(targetURL, rp, new AsyncHttpResponseHandler() {

			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse,
					Throwable error) {
				String content = utils.Stringify(errorResponse);
				Log.e("NEWAPI", "NEWAPI.getProfile.failure:" + content);
			}

			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				String content = utils.Stringify(response);
				Log.e("NEWAPI", "NEWAPI.getProfile.response:" + content);
				SessionManager sm = new SessionManager(ProfileEditorActivity.this);
				try {
					JSONObject json = new JSONObject(content);
					JSONObject main = json;
					// The value is not checked; this only makes a reply without Result.Successful
					// throw, sending control to the catch below so nothing is cached.
					json.getJSONObject("Result").getString("Successful");
					// org.json returns the text "null" for a JSON null, so these checks leave the
					// previous value in place when the server has none.
					if(main.getJSONObject("Profile").getString("FirstName").trim().equalsIgnoreCase("null")==false)
						firstname.setText(main.getJSONObject("Profile").getString("FirstName"));
					if(main.getJSONObject("Profile").getString("LastName").trim().equalsIgnoreCase("null")==false)
						lastname.setText(main.getJSONObject("Profile").getString("LastName"));

					// Built from the field text, so a name the server returned as null keeps
					// whatever the field showed before.
					completename.setText(firstname.getText() + " " + lastname.getText());
				
					
					
					if(main.getJSONObject("Profile").getString("UserName").trim().equalsIgnoreCase("null")==false){
						editor.putString("myusername", main.getJSONObject("Profile").getString("UserName"));
						editor.commit();
					}
					if(main.getJSONObject("Profile").getString("FirstName").trim().equalsIgnoreCase("null")==false)
						my_firstname = main.getJSONObject("Profile").getString("FirstName");
					if(main.getJSONObject("Profile").getString("LastName").trim().equalsIgnoreCase("null")==false)
						my_lastname = main.getJSONObject("Profile").getString("LastName");
					if(main.getJSONObject("Profile").getString("Gender").trim().equalsIgnoreCase("null")==false)
						my_gender = main.getJSONObject("Profile").getString("Gender");

					// Expects "yyyy-MM-dd". Example: "1990-03-05" splits to 1990, 03, 05 and
					// becomes "March 05, 1990" in the default locale, with year 1990, month 3 and
					// day 5. Any parse or index failure clears my_birthday instead.
					if (!main.getJSONObject("Profile").getString("Birthdate").trim().equalsIgnoreCase("null")) {
						try{
							String[] bd = main.getJSONObject("Profile")
								.getString("Birthdate").split("-");
							if (main.getJSONObject("Profile").getString("Birthdate").equalsIgnoreCase("1970-01-01") == true) {

							}
							// Produces the "MMMM dd, yyyy" form that pushUpdate() parses back, and
							// that the date picker writes.
							my_birthday = new DateFormatSymbols().getMonths()[Integer
								.parseInt(bd[1]) - 1]
								+ " "
								+ bd[2]
								+ ", "
								+ bd[0];
							
							year = Integer.parseInt(bd[0]);
							month = Integer.parseInt(bd[1]);
							day = Integer.parseInt(bd[2]);
							
						} catch (Exception e) {
							my_birthday = "";	
						}
						
					}

					// getJSONArray throws if Logins is absent, which aborts the whole parse into
					// the outer catch.
					if (main.getJSONObject("Profile").getJSONArray("Logins")
							.length() > 0) {
						my_sim1 = getMobileNumbers(main.getJSONObject(
								"Profile").getJSONArray("Logins"));
					}

					if (main.getJSONObject("Profile")
							.getString("AvatarResourceCode").equalsIgnoreCase("null")==false) {
						// The avatar code is kept only when present; redraw() uses it to find the
						// cached image file and pushUpdate() sends it back.
						editor.putString("avatar", main
								.getJSONObject("Profile").getString(
										"AvatarResourceCode"));
						editor.commit();
					}
					// Stored as text and sent back unchanged as "public" by pushUpdate(), which
					// falls back to "true" when it was never stored.
					editor.putString("public", main.getJSONObject("Profile")
							.getString("IsProfilePublic"));
					editor.commit();

					// Registers the avatar resource code with the download database.
					DownloadDatabase dbase = new DownloadDatabase(getApplication());
					dbase.init();
					dbase.add(preferences.getString("avatar", ""), 1,
							"private");

					Log.e("GETPROFILE",
							"GETPROFILE.field.get.status:" + my_status);
					// AND in the editor fields..
					editor.putString("my_firstname", my_firstname);
					editor.putString("my_middlename", my_middlename);
					editor.putString("my_lastname", my_lastname);

					editor.putString("my_sim1", my_sim1);
					editor.putString("my_sim2", my_sim2);

					editor.putString("my_gender", my_gender);
					editor.putString("my_birthday", my_birthday);
					editor.putString("year", "" + year);
					editor.putString("month", "" + month);
					editor.putString("day", "" + day);

					editor.putString("my_address", my_address);
					editor.putString("my_school", my_school);
					editor.putString("my_work", my_work);
					editor.putString("my_description", my_description);
					editor.putString("my_hobby", my_hobby);
					editor.putString("my_status", my_status);
					editor.commit();

					// Sent after commit(), so receivers reading the preferences see the new
					// values.
					Intent intent = new Intent("OMT.PROFILE.UPDATE");
					sendBroadcast(intent);

					Log.e("NEWAPI", "NEWAPI.getProfile.JSONsuccess:");
					// Also retakes the profileconcat snapshot, so onDestroy compares against what
					// the server just returned.
					redraw();
					
					// With no first name on the server, the device owner's profile name is used.
					// Two words split into first and last; with more, the first word is the first
					// name and the rest are joined with a trailing space, so "A B C" gives "A" and
					// "B C ". A single word leaves fname empty and nothing is saved.
					if(main.getJSONObject("Profile").getString("FirstName").trim().equalsIgnoreCase("")==true){
						try{
							Cursor c = getApplication().getContentResolver().query(ContactsContract.Profile.CONTENT_URI, null, null, null, null);
							c.moveToFirst();
							String name=c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
							String[] nameParts=name.split(" ");
							String fname="";
							String lname="";
							if(nameParts.length==2){
								fname=nameParts[0];
								lname=nameParts[1];
							}
							if(nameParts.length>2){
								lname="";
								for (int xy=0;xy<nameParts.length;xy++){
									if(xy==0)
										fname=nameParts[xy];
									else
										lname+=nameParts[xy]+" ";
								}
							}
							c.close();
							makeToast(fname + " " + lname);
							if (fname.trim().length() !=0){
								firstname.setText(fname);
								lastname.setText(lname);
								// Saves the borrowed name at once, which starts another save and
								// reload cycle.
								pushUpdate(new View(ProfileEditorActivity.this));
							}
						}
						catch(Exception e){
							makeToast(e.getMessage());
						}
						catch(Error ee){
							makeToast(ee.getMessage());
						}
						
						
					}
					
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("NEWAPI", "NEWAPI.getProfile.error:" + e.getMessage());
				}

			}
		});

	}

	/**
	 * Joins the normalized numbers of every login whose provider is "mobile", separated by ";".
	 * Example: two numbers give "111;222;", trimmed to "111;222". A JSONException stops the loop
	 * and keeps the numbers collected so far.
	 */
	private String getMobileNumbers(JSONArray logins) {
		String rtn = "";
		try {
			for (int i = 0; i < logins.length(); i++) {
				if (logins.getJSONObject(i).getString("LoginProvider")
						.equalsIgnoreCase("mobile")) {
					String phone = logins.getJSONObject(i)
							.getString("Login");
					phone = databank.getInstance(getApplication()).normalizeNumber(
							getApplicationContext(), phone);
					rtn += phone + ";";
				}
			}
		} catch (JSONException e) {
		}
		// The trailing separator is removed only when the result is longer than two characters; an
		// empty result stays empty.
		if (rtn.length() > 2)
			rtn = rtn.substring(0, rtn.length() - 1);

		return rtn;
	}

	/**
	 * Reads the form views into my_*, then builds the request. Middle name is always sent empty,
	 * and the birthday text is turned into epoch seconds. The request is posted only in the last
	 * branch; the avatar and password branches call back into pushUpdate(), which rebuilds it.
	 */
	public void pushUpdate(View v) {
		makeToast("Updating profile..");
		LoginManager lm = new LoginManager(this);
		lm.init();
		my_birthday = birthday.getText().toString();
		my_firstname = firstname.getText().toString();
		my_middlename = middlename.getText().toString();
		my_lastname = lastname.getText().toString();
		my_sim1 = sim1.getText().toString();
		my_sim2 = sim2.getText().toString();

		my_description = description.getText().toString();
		my_hobby = hobby.getText().toString();
		my_work = work.getText().toString();
		my_school = school.getText().toString();

		RequestParams rp = new RequestParams();
		rp.add("sessionid", preferences.getString("sessionid", ""));
		rp.add("public", preferences.getString("public", "true"));
		rp.add("lastname", my_lastname);

		rp.add("firstname", my_firstname);
		rp.add("middlename", "");

		// Same pattern and default locale as getProfile() and the date picker. Example: "March 05,
		// 1990" parses to local midnight of that day and is sent as seconds; empty or unparseable
		// text sends an empty birthdate.
		SimpleDateFormat sdf = new SimpleDateFormat("MMMM dd, yyyy");
		Date date = null;
		try {
			date = sdf.parse(my_birthday);
		} catch (ParseException e) {
			e.printStackTrace();
			Log.e("NEWAPI",
					"NEWAPI.updateProfile.birthdate.error:" + e.getMessage());
		}
		Log.e("NEWAPI", "NEWAPI.updateProfile.birthdate:" + my_birthday + " = "
				+ (date != null ? "" + (date.getTime() / 1000) : ""));
		if (date != null)
			rp.add("birthdate", "" + (date.getTime() / 1000));
		else
			rp.add("birthdate", "");
		if (my_gender.contains("-"))
			rp.add("gender", "");
		else
			rp.add("gender", my_gender);

		// The avatar code from preferences; after an upload, updateAvatar() has already stored the
		// new code here.
		rp.add("avatar",
				preferences.getString("avatar", ""));

		rp.add("tags", "");

		Log.e("USERNAME", "USERNAME:" + lm.getUsername());

		if (my_sim1.trim().equalsIgnoreCase(""))
			my_sim1 = "null";
		if (my_sim2.trim().equalsIgnoreCase(""))
			my_sim2 = "null";

		// A pending photo is uploaded first; updateAvatar() clears my_photo on success and calls
		// pushUpdate() again, so the profile fields go out in that second pass with the new avatar
		// code. A new password typed alike in both fields goes next the same way: updatePassword()
		// clears the fields on success and calls pushUpdate() again. A new password that the
		// confirmation does not repeat stops the save.
		if (my_photo.equals("") == false)
			updateAvatar();
		else if (newpassword.getText().length() > 0
				&& newpassword.getText().toString().equals(confirmpassword.getText().toString()))
			updatePassword();
		else if (newpassword.getText().length() > 0)
			makeToast("New passwords do not match.");
		else {
			// Profile-save success is decided in two steps: a Successful value containing "false"
			// shows the server message; otherwise any reply whose raw text contains "true" counts
			// as saved. A reply that is not JSON leaves result empty and falls to the raw-text
			// test.
			String targetURL;
			if (databank.getInstance(getApplication()).getMode()
					.equalsIgnoreCase("IP"))
				targetURL = databank.getInstance(getApplication()).getApiURL()
						.trim() + "updateprofile.php";
			else
				targetURL = databank.getInstance(getApplication()).getApiURL()
						.trim() + "handshake.php";

			client.post(targetURL, rp, new AsyncHttpResponseHandler() {

				public void onFailure(int statusCode, Header[] headers, byte[] errorResponse,
						Throwable error) {
					String content = utils.Stringify(errorResponse);
					Log.e("NEWAPI", "NEWAPI.updateProfile.failure:" + content);
					makeToast("Update failed. Network error.");
				}

				public void onSuccess(int statusCode, Header[] headers, byte[] response) {
					String content = utils.Stringify(response);
					Log.e("NEWAPI", "NEWAPI.updateProfile.response:" + content);
					String result = "";
					String message = "";
					try {
						JSONObject json = new JSONObject(content);
						result = json.getString("Successful");
						message = json.getString("Message");
					} catch (JSONException e) {
						e.printStackTrace();
					}

					if (result.contains("false")) {
						makeToast(message);
					} else {
						if (content.contains("true")) {
							// Clears the pending name and gender keys once the server has accepted
							// the save.
							editor.putString("pending-firstname", "");
							editor.putString("pending-lastname", "");
							editor.putString("pending-gender", "");
							editor.commit();
							makeToast("Profile updated.");
							// Reloads from the server so preferences, views and the onDestroy
							// snapshot match what was saved.
							getProfile();
							Log.e("profileupdatereceiver",
									"profileupdatereceiver.broadcast sent!");
						} else
							makeToast("Update failed.");

					}

				}
			});

		}
	}

	/**
	 * Returns the Login of the last entry whose provider is "email"; a JSONException keeps what
	 * was found so far.
	 */
	private String getEmailAddress(JSONArray logins) {
		String rtn = "";
		try {
			for (int i = 0; i < logins.length(); i++) {
				if (logins.getJSONObject(i).getString("LoginProvider")
						.equalsIgnoreCase("email")) {
					rtn = logins.getJSONObject(i).getString("Login");
				}
			}
		} catch (JSONException e) {
		}
		if (rtn.length() > 2)
			rtn = rtn.substring(0, rtn.length() - 1);

		return rtn;
	}

	/**
	 * Messages containing "session" or "system", in any case, are never shown.
	 */
	public void makeToast(String msg) {
		if(msg.toLowerCase().contains("session")==false) {
			if(msg.toLowerCase().contains("system")==false) {
		Toast tost = Toast.makeText(getApplicationContext(), msg,
				Toast.LENGTH_LONG);
		tost.show();
		}
		}
	}

	public void onBackPressed() {
		// overridePendingTransition must follow finish() directly for the exit animation to apply.
		finish();
		overridePendingTransition(R.anim.leftorightend, R.anim.rightoleftend);
	}

	/**
	 * Refills my_* from preferences, rebinds every view reference and sets its text, wires the
	 * birthday and photo click handlers, loads the cached avatar and retakes the snapshot. It must
	 * run after setContentView, since it looks views up by id.
	 */
	private void redraw() {
		my_firstname = preferences.getString("my_firstname", "");
		my_middlename = preferences.getString("my_middlename", "");
		my_lastname = preferences.getString("my_lastname", "");
		LoginManager lm = new LoginManager(ProfileEditorActivity.this);
		my_username = lm.getUsername();
		my_password = "";
		my_newpassword = "";

		my_sim1 = preferences.getString("my_sim1", "");
		my_sim2 = preferences.getString("my_sim2", "");

		my_gender = preferences.getString("my_gender", "");
		my_birthday = preferences.getString("my_birthday", "");
		// Month is stored as 1-12 and the picker below subtracts one.
		year = Integer.parseInt(preferences.getString("year", "2015"));
		month = Integer.parseInt(preferences.getString("month", "1"));
		day = Integer.parseInt(preferences.getString("day", "1"));
		my_address = preferences.getString("my_address", "");
		my_school = preferences.getString("my_school", "");
		my_work = preferences.getString("my_work", "");
		my_description = preferences.getString("my_description", "");
		my_hobby = preferences.getString("my_hobby", "");
		my_status = preferences.getString("my_status", "");

		email = (TextView) findViewById(R.id.email);
		email.setText(my_email);
		username = (TextView) findViewById(R.id.username);
		username.setText(my_username);

		completename = (TextView) findViewById(R.id.TextView02);
		completename.setText(my_firstname + " " + my_lastname);

		firstname = (EditText) findViewById(R.id.editText1);
		firstname.setText(my_firstname);
		middlename = (EditText) findViewById(R.id.editText2);
		middlename.setText(my_middlename);
		lastname = (EditText) findViewById(R.id.editText3);
		lastname.setText(my_lastname);

		password = (EditText) findViewById(R.id.editText4);
		password.setText(my_password);
		newpassword = (EditText) findViewById(R.id.editText5);
		newpassword.setText(my_newpassword);
		confirmpassword = (EditText) findViewById(R.id.editText101);
		confirmpassword.setText(my_confirmpassword);

		sim1 = (TextView) findViewById(R.id.sim1);
		sim1.setText(my_sim1);
		sim2 = (EditText) findViewById(R.id.sim2);
		sim2.setText(my_sim2);

		gender = (RadioGroup) findViewById(R.id.gender);
		radiomale = (RadioButton) findViewById(R.id.radio_male);
		radiofemale = (RadioButton) findViewById(R.id.radio_female);

		birthday = (EditText) findViewById(R.id.birthday);

		address = (TextView) findViewById(R.id.address);
		school = (EditText) findViewById(R.id.school);
		school.setText(my_school);
		work = (EditText) findViewById(R.id.job);
		work.setText(my_work);
		description = (EditText) findViewById(R.id.description);
		description.setText(my_description);
		hobby = (EditText) findViewById(R.id.hobby);
		hobby.setText(my_hobby);
		status = (Spinner) findViewById(R.id.status);

		photo = (ImageView) findViewById(R.id.displayPhoto2);
		getPhoto = (Button) findViewById(R.id.button1);
		getCamera = (Button) findViewById(R.id.button2);


		// Any value other than M or F unchecks both buttons, which onDestroy reads back as "-".
		if (my_gender.equalsIgnoreCase("M")) {
			radiomale.setChecked(true);
		} else if (my_gender.equalsIgnoreCase("F")) {
			radiofemale.setChecked(true);
		} else {
			radiomale.setChecked(false);
			radiofemale.setChecked(false);
		}

		// A birthday at the epoch start, either as text or as year 1970, month 1, day 1, is shown
		// as empty.
		if (my_birthday.equalsIgnoreCase("1970-01-01") == true
				|| (year == 1970 && month == 1 && day == 1)) {
			my_birthday = "";
		}
		birthday.setText(my_birthday);

		birthday.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				
				// DatePickerDialog takes a 0-based month, hence month - 1. The listener's
				// monthOfYear is 0-based too, as Time.set expects. Example: picking 5 March 1990
				// gives monthOfYear 2 and the text "March 05, 1990".
				DatePickerDialog dateDlg = new DatePickerDialog(ProfileEditorActivity.this, new OnDateSetListener() {
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						Time chosenDate = new Time();
						chosenDate.set(dayOfMonth, monthOfYear, year);
						long dtDob = chosenDate.toMillis(true);
						CharSequence strDate = DateFormat.format(
								"MMMM dd, yyyy", dtDob);
						birthday.setText(strDate);
					}
				},  ProfileEditorActivity.this.year, ProfileEditorActivity.this.month - 1,  ProfileEditorActivity.this.day);
				dateDlg.setMessage("When's Your Birthday?");
				dateDlg.show();
			}
		});

		// Opens a small dialog with gallery and camera buttons; each records mode, starts its
		// picker and closes the dialog.
		photo.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				avatarupdatedialog = new Dialog(ProfileEditorActivity.this);
				avatarupdatedialog
						.requestWindowFeature(Window.FEATURE_NO_TITLE);
				avatarupdatedialog.setContentView(R.layout.imagebuttons);
				ImageButton getPhoto = (ImageButton) avatarupdatedialog
						.findViewById(R.id.selectgallery);
				ImageButton getCamera = (ImageButton) avatarupdatedialog
						.findViewById(R.id.selectcamera);

				getPhoto.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						mode = "gallery";
						photo.requestFocus();
						Intent photoPickerIntent = new Intent(
								Intent.ACTION_PICK,
								android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
						// Request code 0 is not checked; onActivityResult relies on mode instead.
						startActivityForResult(photoPickerIntent, 0);
						avatarupdatedialog.dismiss();
					}
				});

				if (isHoneycomb2()) {
					getCamera.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							photo.requestFocus();
							mode = "camera";
							// A new MediaStore row gives the camera a URI to write the full-size
							// photo to; imageUri is kept for onActivityResult to read it back.
							ContentValues values = new ContentValues();
							values.put(MediaStore.Images.Media.TITLE, "New Picture");
							values.put(MediaStore.Images.Media.DESCRIPTION,
									"From your Camera");
							imageUri = ctx
									.getContentResolver()
									.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
											values);
							Intent intent = new Intent(
									MediaStore.ACTION_IMAGE_CAPTURE);
							intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
							startActivityForResult(intent,
									CAMERA_CAPTURE_IMAGE_REQUEST_CODE);
							avatarupdatedialog.dismiss();
						}
					});

				} else
					getCamera.setVisibility(View.GONE);

				avatarupdatedialog.show();
			}
		});

		// The cached avatar is the file named after the avatar code plus ".jpg" in the app's files
		// directory, used only when its canonical path lies under that directory and the file
		// exists.
		String filePath = getFilesDir().getAbsolutePath();
		String fileNameJPG = preferences.getString("avatar", "") + ".jpg";

		Log.e("NEWAPI", "NEWAPI.avatar.reset:" + filePath + "/" + fileNameJPG);
		if (isInsideFolder(new File(filePath, fileNameJPG), filePath)
				&& (new File(filePath, fileNameJPG)).exists()) {
			File f = new File(filePath, fileNameJPG);

			if (f.exists()) {
				Drawable d = Drawable.createFromPath(f.getAbsolutePath());					
				Bitmap bitmap = databank.getInstance().drawableToBitmap(d);		

				RoundedAvatarDrawable rounded =	new RoundedAvatarDrawable(bitmap);
				photo.setImageDrawable(rounded);
			}
		} else {
			Log.e("NEWAPI", "NEWAPI.avatar.notExist");
			photo.setImageResource(R.drawable.avatarbig);
			// Without a cached file the default image is shown and any pending photo data is
			// dropped.
			my_photo = "";
		}
		profileconcat = my_firstname + my_lastname + my_gender + my_birthday
				+ my_photo;
	}

	/**
	 * Canonical paths resolve ".." and links before the prefix test. The added separator keeps a
	 * sibling such as "files2/a.jpg" from matching base "files", and the folder itself never
	 * matches. An IOException answers false.
	 */
	private static boolean isInsideFolder(File file, String folder) {
		try {
			String base = new File(folder).getCanonicalPath();
			String target = file.getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Posts the new password for the login in "userlogin" under provider MOBILE. Success is
	 * decided like the profile save: a Successful value containing "false" shows the server
	 * message, otherwise a reply containing "true" counts.
	 */
	private void updatePassword() {
		RequestParams rp = new RequestParams();
		rp.add("sessionid", preferences.getString("sessionid", ""));
		rp.add("loginprovider", "MOBILE");
		rp.add("login", preferences.getString("userlogin", ""));
		rp.add("newpassword", newpassword.getText().toString());
		rp.add("tags", "");

		String targetURL;
		if (databank.getInstance(getApplication()).getMode()
				.equalsIgnoreCase("IP"))
			targetURL = databank.getInstance(getApplication()).getApiURL()
					.trim() + "changepassword.php";
		else
			targetURL = databank.getInstance(getApplication()).getApiURL()
					.trim() + "handshake.php";

		clientPassword.post(targetURL, rp, new AsyncHttpResponseHandler() {

			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse,
					Throwable error) {
				String content = utils.Stringify(errorResponse);
				Log.e("NEWAPI", "NEWAPI.updatePassword.failure:" + content);
				makeToast("Update failed. Network error.");
			}

			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				String content = utils.Stringify(response);
				Log.e("NEWAPI", "NEWAPI.updatePassword.response:" + content);
				String result = "";
				String message = "";
				try {
					JSONObject json = new JSONObject(content);
					result = json.getString("Successful");
					message = json.getString("Message");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if (result.contains("false")) {
					makeToast(message);
				} else {
					if (content.contains("true")) {
						makeToast("Password updated.");
						// Must be stored before the fields are cleared below, or an empty string
						// would be saved.
						editor.putString("userpassword", newpassword.getText()
								.toString());
						editor.commit();
						password.setText("");
						newpassword.setText("");
						confirmpassword.setText("");

						// With newpassword now empty, this pass goes straight to the profile post.
						pushUpdate(new View(ProfileEditorActivity.this));
					} else
						makeToast("Password update failed.");
				}

			}
		});

	}

	/**
	 * Uploads my_photo as Base64 JPEG data. On a parsed reply the new resource code is registered
	 * for download and stored as "avatar" before the success test, so the profile post that
	 * follows sends it.
	 */
	private void updateAvatar() {

		RequestParams rp = new RequestParams();
		rp.add("sessionid", preferences.getString("sessionid", ""));
		rp.add("resourcetype", "JPG");
		rp.add("permissiontype", "A");
		rp.add("data", my_photo);
		rp.add("tags", "");

		String targetURL;
		if (databank.getInstance(getApplication()).getMode()
				.equalsIgnoreCase("IP"))
			targetURL = databank.getInstance(getApplication()).getApiURL()
					.trim() + "upload.php";
		else
			targetURL = databank.getInstance(getApplication()).getApiURL()
					.trim() + "handshake.php";

		clientAvatar.post(targetURL, rp, new AsyncHttpResponseHandler() {

			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse,
					Throwable error) {
				String content = utils.Stringify(errorResponse);
				Log.e("NEWAPI", "NEWAPI.updateAvatar.failure:" + content);
				makeToast("Update failed. Network error.");
			}

			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				String content = utils.Stringify(response);
				Log.e("NEWAPI", "NEWAPI.updateAvatar.response:" + content);
				String result = "";
				String message = "";
				try {
					JSONObject json = new JSONObject(content);
					result = json.getJSONObject("Result")
							.getString("Successful");
					message = json.getJSONObject("Result").getString("Message");

					String resourcecode = json.getString("ResourceCode");

					DownloadDatabase dbase = new DownloadDatabase(getApplication());
					dbase.init();
					dbase.add(resourcecode, 1, "private");

					editor.putString("avatar", resourcecode);
					editor.commit();
				} catch (JSONException e) {
					e.printStackTrace();
					Log.e("NEWAPI",
							"NEWAPI.updateAvatar.JSONerror:" + e.getMessage());
				}

				if (result.contains("false")) {
					makeToast(message);
				} else {
					if (content.contains("true")) {
						makeToast("Avatar updated.");

						// Clearing my_photo first is what lets the next pushUpdate() pass move on
						// instead of uploading again.
						my_photo = "";
						pushUpdate(new View(ProfileEditorActivity.this));
					} else
						makeToast("Avatar update failed.");
				}
			}
		});

	}

	/**
	 * Request code for the camera intent; onActivityResult does not compare against it.
	 */
	private final static int CAMERA_CAPTURE_IMAGE_REQUEST_CODE = 1234;

	/**
	 * Runs only for RESULT_OK. Either source is scaled so its height equals imgWidth, keeping the
	 * aspect ratio, then rotated by EXIF, cropped to a centred square, JPEG-encoded as Base64 into
	 * my_photo and shown rounded. The upload waits for the next pushUpdate().
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.e("PHOTOCHOOSER", "PHOTOCHOOSER:" + resultCode);
		Log.e("PHOTOCHOOSER", "PHOTOCHOOSER:" + Activity.RESULT_OK);
		if (resultCode == RESULT_OK) {
			if (mode.equalsIgnoreCase("gallery")) {
				Uri selectedImageUri = data.getData();
				String filemanagerstring = selectedImageUri.getPath();
				// Prefers the MediaStore file path; when that lookup returns null, the raw URI
				// path is tried as a file path instead.
				String selectedImagePath = getPath(selectedImageUri);

				Log.e("PHOTOCHOOSER",
						"PHOTOCHOOSER:" + selectedImagePath);
				Log.e("PHOTOCHOOSER",
						 "PHOTOCHOOSER:" + filemanagerstring);
				if (selectedImagePath != null) {
					File imgFile = new File(selectedImagePath);
					// Cleared first, then set to Base64 data once the file decodes; if the file
					// is missing, my_photo stays empty.
					my_photo = "";
					if (imgFile.exists()) {
						Log.e("PHOTOCHOOSER",
								"PHOTOCHOOSER.exists:" + selectedImagePath);

						Bitmap bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
						// An undecodable file returns with my_photo left empty, so no upload
						// happens.
						if (bitmap == null) { return; }
						
						final float width = bitmap.getWidth();
						final float height = bitmap.getHeight();
						final float ratio= width / height;
						
						// Example: a 4000x3000 image with imgWidth 400 gives ratio 1.333 and width
						// 533, so it is scaled to 533x400.
						final int wd = Math.round(databank.getInstance(getApplication()).imgWidth*ratio);
						Log.e("PHOTOCHOOSER",
								"PHOTOCHOOSER.cameraWidth:" + wd);
						
						Bitmap bt = Bitmap.createScaledBitmap(bitmap, wd, databank.getInstance(getApplication()).imgWidth, false);
						
						// The orientation is read from the original file, since the decoded and
						// scaled bitmap carries no EXIF data.
						final int rotation = getExifOrientationAttribute(imgFile.getAbsolutePath());
										
						// rotateBitmap recycles its input on success, so only the returned bitmap
						// may be used after this.
						bt = rotateBitmap(bt, rotation);

						// Example: a 533x400 bitmap gives 400, and extractThumbnail keeps the
						// centred 400x400 square.
						int dimension = getSquareCropDimensionForBitmap(bt);
						bt = ThumbnailUtils.extractThumbnail(bt, dimension,
								dimension);
						
						RoundedAvatarDrawable rounded =	new RoundedAvatarDrawable(bt);

						my_photo = Base64.encodeToString(
								convertBitmapToByteArray(this, bt),
								Base64.NO_WRAP);
						
						photo.setImageDrawable(rounded);												
						
					}
				} else {
					File imgFile = new File(filemanagerstring);
					my_photo = "";
					if (imgFile.exists()) {
						Log.e("PHOTOCHOOSER", "PHOTOCHOOSER.exists:"
								+ filemanagerstring);

						Bitmap bitmap = BitmapFactory.decodeFile(imgFile
								.getAbsolutePath());
						if (bitmap == null) { return; }

						final float width = bitmap.getWidth();
						final float height = bitmap.getHeight();
						final float ratio= width / height;
						
						final int wd = Math.round(databank.getInstance(getApplication()).imgWidth*ratio);
						Log.e("PHOTOCHOOSER",
								"PHOTOCHOOSER.cameraWidth:" + wd);
						
						Bitmap bt = Bitmap.createScaledBitmap(bitmap, wd, databank.getInstance(getApplication()).imgWidth, false);
						
						final int rotation = getExifOrientationAttribute(imgFile.getAbsolutePath());
										
						bt = rotateBitmap(bt, rotation);

						int dimension = getSquareCropDimensionForBitmap(bt);
						bt = ThumbnailUtils.extractThumbnail(bt, dimension,
								dimension);
						
						RoundedAvatarDrawable rounded =	new RoundedAvatarDrawable(bt);

						my_photo = Base64.encodeToString(
								convertBitmapToByteArray(this, bt),
								Base64.NO_WRAP);
						
						photo.setImageDrawable(rounded);						
					}
				}
			}
			// A separate test rather than an else; mode holds only one value, so at most one
			// branch runs.
			if (mode.equalsIgnoreCase("camera")) {
				try {
					// Reads back the full image the camera wrote to imageUri; any failure in this
					// branch is logged and leaves my_photo as it was.
					Bitmap thumbnail = MediaStore.Images.Media.getBitmap(
							getContentResolver(), imageUri);

					final float width = thumbnail.getWidth();
					final float height = thumbnail.getHeight();
					final float ratio= width / height;
					
					final int wd = Math.round(databank.getInstance(getApplication()).imgWidth*ratio);
					Log.e("PHOTOCHOOSER",
							"PHOTOCHOOSER.cameraWidth:" + wd);
					
					Bitmap bt = Bitmap.createScaledBitmap(thumbnail, wd, databank.getInstance(getApplication()).imgWidth, false);
					
					// Orientation comes from the MediaStore file path behind imageUri.
					final int rotation = getExifOrientationAttribute(getPath(imageUri));
									
					bt = rotateBitmap(bt, rotation);

					int dimension = getSquareCropDimensionForBitmap(bt);
					bt = ThumbnailUtils.extractThumbnail(bt, dimension,
							dimension);

					RoundedAvatarDrawable rounded =	new RoundedAvatarDrawable(bt);

					my_photo = Base64.encodeToString(
							convertBitmapToByteArray(this, bt), Base64.NO_WRAP); 
											
					photo.destroyDrawingCache();
					photo.setImageDrawable(rounded);

					Log.e("PHOTOCHOOSER", "PHOTOCHOOSER.cameraPhoto:"
							+ my_photo);

				} catch (Exception e) {
					e.printStackTrace();
					Log.e("CAMRO", "CAMRO:" + e.getMessage());
				}
			}
		}
	}

	/**
	 * True on API level 11 or later; gates the camera option.
	 */
	private static boolean isHoneycomb2() {
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB;
	}

	/**
	 * Looks up the MediaStore DATA column for the URI; returns null only when the query returns no
	 * cursor.
	 */
	public String getPath(Uri uri) {
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(uri, projection, null, null, null);
		if (cursor != null) {
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			return cursor.getString(column_index);
		} else
			return null;
	}

	/**
	 * Returns the EXIF orientation value, or 0 when the file cannot be opened or has no tag;
	 * rotateBitmap leaves 0 unrotated.
	 */
	private int getExifOrientationAttribute(String path) {
		ExifInterface ei;
	      try {
	          ei = new ExifInterface(path);
	      } catch (IOException e) {    		       
	          e.printStackTrace();   
	          return 0;
	      }
	      
	      final String exifOrientation = ei
					.getAttribute(ExifInterface.TAG_ORIENTATION);
	      // Images without an orientation tag are left unrotated
	      if (exifOrientation == null)
	          return 0;
	      return Integer
					.parseInt(exifOrientation);

	}

	/**
	 * Maps EXIF orientations 2-8 to a matrix: 2 mirrors, 3 turns 180, 6 turns 90 and 8 turns -90,
	 * while 4, 5 and 7 apply the matching rotation and then mirror, because postScale acts after
	 * the rotation. Orientation 1 or any other value returns the input unchanged.
	 */
	public static Bitmap rotateBitmap(Bitmap bitmap, final int orientation) {
	      // Setup matrix match exif orientation
	      try {
	      Matrix matrix = new Matrix();
	      switch (orientation) {
	          case 1:
	              return bitmap;
	          case 2: matrix.setScale(-1, 1); break;
	          case 3: matrix.setRotate(180); break;
	          case 4: {
	              matrix.setRotate(180);
	              matrix.postScale(-1, 1);
	              break;
	          }
	          case 6: matrix.setRotate(90); break;
	          case 5: {
	              matrix.setRotate(90);
	              matrix.postScale(-1, 1);
	              break;
	          }
	          case 8: matrix.setRotate(-90); break;
	          case 7: {
	              matrix.setRotate(-90);
	              matrix.postScale(-1, 1);
	              break;
	          }
	          default: return bitmap;
	      }
	      

	      // Apply exif matrix to bitmap
	      try {
	          // On success the input is recycled and the new bitmap returned; on OutOfMemoryError
	          // the result is null.
	          Bitmap bmRotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	          bitmap.recycle();
	          bitmap = bmRotated;
	      } catch (OutOfMemoryError e) {
	          e.printStackTrace(); bitmap = null;
	      }
	      } catch (Exception e) {
	          e.printStackTrace();
	      }
	      
	      return bitmap;
	  }


	/**
	 * The shorter side, so the square crop fits inside the bitmap.
	 */
	public int getSquareCropDimensionForBitmap(Bitmap bitmap) {
		if (bitmap.getWidth() >= bitmap.getHeight()) {
			return bitmap.getHeight();
		} else {
			return bitmap.getWidth();
		}
	}

	/**
	 * Encodes the bitmap as JPEG at quality 100; the width times height buffer size is only a
	 * starting capacity.
	 */
	public byte[] convertBitmapToByteArray(Context ctx, Bitmap bitmap) {
		final int width = bitmap.getWidth();
		final int height = bitmap.getHeight();

		ByteArrayOutputStream buffer = new ByteArrayOutputStream(width * height);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, buffer);
		byte[] data = buffer.toByteArray();

		return data;
	}

	/**
	 * Sets my_gender only when the clicked button ended up checked; pushUpdate() sends this value,
	 * while onDestroy derives gender from the buttons again.
	 */
	public void onRadioButtonClicked(View view) {
		// Is the button now checked?
		boolean checked = ((RadioButton) view).isChecked();

		// Check which radio button was clicked
		switch (view.getId()) {
		case R.id.radio_male:
			if (checked) {
				my_gender = "M";
			}

			break;
		case R.id.radio_female:
			if (checked) {
				my_gender = "F";
			}

			break;
		}
	}
	
	
	
}
