/*
 * Runs a sign-up screen that collects a login, names and an optional promo code, then posts them
 * to the server's registerusername.php endpoint through an async HTTP client. A non-empty promo
 * code is checked first with recordsignupreferral.php; if it is accepted, the button is clicked
 * again with the code cleared, so the registration branch runs. The server's error codes lead to
 * device registration, to a password-reset request in checkIfExisting, or to startVerification.
 * startVerification wipes the contacts store, starts a contact reader and hands the rp fields to
 * VerificationService. The outcome is expected as an OMT.LOGIN.DONE or OMT.LOGIN.FAILED broadcast,
 * which the receiver built in onCreate turns into the contacts screen or an error dialog. State
 * shared between these steps lives in the private "settings" SharedPreferences and in the rp
 * fields.
 */
package com.quadelia.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.quadelia.database.ContactsDatabase;
import com.quadelia.services.VerificationService;
import com.quadelia.singletons.databank;
import com.quadelia.tasks.ContactReader;
import com.quadelia.utilities.CircularLogManager;
import com.quadelia.utilities.SimpleGestureFilter;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the gesture listener for the SimpleGestureFilter created in onCreate, receiving its
 * swipe and double-tap callbacks.
 */
public class registrationActivity extends Activity implements
		SimpleGestureFilter.SimpleGestureListener {

	/**
	 * Used here only to turn response byte arrays into strings through Stringify inside the HTTP
	 * callbacks.
	 */
	databank utils = databank.getInstance(getApplication());
	/**
	 * Reused by submitPromoCode; the registration click builds its own local client, which shadows
	 * this field.
	 */
	AsyncHttpClient client = new AsyncHttpClient();
	AsyncHttpClient clientDef = new AsyncHttpClient();
	AsyncHttpClient clientCheck = new AsyncHttpClient();
	AsyncHttpClient clientRegisterDevice = new AsyncHttpClient();
	AsyncHttpClient clientConfirm = new AsyncHttpClient();

	/**
	 * Copies of the latest registration request's parameters, set just before it is posted so
	 * startVerification can forward them to VerificationService; checkIfExisting also ends in
	 * startVerification, so it sends whatever the latest registration stored here.
	 */
	String rpUsername = "";
	String rpLoginprovider = "";
	String rpLogin = "";
	String rpPassword = "";
	String rpDeviceCode = "";
	String rpAppCode = "";
	String rpSecretHash = "";
	String rpMajorApiVersion = "";
	String rpMinorApiVersion = "";
	String rpFirstName = "";
	String rpLastName = "";

	EditText username;
	EditText firstname;
	EditText email;
	EditText birthday;
	EditText gender;
	EditText promocode;
	EditText lastname;
	private SimpleGestureFilter detector;

	/**
	 * Both point at the private "settings" store, through which login, password, devicecode,
	 * records, caller, gateway and public pass between this screen, the server calls and other
	 * components; writes use commit, which blocks until the values are saved.
	 */
	SharedPreferences.Editor editor;
	SharedPreferences preferences;
	/**
	 * Progress dialog for registration and the follow-up login check; callbacks dismiss it inside
	 * try blocks because it can still be null when a broadcast or callback arrives.
	 */
	ProgressDialog pd;
	/**
	 * Separate progress dialog for the promo-code check, so it does not replace the registration
	 * one.
	 */
	ProgressDialog pd2;
	/**
	 * Kept as a field so that each focus change can cancel the previous normalization request
	 * before sending a new one.
	 */
	AsyncHttpClient clientNormalize = new AsyncHttpClient();
	PopupWindow popUp;
	AsyncHttpClient clientToken = new AsyncHttpClient();

	/**
	 * Created and registered in onCreate and unregistered in onDestroy.
	 */
	BroadcastReceiver updatereceiver;

	Runnable verifyRunnable;
	Handler verifyHandler = new Handler();

	CircularLogManager clm = new CircularLogManager(this);
	/**
	 * Millisecond timestamps: start is set when the registration request is posted, and end on
	 * each response or on login completion, so the logged durations run from that post.
	 */
	long start = 0;
	long end = 0;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// Wrapped because unregistering a receiver that was never registered or was already
			// removed throws.
			unregisterReceiver(updatereceiver);
		} catch (Exception e) {
		}
	}

	/**
	 * Closes the screen with a slide animation; failures and a swipe also end here, so those exits
	 * play the same transition.
	 */
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.leftorightend, R.anim.rightoleftend);
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Boolean hasMenuKey = true;
		try {
			hasMenuKey = ViewConfiguration.get(this).hasPermanentMenuKey();
		} catch (NoSuchMethodError e) {

		}

		// Has to run before setContentView, or the window feature request throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.registrationlayout_promo);

		// Mode 0 is the private mode. Each launch resets "public" to "true"; the terms dialog's
		// JavaScript bridge may change it before the registration request sends it.
		preferences = getSharedPreferences("settings", 0);
		editor = preferences.edit();
		editor.putString("public", "true");
		editor.commit();

		// CODE FOR HANDLING REGISTER IF AN ANSWER WERE RECEIVED
		IntentFilter filetransferfilter = new IntentFilter();
		// Only these two actions reach the receiver, and each is tested in its own if, so both
		// outcomes dismiss the progress dialog.
		filetransferfilter.addAction("OMT.LOGIN.DONE");
		filetransferfilter.addAction("OMT.LOGIN.FAILED");
		updatereceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				try {
					String action = intent.getAction();
					Log.e("NEWAPI", "NEWAPI.UpdateReceiver.received:" + action);

					if (action.equalsIgnoreCase("OMT.LOGIN.FAILED")) {
						try {
							// pd may be null if this screen never started a request; the inner
							// catch absorbs that so the error dialog is still shown.
							pd.dismiss();
						} catch (Exception e) {
						}
						registrationActivity.this
								.showErrorMessage("Verification failed.");
					}
					if (action.equalsIgnoreCase("OMT.LOGIN.DONE")) {

						// Runs startServices before leaving, so the contact reread it starts
						// happens only after a successful login.
						startServices();

						Intent myIntent = new Intent(registrationActivity.this,
								ContactsTabsActivity.class);
						try {
							// NEW_TASK combined with CLEAR_TASK discards the existing task, so
							// Back from the contacts screen cannot return here; CLEAR_TOP is added
							// outside the try either way.
							myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
									| Intent.FLAG_ACTIVITY_CLEAR_TASK);
						} catch (Exception e) {

						}
						myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						Log.e("STARTING FROM CLIENT", "STARTING FROM CLIENT");
						startActivity(myIntent);
						overridePendingTransition(R.anim.leftoright,
								R.anim.rightoleft);

						end = System.currentTimeMillis();
						clm.log(clm.FILTER_INFO,
								"Initializing user access..DONE!",
								clm.LOGIN_CODE, 1, (end - start));

						try {
							if (pd.isShowing()) {
								pd.dismiss();
							}
						} catch (Exception e) {
						}
						// Finishing after startActivity removes this screen even if the task flags
						// had no effect.
						finish();

					}
				} catch (Exception e) {
				}
			}
		};
		// From API 33 a receiver registered in code must declare whether it is exported;
		// NOT_EXPORTED keeps other apps from delivering these actions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(updatereceiver, filetransferfilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(updatereceiver, filetransferfilter);
		}

		// The title shows the installed versionName; a lookup failure only prints the trace and
		// keeps the default title.
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			setTitle("Quadelia v" + pInfo.versionName);
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}

		// Gets this activity as both context and listener; touches reach the filter through
		// dispatchTouchEvent.
		detector = new SimpleGestureFilter(this, this);
		popUp = new PopupWindow(this);

		TextView terms = (TextView) findViewById(R.id.termsofuseLink);

		username = (EditText) findViewById(R.id.username);

		firstname = (EditText) findViewById(R.id.firstname);

		email = (EditText) findViewById(R.id.email);
		email.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}
		});
		// The field with id email holds the login, which the normalize call and the promo request
		// send as a mobile number. It is prefilled from the saved login, and focus moves to
		// firstname when that value is non-empty.
		email.setText(preferences.getString("login", ""));
		if (email.getText().toString().trim().length() > 0) {
			firstname.requestFocus();
		}
		email.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Normalization runs when the field loses focus with text in it. Any pending
				// normalize request for this activity is cancelled first, so an older reply cannot
				// overwrite a newer entry.
				if (!hasFocus) {
					String targetURL = databank.getInstance(getApplication())
							.getApiURL() + "normalize.php";
					if (email.getText().toString().length() != 0) {
						RequestParams rp = new RequestParams();
						rp.add("number", email.getText().toString());
						rp.add("tags", "");

						clientNormalize.cancelRequests(registrationActivity.this,
								true);
						clientNormalize.post(targetURL, rp,
								new AsyncHttpResponseHandler() {

									@Override
									public void onFailure(int statusCode,
											Header[] headers,
											byte[] errorResponse, Throwable e) {
										String content = utils
												.Stringify(errorResponse);
										Log.e("NEWAPI",
												"NEWAPI.normalize.failure:"
														+ content);

									}

									@Override
									public void onSuccess(int statusCode,
											Header[] headers, byte[] resp) {
										String response = utils
												.Stringify(resp);
										Log.e("NEWAPI",
												"NEWAPI.normalize.response:"
														+ response);
										JSONObject json;
										try {
											json = new JSONObject(response);
											// Result.Successful and Result.Message must both
											// exist, or the JSONException skips the rewrite. Only
											// then is the field replaced with MobileNumber, and it
											// keeps the typed text when that key is missing.
											String successful = json.getJSONObject("Result").getString("Successful");
											String message = json.getJSONObject("Result").getString("Message");

												try {
													email.setText(json
															.getString("MobileNumber"));
												} catch (Exception e) {

												}

										} catch (JSONException e) {

										}

									}
								});

					}
				}
			}
		});

		birthday = (EditText) findViewById(R.id.birthday);
		birthday.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.e("DATEPICKER", "DATEPICKER CLICKED!");
				DatePickerDialog dateDlg = new DatePickerDialog(
						registrationActivity.this,
						new DatePickerDialog.OnDateSetListener() {
							public void onDateSet(DatePicker view, int year,
									int monthOfYear, int dayOfMonth) {
								Time chosenDate = new Time();
								// Time.set takes day, month and year in that order, with the
								// zero-based month the picker supplies. The text is written as
								// "MMMM dd, yyyy", the shape the register button later splits on
								// spaces.
								chosenDate.set(dayOfMonth, monthOfYear, year);
								long dtDob = chosenDate.toMillis(true);
								CharSequence strDate = DateFormat.format(
										"MMMM dd, yyyy", dtDob);
								birthday.setText(strDate);
							}
						}, 2014, 0, 1);
				dateDlg.setMessage("When's Your Birthday?");
				dateDlg.show();

			}
		});

		gender = (EditText) findViewById(R.id.gender);
		gender.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String[] option = new String[] { "Male", "Female" };
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(
						registrationActivity.this,
						android.R.layout.select_dialog_item, option);
				AlertDialog.Builder builder = new AlertDialog.Builder(
						registrationActivity.this);
				builder.setTitle("Select Gender");
				builder.setAdapter(adapter,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Only the two list positions are handled, so the field holds one
								// of these two strings or its previous text.
								if (which == 0) {
									gender.setText("Male");
								}
								if (which == 1) {
									gender.setText("Female");
								}

							}
						});
				builder.show();
			}
		});

		promocode = (EditText) findViewById(R.id.promocode);

		terms.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Shows the terms page in a WebView dialog, whose JavaScript can call
				// WebAppInterface to change the public setting.
				CustomDialogClass cdd = new CustomDialogClass(
						registrationActivity.this);
				cdd.show();

			}
		});
		findViewById(R.id.resetpasswordLink).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(registrationActivity.this, ResetPasswordActivity.class));
			}
		});
		findViewById(R.id.mobileverificationLink).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(registrationActivity.this, MobileVerificationActivity.class));
			}
		});
		// A non-empty promo code sends the click to submitPromoCode, which clicks this button
		// again after clearing the code, so the registration branch runs only when the promo field
		// is empty.
		regbutton = (Button) findViewById(R.id.button2);
		regbutton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!promocode.getText().toString().trim()
						.equalsIgnoreCase("")) {
					submitPromoCode();
				} else {

					Log.e("ERROR:", "PASOK");
					email = (EditText) findViewById(R.id.email);
					firstname = (EditText) findViewById(R.id.firstname);
					// lastname is bound only on this path, and it must be bound before the request
					// parameters below read it.
					lastname = (EditText) findViewById(R.id.lastname);
					username = (EditText) findViewById(R.id.username);
					password = (EditText) findViewById(R.id.password);
					confirm = (EditText) findViewById(R.id.confirm);

					if (!birthday.getText().toString().trim()
							.equalsIgnoreCase("")) {

						List<String> months = new ArrayList<String>();
						months.add("January");
						months.add("February");
						months.add("March");
						months.add("April");
						months.add("May");
						months.add("June");
						months.add("July");
						months.add("August");
						months.add("September");
						months.add("October");
						months.add("November");
						months.add("December");
						// Parses the picker text: a month name such as March is at index 2, giving
						// "3" and then "03", and a day token "5," becomes "05". A name not in the
						// list gives indexOf -1, so the month becomes "00".
						String[] chopped = birthday.getText().toString()
								.split(" ");
						String day = chopped[1].replace(",", "");
						if (day.length() == 1) {
							day = "0" + day;
						}
						String month = "" + (months.indexOf(chopped[0].replace(",", "")) + 1);

						if (month.length() == 1) {
							month = "0" + month;
						}

						String year = chopped[2].replace(",", "");

						String bday = year + "-" + month + "-" + day;
						Log.e("bday", "bday=" + bday);
					}

					// An empty login shows the required-fields dialog and sends nothing; no other
					// field is checked before posting.
					if (email.getText().toString().trim()
							.equalsIgnoreCase("")) {
						showError();

					} else // SEND FOR AUTHENTICATION
					{

						if (username.getText().toString().equalsIgnoreCase("")) {
						}

						// START HTTP REQUEST
						// ========================//

						Date date = new Date();
						// The stamp is ten digits in GMT: year, month, day and hour. secrethash is
						// the SHA-1 of that stamp followed by the 40-character hex SHA-1 of
						// appcode plus appsecret, so it changes every hour.
						SimpleDateFormat dateFormatGmt = new SimpleDateFormat(
								"yyyyMMddHH");
						dateFormatGmt.setTimeZone(TimeZone.getTimeZone("GMT"));
						String appcode = databank.getInstance(getApplication())
								.getAppCode();
						String appsecret = databank
								.getInstance(getApplication()).getAppSecret();
						String now = dateFormatGmt.format(date);
						String secrethash = sha1Hash(now
								+ sha1Hash(appcode + appsecret));

						// The dialog can be cancelled, and no cancel listener is set, so
						// cancelling it leaves the request running.
						pd = ProgressDialog.show(registrationActivity.this,
								"Registration", "Processing. Please wait..",
								true, true, null);
						AsyncHttpClient client = new AsyncHttpClient();
						
						
						String targetURL = databank.getInstance(getApplication())
						.getApiURL() + "registerusername.php";

						RequestParams rp = new RequestParams();

						// A fresh random password replaces any saved one before the request, and
						// the stored copy is what gets posted.
						editor.putString("password", generatePassword());
						editor.putString("login", email.getText().toString());
						editor.putString("username", username.getText()
								.toString());
						editor.commit();

						// The username field is overwritten with the login text. The request, the
						// rp fields and the records check all use the login, while the "username"
						// preference saved just above keeps what the user typed.
						username.setText(email.getText().toString());
						rp.add("username", username.getText().toString());
						rp.add("loginprovider", "MIN");
						rp.add("login", email.getText().toString());
						rp.add("password", preferences.getString("password", ""));
						rp.add("devicecode", preferences.getString("devicecode", ""));
						rp.add("public", preferences.getString("public", "true"));
						rp.add("appcode", databank.getInstance(getApplication()).getAppCode());
						rp.add("secrethash", secrethash);
						rp.add("majorapiversion", databank.getInstance(getApplication()).getAPIMajorVersion());
						rp.add("minorapiversion", databank.getInstance(getApplication()).getAPIMinorVersion());
						rp.add("firstname", firstname.getText().toString());
						rp.add("lastname", lastname.getText().toString());
						rp.add("tags",
								"");

						rpUsername = username.getText().toString();
						rpLoginprovider = "MIN";
						rpLogin = email.getText().toString();
						rpPassword = preferences.getString("password", "");
						rpDeviceCode = preferences.getString("devicecode", "");
						rpAppCode = databank.getInstance(getApplication()).getAppCode();
						rpSecretHash = secrethash;
						rpMajorApiVersion = databank
								.getInstance(getApplication())
								.getAPIMajorVersion();
						rpMinorApiVersion = databank
								.getInstance(getApplication())
								.getAPIMinorVersion();
						rpFirstName = firstname.getText().toString();
						rpLastName = lastname.getText().toString();

						if (gender.getText().toString()
								.equalsIgnoreCase("male")) {
						}
						if (gender.getText().toString()
								.equalsIgnoreCase("female")) {
						}

						// Gender and birthdate always go out empty; the values chosen in the
						// pickers are not forwarded.
						rp.add("gender", "");
						rp.add("birthdate", "");

						start = System.currentTimeMillis();
						clm.log(clm.FILTER_INFO, "Registration request sent..",
								clm.REGISTRATION_CODE, 0, 0);

						Log.e("NEWAPI", "NEWAPI.registration: Posting data..");

						client.post(targetURL, rp,
								new AsyncHttpResponseHandler() {

									@Override
									public void onFailure(int statusCode,
											Header[] headers,
											byte[] errorResponse, Throwable e) {
										String content = utils
												.Stringify(errorResponse);
										Log.e("NEWAPI",
												"NEWAPI.registration.error:"
														+ content);

										// Any HTTP failure reports "No network" whatever the
										// status code, then closes the screen through
										// onBackPressed.
										showRegError("No network");

										end = System.currentTimeMillis();
										clm.log(clm.FILTER_WARNING,
												"Registration..FAILED! Network error: "
														+ content,
												clm.REGISTRATION_CODE, 0,
												(end - start));

										onBackPressed();
									}

									@Override
									public void onSuccess(int statusCode,
											Header[] headers, byte[] resp) {

										end = System.currentTimeMillis();

										String response = utils.Stringify(resp);
										Log.e("NEWAPI",
												"NEWAPI.registration.response:"
														+ response);
										try {
											pd.dismiss();
										} catch (Exception e) {
										}
										Log.d("HTTP RESPONSE:", response);
										JSONObject json;
										try {
											String gateway = "";

											json = new JSONObject(response);
											String status = json.getJSONObject(
													"Result").getString(
													"Successful");
											String msg = json.getJSONObject(
													"Result").getString(
													"Message");
											String errorcode = json
													.getJSONObject("Result")
													.getString("ErrorCode");


											// ConfirmationTokenSource is optional. The value is
											// stored unless its text contains "null"; when the key
											// is missing, the default assigned above is stored.
											try {
												gateway = json
														.getString("ConfirmationTokenSource");
											} catch (Exception e) {

											}

											if (!gateway.contains("null")) {
												editor.putString("gateway",
														gateway);
												editor.commit();
											}

											Log.e("NEWAPI",
													"NEWAPI.registration.status:"
															+ status);
											Log.e("NEWAPI",
													"NEWAPI.registration.message:"
															+ msg);
											Log.e("NEWAPI",
													"NEWAPI.registration.gateway:"
															+ gateway);

											// Error code 4 registers the device and closes the
											// screen. The checks below are not an else of this
											// one, so the same response still reaches them.
											if (errorcode
													.equalsIgnoreCase("4")) {
												databank.getInstance(
														getApplication())
														.registerDevice(
																registrationActivity.this);
												onBackPressed();
											}

											// Code 5 counts as an existing account only when
											// records, a "-"-joined string of logins, contains the
											// current username text as a substring. For example
											// "-u1-u2" matches "u1" and also just "u"; with no
											// match the server message is shown.
											if (errorcode
													.equalsIgnoreCase("5")) {
												String records = preferences
														.getString("records",
																"");
												String name = username
														.getText().toString();
												if (records.contains(name)) {
													editor.putString("caller",
															"LOGIN");
													editor.commit();
													checkIfExisting(preferences
															.getString("login",
																	""));
												} else {
													showRegError(msg);
												}
											} else {
												// Code 14 skips the records test and always goes to
												// checkIfExisting, with caller set to LOGIN.
												if (errorcode
														.equalsIgnoreCase("14")) {

													editor.putString("caller",
															"LOGIN");
													editor.commit();
													checkIfExisting(preferences
															.getString("login",
																	""));
												} else {
													// On success the login is appended to records,
													// caller becomes REGISTER and both names are saved
													// as pending values, all committed before
													// verification starts.
													if (status.toString()
															.equalsIgnoreCase(
																	"true")) {

														clm.log(clm.FILTER_INFO,
																"Registration..DONE!",
																clm.REGISTRATION_CODE,
																0,
																(end - start));

														editor.putString(
																"records",
																preferences.getString(
																		"records",
																		"")
																		+ "-"
																		+ username
																				.getText()
																				.toString());
														editor.putString(
																"caller",
																"REGISTER");
														editor.putString(
																"pending-firstname",
																firstname
																		.getText()
																		.toString());
														editor.putString(
																"pending-lastname",
																lastname
																		.getText()
																		.toString());
														Log.e("NEWAPI",
																"NEWAPI.registration.PendingData:"
																		+ firstname
																				.getText()
																				.toString()
																		+ " "
																		+ lastname
																				.getText()
																				.toString());

														editor.commit();
														startVerification();

													} else {

														clm.log(clm.FILTER_WARNING,
																"Registration..FAILED! Error: "
																		+ msg,
																clm.REGISTRATION_CODE,
																0,
																(end - start));
														makeToast("Registration failed: "
																+ msg);
														// A false status with no handled error code toasts
														// the message and closes the screen; makeToast drops
														// the message if it mentions session or system.
														onBackPressed();
													}
												}
											}
										} catch (JSONException e1) {
											// An unparseable body or missing Result keys ends
											// here: the failure is logged, but the screen stays
											// open with no dialog, since pd was already dismissed
											// above.
											clm.log(clm.FILTER_CRITICAL,
													"Registration..FAILED! Invalid response.",
													clm.REGISTRATION_CODE, 0,
													(end - start));
											Log.e("NEWAPI",
													"NEWAPI.registration.JSONerror:"
															+ e1.getMessage());
											e1.printStackTrace();
										}

									}
								});

					}
				}
			}

			// Removing the four hyphens from the 36-character random UUID leaves a 32-character
			// lowercase hex string.
			private String generatePassword() {
				UUID uuid = UUID.randomUUID();
				String randomUUIDString = uuid.toString();
				randomUUIDString = randomUUIDString.replace("-", "");
				return randomUUIDString;
			}

		});

		// With no saved devicecode the device is registered at startup; checkIfExisting checks
		// again and registers instead of sending if it is still missing.
		if (preferences.getString("devicecode", "").equalsIgnoreCase("")) {
			databank.getInstance(getApplication()).registerDevice(this);
		}
		checkForReferral();
	}

	/**
	 * Reads a referral code from the launch URI. Splitting the path "/referral/ABC" on "/" gives
	 * "", "referral", "ABC", so index 2 is the code. Without a URI, getPath is called on null and
	 * the catch swallows the exception.
	 */
	public void checkForReferral() {
		// GET REFERRAL
		try {
			Uri data = getIntent().getData();
			String segments = data.getPath();
			if (segments.contains("/referral/")) {
				makeToast("Referral code: " + segments.split("/")[2]);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Shown when the login field is empty on submit.
	 */
	public void showError() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Error");
		builder.setMessage("Required fields left empty.").setCancelable(true)
				.setPositiveButton("Try again", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Shown by the receiver when login fails, with a message from the caller.
	 */
	public void showErrorMessage(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Error");
		builder.setMessage(message).setCancelable(true)
				.setPositiveButton("Try again", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	public void showSuccess() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Registration successful!").setCancelable(true)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						registrationActivity.this.finish();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Cancelling closes only the dialog; each caller decides whether the screen closes too.
	 */
	public void showRegError(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msg).setCancelable(true)
				.setPositiveButton("Try again", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	public void showTermsError() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("You must agree to the terms of use.")
				.setCancelable(true)
				.setPositiveButton("Try again", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	public void showEmailError() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Invalid email address.").setCancelable(true)
				.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						registrationActivity.this.finish();
					}
				}).setNegativeButton("Try again", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	public void showMismatchError() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Passwords do not match.").setCancelable(true)
				.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						registrationActivity.this.finish();
					}
				}).setNegativeButton("Try again", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Every touch goes to the gesture filter first, so swipes are seen even over child views; the
	 * super call keeps normal delivery to the views.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent me) {
		// Call onTouchEvent of SimpleGestureFilter class
		this.detector.onTouchEvent(me);
		return super.dispatchTouchEvent(me);
	}

	// LISTEN FOR SWIPE EVENT
	@Override
	public void onSwipe(int direction) {

		// Direction code 4 from the filter closes the screen like Back; other directions are
		// ignored.
		switch (direction) {

		case 4:
			onBackPressed();
			break;

		default:
			break;

		}

	}

	EditText password;
	EditText confirm;
	Button regbutton;
	CheckBox agree;

	// LISTEN FOR DOUBLETAP
	@Override
	public void onDoubleTap() {

	}

	// HASH WITH SHA1 FOR SECURE ACCESS
	String sha1Hash(String toHash) {
		String hash = null;
		try {
			// Hashes the UTF-8 bytes and writes each of the 20 digest bytes as two uppercase hex
			// digits, then lowercases the result. A byte of -1 prints as "FF", then "ff", giving
			// 40 characters in all.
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

	/**
	 * Sets contactreadreset and deletes every contacts row. After 2000 ms it clears the flag and
	 * runs ContactReader on the thread pool from API 11, so the read does not queue behind other
	 * AsyncTasks. Meanwhile it starts VerificationService with the latest rp values and opens
	 * VerificationWebViewActivity; completion is expected through the OMT.LOGIN broadcasts.
	 */
	private void startVerification() {

		editor.putString("contactreadreset", "true");
		editor.commit();
		ContactsDatabase cd = new ContactsDatabase(registrationActivity.this);
		cd.deleteAll();

		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				if (isHoneycomb()) {
					editor.putString("contactreadreset", "");
					editor.commit();
					ContactReader crTask = (ContactReader) new ContactReader();
					crTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
							registrationActivity.this.getApplication());
				} else {
					editor.putString("contactreadreset", "");
					editor.commit();
					ContactReader crTask = (ContactReader) new ContactReader();
					crTask.execute(registrationActivity.this.getApplication());
				}

			}

		}, 2000);

		Intent intentu = new Intent(this, VerificationService.class);
		intentu.putExtra("mode", "normal");

		intentu.putExtra("rpUsername", rpUsername);
		intentu.putExtra("rpLoginprovider", rpLoginprovider);
		intentu.putExtra("rpLogin", rpLogin);
		intentu.putExtra("rpPassword", rpPassword);
		intentu.putExtra("rpDeviceCode", rpDeviceCode);
		intentu.putExtra("rpAppCode", rpAppCode);
		intentu.putExtra("rpSecretHash", rpSecretHash);
		intentu.putExtra("rpMajorApiVersion", rpMajorApiVersion);
		intentu.putExtra("rpMinorApiVersion", rpMinorApiVersion);
		intentu.putExtra("rpFirstName", rpFirstName);
		intentu.putExtra("rpLastName", rpLastName);

		startService(intentu);

		startActivity(new Intent(this, VerificationWebViewActivity.class));

	}

	private void submitToken(String token) {
		String targetURL = databank.getInstance(getApplication()).getApiURL()
				+ "confirmuserlogin.php";

		RequestParams rp = new RequestParams();
		rp.add("username", username.getText().toString());
		rp.add("loginprovider", "MOBILE");
		rp.add("login", email.getText().toString());
		rp.add("confirmationtoken", token);
		rp.add("majorapiversion", databank.getInstance(getApplication())
				.getAPIMajorVersion());
		rp.add("minorapiversion", databank.getInstance(getApplication())
				.getAPIMinorVersion());
		rp.add("tags", "");

		Log.e("NEWAPI", "NEWAPI.submitToken: submitting token");

		clientToken.cancelRequests(registrationActivity.this, true);

		clientToken.post(targetURL, rp, new AsyncHttpResponseHandler() {
			@Override
			public void onFinish() {
				super.onFinish();
				try {
					pd.dismiss();
				} catch (Exception e) {
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] errorResponse, Throwable e) {
				String content = utils.Stringify(errorResponse);
				Log.e("NEWAPI", "NEWAPI.submitToken.failure:" + content);
				makeToast("Network error.");
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] resp) {

				String response = utils.Stringify(resp);
				Log.e("NEWAPI", "NEWAPI.submitToken.response:" + response);
				JSONObject json;
				try {
					json = new JSONObject(response);
				} catch (JSONException e1) {

					return;
				}
				try {
					String status = json.getString("Successful");
					String message = json.getString("Message");

					if (status.equalsIgnoreCase("true")) {
						showSuccess();
					} else {
						showErrorMessage(message);
					}
				} catch (JSONException e) {

				}

			}
		});

	}

	/**
	 * Terms-of-use dialog opened from the terms link; it loads a bundled HTML page with JavaScript
	 * and exposes WebAppInterface to it as "Android".
	 */
	public class CustomDialogClass extends Dialog implements
			android.view.View.OnClickListener {
		Button btn;

		public CustomDialogClass(Context context) {
			super(context);

		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			// Has to come before setContentView for the no-title feature to apply.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			super.onCreate(savedInstanceState);
			setContentView(R.layout.termslayout);
			setTitle("Quadelia! Terms Of Use");
			btn = (Button) findViewById(R.id.dismis_dialog);

			// Installs a VM policy built from an empty builder, which turns off any VM policy
			// checks set earlier in the process.
			StrictMode.VmPolicy.Builder builder2 = new StrictMode.VmPolicy.Builder();
			StrictMode.setVmPolicy(builder2.build());

			WebView web = (WebView) findViewById(R.id.webView1);
			web.addJavascriptInterface(new WebAppInterface(getApplication()),
					"Android");

			WebSettings settings = web.getSettings();
			settings.setUseWideViewPort(true);
			settings.setLoadWithOverviewMode(true);
			settings.setJavaScriptEnabled(true);
			settings.setAllowFileAccess(true);
			web.loadUrl("file:///android_asset/termsfulltab.html");

			WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
			lp.copyFrom(getWindow().getAttributes());
			// Copying the current window attributes and setting the width to MATCH_PARENT
			// stretches the dialog across the screen instead of wrapping its content.
			lp.width = WindowManager.LayoutParams.MATCH_PARENT;

			getWindow().setAttributes(lp);
			btn.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			dismiss();
		}
	}

	/**
	 * Bridge called from the terms page's JavaScript; it writes through the activity's editor, so
	 * changes land in the same "settings" store the registration request reads.
	 */
	public class WebAppInterface {
		Context mContext;

		/** Instantiate the interface and set the context */
		WebAppInterface(Context c) {
			mContext = c;
		}

		/** Store the "public" setting chosen on the web page */
		@JavascriptInterface
		public void checkme(String toast) {

			// The mapping is inverted: an argument containing "true" stores public "false", and
			// anything else stores "true". The stored value is sent as public with the
			// registration request.
			if (toast.contains("true")) {
				editor.putString("public", "false");
			} else {

				editor.putString("public", "true");
			}
			editor.commit();
		}

		@JavascriptInterface
		public void reset(String toast) {
			// Always stores public as "false", whatever argument the page passes.
			editor.putString("public", "false");
			editor.commit();
		}
	}

	public void makeToast(String msg) {

		// Messages containing "session" or "system" in any letter case are dropped silently, so a
		// server message such as "System busy" never appears.
		if (!msg.toLowerCase().contains("session")
				&& !msg.toLowerCase().contains("system")) {
			Toast tost = Toast.makeText(getApplicationContext(), msg,
					Toast.LENGTH_LONG);
			tost.show();
		}

	}

	protected void startServices() {
		databank.getInstance(getApplication()).startServices(this);

		// The read at sign-up ran before there was a session, so its upload was refused.
		new ContactReader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getApplication());
	}

	private boolean isHoneycomb() {
		// API level 11 is the first with executeOnExecutor, which the delayed read in
		// startVerification picks by this test.
		return Build.VERSION.SDK_INT >= 11;
	}



	/**
	 * Used when the server reports an existing login. Without a devicecode it only registers the
	 * device; otherwise it saves the login and posts to resetloginpassword.php with a fresh hourly
	 * secrethash, and on success runs startVerification.
	 */
	private void checkIfExisting(String login) {

		if (preferences.getString("devicecode", "").equalsIgnoreCase("")) {
			registerDevice();
		} else {

			editor.putString("login", login);
			editor.commit();

			String targetURL = databank.getInstance(getApplication())
					.getApiURL() + "resetloginpassword.php";

			Date date = new Date();
			SimpleDateFormat dateFormatGmt = new SimpleDateFormat("yyyyMMddHH");
			dateFormatGmt.setTimeZone(TimeZone.getTimeZone("GMT"));
			String now = dateFormatGmt.format(date);
			String appcode = databank.getInstance(getApplication())
					.getAppCode();
			String appsecret = databank.getInstance(getApplication())
					.getAppSecret();
			String secrethash = sha1Hash(now
					+ sha1Hash(appcode + appsecret));
			RequestParams rp = new RequestParams();
			rp.add("loginprovider", "MIN");
			rp.add("login", login);
			rp.add("devicecode", preferences.getString("devicecode", ""));

			rp.add("appcode", databank.getInstance(getApplication())
					.getAppCode());
			rp.add("secrethash", secrethash);

			rp.add("majorapiversion", databank.getInstance(getApplication())
					.getAPIMajorVersion());
			rp.add("minorapiversion", databank.getInstance(getApplication())
					.getAPIMinorVersion());
			rp.add("tags", "");

			// Cancels pending requests on this client, keyed by the application context, before
			// posting.
			clientConfirm.cancelRequests(getApplication(), true);
			clientConfirm.post(targetURL, rp, new AsyncHttpResponseHandler() {
				@Override
				public void onStart() {
					super.onStart();
				}

				@Override
				public void onFinish() {
					super.onFinish();
					try {
						pd.dismiss();
					} catch (Exception e) {
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] errorResponse, Throwable e) {
					String content = utils.Stringify(errorResponse);
					Log.e("NEWAPI", "NEWAPI.resetPassword.failure:" + content);
					try {
						pd.dismiss();
					} catch (Exception e2) {
					}
					makeToast("Network error.");
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] resp) {
					String response = utils.Stringify(resp);

					Log.e("NEWAPI", "NEWAPI.resetPassword.response:" + response);
					try {
						JSONObject json = new JSONObject(response);
						String status = json.getJSONObject("Result")
								.getString("Successful");
						String message = json.getJSONObject("Result").getString(
								"Message");

						String refcode = json.getJSONObject("Result").getString(
								"ErrorCode");

						// ErrorCode 32 ends the handling with no message and no verification;
						// onFinish still dismisses pd.
						if (refcode.equalsIgnoreCase("32")) {
							return;
						}

						// A true status goes to startVerification, which forwards the rp values
						// saved by the latest registration request.
						if (status.equalsIgnoreCase("true")) {
							try {
								pd.dismiss();
							} catch (Exception e) {
							}
							startVerification();
						} else {
							makeToast(message);
						}
					} catch (JSONException e) {
						Log.e("NEWAPI", "NEWAPI.resetPassword.JSONerror:"
								+ e.getMessage());
						makeToast("Response Error: There was a problem verifying your number.");
					}
				}
			});
		}
	}

	public void registerDevice() {
		databank.getInstance(getApplication()).registerDevice(this);
	}

	/**
	 * Checks the promo code against recordsignupreferral.php before registration; only an accepted
	 * code leads on to registering.
	 */
	public void submitPromoCode() {

		String targetURL = databank.getInstance(getApplication()).getApiURL()
				.trim() + "recordsignupreferral.php";

		RequestParams rp = new RequestParams();
		rp.add("promocode", promocode.getText().toString());
		// The login field is sent as the mobile number.
		rp.add("mobilenumber", email.getText().toString());
		rp.add("channel", "FB");
		rp.add("tags", "");

		Log.e("NEWAPI", "NEWAPI.submitPromoCode.params:" + rp.toString());

		pd2 = ProgressDialog.show(registrationActivity.this, null,
				"Please wait. Checking promo code..", true, true, null);

		// Uses the client field, not the local client that the registration click creates.
		client.post(targetURL, rp, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] errorResponse, Throwable e) {

				// A network failure only closes the progress dialog and logs; registration is not
				// attempted.
				try {
					pd2.dismiss();
				} catch (Exception e2) {
				}

				String content = utils.Stringify(errorResponse);
				Log.e("NEWAPI", "NEWAPI.submitPromoCode.error:" + content);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] resp) {

				try {
					pd2.dismiss();
				} catch (Exception e) {
				}

				String content = utils.Stringify(resp);
				Log.e("NEWAPI", "NEWAPI.submitPromoCode.success:" + content);
				JSONObject json;
				try {
					json = new JSONObject(content);
					// Successful and Message are read from the top level here, not from a Result
					// object as in the registration reply.
					String status = json.getString("Successful");
					String message = json.getString("Message");

					if (status.equalsIgnoreCase("true")) {
						promocode.setText("");
						// Clearing the code first makes the repeated click take the registration
						// branch instead of coming back here.
						regbutton.performClick();

					} else {
						makeToast("Invalid or expired invite code.");
					}

				} catch (JSONException e1) {
					e1.printStackTrace();
				}

			}
		});
	}

}
