package com.quadelia.app;

import android.os.AsyncTask;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.quadelia.utilities.CircularLogManager;

import cz.msebera.android.httpclient.Header;

/**
 * Response handler for fetching conversation messages; failures are retried, successes are parsed
 * off the UI thread.
 */
class UnknownNumberActivity$19 extends AsyncHttpResponseHandler
{
  final UnknownNumberActivity activity;

  UnknownNumberActivity$19(UnknownNumberActivity activity)
  {
    this.activity = activity;
  }

  public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e)
  {
    String content = this.activity.utils.Stringify(errorResponse);
    // The counter grows on every failure and is never reset here, so the retry limit spans all
    // failures seen by this activity.
    this.activity.tried++;
    this.activity.myAnimation.setVisibility(8);
    Toast toast = Toast.makeText(this.activity.getApplicationContext(), "Network error.", 1);
    toast.setGravity(17, 0, 0);
    // show the error toast only once
    if (!this.activity.hasTried) {
      this.activity.hasTried = true;
      toast.show();
    }
    this.activity.getEnd = System.currentTimeMillis();
    this.activity.clm.log(CircularLogManager.FILTER_WARNING, "Getting conversation messages..FAILED! Network error: " + content, CircularLogManager.GETMESSAGES_CODE, 0, this.activity.getEnd - this.activity.getStart);
    // A new runnable replaces the old reference before removeCallbacks, so the removal only
    // targets this new instance, not a previously posted one.
    this.activity.runnableF = new UnknownNumberActivity$19$1(this);
    this.activity.getHandlerF.removeCallbacks(this.activity.runnableF);
    // retry up to three times, five seconds apart
    if (this.activity.tried < 3)
      this.activity.getHandlerF.postDelayed(this.activity.runnableF, 5000L);
  }

  public void onSuccess(int statusCode, Header[] headers, byte[] resp)
  {
    String response = this.activity.utils.Stringify(resp);
    try
    {
      // On Honeycomb and later, plain execute runs serially, so the thread-pool executor is
      // requested to let parsing run in parallel.
      if (this.activity.isHoneycomb())
        this.activity.new ResponseProcessor().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { response });
      else
        this.activity.new ResponseProcessor().execute(new String[] { response });
    }
    catch (Exception e)
    {
      // The same launch is attempted once more if the first call throws.
      if (this.activity.isHoneycomb())
        this.activity.new ResponseProcessor().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { response });
      else
        this.activity.new ResponseProcessor().execute(new String[] { response });
    }
    this.activity.myAnimation.setVisibility(8);
  }
}
