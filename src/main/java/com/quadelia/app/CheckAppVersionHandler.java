package com.quadelia.app;

import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.quadelia.database.UpdateDatabase;
import com.quadelia.singletons.databank;

import cz.msebera.android.httpclient.Header;

/**
 * Parses a version reply of the form "version<and>filename<and>x<and>y" and stores the fields on
 * the activity.
 */
class CheckAppVersionHandler extends AsyncHttpResponseHandler {

	final addContactActivity activity;
	
	CheckAppVersionHandler(addContactActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
		String content = activity.utils.Stringify(errorResponse);

		Log.e("checkAppVersion", "checkAppVersion:failure.." + content);
	}

	@Override
	public void onSuccess(int arg0, Header[] arg1, byte[] resp) {
		String content = activity.utils.Stringify(resp);
		Log.e("checkAppVersion", "checkAppVersion:" + content);
		
		String[] parts;
		float current;
		float latest;
		
		try {
			// With fewer than two parts the reply is ignored, and nothing is stored.
			parts = content.split("<and>");
			activity.updateVersion = parts[0];
			activity.updateFilename = parts[1];
		} catch (Exception ex) {
			return;
		}
		
		try {
			// Versions are compared as floats, so "1.10" counts as lower than "1.9".
			current = Float.parseFloat(databank.getInstance(activity.getApplication()).getAppVersion(activity));
			latest = Float.parseFloat(activity.updateVersion);
		} catch (Exception ex) {
			return;
		}
		
		if (current < latest) {
			// show update dialog
			Log.e("checkAppVersion", "checkAppVersion: Outdated App");
			activity.downloadPrompt();
		}

		UpdateDatabase ud = new UpdateDatabase(activity.getApplication());
		ud.init();
		
		try
		{
			// Parts 2 and 3 are optional. When they are missing, the stored update record is
			// deleted.
			ud.set(parts[2], parts[3]);
		}
		catch (Exception ex)
		{
			ud.delete();
		}			
	}
}
