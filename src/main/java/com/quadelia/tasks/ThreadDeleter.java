/*
 * Finds every SMS in the device inbox and sent box whose normalized address matches a contact's
 * number or one of its access codes, and deletes those messages. It returns them as chat entries.
 * deleteSMSThread drives the work: it collects matches from both boxes, marks unread inbox
 * messages as read, and then removes each message through deleteSMS. It relies on the helpers
 * below for time text, message type and number normalization. The AsyncTask callbacks do no work
 * of their own, so the deletion runs only when deleteSMSThread is called directly.
 */
package com.quadelia.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.provider.ContactsContract;
import android.util.Log;

import com.quadelia.database.ContactsDatabase;
import com.quadelia.database.InboxDatabase;
import com.quadelia.database.OmtContactsDatabase;
import com.quadelia.database.TilesDatabase;
import com.quadelia.models.chatModel;
import com.quadelia.singletons.databank;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ThreadDeleter extends AsyncTask<Context, Integer, String> {
	String session = "" + System.currentTimeMillis();
	ContactsDatabase cdb;
	InboxDatabase idb;
	TilesDatabase tiledb;
	SharedPreferences.Editor editor;
	Runnable CRrunnable;
	Handler CRhandler = new Handler();
	String gname = "";
	String number;
	String id;
	SharedPreferences preferences;

	Context ctx;

	public ThreadDeleter(Context context, String num, String cid) {
		this.ctx = context;
		this.number = num;
		this.id = cid;
	}

	@Override
	protected void onPreExecute() {

		super.onPreExecute();
		Log.e("ContactAdder", "ContactAdder:onPreExecute.");
	}

	@Override
	protected String doInBackground(Context... params) {

		return "All Done!";
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {

		super.onProgressUpdate(progress);
	}

	@Override
	protected void onPostExecute(String result) {

		super.onPostExecute(result);

	}


	/**
	 * Builds two semicolon-joined lists from the contact's phone rows: index 0 holds normalized
	 * numbers and index 1 holds the numbers as stored. Both come back empty when cid is null. A
	 * number is skipped if the list already contains it as a substring, so "123" is not added
	 * after "1234".
	 */
	public String[] getPhoneNumbers(String cid) {
		String[] numbers = new String[]{"", ""};
		if (cid != null) {
			Cursor phones = ctx.getContentResolver().query(
					ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{cid}, null);
			while (phones.moveToNext()) {
				String phoneNumberClean = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
				String phoneNum = databank.getInstance(ctx).normalizeNumber(ctx, phoneNumberClean);
				Log.e("NORMALIZE", "NORMALIZE.result:" + phoneNum);
				// Each phone row also updates the inbox store with the normalized number, the
				// current gname and the contact id.
				idb.updateItem(phoneNum, gname, cid);

				if (!numbers[0].contains(phoneNum)) {
					if (numbers[0].length() > 0) {
						numbers[0] = numbers[0] + ";" + phoneNum;
					} else {
						numbers[0] = phoneNum;
					}
				}
				if (!numbers[1].contains(phoneNumberClean)) {
					if (numbers[1].length() > 0) {
						numbers[1] = numbers[1] + ";" + phoneNumberClean;
					} else {
						numbers[1] = phoneNumberClean;
					}
				}
			}
			phones.close();
		}
		return numbers;
	}


	/**
	 * True on API level 11 and above.
	 */
	private boolean isHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}


	/**
	 * Synchronized so that two threads sharing one instance cannot scan and delete at the same
	 * time. Each candidate number costs a full pass over both the inbox and the sent box, because
	 * the provider queries have no selection and matching is done in Java on normalized addresses.
	 */
	public synchronized List<chatModel> deleteSMSThread() {
		long start = System.currentTimeMillis();
		OmtContactsDatabase omtcd = new OmtContactsDatabase(ctx);
		omtcd.init();
		String address;
		String date;
		final String _id = "_id";

		int coll_address = 0;
		int coll_date = 0;
		int coll_body = 0;
		int coll_read = 0;
		int coll_id = 0;

		final String body = "body";
		final String date1 = "date";

		List<chatModel> SMSchats = new ArrayList<chatModel>();
		SMSchats.clear();
		String sdate = getDate(0);
		String mobile = number;
		String cid = id;
		// Strips the "OMT" and "LOCAL" markers so that only the digits remain to be normalized.
		mobile = mobile.replace("OMT", "").replace("LOCAL", "");
		String accesscodes = "";
		JSONObject tags = null;
		// A missing or malformed tag JSON, or one without "accesscodes", leaves accesscodes empty,
		// and then only the contact number is searched.
		try {
			tags = new JSONObject(omtcd.getTags(cid));
			accesscodes = tags.getString("accesscodes");
			Log.e("ACCESSCODES", "chatACCESSCODES:" + accesscodes);


		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (accesscodes.length() > 0) {
			// Each "<code>" marker becomes a separator. For example, "555" with accesscodes
			// "<code>111<code>222" gives "555;;111;;222", which splits into "555", "", "111", ""
			// and "222". The empty middle entries are iterated too, but split drops trailing empty
			// entries.
			mobile = mobile + ";" + accesscodes.replace("<code>", ";");
		}


		int count = mobile.split(";").length;


		for (int i = 0; i < count; i++) {


			// Any failure while handling one number is caught here, so the loop goes on to the
			// remaining numbers.
			try {
				Log.e("SMSTHREAD", "FETCHING SMSTHREAD:" + mobile);
				String phone = mobile.split(";")[i];
				phone = phone.replaceAll("\\s+", "");
				phone = phone.replace("LOCAL", "").replace(" ", "");
				phone = databank.getInstance(ctx).normalizeNumber(ctx, phone);
				date = getDate(0);
				Uri mSmsinboxQueryUri = Uri.parse("content://sms/inbox/");
				Cursor cursor1 = ctx.getContentResolver().query(
						mSmsinboxQueryUri,
						new String[]{"address", "date", "body", "read", "_id"},
						null, null, null);

				if (cursor1.getCount() > 0) {
					while (cursor1.moveToNext()) {
						// Column indexes are looked up once, on the first row, and reused for the
						// rest of the cursor.
						if (cursor1.isFirst()) {
							coll_address = cursor1.getColumnIndex("address");
							coll_date = cursor1.getColumnIndex(date1);
							coll_body = cursor1.getColumnIndex(body);
							coll_read = cursor1.getColumnIndex("read");
							coll_id = cursor1.getColumnIndex(_id);
						}
						address = cursor1.getString(coll_address);
						String naddress = databank.getInstance(ctx).normalizeNumber(ctx, address);
						if (phone.equalsIgnoreCase(naddress))

						{

							String sms_date = cursor1.getString(coll_date);
							String sms_body = cursor1.getString(coll_body);
							String sms_read = cursor1.getString(coll_read);
							String sms_id = cursor1.getString(coll_id);
							// The read flag may come back as "false" or "0", depending on how the
							// provider reports it. In both cases the message is marked read before
							// it is deleted.
							if (sms_read.equalsIgnoreCase("false") || sms_read.equalsIgnoreCase("0")) {
								try {
									String SmsMessageId = "";
									SmsMessageId = cursor1.getString(cursor1.getColumnIndex("_id"));

									ContentValues values = new ContentValues();
									values.put("read", true);
									ctx.getContentResolver().update(Uri.parse("content://sms/inbox"), values, "_id=" + SmsMessageId, null);

								} catch (Exception e) {

								}
							}
							date = convertoToReadable(sms_date);
							String sms_type = getType(sms_body);
							// Inbox entries carry the sender address and the fixed time text "0".
							// The timestamp is converted from milliseconds to seconds, so 1500 ms
							// becomes 1.
							SMSchats.add(new chatModel(sms_body, address, "0", Long.parseLong(sms_date) / 1000, "sms", sms_id, "NA", "NA", sms_type));


						}
					}
				}


				Uri mSmsSentQueryUri = Uri.parse("content://sms/sent/");
				Cursor cursorS = ctx.getContentResolver().query(
						mSmsSentQueryUri,
						new String[]{"address", date1, body, _id, "person"},
						null, null, null);
				if (cursorS.getCount() > 0) {
					sdate = getDate(0);
					while (cursorS.moveToNext()) {

						if (cursorS.isFirst()) {
							coll_address = cursorS.getColumnIndex("address");
							coll_date = cursorS.getColumnIndex(date1);
							coll_body = cursorS.getColumnIndex(body);
							coll_id = cursorS.getColumnIndex(_id);

						}
						address = cursorS.getString(coll_address);
						String naddress = databank.getInstance(ctx).normalizeNumber(ctx, address);


						if (phone.equalsIgnoreCase(naddress)) {

							String sms_date = cursorS.getString(coll_date);
							String sms_body = cursorS.getString(coll_body);
							String sms_id = cursorS.getString(coll_id);
							date = convertoToReadable(sms_date);
							String sms_type = getType(sms_body);
							// Sent entries use "me" as the sender and carry the readable time
							// text.
							SMSchats.add(new chatModel(sms_body, "me", date, Long.parseLong(sms_date) / 1000, "sms", sms_id, "NA", "NA", sms_type));


						}

					}

				}
			} catch (Exception e) {

			}
		}

		sdate = getDate(0);
		// Each chat is copied into temp before it is deleted. If reading an id throws, the
		// returned list holds only the chats handled up to that point.
		List<chatModel> temp = new ArrayList<>();
		try {
			for (int i = 0; i < SMSchats.size(); i++) {
				temp.add(SMSchats.get(i));
				deleteSMS(SMSchats.get(i).getMid());

			}
		} catch (Exception e) {

		}
		SMSchats.clear();
		SMSchats.addAll(temp);

		return SMSchats;

	}


	/**
	 * Returns "Sending.." for the markers "Sending.." and "1". Otherwise it formats a millisecond
	 * time as h:mm with an am/pm suffix: 13:05 gives "1:05pm", and hour 0 stays 0, giving
	 * "0:07am".
	 */
	private String convertoToReadable(String sms_date) {
		String date;
		if (sms_date.equalsIgnoreCase("Sending..") || sms_date.equalsIgnoreCase("1")) {
			date = "Sending..";
		} else {

			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(Long.parseLong(sms_date));
			String meridian = "am";
			int hour = cal.get(Calendar.HOUR_OF_DAY);
			if (cal.get(Calendar.HOUR_OF_DAY) > 11) {
				meridian = "pm";
			}
			if (cal.get(Calendar.HOUR_OF_DAY) > 12) {
				hour = hour - 12;
			}
			String minute = "";
			if (cal.get(Calendar.MINUTE) < 10) {
				minute = "0" + cal.get(Calendar.MINUTE);
			} else {
				minute = cal.get(Calendar.MINUTE) + "";
			}
			date = "" + hour + ":" + minute + meridian;

		}
		return date;
	}

	/**
	 * Takes seconds, not milliseconds, and formats the local calendar date as dd-MM-yyyy.
	 */
	private String getDate(long timeStamp) {

		DateFormat objFormatter = new SimpleDateFormat("dd-MM-yyyy");
		Calendar objCalendar = Calendar.getInstance();

		objCalendar.setTimeInMillis(timeStamp * 1000);

		String result = objFormatter.format(objCalendar.getTime());
		objCalendar.clear();

		return result;

	}

	/**
	 * A body containing "<img>" is typed "image", and every other body is typed "text".
	 */
	private String getType(String body) {
		String type = "text";
		if (body.contains("<img>")) {
			type = "image";
		}
		return type;
	}

	/**
	 * Deletes one message by its provider id. Any failure is swallowed, so a failed delete does
	 * not show up in the caller's list.
	 */
	private void deleteSMS(String smsId) {
		try {
			String uriString = "content://sms/" + smsId;
			Uri mUri = Uri.parse(uriString);
			ctx.getContentResolver().delete(mUri, null, null);
		} catch (Exception e) {

		}
	}


}
