package com.quadelia.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.quadelia.database.LoginManager;
import com.quadelia.database.NotificationsDatabase;
import com.quadelia.models.chatModel;
import com.quadelia.singletons.databank;
import com.quadelia.utilities.CircularLogManager;
import com.quadelia.utilities.Log;

import cz.msebera.android.httpclient.Header;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class AdHocSendingActivity extends Activity {

    static boolean active = false;
    ProgressDialog pd;
    EditText gmess;
    List<chatModel> chats = new ArrayList<chatModel>();
    ArrayAdapter<chatModel> chatadapter;
    databank utils = databank.getInstance(getApplication());
    Handler getHandler;
    Handler getHandlerF;
    Runnable runnable;
    Runnable runnableF;
    AlertDialog alert;
    AsyncHttpClient client;
    AsyncHttpClient client2;


    AsyncHttpClient client3;

    ListView chatList;
    String globalQuery = "";

    LoginManager lm;
    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    Boolean hasSent;
    int seekBottom;


    /**
     * Known keys are mapped to fixed titles. Any other text becomes the title itself, which means
     * issue must not be null.
     */
    @SuppressWarnings("deprecation")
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
        // The dialog is shown only while active is true. Showing it after the window is gone can
        // throw, and that exception is swallowed here.
        if (AdHocSendingActivity.active == true) {
            try {
                alert.show();
            } catch (Exception k) {
            }
        }
    }

    String edge = "";
    String sendmode = "";
    String messageSent;

    /**
     * Before posting, this sets hasSent and cancels any pending older-messages request on client2.
     * The post itself goes through client, not client2.
     */
    private void sendOnlineMessage(String msg, String sender, String receiver) {
        hasSent = true;
        client2.cancelRequests(this, true);

        String query = msg;
        globalQuery = msg;
        messageSent = msg;
        String targetURL = databank.getInstance(getApplication()).getApiURL() + "contacts/send_user_contact_message/" + sender + "/" + receiver + "/and/";

        RequestParams rp = new RequestParams();
        rp.add("SESSION", preferences.getString("sessionid", ""));
        rp.add("VERSION", databank.getInstance(getApplication()).getAPIVersion());
        rp.add("MESSAGE", query);

        // This is a 5000 ms timeout. The same value is set on client2 and client3 for the list
        // requests.
        client.setTimeout(5000);

        sendStart = System.currentTimeMillis();
        clm.log(CircularLogManager.FILTER_INFO, "Sending message..", CircularLogManager.SENDMESSAGE_CODE, 0, 0L);


        client.post(targetURL, rp, new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                sendEnd = System.currentTimeMillis();
                String content = utils.Stringify(errorResponse);
                Log.e("SendOnlineMessage", "SendOnlineMessage:" + content);
                makeToast("Network error.");
                removeSendingBubbles();
                // On a network failure, the unsent text is restored into the input box from
                // globalQuery. A successful post clears globalQuery.
                gmess.setText(globalQuery);
                clm.log(CircularLogManager.FILTER_WARNING, "Sending message..FAILED! Network error: " + content, CircularLogManager.SENDMESSAGE_CODE, 0, sendEnd - sendStart);

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] resp) {
                globalQuery = "";
                String response = utils.Stringify(resp);
                sendEnd = System.currentTimeMillis();
                Log.e("SendOnlineMessage", "SendOnlineMessage:" + response);

                hasSent = false;
                Log.e("SENDMSG RESPONSE:", "SendOnlineMessage:" + response);
                // status starts as "failed", so a response that cannot be parsed is also treated
                // as a system error below, on top of the "invalid" dialog.
                String status = "failed";
                new LoginManager(AdHocSendingActivity.this);
                try {
                    JSONObject json = new JSONObject(response);
                    status = json.getJSONObject("response").getString("status");
                    json.getJSONObject("response").getString("message");
                } catch (JSONException e) {
                    // pd is dismissed without a null check. If no progress dialog exists at this
                    // point, this throws.
                    pd.dismiss();
                    showError("invalid");
                    e.printStackTrace();
                }

                if (status.equalsIgnoreCase("success")) {
                    clm.log(CircularLogManager.FILTER_INFO, "Sending message..DONE!", CircularLogManager.SENDMESSAGE_CODE, 0, sendEnd - sendStart);
                    // Timestamps here are in epoch seconds, matching what getDate expects.
                    long unixTime = System.currentTimeMillis() / 1000L;
                    removePendingChats();
                    String type = getType(messageSent);
                    // The confirmed message is shown as a "mepending" bubble until performAPIGet
                    // fetches the list from the server. getRecentMessages removes pending chats
                    // once it succeeds.
                    chats.add(new chatModel(messageSent, "mepending", "" + unixTime, Long.valueOf(unixTime), sendmode, "NA", "0", "NA", type));
                    chatadapter.notifyDataSetChanged();
                    // Scrolls to the last row so the newly added bubble is visible.
                    chatList.setSelection(chats.size() - 1);
                    performAPIGet();
                }

                if (status.equalsIgnoreCase("failed")) {
                    removeSendingBubbles();
                    makeToast("System error.");
                    clm.log(CircularLogManager.FILTER_WARNING, "Sending message..FAILED! Generic error.", CircularLogManager.SENDMESSAGE_CODE, 0, sendEnd - sendStart);
                }

            }
        });
    }


    /**
     * timeStamp is in seconds, so multiplying by 1000 converts it to the milliseconds Calendar
     * expects. For example, 86400 becomes the day after the epoch, in the device's local time
     * zone.
     */
    private String getDate(long timeStamp) {
        // A new formatter is created on each call, because SimpleDateFormat is not thread-safe.
        DateFormat objFormatter = new SimpleDateFormat("dd-MM-yyyy");
        Calendar objCalendar = Calendar.getInstance();
        objCalendar.setTimeInMillis(timeStamp * 1000);
        String result = objFormatter.format(objCalendar.getTime());
        objCalendar.clear();
        return result;

    }

    Boolean tooSoon;
    Boolean maxed;

    CircularLogManager clm;
    int seekTop;
    int seekRange;

    private void getMoreMessages() {
        // The "tracing" preference acts as a lock that persists across instances and restarts.
        // While it reads "true", no older-messages request is made. Nothing shown here clears it,
        // so it must be reset elsewhere or this method stops fetching.
        if (preferences.getString("tracing","").equalsIgnoreCase("true"))
        {
            return;
        }
        editor.putString("tracing","true");
        // commit() writes the lock synchronously, so the flag is stored before the request goes
        // out.
        editor.commit();
        String targetURL;
        LoginManager lm = new LoginManager(AdHocSendingActivity.this);
        if (databank.getInstance(getApplication()).getMode().equalsIgnoreCase("IP")) {
            // The IP mode pages backwards from seekTop in blocks of seekRange. Other modes post to
            // a fixed script and send no paging values.
            targetURL = databank.getInstance(getApplication()).getApiURL() + "contacts/user_contact_messages_list/" + lm.getUsername() + "/" + databank.getInstance(getApplication()).getCurrentContact().getUserName() + "/" + seekTop + "/" + seekRange + "/older/and/";
        } else {
            targetURL = databank.getInstance(getApplication()).getApiURL() + "chatmore.php";
        }

        Log.e("GETOLDERCHATS", "GETOLDERCHATS.url:" + targetURL);
        Log.e("GETOLDERCHATS", "GETOLDERCHATS.edge:" + edge);
        Log.e("GETOLDERCHATS", "GETOLDERCHATS.seekTop:" + seekTop);
        RequestParams rp = new RequestParams();
        rp.add("SESSION", preferences.getString("sessionid", ""));
        rp.add("VERSION", databank.getInstance(getApplication()).getAPIVersion());
        Log.e("GETMORE POSTURL:", targetURL);

        client2.setTimeout(5000);
        getMoreStart = System.currentTimeMillis();
        clm.log(CircularLogManager.FILTER_INFO, "Getting older messages..", CircularLogManager.GETOLDERMESSAGES_CODE, 0, 0L);


        client2.post(targetURL, rp, new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                String content = utils.Stringify(errorResponse);
                getMoreEnd = System.currentTimeMillis();
                Log.e("error", "GETMOREMESSAGES.error:" + content);
                clm.log(CircularLogManager.FILTER_WARNING, "Getting older messages..FAILED! Network error: " + content, CircularLogManager.GETOLDERMESSAGES_CODE, 0, getMoreEnd - getMoreStart);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] resp) {
                String response = utils.Stringify(resp);
                if (!maxed) {
                    // executeOnExecutor on the thread pool lets the task run in parallel with
                    // other AsyncTasks. The plain execute() path is used on older platforms.
                    if (isHoneycomb()) {
                        new GetMoreMessagesTask()
                                .executeOnExecutor(
                                        AsyncTask.THREAD_POOL_EXECUTOR, response);
                    } else {
                        new GetMoreMessagesTask().execute(response);
                    }
                }

            }

        });
    }

    long getRecentStart;
    long getRecentEnd;
    long getMoreStart;
    long getMoreEnd;
    long sendStart;
    long sendEnd;

    int tried = 0;


    private void getRecentMessages() {
        runnable = new Runnable() {

            public void run() {
                CancelNotification(AdHocSendingActivity.this, 1);
            }
        };
        // The notification with id 1 is cancelled 3000 ms after each refresh starts, and again
        // right away when the response succeeds.
        getHandler.postDelayed(runnable, 3000);

        LoginManager lm = new LoginManager(AdHocSendingActivity.this);
        String targetURL;

        if (databank.getInstance(getApplication()).getMode().equalsIgnoreCase("IP")) {
            // The newer-messages query starts at seekBottom, which is raised below to the highest
            // message_id seen.
            targetURL = databank.getInstance(getApplication()).getApiURL() + "contacts/user_contact_messages_list/" + lm.getUsername() + "/" + databank.getInstance(getApplication()).getCurrentContact().getUserName() + "/" + seekBottom + "/" + seekRange + "/newer/and/";
        } else {
            targetURL = databank.getInstance(getApplication()).getApiURL() + "recent.php";
        }
        RequestParams rp = new RequestParams();
        rp.add("SESSION", preferences.getString("sessionid", ""));
        rp.add("VERSION", databank.getInstance(getApplication()).getAPIVersion());
        Log.e("GETRECENT POSTURL:", "GETRECENT POSTURL:" + targetURL);


        client3.setTimeout(5000);
        getRecentStart = System.currentTimeMillis();
        clm.log(CircularLogManager.FILTER_INFO, "Getting recent messages..", CircularLogManager.GETRECENTMESSAGE_CODE, 0, 0L);

        client3.post(targetURL, rp, new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                String content = utils.Stringify(errorResponse);
                // tried is never reset in the code shown, so after three failures in this
                // activity's lifetime no more retries are scheduled.
                tried++;
                getRecentEnd = System.currentTimeMillis();
                clm.log(CircularLogManager.FILTER_WARNING, "Getting recent messages..FAILED! Network error: " + content, CircularLogManager.GETRECENTMESSAGE_CODE, 0, getRecentEnd - getRecentStart);
                // A new Runnable is created on each failure, so removeCallbacks only targets this
                // fresh instance. Retries already queued from earlier failures stay pending.
                runnableF = new Runnable() {
                    public void run() {
                        generateOMTThread();
                    }
                };
                getHandlerF.removeCallbacks(runnableF);
                // retry up to three times
                if (tried < 3) {
                    getHandlerF.postDelayed(runnableF, 5000);
                }

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] resp) {
                String response = utils.Stringify(resp);
                CancelNotification(AdHocSendingActivity.this, 1);
                getRecentEnd = System.currentTimeMillis();
                removeSendingBubbles();
                removePendingChats();
                NotificationsDatabase nd = new NotificationsDatabase(getApplication());
                nd.init();
                Log.e("notificationdebug", "notificationdebug:getRecentMessages();delete..");
                // Stored notifications for the current contact are deleted as soon as any
                // successful HTTP response arrives, before its content is checked.
                nd.delete(databank.getInstance(getApplication()).getCurrentContact().getID());
                Log.e("GETTING RECENT MESSAGES", "Getting recent messages response:" + response);
                JSONArray chatArray = null;
                String status = "failed";
                String message = "";
                new LoginManager(AdHocSendingActivity.this);
                List<chatModel> clean = new ArrayList<chatModel>();
                List<chatModel> tempchats = new ArrayList<chatModel>();
                List<chatModel> additionalchats = new ArrayList<chatModel>();
                // Rows whose owner is "SEPARATOR" (case-insensitive) are dropped first. The
                // separators are then rebuilt from scratch below, so old ones never pile up across
                // refreshes.
                for (chatModel temp : chats) {
                    if (!temp.getOwner().equalsIgnoreCase("SEPARATOR")) {
                        clean.add(temp);
                    }
                }
                try {
                    JSONObject json = new JSONObject(response);
                    status = json.getJSONObject("response").getString("status");
                    message = json.getJSONObject("response").getString("message");
                } catch (JSONException e) {
                    pd.dismiss();
                    showError("invalid");
                    e.printStackTrace();
                    Log.e("[INVALID]", "[INVALID]" + response);
                    clm.log(CircularLogManager.FILTER_CRITICAL, "Getting recent messages..FAILED! Invalid response.", CircularLogManager.GETRECENTMESSAGE_CODE, 0, getRecentEnd - getRecentStart);

                }

                if (status.equalsIgnoreCase("success")) {
                }

                // Only this exact failure message triggers session revalidation. Every other
                // status, including a failed parse that leaves status as "failed", falls through
                // to reading "data".
                if (status.equalsIgnoreCase("failed") && message.equalsIgnoreCase("Session validation failed")) {
                    databank.getInstance(getApplication()).validateSession(AdHocSendingActivity.this);
                    clm.log(CircularLogManager.FILTER_WARNING, "Getting recent messages..FAILED! Session invalid.", CircularLogManager.GETRECENTMESSAGE_CODE, 0, getRecentEnd - getRecentStart);
                } else {
                    try {
                        JSONObject json = new JSONObject(response);
                        chatArray = json.getJSONArray("data");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e("[INVALID]", "[INVALID]" + response);
                        clm.log(CircularLogManager.FILTER_CRITICAL, "Getting recent messages..FAILED! Invalid response.", CircularLogManager.GETRECENTMESSAGE_CODE, 0, getRecentEnd - getRecentStart);

                    }
                    // An empty "data" array sets maxed. Once maxed is true, getMoreMessages still
                    // posts its request but never hands the response to GetMoreMessagesTask.
                    if (chatArray != null && chatArray.length() == 0) {
                        maxed = true;
                    } else {
                        if (chatArray != null) {
                            for (int i = 0; i < chatArray.length(); i++) {
                                try {
                                    // The index here is always length()-1, so every pass reads the
                                    // last element rather than entry i. seekBottom can only grow,
                                    // so it ends at the larger of its old value and the last
                                    // message_id in the array. A non-numeric id throws
                                    // NumberFormatException, which the JSONException catch does
                                    // not handle.
                                    Integer temp = Integer.parseInt(chatArray.getJSONObject(chatArray.length() - 1).getString("message_id"));
                                    if (seekBottom < temp) {
                                        seekBottom = temp;
                                    }

                                    String owner = chatArray.getJSONObject(i).getString("user_name");
                                    String msg = chatArray.getJSONObject(i).getString("content");
                                    String time = chatArray.getJSONObject(i).getString("sent_on");
                                    String mid = chatArray.getJSONObject(i).getString("message_id");
                                    String rt = chatArray.getJSONObject(i).getString("readtime");
                                    String stat = "0";
                                    String type = getType(msg);

                                    // Parsing sent_on throws NumberFormatException, not
                                    // JSONException, when the value is not a whole number. That
                                    // exception escapes the per-item catch.
                                    additionalchats.add(new chatModel(msg, owner, time, Long.valueOf(Long.parseLong(time)), "omt", mid, stat, rt, type));

                                } catch (JSONException e1) {
                                    e1.printStackTrace();
                                }
                            }
                        }

                        // chats is emptied even when status is not "success". In that case nothing
                        // is added back, so the list stays empty until the next successful fetch
                        // refills it.
                        chats.clear();
                        tempchats.addAll(clean);
                        tempchats.addAll(additionalchats);
                        if (status.equalsIgnoreCase("success")) {
                            clm.log(CircularLogManager.FILTER_INFO, "Getting recent messages..DONE!", CircularLogManager.GETRECENTMESSAGE_CODE, 0, getRecentEnd - getRecentStart);
                            clm.log(CircularLogManager.FILTER_INFO, "Processing recent messages..", CircularLogManager.GETRECENTMESSAGE_CODE, 1, 0L);
                            getRecentStart = System.currentTimeMillis();

                            String currentDay = getDate(0);
                            for (int i = 0; i < tempchats.size(); i++) {
                                String owner = tempchats.get(i).getOwner();
                                String msg = tempchats.get(i).getMessage();
                                String time = "" + tempchats.get(i).getTimestamp();
                                String mid = "" + tempchats.get(i).getMid();
                                String stat = tempchats.get(i).getReadstatus();
                                String rt = tempchats.get(i).getReadtime();
                                // insert a day separator whenever the date changes
                                if (!getDate(Long.parseLong(time)).equalsIgnoreCase(currentDay)) {
                                    currentDay = getDate(Long.parseLong(time));
                                    chats.add(new chatModel("", "separator", time, Long.valueOf(Long.parseLong(time)), "omt", "NA", "NA", "NA", "text"));
                                }
                                String type = getType(msg);
                                chats.add(new chatModel(msg, owner, time, Long.valueOf(Long.parseLong(time)), "omt", mid, stat, rt, type));
                            }
                            // tooSoon is set once the list has been rebuilt, and drawChatList then
                            // redraws it in "normal" mode.
                            tooSoon = true;
                            drawChatList("normal");
                            removePendingChats();
                            getRecentEnd = System.currentTimeMillis();
                            clm.log(CircularLogManager.FILTER_INFO, "Processing recent messages..DONE!", CircularLogManager.GETRECENTMESSAGE_CODE, 1, getRecentEnd - getRecentStart);

                        }

                    }
                }
            }
        });

    }

}
