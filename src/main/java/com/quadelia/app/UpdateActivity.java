/*
 * Downloads an app update through DownloadService, shows its progress, and offers to install it
 * once the package passes a signature check against this app. startUpdate deletes any earlier
 * installer.apk, restarts the service with the update URL and a DownloadReceiver, and arms a
 * 15-second timeout on getHandler. Each progress result re-arms that timeout, so it fires only
 * after 15 seconds with no progress. The retry button reruns startUpdate, and the install button
 * verifies installer.apk before handing it to the system installer. progressInt, has99 and
 * runnable are shared by startUpdate, the receiver and onDestroy.
 */
package com.quadelia.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quadelia.database.UpdateDatabase;
import com.quadelia.services.DownloadService;
import com.quadelia.singletons.databank;

import java.io.File;
import java.util.Arrays;

public class UpdateActivity extends Activity
{
  Button retry;
  Button install;
  Button changelog;
  ProgressBar pb;
  TextView tv;
  Handler getHandler = new Handler();
  Runnable runnable;
  /**
   * Highest progress seen in the current attempt. startUpdate resets it to 0, and the receiver
   * only ever raises it.
   */
  int progressInt = 0;

  /**
   * Set when the service reports exactly 99. A report of 100 counts as success only if 99 came
   * before it.
   */
  Boolean has99 = false;
  /**
   * The folder installer.apk is downloaded to and installed from: the app's own files folder (set
   * in onCreate), which no other app can write.
   */
  String sdcard;
  AlertDialog alert;
  /**
   * True between onStart and onStop. changeLogPrompt shows its dialog only while this holds.
   */
  static Boolean active = false;

  public void onStart()
  {
    super.onStart();
    active = true;
  }

  public void onStop()
  {
    super.onStop();
    active = false;
  }

  protected void onDestroy()
  {
    super.onDestroy();
    try
    {
      Intent intent = new Intent(this, DownloadService.class);
      stopService(intent);
    }
    catch (Exception e)
    {
      Log.e("[UPDATER]", "[UPDATER]" + e.getMessage());
    }
    // Drops a pending timeout so it cannot update the views or stop the service after the activity
    // is destroyed.
    this.getHandler.removeCallbacks(this.runnable);
    if (this.alert != null)
      this.alert.dismiss();
  }

  @SuppressLint("NewApi")
  protected void onCreate(Bundle savedInstanceState)
  {
    Boolean hasMenuKey = true;
    try
    {
      hasMenuKey = ViewConfiguration.get(this).hasPermanentMenuKey();
    }
    catch (NoSuchMethodError e)
    {
    }
    // The feature must be requested before setContentView or the platform throws.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    super.onCreate(savedInstanceState);
    // Set before startUpdate runs at the end of onCreate, because every path to installer.apk is
    // built from it.
    this.sdcard = getFilesDir().getAbsolutePath();
    setContentView(R.layout.updatelayout);
    // The screen stays on during the download.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    try
    {
      PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
      // If the package lookup fails, the stack trace is printed and the title is left unchanged.
      setTitle("Textapp v" + packageInfo.versionName);
    }
    catch (PackageManager.NameNotFoundException e)
    {
      e.printStackTrace();
    }
    this.pb = ((ProgressBar)findViewById(R.id.progressBar1));
    this.tv = ((TextView)findViewById(R.id.textView1));
    this.changelog = ((Button)findViewById(R.id.buttonChange));
    this.retry = ((Button)findViewById(R.id.button1));
    this.install = ((Button)findViewById(R.id.button2));
    // Both action buttons start hidden. The timeout, the receiver and a failed check reveal them
    // later.
    this.retry.setVisibility(View.GONE);
    this.install.setVisibility(View.GONE);
    this.retry.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view)
      {
        UpdateActivity.this.startUpdate();
      }
    });
    this.changelog.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view)
      {
        UpdateActivity.this.changeLogPrompt();
      }
    });
    this.install.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view)
      {
        File apk = new File(UpdateActivity.this.sdcard + "/installer.apk");
        // The archive is checked on every click. On a mismatch, install is hidden and only retry
        // is offered, which deletes the file and downloads it again.
        if (!UpdateActivity.this.isSignedLikeThisApp(apk))
        {
          Log.e("[UPDATER]", "[UPDATER] Package signature mismatch.");
          UpdateActivity.this.install.setVisibility(View.GONE);
          UpdateActivity.this.tv.setText("Update could not be verified.");
          UpdateActivity.this.retry.setVisibility(View.VISIBLE);
          return;
        }
        Intent intent = new Intent("android.intent.action.VIEW");
        // The installer reads the private file through the app's FileProvider, granted to this
        // intent alone.
        intent.setDataAndType(FileProvider.getUriForFile(UpdateActivity.this, getPackageName() + ".files", apk), "application/vnd.android.package-archive");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        UpdateActivity.this.startActivity(intent);
      }
    });
    // The download starts as soon as the screen is created.
    startUpdate();
  }

  private void startUpdate()
  {
    this.progressInt = 0;
    this.has99 = false;
    try
    {
      // Cancels the timeout from an earlier attempt so it cannot report a timeout during the new
      // one.
      this.getHandler.removeCallbacks(this.runnable);
    }
    catch (Exception e)
    {
    }
    Log.e("[UPDATER]", "[UPDATER]" + this.sdcard + "/installer.apk");
    File file = new File(this.sdcard + "/installer.apk");
    // Removes the file from any earlier attempt before a new download begins.
    if (file.exists())
    {
      Log.e("[UPDATER]", "[UPDATER] File exists. Deleting.");
      file.delete();
    }
    this.retry.setVisibility(View.GONE);
    this.install.setVisibility(View.GONE);
    // Nothing is downloaded unless external storage reports MEDIA_MOUNTED. Otherwise only the
    // message is shown, and no service or timeout is started.
    Boolean isSDPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    if (isSDPresent)
    {
      Log.e("[UPDATER]", "[UPDATER] SD Card detected.");
      this.tv.setText("Starting update..");
      try
      {
        Intent stopIntent = new Intent(this, DownloadService.class);
        // Stops any running download so the new attempt starts with a fresh service.
        stopService(stopIntent);
      }
      catch (Exception e)
      {
        Log.e("[UPDATER]", "[UPDATER]" + e.getMessage());
      }
      // times out the download if no progress arrives within 15 seconds
      this.runnable = new Runnable()
      {
        public void run()
        {
          UpdateActivity.this.tv.setText("Connection timed out.");
          UpdateActivity.this.retry.setVisibility(View.VISIBLE);
          try
          {
            Intent intent = new Intent(UpdateActivity.this, DownloadService.class);
            UpdateActivity.this.stopService(intent);
          }
          catch (Exception e)
          {
            Log.e("[UPDATER]", "[UPDATER]" + e.getMessage());
          }
        }
      };
      // 15000 ms. The receiver cancels and reposts this on every progress result, so it measures
      // time without progress rather than total time.
      this.getHandler.postDelayed(this.runnable, 15000L);
      Intent intent = new Intent(this, DownloadService.class);
      // The download URL is the databank API base followed by resources/app.apk.
      intent.putExtra("url", databank.getInstance(this).getApiURL() + "resources/app.apk");
      // The receiver's Handler is created on the calling thread, the UI thread from onCreate or a
      // click, so onReceiveResult can update views directly.
      intent.putExtra("receiver", new DownloadReceiver(new Handler()));
      startService(intent);
    }
    else
    {
      Log.e("[UPDATER]", "[UPDATER] No SD Card.");
      this.tv.setText("No SD Card detected. Update cannot proceed.");
    }
  }

  /**
   * Returns true only when the archive parses and has at least one signature, its package name
   * equals this app's, and its signature array matches this app's element by element in order. Any
   * exception gives false.
   */
  private boolean isSignedLikeThisApp(File apk)
  {
    try
    {
      PackageManager pm = getPackageManager();
      PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
      PackageInfo own = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
      if ((archive == null) || (archive.signatures == null) || (archive.signatures.length == 0) || (own.signatures == null))
        return false;
      if (!getPackageName().equals(archive.packageName))
        return false;
      return Arrays.equals(archive.signatures, own.signatures);
    }
    catch (Exception e)
    {
      return false;
    }
  }

  private void changeLogPrompt()
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    // The update database is opened and initialised each time the dialog is requested.
    UpdateDatabase updateDatabase = new UpdateDatabase(getApplication());
    updateDatabase.init();
    try
    {
      builder.setTitle("Changes for " + updateDatabase.getVersion());
      // Line breaks are stored as "<nl>" markers and become newlines here. Any exception from
      // reading the version or description falls back to a generic title and message.
      builder.setMessage(updateDatabase.getDescription().replace("<nl>", "\n"));
    }
    catch (Exception e)
    {
      builder.setTitle("Changes");
      builder.setMessage("No description available for this release.");
    }
    builder.setCancelable(true).setPositiveButton("Close", new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int id)
      {
        UpdateActivity.this.alert.dismiss();
      }
    });
    // The dialog is kept in alert so the Close button and onDestroy can dismiss it.
    if (this.alert == null)
      this.alert = builder.create();
    // The dialog is shown only while the activity is started and not already showing it.
    // Exceptions from show are ignored.
    if (((this.alert == null) || (!this.alert.isShowing())) && (active))
      try
      {
        this.alert.show();
      }
      catch (Exception e)
      {
      }
  }

  /**
   * Receives results from DownloadService on the main thread and drives the progress bar, the
   * status text, the timeout and the buttons.
   */
  private class DownloadReceiver extends ResultReceiver
  {
    public DownloadReceiver(Handler handler)
    {
      super(handler);
    }

    protected void onReceiveResult(int resultCode, Bundle resultData)
    {
      super.onReceiveResult(resultCode, resultData);
      // Only progress results are handled; other codes are ignored.
      if (resultCode == DownloadService.UPDATE_PROGRESS)
      {
        int progress = resultData.getInt("progress");
        // Keeps the maximum. For example, reports of 40 then 35 leave the bar at 40 while the text
        // shows 35.
        if (UpdateActivity.this.progressInt <= progress)
          UpdateActivity.this.progressInt = progress;
        UpdateActivity.this.tv.setText("Downloading update.." + progress + "% complete.");
        UpdateActivity.this.pb.setProgress(UpdateActivity.this.progressInt);
        if (progress == 99)
          UpdateActivity.this.has99 = true;
        // Each progress result replaces the pending timeout with a new 15-second one.
        UpdateActivity.this.getHandler.removeCallbacks(UpdateActivity.this.runnable);
        UpdateActivity.this.runnable = new Runnable()
        {
          public void run()
          {
            UpdateActivity.this.tv.setText("Connection timed out.");
            UpdateActivity.this.retry.setVisibility(View.VISIBLE);
            try
            {
              Intent intent = new Intent(UpdateActivity.this, DownloadService.class);
              UpdateActivity.this.stopService(intent);
            }
            catch (Exception e)
            {
              Log.e("[UPDATER]", "[UPDATER]" + e.getMessage());
            }
          }
        };
        UpdateActivity.this.getHandler.postDelayed(UpdateActivity.this.runnable, 15000L);
        // Success needs both 100 and an earlier 99. For example, 97, 98, 99, 100 shows install,
        // while 50 then 100 shows "Network error." and retry.
        if ((UpdateActivity.this.progressInt == 100) && (UpdateActivity.this.has99))
        {
          UpdateActivity.this.getHandler.removeCallbacks(UpdateActivity.this.runnable);
          UpdateActivity.this.tv.setText("Download complete. Ready to install.");
          UpdateActivity.this.install.setVisibility(View.VISIBLE);
        }
        if ((UpdateActivity.this.progressInt == 100) && (!UpdateActivity.this.has99))
        {
          UpdateActivity.this.tv.setText("Network error.");
          UpdateActivity.this.retry.setVisibility(View.VISIBLE);
        }
      }
    }
  }
}
