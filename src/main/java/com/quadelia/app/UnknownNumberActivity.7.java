package com.quadelia.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.quadelia.database.LoginManager;
import com.quadelia.models.chatModel;
import com.quadelia.models.contactModel;
import com.quadelia.singletons.databank;
import com.quadelia.utilities.Log;
import com.quadelia.utilities.SimpleGestureFilter;

import cz.msebera.android.httpclient.Header;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

@SuppressLint("NewApi")
public class UnknownNumberActivity extends Activity implements SimpleGestureFilter.SimpleGestureListener {
	ListView chatList;
	List<chatModel> chats = new ArrayList<chatModel>();
	ArrayAdapter<chatModel> chatadapter;
	/**
	 * getApplication() is still null while fields are initialized, so this passes null to
	 * databank.getInstance.
	 */
	databank utils = databank.getInstance(getApplication());
	String sendmode = "";
	private List<chatModel> outgoingchats = new ArrayList();
	String globalQuery = "";
	SharedPreferences preferences;
	String sim1 = "";
	String sim2 = "";
	String sim3 = "";
	String sim4 = "";
	String sim5 = "";
	String sim6 = "";
	Handler sendHandler = new Handler();
	Runnable sendRunnable;
	Dialog myDialog;
	EditText gmess;
	AsyncHttpClient verifyClient;


	/**
	 * Builds the number picker for sending an SMS. Only slots with a non-empty number get a
	 * visible button.
	 */
	private void sendMenu() {
		myDialog = new Dialog(this);
		myDialog.setContentView(R.layout.network_selection);
		myDialog.setCancelable(true);
		myDialog.setTitle("Send to..");
		Button sim1send = (Button) myDialog.findViewById(R.id.sim1send);

		Button sim2send = (Button) myDialog.findViewById(R.id.sim2send);
		Button sim3send = (Button) myDialog.findViewById(R.id.sim3send);
		Button sim4send = (Button) myDialog.findViewById(R.id.sim4send);
		Button sim5send = (Button) myDialog.findViewById(R.id.sim5send);
		Button sim6send = (Button) myDialog.findViewById(R.id.sim6send);
		// Only the first two buttons are hidden here, so the layout must keep sim3send..sim6send
		// hidden by default. Otherwise empty slots would show.
		sim1send.setVisibility(View.GONE);
		sim2send.setVisibility(View.GONE);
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
		// Both cancel and dismiss clear the shared input box gmess. A successful send dismisses
		// the dialog too, so the box is cleared after every send.
		myDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				gmess.setText("");
			}
		});
		myDialog.setOnDismissListener(new android.content.DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				gmess.setText("");
			}
		});
		myDialog.show();

		// The window attributes are copied and widened after show(), because the dialog window's
		// attributes are only final once it is shown.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(myDialog.getWindow().getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		myDialog.getWindow().setAttributes(lp);
		sim1send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendmode = "sms";
				// The pending bubble is added first so it appears at once. The actual send is
				// posted 100 ms later, which lets the list redraw before sendMsg runs.
				setSendingBubble();
				sendRunnable = new Runnable() {
					public void run() {
						Log.e("SIMINFO", "SIMINFO-SEND:" + sim1);
						sendMsg(sim1);
						myDialog.dismiss();
					}
				};
				// sendRunnable is overwritten on every tap, so quick repeated taps each queue
				// their own send, and only the last one stays reachable through the field.
				sendHandler.postDelayed(sendRunnable, 100);

			}
		});
		sim2send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendmode = "sms";
				setSendingBubble();
				sendRunnable = new Runnable() {
					public void run() {
						Log.e("SIMINFO", "SIMINFO-SEND:" + sim2);
						sendMsg(sim2);
						myDialog.dismiss();
					}
				};
				sendHandler.postDelayed(sendRunnable, 100);


			}
		});

		sim3send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendmode = "sms";
				setSendingBubble();
				sendRunnable = new Runnable() {
					public void run() {
						Log.e("SIMINFO", "SIMINFO-SEND:" + sim3);
						sendMsg(sim3);
						myDialog.dismiss();
					}
				};
				sendHandler.postDelayed(sendRunnable, 100);


			}
		});

		sim4send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendmode = "sms";
				setSendingBubble();
				sendRunnable = new Runnable() {
					public void run() {
						Log.e("SIMINFO", "SIMINFO-SEND:" + sim4);
						sendMsg(sim4);
						myDialog.dismiss();
					}
				};
				sendHandler.postDelayed(sendRunnable, 100);


			}
		});

		sim5send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendmode = "sms";
				setSendingBubble();
				sendRunnable = new Runnable() {
					public void run() {
						Log.e("SIMINFO", "SIMINFO-SEND:" + sim5);

						sendMsg(sim5);
						myDialog.dismiss();
					}
				};
				sendHandler.postDelayed(sendRunnable, 100);

			}
		});

		sim6send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendmode = "sms";
				setSendingBubble();
				sendRunnable = new Runnable() {
					public void run() {
						Log.e("SIMINFO", "SIMINFO-SEND:" + sim6);
						sendMsg(sim6);
						myDialog.dismiss();
					}
				};
				sendHandler.postDelayed(sendRunnable, 100);


			}
		});
	}

	/**
	 * Same picker layout as sendMenu, but for placing calls. It does not hide the first two
	 * buttons, so it relies on the layout's default visibility.
	 */
	private void callMenu() {

		myDialog = new Dialog(this);
		myDialog.setContentView(R.layout.network_selection);
		myDialog.setCancelable(true);
		myDialog.setTitle("Select number to call..");
		Button sim1send = (Button) myDialog.findViewById(R.id.sim1send);
		Button sim2send = (Button) myDialog.findViewById(R.id.sim2send);
		Button sim3send = (Button) myDialog.findViewById(R.id.sim3send);
		Button sim4send = (Button) myDialog.findViewById(R.id.sim4send);
		Button sim5send = (Button) myDialog.findViewById(R.id.sim5send);
		Button sim6send = (Button) myDialog.findViewById(R.id.sim6send);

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

		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(myDialog.getWindow().getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		myDialog.getWindow().setAttributes(lp);
		sim1send.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent callIntent = new Intent(Intent.ACTION_CALL);
				callIntent.setData(Uri.parse(
						"tel:" + sim1));
				startActivity(callIntent);
				myDialog.dismiss();
			}
		});
		sim2send.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent callIntent = new Intent(Intent.ACTION_CALL);
				callIntent.setData(Uri.parse(
						"tel:" + sim2));
				startActivity(callIntent);
				myDialog.dismiss();
			}
		});

		sim3send.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent callIntent = new Intent(Intent.ACTION_CALL);
				callIntent.setData(Uri.parse(
						"tel:" + sim3));
				startActivity(callIntent);
				myDialog.dismiss();
			}
		});

		sim4send.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent callIntent = new Intent(Intent.ACTION_CALL);
				callIntent.setData(Uri.parse(
						"tel:" + sim4));
				startActivity(callIntent);
				myDialog.dismiss();
			}
		});

		sim5send.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent callIntent = new Intent(Intent.ACTION_CALL);
				callIntent.setData(Uri.parse(
						"tel:" + sim5));
				startActivity(callIntent);
				myDialog.dismiss();
			}
		});

		sim6send.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent callIntent = new Intent(Intent.ACTION_CALL);
				callIntent.setData(Uri.parse(
						"tel:" + sim6));
				startActivity(callIntent);
				myDialog.dismiss();
			}
		});
	}

	/**
	 * With exactly one number across sim1 and sim2, the call starts straight away. With none or
	 * both, the picker dialog opens. Only sim1 and sim2 are counted here, and if only sim3..sim6
	 * are set, the picker still opens.
	 */
	public void callUser(View v) {
		int isMultiple = 0;
		String mobile = "";
		if (sim1.trim().length() > 0) {
			isMultiple = isMultiple + 1;
			mobile = sim1;
		}
		if (sim2.trim().length() > 0) {
			isMultiple = isMultiple + 1;
			mobile = sim2;
		}

		if (isMultiple == 1) {

			Intent callIntent = new Intent(Intent.ACTION_CALL);
			callIntent.setData(Uri.parse(
					"tel:" + mobile));
			// ACTION_CALL places the call directly rather than opening the dialer, so it needs the
			// CALL_PHONE permission at runtime.
			startActivity(callIntent);
		} else {
			callMenu();
		}
	}


	/**
	 * True for anything Double.parseDouble accepts, such as "1e3" or "NaN". A null argument throws
	 * NullPointerException, which is not caught here.
	 */
	public static boolean isNumeric(String str) {
		boolean returnVal = false;

		try {
			Double.parseDouble(str);
			returnVal = true;

		} catch (NumberFormatException e) {
		}


		return returnVal;
	}

	/**
	 * Reports message mid as read. In "IP" mode the usernames and id go in the URL path. Otherwise
	 * a fixed contacts.php endpoint is used with no message id in the request. Both modes send the
	 * session id and API version as POST parameters.
	 */
	private void verifyRead(String mid) {

		LoginManager lm = new LoginManager(this);
		String targetURL = "";
		if (databank.getInstance(getApplication()).getMode().equalsIgnoreCase("IP")) {

			targetURL = databank.getInstance(getApplication()).getApiURL() + "contacts/verify_message_read/" + lm.getUsername() + "/" + databank.getInstance(getApplication()).getCurrentContact().getUserName() + "/" + mid + "/and/";
		} else {
			targetURL = databank.getInstance(getApplication()).getApiURL() + "contacts.php";
		}
		RequestParams rp = new RequestParams();
		rp.add("SESSION", preferences.getString("sessionid", ""));
		rp.add("VERSION", databank.getInstance(getApplication()).getAPIVersion());
		Log.e("PASSING SESSION", preferences.getString("sessionid", ""));
		Log.e("VERIFYREAD", "VERIFYREAD:" + targetURL);
		// verifyClient must be set before this runs, since this code never assigns it. The result
		// is only logged, and failures are not retried.
		verifyClient.post(targetURL, rp, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
								  byte[] errorResponse, Throwable e) {
				String content = utils.Stringify(errorResponse);

				Log.e("VERIFYREAD", "VERIFYREAD.failure:" + content);
			}

			@Override
			public void onFinish() {
				super.onFinish();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] resp) {
				String response = utils.Stringify(resp);
				Log.e("VERIFYREAD", "VERIFYREAD.success:" + response);
			}


		});

	}

	final boolean isHoneycomb() {
		// Can use static final constants like HONEYCOMB, declared in later versions
		// of the OS since they are inlined at compile time. This is guaranteed behavior.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	/**
	 * Adds a "mepending" bubble for the current input to both the visible chats and outgoingchats.
	 * Empty input adds nothing. The timestamp 1 and the "NA" fields are placeholders until the
	 * send completes.
	 */
	private void setSendingBubble() {
		EditText emessage = (EditText) findViewById(R.id.text);
		String tmsg = emessage.getText().toString();
		String type = getType(tmsg);
		if (!(tmsg.equalsIgnoreCase(""))) {
			chats.add(new chatModel(tmsg, "mepending", "Sending..", Long.valueOf(1), sendmode, "NA", "NA", "NA", type));
			outgoingchats.add(new chatModel(tmsg, "mepending", "Sending..", Long.valueOf(1), sendmode, "NA", "NA", "NA", type));
			chatadapter.notifyDataSetChanged();
			// Scrolls so the newly added bubble is visible.
			chatList.setSelection(chats.size() - 1);
		}
	}

	/**
	 * Returns true only when both second-based timestamps fall in the same year and day of year,
	 * in the device's default time zone. Any parse failure, including a null or non-numeric
	 * argument, yields false rather than an exception.
	 */
	public static boolean sameDay(String sent, String seen) {
		// timestamps are received in seconds

		try {
			Calendar cal1 = Calendar.getInstance();
			Calendar cal2 = Calendar.getInstance();
			// Inputs are in seconds, so they are scaled to milliseconds. For example, "1700000000"
			// becomes 1700000000000 ms.
			cal1.setTimeInMillis(Long.parseLong(sent) * 1000);
			cal2.setTimeInMillis(Long.parseLong(seen) * 1000);
			Log.e("SAMEDAY", "SAMEDAY:" + sent + "=" + seen);
			Log.e("SAMEDAY", "SAMEDAY:" + cal1.get(Calendar.YEAR) + "=" + cal2.get(Calendar.YEAR));
			Log.e("SAMEDAY", "SAMEDAY:" + cal1.get(Calendar.DAY_OF_YEAR) + "=" + cal2.get(Calendar.DAY_OF_YEAR));
			boolean out = cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
					cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
			Log.e("SAMEDAY", "SAMEDAY:" + out);
			return out;
		} catch (Exception e) {
			return false;
		}

	}


	final void saveDraft() {
		gmess.setText(globalQuery);
	}


	/**
	 * Turns a second-based timestamp into "Yesterday <time>", "Today <time>" or "<Month> <day>,
	 * <year> <time>". Null, empty, blank, "na" and "null" all become "". The literal "Sending.."
	 * passes through unchanged so pending bubbles keep their label.
	 */
	private String convertoToReadTimeReadable(String date) {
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

	/**
	 * Returns one random lowercase word of 3 to 22 letters. nextInt(20) gives 0..19, and adding 3
	 * gives 3..22.
	 */
	public static String generateRandomWord() {
		int numberOfWords = 1;
		String[] randomStrings = new String[numberOfWords];
		Random random = new Random();
		for (int i = 0; i < numberOfWords; i++) {
			char[] word = new char[random.nextInt(20) + 3]; // words of length 3 through 22
			for (int j = 0; j < word.length; j++) {
				word[j] = (char) ('a' + random.nextInt(26));
			}
			randomStrings[i] = new String(word);
		}
		return randomStrings[0];
	}


	/**
	 * Strips "LOCAL" and normalizes the number before storing the contact in databank. Then it
	 * opens chatActivity and finishes this screen, so Back does not return here.
	 */
	private void initializeUser(contactModel thiscontact) {

		thiscontact.setMobile(databank.getInstance(this).normalizeNumber(this, thiscontact.getMobile().replace("LOCAL", "")));
		databank.getInstance(getApplication()).setActiveContact(thiscontact.getName());
		databank.getInstance(getApplication()).setCurrentContact(thiscontact);
		Intent myIntent = new Intent(this, chatActivity.class);
		startActivity(myIntent);
		overridePendingTransition(R.anim.leftoright, R.anim.rightoleft);
		finish();
	}

	/**
	 * Converts dp to whole pixels. At density 2.0, an input of 10 returns 20.
	 */
	private int getPixels(int input) {
		Resources r = getResources();
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, input, r.getDisplayMetrics());
		return Math.round(px);

	}

	/**
	 * A message counts as an image only when it contains both "<img>" and "</img>", in any
	 * position.
	 */
	private String getType(String type) {
		String out = "text";

		if (type.contains("<img>") && type.contains("</img>")) {
			out = "image";
		}
		return out;
	}
}
