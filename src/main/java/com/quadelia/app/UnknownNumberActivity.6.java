package com.quadelia.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.telephony.SmsManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.quadelia.database.LoginManager;
import com.quadelia.database.NotificationsDatabase;
import com.quadelia.database.SessionManager;
import com.quadelia.database.conversations;
import com.quadelia.models.Conversation;
import com.quadelia.models.chatModel;
import com.quadelia.singletons.databank;
import com.quadelia.utilities.Log;
import com.quadelia.utilities.SimpleGestureFilter;

import cz.msebera.android.httpclient.Header;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class UnknownNumberActivity extends Activity implements SimpleGestureFilter.SimpleGestureListener {

    ListView chatList;

    List<chatModel> chats = new ArrayList<chatModel>();

    private List<chatModel> SMSchats = new ArrayList<chatModel>();
    databank utils = databank.getInstance(getApplication());

    LoginManager lm;
    String herId;

    conversations db;
    SharedPreferences preferences;
    String sendmode = "";

    String sim1 = "";
    String sim2 = "";
    String sim3 = "";
    String sim4 = "";
    String sim5 = "";
    String sim6 = "";

    Handler sendHandler = new Handler();
    Runnable sendRunnable;
    Runnable runnable2;

    ImageView ball;
    Handler getHandler2;


    AsyncHttpClient clientStillOnline;
    AsyncHttpClient clientCheck;
    AsyncHttpClient clientNoti;

    public void stillOnline() {
        Log.d("stillOnline", "stillOnline();");

        String lookFor = databank.getInstance(getApplication()).getCurrentContact().getUserName();

        RequestParams rp = new RequestParams();
        LoginManager lm = new LoginManager(this);


        String targetURL = "";
        if (databank.getInstance(getApplication()).getMode().equalsIgnoreCase("IP")) {
            targetURL = databank.getInstance(getApplication()).getApiURL() + "contacts/usercontactslist/" + lm.getUsername() + "/and/";
        } else {
            targetURL = databank.getInstance(getApplication()).getApiURL() + "contacts.php";
        }
        rp.add("SESSION", preferences.getString("sessionid", ""));
        rp.add("VERSION", databank.getInstance(getApplication()).getAPIVersion());

        clientStillOnline.setTimeout(5000);
        // Any request still pending from this activity is cancelled first, so only the latest
        // status poll can update the indicator.
        clientStillOnline.cancelRequests(this, true);
        clientStillOnline.post(targetURL, rp, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  byte[] resp) {
                String response = utils.Stringify(resp);

                JSONArray jsoncontacts = new JSONArray();
                String statuscode = "failed";

                try {
                    JSONObject objres = new JSONObject(response);
                    statuscode = objres.getJSONObject("response").getString("status");
                    objres.getJSONObject("response").getString("message");
                } catch (JSONException e4) {
                    e4.printStackTrace();
                }

                // The body is parsed twice. The first parse only reads the status, and anything
                // other than "success" leaves the indicator unchanged.
                if (statuscode.equalsIgnoreCase("success")) {
                    try {
                        JSONObject obj = new JSONObject(response);

                        jsoncontacts = obj.getJSONArray("data").getJSONObject(0).getJSONArray("contact_list");
                        obj.getJSONArray("data").getJSONObject(0).getJSONArray("contact_requested");
                        obj.getJSONArray("data").getJSONObject(0).getJSONArray("contact_approval");

                    } catch (JSONException e2) {
                        e2.printStackTrace();
                    }


                    for (int x = 0; x < jsoncontacts.length(); x++) {
                        try {
                            String username = jsoncontacts.getJSONObject(x).getString("user_name");
                            String onlinestatus = jsoncontacts.getJSONObject(x).getString("online_status");

                            // The contact list is scanned for the current contact only, compared
                            // case-insensitively. Other entries are ignored.
                            if (username.equalsIgnoreCase(lookFor)) {
                                if (onlinestatus.equalsIgnoreCase("true")) {
                                    ball.setImageResource(R.drawable.online);
                                } else {
                                    ball.setImageResource(R.drawable.offline);
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }


                }


            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] errorResponse, Throwable e) {

            }
        });
    }


    public void checkAppVersion(Context ctx) {
        Log.e("checkAppVersion", "checkAppVersion:checking..");
        clientCheck.get(databank.getInstance(getApplication()).getVersionCheckURL(), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String apiResponse = utils.Stringify(responseBody);
                Log.e("checkAppVersion", "checkAppVersion:" + apiResponse);

                try {

                    updateVersion = apiResponse;
                    float currentVersion = Float.parseFloat(databank.getInstance(getApplication()).getAppVersion(UnknownNumberActivity.this));
                    float newestVersion = Float.parseFloat(updateVersion);
                    // Versions are compared as floats, so equal versions do not prompt. Note that
                    // "1.10" parses as 1.1 and counts as older than "1.9".
                    if (!(currentVersion < newestVersion)) {
                        return;
                    }
                } catch (Exception e) {
                    // the response is not a version number
                    return;
                }
                Log.e("checkAppVersion", "checkAppVersion: Outdated App");

                downloadPrompt();


            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                String errorResponseText = utils.Stringify(errorResponse);
                Log.e("checkAppVersion", "checkAppVersion:failure.." + errorResponseText);

            }
        });


    }


    public List<chatModel> getSMSThread() {


        long createStart = System.currentTimeMillis();

        SMSchats.clear();
        getDate(0L);

        String contactPhoneSpaced = "";
        String contactPhoneSpacedShort = "";

        String contactPhone = "";
        String contactPhoneRaw = "";

        String mobile = databank.getInstance(getApplication()).getCurrentContact().getMobile();
        mobile = mobile.replace("OMT", "");

        // The mobile field holds up to three numbers separated by ';'. A missing slot throws
        // ArrayIndexOutOfBounds, which the catch below swallows, so that pass is skipped.
        for (int xx = 0; xx < 3; xx++) {
            try {

                Log.e("SMSTHREAD", "FETCHING SMSTHREAD:" + mobile);

                contactPhone = mobile.split(";")[xx].replaceAll("\\s+", "").replace("LOCAL", "");
                contactPhoneRaw = mobile.split(";")[xx].replaceAll("\\s+", "").replace("LOCAL", "").replace(" ", "");
                String contactPhoneClean = mobile.split(";")[xx].replaceAll("\\s+", "").replace("LOCAL", "").replace(" ", "").replace("+", "");
                contactPhoneSpaced = "";
                contactPhoneSpacedShort = "";


                contactPhone = contactPhone.replace("OMT", "");
                contactPhoneRaw = contactPhoneRaw.replace("OMT", "");
                contactPhoneClean = contactPhoneClean.replace("OMT", "");

                Log.e("SMSchats", "SMSchats RAW:" + contactPhoneRaw);
                Log.e("contactPhoneClean", "QUERY contactPhoneClean:" + contactPhoneClean);

                getDate(0L);

                if (contactPhone.length() != 10) {
                    if (contactPhone.length() > 9) {
                        // Only inputs of 11 or more characters get reformatted. For example
                        // "09171234567" gives the short form "0917 123 4567", then
                        // "+639171234567", then "+63 917 123 4567".
                        contactPhoneSpacedShort = contactPhoneRaw.substring(0, 4) + " " + contactPhoneRaw.substring(4, 7) + " " + contactPhoneRaw.substring(7, 11);
                        // Keeps the last ten digits and prefixes "+63", so "09171234567" and
                        // "639171234567" both become "+639171234567" (13 chars, which is what the
                        // next line's substring(9, 13) needs).
                        contactPhone = "+63" + contactPhone.substring(contactPhone.length() - 10, contactPhone.length());
                        contactPhoneSpaced = contactPhone.substring(0, 3) + " " + contactPhone.substring(3, 6) + " " + contactPhone.substring(6, 9) + " " + contactPhone.substring(9, 13);
                    }
                }

                // Any empty variant is replaced by the "omt" placeholder, so each of the five ?
                // placeholders in the query is bound to a non-empty value.
                if (contactPhone.trim().equalsIgnoreCase("")) contactPhone = "omt";
                if (contactPhoneRaw.trim().equalsIgnoreCase("")) contactPhoneRaw = "omt";
                if (contactPhoneSpaced.trim().equalsIgnoreCase("")) contactPhoneSpaced = "omt";
                if (contactPhoneSpacedShort.trim().equalsIgnoreCase(""))
                    contactPhoneSpacedShort = "omt";

                if (contactPhoneClean.trim().equalsIgnoreCase("")) contactPhoneClean = "omt";

                // The same number is matched in five spellings because stored SMS addresses may be
                // local, international, spaced or without '+'.
                String querystring = "address=? OR address=? OR address=? OR address=? OR address=?";
                String[] queryArgs = new String[]{contactPhone, contactPhoneRaw, contactPhoneSpaced, contactPhoneSpacedShort, contactPhoneClean};
                Log.e("INBOXQUERY", "INBOXQUERY: " + querystring);

                // inbox
                Uri mSmsinboxQueryUri = Uri.parse("content://sms/inbox/");
                Cursor cursor1 = getContentResolver().query(
                        mSmsinboxQueryUri,
                        new String[]{"*"}, querystring, queryArgs,
                        null);

                startManagingCursor(cursor1);

                String date = null;
                String msg = null;
                String type = null;
                String read = null;


                if (cursor1.getCount() > 0) {

                    int ctr = 0;
                    while (cursor1.moveToNext()) {


                        date = cursor1.getString(cursor1.getColumnIndex("date"));
                        msg = cursor1.getString(cursor1.getColumnIndex("body"));
                        read = cursor1.getString(cursor1.getColumnIndex("read"));


                        // mark unread inbox messages as read
                        if (read.equalsIgnoreCase("false") || read.equalsIgnoreCase("0")) {

                            try {
                                String SmsMessageId = cursor1.getString(cursor1.getColumnIndex("_id"));
                                ContentValues values = new ContentValues();
                                values.put("read", true);
                                // Rows are updated by _id one at a time. A failure on one row is
                                // ignored so the rest of the thread still loads.
                                getContentResolver().update(
                                        Uri.parse("content://sms/inbox"), values,
                                        "_id=" + SmsMessageId, null);

                            } catch (Exception e) {
                            }
                        }

                        ctr++;

                        convertoToReadable(date);
                        type = getType(msg);

                        // The provider's date is in milliseconds and is divided down to seconds,
                        // e.g. 1700000000123 becomes 1700000000. Sorting and the day separators
                        // compare these second values.
                        SMSchats.add(new chatModel(msg, "other", "0", (Long.parseLong(date) / 1000L),
                                "sms", "NA", "NA", "NA", type));


                    }
                }


                // sent
                Uri mSmsSentQueryUri = Uri.parse("content://sms/sent/");
                Cursor cursorS = getContentResolver().query(
                        mSmsSentQueryUri,
                        new String[]{"*"}, querystring, queryArgs,
                        null);


                startManagingCursor(cursorS);

                String dateS = null;
                String msgS = null;

                if (cursorS.getCount() > 0) {

                    getDate(0L);
                    while (cursorS.moveToNext()) {
                        dateS = cursorS.getString(cursorS.getColumnIndex("date"));
                        msgS = cursorS.getString(cursorS.getColumnIndex("body"));

                        String _dateReadable = convertoToReadable(dateS);
                        String _type = getType(msgS);

                        SMSchats.add(new chatModel(msgS, "me", _dateReadable, (Long.parseLong(dateS) / 1000L),
                                "sms", "NA", "NA", "NA", _type));


                    }
                }

            } catch (Exception ex) {
            }
        }

        // Inbox and sent rows are appended separately and from several number passes, so the
        // merged list is sorted oldest first by timestamp.
        Collections.sort(SMSchats, new Comparator<chatModel>() {
            @Override
            public int compare(chatModel p1, chatModel p2) {
                return p1.getTimestamp().compareTo(p2.getTimestamp());
            }
        });

        // The running day starts from getDate(0L). A separator row is emitted whenever the day of
        // the next message differs from the previous one, including before the first message if
        // its day differs from that start value.
        String currentDay = getDate(0L);

        List<chatModel> temp = new ArrayList<chatModel>();

        // insert a separator entry before each new day
        for (int x = 0; x < SMSchats.size(); x++) {
            String timeStamp = "" + SMSchats.get(x).getTimestamp().toString();
            if (!getDate(Long.parseLong(timeStamp)).equalsIgnoreCase(currentDay)) {

                currentDay = getDate(Long.parseLong(timeStamp));

                // Separator rows carry an empty body and the "separator" sender so the list can
                // render them as day headers rather than messages.
                temp.add(new chatModel("", "separator", "" + Long.parseLong(timeStamp), (Long.parseLong(timeStamp)), "sms", "NA", "NA", "NA", "text"));

            }
            temp.add(SMSchats.get(x));
        }
        SMSchats.clear();
        // The list is replaced in place, so any holder of the reference returned earlier sees the
        // grouped version.
        SMSchats.addAll(temp);
        NotificationsDatabase nd = new NotificationsDatabase(getApplication());
        nd.init();
        Log.e("notificationdebug", "notificationdebug:delete at LOCAL Chat event ID..");
        // Stored notifications are keyed by the contact's mobile string with "OMT" removed. This
        // must match how they were saved.
        nd.delete(databank.getInstance(getApplication()).getCurrentContact().getMobile().replace("OMT", ""));

        Log.e("SMSchats", "SMSchats:" + SMSchats.size());
        Log.e("SMSchats", "SMSchats:" + contactPhoneSpacedShort);
        Log.e("SMSchats", "SMSchats:" + contactPhoneSpaced);
        Log.e("SMSchats", "SMSchats:" + contactPhone);

        float _timeTaken = (System.currentTimeMillis() - createStart);
        _timeTaken = (float) (_timeTaken * 0.001);
        Log.e("SMSTHREAD", "SMSTHREAD:SMSTHREAD Took : " + _timeTaken);
        return SMSchats;
    }

    public void pubnubCallback() {
        Log.e("pubnub", "pubnub callback.");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // runOnUiThread is used because the callback may arrive on a background thread
                // while the views and handler belong to the UI thread.
                performAPIGet();
                // The pending status check is removed before a new one is posted. A burst of
                // callbacks within five seconds therefore triggers a single stillOnline() five
                // seconds after the last one.
                if (runnable2 != null) {
                    getHandler2.removeCallbacks(runnable2);
                }
                runnable2 = new Runnable() {
                    @Override
                    public void run() {
                        stillOnline();
                    }
                };
                getHandler2.postDelayed(runnable2, 5000);

            }
        });

    }


    private void getOnlineNotifications(Application application) {


        new SessionManager(application);
        LoginManager lm = new LoginManager(application);
        lm.init();


        RequestParams rp = new RequestParams();
        rp.add("SESSION", preferences.getString("sessionid", ""));
        rp.add("VERSION", databank.getInstance(getApplication()).getAPIVersion());

        String targetURL = "";
        if (databank.getInstance(getApplication()).getMode().equalsIgnoreCase("IP")) {
            targetURL = databank.getInstance(getApplication()).getApiURL() + "contacts/online_notification_list/" + lm.getUsername() + "/and/";
        } else {
            targetURL = databank.getInstance(getApplication()).getApiURL() + "notifications.php";
        }

        new AsyncHttpClient();
        Log.e("notificationdebug", "notificationdebug:requesting..");

        clientNoti.setTimeout(5000);
        // Earlier notification requests from this activity are cancelled so responses cannot
        // arrive out of order.
        clientNoti.cancelRequests(this, true);
        clientNoti.post(targetURL, rp, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] resp) {

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                String content = utils.Stringify(errorResponse);
                Log.e("[GET NOTIFICATIONS] ERROR", content + "-");

            }
        });


    }


    String messageSent;

    String contactPhoneSent;

    String updateVersion;

    private void sendMsg(String mode) {
        InputMethodManager inputManager = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
        // This assumes a view currently has focus. getCurrentFocus() returning null here would
        // throw before anything is sent.
        inputManager.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);

        int count = 0;
        String contactPhone = "";
        String contactPhoneClean = "";


        // the last non-empty sim number is the default target
        if (sim1.trim().length() > 0) {

            contactPhone = sim1;
            count++;
        }
        if (sim2.trim().length() > 0) {
            contactPhone = sim2;
            count++;
        }
        if (sim3.trim().length() > 0) {
            contactPhone = sim3;
            count++;
        }
        if (sim4.trim().length() > 0) {
            contactPhone = sim4;
            count++;
        }
        if (sim5.trim().length() > 0) {
            contactPhone = sim5;
            count++;
        }
        if (sim6.trim().length() > 0) {
            contactPhone = sim6;
            count++;
        }

        contactPhoneClean = contactPhone;

        // A numeric mode is a phone number chosen explicitly, and it overrides the default sim
        // number.
        if (isNumeric(mode)) {
            contactPhoneClean = mode;
        }

        EditText message = (EditText) findViewById(R.id.text);
        if (!message.getText().toString().equalsIgnoreCase("")) {
            if (message.getText().toString().trim().equalsIgnoreCase("crashmenow15243")) {
                byte[] crashNow = null;
                crashNow[0x00] = 0;
            }

            if (message.getText().toString().trim().length() != 0) {
                Calendar.getInstance();
                SmsManager.getDefault();
                Log.e("userType", "usertype:" + mode);
                // Any mode other than LOCAL, LOCALFAVORITE or a number is sent through the online
                // path to the contact's username. The others go out as SMS.
                if (!mode.equalsIgnoreCase("LOCAL") && !mode.equalsIgnoreCase("LOCALFAVORITE") && !isNumeric(mode)) {
                    LoginManager lm = new LoginManager(UnknownNumberActivity.this);
                    sendOnlineMessage(message.getText().toString(), lm.getUsername(), databank.getInstance(getApplication()).getCurrentContact().getUserName());

                    setCounter();
                } else {
                    if (isNumeric(mode)) {
                        contactPhone = mode;
                    }
                    // The "LOCAL" marker is stripped before the length check, so "LOCAL9171234567"
                    // still counts as ten digits.
                    contactPhone = contactPhone.replace("LOCAL", "").trim();
                    Log.e("contactPhone.length()", "contactPhone.length()" + contactPhone.length());

                    // A bare ten-digit number gets the "+63" prefix. Other lengths are sent as
                    // they stand.
                    if (contactPhone.length() == 10) {
                        contactPhone = "+63" + contactPhone;
                    }
                    Log.e("contactPhoneClean", "SEND contactPhoneClean:" + contactPhoneClean);

                    // The number and text are kept in fields so the SMS result handling can refer
                    // to what was just sent.
                    contactPhoneSent = contactPhoneClean;
                    messageSent = message.getText().toString();

                    sendSMS(contactPhone.replace("OMT", ""), message.getText().toString());

                    setCounter();

                }


                ListView chatList = (ListView) findViewById(R.id.listView1);
                // Scrolls to the last row. With an empty list this index is -1.
                int newSize = chats.size() - 1;
                chatList.setSelection(newSize);
                message.setText("");
                chatList.requestFocus();
                message.requestFocus();
                // Each send bumps the stored conversation for herId, or creates it with a count of
                // 1 the first time. Nothing is recorded while herId is null.
                if (herId != null) {
                    int count5 = Integer.valueOf(db.getConversationCount(herId));
                    Log.e("DBCOUNT:", "" + count5);
                    if (count5 > 0) {
                        Conversation cv = db.getConversation(herId);
                        db.updateConversation(cv);
                        Log.e("EXISTING CONVERSATION:", "EXISTING CONVERSATION:" + cv.getId() + ">" + cv.getCount());
                    } else {
                        Conversation cv = new Conversation(herId, 1);
                        db.addConversation(cv);
                        Log.e("NEW CONVERSATION:", "NEW CONVERSATION:" + cv.getId() + ">" + cv.getCount());
                    }
                }
            }
        }
    }


    public void sendMessageSMS(View v) {
        int isMultiple = 0;
        if (sim1.trim().length() > 0) {
            isMultiple++;
        }
        if (sim2.trim().length() > 0) {
            isMultiple++;
        }
        if (sim3.trim().length() > 0) {
            isMultiple++;
        }
        if (sim4.trim().length() > 0) {
            isMultiple++;
        }
        if (sim5.trim().length() > 0) {
            isMultiple++;
        }
        if (sim6.trim().length() > 0) {
            isMultiple++;
        }
        // Only exactly one filled sim number sends straight away. Zero or several open the send
        // menu instead.
        if (isMultiple == 1) {
            sendmode = "sms";
            setSendingBubble();
            // The send is delayed 500 ms so the sending bubble can appear first. Reassigning
            // sendRunnable does not cancel a previously posted one.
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
        // The online send uses a shorter 100 ms delay after showing the bubble, and always uses
        // mode "REG".
        sendHandler.postDelayed(sendRunnable, 100);
    }


}
