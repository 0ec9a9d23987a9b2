package com.quadelia.app;

import android.os.AsyncTask;
import android.view.Gravity;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.quadelia.utilities.CircularLogManager;

import cz.msebera.android.httpclient.Header;

/**
 * Handles the conversation fetch; failures schedule retries and successes parse the body off the
 * UI thread.
 */
class AdHocSendingActivity$22 extends AsyncHttpResponseHandler {
	final AdHocSendingActivity activity;
	AdHocSendingActivity$22(AdHocSendingActivity activity)
	{
		this.activity = activity;
	}
	public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {
	    String response = activity.utils.Stringify(errorResponse);
		activity.tried++;
        Toast tost = Toast.makeText(activity.getApplicationContext(),
            "Network error.", Toast.LENGTH_LONG);
        tost.setGravity(Gravity.CENTER, 0, 0);
        // The network toast is shown only once per activity, not on every retry.
        if(!activity.hasTried)
        {
				activity.hasTried = true;
			tost.show();
        }
		activity.getEnd = System.currentTimeMillis();
		activity.clm.log(CircularLogManager.FILTER_WARNING, "Getting conversation messages..FAILED! Network error: "+response, CircularLogManager.GETMESSAGES_CODE,0,activity.getEnd-activity.getStart);
		activity.runnableF = new AdHocSendingActivity$22$1(this);
		// Removing callbacks before posting avoids a pile-up of queued retries. Up to two retries
		// follow, 5 s apart, since tried counts 1, 2 then stops at 3.
		activity.getHandlerF.removeCallbacks(activity.runnableF);
		if(activity.tried<3)
		activity.getHandlerF.postDelayed(activity.runnableF, 5000);
	}

	public void onSuccess(int statusCode, Header[] headers, byte[] resp) {
	    String response = activity.utils.Stringify(resp);
		
		try
		{
			// On Honeycomb and later, the pool executor lets parsing run in parallel instead of on
			// the single serial executor.
			if(activity.isHoneycomb())
			{
				activity.new ResponseProcessor().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,response);
			}
			else
			{
				activity.new ResponseProcessor().execute(response);
			}
			
		}
		catch(Exception e)
		{
			if(activity.isHoneycomb())
			{
				activity.new ResponseProcessor().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,response);
			}
			else
			{
				activity.new ResponseProcessor().execute(response);
			}
		}
	}
}
