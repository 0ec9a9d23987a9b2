/*
 * A waiting screen shown during verification. If the user is already signed in, it sends them to
 * MainActivity and stops VerificationService. Otherwise it shows a wait layout, reveals a button
 * once more than TIMEOUT milliseconds have passed since the "verificationstart" timestamp, and
 * listens for login broadcasts; a failure or timeout clears the timestamp and leaves. While the
 * wait is in progress, leaving the screen posts an ongoing notification with id 100 that reopens
 * it, and returning cancels that notification. The cancelling flag together with an empty
 * timestamp marks the wait as over, so no notification is posted.
 */
package com.quadelia.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.quadelia.database.LoginManager;
import com.quadelia.services.VerificationService;

public class SlideShowActivity extends Activity {

    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    Runnable dotRunnable;
    String dots = "";
    /**
     * Set when this screen is closing because the wait is over; it is read by onPause and
     * onDestroy.
     */
    Boolean cancelling = false;
    /**
     * The value 540000 ms is 9 minutes, compared with the time elapsed since verificationstart.
     */
    int TIMEOUT = 540000;
    TextView msg;
    Button resend;
    Handler dotHandler = new Handler();

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Unregistering a receiver that was never registered throws, and that exception is
            // ignored here.
            unregisterReceiver(updatereceiver);
        } catch (Exception e) {
        }
        // The notification is removed only when both conditions hold; otherwise it is posted
        // again. For example, after the signed-in redirect in onCreate, cancelling is true but the
        // timestamp is left as it was, so a non-empty verificationstart still posts it.
        if (cancelling && preferences.getString("verificationstart", "").equalsIgnoreCase("")) {
            try {
                String ns = Context.NOTIFICATION_SERVICE;
                NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
                mNotificationManager.cancel(100);
            } catch (Exception e) {
            }
        } else {
            showNotification();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Uses the same test as onDestroy, so a wait in progress gets its notification as soon as
        // the screen leaves the foreground.
        if (cancelling && preferences.getString("verificationstart", "").equalsIgnoreCase("")) {
        } else {
            showNotification();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            String ns = Context.NOTIFICATION_SERVICE;
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
            // This cancels the notification posted by showNotification, which uses the same id.
            mNotificationManager.cancel(100);
        } catch (Exception e) {
        }
        // This looks up the same button that the resend field holds.
        Button resend = (Button) findViewById(R.id.button1);
        resend.setVisibility(View.GONE);
        try {
            // A missing or empty timestamp makes parseLong throw, so the button stays hidden. A
            // start 600000 ms ago is more than 540000 ms, so the button is shown.
            if (System.currentTimeMillis() - Long.parseLong(preferences.getString("verificationstart", "")) > TIMEOUT) {
                resend.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
        }
    }

    BroadcastReceiver updatereceiver;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The signed-in check below runs before super.onCreate; the window feature must still be
        // requested before setContentView.
        Boolean hasPermanentMenuKey = true;
        try {
            hasPermanentMenuKey = ViewConfiguration.get(this).hasPermanentMenuKey();
        } catch (NoSuchMethodError e) {
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        preferences = getSharedPreferences("settings", 0);
        editor = preferences.edit();
        LoginManager lm = new LoginManager(getApplication());
        if (lm.isSignedIn()) {
            Intent redirect = new Intent(SlideShowActivity.this, MainActivity.class);
            redirect.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(redirect);
            overridePendingTransition(R.anim.leftorightend, R.anim.rightoleftend);
            cancelling = true;
            // finish does not return from onCreate, so the rest of this method still runs after
            // the redirect.
            finish();
            try {
                stopService(new Intent(SlideShowActivity.this, VerificationService.class));
            } catch (Exception e) {
            }
        }
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            setTitle("Quadelia v" + version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.waitbox);
        resend = (Button) findViewById(R.id.button1);
        resend.setVisibility(View.GONE);
        // The button ends the wait: it clears the timestamp and sets cancelling before finish, so
        // onPause and onDestroy cancel the notification instead of posting it.
        resend.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                cancelling = true;
                editor.putString("verificationstart", "");
                // commit writes synchronously, so the empty value is visible to the lifecycle
                // checks that run during finish.
                editor.commit();
                Intent intent = new Intent(SlideShowActivity.this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                overridePendingTransition(R.anim.leftorightend, R.anim.rightoleftend);
                resend.setText("  Cancelling..  ");
                try {
                    stopService(new Intent(SlideShowActivity.this, VerificationService.class));
                } catch (Exception e) {

                }
                finish();
            }
        });
        try {
            if (System.currentTimeMillis() - Long.parseLong(preferences.getString("verificationstart", "")) > TIMEOUT) {
                resend.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
        }
        try {
            IntentFilter filetransferfilter;
            filetransferfilter = new IntentFilter();
            filetransferfilter.addAction("OMT.LOGIN.DONE");
            filetransferfilter.addAction("OMT.LOGIN.FAILED");
            filetransferfilter.addAction("OMT.LOGIN.BACK");
            filetransferfilter.addAction("OMT.LOGIN.TIMEDOUT");
            // FAILED and TIMEDOUT both end the wait the same way as the button, without starting
            // MainActivity. BACK and DONE are received but change nothing here.
            updatereceiver = new BroadcastReceiver() {

                public void onReceive(Context context, Intent intent) {
                    try {
                        String action = intent.getAction();
                        Log.e("NEWAPI", "NEWAPI.UpdateReceiver.received:" + action);

                        if (action.equalsIgnoreCase("OMT.LOGIN.FAILED")) {
                            cancelling = true;
                            editor.putString("verificationstart", "");
                            editor.commit();
                            // Not overridden in this class, so the default back handling finishes
                            // the activity.
                            onBackPressed();
                        }
                        if (action.equalsIgnoreCase("OMT.LOGIN.BACK")) {
                        }
                        if (action.equalsIgnoreCase("OMT.LOGIN.TIMEDOUT")) {
                            cancelling = true;
                            editor.putString("verificationstart", "");
                            editor.commit();
                            onBackPressed();
                        }
                        if (action.equalsIgnoreCase("OMT.LOGIN.DONE")) {
                        }

                    } catch (Exception e) {

                    }
                }

            };
            // Registered here and unregistered in onDestroy; if registration fails, the exception
            // is ignored and no login broadcasts reach this screen.
            registerReceiver(updatereceiver, filetransferfilter);
        } catch (Exception e) {
        }
        msg = (TextView) findViewById(R.id.textView1);
    }

    @SuppressWarnings("deprecation")
    private void showNotification() {
        NotificationManager mgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        CharSequence alert = "Waiting verification from your network.";
        CharSequence alert2 = "Quadelia!";
        Intent intent = new Intent(this, SlideShowActivity.class);
        // Tapping the notification reopens this screen. NEW_TASK together with CLEAR_TASK replaces
        // the app's existing task instead of stacking another copy.
        intent.putExtra("MODE", "contacts");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 0 reuses any matching PendingIntent; it is marked immutable where the
        // platform supports it, as Android 12 and later require an explicit mutability flag.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        final Notification.Builder builder = new Notification.Builder(this);
        builder.setAutoCancel(false);
        builder.setTicker("Waiting verification..");
        builder.setContentTitle(alert2);
        builder.setContentText(alert);
        builder.setSmallIcon(R.drawable.notificon);
        builder.setContentIntent(pendingIntent);
        // Ongoing and not auto-cancelled, so the user cannot swipe it away; only cancel(100)
        // removes it.
        builder.setOngoing(true);
        builder.setNumber(1);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // channel ids exist only on Android O and later
            builder.setChannelId(getString(R.string.channel));
        }
        builder.build();
        // getNotification is deprecated, which is what the SuppressWarnings on this method covers;
        // the object from build() is discarded.
        Notification newNote = builder.getNotification();
        // same id that onResume and onDestroy cancel
        mgr.notify(100, newNote);
    }

}
