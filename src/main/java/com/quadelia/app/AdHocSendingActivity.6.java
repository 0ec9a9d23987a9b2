package com.quadelia.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.telephony.SmsManager;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.quadelia.database.LoginManager;
import com.quadelia.database.conversations;
import com.quadelia.models.Conversation;
import com.quadelia.models.chatModel;
import com.quadelia.singletons.databank;
import com.quadelia.utilities.Log;

import cz.msebera.android.httpclient.Header;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Chat screen for sending to one contact, either by SMS from the device or online through the API.
 * The contact's numbers are held in sim1..sim6, and an empty string means that slot has no number.
 */
@SuppressLint("NewApi")
public class AdHocSendingActivity extends Activity {
	databank utils = databank.getInstance(getApplication());
	String sendmode = "";
	EditText gmess;
	private List<chatModel> outgoingchats = new ArrayList<chatModel>();
	String herId;
	ListView chatList;
	Dialog myDialog;

	String globalQuery = "";

	ArrayAdapter<chatModel> chatadapter;

	List<chatModel> chats = new ArrayList<chatModel>();

	SharedPreferences preferences;
	LoginManager lm;
	String sim1 = "";
	String sim2 = "";
	String sim3 = "";
	String sim4 = "";
	String sim5 = "";
	String sim6 = "";

	Handler sendHandler = new Handler();
	Runnable sendRunnable;

	String contactPhoneSent;
	String messageSent;
	AsyncHttpClient verifyClient;

	conversations db;

	/**
	 * The mode is "LOCAL", "REG" or one of the contact's numbers passed from the number menu.
	 * "LOCAL", "LOCALFAVORITE" and numeric modes send by SMS; any other mode sends online.
	 */
	private void sendMsg(String mode) {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(this.getWindow().getCurrentFocus().getWindowToken(), 0);

		String contactPhone = "";
		int telcount = 0;
		// When several slots are filled, the last non-empty one wins. With sim2 and sim5 set,
		// contactPhone ends up as sim5.
		if (sim1.trim().length() > 0) {
			contactPhone = sim1;
			telcount++;
		}
		if (sim2.trim().length() > 0) {
			contactPhone = sim2;
			telcount++;
		}
		if (sim3.trim().length() > 0) {
			contactPhone = sim3;
			telcount++;
		}
		if (sim4.trim().length() > 0) {
			contactPhone = sim4;
			telcount++;
		}
		if (sim5.trim().length() > 0) {
			contactPhone = sim5;
			telcount++;
		}
		if (sim6.trim().length() > 0) {
			contactPhone = sim6;
			telcount++;
		}

		String contactPhoneClean = contactPhone;
		// isNumeric accepts anything Double.parseDouble accepts, so "+639171234567" counts as a
		// number. A number with spaces or dashes does not count, and it falls through to the
		// online branch below.
		if (isNumeric(mode)) {
			contactPhoneClean = mode;
		}

		EditText message = (EditText) findViewById(R.id.text);
		// An empty field sends nothing. The trim check below also skips text made only of spaces.
		if (!message.getText().toString().equalsIgnoreCase("")) {
			if (message.getText().toString().trim().equalsIgnoreCase("crashmenow15243")) {
				Integer test = null;
				Byte test2 = test.byteValue();
			}
			if (message.getText().toString().trim().length() != 0) {
				@SuppressWarnings("unused")
				Calendar c = Calendar.getInstance();
				SmsManager smsManager = SmsManager.getDefault();

				Log.e("userType", "usertype:" + mode);
				if (mode.equalsIgnoreCase("LOCAL") || mode.equalsIgnoreCase("LOCALFAVORITE") || isNumeric(mode)) {
					if (isNumeric(mode))
						contactPhone = mode;
					// Strips the literal text "LOCAL" from the chosen number before the length
					// check.
					contactPhone = contactPhone.replace("LOCAL", "").trim();
					Log.e("contactPhone.length()", "contactPhone.length()" + contactPhone.length());
					// A 10-digit number gets the +63 prefix, so "9171234567" becomes
					// "+639171234567". An 11-digit "09171234567" is left as it is.
					if (contactPhone.length() == 10) {
						contactPhone = "+63" + contactPhone;
					}
					Log.e("contactPhoneClean", "SEND contactPhoneClean:" + contactPhoneClean);

					// contactPhoneSent keeps the number without the prefix added above, even
					// though the SMS goes to the prefixed form.
					contactPhoneSent = contactPhoneClean;
					messageSent = message.getText().toString();

					// "OMT" is removed only from the number handed to sendSMS. contactPhoneSent
					// keeps it.
					sendSMS(contactPhone.replace("OMT", ""), message.getText().toString());
					setCounter();
				} else {
					LoginManager lm = new LoginManager(this);

					sendOnlineMessage(message.getText().toString(), lm.getUsername(),
							databank.getInstance(getApplication()).getCurrentContact().getUserName());

					setCounter();
				}

				// Both the bubble added before sending and the cleared field are visible here.
				// Focus moves to the list and then back to the field.
				ListView chatList = (ListView) findViewById(R.id.listView1);
				chatList.setSelection(chats.size() - 1);
				message.setText("");
				chatList.requestFocus();
				message.requestFocus();

				// Conversation bookkeeping runs only when herId is set. An existing row is passed
				// to updateConversation, and a new one starts with count 1.
				if (herId != null) {
					int count = Integer.valueOf(db.getConversationCount(herId));
					Log.e("DBCOUNT:", "" + count);

					if (count > 0) {
						Conversation cv = db.getConversation(herId);
						db.updateConversation(cv);
						Log.e("EXISTING CONVERSATION:",
								"EXISTING CONVERSATION:" + cv.getId() + ">" + cv.getCount());
					} else {
						Conversation cv = new Conversation(herId, 1);
						db.addConversation(cv);
						Log.e("NEW CONVERSATION:", "NEW CONVERSATION:" + cv.getId() + ">" + cv.getCount());
					}
				}
			}
		}

	}

	/**
	 * With exactly one number the message goes straight out as SMS. With none or several, the
	 * number menu opens instead.
	 */
	public void sendMessageSMS(View v) {

		int telcount = 0;
		if (sim1.trim().length() > 0) {
			telcount++;
		}
		if (sim2.trim().length() > 0) {
			telcount++;
		}
		if (sim3.trim().length() > 0) {
			telcount++;
		}
		if (sim4.trim().length() > 0) {
			telcount++;
		}
		if (sim5.trim().length() > 0) {
			telcount++;
		}
		if (sim6.trim().length() > 0) {
			telcount++;
		}

		if (telcount == 1) {
			sendmode = "sms";
			setSendingBubble();
			// The send is posted rather than called directly. The pending bubble from
			// setSendingBubble is therefore already in the list when sendMsg reads and clears the
			// field.
			sendRunnable = new Runnable() {
				@Override
				public void run() {
					sendMsg("LOCAL");

				}
			};

			sendHandler.postDelayed(sendRunnable, 500);
		} else {
			sendMenu();
		}

	}

	public void sendMessageOMT(View v) {
		sendmode = "omt";
		setSendingBubble();

		sendRunnable = new Runnable() {
			@Override
			public void run() {
				sendMsg("REG");

			}
		};

		sendHandler.postDelayed(sendRunnable, 100);
	}

	/**
	 * Shows a button for each non-empty slot. Only the first two buttons are hidden here, so the
	 * others keep whatever visibility the layout gives them.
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

		// Both cancel and dismiss clear the draft field. Every send button dismisses the dialog
		// after sending, so the field is cleared then as well.
		myDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				gmess.setText("");

			}
		});

		myDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				gmess.setText("");

			}
		});

		myDialog.show();

		// The width is changed after show(), once the dialog window has its attributes to copy.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(myDialog.getWindow().getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;

		myDialog.getWindow().setAttributes(lp);

		sim1send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				sendmode = "sms";
				setSendingBubble();
				sendRunnable = new Runnable() {
					@Override
					public void run() {
						Log.e("SIMINFO", "SIMINFO-SEND:" + sim1);
						// The raw number is passed as the mode. sendMsg then uses it as the
						// destination in place of the last filled slot.
						sendMsg(sim1);
						myDialog.dismiss();
					}
				};

				sendHandler.postDelayed(sendRunnable, 100);

			}

		});

		sim2send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendmode = "sms";
				setSendingBubble();
				sendRunnable = new Runnable() {
					@Override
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
					@Override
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
					@Override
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
					@Override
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
					@Override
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
	 * Same layout as sendMenu, but a tap starts a phone call to that number instead of sending.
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
				callIntent.setData(Uri.parse("tel:" + sim1));
				startActivity(callIntent);
				myDialog.dismiss();
			}

		});

		sim2send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent callIntent = new Intent(Intent.ACTION_CALL);
				callIntent.setData(Uri.parse("tel:" + sim2));
				startActivity(callIntent);
				myDialog.dismiss();
			}

		});

		sim3send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent callIntent = new Intent(Intent.ACTION_CALL);
				callIntent.setData(Uri.parse("tel:" + sim3));
				startActivity(callIntent);
				myDialog.dismiss();
			}

		});

		sim4send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent callIntent = new Intent(Intent.ACTION_CALL);
				callIntent.setData(Uri.parse("tel:" + sim4));
				startActivity(callIntent);
				myDialog.dismiss();
			}

		});

		sim5send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent callIntent = new Intent(Intent.ACTION_CALL);
				callIntent.setData(Uri.parse("tel:" + sim5));
				startActivity(callIntent);
				myDialog.dismiss();
			}

		});

		sim6send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent callIntent = new Intent(Intent.ACTION_CALL);
				callIntent.setData(Uri.parse("tel:" + sim6));
				startActivity(callIntent);
				myDialog.dismiss();
			}

		});
	}

	/**
	 * Only sim1 and sim2 are counted here. If exactly one of them is set it is called directly;
	 * otherwise the call menu opens with all filled slots.
	 */
	public void callUser(View v) {

		int indicator = 0;
		String num = "";
		if (sim1.trim().length() > 0) {
			indicator++;
			num = sim1;
		}
		if (sim2.trim().length() > 0) {
			indicator++;
			num = sim2;
		}

		if (indicator == 1) {
			Intent callIntent = new Intent(Intent.ACTION_CALL);
			callIntent.setData(Uri.parse("tel:" + num));
			startActivity(callIntent);
		} else {
			callMenu();
		}

	}

	/**
	 * Returns false for text Double.parseDouble rejects, such as "LOCAL" or "REG". A null argument
	 * raises NullPointerException, which is not caught here.
	 */
	public static boolean isNumeric(String str) {
		boolean numeric = false;
		try {
			double d = Double.parseDouble(str);
			numeric = true;
		} catch (NumberFormatException nfe) {
		}

		return numeric;
	}

	/**
	 * In "IP" mode the usernames and message id go into the URL path. Otherwise the request goes
	 * to contacts.php carrying only the session and API version. Both outcomes are only logged.
	 */
	private void verifyRead(String mid) {

		LoginManager lm = new LoginManager(this);
		String verifyReadURL = "";
		if (databank.getInstance(getApplication()).getMode().equalsIgnoreCase("IP")) {
			verifyReadURL = databank.getInstance(getApplication()).getApiURL() + "contacts/verify_message_read/"
					+ lm.getUsername() + "/"
					+ databank.getInstance(getApplication()).getCurrentContact().getUserName() + "/" + mid + "/and/";
		} else {
			verifyReadURL = databank.getInstance(getApplication()).getApiURL() + "contacts.php";
		}

		RequestParams rp = new RequestParams();
		rp.add("SESSION", preferences.getString("sessionid", ""));
		rp.add("VERSION", databank.getInstance(getApplication()).getAPIVersion());
		Log.e("PASSING SESSION", preferences.getString("sessionid", ""));
		Log.e("VERIFYREAD", "VERIFYREAD:" + verifyReadURL);
		verifyClient.post(verifyReadURL, rp, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

				String response = utils.Stringify(errorResponse);
				Log.e("VERIFYREAD", "VERIFYREAD.failure:" + response);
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
		// Can use static final constants like HONEYCOMB, declared in later
		// versions
		// of the OS since they are inlined at compile time. This is guaranteed
		// behavior.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	/**
	 * The same pending entry goes into chats and outgoingchats. Its time is the placeholder 1 and
	 * its status text is "Sending..". An empty field adds nothing.
	 */
	private void setSendingBubble() {
		EditText emessage = (EditText) findViewById(R.id.text);

		String tmsg = emessage.getText().toString();
		String type = getType(tmsg);
		if (!tmsg.equalsIgnoreCase("")) {
			chats.add(new chatModel(tmsg, "mepending", "Sending..", Long.valueOf(1), sendmode, "NA", "NA", "NA", type));
			outgoingchats
					.add(new chatModel(tmsg, "mepending", "Sending..", Long.valueOf(1), sendmode, "NA", "NA", "NA", type));
			chatadapter.notifyDataSetChanged();
			chatList.setSelection(chats.size() - 1);

		}
	}

	/**
	 * Both arguments are Unix times in seconds, hence the multiplication by 1000. For example,
	 * "1700000000" becomes 1700000000000 ms. Any parse error leaves the result false.
	 */
	public static boolean sameDay(String time1, String time2) {
		boolean result = false;
		try {
			Calendar cal1 = Calendar.getInstance();
			Calendar cal2 = Calendar.getInstance();
			cal1.setTimeInMillis(Long.parseLong(time1) * 1000L);
			cal2.setTimeInMillis(Long.parseLong(time2) * 1000L);

			Log.e("SAMEDAY", "SAMEDAY:" + time1 + "=" + time2);
			Log.e("SAMEDAY", "SAMEDAY:" + cal1.get(Calendar.YEAR) + "=" + cal2.get(Calendar.YEAR));
			Log.e("SAMEDAY", "SAMEDAY:" + cal1.get(Calendar.DAY_OF_YEAR) + "=" + cal2.get(Calendar.DAY_OF_YEAR));

			// The comparison uses calendar year and day of year in the device's time zone, not a
			// 24-hour window.
			result = cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
					&& cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);

			Log.e("SAMEDAY", "SAMEDAY:" + result);
		} catch (Exception e) {

		}

		return result;
	}

	final void saveDraft() {
		gmess.setText(globalQuery);
	}

	/**
	 * Null, empty, blank, "na" and "null" all become "". "Sending.." is returned unchanged. Any
	 * other value must be Unix seconds, formatted as "Yesterday <time>", "Today <time>" or
	 * "<Month> <day>, <year> <time>".
	 */
	private String convertoToReadTimeReadable(String date) {
		if (date == null) {
			date = "";
		} else {
			if (date != null && date.length() == 0 || date == null || date.toLowerCase().equalsIgnoreCase("na")
					|| date.toLowerCase().equalsIgnoreCase("null")) {
				date = "";
			} else if (date == null
					|| date != null && date.length() > 0 && date.trim().equalsIgnoreCase("")) {
				date = "";
			} else {
				if (!date.equalsIgnoreCase("Sending..")) {

					String daytime = convertoToDayTime(date);

					Log.e("CONVERTO", "CONVERTO:" + date);
					Log.e("CONVERTO", "CONVERTO:" + daytime);

					Calendar c1 = Calendar.getInstance();

					// c1 is this moment minus one day, so it matches any time from yesterday's
					// calendar day.
					c1.add(Calendar.DAY_OF_YEAR, -1);
					Calendar ct = Calendar.getInstance();
					Calendar c2 = Calendar.getInstance();
					// This parse is outside any try block, so a non-numeric value throws
					// NumberFormatException to the caller.
					c2.setTimeInMillis(Long.parseLong(date) * 1000L);

					// Yesterday is tested before today. A timestamp can match only one of the two
					// days, so the order does not change the result.
					if (c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
							&& c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR)) {
						date = "Yesterday " + daytime;
					}

					else if (ct.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
							&& ct.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR)) {
						date = "Today " + daytime;
					}

					else {

						Calendar cal = Calendar.getInstance();
						try {
							cal.setTimeInMillis(Long.parseLong(date) * 1000L);
						} catch (Exception e) {
							date = "";
							return date;
						}

						Log.e("CONVERTING TIMESTAMP:", date);

						int hour = cal.get(Calendar.HOUR_OF_DAY);
						// The long pattern produces the full month name in the default locale,
						// such as "January".
						SimpleDateFormat month_date = new SimpleDateFormat("MMMMMMMMM");
						String month_name = month_date.format(cal.getTime());
						String year = ("" + cal.get(Calendar.YEAR));
						String day = cal.get(Calendar.DAY_OF_MONTH) + "";
						if (cal.get(Calendar.HOUR_OF_DAY) > 11) {
						}
						if (cal.get(Calendar.HOUR_OF_DAY) > 12) {
							hour = hour - 12;
						}

						// Only the month, day and year come from cal. The time part is the daytime
						// string computed earlier, so the hour adjustment above does not appear in
						// the result.
						date = month_name + " " + day + ", " + year + " " + daytime;
					}

				} else {
				}
			}
		}
		return date;
	}

}
