/*
 * Shows the profile of the contact held as current in the databank singleton and lets the user
 * call, favorite, delete, approve, decline or request that contact. onCreate builds the screen
 * from local stores: the contact databases, the "profiles" preferences, image files in the app's
 * files directory and the phone book. It then calls getProfile, which posts to the server, writes
 * the answer into "profiles", queues a cover photo download and redraws. When a download-done
 * broadcast arrives, draw runs again and picks up the new cover file. Each server call picks its
 * endpoint by whether the databank mode is "IP", sends the sessionid from "settings", and leaves
 * the screen or shows a toast from the JSON "Successful" and "Message" fields.
 */
package com.quadelia.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.quadelia.database.ContactsDatabase;
import com.quadelia.database.DownloadDatabase;
import com.quadelia.database.InboxDatabase;
import com.quadelia.database.LoginManager;
import com.quadelia.database.NotificationsDatabase;
import com.quadelia.database.OmtContactsDatabase;
import com.quadelia.database.SessionManager;
import com.quadelia.database.TilesDatabase;
import com.quadelia.database.conversations;
import com.quadelia.models.contactModel;
import com.quadelia.singletons.databank;
import com.quadelia.utilities.CircularLogManager;
import com.quadelia.utilities.RoundedAvatarDrawable;
import com.quadelia.utilities.SimpleGestureFilter;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class viewProfileActivity extends Activity {

	private SimpleGestureFilter detector;

	/**
	 * Sets the static active flag, which showConfirmationBox and showError check before showing a
	 * dialog.
	 */
	@Override
	public void onStart() {
		super.onStart();
		active = true;
	}

	/**
	 * Clears active once the activity is no longer visible, so later network callbacks build their
	 * dialogs but do not show them.
	 */
	@Override
	public void onStop() {
		super.onStop();
		active = false;
	}

	/**
	 * Static, so it is shared by every instance of this activity; it is true between onStart and
	 * onStop of the most recent one.
	 */
	static boolean active = false;
	SharedPreferences preferences;
	/**
	 * Preferences file that records device numbers sent for deletion, keyed by "+" plus the
	 * contact's user name with the value "true".
	 */
	SharedPreferences deletedcontacts;
	SharedPreferences.Editor deletedcontactseditor;
	SharedPreferences.Editor editor;
	/**
	 * Per-contact profile cache. Keys are the contact ID followed by a suffix such as
	 * "_firstname", "_mood", "_coverphoto" or "_nickname".
	 */
	SharedPreferences profiles;
	/**
	 * A single editor shared by getProfile and setNickName, so puts left pending by one are
	 * written by the next commit on it.
	 */
	SharedPreferences.Editor profileseditor;
	SessionManager sm;
	BroadcastReceiver transferreceiver;
	/**
	 * Used for deleteContact and deleteUploadedContact; each cancels this client's earlier
	 * requests for this activity before posting.
	 */
	AsyncHttpClient client = new AsyncHttpClient();
	AsyncHttpClient nicknameClient = new AsyncHttpClient();
	/**
	 * Nickname as last loaded by draw; onDestroy compares it with the edit field to decide whether
	 * to post a new nickname.
	 */
	String nicknamecache = "";
	/**
	 * Carries the getProfile request and is cancelled in onDestroy.
	 */
	AsyncHttpClient clientProfile = new AsyncHttpClient();
	ImageView star;
	TextView mood;
	TextView quote;
	EditText nickname;
	AlertDialog alert;
	databank utils = databank.getInstance(getApplication());
	private contactModel contact;
	private ProgressDialog pd;
	TextView letter;
	/**
	 * Up to six phone numbers split from the contact's cleaned mobile string; an empty string
	 * means that slot has no number and its button stays hidden.
	 */
	String sim1 = "";
	String sim2 = "";
	String sim3 = "";
	String sim4 = "";
	String sim5 = "";
	String sim6 = "";
	Button bsim1;
	Button bsim2;
	Button bsim3;
	Button bsim4;
	Button bsim5;
	Button bsim6;
	Dialog myDialog;
	Boolean fav = false;
	/**
	 * Holds the mode and user name given to showConfirmationBox so the dialog's button callbacks
	 * can read them later.
	 */
	String gmode = "";
	String gusername = "";
	ImageView myAnimation;
	CircularLogManager clm = new CircularLogManager(this);
	/**
	 * Wall-clock bounds of a confirm request; their difference, in milliseconds, goes into the
	 * circular log when the request fails.
	 */
	long confirmStart = 0;
	long confirmEnd = 0;
	/**
	 * Used only for the approve, decline and cancel posts sent by confirm.
	 */
	AsyncHttpClient clientDefault = new AsyncHttpClient();

	/**
	 * Initialises the login and circular log managers each time the screen returns; if either
	 * throws, the screen is closed instead of showing with a broken state.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		try {
			LoginManager lm = new LoginManager(getApplication());
			lm.init();
			clm.init();
		} catch (Exception ex) {
			onBackPressed();
		}
	}

	/**
	 * Every exit from this screen goes through here, including error paths in onCreate and a
	 * successful confirm, so they all use the same slide transition.
	 */
	@Override
	public void onBackPressed() {

		finish();
		overridePendingTransition(R.anim.leftorightend, R.anim.rightoleftend);

	}

	/**
	 * The sync item's title reflects the stored value: only "on", in any letter case, counts as
	 * enabled, so a missing key shows "Enable Contact Sync".
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.optionsmenu, menu);
		SharedPreferences preferences = getSharedPreferences("settings",
				Context.MODE_PRIVATE);
		MenuItem mnuPageIndex = menu.findItem(R.id.allowsync);
		if (preferences.getString("sync", "").equalsIgnoreCase("on")) {
			mnuPageIndex.setTitle("Disable Contact Sync");
		} else {
			mnuPageIndex.setTitle("Enable Contact Sync");
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Handles the options menu: opening the profile editor, toggling contact sync, and signing
	 * out.
	 */
	@SuppressLint("NewApi")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		case R.id.editprofile:
			Intent intent;
			intent = new Intent(viewProfileActivity.this, editProfileActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.leftorightend, R.anim.rightoleftend);
			finish();
			break;

		case R.id.allowsync:

			SharedPreferences preferences = getSharedPreferences("settings",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();

			// Toggles "sync": "on" becomes "off", and any other value, including a missing key,
			// becomes "on".
			if (preferences.getString("sync", "").equalsIgnoreCase("on")) {
				editor.putString("sync", "off");
				editor.commit();

			} else {
				editor.putString("sync", "on");
				editor.commit();
			}
			// invalidateOptionsMenu is missing on older platforms; there the activity restarts
			// itself so onCreateOptionsMenu runs again with the new title.
			try {
				invalidateOptionsMenu();
			} catch (NoSuchMethodError ex) {

				finish();
				startActivity(getIntent());
			}
			break;

		case R.id.signout:
			Intent i;
			i = new Intent(viewProfileActivity.this, MainActivity.class);
			// Clears the whole task so MainActivity becomes the only screen; the TRIGGER extra
			// tells it to sign out.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra("TRIGGER", "SIGNOUT");
			startActivity(i);
			overridePendingTransition(R.anim.leftorightend, R.anim.rightoleftend);
			finish();
			break;

		}

		return true;
	}

	/**
	 * Builds the profile screen. The order matters: window features come first, then the layout,
	 * then the contact lookup, then views, listeners, images, the server fetch and the broadcast
	 * receiver.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		Boolean isActionBarPresent = true;

		ViewConfiguration viewconfiguration = ViewConfiguration.get(this);
		try {
			isActionBarPresent = viewconfiguration.hasPermanentMenuKey();
		} catch (NoSuchMethodError ex) {

		}

		// Has to run before setContentView, or the platform rejects the window feature request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.contactprofile);

		// Starts from the databank copy, then swaps in the database copy: REG contacts come from
		// the OMT contacts database and all others from the device contacts database.
		contact = databank.getInstance(getApplication()).getCurrentContact();

		if (contact.getType().equalsIgnoreCase("REG")) {
			OmtContactsDatabase omtcd = new OmtContactsDatabase(this);
			contact = omtcd.getContactById(contact.getID());
		} else {
			ContactsDatabase cd = new ContactsDatabase(this);
			contact = cd.getContactById(contact.getID());
		}
		// getContactById returns only approved contacts; a request keeps the selected copy.
		if (contact == null) {
			contact = databank.getInstance(getApplication()).getCurrentContact();
		}

		bsim1 = (Button) findViewById(R.id.buttonsim1);
		bsim2 = (Button) findViewById(R.id.buttonsim2);
		bsim3 = (Button) findViewById(R.id.buttonsim3);
		bsim4 = (Button) findViewById(R.id.buttonsim4);
		bsim5 = (Button) findViewById(R.id.buttonsim5);
		bsim6 = (Button) findViewById(R.id.buttonsim6);
		mood = (TextView) findViewById(R.id.textView5);
		letter = (TextView) findViewById(R.id.letter);
		letter.setText(databank.getInstance().getCurrentContact().getLetter()
				.toUpperCase());

		preferences = getSharedPreferences("settings", Context.MODE_PRIVATE);
		editor = preferences.edit();
		deletedcontacts = getSharedPreferences("deletedcontactsdata",
				Context.MODE_PRIVATE);
		deletedcontactseditor = deletedcontacts.edit();

		profiles = getSharedPreferences("profiles", Context.MODE_PRIVATE);
		profileseditor = profiles.edit();

		String[] mobileparts = null;

		try {

			// "OMT" and "LOCAL" are stripped before splitting on ";". For example, "OMT111;222"
			// gives sim1 = "111" and sim2 = "222", leaving sim3 to sim6 empty. If this throws, the
			// screen finishes, mobileparts stays null and each slot below stays "".
			mobileparts = databank.getInstance(getApplication())
					.getCurrentContact().getMobileclean().replace("OMT", "")
					.replace("LOCAL", "").split(";");

		} catch (Exception ex) {
			onBackPressed();
		}

		// Each slot is read in its own try, so a short array (ArrayIndexOutOfBounds) or a null
		// array leaves the remaining slots at "" without stopping onCreate.
		try {
			sim1 = mobileparts[0];
		} catch (Exception ex) {
		}

		try {
			sim2 = mobileparts[1];
		} catch (Exception ex) {
		}

		try {
			sim3 = mobileparts[2];
		} catch (Exception ex) {
		}

		try {
			sim4 = mobileparts[3];
		} catch (Exception ex) {
		}

		try {
			sim5 = mobileparts[4];
		} catch (Exception ex) {
		}

		try {
			sim6 = mobileparts[5];
		} catch (Exception ex) {
		}

		// Only non-empty slots show a button, labelled with the raw number.
		if (sim1.length() > 0) {
			bsim1.setVisibility(View.VISIBLE);

			if (sim1.trim().length() == 13) {

			}

			bsim1.setText(sim1);
		}

		if (sim2.length() > 0) {
			bsim2.setVisibility(View.VISIBLE);

			if (sim2.trim().length() == 13) {

			}
			bsim2.setText(sim2);
		}

		if (sim3.length() > 0) {
			bsim3.setVisibility(View.VISIBLE);

			if (sim3.trim().length() == 13) {

			}
			bsim3.setText(sim3);
		}

		if (sim4.length() > 0) {
			bsim4.setVisibility(View.VISIBLE);

			if (sim4.trim().length() == 13) {

			}
			bsim4.setText(sim4);
		}

		if (sim5.length() > 0) {
			bsim5.setVisibility(View.VISIBLE);

			if (sim5.trim().length() == 13) {

			}
			bsim5.setText(sim5);
		}

		if (sim6.length() > 0) {
			bsim6.setVisibility(View.VISIBLE);

			if (sim6.trim().length() == 13) {

			}
			bsim6.setText(sim6);
		}

		bsim1.setOnClickListener(new View.OnClickListener() {

			/**
			 * When the view is clicked.
			 * 
			 * @param v
			 *            The view that was clicked.
			 */
			@Override
			public void onClick(View v) {
				// ACTION_CALL dials the number at once instead of opening the dialer, and needs
				// the call-phone permission at runtime.
				Intent callIntent = new Intent(Intent.ACTION_CALL);
				callIntent.setData(Uri.parse("tel:" + sim1));
				startActivity(callIntent);
			}
		});

		bsim2.setOnClickListener(new View.OnClickListener() {

			/**
			 * When the view is clicked.
			 * 
			 * @param v
			 *            The view that was clicked.
			 */
			@Override
			public void onClick(View v) {
				Intent callIntent = new Intent(Intent.ACTION_CALL);
				callIntent.setData(Uri.parse("tel:" + sim2));
				startActivity(callIntent);
			}
		});

		bsim3.setOnClickListener(new View.OnClickListener() {

			/**
			 * When the view is clicked.
			 * 
			 * @param v
			 *            The view that was clicked.
			 */
			@Override
			public void onClick(View v) {
				Intent callIntent = new Intent(Intent.ACTION_CALL);
				callIntent.setData(Uri.parse("tel:" + sim3));
				startActivity(callIntent);
			}
		});

		bsim4.setOnClickListener(new View.OnClickListener() {

			/**
			 * When the view is clicked.
			 * 
			 * @param v
			 *            The view that was clicked.
			 */
			@Override
			public void onClick(View v) {
				Intent callIntent = new Intent(Intent.ACTION_CALL);
				callIntent.setData(Uri.parse("tel:" + sim4));
				startActivity(callIntent);
			}
		});

		bsim5.setOnClickListener(new View.OnClickListener() {

			/**
			 * When the view is clicked.
			 * 
			 * @param v
			 *            The view that was clicked.
			 */
			@Override
			public void onClick(View v) {
				Intent callIntent = new Intent(Intent.ACTION_CALL);
				callIntent.setData(Uri.parse("tel:" + sim5));
				startActivity(callIntent);
			}
		});

		bsim6.setOnClickListener(new View.OnClickListener() {

			/**
			 * When the view is clicked.
			 * 
			 * @param v
			 *            The view that was clicked.
			 */
			@Override
			public void onClick(View v) {
				Intent callIntent = new Intent(Intent.ACTION_CALL);
				callIntent.setData(Uri.parse("tel:" + sim6));
				startActivity(callIntent);
			}
		});

		// animation
		myAnimation = (ImageView) findViewById(R.id.procImage);
		// Alpha 150 of 255 leaves the progress animation partly transparent; it stays hidden until
		// confirm makes it visible.
		myAnimation.setAlpha(150);
		final AnimationDrawable drawable = (AnimationDrawable) myAnimation
				.getDrawable();
		// Posted so the frame animation starts once the view is attached, after onCreate returns.
		myAnimation.post(new Runnable() {
			public void run() {
				drawable.start();
			}
		});

		// set title
		try {
			// The version string comes from the installed package; if lookup fails, the default
			// title stays.
			PackageInfo pInfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			String versionName = pInfo.versionName;
			setTitle("Quadelia v" + versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		Button button = (Button) findViewById(R.id.button1);

		star = (ImageView) findViewById(R.id.starfav);
		// For LOCAL contacts the imageView1 slot becomes the favorite star and the separate
		// starfav view is hidden. For other contacts imageView1 shows online or offline from
		// getOnline(), which must be non-null here.
		if (databank.getInstance(getApplication()).getCurrentContact()
				.getType().equalsIgnoreCase("LOCAL")) {
			star = (ImageView) findViewById(R.id.imageView1);
			star.setImageResource(R.drawable.favoritesx);

			ImageView temp = (ImageView) findViewById(R.id.starfav);
			temp.setVisibility(View.GONE);

		} else {
			ImageView conn = (ImageView) findViewById(R.id.imageView1);

			if (contact.getOnline().trim().equalsIgnoreCase("true")) {

				conn.setImageResource(R.drawable.online);

			} else {
				conn.setImageResource(R.drawable.offline);
			}

		}

		try {
			// From here on, contact is the databank copy again rather than the database copy
			// loaded above.
			contact = databank.getInstance(getApplication()).getCurrentContact();
			if (contact.getType().equalsIgnoreCase("LOCAL")) {

				ContactsDatabase cd = new ContactsDatabase(this);
				cd.init();
				// LOCAL favorites are looked up by "LOCAL" plus the mobile string, while OMT
				// favorites are looked up by user name.
				fav = cd.isFavorite("LOCAL" + contact.getMobile());
				if (fav) {
					star.setImageResource(R.drawable.favorites);
				}
			} else {
				OmtContactsDatabase ocd = new OmtContactsDatabase(this);
				ocd.init();
				fav = ocd.isFavorite(contact.getUserName());
				if (fav) {
					star.setImageResource(R.drawable.favorites);
				}
			}

			try {
				star.setOnClickListener(new View.OnClickListener() {

					/**
					 * When the view is clicked.
					 * 
					 * @param v
					 *            The view that was clicked.
					 */
					@Override
					public void onClick(View v) {

						// Flips fav and stores the new state in the database that matches the
						// contact type, then redraws the star from the new value.
						if (fav) {

							if (contact.getType().equalsIgnoreCase("LOCAL")) {

								ContactsDatabase cd = new ContactsDatabase(
										viewProfileActivity.this);
								cd.init();
								cd.setAsNotFavorite(contact.getMobile());
								fav = false;
							} else {
								OmtContactsDatabase ocd = new OmtContactsDatabase(
										viewProfileActivity.this);
								ocd.init();
								ocd.setAsNotFavorite(contact.getUserName());
								fav = false;
							}
						} else {

							if (contact.getType().equalsIgnoreCase("LOCAL")) {
								ContactsDatabase cd = new ContactsDatabase(
										viewProfileActivity.this);
								cd.init();
								cd.setAsFavorite(contact.getMobile());
								fav = true;
							} else {
								OmtContactsDatabase ocd = new OmtContactsDatabase(
										viewProfileActivity.this);
								ocd.init();
								ocd.setAsFavorite(contact.getUserName());
								fav = true;
							}

						}

						if (fav) {
							star.setImageResource(R.drawable.favorites);
						} else {
							star.setImageResource(R.drawable.favoritesx);
						}

					}
				});
			} catch (Exception ex) {
				Log.e("VIEWPROFILE", "VIEWPROFILE:starfav:" + ex.getMessage());
			}

			Button deleteContactButton = (Button) findViewById(R.id.button1);
			Button accessoryButton = (Button) findViewById(R.id.button2);

			// Status "1" is an approved contact. If the "settings" preferences mark this ID as a
			// system user with "true", the delete button and the whole menu bar are hidden.
			if (contact.getContactstatus().equalsIgnoreCase("1")) {
				// approved

				if (preferences
						.getString(
								"SYSTEMUSER_"
										+ databank.getInstance()
												.getCurrentContact().getID(),
								"").equalsIgnoreCase("true")) {
					// hide for system contacts

					deleteContactButton.setVisibility(View.INVISIBLE);
					LinearLayout menuBar = (LinearLayout) findViewById(R.id.menubar);
					menuBar.setVisibility(View.INVISIBLE);

				}

				deleteContactButton.setText("Delete Contact");
			} else if (contact.getContactstatus().equalsIgnoreCase("0")) {
				// request from user
				deleteContactButton.setText("Decline");
				accessoryButton.setText("Approve");
				accessoryButton.setVisibility(View.VISIBLE);
			} else if (contact.getContactstatus().equalsIgnoreCase("2")) {
				// request to user
				deleteContactButton.setText("Cancel Request");
			}

			// LOCAL contacts and approved contacts get a confirmation dialog before deletion. An
			// incoming request ("0") is declined at once, and an outgoing request ("2") opens the
			// cancel dialog.
			deleteContactButton.setOnClickListener(new View.OnClickListener() {

				/**
				 * When the view is clicked.
				 * 
				 * @param v
				 *            The view that was clicked.
				 */
				@Override
				public void onClick(View v) {

					if (contact.getType().equalsIgnoreCase("LOCAL")) {
						showConfirmation();
					} else if (contact.getContactstatus().equalsIgnoreCase("1")) {

						showConfirmation();

					} else if (contact.getContactstatus().equalsIgnoreCase("0")) {

						confirm(contact.getUserName(), "decline");

					} else if (contact.getContactstatus().equalsIgnoreCase("2")) {

						showConfirmationBox(contact.getUserName(), "2");

					}

				}
			});

			accessoryButton.setOnClickListener(new View.OnClickListener() {

				/**
				 * When the view is clicked.
				 * 
				 * @param v
				 *            The view that was clicked.
				 */
				@Override
				public void onClick(View v) {
					confirm(contact.getUserName(), "approve");

				}
			});

			// Contacts that are not approved get a 20 px top margin on rl3.
			if (!databank.getInstance(getApplication()).getCurrentContact()
					.getContactstatus().equalsIgnoreCase("1")) {

				RelativeLayout rl3 = (RelativeLayout) findViewById(R.id.rl3);
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) rl3
						.getLayoutParams();
				params.topMargin = 20;
				rl3.setLayoutParams(params);
			}

			// Fills the text fields from cached profile data; it runs again when getProfile
			// succeeds and when a download finishes.
			draw();

			Button button1 = (Button) findViewById(R.id.buttonsim1);

			TextView email = (TextView) findViewById(R.id.textView105);
			email.setText(" " + contact.getEmail());
			email.setOnClickListener(new View.OnClickListener() {

				/**
				 * When the view is clicked.
				 * 
				 * @param v
				 *            The view that was clicked.
				 */
				@Override
				public void onClick(View v) {
					TextView email = (TextView) findViewById(R.id.textView105);
					// Sends the email address shown in the view. Its text starts with a space,
					// because the view is set to " " plus the email.
					Intent i = new Intent(Intent.ACTION_SEND);
					i.setType("message/rfc822");
					i.putExtra(Intent.EXTRA_EMAIL,
							new String[] { email.getText().toString() });
					i.putExtra(Intent.EXTRA_SUBJECT, "");
					i.putExtra(Intent.EXTRA_TEXT, "");
					try {
						startActivity(Intent.createChooser(i, "Send mail..."));
					} catch (ActivityNotFoundException ex) {
						Toast.makeText(viewProfileActivity.this,
								"There are no email clients installed.",
								Toast.LENGTH_SHORT).show();
					}

				}
			});

			ImageView avatar = (ImageView) findViewById(R.id.displayPhoto2);
			ImageView coverphoto = (ImageView) findViewById(R.id.coverphoto);

			contactModel thiscontact = databank.getInstance(getApplication())
					.getCurrentContact();

			// The avatar file is the contact's image path plus an extension, tried in the order
			// .jpg, .gif, .png. Only the JPG gets rounded, opens the image viewer on tap and hides
			// the initial letter.
			String filePath = getFilesDir().getAbsolutePath();
			String fileNameJPG = thiscontact.getImgpath() + ".jpg";
			String fileNameGIF = thiscontact.getImgpath() + ".gif";
			String fileNamePNG = thiscontact.getImgpath() + ".png";

			if (new File(filePath, fileNameJPG).exists()) {

				File f = new File(filePath, fileNameJPG);

				if (f.exists()) {

					Drawable d = Drawable.createFromPath(f.getAbsolutePath());
					Bitmap bitmap = databank.getInstance().drawableToBitmap(d);

					RoundedAvatarDrawable rounded = new RoundedAvatarDrawable(
							bitmap);

					avatar.setImageDrawable(rounded);

					letter.setVisibility(View.GONE);
					avatar.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent viewer = new Intent(viewProfileActivity.this, ImageViewerActivity.class);
							viewer.putExtra("PATH", filePath);
							viewer.putExtra("NAME", fileNameJPG);
							startActivity(viewer);
						}
					});
				}

			} else if (new File(filePath, fileNameGIF).exists()) {

				File f = new File(filePath, fileNameGIF);

				if (f.exists()) {

					Drawable d = Drawable.createFromPath(f.getAbsolutePath());
					avatar.setImageDrawable(d);
				}

			} else if (new File(filePath, fileNamePNG).exists()) {

				File f = new File(filePath, fileNamePNG);

				if (f.exists()) {

					Drawable d = Drawable.createFromPath(f.getAbsolutePath());
					avatar.setImageDrawable(d);
				}

			} else {

				// With no image file, the avatar becomes a colored circle. The color string is
				// parsed as an int and used as an index into databank.colors, so a non-numeric or
				// out-of-range value throws here.
				int color_circle = databank.colors[Integer.parseInt(databank
						.getInstance().getCurrentContact().getColor())];

				Log.e("COLOR:", "COLOR:"
						+ databank.getInstance().getCurrentContact().getColor());

				Drawable myDrawable = getResources().getDrawable(color_circle);

				avatar.setImageDrawable(myDrawable);

				letter.setVisibility(View.VISIBLE);

			}

			String filePath2 = getFilesDir().getAbsolutePath();
			// Missing cover keys fall back to "omt", so the file checked is "omt.jpg". getProfile
			// stores an empty code when the server sends "null", which makes the file name ".jpg".
			String fileNameJPG2 = profiles.getString(
					thiscontact.getID() + "_coverphoto", "omt") + ".jpg";
			Log.e("COVERPHOTO", "COVERPHOTO:"
					+ new File(filePath2, fileNameJPG2).getAbsolutePath());
			Log.e("COVERPHOTO", "COVERPHOTO.exists:"
					+ new File(filePath2, fileNameJPG2).exists());
			if (new File(filePath2, fileNameJPG2).exists()) {

				File f = new File(filePath2, fileNameJPG2);

				if (f.exists()) {

					Drawable d = Drawable.createFromPath(f.getAbsolutePath());
					coverphoto.setImageDrawable(d);
				}

			}

			if (contact.getType().equalsIgnoreCase("REG")) {

				// A REG contact with no usable number gets a single non-clickable "No Numbers"
				// button. For example, a mobile string of "OMT" leaves "" (length 0), and any
				// string containing "na" in any letter case also matches.
				if (contact.getMobile().replace("OMT", "").length() < 2) {
					bsim1.setText("No Numbers");
					bsim1.setVisibility(View.VISIBLE);
					bsim1.setOnClickListener(null);
				}

				if (contact.getMobile().toLowerCase().contains("na")) {
					bsim1.setText("No Numbers");
					bsim1.setVisibility(View.VISIBLE);
					bsim1.setOnClickListener(null);
				}

			}

			// The star is hidden for contacts that are not approved, except LOCAL ones, which the
			// next check makes visible again; the order of these two checks matters.
			if (!contact.getContactstatus().equalsIgnoreCase("1")) {
				star.setVisibility(View.GONE);
			}

			if (contact.getType().equalsIgnoreCase("LOCAL")) {
				star.setVisibility(View.VISIBLE);
			}

			// Non-REG contacts use the phone book photo instead of the file avatar. The ID must
			// parse as a long; otherwise getByteContactPhoto throws and the catch leaves the
			// default contact image.
			if (!thiscontact.getType().equalsIgnoreCase("REG")) {

				avatar.setImageResource(R.drawable.contact);

				try {
					Bitmap bmp = getByteContactPhoto(thiscontact.getID());
					if (bmp == null) {

						int color_circle = databank.colors[Integer
								.parseInt(databank.getInstance()
										.getCurrentContact().getColor())];

						Log.e("COLOR:", "COLOR:"
								+ databank.getInstance().getCurrentContact()
										.getColor());

						Drawable myDrawable = getResources().getDrawable(
								color_circle);

						avatar.setImageDrawable(myDrawable);
					} else {

						// Bitmaps of height 1 or less are skipped, leaving the default contact
						// image in place.
						if (bmp.getHeight() > 1) {

							RoundedAvatarDrawable rounded = new RoundedAvatarDrawable(
									bmp);

							avatar.setImageDrawable(rounded);

						}

					}

				} catch (Exception ex) {

				}
			}

		} catch (Error ex) {
			// Only Errors are caught here; they close the screen and skip the fetch and receiver
			// setup. An Exception thrown in the block above leaves onCreate.
			Log.e("STARTERROR", "STARTERROR VIEWPROFILE:" + ex.getMessage());
			onBackPressed();
			return;
		}

		// Runs after the local setup so the server answer can overwrite the cached fields and call
		// draw again.
		getProfile();

		try {
			// An OMTID extra turns the delete button into "Send Contact Request". This runs after
			// the earlier listener was set, so it replaces that listener.
			if (getIntent().getStringExtra("OMTID") != null) {

				Log.e("OMTID", "OMTID:" + getIntent().getStringExtra("OMTID"));

				Button deleteContactButton = (Button) findViewById(R.id.button1);
				deleteContactButton.setText("Send Contact Request");

				deleteContactButton.setOnClickListener(new View.OnClickListener() {

					/**
					 * When the view is clicked.
					 * 
					 * @param v
					 *            The view that was clicked.
					 */
					@Override
					public void onClick(View v) {

						sendAddRequest("",
								getIntent().getStringExtra("OMTID"));

					}
				});

			}
		} catch (Exception ex) {

		} catch (Error er) {

		}

		if (contact.getType().equalsIgnoreCase("LOCAL")) {

		}

		// register for broadcasts

		IntentFilter filetransferfilter = new IntentFilter();
		// UPLOAD.DONE is registered but ignored; only DOWNLOAD.DONE redraws, which is how a cover
		// photo queued by getProfile appears once it is on disk.
		filetransferfilter.addAction("OMT.DOWNLOAD.DONE");
		filetransferfilter.addAction("OMT.UPLOAD.DONE");

		transferreceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				try {

					String action = intent.getAction();
					Log.e("NEWAPI", "NEWAPI.BroadcastReceiver.received:"
							+ action);

					if (action.equalsIgnoreCase("OMT.DOWNLOAD.DONE")) {
						draw();
					}

				} catch (Exception ex) {

				}
			}
		};

		try {
			// Registered here and unregistered in onDestroy; a failure in either is swallowed.
			registerReceiver(transferreceiver, filetransferfilter);
		} catch (Exception ex) {

		}

	}

	/**
	 * Reads the current contact's ID and fills name, user name, birthday, quote, mood, gender,
	 * nickname, status snippet and cover photo from the "profiles" cache and the contact model.
	 * Missing keys read as "".
	 */
	private void draw() {

		String id = databank.getInstance(getApplication()).getCurrentContact()
				.getID();

		TextView contactName = (TextView) findViewById(R.id.textView4);
		// Cached first and last names are used for server contacts; LOCAL contacts show the names
		// from the contact model instead.
		contactName.setText(profiles.getString(id + "_firstname", "") + " "
				+ profiles.getString(id + "_lastname", ""));
		if (contact.getType().equalsIgnoreCase("LOCAL")) {
			contactName.setText(contact.getFirstName() + " "
					+ contact.getLastName());
		}

		TextView userName = (TextView) findViewById(R.id.textView108);
		userName.setText(contact.getUserName());

		TextView birthday = (TextView) findViewById(R.id.birthday);
		birthday.setText(formatDate(profiles.getString(id + "_birthday", "")));

		quote = (TextView) findViewById(R.id.quote);
		// The quote and mood only change when a cached value exists, so an empty cache keeps the
		// layout's text.
		if (!profiles.getString(id + "_favoritequote", "").equalsIgnoreCase("")) {
			quote.setText("\""
					+ profiles.getString(id + "_favoritequote", "") + "\"");
		}

		if (!profiles.getString(id + "_mood", "").equalsIgnoreCase("")) {
			mood.setText(profiles.getString(id + "_mood", ""));
		}

		TextView gender = (TextView) findViewById(R.id.gender);
		gender.setText(profiles.getString(id + "_gender", ""));

		// For REG contacts, birthday is hidden when the cache holds "null", blank or "1970-01-01",
		// and gender when it holds "null" or blank. All other contact types never show either
		// field.
		if (contact.getType().equalsIgnoreCase("REG")) {
			if (profiles.getString(id + "_birthday", "").equalsIgnoreCase(
					"null")
					|| profiles.getString(id + "_birthday", "").trim()
							.equalsIgnoreCase("")
					|| profiles.getString(id + "_birthday", "").trim()
							.equalsIgnoreCase("1970-01-01")) {
				birthday.setVisibility(View.GONE);
			}

			if (profiles.getString(id + "_gender", "").equalsIgnoreCase("null")
					|| profiles.getString(id + "_gender", "").trim()
							.equalsIgnoreCase("")) {
				gender.setVisibility(View.GONE);
			}
		} else {
			birthday.setVisibility(View.GONE);
			gender.setVisibility(View.GONE);
		}

		RelativeLayout l5 = (RelativeLayout) findViewById(R.id.rl5);
		nickname = (EditText) findViewById(R.id.textView2);
		// Resets both the edit field and nicknamecache, so an edit made before a redraw is
		// replaced and no longer counts as changed in onDestroy.
		nickname.setText(profiles.getString(id + "_nickname", ""));

		nicknamecache = profiles.getString(id + "_nickname", "");

		if (!databank.getInstance(getApplication()).getCurrentContact()
				.getContactstatus().equalsIgnoreCase("1")) {

			nickname.setVisibility(View.INVISIBLE);

		}

		TextView status = (TextView) findViewById(R.id.textView3);
		status.setText(contact.getSnippet());

		ImageView coverphoto = (ImageView) findViewById(R.id.coverphoto);

		String filePath2 = getFilesDir().getAbsolutePath();
		// Repeats the cover lookup from onCreate, so a file that arrived after the first check is
		// shown on redraw.
		String fileNameJPG2 = profiles.getString(contact.getID()
				+ "_coverphoto", "omt") + ".jpg";
		if (new File(filePath2, fileNameJPG2).exists()) {

			File f = new File(filePath2, fileNameJPG2);

			if (f.exists()) {

				Drawable d = Drawable.createFromPath(f.getAbsolutePath());
				coverphoto.setImageDrawable(d);
			}

		}

	}

	/**
	 * Turns "year-month-day" into a long date. For example, "1985-07-23" splits into
	 * ["1985","07","23"]; Time.set takes (day 23, month 7-1 = 6, year 1985), which prints as "July
	 * 23, 1985".
	 */
	private String formatDate(String dateinput) {

		String s = "";
		try {
			if (dateinput.trim().length() == 0) {
				s = "";
			} else {
				String[] arr;
				try {
					// Any malformed input, such as too few parts or non-numeric text, throws in
					// the parse below and is caught by the outer catch, which returns "".
					arr = dateinput.split("-");
				} catch (Exception ex) {
					return "";
				}

				Time chosenDate = new Time();
				chosenDate.set(Integer.parseInt(arr[2]),
						Integer.parseInt(arr[1]) - 1, Integer.parseInt(arr[0]));
				long dtDob = chosenDate.toMillis(true);
				CharSequence strDate = DateFormat.format("MMMM dd, yyyy", dtDob);
				s = strDate.toString();
			}

		} catch (Exception ex) {
			Log.e("FORMATDATE", "FORMATDATE.error:" + ex.getMessage());
		}

		return s;

	}

	/**
	 * LOCAL contacts are removed only on the device and in local tables. All other contacts are
	 * deleted on the server first, and the local cleanup runs only after the server answers with
	 * success.
	 */
	private void deleteContact(String userName) {

		String targetURL = "";

		if (databank.getInstance(getApplication()).getCurrentContact()
				.getType().equalsIgnoreCase("LOCAL")) {
			// this is a mobile phone contact no need to contact server

			try {
				// The ID is parsed as a long for the phone book delete; a non-numeric ID throws
				// and skips the rest of this block, but the screen still moves to the contacts
				// list.
				deleteContactById(Long.parseLong(databank.getInstance(
						getApplication()).getCurrentContact().getID()));

				ContactsDatabase cd = new ContactsDatabase(this);
				cd.deleteContactById(databank.getInstance(getApplication())
						.getCurrentContact().getID());

				TilesDatabase tilesdb = new TilesDatabase(this);
				tilesdb.removeById(databank.getInstance(getApplication())
						.getCurrentContact().getID());

				// the lists read the phone book through this cache
				databank.CONTACTSCACHE.clear();

			} catch (Exception ex) {

			}

			// CLEAR_TOP returns to an existing contacts tab screen if one is in the task, and MODE
			// "contactsdelete" tells it a contact was removed.
			Intent intent = new Intent(this, ContactsTabsActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("MODE", "contactsdelete");
			startActivity(intent);
			overridePendingTransition(R.anim.leftorightend, R.anim.rightoleftend);
			finish();

		} else {

			LoginManager lm = new LoginManager(this);

			// "IP" mode uses a dedicated delete endpoint; any other mode posts to contacts.php
			// with the same parameters.
			if (databank.getInstance(getApplication()).getMode()
					.equalsIgnoreCase("IP")) {
				targetURL = databank.getInstance(getApplication()).getApiURL()
						+ "deletecontact.php";
			} else {
				targetURL = databank.getInstance(getApplication()).getApiURL()
						+ "contacts.php";
			}

			SessionManager sm = new SessionManager(this);

			RequestParams rp = new RequestParams();
			rp.add("sessionid", preferences.getString("sessionid", ""));
			rp.add("contactusercode", databank.getInstance(getApplication())
					.getCurrentContact().getID());
			rp.add("tags", "");

			client.cancelRequests(this, true);

			client.post(targetURL, rp, new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] resp) {
					String response = utils.Stringify(resp);
					Log.e("[ADD CONTACT]", "[ADD CONTACT SUCCESS]:" + response);
					if (pd != null) {
						if (pd.isShowing()) {
							pd.dismiss();
						}
					}

					JSONArray entries = new JSONArray();
					// Status starts as "failed", so an unparseable or incomplete response skips
					// the cleanup and leaves the screen open.
					String status = "failed";
					String message = "";

					try {
						JSONObject json = new JSONObject(response);
						status = json.getString("Successful");
						message = json.getString("Message");

					} catch (JSONException e) {
						Toast.makeText(viewProfileActivity.this,
								"API JSON Error.", Toast.LENGTH_SHORT).show();
					}

					// On success the contact's tile, OMT record, notifications, inbox entries and
					// conversation are removed, then the device number is reported as deleted, and
					// the screen moves to the contacts list.
					if (status.equalsIgnoreCase("true")) {

						TilesDatabase tilesdb = new TilesDatabase(
								viewProfileActivity.this);
						tilesdb.removeById(contact.getID());

						OmtContactsDatabase omtcd = new OmtContactsDatabase(
								viewProfileActivity.this);
						omtcd.deleteContact(contact.getUserName());

						NotificationsDatabase nd = new NotificationsDatabase(
								viewProfileActivity.this);
						nd.delete(contact.getUserName());

						InboxDatabase ibase = new InboxDatabase(
								viewProfileActivity.this);
						ibase.deleteOwnerId(contact.getID());

						LoginManager lm = new LoginManager(
								viewProfileActivity.this);

						String s = "omtLeft" + lm.getUsername() + "omtRight";

						conversations cvs = new conversations(
								viewProfileActivity.this);
						cvs.delete(contact.getID());

						makeToast("Contact deleted.");

						ContactsDatabase cd = new ContactsDatabase(
								viewProfileActivity.this);
						cd.getContactByNumber(contact.getUserName());

						deleteUploadedContact();

						Intent intent = new Intent(viewProfileActivity.this,
								ContactsTabsActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("MODE", "contactsdelete");
						startActivity(intent);
						overridePendingTransition(R.anim.leftorightend,
								R.anim.rightoleftend);
						finish();

					}

				}

				// The dialog is only dismissed if one is showing; the contact data stays
				// untouched.
				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] errorResponse, Throwable e) {
					if (pd != null) {
						if (pd.isShowing()) {
							pd.dismiss();
						}
					}
					Log.e("[DELETE CONTACT]",
							"[DELETE CONTACT ERROR]" + e.getMessage());
					Toast.makeText(viewProfileActivity.this, "Network Error.",
							Toast.LENGTH_SHORT).show();

				}

				@Override
				public void onFinish() {
					// Completed the request (either success or failure)
					super.onFinish();
				}
			});

		}

	}

	/**
	 * Deletes the first phone book contact whose number matches phone and whose display name
	 * equals name, ignoring letter case. It returns true only when a delete was issued.
	 */
	public static boolean deleteLocalContact(Context ctx, String name,
			String phone) {

		Uri contactUri;
		boolean ret;

		// A blank name or phone returns false before any query is made.
		if (name.trim().equalsIgnoreCase("") || phone.trim().equalsIgnoreCase(""))
			return false;

		// PhoneLookup matches numbers by phone-number rules rather than exact text, so several
		// contacts can come back; the loop checks each one's name.
		contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(phone));

		Cursor cur = ctx.getContentResolver().query(contactUri, null, null,
				null, null);
		try {
			if (cur.moveToFirst()) {
				do {

					if (cur.getString(cur
							.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME))
							.equalsIgnoreCase(name)) {

						// delete by lookup
						String lookupKey = cur.getString(cur
								.getColumnIndex(ContactsContract.PhoneLookup.LOOKUP_KEY));
						Uri uri = Uri.withAppendedPath(
								ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);
						// Deleting through the lookup URI removes the whole aggregated contact,
						// not just one raw entry.
						ctx.getContentResolver().delete(uri, null, null);

						ret = true;
						return ret;

					}
				} while (cur.moveToNext());
			}

		} catch (Exception e) {
			System.out.println(e.getStackTrace());
		}

		ret = false;
		return ret;
	}

	/**
	 * Tells the server that the current contact's number, prefixed with "+", was deleted on this
	 * device, and records that number in the deleted-contacts preferences.
	 */
	private void deleteUploadedContact() {

		String targetURL = "";

		LoginManager lm = new LoginManager(this);

		if (databank.getInstance(getApplication()).getMode()
				.equalsIgnoreCase("IP")) {
			targetURL = databank.getInstance(getApplication()).getApiURL()
					+ "deletedevicecontact.php";
		} else {
			targetURL = databank.getInstance(getApplication()).getApiURL()
					+ "contacts.php";
		}

		SessionManager sm = new SessionManager(this);

		RequestParams rp = new RequestParams();

		rp.add("sessionid", preferences.getString("sessionid", ""));
		rp.add("mobilenumber", "+"
				+ databank.getInstance(getApplication()).getCurrentContact()
						.getUserName());
		rp.add("tags", "");

		// The number is marked as deleted before the request is sent, so the record stays even
		// when the post fails.
		deletedcontactseditor.putString(
				"+"
						+ databank.getInstance(getApplication())
								.getCurrentContact().getUserName(), "true");
		deletedcontactseditor.commit();

		Log.e("DELETEDEVICECONTACT", "DELETEDEVICECONTACT.params: " + rp.toString());

		client.cancelRequests(this, true);
		client.post(targetURL, rp, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] resp) {
				String response = utils.Stringify(resp);
				Log.e("DELETEDEVICECONTACT", "DELETEDEVICECONTACT.success: " + response);

			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] errorResponse, Throwable e) {
				if (pd != null) {
					if (pd.isShowing()) {
						pd.dismiss();
					}
				}

				Log.e("DELETEDEVICECONTACT", "DELETEDEVICECONTACT.error: " + e.getMessage());
				Toast.makeText(viewProfileActivity.this, "Network Error.",
						Toast.LENGTH_SHORT).show();

			}

			@Override
			public void onFinish() {
				// Completed the request (either success or failure)
				super.onFinish();
			}
		});

	}

	/**
	 * Shows a centered long toast, except when the text mentions "session" or "system" in any
	 * letter case; for example, "Session expired" is dropped.
	 */
	public void makeToast(String msg) {

		if (msg.toLowerCase().contains("session")
				|| msg.toLowerCase().contains("system")) {

		} else {
			Toast tost = Toast.makeText(getApplicationContext(), msg,
					Toast.LENGTH_LONG);
			tost.setGravity(Gravity.CENTER, 0, 0);
			tost.show();
		}

	}

	/**
	 * Releases the receiver and the profile request, closes any progress dialog, and posts the
	 * nickname if the field differs from the value draw last loaded.
	 */
	@Override
	protected void onDestroy() {

		super.onDestroy();

		try {
			unregisterReceiver(transferreceiver);
		} catch (Exception ext) {

		}

		try {
			clientProfile.cancelAllRequests(true);
		} catch (Exception ex) {

		}
		if (pd != null) {
			if (pd.isShowing()) {
				pd.dismiss();
			}
		}

		// Uses the nickname field after super.onDestroy, so draw must have run to set it;
		// setNickName then posts using this activity as context.
		if (!nicknamecache.equalsIgnoreCase(nickname.getText().toString())) {
			setNickName();
		}

	}

	/**
	 * Asks before deleting. Confirm calls deleteContact, and Cancel dismisses the dialog kept in
	 * the shared alert field.
	 */
	public void showConfirmation() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Confirm Contact Delete?");
		builder.setCancelable(false)
				.setPositiveButton("Confirm",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								deleteContact(contact.getUserName());
							}
						})
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								alert.dismiss();
							}
						});
		alert = builder.create();
		alert.show();
	}

	/**
	 * Mode "0" offers Approve and Decline for an incoming request. Mode "2" offers Cancel Request
	 * for an outgoing one. Any other mode builds a dialog with only the title.
	 */
	public void showConfirmationBox(String username, String mode) {

		gmode = mode;
		gusername = username;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Contacts");
		builder.setCancelable(true);

		if (gmode.equalsIgnoreCase("0")) {

			builder.setMessage("Contact request from " + gusername + ".");

			builder.setCancelable(true)
					.setPositiveButton("Approve",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									confirm(gusername, "approve");
									alert.cancel();
								}
							})
					.setNegativeButton("Decline",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									confirm(gusername, "decline");
								}
							});

		}

		if (gmode.equalsIgnoreCase("2")) {
			builder.setMessage("Contact request to " + gusername + ".");
			builder.setCancelable(true).setPositiveButton("Cancel Request",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							confirm(gusername, "cancel");
							alert.cancel();
						}
					});
		}

		alert = builder.create();

		// The dialog is shown only while the activity is started; otherwise it is built and
		// dropped.
		if (active) {
			try {
				alert.show();
			} catch (Exception exo) {

			}
		}
	}

	/**
	 * Sends approve, decline or cancel for the current contact's request. In "IP" mode the
	 * endpoint depends on the mode; any other server mode always posts to chat.php. An unknown
	 * mode in "IP" leaves the URL as just the API base.
	 */
	public void confirm(String username, String mode) {

		LoginManager lm = new LoginManager(this);

		String targetURL = "";

		if (databank.getInstance(getApplication()).getMode()
				.equalsIgnoreCase("IP")) {

			if (mode.equalsIgnoreCase("approve")) {
				targetURL = databank.getInstance(getApplication()).getApiURL()
						+ "processincomingcontactrequest.php?action=approve";
			} else if (mode.equalsIgnoreCase("decline")) {
				targetURL = databank.getInstance(getApplication()).getApiURL()
						+ "processincomingcontactrequest.php?action=decline";
			} else if (mode.equalsIgnoreCase("cancel")) {
				targetURL = databank.getInstance(getApplication()).getApiURL()
						+ "canceloutgoingcontactrequest.php";
			}

		} else {
			targetURL = databank.getInstance(getApplication()).getApiURL()
					+ "chat.php";
		}

		Log.e("CONFIRM", "CONFIRM:" + targetURL);

		// Starts timing and shows the progress animation; both callbacks hide it again.
		confirmStart = System.currentTimeMillis();
		myAnimation.setVisibility(View.VISIBLE);

		if (mode.equalsIgnoreCase("approve")) {

		} else if (mode.equalsIgnoreCase("decline")) {

		} else if (mode.equalsIgnoreCase("cancel")) {

		}

		RequestParams rp = new RequestParams();

		// The request ID is the current contact's ID in the databank, not the username argument,
		// which only chooses the dialog text and endpoint.
		rp.add("sessionid", preferences.getString("sessionid", ""));
		rp.add("contactrequestid", databank.getInstance(getApplication())
				.getCurrentContact().getID());
		rp.add("message", "");
		// The approve flag comes from the mode argument, so "true" is sent for approve in every
		// mode, including chat.php where this parameter is the only carrier of the action.
		if (mode.equalsIgnoreCase("approve")) {
			rp.add("approve", "true");
		} else {
			rp.add("approve", "false");
		}

		rp.add("tags", "");

		clientDefault.post(targetURL, rp, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] resp) {
				String response = utils.Stringify(resp);

				confirmEnd = System.currentTimeMillis();

				Log.e("[CONTACT REQUEST]", "CONFIRM RESPONSE:" + response);

				myAnimation.setVisibility(View.GONE);

				String status = "failed";
				String message = "";

				try {
					JSONObject json = new JSONObject(response);
					status = json.getString("Successful");
					message = json.getString("Message");
					json.getString("ErrorCode");
				} catch (JSONException e) {

					showError("invalid");

					e.printStackTrace();
				}

				// A "true" status closes the screen. Any other status, including the "failed" left
				// by a parse error after the "invalid" dialog, shows the server message, which may
				// be empty.
				if (status.equalsIgnoreCase("true")) {
					try {
						onBackPressed();
					} catch (Exception ex) {

					}
				} else {
					Toast tost = Toast.makeText(getApplicationContext(),
							message, Toast.LENGTH_LONG);
					tost.setGravity(Gravity.CENTER, 0, 0);
					tost.show();
				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] errorResponse, Throwable e) {

				String content = utils.Stringify(errorResponse);

				myAnimation.setVisibility(View.GONE);

				if (pd != null) {
					if (pd.isShowing()) {
						pd.dismiss();
					}
				}
				Toast tost = Toast.makeText(getApplicationContext(),
						"Network error.", Toast.LENGTH_LONG);
				tost.setGravity(Gravity.CENTER, 0, 0);
				tost.show();

				// Failures are logged as warnings with the elapsed milliseconds, for example 1500
				// when the post took 1.5 seconds.
				confirmEnd = System.currentTimeMillis();
				clm.log(CircularLogManager.FILTER_WARNING,
						"Contact request approval/reject..FAILED! Network error: "
								+ content, CircularLogManager.CONTACT_REQUEST, 0, (confirmEnd - confirmStart));

			}

		});

	}

	/**
	 * Known codes map to fixed titles; any other text becomes the title itself. "Try Again" only
	 * closes the dialog.
	 */
	public void showError(String issue) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		if (issue.equalsIgnoreCase("username")) {
			builder.setTitle("Please provide a username.");
		} else if (issue.equalsIgnoreCase("password")) {
			builder.setTitle("Please provide your password.");
		} else if (issue.equalsIgnoreCase("failed")) {
			builder.setTitle("Login failed.");
		} else if (issue.equalsIgnoreCase("invalid")) {
			builder.setTitle("Invalid response.");
		} else if (issue.equalsIgnoreCase("network")) {
			builder.setTitle("Network error.");
		} else {
			builder.setTitle(issue.toString());
		}

		builder.setCancelable(false).setPositiveButton("Try Again",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						alert.cancel();
					}
				});
		alert = builder.create();
		if (active) {

			try {
				alert.show();
			} catch (Exception exp) {

			}
		}

	}

	/**
	 * Opens a dialog listing each non-empty number slot, in the same order as the profile buttons.
	 */
	private void callMenu() {
		myDialog = new Dialog(this);
		myDialog.setContentView(R.layout.network_selection);
		myDialog.setCancelable(true);
		myDialog.setTitle("Select number to call..");
		Button sim1send, sim2send, sim3send, sim4send, sim5send, sim6send;
		sim1send = (Button) myDialog.findViewById(R.id.sim1send);
		sim2send = (Button) myDialog.findViewById(R.id.sim2send);
		sim3send = (Button) myDialog.findViewById(R.id.sim3send);
		sim4send = (Button) myDialog.findViewById(R.id.sim4send);
		sim5send = (Button) myDialog.findViewById(R.id.sim5send);
		sim6send = (Button) myDialog.findViewById(R.id.sim6send);

		if (sim1.length() > 0) {
			sim1send.setText(" " + sim1);
			sim1send.setVisibility(View.VISIBLE);
		}

		if (sim2.length() > 0) {
			sim2send.setText(" " + sim2);
			sim2send.setVisibility(View.VISIBLE);
		}

		if (sim3.length() > 0) {
			sim3send.setText(" " + sim3);
			sim3send.setVisibility(View.VISIBLE);
		}

		if (sim4.length() > 0) {
			sim4send.setText(" " + sim4);
			sim4send.setVisibility(View.VISIBLE);
		}

		if (sim5.length() > 0) {
			sim5send.setText(" " + sim5);
			sim5send.setVisibility(View.VISIBLE);
		}

		if (sim6.length() > 0) {
			sim6send.setText(" " + sim6);
			sim6send.setVisibility(View.VISIBLE);
		}

		myDialog.show();
		// Copies the current window attributes and changes only the width so the dialog spans its
		// parent; this happens after show() has created the window.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(myDialog.getWindow().getAttributes());
		lp.width = WindowManager.LayoutParams.FILL_PARENT;
		myDialog.getWindow().setAttributes(lp);

		sim1send.setOnClickListener(new View.OnClickListener() {

			/**
			 * When the view is clicked.
			 * 
			 * @param v
			 *            The view that was clicked.
			 */
			@Override
			public void onClick(View v) {
				Intent callIntent = new Intent(Intent.ACTION_CALL);
				callIntent.setData(Uri.parse("tel:" + sim1));
				myDialog.dismiss();
			}
		});

		sim2send.setOnClickListener(new View.OnClickListener() {

			/**
			 * When the view is clicked.
			 * 
			 * @param v
			 *            The view that was clicked.
			 */
			@Override
			public void onClick(View v) {
				Intent callIntent = new Intent(Intent.ACTION_CALL);
				callIntent.setData(Uri.parse("tel:" + sim2));
				myDialog.dismiss();
			}
		});

		sim3send.setOnClickListener(new View.OnClickListener() {

			/**
			 * When the view is clicked.
			 * 
			 * @param v
			 *            The view that was clicked.
			 */
			@Override
			public void onClick(View v) {
				Intent callIntent = new Intent(Intent.ACTION_CALL);
				callIntent.setData(Uri.parse("tel:" + sim3));
				myDialog.dismiss();
			}
		});

		sim4send.setOnClickListener(new View.OnClickListener() {

			/**
			 * When the view is clicked.
			 * 
			 * @param v
			 *            The view that was clicked.
			 */
			@Override
			public void onClick(View v) {
				Intent callIntent = new Intent(Intent.ACTION_CALL);
				callIntent.setData(Uri.parse("tel:" + sim4));
				myDialog.dismiss();
			}
		});

		sim5send.setOnClickListener(new View.OnClickListener() {

			/**
			 * When the view is clicked.
			 * 
			 * @param v
			 *            The view that was clicked.
			 */
			@Override
			public void onClick(View v) {
				Intent callIntent = new Intent(Intent.ACTION_CALL);
				callIntent.setData(Uri.parse("tel:" + sim5));
				myDialog.dismiss();
			}
		});

		sim6send.setOnClickListener(new View.OnClickListener() {

			/**
			 * When the view is clicked.
			 * 
			 * @param v
			 *            The view that was clicked.
			 */
			@Override
			public void onClick(View v) {
				Intent callIntent = new Intent(Intent.ACTION_CALL);
				callIntent.setData(Uri.parse("tel:" + sim6));
				myDialog.dismiss();
			}
		});

	}

	/**
	 * Reaches the connectivity service's internal mService object by reflection and invokes its
	 * setMobileDataEnabled method. Any exception in this chain is swallowed, so the call has no
	 * effect when the field or method is absent.
	 */
	private void setMobileDataEnabled(Context context, boolean enabled) {
		try {
			final ConnectivityManager conman = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			final Class conmanClass = Class.forName(conman.getClass().getName());
			final Field iConnectivityManagerField = conmanClass
					.getDeclaredField("mService");
			iConnectivityManagerField.setAccessible(true);
			final Object iConnectivityManager = iConnectivityManagerField
					.get(conman);
			final Class iConnectivityManagerClass = Class.forName(iConnectivityManager
					.getClass().getName());
			final Method setMobileDataEnabledMethod = iConnectivityManagerClass
					.getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
			setMobileDataEnabledMethod.setAccessible(true);
			setMobileDataEnabledMethod.invoke(iConnectivityManager, enabled);
		} catch (final Exception e) {

		}
	}

	/**
	 * Fetches the current contact's profile and caches it under keys prefixed with the returned
	 * UserID. draw reads keys prefixed with the current contact ID, so the two must be the same
	 * for the new data to show.
	 */
	private void getProfile() {

		Log.e("NEWAPI", "NEWAPI.getProfile.viewProfile.called.");

		LoginManager lm = new LoginManager(this);
		lm.init();

		RequestParams rp = new RequestParams();

		rp.add("sessionid", preferences.getString("sessionid", ""));
		rp.add("usercode", databank.getInstance(getApplication())
				.getCurrentContact().getID());
		rp.add("tags", "");

		String targetURL = "";

		// "IP" mode uses getprofile.php; any other mode posts to handshake.php. The base URL is
		// trimmed before appending.
		if (databank.getInstance(getApplication()).getMode()
				.equalsIgnoreCase("IP")) {
			targetURL = databank.getInstance(getApplication()).getApiURL()
					.trim()
					+ "getprofile.php";
		} else {
			targetURL = databank.getInstance(getApplication()).getApiURL()
					.trim()
					+ "handshake.php";
		}

		Log.e("NEWAPI", "NEWAPI.getProfile.viewProfile.POSTING to :" + targetURL);
		Log.e("NEWAPI", "NEWAPI.getProfile.viewProfile.RP:" + rp.toString());

		clientProfile.post(targetURL, rp, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] response) {

				String content = utils.Stringify(response);
				Log.e("NEWAPI", "NEWAPI.getProfile.viewProfile.response:" + content);

				SessionManager sm = new SessionManager(viewProfileActivity.this);

				try {
					// Expects an object with "Result" and "Profile"; any missing key throws, is
					// caught below, and stops the commit, download and redraw.
					JSONObject main = new JSONObject(content);

					JSONObject json = main.getJSONObject("Result");

					String successful = json.getString("Successful");

					// call and set gender
					TextView gender = (TextView) findViewById(R.id.gender);
					String genderText = main.getJSONObject("Profile").getString(
							"Gender");
					String id = main.getJSONObject("Profile")
							.getString("UserID");

					// "M" and "F" become words. Any other code leaves the view's existing text,
					// and that text is what gets cached as gender.
					if (genderText.equalsIgnoreCase("M")) {
						gender.setText("Male");
					}
					if (genderText.equalsIgnoreCase("F")) {
						gender.setText("Female");
					}

					profileseditor.putString(id + "_firstname", main
							.getJSONObject("Profile").getString("FirstName"));
					profileseditor.putString(id + "_lastname", main
							.getJSONObject("Profile").getString("LastName"));
					profileseditor.putString(id + "_gender", gender.getText()
							.toString());
					profileseditor.putString(id + "_birthday", main
							.getJSONObject("Profile").getString("Birthdate"));
					// The server sends the literal text "null" for absent cover, mood and quote;
					// those are cached as "" so draw treats them as empty.
					if (!main.getJSONObject("Profile")
							.getString("CoverPhotoResourceCode")
							.equalsIgnoreCase("null")) {
						profileseditor
								.putString(
										id + "_coverphoto",
										main.getJSONObject("Profile")
												.getString(
														"CoverPhotoResourceCode"));
					} else {
						profileseditor.putString(id + "_coverphoto", "");
					}

					if (!main.getJSONObject("Profile").getString("CurrentMood")
							.equalsIgnoreCase("null")) {
						profileseditor.putString(
								id + "_mood",
								main.getJSONObject("Profile").getString(
										"CurrentMood"));
					} else {
						profileseditor.putString(id + "_mood", "");
					}

					if (!main.getJSONObject("Profile")
							.getString("FavoriteQuote")
							.equalsIgnoreCase("null")) {
						profileseditor.putString(
								id + "_favoritequote",
								main.getJSONObject("Profile").getString(
										"FavoriteQuote"));
					} else {
						profileseditor.putString(id + "_favoritequote", "");
					}

					profileseditor.commit();

					// download cover photo

					DownloadDatabase dbase = new DownloadDatabase(
							getApplication());
					dbase.init();
					// The cover photo code is queued with type 2 and tag "coverphoto"; when the
					// download finishes, the broadcast receiver calls draw, which finds the file
					// named code plus ".jpg".
					dbase.add(
							main.getJSONObject("Profile").getString(
									"CoverPhotoResourceCode"), 2, "coverphoto");

					draw();

				} catch (Exception ex) {
					ex.printStackTrace();
					Log.e("NEWAPI", "NEWAPI.getProfile.viewProfile.error:" + ex.getMessage());
				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] errorResponse, Throwable e) {
				String content = utils.Stringify(errorResponse);
				Log.e("NEWAPI", "NEWAPI.getProfile.viewProfile.failure:" + content);
			}

		});
	}

	/**
	 * Reads the thumbnail stored for a phone book contact. The ID must parse as a long. Returns
	 * null when there is no photo row, the blob is null, or the bytes cannot be decoded.
	 */
	public Bitmap getByteContactPhoto(String contactId) {

		Bitmap bitmap = null;

		Uri photoUri = Uri.withAppendedPath(
				ContentUris.withAppendedId(
						ContactsContract.Contacts.CONTENT_URI,
						Long.parseLong(contactId)),
				ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
		Cursor cursor = this.getContentResolver().query(photoUri,
				new String[] { ContactsContract.Contacts.Photo.PHOTO }, null,
				null, null);
		// A null cursor means the provider could not run the query; returning early avoids the
		// close in finally.
		if (cursor == null) {
			return null;
		}
		try {
			if (cursor.moveToFirst()) {
				byte[] data = cursor.getBlob(0);
				if (data != null) {
					return BitmapFactory.decodeStream(new ByteArrayInputStream(
							data));
				}
			}
		} finally {
			cursor.close();
		}
		return bitmap;
	}

	/**
	 * Posts the edited nickname for the current contact. On success, the new name is copied into
	 * every local store that shows the contact's name.
	 */
	private void setNickName() {

		String targetURL = "";

		LoginManager lm = new LoginManager(this);
		if (databank.getInstance(getApplication()).getMode()
				.equalsIgnoreCase("IP")) {
			targetURL = databank.getInstance(getApplication()).getApiURL()
					+ "setcontactnickname.php";
		} else {
			targetURL = databank.getInstance(getApplication()).getApiURL()
					+ "contacts.php";
		}
		SessionManager sm = new SessionManager(this);

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the keyboard before posting so the edit field loses input focus.
		imm.hideSoftInputFromWindow(nickname.getWindowToken(), 0);

		RequestParams rp = new RequestParams();
		rp.add("sessionid", preferences.getString("sessionid", ""));
		rp.add("contactuserid", databank.getInstance(getApplication())
				.getCurrentContact().getID());
		rp.add("nickname", nickname.getText().toString());
		rp.add("tags", "");

		nicknameClient.cancelRequests(this, true);
		nicknameClient.post(targetURL, rp, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] resp) {
				String response = utils.Stringify(resp);
				Log.e("NEWAPI", "NEWAPI.setNickname.response:" + response);
				if (pd != null) {
					if (pd.isShowing()) {
						pd.dismiss();
					}
				}

				String status = "failed";
				String message = "";

				try {
					JSONObject json = new JSONObject(response);
					status = json.getString("Successful");
					message = json.getString("Message");

				} catch (JSONException e) {
					Log.e("NEWAPI", "NEWAPI.setNickname.JSONerror:" + e.getMessage());
					Toast.makeText(viewProfileActivity.this,
							"API JSON Error.", Toast.LENGTH_SHORT).show();
				}

				// On success the nickname replaces the inbox owner name, the cached "_nickname"
				// and the OMT first name. The databank contact gets it as first name with an empty
				// last name, and is then replaced by the OMT database copy.
				if (status.equalsIgnoreCase("true")) {
					makeToast("Nickname set.");

					InboxDatabase ibase = new InboxDatabase(
							viewProfileActivity.this);
					ibase.setOwnerName(contact.getID(),
							nickname.getText().toString());

					profileseditor.putString(contact.getID() + "_nickname",
							nickname.getText().toString());
					profileseditor.commit();

					OmtContactsDatabase omtcd = new OmtContactsDatabase(
							viewProfileActivity.this);
					omtcd.init();
					omtcd.setUserFirstName(contact.getID(), nickname.getText()
							.toString());

					databank.getInstance(getApplication()).getCurrentContact()
							.setFirstName(nickname.getText().toString());
					databank.getInstance(getApplication()).getCurrentContact()
							.setLastName("");
					TextView name = (TextView) findViewById(R.id.textView4);
					name.setText(nickname.getText().toString());

					// update current contact
					databank.getInstance().setCurrentContact(
							omtcd.getContactById(contact.getID()));

					// Lets other screens listening for OMT.PROFILE.UPDATE refresh the names they
					// show.
					Intent intent = new Intent("OMT.PROFILE.UPDATE");
					sendBroadcast(intent);

				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] errorResponse, Throwable e) {
				if (pd != null) {
					if (pd.isShowing()) {
						pd.dismiss();
					}
				}
				Log.e("NEWAPI", "NEWAPI.setNickname.error:" + e.getMessage());
				Toast.makeText(viewProfileActivity.this, "Network Error.",
						Toast.LENGTH_SHORT).show();

			}

			@Override
			public void onFinish() {
				// Completed the request (either success or failure)
				super.onFinish();
			}
		});

	}

	/**
	 * Scales density-independent pixels by densityDpi/160 and truncates. For example, 10 dp at 480
	 * dpi gives 10 × 3 = 30 px, and 3 dp at 240 dpi gives 4.5, returned as 4.
	 */
	public static int convertDpToPixel(int dp, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float px = dp * (metrics.densityDpi / 160f);
		return (int) px;
	}

	private void deleteContactById(long id) {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ContentResolver cr = viewProfileActivity.this.getContentResolver();
		// Deletes every raw contact that belongs to this aggregated contact ID in one batch.
		ops.add(ContentProviderOperation
				.newDelete(ContactsContract.RawContacts.CONTENT_URI)
				.withSelection(
						ContactsContract.RawContacts.CONTACT_ID + " = ?",
						new String[] { id + "" }).build());
		try {
			// Errors from the batch are logged or ignored, so deleteContact goes on with its local
			// cleanup either way.
			cr.applyBatch(ContactsContract.AUTHORITY, ops);
			ops.clear();
		} catch (OperationApplicationException e) {
			e.printStackTrace();
		} catch (RemoteException e) {

		}
	}

	/**
	 * Sends a contact request for the given user code with a fixed greeting. A cancelable progress
	 * dialog stays up until either callback dismisses it.
	 */
	private void sendAddRequest(String userName, String id) {

		String targetURL = "";

		LoginManager lm = new LoginManager(this);
		if (databank.getInstance(getApplication()).getMode()
				.equalsIgnoreCase("IP")) {
			targetURL = databank.getInstance(getApplication()).getApiURL()
					+ "addcontact.php";
		} else {
			targetURL = databank.getInstance(getApplication()).getApiURL()
					+ "contacts.php";
		}
		SessionManager sm = new SessionManager(this);

		RequestParams rp = new RequestParams();
		rp.add("sessionid", preferences.getString("sessionid", ""));
		rp.add("contactusercode", id);
		rp.add("contactusername", userName);
		rp.add("message", "Hi, I would like to add you as a contact.");
		rp.add("tags", "");

		Log.e("PASSING SESSION", preferences.getString("sessionid", ""));

		// A new client is made for each request, so the cancel call below only clears requests on
		// this fresh instance.
		AsyncHttpClient addclient = new AsyncHttpClient();

		addclient.cancelRequests(this, true);
		pd = ProgressDialog.show(this, "Contact request", "Please wait..", true,
				true, null);
		addclient.post(targetURL, rp, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] resp) {
				String response = utils.Stringify(resp);
				Log.e("NEWAPI", "NEWAPI.addcontacts.success:" + response.replace("\n", " "));
				if (pd != null) {
					if (pd.isShowing()) {
						pd.dismiss();
					}
				}

				JSONArray entries = new JSONArray();
				String status = "failed";
				String message = "";

				// Reads the fields nested under "Result" first. If that fails, the same fields are
				// read from the top level, and only that path also removes the "suggested" tag
				// from the current contact's number.
				try {
					JSONObject json = new JSONObject(response);
					status = json.getJSONObject("Result").getString(
							"Successful");
					message = json.getJSONObject("Result")
							.getString("Message");
					json.getJSONObject("Result").getString("ErrorCode");
					json.getJSONObject("Result").getString("ContactUsername");
				} catch (JSONException e) {

					try {
						JSONObject json = new JSONObject(response);
						status = json.getString("Successful");
						message = json.getString("Message");
						json.getString("ErrorCode");
						json.getString("ContactUsername");

						ContactsDatabase cd = new ContactsDatabase(
								viewProfileActivity.this);
						cd.removeTagsByNumber(databank.getInstance()
								.getCurrentContact()
								.getMobile()
								.replace("LOCAL", ""), "suggested");

					} catch (JSONException ex) {
					}

				}

				// "false" shows the server message and "true" confirms. The default "failed", left
				// when neither parse works, shows nothing.
				if (status.equalsIgnoreCase("false")) {

					Toast.makeText(viewProfileActivity.this, message,
							Toast.LENGTH_SHORT).show();
				}
				if (status.equalsIgnoreCase("true")) {
					makeToast("Contact request sent.");

				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] errorResponse, Throwable e) {
				if (pd != null) {
					if (pd.isShowing()) {
						pd.dismiss();
					}
				}
				Log.e("NEWAPI", "NEWAPI.addcontacts.error:" + e.getLocalizedMessage());
				Toast.makeText(viewProfileActivity.this, "Network Error.", Toast.LENGTH_SHORT).show();

			}

			@Override
			public void onFinish() {
				// Completed the request (either success or failure)
				super.onFinish();
			}
		});

	}

}
